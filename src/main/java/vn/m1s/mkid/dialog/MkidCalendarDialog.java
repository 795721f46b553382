/*
 * Shows a form dialog for creating or editing a calendar event: title, date, start and end time,
 * colour, alert actions and a repeat rule. initDialog looks up and wires every view, then
 * updateDataInfo fills the form, either with defaults for a new event or from the given EventInfo
 * in edit mode. The date and time pickers write back into the shared year/month/day and
 * hour/minute fields. The Save button reads those fields together with the checkbox and radio
 * states and hands them to OnCalendarListener. Nothing is reported until setListener has been
 * called, and the nested DurationTimePickDialog supplies time pickers whose minutes move in fixed
 * steps.
 */
package vn.m1s.mkid.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uz.shift.colorpicker.LineColorPicker;

import vn.m1s.mkid.R;
import vn.m1s.mkid.model.EventInfo;

/**
 * Form state lives in the fields below between picker callbacks and the Save click, and every view
 * reference is assigned once in initDialog.
 */
public class MkidCalendarDialog extends Dialog {

    private Context context;
    /**
     * The event being edited, or null for a new event. This choice drives the header text, the
     * Delete button and the default weekday in updateDataInfo, and it sets the eventId passed on
     * save.
     */
    private EventInfo eventInfo;
    // Today unless the constructor is given a selected day.
    private CalendarDay calendarDay = CalendarDay.today();
    /**
     * Scratch Calendar that updateDataInfo reuses for the current moment, the selected day and the
     * event's start and end instants. Its value means nothing lasting once that method returns.
     */
    private Calendar calendar;
    /**
     * Receives save and delete calls. It is null until setListener is called, and while it is null
     * both buttons do nothing beyond their own view work.
     */
    private OnCalendarListener listener;

    private TextView txtHeaderForm;
    private EditText txtEventName;
    private TextView txtEventDate;
    private TextView txtTimeFrom;
    private TextView txtTimeTo;

    private CheckBox chkRepeat;
    private View layoutRepeat;
    private View layoutDaily;
    private LineColorPicker colorPicker;
    private CheckBox chkAudio;
    private CheckBox chkVibrate;
    private CheckBox chkSilent;
    private CheckBox chkLockMedia;
    private RadioButton rdDaily;
    private RadioButton rdWeekly;
    private RadioButton rdMonthly;
    private RadioButton rdYearly;
    private CheckBox chkMon;
    private CheckBox chkTue;
    private CheckBox chkWed;
    private CheckBox chkThu;
    private CheckBox chkFri;
    private CheckBox chkSat;
    private CheckBox chkSun;

    private Button btnDelete;

    /**
     * Start and end time in 24-hour form, hour 0–23 and minute 0–59. updateDataInfo and the time
     * pickers set them, Save reads them, and the pickers open on them.
     */
    private int hourFrom;
    private int minuteFrom;
    private int hourTo;
    private int minuteTo;
    /**
     * The chosen date. Month is zero-based as in Calendar and DatePicker, so month index 0 is
     * shown as "01".
     */
    private int year;
    private int month;
    private int day;

    /**
     * Like the other constructors that take no EventInfo, this opens a new-event form dated today.
     */
    public MkidCalendarDialog(Context context) {
        super(context);
        this.initDialog(context);
    }

    public MkidCalendarDialog(Context context, int theme) {
        super(context, theme);
        this.initDialog(context);
    }

    /**
     * Opens an edit form for eventInfo, dated today because calendarDay keeps its default.
     */
    public MkidCalendarDialog(Context context, int theme, EventInfo eventInfo) {
        super(context, theme);
        this.eventInfo = eventInfo;
        this.initDialog(context);
    }

    /**
     * Uses a translucent full-screen theme. eventInfo and calendarDay are stored before initDialog
     * because updateDataInfo, which runs at its end, reads both. The assignment here replaces the
     * today value set by the field initializer.
     */
    public MkidCalendarDialog(Context context, EventInfo eventInfo, CalendarDay selectDay) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.eventInfo = eventInfo;
        calendarDay = selectDay;
        initDialog(context);

    }

    protected MkidCalendarDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.initDialog(context);
    }

    /**
     * The title feature is requested before setContentView because a Window accepts features only
     * before its content is set. The views are then looked up and wired, and updateDataInfo runs
     * last, once every view field is assigned. Some listeners are created before the views they
     * touch are assigned (layoutDaily and the weekday boxes). They still work because they only
     * run on later user clicks, after this method has returned.
     */
    private void initDialog(Context context) {
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_calendar_form);
        this.setCanceledOnTouchOutside(true);
        // Asks for the soft keyboard to show when the dialog opens. closeKeyBoardAndRemoveCursor
        // later switches this to adjust-resize or hides the keyboard.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        txtHeaderForm = (TextView) findViewById(R.id.txtHeaderForm);
        btnDelete = (Button) findViewById(R.id.btnDelete);

        txtEventName = (EditText) findViewById(R.id.txtEventName);
        // Tapping the title shows its cursor and clears the untitled placeholder, so typing starts
        // on an empty field.
        txtEventName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyBoardAndRemoveCursor(true);
            }
        });

        txtEventDate = (TextView) findViewById(R.id.txtEventDate);
        // Each picker field first hides the keyboard and cursor, putting the placeholder back if
        // the title was left empty, and then opens its picker.
        txtEventDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyBoardAndRemoveCursor(false);
                onSelectEventDayClick(view);
            }
        });

        txtTimeFrom = (TextView) findViewById(R.id.txtTimeFrom);
        txtTimeFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyBoardAndRemoveCursor(false);
                onSelectTimeFromClick(view);
            }
        });

        txtTimeTo = (TextView) findViewById(R.id.txtTimeTo);
        txtTimeTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyBoardAndRemoveCursor(false);
                onSelectTimeToClick(view);
            }
        });

        // INITIALIZING COLOR PICKER VIEW
        colorPicker = (LineColorPicker) findViewById(R.id.colorPicker);

        // INITIALIZING ACTION
        chkAudio = (CheckBox) findViewById(R.id.chkAudio);
        chkVibrate = (CheckBox) findViewById(R.id.chkVibrate);
        chkSilent = (CheckBox) findViewById(R.id.chkSilent);
        // Silent rules out the two sound options. Their boxes are hidden rather than unchecked,
        // and Save skips them while Silent is checked, so their ticks survive toggling Silent off
        // again.
        chkSilent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    chkAudio.setVisibility(View.GONE);
                    chkVibrate.setVisibility(View.GONE);
                } else {
                    chkAudio.setVisibility(View.VISIBLE);
                    chkVibrate.setVisibility(View.VISIBLE);
                }
            }
        });
        chkLockMedia = (CheckBox) findViewById(R.id.chkLockMedia);

        rdDaily = (RadioButton) findViewById(R.id.rdDaily);
        rdWeekly = (RadioButton) findViewById(R.id.rdWeekly);
        rdMonthly = (RadioButton) findViewById(R.id.rdMonthly);
        rdYearly = (RadioButton) findViewById(R.id.rdYearly);
        // Each repeat radio clears the other three itself, so exactly one stays checked. Only
        // Weekly shows the weekday row.
        rdDaily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyBoardAndRemoveCursor(false);
                rdDaily.setChecked(true);
                rdWeekly.setChecked(false);
                rdMonthly.setChecked(false);
                rdYearly.setChecked(false);
                layoutDaily.setVisibility(View.GONE);
            }
        });
        rdWeekly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyBoardAndRemoveCursor(false);
                rdDaily.setChecked(false);
                rdWeekly.setChecked(true);
                rdMonthly.setChecked(false);
                rdYearly.setChecked(false);
                layoutDaily.setVisibility(View.VISIBLE);
                // Pre-ticks the weekday of the selected day, unless the event being edited is
                // already weekly and updateDataInfo has set its saved days. Boxes that are already
                // ticked stay ticked. For example, a selected Wednesday ticks chkWed.
                if (eventInfo == null || eventInfo.getRule() != 2) {
                    int dayWeek = calendarDay.getCalendar().get(Calendar.DAY_OF_WEEK);
                    if (dayWeek == Calendar.MONDAY) {
                        chkMon.setChecked(true);
                    } else if (dayWeek == Calendar.TUESDAY) {
                        chkTue.setChecked(true);
                    } else if (dayWeek == Calendar.WEDNESDAY) {
                        chkWed.setChecked(true);
                    } else if (dayWeek == Calendar.THURSDAY) {
                        chkThu.setChecked(true);
                    } else if (dayWeek == Calendar.FRIDAY) {
                        chkFri.setChecked(true);
                    } else if (dayWeek == Calendar.SATURDAY) {
                        chkSat.setChecked(true);
                    } else if (dayWeek == Calendar.SUNDAY) {
                        chkSun.setChecked(true);
                    }
                }
            }
        });
        rdMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyBoardAndRemoveCursor(false);
                rdDaily.setChecked(false);
                rdWeekly.setChecked(false);
                rdMonthly.setChecked(true);
                rdYearly.setChecked(false);
                layoutDaily.setVisibility(View.GONE);
            }
        });
        rdYearly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyBoardAndRemoveCursor(false);
                rdDaily.setChecked(false);
                rdWeekly.setChecked(false);
                rdMonthly.setChecked(false);
                rdYearly.setChecked(true);
                layoutDaily.setVisibility(View.GONE);
            }
        });

        layoutRepeat = findViewById(R.id.layoutRepeat);
        layoutDaily = findViewById(R.id.layoutDaily);
        chkRepeat = (CheckBox) findViewById(R.id.chkRepeat);
        // Turning repeat on always resets the choice to Daily and hides the weekday row. Turning
        // it off only hides the section and leaves the radios and weekdays as they were; Save
        // ignores them while the box is unchecked.
        chkRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    closeKeyBoardAndRemoveCursor(false);
                    layoutRepeat.setVisibility(View.VISIBLE);
                    rdDaily.setChecked(true);
                    rdWeekly.setChecked(false);
                    rdMonthly.setChecked(false);
                    rdYearly.setChecked(false);
                    layoutDaily.setVisibility(View.GONE);
                } else {
                    layoutRepeat.setVisibility(View.GONE);
                }
            }
        });
        chkMon = (CheckBox) findViewById(R.id.chkMon);
        chkTue = (CheckBox) findViewById(R.id.chkTue);
        chkWed = (CheckBox) findViewById(R.id.chkWed);
        chkThu = (CheckBox) findViewById(R.id.chkThu);
        chkFri = (CheckBox) findViewById(R.id.chkFri);
        chkSat = (CheckBox) findViewById(R.id.chkSat);
        chkSun = (CheckBox) findViewById(R.id.chkSun);

        // INITIALIZING BUTTON
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        // Closes the dialog without calling the listener.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dissmiss dialog
                dismiss();
            }
        });
        Button btnSave = (Button) findViewById(R.id.btnSave);
        // Reads the whole form at click time. The dialog itself stays open after the callback.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save event for month calendar
                String title = txtEventName.getText().toString();
                // For an opaque colour, toHexString gives eight digits with alpha first. Dropping
                // the first two, as done below, turns 0xFF7BD148 into "ff7bd148" and then
                // "#7bd148", the form that getColorIdFromColor reads back.
                String eventColor = Integer.toHexString(colorPicker.getColor());
                // convert from int color to hex color
                eventColor = "#" + eventColor.substring(2);
                Log.i("Color", eventColor);
                // Action keys go in a fixed order: SILENT alone, or AUDIO and VIB as ticked, then
                // LOCKMEDIA. An empty list means no box was ticked.
                List<String> action = new ArrayList<String>();
                if (chkSilent.isChecked()) {
                    action.add("SILENT");
                } else {
                    if (chkAudio.isChecked()) {
                        action.add("AUDIO");
                    }
                    if (chkVibrate.isChecked()) {
                        action.add("VIB");
                    }
                }
                if (chkLockMedia.isChecked()) {
                    action.add("LOCKMEDIA");
                }

                int rule = 0; // 0: not repeat 1: daily; 2: weekly; 3: monthly; 4: yearly

                // Filled only for the weekly rule, numbering Monday 1 through Sunday 7, unlike
                // Calendar where Sunday is 1. For example, Mon and Fri ticked gives [1, 5]. Every
                // other rule passes an empty list, and so does Weekly with no day ticked.
                List<Integer> dayOfWeek = new ArrayList<Integer>();
                // With repeat unchecked the rule stays 0, whichever radio is set.
                if (chkRepeat.isChecked()) {
                    if (rdDaily.isChecked()) {
                        rule = 1;
                    } else if (rdWeekly.isChecked()) {
                        rule = 2;
                        if (chkMon.isChecked()) {
                            dayOfWeek.add(1);
                        }
                        if (chkTue.isChecked()) {
                            dayOfWeek.add(2);
                        }
                        if (chkWed.isChecked()) {
                            dayOfWeek.add(3);
                        }
                        if (chkThu.isChecked()) {
                            dayOfWeek.add(4);
                        }
                        if (chkFri.isChecked()) {
                            dayOfWeek.add(5);
                        }
                        if (chkSat.isChecked()) {
                            dayOfWeek.add(6);
                        }
                        if (chkSun.isChecked()) {
                            dayOfWeek.add(7);
                        }

                    } else if (rdMonthly.isChecked()) {
                        rule = 3;
                    } else if (rdYearly.isChecked()) {
                        rule = 4;
                    }
                }
                if (listener != null) {
                    // A null id tells the listener to create a new event, while an edit passes the
                    // existing event's id.
                    String eventId = null;
                    if (eventInfo != null) {
                        eventId = eventInfo.getId();
                    }
                    listener.onSaveOrUpdateEvent(eventId,
                            title, year, month, day, hourFrom, minuteFrom, hourTo, minuteTo,
                            eventColor, action, rule, dayOfWeek);
                }
            }
        });
        // Passes the edited event's id. updateDataInfo makes this button visible only when
        // eventInfo is set.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDeleteEvent(eventInfo.getId());
                }
            }
        });

        updateDataInfo();
    }

    /**
     * Handles both directions. True shows the cursor, clears the placeholder, focuses the title
     * and resizes the window for the keyboard. False hides the cursor, puts the placeholder back
     * into an empty title and hides the keyboard. Any exception is printed and ignored.
     */
    private void closeKeyBoardAndRemoveCursor(boolean isOpenKeyboard) {
        txtEventName.setCursorVisible(isOpenKeyboard);
        if (isOpenKeyboard) {
            try {
                String tieuDe = txtEventName.getText().toString();
                // Only the exact placeholder text is cleared, so a real title is kept.
                if (tieuDe.equals(context.getResources().getString(R.string.calendar_untitled))) {
                    txtEventName.setText("");
                }
                txtEventName.requestFocus();
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // An empty title gets the placeholder back whenever another control of the form is
                // tapped.
                if (txtEventName.getText().toString().equals("")) {
                    txtEventName.setText(context.getResources().getString(R.string.calendar_untitled));
                }
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtEventName.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the form in two passes. First come the defaults: start now, end 30 minutes later, and
     * the date from calendarDay. For an event being edited, the times, title, colour, actions and
     * repeat settings are then overwritten from eventInfo. The date still comes from calendarDay,
     * not from the event's start.
     */
    private void updateDataInfo() {
        // A fresh instance holds the current moment, which becomes the default start time.
        calendar = Calendar.getInstance();
        hourFrom = calendar.get(Calendar.HOUR_OF_DAY);
        minuteFrom = calendar.get(Calendar.MINUTE);
        // Adding 30 minutes carries into the hour and day as needed. A start of 23:45 gives an end
        // of 00:15, so hourTo can be smaller than hourFrom.
        calendar.add(Calendar.MINUTE, 30);
        hourTo = calendar.get(Calendar.HOUR_OF_DAY);
        minuteTo = calendar.get(Calendar.MINUTE);

        // The 24-hour text pads both parts to two digits, so 9:05 shows "09:05".
        if (DateFormat.is24HourFormat(context)) {
            txtTimeFrom.setText(((hourFrom < 10) ? "0" + hourFrom : hourFrom) + ":" + ((minuteFrom < 10) ? "0" + minuteFrom : minuteFrom));
        } else {
            // Only the time of this Calendar matters. It converts hourFrom into the 12-hour hour
            // and the AM/PM flag.
            Calendar dateTime = Calendar.getInstance();
            dateTime.set(Calendar.HOUR_OF_DAY, hourFrom);
            dateTime.set(Calendar.MINUTE, minuteFrom);
            // Calendar.HOUR runs 0–11 and its 0 shows as 12, so 13:05 shows "01:05 PM" and 12:30 shows "12:30 PM".
            int hour = dateTime.get(Calendar.HOUR) == 0 ? 12 : dateTime.get(Calendar.HOUR);
            int minute = dateTime.get(Calendar.MINUTE);
            int isAm = dateTime.get(Calendar.AM_PM);
            if (isAm == Calendar.AM) {
                txtTimeFrom.setText(((hour < 10) ? "0" + hour : hour)
                        + ":" + ((minute < 10) ? "0" + minute : minute) + " AM");
            } else {
                txtTimeFrom.setText(((hour < 10) ? "0" + hour : hour)
                        + ":" + ((minute < 10) ? "0" + minute : minute) + " PM");
            }
        }

        // Same formatting as for the start time, applied to the default end time.
        if (DateFormat.is24HourFormat(context)) {
            txtTimeTo.setText(((hourTo < 10) ? "0" + hourTo : hourTo) + ":" + ((minuteTo < 10) ? "0" + minuteTo :
                    minuteTo));
        } else {
            Calendar dateTime = Calendar.getInstance();
            dateTime.set(Calendar.HOUR_OF_DAY, hourTo);
            dateTime.set(Calendar.MINUTE, minuteTo);
            int hour = dateTime.get(Calendar.HOUR) == 0 ? 12 : dateTime.get(Calendar.HOUR);
            int minute = dateTime.get(Calendar.MINUTE);
            int isAm = dateTime.get(Calendar.AM_PM);
            if (isAm == Calendar.AM) {
                txtTimeTo.setText(((hour < 10) ? "0" + hour : hour)
                        + ":" + ((minute < 10) ? "0" + minute : minute) + " AM");
            } else {
                txtTimeTo.setText(((hour < 10) ? "0" + hour : hour)
                        + ":" + ((minute < 10) ? "0" + minute : minute) + " PM");
            }
        }

        // Reuses the scratch Calendar for the selected day. Calendar months are zero-based, so the
        // text adds 1: day 5 with month index 2 shows "05-03-" followed by the year.
        calendar.setTimeInMillis(calendarDay.getCalendar().getTimeInMillis());
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        txtEventDate.setText((day < 10 ? "0" + day : day) + "-" + (month + 1 < 10 ? "0" + (month + 1) : (month + 1)) + "-" + year);

        // A new event gets the selected day's weekday pre-ticked so it is ready if Weekly is
        // chosen. The row stays hidden until then.
        if (eventInfo == null) {
            int dayWeek = calendar.get(Calendar.DAY_OF_WEEK);
            if (dayWeek == Calendar.MONDAY) {
                chkMon.setChecked(true);
            } else if (dayWeek == Calendar.TUESDAY) {
                chkTue.setChecked(true);
            } else if (dayWeek == Calendar.WEDNESDAY) {
                chkWed.setChecked(true);
            } else if (dayWeek == Calendar.THURSDAY) {
                chkThu.setChecked(true);
            } else if (dayWeek == Calendar.FRIDAY) {
                chkFri.setChecked(true);
            } else if (dayWeek == Calendar.SATURDAY) {
                chkSat.setChecked(true);
            } else if (dayWeek == Calendar.SUNDAY) {
                chkSun.setChecked(true);
            }
        } else {
            // In edit mode the header text changes and Delete appears.
            txtHeaderForm.setText(context.getString(R.string.calendar_edit));
            btnDelete.setVisibility(View.VISIBLE);
            txtEventName.setText(eventInfo.getTitle());
            // The start and end are millisecond instants, read through a Calendar in the device's
            // default time zone, and only their hour and minute are kept.
            long startDate = eventInfo.getStartDate();
            calendar.setTimeInMillis(startDate);
            hourFrom = calendar.get(Calendar.HOUR_OF_DAY);
            minuteFrom = calendar.get(Calendar.MINUTE);
            long endTimeTemp = eventInfo.getEndDate();
            // an end before the start falls back to a 15 minute event
            if (eventInfo.getStartDate() > eventInfo.getEndDate()) {
                endTimeTemp = eventInfo.getStartDate() + 15 * 60 * 1000;
            }
            calendar.setTimeInMillis(endTimeTemp);
            hourTo = calendar.get(Calendar.HOUR_OF_DAY);
            minuteTo = calendar.get(Calendar.MINUTE);

            // Same formatting as the defaults above, redone with the event's own times.
            if (DateFormat.is24HourFormat(context)) {
                txtTimeFrom.setText(((hourFrom < 10) ? "0" + hourFrom : hourFrom) + ":" + ((minuteFrom < 10) ? "0" + minuteFrom : minuteFrom));
            } else {
                Calendar dateTime = Calendar.getInstance();
                dateTime.set(Calendar.HOUR_OF_DAY, hourFrom);
                dateTime.set(Calendar.MINUTE, minuteFrom);
                int hour = dateTime.get(Calendar.HOUR) == 0 ? 12 : dateTime.get(Calendar.HOUR);
                int minute = dateTime.get(Calendar.MINUTE);
                int isAm = dateTime.get(Calendar.AM_PM);
                if (isAm == Calendar.AM) {
                    txtTimeFrom.setText(((hour < 10) ? "0" + hour : hour)
                            + ":" + ((minute < 10) ? "0" + minute : minute) + " AM");
                } else {
                    txtTimeFrom.setText(((hour < 10) ? "0" + hour : hour)
                            + ":" + ((minute < 10) ? "0" + minute : minute) + " PM");
                }
            }


            if (DateFormat.is24HourFormat(context)) {
                txtTimeTo.setText(((hourTo < 10) ? "0" + hourTo : hourTo) + ":" + ((minuteTo < 10) ? "0" + minuteTo :
                        minuteTo));
            } else {
                Calendar dateTime = Calendar.getInstance();
                dateTime.set(Calendar.HOUR_OF_DAY, hourTo);
                dateTime.set(Calendar.MINUTE, minuteTo);
                int hour = dateTime.get(Calendar.HOUR) == 0 ? 12 : dateTime.get(Calendar.HOUR);
                int minute = dateTime.get(Calendar.MINUTE);
                int isAm = dateTime.get(Calendar.AM_PM);
                if (isAm == Calendar.AM) {
                    txtTimeTo.setText(((hour < 10) ? "0" + hour : hour)
                            + ":" + ((minute < 10) ? "0" + minute : minute) + " AM");
                } else {
                    txtTimeTo.setText(((hour < 10) ? "0" + hour : hour)
                            + ":" + ((minute < 10) ? "0" + minute : minute) + " PM");
                }
            }
            // Maps the stored hex string back to a picker position. A colour that is not listed
            // selects position 0.
            colorPicker.setSelectedColorPosition(getColorIdFromColor(eventInfo.getColor()));
            // Unknown keys are skipped. Ticking SILENT runs its listener, which hides Audio and
            // Vibrate.
            List<String> action = eventInfo.getAction();
            for (String key : action) {
                if (key.equals("SILENT")) {
                    chkSilent.setChecked(true);
                } else if (key.equals("VIB")) {
                    chkVibrate.setChecked(true);
                } else if (key.equals("AUDIO")) {
                    chkAudio.setChecked(true);
                } else if (key.equals("LOCKMEDIA")) {
                    chkLockMedia.setChecked(true);
                }
            }

            // Setting chkRepeat to true fires its listener, which checks Daily and hides the
            // weekday row. The lines after it then replace that default with the saved rule.
            if (eventInfo.getRule() == 0) {
                chkRepeat.setChecked(false);
            } else {
                chkRepeat.setChecked(true);
                // Daily is cleared first so that only the saved rule's radio ends up checked. A
                // rule outside 1–4 leaves no radio checked.
                rdDaily.setChecked(false);
                if (eventInfo.getRule() == 1) {
                    rdDaily.setChecked(true);
                } else if (eventInfo.getRule() == 2) {
                    rdWeekly.setChecked(true);
                    layoutDaily.setVisibility(View.VISIBLE);
                    // Saved days use 1 for Monday through 7 for Sunday, as Save writes them. Any
                    // other number is ignored.
                    List<Integer> dayOfWeek = eventInfo.getDaysOfWeek();
                    for (int dayWeek : dayOfWeek) {
                        if (dayWeek == 1) { // monday
                            chkMon.setChecked(true);
                        } else if (dayWeek == 2) { //  tuesday
                            chkTue.setChecked(true);
                        } else if (dayWeek == 3) { // wednessday
                            chkWed.setChecked(true);
                        } else if (dayWeek == 4) { // thursday
                            chkThu.setChecked(true);
                        } else if (dayWeek == 5) { // friday
                            chkFri.setChecked(true);
                        } else if (dayWeek == 6) { // saturday
                            chkSat.setChecked(true);
                        } else if (dayWeek == 7) { // sunday
                            chkSun.setChecked(true);
                        }
                    }
                } else if (eventInfo.getRule() == 3) {
                    rdMonthly.setChecked(true);
                } else if (eventInfo.getRule() == 4) {
                    rdYearly.setChecked(true);
                }
            }
        }
    }

    /**
     * Returns the colour-picker position for one of twelve hex strings, compared
     * case-insensitively, so "#5484ED" gives 1. Any other string gives 0. color must not be null,
     * since toLowerCase is called on it.
     */
    private int getColorIdFromColor(String color) {
        String colorLowerCase = color.toLowerCase();
        if (colorLowerCase.equals("#7bd148")) {
            return 0;
        } else if (colorLowerCase.equals("#5484ed")) {
            return 1;
        } else if (colorLowerCase.equals("#a4bdfc")) {
            return 2;
        } else if (colorLowerCase.equals("#46d6db")) {
            return 3;
        } else if (colorLowerCase.equals("#7ae7bf")) {
            return 4;
        } else if (colorLowerCase.equals("#51b749")) {
            return 5;
        } else if (colorLowerCase.equals("#fbd75b")) {
            return 6;
        } else if (colorLowerCase.equals("#ffb878")) {
            return 7;
        } else if (colorLowerCase.equals("#ff887c")) {
            return 8;
        } else if (colorLowerCase.equals("#dc2127")) {
            return 9;
        } else if (colorLowerCase.equals("#dbadff")) {
            return 10;
        } else if (colorLowerCase.equals("#e1e1e1")) {
            return 11;
        }
        return 0;
    }

    /**
     * Opens a DatePickerDialog on the current year, month and day fields. A choice updates them
     * and the date text, in the same day-month-year form as updateDataInfo.
     */
    public void onSelectEventDayClick(View view) {
        DatePickerDialog dialog = new DatePickerDialog(context,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int selectedYear,
                                          int selectedMonth, int selectedDay) {
                        // DatePicker months are zero-based like Calendar's, so the field keeps the
                        // same convention.
                        year = selectedYear;
                        month = selectedMonth;
                        day = selectedDay;

                        txtEventDate.setText((day < 10 ? "0" + day : day) +
                                "-" +
                                (month + 1 < 10 ? "0" + (month + 1) : (month + 1)) +
                                "-" + year);
                    }
                },
                year, month, day);
        // The earliest selectable time is the start of today, down to the second, so past days
        // cannot be picked.
        Calendar minDate = Calendar.getInstance();
        minDate.set(Calendar.MINUTE, 0);
        minDate.set(Calendar.HOUR_OF_DAY, 0);
        minDate.set(Calendar.SECOND, 0);

        dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        dialog.show();
    }

    /**
     * Opens a stepping time picker on the current start time with 5-minute steps. The chosen hour
     * and minute replace hourFrom and minuteFrom.
     */
    public void onSelectTimeFromClick(View view) {
        TimePickerDialog dialog = new DurationTimePickDialog(context,
                new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker timePicker, int selectedHour,
                                          int selectedMinute) {
                        hourFrom = selectedHour;
                        minuteFrom = selectedMinute;
                        // The text format follows the picker's own mode, which was set from the
                        // device's 24-hour preference when the dialog was built.
                        if (timePicker.is24HourView()) {
                            txtTimeFrom.setText(((hourFrom < 10) ? "0" + hourFrom : hourFrom) + ":" + ((minuteFrom < 10) ? "0" + minuteFrom : minuteFrom));
                        } else {
                            Calendar dateTime = Calendar.getInstance();
                            dateTime.set(Calendar.HOUR_OF_DAY, hourFrom);
                            dateTime.set(Calendar.MINUTE, minuteFrom);
                            int hour = dateTime.get(Calendar.HOUR) == 0 ? 12 : dateTime.get(Calendar.HOUR);
                            int minute = dateTime.get(Calendar.MINUTE);
                            int isAm = dateTime.get(Calendar.AM_PM);
                            if (isAm == Calendar.AM) {
                                txtTimeFrom.setText(((hour < 10) ? "0" + hour : hour)
                                        + ":" + ((minute < 10) ? "0" + minute : minute) + " AM");
                            } else {
                                txtTimeFrom.setText(((hour < 10) ? "0" + hour : hour)
                                        + ":" + ((minute < 10) ? "0" + minute : minute) + " PM");
                            }
                        }
                    }
                }, hourFrom, minuteFrom, DateFormat.is24HourFormat(context), 5 /*  increment in minutes */);

        dialog.show();
    }

    /**
     * Same as onSelectTimeFromClick, but for the end time in hourTo and minuteTo.
     */
    public void onSelectTimeToClick(View view) {
        TimePickerDialog dialog = new DurationTimePickDialog(context,
                new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        hourTo = selectedHour;
                        minuteTo = selectedMinute;

                        if (timePicker.is24HourView()) {
                            txtTimeTo.setText(((hourTo < 10) ? "0" + hourTo : hourTo) + ":" + ((minuteTo < 10) ? "0" + minuteTo : minuteTo));
                        } else {
                            Calendar dateTime = Calendar.getInstance();
                            dateTime.set(Calendar.HOUR_OF_DAY, hourTo);
                            dateTime.set(Calendar.MINUTE, minuteTo);
                            int hour = dateTime.get(Calendar.HOUR) == 0 ? 12 : dateTime.get(Calendar.HOUR);
                            int minute = dateTime.get(Calendar.MINUTE);
                            int isAm = dateTime.get(Calendar.AM_PM);
                            if (isAm == Calendar.AM) {
                                txtTimeTo.setText(((hour < 10) ? "0" + hour : hour)
                                        + ":" + ((minute < 10) ? "0" + minute : minute) + " AM");
                            } else {
                                txtTimeTo.setText(((hour < 10) ? "0" + hour : hour)
                                        + ":" + ((minute < 10) ? "0" + minute : minute) + " PM");
                            }
                        }
                    }
                }, hourTo, minuteTo, DateFormat.is24HourFormat(context), 5 /*  increment in minutes */);

        dialog.show();
    }

    /**
     * Must be called for Save and Delete to have any effect. It may be called after construction,
     * because the button handlers read this field only at click time.
     */
    public void setListener(OnCalendarListener listener) {
        this.listener = listener;
    }

    public interface OnCalendarListener {
        /**
         * Save or update an event
         * @param eventId id of item, if eventId is not null, then update event
         * @param title title of event
         * @param year year of event
         * @param month month of event
         * @param day day of event
         * @param hourFrom hour from of event
         * @param minuteFrom minute from of event
         * @param hourTo hour to of event
         * @param minuteTo minute to of event
         * @param color color of event
         * @param action  action of event
         *                    values can be:
         *                    - SILENT
         *                    - AUDIO
         *                    - VIB
         *                    - LOCKMEDIA
         * @param rule rule of event
         *             values can be:
         *             - 0 appointment, not repeat
         *             - 1 daily
         *             - 2 weekly
         *             - 3 monthly
         *             - 4 yearly
         * @param eventDays event days
         */
        void onSaveOrUpdateEvent(String eventId, String title, int year, int month, int day, int hourFrom,
                                 int minuteFrom, int hourTo, int minuteTo, String color, List<String> action,
                                 int rule, List<Integer> eventDays);

        /**
         * Called only from the Delete button, with the edited event's id.
         */
        void onDeleteEvent(String eventId);
    }

    /**
     * Control default behavior for timepickerdialog
     */
    private class DurationTimePickDialog extends TimePickerDialog {

        /**
         * Kept here because onClick below reports the time itself rather than leaving that to the
         * superclass.
         */
        final TimePickerDialog.OnTimeSetListener mCallback;
        /**
         * Minute step size. 60 divided by it sets the number of positions on the minute spinner.
         */
        final int increment;
        /**
         * Set in onCreate. It stays null if the lookup fails, and onClick then reports nothing.
         */
        TimePicker mTimePicker;
        // The minutes one index of the minute spinner stands for: 1 until onCreate makes it step
        // by increment.
        int minuteStep = 1;

        public DurationTimePickDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
                boolean is24HourView, int increment) {
            // The minute spinner is remapped in onCreate to show steps rather than minutes, and
            // the starting minute is then turned into a step index there. With increment 5, minute
            // 37 becomes index 7, which displays "35"; any remainder is dropped.
            super(context, callBack, hourOfDay, minute, is24HourView);
            this.mCallback = callBack;
            this.increment = increment;
        }

        /**
         * The empty body means the superclass's onStop does not run when the dialog stops.
         */
        @Override
        protected void onStop() {
        }

        /**
         * Replaces the superclass handling of button clicks and does not call super.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Reports a time only for the OK button and when onCreate found the picker.
            if (which == BUTTON_POSITIVE && mCallback != null && mTimePicker != null) {
                mTimePicker.clearFocus();
                try {
                    // A stepping picker returns the step index, so it is scaled back to minutes
                    // (index 7 × 5 = 35). The deprecated getCurrentHour/getCurrentMinute are tried
                    // first, with getHour/getMinute as the second attempt.
                    mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute() * minuteStep);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        mCallback.onTimeSet(mTimePicker, mTimePicker.getHour(), mTimePicker.getMinute() * minuteStep);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                // The inner TimePicker and its minute NumberPicker are found through the
                // platform's internal id class by name. On any failure the exception is printed
                // and the spinner keeps its default range and counts plain minutes.
                Class<?> classForName = Class.forName("com.android.internal.R$id");
                Field timePickerField = classForName.getField("timePicker");
                this.mTimePicker = (TimePicker) findViewById(timePickerField.getInt(null));
                Field field = classForName.getField("minute");
                NumberPicker mMinuteSpinner = (NumberPicker) mTimePicker.findViewById(field.getInt(null));
                // Read before remapping, in plain minutes, since the superclass has already set
                // the starting minute.
                int minute = mMinuteSpinner.getValue();

                mMinuteSpinner.setMinValue(0);
                // With increment 5 the range is 0–11, and the loop below yields twelve labels,
                // "00" to "55". The label count matches the range size only when increment divides
                // 60, which the constructor's callers meet with 5.
                mMinuteSpinner.setMaxValue((60 / this.increment) - 1);
                List<String> displayedValues = new ArrayList<String>();
                for (int i = 0; i < 60; i += this.increment) {
                    displayedValues.add(String.format("%02d", i));
                }
                mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));
                mMinuteSpinner.setValue(minute / this.increment);
                // Set last, so a failure anywhere above leaves onClick multiplying by 1.
                minuteStep = this.increment;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
