/*
 * Shows who reacted to one paper and how, as a slide-in screen with six filter tabs (all plus five
 * reaction kinds) above a list of user names and photos. onCreateView reads paperId and the
 * IsDetail and IsArchived flags from the arguments, locks the drawer and sends one query. The
 * query's callback stores two maps from the parsed Paper (user id to reaction code, and user id to
 * FeedbackItem) and calls refreshFeedbacks(0). A tab click goes through onClick to selectFilter,
 * which moves the highlight and rebuilds resultList, a list object shared with ResultAdapter. The
 * back key, the back button and a far enough swipe each remove the fragment.
 */
package kr.co.lanleto.companity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.login.MobileQuery;
import app.dataset.DataSetContainer.DataSet;
import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.model.FeedbackItem;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.org.WindowUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class FeedbackDetailFragment extends Fragment implements View.OnClickListener, BackPressHandler {
    /**
     * Text colour for the selected tab's count; selectFilter puts defaultColor back on the tab
     * that was left.
     */
    private static int accentColor = Color.RED;
    private static int defaultColor = Color.BLACK;

    private TextView allCountView;
    private TextView goodCountView;
    private TextView checkCountView;
    private TextView celebrateCountView;
    private TextView sadCountView;
    private TextView goCountView;

    private RecyclerView resultRecycler;
    private ResultAdapter resultAdapter;
    /**
     * Rows now shown. ResultAdapter holds this same list object, so every clear or insert here
     * needs a matching notify call on resultAdapter.
     */
    private ArrayList<FeedbackItem> resultList = new ArrayList<>();

    /**
     * User id to reaction code, counted in refreshFeedbacks as 1 good, 2 check, 3 celebrate, 4
     * sad, 5 go. Null until the query result arrives, and refreshFeedbacks fills nothing while it
     * is null.
     */
    private HashMap<String, Integer> userReactions;
    /**
     * User id to the FeedbackItem shown for that user; prependFeedback looks rows up here by the
     * keys of userReactions.
     */
    private HashMap<String, FeedbackItem> feedbacksById;

    /**
     * View id of the highlighted tab, starting at R.id.feedback_all; selectFilter uses it to find
     * which tab and count to reset.
     */
    private int selectedFilterId;
    private boolean isDetail;
    private boolean isArchived;
    private String paperId;

    /**
     * Inserts the feedback for id at the top and notifies a single insert, so rows end up in
     * reverse order of the calls. When the item's empSeq equals AppConstants.empSeq, its user name
     * is replaced with the R.string.me text, and the change is made on the stored FeedbackItem
     * itself.
     */
    private void prependFeedback(String id) {
        final FeedbackItem item = feedbacksById.get(id);
        if(item.getEmpSeq().equals(AppConstants.empSeq))
            item.setUserName(getString(R.string.me));
        resultList.add(0, item);
        resultAdapter.notifyItemInserted(0);
    }

    @Override
    public void onDestroyView() {
        // Undoes the drawer lock set in onCreateView and
        // resets the status bar, but only when the screen was not opened with IsDetail.
        if (!this.isDetail) {
            WindowUtils.setTransparentStatusBar(getActivity(), getActivity().findViewById(R.id.addcreate));
            ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Light status bar while this screen is open; onDestroyView sets the transparent one back
        // when IsDetail is false.
        WindowUtils.setLightStatusBar(getActivity(), container);

        View rootView;

        Bundle args = getArguments();
        // getArguments() must be non-null and carry paperId; both flags default to false when
        // absent.
        paperId = args.getString("paperId");
        isDetail = args.getBoolean("IsDetail", false);
        isArchived = args.getBoolean("IsArchived", false);

        // The query starts before the views below exist; its callback later fills resultList and
        // the count views created further down.
        loadFeedbacks();

        ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        rootView = inflater.inflate(R.layout.fragment_feedback_detail, container, false);
        final View root = rootView;
        if (Build.VERSION.SDK_INT < 23)
            rootView.findViewById(R.id.statusBarSub).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ylw_lightgreen_color_transparency));
        // Swipe-to-close handle. Each move shifts the whole root right by the touch x inside the
        // handle, and on release the root snaps back unless it has moved at least three handle
        // widths. With a 20 px wide handle, release at root x 45 animates back to 0, while x 60 or
        // more calls onBackPressed.
        rootView.findViewById(R.id.gestureView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                float dx = ev.getX();
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    default:
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        root.setX(root.getX() + dx);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (root.getX() < v.getWidth() * 3)
                            root.animate().translationX(0).start();
                        else {
                            FeedbackDetailFragment.this.onBackPressed();
                        }
                        break;
                    }
                }

                // Consuming every event keeps the MOVE and UP events of the gesture coming to this
                // listener.
                return true;
            }
        });

        allCountView = (TextView) rootView.findViewById(R.id.feedback_all_count);
        goodCountView = (TextView) rootView.findViewById(R.id.feedback_good_count);
        checkCountView = (TextView) rootView.findViewById(R.id.feedback_check_count);
        celebrateCountView = (TextView) rootView.findViewById(R.id.feedback_celebrate_count);
        sadCountView = (TextView) rootView.findViewById(R.id.feedback_sad_count);
        goCountView = (TextView) rootView.findViewById(R.id.feedback_go_count);

        rootView.findViewById(R.id.feedback_all).setOnClickListener(this);
        rootView.findViewById(R.id.feedback_good).setOnClickListener(this);
        rootView.findViewById(R.id.feedback_check).setOnClickListener(this);
        rootView.findViewById(R.id.feedback_celebrate).setOnClickListener(this);
        rootView.findViewById(R.id.feedback_sad).setOnClickListener(this);
        rootView.findViewById(R.id.feedback_go).setOnClickListener(this);

        rootView.findViewById(R.id.feedback_back_btn).setOnClickListener(this);

        resultRecycler = (RecyclerView) rootView.findViewById(R.id.feedback_item_recycler);
        resultRecycler.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter gets resultList itself, not a copy.
        resultAdapter = new ResultAdapter(resultList);
        resultRecycler.setAdapter(resultAdapter);

        // This start state matches filter 0, which the query callback fills through
        // refreshFeedbacks(0).
        rootView.findViewById(R.id.feedback_all).setSelected(true);
        selectedFilterId = R.id.feedback_all;
        allCountView.setTextColor(accentColor);

        return rootView;
    }

    /**
     * Highlights the tapped tab and its count, clears the old tab's selection and colour, then
     * rebuilds the list for idx. idx must follow onClick's mapping: 0 all, 1 good, 2 check, 3
     * celebrate, 4 sad, 5 go. Tapping the tab already selected keeps it highlighted and only
     * reloads the list.
     */
    void selectFilter(View selectedBtnView, int idx) {
        selectedBtnView.setSelected(true);
        // getView() must be non-null; the old tab is looked up in the current view tree and
        // skipped if it is not found there.
        if (selectedFilterId != selectedBtnView.getId() && getView().findViewById(selectedFilterId) != null)
            getView().findViewById(selectedFilterId).setSelected(false);

        TextView countView;
        switch(idx) {
            case 0:
                countView = allCountView;
                countView.setTextColor(accentColor);
                break;
            case 1:
                countView = goodCountView;
                countView.setTextColor(accentColor);
                break;
            case 2:
                countView = checkCountView;
                countView.setTextColor(accentColor);
                break;
            case 3:
                countView = celebrateCountView;
                countView.setTextColor(accentColor);
                break;
            case 4:
                countView = sadCountView;
                countView.setTextColor(accentColor);
                break;
            case 5:
                countView = goCountView;
                countView.setTextColor(accentColor);
                break;
        }

        // The old count is reset only when the tab changed; otherwise this would undo the accent
        // set just above.
        if(selectedBtnView.getId() != selectedFilterId) {
            switch(selectedFilterId) {
                case R.id.feedback_all:
                    countView = allCountView;
                    countView.setTextColor(defaultColor);
                    break;
                case R.id.feedback_good:
                    countView = goodCountView;
                    countView.setTextColor(defaultColor);
                    break;
                case R.id.feedback_check:
                    countView = checkCountView;
                    countView.setTextColor(defaultColor);
                    break;
                case R.id.feedback_celebrate:
                    countView = celebrateCountView;
                    countView.setTextColor(defaultColor);
                    break;
                case R.id.feedback_sad:
                    countView = sadCountView;
                    countView.setTextColor(defaultColor);
                    break;
                case R.id.feedback_go:
                    countView = goCountView;
                    countView.setTextColor(defaultColor);
                    break;
            }
        }

        selectedFilterId = selectedBtnView.getId();

        refreshFeedbacks(idx);
    }

    /**
     * Clears the list, walks every user in userReactions once, counts codes 1 to 5 and prepends
     * users whose code equals filter (everyone for filter 0), then writes the six counts. The all
     * count is the map size, so a code outside 1 to 5 adds to it and shows under filter 0 but in
     * no other tab. For example {a=1, b=3, c=1} gives all 3, good 2, celebrate 1, and filter 1
     * lists a and c. Row order is HashMap key order reversed, which has no defined order.
     */
    void refreshFeedbacks(int filter) {
        resultList.clear();
        // Notifying right after the clear keeps the adapter from binding old positions while rows
        // are added back one at a time.
        resultAdapter.notifyDataSetChanged();

        if (userReactions != null) {
            int goodCount = 0;
            int checkCount = 0;
            int celebrateCount = 0;
            int sadCount = 0;
            int goCount = 0;
            int totalReactionCount;

            Set<String> reactionSet = userReactions.keySet();
            totalReactionCount = userReactions.size();

            for (String id : reactionSet) {
                int reaction = new BigDecimal(userReactions.get(id)).intValueExact();

                switch(reaction) {
                    case 1:
                        goodCount++;
                        break;
                    case 2:
                        checkCount++;
                        break;
                    case 3:
                        celebrateCount++;
                        break;
                    case 4:
                        sadCount++;
                        break;
                    case 5:
                        goCount++;
                        break;
                }

                // filter 0 shows every reaction
                if (filter == 0 || filter == reaction) {
                    prependFeedback(id);
                }
            }

            allCountView.setText(String.valueOf(totalReactionCount));
            goodCountView.setText(String.valueOf(goodCount));
            checkCountView.setText(String.valueOf(checkCount));
            celebrateCountView.setText(String.valueOf(celebrateCount));
            sadCountView.setText(String.valueOf(sadCount));
            goCountView.setText(String.valueOf(goCount));
        }
    }

    /**
     * Slides the root off to the right and removes this fragment in one transaction, returning
     * true to mark the back press as handled. The swipe handle also lands here.
     */
    @Override
    public boolean onBackPressed() {
        View root = getView();
        root.animate().translationX(root.getWidth()).start();

        FragmentTransaction _transaction = getFragmentManager().beginTransaction();
        _transaction.setCustomAnimations(R.animator.enter_from_right, R.animator.none, R.animator.enter_from_right, R.animator.none);
        _transaction.remove(this);
        _transaction.commit();

        return true;
    }

    /**
     * The back button removes this fragment with slide animations and pops the back stack; the
     * tabs map to filter codes 0 to 5 for selectFilter, and other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        int reaction;
        switch(v.getId()) {
            case R.id.feedback_back_btn:
                FragmentTransaction _transaction = getFragmentManager().beginTransaction();
                _transaction.setCustomAnimations(R.animator.slide_from_bottom, R.animator.push_to_bottom, R.animator.slide_from_bottom, R.animator.push_to_bottom);
                _transaction.remove(this);
                _transaction.commit();
                getFragmentManager().popBackStack();
                return;

            case R.id.feedback_all:
                reaction = 0;
                break;
            case R.id.feedback_good:
                reaction = 1;
                break;
            case R.id.feedback_check:
                reaction = 2;
                break;
            case R.id.feedback_celebrate:
                reaction = 3;
                break;
            case R.id.feedback_sad:
                reaction = 4;
                break;
            case R.id.feedback_go:
                reaction = 5;
                break;

            default:
                return;
        }

        selectFilter(v, reaction);
    }

    /**
     * Asks the server for the paper with its feedback, with parameters in the fixed order company
     * seq, employee seq, paper id; nothing is sent when the fragment is not added. A result with
     * at least one row and no error column is parsed from its first row, both maps are replaced
     * and the list is rebuilt for the All tab. Any other result shows a generic error toast.
     */
    void loadFeedbacks() {
        if (isAdded()) {
            ArrayList<String> map = new ArrayList<>();
            map.add(AppConstants.companySeq);
            map.add(AppConstants.empSeq);
            map.add(paperId);

            MobileQuery.ResultCallback cb = new MobileQuery.ResultCallback() {
                @Override
                public void deliverResult(DataSet result, String changedKey, String action) {
                    // The result may arrive after the fragment is detached, where getString and
                    // the views could not be used.
                    if (!isAdded())
                        return;
                    // The server marks an error with a column named by R.string.error_msg_column,
                    // so only a row set without it is parsed.
                    if (result.tables.get(0).rows.size() > 0 && result.tables.get(0).columns.getColumnByName(FeedbackDetailFragment.this.getString(R.string.error_msg_column)) == null) {
                        Paper paper = PaperHelper.parsePaperFromRecord(result.tables.get(0).rows.get(0));
                        userReactions = paper.getFeedbackValues();
                        feedbacksById = paper.getFeedbacks();
                        refreshFeedbacks(0);
                    } else {
                        Toast.makeText(FeedbackDetailFragment.this.getActivity(), R.string.error_generic, Toast.LENGTH_SHORT).show();
                    }
                }
            };

            MobileQuery query = new MobileQuery(getActivity(), cb, 0, null);
            // Archived papers use a separate procedure that takes the same three parameters.
            query.sendListQuery(isArchived ? "_SCAMobile_GetArchivedPaperFeedbacks" : "_SCAMobile_GetPaperWithFeedback", map, true);
        }
    }

    public class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> {
        private ArrayList<FeedbackItem> items;
        private int iconSize = 150;

        ResultAdapter(ArrayList<FeedbackItem> items) {
            this.items = items;
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.feedback_result_info_item, parent, false);

            return new ResultViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ResultViewHolder holder, int position) {
            // An item with no image URL gets one built from its empSeq and stored on the item, so
            // later binds reuse it.
            String picUrl = items.get(position).getImageUrl();
            if(picUrl == null) {
                items.get(position).setImageUrl(PaperHelper.buildImageUrl(items.get(position).getEmpSeq()));
                picUrl = items.get(position).getImageUrl();
            }

            // Only a non-empty URL is loaded, with R.drawable.user as fallback, a center crop and
            // a decode size of iconSize square.
            if (picUrl != null && !picUrl.isEmpty()) {
                GlideRequestBuilder<Drawable> t = ImageLoader
                        .with(holder.userImageView.getContext())
                        .load(picUrl);
                t.fallback(R.drawable.user);
                t.optionalCenterCrop();
                t.centerCrop();
                t.override(iconSize, iconSize);
                t.into(holder.userImageView);
            } else {
                // An empty URL shows the default user drawable without a request.
                holder.userImageView.setImageResource(R.drawable.user);
            }

            holder.usernameView.setText(items.get(position).getUserName());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Holds the name and photo views of one row, looked up once when the row is created.
     */
    public class ResultViewHolder extends RecyclerView.ViewHolder {
        TextView usernameView;
        ImageView userImageView;

        public ResultViewHolder(View itemView) {
            super(itemView);

            usernameView = (TextView) itemView.findViewById(R.id.feedback_username);
            userImageView = (ImageView) itemView.findViewById(R.id.feedback_userdp);
        }
    }
}
