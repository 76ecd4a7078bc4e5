/*
 * Schedules local notifications for a Unity app through AlarmManager and posts them when the alarm
 * fires while curActivity is null. startNotify packs the notification fields into broadcast extras
 * and keeps each PendingIntent in a static map keyed by id. onReceive reads the extras back and
 * builds the notification. cancelNotify and cancelAllNotify cancel alarms found in that map, so
 * they only reach alarms recorded by startNotify in the same process. setAppActivity sets
 * curActivity, which decides whether onReceive posts anything.
 */
package enet.utils.unity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LocalNotification extends BroadcastReceiver{

	/**
	 * While non-null, onReceive skips posting; only setAppActivity assigns it.
	 */
	private static Activity curActivity;
	/**
	 * Maps notification id to its scheduled alarm; scheduling an id again overwrites the entry.
	 */
	private static HashMap<Integer,PendingIntent> hashMap = new HashMap<Integer,PendingIntent>();
	
	/**
	 * A value of 1 records Unity's current activity; any other value, e.g. 0, clears it so fired
	 * alarms get posted.
	 */
	private static void setAppActivity(int active){
		if(active == 1)
			curActivity = UnityPlayer.currentActivity;
		else
			curActivity = null;
	}

	/**
	 * delay is in milliseconds; sound and vibrate count as on only when equal to 1.
	 */
	public static void startNotify(String title,String message,String icon,int sound,int vibrate,long delay,int id,String activityName){
		
		Activity activity = UnityPlayer.currentActivity;
		Log.d("enetalarm", "From start notify - activity is not null? "+(activity==null));
		AlarmManager manager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(activity,LocalNotification.class);

		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("icon", icon);
		intent.putExtra("sound", sound == 1);
		intent.putExtra("vibrate", vibrate == 1);
		intent.putExtra("activity", activityName);
		intent.putExtra("id", id);


		// id is the request code, so with FLAG_UPDATE_CURRENT a repeated id reuses the same
		// PendingIntent with new extras, and set then replaces the earlier alarm.
		PendingIntent pending = PendingIntent.getBroadcast(activity, id, intent,PendingIntent.FLAG_UPDATE_CURRENT);

		// Wall-clock time that wakes the device, e.g. delay 60000 fires about one minute from now.
		manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pending);
		if(hashMap.containsKey(id)){
			Log.d("enetalarm", "hashtable contains id = "+id);
		} else {
			Log.d("enetalarm", "hashtable not contains id = "+id);
		}
		hashMap.put(id, pending);
		
		Log.d("enetalarm", "add alarm task id = "+id);

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		//only check notification when app is offline
		if(curActivity == null){

			Log.d("enetalarm", "get a notification");
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			String title = intent.getStringExtra("title");
			String message = intent.getStringExtra("message");
			String icon = intent.getStringExtra("icon");
			Boolean sound = intent.getBooleanExtra("sound", false);
			Boolean vibrate = intent.getBooleanExtra("vibrate", false);
			String activityName = intent.getStringExtra("activity");
			// id defaults to 0 when absent; notify with a repeated id replaces the notification
			// already shown.
			Integer id = intent.getIntExtra("id", 0);


			Resources res = context.getResources();

			Log.d("enetalarm", "get activity "+activityName);
			Class<?> activityClass = null;
			try {
				// activityName must be a fully qualified class name.
				activityClass = Class.forName(activityName);
			} catch (ClassNotFoundException e) {
				Log.d("enetalarm", "get class activity failed");
			}

			// If the class lookup failed, activityClass is null and the intent has no target component.
			Intent notificationIntent = activityClass == null ? new Intent() : new Intent(context,activityClass);
			// NEW_TASK is needed to start an activity from the receiver's context; CLEAR_TASK
			// clears the existing task first.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			PendingIntent pintent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = 
					new NotificationCompat.Builder(context)
			.setContentTitle(title)
			.setContentText(message)
			.setAutoCancel(true).setWhen(System.currentTimeMillis()).
			setContentIntent(pintent);

			if(sound){
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
			if(vibrate){
				// Pattern starts with a 1000 ms pause, then vibrates for 1000 ms.
				builder.setVibrate(new long[]{1000, 1000});
			}

			// icon is a drawable resource name looked up in the app's package, used for both large
			// and small icons.
			builder.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier(icon, "drawable", context.getPackageName())));
			builder.setSmallIcon(res.getIdentifier(icon, "drawable", context.getPackageName()));
			manager.notify(id,builder.build());
		}
		
		else
			Log.d("enetalarm", "Only check notification when app is offline");
	}

	/**
	 * Ids not in the map are ignored; notifications already shown are left in place.
	 */
	public static void cancelNotify(int id){
		Log.d("enetalarm", "got an order to cancel notify "+id);
		Activity activity = UnityPlayer.currentActivity;
		AlarmManager manager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		if(hashMap.containsKey(id)){
			Log.d("enetalarm", "cancel notify id = "+id);
			manager.cancel(hashMap.get(id));
			hashMap.remove(id);
		}
	}

	public static void cancelAllNotify(){
		Log.d("enetalarm", "cancel all notifications");
		Activity activity = UnityPlayer.currentActivity;
		Log.d("enetalarm", "From cancel all notify - activity is not null? "+(activity==null));
		AlarmManager manager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

		Iterator<Map.Entry<Integer, PendingIntent>> iterator = hashMap.entrySet().iterator();
		while (iterator.hasNext()) {
			manager.cancel(iterator.next().getValue());
			// Removing through the iterator lets entries be dropped while looping.
			iterator.remove();
		} 
	}
}
