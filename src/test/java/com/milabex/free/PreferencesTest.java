package com.milabex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.milabex.CalendarHelper;
import com.milabex.Preferences;
import com.milabex.PreferencesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

public class PreferencesTest extends AppTestBase {

    private static SharedPreferences stored() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static PreferencesFreeActivity openSettings() {
        Preferences.init(stored());
        return Robolectric.buildActivity(PreferencesFreeActivity.class).setup().get();
    }

    private static int accept(Activity a) {
        a.findViewById(R.id.accept_button).performClick();
        assertTrue(a.isFinishing());
        return shadowOf(a).getResultCode();
    }

    @Test
    public void displaySettingsAreSavedAndTheGridRedrawsForTheResult() {
        int room = saveRoom("1", 1, 0, 10, 0);
        GridFreeActivity grid = startGrid();
        shadowOf(grid).clickMenuItem(R.id.action_settings);
        Intent request = shadowOf(grid).getNextStartedActivity();
        PreferencesFreeActivity a = Robolectric.buildActivity(PreferencesFreeActivity.class, request).setup().get();
        a.findViewById(R.id.plus_font_size).performClick();
        ((SeekBar) a.findViewById(R.id.cell_width_sb)).setProgress(30);
        ((CheckBox) a.findViewById(R.id.calendar_on_bottom)).setChecked(true);
        int code = accept(a);
        assertEquals(PreferencesActivity.FONT_AND_CELL_SIZE_AND_CALENDAR_POSITION_CHANGED, code);
        assertEquals(2, stored().getInt(Preferences.EXTRA_FONT_SIZE_KEY, 0));
        assertEquals(10, stored().getInt(Preferences.EXTRA_CELL_WIDTH_KEY, 0));
        assertTrue(stored().getBoolean(Preferences.CALENDAR_ON_BOTTOM, false));

        shadowOf(grid).receiveResult(request, code, null);
        idle();
        assertEquals(0, ((TableLayout) grid.findViewById(R.id.tabLayDaysTop)).getChildCount());
        TableRow bottom = (TableRow) ((TableLayout) grid.findViewById(R.id.tabLayBottom)).getChildAt(0);
        assertEquals(31, bottom.getChildCount());
        TextView roomName = firstRoomName(grid);
        assertEquals(58, roomName.getMaxWidth());
        assertEquals(room, ((com.milabex.Room) roomName.getTag()).getId());
    }

    private static TextView firstRoomName(GridFreeActivity grid) {
        return (TextView) ((TableRow) ((TableLayout) grid.findViewById(R.id.tabRooms)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void alignWithCellHeightRebuildsTheRoomColumnToTheRowHeight() {
        saveRoom("1", 1, 0, 10, 0);
        GridFreeActivity grid = startGrid();
        shadowOf(grid).clickMenuItem(R.id.action_settings);
        Intent request = shadowOf(grid).getNextStartedActivity();
        PreferencesFreeActivity a = Robolectric.buildActivity(PreferencesFreeActivity.class, request).setup().get();
        ((CheckBox) a.findViewById(R.id.reservation_align_to_day)).toggle();
        ((SeekBar) a.findViewById(R.id.cell_height_sb)).setProgress(24);
        int code = accept(a);
        assertEquals(PreferencesActivity.RESERVATION_ALIGN_CHANGED, code);
        shadowOf(grid).receiveResult(request, code, null);
        idle();
        View cell = ((ViewGroup) ((TableLayout) grid.findViewById(R.id.tabLay)).getChildAt(0)).getChildAt(0);
        assertEquals(cell.getLayoutParams().height, firstRoomName(grid).getMaxHeight());
    }

    @Test
    public void fontChangeAfterTheScreenTurnsComparesWithTheStoredFont() {
        stored().edit().putInt(Preferences.EXTRA_FONT_SIZE_KEY, 2).commit();
        saveRoom("1", 1, 0, 10, 0);
        GridFreeActivity grid = startGrid();
        float before = firstRoomName(grid).getTextSize();
        shadowOf(grid).clickMenuItem(R.id.action_settings);
        Intent request = shadowOf(grid).getNextStartedActivity();
        ActivityController<PreferencesFreeActivity> settings = Robolectric.buildActivity(PreferencesFreeActivity.class, request).setup();
        settings.recreate();
        settings.get().findViewById(R.id.minus_font_size).performClick();
        int code = accept(settings.get());
        assertEquals(PreferencesActivity.FONT_SIZE_CHANGED, code);
        shadowOf(grid).receiveResult(request, code, null);
        assertTrue(firstRoomName(grid).getTextSize() < before);
    }

    @Test
    public void focusRoundTripKeepsThePreviewAndRestoreShowsTheBase() {
        stored().edit().putInt(Preferences.EXTRA_FONT_SIZE_KEY, 4)
                .putInt(Preferences.EXTRA_CELL_WIDTH_KEY, 10).putInt(Preferences.EXTRA_CELL_HEIGHT_KEY, 10).commit();
        Preferences.init(stored());
        // The first focus after layout measures the bases and adds the stored extras.
        ActivityController<PreferencesFreeActivity> settings = Robolectric.buildActivity(PreferencesFreeActivity.class)
                .setup().windowFocusChanged(true);
        PreferencesFreeActivity a = settings.get();
        TextView label = a.findViewById(R.id.font_size_tv);
        View preview = a.findViewById(R.id.cell_size_btn);
        assertEquals(18f, label.getTextSize(), 0f);
        assertEquals(58, preview.getLayoutParams().width);
        settings.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(18f, label.getTextSize(), 0f);
        assertEquals(58, preview.getLayoutParams().width);
        assertEquals(58, preview.getLayoutParams().height);
        a.findViewById(R.id.restore_default_btn).performClick();
        assertEquals(14f, label.getTextSize(), 0f);
        assertEquals(48, preview.getLayoutParams().width);
        assertEquals(48, preview.getLayoutParams().height);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void fontSizesStayInPixelsOnADenseScreen() {
        stored().edit().putInt(Preferences.EXTRA_FONT_SIZE_KEY, 4).commit();
        saveRoom("1", 1, 0, 10, 0);
        GridFreeActivity grid = startGrid();
        assertEquals(grid.getResources().getDimension(R.dimen.rooms_name_text_size) + 4, firstRoomName(grid).getTextSize(), 0f);
        TableRow days = (TableRow) ((TableLayout) grid.findViewById(R.id.tabLayDaysTop)).getChildAt(0);
        assertEquals(grid.getResources().getDimension(R.dimen.timeline_days_text_size) + 4,
                ((TextView) days.getChildAt(0)).getTextSize(), 0f);

        PreferencesFreeActivity a = Robolectric.buildActivity(PreferencesFreeActivity.class)
                .setup().windowFocusChanged(true).get();
        TextView label = a.findViewById(R.id.font_size_tv);
        assertEquals(32f, label.getTextSize(), 0f);
        a.findViewById(R.id.plus_font_size).performClick();
        assertEquals(34f, label.getTextSize(), 0f);
        a.findViewById(R.id.restore_default_btn).performClick();
        assertEquals(28f, label.getTextSize(), 0f);
    }

    private interface Change {
        void apply(PreferencesFreeActivity a);
    }

    private static final Change FONT = a -> a.findViewById(R.id.plus_font_size).performClick();
    private static final Change CELLS = a -> ((SeekBar) a.findViewById(R.id.cell_height_sb)).setProgress(25);
    private static final Change CALENDAR = a -> ((CheckBox) a.findViewById(R.id.calendar_on_bottom)).toggle();
    private static final Change ALIGN = a -> ((CheckBox) a.findViewById(R.id.reservation_align_to_day)).toggle();

    private static int resultOf(Change... changes) {
        PreferencesFreeActivity a = openSettings();
        for (Change c : changes)
            c.apply(a);
        int code = accept(a);
        // Back to the stored defaults for the next case.
        stored().edit().clear().commit();
        Preferences.getInstance().refresh(stored());
        return code;
    }

    @Test
    public void acceptReturnsTheCodeOfWhatChanged() {
        assertEquals(Activity.RESULT_CANCELED, resultOf());
        assertEquals(PreferencesActivity.FONT_SIZE_CHANGED, resultOf(FONT));
        assertEquals(PreferencesActivity.CELL_WIDTH_AND_HEIGHT_CHANGED, resultOf(CELLS));
        assertEquals(PreferencesActivity.FONT_AND_CELL_SIZE_CHANGED, resultOf(FONT, CELLS));
        assertEquals(PreferencesActivity.CALENDAR_POSITION_CHANGED, resultOf(CALENDAR));
        assertEquals(PreferencesActivity.FONT_SIZE_AND_CALENDAR_POSITION_CHANGED, resultOf(FONT, CALENDAR));
        assertEquals(PreferencesActivity.CELL_SIZE_AND_CALENDAR_POSITION_CHANGED, resultOf(CELLS, CALENDAR));
        assertEquals(PreferencesActivity.FONT_AND_CELL_SIZE_AND_CALENDAR_POSITION_CHANGED, resultOf(FONT, CELLS, CALENDAR));
        assertEquals(PreferencesActivity.RESERVATION_ALIGN_CHANGED, resultOf(FONT, ALIGN));

        PreferencesFreeActivity a = openSettings();
        FONT.apply(a);
        a.findViewById(R.id.back_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        stored().edit().putInt(Preferences.HOTEL_DAY_START_HOUR, 9).putInt(Preferences.EXTRA_FONT_SIZE_KEY, 2).commit();
        Preferences.getInstance().refresh(stored());
        a = openSettings();
        ALIGN.apply(a);
        a.findViewById(R.id.restore_default_btn).performClick();
        assertEquals(PreferencesActivity.RESERVATION_ALIGN_CHANGED, accept(a));
        assertEquals(0, stored().getInt(Preferences.EXTRA_FONT_SIZE_KEY, -1));
        assertEquals(12, stored().getInt(Preferences.HOTEL_DAY_START_HOUR, 0));
        assertEquals(1, stored().getInt(Preferences.NOTIFICATIONS_TIME_BEFORE_RESERVATION_BEGINS, 0));

        // Restoring only shows the default sizes, so back keeps the stored ones.
        stored().edit().putInt(Preferences.EXTRA_FONT_SIZE_KEY, 2).commit();
        Preferences.getInstance().refresh(stored());
        a = openSettings();
        a.findViewById(R.id.restore_default_btn).performClick();
        a.findViewById(R.id.back_button).performClick();
        assertEquals(2, stored().getInt(Preferences.EXTRA_FONT_SIZE_KEY, -1));
    }

    @Test
    public void cellSizesOutOfRangeFallBackToTheSharedExtraSize() {
        stored().edit().putInt(Preferences.EXTRA_CELL_WIDTH_AND_HEIGHT_KEY, 6)
                .putInt(Preferences.EXTRA_CELL_WIDTH_KEY, 33).putInt(Preferences.EXTRA_CELL_HEIGHT_KEY, -20).commit();
        Preferences p = Preferences.init(stored());
        assertEquals(6, p.getExtraCellWidth());
        assertEquals(-20, p.getExtraCellHeight());
        stored().edit().putInt(Preferences.EXTRA_CELL_WIDTH_KEY, 32).remove(Preferences.EXTRA_CELL_HEIGHT_KEY).commit();
        p.refresh(stored());
        assertEquals(32, p.getExtraCellWidth());
        assertEquals(6, p.getExtraCellHeight());
        assertTrue(p.isDemoUserSettings());
        p.setUserName("owner");
        assertFalse(p.isDemoUserSettings());
    }

    @Test
    public void hotelDayStartAndNotificationsAreSaved() {
        stored().edit().putInt(Preferences.HOTEL_DAY_START_HOUR, 9).putInt(Preferences.HOTEL_DAY_START_MINUTE, 15).commit();
        PreferencesFreeActivity a = openSettings();
        assertEquals("09:15", ((TextView) a.findViewById(R.id.hotel_day_et)).getText().toString());
        View hours = a.findViewById(R.id.notifications_time_linear_layout);
        assertEquals(View.GONE, hours.getVisibility());
        ((Switch) a.findViewById(R.id.notifications_switch)).setChecked(true);
        assertEquals(View.VISIBLE, hours.getVisibility());
        ((SeekBar) a.findViewById(R.id.notifications_time_sb)).setProgress(5);
        accept(a);
        assertEquals(9, stored().getInt(Preferences.HOTEL_DAY_START_HOUR, 0));
        assertEquals(15, stored().getInt(Preferences.HOTEL_DAY_START_MINUTE, 0));
        assertTrue(stored().getBoolean(Preferences.NOTIFICATIONS_ENABLE_DISABLE, false));
        assertEquals(5, stored().getInt(Preferences.NOTIFICATIONS_TIME_BEFORE_RESERVATION_BEGINS, 0));

        a = openSettings();
        assertEquals(View.VISIBLE, a.findViewById(R.id.notifications_time_linear_layout).getVisibility());
        assertEquals("5h", ((TextView) a.findViewById(R.id.seek_bar_result)).getText().toString());
        assertTrue(((Switch) a.findViewById(R.id.notifications_switch)).isChecked());
        a.findViewById(R.id.hotel_day_et).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePicker time = picker.findViewById(R.id.time_picker);
        assertEquals(9, (int) time.getCurrentHour());
        time.setCurrentHour(14);
        time.setCurrentMinute(30);
        picker.findViewById(R.id.time_picker_accept_btn).performClick();
        assertEquals("14:30", ((TextView) a.findViewById(R.id.hotel_day_et)).getText().toString());
        ((Switch) a.findViewById(R.id.notifications_switch)).setChecked(false);
        accept(a);
        assertEquals(14, stored().getInt(Preferences.HOTEL_DAY_START_HOUR, 0));
        assertEquals(30, stored().getInt(Preferences.HOTEL_DAY_START_MINUTE, 0));
        assertFalse(stored().getBoolean(Preferences.NOTIFICATIONS_ENABLE_DISABLE, true));
    }

    /** Stores a reservation that starts, at the hotel-day start, two hours from now. */
    private static void reservationInTwoHours() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, 2);
        stored().edit().putInt(Preferences.HOTEL_DAY_START_HOUR, start.get(Calendar.HOUR_OF_DAY))
                .putInt(Preferences.HOTEL_DAY_START_MINUTE, start.get(Calendar.MINUTE)).commit();
        int room = saveRoom("12", 1, 0, 10, 0);
        int days = (int) CalendarHelper.daysBetween(CalendarHelper.getCalendar(), CalendarHelper.resetCalendar(start));
        saveReservation(reservation(room, days, 2, "Anna Nowak", 1));
    }

    private static List<Notification> posted() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    private static void acceptNotifications(int hours) {
        PreferencesFreeActivity a = openSettings();
        ((Switch) a.findViewById(R.id.notifications_switch)).setChecked(true);
        ((SeekBar) a.findViewById(R.id.notifications_time_sb)).setProgress(hours);
        accept(a);
        idle();
    }

    @Test
    public void acceptWithNotificationsOnNotifiesOfReservationsStartingWithinTheHours() {
        reservationInTwoHours();
        acceptNotifications(3);
        List<Notification> all = posted();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals(R.drawable.notification_ico, n.getSmallIcon().getResId());
        String text = shadowOf(n).getContentText().toString();
        assertTrue(text, text.contains("Anna Nowak") && text.contains("12"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notifications_title),
                shadowOf(n).getContentTitle().toString());
    }

    @Test
    public void noNotificationOutsideTheHoursOrWhenSwitchedOff() {
        reservationInTwoHours();
        acceptNotifications(1);
        assertTrue(posted().isEmpty());

        Preferences.getInstance().setNotificationsTimeBeforeReservationBegins(3);
        Preferences.getInstance().setNotificationsEnable(false);
        NotificationReceiver.registerReceiver(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()));
        idle();
        assertTrue(posted().isEmpty());
    }
}
