/*
 * Builds and submits a vote post made of a title with highlighted hashtags, a list of option views
 * holding text or dates, attachments for each option, receivers or departments, an optional
 * deadline and visibility settings. Pressing OK validates the form in onClick and asks for
 * confirmation. After that, collectVoteData fills a JSON parameter object and queues local media,
 * uploadAttachments uploads the media and counts the results down, and submitVote builds the vote
 * XML and sends it through PaperCreateTask. The date picker is a child CalendarFragment revealed
 * by animating a guideline, and onTimeSelected sends each chosen time either to the deadline or to
 * the focused option. focusedOptionId decides which option the keyboard attachment buttons and
 * activity results act on, and in copy mode onActivityCreated refills the form from a passed
 * Paper.
 */
package kr.co.lanleto.companity.Vote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import app.login.MobileQuery;
import app.database.LocalDatabase;
import app.dataset.DataSetContainer;
import app.dataset2.DataSetHelper;
import app.dataset2.PrefStore;
import service.FileTransfer;
import service.PaperCreateTask;
import app.session.UserValues;
import app.upload.UploadResult;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

import kr.co.lanleto.companity.BackPressHandler;
import kr.co.lanleto.companity.HashtagGridAdapter;
import kr.co.lanleto.companity.MapViewActivity;
import kr.co.lanleto.companity.MediaPickerActivity;
import kr.co.lanleto.companity.NoticeEditText;
import kr.co.lanleto.companity.PaperHelper;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.ReceiverGroupFragment;
import kr.co.lanleto.companity.ReceiverModeFragment;
import kr.co.lanleto.companity.StoreLocation;
import kr.co.lanleto.companity.Search.SearchActivity;
import kr.co.lanleto.companity.Search.SearchItem;
import kr.co.lanleto.companity.calendar.CalendarFragment;
import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.model.AttachmentItem;
import kr.co.lanleto.companity.model.FeedbackItem;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.model.VoteItem;
import kr.co.lanleto.companity.r0.MessageBox;
import kr.co.lanleto.companity.r0.ResultListener;
import kr.co.lanleto.companity.org.WindowUtils;
import kr.co.lanleto.companity.org.map.DepartmentSelectActivity;
import kr.co.lanleto.companity.org.model.DeptNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * BackPressHandler lets the host send back presses to handleBack. TimeSelectListener delivers
 * picked times to onTimeSelected. View.OnClickListener is the single click dispatcher for the
 * settings rows, the toolbar buttons and the title.
 */
public class VoteCreateFragment extends Fragment implements View.OnClickListener, TimeSelectListener, BackPressHandler {

    /**
     * Created and shown in uploadAttachments, and cancelled in the response callback of submitVote
     * before the response is parsed.
     */
    ProgressDialog progressDialog;
    /**
     * Uploads still awaited. It starts at the size of pendingAttachments and drops by one for each
     * upload result, including failed ones, and for each queued file that no longer exists;
     * submitVote runs when it reaches zero.
     */
    int pendingUploads;
    /**
     * Filled in place by the title watcher and handed to hashtagAdapter once. The adapter
     * therefore always sees this same list, and clearing it here also clears it for the adapter.
     */
    ArrayList<String> suggestions;
    RecyclerView suggestionList;
    HashtagGridAdapter hashtagAdapter;
    /**
     * Hashtag texts loaded from the server by the MobileQuery in onCreateView. Each non-empty
     * delivery replaces the whole list, and the title watcher filters it to build suggestions.
     */
    final ArrayList<String> hashTags = new ArrayList<>();
    /***
     * hashtagStart : hashtag word의 시작 인덱스(포함)
     * hashtagEnd : hashtag word의 끝 인덱스(미포함)
     * */
    int hashtagStart = 0;
    int hashtagEnd = 0;
    /**
     * 자동완성으로 제목을 바꾸는 동안 hashtag 추천 목록을 만들지 않게 한다.
     * */
    boolean suppressSuggest = false;
    private Button addOptionButton;
    private Button limitButton;
    /**
     * Rebuilt from scratch in collectVoteData and read by submitVote. It stays null until the
     * first submit attempt.
     */
    private StringBuilder hashTagXml;
    private EditText titleText;

    private CompanityOptionView defaultOption;
    private ToggleButton deadlineCheck;
    private PrefStore prefStore;
    private EditText scriptText;

    /**
     * Maps a local file path to the index in optionViews of the option that attached it. Entries
     * are removed as their uploads succeed, so after an upload pass it holds only the files that
     * failed.
     */
    private HashMap<String, Integer> pendingAttachments;
    /**
     * Maps a local path to the option index for uploads that succeeded. submitVote writes a local
     * attachment only when the index stored here equals the position of the option it is writing.
     */
    private HashMap<String, Integer> uploadedIndexes;
    /**
     * Maps the generated server file name to the local absolute path. The upload callback looks up
     * by key to find the path, and submitVote scans by value to find the server name for a path.
     */
    private HashMap<String, String> mediaUrls;
    private TextView receiverEntry;

    private String userId;

    /**
     * View id of the option that attachment buttons, activity results and option date picks act
     * on. It starts as the id of the default option and changes on option clicks and closes.
     */
    private int focusedOptionId;

    /**
     * Day value delivered by the calendar for the deadline; 0 means no deadline day was chosen.
     * The closing instant is this value plus timeOffsetMillis.
     */
    private long deadlineMillis;

    private LinearLayout optionContainer;

    private CompanityOptionView.ClickEvents optionClickEvents;

    private KeyBoardOptionView keyboardOptionView;

    boolean officialMode;

    /**
     * Chosen time of day as milliseconds after the start of the day. For example, 9:30 gives
     * 9*3,600,000 + 30*60,000 = 34,200,000, and the time label click turns this back into hour 9
     * and minute 30.
     */
    private int timeOffsetMillis;
    private ArrayList<CompanityOptionView> optionViews;

    private Paper paperBundle;
    private LocalBroadcastManager broadcaster;

    /**
     * Either AppConstants.ITEM_TYPE_TEXT or ITEM_TYPE_DATE. It decides whether an option's title
     * is typed text or a date picked from the calendar, and submitVote formats each title the same
     * way.
     */
    private int itemType;
    /**
     * True from showCalendar until hideCalendar. Option clicks check it so they do not stack a
     * second picker, and text-mode changes check it to close the picker.
     */
    private boolean calendarShown;

    /**
     * Request body. collectVoteData replaces it on each submit, and submitVote adds HashTagXml and
     * VoteXml to it just before sending.
     */
    private JSONObject param = new JSONObject();
    private ImageButton notifyButton;
    private View opinionView;
    private boolean copyMode;
    private ArrayList<FeedbackItem> receivers;
    private ArrayList<DeptNode> selectedDepts;
    /**
     * Recomputed by the OK validation loop before confirmation. It becomes true once an option
     * with text and a limit of at least 1 is checked, and collectVoteData sends it as
     * HasVoteLimit.
     */
    private boolean hasVoteLimit;
    /**
     * Set to 1, 2 or 3 by the anonymous, hide-status and hide-result rows, and back to 0 when the
     * selected row is turned off. Only one row stays selected at a time.
     */
    private int visibilityType = 0;
    /**
     * Routes the next onTimeSelected to the deadline instead of the focused option. The deadline
     * date label sets it; it is cleared when consumed and whenever an option opens the picker.
     */
    private boolean pickingDeadline = false;

    /**
     * Maps an option's child position in optionContainer to its chosen day. Its values are passed
     * to the option date picker as unselectabledates, and closing an option shifts the keys down.
     */
    private HashMap<Integer, CalendarDay> unselectableDates;

    /**
     * The four attachment buttons show the state of the focused option only, so after an option is
     * closed they are all cleared.
     */
    private void resetAttachButtons() {
        keyboardOptionView.getMapAttachBtn().setSelected(false);
        keyboardOptionView.getVdoAttachBtn().setSelected(false);
        keyboardOptionView.getImgAttachBtn().setSelected(false);
        keyboardOptionView.getUrlAttachBtn().setSelected(false);
    }


    /**
     * Runs after a successful create response. It remembers the receivers as recent ones, shows a
     * success toast and takes this fragment off the screen.
     */
    private void onVoteCreated() {

        StringBuilder members = new StringBuilder();
        // Recent receivers are stored only for a non-official vote that has receivers. Employee
        // sequences are joined with commas, for example 12 and 34 give "12,34", and saved with the
        // current time for this company and user.
        if(!officialMode && receivers.size() > 0) {
            for(FeedbackItem item : receivers) {
                if(members.length() != 0) {
                    members.append(",");
                }

                members.append(item.getEmpSeq());
            }

            LocalDatabase database = LocalDatabase.getInstance(getActivity());
            database.replaceRecentReceivers(UserValues.dsnBis, UserValues.companySeq, UserValues.userSeq, members.toString(), System.currentTimeMillis());
            database.close();
        }

        Toast.makeText(getActivity(), R.string.vote_success, Toast.LENGTH_SHORT).show();
        // Removes this fragment and pops the back stack, so the create screen closes entirely
        // rather than only hiding.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
        getFragmentManager().popBackStack();
    }

    private void showCalendar() {


        // The wrapper becomes visible first. The guideline move is posted so that the ChangeBounds
        // transition runs on a later pass and slides the picker area open over 150 ms to the
        // date_container_height dimension.
        getView().findViewById(R.id.calendar_wrapper).setVisibility(View.VISIBLE);
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {

                ConstraintLayout constraintLayout = (ConstraintLayout) getView();
                Transition transition = new ChangeBounds();
                transition.setDuration(150L);
                TransitionManager.beginDelayedTransition(constraintLayout, transition);

                ConstraintSet set = new ConstraintSet();
                set.clone(constraintLayout);

                set.setGuidelineBegin(R.id.datepicker_guideline, (int) getResources().getDimension(R.dimen.date_container_height));
                set.applyTo(constraintLayout);

            }

        }, 0);

        calendarShown = true;

    }

    void hideKeyboard() {

        VoteUtils.hideKeyboard(getActivity());

    }

    /**
     * Passes the current departments so the selection can start from them. The result returns with
     * request code 81, and onActivityResult then replaces both the receiver list and the
     * department list.
     */
    private void openDepartmentSelect() {
        Intent intent = new Intent(getActivity(), DepartmentSelectActivity.class);
        intent.putExtra("selectedDepts", selectedDepts);
        startActivityForResult(intent, 81);
    }

    private void openReceiverSelect() {

        // If a ReceiverGroupFragment already sits in the addcreate container, the method returns,
        // so repeated taps never stack a second selector.
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.addcreate);
        if(currentFragment instanceof ReceiverGroupFragment) {
            return;
        }

        final ReceiverGroupFragment groupFragment = new ReceiverGroupFragment();
        Bundle args = new Bundle();
        args.putString("userId", userId);
        groupFragment.setArguments(args);

        if(receivers.size() > 0) {
            groupFragment.setSelectedMembers(receivers);
        }

        // Replaces the contents of receivers in place, keeping the same list object that other
        // code holds, then refreshes the label.
        ReceiverGroupFragment.SelectionListener selectionListener = new ReceiverGroupFragment.SelectionListener() {
            @Override
            public void onSelected(ArrayList<FeedbackItem> newReceivers) {
                receivers.clear();
                receivers.addAll(newReceivers);
                updateReceiverText();
            }
        };

        groupFragment.setSelectionListener(selectionListener);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.animator.slide_from_bottom,
                R.animator.push_to_bottom,
                R.animator.slide_from_bottom,
                R.animator.push_to_bottom);

        // Adds the selector into the same container id as this fragment. It overlays the form
        // without removing it, so the form state survives the selection.
        transaction.add(getId(), groupFragment);
        transaction.commit();
    }

    /**
     * Joins department names with ", ", so Sales and HR give "Sales, HR". The bold or normal
     * weight follows the receivers list.
     */
    private void updateDeptLabel() {
        StringBuilder groupNames = new StringBuilder();
        for(DeptNode record : selectedDepts) {
            if(groupNames.length() > 0) {
                groupNames.append(", ");
            }
            groupNames.append(record.getName());
        }

        receiverEntry.setTypeface(null, receivers.size() > 0 ? Typeface.BOLD : Typeface.NORMAL);
        receiverEntry.setText(groupNames);

    }

    /**
     * Joins receiver names with ", ". An empty list gives empty text in normal weight, and any
     * receiver makes the label bold.
     */
    private void updateReceiverText() {
        StringBuilder receiverText = new StringBuilder();
        for(FeedbackItem item : receivers) {
            if (receiverText.length() > 0) {
                receiverText.append(", ");
            }
            receiverText.append(item.getUserName());
        }

        receiverEntry.setTypeface(null, receivers.size() > 0 ? Typeface.BOLD : Typeface.NORMAL);
        receiverEntry.setText(receiverText);
    }

    /**
     * Turns every option into a <Vote> element and sends the request once the last option is
     * written. It runs only after uploadAttachments has finished or skipped all uploads.
     */
    private void submitVote() {
        StringBuilder voteXml = new StringBuilder();

        // Options are written in optionViews order. The request is sent from inside the loop when
        // the last option is closed, so with no options nothing is sent at all.
        for (int i = 0; i < optionViews.size(); i++) {
            voteXml.append("<Vote>");
            voteXml.append("<VoteTitle>");
            String optionText;
            // Text options are HTML-encoded. Date options ignore the shown text and format
            // getDateData as yyyy-MM-dd in the device time zone.
            if (itemType == AppConstants.ITEM_TYPE_TEXT) {
                optionText = TextUtils.htmlEncode(optionViews.get(i).getOptionTxt().getText().toString());
            } else {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Date voteDate = new Date(optionViews.get(i).getDateData());
                optionText = format.format(voteDate);
            }
            voteXml.append(optionText);
            voteXml.append("</VoteTitle>");

            // VoteLimit is written only when the option's limit field is non-empty, and the text
            // is written as typed.
            if (optionViews.get(i).getLimitTxt().getText().length() > 0) {
                voteXml.append("<VoteLimit>");
                voteXml.append(optionViews.get(i).getLimitTxt().getText().toString());
                voteXml.append("</VoteLimit>");
            }

            // Per option, location and link attachments come first, followed by the image and then
            // the video.
            voteXml.append(buildAttachmentXml(optionViews.get(i)));

            if (optionViews.get(i).getAttachedImageUri() != null || optionViews.get(i).getAttachedVideoUrl() != null) {

                if (optionViews.get(i).getAttachedImageUri() != null) {

                    // A local image is written only if its upload succeeded for this very option
                    // index. Then every mediaUrls entry whose value is this path adds its server
                    // name as MediaURL, and a failed or skipped upload adds nothing.
                    if(optionViews.get(i).isLocalImage()) {

                        if(uploadedIndexes.containsKey(optionViews.get(i).getAttachedImageUri()) && uploadedIndexes.get(optionViews.get(i).getAttachedImageUri()) == i) {

                            for(Map.Entry<String, String> entry : mediaUrls.entrySet()) {
                                if(entry.getValue().equals(optionViews.get(i).getAttachedImageUri())) {
                                    voteXml.append("<Attachment>");
                                    voteXml.append("<AttachType>1</AttachType>");

                                    voteXml.append("<MediaURL>");
                                    voteXml.append(entry.getKey());
                                    voteXml.append("</MediaURL>");

                                    voteXml.append("</Attachment>");
                                }
                            }
                        }

                    } else {
                        // Remote media, such as media copied from an existing paper, keep only the
                        // last backslash-separated piece. The regex "\\\\" matches one backslash,
                        // so "dir\sub\pic.jpg" gives "pic.jpg", and a path with no backslash is
                        // kept whole.
                        String pathPieces[] = optionViews.get(i).getAttachedImageUri().split("\\\\");
                        voteXml.append("<Attachment>");
                        voteXml.append("<AttachType>1</AttachType>");

                        voteXml.append("<MediaURL>");
                        voteXml.append(pathPieces[pathPieces.length - 1]);
                        voteXml.append("</MediaURL>");

                        voteXml.append("</Attachment>");
                    }
                }
                if (optionViews.get(i).getAttachedVideoUrl() != null) {
                    // Videos follow the same two paths as images, but with AttachType 2.
                    if(optionViews.get(i).isLocalVideo()) {

                        if(uploadedIndexes.containsKey(optionViews.get(i).getAttachedVideoUrl()) && uploadedIndexes.get(optionViews.get(i).getAttachedVideoUrl()) == i) {

                            for(Map.Entry<String, String> entry : mediaUrls.entrySet()) {
                                if(entry.getValue().equals(optionViews.get(i).getAttachedVideoUrl())) {
                                    voteXml.append("<Attachment>");
                                    voteXml.append("<AttachType>2</AttachType>");

                                    voteXml.append("<MediaURL>");
                                    voteXml.append(entry.getKey()); //get file name
                                    voteXml.append("</MediaURL>");
                                    voteXml.append("</Attachment>");
                                }
                            }
                        }


                    } else {
                        String pathPieces[] = optionViews.get(i).getAttachedVideoUrl().split("\\\\");
                        voteXml.append("<Attachment>");
                        voteXml.append("<AttachType>2</AttachType>");

                        voteXml.append("<MediaURL>");
                        voteXml.append(pathPieces[pathPieces.length - 1]);
                        voteXml.append("</MediaURL>");
                        voteXml.append("</Attachment>");
                    }
                }
            }

            voteXml.append("</Vote>");
            // The callback and the send happen only at the last option, once voteXml holds every
            // <Vote> element.
            if (i == optionViews.size() - 1) {

                PaperCreateTask.PaperCreateCallback callback = new PaperCreateTask.PaperCreateCallback() {

                    @Override
                    public void onRawResponse(String responseXml) {

                        // The dialog is cancelled before parsing. An ErrorMessage element counts
                        // as failure only when it has a first child; an empty ErrorMessage element
                        // passes on to handleDocument.
                        progressDialog.cancel();
                        Document doc = DataSetHelper.stringToDocument(responseXml);
                        NodeList messageNodes = doc.getElementsByTagName("ErrorMessage");
                        if (messageNodes.getLength() > 0) {
                            Node msgNode = messageNodes.item(0);
                            if(msgNode.getChildNodes().item(0) != null) {
                                Toast.makeText(getActivity(), R.string.vote_create_failure, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        handleDocument(doc);

                    }

                    private void handleDocument(Document doc) {

                        // EmpNotExistMsg only produces a toast with its text. Processing continues
                        // and the vote is still treated as created.
                        NodeList empMsgs = doc.getElementsByTagName("EmpNotExistMsg");
                        if (empMsgs.getLength() > 0) {

                            Node node = empMsgs.item(0);
                            Node childNode = node.getChildNodes().item(0);
                            if (childNode != null) {
                                String name = childNode.getNodeValue();
                                Toast.makeText(getActivity(), name + " doesn't exist", Toast.LENGTH_SHORT).show();
                            }

                        }

                        // The paper parsed from the response is sent on the local
                        // "paper.broadcast" action with a type extra, so listeners can react, and
                        // then the screen closes through onVoteCreated.
                        paperBundle = PaperHelper.parsePaperFromDocument(doc);
                        Intent intent = new Intent("paper.broadcast");
                        intent.putExtra(AppConstants.EXTRA_BROADCAST_TYPE, 103);
                        intent.putExtra(AppConstants.EXTRA_PAPER, paperBundle);
                        broadcaster.sendBroadcast(intent);

                        onVoteCreated();

                    }

                    @Override
                    public void onResult(DataSetContainer.DataSet dataSet) {
                    }
                };

                try {
                    // HashTagXml is added only when at least one tag matched, while VoteXml is
                    // always added. The body is sent as one JSON string.
                    if (hashTagXml.toString().length() > 0) {
                        param.put("HashTagXml", hashTagXml.toString());
                    }
                    param.put("VoteXml", voteXml.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new PaperCreateTask(callback, getActivity()).execute(param.toString());
            }
        }
    }

    /**
     * Returns a location element with AttachType 3 and then a link element with AttachType 4. Each
     * is present only when the option holds that attachment, and the result is an empty string
     * when it holds neither.
     */
    private String buildAttachmentXml(CompanityOptionView optionView) {
        StringBuilder locationXml = new StringBuilder();
        if (optionView.getLocationInfo() != null) {
            StoreLocation location = optionView.getLocationInfo();
            locationXml.append("<Attachment>");
            locationXml.append("<AttachType>3</AttachType>");

            locationXml.append("<LocationName>");
            // The address goes through String.valueOf before encoding, so a null address is
            // written as the text "null" rather than throwing.
            locationXml.append(TextUtils.htmlEncode(String.valueOf(location.getAddress())));
            locationXml.append("</LocationName>");

            locationXml.append("<Latitude>");
            locationXml.append(location.getLatitude());
            locationXml.append("</Latitude>");

            locationXml.append("<Longitude>");
            locationXml.append(location.getLongitude());
            locationXml.append("</Longitude>");

            locationXml.append("</Attachment>");
        }


        if (optionView.getAttachedUrlSearchItem() != null) {
            locationXml.append("<Attachment>");

            locationXml.append("<AttachType>4</AttachType>");

            SearchItem searchItem = optionView.getAttachedUrlSearchItem();

            locationXml.append("<PageTitle>");
            locationXml.append(TextUtils.htmlEncode(searchItem.getTitle()));
            locationXml.append("</PageTitle>");

            locationXml.append("<PageSnippet>");
            locationXml.append(TextUtils.htmlEncode(searchItem.getSnippet()));
            locationXml.append("</PageSnippet>");

            locationXml.append("<PageURL>");
            locationXml.append(TextUtils.htmlEncode(String.valueOf(searchItem.getUrl())));
            locationXml.append("</PageURL>");

            locationXml.append("<PageThumbnail>");
            locationXml.append(TextUtils.htmlEncode(String.valueOf(searchItem.getThumbnail())));
            locationXml.append("</PageThumbnail>");

            locationXml.append("</Attachment>");
        }

        return locationXml.toString();
    }




    /**
     * Puts a fresh CalendarFragment into the picker container, replacing any earlier one, and then
     * reveals it. A null defaultValue means no preselected day is passed.
     */
    private void showDatePicker(Long defaultValue, boolean isCalendarDeadline) {

        CalendarFragment cal = new CalendarFragment();

        VoteUtils.hideKeyboard(getActivity());

        Bundle args = new Bundle();

        if(defaultValue != null) {
            args.putLong("defalultValue", defaultValue);
        }

        // An option picker receives the chosen days of all options as unselectabledates. A
        // deadline picker gets only the isCalendarDeadline flag.
        if(!isCalendarDeadline) {

            ArrayList<CalendarDay> days = new ArrayList<>(unselectableDates.values());

            args.putSerializable("unselectabledates", days);
        } else {
            args.putBoolean("isCalendarDeadline", true);
        }
        cal.setArguments(args);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.datepicker_dialog_container, cal);
        fragmentTransaction.commit();

        showCalendar();
        calendarShown = true;

        // This listener only closes the calendar. The picked value itself arrives through
        // onTimeSelected.
        cal.setSelectionListener(new CalendarFragment.SelectionListener() {

            @Override
            public void onSelectionChanged() {

                hideCalendar();
            }
        });
    }



    /**
     * OK-only message box that can be dismissed.
     */
    private void showMessage(String message) {
        MessageBox messageBox = new MessageBox(getActivity());
        messageBox.setType("MsgBoxTypeOK");
        messageBox.setMessage(message);
        messageBox.show(getActivity());
        messageBox.setCancelable(true);
    }

    /**
     * Always returns true, so the host treats every back press as handled here. Toolbar closes and
     * back presses with no calendar showing follow the close path; otherwise the back press closes
     * only the calendar.
     */
    private boolean handleBack(final boolean isToolBarButtonClick) {

        Fragment cal = getChildFragmentManager().findFragmentById(R.id.datepicker_dialog_container);

        if (isToolBarButtonClick || cal == null) {

            // An untouched form closes without asking. Untouched means an empty title, at most one
            // option, and either official mode or no receivers; any other state shows a confirm
            // box that closes only on result 1.
            if ((officialMode || receivers.size() == 0) && titleText.getText().length() == 0 && optionViews.size() <= 1) {

                closeFragment();
            } else {

                MessageBox messageBox = new MessageBox(getActivity());
                ResultListener listener = new ResultListener() {

                    @Override
                    public void onResult(int result) {

                        if(result == 1) {
                            closeFragment();
                        }
                    }
                };

                messageBox.setMessage(getString(R.string.paper_action_close_warning));
                messageBox.setResultListener(listener);
                messageBox.setType("MsgBoxTypeConfirmCancel");
                messageBox.setCancelable(false);
                messageBox.show(getActivity());
            }

        } else if (cal instanceof CalendarFragment) {

            // Back with the calendar open removes the child CalendarFragment, hides the attachment
            // bar and collapses the picker area, and the form stays open.
            keyboardOptionView.setVisibility(View.GONE);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(cal);
            transaction.commit();
            hideCalendar();

        }
        return true;
    }

    /**
     * Uploads every queued local file and calls submitVote once the count of awaited results
     * reaches zero. The dialog max is 1 when nothing is queued, and progress shows the number of
     * successful uploads.
     */
    private void uploadAttachments() {
        pendingUploads = pendingAttachments.size();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(pendingAttachments.size() == 0 ? 1 : pendingAttachments.size());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.uploading));
        progressDialog.show();

        if (pendingAttachments.size() > 0) {

            FileTransfer.TransferListener listener = new FileTransfer.TransferListener() {
                @Override
                public void onUploadResult(UploadResult uploadResult) {

                    // Every result decrements the counter, including a null one. A success moves
                    // the path from pending to uploaded with the same option index, and a path no
                    // longer pending is ignored.
                    pendingUploads--;
                    if (uploadResult == null) {
                        Toast.makeText(getActivity(), R.string.attachment_missing, Toast.LENGTH_SHORT).show();
                    } else {
                        // The path is found through mediaUrls keyed by server name, so a result is
                        // matched only when its file name equals the generated short name.
                        if (pendingAttachments.containsKey(mediaUrls.get(uploadResult.getFileName()))) {
                            uploadedIndexes.put(mediaUrls.get(uploadResult.getFileName()), pendingAttachments.get(mediaUrls.get(uploadResult.getFileName())));
                            pendingAttachments.remove(mediaUrls.get(uploadResult.getFileName()));
                            progressDialog.setProgress(uploadedIndexes.size());
                        }
                    }

                    if (pendingUploads == 0) {
                        submitVote();
                    }
                }

                @Override
                public void onComplete(boolean interrupted) {

                    Log.e("", "");
                }

                @Override
                public void onCompleteWithPath(boolean fileNotFound, String name, String path) {

                    Log.e("", "");
                }
            };

            FileTransfer fileTransfer = new FileTransfer(getActivity(), listener);

            for (Map.Entry<String, Integer> entry : pendingAttachments.entrySet()) {

                // A queued file that no longer exists is counted as done without an upload. For
                // example, with 2 queued and 1 missing the counter drops to 1, and the method
                // waits for one result.
                File file = new File(entry.getKey());
                if (file.exists()) {
                    // The server name is the employee sequence, "_", the current millisecond time
                    // and the file name, for example empSeq 42 and time 1234 with photo.jpg give
                    // "42_1234photo.jpg".
                    String shortFileName = UserValues.empSeq + "_" + new Date().getTime() + file.getName();
                    // Each backslash in the server directory is doubled, so "D:\files" becomes
                    // "D:\\files", which matches the doubled separators in the appended folder
                    // path.
                    String fileServerDir = UserValues.fileServerDir.replace("\\", "\\\\");

                    // Recorded before the upload starts so the callback can map the server name
                    // back to this file. A name from an earlier attempt for the same file is dropped.
                    mediaUrls.values().removeAll(Collections.singleton(file.getAbsolutePath()));
                    mediaUrls.put(shortFileName, file.getAbsolutePath());

                    // The target URL is the FileServiceUrl preference followed by "upload". An
                    // unset preference leaves just "upload".
                    fileTransfer.upload(
                            prefStore.getString("FileServiceUrl", "") + "upload",
                            fileServerDir + "\\\\Companity\\\\VoteAttachments\\\\" + shortFileName,
                            file.getAbsolutePath());

                } else {
                    pendingUploads--;
                }
            }
            // Covers the case where every queued file was missing, so no upload callback will ever
            // arrive to trigger the submit.
            if (pendingUploads == 0) {
                submitVote();
            }
        } else {
            submitVote();
        }
    }

    /**
     * The wrapper is hidden at once, and the guideline is posted back to 0 with the same 150 ms
     * ChangeBounds transition that showCalendar uses.
     */
    private void hideCalendar() {
        getView().findViewById(R.id.calendar_wrapper).setVisibility(View.GONE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                ConstraintLayout constraintLayout = (ConstraintLayout) getView();
                Transition transition = new ChangeBounds();
                transition.setDuration(150L);
                TransitionManager.beginDelayedTransition(constraintLayout, transition);

                ConstraintSet set = new ConstraintSet();
                set.clone(constraintLayout);

                set.setGuidelineBegin(R.id.datepicker_guideline, 0);
                set.applyTo(constraintLayout);

            }

        }, 0);
        calendarShown = false;
    }

    /**
     * Runs only after the user confirms in the OK dialog. It rebuilds param and hashTagXml, queues
     * local media with their option indexes and then starts uploadAttachments.
     */
    private void collectVoteData() {
        param = new JSONObject();
        VoteUtils.hideKeyboard(getActivity());

        hashTagXml = new StringBuilder();
        try {
            param.put("DsnBis", UserValues.dsnBis);
            param.put("DsnOper", UserValues.dsnOper);
            // The notify button starts selected, so NotiYN is 1 unless the user turns it off.
            param.put("NotiYN", notifyButton.isSelected() ? 1 : 0);
            param.put("OperationType", 1);
            param.put("Type", AppConstants.PAPER_TYPE_VOTE);
            param.put("IsOfficial", officialMode ? 1 : 0);

            param.put("CompanySeq", UserValues.companySeq);
            param.put("NotiBody", titleText.getText().toString());
            param.put("CreatedBy", String.valueOf(UserValues.empSeq));

            param.put("OpinionEnabled", opinionView.isSelected());

            // RemarkScript is sent only when opinions are on and the script field is showing. A
            // long press on the opinion check toggles that field.
            if (opinionView.isSelected() && scriptText.getVisibility() == View.VISIBLE) {
                param.put("RemarkScript", scriptText.getText().toString().replace("\'", "\'"));
            }

            // The deadline is sent only when the check is on and a day was chosen. deadlineMillis
            // plus timeOffsetMillis is formatted in UTC with the format string from resources.
            if (deadlineMillis != 0 && deadlineCheck.isChecked()) {
                String dateFormat = getString(R.string.deadline_date_format);
                SimpleDateFormat format = new SimpleDateFormat(dateFormat);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String deadline = format.format(new Date(deadlineMillis + timeOffsetMillis));
                param.put("VoteClosingTime", deadline);
            }

            boolean multipleOptions = ((ToggleButton) getView().findViewById(R.id.multiple_choice_chk)).isChecked();

            // Multiple choice sends "2" and single choice sends "1". CanAddItem is likewise "1" or
            // "0" from its toggle.
            param.put("VoteSelectionType", multipleOptions ? "2" : "1");
            param.put("VoteVisibilityType", String.valueOf(visibilityType));


            param.put("CanAddItem", ((ToggleButton) getView().findViewById(R.id.allow_more_chk)).isChecked() ? "1" : "0");
            param.put("HasVoteLimit", !hasVoteLimit ? "0" : "1");
            param.put("VoteItemType", itemType);

            // Receivers are sent only for a non-official vote. MultiReceiver is 1 for two or more
            // departments, or, with no departments, for two or more receivers; one department with
            // five users gives 0, and LabelDeptSeq is the first department's id.
            if(!officialMode && receivers.size() > 0) {
                JSONArray receiverArray = new JSONArray();

                for(FeedbackItem item : receivers) {
                    receiverArray.put(item.getEmpSeq());
                }

                param.put("Receivers", receiverArray);

                if(selectedDepts.size() > 0) {
                    param.put("LabelDeptSeq", selectedDepts.get(0).getId());
                    param.put("MultiReceiver", selectedDepts.size() > 1 ? 1 : 0);
                } else {
                    param.put("MultiReceiver", receivers.size() > 1 ? 1 : 0);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Every hashtag match in the title becomes a <HashTag> element, and then the matches in
        // each option's text are added in option order.
        Matcher hashTagMatcher = AppConstants.HASHTAG_PATTERN.matcher(titleText.getText().toString());
        while (hashTagMatcher.find()) {
            hashTagXml.append("<HashTag>");
            hashTagXml.append(hashTagMatcher.group());
            hashTagXml.append("</HashTag>");
        }

        for (int i = 0; i < optionViews.size(); i++) {

            // Local video and image paths are queued with their option index. The map is keyed by
            // path, so if two options share one local file the later option's index is the one
            // kept.
            if (optionViews.get(i).getAttachedVideoUrl() != null && optionViews.get(i).isLocalVideo()) {
                //need to upload attachment
                pendingAttachments.put(optionViews.get(i).getAttachedVideoUrl(), i);
            }

            if (optionViews.get(i).getAttachedImageUri() != null && optionViews.get(i).isLocalImage()) {

                //need to upload attachment
                pendingAttachments.put(optionViews.get(i).getAttachedImageUri(), i);

            }

            Matcher matcher2 = AppConstants.HASHTAG_PATTERN.matcher(optionViews.get(i).getOptionTxt().getText().toString());
            while (matcher2.find()) {
                hashTagXml.append("<HashTag>");
                hashTagXml.append(matcher2.group());
                hashTagXml.append("</HashTag>");
            }
        }

        // The upload starts last because it reads pendingAttachments and hashTagXml, which are
        // filled above.
        uploadAttachments();
    }

    /**
     * Does nothing once the view is gone. Otherwise it slides the view right, unlocks the drawer
     * and removes this fragment with animations, without popping the back stack.
     */
    public void closeFragment() {
        View layout = getView();
        if (layout != null) {

            layout.animate().translationX(layout.getWidth()).start();
            ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.enter_from_right, R.animator.none, R.animator.enter_from_right, R.animator.none);
            ft.remove(this);
            ft.commit();
        }
    }

    @Override
    public void onDestroyView() {
        // Restores the transparent status bar that onCreateView changed to light, and hides the
        // keyboard before the view goes away.
        WindowUtils.setTransparentStatusBar(getActivity(), getActivity().findViewById(R.id.addcreate));

        VoteUtils.hideKeyboard(getActivity());
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Switches to a light status bar while the form is showing; onDestroyView switches it
        // back.
        WindowUtils.setLightStatusBar(getActivity(), container);
        broadcaster = LocalBroadcastManager.getInstance(getActivity());
        final View root = inflater.inflate(R.layout.fragment_vote_create, container, false);

        // Below API 23 the statusBarSub view gets a solid background color from resources.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            root.findViewById(R.id.statusBarSub)
                    .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ylw_lightgreen_color_transparency));
        }

        // A swipe on the gesture view drags the whole form sideways, and releasing it either snaps
        // it back or closes the fragment.
        root.findViewById(R.id.gestureView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                float x;

                x = motionEvent.getX();
                switch (motionEvent.getActionMasked()) {

                    case MotionEvent.ACTION_MOVE:
                        // getX is relative to the gesture view, and each move event adds it to the
                        // root position. A drag reporting x = 20 three times therefore moves the
                        // form 60 pixels.
                        root.setX(root.getX() + x);
                        break;

                    case MotionEvent.ACTION_UP:
                        // The form closes only when it was dragged at least width/2.5. With a
                        // width of 1000, an X below 400 snaps back and 400 or more closes.
                        if (root.getX() < root.getWidth() / 2.5) {
                            root.animate().translationX(0f).start();
                        } else
                            closeFragment();
                }

                return true;
            }
        });

        limitButton = root.findViewById(R.id.btn_limit);

        addOptionButton = root.findViewById(R.id.voting_add_option_btn);
        defaultOption = root.findViewById(R.id.voting_option_default);
        defaultOption.getOptionTxt().requestFocus();

        optionContainer = root.findViewById(R.id.voting_option_container);

        keyboardOptionView = root.findViewById(R.id.attach_option_container);

        receiverEntry = root.findViewById(R.id.voting_receive_group_entry);
        receiverEntry.setOnClickListener(this);

        deadlineCheck = root.findViewById(R.id.set_deadline_chk);
        deadlineCheck.setOnClickListener(this);

        // Arguments must be present; userId is read from them, and isCopyCreateMode defaults to
        // false.
        Bundle args = getArguments();
        userId = args.getString("userId");
        copyMode = args.getBoolean("isCopyCreateMode", false);

        root.findViewById(R.id.set_deadline_container).setOnClickListener(this);
        root.findViewById(R.id.deadline_date_txt).setOnClickListener(this);
        root.findViewById(R.id.deadline_time_txt).setOnClickListener(this);
        root.findViewById(R.id.multiple_choice_container).setOnClickListener(this);
        root.findViewById(R.id.anonymous_vote_container).setOnClickListener(this);

        root.findViewById(R.id.allow_more_container).setOnClickListener(this);

        root.findViewById(R.id.hide_vote_status_container).setOnClickListener(this);
        root.findViewById(R.id.hide_vote_result_container).setOnClickListener(this);

        root.findViewById(R.id.toolbar_ok).setOnClickListener(this);
        root.findViewById(R.id.close_fragment).setOnClickListener(this);
        root.findViewById(R.id.calendar_wrapper).setOnClickListener(this);

        titleText = root.findViewById(R.id.vote_title_text);
        // Attachments belong to options, so focusing the title hides the attachment bar.
        titleText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if(focus) {
                    keyboardOptionView.setVisibility(View.GONE);
                }
            }
        });

        opinionView = root.findViewById(R.id.opinion_enabled_chk);
        scriptText = root.findViewById(R.id.script_et);

        View.OnClickListener opinionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Turning opinions off also hides the script field, so a hidden script is not sent
                // later.
                opinionView.setSelected(!opinionView.isSelected());

                if (!opinionView.isSelected()) {
                    scriptText.setVisibility(View.GONE);
                }
            }
        };

        root.findViewById(R.id.opinion_chk_container)
                .setOnClickListener(opinionClickListener);

        opinionView.setOnClickListener(opinionClickListener);

        // A long press toggles the script field only while opinions are on. It returns the
        // selection state, so the long press is consumed only in that case.
        opinionView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                if (opinionView.isSelected()) {
                    scriptText.setVisibility(scriptText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }

                return opinionView.isSelected();
            }
        });

        titleText.setOnClickListener(this);

        // Created here because listeners set up below and in onActivityCreated read these
        // collections.
        unselectableDates = new HashMap<>();
        suggestions = new ArrayList<>();

        suggestionList = keyboardOptionView.findViewById(R.id.suggestion_list);
        suggestionList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        hashtagAdapter = new HashtagGridAdapter(suggestions, getActivity(), 4);

        MobileQuery.ResultCallback callback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet dataSet, String changedKey, String action) {
                // Only the HashText column of the first table is used, and a result with no tables
                // leaves the earlier hashTags in place.
                if (dataSet.tables.size() > 0) {
                    hashTags.clear();
                    for (DataSetContainer.DataRow row : dataSet.tables.get(0).rows) {
                        hashTags.add(row.getValueByName("HashText"));
                    }
                }
            }
        };

        // The query gets the company sequence and an empty string as its two list parameters.
        ArrayList<String> p = new ArrayList<>();
        p.add(AppConstants.companySeq);
        p.add("");
        new MobileQuery(getActivity(), callback, 0, null).sendListQuery("_SCAMobile_GetHashtexts", p, true);

        /***
         hashtag 단어 클릭시 자동완성
         * OnGridHashtagClickListener : hashtag 단어 클릭시 callback
         * 저장된 hashtagStart / hashtagEnd 인덱스값을 기반으로 제목 string을 변경해줌
         * */
        hashtagAdapter.setOnHashtagClickListener(new HashtagGridAdapter.OnGridHashtagClickListener() {
            @Override
            public void onHashtagClick(String hashtag) {
                // Replaces the stored range with the clicked tag. For example, "go #ca now" with
                // range 3 to 6 and tag "#cat" gives "go #cat now", with the cursor placed at 7.
                String editTextString = titleText.getText().toString();
                // hashtagStart와 hashtagEnd 변수로 제목 string을 분리해 hashtagStart(start부터)부터 hashtagEnd(end전)사이 값을 잘라내어 hashtag 값 삽입
                String completeHashtag = editTextString.substring(0, hashtagStart) + hashtag + editTextString.substring(hashtagEnd, editTextString.length());
                // suppressSuggest is on during setText, so the watcher recolors the text without
                // reopening suggestions. The range is then reset to 0.
                suppressSuggest = true;
                titleText.setText(completeHashtag);
                titleText.setSelection(hashtagStart + hashtag.length());
                suppressSuggest = false;
                hashtagStart = 0;
                hashtagEnd = 0;

            }
        });

        /***
         * EditText 값 변경시 listener
         *  hashtag regex로 제목의 단어를 매치시켜 색을 입힌다.
         *  그리고 커서가 있는 곳에 해시태그가 포함되어있는지 찾아, 포함되었다면 자동완성 recyclerview를 visible시켜
         *  선택된 단어/문자를 제목의 string과 start와 end위치로 분할하여 포함된 단어를 추려낸다.
         *  추려낸 단어와 hashtag list를 비교하여 옵션 list에 포함시켜준다.
         * */
        titleText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each edit starts with suggestions hidden and empty, and they return only if the
                // cursor is inside a tag with matches.
                suggestionList.setVisibility(View.GONE);
                suggestions.clear();
                if (charSequence.toString().length() > 0) {
                    Spannable currentText = titleText.getText();
                    // Old color spans are removed first so that text which stopped matching loses
                    // its color, and then every current match is recolored.
                    for (ForegroundColorSpan oldSpan : currentText.getSpans(0, currentText.length(), ForegroundColorSpan.class)) {
                        currentText.removeSpan(oldSpan);
                    }
                    Matcher options = AppConstants.HASHTAG_PATTERN.matcher(titleText.getText().toString());
                    boolean cursorTagFound = false;

                    while (options.find()) {
                        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.hashtag_color));
                        titleText.getText().setSpan(foregroundColorSpan, options.start(), options.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Once the cursor tag is handled, later matches are still colored but skip
                        // the branch below, so they cannot hide the list again.
                        if (cursorTagFound) {
                            continue;
                        }

                        // The selection must lie fully inside the match, with both ends inclusive.
                        // For "#ca" at 3 to 6, a cursor at 6 still counts.
                        if (options.start() <= titleText.getSelectionStart() && titleText.getSelectionEnd() <= options.end()
                                && !suppressSuggest) {
                            String hashtagToken = titleText.getText().toString().substring(options.start(), options.end()).toLowerCase();

                            // Stored tags are filtered by a case-insensitive contains check. The
                            // adapter is notified only at the last index and only if something
                            // matched, so an empty hashTags list never shows suggestions.
                            for (int index = 0; index < hashTags.size(); index++) {
                                if (hashTags.get(index).toLowerCase().contains(hashtagToken)) {
                                    suggestions.add(hashTags.get(index));
                                }

                                if (index == hashTags.size() - 1) {
                                    if (suggestions.size() > 0) {
                                        hashtagAdapter.notifyDataSetChanged();
                                        suggestionList.setVisibility(View.VISIBLE);

                                    }
                                }
                            }
                            // The match range is saved for onHashtagClick to replace.
                            hashtagStart = options.start();
                            hashtagEnd = options.end();
                            cursorTagFound = true;
                        } else {
                            suggestionList.setVisibility(View.GONE);
                        }
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        suggestionList.setAdapter(hashtagAdapter);

        prefStore = new PrefStore(getActivity());
        pendingAttachments = new HashMap<>();
        uploadedIndexes = new HashMap<>();
        mediaUrls = new HashMap<>();


        final TextView officialSwitch = root.findViewById(R.id.official_switch);
        officialSwitch.setSelected(false);

        officialSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Official mode shows "all" as the receiver and locks the entry. Turning it off
                // shows the receiver names again and reopens selection.
                officialSwitch.setSelected(!officialSwitch.isSelected());
                officialMode = officialSwitch.isSelected();


                if (officialMode) {

                    officialSwitch.setTextColor(getResources().getColor(R.color.white));
                    officialSwitch.setBackgroundResource(R.drawable.official_button_click);

                    receiverEntry.setText(R.string.all);
                    receiverEntry.setClickable(false);

                } else {

                    updateReceiverText();

                    receiverEntry.setVisibility(View.VISIBLE);
                    receiverEntry.setClickable(true);

                    officialSwitch.setTextColor(getResources().getColor(R.color.cmpty_ph_reg_txt));
                    officialSwitch.setBackgroundResource(R.drawable.official_btn);
                }

            }
        });


        notifyButton = root.findViewById(R.id.notify_switch);
        // Starts selected, so notifications are on by default, and the icon follows each toggle.
        notifyButton.setSelected(true);
        notifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyButton.setSelected(!notifyButton.isSelected());

                if(notifyButton.isSelected()) {
                    notifyButton.setImageResource(R.drawable.icon_notify_on);
                } else {
                    notifyButton.setImageResource(R.drawable.icon_notify_off);
                }
            }
        });


        return root;

    }

    /**
     * Each request code comes from a startActivityForResult call in this class: 77 image, 78
     * video, 79 map, 80 link and 81 department or user selection. Attachment results go to the
     * option with focusedOptionId; cancelled results and other codes go to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {

        // In text mode the attachment bar is hidden whenever a picker returns.
        if (itemType == AppConstants.ITEM_TYPE_TEXT) {
            keyboardOptionView.setVisibility(View.GONE);
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 77) {

            // A picked image is marked local, which makes collectVoteData queue it for upload.
            String imagePath = intentData.getStringExtra("PhotoPath");
            CompanityOptionView optionView = getView().findViewById(focusedOptionId);
            optionView.findViewById(R.id.opt_img_attach).setVisibility(View.VISIBLE);
            optionView.setAttachedImageUri(imagePath);
            keyboardOptionView.getImgAttachBtn().setSelected(true);
            optionView.setLocalImage(true);

        } else if (resultCode == Activity.RESULT_OK && requestCode == 78) {

            // The video path is stored as absolute and marked local for upload.
            File file = new File(intentData.getStringExtra("VideoPath"));
            CompanityOptionView optionView = getView().findViewById(focusedOptionId);
            optionView.findViewById(R.id.opt_vdo_attach).setVisibility(View.VISIBLE);
            optionView.setAttachedVideoUrl(file.getAbsolutePath());

            keyboardOptionView.getVdoAttachBtn().setSelected(true);
            optionView.setLocalVideo(true);


        } else if (resultCode == Activity.RESULT_OK && requestCode == 79) {
            StoreLocation location = (StoreLocation) intentData.getSerializableExtra("mapObj");
            keyboardOptionView.getMapAttachBtn().setSelected(true);

            CompanityOptionView optionView = getView().findViewById(focusedOptionId);
            optionView.setLocationInfo(location);
            optionView.findViewById(R.id.opt_place_attach).setVisibility(View.VISIBLE);

        } else if (resultCode == Activity.RESULT_OK && requestCode == 80) {
            SearchItem searchItem = (SearchItem) intentData.getSerializableExtra("searchItem");
            keyboardOptionView.getUrlAttachBtn().setSelected(true);

            CompanityOptionView optionView = getView().findViewById(focusedOptionId);
            optionView.setAttachedUrlSearchItem(searchItem);
            optionView.findViewById(R.id.opt_weburl_attach).setVisibility(View.VISIBLE);

        } else if(resultCode == Activity.RESULT_OK && requestCode == 81) {
            // Both lists are cleared and refilled from the result, and the label then shows the
            // department names.
            receivers.clear();
            selectedDepts.clear();
            receivers.addAll((ArrayList<FeedbackItem>) intentData.getSerializableExtra("selectedUsers"));
            selectedDepts.addAll((Collection<? extends DeptNode>) intentData.getSerializableExtra("selectedDepts"));
            updateDeptLabel();
        } else {
            super.onActivityResult(requestCode, resultCode, intentData);
        }
    }

    /**
     * Routes a picked time either to the deadline or to the focused option, and then closes the
     * calendar.
     */
    @Override
    public void onTimeSelected(long selectedTime) {

        Calendar today = Calendar.getInstance();
        // Today's day is captured before the same Calendar is moved to the picked time, which then
        // holds the selected day for the checks below.
        CalendarDay currentDay = new CalendarDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH),today.get(Calendar.DAY_OF_MONTH));
        today.setTimeInMillis(selectedTime);
        if (pickingDeadline) {

            // The value is stored before the past-day check. A past day is kept even though the
            // label is not updated, and the OK validation rejects it later.
            deadlineMillis = selectedTime;

            TextView textView = getView().findViewById(R.id.deadline_date_txt);
            pickingDeadline = false;

            // Compares year, then month, then day. The same year and month with the same day is
            // accepted, while the same year with an earlier month is rejected.
            if (today.get(Calendar.YEAR) != currentDay.getYear() ? today.get(Calendar.YEAR) > currentDay.getYear()
                    : today.get(Calendar.MONTH) != currentDay.getMonth() ? today.get(Calendar.MONTH) > currentDay.getMonth()
                    : today.get(Calendar.DAY_OF_MONTH) >= currentDay.getDay()) {
                Date date = today.getTime();
                String formattedDate = DateFormat.getDateInstance(DateFormat.LONG).format(date);
                textView.setText(formattedDate);
            } else {
                Toast.makeText(getActivity(), R.string.past_date_warning, Toast.LENGTH_SHORT).show();
            }
        } else {
            CompanityOptionView optionView = getView().findViewById(focusedOptionId);


            // The option keeps the raw milliseconds that submitVote formats, shows a long
            // localized date, and records its day under its position in optionContainer.
            optionView.setDateData(selectedTime);
            Date date = today.getTime();

            optionView.getOptionTxt().setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));

            CalendarDay optionDay = new CalendarDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH),today.get(Calendar.DAY_OF_MONTH));

            unselectableDates.put(optionContainer.indexOfChild(optionView), optionDay);
        }

        hideCalendar();
    }

    /**
     * Sets up the state the whole form shares and wires the option, attachment bar, limit, add and
     * type listeners. In copy mode it also refills everything from the passed Paper.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The receiver and department lists are created here rather than in onCreateView, and the
        // code that reads them runs only after this point.
        receivers = new ArrayList<>();
        selectedDepts = new ArrayList<>();

        itemType = AppConstants.ITEM_TYPE_TEXT;
        calendarShown = false;
        optionViews = new ArrayList<>();
        // The default option is always the first entry and the first focused option.
        optionViews.add(defaultOption);

        final View root = getView();

        focusedOptionId = defaultOption.getId();

        // One shared handler for all option views, which identify themselves by view id.
        optionClickEvents = new CompanityOptionView.ClickEvents() {
            @Override
            public void onBackPressed() {
                keyboardOptionView.setVisibility(View.GONE);
            }

            @Override
            public void onOptionClosed(int optionViewId) {
                CompanityOptionView optionView = optionContainer.findViewById(optionViewId);
                // The position is read as the key before the view is removed, and keys of later
                // options move down by one.
                int removedIndex = optionContainer.indexOfChild(optionView);
                // Example: keys {0,1,2} with option 1 closed become {0,1}, where the old key 2 is
                // now 1.
                unselectableDates.remove(removedIndex);
                HashMap<Integer, CalendarDay> shiftedDates = new HashMap<>();
                for (Map.Entry<Integer, CalendarDay> entry : unselectableDates.entrySet()) {
                    shiftedDates.put(entry.getKey() > removedIndex ? entry.getKey() - 1 : entry.getKey(), entry.getValue());
                }
                unselectableDates = shiftedDates;
                optionContainer.removeView(optionView);
                optionViews.remove(optionView);
                // The attachment buttons showed the closed option, so they are cleared.
                resetAttachButtons();
                if (focusedOptionId == optionViewId) {

                    ViewGroup optionContainer = getView().findViewById(R.id.voting_option_container);
                    // Focus moves to the last remaining option; with none left focusedOptionId
                    // keeps the closed id.
                    if (optionViews.size() > 0) {
                        View lastOption = optionViews.get(optionViews.size() - 1);
                        focusedOptionId = lastOption.getId();
                    }
                }

                VoteUtils.hideKeyboard(getActivity());
            }

            // Focuses the clicked option and shows the attachment bar. In date mode it opens the
            // picker with the option's date unless the picker is already showing; in text mode it
            // clears the date and restores typing.
            @Override
            public void onOptionClicked(int optionViewId) {
                keyboardOptionView.setVisibility(View.VISIBLE);
                focusedOptionId = optionViewId;

                final CompanityOptionView optionView = root.findViewById(optionViewId);


                if (optionView != null) {
                    EditText editText = optionView.findViewById(R.id.option_txt);
                    optionView.setItemTypeText(((RadioButton) getView().findViewById(R.id.option_type_text)).isChecked());

                    if (itemType != AppConstants.ITEM_TYPE_TEXT) {
                        pickingDeadline = false;
                        editText.setInputType(InputType.TYPE_NULL);

                        if(!calendarShown) {
                            showDatePicker(optionView.getDateData(), false);
                        }
                    } else {
                        optionView.setDateData(null);
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        editText.requestFocus();
                        if (calendarShown) {
                            hideCalendar();
                        }
                    }

                } else {
                    hideCalendar();
                }

                // The four buttons are set from the focused option's attachments, so a selected
                // button means "preview" rather than "pick".
                keyboardOptionView.getMapAttachBtn().setSelected(optionView.getLocationInfo() != null);
                keyboardOptionView.getVdoAttachBtn().setSelected(optionView.getAttachedVideoUrl() != null);
                keyboardOptionView.getImgAttachBtn().setSelected(optionView.getAttachedImageUri() != null);
                keyboardOptionView.getUrlAttachBtn().setSelected(optionView.getAttachedUrlSearchItem() != null);
            }

            @Override
            public void onAttachmentRemoved(int optionViewId, String attachType) {
                focusedOptionId = optionViewId;

                final CompanityOptionView optionView = root.findViewById(optionViewId);

                if (optionView != null) {
                    View imageView = null;
                    switch (attachType) {
                        case "image":
                            optionView.setAttachedImageUri(null);
                            keyboardOptionView.getImgAttachBtn().setSelected(false);
                            imageView = optionView.getImgAttachmentIndicator();
                            break;
                        case "video":
                            optionView.setAttachedVideoUrl(null);
                            keyboardOptionView.getVdoAttachBtn().setSelected(false);
                            imageView = optionView.getVdoAttachmentIndicator();
                            break;
                        case "map": {
                            optionView.setLocationInfo(null);
                            keyboardOptionView.getMapAttachBtn().setSelected(false);
                            imageView = optionView.getMapAttachmentIndicator();
                            break;
                        }
                        case "link":
                            optionView.setAttachedUrlSearchItem(null);
                            keyboardOptionView.getUrlAttachBtn().setSelected(false);
                            imageView = optionView.getLinkAttachmentIndicator();
                            break;
                    }

                    if (imageView != null) {
                        imageView.setVisibility(View.GONE);
                    }
                }
            }
        };

        defaultOption.setClickEvents(optionClickEvents);
        // Each handler ignores taps while the title has focus. A selected button previews the
        // focused option's attachment, and an unselected one starts a picker whose result comes
        // back to onActivityResult.
        keyboardOptionView.setKeyboardOptionEventsInterface(new KeyBoardOptionView.KeyboardOptionEvents() {
            @Override
            public void onMapAttach() {

                if(titleText.isFocused()) {
                    return;
                }

                if (keyboardOptionView.getMapAttachBtn().isSelected()) {
                    CompanityOptionView optionView = root.findViewById(focusedOptionId);
                    optionView.showMapPreview();
                } else {
                    Intent intent = new Intent(getActivity(), MapViewActivity.class);
                    startActivityForResult(intent, 79);
                }

            }

            @Override
            public void onUrlAttach() {

                // The link handler also returns when focusedOptionId is 0.
                if(focusedOptionId == 0 || titleText.isFocused()) {
                    return;
                }

                hideKeyboard();

                if (keyboardOptionView.getUrlAttachBtn().isSelected()) {
                    CompanityOptionView optionView = root.findViewById(focusedOptionId);
                    optionView.showLinkPreview();
                } else {

                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    startActivityForResult(intent, 80);
                }

            }

            @Override
            public void onImageAttach() {

                if(titleText.isFocused()) {
                    return;
                }

                if (keyboardOptionView.getImgAttachBtn().isSelected()) {
                    CompanityOptionView optionView = root.findViewById(focusedOptionId);
                    optionView.showImagePreview(false);
                } else {
                    Intent intent = new Intent(getActivity(), MediaPickerActivity.class);
                    intent.putExtra("isSingleSelect", true);
                    intent.putExtra("isImagePicker", true);
                    startActivityForResult(intent, 77);
                }
            }

            @Override
            public void onVideoAttach() {

                if(titleText.isFocused()) {
                    return;
                }

                if (keyboardOptionView.getVdoAttachBtn().isSelected()) {
                    CompanityOptionView optionView = root.findViewById(focusedOptionId);
                    optionView.showVideoPreview();
                } else {
                    Intent intent = new Intent(getActivity(), MediaPickerActivity.class);
                    intent.putExtra("isSingleSelect", true);
                    intent.putExtra("isImagePicker", false);
                    startActivityForResult(intent, 78);
                }
            }
        });

        limitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling clears every option's limit and flips the visibility of each limit
                // field.
                view.setSelected(!view.isSelected());

                if (view.isSelected()) {
                    limitButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.vote_limit_selected));
                    limitButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_check_32), null, null, null);
                } else {
                    limitButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.vote_limit_unselected_txt));
                    limitButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_check_unselected_32), null, null, null);
                }

                for (int i = 0; i < optionViews.size(); i++) {

                    EditText limitText = optionViews.get(i).getLimitTxt();
                    limitText.setText("");

                    if (limitText.getVisibility() == View.VISIBLE) {
                        limitText.setVisibility(View.GONE);
                    } else {
                        limitText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        if (addOptionButton != null) {
            addOptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Each new option gets a fresh view id, the layout params of the default
                    // option, the shared click handler and a limit field matching the limit
                    // button.
                    int id = View.generateViewId();
                    CompanityOptionView newOption = new CompanityOptionView(getActivity());
                    newOption.setItemTypeText(((RadioButton) getView().findViewById(R.id.option_type_text)).isChecked());
                    newOption.setLayoutParams(defaultOption.getLayoutParams());
                    newOption.setClickEvents(optionClickEvents);
                    newOption.setId(id);

                    if (limitButton.isSelected()) {
                        newOption.findViewById(R.id.opt_limit_number).setVisibility(View.VISIBLE);
                    } else {
                        newOption.findViewById(R.id.opt_limit_number).setVisibility(View.GONE);
                    }
                    optionViews.add(newOption);
                    optionContainer.addView(newOption);
                }
            });
        }

        final RadioGroup group = root.findViewById(R.id.option_type_radio);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Switching type sets itemType and then clears every option's text and every
                // recorded day, so a text title never survives as a date or the reverse.
                itemType = i == R.id.option_type_text ? AppConstants.ITEM_TYPE_TEXT : AppConstants.ITEM_TYPE_DATE;
                if (focusedOptionId != 0) {
                    // Date mode makes the option fields non-typable, since values come from the
                    // picker.
                    if (i == R.id.option_type_date) {
                        pickingDeadline = false;
                        for(int n = 0; n < optionViews.size(); n++) {
                            unselectableDates.clear();
                            optionViews.get(n).getOptionTxt().setText("");
                            optionViews.get(n).getOptionTxt().setInputType(InputType.TYPE_NULL);
                            if (focusedOptionId != 0) {
                                if(!calendarShown) {
                                    VoteUtils.hideKeyboard(getActivity());
                                }
                            }
                        }
                    } else if (i == R.id.option_type_text) {
                        // Text mode restores typing and closes the picker if it is showing.
                        for(int n = 0; n < optionViews.size(); n++) {
                            unselectableDates.clear();
                            optionViews.get(n).getOptionTxt().setText("");
                            optionViews.get(n).getOptionTxt().setInputType(InputType.TYPE_CLASS_TEXT);
                            optionViews.get(n).getOptionTxt().requestFocus();
                            if (calendarShown) {
                                hideCalendar();
                            }
                        }
                    }
                }
            }
        });

        // Copy mode refills the form from the Paper in the arguments: title, limit state, item
        // type, one option for each vote item in key order, limits, dates and attachments.
        if (copyMode) {
            Bundle args = getArguments();
            Paper bundle = (Paper) args.get("paper_bundle");
            HashMap<String, VoteItem> voteIds = bundle.getVoteItems();

            // Keys sort by numeric value, so "9" comes before "10".
            ArrayList<String> voteIdsList = new ArrayList<>(voteIds.keySet());
            Collections.sort(voteIdsList, new AscendingComparator());
            titleText.setText(bundle.getContent());

            int firstViewId = defaultOption.getId();
            itemType = bundle.getVoteItemType();
            limitButton.setSelected(bundle.hasVoteLimit());

            if (bundle.hasVoteLimit()) {
                limitButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.vote_limit_selected));
                limitButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_check_32), null, null, null);
            } else {
                limitButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.vote_limit_unselected_txt));
                limitButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_check_unselected_32), null, null, null);
            }

            // The type is checked before options are filled, so when the listener fires and clears
            // texts it only clears empty ones.
            group.check(this.itemType == AppConstants.ITEM_TYPE_DATE ? R.id.option_type_date : R.id.option_type_text);

            for (String key : voteIdsList) {
                VoteItem item = voteIds.get(key);
                CompanityOptionView optionView;
                // firstViewId starts as the default option's id, so the first key fills the
                // default option. After that it holds new generated ids, and each later key
                // creates a new option.
                if (firstViewId == defaultOption.getId()) {
                    optionView = defaultOption;
                } else {
                    optionView = new CompanityOptionView(getActivity());
                    optionView.setLayoutParams(defaultOption.getLayoutParams());
                    optionView.setClickEvents(optionClickEvents);
                    optionViews.add(optionView);
                    optionContainer.addView(optionView);
                }

                optionView.setId(firstViewId);

                EditText limitText = optionView.findViewById(R.id.opt_limit_number);

                if (limitButton.isSelected()) {
                    limitText.setVisibility(View.VISIBLE);
                    limitText.setText(String.valueOf(item.getVoteLimit()));
                } else {
                    limitText.setVisibility(View.GONE);
                }

                optionView.setItemTypeText(this.itemType == AppConstants.ITEM_TYPE_TEXT);
                optionView.getOptionTxt().setText(item.getVoteTitle());

                if(this.itemType == AppConstants.ITEM_TYPE_DATE) {
                    try {
                        // Date titles are parsed with the same long format onTimeSelected
                        // displays. A parse failure leaves the option without a date or a recorded
                        // day.
                        optionView.setDateData(DateFormat.getDateInstance(DateFormat.LONG).parse(item.getVoteTitle()).getTime());
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(optionView.getDateData());
                        CalendarDay optionDay = new CalendarDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
                        unselectableDates.put(optionContainer.indexOfChild(optionView), optionDay);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                firstViewId = View.generateViewId();

                if (item.getAttachments() != null) {

                    for (AttachmentItem attachmentItem : item.getAttachments()) {
                        View view = null;
                        // Copied images and videos are marked not local, so submitVote writes the
                        // last piece of their path instead of uploading them.
                        switch (attachmentItem.getType()) {
                            case "image":
                                optionView.setLocalImage(false);
                                optionView.setAttachedImageUri(attachmentItem.getMediaUrl());
                                view = optionView.findViewById(R.id.opt_img_attach);
                                break;
                            case "video":
                                optionView.setLocalVideo(false);
                                optionView.setAttachedVideoUrl(attachmentItem.getMediaUrl());
                                view = optionView.findViewById(R.id.opt_vdo_attach);
                                break;
                            case "map": {
                                StoreLocation storeLocation = new StoreLocation();
                                storeLocation.setAddress(attachmentItem.getLocationName());
                                storeLocation.setAddressDetail(attachmentItem.getLocationName());
                                storeLocation.setLatitude(attachmentItem.getLatitude());
                                storeLocation.setLongitude(attachmentItem.getLongitude());
                                optionView.setLocationInfo(storeLocation);
                                view = optionView.findViewById(R.id.opt_place_attach);
                                break;
                            }
                            case "link":
                                SearchItem searchItem = new SearchItem();
                                searchItem.setTitle(attachmentItem.getPageTitle());
                                searchItem.setSnippet(attachmentItem.getPageSnippet());
                                searchItem.setThumbnail(attachmentItem.getPageThumbnail());
                                searchItem.setUrl(attachmentItem.getPageUrl());
                                optionView.setAttachedUrlSearchItem(searchItem);
                                view = optionView.findViewById(R.id.opt_weburl_attach);
                                break;
                        }

                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // The attachment buttons are set from the default option, which is the focused one.
            keyboardOptionView.getMapAttachBtn().setSelected(defaultOption.getLocationInfo() != null);
            keyboardOptionView.getVdoAttachBtn().setSelected(defaultOption.getAttachedVideoUrl() != null);
            keyboardOptionView.getImgAttachBtn().setSelected(defaultOption.getAttachedImageUri() != null);
            keyboardOptionView.getUrlAttachBtn().setSelected(defaultOption.getAttachedUrlSearchItem() != null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onBackPressed() {

        // Back presses from the host use the non-toolbar path, so an open calendar is closed
        // first.
        return handleBack(false);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.vote_title_text:

                if (calendarShown) {
                    hideCalendar();
                }

                break;

            // With nothing chosen, a mode chooser is added unless one is already showing. With
            // departments chosen, the department screen reopens; with only users chosen, the user
            // selector reopens.
            case R.id.voting_receive_group_entry: {

                hideKeyboard();
                keyboardOptionView.setVisibility(View.GONE);

                if(selectedDepts.size() == 0 && receivers.size() == 0) {
                    Fragment currentFragment = getFragmentManager().findFragmentById(R.id.addcreate);
                    if(currentFragment instanceof ReceiverModeFragment) {
                        return;
                    }

                    final ReceiverModeFragment modeFragment = new ReceiverModeFragment();

                    ReceiverModeFragment.ModeListener listener = new ReceiverModeFragment.ModeListener() {
                        @Override
                        public void onModeSelected(boolean isDeptSelection) {
                            if(isDeptSelection) {
                                openDepartmentSelect();
                            } else {
                                openReceiverSelect();
                            }
                        }
                    };

                    modeFragment.setListener(listener);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(
                            R.animator.slide_from_bottom,
                            R.animator.push_to_bottom,
                            R.animator.slide_from_bottom,
                            R.animator.push_to_bottom);

                    transaction.add(getId(), modeFragment);
                    transaction.commit();
                } else if(selectedDepts.size() > 0) {
                    openDepartmentSelect();
                } else if(receivers.size() > 0) {
                    openReceiverSelect();
                }
                break;
            }

            case R.id.deadline_time_txt:

                final TextView timeText = getView().findViewById(R.id.deadline_time_txt);
                int currentMinute = 0;
                int currentHour = 0;
                // With no time chosen yet, the dialog starts at the current time, plus 15 minutes
                // when the chosen deadline day is today.
                if (timeText.getText().toString().length() == 0) {
                    Calendar c = Calendar.getInstance();
                    currentHour = c.get(Calendar.HOUR_OF_DAY);
                    currentMinute = c.get(Calendar.MINUTE);
                    if (deadlineMillis != 0) {
                        int year = c.get(Calendar.YEAR);
                        int day = c.get(Calendar.DAY_OF_YEAR);
                        Date tomorrow = new Date(deadlineMillis);
                        c.setTime(tomorrow);
                        if (c.get(Calendar.YEAR) == year && c.get(Calendar.DAY_OF_YEAR) == day) {
                            currentMinute += 15;
                        }
                    }

                } else {
                    // With a time already chosen, hour and minute come back from the offset. For
                    // example, 52,200,000 gives 52,200,000/3,600,000 = 14 hours and 870 % 60 = 30
                    // minutes.
                    currentHour = ((timeOffsetMillis / (60 * 60 * 1000)) % 24);
                    currentMinute = ((timeOffsetMillis / (60 * 1000)) % 60);
                }

                final TimePickerDialog.OnTimeSetListener t = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {


                        // Uses a 12-hour clock with a padded minute. Hour 0 minute 5 gives "12:05
                        // AM" and hour 13 minute 5 gives "1:05 PM", and the offset stores the
                        // 24-hour value.
                        String timeString = (hourOfDay % 12 == 0 ? 12 : (hourOfDay % 12))
                                + ":" + (minute < 10 ? "0" : "") + minute
                                + (hourOfDay < 12 ? " AM" : " PM");
                        timeText.setText(timeString);
                        timeOffsetMillis = hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000;
                    }
                };

                TimePickerDialog dialog = new TimePickerDialog(getActivity(), t, currentHour, currentMinute, false);
                dialog.show();


                break;

            case R.id.calendar_wrapper:

                hideCalendar();
                break;

            case R.id.close_fragment:

                handleBack(true);
                break;

            case R.id.toolbar_ok: {
                // Validates the form and, when it passes, asks for confirmation before
                // collectVoteData. The checks run in a fixed order, so only the first failing one
                // shows a message.
                boolean isVoteEmpty = false;
                boolean isInvalidLimit = false;
                hasVoteLimit = false;

                // The loop stops at the first option that has empty text, or has a limit below 1.
                // An option with text and either no limit or a valid limit lets the loop go on.
                for (int i = 0; i < optionViews.size(); i++) {

                    String editString = ((NoticeEditText) optionViews.get(i).findViewById(R.id.option_txt)).getText().toString();

                    EditText limitTxt = optionViews.get(i).findViewById(R.id.opt_limit_number);
                    if (limitTxt.getText().length() <= 0) {
                        if (!editString.isEmpty()) {
                            continue;
                        }

                        isVoteEmpty = true;
                    } else {

                        if (editString.isEmpty()) {
                            isVoteEmpty = true;
                            break;
                        }

                        if (Integer.parseInt(limitTxt.getText().toString()) < 1) {
                            isInvalidLimit = true;
                            break;
                        }

                        hasVoteLimit = true;
                        continue;
                    }

                    break;
                }

                // Receivers are required unless official mode is on.
                if((receivers.size() == 0 && !officialMode)) {
                    showMessage(getString(R.string.no_receiver_error));
                }
                else if (optionViews.size() < 1) {

                    showMessage(getString(R.string.less_than_one_option_error));

                } else if (isVoteEmpty) {

                    showMessage(getString(R.string.vote_item_empty_warning));

                } else if (isInvalidLimit) {

                    showMessage(getString(R.string.valid_limit_warning));

                } else if (deadlineCheck.isChecked() && deadlineMillis == 0) {

                    showMessage(getString(R.string.select_deadline_warning));

                } else if (deadlineCheck.isChecked() && (deadlineMillis + timeOffsetMillis < new Date().getTime())) {

                    showMessage(getString(R.string.past_date_warning));

                } else if (deadlineCheck.isChecked() && (deadlineMillis + timeOffsetMillis < new Date().getTime() + (14 * 60 * 1000))) {

                    showMessage(getString(R.string.minutes_warning));

                } else if (titleText.getText().length() == 0) {

                    showMessage(getString(R.string.notice_text_empty_warning));
                } else {

                    MessageBox messageBox = new MessageBox(getActivity());
                    ResultListener listener = new ResultListener() {
                        @Override
                        public void onResult(int result) {

                            if (result == 1) {
                                collectVoteData();
                            }
                        }
                    };

                    messageBox.setMessage(getString(R.string.paper_edit_warning));
                    messageBox.setResultListener(listener);
                    messageBox.setType("MsgBoxTypeConfirmCancel");
                    messageBox.setCancelable(false);
                    messageBox.show(getActivity());

                }

                break;
            }

            case R.id.set_deadline_container:

                // Tapping the row toggles the check and falls through to the shared case, which
                // flips the date and time labels. A direct tap on the check is toggled by the
                // ToggleButton itself.
                deadlineCheck.toggle();
            case R.id.set_deadline_chk:



                int currentVisibility = getView().findViewById(R.id.deadline_time_txt).getVisibility();
                getView().findViewById(R.id.deadline_time_txt).setVisibility(currentVisibility == View.VISIBLE ? View.GONE : View.VISIBLE);
                getView().findViewById(R.id.deadline_date_txt).setVisibility(currentVisibility == View.VISIBLE ? View.GONE : View.VISIBLE);


                break;

            case R.id.multiple_choice_container:

                ToggleButton multipleChoiceCheck =  getView().findViewById(R.id.multiple_choice_chk);
                multipleChoiceCheck.toggle();

                break;

            case R.id.anonymous_vote_container: {

                // The anonymous, hide-status and hide-result rows exclude each other. Selecting
                // one deselects the other two, and the last one selected decides visibilityType.
                view.setSelected(!view.isSelected());
                if(view.isSelected()) {
                    visibilityType = 1;

                    View resultHide = getView().findViewById(R.id.hide_vote_result_container);
                    resultHide.setSelected(false);
                    View statusHide = getView().findViewById(R.id.hide_vote_status_container);
                    statusHide.setSelected(false);
                } else {
                    visibilityType = 0;
                }

                break;
            }

            case R.id.allow_more_container:

                ToggleButton allowMoreCheck =  getView().findViewById(R.id.allow_more_chk);
                allowMoreCheck.toggle();

                break;

            case R.id.hide_vote_status_container: {

                view.setSelected(!view.isSelected());
                if(view.isSelected()) {
                    visibilityType = 2;
                    View anonHide = getView().findViewById(R.id.anonymous_vote_container);
                    anonHide.setSelected(false);

                    View statusHide = getView().findViewById(R.id.hide_vote_result_container);
                    statusHide.setSelected(false);
                }  else {
                    visibilityType = 0;
                }
                break;
            }

            case R.id.hide_vote_result_container: {

                view.setSelected(!view.isSelected());
                if(view.isSelected()) {
                    visibilityType = 3;
                    View anonHide = getView().findViewById(R.id.anonymous_vote_container);
                    anonHide.setSelected(false);

                    View statusHide = getView().findViewById(R.id.hide_vote_status_container);
                    statusHide.setSelected(false);

                }  else {
                    visibilityType = 0;
                }
                break;
            }

            case R.id.deadline_date_txt:

                // The next picked time goes to the deadline. A picker that is already open is left
                // as it is, and the current deadline is offered as the default only when the label
                // has text.
                pickingDeadline = true;
                if(!calendarShown) {
                    TextView deadlineDate = getView().findViewById(R.id.deadline_date_txt);
                    Long defaultValue = deadlineDate.getText().toString().isEmpty() ? null : deadlineMillis;
                    showDatePicker(defaultValue, true);
                }
        }
    }

    /**
     * Shorter keys first, then lexicographic, so copied numeric keys follow their numeric order.
     */
    public class AscendingComparator implements Comparator<String> {
        @Override
        public int compare(String s1, String s2) {
            // Longer keys sort after shorter ones, so "9" comes before "10". Keys of equal length
            // compare as text, so "12" comes before "21".
            return s1.length() != s2.length() ? s1.length() - s2.length() : s1.compareTo(s2);
        }
    }
}
