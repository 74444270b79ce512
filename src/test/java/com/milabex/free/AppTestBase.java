package com.milabex.free;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.milabex.CalendarHelper;
import com.milabex.DataBase;
import com.milabex.GridMainActivity;
import com.milabex.Preferences;
import com.milabex.Reservation;
import com.milabex.ReservationStatus;
import com.milabex.Room;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Starts every test as a fresh install: the app's static lists and singletons are emptied, and
 * the grid's loader runs on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshInstall() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Room.clearList();
        ReservationStatus.clearList();
        GridMainActivity.reservationsList = null;
        clearStatic(Preferences.class, "instance");
        clearStatic(LocalBroadcastManager.class, "mInstance");
    }

    private static void clearStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DataBase openDb() {
        return new DataBase(RuntimeEnvironment.getApplication()).open();
    }

    static int saveRoom(String name, int single, int dbl, float price, float price0) {
        DataBase db = openDb();
        int id = db.saveRoom(new Room(-1, name, single, dbl, price, price0, 0, 0, 0));
        db.close();
        return id;
    }

    /** A reservation from today + startOffset over the given nights, under a status id. */
    static Reservation reservation(int roomId, int startOffset, int nights, String client, int statusId) {
        Calendar start = CalendarHelper.getCalendar();
        start.add(Calendar.DATE, startOffset);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, nights - 1);
        Reservation r = new Reservation(roomId, start, end);
        r.setClientName(client);
        r.setStatusId(statusId);
        return r;
    }

    static int saveReservation(Reservation r) {
        DataBase db = openDb();
        int id = (int) db.saveReservation(r);
        db.close();
        return id;
    }

    static GridFreeActivity startGrid() {
        GridFreeActivity a = Robolectric.buildActivity(GridFreeActivity.class).setup().get();
        idle();
        return a;
    }

    static List<String> roomNames(GridMainActivity a) {
        TableLayout rooms = a.findViewById(R.id.tabRooms);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < rooms.getChildCount(); i++)
            names.add(((TextView) ((ViewGroup) rooms.getChildAt(i)).getChildAt(0)).getText().toString());
        return names;
    }

    /** The reservation markers of one grid row, the cells whose tag is a Reservation. */
    static List<TextView> markers(GridMainActivity a, int row) {
        ViewGroup line = (ViewGroup) ((TableLayout) a.findViewById(R.id.tabLay)).getChildAt(row);
        List<TextView> found = new ArrayList<TextView>();
        for (int i = 0; i < line.getChildCount(); i++) {
            View v = line.getChildAt(i);
            if (v.getTag() instanceof Reservation)
                found.add((TextView) v);
        }
        return found;
    }
}
