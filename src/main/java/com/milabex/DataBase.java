package com.milabex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Obsługa bazy danych, przechowywanie pokoi, rezerwacji i statusów. 
 */
public class DataBase {
	private static final String TAG = "DataBase";
	private Context context;
	private static final String DB_RESERVATIONS_TABLE = "reservations";
	private static final String DB_ROOMS_TABLE = "rooms";
	private static final String DB_STATUS_TABLE = "status";
	public static final String DB_NAME = "milabex.db";
	/**
	 * Raising this value runs DatabaseHelper.onUpgrade, which drops every table. All reservations,
	 * rooms and statuses stored on the device are lost.
	 */
	public static final int DB_VERSION = 2;
	
	protected static final String DROP_STATUS_TABLE = "DROP TABLE IF EXISTS " + DB_STATUS_TABLE;
	protected static final String DROP_ROOMS_TABLE = "DROP TABLE IF EXISTS " + DB_ROOMS_TABLE;
	protected static final String DROP_RESERVATIONS_TABLE = "DROP TABLE IF EXISTS " + DB_RESERVATIONS_TABLE;
	
	public static final String KEY_ROOM_ID = "room_id";
	public static final String KEY_RESERVATION_ID = "reservation_id";
	
	public static final String KEY_START_DATE = "dateS";
	public static final String KEY_END_DATE = "dateE";
	
	/**
	 * This is the same column name as KEY_ROOM_ID, so either constant can be used to filter
	 * reservations by room.
	 */
	public static final String KEY_ROOM_FOREIGN_ID = "room_id";
	public static final String KEY_STATUS_FOREIGN_ID = "status_id";
	
	public static final String KEY_NAME = "name";
	public static final String KEY_COMMENT = "comment";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_NUMBER_PEOPLE = "number_people";
	public static final String KEY_RESERVATION_PRICE = "price";
	public static final String KEY_ADVANCE_PAYMENT = "advance";
	public static final String KEY_PAYMENT = "payment";
	
	//statuses
	public static final String KEY_STATUS_ID = "id";
	public static final String KEY_STATUS = "status";
	public static final String KEY_STATUS_NAME = "status_name";
	public static final String KEY_STATUS_COLOR = "color";
	public static final String KEY_STATUS_COLOR2 = "color2";
	public static final String KEY_PAYMENT_STATUS = "payment_status";
	
	//rooms
	public static final String KEY_SINGLE_BEDS = "beds";
	public static final String KEY_DOUBLE_BEDS = "double_beds";
	public static final String KEY_SYMBOL = "symbol";
	public static final String KEY_PRICE_MIN = "pricemin";
	public static final String KEY_PRICE_0 = "price";
	public static final String KEY_PRICE_1 = "price1";
	public static final String KEY_PRICE_2 = "price2";
	public static final String KEY_PRICE_3 = "price3";
	
	// liczba osób w poszczególnych kategoriach
	public static final String KEY_PEOPLE_CAT1 = "people_cat1";
	public static final String KEY_PEOPLE_CAT2 = "people_cat2";
	public static final String KEY_PEOPLE_CAT3 = "people_cat3";
	
	public static final String ID_ROOM_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT";
	public static final String RESERVATIONS_ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT";
	private static final String START_DATE_OPTIONS = "TEXT NOT NULL";
	private static final String END_DATE_OPTIONS = "TEXT NOT NULL";
	
	private static final String ROOM_FOREIGN_ID_OPTIONS = "INTEGER NOT NULL";
	private static final String STATUS_FOREING_ID_OPTIONS = "INTEGER";
	
	private static final String NAME_OPTIONS = "TEXT";
	private static final String NUMBER_PEOPLE_OPTIONS = "INTEGER";
	private static final String PAYMENT_OPTIONS = "REAL";
	private static final String REQUIRE_PRICE_OPTIONS = "REAL";
	private static final String ADVANCE_PAYMENT_OPTIONS = "REAL";
	private static final String STATUS_OPTIONS = "INTEGER";
	private static final String COMMENT_OPTIONS = "TEXT";
	private static final String PHONE_OPTIONS = "TEXT";
	private static final String EMAIL_OPTIONS = "TEXT";
	
	private static final String SYMBOL_OPTIONS = "TEXT NOT NULL";
	private static final String SINGLE_BED_OPTIONS = "INTEGER";
	private static final String DOUBLE_BEDS_OPTIONS = "INTEGER DEFAULT 0";
	private static final String PRICE_OPTIONS = "REAL";
	
	private static final String ID_STATUS_OPTIONS = "INTEGER PRIMARY KEY";
	private static final String STATUS_NAME_OPTIONS = "TEXT NOT NULL";
	private static final String PAYMENT_STATUS_OPTIONS = "INTEGER";
	private static final String STATUS_COLOR_OPTIONS = "TEXT NOT NULL";
	/**
	 * Statuses inserted without color2 get white borders from this default.
	 */
	private static final String STATUS_COLOR2_OPTIONS = "TEXT DEFAULT 'FFFFFF'";
	/**
	 * Reservations inserted without category counts store 0 for each category.
	 */
	private static final String PEOPLE_CAT_OPTIONS = "INTEGER DEFAULT 0";
	
	
	/**
	 * The column order here fixes the positions read by getReservation, because every reservation
	 * query selects all columns. Adding or moving a column means updating the *_COLUMN indexes
	 * below and the list in getReservation's doc comment. This table has no IF NOT EXISTS, so it
	 * is only created from DatabaseHelper.onCreate.
	 */
	private static final String DB_CREATE_RESERVATIONS_TABLE = "CREATE TABLE " + DB_RESERVATIONS_TABLE + "( " +
	KEY_RESERVATION_ID + " " + RESERVATIONS_ID_OPTIONS + ", " +
	KEY_ROOM_FOREIGN_ID + " " + ROOM_FOREIGN_ID_OPTIONS + ", " +
	KEY_START_DATE + " " + START_DATE_OPTIONS + ", " +
	KEY_END_DATE + " " + END_DATE_OPTIONS + ", " +
	KEY_NAME + " " + NAME_OPTIONS + ", " +
	KEY_PHONE + " " + PHONE_OPTIONS + ", " +
	KEY_EMAIL + " " + EMAIL_OPTIONS + ", " +
	KEY_COMMENT + " " + COMMENT_OPTIONS + ", " +
	KEY_NUMBER_PEOPLE + "  " + NUMBER_PEOPLE_OPTIONS + ", " +
	KEY_PAYMENT + " " + PAYMENT_OPTIONS + ", " +
	KEY_ADVANCE_PAYMENT + " " + ADVANCE_PAYMENT_OPTIONS + ", " +
	KEY_STATUS_FOREIGN_ID + " " + STATUS_FOREING_ID_OPTIONS + ", " +
	KEY_RESERVATION_PRICE + " " + REQUIRE_PRICE_OPTIONS + ", " +
	KEY_PEOPLE_CAT1 + " " + PEOPLE_CAT_OPTIONS + ", " +
	KEY_PEOPLE_CAT2 + " " + PEOPLE_CAT_OPTIONS + ", " +
	KEY_PEOPLE_CAT3 + " " + PEOPLE_CAT_OPTIONS + ");";
	
	private static final String DB_CREATE_ROOMS_TABLE = "CREATE TABLE IF NOT EXISTS " + DB_ROOMS_TABLE + "( " +
	KEY_ROOM_ID + " " + ID_ROOM_OPTIONS + ", " +
	KEY_SYMBOL + " " + SYMBOL_OPTIONS + ", " +
	KEY_SINGLE_BEDS + " " + SINGLE_BED_OPTIONS + ", " +
	KEY_DOUBLE_BEDS + " " + DOUBLE_BEDS_OPTIONS + ", " +
	KEY_PRICE_MIN + " " + PRICE_OPTIONS + ", " + 
	KEY_PRICE_0 + " " + PRICE_OPTIONS + ", " +
	KEY_PRICE_1 + " " + PRICE_OPTIONS + ", " +
	KEY_PRICE_2 + " " + PRICE_OPTIONS + ", " +
	KEY_PRICE_3 + " " + PRICE_OPTIONS +
	");";

	private static final String DB_CREATE_STATUS_TABLE = "CREATE TABLE IF NOT EXISTS " + DB_STATUS_TABLE + "( "+
	KEY_STATUS_ID + " " + ID_STATUS_OPTIONS + ", " + 
	KEY_STATUS + " " + STATUS_OPTIONS + ", " +
	KEY_PAYMENT_STATUS + " " + PAYMENT_STATUS_OPTIONS + ", " +
	KEY_STATUS_NAME + " " + STATUS_NAME_OPTIONS + ", " +
	KEY_STATUS_COLOR + " " + STATUS_COLOR_OPTIONS + ", " +
	KEY_STATUS_COLOR2 + " " + STATUS_COLOR2_OPTIONS +
	");";
	
	// column indexes in reservation table
	private static final int RESERVATION_ID_COLUMN = 0;
	/**
	 * These indexes must match the column order in DB_CREATE_RESERVATIONS_TABLE. They are only
	 * valid on cursors built from a null projection or SELECT *.
	 */
	private static final int ROOM_ID_FOREIGN_COLUMN = 1;
	private static final int START_DATE_COLUMN = 2;
	private static final int END_DATE_COLUMN = 3;
	private static final int NAME_COLUMN = 4;
	private static final int PHONE_COLUMN = 5;
	private static final int EMAIL_COLUMN = 6;
	private static final int COMMENT_COLUMN = 7;
	private static final int NUMBER_PEOPLE_COLUMN = 8;
	private static final int PAYMENT_COLUMN = 9;
	private static final int ADVANCE_PAYMENT_COLUMN = 10;
	private static final int STATUS_FOREIGN_ID_COLUMN = 11;
	private static final int REQUIRE_PRICE_COLUMN = 12;
	private static final int PEOPLE_CAT1_COLUMN = 13;
	private static final int PEOPLE_CAT2_COLUMN = 14;
	private static final int PEOPLE_CAT3_COLUMN = 15;
	
	/**
	 * These must match the column order in DB_CREATE_ROOMS_TABLE. For example, PRICE_0_COLUMN = 5
	 * is the sixth column, "price".
	 */
	private static final int ID_ROOM_COLUMN = 0;
	private static final int SYMBOL_COLUMN = 1;
	private static final int SINGLE_BED_COLUMN = 2;
	private static final int DOUBLE_BEDS_COLUMN = 3;
	private static final int MIN_PRICE_COLUMN = 4;
	private static final int PRICE_0_COLUMN = 5;
	private static final int PRICE_1_COLUMN = 6;
	private static final int PRICE_2_COLUMN = 7;
	private static final int PRICE_3_COLUMN = 8;
	
	/**
	 * These must match DB_CREATE_STATUS_TABLE and the VALUES order in fillStatusTable: id, status,
	 * payment_status, name, color, color2.
	 */
	private static final int ID_STATUS_COLUMN = 0;
	private static final int STATUS_COLUMN = 1;
	private static final int PAYMENT_STATUS_COLUMN = 2;
	private static final int STATUS_NAME_COLUMN = 3;
	private static final int STATUS_COLOR_COLUMN = 4;
	private static final int STATUS_COLOR2_COLUMN = 5;
	
	public SQLiteDatabase db;
	public DatabaseHelper dbHelper;
	
	public DataBase(Context ctx){
		context = ctx;

	}
	
	/**
	 * This falls back to a read-only database when a writable one cannot be opened, so later
	 * inserts, updates and deletes fail on that handle. Each call creates a new helper and
	 * replaces the previous one.
	 */
	public synchronized DataBase open() {
		setHelper();
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLException ex) {
			db = dbHelper.getReadableDatabase();
		}
		return this;
	}
	
	public void setHelper() {
		this.dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
	}
	
	public Context getContext(){
		return context;
	}
	
	public void close(){
		// The helper closes the database only if the handle is still open, so repeated calls do
		// not close twice.
		if(db.isOpen()) dbHelper.close();
	}

	/**
	 * @return a list of all reservations
	 */
	public ArrayList<Reservation> getAllReservations() {
	
		Cursor cursor = db.rawQuery("SELECT * FROM " + DB_RESERVATIONS_TABLE, null);
		return getReservationsFromCursor(cursor);
	}
	/**
	 * @return amount of all reservations saved in database
	 */
	public int countReservations() {
		// All rows are fetched only to read their count. The result is 0 when the table is empty.
		Cursor cursor = db.rawQuery("SELECT * FROM " + DB_RESERVATIONS_TABLE, null);
		int i = 0;
		if (cursor != null)
			i = cursor.getCount();

		if (cursor != null)
			cursor.close();
		return i;
	}

	/**
	 * Sets data from cursor into an array of reservations.
	 * Closes it in the end.
	 * @param cursor data from query
	 * @return ArrayList of Reservations
	 */
	private static ArrayList<Reservation> getReservationsFromCursor(Cursor cursor) {
		ArrayList<Reservation> resList = new ArrayList<Reservation>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				resList.add(getReservation(cursor));
			} while (cursor.moveToNext());
			cursor.close();
		}
		else if(cursor!=null) cursor.close();

		return resList;
	}

	/**
	 * Sets data from cursor into an array of reservations.
	 * Closes it in the end.
	 * @param cursor data from query
	 * @return SparseArray of Reservations
	 */
	private static SparseArray<Reservation> getReservationsSparseArrayFromCursor(Cursor cursor) {
		SparseArray<Reservation> resList = new SparseArray<Reservation>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Reservation r = getReservation(cursor);
				// Entries are keyed by reservation id, so a later row with the same id replaces an
				// earlier one.
				resList.append(r.getReservationId(), r);
			} while (cursor.moveToNext());
			cursor.close();
		}
		else if(cursor!=null) cursor.close();

		return resList;
	}

	/**
	 * Queries reservations that overlap with the given range of days.
	 * @param startDate a "yyyy-MM-dd" formatted day of starting period
	 * @param endDate a "yyyy-MM-dd" formatted day of the ending period
	 * @return an ArrayList of reservations
	 */
	public ArrayList<Reservation> getAllReservationsBetweenDates(String startDate, String endDate){

		String selection = getSelectionBetweenDates(startDate, endDate);
		Cursor cursor = db.rawQuery("SELECT * FROM " + DB_RESERVATIONS_TABLE + " WHERE " + selection, null);
		return getReservationsFromCursor(cursor);
	}

	/**
	 * Queries reservations that overlap with the given range of days.
	 * @param startDate a "yyyy-MM-dd" formatted day of starting period
	 * @param endDate a "yyyy-MM-dd" formatted day of the ending period
	 * @return a SparseArray of reservations
	 */
	public SparseArray<Reservation> getReservationsSparseArrayBetweenDates(String startDate, String endDate){

		String selection = getSelectionBetweenDates(startDate, endDate);
		Cursor cursor = db.rawQuery("SELECT * FROM " + DB_RESERVATIONS_TABLE + " WHERE " + selection, null);
		return getReservationsSparseArrayFromCursor(cursor);
	}

	/**
	 * Queries all reservation for start dates greater than or equal to provided day
	 * @param startDate date in "yyyy-MM-dd" format
	 * @return all reservation for start dates greater than or equal to provided day
	 */
	public ArrayList<Reservation> getReservationsStartInDay(String startDate) {
		// The comparison is inclusive and textual, so startDate must use the same "yyyy-MM-dd"
		// form as the stored dates.
		String whereClause = KEY_START_DATE + " >= '" + startDate + "'";
		Cursor cursor = db.query(DB_RESERVATIONS_TABLE, null, whereClause, null, null, null, null);
		return getReservationsFromCursor(cursor);
	}
	
	/**
	 * When reservationID is 0 or less, any overlapping reservation in the room counts as a
	 * collision. With a positive id, the reservation's own row is ignored: the result is false
	 * only when exactly one row overlaps and it has that id. KEY_ROOM_ID is used against the
	 * reservations table, which works only because it equals KEY_ROOM_FOREIGN_ID.
	 */
	public boolean isRoomReservatedBetweenDates(String startDate, String endDate, int roomID, int reservationID){
		String selection = getSelectionBetweenDates(startDate, endDate);
		selection += " AND " + KEY_ROOM_ID + " = " + roomID;
		boolean result = false;
		Cursor cursor = db.query(DB_RESERVATIONS_TABLE, null, selection, null, null, null, null);
		if(reservationID <= 0){
			// we are checking if room is reservated for whole range (whithout specifing id)
			if(cursor != null && cursor.getCount() > 0) result = true;
			else result = false;
		}
		else{
			// function was called with reservation ID
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				if(cursor.getCount() > 1){
					//more than one reservation in this range means it's colliding 
					result = true;
				}
				else{
					int id = cursor.getInt(cursor.getColumnIndex(KEY_RESERVATION_ID));
					if(id != reservationID){
						//if range has one other reservation - it's a colliding
						result = true;
					}
					else{
						
						result = false;
					}
				}

			}
		}

		
		if(cursor!=null) cursor.close();
		return result;
	}
	/**
	 * This is an inclusive overlap test: a reservation matches when it ends on or after the range
	 * start and starts on or before the range end. A stay that ends on the day the range begins
	 * therefore counts as overlapping. The dates are compared as text, which orders correctly only
	 * while both sides use the zero-padded "yyyy-MM-dd" form.
	 */
	private String getSelectionBetweenDates(String startDate, String endDate){
		String selection = KEY_END_DATE + " >= '" + startDate + "'";
		selection += " AND " + KEY_START_DATE + " <= '" + endDate + "'";
		return selection;
	}
	/**
	 * Method deletes reservations that overlap with chosen range of days.
	 * @param startDate a "yyyy-MM-dd" formatted day of starting period
	 * @param endDate a "yyyy-MM-dd" formatted day of the ending period
	 * @return the number of deleted records
	 */
	public int deleteReservationsBetweenDates(String startDate, String endDate){

		String selection = getSelectionBetweenDates(startDate, endDate);
		return db.delete(DB_RESERVATIONS_TABLE, selection, null);
	}
	/**
	 * Method deletes a reservation.
	 * @param id a database id of reservation in the database
	 * @return the number of deleted records
	 */
	public int deleteReservation(int id) {
		return db.delete(DB_RESERVATIONS_TABLE, KEY_RESERVATION_ID + " = " + id, null);
	}

	/**
	 * Private method used to set a reservation. This method closes the cursor only when the dates
	 * can't be parsed, otherwise it only sets data to object.
	 * The order of columns is:
	 * 	RESERVATION_ID_COLUMN = 0;
	 *	ROOM_ID_FOREIGN_COLUMN = 1;
	 *	START_DATE_COLUMN = 2;
	 *	END_DATE_COLUMN = 3;
	 *	NAME_COLUMN = 4;
	 *	PHONE_COLUMN = 5;
	 *	EMAIL_COLUMN = 6;
	 *	COMMENT_COLUMN = 7;
	 *	NUMBER_PEOPLE_COLUMN = 8;
	 *	PAYMENT_COLUMN = 9;
	 *	ADVANCE_PAYMENT_COLUMN = 10;
	 *	STATUS_FOREIGN_ID_COLUMN = 11;
	 *  REQUIRE_PRICE_COLUMN = 12;
	 *  PEOPLE_CAT1_COLUMN = 13;
	 *  PEOPLE_CAT2_COLUMN = 14;
	 *  PEOPLE_CAT3_COLUMN = 15;
	 * 
	 * @param cursor at least one record pointed by cursor position
	 * @return set reservation, or null if the dates can't be parsed
	 */
	private static Reservation getReservation(Cursor cursor){
		Reservation res = new Reservation();

		res.setReservationId(cursor.getInt(RESERVATION_ID_COLUMN));
		res.setRoomId(cursor.getInt(ROOM_ID_FOREIGN_COLUMN));

		try{
			res.setDates(cursor.getString(START_DATE_COLUMN), cursor.getString(END_DATE_COLUMN));
		}
		catch(ParseException e){
			cursor.close();
			return null;
		}

		res.setPrice(cursor.getFloat(REQUIRE_PRICE_COLUMN));
		res.setPayment(cursor.getFloat(PAYMENT_COLUMN));
		res.setAdvance(cursor.getFloat(ADVANCE_PAYMENT_COLUMN));
		res.setNoPeople(cursor.getInt(NUMBER_PEOPLE_COLUMN));
		
		res.setNoPeopleCat1(cursor.getInt(PEOPLE_CAT1_COLUMN));
		res.setNoPeopleCat2(cursor.getInt(PEOPLE_CAT2_COLUMN));
		res.setNoPeopleCat3(cursor.getInt(PEOPLE_CAT3_COLUMN));
		
		res.setClientName(cursor.getString(NAME_COLUMN));
		res.setClientPhone(cursor.getString(PHONE_COLUMN));
		res.setClientEmail(cursor.getString(EMAIL_COLUMN));
		res.setComment(cursor.getString(COMMENT_COLUMN));
		res.setStatusId(cursor.getInt(STATUS_FOREIGN_ID_COLUMN));

		return res;
	}
	
	/**
	 * 
	 * Method queries the database for a reservation with a given id.
	 * @param id of a reservation
	 */
	public Reservation getReservation(int id){
		Reservation r = null;
		String selection = KEY_RESERVATION_ID + " = " + id;
		Cursor cursor = db.query(DB_RESERVATIONS_TABLE, null, selection, null, null, null, null);
		// A reservation is returned only when exactly one row has the id; otherwise the result is
		// null.
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
			r = getReservation(cursor);
			cursor.close();
		}
		else if (cursor != null)
			cursor.close();
		
		return r;
		
	}
	/**
	 * Method inserts a reservation to database.
	 * @param r Reservation object
	 * @return the row ID of the newly inserted row, or -1 if error occurs 
	 */
	public long saveReservation(Reservation r){
		long returnValue = -1;
		
		if(r != null) {
			ContentValues values = makeContentValuesFromReservation(r);
			if(values != null) returnValue = db.insert(DB_RESERVATIONS_TABLE, null, values);
		}
		return returnValue;
	}
	/**
	 * Method updates the row from database with the same identifier as the reservation.
	 * @param r Reservation object
	 * @return the number of rows affected
	 */
	public int updateReservation(Reservation r){

		int i = -1;
		ContentValues values = makeContentValuesFromReservation(r);
		
		// The row is matched by reservation id. A reservation whose id is 0 or less matches no row
		// and returns 0; one without a room gives empty values and returns -1.
		if(values.size() > 0) i = db.update(DB_RESERVATIONS_TABLE, values, KEY_RESERVATION_ID + "=" + r.getReservationId(), null);

		return i;
	}
	
	/**
	 * Method takes reservation object and package all fields to database's column names.
	 * @param r  a reservation to package
	 * @return ContentValues object containing set reservation in database's columns, empty if reservation or its room is not set.
	 */
	private static ContentValues makeContentValuesFromReservation(Reservation r){
		ContentValues values = new ContentValues();
		// A reservation without a positive room id yields empty ContentValues, because the room
		// column is declared NOT NULL.
		if(r != null && r.getRoomId() > 0) {
			// The id is put only when it is positive. Otherwise insert lets AUTOINCREMENT assign
			// one, while a positive id keeps the row under that exact id, which saveReservations
			// relies on.
			if(r.getReservationId() > 0) values.put(KEY_RESERVATION_ID, r.getReservationId());
			
			values.put(KEY_START_DATE, CalendarHelper.getStringFromCalendar(r.getStartDate()));
			values.put(KEY_END_DATE, CalendarHelper.getStringFromCalendar(r.getEndDate()));
			values.put(KEY_ROOM_ID, r.getRoomId());

			values.put(KEY_NAME, r.getClientName(false));
			values.put(KEY_EMAIL, r.getClientEmail());
			values.put(KEY_PHONE, r.getClientPhone());
			values.put(KEY_PAYMENT, r.getPayment());
			values.put(KEY_RESERVATION_PRICE, r.getPrice());
			values.put(KEY_ADVANCE_PAYMENT, r.getAdvance());
			values.put(KEY_STATUS_FOREIGN_ID, r.getStatusId());
			values.put(KEY_COMMENT, r.getComment());
			
			values.put(KEY_NUMBER_PEOPLE, r.getNoPeople());
			values.put(KEY_PEOPLE_CAT1, r.getNoPeopleCat1());
			values.put(KEY_PEOPLE_CAT2, r.getNoPeopleCat2());
			values.put(KEY_PEOPLE_CAT3, r.getNoPeopleCat3());
		}
		else Log.e(TAG, "r  or room in preparecontentvalues is null!");
		
		return values;
	}

	/**
	 * Method takes room object and package all fields to database's column names.
	 * @param r  a room to package
	 * @return ContentValues object containing set room in database's columns.
	 */
	private static ContentValues makeContentValuesFromRoom(Room r){
		ContentValues values = new ContentValues();
		values.put(KEY_SINGLE_BEDS, r.getSingleBeds());
		values.put(KEY_DOUBLE_BEDS, r.getDoubleBeds());
		values.put(KEY_SYMBOL, r.getName());
		// Rooms with a positive id keep it, so reservations pointing to that room id still match
		// after saveRooms rebuilds the table. Otherwise AUTOINCREMENT assigns the id.
		if(r.getId() > 0) values.put(KEY_ROOM_ID, r.getId());
		values.put(KEY_PRICE_MIN, r.getPrice());
		
		values.put(KEY_PRICE_0, r.getPrice0());
		values.put(KEY_PRICE_1, r.getPrice1());
		values.put(KEY_PRICE_2, r.getPrice2());
		values.put(KEY_PRICE_3, r.getPrice3());

		return values;
	}
	/**
	 * Method queries database for rooms, set them to static rooms array and return it.
	 * @return ArrayList of rooms, or null if there are none
	 */
	public ArrayList<Room> initializeRooms(){
		// The rooms are sorted by their symbol text, so "10" sorts before "2".
		Cursor cursor = db.query(DB_ROOMS_TABLE, null, null, null, null, null, KEY_SYMBOL + " ASC");
		
		ArrayList<Room> resultRooms = null;
		if (cursor != null && cursor.moveToFirst()) {
			resultRooms = new ArrayList<Room>();
			do {
				resultRooms.add(new Room(
					cursor.getInt(ID_ROOM_COLUMN), 
					cursor.getString(SYMBOL_COLUMN),
					cursor.getInt(SINGLE_BED_COLUMN),
					cursor.getInt(DOUBLE_BEDS_COLUMN),
					cursor.getFloat(MIN_PRICE_COLUMN),
					cursor.getFloat(PRICE_0_COLUMN ),
					cursor.getFloat(PRICE_1_COLUMN),
					cursor.getFloat(PRICE_2_COLUMN ),
					cursor.getFloat(PRICE_3_COLUMN )
				));	
				
			} while(cursor.moveToNext());
			
			cursor.close();
			// The static room list is updated only when at least one room exists. When the table
			// is empty this returns null and leaves the static list untouched.
			Room.append(resultRooms); // update static list
			
		}
		else if(cursor!=null) cursor.close();
		
		return resultRooms;
	}

	/**
	 * Method queries database for statuses ordered by id and returns them.
	 * @return ArrayList of reservation statuses, or null if there are none
	 */
	public ArrayList<ReservationStatus> initializeStatus(){
		// This returns null when the table is empty, unlike getStatusArray, which returns an empty
		// list.
		Cursor cursor = db.query(DB_STATUS_TABLE, null, null, null, null, null, KEY_STATUS_ID + " ASC");

		ArrayList<ReservationStatus> resultStatuses = null;
		if (cursor != null && cursor.moveToFirst()) {
			resultStatuses = new ArrayList<ReservationStatus>();
			do {
				resultStatuses.add(new ReservationStatus(
					cursor.getInt(ID_STATUS_COLUMN), 
					cursor.getInt(STATUS_COLUMN ),
					cursor.getInt(PAYMENT_STATUS_COLUMN),
					cursor.getString(STATUS_NAME_COLUMN),
					cursor.getString(STATUS_COLOR_COLUMN),
					cursor.getString(STATUS_COLOR2_COLUMN)
				));	
				
			} while(cursor.moveToNext());
			
			cursor.close();
			
		}
		else if(cursor != null) cursor.close();

		return resultStatuses;
	}
	/**
	 * 
	 * @param id of room
	 * @return a set Room object from database
	 */
	public Room getRoom(int id){
		Room r = null;
		String selection = KEY_ROOM_ID + "=" + id;
		Cursor cursor = db.query(DB_ROOMS_TABLE, null, selection, null, null, null, null);
		// The room is built only when exactly one row matches. Otherwise null is returned and the
		// id is logged.
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
			
			r = new Room(id, 
					cursor.getString(SYMBOL_COLUMN),
					cursor.getInt(SINGLE_BED_COLUMN),
					cursor.getInt(DOUBLE_BEDS_COLUMN),
					cursor.getFloat(MIN_PRICE_COLUMN),
					cursor.getFloat(PRICE_0_COLUMN ),
					cursor.getFloat(PRICE_1_COLUMN),
					cursor.getFloat(PRICE_2_COLUMN),
					cursor.getFloat(PRICE_3_COLUMN)
			);
			cursor.close();
		}
		else {
			Log.e(TAG, "room return NULL for ID: " + id);
			if(cursor!=null) cursor.close();
		}
		
		return r;
	}
	/**
	 * Method inserts a room to database.
	 * @param r room to save
	 * @return the row ID of the newly inserted row, or -1 if error occurs
	 */
	public int saveRoom(Room r){
		// The long row id is narrowed to int; -1 on failure stays -1.
		return (int) db.insert(DB_ROOMS_TABLE, null, makeContentValuesFromRoom(r));
	}
	/**
	 * 
	 * @param r a room to be updated in database
	 * @return a number of rows affected
	 */
	public long updateRoom(Room r){
		return db.update(DB_ROOMS_TABLE, makeContentValuesFromRoom(r), KEY_ROOM_ID + " = " + r.getId(), null);
	}

	/**
	 * Method tries to delete room from database, becouse of the multiple SQL queries - method used transaction.
	 * @param id of a room to be deleted
	 * @return true if only one record was deleted, false otherwise. If that method success, all reservations
	 * saved in the database for that room are deleted too.
	 */
	public boolean deleteRoom(int id){
		// Deleting the room and its reservations happens in one transaction, so either both are
		// removed or neither is. Reservations are deleted only when exactly one room row was
		// removed.
		db.beginTransaction();
		boolean result = false;
		try {
			if(db.delete(DB_ROOMS_TABLE, KEY_ROOM_ID + " = " + id, null) == 1) result = true;
			else{
				result = false;
			}
			if(result){
				db.delete(DB_RESERVATIONS_TABLE, KEY_ROOM_FOREIGN_ID + " = " + id, null);
			}
			db.setTransactionSuccessful();
		} 
		finally {
			db.endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Straight nuke for rooms table - deletes all rooms and creates table fresh before saving the given rooms
	 * @param roomsList - list of rooms to save
	 */
	public void saveRooms(ArrayList<Room> roomsList){
		// Dropping and recreating the table removes every existing room before the list is
		// written. If the list is null or empty, the table stays empty.
		dropRoomsTable();
		createRoomsTable();
		if(roomsList != null && roomsList.size() > 0){
			for (Room r : roomsList) {
				saveRoom(r);
			}
		}
	}
	
	/**
	 * Method for saving a list of reservations - requires existing database
	 * It call for every reservation if it already exist overwrite it, or create new one with specified ID in list
	 * 
	 * @param resList - list of reservations to save
	 */
	public void saveReservations(ArrayList<Reservation> resList){
		
		// Entries without a positive room id are skipped. The others are updated in place when
		// their id exists, or inserted under that id otherwise.
		if(resList != null && resList.size() > 0){
			for (Reservation r : resList) {
				if(r != null && r.getRoomId() > 0){
					saveOrUpdateReservation(r);
				}
			}
		}
	}
	
	/**
	 * Method check if reservation with specified ID exist, and then
	 * updates it or inserts new one
	 * @param r - reservation to be processed
	 */
	private void saveOrUpdateReservation(Reservation r){
		if(r != null && r.getRoomId() > 0){
			if(!isReservationInDb(r.getReservationId())) saveReservation(r);
			else updateReservation(r);
		}
	}
	
	/**
	 * Method checks if reservation with specified ID exists in database
	 * @param reservationID - identificator to be checked
	 * @return true if such reservation exists, false otherwise
	 */
	private boolean isReservationInDb(int reservationID){
		boolean result = false;
		String[] columns = {KEY_RESERVATION_ID};
		String selection = KEY_RESERVATION_ID + "=" + reservationID;
		Cursor cursor = db.query(DB_RESERVATIONS_TABLE, columns, selection, null, null, null, null);

		// The existence check fetches only the id column.
		if (cursor != null && cursor.moveToFirst()) {
			if(cursor.getCount() > 0){
				result = true;
				cursor.close();
			}
			else cursor.close();
		}
		else if(cursor!=null) cursor.close();

		return result;
	}

	
	private void dropRoomsTable(){
			db.execSQL(DROP_ROOMS_TABLE);
	}
	private void createRoomsTable(){
			db.execSQL(DB_CREATE_ROOMS_TABLE);
	}
	private void createStatusTable(){
			db.execSQL(DB_CREATE_STATUS_TABLE);
	}
	private void dropStatusTable(){
		db.execSQL(DROP_STATUS_TABLE);
	}
	/**
	 * This removes all rows but keeps the table and its schema, unlike saveStatus, which drops and
	 * recreates it.
	 */
	public void clearStatuses(){
		db.delete(DB_STATUS_TABLE, null, null);
	}
	public void clearRooms(){
		db.delete(DB_ROOMS_TABLE, null, null);
	}
	public void clearReservations(){
		db.delete(DB_RESERVATIONS_TABLE, null, null);
	}
	
	/**
	 * Recreates status table and saves statuses to database
	 * @param statusList - list of statuses
	 */
	public void saveStatus(ArrayList<ReservationStatus> statusList){
		
		// Dropping and recreating the table replaces all statuses. Each status is stored under its
		// own statusId, so reservations referencing that id keep pointing to it.
		dropStatusTable();
		createStatusTable();
		
		if(statusList != null && statusList.size() > 0){
			for(ReservationStatus s : statusList){
				ContentValues values = prepareContentValuesFromStatus(s);
				db.insert(DB_STATUS_TABLE, null, values);
			}
		}
	}
	
	private static ContentValues prepareContentValuesFromStatus(ReservationStatus s){
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS_ID, s.statusId);
		values.put(KEY_STATUS_COLOR, s.getColorString());
		values.put(KEY_STATUS_NAME, s.statusName);
		values.put(KEY_STATUS_COLOR2, s.getBorderColorString());
		values.put(KEY_PAYMENT_STATUS, s.paymentStatus);
		values.put(KEY_STATUS, s.status);
		
		return values;

	}
	
	public long updateStatus(ReservationStatus s){
		ContentValues values = prepareContentValuesFromStatus(s);
		return db.update(DB_STATUS_TABLE , values, KEY_STATUS_ID + " = " + s.statusId , null);
	}
	
	public ArrayList<ReservationStatus> getStatusArray(){
		ArrayList<ReservationStatus> array = new ArrayList<ReservationStatus> ();
		// No ORDER BY is given, so the row order is whatever SQLite returns; initializeStatus
		// sorts by id.
		Cursor cursor = db.query(DB_STATUS_TABLE, null, null, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				array.add(new ReservationStatus(
					cursor.getInt(ID_STATUS_COLUMN), 
					cursor.getInt(STATUS_COLUMN ),
					cursor.getInt(PAYMENT_STATUS_COLUMN),
					cursor.getString(STATUS_NAME_COLUMN),
					cursor.getString(STATUS_COLOR_COLUMN),
					cursor.getString(STATUS_COLOR2_COLUMN)
				));	
				
			} while(cursor.moveToNext());
			
			cursor.close();
		}
		else if(cursor!=null) cursor.close();
		
		return array;
	}
	
	public ReservationStatus getStatus(int id){
		ReservationStatus r = null;
		String selection = KEY_STATUS_ID + " = " + id;
		Cursor cursor = db.query(DB_STATUS_TABLE, null, selection, null, null, null, null);
		// Only the first matching row is read; the id column is the primary key, so there is at
		// most one.
		if (cursor != null && cursor.moveToFirst()) {

			r = new ReservationStatus(
					cursor.getInt(ID_STATUS_COLUMN), 
					cursor.getInt(STATUS_COLUMN ),
					cursor.getInt(PAYMENT_STATUS_COLUMN),
					cursor.getString(STATUS_NAME_COLUMN),
					cursor.getString(STATUS_COLOR_COLUMN),
					cursor.getString(STATUS_COLOR2_COLUMN)
				);
			
			cursor.close();
		}
		else {
			if(cursor!=null) cursor.close();
		}
		
		return r;
	}

	public int countRooms() {
		Cursor cursor = db.query(DB_ROOMS_TABLE, null, null, null, null, null, null);
		

		int i = 0;

		// The count is read only after moveToFirst succeeds, so an empty table gives 0.
		if (cursor != null && cursor.moveToFirst()) i = cursor.getCount();
		
		if (cursor != null) cursor.close();
		
		return i;
	}
	/**
	 * Fills status table with default values
	 */
	public void fillStatusTable(String[] statuses) {

		// This needs at least 12 names in statuses, and ids 1 to 12 must not already exist in the
		// table, because id is the PRIMARY KEY. Each name is bound as an argument rather than
		// concatenated into the SQL. The remaining values follow the table's column order: id,
		// status, payment_status, name, color, color2.
		db.execSQL("INSERT INTO "+ DB_STATUS_TABLE + " VALUES(1,0,0,?,'FFFF50','000000')", new Object[]{statuses[0]});
		db.execSQL("INSERT INTO "+ DB_STATUS_TABLE + " VALUES(2,1,0,?,'AEFFAE','000000')", new Object[]{statuses[1]});
		db.execSQL("INSERT INTO "+ DB_STATUS_TABLE + " VALUES(3,0,1,?,'00FF00','000000')", new Object[]{statuses[2]});
		db.execSQL("INSERT INTO "+ DB_STATUS_TABLE + " VALUES(4,0,2,?,'008000','000000')", new Object[]{statuses[3]});
		db.execSQL("INSERT INTO "+ DB_STATUS_TABLE + " VALUES(5,3,0,?,'FF0080','000000')", new Object[]{statuses[4]});
		db.execSQL("INSERT INTO "+ DB_STATUS_TABLE + " VALUES(6,3,1,?,'8080FF','000000')", new Object[]{statuses[5]});
		db.execSQL("INSERT INTO "+ DB_STATUS_TABLE + " VALUES(7,3,2,?,'000097','000000')", new Object[]{statuses[6]});
		db.execSQL("INSERT INTO "+ DB_STATUS_TABLE + " VALUES(8,3,3,?,'FF8040','000000')", new Object[]{statuses[7]});
		db.execSQL("INSERT INTO "+ DB_STATUS_TABLE + " VALUES(9,2,0,?,'FF0000','000000')", new Object[]{statuses[8]});
		db.execSQL("INSERT INTO "+ DB_STATUS_TABLE + " VALUES(10,4,0,?,'800000','000000')", new Object[]{statuses[9]});
		db.execSQL("INSERT INTO "+ DB_STATUS_TABLE + " VALUES(11,4,2,?,'808080','000000')", new Object[]{statuses[10]});
		db.execSQL("INSERT INTO "+ DB_STATUS_TABLE + " VALUES(12,4,3,?,'000000','000000')", new Object[]{statuses[11]});
		
	}
	/**
	 * Helper to database class
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context ctx, String name, SQLiteDatabase.CursorFactory cursor, int ver){
			super(ctx, name, cursor, ver);
		}

		/**
		 * creates tables for database.
		 */
		@Override
		public void onCreate(SQLiteDatabase db){
			db.execSQL(DB_CREATE_RESERVATIONS_TABLE);
			db.execSQL(DB_CREATE_ROOMS_TABLE);
			db.execSQL(DB_CREATE_STATUS_TABLE);
		}

		/**
		 * drops current tables and creates them again
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A table of this name is dropped even though nothing here creates it. This removes it
			// from databases created with an older schema.
			db.execSQL("DROP TABLE IF EXISTS user_table");
			db.execSQL(DROP_RESERVATIONS_TABLE);
			db.execSQL(DROP_ROOMS_TABLE);
			db.execSQL(DROP_STATUS_TABLE);
			onCreate(db);
		}

	}// end of helper subclass
	
	/**
	 * This reports whether the current thread holds the database lock, for example inside
	 * deleteRoom's transaction.
	 */
	public boolean isActiveInCurrentThread(){
		return db.isDbLockedByCurrentThread();
	}
	
}//end of class
