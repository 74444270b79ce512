/*
 * Keeps one shared set of app settings (grid sizes, hotel day start, notification options and
 * login data) mirrored from SharedPreferences. init builds the single instance once, filling
 * fields first from constructor defaults and then from stored values; getInstance returns null
 * until then. refresh reloads stored values into an existing object. The save methods write fields
 * back through a caller-supplied editor and commit it, so changes made through setters persist
 * only after one of them runs.
 */
package com.milabex;

import android.content.SharedPreferences;

public class Preferences {

	/**
	 * Storage keys; renaming one leaves values saved under the old string unread, so the loader
	 * falls back to its defaults.
	 */
	public static final String SESSION_ID_KEY = "com.milabex.pro.SESSION_ID_KEY_PREFERENCES";
	public static final String USER_ID_KEY = "com.milabex.pro.USER_ID_KEY_PREFERENCES";
	public static final String HOTEL_ID_KEY = "com.milabex.pro.HOTEL_ID_KEY";
	public static final String USER_NAME_KEY = "com.milabex.pro.USER_NAME_KEY";
	public static final String USER_PASS_KEY = "com.milabex.pro.USER_PASS_KEY";
	/**
	 * Demo account values: the fallbacks used when login keys are absent, and the triple tested by
	 * isDemoUserSettings.
	 */
	public static final String DEFAULT_USER_LOGIN = "admin"; 
	public static final String DEFAULT_USER_PASS = "12"; 
	public static final String DEFAULT_HOTEL_ID = "demo"; 
	public static final String ONE_DAY_RESERVATION = "pl.kajware.ONE_DAY_RESERVATION_FROM_1_TO_1";
	public static final String REMEMBER_ME_KEY = "com.milabex.pro.REMEMBER_ME_KEY";
	public static final String NOTIFICATIONS_ENABLE_DISABLE = "pl.kajware.NOTIFICATIONS_ENABLE_DISABLE";
	public static final String NOTIFICATIONS_TIME_BEFORE_RESERVATION_BEGINS = "pl.kajware.NOTIFICATIONS_TIME_BEFORE_RESERVATION_BEGINS";
	public static final String EXTRA_FONT_SIZE_KEY = "pl.kajware.EXTRA_FONT_SIZE_KEY";
	public static final String EXTRA_CELL_WIDTH_AND_HEIGHT_KEY = "pl.kajware.EXTRA_CELL_WIDTH_AND_HEIGHT_KEY";
	public static final String EXTRA_CELL_WIDTH_KEY = "pl.kajware.EXTRA_CELL_WIDTH_KEY";
	public static final String EXTRA_CELL_HEIGHT_KEY = "pl.kajware.EXTRA_CELL_HEIGHT_KEY";
	public static final String HOTEL_DAY_START_HOUR = "pl.kajware.HOTEL_DAY_START_HOUR";
	public static final String HOTEL_DAY_START_MINUTE = "pl.kajware.HOTEL_DAY_START_MINUTE";
	public static final String CALENDAR_ON_BOTTOM = "pl.kajware.CALENDAR_ON_BOTTOM";
	public static final String RESERVATION_ALIGNED_TO_DAY = "pl.kajware.RESERVATION_ALIGNED_TO_DAY";
	
	/**
	 * Single shared object, set only by init or refresh; it is null before either runs.
	 */
	private static Preferences instance = null;
	
	private int extraFontSize;
	private int extraWidthAndHeight;
	private int extraCellWidth;
	private int extraCellHeight;
	private int hotelDayStartHour;
	private int hotelDayStartMinute;
	private int notificationsTimeBeforeReservationBegins;
	private boolean calendarOnBottom;
	private boolean reservationsAlignedToDays;
	private boolean notificationsEnable;
	
	private boolean rememberUser;
	private String userId;
	private String hotelId;
	private String sid;
	private String userPass;
	private String userName;
	
	
	/**
	 * Each default here is overwritten because initialize sets every field; the effective defaults
	 * are the fallbacks passed to the getters there, which differ for rememberUser (true) and
	 * userId ("-1").
	 */
	private Preferences(SharedPreferences preferences){
		extraFontSize=0;
		extraWidthAndHeight=0;
		extraCellWidth=0;
		extraCellHeight=0;
		hotelDayStartHour=12;
		hotelDayStartMinute=0;
		notificationsTimeBeforeReservationBegins=0;
		calendarOnBottom=false;
		reservationsAlignedToDays=false;
		notificationsEnable=false;
		
		rememberUser=false;
		userId="";
		hotelId=DEFAULT_HOTEL_ID;
		sid="";
		userPass=DEFAULT_USER_PASS;
		userName=DEFAULT_USER_LOGIN;
		initialize(preferences);
	}
	
	
	

	/**
	 * Reads each stored key with a fallback used when the key is absent; a stored value of the
	 * wrong type makes the SharedPreferences getter throw ClassCastException.
	 */
	private void initialize(SharedPreferences preferences){
		setCalendarOnBottom(preferences.getBoolean(CALENDAR_ON_BOTTOM,false));
		setExtraFontSize(preferences.getInt(EXTRA_FONT_SIZE_KEY,0));
		setExtraWidthAndHeight(preferences.getInt(EXTRA_CELL_WIDTH_AND_HEIGHT_KEY, 0));
		// missing or out-of-range values fall back to the shared extra size
		int width = preferences.getInt(EXTRA_CELL_WIDTH_KEY, Integer.MAX_VALUE);
		// The accepted range is MIN_CELL_EXTRA_SIZE to MAX_CELL_EXTRA_SIZE. The Integer.MAX_VALUE
		// default falls outside it, so an absent key takes extraWidthAndHeight. That field must
		// already be set at this point.
		if((width>PreferencesActivity.MAX_CELL_EXTRA_SIZE)||(width<PreferencesActivity.MIN_CELL_EXTRA_SIZE)) 
			width=extraWidthAndHeight;
		setExtraCellWidth(width);
		// Height follows the same rule as width, so a missing or out-of-range value becomes
		// extraWidthAndHeight.
		width = preferences.getInt(EXTRA_CELL_HEIGHT_KEY, Integer.MAX_VALUE);
		if((width>PreferencesActivity.MAX_CELL_EXTRA_SIZE)||(width<PreferencesActivity.MIN_CELL_EXTRA_SIZE)) 
			width=extraWidthAndHeight;
		setExtraCellHeight(width);
		setHotelDayStartHour(preferences.getInt(HOTEL_DAY_START_HOUR ,12));
		setHotelDayStartMinute(preferences.getInt(HOTEL_DAY_START_MINUTE ,0));
		setNotificationsEnable(preferences.getBoolean(NOTIFICATIONS_ENABLE_DISABLE,false));
		setNotificationsTimeBeforeReservationBegins(preferences.getInt(NOTIFICATIONS_TIME_BEFORE_RESERVATION_BEGINS,0));
		setReservationsAlignedToDays(preferences.getBoolean(RESERVATION_ALIGNED_TO_DAY ,false));		
		// Without a stored value the user is remembered and userId reads "-1", not the
		// constructor's values.
		setRememberUser(preferences.getBoolean(REMEMBER_ME_KEY, true));
		setSid(preferences.getString(SESSION_ID_KEY, ""));
		setUserId(preferences.getString(USER_ID_KEY, "-1"));
		setHotelId(preferences.getString(HOTEL_ID_KEY, DEFAULT_HOTEL_ID));
		setUserName(preferences.getString(USER_NAME_KEY, DEFAULT_USER_LOGIN));
		setUserPass(preferences.getString(USER_PASS_KEY, DEFAULT_USER_PASS));
	}
	
	/**
	 * No instance is created here; before init this returns null, so check wasInitialized first
	 * where init may not have run.
	 */
	public static Preferences getInstance() {
		return instance;
	}
	
	/**
	 * Once an instance exists the argument is ignored and the existing object is returned
	 * unchanged; call refresh to reload.
	 */
	public static Preferences init(SharedPreferences preferences) {
		if(instance==null)
			instance=new Preferences(preferences);
		return instance;
	}
	
	/**
	 * Called on an object: when no instance exists it builds a fresh one and leaves this object as
	 * it was, otherwise it reloads stored values into this object.
	 */
	public void refresh(SharedPreferences preferences){
		if(instance==null)
			instance=new Preferences(preferences);
		else {
			initialize(preferences);
		}
	}



	public int getExtraFontSize() {
		return extraFontSize;
	}



	public void setExtraFontSize(int extraFontSize) {
		this.extraFontSize = extraFontSize;
	}



	public int getExtraWidthAndHeight() {
		return extraWidthAndHeight;
	}



	public void setExtraWidthAndHeight(int extraWidthAndHeight) {
		this.extraWidthAndHeight = extraWidthAndHeight;
	}



	public int getExtraCellWidth() {
		return extraCellWidth;
	}



	public void setExtraCellWidth(int extraCellWidth) {
		this.extraCellWidth = extraCellWidth;
	}



	public int getExtraCellHeight() {
		return extraCellHeight;
	}



	public void setExtraCellHeight(int extraCellHeight) {
		this.extraCellHeight = extraCellHeight;
	}



	public int getHotelDayStartHour() {
		return hotelDayStartHour;
	}



	public void setHotelDayStartHour(int hotelDayStartHour) {
		this.hotelDayStartHour = hotelDayStartHour;
	}



	public int getHotelDayStartMinute() {
		return hotelDayStartMinute;
	}



	public void setHotelDayStartMinute(int hotelDayStartMinute) {
		this.hotelDayStartMinute = hotelDayStartMinute;
	}



	public int getNotificationsTimeBeforeReservationBegins() {
		return notificationsTimeBeforeReservationBegins;
	}



	public void setNotificationsTimeBeforeReservationBegins(
			int notificationsTimeBeforeReservationBegins) {
		this.notificationsTimeBeforeReservationBegins = notificationsTimeBeforeReservationBegins;
	}



	public boolean isCalendarOnBottom() {
		return calendarOnBottom;
	}



	public void setCalendarOnBottom(boolean calendarOnBottom) {
		this.calendarOnBottom = calendarOnBottom;
	}



	public boolean isReservationsAlignedToDays() {
		return reservationsAlignedToDays;
	}



	public void setReservationsAlignedToDays(boolean reservationsAlignedToDays) {
		this.reservationsAlignedToDays = reservationsAlignedToDays;
	}



	public boolean isNotificationsEnable() {
		return notificationsEnable;
	}



	public void setNotificationsEnable(boolean notificationsEnable) {
		this.notificationsEnable = notificationsEnable;
	}

	/**
	 * Lets callers test before getInstance, which returns null until init.
	 */
	public static boolean wasInitialized() {
		return (instance!=null);
	}



	public boolean isRememberUser() {
		return rememberUser;
	}



	public void setRememberUser(boolean rememberUser) {
		this.rememberUser = rememberUser;
	}



	public String getUserId() {
		return userId;
	}



	public void setUserId(String userId) {
		this.userId = userId;
	}



	public String getHotelId() {
		return hotelId;
	}



	public void setHotelId(String hotelId) {
		this.hotelId = hotelId;
	}



	public String getSid() {
		return sid;
	}



	public void setSid(String sid) {
		this.sid = sid;
	}



	public String getUserPass() {
		return userPass;
	}



	public void setUserPass(String userPass) {
		this.userPass = userPass;
	}



	public String getUserName() {
		return userName;
	}



	public void setUserName(String userName) {
		this.userName = userName;
	}





	/**
	 * True only when hotel, password and login all equal the demo constants; userId and session id
	 * are not checked.
	 */
	public boolean isDemoUserSettings() {
		return((this.hotelId.equals(DEFAULT_HOTEL_ID))
			&&(this.userPass.equals(DEFAULT_USER_PASS))
			&&(this.userName.equals(DEFAULT_USER_LOGIN)));
	}



	/**
	 * Changes memory only: saveLoginPreferences must run for the demo login to persist, and userId
	 * and sid keep their values.
	 */
	public void setUserDemoSettings() {
		setUserName(DEFAULT_USER_LOGIN);
		setUserPass(DEFAULT_USER_PASS);
		setHotelId(DEFAULT_HOTEL_ID);
	}
	
	/**
	 * Clears the session id in memory and storage; apply writes asynchronously, while the other
	 * save methods commit synchronously.
	 */
	public void deleteSessionId(SharedPreferences.Editor editor){
		this.sid="";
		editor.putString(Preferences.SESSION_ID_KEY, "");
		editor.apply();
	}
	
	/**
	 * Each sub-save commits the same editor, so this commits three times, once per group.
	 */
	public  void savePreferences(SharedPreferences.Editor editor) {
		saveGridPreferences(editor);
		saveLoginPreferences(editor);
		saveNotificationsPreferences(editor);
	}
	
	/**
	 * The hotel day start hour and minute are saved with the notification settings, not with the
	 * grid ones.
	 */
	public void saveNotificationsPreferences(SharedPreferences.Editor editor) {
		editor.putBoolean(Preferences.NOTIFICATIONS_ENABLE_DISABLE, this.notificationsEnable);
		editor.putInt(Preferences.NOTIFICATIONS_TIME_BEFORE_RESERVATION_BEGINS , this.notificationsTimeBeforeReservationBegins);
		editor.putInt(Preferences.HOTEL_DAY_START_HOUR, this.hotelDayStartHour);
		editor.putInt(Preferences.HOTEL_DAY_START_MINUTE, this.hotelDayStartMinute);
		editor.commit();
	}
	
	/**
	 * Both the shared extra size and the per-axis sizes are written; on the next load a per-axis
	 * value outside the MIN_CELL_EXTRA_SIZE to MAX_CELL_EXTRA_SIZE range is replaced by the shared
	 * one.
	 */
	public void saveGridPreferences(SharedPreferences.Editor editor) {
		editor.putInt(Preferences.EXTRA_FONT_SIZE_KEY, this.extraFontSize);
		editor.putInt(Preferences.EXTRA_CELL_WIDTH_AND_HEIGHT_KEY, this.extraWidthAndHeight);
		editor.putInt(Preferences.EXTRA_CELL_HEIGHT_KEY, this.extraCellHeight);
		editor.putInt(Preferences.EXTRA_CELL_WIDTH_KEY, this.extraCellWidth);
		editor.putBoolean(Preferences.CALENDAR_ON_BOTTOM, this.calendarOnBottom);
		editor.putBoolean(Preferences.RESERVATION_ALIGNED_TO_DAY, this.reservationsAlignedToDays);
		editor.commit();
	}
	
	
	/**
	 * Writes every login field, including the current session id and remember-me flag; initialize
	 * reads them back with its own fallbacks.
	 */
	public void saveLoginPreferences(SharedPreferences.Editor editor) {
		editor.putBoolean(Preferences.REMEMBER_ME_KEY, this.rememberUser);
		editor.putString(Preferences.SESSION_ID_KEY, this.sid);
		editor.putString(Preferences.USER_ID_KEY, this.userId);
		editor.putString(Preferences.HOTEL_ID_KEY, this.hotelId);
		editor.putString(Preferences.USER_NAME_KEY, this.userName);
		editor.putString(Preferences.USER_PASS_KEY, this.userPass);
		editor.commit();
	}
	
	
	

}
