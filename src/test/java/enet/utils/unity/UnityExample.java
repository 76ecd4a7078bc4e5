/*
 * Runs a short game session against LocalNotification. It marks the app as in the background,
 * schedules ids 1 and 2, cancels id 1, fires whatever alarms remain and prints each active
 * notification. Given the cancel, only the "Daily bonus" notification is expected in the output.
 */
package enet.utils.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Plays a Unity game's part against the plug-in, with Robolectric as Android. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		// This method is private and static, so it is invoked by reflection. The value 0 marks the
		// app as in the background, so fired alarms post notifications.
		Method setAppActivity = LocalNotification.class.getDeclaredMethod("setAppActivity", int.class);
		setAppActivity.setAccessible(true);
		setAppActivity.invoke(null, 0);
		// The arguments are title, text, drawable name, sound, vibrate, delay in ms, id and the
		// class name of the activity to open.
		LocalNotification.startNotify("Energy full", "Come back and play!", "notify_icon", 1, 0, 60000, 1, "android.app.Activity");
		LocalNotification.startNotify("Daily bonus", "Your bonus is waiting.", "notify_icon", 0, 1, 120000, 2, "android.app.Activity");
		LocalNotification.cancelNotify(1);

		// The alarms are fired at once whatever their trigger times, and idling the looper lets
		// each delivery post its notification.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		for (StatusBarNotification shown : ((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
			Notification notification = shown.getNotification();
			System.out.println("notification " + shown.getId() + ": " + notification.extras.getString(Notification.EXTRA_TITLE)
					+ " - " + notification.extras.getString(Notification.EXTRA_TEXT));
		}
	}
}
