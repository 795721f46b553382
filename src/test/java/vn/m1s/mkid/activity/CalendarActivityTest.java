/*
 * Robolectric tests that drive the device calendar screen against the server the app talks to.
 * Each test calls account() first, which makes a fresh account with one tracker, stores its
 * session in the cookie field and empties the device's calendar. events() and addEvent() use that
 * cookie to read and seed events the way another phone of the account would. The test then opens
 * the screen through the map and the device list and checks the month and week views, the
 * decorator spans on day cells, the day's event list, and the add/edit form with its pickers.
 * Loads are asynchronous, so results are read only after waitUntil sees them.
 */
package vn.m1s.mkid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Predicate;

import vn.m1s.mkid.AppTestBase;
import vn.m1s.mkid.R;
import vn.m1s.mkid.dialog.MkidCalendarDialog;
import vn.m1s.mkid.model.EventInfo;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest extends AppTestBase {

	/**
	 * Every device-scoped call in this class, on the server and in the app, names this one
	 * tracker.
	 */
	private static final String IMEI = "860000000000011";

	/** The session of the account, for the calls made as another phone of it. */
	private String cookie;

	/** A new account with the tracker, whose calendar (shared by all its accounts) is emptied. */
	private String account() throws Exception {
		// The new account gets the tracker added and is then logged in over HTTP, so seeded events
		// exist before the app screen is opened.
		String email = newAccount();
		addDevice(email, IMEI, "482913", "Bin");
		cookie = post(null, "/app/login", "email", email, "password", PASSWORD).optString("cookie");
		// Deleting every listed event keeps leftovers in the shared calendar out of later titles
		// and counts, such as the exact 19 checked in the limit test.
		for (JSONObject event : events()) {
			post(cookie, "/app/calendarDelete", "imei", IMEI, "id", event.getString("id"));
		}
		return email;
	}

	/**
	 * Fetches the device's events from the server as JSON and copies them into a List, so tests
	 * can use size(), get() and isEmpty().
	 */
	private List<JSONObject> events() throws Exception {
		JSONArray events = post(cookie, "/app/calendarInit", "imei", IMEI).getJSONArray("events");
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < events.length(); i++) {
			list.add(events.getJSONObject(i));
		}
		return list;
	}

	/** Adds an event from 09:00 to 09:30 local time on the day, as another phone of the account would. */
	private void addEvent(String title, Calendar day, int rule, String daysOfWeek) {
		// Start and end are sent as day-month-year,hour:minute in GMT+7, so the local 09:00 is
		// converted; with a default zone of GMT, 09:00 goes out as 16:00.
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy,HH:mm", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("GMT+7"));
		// day(day, 0) works on a clone, so the caller's Calendar keeps its own time and date.
		Calendar at = day(day, 0);
		at.set(Calendar.HOUR_OF_DAY, 9);
		at.set(Calendar.MINUTE, 0);
		String start = format.format(at.getTime());
		// The end is the start plus 30 minutes, which the edit test later reads back as 09:30.
		at.add(Calendar.MINUTE, 30);
		// By the titles the tests give them, rule 0 is once, 1 daily, 2 weekly, 3 monthly and 4
		// yearly; daysOfWeek matters only for the weekly rule.
		post(cookie, "/app/calendarEdit", "imei", IMEI, "title", title, "timeStart", start, "timeEnd", format.format(at.getTime()),
				"colorEvent", "#5484ed", "action", "10000", "rule", String.valueOf(rule), "dayOfWeek", daysOfWeek);
	}

	/** Signs in, opens the device list from the drawer and taps the device's calendar button. */
	private CalendarActivity open(String email) {
		// signIn is expected to land on the map, whose manage action starts the device list.
		MapsActivity map = (MapsActivity) signIn(email, PASSWORD);
		map.onManageClick(null);
		Activity devices = next(map);
		ExpandableListView list = (ExpandableListView) devices.findViewById(R.id.expandableListView);
		// The device list fills asynchronously, so the row is built only once a group exists.
		waitUntil(() -> list.getExpandableListAdapter().getGroupCount() > 0);
		// Nothing lays the list out, so the first device's child row is built straight from the
		// adapter and its calendar button is clicked on that view.
		list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.btnCalendar).performClick();
		CalendarActivity calendar = (CalendarActivity) next(devices);
		// Waits until the most recently shown dialog is no longer showing, so the screen's first
		// load is done before any assertion reads it.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return calendar;
	}

	/**
	 * Builds a fresh view for the position from the adapter, because an un-laid-out ListView has
	 * no child views to read.
	 */
	private static View row(CalendarActivity calendar, int position) {
		ListView list = (ListView) calendar.findViewById(R.id.listView);
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> titles(CalendarActivity calendar) {
		List<String> titles = new ArrayList<>();
		// The count comes from the ListView, so titles() lists every row the adapter holds, in
		// adapter order.
		for (int i = 0; i < ((ListView) calendar.findViewById(R.id.listView)).getCount(); i++) {
			titles.add(text(row(calendar, i), R.id.txtTitle));
		}
		return titles;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	/** The day cells of the calendar's pages, the shown one and those beside it. */
	private static List<TextView> cells(View view) {
		List<TextView> cells = new ArrayList<>();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				cells.addAll(cells(((ViewGroup) view).getChildAt(i)));
			}
		} else if (view.getClass().getSimpleName().equals("DayView")) {
			cells.add((TextView) view);
		}
		return cells;
	}

	private static CalendarDay date(TextView cell) {
		try {
			// The cell's date is read through reflection, and setAccessible lets the call go
			// through even when the class or method is not public.
			java.lang.reflect.Method date = cell.getClass().getMethod("getDate");
			date.setAccessible(true);
			return (CalendarDay) date.invoke(cell);
		} catch (Exception e) {
			// Any reflection failure becomes an AssertionError, so the test fails right here
			// rather than later with an unrelated error.
			throw new AssertionError(e);
		}
	}

	/** The day's cell, waiting for the calendar to lay out its pages. */
	private static TextView cell(View calendarView, CalendarDay day) {
		// The one-element array lets the lambda hand back the cell it found; waitUntil retries
		// until a page holding that date has been built, as after setCurrentDate.
		TextView[] found = new TextView[1];
		waitUntil(() -> (found[0] = cells(calendarView).stream().filter(cell -> date(cell).equals(day)).findFirst().orElse(null)) != null);
		return found[0];
	}

	/** Whether the day's number carries a span that the decorators put on it. */
	private static boolean marked(View calendarView, CalendarDay day, Predicate<Object> span) {
		CharSequence text = cell(calendarView, day).getText();
		// Text that is not Spanned carries no decorator span, so the day counts as unmarked.
		return text instanceof Spanned && Arrays.stream(((Spanned) text).getSpans(0, text.length(), Object.class)).anyMatch(span);
	}

	private static boolean dot(View calendarView, CalendarDay day) {
		return marked(calendarView, day, span -> span instanceof DotSpan);
	}

	/**
	 * Works on a clone and adds whole calendar days, so the caller's Calendar is left as it was.
	 */
	private static Calendar day(Calendar from, int days) {
		Calendar day = (Calendar) from.clone();
		day.add(Calendar.DAY_OF_MONTH, days);
		return day;
	}

	/** Sets a time in the form's picker (its minute spinner steps by 5) and presses the button. */
	private static void pickTime(Dialog form, int id, int hour, int minute, int button) {
		// Tapping the form's time field opens a TimePickerDialog, which is then the latest dialog.
		form.findViewById(id).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's minute field takes the spinner position rather than the minute, so 30
		// becomes 6, which the form shows as :30.
		picker.updateTime(hour, minute / 5);
		picker.getButton(button).performClick();
		// Runs pending tasks so the form's time field shows the picked value before the caller
		// reads it.
		idle();
	}

	private static void click(Dialog dialog, int... ids) {
		for (int id : ids) {
			dialog.findViewById(id).performClick();
		}
	}

	@Test
	public void theDeviceListOpensTheMonthOnTodayWithTodaysEvents() throws Exception {
		// An event seeded for today should be the only row once the screen opens on today in the
		// month view.
		String email = account();
		addEvent("Swimming", Calendar.getInstance(), 0, "");
		CalendarActivity calendar = open(email);
		MaterialCalendarView month = (MaterialCalendarView) calendar.findViewById(R.id.calendarView);
		assertTrue(month.isShown());
		assertFalse(calendar.findViewById(R.id.weekCalendarView).isShown());
		assertEquals(CalendarDay.today(), month.getSelectedDate());
		// With today selected, the Today shortcut is disabled; the week test shows it enabled
		// again once another day is selected.
		assertFalse(calendar.findViewById(R.id.txtToday).isEnabled());
		assertEquals("[Swimming]", titles(calendar).toString());
		assertEquals("09:00", text(row(calendar, 0), R.id.txtTime));
		assertEquals(View.GONE, calendar.findViewById(R.id.txtNoEvent).getVisibility());
		assertEquals(View.VISIBLE, calendar.findViewById(R.id.viewNewEvent).getVisibility());
	}

	@Test
	public void theWeekViewStartsOnMondayAndBothViewsKeepTheSelectedDay() throws Exception {
		String email = account();
		Calendar today = Calendar.getInstance();
		// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so (d + 5) % 7 is the number of days
		// since Monday: Monday 2 gives 0, Sunday 1 gives 6, Saturday 7 gives 5.
		Calendar monday = day(today, -((today.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		addEvent("Lunch", monday, 0, "");
		CalendarActivity calendar = open(email);
		MaterialCalendarView month = (MaterialCalendarView) calendar.findViewById(R.id.calendarView);
		MaterialCalendarView week = (MaterialCalendarView) calendar.findViewById(R.id.weekCalendarView);

		calendar.onWeeklyClick(null);
		assertTrue(week.isShown());
		assertFalse(month.isShown());
		assertEquals(Calendar.MONDAY, week.getFirstDayOfWeek());
		// The week view's current date is the first day of its page, which must be Monday, while
		// the selection stays on today.
		assertEquals(CalendarDay.from(monday), week.getCurrentDate());
		assertEquals(CalendarDay.today(), week.getSelectedDate());

		cell(week, CalendarDay.from(monday)).performClick();
		assertEquals("[Lunch]", titles(calendar).toString());
		// Paging back is expected to move the selection to the Monday of the shown week; that day
		// has no events, so the empty text shows and the add view is hidden.
		week.goToPrevious();
		waitUntil(() -> week.getCurrentDate().equals(CalendarDay.from(day(monday, -7))));
		assertEquals(CalendarDay.from(day(monday, -7)), week.getSelectedDate());
		assertEquals("[]", titles(calendar).toString());
		assertEquals(View.VISIBLE, calendar.findViewById(R.id.txtNoEvent).getVisibility());
		assertEquals(View.GONE, calendar.findViewById(R.id.viewNewEvent).getVisibility());
		assertTrue(calendar.findViewById(R.id.txtToday).isEnabled());

		// Switching back to the month view keeps the day selected in the week view, and Today then
		// jumps back to today.
		calendar.onMonthlyClick(null);
		assertTrue(month.isShown());
		assertEquals(CalendarDay.from(day(monday, -7)), month.getSelectedDate());
		calendar.findViewById(R.id.txtToday).performClick();
		assertEquals(CalendarDay.today(), month.getSelectedDate());
		assertFalse(calendar.findViewById(R.id.txtToday).isEnabled());
		assertEquals(View.VISIBLE, calendar.findViewById(R.id.viewNewEvent).getVisibility());
		// Selecting tomorrow keeps the add view visible and re-enables Today.
		cell(month, CalendarDay.from(day(today, 1))).performClick();
		assertEquals(View.VISIBLE, calendar.findViewById(R.id.viewNewEvent).getVisibility());
		assertTrue(calendar.findViewById(R.id.txtToday).isEnabled());
	}

	@Test
	public void eventsAreMarkedOnTheDaysOfTheirRepeatRule() throws Exception {
		String email = account();
		Calendar tenth = Calendar.getInstance();
		// The tenth keeps the current time of day; addEvent sets the hours itself, and every day
		// checked below falls between the 9th and the 19th of the same month.
		tenth.set(Calendar.DAY_OF_MONTH, 10);
		Calendar lastMonth = (Calendar) tenth.clone();
		lastMonth.add(Calendar.MONTH, -1);
		Calendar lastYear = (Calendar) tenth.clone();
		lastYear.add(Calendar.YEAR, -1);
		// This maps DAY_OF_WEEK to Monday as 1 through Sunday as 7 for the day two after the
		// tenth, so the weekly event repeats on days 2 and 9 and also shows on its own start day.
		int weekday = (day(tenth, 2).get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		addEvent("Once", tenth, 0, "");
		addEvent("Daily", day(tenth, 1), 1, "");
		addEvent("Weekly", tenth, 2, String.valueOf(weekday));
		addEvent("Monthly", lastMonth, 3, "");
		addEvent("Yearly", lastYear, 4, "");
		CalendarActivity calendar = open(email);
		MaterialCalendarView month = (MaterialCalendarView) calendar.findViewById(R.id.calendarView);

		// Day 0 holds the one-off event, the weekly event's start, and the monthly and yearly
		// events started a month and a year earlier; the daily event starts on day 1, and the
		// weekly one joins it on days 2 and 9.
		String[][] expected = {{"Once", "Weekly", "Monthly", "Yearly"}, {"Daily"}, {"Daily", "Weekly"}, {"Daily"}, {"Daily", "Weekly"}};
		int[] days = {0, 1, 2, 8, 9};
		for (int i = 0; i < days.length; i++) {
			CalendarDay day = CalendarDay.from(day(tenth, days[i]));
			cell(month, day).performClick();
			assertEquals(day.toString(), new HashSet<>(Arrays.asList(expected[i])), new HashSet<>(titles(calendar)));
			assertTrue(dot(month, day));
		}
		// The day before the tenth has no event of any rule, so it gets no dot.
		assertFalse(dot(month, CalendarDay.from(day(tenth, -1))));

		// Over seven consecutive days every weekday appears once, and only Saturday and Sunday may
		// carry the gray foreground span.
		for (int i = 0; i < 7; i++) {
			Calendar day = day(tenth, i);
			boolean weekend = day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
			assertEquals(weekend, marked(month, CalendarDay.from(day),
					span -> span instanceof ForegroundColorSpan && ((ForegroundColorSpan) span).getForegroundColor() == Color.GRAY));
		}
		// Only today's cell carries a StyleSpan, so tomorrow's must not.
		assertTrue(marked(month, CalendarDay.today(), span -> span instanceof StyleSpan));
		assertFalse(marked(month, CalendarDay.from(day(Calendar.getInstance(), 1)), span -> span instanceof StyleSpan));
	}

	@Test
	public void weekPagingAcrossTheSpringForwardChangeSelectsTheFirstDayOfTheShownWeek() throws Exception {
		String email = account();
		TimeZone zone = TimeZone.getDefault();
		// Clocks went forward there on Sunday 9 March 2025: the week before Monday 10 March is an hour short.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		try {
			CalendarActivity calendar = open(email);
			MaterialCalendarView week = (MaterialCalendarView) calendar.findViewById(R.id.weekCalendarView);
			calendar.onWeeklyClick(null);
			CalendarDay monday = CalendarDay.from(2025, Calendar.MARCH, 10);
			week.setCurrentDate(monday, false);
			waitUntil(() -> week.getCurrentDate().equals(monday));
			cell(week, monday).performClick();
			week.goToPrevious();
			waitUntil(() -> week.getCurrentDate().equals(CalendarDay.from(2025, Calendar.MARCH, 3)));
			assertEquals(CalendarDay.from(2025, Calendar.MARCH, 3), week.getSelectedDate());
		} finally {
			// The default zone is global to the JVM, so it is restored even when an assertion
			// fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aMonthlyEventIsMarkedOnTheLastDayOfShorterMonthsAndInTheYearBeforeItsFirstDay() throws Exception {
		String email = account();
		Calendar march31 = Calendar.getInstance();
		// Calendar.set(y, m, d) keeps the current time of day; only the date matters because
		// addEvent sets 09:00.
		march31.set(2025, Calendar.MARCH, 31);
		Calendar january2 = Calendar.getInstance();
		january2.set(2026, Calendar.JANUARY, 2);
		addEvent("Rent", march31, 3, "");
		addEvent("Fees", january2, 3, "");
		CalendarActivity calendar = open(email);
		MaterialCalendarView month = (MaterialCalendarView) calendar.findViewById(R.id.calendarView);
		month.setCurrentDate(CalendarDay.from(2025, Calendar.APRIL, 1), false);
		waitUntil(() -> month.getCurrentDate().equals(CalendarDay.from(2025, Calendar.APRIL, 1)));
		// A monthly event on the 31st falls on April's last day, the 30th, and does not spill into
		// 1 May or onto 1 April.
		assertTrue(dot(month, CalendarDay.from(2025, Calendar.APRIL, 30)));
		assertFalse(dot(month, CalendarDay.from(2025, Calendar.APRIL, 1)));
		// December's page ends on Sunday 4 January.
		month.setCurrentDate(CalendarDay.from(2025, Calendar.DECEMBER, 1), false);
		waitUntil(() -> month.getCurrentDate().equals(CalendarDay.from(2025, Calendar.DECEMBER, 1)));
		// The January event is dotted on its own first day, shown at the end of December's page,
		// but not on 2 December, before it starts.
		assertTrue(dot(month, CalendarDay.from(2026, Calendar.JANUARY, 2)));
		assertFalse(dot(month, CalendarDay.from(2025, Calendar.DECEMBER, 2)));
	}

	@Test
	public void anEventAddedInTheFormIsSavedOnTheServerAndShownOnItsDay() throws Exception {
		String email = account();
		// Evening times are past midnight at the server (GMT+7): the date must move with them.
		TimeZone zone = TimeZone.getDefault();
		// With the default zone at GMT, 20:00 tomorrow is 03:00 the day after at GMT+7.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		try {
			CalendarActivity calendar = open(email);
			calendar.findViewById(R.id.viewNewEvent).performClick();
			Dialog form = ShadowDialog.getLatestDialog();
			// A new event's form hides the delete button; the edit test shows it visible for an
			// existing event.
			assertEquals(View.GONE, form.findViewById(R.id.btnDelete).getVisibility());
			Calendar tomorrow = day(Calendar.getInstance(), 1);
			((TextView) form.findViewById(R.id.txtEventName)).setText("Piano");
			form.findViewById(R.id.txtEventDate).performClick();
			DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			datePicker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
			datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
			idle();
			// The date field shows the picked day as day-month-year.
			assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(tomorrow.getTime()), text(form, R.id.txtEventDate));
			pickTime(form, R.id.txtTimeFrom, 20, 0, TimePickerDialog.BUTTON_POSITIVE);
			pickTime(form, R.id.txtTimeTo, 21, 30, TimePickerDialog.BUTTON_POSITIVE);
			assertEquals("20:00", text(form, R.id.txtTimeFrom));
			assertEquals("21:30", text(form, R.id.txtTimeTo));

			// Nothing lays the dialog out here: the picker gets 100 px a colour, and the tap picks the fourth.
			View picker = form.findViewById(R.id.colorPicker);
			// The colour checked after saving, #46d6db, is the one this tap picks.
			picker.layout(0, 0, 1200, 40);
			picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 350, 20, 0));
			// Audio is ticked before Silent; once Silent is on, the Audio and Vibrate boxes are
			// hidden and the saved actions hold only SILENT and LOCKMEDIA.
			click(form, R.id.chkAudio, R.id.chkSilent, R.id.chkLockMedia);
			assertEquals(View.GONE, form.findViewById(R.id.chkAudio).getVisibility());
			assertEquals(View.GONE, form.findViewById(R.id.chkVibrate).getVisibility());
			// Weekly shows the day-of-week boxes; switching to Daily unchecks Weekly, hides the
			// boxes and saves rule 1.
			click(form, R.id.chkRepeat, R.id.rdWeekly);
			assertEquals(View.VISIBLE, form.findViewById(R.id.layoutDaily).getVisibility());
			click(form, R.id.rdDaily);
			assertFalse(((CompoundButton) form.findViewById(R.id.rdWeekly)).isChecked());
			assertEquals(View.GONE, form.findViewById(R.id.layoutDaily).getVisibility());
			click(form, R.id.btnSave);

			// Saving is asynchronous, so the list is read only after it has refilled.
			waitUntil(() -> !titles(calendar).isEmpty());
			MaterialCalendarView month = (MaterialCalendarView) calendar.findViewById(R.id.calendarView);
			// After saving, the calendar selects the event's day, tomorrow.
			assertEquals(CalendarDay.from(tomorrow), month.getSelectedDate());
			assertEquals("[Piano]", titles(calendar).toString());
			assertEquals("20:00", text(row(calendar, 0), R.id.txtTime));
			assertEquals(Color.parseColor("#46d6db"), ((ColorDrawable) row(calendar, 0).findViewById(R.id.txtColor).getBackground()).getColor());
			JSONObject event = events().get(0);
			assertEquals("#46d6db", event.getString("color"));
			assertEquals("[\"SILENT\",\"LOCKMEDIA\"]", event.getJSONArray("action").toString());
			assertEquals(1, event.getInt("rule"));
			tomorrow.set(Calendar.HOUR_OF_DAY, 20);
			tomorrow.set(Calendar.MINUTE, 0);
			// Both sides are whole minutes since the epoch; dividing by 60000 drops the seconds
			// that Calendar.getInstance() left in tomorrow, so the check is that the server stored
			// 20:00 tomorrow local time.
			assertEquals(tomorrow.getTimeInMillis() / 60000, event.getLong("startDate") / 60000);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void theFormRefusesAnEmptyNameAnEndBeforeTheStartAndAWeekWithoutDays() throws Exception {
		String email = account();
		CalendarActivity calendar = open(email);
		calendar.findViewById(R.id.viewNewEvent).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		// An empty name is refused first, with ERROR_60005.
		click(form, R.id.btnSave);
		assertEquals(calendar.getString(R.string.ERROR_60005), alertMessage());

		((TextView) form.findViewById(R.id.txtEventName)).setText("Chess");
		pickTime(form, R.id.txtTimeFrom, 15, 0, TimePickerDialog.BUTTON_POSITIVE);
		// An end of 14:00 before a start of 15:00 is refused with ERROR_60007.
		pickTime(form, R.id.txtTimeTo, 14, 0, TimePickerDialog.BUTTON_POSITIVE);
		click(form, R.id.btnSave);
		assertEquals(calendar.getString(R.string.ERROR_60007), alertMessage());
		// Cancel in the time picker keeps the time shown.
		pickTime(form, R.id.txtTimeTo, 16, 0, TimePickerDialog.BUTTON_NEGATIVE);
		assertEquals("14:00", text(form, R.id.txtTimeTo));

		pickTime(form, R.id.txtTimeTo, 16, 0, TimePickerDialog.BUTTON_POSITIVE);
		click(form, R.id.chkRepeat, R.id.rdWeekly);
		// Weekly with all seven day boxes cleared is refused with ERROR_60008, the form stays
		// open, and nothing reaches the server.
		for (int id : new int[] {R.id.chkMon, R.id.chkTue, R.id.chkWed, R.id.chkThu, R.id.chkFri, R.id.chkSat, R.id.chkSun}) {
			((CheckBox) form.findViewById(id)).setChecked(false);
		}
		click(form, R.id.btnSave);
		assertEquals(calendar.getString(R.string.ERROR_60008), alertMessage());
		assertTrue(form.isShowing());
		assertTrue(events().isEmpty());
	}

	@Test
	public void inTwelveHourTimeTheFormShowsTheHoursAfterMidnightAndNoonAsTwelve() throws Exception {
		// Switching the device to 12-hour time makes the form label midnight and noon hours as 12.
		ShadowSettings.set24HourTimeFormat(false);
		String email = account();
		CalendarActivity calendar = open(email);
		calendar.findViewById(R.id.viewNewEvent).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		((TextView) form.findViewById(R.id.txtEventName)).setText("Swimming");
		pickTime(form, R.id.txtTimeFrom, 0, 15, TimePickerDialog.BUTTON_POSITIVE);
		pickTime(form, R.id.txtTimeTo, 12, 30, TimePickerDialog.BUTTON_POSITIVE);
		assertEquals("12:15 AM", text(form, R.id.txtTimeFrom));
		assertEquals("12:30 PM", text(form, R.id.txtTimeTo));
		click(form, R.id.btnSave);
		waitUntil(() -> !titles(calendar).isEmpty());
		((ListView) calendar.findViewById(R.id.listView)).performItemClick(row(calendar, 0), 0, 0);
		// Opening the saved row reads the times back from the server and shows them in the same
		// 12-hour form.
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals("12:15 AM", text(edit, R.id.txtTimeFrom));
		assertEquals("12:30 PM", text(edit, R.id.txtTimeTo));
	}

	@Test
	public void aClockStyleTimePickerStartsOnAndReportsPlainMinutes() throws Exception {
		String email = account();
		CalendarActivity calendar = open(email);
		// Under a Material theme the picker is a clock, which has no minute spinner to step by 5.
		calendar.setTheme(android.R.style.Theme_Material_Light_NoActionBar);
		calendar.findViewById(R.id.viewNewEvent).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		form.findViewById(R.id.txtTimeFrom).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The clock picker takes the minute as is, so 42 is shown as :42 rather than being
		// multiplied by 5.
		picker.updateTime(9, 42);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("09:42", text(form, R.id.txtTimeFrom));
		// Reopening and confirming without a change must still show 09:42, so the picker opens on
		// the stored minute and reports it unchanged.
		form.findViewById(R.id.txtTimeFrom).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("09:42", text(form, R.id.txtTimeFrom));
	}

	@Test
	public void theFormMadeWithoutASelectedDayOpensOnToday() throws Exception {
		String email = account();
		addEvent("Judo", Calendar.getInstance(), 0, "");
		CalendarActivity calendar = open(email);
		EventInfo judo = new EventInfo();
		// The seeded event is parsed from the server's JSON the same way the screen builds its
		// list entries.
		judo.parseResponse(events().get(0));
		String today = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(new Date());
		// Both constructors are called directly, with no day selected on the screen, and each must
		// show today's date; the edit form also keeps the event's 09:00 start.
		MkidCalendarDialog edit = new MkidCalendarDialog(calendar, 0, judo);
		assertEquals(today, text(edit, R.id.txtEventDate));
		assertEquals("09:00", text(edit, R.id.txtTimeFrom));
		assertEquals(today, text(new MkidCalendarDialog(calendar), R.id.txtEventDate));
	}

	@Test
	public void anEventIsEditedAndDeletedAfterTheConfirm() throws Exception {
		String email = account();
		addEvent("Football", Calendar.getInstance(), 3, "");
		CalendarActivity calendar = open(email);
		ListView list = (ListView) calendar.findViewById(R.id.listView);
		list.performItemClick(row(calendar, 0), 0, 0);
		Dialog form = ShadowDialog.getLatestDialog();
		// Tapping a row opens the form in edit mode, filled from the seeded event: its header, the
		// delete button, the 09:30 end, Silent ticked and the monthly rule.
		assertEquals(calendar.getString(R.string.calendar_edit), text(form, R.id.txtHeaderForm));
		assertEquals(View.VISIBLE, form.findViewById(R.id.btnDelete).getVisibility());
		assertEquals("09:30", text(form, R.id.txtTimeTo));
		assertTrue(((CheckBox) form.findViewById(R.id.chkSilent)).isChecked());
		assertTrue(((CompoundButton) form.findViewById(R.id.rdMonthly)).isChecked());
		((TextView) form.findViewById(R.id.txtEventName)).setText("Football match");
		click(form, R.id.btnSave);
		waitUntil(() -> titles(calendar).contains("Football match"));
		// The rename must update the same event in place: still one event, with its colour and
		// monthly rule kept.
		JSONObject event = events().get(0);
		assertEquals(1, events().size());
		assertEquals("#5484ed", event.getString("color"));
		assertEquals(3, event.getInt("rule"));

		list.performItemClick(row(calendar, 0), 0, 0);
		Dialog delete = ShadowDialog.getLatestDialog();
		click(delete, R.id.btnDelete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(delete.isShowing());
		assertEquals(1, events().size());
		click(delete, R.id.btnDelete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(delete.isShowing());
		waitUntil(() -> titles(calendar).isEmpty());
		assertTrue(events().isEmpty());
		assertEquals(View.VISIBLE, calendar.findViewById(R.id.txtNoEvent).getVisibility());
	}

	@Test
	public void theServerRefusesAnEventOverTheLimitAndOneAnotherPhoneDeleted() throws Exception {
		String email = account();
		// Twenty seeded events fill the limit, so the form's extra one is refused with
		// ERROR_60001.
		for (int i = 0; i < 20; i++) {
			addEvent("Class " + i, Calendar.getInstance(), 0, "");
		}
		CalendarActivity calendar = open(email);
		calendar.findViewById(R.id.viewNewEvent).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		((TextView) form.findViewById(R.id.txtEventName)).setText("Extra class");
		pickTime(form, R.id.txtTimeFrom, 10, 0, TimePickerDialog.BUTTON_POSITIVE);
		pickTime(form, R.id.txtTimeTo, 11, 0, TimePickerDialog.BUTTON_POSITIVE);
		click(form, R.id.btnSave);
		waitUntil(() -> calendar.getString(R.string.ERROR_60001).equals(alertMessage()));

		ListView list = (ListView) calendar.findViewById(R.id.listView);
		list.performItemClick(row(calendar, 0), 0, 0);
		Dialog edit = ShadowDialog.getLatestDialog();
		// The server's first event is deleted as another phone would, while the form for the
		// list's first row is open; the ERROR_60002 on save and the count of 19 show the save did
		// not recreate it.
		post(cookie, "/app/calendarDelete", "imei", IMEI, "id", events().get(0).getString("id"));
		click(edit, R.id.btnSave);
		waitUntil(() -> calendar.getString(R.string.ERROR_60002).equals(alertMessage()));
		assertEquals(19, events().size());
	}
}
