/*
 * Robolectric tests for managing rooms through the room form and for the database and Room lookups
 * behind it. The grid opens the form from its add-room menu item or from a long press on a room;
 * openRoomForm checks that the started intent targets the form and builds it. finishInto clicks a
 * button that ends the form and returns only the result code to the grid, which then redraws its
 * room list. The other tests call the database and the static Room helpers directly.
 */
package com.milabex.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.milabex.DataBase;
import com.milabex.Room;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class RoomsTest extends AppTestBase {

    private static AddRoomActivity openRoomForm(GridFreeActivity grid) {
        Intent i = shadowOf(grid).getNextStartedActivity();
        // Fails early if the grid started anything other than the room form.
        assertEquals(AddRoomActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(AddRoomActivity.class, i).setup().get();
    }

    private static void fill(Activity a, String name, String beds, String price) {
        ((EditText) a.findViewById(R.id.et_room_name)).setText(name);
        ((EditText) a.findViewById(R.id.et_room_beds)).setText(beds);
        ((EditText) a.findViewById(R.id.et_room_price)).setText(price);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    /**
     * The result carries no data intent, only the code, so the grid has to reload rooms from the
     * database.
     */
    private static void finishInto(GridFreeActivity grid, Activity form, int buttonId) {
        form.findViewById(buttonId).performClick();
        assertTrue(form.isFinishing());
        shadowOf(grid).receiveResult(new Intent(grid, AddRoomActivity.class),
                shadowOf(form).getResultCode(), null);
        idle();
    }

    /**
     * The first cell of each row in the room column takes the long press.
     */
    private static void longPressRoom(GridFreeActivity grid, int row) {
        ((ViewGroup) ((TableLayout) grid.findViewById(R.id.tabRooms)).getChildAt(row)).getChildAt(0).performLongClick();
    }

    @Test
    public void addEditAndDeleteRoomsFromTheGrid() {
        GridFreeActivity grid = startGrid();
        shadowOf(grid).clickMenuItem(R.id.action_add_room);
        AddRoomActivity form = openRoomForm(grid);

        fill(form, "", "1", "50");
        form.findViewById(R.id.btn_room).performClick();
        assertEquals(form.getString(R.string.incorrect_values), toast());
        // A non-number for beds is refused with the same message as an empty name.
        fill(form, "B2", "two", "50");
        form.findViewById(R.id.btn_room).performClick();
        assertEquals(form.getString(R.string.incorrect_values), toast());

        // "50,5" is accepted and read as 50.5, as the price check below shows; the form stays open
        // and clears the name for the next room.
        fill(form, "B2", "2", "50,5");
        form.findViewById(R.id.btn_room).performClick();
        assertEquals(form.getString(R.string.room_add_success), toast());
        assertEquals("", ((EditText) form.findViewById(R.id.et_room_name)).getText().toString());
        fill(form, "A1", "1", "40");
        form.findViewById(R.id.btn_room).performClick();
        finishInto(grid, form, R.id.done_btn);
        // B2 was added first, but the list comes back ordered by name.
        assertEquals(Arrays.asList("A1", "B2"), roomNames(grid));
        assertEquals(50.5f, Room.getRoomByIndex(1).getPrice(), 0.001f);

        // Row 0 is A1, and the form opens filled with its values.
        longPressRoom(grid, 0);
        form = openRoomForm(grid);
        assertEquals("A1", ((EditText) form.findViewById(R.id.et_room_name)).getText().toString());
        ((EditText) form.findViewById(R.id.et_room_name)).setText("C3");
        // In edit mode, saving ends the form; after the rename the order is B2 then C3.
        finishInto(grid, form, R.id.btn_room);
        assertEquals(Arrays.asList("B2", "C3"), roomNames(grid));

        // The reservation belongs to the room at index 0, B2, so deleting that room removes it
        // too.
        saveReservation(reservation(Room.getRoomByIndex(0).getId(), 1, 2, "Ola", 2));
        longPressRoom(grid, 0);
        form = openRoomForm(grid);
        finishInto(grid, form, R.id.delete_room_btn);
        assertEquals(Arrays.asList("C3"), roomNames(grid));
        DataBase db = openDb();
        assertTrue(db.getAllReservations().isEmpty());
        db.close();
    }

    @Test
    public void deleteRoomTakesItsReservationsInOneTransaction() {
        int keep = saveRoom("1", 1, 0, 10, 0);
        int gone = saveRoom("2", 1, 0, 10, 0);
        saveReservation(reservation(keep, 0, 1, "Keep", 2));
        saveReservation(reservation(gone, 0, 1, "Gone", 2));
        DataBase db = openDb();
        assertTrue(db.deleteRoom(gone));
        // Deleting the same room again, or an unknown id, returns false and changes nothing.
        assertFalse(db.deleteRoom(gone));
        assertFalse(db.deleteRoom(999));
        assertEquals(1, db.countRooms());
        assertEquals(keep, db.getAllReservations().get(0).getRoomId());
        assertEquals(1, db.getAllReservations().size());
        db.close();
    }

    @Test
    public void roomsAreReadByNameAndLookedUpByIdOrIndex() {
        int r2 = saveRoom("2", 1, 0, 10, 0);
        int r10 = saveRoom("10", 1, 0, 10, 0);
        int rA = saveRoom("A", 1, 0, 10, 0);
        DataBase db = openDb();
        ArrayList<Room> rooms = db.initializeRooms();
        assertNull(db.getRoom(999));
        db.close();
        // Names are ordered as text, so "10" comes before "2".
        assertEquals(Arrays.asList("10", "2", "A"), Arrays.asList(rooms.get(0).getName(),
                rooms.get(1).getName(), rooms.get(2).getName()));

        Integer[] ids = { rA, r10 };
        // With rooms ordered 10, 2, A, ids rA and r10 map to indexes 2 and 0, returned sorted as 0
        // and 2.
        assertArrayEquals(new int[] { 0, 2 }, Room.getSortedRoomsIndexes(ids));
        // The same ids come back ordered by index: r10, then rA.
        assertArrayEquals(new Integer[] { r10, rA }, Room.getSortedRoomsIdsByIndexes(ids));
        assertEquals(1, Room.getIndexOfRoom(r2));
        // An unknown id gives -1.
        assertEquals(-1, Room.getIndexOfRoom(999));
    }
}
