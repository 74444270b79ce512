/*
 * Checks reservation statuses end to end. Through the UI, a grid menu click opens the status
 * editor and its dialogs rename and recolour a status. The test then checks the list, the database
 * and the redrawn grid markers. Other tests call DataBase's status table methods directly and
 * check how ReservationStatus parses colour strings. The helpers must run in order: openStatuses
 * first, then editStatus on the editor it returns.
 */
package com.milabex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milabex.DataBase;
import com.milabex.ReservationStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

public class StatusesTest extends AppTestBase {

    private static StatusEditActivity openStatuses(GridFreeActivity grid) {
        shadowOf(grid).clickMenuItem(R.id.action_edit_status);
        // The menu click only records the intent; building the editor from that same intent gives
        // it whatever extras the grid attached.
        Intent i = shadowOf(grid).getNextStartedActivity();
        StatusEditActivity a = Robolectric.buildActivity(StatusEditActivity.class, i).setup().get();
        idle();
        return a;
    }

    /** Opens the edit dialog of the status at the given id (the list has a header first). */
    private static Dialog editStatus(StatusEditActivity a, int statusId) {
        ListView list = a.getListView();
        shadowOf(list).performItemClick(statusId);
        // This returns whichever dialog was shown last, so any dialog opened during the click
        // would be returned instead.
        return ShadowDialog.getLatestDialog();
    }

    private static int colorOf(TextView tv) {
        // Works only when the background is a plain colour; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) tv.getBackground()).getColor();
    }

    @Test
    public void renameAndRecolourAStatusThenTheGridRedrawsIt() {
        int room = saveRoom("1", 1, 0, 10, 0);
        // The test expects the grid's first marker to take on status 2's new colour, so this
        // reservation has to carry that status.
        saveReservation(reservation(room, 2, 2, "Ola", 2));
        GridFreeActivity grid = startGrid();
        StatusEditActivity a = openStatuses(grid);

        Dialog edit = editStatus(a, 2);
        ((EditText) edit.findViewById(R.id.status_name_et)).setText("Booked");
        edit.findViewById(R.id.change_color_tv).performClick();
        // The indexes below follow the picker's layout as this test uses it: the swatch at 0,
        // three seek bars at 1 to 3 and the confirm control at 5. The swatch starts at #AEFFAE.
        ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.parseColor("#AEFFAE"), colorOf((TextView) picker.getChildAt(0)));
        ((SeekBar) picker.getChildAt(1)).setProgress(0x12);
        ((SeekBar) picker.getChildAt(2)).setProgress(0x34);
        ((SeekBar) picker.getChildAt(3)).setProgress(0x56);
        // The picked colour must be confirmed before the save button, otherwise the status keeps
        // its old colour.
        picker.getChildAt(5).performClick();
        edit.findViewById(R.id.edit_status_name_btn).performClick();

        ListView list = a.getListView();
        TextView name = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.status_name_tv_list_item);
        assertEquals("Booked", name.getText().toString());
        a.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result is delivered by hand; on RESULT_OK the grid reloads the statuses and redraws
        // its markers.
        shadowOf(grid).receiveResult(new Intent(grid, StatusEditActivity.class), Activity.RESULT_OK, null);
        idle();
        GradientDrawable marker = (GradientDrawable) markers(grid, 0).get(0).getBackground();
        assertEquals(Color.parseColor("#123456"), marker.getColor().getDefaultColor());
    }

    @Test
    public void renameWithoutPickingKeepsTheColourAndRestoreBringsTheDefaultsBack() {
        StatusEditActivity a = openStatuses(startGrid());
        // Status 9 starts out red, so this checks that saving without the picker keeps that
        // colour.
        Dialog edit = editStatus(a, 9);
        ((EditText) edit.findViewById(R.id.status_name_et)).setText("No show");
        edit.findViewById(R.id.edit_status_name_btn).performClick();
        DataBase db = openDb();
        ReservationStatus renamed = db.getStatus(9);
        assertEquals("No show", renamed.statusName);
        assertEquals(Color.RED, renamed.getColor());

        ListView list = a.getListView();
        // The last adapter row is the restore action; clicking it rewrites the status table from
        // the defaults.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        ArrayList<ReservationStatus> restored = db.getStatusArray();
        db.close();
        // Twelve defaults come back in order, so stored index 8, which is status 9, takes the
        // ninth default name.
        assertEquals(12, restored.size());
        assertEquals(a.getResources().getStringArray(R.array.statuses_array)[8], restored.get(8).statusName);
        // The adapter holds two rows besides the statuses: the header and the restore row.
        assertEquals(12, list.getAdapter().getCount() - 2);
    }

    @Test
    public void statusTableIsUpdatedReadAndReplaced() {
        DataBase db = openDb();
        db.fillStatusTable(new String[] { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l" });
        ReservationStatus s = db.getStatus(3);
        s.statusName = "paid";
        s.setColor(Color.BLUE);
        assertEquals(1, db.updateStatus(s));
        assertEquals(Color.BLUE, db.getStatus(3).getColor());
        // An id with no row updates nothing, so the count is 0.
        assertEquals(0, db.updateStatus(new ReservationStatus(99, 0, 0, "x", "000000", "000000")));

        ArrayList<ReservationStatus> two = new ArrayList<ReservationStatus>();
        two.add(new ReservationStatus(1, 0, 0, "one", "FFFFFF", "000000"));
        two.add(new ReservationStatus(5, 3, 0, "five", "000000", "000000"));
        // Saving replaces the whole table, not just the given ids, which is why only two rows are
        // read back.
        db.saveStatus(two);
        ArrayList<ReservationStatus> read = db.getStatusArray();
        db.close();
        assertEquals(2, read.size());
        assertEquals("five", read.get(1).statusName);
    }

    @Test
    public void coloursParseWithOrWithoutHashAndPickTheTextColourByBrightness() {
        ReservationStatus plain = new ReservationStatus(41, 0, 0, "x", "FFFF50", "000000");
        ReservationStatus hashed = new ReservationStatus(42, 0, 0, "x", "#000097", "#000000");
        // Unparsable strings fall back to a red fill and a black border.
        ReservationStatus bad = new ReservationStatus(43, 0, 0, "x", "nope", "nope");
        assertEquals(Color.parseColor("#FFFF50"), plain.getColor());
        assertEquals(Color.parseColor("#000097"), hashed.getColor());
        assertEquals(Color.RED, bad.getColor());
        assertEquals(Color.BLACK, bad.getBorderColor());
        // The bright #FFFF50 fill gets black text and the dark #000097 fill does not.
        assertTrue(plain.textColorBlack);
        assertFalse(hashed.textColorBlack);
    }
}
