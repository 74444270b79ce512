package com.milabex;

import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Object to save informations about reservation statuses in
 * hotel.
 *
 */
public class ReservationStatus {

    private String colorString;
    /**
     * Color in AARRGGBB ARGB format: <br/>
     * AA - alpha <br/>
     * RR - red <br/>
     * GG - green <br/>
     * BB - blue</br>
     */
    private int color;

    private String borderColorString;
    private int borderColor;

    public int statusId;
    public String statusName;

    public int status = -1;
    public int paymentStatus = -1;

    public boolean textColorBlack;

    private static final String TAG = "ReservationStatus";
    public static final SparseArray<ReservationStatus> statusList = new SparseArray<ReservationStatus>();

    /**
     * Text colour per statusId: 0 black, 1 white, -1 (the get default) unknown. clearList does not
     * empty this cache.
     */
    private static SparseIntArray textColorCache = new SparseIntArray();
    /**
     * Int [0-255+] of color brightness. To have a default
     * text color white.
     */
    private static int COLOR_BRIGHTNESS_LEVEL = 200;

    public final static int ST_RESERVATION = 0;
    public final static int ST_RESERVATION_CONFIRMED = 1;
    public final static int ST_CUSTOMER_NOT_ARRIVED = 2;
    public final static int ST_OCCUPIED = 3;
    public final static int ST_VACANT = 4;

    public ReservationStatus(int statusId, int status, int paymentStatus, String statusName, String colorString, String borderColorString) {
        this.statusId = statusId;
        this.status = status;
        this.paymentStatus = paymentStatus;
        this.statusName = statusName;
        this.setColorString(colorString);
        this.setBorderColorString(borderColorString);
        // setColorString normally fills the cache for this id already, so the else branch reads
        // it. The lookup matters when both colour parses failed and color fell back to red without
        // a cache entry.
        if (ReservationStatus.textColorCache.get(statusId, -1) == -1)
            this.textColorBlack = getTextColor(statusId);
        else
            textColorBlack = (textColorCache.get(statusId, -1) == 0);

        // add to status list
        if (statusList.get(statusId) == null)
            statusList.append(statusId, this);
    }

    /**
     * Clear {@code statusList} map
     */
    public static void clearList() {
        statusList.clear();
    }

    /**
     * Check if default text color has to be white or black.
     * @param statusId Reservation status ID
     * @return boolean value whether the text color will be black
     */
    private boolean getTextColor(int statusId) {
        boolean result = brightness(this.color) >= COLOR_BRIGHTNESS_LEVEL;
        textColorCache.put(statusId, result ? 0 : 1);   // 0 - black, 1 - white
        return result;
    }

    public String getColorString() {
        return colorString;
    }

    public void setColorString(String colorString) {
        this.colorString = colorString;
        try {
            // Tries the value as bare hex with "#" added first, then as given, which also accepts
            // a leading "#" or a colour name that Color.parseColor knows. If both fail, the colour
            // becomes red and textColorBlack is left unchanged.
            this.color = Color.parseColor("#" + colorString);
            this.textColorBlack = getTextColor(statusId);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "zly kolor: " + colorString);
            try {
                this.color = Color.parseColor(colorString);
                this.textColorBlack = getTextColor(statusId);
            } catch (IllegalArgumentException ex) {
                this.color = Color.RED;
                ex.printStackTrace();
            }
        }
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        // toHexString adds no "#" and drops leading zeros. An opaque colour gives eight digits,
        // e.g. 0xFF00FF00 gives "ff00ff00".
        this.colorString = Integer.toHexString(color);
        this.textColorBlack = getTextColor(statusId);
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        this.borderColorString = Integer.toHexString(borderColor);
    }

    public String getBorderColorString() {
        return borderColorString;
    }

    public void setBorderColorString(String borderColorString) {
        this.borderColorString = borderColorString;
        try {
            this.borderColor = Color.parseColor("#" + borderColorString);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "zly kolor obwodki: " + borderColorString);
            this.borderColor = Color.BLACK;
        }
    }

    /**
     * Calculate the brightness of color using formula:<br/>
     * sqrt( Red*Red*.241 + Green*Green*.691 + Blue*Blue*.068 )
     * @param color color - has to be RGB color
     * @return The brightness with range minimum to 255+.
     */
    private static int brightness(int color) {
        return (int) Math.sqrt(
                Color.red(color) * Color.red(color) * 0.241
                        + Color.green(color) * Color.green(color) * 0.691
                        + Color.blue(color) * Color.blue(color) * 0.068);
    }


    /**
     * Searching for the status in statusList by statusId
     *
     * @param statusId id of status to get
     * @return
     */
    public static ReservationStatus getStatus(int statusId) {
        return ReservationStatus.statusList.get(statusId);
    }

    /**
     * Get status from statusList with given parameters
     *
     * @param timeStatus - time status of reservation (today, past etc.)
     * @param paymentStatus - payment status in reservation (0-3)
     * @param status - one of the basic statuses, e.g. ST_RESERVATION
     * @return Returns status object corresponding to that parameters.
     */
    public static ReservationStatus getStatus(int timeStatus, int paymentStatus, int status) {
        // timeStatus comes from countTimeStatus: 0 past, 1 today, 2 future. Today: any status
        // below ST_OCCUPIED becomes "customer not arrived". Future: a confirmed reservation with
        // partial payment (1) becomes a plain reservation with paymentStatus 1, and otherwise
        // stays confirmed with paymentStatus 0. Past: statuses below ST_OCCUPIED become "not
        // arrived", the rest become vacant.
        switch (timeStatus) {
            case 1:
                // reservation/occupied/cnc; today
                if (status < ST_OCCUPIED)
                    status = ST_CUSTOMER_NOT_ARRIVED;    // cnc today
                else if (status == ST_VACANT && paymentStatus == 1)
                    paymentStatus = 0;
                break;

            case 2:
                // future
                if (status == ST_RESERVATION_CONFIRMED && paymentStatus == 1) {
                    status = ST_RESERVATION;
                    paymentStatus = 1;
                } else if (status == ST_RESERVATION_CONFIRMED) {
                    paymentStatus = 0;
                } else if (paymentStatus >= 2)
                    paymentStatus = 2;

                if (status == ST_VACANT && paymentStatus == 1)
                    paymentStatus = 0;  // no payment

                break;

            case 0:
                // past
                // if reservation, now it becomes cnc
                if (status < ST_OCCUPIED) {
                    status = ST_CUSTOMER_NOT_ARRIVED;
                    paymentStatus = 0;
                } else {
                    // occupied and vacant
                    status = ST_VACANT;
                    if (paymentStatus == 1)
                        paymentStatus = 0;
                }
                break;

            default:
                // unknown time status falls back to plain reservation, except cnc
                if (status != ST_CUSTOMER_NOT_ARRIVED) {
                    status = ST_RESERVATION;
                    paymentStatus = 0;
                }
                break;
        }

        // cnc
        if (status == ST_CUSTOMER_NOT_ARRIVED)
            paymentStatus = 0;

        return getStatusFromData(status, paymentStatus);
    }

    /**
     * Searching for the status in the status list with parameters from
     * arguments of this function.
     *
     * @param status status of reservation, e.g. ST_RESERVATION
     * @param paymentStatus   - paymentStatus in reservation, e.g. 1
     * @return Return status from data, or {@code null} if was not found.
     */
    private static ReservationStatus getStatusFromData(int status, int paymentStatus) {
        ReservationStatus rs;
        final int size = statusList.size();
        // A linear scan in ascending id order that returns the first match. It returns null if
        // nothing matches, which getStatus and estimateStatus pass on.
        for (int i = 0; i < size; i++) {
            rs = statusList.get(statusList.keyAt(i));
            if (rs.paymentStatus == paymentStatus && rs.status == status) {
                return rs;
            }
        }

        Log.e(TAG, "status == null dla PaymentStatus = " + paymentStatus + ", status = " + status + "\n" +
                "status list size = " + size);
        return null;
    }

    public static ReservationStatus getStatusByIndex(int index) {
        // valueAt follows ascending statusId order, not insertion order.
        return statusList.valueAt(index);
    }

    /**
     * Set {@code statusList} list.
     *
     * @param statusL - statuses to append to {@code statusList}
     */
    public static void setReservationStatusList(ArrayList<ReservationStatus> statusL) {
        for (ReservationStatus rs : statusL) {
            // append replaces any entry with the same id, unlike the constructor, which keeps the
            // first.
            statusList.append(rs.statusId, rs);
        }
    }


    /**
     * Estimates statuses for reservation, counting time, payment and status, and returns the status.
     *
     * @param res    - reservation to estimate the status for
     * @param status - Stores basic status to estimate
     * @return returns estimated status, which show it on the screen.
     */
    public static ReservationStatus estimateStatus(Reservation res, int status) {
        // "Not arrived" ignores dates and money entirely.
        if (status == ST_CUSTOMER_NOT_ARRIVED)
            return getStatusFromData(status, 0);

        int paymentStatus = countPaymentStatus(res);
        int timeStatus = countTimeStatus(res.getStartDate(), res.getEndDate());

        return getStatus(timeStatus, paymentStatus, status);
    }

    /**
     * Compute the timeStatus for reservation which starts and ends in
     * specified dates.
     *
     * @param startDate Starting date of reservation
     * @param endDate   The ending date of reservation
     * @return computed timeStatus (0-2)
     */
    public static int countTimeStatus(Calendar startDate, Calendar endDate) {
        Calendar today = CalendarHelper.getCalendar();
        // All checks compare against the day before the current date. If none of them matches, the
        // result is 1.
        today.add(Calendar.DATE, -1);

        int timeStatus;

        // reservation
        if (CalendarHelper.persistInTime(startDate, endDate, today)) {
            timeStatus = 1;
        }
        // future
        else if (CalendarHelper.isFuture(today, startDate)) {
            timeStatus = 2;
        }
        // past
        else if (CalendarHelper.isPast(today, endDate)) {
            timeStatus = 0;
        } else
            timeStatus = 1;

        return timeStatus;
    }

    /**
     * Compute the payment status for reservation.
     *
     * @param res
     * @return Payment status
     */
    private static int countPaymentStatus(Reservation res) {
        int paymentStatus;

        // Codes: 3 paid more than price, 2 paid exactly, 1 partly paid, 0 nothing paid. Example
        // with price 100: 120 gives 3, 100 gives 2, 40 gives 1, 0 gives 0.
        if (DecimalHelper.isBigger((res.getPayment() + res.getAdvance()), res.getPrice())) {
            // it payed too match money
            paymentStatus = 3;
        }
        // paid exactly
        else if (DecimalHelper.equalsFloats(res.getPayment() + res.getAdvance(), res.getPrice())) {
            paymentStatus = 2;
        }
        // if some or none
        else if (res.getAdvance() + res.getPayment() == 0 && res.getAdvance() + res.getPayment() != res.getPrice()) {
             paymentStatus = 0;
        } else if (res.getAdvance() + res.getPayment() < res.getPrice() && res.getAdvance() + res.getPayment() != 0) {
            paymentStatus = 1;
        } else {
            paymentStatus = 0;
        }

        return paymentStatus;
    }


    /**
     * Counts old reservation status from new status, which has been set in database.
     *
     * @param status - new status
     * @return basic status for reservation
     */
    public static int getStatusFromStatus(int status) {
        // find matching status
        if (status == 2) {
            // Examples: 2 gives 1, 5 to 8 give 3, 9 gives 2, 10 to 12 give 4. Every other value,
            // including 1, 3 and 4, gives 0.
            status = 1;
        } else if (status >= 5 && status <= 8) {
            status = 3;
        } else if (status >= 10 && status <= 12) {
            status = 4;
        } else if (status == 9) {
            status = 2;
        } else {
            status = 0;
        }

        return status;
    }
}
