/*
 * Posts a notification titled with the app name and showing the reminder text; tapping it opens
 * Main and dismisses the notification.
 */
package com.bravedex.instasaver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// The reminder that Main's alarm fires 24 hours after the first launch
public class InternalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// FLAG_UPDATE_CURRENT reuses the pending intent for request code 0 and refreshes it, so
		// repeated reminders do not pile up separate intents.
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, Main.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.reminder))
				.setContentIntent(open)
				.setAutoCancel(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, n);
	}
}
