/*
 * Edits an existing paper, or in copy-create mode writes a new paper based on it, and sends the
 * result to the server. onCreateView loads the paper's text and attachments into the views and
 * into shared lists: attachments backs the adapter, newAttachments holds items the server does not
 * have yet, eventAttachments holds the existing events rewritten on an edit, and
 * deletedAttachmentIds the removed server items. Picker activities add attachments through
 * onActivityResult, and onTimeSelected writes a picked date. On confirm, the OK handler builds a
 * JSON request. uploadAttachmentsAndSubmit sends local image and video files, appendAttachmentXml
 * adds XML for the new items, and submitPaper posts the request and broadcasts the saved paper.
 */
package kr.co.lanleto.companity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;

import kr.co.lanleto.companity.Search.SearchActivity;
import kr.co.lanleto.companity.Search.SearchItem;
import kr.co.lanleto.companity.Vote.KeyBoardOptionView;
import kr.co.lanleto.companity.Vote.TimeSelectListener;
import kr.co.lanleto.companity.Vote.VoteUtils;
import kr.co.lanleto.companity.calendar.CalendarFragment;
import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.model.AttachmentItem;
import kr.co.lanleto.companity.model.FeedbackItem;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.r0.MessageBox;
import kr.co.lanleto.companity.r0.ResultListener;
import kr.co.lanleto.companity.org.WindowUtils;
import kr.co.lanleto.companity.org.model.DeptNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.login.MobileQuery;
import app.session.UserValues;
import app.dataset.DataSetContainer;
import app.database.LocalDatabase;
import service.FileTransfer;
import service.PaperCreateTask;
import app.upload.UploadResult;
import app.dataset2.DataSetHelper;
import app.dataset2.PrefStore;

public class ReceiverPaperFragment extends Fragment implements BackPressHandler, View.OnClickListener, TimeSelectListener {
    /**
     * Its selected state is the notify flag sent as NotiYN; the icon is switched to match each
     * time it toggles.
     */
    private ImageButton notifySwitch;
    /**
     * Shows receiver or department names, or "all"; it can be tapped only in copy-create mode
     * while the official switch is off.
     */
    private TextView receiveGroupTextView;
    /**
     * The paper being edited or copied; after a successful save it is replaced by the paper parsed
     * from the server response.
     */
    Paper paper;
    private RecyclerView attachmentRecycler;
    private AttachmentAdapter attachmentAdapter;
    /**
     * Backs the attachment adapter; every position the adapter reports to the listeners is an
     * index into this list.
     */
    ArrayList<AttachmentItem> attachments;
    /**
     * Items the server does not hold yet: everything picked in this session, plus the event copies
     * in copy-create mode; each is serialized by appendAttachmentXml and, for images and videos,
     * uploaded first.
     */
    ArrayList<AttachmentItem> newAttachments;
    /**
     * In edit mode, the editable copies of the paper's existing events; all of them are sent back
     * as UpdatedScheduleXml on save.
     */
    ArrayList<AttachmentItem> eventAttachments;
    /**
     * Server ids of non-local attachments the user removed; sent as DeleteAttachmentXml, but only
     * by an edit.
     */
    private ArrayList<String> deletedAttachmentIds;
    /**
     * Changed only by the official switch in copy-create mode; while true the receiver lists are
     * kept but not sent.
     */
    private boolean isOfficial;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created by uploadAttachmentsAndSubmit; appendAttachmentXml and submitPaper use it, so both
     * must run after that method.
     */
    ProgressDialog progressDialog;
    boolean isCopyCreateMode, isPaperSaved;
    // counts per attachment type: image, video, map, link, event
    private int[] attachmentCounts;
    /**
     * Receivers: in edit mode filled from the seen list only for display; in copy-create mode sent
     * as Receivers and saved as recent receivers.
     */
    ArrayList<FeedbackItem> selectedUsers;
    /**
     * Departments chosen in the department picker; only the first one's id is sent, as
     * LabelDeptSeq.
     */
    ArrayList<DeptNode> selectedDepts;
    PrefStore settingsStore;
    private KeyBoardOptionView keyBoardOptionView;

    /**
     * hashtags holds every hashtag the server returned; filteredHashtags is the subset matching
     * the tag under the cursor and backs suggestionAdapter.
     */
    ArrayList<String> hashtags, filteredHashtags;
    RecyclerView suggestionList;

    HashtagGridAdapter suggestionAdapter;
    /**
     * Text span of the tag under the cursor, found by the text watcher and replaced when a
     * suggestion is tapped.
     */
    int selectionStart = 0, selectionEnd = 0;
    /**
     * True only while a suggestion is being written into the text, so the watcher does not offer
     * suggestions for the text it inserts.
     */
    boolean isSettingHashtag = false;

    /**
     * Holds R.id.calendar_wrapper, made visible while the date picker is open; a tap on it closes
     * the picker.
     */
    private View receiverTextView;
    /**
     * Checked by onBackPressed so that Back closes an open date picker before anything else.
     */
    private boolean isDatePickerShown;
    /**
     * The flag from onDateClick; onTimeSelected writes the start date when it is 3 and the end
     * date otherwise.
     */
    private int dateTargetType;
    /**
     * Attachment position waiting for the map result (code 82) or a date; -1 when nothing waits.
     */
    private int pendingAttachmentIndex = -1;
    /**
     * Uploads started and not yet answered; the callback that brings it to zero builds the XML and
     * submits.
     */
    int pendingUploads;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The keyboard is closed before the editor opens.
        WindowUtils.hideKeyboard(getActivity(), container);
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        final View root = inflater.inflate(R.layout.fragment_edit_paper, container, false);

        // Only below Android 6.0 does the placeholder status bar view get the translucent color.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M){

            View dummyStatusBar = root.findViewById(R.id.statusBarSub);
            dummyStatusBar.setBackgroundColor(ContextCompat
                    .getColor(getActivity(), R.color.ylw_lightgreen_color_transparency));
        }

        receiverTextView = root.findViewById(R.id.calendar_wrapper);

        // A tap on the overlay shown behind the date picker closes the picker.
        receiverTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideDatePicker();
            }
        });

        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        // The drawer stays locked closed while the editor is open; closeFragment unlocks it again.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        Bundle argument = getArguments();
        // The fragment must be created with arguments holding a Paper under "paper_bundle"; the
        // steps below dereference it without a check.
        isCopyCreateMode = argument.getBoolean("isCopyCreateMode", false);
        paper = (Paper) argument.get("paper_bundle");

        keyBoardOptionView = root.findViewById(R.id.key_option_view);
        // The option bar hides its schedule button; the paper editor attaches events with it.
        keyBoardOptionView.getScheduleAttachBtn().setVisibility(View.VISIBLE);
        attachmentRecycler = root.findViewById(R.id.notice_attachment_recycler);

        // These lists are created here, before the attachment loop adds event copies to them.
        deletedAttachmentIds = new ArrayList<String>();
        newAttachments = new ArrayList<AttachmentItem>();
        eventAttachments = new ArrayList<AttachmentItem>();

        filteredHashtags = new ArrayList<String>();
        hashtags = new ArrayList<String>();
        suggestionList = keyBoardOptionView.findViewById(R.id.suggestion_list);
        suggestionList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        suggestionAdapter = new HashtagGridAdapter(filteredHashtags, getActivity(), 4);

        final NoticeEditText noticeEdit = root.findViewById(R.id.notice_edit_txt);

        attachments = new ArrayList<AttachmentItem>();
        attachmentCounts = new int[5];

        // Each existing attachment raises the count of its type and selects that toolbar button. A
        // switch on a String throws NullPointerException for a null value, so every attachment
        // must have a type.
        if(paper.getAttachments() != null){
            attachments.addAll(paper.getAttachments());

            for (int i = 0; i < attachments.size(); i++) {
                switch (attachments.get(i).getType()) {
                    case "image":
                        attachmentCounts[0]++;
                        keyBoardOptionView.getImgAttachBtn().setSelected(attachmentCounts[0] > 0);
                        break;
                    case "video":
                        break;
                    case "map":
                        attachmentCounts[2]++;
                        keyBoardOptionView.getMapAttachBtn().setSelected(attachmentCounts[2] > 0);
                        break;
                    case "link":
                        attachmentCounts[3]++;
                        keyBoardOptionView.getUrlAttachBtn().setSelected(attachmentCounts[3] > 0);
                        break;
                    case "event":
                        attachmentCounts[4]++;
                        keyBoardOptionView.getScheduleAttachBtn().setSelected(attachmentCounts[4] > 0);

                        // The event is edited through a copy, so the object the paper holds stays
                        // as it was until the server returns the saved paper.
                        AttachmentItem eventAttachment = attachments.get(i);
                        AttachmentItem copyEventAttachment = new AttachmentItem();
                        copyEventAttachment.setEventTitle(eventAttachment.getEventTitle());
                        copyEventAttachment.setAllDay(eventAttachment.isAllDay());
                        copyEventAttachment.setLocationName(eventAttachment.getLocationName());
                        copyEventAttachment.setLatitude(eventAttachment.getLatitude());
                        copyEventAttachment.setLongitude(eventAttachment.getLongitude());
                        copyEventAttachment.setType(eventAttachment.getType());
                        copyEventAttachment.setAttachmentId(eventAttachment.getAttachmentId());

                        // All-day events keep their raw begin as the date and leave the time
                        // fields unset. The end (23:59:59) is cut back to its day's start, as
                        // PaperCreateFragment does, since saving adds 86,399,999 ms again.
                        if(eventAttachment.isAllDay()) {
                            copyEventAttachment.setStartDate(eventAttachment.getEventBeginTime());
                            // For an end of 86,399,000 ms after midnight (23:59:59), subtracting
                            // 86,399,000 leaves exactly that midnight.
                            copyEventAttachment.setEndDate(eventAttachment.getEventEndTime() - (86400000 - 1000));

                        }else{
                            // split each timestamp into the day start and the time of day
                            Calendar day = Calendar.getInstance();

                            // Example: an event beginning at 14:30 local time gets the day's local
                            // midnight as its start date and 52,200,000 ms (14 × 3,600,000 + 30 ×
                            // 60,000) as its start time of day.
                            long time = eventAttachment.getEventBeginTime();
                            day.setTime(new Date(time));
                            day.set(Calendar.HOUR_OF_DAY, 0);
                            day.set(Calendar.MINUTE, 0);
                            day.set(Calendar.SECOND, 0);
                            day.set(Calendar.MILLISECOND, 0);
                            copyEventAttachment.setStartDate(day.getTimeInMillis());
                            // The difference is under 86,400,000 ms, so it fits in an int.
                            copyEventAttachment.setStartTimeOfDay((int)(eventAttachment.getEventBeginTime() - copyEventAttachment.getStartDate()));

                            time = eventAttachment.getEventEndTime();
                            day.setTime(new Date(time));
                            day.set(Calendar.HOUR_OF_DAY, 0);
                            day.set(Calendar.MINUTE, 0);
                            day.set(Calendar.SECOND, 0);
                            day.set(Calendar.MILLISECOND, 0);
                            copyEventAttachment.setEndDate(day.getTimeInMillis());
                            copyEventAttachment.setEndTimeOfDay((int)(eventAttachment.getEventEndTime() - copyEventAttachment.getEndDate()));
                        }

                        // The copy goes back into the same position, so adapter positions do not
                        // shift. An edit tracks it for UpdatedScheduleXml; a copy-create sends it
                        // as a new event (appendAttachmentXml), the paper it creates having none.
                        attachments.remove(i);
                        attachments.add(i, copyEventAttachment);

                        // Marking the copy local in copy-create mode means onRemove just drops it
                        // from newAttachments instead of recording a server deletion.
                        copyEventAttachment.setLocalFile(isCopyCreateMode);
                        (isCopyCreateMode ? newAttachments : eventAttachments).add(copyEventAttachment);
                        break;
                }
            }
        }


        // Replaces the hashtag list with the HashText column of the first result table; a result
        // with no tables leaves the list as it was.
        MobileQuery.ResultCallback hashtagResultCallback =
                new MobileQuery.ResultCallback() {
                    @Override
                    public void deliverResult(DataSetContainer.DataSet resultSet, String changedKey, String action) {
                        if(resultSet.tables.size() > 0){

                            hashtags.clear();
                            DataSetContainer.DataTable table = resultSet.tables.get(0);

                            for(DataSetContainer.DataRow r : table.rows){
                                hashtags.add(r.getValueByName("HashText"));
                            }

                        }
                    }
                };

        ArrayList<String> args = new ArrayList<>();
        args.add(AppConstants.companySeq);
        args.add("");
        // Suggestions can match only once this result has filled hashtags.
        new MobileQuery(getActivity(), hashtagResultCallback, 0, null)
                .sendListQuery("_SCAMobile_GetHashtexts", args, true);

        // Replaces the tag under the cursor with the tapped suggestion and puts the cursor after
        // it. Example: in "hi #ca x", if the tag spanned 3 to 6, choosing "#cat" gives "hi #cat x"
        // with the cursor at 7.
        suggestionAdapter.setOnHashtagClickListener(new HashtagGridAdapter.OnGridHashtagClickListener() {
            @Override
            public void onHashtagClick(String hashtag) {
                String content = noticeEdit.getText().toString();

                String newText = content.substring(0, selectionStart)
                        + hashtag
                        + content.substring(selectionEnd, content.length());

                // setText fires the text watcher; the flag stops it from opening suggestions for
                // the text placed here.
                isSettingHashtag = true;
                noticeEdit.setText(newText);
                noticeEdit.setSelection(selectionStart + hashtag.length());
                isSettingHashtag = false;

                // The stored span is reset so a later tap cannot reuse a stale range.
                selectionStart = 0;
                selectionEnd = 0;
            }
        });

        args.clear();

        SimpleExoPlayer player = new SimpleExoPlayer.Builder(getActivity()).build();
        player.setPlayWhenReady(false);

        attachmentAdapter = new AttachmentAdapter(1200, player, new AttachmentAdapter.VideoHost() {
            @Override
            public Uri getVideoUri() {
                return null;
            }

            @Override
            public void bindVideo(Uri uri, PlayerView playerView, VisibilityView visibilityView, View overlayView) {

            }

            @Override
            public VisibilityView getVisibilityView() {
                return null;
            }

            @Override
            public PlayerView getPlayerView() {
                return null;
            }

            @Override
            public View getOverlayView() {
                return null;
            }
        }, 3, true);

        attachmentAdapter.setListener(new AttachmentAdapter.AttachmentListener() {
            @Override
            public void onPlaceClick(int position) {

                pendingAttachmentIndex = position;
                AttachmentItem item = attachments.get(position);
                Intent mapIntent = new Intent(getActivity(), MapViewActivity.class);

                // A latitude or longitude of zero counts as no location, so the map opens without
                // a preset.
                if(item.getLatitude() != 0 && item.getLongitude() != 0){

                    StoreLocation location = new StoreLocation();
                    location.setLatitude(item.getLatitude());
                    location.setLongitude(item.getLongitude());
                    location.setAddress(item.getLocationName());
                    location.setName(item.getLocationName());

                    mapIntent.putExtra("LocationInfo", location);
                }

                startActivityForResult(mapIntent, 82);
            }

            @Override
            public void onTimeClick(int flag, final int position) {

                final AttachmentItem item = attachments.get(position);
                Integer timePoint = flag == 1 ? item.getStartTimeOfDay() : item.getEndTimeOfDay();

                final Calendar day = Calendar.getInstance();
                int hour, minute;

                if(timePoint == null || timePoint == 0) {

                    hour = day.get(Calendar.HOUR_OF_DAY);
                    minute = day.get(Calendar.MINUTE);

                } else {

                    // Converts milliseconds since midnight back to clock time: 52,200,000 gives
                    // hour 14 and minute 30.
                    hour = (timePoint / (1000 * 60 * 60)) % 24;
                    minute = (timePoint / (1000 * 60)) % 60;
                }

                TimePickerDialog.OnTimeSetListener timeListener =
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                                if(flag == 1){

                                    // Stored as milliseconds since midnight; the date part is left
                                    // alone, and onTimeSelected edits it separately.
                                    item.setStartTimeOfDay(hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000);

                                } else {

                                    item.setEndTimeOfDay(hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000);
                                }

                                attachmentAdapter.notifyItemChanged(position);

                            }
                        };

                // The false argument opens the picker in 12-hour mode.
                TimePickerDialog dialog = new TimePickerDialog(getActivity(), timeListener,
                        hour, minute, false);

                dialog.show();
            }

            @Override
            public void onRemove(int position) {

                AttachmentItem item = attachments.get(position);

                if(item.isLocalFile()){

                    newAttachments.remove(item);

                }else{

                    deletedAttachmentIds.add(item.getAttachmentId());

                    if("event".equals(item.getType())) eventAttachments.remove(item);

                }

                // The count and button state for the item's type are brought down to match.
                switch (item.getType()) {
                    case "image":
                        attachmentCounts[0]--;
                        keyBoardOptionView.getImgAttachBtn().setSelected(attachmentCounts[0] > 0);
                        break;
                    case "video":
                        break;
                    case "map":
                        attachmentCounts[2]--;
                        keyBoardOptionView.getMapAttachBtn().setSelected(attachmentCounts[2] > 0);
                        break;
                    case "link":
                        attachmentCounts[3]--;
                        keyBoardOptionView.getUrlAttachBtn().setSelected(attachmentCounts[3] > 0);
                        break;
                    case "event":
                        attachmentCounts[4]--;
                        keyBoardOptionView.getScheduleAttachBtn().setSelected(attachmentCounts[4] > 0);
                        break;
                }

                attachments.remove(position);
            }

            @Override
            public void onDateClick(int flag, final int position) {

                final AttachmentItem item = attachments.get(position);
                dateTargetType = flag;
                pendingAttachmentIndex = position;

                Date defaultValue;

                if(flag == 3){

                    defaultValue = new Date(item.getStartDate());

                }else{

                    defaultValue = new Date(item.getEndDate());
                }

                final CalendarFragment calendarFragment = new CalendarFragment();
                VoteUtils.hideKeyboard(getActivity());

                Bundle calendarOptions = new Bundle();
                calendarOptions.putLong("defalultValue", defaultValue.getTime());
                calendarOptions.putBoolean("isCalendarDeadline", true);

                calendarFragment.setArguments(calendarOptions);
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.datepicker_dialog_container, calendarFragment);
                fragmentTransaction.commit();

                receiverTextView.setVisibility(View.VISIBLE);

                // The guideline is moved in a posted task, after this handler returns; it opens
                // the picker area to date_container_height over 150 ms.
                getView().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        ConstraintLayout layout = (ConstraintLayout) getView();
                        Transition transitionSettings = new ChangeBounds();
                        transitionSettings.setDuration(150);
                        TransitionManager.beginDelayedTransition(layout, transitionSettings);
                        ConstraintSet newConstraints = new ConstraintSet();
                        newConstraints.clone(layout);
                        newConstraints.setGuidelineBegin(R.id.datepicker_guideline,
                                (int) getResources().getDimension(R.dimen.date_container_height));
                        newConstraints.applyTo(layout);
                    }

                }, 0);

                // Back presses now close the picker first.
                isDatePickerShown = true;

                // Any selection change in the calendar closes the picker.
                calendarFragment.setSelectionListener(new CalendarFragment.SelectionListener() {
                    @Override
                    public void onSelectionChanged() {
                        hideDatePicker();
                    }
                });
            }

        });

        // Supplies the FileServiceUrl setting used for uploads.
        settingsStore = new PrefStore(getActivity());

        // Created before the receiver click listener and loadPaperSeenList below use them.
        selectedUsers = new ArrayList<FeedbackItem>();
        selectedDepts = new ArrayList<DeptNode>();

        attachmentAdapter.setItems(attachments);
        attachmentRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        SpacingItemDecoration sid = new SpacingItemDecoration(getActivity(), R.dimen.attachment_recycler_item_margin);
        attachmentRecycler.addItemDecoration(sid);
        attachmentRecycler.setAdapter(attachmentAdapter);
        suggestionList.setAdapter(suggestionAdapter);

        // The text watcher is added only later, so it does not run for this text; the hashtags in
        // it are colored by the loop below instead.
        noticeEdit.setText(paper.getContent());

        Matcher m = AppConstants.HASHTAG_PATTERN.matcher(paper.getContent());

        while(m.find()){
            Spannable spannable = noticeEdit.getText();

            int foregroundHighlightColor = ContextCompat.getColor(getActivity(), R.color.hashtag_color);
            ForegroundColorSpan foregroundHighlightSpan = new ForegroundColorSpan(foregroundHighlightColor);
            spannable.setSpan(foregroundHighlightSpan, m.start(), m.end(), Spanned.SPAN_PRIORITY);
        }

        noticeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i1, int i2) {

                suggestionList.setVisibility(View.GONE);
                filteredHashtags.clear();

                if(cs.toString().length() > 0){

                    Spannable currentText = noticeEdit.getText();
                    // All old spans go first, so text that is no longer a tag loses its color.
                    for (ForegroundColorSpan oldSpan : currentText.getSpans(0, currentText.length(), ForegroundColorSpan.class)) {
                        currentText.removeSpan(oldSpan);
                    }

                    Matcher m = AppConstants.HASHTAG_PATTERN.matcher(noticeEdit.getText().toString());
                    boolean cursorTagFound = false;

                    while(m.find()){

                        Spannable spannable = noticeEdit.getText();
                        int foregroundHighlightColor = ContextCompat.getColor(getActivity(), R.color.hashtag_color);
                        ForegroundColorSpan foregroundHighlightSpan = new ForegroundColorSpan(foregroundHighlightColor);
                        spannable.setSpan(foregroundHighlightSpan, m.start(), m.end(), Spanned.SPAN_PRIORITY);
                        // Once the cursor tag is handled, later matches are only colored. Skipping
                        // the rest of the loop also keeps the else branch below from hiding the
                        // list just shown.
                        if (cursorTagFound)
                            continue;

                        // suggest hashtags for the tag under the cursor
                        if(m.start() <= noticeEdit.getSelectionStart()
                                && noticeEdit.getSelectionEnd() <= m.end() && !isSettingHashtag){

                            String keyword = noticeEdit.getText().toString()
                                    .substring(m.start(), m.end()).toLowerCase();

                            // Matching is a case-insensitive substring test. The list is shown on
                            // the last pass only, and only when something matched; with no
                            // hashtags loaded nothing is shown.
                            for(int k = 0; k < hashtags.size(); k++){

                                if(hashtags.get(k).toLowerCase().contains(keyword)){
                                    filteredHashtags.add(hashtags.get(k));
                                }

                                if(k == hashtags.size() - 1 && filteredHashtags.size() > 0){
                                    suggestionAdapter.notifyDataSetChanged();
                                    suggestionList.setVisibility(View.VISIBLE);
                                }
                            }

                            // The span is kept so a tapped suggestion can replace exactly this
                            // tag.
                            selectionStart = m.start();
                            selectionEnd = m.end();

                            cursorTagFound = true;

                        }else {
                            // A match that does not hold the cursor hides the list; this can only
                            // happen before the cursor tag is found.
                            suggestionList.setVisibility(View.GONE);
                        }
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The close button is the only view sent to this fragment's onClick.
        root.findViewById(R.id.close_fragment).setOnClickListener(this);

        // Each picker returns through onActivityResult under its request code: 79 for a map, 80
        // for a link, 77 for images.
        keyBoardOptionView.setKeyboardOptionEventsInterface(new KeyBoardOptionView.KeyboardOptionEvents() {
            @Override
            public void onMapAttach() {
                WindowUtils.hideKeyboardFromFocus(getActivity());
                Intent intent = new Intent(getActivity(), MapViewActivity.class);
                startActivityForResult(intent, 79);
            }

            @Override
            public void onUrlAttach() {
                WindowUtils.hideKeyboardFromFocus(getActivity());
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivityForResult(intent, 80);
            }

            @Override
            public void onImageAttach() {
                WindowUtils.hideKeyboardFromFocus(getActivity());
                Intent intent = new Intent(getActivity(), MediaPickerActivity.class);
                intent.putExtra("isSingleSelect", false);
                intent.putExtra("isImagePicker", true);
                startActivityForResult(intent, 77);
            }

            @Override
            public void onVideoAttach() {
            }

            @Override
            public void onScheduleAttach() {

                // The selected button marks that one event already exists, so at most one event
                // can be added; onRemove clears the button when the event count drops to zero. The
                // new event is empty and local, and validateEvents asks for its date before
                // saving.
                if(!keyBoardOptionView.getScheduleAttachBtn().isSelected()) {
                    attachmentCounts[4]++;

                    AttachmentItem newAttachmentItem = new AttachmentItem();
                    newAttachmentItem.setType("event");
                    newAttachmentItem.setLocalFile(true);
                    newAttachments.add(newAttachmentItem);

                    attachments.add(newAttachmentItem);
                    attachmentAdapter.notifyItemInserted(attachments.size() - 1);
                    attachmentRecycler.scrollToPosition(attachments.size() - 1);
                    keyBoardOptionView.getScheduleAttachBtn().setSelected(true);

                }else{

                    Toast.makeText(getActivity(), R.string.schedule_limit,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        notifySwitch = root.findViewById(R.id.notify_switch);
        // The switch starts from the paper's notify flag; only its selected state is read when
        // saving.
        notifySwitch.setSelected(paper.isNotifyEnabled());
        notifySwitch.setImageResource(paper.isNotifyEnabled() ? R.drawable.icon_notify_on : R.drawable.icon_notify_off);

        notifySwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                notifySwitch.setSelected(!notifySwitch.isSelected());
                notifySwitch.setImageResource(notifySwitch.isSelected() ? R.drawable.icon_notify_on
                        : R.drawable.icon_notify_off);
            }
        });

        receiveGroupTextView = root.findViewById(R.id.notice_receive_group_entry);

        // Copy-create mode retitles the screen, shows the official switch, and lets the receiver
        // entry open ReceiverGroupClickListener.
        if (isCopyCreateMode) {
            TextView toolbarTitle = root.findViewById(R.id.toolbar_heading);
            toolbarTitle.setText(R.string.write);

            final TextView officialSwitch = root.findViewById(R.id.official_switch);
            officialSwitch.setVisibility(View.VISIBLE);
            officialSwitch.setSelected(false);
            officialSwitch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    officialSwitch.setSelected(!officialSwitch.isSelected());
                    isOfficial = officialSwitch.isSelected();

                    // Official papers show "all" and lock the receiver entry; selectedUsers stays
                    // as it was but is not sent.
                    if (isOfficial) {
                        receiveGroupTextView.setText(R.string.all);
                        receiveGroupTextView.setClickable(false);
                        officialSwitch.setTextColor(getResources().getColor(R.color.white));
                        officialSwitch.setBackgroundResource(R.drawable.official_button_click);
                        root.findViewById(R.id.notice_receive_group).setClickable(false);
                    } else {
                        // Turning official off shows the user names from selectedUsers again.
                        updateReceiverNames();
                        receiveGroupTextView.setClickable(true);
                        root.findViewById(R.id.notice_receive_group).setClickable(true);
                        officialSwitch.setTextColor(getResources().getColor(R.color.cmpty_ph_reg_txt));
                        officialSwitch.setBackgroundResource(R.drawable.official_btn);
                    }

                }
            });

            receiveGroupTextView.setOnClickListener(new ReceiverGroupClickListener(this));

        } else {

            // In edit mode the notify switch is aligned to the parent's end, and the receiver
            // entry is a grey, fixed label.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)notifySwitch.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_END);
            notifySwitch.setLayoutParams(lp);

            receiveGroupTextView.setHint("");
            receiveGroupTextView.setClickable(false);
            receiveGroupTextView.setTextColor(Color.GRAY);

            // An official paper shows "all"; any other paper loads its seen list and shows those
            // names.
            if (paper.isOfficial()) {
                receiveGroupTextView.setText(R.string.all);
            } else {
                loadPaperSeenList();
            }
        }

        root.findViewById(R.id.toolbar_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checks run in this order: receivers (copy-create mode and not official),
                // non-empty text, then events. The first failure shows a message and stops the
                // save.
                if (isCopyCreateMode && !isOfficial && selectedUsers.size() == 0) {
                    showMessage(getString(R.string.no_receiver_error));
                    return;
                }
                if (noticeEdit.getText().length() == 0) {
                    showMessage(getString(R.string.notice_text_empty_warning));
                    return;
                }

                // validateEvents returns true when it found a problem and has already shown it.
                if (validateEvents()) {
                    return;
                }

                MessageBox msgbox = new MessageBox(getActivity());
                ResultListener closeConfirmListener =
                        new ResultListener() {
                            @Override
                            public void onResult(int result) {
                                // Only result 1 from the confirmation box saves.
                                if (result == 1) {

                                    // Fields sent in both modes; each mode adds its own below.
                                    JSONObject jsonObject = new JSONObject();

                                    try {

                                        jsonObject.put("DsnBis", UserValues.dsnBis);
                                        jsonObject.put("DsnOper", UserValues.dsnOper);
                                        jsonObject.put("Type", AppConstants.PAPER_TYPE_NOTICE);
                                        jsonObject.put("NotiYN", notifySwitch.isSelected() ? 1 : 0);
                                        jsonObject.put("CompanySeq", UserValues.companySeq);
                                        jsonObject.put("CreatedBy", String.valueOf(UserValues.empSeq));
                                        jsonObject.put("NotiBody", noticeEdit.getText().toString());

                                        // Each hashtag in the text is sent escaped inside its own
                                        // HashTag element; the key is left out when the text has
                                        // none.
                                        Matcher m = AppConstants.HASHTAG_PATTERN.matcher(noticeEdit.getText().toString());

                                        StringBuilder hashtagXml = new StringBuilder();

                                        while(m.find()){
                                            hashtagXml.append("<HashTag>");
                                            hashtagXml.append(escapeXml(m.group()));
                                            hashtagXml.append("</HashTag>");
                                        }

                                        if(hashtagXml.length() > 0){
                                            jsonObject.put("HashTagXml", hashtagXml.toString());
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // An edit sends OperationType 2 with the paper id, the deleted
                                    // ids and every event in eventAttachments, changed or not.
                                    if (!isCopyCreateMode) {

                                        try {

                                            jsonObject.put("OperationType", 2);
                                            jsonObject.put("PaperId", paper.getPaperId());

                                            if (deletedAttachmentIds.size() > 0) {

                                                StringBuilder xml = new StringBuilder();

                                                for (int i = 0; i < deletedAttachmentIds.size(); i++) {

                                                    xml.append("<AttachmentID>");
                                                    xml.append(deletedAttachmentIds.get(i));
                                                    xml.append("</AttachmentID>");
                                                }

                                                jsonObject.put("DeleteAttachmentXml", xml.toString());
                                            }

                                            if (eventAttachments.size() > 0) {
                                                StringBuilder xml = new StringBuilder();

                                                for (AttachmentItem attachmentItem : eventAttachments) {
                                                    xml.append("<Event>");

                                                    xml.append("<AttachmentID>");
                                                    xml.append(attachmentItem.getAttachmentId());
                                                    xml.append("</AttachmentID>");

                                                    xml.append("<EventTitle>");
                                                    xml.append(escapeXml(attachmentItem.getEventTitle()));
                                                    xml.append("</EventTitle>");

                                                    long endDate = attachmentItem.getEndDate();
                                                    long beginDate = attachmentItem.getStartDate();

                                                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                                                            getString(R.string.deadline_date_format));

                                                    // All-day: the end moves from its day's start to
                                                    // 23:59:59.999 of that day (+86,399,999 ms),
                                                    // formatted in the default time zone. Timed: the
                                                    // time of day is added to each date and the result
                                                    // is formatted in UTC.
                                                    if(attachmentItem.isAllDay()){
                                                        endDate = endDate + (86400000 - 1);
                                                    }else{
                                                        endDate = endDate + attachmentItem.getEndTimeOfDay();
                                                        beginDate = beginDate + attachmentItem.getStartTimeOfDay();
                                                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                    }

                                                    xml.append("<EventBeginTime>");
                                                    xml.append(dateFormat.format(new Date(beginDate)));
                                                    xml.append("</EventBeginTime>");

                                                    xml.append("<EventEndTime>");
                                                    xml.append(dateFormat.format(new Date(endDate)));
                                                    xml.append("</EventEndTime>");

                                                    xml.append("<AllDayEvent>");
                                                    xml.append(attachmentItem.isAllDay() ? 1 : 0);
                                                    xml.append("</AllDayEvent>");

                                                    // A null location name is left out, but latitude and
                                                    // longitude are always written.
                                                    if(attachmentItem.getLocationName() != null) {
                                                        xml.append("<LocationName>");
                                                        xml.append(escapeXml(attachmentItem.getLocationName()));
                                                        xml.append("</LocationName>");
                                                    }

                                                    xml.append("<Latitude>");
                                                    xml.append(attachmentItem.getLatitude());
                                                    xml.append("</Latitude>");

                                                    xml.append("<Longitude>");
                                                    xml.append(attachmentItem.getLongitude());
                                                    xml.append("</Longitude>");

                                                    xml.append("</Event>");
                                                }

                                                jsonObject.put("UpdatedScheduleXml", xml.toString());
                                            }

                                        } catch (JSONException error) {
                                            error.printStackTrace();
                                        }

                                    } else {

                                        try {

                                            // Copy-create sends OperationType 1 and the official
                                            // flag; receivers go only with a non-official paper
                                            // that has users.
                                            jsonObject.put("OperationType", 1);
                                            jsonObject.put("IsOfficial", isOfficial ? 1 : 0);

                                            if (isCopyCreateMode && !isOfficial && selectedUsers.size() > 0) {

                                                JSONArray receiverIds = new JSONArray();

                                                for (FeedbackItem user : selectedUsers) {
                                                    receiverIds.put(user.getEmpSeq());
                                                }

                                                jsonObject.put("Receivers", receiverIds);

                                                // The first department's id labels the paper.
                                                // MultiReceiver is 1 for more than one department
                                                // or, with no departments, for more than one user:
                                                // three users from one department give 0.
                                                if (selectedDepts.size() > 0) {
                                                    jsonObject.put("LabelDeptSeq", selectedDepts.get(0).getId());
                                                    jsonObject.put("MultiReceiver", selectedDepts.size() > 1 ? 1 : 0);
                                                } else {
                                                    jsonObject.put("MultiReceiver", selectedUsers.size() > 1 ? 1 : 0);
                                                }
                                            }

                                            // Copies the source paper's server attachments into
                                            // AttachmentXml. Local items, including the event
                                            // copies, are skipped here; appendAttachmentXml adds
                                            // them after this string. Types: image 1, video 2, map
                                            // 3, link 4.
                                            StringBuilder xml = new StringBuilder();

                                            for (int i = 0; i < attachments.size(); i++) {

                                                AttachmentItem item = attachments.get(i);

                                                if (!item.isLocalFile()) {

                                                    // url
                                                    if (item.getType().equals("link")) {
                                                        xml.append("<Attachment>");
                                                        xml.append("<AttachType>").append(4).append("</AttachType>");
                                                        xml.append("<PageTitle>").append(TextUtils.htmlEncode(item.getPageTitle())).append("</PageTitle>");
                                                        xml.append("<PageSnippet>").append(TextUtils.htmlEncode(item.getPageSnippet())).append("</PageSnippet>");
                                                        xml.append("<PageURL>").append(escapeXml(item.getPageUrl())).append("</PageURL>");
                                                        xml.append("<PageThumbnail>").append(escapeXml(item.getPageThumbnail())).append("</PageThumbnail>");
                                                        xml.append("</Attachment>");
                                                    }

                                                    // map
                                                    if (item.getType().equals("map")) {
                                                        xml.append("<Attachment>");
                                                        xml.append("<AttachType>").append(3).append("</AttachType>");
                                                        xml.append("<LocationName>").append(escapeXml(item.getLocationName())).append("</LocationName>");
                                                        xml.append("<Latitude>").append(item.getLatitude()).append("</Latitude>");
                                                        xml.append("<Longitude>").append(item.getLongitude()).append("</Longitude>");
                                                        xml.append("</Attachment>");
                                                    }

                                                    if (item.getType().equals("image") || item.getType().equals("video")) {
                                                        // Keeps only the text after the last backslash:
                                                        // "a\b\c.jpg" gives "c.jpg".
                                                        String[] tokens = item.getMediaUrl().split("\\\\");
                                                        xml.append("<Attachment>");
                                                        xml.append(item.getType().equals("image") ? "<AttachType>1</AttachType>"
                                                                : "<AttachType>2</AttachType>");
                                                        xml.append("<MediaURL>");
                                                        xml.append(tokens[tokens.length - 1]);
                                                        xml.append("</MediaURL>");
                                                        xml.append("</Attachment>");
                                                    }
                                                }
                                            }

                                            jsonObject.put("AttachmentXml", xml.toString());

                                        } catch (JSONException error) {
                                            error.printStackTrace();
                                        }
                                    }

                                    // Both modes continue through the upload step, which ends in
                                    // submitPaper.
                                    uploadAttachmentsAndSubmit(jsonObject);
                                }
                            }
                        };

                msgbox.setMessage(getString(R.string.paper_edit_warning));
                msgbox.setResultListener(closeConfirmListener);
                msgbox.setType("MsgBoxTypeConfirmCancel");
                // The box cannot be dismissed without a choice.
                msgbox.setCancelable(false);
                msgbox.show(getActivity());

            }
        });

        // Swipe to close: each move shifts the editor by the touch x in gestureView. On release
        // the editor snaps back when it has moved less than width / 2.5, or else Back handling
        // runs; with a width of 1000 the limit is 400. Returning true takes every event.
        root.findViewById(R.id.gestureView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                float x = event.getX();
                int action = event.getActionMasked();

                switch (action){
                    case MotionEvent.ACTION_MOVE:
                        root.setX(root.getX() + x);
                        break;
                    case MotionEvent.ACTION_UP:

                        if (root.getX() < root.getWidth() / 2.5){
                            root.animate().translationX(0).start();
                        }else{
                            onBackPressed();
                        }

                        break;
                }

                return true;
            }
        });

        final NoticeEditText noticeEditText = noticeEdit;

        // A tap released within 200 ms over empty space focuses the text field and toggles the
        // keyboard, and the tap is consumed. Longer presses, and taps on an item, go on to the
        // items.
        attachmentRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            private long downTime;

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

                // a short tap on empty space focuses the text field
                if (e.getAction() == MotionEvent.ACTION_UP){

                    if (Calendar.getInstance().getTimeInMillis() - downTime > 200){
                        return false;
                    }

                    View underneath = rv.findChildViewUnder(e.getX(), e.getY());

                    if (underneath == null){
                        noticeEditText.requestFocus();
                        WindowUtils.toggleKeyboard(getActivity(), noticeEditText);

                        return true;
                    }

                }else if (e.getAction() == MotionEvent.ACTION_DOWN){
                    downTime = Calendar.getInstance().getTimeInMillis();
                }

                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == 77) {
            // Each picked path becomes its own local image attachment, counted and appended to the
            // end of the list.
            ArrayList<String> filePath = (ArrayList<String>) data.getSerializableExtra("PhotoPath");

            for (int i = 0; i < filePath.size(); i++) {
                attachmentCounts[0]++;
                String p = filePath.get(i);
                AttachmentItem newAttachmentItem = new AttachmentItem();
                newAttachmentItem.setLocalFile(true);
                newAttachmentItem.setType("image");
                newAttachmentItem.setMediaUrl(p);

                attachments.add(newAttachmentItem);

                newAttachments.add(newAttachmentItem);

                attachmentAdapter.notifyItemInserted(attachments.size() - 1);
                attachmentRecycler.scrollToPosition(attachments.size() - 1);
                keyBoardOptionView.getImgAttachBtn().setSelected(true);
            }

        } else if (resultCode == Activity.RESULT_OK && requestCode == 78) {
            // A video raises its count but selects no toolbar button.
            attachmentCounts[1]++;

            String videoPath = data.getStringExtra("VideoPath");

            AttachmentItem newAttachmentItem = new AttachmentItem();
            newAttachmentItem.setLocalFile(true);
            newAttachmentItem.setType("video");
            newAttachmentItem.setMediaUrl(videoPath);

            attachments.add(newAttachmentItem);

            newAttachments.add(newAttachmentItem);

            attachmentAdapter.notifyItemInserted(attachments.size() - 1);
            attachmentRecycler.scrollToPosition(attachments.size() - 1);

        } else if (resultCode == Activity.RESULT_OK && requestCode == 79) {
            attachmentCounts[2]++;

            // The map result's address is used as the location name.
            StoreLocation location = (StoreLocation) data.getSerializableExtra("mapObj");
            AttachmentItem newAttachmentItem = new AttachmentItem();
            newAttachmentItem.setLocalFile(true);
            newAttachmentItem.setLongitude(location.getLongitude());
            newAttachmentItem.setLatitude(location.getLatitude());
            newAttachmentItem.setLocationName(location.getAddress());
            newAttachmentItem.setType("map");

            newAttachments.add(newAttachmentItem);
            attachments.add(newAttachmentItem);

            attachmentAdapter.notifyItemInserted(attachments.size() - 1);
            attachmentRecycler.scrollToPosition(attachments.size() - 1);
            keyBoardOptionView.getMapAttachBtn().setSelected(true);

        } else if (resultCode == Activity.RESULT_OK && requestCode == 80) {
            attachmentCounts[3]++;

            SearchItem searchItem = (SearchItem) data.getSerializableExtra("searchItem");
            AttachmentItem newAttachmentItem = new AttachmentItem();
            newAttachmentItem.setPageUrl(searchItem.getUrl());
            newAttachmentItem.setPageTitle(searchItem.getTitle());
            newAttachmentItem.setPageSnippet(searchItem.getSnippet());
            newAttachmentItem.setPageThumbnail(searchItem.getThumbnail());
            newAttachmentItem.setType("link");
            newAttachmentItem.setLocalFile(true);

            newAttachments.add(newAttachmentItem);
            attachments.add(newAttachmentItem);

            attachmentAdapter.notifyItemInserted(attachments.size() - 1);
            attachmentRecycler.scrollToPosition(attachments.size() - 1);
            keyBoardOptionView.getUrlAttachBtn().setSelected(true);

        } else if (resultCode == Activity.RESULT_OK && requestCode == 82) {

            // Code 82 updates the attachment remembered by onPlaceClick, then forgets the
            // position.
            if(pendingAttachmentIndex != -1) {
                StoreLocation location = (StoreLocation) data.getSerializableExtra("mapObj");
                AttachmentItem item = attachments.get(pendingAttachmentIndex);

                item.setLatitude(location.getLatitude());
                item.setLongitude(location.getLongitude());
                item.setLocationName(location.getAddress());

                attachmentAdapter.notifyItemChanged(pendingAttachmentIndex);
                pendingAttachmentIndex = -1;
            }

        } else if (resultCode == Activity.RESULT_OK && requestCode == 81) {

            // Code 81 replaces both lists with the picker's results and shows the department
            // names. Both extras must be present, since addAll of null throws.
            selectedUsers.clear();
            selectedDepts.clear();

            selectedUsers.addAll((ArrayList<FeedbackItem>)data.getSerializableExtra("selectedUsers"));
            selectedDepts.addAll((Collection<? extends DeptNode>) data.getSerializableExtra("selectedDepts"));
            updateDeptText();

        } else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the JSON request through PaperCreateTask; the XML reply is handled in onRawResponse.
     */
    void submitPaper(final JSONObject jsonObject) {

        PaperCreateTask.PaperCreateCallback callback =
                new PaperCreateTask.PaperCreateCallback() {
                    @Override
                    public void onResult(DataSetContainer.DataSet resultSet) {
                    }

                    @Override
                    public void onRawResponse(String response) {

                        boolean isPaperError = true;

                        // The new receivers are stored locally as recent receivers, as
                        // comma-separated EmpSeq values such as "12,34", whatever the response
                        // says.
                        if(isCopyCreateMode && !isOfficial && selectedUsers.size() > 0){

                            StringBuilder newRecentReceiverList = new StringBuilder();

                            for(FeedbackItem receiver : selectedUsers){

                                if(newRecentReceiverList.length() != 0){
                                    newRecentReceiverList.append(",");
                                }

                                newRecentReceiverList.append(receiver.getEmpSeq());
                            }


                            LocalDatabase localDatabase = LocalDatabase.getInstance(getActivity());
                            localDatabase.replaceRecentReceivers(UserValues.dsnBis, UserValues.companySeq, UserValues.userSeq, newRecentReceiverList.toString(), System.currentTimeMillis());
                            localDatabase.close();
                        }

                        // The progress dialog opened by uploadAttachmentsAndSubmit is closed
                        // before the reply is read.
                        progressDialog.cancel();

                        Document responseDocument = DataSetHelper.stringToDocument(response);

                        NodeList errorMessageList = responseDocument.getElementsByTagName("ErrorMessage");

                        // The save counts as a success when there is no ErrorMessage element or
                        // the first one is empty.
                        if (errorMessageList.getLength() <= 0 || errorMessageList.item(0).getChildNodes().item(0) == null) {

                            NodeList empNotExistMsg = responseDocument.getElementsByTagName("EmpNotExistMsg");

                            // EmpNotExistMsg brings only a toast; the save still counts as a
                            // success.
                            if(empNotExistMsg.getLength() > 0){
                                Node emptyMsg = empNotExistMsg.item(0).getChildNodes().item(0);

                                if(emptyMsg != null){
                                    Toast.makeText(getActivity(), emptyMsg.getNodeValue() +
                                            " doesn't exist", Toast.LENGTH_SHORT).show();
                                }
                            }

                            isPaperError = false;
                            isPaperSaved = true;

                            // The paper parsed from the reply replaces the local one and is
                            // broadcast as "paper.broadcast", with type 103 for a new paper and
                            // 101 for an edit.
                            paper = PaperHelper.parsePaperFromDocument(responseDocument);

                            Intent intent = new Intent("paper.broadcast");
                            intent.putExtra(AppConstants.EXTRA_BROADCAST_TYPE, isCopyCreateMode ? 103 : 101);
                            intent.putExtra(AppConstants.EXTRA_PAPER, paper);
                            localBroadcastManager.sendBroadcast(intent);

                            closeFragment();
                        }

                        // On failure the editor stays open with the user's input, and the message
                        // depends on the mode.
                        if (isPaperError) {
                            if(isCopyCreateMode){

                                Toast.makeText(getActivity(), R.string.paper_create_failure,
                                        Toast.LENGTH_SHORT).show();

                            }else{

                                Toast.makeText(getActivity(), R.string.paper_edit_failure,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                };

        new PaperCreateTask(callback, getActivity()).execute(jsonObject.toString());
    }

    /**
     * In copy-create mode the XML starts from the existing AttachmentXml, so the source paper's
     * items come first; an edit writes NewAttachmentXml. An image or video is written only when
     * its media URL is among serverFileNames, which uploadAttachmentsAndSubmit fills with server
     * names.
     */
    void appendAttachmentXml(JSONObject jsonObject, ArrayList<String> serverFileNames) {
        StringBuilder xml = new StringBuilder();

        if (isCopyCreateMode) {
            try {
                String currentXml = jsonObject.getString("AttachmentXml");

                if(currentXml != null){
                    xml.append(currentXml);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < newAttachments.size(); i++) {
            switch (newAttachments.get(i).getType()) {
                case "image":
                case "video":
                    // only files that reached the server are attached
                    if (serverFileNames != null && serverFileNames.contains(newAttachments.get(i).getMediaUrl())) {
                        xml.append("<Attachment>");
                        xml.append(newAttachments.get(i).getType().equals("image") ? "<AttachType>1</AttachType>"
                                : "<AttachType>2</AttachType>");
                        xml.append("<MediaURL>");
                        xml.append(newAttachments.get(i).getMediaUrl());
                        xml.append("</MediaURL>");
                        xml.append("</Attachment>");
                    }
                    break;
                case "map":
                    xml.append("<Attachment>");
                    xml.append("<AttachType>3</AttachType>");
                    AttachmentItem item = newAttachments.get(i);
                    xml.append("<LocationName>"); xml.append(escapeXml(item.getLocationName())); xml.append("</LocationName>");
                    xml.append("<Latitude>"); xml.append(item.getLatitude()); xml.append("</Latitude>");
                    xml.append("<Longitude>"); xml.append(item.getLongitude()); xml.append("</Longitude>");
                    xml.append("</Attachment>");

                    // Map, link and event items each add 1 to the progress, while each successful
                    // upload adds 1 in the upload callback. With two images and one map, progress
                    // reaches the maximum of 3 once both uploads succeed.
                    progressDialog.setProgress(progressDialog.getProgress() + 1);
                    break;
                case "link":
                    xml.append("<Attachment>");
                    xml.append("<AttachType>4</AttachType>");
                    item = newAttachments.get(i);
                    xml.append("<PageTitle>").append(TextUtils.htmlEncode(item.getPageTitle())).append("</PageTitle>");
                    xml.append("<PageSnippet>").append(TextUtils.htmlEncode(item.getPageSnippet())).append("</PageSnippet>");
                    xml.append("<PageURL>").append(escapeXml(item.getPageUrl())).append("</PageURL>");
                    xml.append("<PageThumbnail>").append(escapeXml(item.getPageThumbnail())).append("</PageThumbnail>");
                    xml.append("</Attachment>");

                    progressDialog.setProgress(progressDialog.getProgress() + 1);
                    break;
                case "event":
                    xml.append("<Attachment>");
                    xml.append("<AttachType>5</AttachType>");
                    item = newAttachments.get(i);

                    xml.append("<EventTitle>");
                    xml.append(escapeXml(item.getEventTitle()));
                    xml.append("</EventTitle>");

                    long endDate = item.getEndDate();
                    long beginDate = item.getStartDate();

                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            getString(R.string.deadline_date_format));

                    // Times are converted as in the edit branch: all-day ends move to 23:59:59.999
                    // of their day, and timed values have their time of day added and are
                    // formatted in UTC.
                    if(item.isAllDay()){
                        endDate = endDate + (86400000 - 1);
                    }else{
                        endDate = endDate + item.getEndTimeOfDay();
                        beginDate = beginDate + item.getStartTimeOfDay();
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }

                    xml.append("<EventBeginTime>");
                    xml.append(dateFormat.format(new Date(beginDate)));
                    xml.append("</EventBeginTime>");

                    xml.append("<EventEndTime>");
                    xml.append(dateFormat.format(new Date(endDate)));
                    xml.append("</EventEndTime>");

                    xml.append("<AllDayEvent>");
                    xml.append(item.isAllDay() ? 1 : 0);
                    xml.append("</AllDayEvent>");

                    if(item.getLocationName() != null) {
                        xml.append("<LocationName>");
                        xml.append(escapeXml(item.getLocationName()));
                        xml.append("</LocationName>");
                    }

                    xml.append("<Latitude>");
                    xml.append(item.getLatitude());
                    xml.append("</Latitude>");

                    xml.append("<Longitude>");
                    xml.append(item.getLongitude());
                    xml.append("</Longitude>");

                    xml.append("</Attachment>");

                    progressDialog.setProgress(progressDialog.getProgress() + 1);
                    break;
            }
        }

        try {
            jsonObject.put(isCopyCreateMode ? "AttachmentXml" : "NewAttachmentXml", xml.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs only after the XML key has been set.
        submitPaper(jsonObject);
    }

    /**
     * Existing image and video files are uploaded under unique names, and the replies are matched
     * back to their attachments by file name. Once every started upload has answered, or when none
     * was started, the XML is built and the request sent.
     */
    void uploadAttachmentsAndSubmit(final JSONObject jsonObject) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("uploading");

        if (newAttachments.size() > 0) {
            // The maximum is the count of new items of every type, each of which adds 1 to the
            // progress when done.
            progressDialog.setMax(newAttachments.size());
            progressDialog.setProgress(0);
            progressDialog.show();

            // upload file name -> attachment
            final HashMap<String, AttachmentItem> uploadData = new HashMap<>();
            final ArrayList<String> serverFileNames = new ArrayList<>();
            // uploaded attachment -> its local path, put back once the XML is built
            final IdentityHashMap<AttachmentItem, String> localPaths = new IdentityHashMap<>();

            // Each backslash of the server directory is doubled: "a\b" becomes "a\\b".
            String dir = UserValues.fileServerDir.replace("\\", "\\\\");

            FileTransfer t = new FileTransfer(getActivity(), new FileTransfer.TransferListener() {
                @Override
                public void onComplete(boolean isBusy) {
                }

                @Override
                public void onUploadResult(UploadResult result) {
                    // Every reply counts down, whether it succeeded or failed.
                    pendingUploads--;

                    if (result != null) {
                        progressDialog.setProgress(progressDialog.getProgress() + 1);
                        // The attachment's media URL is set to the server name so
                        // appendAttachmentXml finds it in serverFileNames.
                        AttachmentItem item = uploadData.get(result.getFileName());

                        if (item != null) {
                            localPaths.put(item, item.getMediaUrl());
                            item.setMediaUrl(result.getFileName());
                            serverFileNames.add(item.getMediaUrl());
                        }

                        uploadData.remove(result.getFileName());

                    } else {
                        // A failed upload leaves its name out of serverFileNames, so its
                        // attachment is left out of the XML.
                        Toast.makeText(getActivity(), R.string.file_upload_error, Toast.LENGTH_SHORT).show();
                    }

                    if (pendingUploads == 0) {
                        appendAttachmentXml(jsonObject, serverFileNames);
                        // Local paths come back so that a later submit can upload the files again.
                        for (AttachmentItem uploaded : localPaths.keySet()) {
                            uploaded.setMediaUrl(localPaths.get(uploaded));
                        }
                    }
                }

                @Override
                public void onCompleteWithPath(boolean isSuccessful, String errorMessage, String uploadedFileName) {
                }
            });

            for (int i = 0; i < newAttachments.size(); i++) {
                String fileType = newAttachments.get(i).getType();
                int fileKey = -1;

                switch (fileType) {
                    case "image":
                        fileKey = 0;
                        break;
                    case "video":
                        fileKey = 1;
                        break;
                }

                if (fileKey == 0 || fileKey == 1) {
                    File f = new File(newAttachments.get(i).getMediaUrl());

                    if (f.exists()) {
                        // The name is the employee number, "_", the current milliseconds, then the
                        // file name, so two uploads of one file get different names.
                        String fileName = AppConstants.empSeq + "_" + (new Date().getTime()) + f.getName();
                        uploadData.put(fileName, newAttachments.get(i));
                        // Equals the number of uploads started so far; the callbacks count it
                        // down.
                        pendingUploads = uploadData.size();
                        t.upload(settingsStore.getString("FileServiceUrl", "") + "upload",
                                dir + "\\\\Companity\\\\PaperAttachments\\\\" + fileName, f.getAbsolutePath());
                    } else {
                        // A missing file is reported and skipped; it is not counted as pending.
                        Toast.makeText(getActivity(), "File" + f.getName() + " doesn't exist", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // No upload started, for example with only maps, links or events new, so the XML is
            // built now.
            if (pendingUploads == 0) {
                appendAttachmentXml(jsonObject, serverFileNames);
            }

        } else {
            // Nothing new: in copy-create mode AttachmentXml already holds the source items, so
            // the request goes straight out.
            progressDialog.show();
            submitPaper(jsonObject);
        }
    }

    /**
     * Edit mode only. Appends the EmpSeq and UserName rows of the paper's seen list to
     * selectedUsers without clearing it, then shows the names.
     */
    void loadPaperSeenList() {
        if (!isCopyCreateMode) {
            MobileQuery.ResultCallback resultCallback =
                    new MobileQuery.ResultCallback() {
                        @Override
                        public void deliverResult(DataSetContainer.DataSet resultSet, String changedKey, String action) {

                            // The result is skipped when its first table is named ErrorMessage or
                            // has such a column; the result must hold at least one table.
                            if (!resultSet.tables.get(0).name.equals("ErrorMessage")
                                    && resultSet.tables.get(0).columns.indexOf("ErrorMessage") == -1) {

                                DataSetContainer.DataTable resultTable = resultSet.tables.get(0);

                                for (DataSetContainer.DataRow resultRow : resultTable.rows) {
                                    FeedbackItem user = new FeedbackItem();
                                    user.setEmpSeq(resultRow.getValueByName("EmpSeq"));
                                    user.setUserName(resultRow.getValueByName("UserName"));
                                    selectedUsers.add(user);
                                }

                                updateReceiverNames();
                            }
                        }
                    };

            ArrayList<String> params = new ArrayList<>();

            params.add(AppConstants.companySeq);
            params.add(AppConstants.empSeq);
            params.add(paper.getPaperId());

            new MobileQuery(getActivity(), resultCallback, 0, null)
                    .sendListQuery("_SCAMobile_GetPaperSeenList", params, true);
        }
    }

    /**
     * Joins the department names with ", ". The bold style depends on selectedUsers, not on the
     * departments.
     */
    private void updateDeptText() {

        StringBuilder s = new StringBuilder();

        for (DeptNode record : selectedDepts) {
            if (s.length() > 0) {
                s.append(", ");
            }
            s.append(record.getName());
        }

        receiveGroupTextView.setTypeface(null, selectedUsers.size() > 0 ? Typeface.BOLD : Typeface.NORMAL);
        receiveGroupTextView.setText(s);
    }

    /**
     * Joins the user names with ", "; an empty list gives an empty text in normal weight.
     */
    final void updateReceiverNames() {
        StringBuilder s = new StringBuilder();

        for (FeedbackItem user : selectedUsers) {
            if (s.length() > 0) {
                s.append(", ");
            }
            s.append(user.getUserName());
        }

        receiveGroupTextView.setTypeface(null, selectedUsers.size() > 0 ? Typeface.BOLD : Typeface.NORMAL);
        receiveGroupTextView.setText(s);
    }

    @Override
    public boolean onBackPressed() {
        AppCompatEditText noticeEditText = getView().findViewById(R.id.notice_edit_txt);

        if (isDatePickerShown) {

            hideDatePicker();

        } else if (noticeEditText.getText().length() > 0 || (isCopyCreateMode && !isOfficial && selectedUsers.size() > 0)) {
            MessageBox msgbox = new MessageBox(getActivity());
            ResultListener closeConfirmListener =
                    new ResultListener() {
                        @Override
                        public void onResult(int result) {
                            if (result == 1) {
                                closeFragment();
                            }
                        }
                    };

            msgbox.setMessage(getString(R.string.paper_action_close_warning));
            msgbox.setResultListener(closeConfirmListener);
            msgbox.setType("MsgBoxTypeConfirmCancel");
            msgbox.setCancelable(false);
            msgbox.show(getActivity());
        } else {

            closeFragment();
        }

        return true;
    }

    @Override
    public void onPause() {

        // The keyboard is closed whenever the editor is paused.
        WindowUtils.hideKeyboardFromFocus(getActivity());
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_fragment:
                closeFragment();
                break;
        }
    }

    /**
     * Does nothing once the view or activity is gone, as when a late server reply arrives.
     * Otherwise it slides the view out, unlocks the drawer and removes the fragment.
     */
    void closeFragment() {

        if (getView() == null || getActivity() == null) {
            return;
        }

        WindowUtils.hideKeyboardFromFocus(getActivity());

        final View v = getView();
        v.animate().translationX(v.getWidth()).start();

        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.enter_right, R.animator.none);
        transaction.remove(this);
        transaction.commit();
    }

    /**
     * Hides the overlay and collapses the picker's guideline to 0 over 150 ms in a posted task,
     * then clears the open flag.
     */
    private void hideDatePicker(){

        receiverTextView.setVisibility(View.GONE);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                ConstraintLayout layout = (ConstraintLayout) getView();
                Transition transitionSettings = new ChangeBounds();
                transitionSettings.setDuration(150);
                TransitionManager.beginDelayedTransition(layout, transitionSettings);
                ConstraintSet newConstraints = new ConstraintSet();
                newConstraints.clone(layout);
                newConstraints.setGuidelineBegin(R.id.datepicker_guideline, 0);
                newConstraints.applyTo(layout);
            }
        }, 0);

        isDatePickerShown = false;

    }

    @Override
    public void onTimeSelected(long dateTime) {
        if(pendingAttachmentIndex != -1) {
            AttachmentItem item = attachments.get(pendingAttachmentIndex);

            if(dateTargetType == 3){
                item.setStartDate(dateTime);

                if(item.getEndDate() < dateTime){
                    item.setEndDate(dateTime);
                }

            }else{
                item.setEndDate(dateTime);
            }

            attachmentAdapter.notifyItemChanged(pendingAttachmentIndex);
            pendingAttachmentIndex = -1;
        }
    }

    private boolean validateEvents(){

        // Runs only while the schedule button is selected, that is while an event exists. It
        // returns true after showing a message for the first invalid event.
        if(keyBoardOptionView.getScheduleAttachBtn().isSelected()){

            for(AttachmentItem attachmentItem : attachments){

                if(attachmentItem.getType().equals("event")){

                    String errorMsg = null;

                    // A start date of 0 means no date was picked.
                    if(attachmentItem.getStartDate() != 0) {

                        if (attachmentItem.isAllDay()) {

                            if(attachmentItem.getStartDate() > attachmentItem.getEndDate()){
                                errorMsg = getString(R.string.end_date_lesser_error);
                            }

                        }else{

                            // Timed events need both times, and the start instant must not be
                            // later than the end instant. On one day, 15:00 to 14:00 compares
                            // 54,000,000 with 50,400,000 and fails; equal instants pass.
                            if(attachmentItem.getStartTimeOfDay() == null || attachmentItem.getEndTimeOfDay() == null) {
                                errorMsg = getString(R.string.no_time_error);
                            } else if (attachmentItem.getStartDate() + attachmentItem.getStartTimeOfDay() > attachmentItem.getEndDate()
                                    + attachmentItem.getEndTimeOfDay()) {
                                errorMsg = getString(R.string.end_date_lesser_error);
                            }
                        }

                        if(errorMsg != null){
                            showMessage(errorMsg);
                            return true;
                        }

                    }else{
                        showMessage(getString(R.string.no_date_error));
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void showMessage(final String message) {
        // A plain OK box for validation messages.
        MessageBox msgBox = new MessageBox(getActivity());
        msgBox.setType("MsgBoxTypeOK");
        msgBox.setMessage(message);
        msgBox.show(getActivity());
        msgBox.setCancelable(true);
    }

    // text placed inside the XML sent to the server must be escaped
    private static String escapeXml(String text) {
        // Null stays null. Otherwise, for example, "&" becomes "&amp;" and "<" becomes "&lt;".
        return text == null ? null : TextUtils.htmlEncode(text);
    }
}
