/*
 * A single-method callback that delivers a chosen time as a long millisecond value.
 */
package kr.co.lanleto.companity.Vote;

public interface TimeSelectListener {
    void onTimeSelected(long timeInMillis);
}
