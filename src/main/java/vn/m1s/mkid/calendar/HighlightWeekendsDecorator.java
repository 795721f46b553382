/*
 * A calendar view calls shouldDecorate for each day it shows and applies the span from decorate to
 * every day that returns true.
 */
package vn.m1s.mkid.calendar;

import android.graphics.Color;
import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Calendar;

/**
 * Draws the numbers of Saturdays and Sundays in grey.
 */
public class HighlightWeekendsDecorator implements DayViewDecorator {

	/**
	 * Reused by every check: copyTo overwrites its date on each call, so no Calendar is built per
	 * day.
	 */
	private Calendar calendar = Calendar.getInstance();

	@Override
	public boolean shouldDecorate(CalendarDay day) {
		day.copyTo(calendar);
		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
		return weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY;
	}

	@Override
	public void decorate(DayViewFacade view) {
		view.addSpan(new ForegroundColorSpan(Color.GRAY));
	}
}
