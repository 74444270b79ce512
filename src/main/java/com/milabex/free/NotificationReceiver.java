package com.milabex.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.milabex.CalendarHelper;
import com.milabex.DataBase;
import com.milabex.Preferences;
import com.milabex.Reservation;
import com.milabex.Room;

import java.util.Calendar;
import java.util.List;

/**
 * Posts a notification for each reservation whose start, its start date at the hotel-day start
 * time, falls within the set number of hours from now.
 */
public class NotificationReceiver extends BroadcastReceiver {

	public static final String ACTION_CHECK_RESERVATIONS = "com.milabex.free.CHECK_RESERVATIONS";
	private static final String CHANNEL_ID = "com.milabex.free.RESERVATIONS";
	private static LocalBroadcastManager registeredWith = null;

	/**
	 * Registers the receiver once with the manager, then asks it for a check.
	 */
	public static void registerReceiver(LocalBroadcastManager manager) {
		if (registeredWith != manager) {
			manager.registerReceiver(new NotificationReceiver(),
					new IntentFilter(ACTION_CHECK_RESERVATIONS));
			registeredWith = manager;
		}
		manager.sendBroadcast(new Intent(ACTION_CHECK_RESERVATIONS));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Preferences prefs = Preferences.init(PreferenceManager.getDefaultSharedPreferences(context));
		if (!prefs.isNotificationsEnable())
			return;
		long now = System.currentTimeMillis();
		long windowEnd = now + prefs.getNotificationsTimeBeforeReservationBegins() * 3600000L;
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.notifications_title),
					NotificationManager.IMPORTANCE_DEFAULT));

		DataBase db = new DataBase(context);
		db.open();
		List<Reservation> reservations = db.getReservationsStartInDay(CalendarHelper
				.getStringFromCalendar(CalendarHelper.getCalendar()));
		for (Reservation r : reservations) {
			Calendar start = (Calendar) r.getStartDate().clone();
			start.set(Calendar.HOUR_OF_DAY, prefs.getHotelDayStartHour());
			start.set(Calendar.MINUTE, prefs.getHotelDayStartMinute());
			if (start.getTimeInMillis() < now || start.getTimeInMillis() > windowEnd)
				continue;
			Room room = db.getRoom(r.getRoomId());
			String text = context.getString(R.string.notifications_text, r.getClientName(false),
					room == null ? "" : room.getName(), CalendarHelper.getStringFromCalendar(start) + " "
							+ CalendarHelper.timeWithZeros(prefs.getHotelDayStartHour()) + ":"
							+ CalendarHelper.timeWithZeros(prefs.getHotelDayStartMinute()));
			Notification.Builder builder = (Build.VERSION.SDK_INT >= 26)
					? new Notification.Builder(context, CHANNEL_ID)
					: new Notification.Builder(context);
			builder.setSmallIcon(R.drawable.notification_ico)
					.setTicker(context.getString(R.string.notifications_ticker))
					.setContentTitle(context.getString(R.string.notifications_title))
					.setContentText(text)
					.setAutoCancel(true);
			manager.notify(r.getReservationId(), builder.build());
		}
		db.close();
	}
}
