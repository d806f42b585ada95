package kr.co.lanleto.companity.Vote;

import java.io.Serializable;

/**
 * A calendar day: year, zero-based month and day of the month.
 */
public class CalendarDay implements Serializable {
    int year;
    int month;
    int day;

    public CalendarDay() {
    }

    public CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * Equal only when year, month and day match; null and other types are never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CalendarDay) {
            CalendarDay other = (CalendarDay)obj;
            if(other.day == day&& other.month==month && other.year == year) {
                return true;
            }
        }
        return false;

    }

    @Override
    public int hashCode() {
        int result = year;
        result = 31 * result + month;
        result = 31 * result + day;
        return result;
    }
}
