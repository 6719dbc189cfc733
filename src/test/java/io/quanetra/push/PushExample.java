/*
 * Checks by eye, not by assertion, the whole path a scheduled notification takes. It schedules one
 * notification with a PNG picture due in 60 s and one without a picture due in 7200 s. It then
 * hands every started service intent to AlarmCreator, which sets the alarms. Each alarm is fired
 * in turn, the main looper is idled so the posted notification exists, and its title, text,
 * channel, big-picture flag and tap URI are printed.
 */
package io.quanetra.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The example, not a test: plays the game's part (calling PushManager), then the part of Android
 * that Robolectric leaves to its caller (starting AlarmCreator, firing the alarms), and prints what
 * was scheduled and posted. Run it with: mvn -B test -Dtest=PushExample
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The game's part: a notification with a picture in 60 s, one without in 2 hours.
        Bitmap picture = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 is ignored; the encoded bytes stand in
        // for the image data a caller would pass.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Taken before scheduling so the printed delay is measured from the request; a trigger
        // 60,004 ms after start rounds to "in 60 s".
        long start = System.currentTimeMillis();
        PushManager.FireNotification(app, "Chest ready", "Your chest is open", 60, 1, "Player",
                true, null, true, 0, "chest", png.toByteArray());
        PushManager.FireNotification(app, "Energy full", "Come back and play", 7200, 2, "Player",
                false, false, 0, "energy");

        // Android's part: the started intents reach AlarmCreator.
        AlarmCreator service = Robolectric.setupService(AlarmCreator.class);
        // Drains the started-service queue until it returns null, so every intent the calls above
        // started reaches AlarmCreator.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.onHandleIntent(i);
        }

        // The due alarms fire, and TimedAlarm, registered from the manifest, posts each notification.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // The notification id doubles as the PendingIntent request code, so it is also the key
            // used to find the posted notification.
            int id = shadowOf(alarm.operation).getRequestCode();
            System.out.println("alarm: type " + (alarm.getType() == AlarmManager.RTC_WAKEUP ? "RTC_WAKEUP" : alarm.getType())
                    + ", in " + Math.round((alarm.getTriggerAtMs() - start) / 1000.0) + " s"
                    + ", request code " + id);
            // The broadcast is only queued until the main looper is idled, so the notification
            // cannot be read before that.
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowOf(nm).getNotification(id);
            System.out.println("  notification " + id + ": title \"" + n.extras.getString(Notification.EXTRA_TITLE)
                    + "\", text \"" + n.extras.getString(Notification.EXTRA_TEXT) + "\", channel " + n.getChannelId()
                    + ", big picture " + (n.extras.get(Notification.EXTRA_PICTURE) != null)
                    + ", tap " + shadowOf(n.contentIntent).getSavedIntent().getData());
        }
    }
}
