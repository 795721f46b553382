/*
 * Maps page positions to the first day of each month in a range, or in weekly mode to a day in
 * each week, and back again. The constructor moves min to day 1 of its month and sets count from
 * indexOf(max). getItem inverts indexOf and caches each result by index, with one cache per mode.
 */
package com.prolificinteractive.materialcalendarview;

import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

class DateRangeIndex {

    private final CalendarDay min;
    private final boolean weeklyMode;

    private final int count;

    private SparseArrayCompat<CalendarDay> dayCache = new SparseArrayCompat<>();
    private SparseArrayCompat<CalendarDay> weekCache = new SparseArrayCompat<>();

    public DateRangeIndex(@NonNull CalendarDay min, @NonNull CalendarDay max, boolean weeklyMode) {
        this.weeklyMode = weeklyMode;
        this.min = CalendarDay.from(min.getYear(), min.getMonth(), 1);
        // count is one more than the index of max: min in March and max in May of the same year
        // give 2 + 1 = 3.
        this.count = indexOf(max) + 1;
        Log.i("Count Adapter", "" + count);
    }

    public int getCount() {
        return count;
    }

    public int indexOf(CalendarDay date) {
        int numY = date.getYear() - min.getYear();
        int numM = date.getMonth() - min.getMonth();
        if (weeklyMode) {
            long dateMillis = date.getCalendar().getTimeInMillis();

            // Sets min's own calendar, in place, to the Monday of its calendar week, so week
            // indexes count from that Monday.
            min.getCalendar().set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            long minMillis = min.getCalendar().getTimeInMillis();

            // An hour more, as weeks across the spring-forward change of daylight saving are an
            // hour short.
            return (int) ((dateMillis - minMillis + DateUtils.HOUR_IN_MILLIS)/ DateUtils.WEEK_IN_MILLIS);
        } else {
            // For example, min in November 2020 (month 10) and a date in February 2021 (month 1)
            // give 1 * 12 + (1 - 10) = 3.
            return numY * 12 + numM;
        }
    }

    public CalendarDay getItem(int index) {
        CalendarDay re;
        if (weeklyMode) {
            re = weekCache.get(index);
            if (re == null) {

                // The long week length widens the product, so large indexes do not overflow int.
                long numD = index * DateUtils.WEEK_IN_MILLIS;
                min.getCalendar().set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                // An hour more, so weeks past the fall-back change of daylight saving still land on
                // their Monday.
                long currentD = min.getCalendar().getTimeInMillis() + numD + DateUtils.HOUR_IN_MILLIS;

                re = CalendarDay.from(new Date(currentD));
                weekCache.put(index, re);
            }
        } else {
            re = dayCache.get(index);
            if (re == null) {
                // With min in November (month 10) and index 3: numY 0, numM 3, month 13 rolls over
                // to month 1 of the next year.
                int numY = index / 12;
                int numM = index % 12;
                int year = min.getYear() + numY;
                int month = min.getMonth() + numM;
                if (month >= 12) {
                    year++;
                    month -= 12;
                }
                re = CalendarDay.from(year, month, 1);
                dayCache.put(index, re);
            }
        }
        return re;
    }
}
