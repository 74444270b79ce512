/*
 * Tests the reservation rules without any screen: the database's collision and date-range queries,
 * reading, updating, saving and deleting reservations by id, status estimation, and the day counts
 * and shortened names of a reservation. Dates are built relative to today through day(offset), so
 * the tests do not depend on the calendar date they run on. The status test fills and loads the
 * status table before estimating any status.
 */
package com.milabex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milabex.CalendarHelper;
import com.milabex.DataBase;
import com.milabex.Reservation;
import com.milabex.ReservationStatus;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class RulesTest extends AppTestBase {

    /**
     * Returns the date string for today plus offset days, in the form the database queries take.
     */
    private static String day(int offset) {
        Calendar c = CalendarHelper.getCalendar();
        c.add(Calendar.DATE, offset);
        return CalendarHelper.getStringFromCalendar(c);
    }

    @Test
    public void collisionAndBetweenDatesQueriesAreInclusive() {
        int room = saveRoom("1", 1, 0, 10, 0);
        int other = saveRoom("2", 1, 0, 10, 0);
        int first = saveReservation(reservation(room, 10, 3, "A", 1));
        DataBase db = openDb();
        // Excluding id 0 leaves every reservation counted, so the saved one collides.
        assertTrue(db.isRoomReservatedBetweenDates(day(12), day(13), room, 0));
        // Passing the reservation's own id leaves it out, as when an edit checks against other
        // bookings.
        assertFalse(db.isRoomReservatedBetweenDates(day(12), day(13), room, first));
        // An unknown id to exclude leaves the collision in place.
        assertTrue(db.isRoomReservatedBetweenDates(day(12), day(13), room, 999));
        assertFalse(db.isRoomReservatedBetweenDates(day(13), day(14), room, 0));
        assertFalse(db.isRoomReservatedBetweenDates(day(10), day(12), other, 0));
        saveReservation(reservation(room, 8, 3, "B", 1));
        // The second reservation overlaps this span, so excluding the first still finds a
        // collision.
        assertTrue(db.isRoomReservatedBetweenDates(day(9), day(12), room, first));

        // Both reservations cover day 10; only the first reaches day 12, and neither reaches day
        // 13.
        assertEquals(2, db.getAllReservationsBetweenDates(day(10), day(10)).size());
        assertEquals(1, db.getAllReservationsBetweenDates(day(12), day(20)).size());
        assertEquals(0, db.getAllReservationsBetweenDates(day(13), day(20)).size());
        // Only one of the two reservations starts on day 10.
        assertEquals(1, db.getReservationsStartInDay(day(10)).size());
        db.close();
    }

    @Test
    public void reservationsAreReadUpdatedSavedAndDeletedById() {
        int room = saveRoom("1", 1, 0, 10, 0);
        int id = saveReservation(reservation(room, 1, 2, "A", 1));
        DataBase db = openDb();
        Reservation r = db.getReservation(id);
        assertEquals("A", r.getClientName(false));
        assertNull(db.getReservation(999));

        r.setClientName("B");
        // updateReservation returns 1 for an updated row, 0 for an unknown id, and -1 for a
        // reservation with room -1.
        assertEquals(1, db.updateReservation(r));
        assertEquals("B", db.getReservation(id).getClientName(false));
        Reservation missing = reservation(room, 1, 1, "C", 1);
        missing.setReservationId(999);
        assertEquals(0, db.updateReservation(missing));
        assertEquals(-1, db.updateReservation(reservation(-1, 1, 1, "no room", 1)));

        ArrayList<Reservation> list = new ArrayList<Reservation>();
        r.setClientName("D");
        list.add(r);
        list.add(missing);
        list.add(reservation(-1, 1, 1, "no room", 1));
        // Of the three, the existing one is updated, the one with id 999 is stored under that id,
        // and the one with room -1 is left out, so two remain.
        db.saveReservations(list);
        assertEquals("D", db.getReservation(id).getClientName(false));
        assertEquals("C", db.getReservation(999).getClientName(false));
        assertEquals(2, db.countReservations());

        assertEquals(1, db.deleteReservation(id));
        // The count of deleted rows is 1 the first time and 0 the second.
        assertEquals(0, db.deleteReservation(id));
        db.close();
    }

    /**
     * Builds a reservation with the given price and paid amount, and returns the status id
     * estimated from its dates, money and basic status.
     */
    private static int estimate(int startOffset, int nights, int status, float price, float paid) {
        Reservation r = reservation(1, startOffset, nights, "A", 0);
        r.setMoneyStuff(price, paid, 0);
        return ReservationStatus.estimateStatus(r, status).statusId;
    }

    @Test
    public void statusIsEstimatedFromTimePaymentAndBasicStatus() {
        DataBase db = openDb();
        // Twelve names are written and loaded before any estimate is made.
        db.fillStatusTable(new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12" });
        db.initializeStatus();
        db.close();

        // customer not arrived, whatever the dates and money
        assertEquals(9, estimate(5, 2, ReservationStatus.ST_CUSTOMER_NOT_ARRIVED, 100, 100));
        // future
        assertEquals(2, estimate(5, 2, ReservationStatus.ST_RESERVATION_CONFIRMED, 100, 0));
        // For a future stay, 40 of 100 paid gives 3, nothing paid gives 2, and full payment or
        // more gives 4.
        assertEquals(3, estimate(5, 2, ReservationStatus.ST_RESERVATION_CONFIRMED, 100, 40));
        assertEquals(4, estimate(5, 2, ReservationStatus.ST_RESERVATION, 100, 100));
        assertEquals(4, estimate(5, 2, ReservationStatus.ST_RESERVATION, 100, 150));
        assertEquals(10, estimate(5, 2, ReservationStatus.ST_VACANT, 100, 40));
        // running now
        assertEquals(9, estimate(-1, 3, ReservationStatus.ST_RESERVATION, 100, 0));
        assertEquals(7, estimate(-1, 3, ReservationStatus.ST_OCCUPIED, 100, 100));
        assertEquals(10, estimate(-1, 3, ReservationStatus.ST_VACANT, 100, 40));
        // past
        assertEquals(9, estimate(-6, 2, ReservationStatus.ST_RESERVATION_CONFIRMED, 100, 100));
        // An occupied stay that is already past gives 11.
        assertEquals(11, estimate(-6, 2, ReservationStatus.ST_OCCUPIED, 100, 100));
        // an unknown time status
        assertEquals(1, ReservationStatus.getStatus(7, 2, ReservationStatus.ST_OCCUPIED).statusId);
        assertEquals(9, ReservationStatus.getStatus(7, 2, ReservationStatus.ST_CUSTOMER_NOT_ARRIVED).statusId);

        // A stay starting tomorrow has time status 2; one that ended days ago has 0.
        assertEquals(2, ReservationStatus.countTimeStatus(reservation(1, 1, 1, "A", 0).getStartDate(),
                reservation(1, 1, 1, "A", 0).getEndDate()));
        assertEquals(0, ReservationStatus.countTimeStatus(reservation(1, -5, 1, "A", 0).getStartDate(),
                reservation(1, -5, 1, "A", 0).getEndDate()));

        // Expected result of getStatusFromStatus for each status from 0 to 13.
        int[] expected = { 0, 0, 1, 0, 0, 3, 3, 3, 3, 2, 4, 4, 4, 0 };
        for (int status = 0; status < expected.length; status++)
            assertEquals("status " + status, expected[status], ReservationStatus.getStatusFromStatus(status));
    }

    @Test
    public void daysAndShortenedClientNames() {
        Reservation r = reservation(1, 0, 3, "Anna Maria Nowak", 1);
        assertEquals(3, r.getNumberOfDays());
        Calendar from = (Calendar) r.getStartDate().clone();
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.DATE, 1);
        // From the start to the next day counts 2 days; a range running well past the end counts
        // the stay's 3.
        assertEquals(2, r.getNumberOfDays(from, to));
        to.add(Calendar.DATE, 10);
        assertEquals(3, r.getNumberOfDays(from, to));
        assertEquals("A. Nowak", r.getClientName(true));
        assertEquals("Anna Maria Nowak", r.getClientName(false));
        // The same name on a four-night stay is not shortened, while on a three-night stay it is.
        assertEquals("Anna Maria Nowak", reservation(1, 0, 4, "Anna Maria Nowak", 1).getClientName(true));
        assertEquals("Nowak", reservation(1, 0, 1, "Nowak", 1).getClientName(true));
        // A single word, even with a leading space, is kept as it is.
        assertEquals(" Nowak", reservation(1, 0, 1, " Nowak", 1).getClientName(true));

        // Nights across the spring clock change are whole days.
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed for the whole JVM, so it is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        try {
            Reservation spring = new Reservation(1, CalendarHelper.getCalendar(2026, 2, 28), CalendarHelper.getCalendar(2026, 2, 30));
            assertEquals(2, spring.getNumberOfDays(spring.getStartDate(), CalendarHelper.getCalendar(2026, 2, 29)));
            // Across the spring clock change, the start to the next day still counts 2 and the
            // whole stay 3.
            assertEquals(3, spring.getNumberOfDays());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
