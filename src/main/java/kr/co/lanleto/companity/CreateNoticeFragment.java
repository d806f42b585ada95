/*
 * Drives a screen for writing and posting a notice: free text with colored, auto-suggested
 * hashtags, a list of attachments (images, map places, web links and one scheduled event),
 * receivers chosen by person or by department, and official and notification toggles. onCreateView
 * wires up the editor, the keyboard option bar, the attachment adapter and the receiver controls.
 * Child activities return their picks through onActivityResult, and the calendar panel's date
 * reaches the event being edited through onTimeSelected. Submitting runs a fixed chain: validation
 * in onClick, a confirmation in submitNotice that fills requestBody, uploadAttachments for local
 * media files, buildAttachmentXml once every upload has answered, then createNotice, which sends
 * the JSON and closes the screen on success. The attachments list, editingAttachmentIndex and
 * requestBody are shared state that these steps read and write in that order.
 */
package kr.co.lanleto.companity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.exoplayer2.SimpleExoPlayer;

import com.google.android.exoplayer2.ui.PlayerView;

import app.login.MobileQuery;
import app.dataset.DataSetContainer;
import app.database.LocalDatabase;
import service.FileTransfer;
import service.PaperCreateTask;
import app.session.UserValues;
import app.upload.UploadResult;
import app.dataset2.DataSetHelper;
import app.dataset2.PrefStore;

import kr.co.lanleto.companity.Search.SearchActivity;
import kr.co.lanleto.companity.Search.SearchItem;
import kr.co.lanleto.companity.Vote.KeyBoardOptionView;
import kr.co.lanleto.companity.Vote.TimeSelectListener;
import kr.co.lanleto.companity.Vote.VoteUtils;
import kr.co.lanleto.companity.calendar.CalendarFragment;
import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.r0.MessageBox;
import kr.co.lanleto.companity.r0.ResultListener;
import kr.co.lanleto.companity.model.AttachmentItem;
import kr.co.lanleto.companity.model.FeedbackItem;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.org.WindowUtils;
import kr.co.lanleto.companity.org.map.DepartmentSelectActivity;
import kr.co.lanleto.companity.org.model.DeptNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;

/**
 * Acts as its own click listener for the receiver row, the OK button and the close button, all
 * routed through onClick. It is also the TimeSelectListener whose onTimeSelected writes a picked
 * date into the event attachment recorded by onDateClick.
 */
public class CreateNoticeFragment extends Fragment implements View.OnClickListener, BackPressHandler, TimeSelectListener {
    /**
     * Request codes passed to startActivityForResult. onActivityResult dispatches on them and
     * handles a result only when it also comes back as RESULT_OK.
     */
    private static final int IMAGE_PICKER_REQUEST_CODE = 77;
    private static final int VIDEO_PICKER_REQUEST_CODE = 78;
    private static final int MAP_REQUEST_CODE = 79;
    private static final int SEARCH_REQUEST_CODE = 80;
    private static final int DEPT_REQUEST_CODE = 81;
    private static final int MAP_EDIT_REQUEST_CODE = 82;

    /**
     * Backing list shared with attachmentAdapter through setItems. Additions made here appear once
     * the adapter is notified. Item types are the strings image, video, map, link and event, and
     * the switch statements below branch on them.
     */
    private ArrayList<AttachmentItem> attachments;

    private NoticeEditText noticeEditText;
    private LocalBroadcastManager broadcastManager;
    private AttachmentAdapter attachmentAdapter;
    private Paper paperInfo;
    private String userId;
    private KeyBoardOptionView keyBoardOptionView;
    private RecyclerView suggestionRecycler;
    private ArrayList<String> suggestedHashTags;
    private HashtagGridAdapter suggestionAdapter;
    /**
     * Index into attachments of the item that a map or date picker is editing; -1 means none.
     * onPlaceClick and onDateClick set it, and the result handlers use it and then reset it to -1.
     */
    private int editingAttachmentIndex = -1;
    /**
     * Every hashtag text the server returned. The query callback in onCreateView fills it
     * asynchronously, and the text watcher searches it for suggestions. It stays empty until that
     * callback runs.
     */
    private final ArrayList<String> allHashTags = new ArrayList<>();
    /**
     * Character range [hashTagStart, hashTagEnd) of the tag under the cursor. The text watcher
     * records it and the suggestion click handler consumes it, then resets both values to 0.
     */
    private int hashTagStart = 0;
    private int hashTagEnd = 0;
    /**
     * True only while the suggestion click handler calls setText. The text watcher that setText
     * triggers then recolors tags but neither rebuilds suggestions nor overwrites the recorded tag
     * range.
     */
    private boolean isUpdatingText = false;
    /**
     * Created in submitNotice with its maximum set to the attachment count. Upload results and
     * buildAttachmentXml each advance it by one per attachment, and createNotice cancels it when
     * the server answers.
     */
    private ProgressDialog progressDialog;
    private ImageButton notifySwitch;
    /**
     * When true the notice goes to everyone: receivers are neither required nor sent, and both
     * receiver click targets are disabled.
     */
    private boolean isOfficial;
    /**
     * JSON body that createNotice sends. submitNotice replaces it with a new object and fills the
     * notice fields, then buildAttachmentXml adds AttachmentXml before the send.
     */
    private JSONObject requestBody = new JSONObject();
    private PrefStore settingsStore;
    private RecyclerView attachmentRecycler;
    private TextView receiverLabel;
    /**
     * A department selection result replaces both receivers and departments at once, while the
     * person picker replaces only receivers.
     */
    private ArrayList<FeedbackItem> receivers;
    private ArrayList<DeptNode> departments;
    private View calendarWrapper;
    /**
     * Tracks whether the calendar panel is open, so onBackPressed closes the panel before doing
     * anything else.
     */
    private boolean isDatePickerShown;
    /**
     * Which date of the event being edited the calendar sets: 3 means the start date and any other
     * value the end date, as onTimeSelected reads it.
     */
    private int datePickerTarget;
    /**
     * Player handed to the attachment adapter. onDestroyView releases it and sets it to null.
     */
    private SimpleExoPlayer exoPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setTransparentStatusBar in onDestroyView undoes this status bar change.
        WindowUtils.setLightStatusBar(getActivity(), container);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        userId = String.valueOf(UserValues.empSeq);

        final View rootView = inflater.inflate(R.layout.fragment_create_notice, container, false);
        // Below API 23 the strip behind the status bar gets a tinted background color instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            rootView.findViewById(R.id.statusBarSub).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ylw_lightgreen_color_transparency));

        // Tapping the dimmed area around the calendar closes the date picker, as a back press
        // does.
        calendarWrapper = rootView.findViewById(R.id.calendar_wrapper);
        calendarWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDatePicker();
            }
        });

        // 스와이프 제스처로 화면 닫기
        rootView.findViewById(R.id.gestureView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // getX is relative to the touched gesture view, so each move event shifts the
                // whole screen right by the finger's offset inside that view.
                float dX = event.getX();
                switch (event.getActionMasked()) {

                    case MotionEvent.ACTION_MOVE:
                        rootView.setX(rootView.getX() + dX);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Releasing before 1/2.5 of the width snaps the screen back. For example,
                        // with a 1000 px wide view the threshold is 400 px: a drag to 300 springs
                        // back and a drag to 450 closes the screen.
                        if (rootView.getX() < rootView.getWidth() / 2.5)
                            rootView.animate().translationX(0).start();
                        else
                            closeFragment();
                        break;
                }

                // Returning true for every event, down included, is what keeps the move and up
                // events of the drag arriving here.
                return true;
            }
        });

        noticeEditText = (NoticeEditText) rootView.findViewById(R.id.notice_edit_txt);
        // The editor's own back-key callback hides the hashtag suggestion strip without closing
        // the screen.
        noticeEditText.setBackPressListener(new NoticeEditText.BackPressListener() {
            @Override
            public void onBackPressed() {
                suggestionRecycler.setVisibility(View.GONE);
            }
        });

        /** Focus Keyboard on clicking hint text */
        rootView.findViewById(R.id.create_notice_content)
           .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noticeEditText.requestFocus();
                    WindowUtils.toggleKeyboard(getActivity(), noticeEditText);
                }
            });


        /** Invoke keyboard when tapping an empty area of the attachment list. */
        RecyclerView.OnItemTouchListener itemTouchListener = new RecyclerView.OnItemTouchListener() {

            // Time of the last ACTION_DOWN, used to tell a quick tap from a press or a drag.
            private long lastDownTime;

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {

                // Only an up event can open the keyboard. Down events just record their time, and
                // every other event passes through to the list.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        lastDownTime = Calendar.getInstance().getTimeInMillis();
                    return false;
                }

                long timeTakenToClick = Calendar.getInstance().getTimeInMillis() - lastDownTime;

                // More than 200 ms between down and up is not a tap. For example, a down at 1000
                // ms and an up at 1250 ms is ignored.
                if (timeTakenToClick > 200)
                    return false;

                View hitChild = rv.findChildViewUnder(event.getX(), event.getY());

                // A tap that lands on an attachment card is left for that card to handle.
                if (hitChild != null)
                    return false;

                /** Prompt keyboard */
                noticeEditText.requestFocus();
                WindowUtils.toggleKeyboard(getActivity(), noticeEditText);

                // Consuming the tap keeps it from reaching the list once the keyboard has been
                // requested.
                return true;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent event) {

            }
        };

        RecyclerView attachRecycler = rootView.findViewById(R.id.notice_attachment_recycler);
        attachRecycler.addOnItemTouchListener(itemTouchListener);

        keyBoardOptionView = (KeyBoardOptionView) rootView.findViewById(R.id.key_option_view);
        // The option bar hides its schedule button; the notice editor attaches events with it.
        keyBoardOptionView.getScheduleAttachBtn().setVisibility(View.VISIBLE);

        this.suggestedHashTags = new ArrayList<>();
        this.suggestionRecycler = (RecyclerView) keyBoardOptionView.findViewById(R.id.suggestion_list);
        this.suggestionRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // suggestedHashTags is the adapter's own list, so the text watcher fills it in place and
        // then calls notifyDataSetChanged.
        this.suggestionAdapter = new HashtagGridAdapter(suggestedHashTags, getActivity(), 4);

        /** Query for hash tags */
        MobileQuery.ResultCallback hashTagCallback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet data, String changedKey, String action) {
                // Only a result with at least one table replaces the cache; an empty result keeps
                // the previous tags. Values come from the HashText column of the first table.
                if (data.tables.size() > 0) {
                    allHashTags.clear();
                    for (DataSetContainer.DataRow row : data.tables.get(0).rows)
                        allHashTags.add(row.getValueByName("HashText"));
                }
            }
        };

        ArrayList<String> hashTagInputValues = new ArrayList<>();
        hashTagInputValues.add(AppConstants.companySeq);
        hashTagInputValues.add("");
        // Sent once per view creation. Until the callback delivers, allHashTags is empty and no
        // suggestions can appear.
        new MobileQuery(getActivity(), hashTagCallback, 0, null).sendListQuery("_SCAMobile_GetHashtexts", hashTagInputValues, true);

        suggestionAdapter.setOnHashtagClickListener(new HashtagGridAdapter.OnGridHashtagClickListener() {
            @Override
            public void onHashtagClick(String item) {
                // Replaces the tag range recorded by the text watcher with the chosen item. For
                // example, in "hi #de x" with range 3..6, picking "#design" gives "hi #design x"
                // and places the cursor at 3 + 7 = 10.
                String currentText = noticeEditText.getText().toString();
                String beforeHashTag = currentText.substring(0, hashTagStart);
                String afterHashTag = currentText.substring(hashTagEnd, currentText.length());

                currentText = beforeHashTag + item + afterHashTag;
                // The flag stops the watcher that setText triggers from reopening suggestions for
                // the text just inserted.
                isUpdatingText = true;
                noticeEditText.setText(currentText);
                noticeEditText.setSelection(hashTagStart + item.length());
                isUpdatingText = false;
                hashTagStart = 0;
                hashTagEnd = 0;
            }
        });

        exoPlayer = new SimpleExoPlayer.Builder(getActivity()).build();
        // With playWhenReady false, a prepared video waits instead of starting on its own.
        exoPlayer.setPlayWhenReady(false);
        
        // The VideoHost given here returns null from each getter, and its bindVideo does nothing.
        attachmentAdapter = new AttachmentAdapter(1200, exoPlayer, new AttachmentAdapter.VideoHost() {
            @Override
            public Uri getVideoUri() {
                return null;
            }

            @Override
            public void bindVideo(Uri uri, PlayerView playerView, VisibilityView visibilityView, View thumbnail) {

            }

            @Override
            public PlayerView getPlayerView() {
                return null;
            }

            @Override
            public View getOverlayView() {
                return null;
            }

            @Override
            public VisibilityView getVisibilityView() {
                return null;
            }
        }, 3, true);
        attachmentAdapter.setListener(new AttachmentAdapter.AttachmentListener() {
            @Override
            public void onPlaceClick(int index) {
                // Remembered so that the MAP_EDIT_REQUEST_CODE result updates this same item.
                editingAttachmentIndex = index;
                AttachmentItem item = attachments.get(index);
                Intent i = new Intent(getActivity(), MapViewActivity.class);

                // An existing place is passed only when both coordinates are non-zero. The stored
                // location name fills both name and address, because the item keeps a single
                // string for it.
                if (item.getLatitude() != 0.0 && item.getLongitude() != 0.0) {
                    StoreLocation location = new StoreLocation();
                    location.setLatitude(item.getLatitude());
                    location.setLongitude(item.getLongitude());
                    location.setName(item.getLocationName());
                    location.setAddress(item.getLocationName());
                    i.putExtra("LocationInfo", location);
                }

                startActivityForResult(i, MAP_EDIT_REQUEST_CODE);
            }

            @Override
            public void onTimeClick(final int timeType, final int index) {
                // timeType 1 edits the start time of day and any other value the end time. Both
                // are stored as milliseconds since midnight.
                final AttachmentItem item = attachments.get(index);
                Integer time;
                if (timeType == 1)
                    time = item.getStartTimeOfDay();
                else
                    time = item.getEndTimeOfDay();

                Calendar now = Calendar.getInstance();
                int hour;
                int minute;
                // A null or 0 time falls back to the current hour and minute. For example,
                // 34,200,000 ms gives hour 34,200,000 / 3,600,000 = 9 and minute 34,200,000 /
                // 60,000 % 60 = 570 % 60 = 30, which is 9:30.
                if (time != null && time != 0) {
                    hour = time / 3600000 % 24;
                    minute = time / 60000 % 60;
                } else {
                    hour = now.get(Calendar.HOUR_OF_DAY);
                    minute = now.get(Calendar.MINUTE);
                }

                TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                        // Converts the pick back to milliseconds since midnight. For example,
                        // 14:05 is 14 × 3,600,000 + 5 × 60,000 = 50,700,000; the largest value,
                        // 23:59, is 86,340,000 and fits in an int.
                        if (timeType == 1)
                            item.setStartTimeOfDay(hourOfDay * 60 * 60 * 1000 + minuteOfHour * 60 * 1000);
                        else
                            item.setEndTimeOfDay(hourOfDay * 60 * 60 * 1000 + minuteOfHour * 60 * 1000);
                        attachmentAdapter.notifyItemChanged(index);
                    }
                };
                // Passing false as is24HourView opens the picker in 12-hour mode.
                new TimePickerDialog(getActivity(), timeSetListener, hour, minute, false).show();
            }

            @Override
            public void onRemove(final int index) {
                // After the removal, all four type buttons are cleared and then reselected for
                // each type still present, so a button stays lit only while one of its items
                // remains. Video items have no button here.
                attachments.remove(index);
                keyBoardOptionView.getImgAttachBtn().setSelected(false);
                keyBoardOptionView.getMapAttachBtn().setSelected(false);
                keyBoardOptionView.getUrlAttachBtn().setSelected(false);
                keyBoardOptionView.getScheduleAttachBtn().setSelected(false);
                for (int i = 0; i < attachments.size(); i++) {
                    ImageButton attachBtn = null;
                    switch (attachments.get(i).getType()) {
                        case "image":
                            attachBtn = keyBoardOptionView.getImgAttachBtn();
                            break;
                        case "map":
                            attachBtn = keyBoardOptionView.getMapAttachBtn();
                            break;
                        case "link":
                            attachBtn = keyBoardOptionView.getUrlAttachBtn();
                            break;
                        case "event":
                            attachBtn = keyBoardOptionView.getScheduleAttachBtn();
                            break;
                    }

                    if (attachBtn != null)
                        attachBtn.setSelected(true);
                }
            }

            @Override
            public void onDateClick(final int type, final int index) {
                final AttachmentItem item = attachments.get(index);
                // datePickerTarget and editingAttachmentIndex tell onTimeSelected which date of
                // which item the pick is for.
                datePickerTarget = type;
                editingAttachmentIndex = index;

                CalendarFragment fragment = new CalendarFragment();
                VoteUtils.hideKeyboard(getActivity());

                Bundle args = new Bundle();
                // Type 3 opens the calendar on the item's start date, and any other type opens it
                // on the end date.
                Date defaultDate = type == 3 ? new Date(item.getStartDate()) : new Date(item.getEndDate());
                args.putLong("defalultValue", defaultDate.getTime());
                args.putBoolean("isCalendarDeadline", true);
                fragment.setArguments(args);
                // Uses the child fragment manager, so the calendar lives inside this fragment's
                // own container.
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.datepicker_dialog_container, fragment);
                transaction.commit();

                calendarWrapper.setVisibility(View.VISIBLE);
                // Moves the guideline to date_container_height with a 150 ms ChangeBounds
                // animation. hideDatePicker runs the same steps with 0 to collapse the panel.
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConstraintLayout layout = (ConstraintLayout) getView();
                        Transition transition = new ChangeBounds();
                        transition.setDuration(150L);
                        TransitionManager.beginDelayedTransition(layout, transition);
                        ConstraintSet constraints = new ConstraintSet();
                        constraints.clone(layout);
                        constraints.setGuidelineBegin(R.id.datepicker_guideline, (int) getResources().getDimension(R.dimen.date_container_height));
                        constraints.applyTo(layout);
                    }
                }, 0);
                isDatePickerShown = true;

                // Any selection change in the calendar closes the panel.
                fragment.setSelectionListener(new CalendarFragment.SelectionListener() {
                    @Override
                    public void onSelectionChanged() {
                        hideDatePicker();
                    }
                });
            }
        });
        // Created after the listeners are registered; they read it only when clicked, so the order
        // is safe here.
        attachments = new ArrayList<>();
        attachmentAdapter.setItems(attachments);

        attachmentRecycler = rootView.findViewById(R.id.notice_attachment_recycler);

        SpacingItemDecoration spacingItemDecoration = new SpacingItemDecoration(getActivity(), R.dimen.attachment_recycler_item_margin);
        attachmentRecycler.addItemDecoration(spacingItemDecoration);

        attachmentRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        attachmentRecycler.setAdapter(attachmentAdapter);
        this.suggestionRecycler.setAdapter(suggestionAdapter);
        noticeEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each edit first hides and empties the suggestions. They reappear only if the
                    // tag under the cursor still has matches.
                    suggestionRecycler.setVisibility(View.GONE);
                    suggestedHashTags.clear();

                    if (s.toString().length() > 0) {

                        Spannable currentText = noticeEditText.getText();
                        // Old color spans are removed before recoloring, so text that no longer
                        // forms a tag loses its color.
                        for (ForegroundColorSpan oldSpan : currentText.getSpans(0, currentText.length(), ForegroundColorSpan.class)) {
                            currentText.removeSpan(oldSpan);
                        }

                        Matcher matcher = AppConstants.HASHTAG_PATTERN.matcher(noticeEditText.getText().toString());
                        // Set once the cursor's tag is handled. Later matches are then only
                        // colored, through the continue below.
                        boolean cursorTagFound = false;
                        while (matcher.find()) {
                            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.hashtag_color));
                            noticeEditText.getText().setSpan(foregroundColorSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (cursorTagFound)
                                continue;

                            // Suggestions are built only for the first tag that contains the whole
                            // selection. Later tags are still colored.
                            if (matcher.start() <= noticeEditText.getSelectionStart() && noticeEditText.getSelectionEnd() <= matcher.end()) {
                                if (!isUpdatingText) {

                                    // Case-insensitive substring match. For example, typing #De
                                    // suggests both #Design and #devops if the cache holds them.
                                    String compSrc = noticeEditText.getText().toString().substring(matcher.start(), matcher.end()).toLowerCase();
                                    for (int z = 0; z < allHashTags.size(); z++) {
                                        if (allHashTags.get(z).toLowerCase().contains(compSrc))
                                            suggestedHashTags.add(allHashTags.get(z));

                                        // The strip is shown after the last cached tag is checked,
                                        // and only when at least one matched. With an empty cache
                                        // the loop never runs and nothing is shown.
                                        if (z == allHashTags.size() - 1 && suggestedHashTags.size() > 0) {
                                            suggestionAdapter.notifyDataSetChanged();
                                            suggestionRecycler.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    // The range is recorded even when nothing matched, so a later
                                    // pick still replaces exactly this tag.
                                    hashTagStart = matcher.start();
                                    hashTagEnd = matcher.end();

                                    cursorTagFound = true;
                                }
                            } else
                                suggestionRecycler.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        keyBoardOptionView.setKeyboardOptionEventsInterface
            (new KeyBoardOptionView.KeyboardOptionEvents() {
                @Override
                public void onMapAttach() {
                    // Each attach action hides the keyboard before opening its picker. The pick
                    // comes back through onActivityResult under the matching request code.
                    WindowUtils.hideKeyboardFromFocus(getActivity());
                    Intent intent = new Intent(getActivity(), MapViewActivity.class);
                    startActivityForResult(intent, MAP_REQUEST_CODE);
                }

                @Override
                public void onUrlAttach() {
                    WindowUtils.hideKeyboardFromFocus(getActivity());
                    Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
                    startActivityForResult(searchIntent, SEARCH_REQUEST_CODE);
                }

                @Override
                public void onImageAttach() {
                    WindowUtils.hideKeyboardFromFocus(getActivity());

                    // Multiple selection is allowed; the result carries a list of local paths
                    // under PhotoPath.
                    Intent intent = new Intent(getActivity(), MediaPickerActivity.class);
                    intent.putExtra("isSingleSelect", false);
                    intent.putExtra("isImagePicker", true);

                    startActivityForResult(intent, IMAGE_PICKER_REQUEST_CODE);
                }

                @Override
                public void onVideoAttach() {
                }

                @Override
                public void onScheduleAttach() {

                    // Allows at most one event attachment. A selected schedule button means one
                    // already exists, and onRemove clears the button once that event is removed.
                    if (!keyBoardOptionView.getScheduleAttachBtn().isSelected()) {

                        AttachmentItem item = new AttachmentItem();
                        item.setType("event");
                        attachments.add(item);
                        attachmentAdapter.notifyItemInserted(attachments.size() - 1);
                        attachmentRecycler.scrollToPosition(attachments.size() - 1);
                        keyBoardOptionView.getScheduleAttachBtn().setSelected(true);

                    } else {

                        Toast.makeText(getActivity(), R.string.schedule_limit, Toast.LENGTH_SHORT).show();

                    }

                }
            });

        rootView.findViewById(R.id.notice_receive_group).setOnClickListener(this);
        receiverLabel = (TextView) rootView.findViewById(R.id.notice_receive_group_entry);
        receiverLabel.setOnClickListener(this);
        receivers = new ArrayList<>();
        departments = new ArrayList<>();

        // The arguments bundle must be present here. An optional serializable receiver in it is
        // preselected and shown in the label.
        FeedbackItem receiver = (FeedbackItem) getArguments().getSerializable("receiver");
        if (receiver != null) {
            receivers.add(receiver);
            updateReceiverLabel();
        }

        rootView.findViewById(R.id.toolbar_ok).setOnClickListener(this);
        rootView.findViewById(R.id.close_fragment).setOnClickListener(this);

        // Read later by uploadAttachments for the FileServiceUrl setting.
        settingsStore = new PrefStore(getActivity());
        final TextView officialSwitch = (TextView) rootView.findViewById(R.id.official_switch);
        officialSwitch.setSelected(false);
        officialSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                officialSwitch.setSelected(!officialSwitch.isSelected());
                isOfficial = officialSwitch.isSelected();
                // Official mode shows the all label and disables both receiver click targets.
                // Turning it off rebuilds the label from receivers and makes them clickable again.
                if (isOfficial) {
                    receiverLabel.setText(R.string.all);
                    receiverLabel.setClickable(false);
                    officialSwitch.setTextColor(getResources().getColor(R.color.white));
                    officialSwitch.setBackgroundResource(R.drawable.official_button_click);

                    rootView.findViewById(R.id.notice_receive_group).setClickable(false);

                } else {
                    updateReceiverLabel();
                    receiverLabel.setClickable(true);
                    rootView.findViewById(R.id.notice_receive_group).setClickable(true);
                    officialSwitch.setTextColor(getResources().getColor(R.color.cmpty_ph_reg_txt));
                    officialSwitch.setBackgroundResource(R.drawable.official_btn);
                }
            }


        });

        notifySwitch = (ImageButton) rootView.findViewById(R.id.notify_switch);
        // Notification starts on. Its selected state is sent as NotiYN, 1 or 0.
        notifySwitch.setSelected(true);
        notifySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifySwitch.setSelected(!notifySwitch.isSelected());
                if (notifySwitch.isSelected())
                    notifySwitch.setImageResource(R.drawable.icon_notify_on);
                else
                    notifySwitch.setImageResource(R.drawable.icon_notify_off);

            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);

        // Each returned path becomes a local image attachment, inserted and scrolled into view one
        // at a time.
        if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_PICKER_REQUEST_CODE) {

            ArrayList<String> photoList = (ArrayList<String>) intentData.getSerializableExtra("PhotoPath");
            for (int i = 0; i < photoList.size(); i++) {

                String result = photoList.get(i);
                AttachmentItem item = new AttachmentItem();
                item.setType("image");
                item.setMediaUrl(result);
                item.setLocalFile(true);
                attachments.add(item);
                attachmentAdapter.notifyItemInserted(attachments.size() - 1);

                keyBoardOptionView.getImgAttachBtn().setSelected(true);
                attachmentRecycler.scrollToPosition(attachments.size() - 1);

            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == VIDEO_PICKER_REQUEST_CODE) {

            String videoPath = intentData.getStringExtra("VideoPath");
            Uri videoUri = Uri.fromFile(new File(videoPath));

            AttachmentItem item = new AttachmentItem();
            item.setType("video");
            item.setMediaUrl(videoPath);
            item.setLocalFile(true);
            attachments.add(item);
            attachmentAdapter.notifyItemInserted(attachments.size() - 1);

            attachmentRecycler.scrollToPosition(attachments.size() - 1);
        } else if (resultCode == Activity.RESULT_OK && requestCode == MAP_REQUEST_CODE) {

            // The new map attachment keeps the coordinates and uses the address as its location
            // name.
            StoreLocation storeLocation = (StoreLocation) intentData.getSerializableExtra("mapObj");
            AttachmentItem item = new AttachmentItem();
            item.setLatitude(storeLocation.getLatitude());
            item.setLongitude(storeLocation.getLongitude());
            item.setLocationName(storeLocation.getAddress());
            item.setType("map");
            attachments.add(item);
            String r = storeLocation.getName();
            r = storeLocation.getLatitude() + "#" + storeLocation.getLongitude() + "#" + r + "#" + storeLocation.getAddressDetail();
            attachmentAdapter.notifyItemInserted(attachments.size() - 1);
            attachmentRecycler.scrollToPosition(attachments.size() - 1);

            keyBoardOptionView.getMapAttachBtn().setSelected(true);

        } else if (resultCode == Activity.RESULT_OK && requestCode == SEARCH_REQUEST_CODE) {

            // The search pick becomes a link attachment that carries its title, snippet, thumbnail
            // and URL.
            SearchItem searchItem = (SearchItem) intentData.getSerializableExtra("searchItem");

            AttachmentItem item = new AttachmentItem();
            item.setPageSnippet(searchItem.getSnippet());
            item.setPageThumbnail(searchItem.getThumbnail());
            item.setPageTitle(searchItem.getTitle());
            item.setPageUrl(searchItem.getUrl());
            item.setType("link");
            attachments.add(item);
            attachmentAdapter.notifyItemInserted(attachmentAdapter.getItemCount() - 1);

            attachmentRecycler.scrollToPosition(attachmentAdapter.getItemCount() - 1);

            keyBoardOptionView.getUrlAttachBtn().setSelected(true);

        } else if(resultCode == Activity.RESULT_OK && requestCode == MAP_EDIT_REQUEST_CODE) {

            // Applies to the item chosen in onPlaceClick. With -1 no edit is pending and the
            // result is dropped.
            if (editingAttachmentIndex != -1) {
                StoreLocation storeLocation = (StoreLocation) intentData.getSerializableExtra("mapObj");

                AttachmentItem item = attachments.get(editingAttachmentIndex);
                item.setLatitude(storeLocation.getLatitude());
                item.setLongitude(storeLocation.getLongitude());
                item.setLocationName(storeLocation.getAddress());

                attachmentAdapter.notifyItemChanged(editingAttachmentIndex);
                editingAttachmentIndex = -1;
            }

        } else if(resultCode == Activity.RESULT_OK && requestCode == DEPT_REQUEST_CODE) {
            // Both lists are replaced with the picker's selection, and the label then shows
            // department names.
            departments.clear();
            receivers.clear();

            receivers.addAll((ArrayList<FeedbackItem>)intentData.getSerializableExtra("selectedUsers"));
            departments.addAll((ArrayList<DeptNode>) intentData.getSerializableExtra("selectedDepts"));
            updateDepartmentLabel();

        } else {
            super.onActivityResult(requestCode, resultCode, intentData);
        }
    }

    @Override
    public void onTimeSelected(long timeStamp) {
        // Writes the calendar's pick into the event item recorded in onDateClick. A new start
        // later than the end moves the end with it: picking day 12 as the start when the end is
        // day 10 makes both day 12, while an earlier start leaves the end alone.
        if (editingAttachmentIndex != -1) {
            AttachmentItem item = attachments.get(editingAttachmentIndex);
            if (datePickerTarget == 3) {
                item.setStartDate(timeStamp);
                if(item.getEndDate() < timeStamp)
                    item.setEndDate(timeStamp);
            }
            else
                item.setEndDate(timeStamp);

            attachmentAdapter.notifyItemChanged(editingAttachmentIndex);
            editingAttachmentIndex = -1;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Serializes attachments into AttachmentXml, one Attachment element per item, with AttachType
     * 1 for image, 2 for video, 3 for map, 4 for link and 5 for event. It then stores the result
     * in requestBody and calls createNotice. listValue holds the server file names of successful
     * uploads. Uploaded items still carry those names as mediaUrl at this point, so media whose
     * upload failed or whose file was missing is left out.
     */
    void buildAttachmentXml(ArrayList<String> listValue) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < attachments.size(); i++) {
            ProgressDialog dialog;
            switch (attachments.get(i).getType()) {
                case "image":
                case "video":
                    // A null listValue drops every media item.
                    if (listValue != null) {
                        if (listValue.contains(attachments.get(i).getMediaUrl())) {
                            sb.append("<Attachment>");
                            sb.append(attachments.get(i).getType().equals("image") ? "<AttachType>1</AttachType>" : "<AttachType>2</AttachType>");
                            sb.append("<MediaURL>").append(attachments.get(i).getMediaUrl()).append("</MediaURL>");
                            sb.append("</Attachment>");
                        }
                    }
                    // Media skips the progress step below because the upload callback has already
                    // advanced it.
                    continue;
                case "link":
                    sb.append("<Attachment>");
                    sb.append("<AttachType>4</AttachType>");
                    AttachmentItem item = attachments.get(i);
                    // Free text is escaped with htmlEncode so characters such as < and & don't
                    // break the surrounding XML.
                    sb.append("<PageTitle>").append(TextUtils.htmlEncode(item.getPageTitle())).append("</PageTitle>");
                    sb.append("<PageSnippet>").append(TextUtils.htmlEncode(item.getPageSnippet())).append("</PageSnippet>");
                    sb.append("<PageURL>").append(TextUtils.htmlEncode(item.getPageUrl())).append("</PageURL>");
                    sb.append("<PageThumbnail>").append(item.getPageThumbnail()).append("</PageThumbnail>");
                    sb.append("</Attachment>");
                    dialog = progressDialog;

                    break;
                case "map":
                    sb.append("<Attachment>");
                    sb.append("<AttachType>3</AttachType>");
                    item = attachments.get(i);
                    sb.append("<LocationName>").append(TextUtils.htmlEncode(item.getLocationName())).append("</LocationName>");
                    sb.append("<Latitude>").append(item.getLatitude()).append("</Latitude>");
                    sb.append("<Longitude>").append(item.getLongitude()).append("</Longitude>");
                    sb.append("</Attachment>");

                    dialog = progressDialog;
                    break;
                case "event":
                    sb.append("<Attachment>");
                    sb.append("<AttachType>5</AttachType>");
                    item = attachments.get(i);
                    sb.append("<EventTitle>").append(item.getEventTitle()).append("</EventTitle>");
                    long endDateMillis = item.getEndDate();
                    long startMillis = item.getStartDate();
                    long endMillis = 0L;

                    SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.deadline_date_format));

                    // All-day events span the whole end day. 86,399,999 ms is one millisecond
                    // short of 24 hours, so an end date at midnight becomes 23:59:59.999 of that
                    // day. These dates are formatted in the default time zone.
                    if (item.isAllDay()) {
                        endMillis = endDateMillis + 86399999;
                    } else {
                        endMillis = endDateMillis + item.getEndTimeOfDay();
                        startMillis += item.getStartTimeOfDay();
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }

                    sb.append("<EventBeginTime>").append(sdf.format(new Date(startMillis))).append("</EventBeginTime>");
                    sb.append("<EventEndTime>").append(sdf.format(new Date(endMillis))).append("</EventEndTime>");
                    sb.append("<AllDayEvent>").append(item.isAllDay() ? 1 : 0).append("</AllDayEvent>");

                    // LocationName is optional for events, while Latitude and Longitude are always
                    // written.
                    if (item.getLocationName() != null) {
                        sb.append("<LocationName>").append(TextUtils.htmlEncode(item.getLocationName())).append("</LocationName>");
                    }

                    sb.append("<Latitude>").append(item.getLatitude() + "").append("</Latitude>");
                    sb.append("<Longitude>").append(item.getLongitude() + "").append("</Longitude>");
                    sb.append("</Attachment>");

                    dialog = progressDialog;
                    break;
                default:
                    continue;
            }

            // Reached only for link, map and event items, so each attachment advances the progress
            // exactly once overall.
            dialog.setProgress(dialog.getProgress() + 1);
        }

        try {
            // Stored in the same requestBody that submitNotice filled, which createNotice then
            // serializes and sends.
            requestBody.put("AttachmentXml", sb.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        createNotice();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Closes the date picker if it is open. Otherwise, when text is present or non-official
     * receivers are chosen, it asks for confirmation and closes only when the dialog reports 1;
     * with nothing to lose it closes at once. Every branch returns true.
     */
    @Override
    public boolean onBackPressed() {
        if (isDatePickerShown)
            hideDatePicker();
        else if ((noticeEditText.getText().length() > 0) || (receivers.size() > 0 && !isOfficial)) {
            MessageBox mb;
            ResultListener resultListener = new ResultListener() {
                @Override
                public void onResult(int value) {
                    if (value == 1)
                        closeFragment();
                }
            };
            mb = new MessageBox(getActivity());
            mb.setMessage(getString(R.string.paper_action_close_warning));
            mb.setResultListener(resultListener);
            mb.setType("MsgBoxTypeConfirmCancel");
            mb.setCancelable(false);
            mb.show(getActivity());
        } else {
            closeFragment();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_fragment:
                WindowUtils.hideKeyboardFromFocus(getActivity());
                onBackPressed();
                break;
            case R.id.notice_receive_group:
            case R.id.notice_receive_group_entry:
                WindowUtils.hideKeyboardFromFocus(getActivity());

                // With nothing chosen yet, a mode sheet lets the user choose between departments
                // and people. It is not added a second time if one already sits in R.id.addcreate.
                if(departments.size() == 0 && receivers.size() == 0) {
                    Fragment modeFragment = getFragmentManager().findFragmentById(R.id.addcreate);
                    if (!(modeFragment instanceof ReceiverModeFragment)) {
                        ReceiverModeFragment fragment = new ReceiverModeFragment();
                        fragment.setListener(new ReceiverModeFragment.ModeListener() {
                            @Override
                            public void onModeSelected(boolean isDeptMode) {
                                if (isDeptMode)
                                    openDepartmentSelect();
                                else
                                    showPersonPicker();
                            }
                        });

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.animator.slide_from_bottom, R.animator.push_to_bottom, R.animator.slide_from_bottom, R.animator.push_to_bottom);
                        // Added over this fragment's own container id with a slide-up animation.
                        transaction.add(getId(), fragment);
                        transaction.commit();
                    }
                }
                else
                {
                    // Once a choice exists, the matching picker reopens directly, with departments
                    // taking priority over people.
                    if(departments.size() > 0)
                        openDepartmentSelect();
                    else if(receivers.size() > 0)
                        showPersonPicker();
                }
                break;
            case R.id.toolbar_ok:
                WindowUtils.hideKeyboardFromFocus(getActivity());

                int messageResId = 0;
                // Checks run in order, empty text first and then missing receivers unless
                // official, and only the first failure is shown. validateSchedule returns true
                // when it has already shown an error, so submission goes ahead only on false.
                if (noticeEditText.getText().length() == 0)
                    messageResId = R.string.notice_text_empty_warning;
                else if (!isOfficial && receivers.size() == 0)
                    messageResId = R.string.no_receiver_error;

                if (messageResId != 0)
                    showMessage(getString(messageResId));
                else if(!validateSchedule())
                    submitNotice();

                break;
        }
    }

    /**
     * Slides the view off to the right, unlocks the drawer and removes this fragment. It does
     * nothing once the view is gone.
     */
    public void closeFragment() {
        if (getView() != null) {
            WindowUtils.hideKeyboardFromFocus(getActivity());
            View fragment = getView();
            fragment.animate().translationX(fragment.getWidth()).start();
            DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.enter_from_right, R.animator.none, R.animator.enter_from_right, R.animator.none);
            transaction.remove(this);
            transaction.commit();
        }
    }

    private void openDepartmentSelect() {
        Intent i = new Intent(getActivity(), DepartmentSelectActivity.class);
        // The current departments go along so the picker opens with them already chosen.
        i.putExtra("selectedDepts", departments);
        startActivityForResult(i, DEPT_REQUEST_CODE);
    }

    private void showPersonPicker() {
        // Skipped when the person picker already sits in R.id.addcreate.
        Fragment addCreate = getFragmentManager().findFragmentById(R.id.addcreate);
        if (!(addCreate instanceof ReceiverGroupFragment)) {
            ReceiverGroupFragment fragment = new ReceiverGroupFragment();
            Bundle extras = new Bundle();
            extras.putString("userId", userId);
            fragment.setArguments(extras);
            // Existing receivers are preselected. A confirmed selection replaces receivers and
            // refreshes the label.
            if (receivers.size() > 0)
                fragment.setSelectedMembers(receivers);

            fragment.setSelectionListener(new ReceiverGroupFragment.SelectionListener() {
                @Override
                public void onSelected(ArrayList<FeedbackItem> selectedList) {
                    receivers.clear();
                    receivers.addAll(selectedList);
                    updateReceiverLabel();
                }
            });

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_from_bottom, R.animator.push_to_bottom, R.animator.slide_from_bottom, R.animator.push_to_bottom);
            transaction.add(getId(), fragment);
            transaction.commit();
        }
    }

    private void submitNotice() {
        // A new object for each attempt, so fields from an earlier submit don't carry over.
        requestBody = new JSONObject();
        ResultListener resultListener = new ResultListener() {
            @Override
            public void onResult(int value) {

                // Value 1 is the confirm result; any other value leaves the screen unchanged.
                if (value == 1) {
                    // One progress step per attachment: uploads advance it for media, and
                    // buildAttachmentXml advances it for the other types.
                    int progressMax = attachments.size();
                    WindowUtils.hideKeyboardFromFocus(getActivity());

                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax(progressMax);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage(getString(R.string.uploading));
                    progressDialog.show();

                    StringBuilder hashTagXml = new StringBuilder();
                    String body = noticeEditText.getText().toString();

                    // Each hashtag match is wrapped in its own HashTag element. HashTagXml is sent
                    // only when at least one tag was found.
                    Matcher matcher = AppConstants.HASHTAG_PATTERN.matcher(body);
                    while (matcher.find()) {
                        hashTagXml.append("<HashTag>");
                        hashTagXml.append(matcher.group());
                        hashTagXml.append("</HashTag>");
                    }

                    try {

                        requestBody.put("DsnBis", UserValues.dsnBis);
                        requestBody.put("DsnOper", UserValues.dsnOper);
                        requestBody.put("NotiYN", notifySwitch.isSelected() ? 1 : 0);
                        requestBody.put("OperationType", 1);
                        requestBody.put("Type", AppConstants.PAPER_TYPE_NOTICE);
                        requestBody.put("IsOfficial", isOfficial ? 1 : 0);
                        requestBody.put("CompanySeq", UserValues.companySeq);
                        requestBody.put("NotiBody", body);
                        requestBody.put("CreatedBy", String.valueOf(UserValues.empSeq));

                        // Receivers are sent only for non-official notices. LabelDeptSeq names the
                        // first department. MultiReceiver is 1 when more than one department was
                        // chosen, or, with no departments, when more than one person was.
                        if(!isOfficial && receivers.size() > 0) {
                            JSONArray arr = new JSONArray();
                            for (FeedbackItem r : receivers)
                                arr.put(r.getEmpSeq());
                            requestBody.put("Receivers", arr);

                            if(departments.size() > 0) {
                                requestBody.put("LabelDeptSeq", departments.get(0).getId());
                                requestBody.put("MultiReceiver", departments.size() > 1 ? 1 : 0);
                            } else
                                requestBody.put("MultiReceiver", receivers.size() > 1 ? 1 : 0);

                        }

                        if (hashTagXml.length() > 0)
                            requestBody.put("HashTagXml", hashTagXml.toString());

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    // Uploads start only after requestBody is filled, because buildAttachmentXml
                    // adds to it and createNotice sends it.
                    uploadAttachments();
                }
            }
        };

        MessageBox mb = new MessageBox(getActivity());
        mb.setMessage(getString(R.string.paper_edit_warning));
        mb.setResultListener(resultListener);
        mb.setType("MsgBoxTypeConfirmCancel");
        mb.setCancelable(false);
        mb.show(getActivity());
    }

    /**
     * Joins department names with ", ". Bold or plain depends on whether the selection also
     * brought any receivers.
     */
    private void updateDepartmentLabel() {
        StringBuilder labels = new StringBuilder();
        for(DeptNode r : departments) {
            if(labels.length() > 0)
                labels.append(", ");
            labels.append(r.getName());
        }
        receiverLabel.setTypeface(null, receivers.size() > 0 ? Typeface.BOLD : Typeface.NORMAL);
        receiverLabel.setText(labels);
    }

    /**
     * Joins receiver names with ", ". The label is bold when at least one receiver exists, and
     * plain and empty otherwise.
     */
    private void updateReceiverLabel() {
        StringBuilder receiverNames = new StringBuilder();
        for (FeedbackItem item : receivers) {
            if (receiverNames.length() > 0)
                receiverNames.append(", ");
            receiverNames.append(item.getUserName());
        }
        receiverLabel.setTypeface(null, receivers.size() > 0 ? Typeface.BOLD : Typeface.NORMAL);
        receiverLabel.setText(receiverNames);
    }

    // 멀티 파일 업로드
    private void uploadAttachments() {
        // With no attachments the notice is created at once. Otherwise only image and video items
        // whose local file exists are uploaded; every other type goes straight into the XML.
        if (attachments.size() > 0) {
            // Maps each generated server file name to its item, so an upload result can be matched
            // back by name.
            final HashMap<String, AttachmentItem> uploadMap = new HashMap<>();
            final ArrayList<String> listValue = new ArrayList<>();
            // uploaded attachment -> its local path, put back once the XML is built
            final IdentityHashMap<AttachmentItem, String> localPaths = new IdentityHashMap<>();
            // Pending upload count, held in a one-element array so the anonymous listener can
            // change it.
            final int[] uploadCount = new int[1];

            // Each backslash becomes two, matching the doubled separators appended to filePath
            // below.
            final String uploadDir = UserValues.fileServerDir.replace("\\", "\\\\");
            FileTransfer fileTransfer = new FileTransfer(getActivity(), new FileTransfer.TransferListener() {
                @Override
                public void onUploadResult(UploadResult result) {
                    // Every result, success or null, counts down one pending upload, and the one
                    // that reaches 0 triggers the XML build.
                    uploadCount[0]--;
                    if (result != null) {
                        progressDialog.setProgress(progressDialog.getProgress() + 1);
                        AttachmentItem item = uploadMap.get(result.getFileName());
                        if (item != null) {
                            // The item carries the server name for a while, which
                            // buildAttachmentXml looks for in listValue. The original path is kept
                            // in localPaths.
                            localPaths.put(item, item.getMediaUrl());
                            item.setMediaUrl(result.getFileName());
                            listValue.add(item.getMediaUrl());
                        }
                        uploadMap.remove(result.getFileName());
                    } else
                        Toast.makeText(getActivity(), R.string.attachment_missing, Toast.LENGTH_LONG).show();

                    if (uploadCount[0] == 0) {
                        // For example, with three images and one missing file: the missing one
                        // only gets a toast, two uploads start, and the second result brings the
                        // count to 0 and builds the XML.
                        buildAttachmentXml(listValue);
                        // Local paths come back so that a later submit can upload the files again.
                        for (AttachmentItem uploaded : localPaths.keySet()) {
                            uploaded.setMediaUrl(localPaths.get(uploaded));
                        }
                    }
                }

                @Override
                public void onComplete(boolean uploaded) {
                }

                @Override
                public void onCompleteWithPath(boolean uploaded, String from, String errorMessage) {
                }
            });

            for (int i = 0; i < attachments.size(); i++) {
                switch (attachments.get(i).getType()) {
                    case "image":
                    case "video":
                        File file = new File(attachments.get(i).getMediaUrl());
                        if (file.exists()) {
                            Date d = new Date();
                            // Prefixing the employee sequence and the current millis gives
                            // repeated uploads of the same file distinct names.
                            String fileName = AppConstants.empSeq + "_" + d.getTime() + file.getName();
                            uploadMap.put(fileName, attachments.get(i));
                            // Set to the map size after each queued upload rather than
                            // incremented.
                            uploadCount[0] = uploadMap.size();

                            // The endpoint is the stored FileServiceUrl followed by upload. The
                            // server path nests the file under Companity and PaperAttachments.
                            String uploadUrl = settingsStore.getString("FileServiceUrl", "") + "upload";
                            String filePath = uploadDir + "\\\\Companity" + "\\\\" + "PaperAttachments" + "\\\\" + fileName;

                            fileTransfer.upload(uploadUrl, filePath, file.getAbsolutePath());
                        } else
                            Toast.makeText(getActivity(), "File" + file.getName() + " doesn't exist", Toast.LENGTH_SHORT).show();

                        break;
                }
            }

            // If no file was queued, no callback will come, so the XML is built here.
            if (uploadCount[0] == 0)
                buildAttachmentXml(listValue);
        } else
            createNotice();
    }

    /**
     * Sends requestBody through PaperCreateTask. Each callback first cancels the progress dialog
     * and then either shows a failure toast or finishes the screen.
     */
    private void createNotice() {
        PaperCreateTask task = new PaperCreateTask(new PaperCreateTask.PaperCreateCallback() {
            @Override
            public void onResult(DataSetContainer.DataSet s) {
                progressDialog.cancel();
                // A null result, no tables, or an ErrorMessage column counts as failure. Otherwise
                // the first row of the first table becomes paperInfo.
                if (s == null || s.tables.size() <= 0 || s.tables.get(0).columns.getColumnByName("ErrorMessage") != null) {
                    Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_SHORT).show();
                } else {
                    paperInfo = PaperHelper.parsePaperFromRecord(s.tables.get(0).rows.get(0));
                    finishWithSuccess();
                }
            }

            @Override
            public void onRawResponse(String response) {
                progressDialog.cancel();

                Document document = DataSetHelper.stringToDocument(response);
                NodeList errorMsg = document.getElementsByTagName("ErrorMessage");
                // Fails only when an ErrorMessage element has a child node; an empty element is
                // treated as success.
                if (errorMsg.getLength() > 0 && errorMsg.item(0).getChildNodes().item(0) != null)
                    Toast.makeText(getActivity(), R.string.paper_create_failure, Toast.LENGTH_SHORT).show();
                else
                    handleDocument(document);
            }

            private void handleDocument(Document document) {
                // Receivers the server did not find are named in a toast, but the notice is still
                // treated as created.
                NodeList nodes = document.getElementsByTagName("EmpNotExistMsg");
                if (nodes.getLength() > 0) {
                    Node emp = nodes.item(0).getChildNodes().item(0);
                    if (emp != null)
                        Toast.makeText(getActivity(), emp.getNodeValue() + " doesn't exist", Toast.LENGTH_SHORT).show();
                }

                paperInfo = PaperHelper.parsePaperFromDocument(document);

                // The new paper is broadcast locally on the paper.broadcast action, with type code
                // 103, before the screen closes.
                Intent intent = new Intent("paper.broadcast");
                intent.putExtra(AppConstants.EXTRA_BROADCAST_TYPE, 103);
                intent.putExtra(AppConstants.EXTRA_PAPER, paperInfo);
                broadcastManager.sendBroadcast(intent);
                finishWithSuccess();
            }
        }, getActivity());

        task.execute(requestBody.toString());
    }

    /**
     * Shows a single-button message box that the user can dismiss.
     */
    private void showMessage(String message) {
        MessageBox mb = new MessageBox(getActivity());
        mb.setType("MsgBoxTypeOK");
        mb.setMessage(message);
        mb.show(getActivity());
        mb.setCancelable(true);
    }

    /**
     * Hides the wrapper, animates the guideline back to 0 over 150 ms and clears
     * isDatePickerShown.
     */
    private void hideDatePicker() {
        calendarWrapper.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ConstraintLayout layout = (ConstraintLayout) getView();
                Transition transition = new ChangeBounds();
                transition.setDuration(150L);
                TransitionManager.beginDelayedTransition(layout, transition);
                ConstraintSet constraints = new ConstraintSet();
                constraints.clone(layout);
                constraints.setGuidelineBegin(R.id.datepicker_guideline, 0);
                constraints.applyTo(layout);
            }
        }, 0);
        isDatePickerShown = false;
    }

    /**
     * Checks event items only while the schedule button is selected, and returns true after
     * showing the first error: no start date, a timed event missing its start or end time, or an
     * end before the start.
     */
    private boolean validateSchedule() {
        if(keyBoardOptionView.getScheduleAttachBtn().isSelected()) {
            for (AttachmentItem item : attachments) {
                if (item.getType().equals("event")) {
                    String errorMessage = null;

                    if (item.getStartDate() == 0)
                        errorMessage = getString(R.string.no_date_error);
                    else if (!item.isAllDay() && (item.getStartTimeOfDay() == null || item.getEndTimeOfDay() == null))
                        errorMessage = getString(R.string.no_time_error);
                    else if (item.isAllDay() && item.getStartDate() > item.getEndDate() || (!item.isAllDay() && (item.getStartDate() + item.getStartTimeOfDay()) > (item.getEndDate() + item.getEndTimeOfDay())))
                        errorMessage = getString(R.string.end_date_lesser_error);

                    if(errorMessage != null) {
                        showMessage(errorMessage);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void finishWithSuccess() {
        // Does nothing once the view is gone.
        if(getView() != null) {

            // Non-official receivers are saved as a comma-joined employee list, such as 12,34,56,
            // stamped with the current time as the recent receivers entry.
            if(!isOfficial && receivers.size() > 0) {
                StringBuilder receiverSeqs = new StringBuilder();
                for(FeedbackItem fi : receivers) {
                    if(receiverSeqs.length() != 0)
                        receiverSeqs.append(",");
                    receiverSeqs.append(fi.getEmpSeq());
                }

                LocalDatabase db = LocalDatabase.getInstance(getActivity());
                db.replaceRecentReceivers(UserValues.dsnBis, UserValues.companySeq, UserValues.userSeq, receiverSeqs.toString(), System.currentTimeMillis());
                db.close();
            }

            Toast.makeText(getActivity(), R.string.paper_success, Toast.LENGTH_SHORT).show();
            // Removes this fragment and then pops the back stack.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroyView() {
        // Restores the transparent status bar and releases the player before the view goes away.
        WindowUtils.setTransparentStatusBar(getActivity(), getActivity().findViewById(R.id.addcreate));
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        super.onDestroyView();
    }
}
