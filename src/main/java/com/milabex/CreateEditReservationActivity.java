/*
 * Runs the form that creates a new room reservation or edits an existing one, chosen by the action
 * extra of the launching intent. onCreate fills the views from the stored reservation or from room
 * defaults. Listeners on the date fields, the room spinner and the people fields keep the price,
 * the status choices and the capacity header in step with each other. The accept button builds a
 * Reservation from the form, checks the database for an overlapping booking, then inserts or
 * updates it. The result intent lists the room ids the caller should refresh.
 */
package com.milabex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CreateEditReservationActivity extends Activity implements View.OnFocusChangeListener {

	Spinner roomNo;
	Spinner statusSpinner;
	EditText clientName;
	EditText price;
	EditText email;
	EditText phone;
	EditText noPeopleCat0;
	EditText noPeopleCat1;
	EditText noPeopleCat2;
	EditText noPeopleCat3;
	TextView noPeopleCatHeader;
	/**
	 * Holds the header text before formatting; formatMaxRoomPpl fills it with the room's bed
	 * capacity each time the room changes.
	 */
	String noPeopleCatHeaderFormat;
	LinearLayout noPeopleContainer;
	EditText comments;

	EditText payment;
	EditText advance;
	TextView startDate, endDate;
	ProgressBar pb;

	/**
	 * Values of the ACTION_TYPE extra; onCreate branches on them, and any other value finishes the
	 * activity.
	 */
	public static final int EDIT_RESERVATION = 1;
	public static final int CREATE_RESERVATION = 2;
	public static final String ACTION_TYPE = "pl.kajware.ACTION_TYPE";

	public static final String RESERVATION_ID_KEY = "pl.kajware.RESERVATION_ID_KEY";
	public static final String ROOM_ID_KEY = "pl.kajware.ROOM_ID_KEY";

	public static final String START_DATE_KEY = "pl.kajware.START_DATE_KEY";
	public static final String STATUS_INDEX_KEY = "pl.kajware.STATUS_ARRAY_KEY";

	/**
	 * Key of the int-array extra in the OK result: one room id, or the old and new ids when an
	 * edit moved the reservation to another room.
	 */
	public static final String UPDATED_OR_EDITED_RESERVATION_S_ROOM_ID = "com.milabex.UPDATED_OR_EDITED_RESERVATION_S_ROOM_ID";
	public static final String UPDATE_OR_EDIT_THREAD_STATUS = "pl.kajware.UPDATE_OR_EDIT_THREAD_STATUS";
	//result code when the form is closed without saving
	private static final int ERROR = 0;

	/**
	 * Each database use below opens the connection, does one query and closes it again.
	 */
	DataBase db;

	/**
	 * resId stays 0 when creating and is set to the edited reservation's id, which makes
	 * saveOrUpdateReservation choose update. startRoomId keeps the room the form opened with, so
	 * the old room can also be refreshed if the user picks another one.
	 */
	int resId = 0, roomId = -1, startRoomId = -1;
	/**
	 * Set while a save is in progress so repeated taps on accept are ignored; endWork clears it
	 * again when the save fails.
	 */
	boolean acceptButtonClicked = false;
	String startDateFromIntent;
	Reservation r;
	List<String> roomsName;

	private String[] statusesArray;

	Toast toast = null;

	/**
	 * True when the price field holds a value that differs from the computed default; while true,
	 * most recalculations leave the price field as it is.
	 */
	boolean userPrice = false;

	/**
	 * Runs parallel to the status spinner's items: position n of the spinner maps to
	 * statusesIdList.get(n). It is cleared and refilled together with the adapter list.
	 */
	final List<Integer> statusesIdList = new ArrayList<Integer>();

	/**
	 * Views and listeners are bound before the intent is read, so filling the fields below already
	 * goes through the listeners' fields. The room spinner is set up before the action branch
	 * because both branches use roomId.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_edit_reservation);
		findViews();
		setListeners();
		db = new DataBase(this);

		Intent i = getIntent();
		if (i != null) {
			roomId = i.getIntExtra(ROOM_ID_KEY, -1);
			startRoomId = roomId;
			setRoomsSpinner();
			db.open();
			switch (i.getIntExtra(ACTION_TYPE, 0)) {
			case EDIT_RESERVATION:
				resId = i.getIntExtra(RESERVATION_ID_KEY, 0);
				r = db.getReservation(resId);

				// Decides whether the stored price was entered by hand: it is compared with the
				// default computed from the stored days and people counts, and any difference
				// marks it as a custom price.
				userPrice = !DecimalHelper.equalsFloats(r.getPrice(), 
						getDefaultPrice(Room.getRoom(roomId), r.getNumberOfDays(), r.getNoPeople(), r.getNoPeopleCat1(), r.getNoPeopleCat2(), r.getNoPeopleCat3()));
				price.setText(DecimalHelper.getStringFromFloat(r.getPrice()));
				clientName.setText(r.getClientName(false));
				phone.setText(r.getClientPhone());
				email.setText(r.getClientEmail());
				comments.setText(r.getComment());

				noPeopleCat0.setText(r.getNoPeople() + "");
				noPeopleCat1.setText(r.getNoPeopleCat1() + "");
				noPeopleCat2.setText(r.getNoPeopleCat2() + "");
				noPeopleCat3.setText(r.getNoPeopleCat3() + "");

				payment.setText(DecimalHelper.getStringFromFloat(r.getPayment()));
				advance.setText(DecimalHelper.getStringFromFloat((r.getAdvance())));
				startDate.setText(CalendarHelper.getStringFromCalendar(r.getStartDate()));

				// The stored end date is the last night of the stay, while the form shows the
				// departure day; the clone is shifted one day later so the reservation's own
				// Calendar is not changed. prepareReservationFromForm subtracts the day again.
				Calendar endDateCalendarForUser = (Calendar) r.getEndDate().clone();
				endDateCalendarForUser.add(Calendar.DATE, 1);
				endDate.setText(CalendarHelper.getStringFromCalendar(endDateCalendarForUser));

				setTitle(R.string.edit_reservation_title);

				setPriceEditText(!userPrice); // change price if user changed any parameters that influence it
				break;
			case CREATE_RESERVATION:
				startDateFromIntent = i.getStringExtra(START_DATE_KEY);
				Room room = Room.getRoom(roomId);
				if (room == null) {
					db.close();
					finish();
					return;
				}
				// A new reservation starts with the room full in category 0: a room with 2 single
				// and 1 double bed gets 2 + 1 * 2 = 4 people.
				noPeopleCat0.setText(room.getSingleBeds() + room.getDoubleBeds() * 2 + "");
				noPeopleCat1.setText("0");
				noPeopleCat2.setText("0");
				noPeopleCat3.setText("0");

				startDate.setText(startDateFromIntent);

				// The end date defaults to the day after the start date; if the start date string
				// cannot be parsed, the end field stays empty.
				try {
					Calendar endDate = CalendarHelper.getCalendarFromString(startDateFromIntent);
					endDate.add(Calendar.DATE, 1);
					this.endDate.setText(CalendarHelper.getStringFromCalendar(endDate));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				setTitle(R.string.add_reservation_title);
				break;
			default:
				finish();
				break;
			}
			db.close();
			// Built after the date fields are filled because the offered statuses depend on
			// whether the stay is past, current or future.
			setStatusesSpinner();

			// Only in edit mode is the stored status mapped to a spinner id and its position in
			// statusesIdList selected.
			if (resId > 0) {
				int id = ReservationStatus.getStatusFromStatus(r.getStatusId());
				statusSpinner.setSelection(statusesIdList.indexOf(id));
			}
		}
		hideKeyboard();
		formatMaxRoomPpl();
	}

	/**
	 * Writes the current room's capacity, single beds plus twice the double beds, into the people
	 * header.
	 */
	private void formatMaxRoomPpl() {
		Room room = Room.getRoom(roomId);
		noPeopleCatHeader.setText(String.format(noPeopleCatHeaderFormat, room.getSingleBeds() + room.getDoubleBeds() * 2));
	}

	private void hideKeyboard() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Fills the room spinner with all room names and, when a room id was passed, selects that
	 * room's index.
	 */
	private void setRoomsSpinner()
	{
		roomsName = Room.getRoomsNameArray();
		ArrayAdapter<String> roomsNoArrayAdapter = getArrayAdapter(roomsName, CreateEditReservationActivity.this);
		roomNo.setAdapter(roomsNoArrayAdapter);

		if(roomId>0)
			roomNo.setSelection(Room.getIndexOfRoom(roomId));
	}

	/**
	 * Rebuilds the status choices from the dates shown in the form. The spinner items and
	 * statusesIdList are filled together through setStatusesLists, so a spinner position always
	 * maps to the matching status id.
	 */
	private void setStatusesSpinner() {
		List<String> statusesStringList = new ArrayList<String>();
		statusesIdList.clear();

		// Stays -1 when either date cannot be parsed, which leads to the default branch offering
		// every status.
		int timeStatus = -1;
		try {
			timeStatus = ReservationStatus.countTimeStatus(getCalendarFromTV(startDate), getCalendarFromTV(endDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// past
		switch (timeStatus) {
		case 0:
			setStatusesLists(statusesStringList, statusesArray[8], ReservationStatus.ST_CUSTOMER_NOT_ARRIVED);
			setStatusesLists(statusesStringList, statusesArray[10], ReservationStatus.ST_VACANT);
			break;
			// now
		case 1:
			setStatusesLists(statusesStringList, statusesArray[8], ReservationStatus.ST_CUSTOMER_NOT_ARRIVED);
			setStatusesLists(statusesStringList, statusesArray[12], ReservationStatus.ST_OCCUPIED);
			// On a stay that is running now, the vacant status is offered only when the departure
			// day shown is today.
			try {
				if (CalendarHelper.isToday(getCalendarFromTV(endDate)))
					setStatusesLists(statusesStringList, statusesArray[10], ReservationStatus.ST_VACANT);
			} catch (ParseException e) {
			}
			break;
			// future
			case 2:
				setStatusesLists(statusesStringList, statusesArray[0], ReservationStatus.ST_RESERVATION);
				setStatusesLists(statusesStringList, statusesArray[1], ReservationStatus.ST_RESERVATION_CONFIRMED);
				// For a stay that has not started yet, occupied is offered only when the start day
				// is today.
				try {
					if(CalendarHelper.isToday(getCalendarFromTV(startDate)))
						setStatusesLists(statusesStringList, statusesArray[12], ReservationStatus.ST_OCCUPIED);
				} catch (ParseException e) {
				}

				break;
			default:
				setStatusesLists(statusesStringList, statusesArray[0], ReservationStatus.ST_RESERVATION);
				setStatusesLists(statusesStringList, statusesArray[1], ReservationStatus.ST_RESERVATION_CONFIRMED);
				setStatusesLists(statusesStringList, statusesArray[8], ReservationStatus.ST_CUSTOMER_NOT_ARRIVED);
				setStatusesLists(statusesStringList, statusesArray[12], ReservationStatus.ST_OCCUPIED);
				setStatusesLists(statusesStringList, statusesArray[10], ReservationStatus.ST_VACANT);
				break;
			}
			statusSpinner.setAdapter(getArrayAdapter(statusesStringList, this));
		}
		private void setStatusesLists(List<String> adapterList, String name, int id) {
			adapterList.add(name);
			statusesIdList.add(id);
		}

		/**
		 * Spinner items use the app's own text layout, while the drop-down list uses the
		 * platform's standard item layout.
		 */
		private static ArrayAdapter<String> getArrayAdapter(List<String> list, Context c) {
			ArrayAdapter<String> adapter;
			adapter = new ArrayAdapter<String>(c, R.layout.spinner_text_view, list);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			return adapter;
		}

		/**
		 * Maps the selected spinner position back to a status id through the parallel list.
		 */
		protected int getStatusFromSpinner()
		{
			return statusesIdList.get(statusSpinner.getSelectedItemPosition());
		}

		private void findViews() {
			roomNo = (Spinner) findViewById(R.id.room_no_spinner);
			statusSpinner = (Spinner) findViewById(R.id.statuses_spinner);
			clientName = (EditText) findViewById(R.id.client_name_edit_tv);
			startDate = (TextView) findViewById(R.id.start_date_edit_tv);
			endDate = (TextView) findViewById(R.id.end_date_edit_tv);

			phone = (EditText) findViewById(R.id.phone_edit_tv);
			email = (EditText) findViewById(R.id.email_edit_tv);
			comments = (EditText) findViewById(R.id.comments_edit_tv);
			payment = (EditText) findViewById(R.id.payment_edit_tv);
			
			advance = (EditText) findViewById(R.id.advance_payment_et);
			price = (EditText) findViewById(R.id.price_edit_tv);

			pb = (ProgressBar) findViewById(R.id.create_edit_progress_bar);
			noPeopleContainer = (LinearLayout) findViewById(R.id.no_people_linlay_container);
			noPeopleCat0 = (EditText) findViewById(R.id.no_people_cat0_edit_tv);
			noPeopleCat1 = (EditText) findViewById(R.id.no_people_cat1_edit_tv);
			noPeopleCat2 = (EditText) findViewById(R.id.no_people_cat2_edit_tv);
			noPeopleCat3 = (EditText) findViewById(R.id.no_people_cat3_edit_tv);
			noPeopleCatHeader = (TextView) findViewById(R.id.no_people_cat_header);
			// keep the unformatted header so it can be formatted again after a room change
			noPeopleCatHeaderFormat = noPeopleCatHeader.getText().toString();


			// Loaded once; setStatusesSpinner takes its status labels from fixed positions in this
			// array.
			statusesArray = getResources().getStringArray(R.array.statuses_array);
		}

		private void setListeners() {
			// Each date field opens a dialog with a DatePicker preset to the field's current date.
			startDate.setOnClickListener(new View.OnClickListener() {

				@Override
				@SuppressLint("NewApi")
				public void onClick(View v) {
					final Context context = CreateEditReservationActivity.this;
					LayoutInflater inflater = LayoutInflater.from(context);
					final View inflator = inflater.inflate(R.layout.timeline_date_options, null);
					AlertDialog.Builder alert = new AlertDialog.Builder(CreateEditReservationActivity.this);

					final TextView datePickerInfo = (TextView) inflator.findViewById(R.id.datePickerInfo);
					datePickerInfo.setText(context.getString(R.string.choose_start_reservation_date));

					alert.setMessage(context.getString(R.string.choose_date));
					alert.setInverseBackgroundForced(true);
					alert.setView(inflator);

					// Falls back to the current calendar when the field text cannot be parsed.
					Calendar cal = CalendarHelper.getCalendar();
					try {
						cal = CalendarHelper.getCalendarFromString(startDate.getText().toString());
					} catch (ParseException e) {
						e.printStackTrace();
					}

					final DatePicker dp = (DatePicker) inflator.findViewById(R.id.datePicker);
					dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					// setCalendarViewShown exists only from API level 11; the calendar view is
					// shown only on screens wider than 720.
					if (Build.VERSION.SDK_INT >= 11) {
						dp.setCalendarViewShown(GridMainActivity.screenWidth > 720);
					}
					alert.setPositiveButton(context.getString(R.string.accept), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Builds the date text as year-month-day with zero-padded parts;
							// DatePicker months count from 0, so a month index of 0 becomes "01".
							final String newStartDate = new StringBuilder(String.valueOf(dp.getYear()))
							.append("-").append(CalendarHelper.timeWithZeros(dp.getMonth() + 1)).append("-")
							.append(CalendarHelper.timeWithZeros(dp.getDayOfMonth())).toString();
							final String oldStartDate = startDate.getText().toString();
							startDate.setText(newStartDate);
							// When the new start is not before the end, the end is moved to the
							// day after the new start; if that fails to parse, the old start is
							// restored.
							if(!isDatesCorrect())
								try {
									Calendar tmp = getCalendarFromTV(startDate);
									tmp.add(Calendar.DAY_OF_MONTH, 1);
									endDate.setText(CalendarHelper.getStringFromCalendar(tmp));
								} catch (ParseException e) {
									startDate.setText(oldStartDate);
								}
							// Dates change the number of days, so the default price is forced here
							// even over a custom price, and the status list is rebuilt for the new
							// time range.
							setPriceEditText(true); // change price if user changed any parameters that influence it
							setStatusesSpinner();
						}
					});
					alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alert.show();
				}
			});

			endDate.setOnClickListener(new View.OnClickListener() {

				@Override
				@SuppressLint("NewApi")
				public void onClick(View v) {
					final Context context = CreateEditReservationActivity.this;
					LayoutInflater inflater = LayoutInflater.from(context);
					final View inflator = inflater.inflate(R.layout.timeline_date_options, null);
					AlertDialog.Builder alert = new AlertDialog.Builder(CreateEditReservationActivity.this);

					final TextView datePickerInfo = (TextView) inflator.findViewById(R.id.datePickerInfo);
					datePickerInfo.setText(context.getString(R.string.choose_end_reservation_date));

					alert.setMessage(context.getString(R.string.choose_date));
					alert.setInverseBackgroundForced(true);
					alert.setView(inflator);

					Calendar cal = CalendarHelper.getCalendar();
					try {
						cal = CalendarHelper.getCalendarFromString(endDate.getText().toString());
					} catch (ParseException e) {
						e.printStackTrace();
						// An unparseable end date falls back to the day after the start date, or
						// to the current calendar if that fails too.
						try {
							cal = CalendarHelper.getCalendarFromString(startDate.getText().toString());
							cal.add(Calendar.DAY_OF_MONTH, 1);
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
					}

					final DatePicker dp = (DatePicker) inflator.findViewById(R.id.datePicker);
					dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					if (Build.VERSION.SDK_INT >= 11) {
						dp.setCalendarViewShown(GridMainActivity.screenWidth > 720);
					}
					alert.setPositiveButton(context.getString(R.string.accept), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							final String newEndDate = new StringBuilder(String.valueOf(dp.getYear()))
							.append("-").append(CalendarHelper.timeWithZeros(dp.getMonth() + 1)).append("-")
							.append(CalendarHelper.timeWithZeros(dp.getDayOfMonth())).toString();
							final String oldEndDate = endDate.getText().toString();

							endDate.setText(newEndDate);
							// Mirrors the start picker: an end not after the start pulls the start
							// back to the day before the new end.
							if(!isDatesCorrect())
								try {
									Calendar tmp = getCalendarFromTV(endDate);
									tmp.add(Calendar.DAY_OF_MONTH, -1);
									startDate.setText(CalendarHelper.getStringFromCalendar(tmp));
								} catch (ParseException e) {
									endDate.setText(oldEndDate);
								}
							setPriceEditText(true); // change price if user changed any parameters that influence it
							setStatusesSpinner();
						}
					});
					alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alert.show();
				}
			});

			roomNo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				//the first selection comes from initialisation and must not force the default price
				boolean wasInitialized = false;

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// The spinner position is used as an index into the room list to get the room
					// id.
					roomId = Room.getRoomByIndex(position).getId();
					setPriceEditText(wasInitialized); // change price if user changed any parameters that influence it
					formatMaxRoomPpl();
					wasInitialized = true;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			noPeopleCat0.setOnFocusChangeListener(this);
			noPeopleCat1.setOnFocusChangeListener(this);
			noPeopleCat2.setOnFocusChangeListener(this);
			noPeopleCat3.setOnFocusChangeListener(this);

			// Each tap reveals the first hidden row of the people container; once all rows are
			// visible, taps do nothing.
			ImageView addNoPeopleCategory = (ImageView)findViewById(R.id.add_no_people_category_iv);
			addNoPeopleCategory.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final int childCount = noPeopleContainer.getChildCount();

					for(int i = 0; i < childCount; ++i){
						if(!noPeopleContainer.getChildAt(i).isShown()) {
							noPeopleContainer.getChildAt(i).setVisibility(View.VISIBLE);
							break;
						}
					}
				}
			});

			// When the price field loses focus, a price that differs from the default for the
			// current days and people is treated as custom from then on, and a price equal to it
			// is not.
			price.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus) {
						userPrice = !DecimalHelper.equalsFloats(DecimalHelper.getFloatFromString(price.getText().toString()), 
								getDefaultPrice(Room.getRoom(roomId), getReservationNoDaysFromTVs(), getIntFromEditText(noPeopleCat0), 
										getIntFromEditText(noPeopleCat1), getIntFromEditText(noPeopleCat2), getIntFromEditText(noPeopleCat3)));
					}
				}
			});
		}

		/**
		 * Leaves without saving and reports ERROR, which equals the platform's RESULT_CANCELED
		 * value of 0.
		 */
		public void back(View v)
		{
			setResultIntent(false, null);
			finish();
		}

		/**
		 * An empty client name or end date only shows a message. Otherwise the progress bar is
		 * shown and the screen orientation is locked while the save runs, because a rotation would
		 * recreate the activity during the save.
		 */
		public void acceptBtnClick(View v)
		{
			if(!acceptButtonClicked) {
				if(clientName.getText().toString().equals(""))
					showToast(getString(R.string.client_name_empty));
				else if(endDate.getText().toString().equals("")) {
					showToast(getString(R.string.end_date_empty));
				} else {
					acceptButtonClicked = true;
					pb.setVisibility(ProgressBar.VISIBLE);
					lockOrientation(true);
					r = prepareReservationFromForm();
					// The form has already shown why it gave no reservation.
					if (r != null)
						saveOrUpdateReservation();
					else
						endWork(false, null);
				}
			}
		}

		/**
		 * True only when both dates parse and the start comes before the end, as judged by
		 * CalendarHelper.isFuture; a parse failure gives false.
		 */
		private boolean isDatesCorrect() {
			boolean isGood = false;
			try {
				isGood =  CalendarHelper.isFuture(getCalendarFromTV(startDate), getCalendarFromTV(endDate));
			} catch (ParseException e) { }
			return isGood;
		}

		/**
		 * The overlap check passes resId so that an edited reservation is not counted as clashing
		 * with itself. An overlap ends the work with the room-occupied message.
		 */
		public void saveOrUpdateReservation() {
			db.open();
			boolean isRoomReservatedBetweenDates = db.isRoomReservatedBetweenDates(CalendarHelper.getStringFromCalendar(r.getStartDate()), CalendarHelper.getStringFromCalendar(r.getEndDate()), r.getRoomId(), resId);
			db.close();
			if(!isRoomReservatedBetweenDates)
				if(resId != 0)
					updateReservation();
				else
					saveReservation();
			else
				endWork(false, getString(R.string.room_occupied));
		}

		protected void saveReservation()
		{
			CreateEditReservationActivity.this.endWork(saveReservationInDb(), getString(R.string.save_failed));
		}

		protected void updateReservation()
		{
			CreateEditReservationActivity.this.endWork(updateReservationInDb(), getString(R.string.update_failed));
		}

		/**
		 * The insert counts as successful only for a result above 0.
		 */
		protected boolean saveReservationInDb()
		{
			db.open();
			long result = db.saveReservation(r);
			db.close();
			return result > 0;
		}

		/**
		 * The update counts as successful only when it reports more than 0 rows.
		 */
		protected boolean updateReservationInDb()
		{
			db.open();
			int result = db.updateReservation(r);
			db.close();
			return result > 0;
		}

		/**
		 * Method will set price according to current settings
		 * @param setDefault: if true, the default price is set even if the user entered a custom price
		 * @return the computed price, or 0 if the price field was left unchanged
		 */
		private float setPriceEditText(boolean setDefault)
		{
			// noDays comes from the dates shown in the form and is 0 when either date cannot be
			// parsed.
			Room room = Room.getRoom(roomId);
			final int noDays = getReservationNoDaysFromTVs();
			float priceSum = 0;

			if(!userPrice || setDefault) {
				final int noPeople0 = getIntFromEditText(noPeopleCat0);
				final int noPeople1 = getIntFromEditText(noPeopleCat1);
				final int noPeople2 = getIntFromEditText(noPeopleCat2);
				final int noPeople3 = getIntFromEditText(noPeopleCat3);

				// Example: room price 100 over 3 days, with 2 people in category 0 at 10 each,
				// gives 300 + 20 = 320.
				priceSum = getDefaultPrice(room, noDays, noPeople0, noPeople1, noPeople2, noPeople3);
				// A negative sum empties the price field instead of showing it.
				price.setText(priceSum >= 0 ? DecimalHelper.getStringFromFloat(priceSum) : "");
			}
			return priceSum;
		}

		/**
		 * Returns 0 for an empty or non-numeric field.
		 */
		private int getIntFromEditText(EditText editText) {
			int no = 0;
			try {
				no = Integer.parseInt(editText.getText().toString());
			} catch (NumberFormatException e) { }
			return no;
		}

		/**
		 * Only the base room price is multiplied by the number of days; each category price is
		 * multiplied by its people count and added once.
		 */
		private float getDefaultPrice(Room room, int noDays, int noPeople0, int noPeople1, int noPeople2, int noPeople3) {
			float price = room.getPrice() * noDays;
			price += room.getPrice0() * noPeople0;
			price += room.getPrice1() * noPeople1;
			price += room.getPrice2() * noPeople2;
			price += room.getPrice3() * noPeople3;
			return price;
		}

		/**
		 * Sets the payment to price minus advance: a price of 320 with an advance of 100 gives
		 * 220. A negative result is shown as "0.00".
		 */
		public void paid(View v)
		{
			final float price = DecimalHelper.getFloatFromString(this.price.getText().toString());
			float advance = DecimalHelper.getFloatFromString(this.advance.getText().toString());
			float pay = price - advance;
			payment.setText(pay>=0?DecimalHelper.getStringFromFloat(pay):"0.00");
		}

		/**
		 * Counts the days between the two dates shown with CalendarHelper.daysBetween, giving 0 if
		 * either cannot be parsed.
		 */
		private int getReservationNoDaysFromTVs()
		{
			Calendar start,end;
			int i = 0;
			try {
				start = getCalendarFromTV(startDate);
				end = getCalendarFromTV(endDate);
				i = (int) CalendarHelper.daysBetween(start, end);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return i;
		}

		private Calendar getCalendarFromTV(TextView tv) throws ParseException
		{
			return CalendarHelper.getCalendarFromString(tv.getText().toString());
		}



		/**
		 * Returns null after showing a message when a date cannot be parsed or the stay ends
		 * before it starts; acceptBtnClick then ends the work without saving.
		 */
		private Reservation prepareReservationFromForm() {
			Calendar startDate, endDate;
			Reservation r = null;
			try {
				startDate = getCalendarFromTV(this.startDate);
				endDate = getCalendarFromTV(this.endDate);
				// Converts the departure day shown into the last night stored in the reservation.
				endDate.add(Calendar.DAY_OF_MONTH, -1);
			} catch (ParseException e) {
				e.printStackTrace();
				showToast(getString(R.string.error));
				return r;
			}

			// After the shift, a departure on the start day itself puts the last night before the
			// start, so it is rejected here.
			if(startDate.getTimeInMillis() - endDate.getTimeInMillis() > 0) {
				showToast(getString(R.string.end_before_start));
			} else {

				r = new Reservation();
				r.setClientEmail(email.getText().toString());
				r.setClientName(clientName.getText().toString());
				r.setClientPhone(phone.getText().toString());
				r.setComment(comments.getText().toString());
				r.setEndDate(endDate);
				r.setStartDate(startDate);

				// An empty or non-numeric extra category counts as 0; if category 0 fails to
				// parse, it is set to 1.
				try {
					// If category 0 fails to parse, the later category setters in this block are
					// skipped.
					r.setNoPeople (Integer.parseInt( noPeopleCat0.getText().toString() ) );
					r.setNoPeopleCat1 (getIntFromEditText(noPeopleCat1));
					r.setNoPeopleCat2 (getIntFromEditText(noPeopleCat2));
					r.setNoPeopleCat3 (getIntFromEditText(noPeopleCat3));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					r.setNoPeople(1);
				}

				r.setAdvance(DecimalHelper.getFloatFromString(advance.getText().toString()));
				r.setPrice(DecimalHelper.getFloatFromString(price.getText().toString()));

				r.setPaymentAndCountAdvance(DecimalHelper.getFloatFromString(payment.getText().toString()));
				// The selected item id serves as the room index, just as the position does in the
				// spinner listener.
				r.setRoomId(Room.getRoomByIndex((int) roomNo.getSelectedItemId()).getId());

				// The spinner's status id is passed with the built reservation to
				// ReservationStatus.estimateStatus, whose statusId is stored.
				r.setStatusId(ReservationStatus.estimateStatus(r, getStatusFromSpinner()).statusId );
				if(resId>0)
					r.setReservationId(resId);
			}
			return r;
		}

		/**
		 * On success with a reservation, the result carries the room ids to refresh: both the
		 * original and the new room when an edit moved it, otherwise just its room.
		 */
		private void setResultIntent(boolean isOk, Reservation r){
			if(isOk) {
				if(r != null)
				{
					int roomsToRefresh[];
					if(startRoomId > 0 && startRoomId != r.getRoomId())
						roomsToRefresh = new int[] { startRoomId, r.getRoomId()};
					else 
						roomsToRefresh = new int[] { r.getRoomId()};

					this.setResult(RESULT_OK, new Intent().putExtra(UPDATED_OR_EDITED_RESERVATION_S_ROOM_ID, roomsToRefresh ));
				}
				else
					this.setResult(RESULT_OK);
			 }
			 else
				 this.setResult(ERROR);
		}

		/**
		 * Cancels the previous toast first so a new message replaces it at once.
		 */
		void showToast(String msg)
		{
			if(toast != null)
				toast.cancel();
			toast = Toast.makeText(CreateEditReservationActivity.this, msg, Toast.LENGTH_LONG);
			toast.show();
		}

		/**
		 * Success returns the result and closes the form. Failure re-enables accept, unlocks the
		 * orientation, shows the message if one is given and hides the progress bar, so the user
		 * can correct the form and try again.
		 */
		protected void endWork(boolean result, String msg)
		{
			if(result)
			{
				setResultIntent(true, r);
				finish();
			}
			else
			{
				acceptButtonClicked = false;
				lockOrientation(false);
				if(msg != null)
					showToast(msg);

				pb.setVisibility(ProgressBar.GONE);
			}
		}

		/**
		 * Maps display rotation plus aspect to a fixed orientation constant. For example, a
		 * display rotated 90 degrees whose width is at least its height gives landscape, and the
		 * same display at 270 degrees gives reverse landscape.
		 */
		private int getCurentOrientation(){
			int orientation = 0;
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(displayMetrics);
			boolean isWide;
			if(displayMetrics.widthPixels >= displayMetrics.heightPixels) {
				isWide = true;
			} else {
				isWide = false;
			}

			switch (display.getRotation()) {
			case Surface.ROTATION_0:
				orientation =  isWide ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation =  isWide ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation =  isWide ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation =  isWide ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			default:
				orientation =  ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
			}
			return orientation;
		}

		/**
		 * Locking pins the current orientation; unlocking hands the orientation back to the sensor
		 * in every direction.
		 */
		private void lockOrientation(boolean lock){
			if(lock)
				this.setRequestedOrientation(getCurentOrientation());
			else
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}

		/**
		 * Called for the people fields. Leaving one refreshes the price unless it is custom and
		 * warns when the total exceeds the room's capacity.
		 */
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(!hasFocus) {
				setPriceEditText(!userPrice);
				try {
					// If any of the four fields is empty or not a number, parsing throws and the
					// capacity check is skipped.
					int numberOfPeople = Integer.parseInt(noPeopleCat0.getText().toString()) + Integer.parseInt(noPeopleCat1.getText().toString())
							+ Integer.parseInt(noPeopleCat2.getText().toString()) + Integer.parseInt(noPeopleCat3.getText().toString());
					final Room room = Room.getRoom(roomId);
					if( numberOfPeople > room.getSingleBeds() + room.getDoubleBeds() * 2)
						this.showToast(getString(R.string.too_many_guests));
				}
				catch (NumberFormatException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
