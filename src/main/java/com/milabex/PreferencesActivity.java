/*
 * Runs a settings screen where the user adjusts font-size and cell-size offsets, calendar position
 * and reservation alignment, with a live preview on a text view and a sample button, then reports
 * what changed through the activity result. onCreate loads the offsets and their baselines, then
 * findViews and setListeners wire the controls, in that order. onWindowFocusChanged measures the
 * base sizes once the layout exists. The plus/minus clicks and the seek bar listener change the
 * shared extra* fields and resize the preview. acceptSettings saves everything through Preferences
 * and compares against the baselines to pick a result code.
 */
package com.milabex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class PreferencesActivity extends Activity {

	/**
	 * Result codes passed to setResult; 7, 8 and 9 are the font, cell and font-plus-cell cases in
	 * which the calendar position also moved.
	 */
	public static final int CALENDAR_POSITION_CHANGED = 6;
	public static final int CELL_WIDTH_AND_HEIGHT_CHANGED = 4;
	public static final int FONT_AND_CELL_SIZE_CHANGED = 5;
	public static final int FONT_SIZE_CHANGED = 3;
	public static final int RESERVATION_ALIGN_CHANGED = 10;

	public static final int CELL_SIZE_AND_CALENDAR_POSITION_CHANGED = 8;
	public static final int FONT_AND_CELL_SIZE_AND_CALENDAR_POSITION_CHANGED = 9;
	public static final int FONT_SIZE_AND_CALENDAR_POSITION_CHANGED = 7;

	/**
	 * Cell offsets run from -20 to 32 pixels, so each seek bar has 52 steps and position p means
	 * offset p - 20.
	 */
	public static final int MAX_CELL_EXTRA_SIZE = 32;

	/**
	 * Font offsets move in steps of 2, so starting from 0 they stay within -14 to 20.
	 */
	public static final int MAX_FONT_EXTRA_SIZE = 20;
	public static final int MIN_CELL_EXTRA_SIZE = -20;

	public static final int MIN_FONT_EXTRA_SIZE = -14;
	private CheckBox calendarOnBottom;
	private boolean calendarPositionBefore;
	private SeekBar cellHeightSB;
	private Button cellWidthAndHeightSize;
	private SeekBar cellWidthSB;
	/**
	 * Zero means the base size has not been measured yet; onWindowFocusChanged uses this as its
	 * run-once guard.
	 */
	private int defaultCellWidthAndHeight = 0;
	private int defaultFontSize;
	private int extraCellHeight;
	private int extraCellHeightBefore;

	private int extraCellWidth;
	private int extraCellWidthBefore;
	private int extraFontSize;

	private int extraFontSizeBefore;
	private TextView fontSizeTV;
	private ImageView minusFontSize;
	private ImageView plusFontSize;
	protected Preferences preferences;
	protected SharedPreferences prefs;
	private CheckBox reservationAlignToDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		preferences = Preferences.getInstance();
		// On recreation the baselines come from the bundle too, so acceptSettings still compares
		// against the values from when the screen first opened.
		if (savedInstanceState != null) {
			extraCellHeight = savedInstanceState
					.getInt(Preferences.EXTRA_CELL_HEIGHT_KEY);
			extraCellWidth = savedInstanceState
					.getInt(Preferences.EXTRA_CELL_WIDTH_KEY);
			extraFontSize = savedInstanceState
					.getInt(Preferences.EXTRA_FONT_SIZE_KEY);
			extraFontSizeBefore = savedInstanceState.getInt("pl.kajware.EXTRA_FONT_SIZE_BEFORE_KEY");
			extraCellWidthBefore = savedInstanceState.getInt("pl.kajware.EXTRA_CELL_WIDTH_BEFORE_KEY");
			extraCellHeightBefore = savedInstanceState.getInt("pl.kajware.EXTRA_CELL_HEIGHT_BEFORE_KEY");
			calendarPositionBefore = savedInstanceState.getBoolean("pl.kajware.CALENDAR_ON_BOTTOM_BEFORE");
		} else {
			extraFontSize = prefs
					.getInt(Preferences.EXTRA_FONT_SIZE_KEY, 0);
			// The *Before baselines are taken on a fresh start and kept in the bundle across
			// recreation.
			extraFontSizeBefore = extraFontSize;
			extraCellWidth = prefs.getInt(Preferences.EXTRA_CELL_WIDTH_KEY,
					0);
			extraCellWidthBefore = extraCellWidth;
			extraCellHeight = prefs.getInt(Preferences.EXTRA_CELL_HEIGHT_KEY,
					0);
			extraCellHeightBefore = extraCellHeight;
			calendarPositionBefore = prefs.getBoolean(
					Preferences.CALENDAR_ON_BOTTOM, false);
		}
		findViews();
		setListeners();
	}

	protected void setListeners() {
		plusFontSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (extraFontSize < MAX_FONT_EXTRA_SIZE) {
					extraFontSize += 2;
					// The size is set in pixels as base plus offset; for example, a 30px base with
					// offset 4 gives 34px.
					fontSizeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFontSize + extraFontSize);
				}
			}
		});
		minusFontSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (extraFontSize > MIN_FONT_EXTRA_SIZE) {
					extraFontSize -= 2;
					fontSizeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFontSize + extraFontSize);
				}
			}
		});
		// One listener class serves both bars, and the flag chooses which offset it writes.
		cellWidthSB.setOnSeekBarChangeListener(new SeekBarListener(true));
		cellHeightSB.setOnSeekBarChangeListener(new SeekBarListener(false));
	}

	protected void findViews() {
		fontSizeTV = (TextView) findViewById(R.id.font_size_tv);
		plusFontSize = (ImageView) findViewById(R.id.plus_font_size);
		minusFontSize = (ImageView) findViewById(R.id.minus_font_size);
		cellWidthAndHeightSize = (Button) findViewById(R.id.cell_size_btn);
		calendarOnBottom = (CheckBox) findViewById(R.id.calendar_on_bottom);
		calendarOnBottom.setChecked(prefs.getBoolean(
				Preferences.CALENDAR_ON_BOTTOM, false));
		reservationAlignToDay = (CheckBox) findViewById(R.id.reservation_align_to_day);
		reservationAlignToDay.setChecked(prefs.getBoolean(
				Preferences.RESERVATION_ALIGNED_TO_DAY, false));
		cellWidthSB = (SeekBar) findViewById(R.id.cell_width_sb);
		// The maximum is 32 + 20 = 52, covering the full offset range.
		cellWidthSB.setMax(MAX_CELL_EXTRA_SIZE + Math.abs(MIN_CELL_EXTRA_SIZE));
		cellHeightSB = (SeekBar) findViewById(R.id.cell_height_sb);
		cellHeightSB.setMax(MAX_CELL_EXTRA_SIZE + Math.abs(MIN_CELL_EXTRA_SIZE));

		// This runs before setListeners attaches the seek bar listeners, so setting the initial
		// progress does not trigger onProgressChanged.
		setSeekBarsProgress();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The current offsets reuse the preference keys as bundle keys.
		outState.putInt(Preferences.EXTRA_CELL_WIDTH_KEY, extraCellWidth);
		outState.putInt(Preferences.EXTRA_CELL_HEIGHT_KEY, extraCellHeight);
		outState.putInt(Preferences.EXTRA_FONT_SIZE_KEY, extraFontSize);
		outState.putInt("pl.kajware.EXTRA_FONT_SIZE_BEFORE_KEY", extraFontSizeBefore);
		outState.putInt("pl.kajware.EXTRA_CELL_WIDTH_BEFORE_KEY", extraCellWidthBefore);
		outState.putInt("pl.kajware.EXTRA_CELL_HEIGHT_BEFORE_KEY", extraCellHeightBefore);
		outState.putBoolean("pl.kajware.CALENDAR_ON_BOTTOM_BEFORE", calendarPositionBefore);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The bases are measured once, at the first focus after layout, when the button's
		// getWidth() is its real measured size; later focus changes leave the preview as it is.
		if (defaultCellWidthAndHeight != 0)
			return;
		defaultFontSize = (int) fontSizeTV.getTextSize();
		// Clearing the minimums lets the layout params below shrink the button under its default
		// minimum size.
		cellWidthAndHeightSize.setMinimumHeight(0);
		cellWidthAndHeightSize.setMinimumWidth(0);
		// The measured width serves as a square base for both dimensions.
		defaultCellWidthAndHeight = cellWidthAndHeightSize.getWidth();
		setNewButtonWidthAndHeight();
		fontSizeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeTV.getTextSize() + extraFontSize);
	}

	/**
	 * Each side is base plus offset; for example, a 100px base with width offset -20 and height
	 * offset 32 gives 80 by 132.
	 */
	private void setNewButtonWidthAndHeight() {
		ViewGroup.LayoutParams params = cellWidthAndHeightSize.getLayoutParams();
		params.height = defaultCellWidthAndHeight + extraCellHeight;
		params.width = defaultCellWidthAndHeight + extraCellWidth;
		cellWidthAndHeightSize.setLayoutParams(params);
	}

	public void acceptSettings(View v) {
		// Read before savePreferencesFromFields overwrites it, because alignment has no baseline
		// field.
		boolean reservationAlignBefore = preferences
				.isReservationsAlignedToDays();

		savePreferencesFromFields();
		// An alignment change takes priority and returns only RESERVATION_ALIGN_CHANGED, even if
		// sizes or position changed too.
		if (reservationAlignBefore != reservationAlignToDay.isChecked()) {
			setResult(RESERVATION_ALIGN_CHANGED);
			finish();
		} else if (extraFontSize == extraFontSizeBefore
				&& extraCellWidth == extraCellWidthBefore
				&& extraCellHeight == extraCellHeightBefore
				&& calendarPositionBefore == calendarOnBottom.isChecked()) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (extraFontSize != extraFontSizeBefore
				&& (extraCellWidth != extraCellWidthBefore || extraCellHeight != extraCellHeightBefore)) {
			if (calendarPositionBefore == calendarOnBottom.isChecked()) {
				setResult(FONT_AND_CELL_SIZE_CHANGED);
			} else {
				setResult(FONT_AND_CELL_SIZE_AND_CALENDAR_POSITION_CHANGED);
			}
			finish();
		} else {
			// At least one value differs here, so exactly one branch below sets a code: font
			// first, then cell size, then position alone.
			if (extraFontSize != extraFontSizeBefore) {
				if (calendarPositionBefore == calendarOnBottom.isChecked()) {
					setResult(FONT_SIZE_CHANGED);
				} else {
					setResult(FONT_SIZE_AND_CALENDAR_POSITION_CHANGED);
				}
			} else if ((extraCellWidth != extraCellWidthBefore || extraCellHeight != extraCellHeightBefore)) {
				if (calendarPositionBefore == calendarOnBottom.isChecked()) {
					setResult(CELL_WIDTH_AND_HEIGHT_CHANGED);
				} else {
					setResult(CELL_SIZE_AND_CALENDAR_POSITION_CHANGED);
				}
			} else if (calendarPositionBefore != calendarOnBottom.isChecked()) {
				setResult(CALENDAR_POSITION_CHANGED);
			}
			finish();
		}
	}

	/**
	 * Leaves without saving, so the stored preferences keep their earlier values.
	 */
	public void back(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Only the three size offsets are reset; the two checkboxes keep their state.
	 */
	public void restoreDefault(View v) {
		extraFontSize = 0;
		extraCellWidth = 0;
		extraCellHeight = 0;
		// Only the screen is reset; accept saves the zeroed sizes and reports what changed.
		setNewButtonWidthAndHeight();
		// The listeners are attached by now, so a progress change maps back through
		// onProgressChanged to the same zero offsets.
		setSeekBarsProgress();
		fontSizeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFontSize);
	}

	protected void setSeekBarsProgress() {
		// The offset shifts to a position by adding 20: -20 gives 0, 0 gives 20 and 32 gives 52.
		cellHeightSB.setProgress(extraCellHeight
				+ Math.abs(MIN_CELL_EXTRA_SIZE));
		cellWidthSB
				.setProgress(extraCellWidth + Math.abs(MIN_CELL_EXTRA_SIZE));
	}

	/**
	 * Copies the screen's values into the shared Preferences instance, then persists them through
	 * an editor on the default shared preferences.
	 */
	protected void savePreferencesFromFields() {
		preferences.setExtraCellHeight(extraCellHeight);
		preferences.setExtraCellWidth(extraCellWidth);
		preferences.setExtraFontSize(extraFontSize);
		preferences.setCalendarOnBottom(calendarOnBottom.isChecked());
		preferences.setReservationsAlignedToDays(reservationAlignToDay
				.isChecked());
		preferences.saveGridPreferences(prefs.edit());
	}

	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

		boolean isWidthSb = false;
		/**
		 * Holds the mapped offset, not the raw bar position.
		 */
		int progress = 0;

		public SeekBarListener(boolean isWidthSb) {
			this.isWidthSb = isWidthSb;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (isWidthSb) {
				// Reapplies the last offset computed in onProgressChanged when the drag ends.
				extraCellWidth = (progress);
			} else {
				extraCellHeight = (progress);
			}
			setNewButtonWidthAndHeight();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// seek bar position 0 corresponds to MIN_CELL_EXTRA_SIZE
			this.progress = progress + MIN_CELL_EXTRA_SIZE;
			// The preview updates on every step; for example, position 30 gives offset 10.
			if (isWidthSb) {
				extraCellWidth = this.progress;
			} else {
				extraCellHeight = this.progress;
			}
			setNewButtonWidthAndHeight();
		}
	}

}
