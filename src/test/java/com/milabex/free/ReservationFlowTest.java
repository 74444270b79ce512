/*
 * Robolectric tests that drive reservations through the grid screen and the reservation form:
 * creating one from an empty cell, refusing bad form input, moving one to another room, deleting
 * one, and calling or mailing the customer. In the grid-driven flows, a grid action starts the
 * form, openForm builds the form from the intent the grid started, and returnResult hands the
 * finished form's result back to the grid. Each test then checks what the database holds through
 * stored() and what the grid draws through its markers. createForm skips the grid and builds a
 * create-mode form directly from its own intent.
 */
package com.milabex.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.milabex.CalendarHelper;
import com.milabex.CreateEditReservationActivity;
import com.milabex.DataBase;
import com.milabex.Reservation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

public class ReservationFlowTest extends AppTestBase {

    /** The form that the grid started, with its request. */
    private static CreateEditReservationActivity openForm(GridFreeActivity grid) {
        // Pending work runs first so the intent the grid started can be read; the form is then
        // built from that same intent and sees the extras the grid put in it.
        idle();
        Intent i = shadowOf(grid).getNextStartedActivity();

        // setup() takes the activity through create, start and resume, so its views are filled
        // before the test reads them.
        return Robolectric.buildActivity(CreateEditReservationActivity.class, i).setup().get();
    }

    /**
     * The form must already be finishing, which accepting it does. The request intent has to match
     * the one the grid started the form with, so that receiveResult can route the form's result
     * code and data to the grid's result handling.
     */
    private static void returnResult(GridFreeActivity grid, Activity form) {
        assertTrue(form.isFinishing());
        shadowOf(grid).receiveResult(new Intent(grid, CreateEditReservationActivity.class),
                shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // Runs pending work so the grid's result handling has taken effect before callers read the
        // database or the markers.
        idle();
    }

    /**
     * Sets the text directly and fires no focus events, so any check that runs on focus loss has
     * to be triggered by hand.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Each call opens and closes its own connection and returns every stored reservation; the
     * tests take get(0) and get(1) as the first and second one saved.
     */
    private static ArrayList<Reservation> stored() {
        DataBase db = openDb();
        ArrayList<Reservation> all = db.getAllReservations();
        db.close();
        return all;
    }

    @Test
    public void longPressOnEmptyCellCreatesAReservation() {
        saveRoom("12", 1, 1, 50, 10);
        GridFreeActivity grid = startGrid();
        // the default timeline starts at today - 3, so cell 5 is the day after tomorrow
        ViewGroup row = (ViewGroup) ((TableLayout) grid.findViewById(R.id.tabLay)).getChildAt(0);
        row.getChildAt(5).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        CreateEditReservationActivity form = openForm(grid);
        // The form fills in the price itself; with only the name typed it is expected to show
        // 80.00.
        assertEquals("80.00", ((EditText) form.findViewById(R.id.price_edit_tv)).getText().toString());
        type(form, R.id.client_name_edit_tv, "Ewa Lis");
        form.findViewById(R.id.accept_button).performClick();
        returnResult(grid, form);

        // The grid saved exactly one reservation, so it is the first entry.
        Reservation r = stored().get(0);
        assertEquals("Ewa Lis", r.getClientName(false));
        Calendar start = CalendarHelper.getCalendar();
        start.add(Calendar.DATE, 2);
        assertEquals(CalendarHelper.getStringFromCalendar(start), CalendarHelper.getStringFromCalendar(r.getStartDate()));
        // A reservation made this way is expected to get status id 1.
        assertEquals(1, r.getStatusId());
        TextView marker = markers(grid, 0).get(0);
        // The marker shows the shortened name: "Ewa Lis" becomes "E. Lis", the same shortening
        // getClientName(true) gives.
        assertEquals("E. Lis", marker.getText().toString());
        assertEquals(Color.parseColor("#FFFF50"), ((GradientDrawable) marker.getBackground()).getColor().getDefaultColor());
    }

    /**
     * Builds a create-mode form for the room, starting startOffset days from today; no grid
     * receives its result, so callers check the database instead.
     */
    private static CreateEditReservationActivity createForm(int roomId, int startOffset) {
        Calendar start = CalendarHelper.getCalendar();
        start.add(Calendar.DATE, startOffset);
        Intent i = new Intent().putExtra(CreateEditReservationActivity.ROOM_ID_KEY, roomId)
                .putExtra(CreateEditReservationActivity.ACTION_TYPE, CreateEditReservationActivity.CREATE_RESERVATION)
                .putExtra(CreateEditReservationActivity.START_DATE_KEY, CalendarHelper.getStringFromCalendar(start));
        return Robolectric.buildActivity(CreateEditReservationActivity.class, i).setup().get();
    }

    /**
     * Accept must be refused: a toast with the given message, the form still open, and nothing
     * stored beyond the one reservation saved before.
     */
    private static void assertRefused(CreateEditReservationActivity form, int message) {
        form.findViewById(R.id.accept_button).performClick();
        assertEquals(form.getString(message), ShadowToast.getTextOfLatestToast().toString());
        assertFalse(form.isFinishing());
        assertTrue(stored().size() <= 1);
    }

    @Test
    public void formRefusesBadInput() {
        int room = saveRoom("12", 1, 0, 50, 0);
        // This reservation in the same room, at offset 10, later blocks a form that starts at
        // offset 11.
        saveReservation(reservation(room, 10, 3, "Other", 2));
        startGrid();

        CreateEditReservationActivity form = createForm(room, 2);
        // With no client name typed, the first check to fail is the empty name.
        assertRefused(form, R.string.client_name_empty);
        type(form, R.id.client_name_edit_tv, "Ewa Lis");
        type(form, R.id.end_date_edit_tv, "");
        assertRefused(form, R.string.end_date_empty);
        // The end date becomes today while the start is today plus 2, so the end comes before the
        // start.
        type(form, R.id.end_date_edit_tv, CalendarHelper.getStringFromCalendar(CalendarHelper.getCalendar()));
        assertRefused(form, R.string.end_before_start);

        form = createForm(room, 11);
        type(form, R.id.client_name_edit_tv, "Ewa Lis");
        // A start at offset 11 lies inside the reservation saved at offset 10, so the room counts
        // as occupied.
        assertRefused(form, R.string.room_occupied);

        EditText guests = form.findViewById(R.id.no_people_cat0_edit_tv);
        guests.setText("2");
        // The guest check runs when the field loses focus, so the listener is called by hand with
        // hasFocus false; two guests are more than this room takes.
        guests.getOnFocusChangeListener().onFocusChange(guests, false);
        assertEquals(form.getString(R.string.too_many_guests), ShadowToast.getTextOfLatestToast().toString());

        // A cleared extra guest field counts as none and keeps the other counts.
        form = createForm(room, 2);
        type(form, R.id.client_name_edit_tv, "Ewa Lis");
        type(form, R.id.no_people_cat0_edit_tv, "3");
        type(form, R.id.no_people_cat1_edit_tv, "");
        type(form, R.id.no_people_cat2_edit_tv, "2");
        form.findViewById(R.id.accept_button).performClick();
        // The first entry is the "Other" reservation, so the new one is second.
        Reservation saved = stored().get(1);
        assertArrayEquals(new int[] { 3, 0, 2 }, new int[] { saved.getNoPeople(), saved.getNoPeopleCat1(), saved.getNoPeopleCat2() });
    }

    /**
     * Long-clicks the row's first marker and returns the dialog it opens, which holds the edit,
     * delete, call and mail buttons.
     */
    private static Dialog longPressMarker(GridFreeActivity grid, int row) {
        markers(grid, row).get(0).performLongClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void editMovesTheReservationToAnotherRoomAndRedrawsBothRows() {
        int a = saveRoom("A1", 1, 0, 50, 0);
        int b = saveRoom("B2", 1, 0, 50, 0);
        Reservation r = reservation(a, 1, 2, "Ola", 2);
        r.setPrice(100);
        int id = saveReservation(r);
        GridFreeActivity grid = startGrid();

        longPressMarker(grid, 0).findViewById(R.id.edit_reservation_btn).performClick();
        CreateEditReservationActivity form = openForm(grid);
        assertEquals("Ola", ((EditText) form.findViewById(R.id.client_name_edit_tv)).getText().toString());
        Calendar checkout = CalendarHelper.getCalendar();
        checkout.add(Calendar.DATE, 3);
        // The form shows the checkout date as three days from today for this reservation.
        assertEquals(CalendarHelper.getStringFromCalendar(checkout),
                ((TextView) form.findViewById(R.id.end_date_edit_tv)).getText().toString());
        ((Spinner) form.findViewById(R.id.room_no_spinner)).setSelection(1);
        // Lets the spinner's selection of the second room take effect before accepting.
        idle();
        form.findViewById(R.id.accept_button).performClick();
        // The result carries the old room id, then the new one, so the grid can redraw both rows.
        assertArrayEquals(new int[] { a, b }, shadowOf(form).getResultIntent()
                .getIntArrayExtra(CreateEditReservationActivity.UPDATED_OR_EDITED_RESERVATION_S_ROOM_ID));
        returnResult(grid, form);

        assertEquals(b, stored().get(0).getRoomId());
        // The same id shows that the reservation was updated in place and not saved as a new one.
        assertEquals(id, stored().get(0).getReservationId());
        assertEquals(0, markers(grid, 0).size());
        assertEquals("Ola", markers(grid, 1).get(0).getText().toString());
    }

    @Test
    public void deleteRemovesTheReservationAndItsMarker() {
        int room = saveRoom("5", 1, 0, 50, 0);
        saveReservation(reservation(room, 0, 2, "Ola", 2));
        GridFreeActivity grid = startGrid();
        longPressMarker(grid, 0).findViewById(R.id.delete_reservation_btn).performClick();
        // Runs the delete and its toast before checking them.
        idle();
        assertEquals(grid.getString(R.string.delete_complete), ShadowToast.getTextOfLatestToast().toString());
        assertTrue(stored().isEmpty());
        assertEquals(0, markers(grid, 0).size());
    }

    @Test
    public void callAndMailTheCustomerOrToastABadNumberOrAddress() {
        int room = saveRoom("5", 1, 0, 50, 0);
        Reservation good = reservation(room, 1, 1, "Good", 2);
        good.setClientPhone("+48 123 456 789");
        good.setClientEmail("guest@example.com");
        saveReservation(good);
        // Both reservations are in the same room, so both markers sit in row 0; the test takes the
        // first marker as "Good" and the second as "Bad".
        Reservation bad = reservation(room, 5, 1, "Bad", 2);
        bad.setClientPhone("abc");
        bad.setClientEmail("nobody");
        saveReservation(bad);
        GridFreeActivity grid = startGrid();

        longPressMarker(grid, 0).findViewById(R.id.call_to_customer_btn).performClick();
        Intent call = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The phone number goes into the tel: URI as typed, spaces included.
        assertEquals("tel:+48 123 456 789", call.getData().toString());
        longPressMarker(grid, 0).findViewById(R.id.send_mail_to_customer_btn).performClick();
        Intent mail = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The address is passed as a one-element EXTRA_EMAIL array.
        assertArrayEquals(new String[] { "guest@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        View badMarker = markers(grid, 0).get(1);
        badMarker.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.call_to_customer_btn).performClick();
        assertEquals(grid.getString(R.string.phone_not_correct), ShadowToast.getTextOfLatestToast().toString());
        badMarker.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.send_mail_to_customer_btn).performClick();
        assertEquals(grid.getString(R.string.mail_not_correct), ShadowToast.getTextOfLatestToast().toString());
        // The two good intents were already taken, so null here means neither bad number nor bad
        // address started anything.
        assertNull(shadowOf(grid).getNextStartedActivity());
    }
}
