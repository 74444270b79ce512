/*
 * Shows a scrollable reservation grid with one row per room and one column per day over a 31-day
 * window, beside a row of day labels and a month header. The window start is a day offset from
 * today; prev/next buttons, a date picker and repeated pushes against either edge of the grid
 * change that offset and rebuild the screen. Rebuilding clears views, reloads reservations from
 * the database for the window, redraws the day labels, then an AsyncTask builds the room rows and
 * puts them back on the UI thread. Pinch zoom and preference results resize cells and fonts in
 * place. Long clicks open dialogs to create, edit, call, mail or delete reservations.
 */
package com.milabex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class GridMainActivity extends Activity implements View.OnClickListener,
		View.OnLongClickListener {

	/**
	 * The first column is three days before today, which puts today at index 3 of the timeline.
	 */
	public static final int DEFAULT_DAY_OFFSET = -3;
	/**
	 * Number of day columns built for every room row and for the day label row; the window covers
	 * daysOffset through daysOffset + 30.
	 */
	public static final int DAYS_IN_TIMELINE = 31;
	public static final String EXTRA_OFFSET_KEY = "com.milabex.EXTRA_OFFSET_KEY";
	public static final String EXTRA_MONTH_OFFSET_KEY = "com.milabex.EXTRA_MONTH_OFFSET_KEY";
	public static final int REQUEST_EDIT_OR_CREATE_RESERVATION = 1;
	public static final int REQUEST_PREFERENCES = 2;
	public static final int REQUEST_SEND_EMAIL = 40;
	public static final int START_SERVICE_VALUE = 1;
	/**
	 * Shared across instances; holds the reservations of the current window, and null or empty
	 * makes setGUI reload it from the database.
	 */
	public static List<Reservation> reservationsList;
	/**
	 * A saved scroll position of the grid; -1 means none, and onPostExecute restores any value
	 * above 0 once and then sets it back to -1.
	 */
	public int gridPositionX = -1;
	public int gridPositionY = -1;
	private int tableRowPadding;
	static final String TAG = "Grid";
	/**
	 * Screen width in pixels, measured once in onCreate when still 0; it drives visible day count,
	 * year format and date picker style.
	 */
	public static int screenWidth = 0;

	/**
	 * Window offset in whole months, derived from the day offset by setMonthOffset; 0 together
	 * with the default day offset makes the loader scroll to today.
	 */
	int monthOffset = 0;
	/**
	 * How many day columns fit on the screen, minus one; used to decide when the header shows two
	 * months.
	 */
	int daysInScreen;

	HorizontalScrollView hsvTopDays, hsvBottom, hsvGrid;
	ScrollView scrollView;
	TableLayout reservationsTable, daysBottomTable, daysTopTable, tabRooms;
	TextView monthAndYear;
	String[] months, monthsCurt;
	Preferences prefs;
	ViewLoaderAsyncTask viewLoader;
	ScaleGestureDetector mScaleDetector;
	Dialog editReservationDialog;
	ProgressDialog progressDialog;
	ProgressBar dialogDeleteProgressBar;

	/**
	 * Days from today to the first timeline column; negative values start the window in the past.
	 */
	int daysOffset = DEFAULT_DAY_OFFSET;
	/**
	 * Base sizes come from dimension resources; the extras are user adjustments from preferences
	 * or pinch zoom, added to the base sizes everywhere a cell or font is sized.
	 */
	int cellWidth, cellHeight, extraCellWidth = 0, extraCellHeight = 0,
			extraFontSize, halfFinalCellWidth;
	Calendar today = CalendarHelper.getCalendar();
	/**
	 * Column index of today in the day label row, or 0 when today is not in the window;
	 * refreshView uses it to choose between scrolling and reloading.
	 */
	int todayPositionOnTimeline = 0;

	DataBase db;
	boolean calendarOnBottom = false;
	boolean reservationAlignToDay = false;
	/**
	 * Set while the grid is being rebuilt so restartWithNewDayOffset ignores nested calls; the
	 * loader also sets it in onPreExecute and clears it in onPostExecute.
	 */
	boolean isRestarting = false;
	Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_grid_main);
		super.onCreate(savedInstanceState);
		db = new DataBase(this);
		prefs = Preferences.getInstance();

		// Views and resources must be read before readFromPreferences, because countVisibleDays
		// divides by cellWidth plus the extra width.
		findViews();
		findResources();
		initializeList();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Extras mean another screen asked for a given window, so the width is measured again
			// and the header is set from the requested month offset.
			screenWidth = 0;
			daysOffset = extras.getInt(EXTRA_OFFSET_KEY, daysOffset);
			monthOffset = extras.getInt(EXTRA_MONTH_OFFSET_KEY, monthOffset);
			Calendar tmpCalendar = (Calendar) today.clone();
			tmpCalendar.add(Calendar.MONTH, monthOffset);
			setMonthAndYearHeader(tmpCalendar);
		}

		if (screenWidth == 0) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(displayMetrics);
			screenWidth = displayMetrics.widthPixels;
		}

		// A saved state overrides the offsets taken from the extras.
		if (savedInstanceState != null) {
			daysOffset = savedInstanceState.getInt(EXTRA_OFFSET_KEY,
					DEFAULT_DAY_OFFSET);
			monthOffset = savedInstanceState.getInt(EXTRA_MONTH_OFFSET_KEY, 0);

		}
		mScaleDetector = new ScaleGestureDetector(this,
				new ScaleListener());

		setListeners();
		readFromPreferences();
		daysInScreen = countVisibleDays();
		setGUI(null, true, true);
	}

	protected void setListeners() {
		monthAndYear.setOnClickListener(new View.OnClickListener() {

			@Override
			@SuppressLint("NewApi")
			public void onClick(final View v) {

				Context c = GridMainActivity.this;
				LayoutInflater linf = LayoutInflater.from(c);
				// The picker is opened on the start of the current window plus 15 days, near its
				// middle.
				final View inflator = linf.inflate(R.layout.timeline_date_options, null);
				AlertDialog.Builder alert = new AlertDialog.Builder(GridMainActivity.this);
				final DatePicker dp = (DatePicker) inflator.findViewById(R.id.datePicker);
				if (android.os.Build.VERSION.SDK_INT >= 16)
					dp.setCalendarViewShown(GridMainActivity.screenWidth > 720);
				Calendar cal = getStartDateForTimeline();
				cal.add(Calendar.DAY_OF_MONTH, 15);
				dp.updateDate(cal.get(Calendar.YEAR),
						cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH));
				alert.setMessage(c.getString(R.string.choose_date));
				alert.setInverseBackgroundForced(true);
				alert.setView(inflator);
				alert.setPositiveButton(c.getString(R.string.accept),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								ProgressBar b = (ProgressBar) inflator
										.findViewById(R.id.progressBar);
								b.setVisibility(View.VISIBLE);
								Calendar tmp = CalendarHelper.getCalendar
										(dp.getYear(), dp.getMonth(),
												dp.getDayOfMonth());
								// The chosen day becomes the new first column: its distance from
								// today in days is the new offset, e.g. picking a day 10 days
								// ahead gives offset 10.
								int newDaysOffset = (int) CalendarHelper.daysBetween(today, tmp);
								setMonthOffset(newDaysOffset);
								restartWithNewDayOffset(newDaysOffset);
							}
						});
				alert.setNegativeButton(c.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});
				alert.show();
			}
		});

		scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Feeds every touch to the scale detector and returns false so the vertical scroll
				// view still scrolls normally.
				mScaleDetector.onTouchEvent(event);
				return false;
			}
		});

		hsvGrid.setOnTouchListener(new View.OnTouchListener() {
			GestureDetector gestureDetector = new GestureDetector(
					getBaseContext(), new MyGestureDetector());

			// State for edge pushes: whether the previous touch event was already at an edge, how
			// many timed hits were counted, when the last one was, and the vertical scroll at that
			// time.
			private boolean isOnBorder = false;
			private int onBorderCounter = 0;
			private long lastMoveToBorder = 0;
			private int lastYPosition = 0;

			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				// Keeps the visible day label row scrolled to the same x as the grid.
				if (calendarOnBottom) {
					hsvBottom.scrollTo(v.getScrollX(), 0);
				} else {
					hsvTopDays.scrollTo(v.getScrollX(), 0);
				}

				// repeated pushes against an edge of the grid jump to the previous/next month
				if (v.getScrollX() + v.getWidth() == hsvGrid.getChildAt(0).getWidth()
						|| v.getScrollX() == 0) {

					// Time of this event in milliseconds; diff is the gap since the last recorded
					// edge hit.
					long time = new GregorianCalendar(Locale.getDefault()).getTimeInMillis();
					long diff = time - lastMoveToBorder;
					// A jump needs more than two counted hits while staying on the same vertical
					// position, then one more hit 400 to 1900 ms after the previous one; the left
					// edge goes to the previous month and the right edge to the next.
					if (isOnBorder && onBorderCounter > 2 && lastYPosition == scrollView.getScrollY()) {
						if (v.getScrollX() == 0) {
							if (diff > 400 && diff < 1900) {
								isOnBorder = false;
								onBorderCounter = 0;
								prevFast();
							}
							lastMoveToBorder = time;
							lastYPosition = scrollView.getScrollY();
						} else {
							if (diff > 400 && diff < 1900) {
							isOnBorder = false;
							onBorderCounter = 0;
							nextFast();
							}
							lastMoveToBorder = time;
							lastYPosition = scrollView.getScrollY();
						}
					} else {
						// First counting stage: hits 100 to 1900 ms apart raise the counter, a
						// pause over 2700 ms resets it, and gaps between these ranges leave it
						// unchanged.
						isOnBorder = true;
						if (diff > 100 && diff < 1900) {
							onBorderCounter++;
						}else if (diff > 2700) {
							onBorderCounter=0;
						}
						lastMoveToBorder = new GregorianCalendar(Locale.getDefault()).getTimeInMillis();
						lastYPosition = scrollView.getScrollY();
					}

				} else {
					// Any touch away from both edges starts the count over.
					isOnBorder = false;
					onBorderCounter = 0;
				}
				setMonthAndYearHeader(getDayInMiddle());
				// The gesture detector's result is returned, so a detected fling is reported as
				// consumed and the grid does not receive it.
				return gestureDetector.onTouchEvent(event);
			}
		});

		// Both day label scroll views consume all touches so they cannot be scrolled on their own;
		// they only follow the grid.
		hsvBottom.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		hsvTopDays.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

	}

	/**
	 * The room column gets the listener only on screens at least 720 pixels wide.
	 */
	protected void setTabRoomsClickListener(View.OnClickListener listener) {
		if (GridMainActivity.screenWidth >= 720)
			tabRooms.setOnClickListener(listener);
	}

	private void findResources() {
		months = getResources().getStringArray(R.array.months_full);
		monthsCurt = getResources().getStringArray(R.array.months_curt);
		// Cells start square: width and height both come from the same dimension.
		cellWidth = cellHeight = (int) getResources().getDimension(
				R.dimen.cell_width);
		tableRowPadding = (int) getResources().getDimension(
				R.dimen.table_divider_height);
	}

	/**
	 * Rooms and statuses live in static lists; the database is opened only when one of them is
	 * empty.
	 */
	protected void initializeList() {
		boolean roomsListEmpty = Room.roomsList == null
				|| Room.roomsList.size() == 0;
		boolean statusListEmpty = ReservationStatus.statusList == null
				|| ReservationStatus.statusList.size() == 0;

		if (roomsListEmpty || statusListEmpty) {
			db.open();
			if (roomsListEmpty) {
				db.initializeRooms();
			}
			// On a fresh install the status table is empty: the default statuses are filled in.
			if (statusListEmpty && db.initializeStatus() == null) {
				db.fillStatusTable(getResources().getStringArray(R.array.statuses_array));
				db.initializeStatus();
			}
			db.close();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dialog and toast are dropped so they do not outlive the paused screen, and the grid
		// scroll is stored so the next load can restore it.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		if (toast != null) {
			toast.cancel();
		}
		toast = null;
		saveGridPositions();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a running loader and releases the shared reservation list.
		stopViewLoader();
		clearReservationsList();
	}

	private void clearReservationsList() {
		if (reservationsList != null) {
			reservationsList.clear();
			reservationsList = null;
		}

	}

	protected void saveGridPositions() {
		gridPositionX = hsvGrid.getScrollX();
		gridPositionY = hsvGrid.getScrollY();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EDIT_OR_CREATE_RESERVATION
				&& resultCode == RESULT_OK) {
			// When the result names changed rooms, only those rows are cleared and rebuilt;
			// otherwise the whole grid is.
			Integer[] roomId = null;
			if (data != null && data.getExtras() != null) {
				roomId = IntegerHelper.simpleTypeToObjectArray(data
						.getExtras().getIntArray(
								CreateEditReservationActivity.UPDATED_OR_EDITED_RESERVATION_S_ROOM_ID));
			}
			clearAndSetGUI(roomId, false, false);
		} else if (requestCode == REQUEST_PREFERENCES && resultCode != RESULT_CANCELED) {
			int oldExtraCellWidth = extraCellWidth;
			// XOR with the freshly read value yields true only when the align setting flipped,
			// e.g. true ^ false = true, true ^ true = false.
			boolean alignChanged = reservationAlignToDay;
			readFromPreferences();
			alignChanged ^= reservationAlignToDay;

			// RESERVATION_ALIGN_CHANGED rebuilds everything, room column included, and runs into
			// default, which does nothing more.
			switch (resultCode) {
			case PreferencesActivity.FONT_SIZE_CHANGED:
				refreshFontSizeInTVs();
				break;
			case PreferencesActivity.CELL_WIDTH_AND_HEIGHT_CHANGED:
				refreshButtonsWidthAndHeight(oldExtraCellWidth, alignChanged);
				break;
			case PreferencesActivity.FONT_AND_CELL_SIZE_CHANGED:
				refreshButtonsWidthAndHeight(oldExtraCellWidth, alignChanged);
				refreshFontSizeInTVs();
				break;
			case PreferencesActivity.CALENDAR_POSITION_CHANGED:
				refreshDaysView();
				break;
			case PreferencesActivity.FONT_SIZE_AND_CALENDAR_POSITION_CHANGED:
				refreshDaysView();
				refreshFontSizeInTVs();
				break;
			case PreferencesActivity.CELL_SIZE_AND_CALENDAR_POSITION_CHANGED:
				refreshDaysView();
				refreshButtonsWidthAndHeight(
						oldExtraCellWidth, alignChanged);
				break;
			case PreferencesActivity.FONT_AND_CELL_SIZE_AND_CALENDAR_POSITION_CHANGED:
				refreshDaysView();
				refreshButtonsWidthAndHeight(oldExtraCellWidth, alignChanged);
				refreshFontSizeInTVs();
				break;
			case PreferencesActivity.RESERVATION_ALIGN_CHANGED:
				clearAndSetGUI(null, true, true);
			default:
				break;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both offsets are kept so onCreate can rebuild the same window after recreation.
		outState.putInt(EXTRA_OFFSET_KEY, daysOffset);
		outState.putInt(EXTRA_MONTH_OFFSET_KEY, monthOffset);
		super.onSaveInstanceState(outState);
	}

	public Calendar getEndDateForTimeline() {
		// Inclusive end of the window: with the default offset of -3 the window runs from today -
		// 3 to today + 27.
		return getCalendarForDayoffset(daysOffset + DAYS_IN_TIMELINE - 1);
	}

	public Calendar getStartDateForTimeline() {
		return getCalendarForDayoffset(daysOffset);
	}

	/**
	 * Returns today's date from CalendarHelper moved by the given number of days.
	 */
	public static Calendar getCalendarForDayoffset(int dayOff) {
		Calendar tmp = CalendarHelper.getCalendar();
		tmp.add(Calendar.DAY_OF_MONTH, dayOff);
		return tmp;
	}

	private void findViews() {
		hsvTopDays = (HorizontalScrollView) findViewById(R.id.hsvDaysTop);
		hsvBottom = (HorizontalScrollView) findViewById(R.id.hsvBottom);
		monthAndYear = (TextView) findViewById(R.id.month_and_year);
		scrollView = (ScrollView) findViewById(R.id.scrollViewContainer);
		reservationsTable = (TableLayout) findViewById(R.id.tabLay);
		tabRooms = (TableLayout) findViewById(R.id.tabRooms);
		hsvGrid = (HorizontalScrollView) findViewById(R.id.hsvGrid);
		daysBottomTable = (TableLayout) findViewById(R.id.tabLayBottom);
		daysTopTable = (TableLayout) findViewById(R.id.tabLayDaysTop);
	}

	/**
	 * With room ids, only those rows are removed; otherwise every row is removed.
	 */
	public void clearViews(Integer[] roomsIds, boolean clearDays,
			boolean clearRooms) {

		if (clearRooms)
			tabRooms.removeAllViews();

		if (roomsIds == null || roomsIds.length == 0)
			reservationsTable.removeAllViews();
		else {
			int lenght = roomsIds.length;
			// The indexes are taken as sorted ascending, and every removal shifts later rows down
			// by one, so the i-th removal subtracts i; e.g. indexes {2, 5} remove row 2, then row
			// 4, which was row 5.
			int[] indexes = Room.getSortedRoomsIndexes(roomsIds);
			reservationsTable.removeViewAt(indexes[0]);
			for (int i = 1; i < lenght; i++) {
				reservationsTable.removeViewAt(indexes[i] - i);
			}
		}
		if (clearDays) {
			daysBottomTable.removeAllViews();
			daysTopTable.removeAllViews();
		}
		// Dropping the list makes the next setGUI read the window from the database again.
		reservationsList.clear();
		reservationsList = null;

	}

	protected void setGUI(Integer[] roomsIds, boolean setDays, boolean setRooms) {
		// The room column is rebuilt when asked or when it is empty.
		if (setRooms || tabRooms.getChildCount() == 0) {
			setRoomsListOnTableView();
		}
		if (reservationsList == null || reservationsList.isEmpty()) {
			readResListFromDb();
		}

		// The label row is rebuilt when asked or when the table in the active position (top or
		// bottom) has no row.
		boolean setDaysNeeded = false;
		if (calendarOnBottom) {
			if (daysBottomTable.getChildCount() == 0)
				setDaysNeeded = true;
		} else {
			if (daysTopTable.getChildCount() == 0)
				setDaysNeeded = true;
		}
		if (setDays || setDaysNeeded)
			setDaysViewsInTimelineTable();
		// Room rows are built by the loader; null ids build every room.
		viewLoader = new ViewLoaderAsyncTask();
		viewLoader.execute(roomsIds);
	}

	protected void clearAndSetGUI(Integer[] roomsId, boolean clearAndSetDays,
			boolean clearAndSetRooms) {
		// clearViews must run first, since it nulls reservationsList and setGUI reloads it only
		// when null or empty.
		isRestarting = true;
		clearViews(roomsId, clearAndSetDays, clearAndSetRooms);
		setGUI(roomsId, clearAndSetDays, clearAndSetRooms);
		isRestarting = false;

	}

	private void setMonthAndYearHeader(Calendar date) {
		// With daysInScreen 7 and a 30-day month, days 4 to 27 show the full month name; days up
		// to 3 show previous/current and days from 28 show current/next, because the screen then
		// spans two months.
		int lowLimit = daysInScreen / 2 + 1;
		int highLimit = date.getActualMaximum(Calendar.DAY_OF_MONTH) - daysInScreen / 2;
		StringBuilder dateContent = new StringBuilder();

		if (date.get(Calendar.DAY_OF_MONTH) >= lowLimit
				&& date.get(Calendar.DAY_OF_MONTH) <= highLimit) {
			dateContent.append(months[date.get(Calendar.MONTH)])
					.append(" ").append(getYearString(date));
		} else {
			if (date.get(Calendar.DAY_OF_MONTH) <= lowLimit) {
				Calendar tmp = (Calendar) date.clone();
				tmp.add(Calendar.MONTH, -1);
				dateContent.append(monthsCurt[tmp.get(Calendar.MONTH)]).append("/")
						.append(monthsCurt[date.get(Calendar.MONTH)]).append(" ").append(getYearString(date));
			} else if (date.get(Calendar.DAY_OF_MONTH) >= highLimit) {
				Calendar tmp = (Calendar) date.clone();
				tmp.add(Calendar.MONTH, 1);
				dateContent.append(monthsCurt[date.get(Calendar.MONTH)]).append("/")
						.append(monthsCurt[tmp.get(Calendar.MONTH)])
						.append(" ").append(getYearString(date));
			} else {
				dateContent.append(months[date.get(Calendar.MONTH)])
						.append(" ").append(getYearString(date));
			}
		}
		monthAndYear.setText(dateContent.toString());

	}

	/**
	 * Four-digit year on screens wider than 320 pixels; otherwise an apostrophe and two digits,
	 * since two single quotes are a literal quote in SimpleDateFormat.
	 */
	private String getYearString(Calendar date) {
		SimpleDateFormat sdf = new SimpleDateFormat(
				(screenWidth > 320) ? "yyyy" : "''yy", Locale.getDefault());
		return sdf.format(date.getTime());
	}

	private void refreshButtonsWidthAndHeight(int oldExtraButtonsWidth,
			boolean alignChanged) {
		int newCellWidth = cellWidth + extraCellWidth;
		int newCellHeight = (cellHeight + extraCellHeight);

		LinearLayout.LayoutParams linLayParam = getDaysLayoutParams();
		// Aligned to days, the label row starts one full cell in; otherwise it is inset by half a
		// cell on both sides.
		linLayParam.leftMargin = (reservationAlignToDay) ? newCellWidth
				: halfFinalCellWidth;
		linLayParam.rightMargin = (reservationAlignToDay) ? 0
				: halfFinalCellWidth;
		setDaysLayoutParams(linLayParam);
		int childCount = tabRooms.getChildCount();

		int k;
		for (k = 0; k < childCount; k++) {
			TextView tvTmp = (TextView) ((TableRow) tabRooms.getChildAt(k))
					.getChildAt(0);
			tvTmp.setWidth(newCellWidth);
			tvTmp.setHeight(newCellHeight);
		}

		TableRow tbRow;
		if (calendarOnBottom)
			tbRow = (TableRow) daysBottomTable.getChildAt(0);
		else
			tbRow = (TableRow) daysTopTable.getChildAt(0);
		childCount = tbRow.getChildCount();

		for (k = 0; k < childCount; k++) {
			TextView tvTmp = (TextView) tbRow.getChildAt(k);
			tvTmp.setWidth(newCellWidth);
			// Day labels are 1.3 times as tall as they are wide.
			tvTmp.setHeight((int) (newCellWidth * 1.3f));
		}

		// Assumes reservationsTable has one row per room in the same order as Room.roomsList.
		int roomsListSize = Room.roomsList.size();
		for (k = 0; k < roomsListSize; k++) {
			LinearLayout linLayRow = (LinearLayout) reservationsTable
					.getChildAt(k);
			int childCount1 = linLayRow.getChildCount();

			for (int j = 0; j < childCount1; j++) {
				TextView btn = (TextView) linLayRow.getChildAt(j);
				LinearLayout.LayoutParams tbRowParams = (LinearLayout.LayoutParams) btn
						.getLayoutParams();
				tbRowParams.height = newCellHeight;
				tbRowParams.width = newCellWidth;

				int noDays;
				// The number of days a reservation covers is recovered from its current pixel
				// width and the old cell width, then rescaled; e.g. width 186 with old cell 60
				// gives 3 days, and a new cell of 64 with padding 2 gives 3 * 66 = 198.
				if (btn.getTag() instanceof Reservation) {
					noDays = btn.getWidth() / (cellWidth + oldExtraButtonsWidth);
					tbRowParams.width = ((newCellWidth + tableRowPadding) * noDays);
				}
				btn.setLayoutParams(tbRowParams);
			}
		}
	}

	private LinearLayout.LayoutParams getDaysLayoutParams() {
		LinearLayout.LayoutParams linLayParam;
		if (calendarOnBottom) {
			linLayParam = (LinearLayout.LayoutParams) hsvBottom
					.getLayoutParams();
		} else {
			linLayParam = (LinearLayout.LayoutParams) hsvTopDays
					.getLayoutParams();
		}
		return linLayParam;
	}

	private void setDaysLayoutParams(LinearLayout.LayoutParams p) {
		if (calendarOnBottom) {
			hsvBottom.setLayoutParams(p);
		} else {
			hsvTopDays.setLayoutParams(p);
		}
	}

	/**
	 * Makes the final cell width even by bumping extraCellWidth when needed, so half of it is
	 * exact; e.g. base 45 with extra 0 becomes extra 1, width 46, result 23. It changes
	 * extraCellWidth as a side effect.
	 */
	private int countFinalHalfCellWidthAndHeight() {
		int finalCellSize = cellWidth + extraCellWidth;
		if (finalCellSize % 2 > 0) {
			extraCellWidth++;
			finalCellSize = cellWidth + extraCellWidth;
		}
		return (finalCellSize / 2);
	}

	/**
	 * E.g. a 720-pixel screen with 60-pixel cells gives 12 - 1 = 11 days.
	 */
	private int countVisibleDays() {
		return (screenWidth / (cellWidth + extraCellWidth)) - 1;
	}

	private void refreshFontSizeInTVs() {
		// Each kind of text has its own base size in the resources; the same extraFontSize is
		// added to all three and applied in pixels.
		int newFontSize = (int) (getResources().getDimension(
				R.dimen.timeline_days_text_size) + extraFontSize);
		TableRow tbRow;
		if (calendarOnBottom)
			tbRow = (TableRow) daysBottomTable.getChildAt(0);
		else
			tbRow = (TableRow) daysTopTable.getChildAt(0);
		int childCount = tbRow.getChildCount();
		int i;
		for (i = 0; i < childCount; i++) {
			TextView tmpTV = (TextView) tbRow.getChildAt(i);
			tmpTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, newFontSize);
		}

		newFontSize = (int) (getResources().getDimension(
				R.dimen.timeline_marker_text_size) + extraFontSize);
		childCount = reservationsTable.getChildCount();

		for (i = 0; i < childCount; i++) {
			LinearLayout linLayRow = (LinearLayout) reservationsTable
					.getChildAt(i);

			int tbRowChildCount = linLayRow.getChildCount();

			for (int j = 0; j < tbRowChildCount; j++) {
				TextView tmpTV = (TextView) linLayRow.getChildAt(j);
				tmpTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, newFontSize);
			}
		}

		newFontSize = (int) (getResources().getDimension(
				R.dimen.rooms_name_text_size) + extraFontSize);

		for (i = 0; i < tabRooms.getChildCount(); i++) {
			TableRow tbRow1 = (TableRow) tabRooms.getChildAt(i);
			TextView tmpTV = (TextView) tbRow1.getChildAt(0);
			tmpTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, newFontSize);
		}

	}

	/**
	 * Reads only reservations that fall between the window's first and last day, passing both
	 * dates as strings.
	 */
	private void readResListFromDb() {
		Calendar start = getStartDateForTimeline(), end = getEndDateForTimeline();
		db.open();
		reservationsList = (db.getAllReservationsBetweenDates(
				CalendarHelper.getStringFromCalendar(start),
				CalendarHelper.getStringFromCalendar(end)));
		db.close();
	}

	private void setRoomsListOnTableView() {
		// If the room table already has a first child, it is given the new row height.
		TextView tv = (TextView) tabRooms.getChildAt(0);
		int newCellHeight = (cellHeight + extraCellHeight), newCellWidth = (cellWidth + extraCellWidth);
		TableLayout.LayoutParams tbLayParams = new TableLayout.LayoutParams();
		tbLayParams.height = newCellHeight;
		if (tv != null)
			tv.setLayoutParams(tbLayParams);

		int fontSize = (int) (getResources().getDimension(
				R.dimen.rooms_name_text_size) + extraFontSize);

		if (Room.roomsList != null) {
			int listSize = Room.roomsList.size();
			for (int i = 0; i < listSize; i++) {
				Room r = Room.getRoomByIndex(i);
				TableRow tbrow = new TableRow(this);
				TextView tv1 = new TextView(this);
				tv1.setTextAppearance(this, R.style.RoomNoText);
				tv1.setText(r.getName());
				tv1.setWidth(newCellWidth);
				tv1.setHeight(newCellHeight);
				tv1.setBackgroundResource(R.drawable.rectangle);
				tv1.setGravity(Gravity.CENTER);
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				setRoomLongClickListener(tv1, r);
				tbrow.addView(tv1);
				// The bottom padding of each room row is the same divider as in the grid, which
				// keeps rooms aligned with their reservation rows.
				tbrow.setPadding(0, 0, 0, tableRowPadding);
				tabRooms.addView(tbrow);
			}
		}
	}

	/**
	 * Only stores the room as the view's tag; no listener is attached here.
	 */
	protected void setRoomLongClickListener(TextView tv, Room r) {
		tv.setTag(r);
	}

	private void setDaysViewsInTimelineTable() {
		int newCellWidth = cellWidth + extraCellWidth;

		LinearLayout.LayoutParams linLayParam;
		if (calendarOnBottom) {
			linLayParam = (LinearLayout.LayoutParams) hsvBottom
					.getLayoutParams();
		} else {
			linLayParam = (LinearLayout.LayoutParams) hsvTopDays
					.getLayoutParams();
		}
		linLayParam.leftMargin = (reservationAlignToDay) ? newCellWidth
				: halfFinalCellWidth;
		linLayParam.rightMargin = (reservationAlignToDay) ? 0
				: halfFinalCellWidth;
		// When the room column is wider than one cell, the label row is pushed right by one more
		// cell.
		if (tabRooms.getWidth() > newCellWidth)
			linLayParam.leftMargin += newCellWidth;

		TableRow.LayoutParams p = new TableRow.LayoutParams();
		p.rightMargin = tableRowPadding;
		// Row layout height comes from the base cell width plus the font extra, while each label
		// sets its own height to 1.3 times the cell size.
		p.height = cellWidth + extraFontSize;

		TableRow tabRowBottom = prepareTableRowWithDays(p, newCellWidth);

		if (calendarOnBottom) {
			hsvBottom.setLayoutParams(linLayParam);
			daysBottomTable.addView(tabRowBottom);
		} else {
			hsvTopDays.setLayoutParams(linLayParam);
			daysTopTable.addView(tabRowBottom);
		}
	}

	private void refreshDaysView() {
		// Clears the table of the position no longer in use, then builds labels in the active one;
		// the active table is not cleared here.
		if (calendarOnBottom)
			daysTopTable.removeAllViews();
		else
			daysBottomTable.removeAllViews();
		setDaysViewsInTimelineTable();
	}

	private TableRow prepareTableRowWithDays(TableRow.LayoutParams p,
			int cellSize) {
		TableRow tabRow = new TableRow(this);

		SimpleDateFormat sdfDay = new SimpleDateFormat("E", Locale.getDefault());
		int fontSize = (int) (getResources().getDimension(
				R.dimen.timeline_days_text_size) + extraFontSize);
		// Stays 0 when today is not in the window, which refreshView reads as "reload at the
		// default offset".
		todayPositionOnTimeline = 0;

		for (int i = 0; i < DAYS_IN_TIMELINE; i++) {
			Calendar calendar = CalendarHelper.getCalendar();
			calendar.add(Calendar.DATE, daysOffset + i);
			TextView tvTemp = new TextView(this);
			String day = sdfDay.format(calendar.getTime());
			// Long weekday names are cut to three letters and a dot, e.g. "Wednesday" becomes
			// "Wed."; the day of month goes on a second line.
			if (day.length() > 4)
				day = day.substring(0, 3) + ".";
			day += "\n" + calendar.get(Calendar.DAY_OF_MONTH);
			tvTemp.setText(day);
			tvTemp.setGravity(Gravity.CENTER);
			tvTemp.setWidth(cellSize);
			tvTemp.setHeight((int) (cellSize * 1.3f));
			tvTemp.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			// Today gets an orange background and its index is recorded; Sundays get pink text.
			if (isToday(calendar)) {
				tvTemp.setBackgroundColor(getResources().getColor(R.color.orange));
				todayPositionOnTimeline = i;
			} else {
				if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
					tvTemp.setTextColor(getResources().getColor(R.color.pink));
				}
				tvTemp.setBackgroundColor(getResources().getColor(R.color.white));
			}
			tvTemp.setLayoutParams(p);
			tabRow.addView(tvTemp, i);
		}
		return tabRow;
	}

	private void readFromPreferences() {
	    if(prefs==null)
	    	prefs = Preferences.getInstance();
	    // If no instance exists yet, preferences are created from the default shared preferences.
	    if (prefs == null) {
	        prefs = Preferences.init(PreferenceManager.getDefaultSharedPreferences(this));
	    }
		extraFontSize = prefs.getExtraFontSize();
		extraCellWidth = prefs.getExtraCellWidth();
		extraCellHeight = prefs.getExtraCellHeight();
		// Must run after extraCellWidth is read, since it may increase it by one to make the width
		// even.
		halfFinalCellWidth = countFinalHalfCellWidthAndHeight();
		calendarOnBottom = prefs.isCalendarOnBottom();
		reservationAlignToDay = prefs.isReservationsAlignedToDays();
		daysInScreen = countVisibleDays();
	}

	private void savePreferences() {
		// Stores the current extras on a background thread after a pinch.
		new Thread(new Runnable() {
			@Override
			public void run() {
				prefs.setExtraFontSize(extraFontSize);
				prefs.setExtraCellHeight(extraCellHeight);
				prefs.setExtraCellWidth(extraCellWidth);
				prefs.saveGridPreferences(PreferenceManager
						.getDefaultSharedPreferences(GridMainActivity.this)
						.edit());
			}
		}).start();

	}

	/**
	 * Converts a pixel x inside the grid into a day column index by dividing by the cell width.
	 */
	private int getIndexOfScreenCenterPosition(int screenPosition) {
		return screenPosition / (cellWidth + extraCellWidth);
	}

	/**
	 * E.g. scroll 0, screen 720 and cell 60 give column 360 / 60 = 6, so with offset -3 the middle
	 * day is today + 3.
	 */
	protected Calendar getDayInMiddle() {
		Calendar centerDay = (Calendar) today.clone();
		centerDay.add(Calendar.DAY_OF_MONTH, daysOffset
				+ getIndexOfScreenCenterPosition(hsvGrid.getScrollX()
						+ (screenWidth / 2)));
		return centerDay;
	}

	private boolean isToday(Calendar cal) {
		return CalendarHelper.isThisSameDate(cal, today);
	}

	/**
	 * Tag of an empty cell: the room and date a new reservation would get when the cell is
	 * long-clicked.
	 */
	private class MyCellTag {
		private int roomId;
		private Calendar date;

		public MyCellTag(int roomId, Calendar date) {
			this.roomId = roomId;
			this.date = date;
		}

		public int getRoomId() {
			return roomId;
		}

		public Calendar getDate() {
			return date;
		}

	}

	@Override
	public void onClick(View v) {
		if (toast != null) {
			toast.cancel();
		}
		// Clicking a reservation shows its summary; clicks on empty cells do nothing beyond
		// cancelling a shown toast.
		if (v.getTag() instanceof Reservation) {
			Reservation r = (Reservation) v.getTag();
			showToast(r.toString(this));
		}
	}

	protected Intent getIntentForCreateOrEditReservation(int roomId) {
		Intent i = new Intent(this, CreateEditReservationActivity.class);
		i.putExtra(CreateEditReservationActivity.ROOM_ID_KEY, roomId);
		return i;
	}

	@Override
	public boolean onLongClick(View v) {
		// Empty cells ask for confirmation and then open the create screen with the cell's room
		// and date as the start date.
		if (v.getTag() instanceof GridMainActivity.MyCellTag) {
			GridMainActivity.MyCellTag tag = (GridMainActivity.MyCellTag) v.getTag();
			final Intent i = getIntentForCreateOrEditReservation(tag
					.getRoomId());
			String message = getString(R.string.add_reservation);
			i.putExtra(CreateEditReservationActivity.ACTION_TYPE,
					CreateEditReservationActivity.CREATE_RESERVATION);
			i.putExtra(CreateEditReservationActivity.START_DATE_KEY,
					CalendarHelper.getStringFromCalendar(tag.getDate()));
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getDialogTitleFromRoomAndDate(tag.getDate(),
					tag.roomId));
			alert.setMessage(message);
			alert.setPositiveButton(getString(R.string.accept),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							startActivityForResult(i,
									REQUEST_EDIT_OR_CREATE_RESERVATION);
							dialog.cancel();
						}
					});
			alert.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			alert.show();
		} else if (v.getTag() instanceof Reservation) {
			final Reservation r = (Reservation) v.getTag();
			String message = getString(R.string.edit_reservation);
			final Intent intent = getIntentForCreateOrEditReservation(r
					.getRoomId());
			intent.putExtra(CreateEditReservationActivity.ACTION_TYPE,
					CreateEditReservationActivity.EDIT_RESERVATION);
			intent.putExtra(CreateEditReservationActivity.RESERVATION_ID_KEY,
					r.getReservationId());

			editReservationDialog = new Dialog(this);
			editReservationDialog.setContentView(R.layout.edit_reservation_dialog);
			editReservationDialog.setTitle(getDialogTitleFromRoomAndDate(
					r.getStartDate(), r.getRoomId()));

			Button edit = (Button) editReservationDialog
					.findViewById(R.id.edit_reservation_btn);
			Button cancel = (Button) editReservationDialog
					.findViewById(R.id.cancel_edit_btn);
			Button call = (Button) editReservationDialog
					.findViewById(R.id.call_to_customer_btn);
			Button mail = (Button) editReservationDialog
					.findViewById(R.id.send_mail_to_customer_btn);
			Button delete = (Button) editReservationDialog
					.findViewById(R.id.delete_reservation_btn);
			edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivityForResult(intent,
							REQUEST_EDIT_OR_CREATE_RESERVATION);
					editReservationDialog.dismiss();
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					editReservationDialog.dismiss();
				}
			});
			call.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Dials directly with ACTION_CALL only when the reservation reports a valid
					// phone; otherwise a toast explains why.
					if (r.isPhoneNotEmptyAndCorrect()) {
						Intent callIntent = new Intent(Intent.ACTION_CALL, Uri
								.parse("tel:" + r.getClientPhone()));
						startActivity(callIntent);
						editReservationDialog.dismiss();
					} else {
						showToast(getString(R.string.phone_not_correct));
						editReservationDialog.dismiss();
					}
				}
			});
			mail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (r.isEmailNotEmptyAndCorrect()) {
						final Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { r.getClientEmail() });
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
								"");
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
						// Without an app that handles ACTION_SEND a toast is shown; the dialog is
						// closed in either case.
						try {
							startActivityForResult(emailIntent, REQUEST_SEND_EMAIL);
						} catch (ActivityNotFoundException e) {
							showToast(getString(R.string.no_email_app));
						} finally {
							editReservationDialog.dismiss();
						}
					} else {
						showToast(getString(R.string.mail_not_correct));
						editReservationDialog.dismiss();
					}
				}
			});
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The delete runs on the UI thread right after the progress bar is shown.
					dialogDeleteProgressBar = (ProgressBar) editReservationDialog
							.findViewById(R.id.delete_reservation_pb);
					dialogDeleteProgressBar.setVisibility(View.VISIBLE);
					deleteReservation(r);
				}
			});
			editReservationDialog.show();
		}
		return true;
	}

	public void deleteReservation(Reservation r) {

		// On success only the reservation's room row is rebuilt; on failure a toast is shown and
		// the dialog stays open.
		if (deleteReservationFromDb(r.getReservationId()))
			doWorkAfterDeleteReservation(r.getRoomId());
		else
			showToast(getString(R.string.delete_failed));
	}

	protected void doWorkAfterDeleteReservation(int roomId) {
		// Saving the scroll first lets the rebuilt row appear at the same position.
		saveGridPositions();
		showToast(getString(R.string.delete_complete));
		if (dialogDeleteProgressBar != null)
			dialogDeleteProgressBar.setVisibility(View.GONE);
		if (editReservationDialog != null)
			editReservationDialog.dismiss();
		clearAndSetGUI(new Integer[] { roomId }, false, false);
	}

	protected boolean deleteReservationFromDb(int id) {
		db.open();
		// Success means at least one row was deleted.
		boolean deleted = db.deleteReservation(id) > 0;
		db.close();
		return deleted;
	}

	public void showToast(String msg) {
		// A previous toast is cancelled so messages replace each other instead of queueing.
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}

	private String getDialogTitleFromRoomAndDate(Calendar date, int roomId) {
		// Title format is weekday, day.month.year, preceded by the room name.
		SimpleDateFormat sdf = new SimpleDateFormat("E, d.M.y",
				Locale.getDefault());
		String dateString = sdf.format(date.getTime());
		return getString(R.string.room) + " " + Room.getRoom(roomId).getName()
				+ "; " + dateString;
	}

	public void refreshView(View v) {
		setColorFilter(v);
		refreshView();
		clearColorFilter(v);
	}

	private void refreshView() {
		// When today is in the window, scrolls so today is the second visible column, e.g. default
		// offset -3 puts today at index 3 and scrolls to index 2; otherwise reloads at the default
		// offset.
		if (todayPositionOnTimeline > 0)
			changeViewPosition(todayPositionOnTimeline - 1, 0);
		else {
			monthOffset = 0;
			restartWithNewDayOffset(DEFAULT_DAY_OFFSET);
		}

	}

	public void prev(View v) {
		setColorFilter(v);
		prev();
		clearColorFilter(v);
	}

	private void prev() {
		// Previous and next move the window by a week.
		restartWithNewDayOffset(daysOffset - 7);
	}

	public void next(View v) {
		setColorFilter(v);
		next();
		clearColorFilter(v);
	}

	private void next() {
		restartWithNewDayOffset(daysOffset + 7);
	}

	public void prevFast(View v) {
		setColorFilter(v);
		prevFast();
		clearColorFilter(v);
	}

	private void prevFast() {
		// Near the left edge, jumps to the first day of the month before the middle day; otherwise
		// only scrolls back to the window start.
		if (hsvGrid.getScrollX() < cellWidth) {
			Calendar tmpDate = getDayInMiddle();
			tmpDate.add(Calendar.MONTH, -1);
			tmpDate.set(Calendar.DAY_OF_MONTH,
					tmpDate.getActualMinimum(Calendar.DAY_OF_MONTH));
			tmpDate = CalendarHelper.resetCalendar(tmpDate);
			restartWithNewDayOffset((int) CalendarHelper.daysBetween(today,
					tmpDate));
		} else
			changeViewPosition(0, 0);
	}

	public void nextFast(View v) {
		setColorFilter(v);
		nextFast();
		clearColorFilter(v);
	}

	/**
	 * Starts the window at the first day of the month after the one in the middle of the screen.
	 */
	private void nextFast() {
		Calendar tmpDate = getDayInMiddle();
		tmpDate.add(Calendar.MONTH, 1);
		tmpDate.set(Calendar.DAY_OF_MONTH,
				tmpDate.getActualMinimum(Calendar.DAY_OF_MONTH));
		tmpDate = CalendarHelper.resetCalendar(tmpDate);
		restartWithNewDayOffset((int) CalendarHelper.daysBetween(today, tmpDate));
	}

	/**
	 * The view must be an ImageView; the lightened look is removed 175 ms later by
	 * clearColorFilter.
	 */
	protected void setColorFilter(View v) {
		ImageView button = (ImageView) v;
		button.setColorFilter(0xAAFFFFFF, PorterDuff.Mode.LIGHTEN);
	}

	protected void clearColorFilter(final View v) {
		final ImageView button = (ImageView) v;
		button.postDelayed(new Runnable() {
			@Override
			public void run() {
				button.clearColorFilter();
			}
		}, 175);

	}

	protected void restartWithNewDayOffset(int offset) {
		// Nested calls while a rebuild is under way are ignored.
		if (!isRestarting) {
			isRestarting = true;
			daysOffset = offset;
			setMonthOffset(daysOffset);
			clearAndSetGUI(null, true, false);
			Calendar newStartDay = getStartDateForTimeline();
			// The header is taken from the day half a screen after the window start.
			newStartDay.add(Calendar.DAY_OF_MONTH, (daysInScreen / 2));
			setMonthAndYearHeader(newStartDay);
			isRestarting = false;
		}
	}

	private void setMonthOffset(int dayOffset) {
		// Integer division truncates toward zero, e.g. 45 gives 1, -45 gives -1 and -3 gives 0.
		monthOffset = (dayOffset / 30);
	}

	@SuppressLint("NewApi")
	private void showReloadingProgressDialog(String title, String msg) {
		// A new spinner is shown when none is showing; otherwise the visible one gets the new
		// title and message.
		if ((progressDialog == null) || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(GridMainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(title);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			if (android.os.Build.VERSION.SDK_INT >= 11)
				progressDialog.setProgressNumberFormat(null);
			progressDialog.show();
		} else if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.setTitle(title);
			progressDialog.setMessage(msg);
		}

	}

	private void changeViewPosition(final int noDays, final int fromX) {
		// Each column is a cell plus twice the divider padding; e.g. cell 60, padding 2 and 2 days
		// give 128 pixels. Negative results are clamped to 0.
		int result = (((cellWidth + extraCellWidth) + tableRowPadding * 2) * noDays) + fromX;
		final int x = (result > 0) ? result : 0;
		// Posted so the scroll runs on a later pass of the UI thread, with the label row following
		// the grid.
		hsvGrid.post(new Runnable() {

			@Override
			public void run() {
				hsvGrid.scrollTo(x, 0);
				if (calendarOnBottom)
					hsvBottom.scrollTo(hsvGrid.getScrollX(), 0);
				else
					hsvTopDays.scrollTo(hsvGrid.getScrollX(), 0);
			}
		});
		setMonthAndYearHeader(getDayInMiddle());
	}

	public void stopViewLoader() {
		if (viewLoader != null) {
			viewLoader.cancel(true);
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * Holds the span at the start of a pinch, then the change in span at the end; its sign
		 * decides growing or shrinking.
		 */
		private int difference = 0;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			difference = (int) detector.getCurrentSpan();
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			difference = (int) (detector.getCurrentSpan() - difference);
			if (difference != 0) {
				int oldExtraButtonsWidth = extraCellWidth;
				boolean refreshCells = false, refreshFonts = false;
				// Cells change by 2 pixels and fonts by 1 per pinch; e.g. a pinch out with both
				// cell extras at the maximum changes only the font, if it is below its maximum.
				int i = (difference > 0) ? 2 : -2;

				// Cells grow while either extra size is below the maximum and shrink while either
				// is above the minimum, in steps of 2.
				if ((extraCellWidth < PreferencesActivity.MAX_CELL_EXTRA_SIZE
						|| extraCellHeight < PreferencesActivity.MAX_CELL_EXTRA_SIZE || difference < 0)
						&& (extraCellWidth > PreferencesActivity.MIN_CELL_EXTRA_SIZE
						|| extraCellHeight > PreferencesActivity.MIN_CELL_EXTRA_SIZE || difference > 0)) {
					refreshCells = true;
					extraCellWidth += i;
					extraCellHeight += i;
					halfFinalCellWidth = countFinalHalfCellWidthAndHeight();
				}
				// Font steps by 1 and stops growing at the maximum and shrinking at the minimum.
				if (!((extraFontSize >= PreferencesActivity.MAX_FONT_EXTRA_SIZE) && difference >= 0)
						&& !((extraFontSize <= PreferencesActivity.MIN_FONT_EXTRA_SIZE) && difference <= 0)) {
					extraFontSize += (i / 2);
					refreshFonts = true;
				}

				if (refreshCells) {
					refreshButtonsWidthAndHeight(oldExtraButtonsWidth, false);
				}
				if (refreshFonts) {
					refreshFontSizeInTVs();
				}
				// Saves after a pinch that changed the span, even if no size could change.
				savePreferences();
			}
			super.onScaleEnd(detector);
		}

	}

	/**
	 * Builds the room rows off the UI thread, then inserts them into the grid, restores the scroll
	 * and closes the progress dialog.
	 */
	private class ViewLoaderAsyncTask extends
			AsyncTask<Integer, Integer, List<LinearLayout>> {

		Calendar today;
		Integer[] roomsIds;

		ArrayList<Reservation> resListCopy = null;

		@Override
		protected void onPreExecute() {
			isRestarting = true;
			showReloadingProgressDialog(getString(R.string.loading),
					getString(R.string.view_is_loading));
			// Rows take matched reservations out of a private copy, so the shared list is left as
			// it is.
			if (reservationsList != null) {
				resListCopy = new ArrayList<Reservation>(
						reservationsList);
			}
		}

		@Override
		@SuppressLint("NewApi")
		protected List<LinearLayout> doInBackground(
				Integer... roomsIds) {
			today = CalendarHelper.getCalendar();
			int newCellWidth = cellWidth + extraCellWidth;
			int newCellHeight = cellHeight + extraCellHeight;
			int fontSize = (int) (getResources().getDimension(
					R.dimen.timeline_marker_text_size) + extraFontSize);
			List<LinearLayout> table = new ArrayList<LinearLayout>();
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					halfFinalCellWidth, newCellHeight);
			// Both parameter sets are created with the half cell width, then set to the full cell
			// size; only p is passed on to the markers, with the divider as right margin.
			LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(
					halfFinalCellWidth, newCellHeight);
			p.rightMargin = tableRowPadding;
			p.width = newCellWidth;
			p2.width = newCellWidth;
			p.height = newCellHeight;
			p2.height = newCellHeight;

			Calendar timelineEndDay = getEndDateForTimeline();
			int timeLineEndDayInteger = CalendarHelper
					.getIntRepresentationOfDate(timelineEndDay);
			int reservationsForLimiter = DAYS_IN_TIMELINE;
			if (roomsIds == null) {
				int listSize = Room.roomsList.size();
				for (int i = 0; i < listSize; i++) {
					table.add(getRowForRoom(Room.getRoomByIndex(i),
							newCellWidth, newCellHeight, fontSize,
							tableRowPadding, reservationsForLimiter,
							timelineEndDay, timeLineEndDayInteger, p, p2));
				}
			} else {
				int listSize = roomsIds.length;
				// Ids are sorted into room order so onPostExecute inserts rows at ascending
				// indexes.
				roomsIds = Room.getSortedRoomsIdsByIndexes(roomsIds);
				for (int i = 0; i < listSize; i++) {
					table.add(getRowForRoom(
							Room.getRoom(roomsIds[i]), newCellWidth,
							newCellHeight, fontSize, tableRowPadding,
							reservationsForLimiter, timelineEndDay,
							timeLineEndDayInteger, p, p2));
				}
			}
			this.roomsIds = roomsIds;

			return table;
		}

		private LinearLayout getRowForRoom(Room r, int newCellWidth,
				int newCellHeight, int fontSize, int tableRowPadding,
				int reservationsForLimiter, Calendar timelineEndDay,
				int timeLineEndDayInteger, LinearLayout.LayoutParams p,
				LinearLayout.LayoutParams p2) {

			LinearLayout row = new LinearLayout(GridMainActivity.this);
			row.setPadding(0, 0, 0, tableRowPadding);

			int dayAfterStartTimelineDay = 0, tbIndex = 0;

			// One marker per day; a reservation found on a day becomes a single wide marker and
			// the loop skips the days it covers. E.g. a 3-day stay found at day 5 is sized 3 *
			// (cell + padding) and the next marker is day 8.
			while (dayAfterStartTimelineDay < reservationsForLimiter) {
				Calendar calendar = setCalendar(dayAfterStartTimelineDay);
				TextView marker = createAndSetDefaultButtonSettings(
						newCellWidth, newCellHeight, fontSize, p);
				Reservation res = getReservationInDayAndRoom(calendar,
						r.getId());

				if (res != null) {
					marker = setBackgroundAndTextColorFromStatus(marker, ReservationStatus.getStatus(res.getStatusId()));
					marker.setHorizontallyScrolling(true);
					marker = setMarkerDataFromReservation(marker, res);
					// Day count from this day to the reservation's end, limited by the window end
					// passed in.
					int reservationNoDays = res.getNumberOfDays(calendar, timelineEndDay);
					marker.setLayoutParams(new LinearLayout.LayoutParams(
							getReservationWidth(reservationNoDays,
									(newCellWidth + tableRowPadding)),
							newCellHeight));
					row.addView(marker, tbIndex);
					dayAfterStartTimelineDay += (reservationNoDays - 1);

					// A reservation reaching the window end completes the row.
					if (dayAfterStartTimelineDay >= reservationsForLimiter) {
						return row;
					}
				} else {
					marker = setMarkerWithoutRealReservation(marker, calendar,
							dayAfterStartTimelineDay, r);
					row.addView(marker, tbIndex);
				}

				dayAfterStartTimelineDay++;
				tbIndex++;
			}
			return row;
		}

		private int getReservationWidth(int noDays, int cellWidth) {
			return cellWidth * noDays;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(List<LinearLayout> result) {

			if (progressDialog != null) {
				progressDialog.setProgress(progressDialog.getMax());
				progressDialog
						.setMessage(getString(R.string.loading_finalization));
			} else {
				showReloadingProgressDialog(getString(R.string.loading),
						getString(R.string.loading_finalization));
			}

			// With all rooms, rows are added in order; with a subset, each row goes to its room's
			// index, which works because the ids were sorted ascending.
			if (roomsIds == null && Room.roomsList.size() > 0) {
				int i = 0;
				for (LinearLayout r : result) {
					reservationsTable.addView(r, i);
					i++;
				}
			} else {
				int i = 0;
				for (LinearLayout r : result) {
					reservationsTable.addView(r,
							Room.getIndexOfRoom(roomsIds[i++]));
				}
			}

			// A saved scroll is restored once; without one, the default window scrolls to today
			// and any other window to its start.
			if (gridPositionX > 0 || gridPositionY > 0) {
				hsvGrid.post(new Runnable() {

					@Override
					public void run() {
						int x = (gridPositionX > 0) ? gridPositionX : hsvGrid.getScrollX();
						int y = (gridPositionY > 0) ? gridPositionY : hsvGrid.getScrollY();
						hsvGrid.scrollTo(x, y);
						gridPositionY = gridPositionX = -1;
					}
				});
			} else {
				if (monthOffset == 0 && daysOffset == DEFAULT_DAY_OFFSET) {
					changeViewPosition(todayPositionOnTimeline - 1, 0);
				} else {
					changeViewPosition(0, 0);
				}
			}

			if (progressDialog != null)
				progressDialog.dismiss();
			isRestarting = false;
			cancel(false);
			viewLoader = null;
			resListCopy.clear();
			resListCopy = null;
			System.gc();

		}

		@SuppressLint("NewApi")
		private TextView setBackgroundAndTextColorFromStatus(
				TextView marker, ReservationStatus status) {

			if (status.textColorBlack)
				marker.setTextColor(getResources().getColor(R.color.black));
			else
				marker.setTextColor(getResources().getColor(R.color.white));
			GradientDrawable backgroundDrawable = new GradientDrawable();
			backgroundDrawable.setColor(status.getColor());
			backgroundDrawable.setCornerRadius(getResources().getDimension(
					R.dimen.timeline_marker_radius));
			backgroundDrawable.setStroke(1, status.getBorderColor());
			if (android.os.Build.VERSION.SDK_INT >= 16)
				marker.setBackground(backgroundDrawable);
			else
				marker.setBackgroundDrawable(backgroundDrawable);
			return marker;
		}

		private TextView createAndSetDefaultButtonSettings(int newCellWidth,
				int newCellHeight, int fontSize, LinearLayout.LayoutParams p) {
			TextView button = new Button(GridMainActivity.this);
			button.setWidth(newCellWidth);
			button.setHeight(newCellHeight);
			button.setPadding(0, 0, 0, 0);
			button.setMinHeight(newCellHeight);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			button.setIncludeFontPadding(false);
			button.setOnClickListener(GridMainActivity.this);
			button.setOnLongClickListener(GridMainActivity.this);
			button.setLayoutParams(p);
			return button;
		}

		private TextView setMarkerBackgroundAndTag(TextView button, int backgroundRes, int dayFromToday, Room r) {
			button.setBackgroundResource(backgroundRes);
			return setTimelineMarkerTag(button,
					dayFromToday, r);
		}

		private TextView setMarkerWithoutRealReservation(final TextView button,
				final Calendar calendar, final int dayAfterStartTimelineDay, final Room r) {
			TextView retVal = null;
			// Past days are grey; on other days the background depends on the weekday and the
			// align setting, and every empty cell is tagged with its room and date.
			if (CalendarHelper.isPast(today, calendar)) {
				retVal = setMarkerBackgroundAndTag(button, R.color.grey, GridMainActivity.this.daysOffset + dayAfterStartTimelineDay, r);
			} else {
				if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
					retVal = setMarkerBackgroundAndTag(button, (reservationAlignToDay) ? R.color.pink
							: R.drawable.sunday_bmp, GridMainActivity.this.daysOffset + dayAfterStartTimelineDay, r);
				else if (!reservationAlignToDay && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
					retVal = setMarkerBackgroundAndTag(button,
							(reservationAlignToDay) ? R.color.white : R.drawable.saturday_bmp,
							GridMainActivity.this.daysOffset + dayAfterStartTimelineDay, r);
				else
					retVal = setMarkerBackgroundAndTag(button, R.color.white, GridMainActivity.this.daysOffset + dayAfterStartTimelineDay, r);
			}
			return retVal;
		}

		private TextView setTimelineMarkerTag(TextView marker,
				int offset, Room r) {
			Calendar start = CalendarHelper.getCalendar();
			start.add(Calendar.DATE, offset);
			marker.setTag(new GridMainActivity.MyCellTag(r.getId(), start));
			return marker;
		}

		private TextView setMarkerDataFromReservation(TextView marker,
				Reservation r) {
			marker.setText(r.getClientName(true));
			marker.setTag(r);
			return marker;
		}

		private Calendar setCalendar(int dayAfterStartTimelineDay) {
			Calendar calendar = CalendarHelper.getCalendar();
			// Adding to DAY_OF_WEEK moves the date by whole days, the same as adding to DATE.
			calendar.add(Calendar.DAY_OF_WEEK, daysOffset
					+ dayAfterStartTimelineDay);
			return calendar;
		}

		private Reservation getReservationInDayAndRoom(Calendar cal, int roomId) {
			if (resListCopy != null && resListCopy.size() > 0) {

				// Returns right after removing the match, so the loop does not continue over the
				// changed list; a removed reservation cannot be matched again on a later day.
				for (Reservation r : resListCopy) {
					if (r.getRoomId() == roomId && r.persistInTime(cal)) {
						resListCopy.remove(r);
						return r;
					}
				}
			}
			return null;

		}
	}

	private class MyGestureDetector extends
			android.view.GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Returning true makes the grid's touch listener report a fling as consumed.
			return true;
		}
	}

	protected void startUserGuideActivity() {
		startActivity(new Intent(this, UserGuideActivity.class));
	}
}
