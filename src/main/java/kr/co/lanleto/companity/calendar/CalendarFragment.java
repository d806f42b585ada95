/*
 * Shows a month calendar as a ViewPager of day grids that opens on page 500 of 1000, so each page
 * shows the month offset by position minus 500 from the month read from the arguments. The arrow
 * buttons move the pager one page, and each page change recomputes the month label from that same
 * offset. Each page is a seven-column RecyclerView whose DayAdapter is set up for its month, and
 * grids the pager discards are kept on a stack for reuse. A tapped day comes back through
 * onDaySelected, which sends the time to the parent fragment's TimeSelectListener and moves the
 * highlighted cell between the grids tagged next to the current page.
 */
package kr.co.lanleto.companity.calendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.Vote.TimeSelectListener;
import kr.co.lanleto.companity.Vote.CalendarDay;

public class CalendarFragment extends Fragment implements View.OnClickListener {
    /**
     * Optional; notified after every day selection once set through setSelectionListener.
     */
    private SelectionListener selectionListener;
    /**
     * Taken from the parent fragment during attach and given each selected time in milliseconds.
     */
    TimeSelectListener dateListener;
    private ViewPager pager;
    private Button prevButton;
    private Button nextButton;
    private TextView monthLabel;
    /**
     * Year and zero-based month of page 500; set only in onCreateView, and every page adds its
     * offset to these values.
     */
    private int displayedYear;
    private int displayedMonth;
    /**
     * An instance used only to call the static format method in the page listener.
     */
    private DateFormat dateFormat = new DateFormat();
    /**
     * Read from the arguments and passed to every page's DayAdapter.
     */
    private boolean deadlineMode;
    /**
     * Grids removed by destroyItem; instantiateItem pops one of these before it builds a new
     * RecyclerView.
     */
    private Stack<View> recycledViews = new Stack<>();

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The parent fragment must implement TimeSelectListener, or attaching throws.
            dateListener = (TimeSelectListener) getParentFragment();
        }catch (ClassCastException e) {
            throw new ClassCastException("try again");
        }
    }

    /**
     * Does the same cast as the Activity overload. With no parent fragment, dateListener stays
     * null, because casting null does not throw.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            dateListener = (TimeSelectListener) getParentFragment();
        }catch (ClassCastException e) {
            throw new ClassCastException("try again");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.simple_calendar_view, container, false);
        Bundle bundle = getArguments();
        // getArguments must not be null. A missing key reads as 0, which means no preset date.
        Long defaultValue = bundle.getLong("defalultValue");
        deadlineMode = bundle.getBoolean("isCalendarDeadline", false);

        final Date date = new Date(defaultValue);
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // The day is set to 1 first, so with no preset the calendar holds the first of the current
        // month; with a preset, setTime replaces the whole date.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if(defaultValue != 0) calendar.setTime(date);

        // 설정
        displayedMonth = calendar.get(Calendar.MONTH);
        displayedYear = calendar.get(Calendar.YEAR);


        prevButton = v.findViewById(R.id.prevMonth);
        prevButton.setOnClickListener(this);
        monthLabel = v.findViewById(R.id.currentMonth);
        // For example "March 2024"-style text: the full month name and a four-digit year.
        monthLabel.setText(DateFormat.format("MMMM yyyy", calendar.getTime()));
        nextButton = v.findViewById(R.id.nextMonth);
        nextButton.setOnClickListener(this);

        int w = (int)getResources().getDimension(R.dimen.calendar_next_month_width);
        int h = (int)getResources().getDimension(R.dimen.calendar_next_month_height);

        Drawable leftArrow = ContextCompat.getDrawable(getActivity(),R.drawable.icon_arrow_left_gray);
        Drawable rightArrow = ContextCompat.getDrawable(getActivity(),R.drawable.icon_arrow_right_gray);
        // setCompoundDrawables draws using each drawable's bounds, so the bounds must be set first
        // or the arrows get no size.
        leftArrow.setBounds(0,0,w,h);
        rightArrow.setBounds(0,0,w,h);
        prevButton.setCompoundDrawables(leftArrow,null,null,null);
        nextButton.setCompoundDrawables(null,null,rightArrow,null);

        pager = v.findViewById(R.id.calendar_viewpager); // 왼쪽, 오른쪽 달력 폐이지 지정
        CalendarFragment.CalendarPagerAdapter adapter = new CalendarFragment.CalendarPagerAdapter(getActivity());
        pager.setAdapter(adapter); // 폐이지 어댑터
        // Page 500 is the start month, so the user can go back 500 months (page 0) and forward 499
        // (page 999).
        pager.setCurrentItem(500);
        // getSerializable returns null when the key is missing; instantiateItem then skips passing
        // the list.
        adapter.setUnselectableDates((ArrayList<CalendarDay>)bundle.getSerializable("unselectabledates"));
        if(defaultValue != 0) {
            // Uses the zero-based Calendar month, the same as displayedMonth.
            adapter.setSelectedDay(new CalendarDay(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)));

        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // One Calendar is reused for every page change; set() resets year, month and day each
            // time.
            Calendar cal = Calendar.getInstance(Locale.getDefault());

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                cal.set(displayedYear, displayedMonth, 1);
                // Example: displayedMonth 2 (March) on page 501 gives April, and on page 498 gives
                // January.
                cal.add(Calendar.MONTH, (i - 500));
                monthLabel.setText(dateFormat.format("MMMM yyyy", cal.getTime() ));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // viewPager scroll time
        LinearInterpolator sInterpolator = new LinearInterpolator();
        // Replaces ViewPager's private scroller through reflection so that page changes animate
        // over a fixed time. If the field cannot be found or set, the pager keeps its default
        // scroller.
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedDurationScroller scroller = new FixedDurationScroller(getActivity(), sInterpolator);
            mScroller.set(pager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface SelectionListener {
        void onSelectionChanged();
    }

    @Override
    public void onClick(View v) {
        if(v == prevButton)
            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
        if(v == nextButton)
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);

    }

    /**
     * Builds one day grid per page. It also receives day taps, because it passes itself into each
     * DayAdapter's setup.
     */
    class CalendarPagerAdapter extends PagerAdapter implements DaySelectionListener {
        private Context context;
        private ArrayList<CalendarDay> unselectableDates;
        private CalendarDay selectedDay;

        CalendarPagerAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getCount() {
            return 1000;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the grid view itself, as returned by instantiateItem.
            return view==object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RecyclerView gridView;
            DayAdapter adapter;
            if(recycledViews.isEmpty()){
                gridView = new RecyclerView(context);
                gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // Seven columns, one for each day of the week.
                gridView.setLayoutManager(new GridLayoutManager(context, 7, RecyclerView.VERTICAL, false));
                gridView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                adapter = new DayAdapter();
                gridView.setAdapter(adapter);
            } else {
                gridView = (RecyclerView) recycledViews.pop();
                // A reused grid keeps the DayAdapter attached when it was first created.
                adapter = (DayAdapter) gridView.getAdapter();
            }
            Calendar cal = Calendar.getInstance();
            // Same offset arithmetic as the month label: position 499 is the month before
            // displayedMonth.
            cal.set(displayedYear, displayedMonth, 1);
            cal.add(Calendar.MONTH, (position - 500));


            if (selectedDay != null) {
                // These setters are called on the class, so the selected day is not stored on this
                // page's adapter instance.
                DayAdapter.setYear(selectedDay.getYear());
                DayAdapter.setMonth(selectedDay.getMonth());
                DayAdapter.setDay(selectedDay.getDay());
            }
            if (unselectableDates != null) {
                adapter.setUnselectableDates(unselectableDates);
            }
            adapter.setDeadlineMode(deadlineMode);
            // The month is passed one-based, so Calendar.MONTH 0 becomes 1.
            adapter.setup(getActivity(), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR), this);

            container.addView(gridView);
            // The position tag lets onDaySelected find the neighbouring grids with
            // findViewWithTag.
            gridView.setTag(position);
            return gridView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            // Kept for the next instantiateItem instead of being thrown away.
            recycledViews.push(view);
        }

        @Override
        public void onDaySelected( int delta, int day, int cellIndex, long millis) {
            Calendar cal = Calendar.getInstance();
            // Cuts off the sub-second part: 12345 ms becomes 12000.
            millis -= millis % 1000;
            cal.setTimeInMillis(millis);
            int currentPage = pager.getCurrentItem();
            dateListener.onTimeSelected(millis);

            // The grids for the pages one after and one before the current page; both must already
            // be built for these lookups to find them.
            RecyclerView cPagerView = pager.findViewWithTag(currentPage + 1);
            DayAdapter cPagerAdapter = (DayAdapter) cPagerView.getAdapter();

            RecyclerView pPagerView = pager.findViewWithTag(currentPage - 1);
            DayAdapter pPagerAdapter = (DayAdapter) pPagerView.getAdapter();

            // Any cell that was highlighted before, in either grid, goes back to the selector
            // background before the new cell is coloured.
            if (cPagerAdapter.getSelectedIndex() != -1) {
                cPagerView.getChildAt(cPagerAdapter.getSelectedIndex()).setBackgroundResource(R.drawable.calendar_button_selector);
            }
            if (pPagerAdapter.getSelectedIndex() != -1) {
                pPagerView.getChildAt(pPagerAdapter.getSelectedIndex()).setBackgroundResource(R.drawable.calendar_button_selector);
            }

            // delta -1 means a day of the previous month was tapped. The pager moves back, and the
            // cell is found from the day and that grid's first-day offset: day 15 with offset 3
            // gives cell 17.
            if (delta == -1) {
                pager.setCurrentItem(currentPage - 1, true);
                cellIndex = day + pPagerAdapter.getFirstDayOffset() - 1;
                pPagerAdapter.setSelectedIndex(cellIndex);
                View child = pPagerView.getChildAt(cellIndex);
                child.setBackgroundColor(Color.BLUE);
            } else if (delta == 1) {
                pager.setCurrentItem(currentPage + 1, true);
                cellIndex = day + cPagerAdapter.getFirstDayOffset() - 1;
                cPagerAdapter.setSelectedIndex(cellIndex);
                View child = cPagerView.getChildAt(cellIndex);
                child.setBackgroundColor(Color.BLUE);
            } else if (cellIndex < 0) {
                cellIndex = pPagerAdapter.getDayCount() + cellIndex;
                pPagerAdapter.setSelectedIndex(cellIndex);
                View child = pPagerView.getChildAt(pPagerAdapter.getSelectedIndex());
                child.setBackgroundColor(Color.BLUE);
            } else if (cellIndex > 0) {
                // A positive index is one past the cell of the next page: 1 gives cell 0.
                cPagerAdapter.setSelectedIndex(cellIndex - 1);
                View child = cPagerView.getChildAt(cellIndex - 1);
                child.setBackgroundColor(Color.BLUE);
            }

            if (selectionListener != null)
                selectionListener.onSelectionChanged();
        }

        void setUnselectableDates(ArrayList<CalendarDay> dates){
            unselectableDates = dates;
        }

        void setSelectedDay(CalendarDay day){
            selectedDay = day;
        }
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }
}
