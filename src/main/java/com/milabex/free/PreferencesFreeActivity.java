/*
 * Settings screen that adds three things to the base preferences screen: a hotel-day start time, a
 * notification on/off control and a seek bar for hours before a reservation begins. findViews
 * loads the stored values into the views and builds the switcher. setListeners uses
 * notificationTimeSb, so it depends on findViews having run first. hourStart and minuteStart hold
 * the picked time in memory until acceptSettings copies them with the other values into
 * preferences and saves. restoreDefault resets both the stored values and the views.
 */
package com.milabex.free;

import android.app.Dialog;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.milabex.CalendarHelper;
import com.milabex.PreferencesActivity;

public class PreferencesFreeActivity extends PreferencesActivity {
	
	TextView hotelDayStart;
	/**
	 * Starts at 12:00 until findViews reads the stored time, then changes only through the picker
	 * dialog or restoreDefault.
	 */
	int hourStart = 12;
	int minuteStart = 0;
	
	/**
	 * Assigned in setSwitcher; acceptSettings and restoreDefault read its state instead of the raw
	 * Switch or CheckBox.
	 */
	SwitcherInterface notificationSwitcher;
	SeekBar notificationTimeSb;
	TextView seekBarResult;
	Button done;
	
	@Override
	protected void findViews() {
	    	super.findViews();
	    	
	    	//hotelDayStart
	    	hotelDayStart = (TextView) findViewById(R.id.hotel_day_et);
	    	hourStart = preferences.getHotelDayStartHour();
	    	minuteStart = preferences.getHotelDayStartMinute();
	    	hotelDayStart.setText(CalendarHelper.timeWithZeros(hourStart)+":"+CalendarHelper.timeWithZeros(minuteStart));
	    	hotelDayStart.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openTimePickerDialog();
					
				}
			});
	    	
	    	//notification settings
	    	LinearLayout notificationsTimeContainer = (LinearLayout) findViewById(R.id.notifications_time_linear_layout); 
	    	// Hidden when notifications are off; the same container is handed to the switcher
	    	// strategy below.
	    	notificationsTimeContainer.setVisibility(preferences.isNotificationsEnable()?View.VISIBLE:View.GONE);
	    	seekBarResult = (TextView) findViewById(R.id.seek_bar_result);
	    	notificationTimeSb = (SeekBar) findViewById(R.id.notifications_time_sb);
	    	notificationTimeSb.setProgress(preferences.getNotificationsTimeBeforeReservationBegins());
	    	// The label is the raw progress with an "h" suffix, so a progress of 3 shows "3h".
	    	seekBarResult.setText(notificationTimeSb.getProgress()+"h");
	 
	    	// The switcher must exist before the next line calls setResult on it, or that call
	    	// fails with a NullPointerException.
	    	setSwitcher(notificationsTimeContainer,findViewById(R.id.notifications_switch));
	    	notificationSwitcher.setResult(preferences.isNotificationsEnable());

	}

	@Override
	protected void setListeners() {
		super.setListeners();
	    	notificationTimeSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				private int progress = 0;
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					seekBarResult.setText(progress+"h");
				
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progr, boolean fromUser) {
					// Cached so that onStopTrackingTouch can repeat the last value without reading
					// the seek bar.
					this.progress=progr;
					seekBarResult.setText(progress+"h");
				
					
				}
			});
	}


	protected void setSwitcher(LinearLayout notificationsTimeContainer, View notificationSwitchView){
	// On API 14 or higher the view must be a Switch, below that a CheckBox; any other view type
	// fails the cast.
	notificationSwitcher = (Build.VERSION.SDK_INT >= 14)?
    		new SwitcherStrategy((Switch)notificationSwitchView, notificationsTimeContainer):
    		new CheckBoxStrategy((CheckBox)notificationSwitchView, notificationsTimeContainer);
	}
	
	private void openTimePickerDialog() {
		
		
		final Dialog dialog = new Dialog(PreferencesFreeActivity.this);
		dialog.setContentView(R.layout.time_picker_dialog);
		dialog.setTitle(getString(R.string.hotel_day_time));
		
		Button accept = (Button) dialog.findViewById(R.id.time_picker_accept_btn);
		
		final TimePicker time = (TimePicker) dialog.findViewById(R.id.time_picker);
		
		// Only the display follows the device's 12 or 24 hour setting; getCurrentHour still
		// returns 0 to 23.
		boolean is24h = DateFormat.is24HourFormat(getApplicationContext());
		time.setIs24HourView(is24h);
		// The picker opens at the last accepted time, or at the stored one.
		time.setCurrentHour(hourStart);
		time.setCurrentMinute(minuteStart);
		
		accept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only this button writes the time back, so closing the dialog any other way keeps
				// the earlier values.
				hourStart =time.getCurrentHour();
				minuteStart = time.getCurrentMinute();
				Log.d("PreConf", "czas: "+hourStart+":"+minuteStart);
				hotelDayStart.setText(CalendarHelper.timeWithZeros(hourStart)+":"+CalendarHelper.timeWithZeros(minuteStart));
				dialog.dismiss();
				
			}
		});
		
		dialog.show();
		
	
		
	}

	    protected void startReceiveNotifications(){
		NotificationReceiver.registerReceiver(LocalBroadcastManager.getInstance(this));
	    }
	
	@Override
	public void acceptSettings(View v) {
		// Values come from the on-screen controls, so unsaved edits are kept; all four are set
		// before the single save.
		preferences.setNotificationsEnable(notificationSwitcher.getResult());
		preferences.setNotificationsTimeBeforeReservationBegins(notificationTimeSb.getProgress());
		preferences.setHotelDayStartHour(hourStart);
		preferences.setHotelDayStartMinute(minuteStart);
		preferences.saveNotificationsPreferences(PreferenceManager.getDefaultSharedPreferences(this).edit());
		// The receiver is registered only after the save, and only when notifications are on.
		if (preferences.isNotificationsEnable())
		    startReceiveNotifications();
		super.acceptSettings(v);
	}

    @Override
    public void restoreDefault(View v) {	
	super.restoreDefault(v);
	
	preferences.setHotelDayStartHour(12);
	preferences.setHotelDayStartMinute(0);
	// The screen shows the defaults too, so a following accept keeps them.
	hourStart = 12;
	minuteStart = 0;
	hotelDayStart.setText("12:00");
	// Matches the default of 1 stored below; if the progress changes, the seek bar listener
	// updates the label.
	notificationTimeSb.setProgress(1);
	
	preferences.setNotificationsEnable(false);
	notificationSwitcher.setResult(false);
    	preferences.setNotificationsTimeBeforeReservationBegins(1);
	// Defaults are saved at once, without waiting for acceptSettings.
	preferences.saveNotificationsPreferences(prefs.edit());
    }
	
	
	
}
