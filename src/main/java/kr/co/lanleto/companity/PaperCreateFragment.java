/*
 * Drives a form for creating, editing or copying a schedule paper: an event with title, dates and
 * times, place, receivers, optional attendance vote options and a vote deadline. A paper in the
 * arguments selects edit mode, or copy mode when the copy flag is also set, and onCreateView
 * pre-fills the views from it. Click handlers open date, time, map and receiver pickers, and their
 * results land in shared fields such as startDateMillis, the time-of-day offsets and the receivers
 * and departments lists. The OK button checks these fields and asks for confirmation, then builds
 * a JSON request and sends it through PaperCreateTask. On success an XML reply is broadcast
 * locally, recent receivers are stored and the fragment removes itself.
 */
package kr.co.lanleto.companity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import app.login.MobileQuery;
import app.database.LocalDatabase;
import app.dataset.DataSetContainer;
import service.PaperCreateTask;
import app.session.UserValues;
import app.dataset2.DataSetHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;

import kr.co.lanleto.companity.Vote.TimeSelectListener;
import kr.co.lanleto.companity.Vote.VoteUtils;
import kr.co.lanleto.companity.calendar.CalendarFragment;
import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.model.AttachmentItem;
import kr.co.lanleto.companity.model.FeedbackItem;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.model.VoteItem;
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

public class PaperCreateFragment extends Fragment implements TimeSelectListener, BackPressHandler, View.OnClickListener {

    /**
     * Attendance vote option views; their selected state is what onClick flips and buildVoteXml
     * reads.
     */
    View attendOption;
    View notAttendOption;
    View earlyOption;
    View delayOption;
    /**
     * The paper handed in for editing or copying, later replaced by the paper parsed from the
     * server's reply.
     */
    Paper paper;
    private ProgressDialog progressDialog;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Place chosen on the map screen (request 5) or rebuilt from the loaded paper; while null, the
     * request sends coordinates 0,0.
     */
    StoreLocation location;
    /**
     * Set when the arguments carry a paper; hasPaper alone means edit mode, hasPaper together with
     * isCopyMode means copy mode.
     */
    private boolean hasPaper;
    private boolean isCopyMode;
    /**
     * Opinion toggle; its selected state is sent as OpinionEnabled and decides whether the remark
     * field may be shown or sent.
     */
    private View opinionEnabled;
    private EditText remarkScript;
    /**
     * True while the inline calendar is open; back press and the deadline date field check it.
     */
    private boolean datePickerShown;
    private View calendarWrapper;
    /**
     * Which value the calendar sets: 3 the start date, 4 the end date, any other value (6 is used)
     * the deadline date.
     */
    int pickerTarget;
    /**
     * Individual receivers; the department selector also returns users, and those replace this
     * list.
     */
    ArrayList<FeedbackItem> receivers;
    ArrayList<DeptNode> departments;
    private TextView receiverSummary;
    /**
     * Selected means an official paper that goes to everyone; chosen receivers are then neither
     * required nor sent.
     */
    private TextView officialSwitch;
    /**
     * Selected means notify; sent as NotiYN.
     */
    private ImageButton notifySwitch;
    private EditText noticeEdit;
    private EditText eventTitleEdit;
    private TextView dateFromText;
    private TextView dateToText;
    private TextView timeToText;
    private TextView timeFromText;
    private TextView placeText;
    private Button allDayButton;
    /**
     * Checked when a vote deadline should be sent; the deadline date and time fields are shown
     * while it is on.
     */
    private ToggleButton deadlineToggle;
    private TextView deadlineDateText;
    private TextView deadlineTimeText;
    /**
     * Each moment is held as a day timestamp plus a separate time-of-day offset in milliseconds; a
     * day value of 0 means no date has been picked.
     */
    private long startDateMillis;
    private long endDateMillis;
    /**
     * -1 means no time picked; 14:30 is stored as 14 * 3,600,000 + 30 * 60,000 = 52,200,000.
     */
    private int startTimeOffset;
    private int endTimeOffset;
    /**
     * Deadline day and its time offset; with the toggle on, a day of 0 blocks saving.
     */
    private long deadlineMillis;
    private int deadlineTimeOffset;
    /**
     * Number of selected vote options; above zero it shows the deadline controls and adds VoteXml
     * for new or copied papers.
     */
    private int voteOptionCount = 0;
    /**
     * Rebuilt on each confirmed save and serialized when the task starts.
     */
    private JSONObject requestBody = new JSONObject();

    /**
     * Shows a message and returns false when no start date is set, when a timed event lacks either
     * time, or when the end comes before the start. Picking a start date raises an earlier end
     * date to match, so an end date exists once a start date does.
     */
    private boolean isDateRangeValid() {
        String message;
        if (startDateMillis != 0) {
            if (!allDayButton.isSelected()) {
                if (startTimeOffset != -1) {
                    if (endTimeOffset != -1) {
                        // Timed events compare date plus offset: on one day, 15:00 to 14:00 gives
                        // 54,000,000 > 50,400,000 and fails. All-day events compare the dates
                        // only, so a one-day event passes.
                        if (startDateMillis + startTimeOffset > endDateMillis + endTimeOffset) {
                            message = getString(R.string.end_date_lesser_error);
                            showMessage(message);
                            return false;
                        } else
                            return true;
                    } else
                        message = getString(R.string.no_time_error);
                } else
                    message = getString(R.string.no_time_error);
            } else if (startDateMillis > endDateMillis) {
                message = getString(R.string.end_date_lesser_error);
                showMessage(message);
                return false;
            } else
                return true;
        } else
            message = getString(R.string.no_date_error);

        showMessage(message);
        return false;
    }

    /**
     * Runs after a successful save and returns early once the fragment has no view. For
     * non-official papers with receivers, their employee numbers are stored with the current time
     * as recent receivers, as a comma list such as "12,57,103".
     */
    private void onSaveSuccess() {
        if (getView() == null)
            return;
        if (!officialSwitch.isSelected() && receivers.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (FeedbackItem feedbackItem : receivers) {
                if (builder.length() != 0)
                    builder.append(",");
                builder.append(feedbackItem.getEmpSeq());
            }
            // The database handle is opened and closed around this single write.
            LocalDatabase db = LocalDatabase.getInstance(getActivity());
            db.replaceRecentReceivers(UserValues.dsnBis, UserValues.companySeq, UserValues.userSeq, builder.toString(), System.currentTimeMillis());
            db.close();
        }
        Toast.makeText(getActivity(), R.string.paper_success, Toast.LENGTH_SHORT).show();
        // Removes this fragment and pops the back stack so the previous screen returns.
        FragmentTransaction fm = getFragmentManager().beginTransaction();
        fm.remove(PaperCreateFragment.this);
        fm.commit();
        getFragmentManager().popBackStack();
    }

    /**
     * Shows the chosen departments' names in the receiver label, separated by commas; used after
     * the department selector returns.
     */
    private void updateDeptLabel() {
        StringBuilder sb = new StringBuilder();
        for (DeptNode f : departments) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(f.getName());
        }
        receiverSummary.setTypeface(null, receivers.size() > 0 ? Typeface.BOLD : Typeface.NORMAL);
        receiverSummary.setText(sb);
    }

    /**
     * Shows the receivers' names in the label, separated by commas, in bold when there is at least
     * one. With none the text is empty. Called by the receiver listener, the official toggle and
     * the seen-list load.
     */
    final void updateReceiverLabel() {
        StringBuilder sb = new StringBuilder();
        for (FeedbackItem f : receivers) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(f.getUserName());
        }
        receiverSummary.setTypeface(null, receivers.size() > 0 ? Typeface.BOLD : Typeface.NORMAL);
        receiverSummary.setText(sb);
    }

    /**
     * Sends requestBody, which confirmAndSave builds first, and cancels the progress dialog that
     * method opened. A failure shows a toast; a success parses the paper and finishes through
     * onSaveSuccess.
     */
    private void sendCreateRequest() {
        new PaperCreateTask(new PaperCreateTask.PaperCreateCallback() {
            @Override
            public void onResult(DataSetContainer.DataSet ds) {
                progressDialog.cancel();
                // No dataset, no table, or an ErrorMessage column in the first table counts as
                // failure.
                if (ds == null || ds.tables.size() <= 0 || ds.tables.get(0).columns.getColumnByName("ErrorMessage") != null) {
                    Toast.makeText(getActivity(), R.string.event_create_failure, Toast.LENGTH_SHORT).show();
                } else {
                    // Only the first row of the first table is parsed into the paper.
                    paper = PaperHelper.parsePaperFromRecord(ds.tables.get(0).rows.get(0));
                    onSaveSuccess();
                }
            }

            @Override
            public void onRawResponse(String result) {
                progressDialog.cancel();
                // A raw XML reply counts as failed only when an ErrorMessage element has text; an
                // empty element is treated as success.
                Document document = DataSetHelper.stringToDocument(result);
                NodeList error = document.getElementsByTagName("ErrorMessage");
                if (error.getLength() > 0 && error.item(0).getChildNodes().item(0) != null) {
                    Toast.makeText(getActivity(), R.string.event_create_failure, Toast.LENGTH_SHORT).show();
                } else
                    handleDocument(document);
            }

            private void handleDocument(Document document) {
                // A missing-employee message is shown as a toast, but the save still proceeds.
                NodeList empNotExistError = document.getElementsByTagName("EmpNotExistMsg");
                if (empNotExistError.getLength() > 0) {
                    Node child = empNotExistError.item(0).getChildNodes().item(0);
                    if (child != null) {
                        Toast.makeText(getActivity(), child.getNodeValue() + " doesn't exist", Toast.LENGTH_SHORT).show();
                    }
                }
                paper = PaperHelper.parsePaperFromDocument(document);
                Intent broadcast = new Intent("paper.broadcast");
                // Broadcast type 101 marks an edited paper and 103 a new or copied one, so
                // receivers of the broadcast can tell an update from an insert.
                broadcast.putExtra(AppConstants.EXTRA_BROADCAST_TYPE, (hasPaper && !isCopyMode) ? 101 : 103);
                broadcast.putExtra(AppConstants.EXTRA_PAPER, paper);
                localBroadcastManager.sendBroadcast(broadcast);
                onSaveSuccess();
            }
        }, getActivity()).execute(requestBody.toString());
    }

    /**
     * Shows the message in a single-button message box that can be cancelled.
     */
    private void showMessage(String message) {
        MessageBox messageBox = new MessageBox(getActivity());
        messageBox.setType("MsgBoxTypeOK");
        messageBox.setMessage(message);
        messageBox.show(getActivity());
        messageBox.setCancelable(true);
    }

    /**
     * Collapses the inline calendar by moving the guideline to 0 with a 150 ms bounds animation;
     * openDatePicker does the reverse.
     */
    private void hideCalendar() {
        calendarWrapper.setVisibility(View.GONE);
        // The handler is bound to the calling thread's looper, and a delay of 0 still defers the
        // layout change to a later message.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ConstraintLayout contentView = (ConstraintLayout) getView();
                Transition transitionSettings = new ChangeBounds();
                transitionSettings.setDuration(150L);
                TransitionManager.beginDelayedTransition(contentView, transitionSettings);
                ConstraintSet constraints = new ConstraintSet();
                constraints.clone(contentView);
                constraints.setGuidelineBegin(R.id.datepicker_guideline, 0);
                constraints.applyTo(contentView);
            }
        }, 0);
        datePickerShown = false;
    }

    /**
     * Asks for confirmation. Only on result 1 does it show a progress dialog, build requestBody
     * from the form and call sendCreateRequest; any other result leaves the form untouched.
     */
    private void confirmAndSave() {
        MessageBox messageBox = new MessageBox(getActivity());
        ResultListener resultListener = new ResultListener() {
            @Override
            public void onResult(int result) {
                if (result == 1) {
                    WindowUtils.hideKeyboardFromFocus(getActivity());
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage(getString(R.string.uploading));
                    progressDialog.show();
                    StringBuilder xmlTags = new StringBuilder();
                    Matcher tagStringMatcher;
                    // All-day events are sent as local wall-clock dates, while timed events are
                    // converted to UTC: 09:00 in a UTC+9 zone is sent as 00:00:00.
                    SimpleDateFormat timestampFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    if (!allDayButton.isSelected()) {
                        timestampFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }

                    String notice = noticeEdit.getText().toString();
                    // Each hashtag match in the notice becomes a HashTag element; with no matches
                    // HashTagXml is left out.
                    tagStringMatcher = AppConstants.HASHTAG_PATTERN.matcher(notice);
                    while (tagStringMatcher.find()) {
                        xmlTags.append("<HashTag>");
                        xmlTags.append(tagStringMatcher.group());
                        xmlTags.append("</HashTag>");
                    }


                    try {
                        requestBody = new JSONObject();
                        requestBody.put("DsnBis", UserValues.dsnBis);
                        requestBody.put("DsnOper", UserValues.dsnOper);
                        requestBody.put("CompanySeq", UserValues.companySeq);
                        requestBody.put("Type", AppConstants.PAPER_TYPE_SCHEDULE);
                        requestBody.put("NotiBody", notice);
                        requestBody.put("CreatedBy", String.valueOf(UserValues.empSeq));
                        // The remark is sent only when opinions are on and the remark field is
                        // showing.
                        if (opinionEnabled.isSelected() && remarkScript.getVisibility() == View.VISIBLE) {
                            requestBody.put("RemarkScript", remarkScript.getText().toString().replace("'", "'"));
                        }
                        // Editing sends only the paper id here; receivers, the official flag and
                        // votes are set only for new or copied papers.
                        if (hasPaper && !isCopyMode) {
                            requestBody.put("PaperId", paper.getPaperId());
                        } else {
                            requestBody.put("VoteVisibilityType", "0");
                            requestBody.put("HasVoteLimit", "0");

                            // Receivers are sent only for non-official papers. LabelDeptSeq takes
                            // the first department, and MultiReceiver is 1 when more than one
                            // department was chosen, or, with no departments, more than one
                            // person.
                            if (!officialSwitch.isSelected() && receivers.size() > 0) {
                                JSONArray receiverIds = new JSONArray();
                                for (FeedbackItem receiver : receivers) {
                                    receiverIds.put(receiver.getEmpSeq());
                                }
                                requestBody.put("Receivers", receiverIds);
                                if (departments.size() > 0) {
                                    requestBody.put("LabelDeptSeq", departments.get(0).getId());
                                    requestBody.put("MultiReceiver", departments.size() > 1 ? 1 : 0);
                                } else
                                    requestBody.put("MultiReceiver", receivers.size() > 1 ? 1 : 0);
                            }

                            requestBody.put("IsOfficial", officialSwitch.isSelected() ? 1 : 0);

                            // VoteXml is added only when at least one option is selected; a copied
                            // paper carries the selections loaded in onCreateView.
                            if (voteOptionCount > 0) {
                                String uploadString = buildVoteXml();
                                requestBody.put("VoteXml", uploadString);
                            }
                        }
                        if (xmlTags.length() > 0) {
                            requestBody.put("HashTagXml", xmlTags.toString());
                        }
                        // NotiYN and AllDayEvent go out as 1 or 0, while OpinionEnabled is sent as
                        // a JSON boolean.
                        requestBody.put("NotiYN", notifySwitch.isSelected() ? 1 : 0);
                        // 2 updates an existing paper, 1 creates a new one
                        requestBody.put("OperationType", hasPaper & !isCopyMode ? 2 : 1);
                        requestBody.put("OpinionEnabled", opinionEnabled.isSelected());
                        requestBody.put("EventTitle", eventTitleEdit.getText().toString());
                        // An all-day begin is the start day at midnight; a timed begin adds the
                        // start offset.
                        requestBody.put("EventBeginTime", timestampFormatter.format(allDayButton.isSelected() ?
                                new Date(startDateMillis) : new Date(startDateMillis + startTimeOffset)));
                        // An all-day end is the last millisecond of the end day: the day plus
                        // 86,400,000 - 1 ms formats as 23:59:59.
                        requestBody.put("EventEndTime", timestampFormatter.format(allDayButton.isSelected() ?
                                new Date(endDateMillis + 24 * 60 * 60 * 1000 - 1) : new Date(endDateMillis + endTimeOffset)));
                        requestBody.put("LocationName", placeText.getText().toString());
                        // With no place chosen, coordinates 0,0 are sent.
                        if (location == null) {
                            requestBody.put("Latitude", 0);
                            requestBody.put("Longitude", 0);
                        } else {
                            requestBody.put("Latitude", location.getLatitude());
                            requestBody.put("Longitude", location.getLongitude());
                        }
                        requestBody.put("AllDayEvent", allDayButton.isSelected() ? 1 : 0);
                        // A deadline is sent only with vote options, a picked day and the toggle
                        // on. Switching the zone here makes the deadline UTC even for all-day
                        // events.
                        if (voteOptionCount > 0 && deadlineMillis != 0 && deadlineToggle.isChecked()) {
                            if (allDayButton.isSelected())
                                timestampFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String deadlineText = timestampFormatter.format(new Date(deadlineMillis + deadlineTimeOffset));
                            requestBody.put("VoteClosingTime", deadlineText);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after the try block even if a put threw, sending whatever had been
                    // added by then.
                    sendCreateRequest();

                }
            }
        };

        messageBox.setMessage(getString(R.string.paper_edit_warning));
        messageBox.setResultListener(resultListener);
        messageBox.setType("MsgBoxTypeConfirmCancel");

        messageBox.setCancelable(false);
        messageBox.show(getActivity());

        // The keyboard is hidden after the confirmation box is shown.
        VoteUtils.hideKeyboard(getActivity());
    }

    /**
     * Builds one Vote element per selected option with fixed titles: attend 1, not attend 2, delay
     * 3, early 4. onCreateView maps the same titles back to these views when loading a paper.
     */
    private String buildVoteXml() {
        StringBuilder voteXml = new StringBuilder();
        if (attendOption.isSelected()) {
            voteXml.append("<Vote>");
            voteXml.append("<VoteTitle>").append("1").append("</VoteTitle>");
            voteXml.append("</Vote>");
        }
        if (notAttendOption.isSelected()) {
            voteXml.append("<Vote>");
            voteXml.append("<VoteTitle>").append("2").append("</VoteTitle>");
            voteXml.append("</Vote>");
        }
        if (delayOption.isSelected()) {
            voteXml.append("<Vote>");
            voteXml.append("<VoteTitle>").append("3").append("</VoteTitle>");
            voteXml.append("</Vote>");
        }
        if (earlyOption.isSelected()) {
            voteXml.append("<Vote>");
            voteXml.append("<VoteTitle>").append("4").append("</VoteTitle>");
            voteXml.append("</Vote>");
        }

        return voteXml.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        WindowUtils.setLightStatusBar(getActivity(), container);

        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        final View rootView = inflater.inflate(R.layout.fragment_create_schedule, container, false);


        // Before API 23 the status bar strip gets a fixed translucent colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            View statusBarView = rootView.findViewById(R.id.statusBarSub);
            statusBarView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ylw_lightgreen_color_transparency));
        }

        // The arguments are read without a null check. A paper_bundle entry selects edit mode, or
        // copy mode when isCopyCreateMode is also true.
        Bundle arguments = getArguments();
        if (arguments.containsKey("paper_bundle")) {
            paper = (Paper) arguments.getSerializable("paper_bundle");
            hasPaper = true;
            isCopyMode = arguments.getBoolean("isCopyCreateMode", false);
        }

        eventTitleEdit = rootView.findViewById(R.id.event_title_txt);
        dateFromText = rootView.findViewById(R.id.event_date_from_txt);
        dateToText = rootView.findViewById(R.id.event_date_to_txt);
        timeFromText = rootView.findViewById(R.id.event_time_from_txt);
        timeToText = rootView.findViewById(R.id.event_time_to_txt);
        placeText = rootView.findViewById(R.id.event_place_txt);
        allDayButton = rootView.findViewById(R.id.btn_all_day);
        attendOption = rootView.findViewById(R.id.opt_attend);
        notAttendOption = rootView.findViewById(R.id.opt_not_attend);
        earlyOption = rootView.findViewById(R.id.opt_early);
        delayOption = rootView.findViewById(R.id.opt_delay);
        receiverSummary = rootView.findViewById(R.id.notice_receive_group_entry);

        receivers = new ArrayList<>();
        departments = new ArrayList<>();
        calendarWrapper = rootView.findViewById(R.id.calendar_wrapper);
        noticeEdit = rootView.findViewById(R.id.notice_edit_txt);
        deadlineToggle = rootView.findViewById(R.id.set_deadline_chk);
        rootView.findViewById(R.id.set_deadline_container).setOnClickListener(this);
        deadlineDateText = rootView.findViewById(R.id.deadline_date_txt);
        deadlineTimeText = rootView.findViewById(R.id.deadline_time_txt);
        deadlineTimeText.setOnClickListener(this);
        deadlineToggle.setOnClickListener(this);
        deadlineDateText.setOnClickListener(this);
        calendarWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCalendar();
            }
        });




        allDayButton.setOnClickListener(this);
        opinionEnabled = rootView.findViewById(R.id.opinion_enabled_chk);
        remarkScript = rootView.findViewById(R.id.script_et);

        officialSwitch = rootView.findViewById(R.id.official_switch);
        officialSwitch.setSelected(false);
        officialSwitch.setOnClickListener(this);

        // -1 marks both times as unset, so isDateRangeValid rejects a timed event until both are
        // picked.
        startTimeOffset = endTimeOffset = -1;

        // Edit mode locks the official flag and the receivers, and loads the receiver list from
        // the server's seen list unless the paper is official. New and copied papers get a
        // receiver selector, and an opinion toggle that hides the remark when turned off.
        if (hasPaper && !isCopyMode) {
            if (!paper.isOpinionEnabled())
                rootView.findViewById(R.id.opinion_chk_container).setVisibility(View.GONE);
            officialSwitch.setEnabled(false);
            receiverSummary.setEnabled(false);
            receiverSummary.setHint("");
            receiverSummary.setClickable(false);
            receiverSummary.setTextColor(Color.GRAY);
            if (paper.isOfficial())
                receiverSummary.setText(R.string.all);
            else {
                loadSeenList();
            }
        } else {
            // The click listener holds this fragment and edits its receiver and department lists
            // directly.
            receiverSummary.setOnClickListener(new ReceiverSelectClickListener(this));
            View.OnClickListener opinionClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    opinionEnabled.setSelected(!opinionEnabled.isSelected());
                    if (!opinionEnabled.isSelected())
                        remarkScript.setVisibility(View.GONE);
                }
            };

            rootView.findViewById(R.id.opinion_chk_container).setOnClickListener(opinionClickListener);
            opinionEnabled.setOnClickListener(opinionClickListener);

        }

        // A long press shows or hides the remark field only while opinions are enabled; the return
        // value marks the press as consumed only in that case.
        opinionEnabled.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (opinionEnabled.isSelected())
                    remarkScript.setVisibility(remarkScript.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return opinionEnabled.isSelected();
            }
        });
        timeFromText.setOnClickListener(this);
        timeToText.setOnClickListener(this);
        dateToText.setOnClickListener(this);
        dateFromText.setOnClickListener(this);
        placeText.setOnClickListener(this);
        attendOption.setOnClickListener(this);
        notAttendOption.setOnClickListener(this);
        earlyOption.setOnClickListener(this);
        delayOption.setOnClickListener(this);

        notifySwitch = rootView.findViewById(R.id.notify_switch);
        // Notification starts on; edit mode later overrides it from the paper.
        notifySwitch.setSelected(true);
        notifySwitch.setOnClickListener(this);

        rootView.findViewById(R.id.toolbar_ok).setOnClickListener(this);
        rootView.findViewById(R.id.close_fragment).setOnClickListener(this);

        // dragging moves the panel sideways; releasing past 40% of its width closes it
        rootView.findViewById(R.id.gestureView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        if (rootView.getX() < rootView.getWidth() / 2.5)
                            rootView.animate().translationX(0).start();
                        else
                            closePanel();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Each move shifts the panel by the touch's x position within the gesture
                        // view.
                        rootView.setX(rootView.getX() + x);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.clear_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTitleEdit.setText("");
            }
        });

        // Pre-fills the form from the paper in both edit and copy mode. The event data comes from
        // the first attachment, so the paper must have at least one.
        if (hasPaper) {
            View timeIcon = rootView.findViewById(R.id.event_time_icn);

            AttachmentItem attachmentItem = paper.getAttachments().get(0);
            eventTitleEdit.setText(paper.getAttachments().get(0).getEventTitle());
            noticeEdit.setText(paper.getContent());

            placeText.setText(attachmentItem.getLocationName());
            location = new StoreLocation();
            location.setLatitude(attachmentItem.getLatitude());
            location.setLongitude(attachmentItem.getLongitude());
            location.setAddress(attachmentItem.getLocationName());
            location.setName(attachmentItem.getLocationName());

            // A zero orientation is replaced with 15 before the location is used.
            if (location.getOrientation() == 0) {
                location.setOrientation(15);
            }

            // The stored deadline is parsed as local time in yyyy/MM/dd HH:mm form; the toggle is
            // switched on and the deadline controls are shown.
            if (paper.getVoteClosingTime() != null) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    format.setTimeZone(TimeZone.getDefault());
                    deadlineToggle.toggle();
                    deadlineDateText.setVisibility(View.VISIBLE);
                    deadlineTimeText.setVisibility(View.VISIBLE);
                    Date deadline = format.parse(paper.getVoteClosingTime());
                    rootView.findViewById(R.id.set_deadline_container).setVisibility(View.VISIBLE);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(deadline);
                    // The date is shown in the locale's long format and the time as zero-padded
                    // HH:mm.
                    deadlineDateText.setText(DateFormat.getDateInstance(DateFormat.LONG).format(deadline.getTime()));
                    deadlineTimeText.setText(String.format("%s:%s", calendar.get(Calendar.HOUR_OF_DAY) > 9 ? calendar.get(Calendar.HOUR_OF_DAY) : "0" + calendar.get(Calendar.HOUR_OF_DAY)
                            , calendar.get(Calendar.MINUTE) > 9 ? calendar.get(Calendar.MINUTE) : "0" + calendar.get(Calendar.MINUTE)));
                    // The offset is the time of day plus 1 ms, and the next line subtracts it and
                    // adds the 1 back, so deadlineMillis lands on local midnight; 17:45 gives an
                    // offset of 63,900,001.
                    deadlineTimeOffset = ((calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (calendar.get(Calendar.MINUTE) * 60)) * 1000 + 1;
                    deadlineMillis = deadline.getTime() - deadlineTimeOffset + 1;

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(attachmentItem.getEventEndTime());
            dateToText.setText(DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime()));
            // Splits the end timestamp into local midnight and time of day, including seconds:
            // 18:30:15 gives 66,615,000 ms.
            endTimeOffset = ((calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60) + ((calendar.get(Calendar.MINUTE)) * 60 + calendar.get(Calendar.SECOND))) * 1000;
            endDateMillis = calendar.getTimeInMillis() - endTimeOffset;
            timeToText.setText(String.format("%s:%s"
                    , calendar.get(Calendar.HOUR_OF_DAY) > 9 ? String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) : "0" + calendar.get(Calendar.HOUR_OF_DAY)
                    , calendar.get(Calendar.MINUTE) > 9 ? String.valueOf(calendar.get(Calendar.MINUTE)) : "0" + calendar.get(Calendar.MINUTE)));

            calendar.setTimeInMillis(attachmentItem.getEventBeginTime());
            dateFromText.setText(DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime()));
            timeFromText.setText(String.format("%s:%s"
                    , calendar.get(Calendar.HOUR_OF_DAY) > 9 ? String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) : "0" + calendar.get(Calendar.HOUR_OF_DAY)
                    , calendar.get(Calendar.MINUTE) > 9 ? String.valueOf(calendar.get(Calendar.MINUTE)) : "0" + calendar.get(Calendar.MINUTE)));
            // The start timestamp is split the same way as the end, into a day and an offset.
            startTimeOffset = ((calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60) + ((calendar.get(Calendar.MINUTE)) * 60 + calendar.get(Calendar.SECOND))) * 1000;
            startDateMillis = calendar.getTimeInMillis() - startTimeOffset;
            // All-day papers hide both time fields and the time icon.
            allDayButton.setSelected(attachmentItem.isAllDay());
            rootView.findViewById(R.id.event_time_icn).setSelected(!attachmentItem.isAllDay());
            if (attachmentItem.isAllDay()) {
                timeFromText.setVisibility(View.INVISIBLE);
                timeToText.setVisibility(View.INVISIBLE);
                timeIcon.setVisibility(View.GONE);
            } else {
                timeIcon.setVisibility(View.VISIBLE);
                timeToText.setVisibility(View.VISIBLE);
                timeFromText.setVisibility(View.VISIBLE);
            }

            // Editing (not copying) restores the switches and opinion settings and hides every
            // vote option; the loop below then shows only the loaded options.
            if (!isCopyMode) {
                officialSwitch.setSelected(paper.isOfficial());
                notifySwitch.setSelected(paper.isNotifyEnabled());
                notifySwitch.setImageResource(notifySwitch.isSelected() ? R.drawable.icon_notify_on : R.drawable.icon_notify_off);
                attendOption.setVisibility(View.GONE);
                notAttendOption.setVisibility(View.GONE);
                delayOption.setVisibility(View.GONE);
                earlyOption.setVisibility(View.GONE);
                ((TextView) rootView.findViewById(R.id.toolbar_heading)).setText(R.string.update_paper);
                if (paper.getVoteItems() == null) {
                    rootView.findViewById(R.id.option_label).setVisibility(View.GONE);
                }
                opinionEnabled.setSelected(paper.isOpinionEnabled());
                if (paper.getRemarkScript() != null) {
                    remarkScript.setText(paper.getRemarkScript());
                    remarkScript.setVisibility(View.VISIBLE);
                }
            }

            // Maps stored titles 1 to 4 to their option views, marking each one selected and
            // visible; unknown titles are skipped.
            if (paper.getVoteItems() != null) {
                int optionType;
                for (VoteItem vote : paper.getVoteItems().values()) {
                    View toModify;
                    voteOptionCount++;
                    switch (vote.getVoteTitle()) {
                        case "1":
                            optionType = 0;
                            break;
                        case "2":
                            optionType = 1;
                            break;
                        case "3":
                            optionType = 2;
                            break;
                        case "4":
                            optionType = 3;
                            break;
                        default:
                            optionType = -1;
                    }
                    switch (optionType) {
                        case 0:
                            toModify = attendOption;
                            attendOption.setSelected(true);
                            attendOption.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            notAttendOption.setSelected(true);
                            notAttendOption.setVisibility(View.VISIBLE);
                            toModify = notAttendOption;
                            break;
                        case 2:
                            delayOption.setSelected(true);
                            delayOption.setVisibility(View.VISIBLE);
                            toModify = delayOption;
                            break;
                        case 3:
                            earlyOption.setSelected(true);
                            earlyOption.setVisibility(View.VISIBLE);
                            toModify = earlyOption;
                            break;
                        default:
                            continue;
                    }
                    // Edit mode shows the loaded options disabled; copy mode leaves them
                    // toggleable.
                    toModify.setEnabled(isCopyMode);
                }
                // Deadline controls show only in copy mode with at least one loaded option.
                rootView.findViewById(R.id.set_deadline_container).setVisibility(isCopyMode && voteOptionCount > 0 ? View.VISIBLE : View.GONE);
            }


        }

        return rootView;
    }

    /**
     * Request 5 is the map screen: the returned place becomes location, and the label reads
     * address then name, with missing parts left empty. Request 81 is the department selector:
     * users and departments replace the current picks, and the label lists the department names.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            StoreLocation myLoc = (StoreLocation) data.getSerializableExtra("mapObj");
            location = myLoc;
            placeText.setText(String.format("%s %s", myLoc.getAddress() != null ? myLoc.getAddress() : "",
                    myLoc.getName() != null ? myLoc.getName() : ""));

        } else if (resultCode == Activity.RESULT_OK && requestCode == 81) {
            receivers.clear();
            departments.clear();
            //noinspection unchecked
            receivers.addAll((ArrayList<FeedbackItem>) data.getSerializableExtra("selectedUsers"));
            //noinspection unchecked
            departments.addAll((Collection<? extends DeptNode>) data.getSerializableExtra("selectedDepts"));
            updateDeptLabel();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives the calendar's pick for the target stored by openDatePicker. A start date later
     * than the end date moves the end date to match, so the range stays ordered by date.
     */
    @Override
    public void onTimeSelected(long time) {
        if (pickerTarget == 3) {
            startDateMillis = time;
            if (endDateMillis < startDateMillis) {
                endDateMillis = time;
                dateToText.setText(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(endDateMillis)));
            }
            dateFromText.setText(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(time)));
        } else if (pickerTarget == 4) {
            endDateMillis = time;
            dateToText.setText(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(time)));
        } else {
            deadlineMillis = time;
            deadlineDateText.setText(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(time)));
        }
    }

    /**
     * Records the target, loads a CalendarFragment seeded with the current value for that target
     * (0 when unset), and expands the guideline to the container height with a 150 ms animation.
     */
    public void openDatePicker(final int pickerTarget) {
        this.pickerTarget = pickerTarget;
        CalendarFragment calendarFragment = new CalendarFragment();
        VoteUtils.hideKeyboard(getActivity());
        Bundle args = new Bundle();
        args.putLong("defalultValue", pickerTarget == 3 ? new Date(startDateMillis).getTime() : pickerTarget == 4 ? new Date(endDateMillis).getTime() : new Date(deadlineMillis).getTime());
        args.putBoolean("isCalendarDeadline", true);
        calendarFragment.setArguments(args);
        FragmentTransaction fragmentManager = getChildFragmentManager().beginTransaction();
        fragmentManager.replace(R.id.datepicker_dialog_container, calendarFragment);
        fragmentManager.commit();

        calendarWrapper.setVisibility(View.VISIBLE);
        // Posted to the view's queue, so the guideline change runs after this method returns.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                ConstraintLayout contentView = (ConstraintLayout) getView();
                Transition transitionSettings = new ChangeBounds();
                transitionSettings.setDuration(150L);
                TransitionManager.beginDelayedTransition(contentView, transitionSettings);
                ConstraintSet constraints = new ConstraintSet();
                constraints.clone(contentView);
                constraints.setGuidelineBegin(R.id.datepicker_guideline, (int) getResources().getDimension(R.dimen.date_container_height));
                constraints.applyTo(contentView);
            }
        }, 0);

        datePickerShown = true;

        // Any selection change in the calendar collapses it through hideCalendar.
        calendarFragment.setSelectionListener(new CalendarFragment.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                hideCalendar();
            }
        });
    }

    /**
     * Opens a TimePickerDialog for type 1 (start), 2 (end) or 7 (deadline), starting at the stored
     * offset. An offset of 0 starts at the current time, while the unset marker -1 divides down to
     * 00:00.
     */
    public void openTimePicker(final int timePickerType) {
        int initialValue = 0;
        switch (timePickerType) {
            case 1:
                initialValue = startTimeOffset;
                break;
            case 2:
                initialValue = endTimeOffset;
                break;
            case 7:
                initialValue = deadlineTimeOffset;
                break;
        }

        Calendar cal = Calendar.getInstance();
        int hours;
        int minutes;
        if (initialValue == 0) {
            hours = cal.get(Calendar.HOUR_OF_DAY);
            minutes = cal.get(Calendar.MINUTE);
        } else {
            // 52,200,000 ms gives 52,200,000 / 3,600,000 = 14 hours, and 870 % 60 = 30 minutes.
            hours = (initialValue / 1000 / 60 / 60) % 24;
            minutes = initialValue / 1000 / 60 % 60;
        }

        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String extra;
                if (timePickerType == 1 || timePickerType == 2) {
                    // Start and end labels use 24-hour, two-digit hours: 9:05 shows as 09:05.
                    extra = (hourOfDay == 12 ? 12 : hourOfDay > 9 ? hourOfDay : "0" + String.valueOf(hourOfDay))
                            + ":" + (minute > 9 ? minute : "0" + String.valueOf(minute));

                    if (timePickerType == 1) {
                        startTimeOffset = hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000;
                        timeFromText.setText(extra);
                    } else {
                        endTimeOffset = hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000;
                        timeToText.setText(extra);
                    }
                } else {
                    // The deadline label uses 12-hour form: 0:05 shows as 12:05 AM and 13:40 as
                    // 1:40 PM.
                    extra = (hourOfDay % 12 == 0 ? 12 : hourOfDay % 12)
                            + ":" + (minute > 9 ? minute : "0" + String.valueOf(minute)) + (hourOfDay < 12 ? " AM" : " PM");
                    deadlineTimeText.setText(extra);
                    deadlineTimeOffset = hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000;
                }

            }
        };
        // is24HourView is false, so the dialog shows AM and PM.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), timeSetListener, hours, minutes, false);
        timePickerDialog.show();
    }

    /**
     * Consumes the back press every time: it closes the calendar if it is open, otherwise the
     * whole panel.
     */
    @Override
    public boolean onBackPressed() {
        if (datePickerShown)
            hideCalendar();
        else
            closePanel();
        return true;
    }

    @Override
    public void onClick(View v) {
        final int vId = v.getId();
        switch (vId) {
            case R.id.event_time_from_txt:
                openTimePicker(1);
                break;
            case R.id.opt_not_attend:
            case R.id.opt_attend:
            case R.id.opt_early:
            case R.id.opt_delay:
                // Each option toggles itself and adjusts the count; the deadline controls stay
                // visible while any option is selected.
                v.setSelected(!v.isSelected());
                voteOptionCount = v.isSelected() ? voteOptionCount + 1 : voteOptionCount - 1;
                getView().findViewById(R.id.set_deadline_container).setVisibility(voteOptionCount > 0 ? View.VISIBLE : View.GONE);
                break;
            case R.id.event_time_to_txt:
                openTimePicker(2);
                break;
            case R.id.event_date_from_txt:
                openDatePicker(3);
                break;
            case R.id.event_date_to_txt:
                openDatePicker(4);
                break;
            case R.id.calendar_wrapper:
                hideCalendar();
                break;
            // Passes the current place only when both coordinates are non-zero; the result returns
            // through onActivityResult with code 5.
            case R.id.event_place_txt:
                Intent intent = new Intent(getActivity(), MapViewActivity.class);
                if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0)
                    intent.putExtra("LocationInfo", location);
                startActivityForResult(intent, 5);
                break;
            // Turning all-day on hides the time fields but keeps the stored offsets; the save
            // ignores them while all-day is on.
            case R.id.btn_all_day:
                allDayButton.setSelected(!allDayButton.isSelected());
                // The icon is made INVISIBLE rather than GONE, so it keeps its space in the
                // layout.
                getView().findViewById(R.id.event_time_icn).setVisibility(allDayButton.isSelected() ? View.INVISIBLE : View.VISIBLE);
                if (allDayButton.isSelected()) {
                    timeToText.setVisibility(View.GONE);
                    timeFromText.setVisibility(View.GONE);
                    allDayButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.vote_limit_selected));
                } else {
                    timeToText.setVisibility(View.VISIBLE);
                    timeFromText.setVisibility(View.VISIBLE);
                    allDayButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.vote_limit_unselected));
                }
                break;
            case R.id.close_fragment:
                VoteUtils.hideKeyboard(getActivity());
                onBackPressed();
                break;
            // An official paper goes to everyone, so the receiver pickers stop responding and the
            // label shows the all text; turning it off restores the receiver names.
            case R.id.official_switch:
                officialSwitch.setSelected(!officialSwitch.isSelected());
                if (officialSwitch.isSelected()) {
                    receiverSummary.setText(R.string.all);
                    receiverSummary.setClickable(false);
                    officialSwitch.setTextColor(getResources().getColor(R.color.white));
                    officialSwitch.setBackgroundResource(R.drawable.official_button_click);
                    getView().findViewById(R.id.notice_receive_group).setClickable(false);
                } else {
                    updateReceiverLabel();
                    receiverSummary.setClickable(true);
                    getView().findViewById(R.id.notice_receive_group).setClickable(true);
                    officialSwitch.setTextColor(getResources().getColor(R.color.cmpty_ph_reg_txt));
                    officialSwitch.setBackgroundResource(R.drawable.official_btn);
                }
                break;
            case R.id.notify_switch:
                notifySwitch.setSelected(!notifySwitch.isSelected());
                notifySwitch.setImageResource(notifySwitch.isSelected() ? R.drawable.icon_notify_on : R.drawable.icon_notify_off);
                break;
            case R.id.deadline_time_txt:
                openTimePicker(7);
                break;
            // The toggle flips itself on click, so only the fields' visibility changes; the
            // container branch below flips the toggle in code as well.
            case R.id.set_deadline_chk:
                int visibility = deadlineTimeText.getVisibility();
                deadlineDateText.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
                deadlineTimeText.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.set_deadline_container:
                // Flips the checkbox from the container click so the checkbox and the fields stay
                // in step.
                deadlineToggle.toggle();
                visibility = deadlineTimeText.getVisibility();
                deadlineDateText.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
                deadlineTimeText.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.deadline_date_txt:
                // Ignored while a calendar is already open.
                if (!datePickerShown) {
                    openDatePicker(6);
                }
                break;
            case R.id.toolbar_ok:
                // Checks in order: notice, receivers unless official, title, deadline chosen,
                // deadline not past and at least 14 minutes (840,000 ms) ahead unless editing,
                // then the date range.
                int messageId = 0;
                if (noticeEdit.getText().length() == 0) {
                    messageId = R.string.notice_text_empty_warning;
                } else {
                    // Official papers skip the receiver check.
                    if (!officialSwitch.isSelected() && receivers.size() == 0) {
                        messageId = R.string.no_receiver_error;
                    } else {
                        if (eventTitleEdit.getText().length() == 0) {
                            messageId = R.string.event_title_missing;
                        } else if (deadlineToggle.isChecked() && deadlineMillis == 0) {
                            messageId = R.string.select_deadline_warning;
                        } else if (deadlineToggle.isChecked() && !(hasPaper && !isCopyMode) && (deadlineMillis + deadlineTimeOffset) < new Date().getTime()) {
                            messageId = R.string.past_date_warning;
                        } else if (deadlineToggle.isChecked() && !(hasPaper && !isCopyMode) && (deadlineMillis + deadlineTimeOffset) < new Date().getTime() + 14 * 60 * 1000) {
                            messageId = R.string.minutes_warning;
                        } else {
                            if (isDateRangeValid())
                                confirmAndSave();
                            return;
                        }
                    }
                }
                // Reached only when a message id was set; the date-range branch has already
                // returned after isDateRangeValid showed any message itself.
                showMessage(getString(messageId));
                break;
        }
    }

    /**
     * Fetches who the edited paper was sent to through the seen-list query, adds each row's EmpSeq
     * and UserName as a receiver, and refreshes the label. A result whose first table is named
     * ErrorMessage, or has that column, is ignored.
     */
    void loadSeenList() {
        MobileQuery.ResultCallback callback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet result, String changedKey, String action) {
                if (!result.tables.get(0).name.equals("ErrorMessage") && result.tables.get(0).columns.indexOf("ErrorMessage") == -1) {
                    for (DataSetContainer.DataRow row : result.tables.get(0).rows) {
                        FeedbackItem user = new FeedbackItem();
                        user.setEmpSeq(row.getValueByName("EmpSeq"));
                        user.setUserName(row.getValueByName("UserName"));
                        receivers.add(user);
                    }
                    updateReceiverLabel();
                }
            }
        };
        ArrayList<String> params = new ArrayList<>();
        params.add(AppConstants.companySeq);
        params.add(AppConstants.empSeq);
        params.add(paper.getPaperId());

        new MobileQuery(getActivity(), callback, 0, null).sendListQuery("_SCAMobile_GetPaperSeenList", params, true);
    }


    /**
     * Slides the view off to the right, unlocks the activity's drawer and removes the fragment
     * without popping the back stack. It does nothing once the view is gone.
     */
    public void closePanel() {
        if (getView() != null) {
            WindowUtils.hideKeyboardFromFocus(getActivity());
            final View view = getView();
            view.animate().translationX(view.getWidth()).start();
            ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            FragmentTransaction fm = getFragmentManager().beginTransaction();
            fm.setCustomAnimations(R.animator.enter_from_right, R.animator.none, R.animator.enter_from_right, R.animator.none);
            fm.remove(PaperCreateFragment.this);
            fm.commit();
        }
    }
}
