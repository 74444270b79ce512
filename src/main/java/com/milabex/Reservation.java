package com.milabex;

import android.content.Context;
import android.util.Log;
import android.util.Patterns;

import java.text.ParseException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple class for holding informations about reservation.
 */
public class Reservation {

    private Calendar startDate;
    private Calendar endDate;
    private int roomId;

    private String clientName;
    private String clientPhone;
    private String clientEmail;

    private int reservationId;
    private String comment;

    /**
     * id do statusu z przechowywanej listy statusów rezerwacji
     */
    private int statusId;

    /**
     * Money from client
     */
    private float payment;
    /**
     * Advance or partial premium
     */
    private float advance;
    /**
     * Price for reservation
     */
    private float price;

    /**
     * Category 0 is read and written through getNoPeople/setNoPeople. All four categories are
     * summed in toString(Context).
     */
    private int noPeopleCat0;
    private int noPeopleCat1;
    private int noPeopleCat2;
    private int noPeopleCat3;

    /**
     * Caches the result of getNumberOfDays(). -1 means not computed yet. Only a value above 0 is
     * reused, so a result of 0 or less is recomputed on every call. The date setters reset this
     * cache.
     */
    private int noDays;

    /**
     * Strings start empty rather than null so that the equals calls in equals(Reservation,
     * boolean) and toString(Context) do not throw. roomId -1 means no room is assigned.
     */
    public Reservation() {
        startDate = null;
        endDate = null;
        roomId = -1;

        clientName = "";
        clientPhone = "";
        clientEmail = "";

        reservationId = 0;
        comment = "";

        statusId = 0;

        payment = 0;
        advance = 0;
        price = 0;

        noPeopleCat0 = 0;
        noPeopleCat1 = 0;
        noPeopleCat2 = 0;
        noPeopleCat3 = 0;

        noDays = -1;
    }

    public Reservation(int roomId) {
        this();
        this.roomId = roomId;
    }

    /**
     * Make object with room and start date only.
     *
     * @param roomId
     * @param startDate - start date
     */
    public Reservation(int roomId, Calendar startDate) {
        this();
        setRoomId(roomId);
        setStartDate(startDate);
    }

    /**
     * Make object to save information about reservation.
     *
     * @param roomId
     * @param startDate
     * @param endDate
     */
    public Reservation(int roomId, Calendar startDate, Calendar endDate) {
        // this() runs first so every field has its default even when the dates are rejected. A
        // rejected reservation keeps roomId -1 and null dates.
        this();
        // startDate must not be after endDate
        if (startBeforeEnd(startDate, endDate)) {
            setRoomId(roomId);
            setStartDate(startDate);
            setEndDate(endDate);
        } else {
            Log.e("rezerwacja", "data startowa po koncowej " +
                    CalendarHelper.getStringFromCalendar(startDate) + " -- "
                    + CalendarHelper.getStringFromCalendar(endDate));
        }
    }

    /**
     * Despite the name, this also returns true when both dates fall on the same day, because a
     * difference of 0 passes. Only the day representation is compared, so the time of day has no
     * effect.
     */
    private boolean startBeforeEnd(Calendar startDate, Calendar endDate) {
        return 0 <= CalendarHelper.getIntRepresentationOfDate(endDate) -
                CalendarHelper.getIntRepresentationOfDate(startDate);
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
        noDays = -1;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
        noDays = -1;
    }

    /** set dates from string
     *
     * @param startDate - start date as string
     * @param endDate - end date as string
     * @throws ParseException
     */
    public void setDates(String startDate, String endDate) throws ParseException {
        Calendar cal = CalendarHelper.getCalendarFromString(startDate);
        this.setStartDate(cal);

        cal = CalendarHelper.getCalendarFromString(endDate);
        this.setEndDate(cal);
    }

    public void setDates(Calendar startDate, Calendar endDate) {
        this.setStartDate(startDate);
        this.setEndDate(endDate);
    }


    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public String getClientName(boolean toShowInGui) {

        String clientName;

        // Stays longer than three days always return the full name, whatever toShowInGui says.
        // This calls getNumberOfDays(), so both dates must already be set.
        if (this.getNumberOfDays() > 3) {
            clientName = this.clientName;

        } else if (!this.clientName.equals("") && toShowInGui) {
            try {
                String temp[] = this.clientName.split(" ");
                if (temp.length == 1)
                    clientName = this.clientName;
                else {
                    // Keeps the first letter of the first word and the whole last word, and drops
                    // any middle words: "Ab Cd Ef" becomes "A. Ef". A name starting with a space
                    // splits into an empty first word, so substring throws and the catch returns
                    // the full name.
                    clientName = temp[0].substring(0, 1) + ". " + temp[temp.length - 1];
                }
            } catch (Exception e) {
                clientName = this.clientName;
            }
        } else
            clientName = this.clientName;


        return clientName;
    }

    public void setClientName(String clientName) {
        // The literal text "null" is stored as an empty string. A real null argument throws
        // NullPointerException at equals.
        if (!clientName.equals("null"))
            this.clientName = clientName;
        else
            this.clientName = "";
    }

    /**
     * Get number of days from {{@param dayFrom}} to end date.
     * @param dayFrom
     * @return Return number of days from dayFrom to end date.
     */
    public int getNumberOfDays(Calendar dayFrom) {
        // Integer division drops any partial day, and the +1 counts both ends. Example: endDate
        // exactly 2 days after dayFrom gives 172800000 / 86400000 = 2, plus 1 = 3. A gap of 1.5
        // days gives 1 + 1 = 2. The zone offsets make a daylight-saving change count as a whole
        // day. Throws NullPointerException while endDate is null.
        long diff = endDate.getTimeInMillis() - dayFrom.getTimeInMillis() + zoneOffset(endDate) - zoneOffset(dayFrom);
        return (int) (diff / CalendarHelper.MILISEC_IN_DAY) + 1;
    }

    public int getNumberOfDays(Calendar dayFrom, Calendar dayTo) {
        // A dayTo on or after endDate is clamped to endDate by delegating to the one-argument
        // version.
        int dayToInt = CalendarHelper.getIntRepresentationOfDate(dayTo);
        int endDayInt = CalendarHelper.getIntRepresentationOfDate(endDate);

        // chceck if dayTo is bigger than endDate
        if (dayToInt >= endDayInt)
            return getNumberOfDays(dayFrom);

        long diff = dayTo.getTimeInMillis() - dayFrom.getTimeInMillis() + zoneOffset(dayTo) - zoneOffset(dayFrom);
        return (int) (diff / CalendarHelper.MILISEC_IN_DAY) + 1;
    }

    private static int zoneOffset(Calendar c) {
        return c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
    }

    /**
     * Return number of days calculated starting from startDate.
     * @return Return number of days calculated starting from startDate.
     */
    public int getNumberOfDays() {
        if (this.noDays > 0) {
            return this.noDays;
        } else {
            noDays = getNumberOfDays(this.startDate);
            return noDays;
        }
    }

    /**
     * Method checks if reservation persist in some time.
     *
     * @param c
     * @return
     * true if persist
     */
    public boolean persistInTime(Calendar c) {
        return CalendarHelper.persistInTime(startDate, endDate, c);
    }

    public int getReservationId() {
        return reservationId;
    }

    public void setReservationId(int reservationId) {
        this.reservationId = reservationId;
    }

    public void setNoPeoplesInCategories(int noPeople, int noPeopleCat1, int noPeopleCat2, int noPeopleCat3) {
        this.setNoPeople(noPeople);
        this.setNoPeopleCat1(noPeopleCat1);
        this.setNoPeopleCat2(noPeopleCat2);
        this.setNoPeopleCat3(noPeopleCat3);
    }

    public int getNoPeople() {
        return noPeopleCat0;
    }

    public void setNoPeople(int noPeople) {
        this.noPeopleCat0 = noPeople;
    }

    public int getNoPeopleCat1() {
        return noPeopleCat1;
    }

    public void setNoPeopleCat1(int noPeopleCat1) {
        this.noPeopleCat1 = noPeopleCat1;
    }

    public int getNoPeopleCat2() {
        return noPeopleCat2;
    }

    public void setNoPeopleCat2(int noPeopleCat2) {
        this.noPeopleCat2 = noPeopleCat2;
    }

    public int getNoPeopleCat3() {
        return noPeopleCat3;
    }

    public void setNoPeopleCat3(int noPeopleCat3) {
        this.noPeopleCat3 = noPeopleCat3;
    }

    public String getClientEmail() {
        return clientEmail;
    }

    public void setClientEmail(String clientEmail) {
        if (!clientEmail.equals("null"))
            this.clientEmail = clientEmail;
        else
            this.clientEmail = "";
    }

    public boolean isPhoneNotEmptyAndCorrect() {
        // matches() must cover the whole string, and the empty default never matches.
        return Patterns.PHONE.matcher(clientPhone).matches();
    }

    public boolean isEmailNotEmptyAndCorrect() {
        Pattern p = Pattern.compile("[a-zA-Z0-9._%-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}");
        Matcher m = p.matcher(clientEmail);

        if (m.find()) {
            return true;
        } else {
            return false;
        }
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public void setClientPhone(String clientPhone) {
        if (!clientPhone.equals("null"))
            this.clientPhone = clientPhone;
        else
            this.clientPhone = "";
    }

    public void setClientInformations(String clientName, String clientEmail, String clientPhone) {
        this.setClientEmail(clientEmail);
        this.setClientName(clientName);
        this.setClientPhone(clientPhone);
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        if (!comment.equals("null"))
            this.comment = comment;
        else
            this.comment = "";
    }

    /**
     * Creates a string with information about reservation.
     * @param c Context
     * @return string of informations about the reservation
     */
    public String toString(Context c) {
        // The clone keeps the stored endDate unchanged while the end date shown to the user is
        // moved one day later.
        Calendar endDateForUser = (Calendar) this.endDate.clone();
        endDateForUser.add(Calendar.DATE, 1);
        StringBuilder sb = new StringBuilder();
        String separator = ":" + " ";
        sb.append(c.getString(R.string.client_name) + separator + this.clientName).append("\n");
        sb.append(c.getString(R.string.start_date) + separator + CalendarHelper.getStringFromCalendar(this.startDate))
                .append("\n");
        sb.append(c.getString(R.string.end_date) + separator + CalendarHelper.getStringFromCalendar(endDateForUser))
                .append("\n");

        if (!this.clientEmail.equals(""))
            sb.append(c.getString(R.string.email) + separator + this.clientEmail).append("\n");
        if (!this.clientPhone.equals(""))
            sb.append(c.getString(R.string.phone) + separator + this.clientPhone).append("\n");

        sb.append(c.getString(R.string.no_people) + separator
                + (this.noPeopleCat0 + this.noPeopleCat1 + this.noPeopleCat2 + this.noPeopleCat3))
                .append("\n");  // here new line break, not at the end!!!
        // statusId must be a key in ReservationStatus.statusList. Otherwise get returns null and
        // reading statusName throws. No newline follows the last line.
        sb.append(ReservationStatus.statusList.get(this.statusId).statusName);
        return sb.toString();
    }

    /**
     * Shows id, payment, advance and price info
     * @return
     */
    @Override
    public String toString() {
        return reservationId + ". " + payment + " + " + advance + " / " + price;
    }


    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getPayment() {
        return payment;
    }

    /** Sets payment and counts advance automatically
     *
     * @param pymnt Payment to add to allPayment
     */
    public void setPaymentAndCountAdvance(float pymnt) {
        // Payments accumulate. While payment plus advance stays below price, everything paid so
        // far moves into advance and payment resets to 0. Example with price 100: adding 30 gives
        // advance 30 and payment 0. Adding 70 then gives payment 70, and because 70 + 30 is not
        // below 100, payment stays 70 and advance stays 30.
        this.payment += pymnt;
        if (this.payment + this.advance < this.price) {
            // full payment does not exist yet
            this.advance += this.payment;
            this.payment = 0;
        }
    }

    /**
     * In most cases you use {@link #setPaymentAndCountAdvance(float)} to set
     * payment. You should use a {@link #setAdvance(float)} after this
     * method, if you want to set advance manually.
     *
     * @param payment Payment to set
     */
    public void setPayment(float payment) {
        this.payment = payment;
    }

    /**
     * Set advance manually. To set payment, you should use
     * {@link #setPaymentAndCountAdvance(float)} method, which can change
     * advance value. If you want to set advance manually, use this method
     * after setting payment.
     *
     * @param advance
     */
    public void setAdvance(float advance) {
        this.advance = advance;
    }

    /** Sets price, advance and all payment.
     *
     * @param price Price for reservation
     * @param advance Advance
     * @param payment The full payment
     */
    public void setMoneyStuff(float price, float payment, float advance) {
        // Uses the plain setters in the documented order, payment before advance, so nothing is
        // moved into advance. Note the parameter order: price, payment, advance.
        this.setPrice(price);
        this.setPayment(payment);
        this.setAdvance(advance);
    }

    public float getAdvance() {
        return advance;
    }

    /**
     * Check if two reservations are equal. {@code strictMode} also checks
     * client data, number of people, comment and money. In
     * non-strict mode it checks {@code reservationId, dates, roomId,
     * statusId} only.
     * @param r {@code Reservation} to check if is same.
     * @param strictMode {@code true} - Check also client data, people, comment and money.
     *                   {@code false} - Check only : {@code reservationId, dates, roomId, statusId}
     * @return {@code true} if both reservations are same.
     * {@code false} otherwise.
     */
    public boolean equals(Reservation r, boolean strictMode) {
        if (r == null)
            return false;

        if (this.reservationId != r.getReservationId()) {
            Log.d("Reservation", "inne id " + this.reservationId + " " + r.getReservationId());
            return false;
        }

        if (!CalendarHelper.isThisSameDate(this.startDate, r.getStartDate())) {
            Log.d("Reservation", "inna data startowa");
            return false;
        }
        if (!CalendarHelper.isThisSameDate(this.endDate, r.getEndDate())) {
            Log.d("Reservation", "inna data koncowa; 1. " + CalendarHelper.getStringFromCalendar(this.endDate)
                    + "; 2. " + CalendarHelper.getStringFromCalendar(r.getEndDate()));
            return false;
        }
        if (this.roomId != r.getRoomId()) {
            Log.d("Reservation", "inne id pokoju");
            return false;
        }

        if (this.statusId != r.getStatusId()) {
            Log.d("Reservation", "rozne id statusow: " + this.statusId + "/" + r.getStatusId()
                    + " dla rezerwacji " + this.reservationId);
            return false;
        }

        if (strictMode) {
            // check all informations
            if (!this.clientName.equals(r.getClientName(false))) {
                Log.d("Reservation", "inna nazwa klienta");
                return false;
            }
            if (!this.clientPhone.equals(r.getClientPhone())) {
                Log.d("Reservation", "inny telefon");
                return false;
            }
            if (!this.clientEmail.equals(r.getClientEmail())) {
                Log.d("Reservation", "inny email");
                return false;
            }
            if (this.noPeopleCat0 != r.getNoPeople() || this.noPeopleCat1 != r.getNoPeopleCat1()
                    || this.noPeopleCat2 != r.getNoPeopleCat2() || this.noPeopleCat3 != r.getNoPeopleCat3()) {
                Log.d("Reservation", "inna liczba ludzi");
                return false;
            }
            if (!this.comment.equals(r.getComment())) {
                Log.d("Reservation", "inny komentarz");
                return false;
            }

            // compare prices
            if (!DecimalHelper.equalsFloats(this.payment, r.getPayment())
                    || !DecimalHelper.equalsFloats(this.advance, r.getAdvance())
                    || !DecimalHelper.equalsFloats(this.price, r.getPrice())) {
                Log.d("Reservation", "inna kwota");
                return false;
            }
        }
        return true;
    }


    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }
}
