/*
 * Drives the vote editor that the feed's vote button opens, under Robolectric, and checks what the
 * editor hands on. The Editor rule provides the stub ERP server, the main activity, the editor's
 * root view and the list of recorded broadcasts, and setUp copies them into fields. fillIn and
 * deadline fill the form with typed text and clicks. Each click is followed by idle, so the main
 * looper runs its queued work before the next step looks for a view. The first test follows a
 * saved vote into the feed and its detail. The second checks the two refusals in their order, and
 * the third checks the picker's back path.
 */
package kr.co.lanleto.companity.Vote;

import static app.login.MobileQueryTest.waitFor;
import static kr.co.lanleto.companity.EditorTestSupport.confirm;
import static kr.co.lanleto.companity.EditorTestSupport.idle;
import static kr.co.lanleto.companity.EditorTestSupport.message;
import static kr.co.lanleto.companity.EditorTestSupport.pickDay;
import static kr.co.lanleto.companity.EditorTestSupport.pickTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import kr.co.lanleto.companity.EditorTestSupport;
import kr.co.lanleto.companity.MainActivity;
import kr.co.lanleto.companity.MediaPickerActivity;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.Search.SearchActivity;
import kr.co.lanleto.companity.body.Album;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.model.VoteItem;
import kr.co.lanleto.companity.q0.AppConstants;
import stub.erp.ErpServer;

/** A vote written from the feed's write button, then seen in the feed and its detail. */
@RunWith(RobolectricTestRunner.class)
public class VoteCreateFragmentTest {
    @Rule
    public final EditorTestSupport.Editor editor = new EditorTestSupport.Editor(R.id.voteFab);
    private ErpServer server;
    private MainActivity activity;
    private View root;
    /**
     * These are the intents sent once a vote is saved. The first test waits until this list is
     * non-empty, then reads the Paper from its first entry.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        server = editor.server;
        activity = editor.main;
        root = editor.root;
        broadcasts = editor.broadcasts;
    }

    /**
     * A click can queue work such as adding an option row or showing a dialog. Idling afterwards
     * lets that work run, so a findViewById that follows can see its result.
     */
    private void tap(View view) {
        view.performClick();
        idle();
    }

    /** Title, official, limit on, three text options with a limit each. */
    private CompanityOptionView[] fillIn(String limit) {
        ((EditText) root.findViewById(R.id.vote_title_text)).setText("#회식 메뉴를 골라 주세요");
        tap(root.findViewById(R.id.official_switch));
        tap(root.findViewById(R.id.btn_limit));
        // The loop below casts the container's first three children to option views, so these two
        // taps must leave at least three rows.
        tap(root.findViewById(R.id.voting_add_option_btn));
        tap(root.findViewById(R.id.voting_add_option_btn));
        LinearLayout container = root.findViewById(R.id.voting_option_container);
        String[] texts = { "한식", "중식", "양식" };
        CompanityOptionView[] options = new CompanityOptionView[3];
        for (int i = 0; i < 3; i++) {
            options[i] = (CompanityOptionView) container.getChildAt(i);
            options[i].getOptionTxt().setText(texts[i]);
            // Every option gets the same limit text. Callers overwrite single limits afterwards,
            // as the zero-limit test does to get 3/0/4.
            options[i].getLimitTxt().setText(limit);
        }
        return options;
    }

    /**
     * Opens the deadline section, then the date picker and the time picker in that order.
     * deadline(1, 9, 18) picks the 9th of next month at 18:00, with minute 0.
     */
    private void deadline(int monthsAhead, int day, int hour) {
        tap(root.findViewById(R.id.set_deadline_container));
        tap(root.findViewById(R.id.deadline_date_txt));
        pickDay(root, monthsAhead, day);
        tap(root.findViewById(R.id.deadline_time_txt));
        pickTime(hour, 0);
    }

    @Test
    public void voteWithThreeOptionsAnImageALimitAndADeadlineIsCreatedAndShown() throws Exception {
        // Every option gets a limit of 10, which each saved vote item is checked against further
        // down.
        CompanityOptionView[] options = fillIn("10");
        // An image on the second option: focus it, then the keyboard bar's image button and the picker's result.
        options[1].getOptionTxt().requestFocus();
        idle();
        // The image button sits in the shared attachment bar, so the focus request above is what
        // ties the image to the second option.
        tap(root.findViewById(R.id.attach_option_container).findViewById(R.id.opt_img_attach));
        ShadowActivity shadow = shadowOf(activity);
        // The call returns the pending request and takes it off the queue, so the next call to it
        // gets the link screen's request.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaPickerActivity.class.getName(), pick.getComponent().getClassName());
        // The file only needs to exist so that the path in the result points at something.
        File photo = new File(activity.getCacheDir(), "menu.jpg");
        Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
        // Hands the result to the editor as the picker would, with the file's path in the
        // "PhotoPath" extra.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("PhotoPath", photo.getAbsolutePath()));
        idle();
        assertEquals(View.VISIBLE, options[1].getImgAttachmentIndicator().getVisibility());
        // A link on the third option: the keyboard bar's link button and the link screen's answer.
        options[2].getOptionTxt().requestFocus();
        idle();
        tap(root.findViewById(R.id.attach_option_container).findViewById(R.id.opt_weburl_attach));
        pick = shadow.getNextStartedActivityForResult().intent;
        // The link screen is built from the exact intent the editor started. Its OK result intent
        // is then delivered back as the editor's result.
        SearchActivity link = Robolectric.buildActivity(SearchActivity.class, pick).setup().get();
        ((EditText) link.findViewById(R.id.search_url_txt)).setText("https://lanleto.example/menu");
        link.findViewById(R.id.toolbar_ok).performClick();
        shadow.receiveResult(pick, Activity.RESULT_OK, shadowOf(link).getResultIntent());
        idle();
        deadline(1, 9, 18);

        // OK first raises the paper_edit_warning message. The save only follows confirm, so the
        // test waits for the broadcast after confirming.
        tap(root.findViewById(R.id.toolbar_ok));
        assertEquals(activity.getString(R.string.paper_edit_warning), message());
        confirm();
        waitFor(() -> !broadcasts.isEmpty());

        assertEquals(activity.getString(R.string.vote_success), ShadowToast.getTextOfLatestToast());
        Paper paper = (Paper) broadcasts.get(0).getSerializableExtra(AppConstants.EXTRA_PAPER);
        assertEquals(AppConstants.PAPER_TYPE_VOTE, paper.getPaperType());
        assertTrue(paper.hasVoteLimit());
        assertTrue(paper.getVoteClosingTime() != null);
        assertEquals(3, paper.getVoteItems().size());
        StringBuilder attached = new StringBuilder();
        // Only items with exactly one attachment add "title=type " to the string. With the image
        // on the second option and the link on the third, this yields "중식=image 양식=link ", in the
        // map's value order.
        for (VoteItem item : paper.getVoteItems().values()) {
            assertEquals(Integer.valueOf(10), item.getVoteLimit());
            if (item.getAttachments() != null && item.getAttachments().size() == 1)
                attached.append(item.getVoteTitle()).append('=').append(item.getAttachments().get(0).getType()).append(' ');
        }
        assertEquals("중식=image 양식=link ", attached.toString());

        assertEquals("#회식 메뉴를 골라 주세요", EditorTestSupport.topOfFeed(activity));
        // Opens the detail of the feed's first paper, then waits until its vote list has at least
        // the three options as items.
        RecyclerView shown = EditorTestSupport.openTopOfFeed(activity).findViewById(R.id.vote_recycler_view);
        waitFor(() -> shown.getAdapter() != null && shown.getAdapter().getItemCount() >= 3);
        idle();
        StringBuilder rows = new StringBuilder();
        // Children without a vote_option_txt add nothing, so only option rows show up in the
        // string.
        for (int i = 0; i < shown.getChildCount(); i++) {
            TextView text = shown.getChildAt(i).findViewById(R.id.vote_option_txt);
            rows.append(text == null ? "" : text.getText() + ",");
        }
        // The list is as high as vote_main_max_height: the rows that fit are laid out.
        assertTrue(rows.toString(), rows.toString().startsWith("한식,중식,"));
    }

    @Test
    public void zeroLimitThenPastDeadlineAreRefused() {
        // Taken before the attempts, so the final comparison shows that neither refused OK stored
        // a paper.
        int papers = server.store.papers.size();
        // A zero limit after a valid one: 3/0/4.
        CompanityOptionView[] options = fillIn("0");
        options[0].getLimitTxt().setText("3");
        options[2].getLimitTxt().setText("4");
        // The deadline is today's day of month at hour 0, which the second OK refuses as past.
        deadline(0, Calendar.getInstance().get(Calendar.DAY_OF_MONTH), 0);

        tap(root.findViewById(R.id.toolbar_ok));
        // With both a zero limit and a past date, the limit warning comes first. Setting the
        // second limit to 10 leaves the date as the only cause, so the past-date warning shows
        // next.
        assertEquals(activity.getString(R.string.valid_limit_warning), message());

        options[1].getLimitTxt().setText("10");
        tap(root.findViewById(R.id.toolbar_ok));
        assertEquals(activity.getString(R.string.past_date_warning), message());
        assertEquals(papers, server.store.papers.size());
    }

    @Test
    public void videoAlbumLeftWithBackBeforeAPickReturnsNoVideo() throws Exception {
        CompanityOptionView[] options = fillIn("10");
        options[0].getOptionTxt().requestFocus();
        idle();
        // The video button in the attachment bar acts for the first option, which holds focus.
        tap(root.findViewById(R.id.attach_option_container).findViewById(R.id.opt_vdo_attach));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker's album list opens an album as PhotoPickerAdapter does: nothing picked yet.
        File clip = new File(activity.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[] { 0, 0, 0, 24 });
        Album album = new Album();
        album.setBucketId("1");
        album.setName("Camera");
        album.setPaths(new ArrayList<>(Arrays.asList(clip.getAbsolutePath())));
        // Reuses the editor's picker intent and adds the album and an empty "PhotoPath" list. This
        // opens the picker straight on the album's contents with nothing selected.
        Intent open = new Intent(pick).putExtra("AlbumDetails", album).putExtra("PhotoPath", new ArrayList<String>());
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, open).setup().get();
        // Back before any pick finishes the picker with RESULT_CANCELED. It still leaves a result
        // intent, which carries no "VideoPath".
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertEquals(null, shadowOf(picker).getResultIntent().getStringExtra("VideoPath"));
    }
}
