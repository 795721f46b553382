/*
 * Shows one device's calendar events, fetched from a server, in a month view and a week view (one
 * visible at a time), with a list of the selected day's events below. Every server reply replaces
 * listEvent and calls updateCalendarEvent. That method expands each event into the days it falls
 * on near refreshCalendarDay, marks those days on both views and refills mapDayEvent.
 * EventListAdapter then reads the selected day, calendarDay, from that map. A list row or the add
 * button opens a dialog whose values are checked, converted to GMT+7 text and posted; deletes
 * first pass a confirmation.
 */
package vn.m1s.mkid.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.devsmart.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.m1s.mkid.BaseFragmentActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;
import vn.m1s.mkid.calendar.EventDecorator;
import vn.m1s.mkid.calendar.HighlightWeekendsDecorator;
import vn.m1s.mkid.calendar.OneDayDecorator;
import vn.m1s.mkid.common.JsonUtil;
import vn.m1s.mkid.dialog.MkidCalendarDialog;
import vn.m1s.mkid.model.EventInfo;

/**
 * Both calendar views send taps to onDateSelected, so calendarDay is one selection shared by the
 * two views, and switching views carries it across.
 */
public class CalendarActivity extends BaseFragmentActivity implements OnDateSelectedListener {

    /**
     * Hidden by EventListAdapter.refreshView when the selected day is before today, and shown for
     * today and later days.
     */
    private View viewNewEvent;
    /**
     * txtToday is enabled exactly when the selection has moved away from today; onTodayClick and
     * onDateSelected disable it again for today. txtNoEvent shows when the selected day has no
     * entry in mapDayEvent.
     */
    private TextView txtToday, txtNoEvent;
    /**
     * Only one of the two is visible at a time. onMonthlyClick and onWeeklyClick swap them, and
     * isShown decides which one a new selection is applied to.
     */
    private MaterialCalendarView materialCalendarView, weekCalendarView;
    /**
     * calendarDay is the selected day that the list and the event form use. refreshCalendarDay is
     * the centre of the ±45-day window that updateCalendarEvent expands events into; it follows
     * page changes even when the selection does not.
     */
    private CalendarDay calendarDay, refreshCalendarDay;
    /**
     * Rebuilt on every updateCalendarEvent and shared by both views.
     */
    private OneDayDecorator oneDayDecorator;

    private ListView listView;
    /**
     * Replaced as a whole by each successful server reply and never edited in place;
     * updateCalendarEvent is its only reader.
     */
    private List<EventInfo> listEvent = new ArrayList<>();
    private EventListAdapter eventListAdapter;

    // Add new event
    private MkidCalendarDialog eventForm;
    private EventInfo selectedEvent = null;

    // Data
    private String deviceImei;
    /**
     * Key is the millisecond value of CalendarDay.getCalendar for a day, which depends only on
     * year, month and day, so events at different hours of one day share a key. A repeating event
     * sits under every day it falls on.
     */
    private Map<Long, List<EventInfo>> mapDayEvent = new HashMap<>();

    /**
     * Only wires views, listeners and decorators. No events are marked until the request started
     * in onResume answers, because onResume runs after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Set layout
        setContentView(R.layout.activity_calendar);

        // Get Bundle
        Intent intent = getIntent();
        // getStringExtra gives null when the starter passed no such extra; the value goes out as
        // imei in all three requests.
        deviceImei = intent.getStringExtra("EXTRA_IMEI");

        // Init baseUI
        initBaseActivity();
        viewNewEvent = findViewById(R.id.viewNewEvent);
        txtToday = (TextView) findViewById(R.id.txtToday);
        txtNoEvent = (TextView) findViewById(R.id.txtNoEvent);
        materialCalendarView = (MaterialCalendarView) findViewById(R.id.calendarView);
        weekCalendarView = (MaterialCalendarView) findViewById(R.id.weekCalendarView);
        listView = (ListView) findViewById(R.id.listView);
        eventListAdapter = new EventListAdapter();
        listView.setAdapter(eventListAdapter);
        // Rows hold the adapter's EventInfo objects, so a tap opens the form on that event for
        // editing rather than for a new one.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id_row) {
                EventInfo info = (EventInfo) listView.getItemAtPosition(position);
                showEventForm(info);
            }
        });

        // Calendar
        oneDayDecorator = new OneDayDecorator(this);
        // CalendarDay keeps only the year, month and day of this instant, so the time of day is
        // dropped.
        Calendar calendar = Calendar.getInstance();
        calendarDay = CalendarDay.from(calendar);
        refreshCalendarDay = calendarDay;

        materialCalendarView.setOnDateChangedListener(this);
        // Fires when the month view pages. The window centre moves to the new page's date so its
        // events get marked even if the selection stays behind.
        materialCalendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                refreshCalendarDay = date;
                // When the page shows a month other than the selected one, the page's date becomes
                // the selection. The list below then follows the page, and txtToday is re-enabled
                // since that day need not be today.
                if(calendarDay.getMonth() != date.getMonth()){
                    calendarDay = date;
                    materialCalendarView.setCurrentDate(calendarDay);
                    materialCalendarView.clearSelection();
                    materialCalendarView.setDateSelected(calendarDay, true);
                    txtToday.setEnabled(true);
                }
                updateCalendarEvent();
            }
        });

        weekCalendarView.setOnDateChangedListener(this);
        // Same role as the month listener, but for pages of one week each.
        weekCalendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                refreshCalendarDay = date;
                // The selection is kept while it falls inside the shown week starting at date. The
                // limit 7*24*3600*1000 = 604,800,000 ms still fits in int; it is an hour less, as a
                // week holding the spring-forward change of daylight saving is an hour short.
                // Otherwise the first day of the new page becomes selected.
                if(calendarDay.getCalendar().getTimeInMillis() - date.getCalendar().getTimeInMillis() < 0 ||
                        calendarDay.getCalendar().getTimeInMillis() - date.getCalendar().getTimeInMillis() >= 7*24*3600*1000 - 3600*1000){
                    // The date reported for the new page becomes the selection.
                    calendarDay = date;
                    weekCalendarView.setCurrentDate(calendarDay);
                    weekCalendarView.clearSelection();
                    weekCalendarView.setDateSelected(calendarDay, true);
                    txtToday.setEnabled(true);
                }
                updateCalendarEvent();
            }
        });

        // Both views get identical labels, Monday-first weeks and the same two decorators. Only
        // the week view is switched to WEEKS mode, and only the month view grows and shrinks with
        // its number of week rows.
        materialCalendarView.setShowOtherDates(MaterialCalendarView.SHOW_ALL);
        weekCalendarView.setShowOtherDates(MaterialCalendarView.SHOW_ALL);
        materialCalendarView.setSelectedDate(calendarDay);
        weekCalendarView.setSelectedDate(calendarDay);
        materialCalendarView.setWeekDayLabels(R.array.custom_weekdays);
        weekCalendarView.setWeekDayLabels(R.array.custom_weekdays);
        materialCalendarView.setTitleMonths(R.array.custom_months);
        weekCalendarView.setTitleMonths(R.array.custom_months);
        materialCalendarView.state().edit().setFirstDayOfWeek(Calendar.MONDAY).commit();
        weekCalendarView.state().edit().setFirstDayOfWeek(Calendar.MONDAY).commit();
        materialCalendarView.setDynamicHeightEnabled(true);
        weekCalendarView.state().edit().setCalendarDisplayMode(CalendarMode.WEEKS).commit();
        weekCalendarView.addDecorators(new HighlightWeekendsDecorator(), oneDayDecorator);
        materialCalendarView.addDecorators(new HighlightWeekendsDecorator(), oneDayDecorator);
    }

    /**
     * The list is reloaded each time the activity comes to the front, so changes made elsewhere
     * show up after returning.
     */
    @Override
    protected void onResume() {
        super.onResume();
        apiLoadCalendarList();
    }

    /**
     * removeDecorators drops every decorator, including the two from onCreate, so those are
     * re-added first. Then each event adds one red EventDecorator listing all its days within the
     * window. After every event is done, both views redraw and the list refreshes from the new
     * map.
     */
    private void updateCalendarEvent(){
        materialCalendarView.removeDecorators();
        weekCalendarView.removeDecorators();

        oneDayDecorator = new OneDayDecorator(this);
        weekCalendarView.addDecorators(new HighlightWeekendsDecorator(), oneDayDecorator);
        materialCalendarView.addDecorators(new HighlightWeekendsDecorator(), oneDayDecorator);

        Calendar calendar = Calendar.getInstance();
        // The map is rebuilt from scratch, so days that no longer hold events lose their entries.
        mapDayEvent.clear();
        for(EventInfo eventInfo : listEvent){
            calendar.setTimeInMillis(eventInfo.getStartDate());
            // originDay is the start's day of month; only the rule 3 and rule 4 branches read it.
            int originDay = calendar.get(Calendar.DAY_OF_MONTH);
            // Collects this event's days for its single decorator, and is fresh for each event.
            List<CalendarDay> calendarDays = new ArrayList<>();
            // Rule 0 marks only the start day. It counts when the start lies within 45 days either
            // side of refreshCalendarDay. 45L*24*3600*1000 is 3,888,000,000 ms, beyond int's
            // 2,147,483,647, so the L keeps the product in long arithmetic.
            if(eventInfo.getRule() == 0){
                if(eventInfo.getStartDate() >= (refreshCalendarDay.getCalendar().getTimeInMillis() - 45L*24*3600*1000)
                   && eventInfo.getStartDate() <= (refreshCalendarDay.getCalendar().getTimeInMillis() + 45L*24*3600*1000)){
                    calendarDays.add(CalendarDay.from(calendar));
                    materialCalendarView.addDecorator(new EventDecorator(Color.RED, calendarDays));
                    weekCalendarView.addDecorator(new EventDecorator(Color.RED, calendarDays));
                    // calendar still holds the start instant set above, so the key is the start's
                    // own day.
                    long keyDay = CalendarDay.from(calendar).getCalendar().getTimeInMillis();

                    List<EventInfo> listEventInfo = mapDayEvent.get(keyDay);
                    if(listEventInfo == null){
                        listEventInfo = new ArrayList<>();
                        mapDayEvent.put(keyDay, listEventInfo);
                    }
                    listEventInfo.add(eventInfo);
                }

            } else
            if(eventInfo.getRule() == 1){
                // Clamping keeps days before the event's start from being marked.
                long startDate = refreshCalendarDay.getCalendar().getTimeInMillis() - 45L*24*3600*1000;
                if(startDate < eventInfo.getStartDate()){
                    startDate = eventInfo.getStartDate();
                }
                calendar.setTimeInMillis(startDate);
                while(calendar.getTimeInMillis() < (refreshCalendarDay.getCalendar().getTimeInMillis() + 45L*24*3600*1000)){
                    CalendarDay day = CalendarDay.from(calendar);
                    calendarDays.add(day);
                    // Stepping by DAY_OF_MONTH keeps the time of day and rolls over month ends, so
                    // the 31st steps to the 1st of the next month.
                    calendar.add(Calendar.DAY_OF_MONTH, 1);

                    long keyDay = day.getCalendar().getTimeInMillis();
                    List<EventInfo> listEventInfo = mapDayEvent.get(keyDay);
                    if(listEventInfo == null){
                        listEventInfo = new ArrayList<>();
                        mapDayEvent.put(keyDay, listEventInfo);
                    }
                    listEventInfo.add(eventInfo);
                }

                if(!calendarDays.isEmpty()){
                    materialCalendarView.addDecorator(new EventDecorator(Color.RED, calendarDays));
                    weekCalendarView.addDecorator(new EventDecorator(Color.RED, calendarDays));
                }
            } else
            if(eventInfo.getRule() == 2){
                long startDate = refreshCalendarDay.getCalendar().getTimeInMillis() - 45L*24*3600*1000;
                if(startDate < eventInfo.getStartDate()){
                    startDate = eventInfo.getStartDate();
                }
                calendar.setTimeInMillis(startDate);

                List<Integer> daysOfWeek = eventInfo.getDaysOfWeek();
                // The start day is added unconditionally, even when it lies outside the ±45-day
                // window.
                CalendarDay firstStartDay = CalendarDay.from(new Date(eventInfo.getStartDate()));
                calendarDays.add(firstStartDay);
                long keyDay =  firstStartDay.getCalendar().getTimeInMillis();
                List<EventInfo> listEventInfo = mapDayEvent.get(keyDay);
                if(listEventInfo == null){
                    listEventInfo = new ArrayList<>();
                    mapDayEvent.put(keyDay, listEventInfo);
                }
                listEventInfo.add(eventInfo);

                while(calendar.getTimeInMillis() < (refreshCalendarDay.getCalendar().getTimeInMillis() + 45L*24*3600*1000)){
                    CalendarDay day = CalendarDay.from(calendar);
                    // Monday = 1 ... Sunday = 7
                    int dayOfWeek = day.getCalendar().get(Calendar.DAY_OF_WEEK) - 1;
                    // Calendar counts Sunday 1 to Saturday 7, so subtracting one gives Sunday 0,
                    // mapped here to 7. A Wednesday (4) becomes 3, so daysOfWeek [1, 3] marks
                    // Mondays and Wednesdays.
                    if(dayOfWeek == 0) dayOfWeek = 7;

                    // Skipping the start day keeps the event from being listed twice under that
                    // day's key, since it was added before the loop.
                    if(daysOfWeek.contains(dayOfWeek)
                       && day.getCalendar().getTimeInMillis() != firstStartDay.getCalendar().getTimeInMillis()){
                        calendarDays.add(day);

                        keyDay =  day.getCalendar().getTimeInMillis();
                        listEventInfo = mapDayEvent.get(keyDay);
                        if(listEventInfo == null){
                            listEventInfo = new ArrayList<>();
                            mapDayEvent.put(keyDay, listEventInfo);
                        }
                        listEventInfo.add(eventInfo);
                    }
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                if(!calendarDays.isEmpty()){
                    materialCalendarView.addDecorator(new EventDecorator(Color.RED, calendarDays));
                    weekCalendarView.addDecorator(new EventDecorator(Color.RED, calendarDays));
                }
            } else
            if(eventInfo.getRule() == 3){
                calendar.setTimeInMillis(eventInfo.getStartDate());

                // A start later than the window end yields no days, and no decorator since
                // calendarDays stays empty.
                if(eventInfo.getStartDate() <= (refreshCalendarDay.getCalendar().getTimeInMillis() + 45L*24*3600*1000)) {
                    // calendar keeps the event's start time here. It moves to the first of
                    // refreshCalendarDay's month and year, two months back, then to originDay, or
                    // to the month's last day when the month is shorter.
                    calendar.set(refreshCalendarDay.getYear(), refreshCalendarDay.getMonth(), 1);
                    calendar.add(Calendar.MONTH, -2);
                    calendar.set(Calendar.DAY_OF_MONTH, Math.min(originDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    // With refreshCalendarDay on the 15th of a 31-day month, the end is the 29th
                    // of the next month. The loop therefore walks from two months earlier through
                    // that next month, one step per month.
                    while (calendar.getTimeInMillis() < (refreshCalendarDay.getCalendar().getTimeInMillis() + 45L * 24 * 3600 * 1000)) {
                        CalendarDay day = CalendarDay.from(calendar);
                        boolean isAddOneDay = false;
                        // In a month shorter than originDay, calendar sits on its last day, and
                        // the check below is made against the day after it. day was taken before
                        // the shift, so it still records the last day.
                        if (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) < originDay) {
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                            isAddOneDay = true;
                        }
                        if(calendar.getTimeInMillis() >= eventInfo.getStartDate()) {
                            calendarDays.add(day);

                            long keyDay = day.getCalendar().getTimeInMillis();
                            List<EventInfo> listEventInfo = mapDayEvent.get(keyDay);
                            if (listEventInfo == null) {
                                listEventInfo = new ArrayList<>();
                                mapDayEvent.put(keyDay, listEventInfo);
                            }
                            listEventInfo.add(eventInfo);
                        }
                        // Revert fake date
                        if(isAddOneDay){
                            calendar.add(Calendar.DAY_OF_MONTH, -1);
                        }

                        // add(MONTH, 1) clamps to the next month's length and originDay is
                        // restored when that month is long enough. With originDay 31: 30 → add →
                        // 30th of a 31-day month → set 31 → add → 28 or 29 in February, which
                        // stays.
                        calendar.add(Calendar.MONTH, 1);
                        if (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) >= originDay) {
                            calendar.set(Calendar.DAY_OF_MONTH, originDay);
                        }
                    }
                }

                if(!calendarDays.isEmpty()){
                    materialCalendarView.addDecorator(new EventDecorator(Color.RED, calendarDays));
                    weekCalendarView.addDecorator(new EventDecorator(Color.RED, calendarDays));
                }

            } else
            if(eventInfo.getRule() == 4){
                calendar.setTimeInMillis(eventInfo.getStartDate());
                calendar.set(Calendar.YEAR, refreshCalendarDay.getYear());
                if (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) < originDay) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                if(calendar.getTimeInMillis() >= eventInfo.getStartDate()) {
                    CalendarDay day = CalendarDay.from(calendar);
                    calendarDays.add(day);
                    materialCalendarView.addDecorator(new EventDecorator(Color.RED, calendarDays));
                    weekCalendarView.addDecorator(new EventDecorator(Color.RED, calendarDays));

                    long keyDay = day.getCalendar().getTimeInMillis();
                    List<EventInfo> listEventInfo = mapDayEvent.get(keyDay);
                    if (listEventInfo == null) {
                        listEventInfo = new ArrayList<>();
                        mapDayEvent.put(keyDay, listEventInfo);
                    }
                    listEventInfo.add(eventInfo);
                }
            }
        }
        // Decorators added after the views were drawn need this to show.
        materialCalendarView.invalidateDecorators();
        weekCalendarView.invalidateDecorators();
        // Lets the list pick up the selected day's new entry in mapDayEvent.
        eventListAdapter.refreshView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onAddContactClick(View view) {
        showEventForm(null);
    }

    /**
     * Resets both the selection and the window centre to today in whichever view is visible, then
     * rebuilds the marks around today.
     */
    public void onTodayClick(View view) {
        calendarDay = CalendarDay.from(Calendar.getInstance());
        refreshCalendarDay = calendarDay;
        if(materialCalendarView.isShown()){
            materialCalendarView.setCurrentDate(calendarDay);
            materialCalendarView.clearSelection();
            materialCalendarView.setDateSelected(calendarDay, true);
        } else {
            weekCalendarView.setCurrentDate(calendarDay);
            weekCalendarView.clearSelection();
            weekCalendarView.setDateSelected(calendarDay, true);
        }

        txtToday.setEnabled(false);
        updateCalendarEvent();
    }

    /**
     * Shows the week view on the page holding calendarDay and reselects it there, since the month
     * view may have moved the selection.
     */
    public void onWeeklyClick(View view) {
        weekCalendarView.setVisibility(View.VISIBLE);
        materialCalendarView.setVisibility(View.GONE);

        weekCalendarView.setCurrentDate(calendarDay);
        weekCalendarView.clearSelection();
        weekCalendarView.setDateSelected(calendarDay, true);
        weekCalendarView.invalidateDecorators();
    }

    /**
     * Mirror of onWeeklyClick for the month view.
     */
    public void onMonthlyClick(View view) {
        weekCalendarView.setVisibility(View.GONE);
        materialCalendarView.setVisibility(View.VISIBLE);

        materialCalendarView.setCurrentDate(calendarDay);
        materialCalendarView.clearSelection();
        materialCalendarView.setDateSelected(calendarDay, true);
        materialCalendarView.invalidateDecorators();
    }

    /**
     * Receives taps from both views. The month view is also scrolled to the date when the week
     * view sent it, which keeps the two aligned. The list is refreshed from mapDayEvent as last
     * built; the map is not rebuilt here.
     */
    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        calendarDay = date;
        refreshCalendarDay = date;
        materialCalendarView.setCurrentDate(calendarDay , true);
        eventListAdapter.refreshView();

        // Compared field by field, because CalendarDay holds no time of day and cannot be matched
        // against the current instant directly.
        Calendar currentToday = Calendar.getInstance();
        if(date.getMonth() == currentToday.get(Calendar.MONTH) &&
                date.getYear() == currentToday.get(Calendar.YEAR) &&
                date.getDay() == currentToday.get(Calendar.DAY_OF_MONTH)){
            txtToday.setEnabled(false);
        } else {
            txtToday.setEnabled(true);
        }
    }

    /**
     * ----------------  SYNC WITH SERVER API ------------------------
     */

    /***
     * API LOAD LIST OF EVENT MEMBER
     */
    private void apiLoadCalendarList() {
        // Loads every event of deviceImei and replaces the whole local list. The loading indicator
        // is hidden on success and on failure alike.
        AsyncHttpClient client = new AsyncHttpClient();
        // AsyncHttpClient takes milliseconds, so this is 36 seconds.
        client.setTimeout(36000);
        // Cookie is PLAY_LANG=uk for an English locale and vi for any other, followed by the
        // stored login cookie.
        client.addHeader("Cookie", new StringBuilder().append("PLAY_LANG=").append((getResources().getConfiguration().locale.getLanguage().equals("en")) ? "uk" : "vi").append(";").append(mkidPreference.getLoginCookie()).toString());

        RequestParams params = new RequestParams();
        params.put("imei", deviceImei);

        // Show loading
        mkidApplication.showLoading(this);

        // Send API
        client.post(ApiDefine.API_CALENDAR_INIT, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response", response.toString());
                mkidApplication.hideLoading();
                try {
                    List<EventInfo> listData = new ArrayList<>();
                    // JSONObject.get throws when the key is missing. The catch below then only
                    // logs, listEvent keeps its old value and no rebuild happens.
                    if(response.get("events") != null) {
                        JSONArray events = JsonUtil.getJSONArray(response, "events");
                        for (int i = 0; i < events.length(); i++) {
                            EventInfo eventInfo = new EventInfo();
                            eventInfo.parseResponse(events.getJSONObject(i));
                            listData.add(eventInfo);
                        }
                    }
                    listEvent = listData;
                    updateCalendarEvent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(CalendarActivity.this);
            }
        });
    }

    /**
     * info is null for a new event. The dialog gets calendarDay as well as the event, and its
     * callbacks report a delete or a save.
     */
    private void showEventForm(EventInfo info) {
        selectedEvent = info;
        eventForm = new MkidCalendarDialog(this, info, calendarDay);
        eventForm.setListener(new MkidCalendarDialog.OnCalendarListener() {
            @Override
            public void onDeleteEvent(String eventId) {
                // Uses info captured here rather than eventId from the dialog.
                showAlertConfirmDelete(info);
            }

            @Override
            public void onSaveOrUpdateEvent(String eventId, String name, int year, int month, int day, int hourFrom, int minuteFrom, int hourTo, int minuteTo, String eventColor, List<String> action, int rule, List<Integer> dayOfWeek) {
                // Checks run in this order, and the first failure shows one error alert while the
                // form stays open: empty name, end before start, then rule 2 with no weekday.
                if(StringUtils.isEmptyString(name)){
                    mkidApplication.showErrorAlert(CalendarActivity.this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.ERROR_60005));
                } else if(hourTo < hourFrom || (hourTo == hourFrom && minuteTo < minuteFrom)){
                    mkidApplication.showErrorAlert(CalendarActivity.this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.ERROR_60007));
                } else if(rule == 2 && dayOfWeek.isEmpty()){
                    mkidApplication.showErrorAlert(CalendarActivity.this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.ERROR_60008));
                } else {
                    // The saved date becomes the selection, and the visible view is re-selected on
                    // it. Both click handlers ignore their View argument, so passing null is
                    // harmless.
                    calendarDay = CalendarDay.from(year, month, day);
                    if(materialCalendarView.isShown()) {
                        onMonthlyClick(null);
                    } else {
                        onWeeklyClick(null);
                    }
                    eventForm.dismiss();

                    // Convert local times to the server's GMT+7 time
                    Calendar localCalendarFrom = GregorianCalendar.getInstance(java.util.TimeZone.getDefault());
                    // The form's date and time are converted to GMT+7 together, so the date moves
                    // when the time crosses midnight there. For example, 09:30 on a device at
                    // GMT+0 becomes 16:30 on the same day, and 20:00 becomes 03:00 on the next.
                    localCalendarFrom.set(year, month, day, hourFrom, minuteFrom);
                    // GMT+7 is a fixed offset with no daylight saving, so the shift depends only
                    // on the device's offset at that instant.
                    Calendar calendarFrom = Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
                    calendarFrom.setTimeInMillis(localCalendarFrom.getTimeInMillis());
                    int startHour = calendarFrom.get(Calendar.HOUR_OF_DAY);
                    int startMinute = calendarFrom.get(Calendar.MINUTE);
                    int startDay = calendarFrom.get(Calendar.DAY_OF_MONTH);
                    int startMonth = calendarFrom.get(Calendar.MONTH);
                    int startYear = calendarFrom.get(Calendar.YEAR);

                    Calendar localCalendarTo = GregorianCalendar.getInstance(java.util.TimeZone.getDefault());
                    localCalendarTo.set(year, month, day, hourTo, minuteTo);
                    Calendar calendarTo = Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
                    calendarTo.setTimeInMillis(localCalendarTo.getTimeInMillis());
                    int endHour = calendarTo.get(Calendar.HOUR_OF_DAY);
                    int endMinute = calendarTo.get(Calendar.MINUTE);
                    int endDay = calendarTo.get(Calendar.DAY_OF_MONTH);
                    int endMonth = calendarTo.get(Calendar.MONTH);
                    int endYear = calendarTo.get(Calendar.YEAR);

                    // Text is day-month-year,hour:minute with two-digit fields and a 1-based
                    // month. Day 5, month index 2 and 09:05 give "05-03-", the year, then
                    // ",09:05".
                    String startDate = new StringBuilder().append((startDay < 10) ? new StringBuilder().append("0").append(startDay).toString() : startDay)
                            .append("-")
                            .append((startMonth + 1 < 10) ? new StringBuilder().append("0").append(startMonth + 1).toString() : (startMonth + 1))
                            .append("-")
                            .append(startYear)
                            .append(",")
                            .append((startHour < 10) ? new StringBuilder().append("0").append(startHour).toString() : startHour)
                            .append(":")
                            .append((startMinute < 10) ? new StringBuilder().append("0").append(startMinute).toString() : startMinute)
                            .toString();

                    // Same format as startDate, built from the converted end time.
                    String endDate = new StringBuilder().append((endDay < 10) ? new StringBuilder().append("0").append(endDay).toString() : endDay)
                            .append("-")
                            .append((endMonth + 1 < 10) ? new StringBuilder().append("0").append(endMonth + 1).toString() : (endMonth + 1))
                            .append("-")
                            .append(endYear)
                            .append(",")
                            .append((endHour < 10) ? new StringBuilder().append("0").append(endHour).toString() : endHour)
                            .append(":")
                            .append((endMinute < 10) ? new StringBuilder().append("0").append(endMinute).toString() : endMinute)
                            .toString();
                    apiAddOrUpdateEvent(eventId, name, startDate, endDate, eventColor, action, rule, dayOfWeek);
                }
            }
        });
        eventForm.show();
    }

    /**
     * Yes closes the event form and sends the delete. No closes only this confirmation, leaving
     * the form open.
     */
    private void showAlertConfirmDelete(EventInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CalendarActivity.this);
        builder.setTitle(getResources().getString(R.string.dialog_title_confirm))
                .setMessage(getResources().getString(R.string.calendar_delete_confirm))
                .setPositiveButton(getResources().getString(R.string.YES_I_SURE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        eventForm.dismiss();
                        apiDeleteCalendarEvent(info);
                    }

                })
                .setNegativeButton(getResources().getString(R.string.NO), null);
        Dialog dialogConfirm = builder.create();
        dialogConfirm.show();
    }

    /**
     * Sends the event to the edit endpoint; a success reply carries the device's full event list,
     * which replaces listEvent. No loading indicator is shown for this request.
     */
    private void apiAddOrUpdateEvent(String eventId, String name, String startDate, String endDate, String eventColor, List<String> actions, int rule, List<Integer> dayOfWeek) {
        mkidApplication.hideSoftKeyboard(this);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(36000);
        client.addHeader("Cookie", new StringBuilder().append("PLAY_LANG=").append((getResources().getConfiguration().locale.getLanguage().equals("en")) ? "uk" : "vi").append(";").append(mkidPreference.getLoginCookie()).toString());

        RequestParams params = new RequestParams();
        params.put("imei", deviceImei);
        params.put("title", name);
        params.put("timeStart", startDate);
        params.put("timeEnd", endDate);
        params.put("colorEvent", eventColor);

        // One flag digit per action, in a fixed order
        String action = "";
        // Positions are SILENT, LOCKMEDIA, DISPLAY, AUDIO and VIB, with each 1 or 0. Actions
        // DISPLAY and VIB give "00101", and an empty list gives "00000". Unknown action names are
        // ignored.
        for(int i = 0; i < 5; i++){
            int value = 0;
            if(i == 0 && actions.contains("SILENT")){
                value = 1;
            } else if(i == 1 && actions.contains("LOCKMEDIA")){
                value = 1;
            } else if(i == 2 && actions.contains("DISPLAY")){
                value = 1;
            } else if(i == 3 && actions.contains("AUDIO")){
                value = 1;
            } else if(i == 4 && actions.contains("VIB")){
                value = 1;
            }
            action = action + value;
        }
        params.put("action", action);
        params.put("rule", rule);

        // Joins the weekday numbers with commas and no leading comma: [1, 3, 5] gives "1,3,5", and
        // an empty list gives "".
        String numberDayStr = "";
        for(int number : dayOfWeek){
            if(StringUtils.isEmptyString(numberDayStr)){
                numberDayStr = numberDayStr + number;
            } else {
                numberDayStr = numberDayStr + "," + number;
            }
        }

        params.put("dayOfWeek", numberDayStr);
        // id goes out only for a non-empty eventId, so a request without it carries no event
        // identity.
        if(!StringUtils.isEmptyString(eventId)){
            params.put("id", eventId);
        }
        client.post(ApiDefine.API_CALENDAR_EDIT, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response", response.toString());
                try {
                    int status = response.getInt("status");
                    // Any other status shows the server's errorCode; a reply missing status, data
                    // or errorCode ends in the catch, with nothing shown and the list unchanged.
                    if(status == ApiDefine.SUCCESS){

                        JSONArray events = JsonUtil.getJSONArray(response.getJSONObject("data"), "events");
                        List<EventInfo> listData = new ArrayList<EventInfo>();
                        for (int i = 0; i < events.length(); i++) {
                            EventInfo eventInfo = new EventInfo();
                            eventInfo.parseResponse(events.getJSONObject(i));
                            listData.add(eventInfo);
                        }
                        listEvent = listData;
                        updateCalendarEvent();
                    } else {
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(CalendarActivity.this, errorCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // This request showed no loading indicator, so only the network alert is needed here.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.showErrorNetworkAlert(CalendarActivity.this);
            }
        });
    }

    /**
     * info must be non-null, as its id is read directly. The reply is handled like the save reply:
     * a success replaces the whole list with data.events, and any other status shows errorCode.
     */
    private void apiDeleteCalendarEvent(EventInfo info) {
        mkidApplication.hideSoftKeyboard(this);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(36000);
        client.addHeader("Cookie", new StringBuilder().append("PLAY_LANG=").append((getResources().getConfiguration().locale.getLanguage().equals("en")) ? "uk" : "vi").append(";").append(mkidPreference.getLoginCookie()).toString());

        RequestParams params = new RequestParams();
        params.put("imei", deviceImei);
        params.put("id", info.getId());

        client.post(ApiDefine.API_CALENDAR_DELETE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response", response.toString());
                try {
                    int status = response.getInt("status");
                    if(status == ApiDefine.SUCCESS){
                        JSONArray events = JsonUtil.getJSONArray(response.getJSONObject("data"), "events");
                        List<EventInfo> listData = new ArrayList<EventInfo>();
                        for (int i = 0; i < events.length(); i++) {
                            EventInfo eventInfo = new EventInfo();
                            eventInfo.parseResponse(events.getJSONObject(i));
                            listData.add(eventInfo);
                        }
                        listEvent = listData;
                        updateCalendarEvent();
                    } else {
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(CalendarActivity.this, errorCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.showErrorNetworkAlert(CalendarActivity.this);
            }
        });
    }

    /**
     * Holds the selected day's events; refreshView must run after calendarDay or mapDayEvent
     * changes for the rows to match.
     */
    private class EventListAdapter extends BaseAdapter {

        private List<EventInfo> listData = new ArrayList<EventInfo>();

        public void refreshView() {
            long keyDay = calendarDay.getCalendar().getTimeInMillis();
            if(mapDayEvent.containsKey(keyDay)){
                // listData is the map's own list, not a copy, so sorting also reorders the entry
                // in mapDayEvent.
                listData = mapDayEvent.get(keyDay);
                // Sorted by start millis. A repeating event keeps its first start, so one that
                // began on an earlier day sorts ahead of a one-off event even when its time of day
                // is later.
                Collections.sort(listData, new Comparator<EventInfo>() {
                    @Override
                    public int compare(EventInfo event1, EventInfo event2) {
                        // Explicit comparisons avoid casting a long difference to int, which could
                        // flip the sign for starts about 25 days apart or more.
                        return event1.getStartDate() < event2.getStartDate() ? -1 : event1.getStartDate() > event2.getStartDate() ? 1 : 0;
                    }
                });
                txtNoEvent.setVisibility(View.GONE);
            } else {
                listData = new ArrayList<>();
                txtNoEvent.setVisibility(View.VISIBLE);
            }
            CalendarDay today = CalendarDay.today();
            // Both values are midnights from CalendarDay, so today itself still shows viewNewEvent
            // and only earlier days hide it.
            if(keyDay < today.getCalendar().getTimeInMillis()){
                viewNewEvent.setVisibility(View.GONE);
            } else {
                viewNewEvent.setVisibility(View.VISIBLE);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int i) {
            return listData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row position doubles as the id; ids are not stable across refreshes.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // A new row is inflated on every call.
            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_event_item, null);
            EventInfo entry = listData.get(position);
            TextView txtColor = (TextView) view.findViewById(R.id.txtColor);
            TextView txtTime = (TextView) view.findViewById(R.id.txtTime);
            TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);

            Calendar calendar = Calendar.getInstance();
            // Shows the event's first start time in the device's time zone, which for repeating
            // events is also the time of every occurrence.
            calendar.setTimeInMillis(entry.getStartDate());

            // Color.parseColor throws IllegalArgumentException when the server's color string is
            // not a format it accepts.
            txtColor.setBackgroundColor(Color.parseColor(entry.getColor()));
            txtTitle.setText(entry.getTitle());

            // Follows the system's 24-hour setting; 7:05 in the evening shows as 19:05 here and
            // 07:05 PM otherwise.
            if(DateFormat.is24HourFormat(CalendarActivity.this)) {
                int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                txtTime.setText(new StringBuilder().append((hourOfDay < 10) ? new StringBuilder().append("0").append(hourOfDay).toString() : hourOfDay)
                        .append(":")
                        .append((minute < 10) ? new StringBuilder().append("0").append(minute).toString() : minute).toString());
            } else {
                int hour = calendar.get(Calendar.HOUR);
                int minute = calendar.get(Calendar.MINUTE);
                int amPm = calendar.get(Calendar.AM_PM);
                if(amPm == Calendar.AM){
                    // Calendar.HOUR is 0 during the midnight hour, which is shown as 12.
                    txtTime.setText(new StringBuilder().append((hour == 0) ? "12" : (hour < 10) ? new StringBuilder().append("0").append(hour).toString() : hour)
                            .append(":")
                            .append((minute < 10) ? new StringBuilder().append("0").append(minute).toString() : minute)
                            .append(" AM")
                            .toString());
                } else {
                    // Calendar.HOUR is 0 during the noon hour too, so 12:30 in the afternoon
                    // arrives here as hour 0 PM and is shown as "12:30 PM".
                    if(hour == 0){
                        txtTime.setText(new StringBuilder().append("12:")
                                .append((minute < 10) ? new StringBuilder().append("0").append(minute).toString() : minute)
                                .append(" PM")
                                .toString());
                    } else {
                        txtTime.setText(new StringBuilder().append((hour < 10) ? new StringBuilder().append("0").append(hour).toString() : hour)
                                .append(":")
                                .append((minute < 10) ? new StringBuilder().append("0").append(minute).toString() : minute)
                                .append(" PM")
                                .toString());
                    }
                }
            }

            return view;
        }
    }
}
