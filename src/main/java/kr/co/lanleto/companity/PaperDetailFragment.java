/*
 * Shows one paper (a notice, a schedule or a vote) in full and lets the user react to it, vote,
 * write a remark, pin, hide, copy, edit, reply to or delete it. onCreateView reads the Paper from
 * the arguments, inflates a layout chosen by paper type and wires every listener. Most actions
 * send a MobileQuery stored-procedure call; the callback then replaces the shared `paper` field
 * with the record the server returns, re-checks the deadline and sends the updated paper as a
 * local broadcast. The remark views, the parsed deadline and the pending-vote flag are fields that
 * these callbacks share. Follow-up screens are opened as fragments in the addcreate container.
 */
package kr.co.lanleto.companity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;

import kr.co.lanleto.companity.Vote.VoteCreateFragment;
import kr.co.lanleto.companity.Vote.VoteOptionAddFragment;
import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.r0.MessageBox;
import kr.co.lanleto.companity.r0.ResultListener;
import kr.co.lanleto.companity.model.AttachmentItem;
import kr.co.lanleto.companity.model.FeedbackItem;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.model.VoteItem;
import kr.co.lanleto.companity.org.WindowUtils;

import app.dataset2.DataSetHelper;
import app.login.MobileQuery;
import app.dataset.DataSetContainer.DataSet;
import service.SoapClient;
import app.dataset2.PrefStore;
import app.session.LoginSession;
import app.session.UserValues;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;

/**
 * Implements BackPressHandler, so the host can route a back press to onBackPressed, which slides
 * the view out and removes this fragment.
 */
public class PaperDetailFragment extends Fragment implements BackPressHandler {

    /**
     * Created only for vote papers, in onCreateView. The loadPaper and close-vote callbacks
     * refresh its options, order and deadline.
     */
    private VoteAdapter voteAdapter;
    private HashMap<String, VoteItem> voteItems;
    /**
     * Map handed to the VoteAdapter constructor. It is filled once with the paper's vote items
     * before the adapter is built.
     */
    private HashMap<String, VoteItem> voteItemsCache = new HashMap<>();
    /**
     * Current state of the shown paper. Server responses replace it, and sendPaperBroadcast sends
     * whatever it holds at the time of the call, so callers update it first.
     */
    private Paper paper;
    /**
     * Pin state read from the arguments. It only picks the pin button's first background; later
     * pin toggles read and update `paper` instead.
     */
    private boolean isPinned;
    /**
     * 1-based index of the current user's reaction (1 to 5 in button order); 0 means no reaction.
     * The popup keeps it in step with each tap.
     */
    private int lastUserFeedback;
    /**
     * Only for schedule papers: maps each attendance option's view id to the server vote id that
     * votePaper sends.
     */
    private HashMap<Integer, Integer> optionIds;
    /**
     * Attendance option currently shown as chosen. Tapping a different option deselects it. A
     * successful vote replaces it with the tapped view.
     */
    private View selectedView = null;
    /**
     * The remark views are looked up only for vote and schedule papers and stay null for notices.
     */
    private EditText remarkEditText;
    private Button saveRemarkButton;
    private Button deleteRemarkButton;
    /**
     * Body text view. The clickable spans in linkifyContent read their own bounds back from its
     * text when tapped.
     */
    TextView contentText;
    private LocalBroadcastManager broadcastManager;
    /**
     * Session object deserialized from preferences in runCustomSpCall. Its fields are read by
     * reflection for `_base.` parameters.
     */
    private LoginSession customSpResult;
    /**
     * True when the remark text was prefilled by the custom procedure call. In that case the touch
     * listener does not offer the delete button. A successful save clears it.
     */
    private boolean remarkLocked = false;
    /**
     * Closing time in epoch millis, parsed by isDeadlinePassed. It is 0 when the time could not be
     * parsed, and it stays unchanged when the server already flags the vote closed or has no
     * closing time. The remark listeners compare it with the current time.
     */
    private long deadlineMillis;
    /**
     * True while an attendance vote request is in flight. The option click listener rejects taps
     * with a wait toast until either callback clears it.
     */
    private boolean requestPending;
    private String currentUserId;
    ImageView reactionImage;
    TextView reactCountView;
    private RecyclerView voteRecyclerView;
    /**
     * Two parallel arrays indexed by reaction index 0 to 4, in the same order as the five popup
     * buttons (good, check, celebrate, sad, go). A stored reaction value v uses index v - 1.
     */
    int[] feedbackColors = new int[]{R.color.feedback_color_good, R.color.feedback_color_check, R.color.feedback_color_celebrate, R.color.feedback_color_sad, R.color.feedback_color_go};
    int[] feedbackDrawables = new int[]{R.drawable.react_good_btn, R.drawable.react_check_btn, R.drawable.react_celebrate_btn, R.drawable.react_sad_btn, R.drawable.react_go_btn};
    /**
     * Holds the single video binding (uri, player view, visibility view, overlay) shared by the
     * attachment and vote adapters.
     */
    private AttachmentAdapter.VideoHost attachmentCallback = new AttachmentAdapter.VideoHost() {

        private Uri videoUri;
        private VisibilityView visibilityView;
        private PlayerView playerView;
        private View overlayView;

        @Override
        public Uri getVideoUri() {
            return videoUri;
        }

        // Each call overwrites all four fields, so the getters report only the most recently bound
        // video. Before the first bind they return null.
        @Override
        public void bindVideo(Uri uri, PlayerView view, VisibilityView visibility,
                              View overlay) {
            videoUri = uri;
            playerView = view;
            visibilityView = visibility;
            overlayView = overlay;
        }

        @Override
        public VisibilityView getVisibilityView() {
            return visibilityView;
        }

        @Override
        public PlayerView getPlayerView() {
            return playerView;
        }

        @Override
        public View getOverlayView() {
            return overlayView;
        }
    };

    /**
     * Inflates the five-button reaction bar and shows it below the anchor. It then fetches the
     * paper with every user's feedback. Counts and click listeners are attached only when that
     * response arrives, so taps before then do nothing. A tap updates the counts on screen at once
     * and then saves the reaction to the server.
     */
    private void showFeedbackPopup(final View anchorView, final String paperId) {

        Context context = anchorView.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflated with the fragment view as the parent for layout params but not attached to it;
        // the popup becomes its only owner.
        ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.companity_feedback_layout, (ViewGroup) getView(),false);
        final ArrayList<Button> buttons = new ArrayList<>(5);
        buttons.add((Button) layout.findViewById(R.id.goodBtn));
        buttons.add((Button) layout.findViewById(R.id.checkBtn));
        buttons.add((Button) layout.findViewById(R.id.celebrateBtn));
        buttons.add((Button) layout.findViewById(R.id.sadBtn));
        buttons.add((Button) layout.findViewById(R.id.goBtn));

        // Per-reaction tallies for this popup only. The fetch callback builds them from the
        // server's feedback map, and taps change them. The final array lets both anonymous
        // callbacks share and mutate it.
        final int[] feedbackCount = {0, 0, 0, 0, 0};

        // Отображаем диалог

        final PopupWindow popupWindow = new PopupWindow(context);

        // The negative y offset passed to showAsDropDown lifts the popup by this dimension, so it
        // overlaps the bottom of the anchor instead of sitting fully below it.
        final int topPadding = (int) context.getResources().getDimension(R.dimen.feedback_top_up_padding_top);

        // Загружаем контент окна
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        popupWindow.setContentView(layout);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);

        popupWindow.showAsDropDown(anchorView, 0, -topPadding);


        // Maps the tapped button to a 0-based index i_ and a 1-based reaction value i. There are
        // three cases: the same reaction again turns it off, a different reaction moves the user's
        // vote, and a first reaction selects the button. Example: the user had check (2) and taps
        // celebrate (index 2); the check count drops by one, the celebrate count rises by one,
        // lastUserFeedback becomes 3 and "3" is sent.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = (Button) v;
                int i_ = buttons.indexOf(button);
                int i = i_ + 1;
                int color = feedbackColors[i_];
                int drawable = feedbackDrawables[i_];
                // Creates an empty map so the containsKey below works on a paper that has no
                // feedback yet.
                if (paper.getFeedbackValues() == null) {
                    paper.setFeedbackValues(new HashMap<String, Integer>());
                }

                // The prior reaction is read from the paper's map, which changes only when a save
                // response arrives. Two quick taps therefore both compare against the old value.
                if (paper.getFeedbackValues().containsKey(currentUserId)) {
                    lastUserFeedback = paper.getFeedbackValues().get(currentUserId);
                    if (lastUserFeedback == i) {
                        button.setSelected(false);
                        // Turning a reaction off puts the neutral icon back on the reaction image
                        // instead of a reaction drawable.
                        drawable = R.drawable.icon_feedback_good;
                        --feedbackCount[i_];
                        button.setText(String.valueOf(feedbackCount[i_]));
                        lastUserFeedback = 0;
                    } else{
                        button.setSelected(true);
                        // The previous button is found at lastUserFeedback - 1, so the stored
                        // value must lie between 1 and 5.
                        Button finalButton = buttons.get(lastUserFeedback - 1);
                        finalButton.setSelected(false);
                        color = feedbackColors[i_];
                        drawable = feedbackDrawables[i_];
                        ++feedbackCount[i_];
                        --feedbackCount[lastUserFeedback - 1];
                        finalButton.setText(String.valueOf(feedbackCount[lastUserFeedback - 1]));
                        lastUserFeedback = i;
                    }
                } else {
                    button.setSelected(true);
                    lastUserFeedback = i;
                    color = feedbackColors[i_];
                    drawable = feedbackDrawables[i_];
                    feedbackCount[i_]++;
                }
                // Shows the tapped button's new count in every branch; the branches before it only
                // adjust the counts and selection.
                button.setText(String.valueOf(feedbackCount[i_]));
                Drawable drawable1 = ContextCompat.getDrawable(getActivity(), drawable);
                reactionImage.setImageDrawable(drawable1);
                // Parameter order is company, employee, paper id and reaction value. The value is
                // 1 to 5 when the tapped button ended up selected, and "0" when it was deselected,
                // which asks the server to remove the reaction.
                ArrayList<String> list = new ArrayList<>();
                list.add(0, AppConstants.companySeq);
                list.add(1, AppConstants.empSeq);
                list.add(2, paperId);
                list.add(3, button.isSelected() ? String.valueOf(i) : String.valueOf(0));
                MobileQuery.ResultCallback resultCallback = new MobileQuery.ResultCallback() {
                    @Override
                    public void deliverResult(DataSet result, String changedKey, String action) {
                        // The first cell of the save response is the paper's new total reaction
                        // count.
                        String countString = result.tables.get(0).rows.get(0).getValueAt(0);
                        // A "0" request removes the user's entry from both feedback maps; any
                        // other value records i as the user's reaction.
                        if (list.get(3).equals("0")){
                            paper.getFeedbackValues().remove(AppConstants.empSeq);
                            paper.getFeedbacks().remove(AppConstants.empSeq);
                        }else{
                            paper.getFeedbackValues().put(AppConstants.empSeq, i);
                        }
                        paper.setFeedbackCount(Integer.parseInt(countString));
                        // A zero total hides the counter with INVISIBLE, which keeps its layout
                        // space so the header does not shift.
                        if (paper.getFeedbackCount() > 0) {
                            reactCountView.setText(countString);
                            reactCountView.setVisibility(View.VISIBLE);
                        } else {
                            reactCountView.setVisibility(View.INVISIBLE);
                        }
                        // The popup closes only after the save succeeds. Broadcast type 107 then
                        // carries the updated paper.
                        popupWindow.dismiss();
                        sendPaperBroadcast(107);
                    }
                };
                MobileQuery mobileQuery = new MobileQuery(context, resultCallback, 0, null);
                mobileQuery.sendListQuery("_SCAMobile_SavePaperFeedback", list, true);
            }
        };

        ArrayList<String> list = new ArrayList<>();
        list.add(AppConstants.companySeq);
        list.add(AppConstants.empSeq);
        list.add(paperId);
        MobileQuery.ResultCallback resultCallback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSet result, String changedKey, String action) {
                // Replaces `paper` with the fresh record, so the counts reflect every user's
                // feedback and not the copy passed in the arguments.
                paper = PaperHelper.parsePaperFromRecord(result.tables.get(0).rows.get(0));
                isDeadlinePassed();
                // With no feedback at all, every count stays 0 and only the listeners are
                // attached.
                if (paper.getFeedbackValues() == null || paper.getFeedbackValues().size() == 0) {
                    // no feedback given yet
                    for (int i = 0; i < 5; i++) {
                        buttons.get(i).setText(String.valueOf(feedbackCount[i]));
                        buttons.get(i).setOnClickListener(clickListener);
                    }
                } else {
                    HashMap<String, Integer> feedbackHashMap = paper.getFeedbackValues();
                    Integer feedback;
                    // Adds each user's value to counts[value - 1] and selects the current user's
                    // button. Example: the map {A:1, B:1, me:4} gives counts [2,0,0,1,0] with the
                    // sad button selected.
                    for (String userId : feedbackHashMap.keySet()) {
                        if (userId.equals(currentUserId)) {
                            lastUserFeedback = feedbackHashMap.get(userId);
                            buttons.get(lastUserFeedback - 1).setSelected(true);
                        }
                        feedback = feedbackHashMap.get(userId);
                        feedbackCount[feedback - 1] = feedbackCount[feedback - 1] + 1;
                    }
                    for (int i = 0; i < 5; i++) {
                        buttons.get(i).setText(String.valueOf(feedbackCount[i]));
                        buttons.get(i).setOnClickListener(clickListener);
                    }
                }
            }
        };
        MobileQuery mobileQuery = new MobileQuery(context, resultCallback, 0, null);
        mobileQuery.sendListQuery("_SCAMobile_GetPaperWithFeedback", list, true);
    }

    /**
     * Shows a five-row action menu next to the anchor. FeedOptionAdapter decides which rows are
     * enabled. A click runs the action at that position: 0 hide or unhide, 1 copy, 2 reply, 3
     * modify, 4 delete. Hide and delete ask for confirmation first.
     */
    private void showOptionsMenu(View anchor, final String paperId) {
        final Context context = getActivity();
        ListPopupWindow optionsListPopupWindow = new ListPopupWindow(context);
        int width = (int) getActivity().getResources().getDimension(R.dimen.feed_item_options_width);
        optionsListPopupWindow.setWidth(width);
        float margin = context.getResources().getDimension(R.dimen.feed_option_icon_padding) * 2;
        // Shifts the popup left by its width minus twice the icon padding, so it opens leftward
        // from the anchor. Example: width 200 px and padding 10 px give an offset of -180.
        optionsListPopupWindow.setHorizontalOffset((int) -(width - margin));
        optionsListPopupWindow.setModal(true);
        // The flags passed are: the paper is a vote, the current user wrote it, and the paper is
        // hidden. They become the adapter's canModify, canHide and isHidden.
        optionsListPopupWindow.setAdapter(new FeedOptionAdapter(paper.getPaperType() == AppConstants.PAPER_TYPE_VOTE, paper.getCreatedBy().equals(currentUserId), paper.isHidden()));
        optionsListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MessageBox messageBox;
                switch (position) {
                    case 0:
                        // The hidden state is captured at tap time, so the dialog text, the query
                        // name and the success toast all match the state the user saw.
                        final boolean hidden = paper.isHidden();
                        messageBox = new MessageBox(context);
                        messageBox.setMessage(context.getResources().getString(hidden ? R.string.paper_unhide_warning : R.string.paper_hide_warning));
                        messageBox.setResultListener(new ResultListener() {
                            @Override
                            public void onResult(int result) {
                                if (result == 1) {
                                    ArrayList<String> list = new ArrayList<>();
                                    list.add(AppConstants.companySeq);
                                    list.add(AppConstants.empSeq);
                                    list.add(paper.getPaperId());
                                    MobileQuery.ResultCallback resultCallback = new MobileQuery.ResultCallback() {
                                        @Override
                                        public void deliverResult(DataSet result, String changedKey, String action) {
                                            // Success means a first table whose first row has a
                                            // PaperID. Only then is the local hidden flag flipped
                                            // and broadcast type 105 sent.
                                            if (result.tables.size() > 0
                                                    && result.tables.get(0).rows.get(0).getValueByName("PaperID") != null) {
                                                Toast.makeText(context, context.getResources().getString(hidden ? R.string.paper_unhide_success : R.string.paper_hide_success), Toast.LENGTH_SHORT).show();
                                                paper.setHidden(!paper.isHidden());
                                                sendPaperBroadcast(105);

                                            }
                                        }
                                    };
                                    MobileQuery mobileQuery = new MobileQuery(context, resultCallback, 0, null);
                                    mobileQuery.sendListQuery(hidden ? "_SCAMobile_UnHideUserPaper" : "_SCAMobile_HideUserPaper", list, true);
                                }
                            }
                        });
                        messageBox.setType("MsgBoxTypeConfirmCancel");
                        messageBox.setCancelable(false);
                        messageBox.show(context);
                        break;
                    case 1:
                        // Copy opens a create screen in copy mode with this paper: notices go to
                        // ReceiverPaperFragment, schedules to PaperCreateFragment, and any other
                        // type to VoteCreateFragment. Each replaces the addcreate content.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isCopyCreateMode", true);
                        bundle.putString("userName", currentUserId);
                        bundle.putSerializable("paper_bundle", paper);
                        if (paper.getPaperType() == AppConstants.PAPER_TYPE_NOTICE) {
                            Fragment fragment = new ReceiverPaperFragment();
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.animator.activity_slide_up, R.animator.exit_from_bottom,
                                    R.animator.exit_from_bottom, R.animator.enter_from_bottom);
                            fragmentTransaction.replace(R.id.addcreate, fragment);
                            fragmentTransaction.commit();
                            // commit only schedules the transaction, so arguments set right after
                            // it are in place before the fragment is created.
                            fragment.setArguments(bundle);
                        } else if (paper.getPaperType() == AppConstants.PAPER_TYPE_SCHEDULE) {
                            Fragment fragment = new PaperCreateFragment();
                            fragment.setArguments(bundle);
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.addcreate, fragment);
                            fragmentTransaction.setCustomAnimations(R.animator.activity_slide_up, R.animator.exit_from_bottom,
                                    R.animator.exit_from_bottom, R.animator.enter_from_bottom);
                            fragmentTransaction.commit();
                        } else {
                            Fragment fragment = new VoteCreateFragment();
                            fragment.setArguments(bundle);
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.addcreate, fragment);
                            fragmentTransaction.setCustomAnimations(R.animator.activity_slide_up, R.animator.exit_from_bottom,
                                    R.animator.exit_from_bottom, R.animator.enter_from_bottom);
                            fragmentTransaction.commit();
                        }
                        break;
                    case 2:
                        // Reply adds CreateNoticeFragment on top of this screen, with the paper's
                        // author as the preset receiver.
                        Fragment fragment1 = new CreateNoticeFragment();
                        Bundle bundle1 = new Bundle();
                        FeedbackItem receiverItem = new FeedbackItem();
                        receiverItem.setEmpSeq(paper.getCreatedBy());
                        receiverItem.setUserName(paper.getCreatedByName());
                        bundle1.putSerializable("receiver", receiverItem);
                        fragment1.setArguments(bundle1);
                        FragmentTransaction fragmentTransaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_from_right,
                                R.animator.enter_from_right, R.animator.enter_from_right);
                        fragmentTransaction.add(R.id.addcreate, fragment1);
                        fragmentTransaction.commit();
                        break;
                    case 3:
                        // Modify opens the editor without the copy flag: PaperCreateFragment for
                        // schedules, ReceiverPaperFragment for all other types (also given the
                        // user id).
                        Fragment fragment2;
                        Bundle bundle2;
                        if (paper.getPaperType() == AppConstants.PAPER_TYPE_SCHEDULE) {
                            fragment2 = new PaperCreateFragment();
                            bundle2 = new Bundle();
                        } else {
                            fragment2 = new ReceiverPaperFragment();
                            bundle2 = new Bundle();
                            bundle2.putString("userName", currentUserId);
                        }
                        bundle2.putSerializable("paper_bundle", paper);
                        fragment2.setArguments(bundle2);
                        FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.animator.activity_slide_up, R.animator.exit_from_bottom,
                                R.animator.exit_from_bottom, R.animator.enter_from_bottom);
                        transaction.replace(R.id.addcreate, fragment2);
                        transaction.commit();
                        break;
                    case 4:
                        // Delete, once confirmed, calls the delete procedure. Success is a first
                        // table with no ErrorMessage column; it sends broadcast type 102 and
                        // removes this fragment.
                        messageBox = new MessageBox(context);
                        messageBox.setMessage(context.getString(R.string.paper_delete_warning));
                        messageBox.setResultListener(new ResultListener() {
                            @Override
                            public void onResult(int result) {
                                if (result == 1) {
                                    ArrayList<String> list = new ArrayList<>();
                                    list.add(AppConstants.companySeq);
                                    list.add(AppConstants.empSeq);
                                    list.add(paperId);
                                    MobileQuery.ResultCallback resultCallback = new MobileQuery.ResultCallback() {
                                        @Override
                                        public void deliverResult(DataSet result, String changedKey, String action) {
                                            if (result.tables.size() > 0) {
                                                if (result.tables.get(0).columns.getColumnByName("ErrorMessage") == null) {
                                                    sendPaperBroadcast(102);
                                                    returnToList();
                                                }
                                            }
                                        }
                                    };
                                    MobileQuery mobileQuery = new MobileQuery(context, resultCallback, 0, null);
                                    mobileQuery.sendListQuery("_SCAMobile_DeletePaper", list, true);
                                }
                            }
                        });
                        messageBox.setType("MsgBoxTypeConfirmCancel");
                        messageBox.setCancelable(false);
                        messageBox.show(context);
                        break;
                }
                // The menu closes right after an action starts. Confirmation dialogs and requests
                // continue without it.
                optionsListPopupWindow.dismiss();
            }
        });
        optionsListPopupWindow.setAnchorView(anchor);
        optionsListPopupWindow.show();
    }

    /**
     * Sends a local "paper.broadcast" intent with the type code and the current paper.
     * broadcastManager is assigned at the end of onCreateView, so this must not run before that.
     */
    private void sendPaperBroadcast(int type) {
        Intent intent = new Intent("paper.broadcast");
        intent.putExtra(AppConstants.EXTRA_BROADCAST_TYPE, type);
        intent.putExtra(AppConstants.EXTRA_PAPER, paper);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Opens VoteListFragment in text-item mode for this paper, with the schedule flag and the
     * opinion setting. The instanceof check stops repeated taps from stacking a second copy when
     * one is already on top in addcreate.
     */
    private void showRemarkFragment(int paperType) {
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        bundle.putString("noticeId", paper.getPaperId());
        bundle.putBoolean(String.valueOf(AppConstants.PAPER_TYPE_SCHEDULE), true);
        bundle.putInt(AppConstants.voteTypeKey, AppConstants.ITEM_TYPE_TEXT);
        bundle.putBoolean("OpinionEnabled", paper.isOpinionEnabled());
        if (paperType == AppConstants.PAPER_TYPE_SCHEDULE)
            bundle.putBoolean("isPaperSchedule", true);
        else
            bundle.putBoolean("isPaperSchedule", false);
        if (!(getFragmentManager().findFragmentById(R.id.addcreate) instanceof VoteListFragment)) {
            fragment = new VoteListFragment();
            fragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.slide_from_bottom, R.animator.push_to_bottom, R.animator.slide_from_bottom,
                    R.animator.push_to_bottom);
            fragmentTransaction.add(R.id.addcreate, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Opens SeenListFragment for this paper. Callers pass mode 0 for the author and mode 2 for
     * others, and mode 2 also gets the sender. OpinionEnabled is set only when opinions are on and
     * the current user wrote the paper. The instanceof check stops duplicates from stacking.
     */
    private void showSeenList(int seenMode) {
        Fragment fragment = new SeenListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("paper_bundle", paper.getPaperId());
        bundle.putInt("seenMode", seenMode);
        bundle.putString("paper_title", paper.getContent());
        bundle.putBoolean("OpinionEnabled", paper.isOpinionEnabled() && paper.getCreatedBy().equals(AppConstants.empSeq));
        if (seenMode == 2) {
            bundle.putString("sender", paper.getCreatedBy());
        }
        fragment.setArguments(bundle);
        if (!(getActivity().getSupportFragmentManager().findFragmentById(R.id.addcreate) instanceof SeenListFragment)) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_from_bottom, R.animator.push_to_bottom, R.animator.slide_from_bottom,
                    R.animator.push_to_bottom);
            transaction.add(R.id.addcreate, fragment);
            transaction.commit();
        }
    }

    /**
     * Sends the server vote id mapped from the tapped option view. The click listener has already
     * toggled the view. On error the toggle is reversed; on success `paper` is replaced and the
     * tapped view becomes selectedView. Both callbacks clear requestPending.
     */
    private void votePaper(final int viewId) {
        requestPending = true;
        ArrayList<String> list = new ArrayList<>();
        list.add(AppConstants.companySeq);
        list.add(AppConstants.empSeq);
        list.add(paper.getPaperId());
        list.add(String.valueOf(optionIds.get(viewId)));
        MobileQuery.ResultCallback resultCallback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSet result, String changedKey, String action) {
                requestPending = false;
                if (result.tables.size() > 0) {
                    if (result.tables.get(0).columns.getColumnByName("ErrorMessage") == null) {
                        paper = PaperHelper.parsePaperFromRecord(result.tables.get(0).rows.get(0));
                        sendPaperBroadcast(106);
                        isDeadlinePassed();
                        // isAdded guards against a response that arrives after the fragment was
                        // removed, when getView would return null.
                        if (isAdded()) selectedView = getView().findViewById(viewId);
                    }
                }
            }
        };
        MobileQuery mobileQuery = new MobileQuery(getActivity(), resultCallback, 0, new SoapClient.ErrorListener() {
            @Override
            public void onError(boolean errorCode) {
                requestPending = false;
                if (isAdded())
                    getView().findViewById(viewId).setSelected(!getView().findViewById(viewId).isSelected());
            }
        });
        mobileQuery.sendListQuery("_SCAMobile_VotePapers", list, true);
    }

    /**
     * Saves the remark text, or deletes it when clear is true (the delete button empties the field
     * first). Empty text is refused unless clearing. The buttons disabled by the click listeners
     * are enabled again as soon as any response arrives.
     */
    private void saveRemark(final boolean clear) {
        if (!clear && remarkEditText.getText().length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.remark_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        WindowUtils.hideKeyboardFromFocus(getActivity());
        MobileQuery.ResultCallback resultCallback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSet result, String changedKey, String action) {
                saveRemarkButton.setEnabled(true);
                deleteRemarkButton.setEnabled(true);
                // A table named ErrorMessage, an ErrorMessage column or an empty first table
                // counts as a failure. It returns with the remark state unchanged.
                if (result.tables.get(0).name.equals("ErrorMessage")
                        || result.tables.get(0).columns.indexOf("ErrorMessage") != -1
                        || result.tables.get(0).rows.size() <= 0) return;
                remarkLocked = false;
                String remark = result.tables.get(0).rows.get(0).getValueByName("Remarks");
                paper = PaperHelper.parsePaperFromRecord(result.tables.get(0).rows.get(0));
                sendPaperBroadcast(106);
                // A second table may carry a VoteClosed flag. "1" shows a warning that names
                // either the vote or the deadline, depending on paper type.
                if (result.tables.size() > 1) {
                    String voteClosed = result.tables.get(1).rows.get(0).getValueByName("VoteClosed");
                    if (voteClosed.equals("1")) {
                        // show Vote Closed message
                        Toast.makeText(getActivity(), paper.getPaperType() == AppConstants.PAPER_TYPE_VOTE ? R.string.vote_closed_warning :
                                R.string.deadline_warning, Toast.LENGTH_SHORT).show();
                    }
                }
                // When the deadline has passed, isDeadlinePassed has already locked the remark
                // views, so the edit state below is skipped.
                if (isDeadlinePassed()) return;
                // A saved non-empty remark becomes read-only with both buttons hidden; the touch
                // listener reopens it for editing. After a delete, the save button reads "save"
                // and the delete button stays hidden, and runCustomSpCall may prefill the field
                // again.
                if (remark != null && remark.length() > 0) {
                    remarkEditText.setText(remark);
                    remarkEditText.setFocusable(false);
                    remarkEditText.setFocusableInTouchMode(false);
                    saveRemarkButton.setVisibility(View.GONE);
                    deleteRemarkButton.setVisibility(View.GONE);
                } else {
                    saveRemarkButton.setVisibility(View.VISIBLE);
                    saveRemarkButton.setText(clear ? getString(R.string.save) : getString(R.string.modify));
                    deleteRemarkButton.setVisibility(clear ? View.GONE : View.VISIBLE);
                    runCustomSpCall();
                }
            }
        };
        ArrayList<String> list = new ArrayList<>();
        list.add(AppConstants.companySeq);
        list.add(AppConstants.empSeq);
        list.add(paper.getPaperId());
        list.add(remarkEditText.getText().toString());
        // The fifth parameter sent with the remark is the fixed value "0".
        list.add("0");
        MobileQuery mobileQuery = new MobileQuery(getActivity(), resultCallback, 0, null);
        mobileQuery.sendListQuery("_SCAMobile_SavePaperRemarks", list, true);
    }

    /**
     * The deadline has passed when the server flags the vote closed, or when the closing time
     * (pattern yyyy/MM/dd HH:mm, parsed in the device's default zone) is earlier than now. An
     * unparseable time sets deadlineMillis to 0 and counts as open. A passed deadline also locks
     * the remark input.
     */
    private boolean isDeadlinePassed() {
        boolean deadline = paper.isVoteClosed();
        if (!deadline && paper.getVoteClosingTime() != null) {
            try {
                deadlineMillis = new SimpleDateFormat("yyyy/MM/dd HH:mm")
                        .parse(paper.getVoteClosingTime())
                        .getTime();
            } catch (ParseException e) {
                deadlineMillis = 0;
            }
            deadline = deadlineMillis != 0 && deadlineMillis < new Date().getTime();
        }
        if (deadline) {
            lockRemarkInput();
        }
        return deadline;
    }

    /**
     * Fetches the paper again and rebuilds the vote list from it: deadline, options, option order
     * and max count. The change is animated. If the response has no rows or carries an
     * ErrorMessage column, a failure toast is shown and the adapter is left untouched.
     */
    private void loadPaper() {
        MobileQuery.ResultCallback resultCallback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSet result, String changedKey, String action) {
                if (result.tables.get(0).rows.size() > 0
                        && result.tables.get(0).columns.getColumnByName("ErrorMessage") == null) {
                    Paper newObj = PaperHelper.parsePaperFromRecord(result.tables.get(0).rows.get(0));
                    voteAdapter.applyDeadline(newObj.getVoteClosingTime(), newObj.isVoteClosed());
                    voteAdapter.getOptions().clear();
                    voteAdapter.getOptions().putAll(newObj.getVoteItems());
                    // The option order is the iteration order of the parsed vote-item map.
                    voteAdapter.setOrderedIds(new ArrayList<>(newObj.getVoteItems().keySet()));
                    voteAdapter.recomputeMaxCount();
                    TransitionManager.beginDelayedTransition(voteRecyclerView);
                    voteAdapter.notifyDataSetChanged();
                    // `paper` is replaced only after the adapter is updated, and isDeadlinePassed
                    // runs on the new record before the broadcast.
                    paper = newObj;
                    isDeadlinePassed();
                    sendPaperBroadcast(106);
                } else
                    Toast.makeText(getActivity(), R.string.paper_data_fetech_failed, Toast.LENGTH_SHORT).show();
            }
        };
        MobileQuery mobileQuery = new MobileQuery(getActivity(), resultCallback, 0, null);
        ArrayList<String> list = new ArrayList<>();
        list.add(0, AppConstants.companySeq);
        list.add(1, AppConstants.empSeq);
        list.add(2, paper.getPaperId());
        mobileQuery.sendListQuery("_SCAMobile_GetPaper", list, true);
    }

    /**
     * Prefills an empty remark from a server procedure named in the paper's remark script.
     * Example: ExecuteCustomSPCall('proc','a~,_base.f','1') gives function proc, data "a~,<session
     * field f>~," and isFromFunction true. The query's first result cell becomes the remark.
     */
    private void runCustomSpCall() {
        // An existing remark is never overwritten, and scripts that do not start with
        // ExecuteCustomSPCall are ignored.
        if (paper.getRemarks() != null && !paper.getRemarks().isEmpty()) return;
        if (paper.getRemarkScript() == null || paper.getRemarkScript().isEmpty()) return;
        String call = paper.getRemarkScript();
        if (!call.startsWith("ExecuteCustomSPCall")) return;
        int start = call.indexOf("(");
        int last = call.indexOf(",", start + 1);
        String function = call.substring(start + 1, last);
        if (function.contains("'")) {
            function = function.substring(function.indexOf("'") + 1, function.lastIndexOf("'"));
        }
        // The flag is taken after the last comma and the parameters run from the first comma up to
        // that point. Commas inside the "~," separators stay part of the parameter text.
        start = call.lastIndexOf(",");
        String params = call.substring(call.indexOf(",") + 1, start);
        last = call.lastIndexOf(")");
        String isFunction = call.substring(start + 1, last);
        if (isFunction.contains("'")) {
            isFunction = isFunction.substring(isFunction.indexOf("'") + 1, isFunction.lastIndexOf("'"));
        }
        if (params.contains("'")) {
            params = params.substring(params.indexOf("'") + 1, params.lastIndexOf("'"));
        }
        // Each piece is resolved in one of three ways: quoted text is unquoted, `_base.` names a
        // session field, and anything else is passed as is. Every value is followed by "~,",
        // including the last.
        String[] splits = params.split("~,");
        PrefStore prefStore = new PrefStore(getActivity());
        // Reads the session JSON saved in PrefStore under BeginningInfo.
        String json = prefStore.getString("BeginningInfo", "not exist");
        Gson gson = new Gson();
        customSpResult = gson.fromJson(json, LoginSession.class);
        Class cls = customSpResult.getClass();
        StringBuilder stringBuilder = new StringBuilder();
        for (String split : splits) {
            String value = null;
            if (split.contains("'")) {
                value = split.substring(split.indexOf("'") + 1, split.lastIndexOf("'"));
            } else if (split.contains("_base.")) {
                // "_base.<field>" takes the value of that field of the stored session
                try {
                    // getDeclaredField finds only fields declared on LoginSession itself. If the
                    // lookup fails, value stays null and append writes the text "null".
                    value = String.valueOf(cls.getDeclaredField(split.substring(split.indexOf(".") + 1)).get(customSpResult));
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                value = split;
            }
            stringBuilder.append(value).append("~,");
        }
        final boolean isFromFunction = "1".equals(isFunction);
        final String sendData = stringBuilder.toString();
        final String finalFunction = function;

        MobileQuery.ResultCallback queryCallback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSet result, String changedKey, String action) {
                // A null or empty result leaves the field as it is. A non-empty first cell fills
                // the remark, sets remarkLocked and shows only the save button.
                if (result == null || result.tables.size() <= 0 || result.tables.get(0).rows.size() <= 0)
                    return;
                String remarkValue = result.tables.get(0).rows.get(0).getValueAt(0);
                if (remarkValue != null && remarkValue.length() > 0) {
                    remarkLocked = true;
                    remarkEditText.setText(remarkValue);
                    deleteRemarkButton.setVisibility(View.GONE);
                    saveRemarkButton.setVisibility(View.VISIBLE);
                }
            }
        };
        MobileQuery mobileQuery = new MobileQuery(getActivity(), queryCallback, 0, null);
        mobileQuery.sendQueryPlain(finalFunction, sendData, isFromFunction);
    }

    /**
     * Hides both remark buttons. An existing remark stays visible but disabled; with no remark,
     * the field is hidden.
     */
    private void lockRemarkInput() {
        deleteRemarkButton.setVisibility(View.GONE);
        saveRemarkButton.setVisibility(View.GONE);
        if (paper.getRemarks() != null && paper.getRemarks().length() > 0) {
            remarkEditText.setText(paper.getRemarks());
            remarkEditText.setEnabled(false);
        } else {
            remarkEditText.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the statusBarSub strip a white background and sets the transparent status bar on the
     * container before the view is torn down. isAdded guards the calls that need the activity.
     */
    @Override
    public void onDestroyView() {
        if (isAdded()) {
            getView().findViewById(R.id.statusBarSub).setBackgroundColor(Color.WHITE);
            WindowUtils.setTransparentStatusBar(getActivity(), getActivity().findViewById(R.id.addcreate));
        }
        super.onDestroyView();
    }

    /**
     * Builds the screen. It reads the Paper, picks a layout by type and fills the schedule,
     * attachment or vote part. Then it sets up the remark section, pin, reactions, date line,
     * avatar and options menu. broadcastManager is assigned last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        WindowUtils.setLightStatusBar(getActivity(), container);
        Bundle bundle = getArguments();
        final ViewGroup root;
        // The arguments must hold a serializable Paper under paper_bundle. The separate paperId
        // argument overrides the id inside it.
        paper = (Paper) bundle.getSerializable("paper_bundle");
        paper.setPaperId(bundle.getString("paperId"));
        lastUserFeedback = bundle.getInt("lastUserFeedback");
        currentUserId = AppConstants.empSeq;
        isPinned = paper.isPinned();
        if (paper.getPaperType() == AppConstants.PAPER_TYPE_NOTICE) {
            // Notices with attachments use the attachment layout; notices without use the text
            // layout.
            root = (ViewGroup) inflater.inflate(paper.getAttachments() != null ? R.layout.companity_detail_attachment_type : R.layout.companity_detail_text_type, container, false);
        } else if (paper.getPaperType() == AppConstants.PAPER_TYPE_SCHEDULE) {
            root = (ViewGroup) inflater.inflate(R.layout.schedule_detail, container, false);
            // For schedules, the first attachment item carries the event data (title, times,
            // all-day flag and location).
            final AttachmentItem item = (AttachmentItem) paper.getAttachments().get(0);
            TextView eventTimeToText = root.findViewById(R.id.event_time_to_txt);
            TextView eventFromTimeText = root.findViewById(R.id.event_time_from_txt);
            View eventTimeSelectedIcon = root.findViewById(R.id.event_time_icn);
            View alldayIcon = root.findViewById(R.id.btn_all_day);
            View optAttend = root.findViewById(R.id.opt_attend);
            View optNotAttend = root.findViewById(R.id.opt_not_attend);
            View optDelay = root.findViewById(R.id.opt_delay);
            View optEarly = root.findViewById(R.id.opt_early);
            TextView eventPlaceText = root.findViewById(R.id.event_place_txt);
            // The place text opens the map screen only when a location name exists; otherwise its
            // hint is cleared.
            if (item.getLocationName() != null && item.getLocationName().length() != 0) {
                eventPlaceText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), MapViewActivity.class);
                        StoreLocation storeLocation = new StoreLocation();
                        storeLocation.setLatitude(item.getLatitude());
                        storeLocation.setLongitude(item.getLongitude());
                        storeLocation.setAddress(item.getLocationName());
                        storeLocation.setName(item.getLocationName());
                        // A location whose orientation is 0 is given 15 before it is passed to the
                        // map screen.
                        if (storeLocation.getOrientation() == 0)
                            storeLocation.setOrientation(15);

                        intent.putExtra("IsSearchDragDisabled", true);
                        intent.putExtra("LocationInfo", storeLocation);
                        startActivity(intent);
                    }
                });
            } else {
                eventPlaceText.setHint("");
            }
            EditText eventTitleText = root.findViewById(R.id.event_title_txt);
            eventTitleText.setText(item.getEventTitle());
            eventTitleText.setEnabled(false);
            eventPlaceText.setText(item.getLocationName());
            // One Calendar is reused for the end time and then the begin time. A zero millis value
            // leaves that date and time as laid out. Times are shown as zero-padded 24-hour HH:mm,
            // so 9:05 becomes "09:05".
            Calendar calendar = Calendar.getInstance();
            if (item.getEventEndTime() != 0) {
                calendar.setTimeInMillis(item.getEventEndTime());
                ((TextView) root.findViewById(R.id.event_date_to_txt)).setText(DateFormat.getDateInstance(DateFormat.LONG)
                        .format(calendar.getTime()));
                ((TextView) root.findViewById(R.id.event_time_to_txt)).setText(String.format("%s:%s",
                        calendar.get(Calendar.HOUR_OF_DAY) > 9 ? String.valueOf(calendar.get(Calendar.HOUR_OF_DAY))
                                : "0" + calendar.get(Calendar.HOUR_OF_DAY)
                        , calendar.get(Calendar.MINUTE) > 9 ? String.valueOf(calendar.get(Calendar.MINUTE)) :
                                "0" + calendar.get(Calendar.MINUTE)
                ));
            }
            if (item.getEventBeginTime() != 0) {
                calendar.setTimeInMillis(item.getEventBeginTime());
                ((TextView) root.findViewById(R.id.event_date_from_txt)).setText(DateFormat.getDateInstance(DateFormat.LONG)
                        .format(calendar.getTime()));
                ((TextView) root.findViewById(R.id.event_time_from_txt)).setText(String.format("%s:%s",
                        calendar.get(Calendar.HOUR_OF_DAY) > 9 ? String.valueOf(calendar.get(Calendar.HOUR_OF_DAY))
                                : "0" + calendar.get(Calendar.HOUR_OF_DAY)
                        , calendar.get(Calendar.MINUTE) > 9 ? String.valueOf(calendar.get(Calendar.MINUTE)) :
                                "0" + calendar.get(Calendar.MINUTE)
                ));
            }
            root.findViewById(R.id.btn_all_day).setSelected(item.isAllDay());
            // All-day events hide both time texts and the time icon and show the all-day icon
            // instead.
            if (item.isAllDay()) {
                eventFromTimeText.setVisibility(View.GONE);
                eventTimeToText.setVisibility(View.GONE);
                eventTimeSelectedIcon.setVisibility(View.GONE);
                alldayIcon.setVisibility(View.VISIBLE);
            } else {
                eventTimeSelectedIcon.setVisibility(View.VISIBLE);
                eventTimeToText.setVisibility(View.VISIBLE);
                eventFromTimeText.setVisibility(View.VISIBLE);
                alldayIcon.setVisibility(View.GONE);
            }
            // optionIds exists only on this schedule path, which is the only place that wires
            // votePaper.
            optionIds = new HashMap<>();
            ImageView clearTitleIcon = root.findViewById(R.id.clear_title);
            clearTitleIcon.setImageResource(R.drawable.icon_calendar_down);
            // The title's clear icon becomes a calendar button. After the user confirms, it opens
            // an ACTION_INSERT intent on the calendar provider, prefilled with the event's title,
            // begin, end, all-day flag and location.
            clearTitleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageBox messageBox = new MessageBox(getActivity());
                    messageBox.setResultListener(new ResultListener() {
                        @Override
                        public void onResult(int result) {
                            if (result == 1) {
                                Intent intent = new Intent(Intent.ACTION_INSERT);
                                intent.setData(CalendarContract.Events.CONTENT_URI);
                                intent.putExtra(CalendarContract.Events.TITLE, item.getEventTitle());
                                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.getEventBeginTime());
                                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, item.getEventEndTime());
                                intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, item.isAllDay());
                                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, item.getLocationName());
                                startActivity(intent);
                            }
                        }
                    });
                    messageBox.setMessage(getString(R.string.create_event_promt));
                    messageBox.setType("MsgBoxTypeConfirmCancel");
                    messageBox.setCancelable(false);
                    messageBox.show(getActivity());
                }
            });
            // The attendance options are set up only when the schedule carries vote items.
            if (paper.getVoteItems() != null) {
                if (paper.getVoteClosingTime() != null) {
                    root.findViewById(R.id.vote_icon_deadline).setVisibility(View.VISIBLE);
                    TextView closingLine = root.findViewById(R.id.vote_closing_txt);
                    closingLine.setVisibility(View.VISIBLE);
                    closingLine.setText(paper.getVoteClosingTime());
                }
                // Vote titles "1" to "4" map to attend, not attend, delay and early. Each option
                // found is shown and mapped to its vote id, and a voted option is selected and
                // remembered. Any other title is ignored.
                for (VoteItem voteItem : paper.getVoteItems().values()) {
                    switch (voteItem.getVoteTitle()) {
                        case "1":
                            optionIds.put(R.id.opt_attend, voteItem.getVoteId());
                            optAttend.setVisibility(View.VISIBLE);
                            if (voteItem.isVoted()) {
                                selectedView = optAttend;
                                optAttend.setSelected(true);
                            }
                            break;
                        case "2":
                            optionIds.put(R.id.opt_not_attend, voteItem.getVoteId());
                            optNotAttend.setVisibility(View.VISIBLE);
                            if (voteItem.isVoted()) {
                                selectedView = optNotAttend;
                                optNotAttend.setSelected(true);
                            }
                            break;
                        case "3":
                            optionIds.put(R.id.opt_delay, voteItem.getVoteId());
                            optDelay.setVisibility(View.VISIBLE);
                            if (voteItem.isVoted()) {
                                selectedView = optDelay;
                                optDelay.setSelected(true);
                            }
                            break;
                        case "4":
                            optionIds.put(R.id.opt_early, voteItem.getVoteId());
                            optEarly.setVisibility(View.VISIBLE);
                            if (voteItem.isVoted()) {
                                optEarly.setSelected(true);
                                selectedView = optEarly;
                            }
                            break;
                    }
                }
                // When attend is missing, the first remaining option in order (not attend, delay,
                // early) loses its start margin, so the row starts flush. Only that one view is
                // adjusted.
                if (!optionIds.containsKey(R.id.opt_attend)) {
                    LinearLayout.LayoutParams layoutParams = null;
                    if (optionIds.containsKey(R.id.opt_not_attend)) {
                        layoutParams = (LinearLayout.LayoutParams) optNotAttend.getLayoutParams();
                        layoutParams.setMarginStart(0);
                    } else if (optionIds.containsKey(R.id.opt_delay)) {
                        layoutParams = (LinearLayout.LayoutParams) optDelay.getLayoutParams();
                        layoutParams.setMarginStart(0);
                    } else if (optionIds.containsKey(R.id.opt_early)) {
                        layoutParams = (LinearLayout.LayoutParams) optEarly.getLayoutParams();
                        layoutParams.setMarginStart(0);
                    }
                }
                // Rejects taps while a vote is pending. The local named deadline is true when
                // voting is allowed: no closing time, a time that fails to parse (date stays 0),
                // or a closing time still in the future. Example: a closing time one hour ahead
                // gives date > now, so the vote goes through. Otherwise an event_ended toast is
                // shown.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (requestPending) {
                            Toast.makeText(getActivity(), R.string.wait_text, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            boolean deadline = false;
                            if (paper.getVoteClosingTime() == null) {
                                deadline = true;
                            } else {
                                long date = 0;
                                try {
                                    date = new SimpleDateFormat("yyyy/MM/dd HH:mm")
                                            .parse(paper.getVoteClosingTime())
                                            .getTime();
                                } catch (ParseException e) {

                                }
                                if (date == 0 || date > new Date().getTime()) {
                                    deadline = true;
                                }
                            }
                            if (deadline) {
                                // Keeps one choice on screen: a different previous option is
                                // deselected, the tapped one toggles, so a second tap on it
                                // deselects it, and the vote is sent.
                                if (selectedView != null)
                                    if (selectedView != v) selectedView.setSelected(false);
                                v.setSelected(!v.isSelected());
                                votePaper(v.getId());
                            } else {
                                Toast.makeText(getActivity(), R.string.event_ended, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }
                };
                optAttend.setOnClickListener(listener);
                optNotAttend.setOnClickListener(listener);
                optDelay.setOnClickListener(listener);
                optEarly.setOnClickListener(listener);
            }
        } else {
            // Vote papers fetch a fresh record at once. The callback runs later, after the adapter
            // below exists.
            root = (ViewGroup) inflater.inflate(R.layout.companity_detail_vote_type, container, false);
            loadPaper();
        }
        final ViewGroup finalRoot = root;
        // Below API 23 the statusBarSub strip gets a semi-transparent tint instead of the layout's
        // color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            root.findViewById(R.id.statusBarSub)
                    .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ylw_lightgreen_color_transparency));
        }
        root.performClick();
        // Swipe-to-close on the gesture strip. Each MOVE adds the touch x, measured within the
        // strip, to the root's x, so the screen follows the finger. On UP, a root moved less than
        // three strip widths springs back to 0; further than that runs onBackPressed. Example: a
        // 20 px strip gives a 60 px threshold. Returning true consumes every event.
        root.findViewById(R.id.gestureView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float xCount = event.getX();
                if ((event.getActionMasked() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    if (finalRoot.getX() < v.getWidth() * 3) {
                        finalRoot.animate().translationX(0).start();
                    } else {
                        onBackPressed();
                    }
                } else if ((event.getActionMasked() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
                    finalRoot.setX(finalRoot.getX() + xCount);

                }
                return true;
            }
        });
        // The paper's author sees the remark list when the paper is a schedule with vote items,
        // and the seen list in mode 0 otherwise. Anyone else sees the seen list in mode 2.
        View.OnClickListener seenClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (paper.getCreatedBy().equals(AppConstants.empSeq)) {
                    if (paper.getPaperType() == AppConstants.PAPER_TYPE_SCHEDULE && paper.getVoteItems() != null) {
                        showRemarkFragment(paper.getPaperType());
                    } else {
                        showSeenList(0);
                    }
                } else {
                    showSeenList(2);
                }
            }
        };
        // The receiver label is "all" for official papers, an "and others" format around the
        // receiver name when there are more receivers, "me" when no receiver name is set, and the
        // receiver name otherwise.
        TextView toText = root.findViewById(R.id.toName);
        String userNameString = null;
        if (paper.isOfficial()) {
            userNameString = getString(R.string.all);
            toText.setText(userNameString);
        } else if (paper.hasOtherReceivers()) {
            String others = String.format(getString(R.string.and_others), paper.getReceiverName());
            toText.setText(others);
        } else if (paper.getReceiverName() == null || paper.getReceiverName().isEmpty()) {
            toText.setText(R.string.me);
        } else {
            toText.setText(paper.getReceiverName());
        }
        toText.setOnClickListener(seenClickListener);
        View officialIcon = root.findViewById(R.id.officialNotice);
        officialIcon.setVisibility(paper.isOfficial() ? View.VISIBLE : View.GONE);
        contentText = root.findViewById(R.id.textContent);
        TextView userNameText = root.findViewById(R.id.userName);
        ImageView senderDp = root.findViewById(R.id.userDP);
        reactionImage = root.findViewById(R.id.reactionImg);
        // size is the smaller screen dimension in pixels. It sets the attachment width, the vote
        // image width and the avatar load width.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().
                getDefaultDisplay().getMetrics(metrics);
        int size = Math.min(metrics.widthPixels, metrics.heightPixels);

        reactCountView = root.findViewById(R.id.reactTextCount);
        // The current user's stored reaction picks its drawable at value - 1; with no reaction the
        // layout's default icon stays.
        if (paper.getFeedbackValues() != null && paper.getFeedbackValues().containsKey(currentUserId))
            reactionImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), feedbackDrawables[paper.getFeedbackValues().get(currentUserId) - 1]));
        if (paper.getFeedbackCount() > 0) {
            reactCountView.setText(String.valueOf(paper.getFeedbackCount()));
            reactCountView.setVisibility(View.VISIBLE);
        } else {
            reactCountView.setVisibility(View.INVISIBLE);
        }
        // The author label compares UserValues.empSeq as text with the creator id and shows "me"
        // on a match.
        if (String.valueOf(UserValues.empSeq).equals(paper.getCreatedBy())) {
            userNameText.setText(R.string.me);
        } else {
            userNameText.setText(paper.getCreatedByName());
        }
        linkifyContent(paper);
        // Non-schedule papers with attachments get a horizontal paged list with snapping, a page
        // indicator and one ExoPlayer that does not start on its own. Schedule attachments hold
        // event data and are not listed.
        if (paper.getAttachments() != null && paper.getPaperType() != AppConstants.PAPER_TYPE_SCHEDULE) {
            RecyclerView attachmentRecyclerView = root.findViewById(R.id.attachmentContent);
            SimpleExoPlayer exoPlayer = new SimpleExoPlayer.Builder(attachmentRecyclerView.getContext()).build();
            exoPlayer.setPlayWhenReady(false);
            AttachmentAdapter adapter = new AttachmentAdapter(size, exoPlayer, attachmentCallback, 2, false);
            adapter.setItems(paper.getAttachments());
            attachmentRecyclerView.setLayoutManager(new LinearLayoutManager(attachmentRecyclerView.getContext(),
                    LinearLayoutManager.HORIZONTAL, false));
            attachmentRecyclerView.setAdapter(adapter);
            attachmentRecyclerView.addItemDecoration(new PageIndicatorDecoration(getActivity()));
            PagerSnapHelper helper = new PagerSnapHelper();
            helper.attachToRecyclerView(attachmentRecyclerView);
        } else if (paper.getPaperType() == AppConstants.PAPER_TYPE_VOTE) {
            TextView anonymousText = root.findViewById(R.id.anonymous_vote);
            // Visibility type 0 hides the label. Types 1, 2 and 3 show the anonymous,
            // hidden-status and hidden-result texts.
            anonymousText.setVisibility(paper.getVoteVisibilityType() == 0 ? View.GONE : View.VISIBLE);
            switch (paper.getVoteVisibilityType()) {
                case 1:
                    anonymousText.setText(R.string.anonymous_vote);
                    break;
                case 2:
                    anonymousText.setText(R.string.hide_vote_status);
                    break;
                case 3:
                    anonymousText.setText(R.string.hide_vote_result);
                    break;
            }
            voteRecyclerView = root.findViewById(R.id.vote_recycler_view);
            voteRecyclerView.setItemAnimator(new DefaultItemAnimator());
            // A zero change duration and disabled change animations keep item refreshes from
            // flickering while counts update.
            voteRecyclerView.getItemAnimator().setChangeDuration(0L);
            SimpleExoPlayer exoPlayer = new SimpleExoPlayer.Builder(root.getContext())
                    .build();
            exoPlayer.setPlayWhenReady(false);
            voteItemsCache.putAll(paper.getVoteItems());
            voteAdapter = new VoteAdapter(voteItemsCache, exoPlayer,
                    attachmentCallback);
            voteAdapter.setFixedMaxCount(paper.hasVoteLimit());
            voteAdapter.setVoteItemType(paper.getVoteItemType());
            voteAdapter.setOpinionAllowed(paper.isOpinionEnabled());
            voteAdapter.setCanVote(true);
            ((DefaultItemAnimator) voteRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            voteAdapter.setUserId(AppConstants.empSeq);
            voteAdapter.setImageWidth(size);
            voteAdapter.setWriterId(paper.getCreatedBy());
            if (paper.isMultipleSelection()) {
                root.findViewById(R.id.multiple_selection_vote).setVisibility(View.VISIBLE);
            } else {
                root.findViewById(R.id.multiple_selection_vote).setVisibility(View.GONE);
            }
            if (voteItems == null) {
                voteItems = new HashMap<>();
            }
            voteItems = paper.getVoteItems();
            // The option order follows the iteration order of the paper's vote-item map, the same
            // rule loadPaper uses.
            voteAdapter.setOrderedIds(new ArrayList<>(paper.getVoteItems().keySet()));
            voteAdapter.ignoreOptions(new HashMap<String, HashMap>());
            voteAdapter.updateOptions(paper.getVoteItems());
            voteAdapter.setNoticeId(paper.getPaperId());
            // Footer rows appear only while the vote is open, meaning not closed and with no
            // closing time or a future one. View type 1 lets the user add an option when
            // canAddItem allows it, and view type 3 lets the author close the vote. A parse
            // failure is thrown before anything is added, so no footer rows appear.
            ArrayList<VoteItem> footerList = new ArrayList<>();
            try {
                if (!paper.isVoteClosed() && (paper.getVoteClosingTime() == null || new SimpleDateFormat("yyyy/MM/dd HH:mm")
                        .parse(paper.getVoteClosingTime()).getTime() > new Date().getTime())) {
                    if (paper.canAddItem()) {
                        VoteItem addOption = new VoteItem();
                        addOption.setViewType(1);
                        footerList.add(addOption);
                    }
                    if (paper.getCreatedBy().equals(currentUserId)) {
                        VoteItem closeVote = new VoteItem();
                        closeVote.setViewType(3);
                        footerList.add(closeVote);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            voteAdapter.setItems(footerList);
            voteAdapter.applyDeadline(paper.getVoteClosingTime(), paper.isVoteClosed());
            // The deadline line uses the closed_date text if the adapter counts the vote as closed
            // after applyDeadline, and the deadline text otherwise. With no closing time, the line
            // and icon are hidden.
            if (paper.getVoteClosingTime() != null && paper.getVoteClosingTime().length() > 0) {
                root.findViewById(R.id.vote_icon_deadline).setVisibility(View.VISIBLE);
                root.findViewById(R.id.vote_closing_txt).setVisibility(View.VISIBLE);
                ((TextView) root.findViewById(R.id.vote_closing_txt))
                        .setText(getString(voteAdapter.isClosed() ? R.string.closed_date : R.string.deadline, paper.getVoteClosingTime()));
            } else {
                root.findViewById(R.id.vote_icon_deadline).setVisibility(View.GONE);
                root.findViewById(R.id.vote_closing_txt).setVisibility(View.GONE);
            }
            voteAdapter.setStatus(paper.getVoteVisibilityType());
            voteAdapter.setListener(new VoteAdapter.VoteListener() {
                @Override
                public void onVoteLoaded(Paper paper) {
                    PaperDetailFragment.this.paper = paper;
                    TransitionManager.beginDelayedTransition(voteRecyclerView);
                    sendPaperBroadcast(106);
                    isDeadlinePassed();
                }

                // Once confirmed, this calls the close-vote procedure. An error clears the
                // adapter's frozen flag. Success rebuilds the adapter from the returned paper, as
                // loadPaper does, and shows the closed_date line.
                @Override
                public void onCloseClick(View v) {
                    if (isAdded()) {
                        MessageBox messageBox = new MessageBox(getActivity());
                        messageBox.setResultListener(new ResultListener() {
                            @Override
                            public void onResult(int result) {
                                if (result == 1) {
                                    SoapClient.ErrorListener errorListener = new SoapClient.ErrorListener() {
                                        @Override
                                        public void onError(boolean errorCode) {
                                            voteAdapter.setFrozen(false);
                                        }
                                    };
                                    MobileQuery.ResultCallback resultCallback = new MobileQuery.ResultCallback() {
                                        @Override
                                        public void deliverResult(DataSet result, String changedKey, String action) {
                                            Paper newPaper = PaperHelper.parsePaperFromRecord(result.tables.get(0).rows.get(0));
                                            voteAdapter.applyDeadline(newPaper.getVoteClosingTime(), newPaper.isVoteClosed());
                                            voteAdapter.getOptions().clear();
                                            voteAdapter.getOptions().putAll(newPaper.getVoteItems());
                                            voteAdapter.setOrderedIds(new ArrayList<>(newPaper.getVoteItems().keySet()));
                                            voteAdapter.recomputeMaxCount();
                                            TransitionManager.beginDelayedTransition(voteRecyclerView);
                                            voteAdapter.notifyDataSetChanged();
                                            paper = newPaper;
                                            isDeadlinePassed();
                                            sendPaperBroadcast(106);
                                            finalRoot.findViewById(R.id.vote_icon_deadline).setVisibility(View.VISIBLE);
                                            finalRoot.findViewById(R.id.vote_closing_txt).setVisibility(View.VISIBLE);
                                            ((TextView) finalRoot.findViewById(R.id.vote_closing_txt))
                                                    .setText(getString(R.string.closed_date, paper.getVoteClosingTime()));
                                        }
                                    };
                                    MobileQuery query = new MobileQuery(getActivity(), resultCallback, 0, errorListener);
                                    ArrayList<String> list = new ArrayList<>();
                                    list.add(AppConstants.companySeq);
                                    list.add(AppConstants.empSeq);
                                    list.add(paper.getPaperId());
                                    query.sendListQuery("_SCAMobile_ClosePaperVote", list, true);
                                }
                            }
                        });
                        messageBox.setMessage(getString(R.string.vote_close_warning));
                        messageBox.setType("MsgBoxTypeConfirmCancel");
                        messageBox.setCancelable(false);
                        messageBox.show(getActivity());
                    }
                }

                // Opens VoteOptionAddFragment once, with the paper id, item type, limit flag and
                // current options. Its result replaces the adapter's options and the shared paper.
                @Override
                public void onAddOption() {
                    if (!(getActivity().getSupportFragmentManager().findFragmentById(R.id.addcreate) instanceof VoteOptionAddFragment)) {
                        VoteOptionAddFragment addFragment = new VoteOptionAddFragment();
                        addFragment.setResultListener(new VoteOptionAddFragment.ResultListener() {
                            @Override
                            public void onResult(Paper paper) {
                                voteAdapter.getOptions().clear();
                                voteAdapter.getOptions().putAll(paper.getVoteItems());
                                voteAdapter.setOrderedIds(new ArrayList<>(paper.getVoteItems().keySet()));
                                voteAdapter.recomputeMaxCount();
                                TransitionManager.beginDelayedTransition(voteRecyclerView);
                                voteAdapter.notifyDataSetChanged();
                                PaperDetailFragment.this.paper = paper;
                                sendPaperBroadcast(106);
                            }
                        });
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("paperId", paper.getPaperId());
                        bundle1.putInt("optionType", paper.getVoteItemType());
                        bundle1.putBoolean("hasVoteLimit", paper.hasVoteLimit());
                        bundle1.putSerializable("voteItems", new ArrayList<>(paper.getVoteItems().values()));
                        addFragment.setArguments(bundle1);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.animator.slide_from_bottom, R.animator.push_to_bottom,
                                R.animator.slide_from_bottom, R.animator.push_to_bottom);
                        ft.add(R.id.addcreate, addFragment);
                        ft.commit();
                    }
                }
            });
            LinearLayoutManager layoutManager = new LinearLayoutManager(PaperDetailFragment.this.getActivity());
            DividerItemDecoration dividerItemDecoration = new
                    DividerItemDecoration(voteRecyclerView.getContext(), LinearLayoutManager.VERTICAL);
            voteRecyclerView.addItemDecoration(dividerItemDecoration);
            voteRecyclerView.setLayoutManager(layoutManager);
            voteRecyclerView.setAdapter(voteAdapter);
        }
        // The remark section exists only for vote and schedule papers. With opinions off, all
        // three views are hidden and no listeners are attached.
        if (paper.getPaperType() == AppConstants.PAPER_TYPE_VOTE || paper.getPaperType() == AppConstants.PAPER_TYPE_SCHEDULE) {
            remarkEditText = root.findViewById(R.id.remark_et);
            saveRemarkButton = root.findViewById(R.id.save_remark_btn);
            deleteRemarkButton = root.findViewById(R.id.delete_remark_btn);
            if (!paper.isOpinionEnabled()) {
                remarkEditText.setVisibility(View.GONE);
                saveRemarkButton.setVisibility(View.GONE);
                deleteRemarkButton.setVisibility(View.GONE);
            } else if (!isDeadlinePassed()) {
                // Returns false so the EditText still gets the touch. If the deadline passed after
                // the screen opened, it warns and locks. Otherwise a read-only remark (save button
                // hidden) becomes editable with "modify" and save shown, plus delete unless the
                // text was prefilled by runCustomSpCall.
                remarkEditText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (paper.isVoteClosed() || (deadlineMillis != 0 && deadlineMillis < new Date().getTime())) {
                            Toast.makeText(getActivity(), paper.getPaperType() == AppConstants.PAPER_TYPE_VOTE ?
                                            R.string.vote_closed_warning : R.string.deadline_warning,
                                    Toast.LENGTH_SHORT).show();
                            lockRemarkInput();
                            remarkEditText.setFocusable(false);
                            remarkEditText.setFocusableInTouchMode(false);
                        } else {
                            if (saveRemarkButton.getVisibility() != View.VISIBLE) {
                                remarkEditText.setFocusable(true);
                                remarkEditText.setFocusableInTouchMode(true);
                                saveRemarkButton.setText(R.string.modify);
                                if (!remarkLocked)
                                    deleteRemarkButton.setVisibility(View.VISIBLE);
                                saveRemarkButton.setVisibility(View.VISIBLE);
                            }
                        }
                        return false;
                    }
                });
                // Each tap re-checks the deadline against the current time. The button disables
                // itself until saveRemark's response enables it again.
                saveRemarkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (paper.isVoteClosed() || (deadlineMillis != 0 && deadlineMillis < new Date().getTime())) {
                            Toast.makeText(getActivity(), paper.getPaperType() == AppConstants.PAPER_TYPE_VOTE ?
                                            R.string.vote_closed_warning : R.string.deadline_warning,
                                    Toast.LENGTH_SHORT).show();
                            lockRemarkInput();
                        } else {
                            v.setEnabled(false);
                            saveRemark(false);
                        }
                    }
                });
                // Delete empties the field before calling saveRemark(true), so the request sends
                // empty text.
                deleteRemarkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (paper.isVoteClosed() || (deadlineMillis != 0 && deadlineMillis < new Date().getTime())) {
                            Toast.makeText(getActivity(), paper.getPaperType() == AppConstants.PAPER_TYPE_VOTE ?
                                            R.string.vote_closed_warning : R.string.deadline_warning,
                                    Toast.LENGTH_SHORT).show();
                            lockRemarkInput();
                        } else {
                            remarkEditText.setText("");
                            v.setEnabled(false);
                            saveRemark(true);
                        }
                    }
                });
                // An existing remark starts read-only with both buttons hidden. Without one, only
                // delete is hidden and runCustomSpCall may prefill the field.
                if (paper.getRemarks() != null && paper.getRemarks().length() > 0) {
                    remarkEditText.setText(paper.getRemarks());
                    deleteRemarkButton.setVisibility(View.GONE);
                    saveRemarkButton.setVisibility(View.GONE);
                } else {
                    deleteRemarkButton.setVisibility(View.GONE);
                }
                runCustomSpCall();
            }
        }
        // The pin button is disabled while its request runs. The query name follows the current
        // pin state. Success replaces `paper`, updates the icon and broadcasts type 104; failure
        // only re-enables the button.
        final View pinButton = root.findViewById(R.id.pinBtn);
        pinButton.setBackgroundResource(isPinned ? R.drawable.companity_newsfeed_pin_on : R.drawable.companity_newsfeed_pin_off);
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinButton.setEnabled(false);
                MobileQuery.ResultCallback pinCallback = new MobileQuery.ResultCallback() {
                    @Override
                    public void deliverResult(DataSet result, String changedKey, String action) {
                        pinButton.setEnabled(true);
                        if (!DataSetHelper.isSuccessDataSet(result) || result.tables.get(0).rows.isEmpty())
                            return;
                        paper = PaperHelper.parsePaperFromRecord(result.tables.get(0).rows.get(0));
                        isDeadlinePassed();
                        pinButton.setBackgroundResource(paper.isPinned() ? R.drawable.companity_newsfeed_pin_on : R.drawable.companity_newsfeed_pin_off);
                        sendPaperBroadcast(104);
                        Toast.makeText(getActivity(), R.string.paper_pin_unpin_success, Toast.LENGTH_SHORT).show();
                    }
                };
                MobileQuery mobileQuery = new MobileQuery(v.getContext(), pinCallback, 0, null);
                ArrayList<String> list = new ArrayList<>();
                list.add(AppConstants.companySeq);
                list.add(AppConstants.empSeq);
                list.add(paper.getPaperId());
                mobileQuery.sendListQuery(paper.isPinned() ? "_SCAMobile_UnPinUserPaper" : "_SCAMobile_PinUserPaper", list, true);
            }
        });
        // Opens the reaction popup for this paper.
        reactionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeedbackPopup(v, paper.getPaperId());
            }
        });
        // Opens FeedbackDetailFragment once for this paper. The reaction image is disabled for
        // 1000 ms after the tap.
        reactCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reactionImage.setEnabled(false);
                reactCountView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reactionImage.setEnabled(true);
                    }
                }, 1000);
                if (!(getActivity().getSupportFragmentManager().findFragmentById(R.id.addcreate) instanceof FeedbackDetailFragment)) {
                    Fragment fragment2 = new FeedbackDetailFragment();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("paperId", paper.getPaperId());
                    bundle2.putBoolean("IsDetail", true);
                    fragment2.setArguments(bundle2);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_from_right,
                            R.animator.enter_from_right, R.animator.exit_from_right);
                    ft.add(R.id.addcreate, fragment2);
                    ft.commit();
                }
            }
        });
        // The date line shows the updated date alone when it equals the created date. Otherwise a
        // suffix is added by update type: "1" schedule modified, "2" deadline modified, anything
        // else modified.
        String date = null;
        if (paper.getUpdatedDate().equals(paper.getCreatedDate())) {
            date = paper.getUpdatedDate();
            ((TextView) root.findViewById(R.id.subText)).setText(date);
        } else {
            if ("1".equals(paper.getUpdateType())) {
                date = paper.getUpdatedDate();
                date = String.format("%s " + getString(R.string.schedule_modified), date);
                ((TextView) root.findViewById(R.id.subText)).setText(date);
            } else if ("2".equals(paper.getUpdateType())) {
                date = paper.getUpdatedDate();
                date = String.format("%s " + getString(R.string.deadline_modified), date);
                ((TextView) root.findViewById(R.id.subText)).setText(date);
            } else {
                date = paper.getUpdatedDate();
                date = String.format("%s " + getString(R.string.modified), date);
                ((TextView) root.findViewById(R.id.subText)).setText(date);
            }

        }
        // Loads the author's avatar center-cropped at width size. Integer.MIN_VALUE as the height
        // is Glide's original-size marker, and DATA disk caching keeps the fetched source.
        GlideRequestBuilder<Drawable> loader = ImageLoader.with(getActivity())
                .load(PaperHelper.buildImageUrl(paper.getCreatedBy()));
        loader.centerCrop();
        loader.override(size, Integer.MIN_VALUE);
        loader.placeholder(R.drawable.user);
        loader.diskCacheStrategy(DiskCacheStrategy.DATA);
        loader.into(senderDp);
        root.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The view clicked is optionBtn itself, and findViewById returns a view whose own id
        // matches, so the menu anchors to the button.
        View.OnClickListener optionsClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsMenu(v.findViewById(R.id.optionBtn), paper.getPaperId());
            }
        };
        root.findViewById(R.id.optionBtn).setOnClickListener(optionsClick);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Makes hashtags (AppConstants.HASHTAG_PATTERN) and web URLs (Patterns.WEB_URL) in the content
     * clickable and colored. A hashtag opens HashSearchFragment; a URL opens in a custom tab. The
     * spans are set on text built from paper.getContent(), so span offsets index that same string
     * when tapped.
     */
    public void linkifyContent(final Paper paper) {
        Matcher matcherHash = AppConstants.HASHTAG_PATTERN.matcher(paper.getContent());

        SpannableString spannableString = new SpannableString(paper.getContent());

        while (matcherHash.find()) {
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {

                    // Span bounds are read from the displayed text at tap time, then used to cut
                    // the matching substring out of the paper content.
                    Spanned s = (Spanned) contentText.getText();
                    int start = s.getSpanStart(this);
                    int end = s.getSpanEnd(this);

                    String hashTagString = paper.getContent().substring(start, end);
                    Fragment fragment = new HashSearchFragment();
                    Bundle bundle = new Bundle();

                    bundle.putString("searchterm", hashTagString);
                    bundle.putString("userId", currentUserId);
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.addcreate, fragment);
                    transaction.setCustomAnimations(R.animator.activity_slide_up, R.animator.exit_from_bottom,
                            R.animator.exit_from_bottom, R.animator.enter_from_bottom);
                    transaction.commit();

                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(getActivity().getResources().getColor(R.color.hashtag_color));
                    ds.setUnderlineText(false);
                }
            }, matcherHash.start(), matcherHash.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        // The URL pass runs on the same string as the hashtag pass, so text matched by both
        // carries both spans.
        Matcher matcherWeb = Patterns.WEB_URL.matcher(paper.getContent());
        while (matcherWeb.find()) {
            int start = matcherWeb.start();
            int end = matcherWeb.end();

            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {

                    Spanned s = (Spanned) contentText.getText();
                    int start = s.getSpanStart(this);
                    int end = s.getSpanEnd(this);

                    String url = paper.getContent().substring(start, end);

                    if (Patterns.WEB_URL.matcher(url).matches()) {
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            url = "http://" + url;
                        }
                        try {
                            // Any failure shows a toast. ActivityNotFoundException first opens a
                            // store listing for a browser in a new task and changes the message.
                            new CustomTabsIntent.Builder().build().launchUrl(widget.getContext(), Uri.parse(url));

                        } catch (Exception ex) {
                            String msg = "unable to open the link";
                            if (ex instanceof ActivityNotFoundException) {

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.chrome"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                widget.getContext().startActivity(intent);
                                msg = "Browser not found, please install chrome";

                            }
                            Toast.makeText(widget.getContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(getActivity().getResources().getColor(R.color.hashtag_color));
                    ds.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // LinkMovementMethod lets the ClickableSpans receive taps. Unlimited max lines shows the
        // whole body.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        contentText.setText(spannableString);
        contentText.setMaxLines(Integer.MAX_VALUE);
    }

    /**
     * Slides the view off to the right and removes the fragment. Returning true tells the host the
     * press was handled.
     */
    @Override
    public boolean onBackPressed() {
        View view = getView();
        if (view != null) {
            view.animate().translationX(view.getWidth()).start();
        }
        returnToList();
        return true;
    }

    /**
     * Unlocks the navigation drawer, removes this fragment with an enter_right animation and hides
     * the keyboard. It also runs after a successful delete.
     */
    void returnToList() {
        ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.enter_right, R.animator.none);
        transaction.remove(this);
        transaction.commit();
        WindowUtils.hideKeyboardFromFocus(getActivity());
    }

    /**
     * Menu model with five fixed rows, each holding a text and an icon resource id. Enablement
     * uses the three flags: canModify (the paper is a vote), canHide (the user wrote the paper)
     * and isHidden. Example: the author's visible vote enables hide, copy and delete, but not
     * reply or modify.
     */
    public class FeedOptionAdapter extends BaseAdapter {
        public FeedOptionAdapter(boolean canModify, boolean basePaperOwner, boolean hiddenPaper) {
            this.canModify = canModify;
            isHidden = hiddenPaper;
            canHide = basePaperOwner;
            options.add(new int[]{hiddenPaper ? R.string.feed_option_unhide : R.string.feed_option_hide,
                    R.drawable.icon_more_hide});
            options.add(new int[]{R.string.feed_option_copy, R.drawable.icon_more_copy});
            options.add(new int[]{R.string.feed_option_reply, R.drawable.icon_reply});
            options.add(new int[]{R.string.feed_paper_modify, R.drawable.icon_more_edit});
            options.add(new int[]{R.string.delete, R.drawable.icon_more_delete});
            this.canModify = canModify;
        }

        ArrayList<int[]> options = new ArrayList<>();

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Each row's id is its icon resource id.
            return options.get(position)[1];
        }

        private boolean isHidden, canHide, canModify;

        /**
         * Reuses convertView. Enablement follows the same rules as isEnabled, and disabled rows
         * show their text at 40% alpha. Only the first row has a top border, and the last row's
         * bottom border uses the window border color.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.companity_feed_option_item, null);
            }
            boolean enabled = false;
            switch (position) {
                case 0:
                    enabled = true;
                    break;
                case 1:
                    enabled = !isHidden;
                    break;
                case 2:
                    enabled = !isHidden && !canHide;
                    break;
                case 3:
                    enabled = !isHidden && canHide && !canModify;
                    break;
                case 4:
                    enabled = !isHidden && canHide;
                    break;
            }

            convertView.setEnabled(enabled);
            TextView optionTextView = ((TextView) convertView.findViewById(R.id.optionText));
            optionTextView.setAlpha(convertView.isEnabled() ? 1 : 0.4f);
            ((ImageView) convertView.findViewById(R.id.optionIcon)).setImageResource(options.get(position)[1]);
            optionTextView.setText(options.get(position)[0]);
            convertView.findViewById(R.id.borderTop).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.borderBottom).setBackgroundResource(position == options.size() - 1 ?
                    R.color.option_window_border : R.color.option_item_border);
            return convertView;
        }

        /**
         * The popup list uses this to decide which rows accept clicks, so it must match the rules
         * in getView. Positions outside 0 to 4 are disabled.
         */
        @Override
        public boolean isEnabled(int position) {
            switch (position) {
                case 0:
                    return true;
                case 1:
                    return !isHidden;
                case 2:
                    return !isHidden && !canHide;
                case 3:
                    return !isHidden && canHide && !canModify;
                case 4:
                    return !isHidden && canHide;
                default:
                    return false;
            }
        }
    }
}
