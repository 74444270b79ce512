package com.milabex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.milabex.CalendarHelper;
import com.milabex.DataBase;
import com.milabex.Preferences;
import com.milabex.SimpleHomeScreenActivity;
import com.milabex.UserGuideActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class GridFreeActivityTest extends AppTestBase {

    @Test
    public void freshInstallShowsRoomsDaysAndMarkersInStatusColours() {
        int room = saveRoom("101", 1, 1, 50, 10);
        saveReservation(reservation(room, 2, 3, "Anna Nowak", 2));

        GridFreeActivity a = startGrid();

        DataBase db = openDb();
        assertEquals(12, db.getStatusArray().size());
        db.close();
        assertEquals(Arrays.asList("101"), roomNames(a));
        assertEquals(31, dayHeaders(a).getChildCount());
        List<TextView> markers = markers(a, 0);
        assertEquals(1, markers.size());
        assertEquals("A. Nowak", markers.get(0).getText().toString());
        GradientDrawable bg = (GradientDrawable) markers.get(0).getBackground();
        assertEquals(Color.parseColor("#AEFFAE"), bg.getColor().getDefaultColor());
    }

    private static TableRow dayHeaders(GridFreeActivity a) {
        return (TableRow) ((TableLayout) a.findViewById(R.id.tabLayDaysTop)).getChildAt(0);
    }

    /** The day of month in the first day header. */
    private static String firstDay(GridFreeActivity a) {
        return ((TextView) dayHeaders(a).getChildAt(0)).getText().toString().split("\n")[1];
    }

    private static String dayOfMonth(int offsetFromToday) {
        Calendar c = CalendarHelper.getCalendar();
        c.add(Calendar.DATE, offsetFromToday);
        return c.get(Calendar.DAY_OF_MONTH) + "";
    }

    private static void click(GridFreeActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void buttonsMoveTheTimelineByWeeksAndMonthsAndBackToToday() {
        GridFreeActivity a = startGrid();
        assertEquals(dayOfMonth(-3), firstDay(a));

        click(a, R.id.next);
        assertEquals(dayOfMonth(4), firstDay(a));
        click(a, R.id.prev);
        click(a, R.id.prev);
        assertEquals(dayOfMonth(-10), firstDay(a));

        click(a, R.id.next_fast);
        assertEquals("1", firstDay(a));
        click(a, R.id.prev_fast);
        assertEquals("1", firstDay(a));

        click(a, R.id.next);
        click(a, R.id.next);
        click(a, R.id.next);
        click(a, R.id.next);
        click(a, R.id.next);
        click(a, R.id.refresh);
        assertEquals(dayOfMonth(-3), firstDay(a));

        // Leaving while a load is still running cancels it, so it opens no dialog afterwards.
        ActivityController<GridFreeActivity> left = Robolectric.buildActivity(GridFreeActivity.class).setup();
        idle();
        left.get().findViewById(R.id.next).performClick();
        left.pause().stop().destroy();
        int shown = ShadowDialog.getShownDialogs().size();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void monthHeaderPicksTheFirstDayOfTheTimeline() {
        GridFreeActivity a = startGrid();
        click(a, R.id.month_and_year);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Calendar picked = CalendarHelper.getCalendar();
        picked.add(Calendar.DATE, 40);
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(picked.get(Calendar.YEAR),
                picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(dayOfMonth(40), firstDay(a));
    }

    private static MotionEvent touch(long down, int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchResizesCellsAndFontAndSavesThem() throws Exception {
        GridFreeActivity a = startGrid();
        View scroll = a.findViewById(R.id.scrollViewContainer);
        View.OnTouchListener l = shadowOf(scroll).getOnTouchListener();
        long down = SystemClock.uptimeMillis();
        l.onTouch(scroll, touch(down, MotionEvent.ACTION_DOWN, 100));
        l.onTouch(scroll, touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 150));
        for (int step = 1; step <= 10; step++)
            l.onTouch(scroll, touch(down, MotionEvent.ACTION_MOVE, 100 - step * 10, 150 + step * 10));
        l.onTouch(scroll, touch(down, MotionEvent.ACTION_POINTER_UP | (1 << 8), 0, 250));
        l.onTouch(scroll, touch(down, MotionEvent.ACTION_UP, 0));

        android.content.SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && prefs.getInt(Preferences.EXTRA_CELL_WIDTH_KEY, 0) == 0; i++)
            Thread.sleep(20);
        assertEquals(2, prefs.getInt(Preferences.EXTRA_CELL_WIDTH_KEY, 0));
        assertEquals(2, prefs.getInt(Preferences.EXTRA_CELL_HEIGHT_KEY, 0));
        assertEquals(1, prefs.getInt(Preferences.EXTRA_FONT_SIZE_KEY, 0));
    }

    @Test
    public void tapOnMarkerToastsItsDetails() {
        int room = saveRoom("7", 2, 0, 40, 0);
        saveReservation(reservation(room, 1, 2, "Jan Kowalski", 2));
        GridFreeActivity a = startGrid();
        markers(a, 0).get(0).performClick();
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.contains("Jan Kowalski"));
        assertTrue(toast, toast.contains("Confirmed reservation"));
    }

    @Test
    public void menuOpensTheUserGuide() {
        GridFreeActivity a = startGrid();
        shadowOf(a).clickMenuItem(R.id.user_guide);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(UserGuideActivity.class.getName(), started.getComponent().getClassName());
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, started).setup().get();
        assertEquals(guide.getString(R.string.user_guide_text),
                ((TextView) guide.findViewById(R.id.user_guide_tv)).getText().toString());
    }

    @Test
    public void simpleHomeScreenShowsItsLayout() {
        SimpleHomeScreenActivity home = Robolectric.buildActivity(SimpleHomeScreenActivity.class).setup().get();
        TextView welcome = (TextView) ((android.view.ViewGroup) home.findViewById(R.id.home_screen_container)).getChildAt(0);
        assertEquals(home.getString(R.string.welcome), welcome.getText().toString());
    }
}
