package kr.co.lanleto.companity.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.Vote.CalendarDay;

/**
 * The day cells of one month page, whole weeks from Sunday. The leading cells belong to the
 * previous month and the trailing ones to the next. Dates are CalendarDay triples (year, zero-based
 * month, day), as CalendarFragment builds them.
 */
public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {
    // The preselected date, shared by all pages. The month is zero-based.
    private static int year;
    private static int month;
    private static int day;

    private Context context;
    private DaySelectionListener listener;
    private ArrayList<CalendarDay> unselectableDates;
    private boolean deadlineMode;
    private int shownYear;
    // One-based, as setup receives it.
    private int shownMonth;
    private int firstDayOffset;
    private int daysInMonth;
    private int dayCount;
    private int selectedIndex = -1;

    class DayViewHolder extends RecyclerView.ViewHolder {
        TextView dayText;

        DayViewHolder(View itemView) {
            super(itemView);
            dayText = (TextView) itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDayClick(getAdapterPosition());
                }
            });
        }
    }

    public static void setYear(int year) {
        DayAdapter.year = year;
    }

    public static void setMonth(int month) {
        DayAdapter.month = month;
    }

    public static void setDay(int day) {
        DayAdapter.day = day;
    }

    public void setUnselectableDates(ArrayList<CalendarDay> unselectableDates) {
        this.unselectableDates = unselectableDates;
    }

    /**
     * In deadline mode the days before today cannot be picked.
     */
    public void setDeadlineMode(boolean deadlineMode) {
        this.deadlineMode = deadlineMode;
    }

    /**
     * Fills the page for a one-based month and marks the preselected date if the page shows it.
     */
    public void setup(Context context, int month, int year, DaySelectionListener listener) {
        this.context = context;
        this.listener = listener;
        shownMonth = month;
        shownYear = year;
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, 1);
        firstDayOffset = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        dayCount = (firstDayOffset + daysInMonth + 6) / 7 * 7;
        selectedIndex = -1;
        for (int i = 0; i < dayCount; i++) {
            if (dateAt(i).equals(new CalendarDay(DayAdapter.year, DayAdapter.month, DayAdapter.day))) {
                selectedIndex = i;
            }
        }
        notifyDataSetChanged();
    }

    private Calendar calendarAt(int position) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(shownYear, shownMonth - 1, 1);
        cal.add(Calendar.DATE, position - firstDayOffset);
        return cal;
    }

    private CalendarDay dateAt(int position) {
        Calendar cal = calendarAt(position);
        return new CalendarDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    private boolean isSelectable(int position) {
        if (unselectableDates != null && unselectableDates.contains(dateAt(position))) {
            return false;
        }
        if (deadlineMode) {
            Calendar today = Calendar.getInstance();
            Calendar midnight = Calendar.getInstance();
            midnight.clear();
            midnight.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            return !calendarAt(position).before(midnight);
        }
        return true;
    }

    /**
     * Reports the day with delta -1 or 1 when it belongs to a neighbouring month. For a day of this
     * month, cellIndex tells where the same date sits on a neighbouring page: negative counts back
     * from the end of the previous page, positive is one past a cell of the next page, 0 is neither.
     */
    private void onDayClick(int position) {
        if (position < 0 || !isSelectable(position)) {
            return;
        }
        int oldIndex = selectedIndex;
        selectedIndex = position;
        if (oldIndex != -1) {
            notifyItemChanged(oldIndex);
        }
        notifyItemChanged(position);

        int offset = position - firstDayOffset;
        int delta = offset < 0 ? -1 : offset >= daysInMonth ? 1 : 0;
        Calendar cal = calendarAt(position);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int cellIndex = position;
        if (delta == 0) {
            int onPrevious = firstDayOffset == 0 ? 0 : 7 - firstDayOffset;
            int onNext = (firstDayOffset + daysInMonth) % 7;
            if (dayOfMonth <= onPrevious) {
                cellIndex = dayOfMonth - 1 - onPrevious;
            } else if (dayOfMonth > daysInMonth - onNext) {
                cellIndex = dayOfMonth - (daysInMonth - onNext);
            } else {
                cellIndex = 0;
            }
        }
        if (listener != null) {
            listener.onDaySelected(delta, dayOfMonth, cellIndex, cal.getTimeInMillis());
        }
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DayViewHolder(LayoutInflater.from(context).inflate(R.layout.calendar_day_item, parent, false));
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        int offset = position - firstDayOffset;
        holder.dayText.setText(String.valueOf(calendarAt(position).get(Calendar.DAY_OF_MONTH)));
        if (!isSelectable(position)) {
            holder.dayText.setTextColor(Color.LTGRAY);
        } else if (offset < 0 || offset >= daysInMonth) {
            holder.dayText.setTextColor(Color.GRAY);
        } else {
            holder.dayText.setTextColor(Color.BLACK);
        }
        if (position == selectedIndex) {
            holder.itemView.setBackgroundColor(Color.BLUE);
            holder.dayText.setTextColor(Color.WHITE);
        } else {
            holder.itemView.setBackgroundResource(R.drawable.calendar_button_selector);
        }
    }

    @Override
    public int getItemCount() {
        return dayCount;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getFirstDayOffset() {
        return firstDayOffset;
    }

    public int getDayCount() {
        return dayCount;
    }
}
