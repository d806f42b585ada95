/*
 * Shows a paged list of board posts that can be filtered by board through a spinner or by search
 * text, and loads further pages as the user scrolls. Each load goes through loadBoards, which
 * marks loading, shows the adapter's loading row and sends a query for currentPage with
 * queryThreshold items. Its callback appends the rows, advances currentPage and sets lastPage when
 * a short page arrives. Changing the board or starting a search resets the page counter, the list
 * and lastPage before loading again. Paging state and the loaded posts are saved in
 * onSaveInstanceState and read back in onCreateView.
 */
package kr.co.lanleto.companity.board;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.login.MobileQuery;
import app.dataset.DataSetContainer;
import service.SoapClient;
import app.session.UserValues;
import kr.co.lanleto.companity.BackPressHandler;
import kr.co.lanleto.companity.NewsFeedFragment;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.common.AppUtils;

public class BoardListFragment extends Fragment implements BackPressHandler {
    /**
     * True from the moment a page request is sent until its result or error arrives; the scroll
     * listener reads it so the same page is not requested twice.
     */
    private boolean loading = false;
    /**
     * Set once a page returns fewer rows than queryThreshold; it stays set until a new board or
     * search resets it.
     */
    private boolean lastPage = false;
    /**
     * Incremented for each page request; a response whose number no longer matches is dropped.
     */
    private int requestGeneration = 0;

    /**
     * One-based number of the next page to request; it advances only after a successful result.
     */
    private int currentPage = 1;
    /**
     * Page size sent with each query, and also the row count below which a page counts as the
     * last.
     */
    private int queryThreshold = 20;
    /**
     * System UI flags captured before this screen changes the status bar; onDestroyView puts them
     * back.
     */
    private int savedUiVisibility;

    /**
     * Spinner entries, shared by reference with spinnerAdapter. An entry with a null value is the
     * search placeholder, which is only ever inserted at index 0.
     */
    private ArrayList<BoardOption> boardOptions = new ArrayList<BoardOption>();
    /**
     * Shared by reference with adapter, so appends and clears made here must be followed by the
     * matching adapter notification.
     */
    private ArrayList<BoardItem> boardItems = new ArrayList<>();

    private Spinner boardSpinner;
    private EditText searchField;

    /**
     * Text sent with each query; it is empty or null when browsing a board.
     */
    private String searchText;
    /**
     * Board value sent with each query; it is set to "0" for the first spinner entry and for
     * searches.
     */
    private String selectedBoardSeq;

    private BoardAdapter adapter;
    private BoardSpinnerAdapter spinnerAdapter;

    private View rootView;

    private NewsFeedFragment.FabMenuListener menuListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        AppUtils.applyTextSize(getActivity());

        rootView = inflater.inflate(R.layout.board_item_list, container, false);

        rootView.findViewById(R.id.board_menu_icon).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (menuListener != null)
                {
                    menuListener.onMenuClick();
                }
            }
        });

        searchField = (EditText) rootView.findViewById(R.id.et_header);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean consumed = false;

                // A search from the keyboard makes sure the placeholder is the spinner's first
                // entry and selects it. It then resets paging and the list and queries page 1 with
                // the typed text.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    // The placeholder is inserted only while index 0 still holds a real board, so
                    // repeated searches add one placeholder, not one per search.
                    if (boardOptions.get(0).getValue() != null)
                    {
                        BoardOption option = new BoardOption(null, null, "Search", "-1");
                        boardOptions.add(0, option);
                        spinnerAdapter.notifyDataSetChanged();;
                    }

                    // Any onItemSelected call this selection causes reaches the placeholder's null
                    // value and is ignored there, so no second load starts.
                    spinnerAdapter.setSelectedPosition(0);
                    boardSpinner.setSelection(0);

                    currentPage = 1;
                    lastPage = false;
                    boardItems.clear();
                    adapter.notifyDataSetChanged();
                    searchField.clearFocus();
                    searchText = v.getText().toString();
                    selectedBoardSeq = "0";
                    loadBoards(selectedBoardSeq);
                    hideKeyboard();
                    consumed = true;
                }

                return consumed;
            }
        });

        // On a fresh start, the "All" entry goes in front of whatever options setBoardOptions
        // supplied.
        if (savedInstanceState == null)
        {
            boardOptions.add(0, new BoardOption("0", "0", "All", "5"));
        }
        else
        {
            loading = savedInstanceState.getBoolean("isLoading");
            lastPage = savedInstanceState.getBoolean("isLastPage");
            queryThreshold = savedInstanceState.getInt("queryThreshold");
            currentPage = savedInstanceState.getInt("currentPage");
            searchText = savedInstanceState.getString("searchText");
            selectedBoardSeq = savedInstanceState.getString("selectedBoardSeqValue");

            // boardItems is replaced with the saved list before the adapter is built below, so the
            // adapter receives the restored list.
            boardItems = (ArrayList<BoardItem>) savedInstanceState.getSerializable("boardItemListDataArray");

            ImageView imageView = (ImageView)rootView.findViewById(R.id.iv_board_none);
            TextView textView = (TextView) rootView.findViewById(R.id.tv_board_none);

            // The empty notice shows only when nothing is loaded and no request is pending, so it
            // does not appear ahead of a reissued load.
            if (boardItems.size() == 0 && !loading)
            {
                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
            }
        }

        adapter = new BoardAdapter(boardItems);
        // A request that was in flight when state was saved is sent again from here for the
        // restored page.
        if (loading)
        {
            loadBoards(selectedBoardSeq);
        }

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        if (rootView.findViewById(R.id.list) instanceof RecyclerView) {
            Context context = rootView.findViewById(R.id.list).getContext();
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);
            // Gives the listener the fragment's own flags and loads the next page for the current
            // board when it asks for more.
            recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
                @Override
                public boolean isLastPage() {
                    return lastPage;
                }

                @Override
                public boolean isLoading() {
                    return loading;
                }

                @Override
                protected void loadMoreItems() {
                    loadBoards(selectedBoardSeq);
                }
            });
        }

        boardSpinner = (Spinner) rootView.findViewById(R.id.board_spinner);
        spinnerAdapter = new BoardSpinnerAdapter(getContext(), R.layout.board_spinner_item, boardOptions);
        spinnerAdapter.setDropDownViewResource(R.layout.board_spinner_dropdown_item);
        boardSpinner.setAdapter(spinnerAdapter);

        // Tapping the wrapper hides the keyboard first, then opens the spinner's drop-down.
        rootView.findViewById(R.id.spinner_wrapper).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                boardSpinner.performClick();
            }
        });

        boardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // A null value is the search placeholder, and selecting it does nothing.
                if (boardOptions.get(position).getValue() != null)
                {
                    // If a real board is picked while the placeholder sits at index 0, the
                    // placeholder is removed and every entry moves up one. The same board is then
                    // reselected at position - 1, and the load happens in that second callback.
                    // Example: picking position 3 removes index 0 and reselects position 2, which
                    // is the same board.
                    if (boardOptions.get(0).getValue() == null)
                    {
                        boardOptions.remove(0);
                        spinnerAdapter.notifyDataSetChanged();
                        boardSpinner.setSelection(position - 1);

                        return;
                    }

                    selectedBoardSeq = position == 0 ? "0" : boardOptions.get(position).getValue();

                    spinnerAdapter.setSelectedPosition(position);

                    rootView.findViewById(R.id.tv_board_none).setVisibility(View.GONE);
                    rootView.findViewById(R.id.iv_board_none).setVisibility(View.GONE);
                    searchField.setText("");

                    // Resets the list, search text and paging, so the new board's first page
                    // starts from an empty list.
                    boardItems.clear();
                    adapter.notifyDataSetChanged();

                    searchText = "";
                    currentPage = 1;
                    lastPage = false;
                    loadBoards(selectedBoardSeq);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return rootView;
    }

    /**
     * Drops focus from the search field and hides the soft keyboard tied to the field's window.
     */
    private void hideKeyboard()
    {
        searchField.clearFocus();
        InputMethodManager imm =
                (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    /**
     * Sends one page query for boardSeq using the current searchText, queryThreshold and
     * currentPage. Both callbacks compare the generation captured here and ignore a request that a
     * later call has superseded. Example: with request 3 pending, switching board sends request 4
     * and raises requestGeneration to 4, so request 3's result returns early.
     */
    private void loadBoards(String boardSeq) {
        loading = true;
        final int generation = ++requestGeneration;
        adapter.showLoading();
        MobileQuery.ResultCallback queryCallback = new MobileQuery.ResultCallback()
        {
            @Override
            public void deliverResult(DataSetContainer.DataSet dataSet, String changedKey, String action)
            {
                if (generation != requestGeneration)
                {
                    return;
                }
                // Column indexes are looked up by name in the table named "Query", so the order of
                // result columns does not matter. Each row is passed in the argument order of the
                // BoardItem constructor.
                DataSetContainer.DataTable tb = dataSet.tables.getTableByName("Query");

                int intBoardSeq = tb.indexOfColumn("BoardSeq");
                int intBoardName = tb.indexOfColumn("BoardName");
                int intCategoryName = tb.indexOfColumn("CategoryName");
                int intSeq = tb.indexOfColumn("Seq");
                int intTitle = tb.indexOfColumn("Title");
                int intBody = tb.indexOfColumn("Body");
                int intBegDateTime = tb.indexOfColumn("BegDateTime");
                int intUserSeq = tb.indexOfColumn("UserSeq");
                int intFileSeq = tb.indexOfColumn("FileSeq");
                int intLastUserSeq = tb.indexOfColumn("LastUserSeq");
                int intLastDateTime = tb.indexOfColumn("LastDateTime");
                int intIsNotice = tb.indexOfColumn("IsNotice");
                int intUserId = tb.indexOfColumn("UserId");
                int intUserName = tb.indexOfColumn("UserName");
                int intDeptSeq = tb.indexOfColumn("DeptSeq");

                // Size before this page, used as the insertion start and to count the rows this
                // page added.
                int preSize = boardItems.size();

                for (DataSetContainer.DataRow row : tb.rows)
                {
                    boardItems.add(new BoardItem(
                        row.values[intBoardSeq],
                        row.values[intBoardName],
                        row.values[intSeq],
                        row.values[intCategoryName],
                        row.values[intTitle],
                        row.values[intBody],
                        row.values[intBegDateTime],
                        row.values[intUserSeq],
                        row.values[intFileSeq],
                        row.values[intLastUserSeq],
                        row.values[intLastDateTime],
                        row.values[intIsNotice],
                        row.values[intUserId],
                        row.values[intUserName],
                        row.values[intDeptSeq]));
                }

                adapter.hideLoading();
                loading = false;
                // Example: with 20 posts shown and a 13-row page, preSize is 20, currentSize is
                // 13, and positions 20 to 32 are reported as inserted.
                int currentSize = boardItems.size() - preSize;
                adapter.notifyItemRangeInserted(preSize, currentSize);

                ImageView imageView = (ImageView)rootView.findViewById(R.id.iv_board_none);
                TextView textView = (TextView) rootView.findViewById(R.id.tv_board_none);
                // The empty notice depends on the whole list, not just this page.
                int viewMode = boardItems.size() == 0 ? View.VISIBLE : View.GONE;
                textView.setVisibility(viewMode);
                imageView.setVisibility(viewMode);

                // A page shorter than queryThreshold is taken as the last; with the default of 20,
                // a 13-row page sets lastPage.
                if(currentSize < queryThreshold) {
                    lastPage = true;
                }
                // Advances only on success, so after an error the next scroll asks for the same
                // page again.
                currentPage++;
            }
        };

        SoapClient.ErrorListener errorts = new SoapClient.ErrorListener()
        {
            @Override
            public void onError(boolean isTimeOut)
            {
                if (generation != requestGeneration)
                {
                    return;
                }
                // On error or timeout, the loading row is removed and the flag cleared;
                // currentPage and lastPage stay as they were, so scrolling can retry.
                loading = false;
                adapter.hideLoading();
            }
        };

        final MobileQuery mobileQuery = new MobileQuery(getActivity(), queryCallback, 0, errorts);
        // Company, site and user numbers come from the session values in UserValues; page size and
        // page number are sent as strings.
        mobileQuery.queryBoardItemList(Integer.toString(UserValues.companySeq),
                Integer.toString(UserValues.siteSeq),
                Integer.toString(UserValues.userSeq),
                boardSeq, //선택된 카테고리
                searchText,
                String.valueOf(queryThreshold), //한 번의 페이지에 가져올 아이템 개수 설정.
                String.valueOf(currentPage)); //중요 : 불러올 페이지 번호를 넘겨준다. (해당 페이지 접속 시 자동 증가)
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flags are saved before being replaced so onDestroyView can restore them.
        savedUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        // The light status bar flag needs API 23; setting it replaces all other system UI flags
        // with that one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getActivity().getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach the spinner. Call it
     * before onCreateView, which builds the spinner adapter from boardOptions.
     */
    public void setBoardOptions(ArrayList<BoardOption> options) {
        this.boardOptions = new ArrayList<>(options);
    }

    public void setMenuListener(NewsFeedFragment.FabMenuListener listener)
    {
        this.menuListener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // These keys must match the ones read back in onCreateView; the whole post list is stored
        // as one Serializable.
        bundle.putBoolean("isLoading", loading);
        bundle.putBoolean("isLastPage", lastPage);
        bundle.putInt("queryThreshold", queryThreshold);
        bundle.putInt("currentPage", currentPage);
        bundle.putString("searchText", searchText);
        bundle.putString("selectedBoardSeqValue", selectedBoardSeq);
        bundle.putSerializable("boardItemListDataArray", boardItems);

        super.onSaveInstanceState(bundle);
    }

    @Override
    public boolean onBackPressed()
    {
        return false;
    }
}
