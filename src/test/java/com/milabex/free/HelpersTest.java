package com.milabex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milabex.CalendarHelper;
import com.milabex.DecimalHelper;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

public class HelpersTest {

    @Test
    public void daysBetweenCountsCalendarDaysAcrossADaylightSavingChange() {
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        try {
            Calendar start = CalendarHelper.getCalendar(2026, Calendar.MARCH, 28);
            Calendar end = CalendarHelper.getCalendar(2026, Calendar.MARCH, 30);
            assertEquals(1, CalendarHelper.countDaysBetweenDates(end, start));
            assertEquals(2, CalendarHelper.daysBetween(start, end));
            assertEquals(-2, CalendarHelper.daysBetween(end, start));
            Calendar autumn = CalendarHelper.getCalendar(2026, Calendar.OCTOBER, 24);
            assertEquals(3, CalendarHelper.daysBetween(autumn, CalendarHelper.getCalendar(2026, Calendar.OCTOBER, 27)));
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void decimalsTakeACommaOrADot() {
        assertEquals(12.5f, DecimalHelper.getFloatFromString("12,5"), 0f);
        assertEquals(12.5f, DecimalHelper.getFloatFromString("12.5"), 0f);
        assertEquals(0f, DecimalHelper.getFloatFromString("abc"), 0f);
        assertTrue(DecimalHelper.equalsFloats(1.004f, 1f));
        assertTrue(DecimalHelper.isBigger(1.02f, 1f));
        assertFalse(DecimalHelper.isBigger(1.005f, 1f));
    }
}
