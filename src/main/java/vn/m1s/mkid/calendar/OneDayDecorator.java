/*
 * The calendar view applies both spans from decorate to the single day that equals the date
 * captured when this decorator was constructed.
 */
package vn.m1s.mkid.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

/**
 * Marks today, the day when it was made, in bold and in the framework's dark holo blue.
 */
public class OneDayDecorator implements DayViewDecorator {

	/**
	 * Taken once at construction, so a decorator kept past midnight still marks the earlier day.
	 */
	private CalendarDay date = CalendarDay.today();
	private int color;

	@SuppressWarnings("deprecation")
	public OneDayDecorator(Context context) {
		// Resolved once here; getColor without a theme is deprecated, hence the suppression above.
		color = context.getResources().getColor(android.R.color.holo_blue_dark);
	}

	@Override
	public boolean shouldDecorate(CalendarDay day) {
		return date.equals(day);
	}

	@Override
	public void decorate(DayViewFacade view) {
		view.addSpan(new StyleSpan(Typeface.BOLD));
		view.addSpan(new ForegroundColorSpan(color));
	}
}
