/*
 * Exercises LocalNotification under Robolectric by checking the alarms it schedules and the
 * notifications it posts once those alarms fire. Before each test, setUp puts a Robolectric
 * activity in UnityPlayer.currentActivity, clears every alarm, and marks the app as in the
 * background. Scheduling tests read the shadow AlarmManager directly. Display tests first fire
 * every alarm through its PendingIntent and run the main looper, then read the shadow
 * NotificationManager.
 */
package enet.utils.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	/**
	 * This is the class name of the activity Robolectric builds, so a notification's content
	 * intent can resolve to it.
	 */
	private static final String ACTIVITY = "android.app.Activity";
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// setup() drives the activity through create, start and resume, so it can serve as a
		// working Context.
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
		// Starts each test with no alarms, so the size assertions only count alarms that test
		// scheduled.
		LocalNotification.cancelAllNotify();
		// A value of 0 marks the app as in the background, the state in which a fired alarm is
		// expected to post a notification.
		setAppActivity(0);
	}

	private static void setAppActivity(int active) throws Exception {
		// setAppActivity is private and static, so it is reached by reflection and invoked with a
		// null receiver.
		Method method = LocalNotification.class.getDeclaredMethod("setAppActivity", int.class);
		method.setAccessible(true);
		method.invoke(null, active);
	}

	private static void schedule(int id, String title, int sound, int vibrate, String activity) {
		// The text is the title plus " text", for example "Old" gives "Old text". The delay is
		// 60000 ms, and 1 turns sound or vibration on.
		LocalNotification.startNotify(title, title + " text", "notify_icon", sound, vibrate, 60000, id, activity);
	}

	private void fireAll() throws Exception {
		// Sending each PendingIntent delivers its saved intent as if the trigger time had come.
		// Idling the main looper runs the receiver, so the notification is posted before any
		// assertion.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
			alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int scheduledId(int index) {
		// Reads the "id" extra from the alarm's saved intent, falling back to 0 when it is absent.
		return shadowOf(alarms.getScheduledAlarms().get(index).operation).getSavedIntent().getIntExtra("id", 0);
	}

	@Test
	public void startNotifySchedulesOneAlarmPerId() {
		long now = System.currentTimeMillis();
		schedule(7, "Old", 0, 0, ACTIVITY);
		schedule(7, "New", 1, 1, ACTIVITY);
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
		// The trigger time is expected at now + 60000 with a 1000 ms tolerance. For example, now =
		// 5000 requires a trigger between 64001 and 65999.
		assertTrue(Math.abs(scheduled.get(0).getTriggerAtMs() - now - 60000) < 1000);
		Intent intent = shadowOf(scheduled.get(0).operation).getSavedIntent();
		// The alarm is addressed to LocalNotification itself as the receiving component.
		assertEquals(LocalNotification.class.getName(), intent.getComponent().getClassName());
		assertEquals("New", intent.getStringExtra("title"));
		assertTrue(intent.getBooleanExtra("sound", false) && intent.getBooleanExtra("vibrate", false));
		assertEquals(7, scheduledId(0));
	}

	@Test
	public void firedAlarmShowsNotificationInBackground() throws Exception {
		schedule(1, "Loud", 1, 0, ACTIVITY);
		schedule(2, "Shaking", 0, 1, ACTIVITY);
		fireAll();
		Notification loud = notifications.getNotification(1);
		assertEquals("Loud", loud.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Loud text", loud.extras.getString(Notification.EXTRA_TEXT));
		int icon = UnityPlayer.currentActivity.getResources().getIdentifier("notify_icon", "drawable", "enet.utils.unity");
		// A non-zero id proves the drawable exists, so the icon check below cannot pass as 0 == 0.
		assertNotEquals(0, icon);
		assertEquals(icon, loud.getSmallIcon().getResId());
		assertEquals(Icon.TYPE_BITMAP, loud.getLargeIcon().getType());
		assertTrue((loud.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(ACTIVITY, shadowOf(loud.contentIntent).getSavedIntent().getComponent().getClassName());
		// With sound 1 and vibrate 0, id 1 gets the default notification ringtone and no
		// vibration. Id 2 is the reverse, with a 1000 ms on, 1000 ms off pattern.
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), loud.sound);
		assertNull(loud.vibrate);
		Notification shaking = notifications.getNotification(2);
		assertNull(shaking.sound);
		assertArrayEquals(new long[] {1000, 1000}, shaking.vibrate);
	}

	@Test
	public void firedAlarmShowsNothingInFront() throws Exception {
		// A value of 1 marks the app as in front, and then a fired alarm should post nothing.
		setAppActivity(1);
		schedule(3, "Front", 0, 0, ACTIVITY);
		fireAll();
		assertEquals(0, notifications.size());
	}

	@Test
	public void cancelNotifyRemovesOnlyThatAlarm() {
		schedule(4, "A", 0, 0, ACTIVITY);
		schedule(5, "B", 0, 0, ACTIVITY);
		// Cancelling id 99, which was never scheduled, must leave both alarms in place.
		LocalNotification.cancelNotify(99);
		assertEquals(2, alarms.getScheduledAlarms().size());
		LocalNotification.cancelNotify(4);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(5, scheduledId(0));
	}

	@Test
	public void cancelAllNotifyRemovesEveryAlarm() {
		schedule(4, "A", 0, 0, ACTIVITY);
		schedule(5, "B", 0, 0, ACTIVITY);
		LocalNotification.cancelAllNotify();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void unknownActivityStillShowsNotification() throws Exception {
		schedule(6, "Lost", 0, 0, "no.such.Activity");
		fireAll();
		// The notification is still posted for an activity name that does not resolve, but its
		// content intent then has no component.
		assertNull(shadowOf(notifications.getNotification(6).contentIntent).getSavedIntent().getComponent());
	}
}
