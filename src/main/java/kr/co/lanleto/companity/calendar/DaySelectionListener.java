/*
 * Callback through which a day grid reports a tapped day, its month delta, cell and time.
 */
package kr.co.lanleto.companity.calendar;

public interface DaySelectionListener {
    void onDaySelected(int delta, int day, int cellIndex, long millis);
}
