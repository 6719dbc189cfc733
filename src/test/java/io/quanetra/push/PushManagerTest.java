package io.quanetra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Runs the jobs as the program joins them: PushManager, AlarmCreator, AlarmManager, TimedAlarm. */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands each service intent that was started to AlarmCreator, and returns the alarms set. */
    private List<ScheduledAlarm> runAlarmCreator() {
        AlarmCreator service = Robolectric.setupService(AlarmCreator.class);
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.onHandleIntent(i);
        }
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** Fires the alarm and returns the notification posted under id. */
    private Notification fire(ScheduledAlarm alarm, int id) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void oneTimeNotificationIsScheduledAndPosted() throws Exception {
        long before = System.currentTimeMillis();
        PushManager.FireNotification(app, "Chest ready", "Open it now", 60, 7, "Player", true, false, 0, "shop");
        List<ScheduledAlarm> alarms = runAlarmCreator();

        assertEquals(1, alarms.size());
        ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(7, shadowOf(alarm.operation).getRequestCode());

        Notification n = fire(alarm, 7);
        assertNotNull("TimedAlarm posted nothing", n);
        assertEquals("Chest ready", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open it now", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("channel", n.getChannelId());
        assertNotEquals(0, n.getSmallIcon().getResId());
    }
}
