/*
 * Covers scheduling, replacing, cancelling and posting notifications through PushManager's static
 * calls. Robolectric stands in for the system throughout, and no service starts or alarm fires on
 * its own. runAlarmCreator therefore delivers the queued service intents to AlarmCreator by hand,
 * and fire() sends an alarm's PendingIntent and idles the main looper so TimedAlarm posts. Each
 * test then reads the alarm's type, interval, request code and flags, or the posted notification's
 * fields.
 */
package io.quanetra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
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

    /**
     * Robolectric gives each test a fresh application, so alarms, started services and
     * notifications never carry over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands each service intent that was started to AlarmCreator, and returns the alarms set. */
    private List<ScheduledAlarm> runAlarmCreator() {
        AlarmCreator service = Robolectric.setupService(AlarmCreator.class);
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.onHandleIntent(i);
        }
        // Returns every alarm currently set, not only those added by this call, so a second call
        // shows whether earlier alarms were replaced or kept.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** Fires the alarm and returns the notification posted under id. */
    private Notification fire(ScheduledAlarm alarm, int id) throws Exception {
        alarm.operation.send();
        // Runs the queued broadcast so TimedAlarm has posted before the lookup; without it the
        // lookup finds nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The request codes of the alarms set, one-time and repeating. */
    private List<Integer> requestCodes() {
        List<Integer> codes = new ArrayList<>();
        // AlarmCreator runs before the alarms are read, so any intents still queued are handled
        // first.
        for (ScheduledAlarm alarm : runAlarmCreator()) {
            codes.add(shadowOf(alarm.operation).getRequestCode());
        }
        return codes;
    }

    @Test
    public void oneTimeNotificationIsScheduledAndPosted() throws Exception {
        PushManager.FireNotification(app, "Chest ready", "Open it now", 60, 7, "Player", true, false, 0, "shop");
        List<ScheduledAlarm> alarms = runAlarmCreator();

        assertEquals(1, alarms.size());
        ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(7, shadowOf(alarm.operation).getRequestCode());
        // Masked because other PendingIntent flags may be set alongside FLAG_ONE_SHOT.
        assertEquals(PendingIntent.FLAG_ONE_SHOT, shadowOf(alarm.operation).getFlags() & PendingIntent.FLAG_ONE_SHOT);
        assertEquals(TimedAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        Notification n = fire(alarm, 7);
        assertNotNull("TimedAlarm posted nothing", n);
        assertEquals("Chest ready", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open it now", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("channel", n.getChannelId());
        // A zero resource id would mean no small icon was set.
        assertNotEquals(0, n.getSmallIcon().getResId());
        // The last argument "shop" ends up as the localType query parameter of the tap intent's
        // data URI.
        assertEquals("poly://main?localType=shop", shadowOf(n.contentIntent).getSavedIntent().getData().toString());
        // No image bytes were passed, so there is no big picture.
        assertNull(n.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void reschedulingAnIdPostsTheNewText() throws Exception {
        PushManager.FireNotification(app, "t", "old", 10, 7, "U");
        PushManager.FireNotification(app, "t", "new", 20, 7, "U");
        List<ScheduledAlarm> alarms = runAlarmCreator();
        // Both calls use id 7 and so the same request code, so the second replaces the first: one
        // alarm, and firing it shows "new".
        assertEquals(1, alarms.size());
        assertEquals("new", fire(alarms.get(0), 7).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void eachFireNotificationOverloadSchedulesOneTimeAlarmAndIdZeroNone() {
        long before = System.currentTimeMillis();
        // The single byte is not a decodable image, yet the alarm is still scheduled.
        PushManager.FireNotification(app, "t", "m", 10, 1, "U", false, null, false, 0, "a", new byte[] {1});
        PushManager.FireNotification(app, "t", "m", 10, 2, "U", false, false, 0, "a");
        PushManager.FireNotification(app, "t", "m", 10, 3, "U", false, null, false, 0, "a");
        PushManager.FireNotification(app, "t", "m", 10, 4, "U");
        // Id 0 with a one-time overload sets no alarm, which is why the sorted codes below are
        // only 1 to 4.
        PushManager.FireNotification(app, "t", "m", 10, 0, "U", false, false, 0, "a");
        List<Integer> codes = new ArrayList<>();
        for (ScheduledAlarm alarm : runAlarmCreator()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            // An interval of 0 marks a one-time alarm; the repeating ones below carry seconds ×
            // 1000.
            assertEquals(0, alarm.getIntervalMs());
            long delay = alarm.getTriggerAtMs() - before;
            // The 10 s delay is counted from the moment of the call, so it lies between 10,000 ms
            // and 10,000 ms plus the time elapsed; if the calls took 5 ms, that is 10,000 to
            // 10,005.
            assertTrue("delay " + delay, delay >= 10000 && delay <= System.currentTimeMillis() - before + 10000);
            codes.add(shadowOf(alarm.operation).getRequestCode());
        }
        // Sorted because the order of the scheduled alarms is not relied upon.
        codes.sort(null);
        assertEquals(Arrays.asList(1, 2, 3, 4), codes);
    }

    @Test
    public void imageBytesGiveBigPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        PushManager.FireNotification(app, "t", "m", 10, 3, "U", false, null, false, 0, "a", png.toByteArray());
        Notification n = fire(runAlarmCreator().get(0), 3);
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void channelPlaysTheNotificationsSoundOrNone() throws Exception {
        PushManager.FireNotification(app, "t", "m", 10, 1, "U", false, null, false, 0, "a");
        // Id 1 passes false and null and gets a channel with no sound; id 2 passes true and
        // "chime" and gets a sound URI.
        PushManager.FireNotification(app, "t", "m", 10, 2, "U", true, "chime", false, 0, "a");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (ScheduledAlarm alarm : runAlarmCreator()) {
            int id = shadowOf(alarm.operation).getRequestCode();
            // No raw resource is named chime, so its id reads 0.
            String expected = id == 1 ? "null" : "android.resource://io.quanetra.push/0";
            assertEquals(expected, String.valueOf(nm.getNotificationChannel(fire(alarm, id).getChannelId()).getSound()));
        }
    }

    @Test
    public void newerRepeatingNotificationReplacesEarlierOne() {
        PushManager.ScheduleRepeatingNotification(app, "Daily", "Come back", 10, 3600, "U");
        List<ScheduledAlarm> alarms = runAlarmCreator();
        assertEquals(1, alarms.size());
        // 3600 s gives an interval of 3,600,000 ms.
        assertEquals(3600000, alarms.get(0).getIntervalMs());

        // A nonzero last argument (60) makes this a repeating notification with a 60,000 ms
        // interval. Repeating alarms use request code 0 whatever id is passed (9 here), so this
        // one replaces the earlier repeating alarm and only one remains.
        PushManager.FireNotification(app, "Hourly", "Come back", 10, 9, "U", false, false, 60, "a");
        alarms = runAlarmCreator();
        assertEquals(1, alarms.size());
        assertEquals(60000, alarms.get(0).getIntervalMs());
        assertEquals(0, shadowOf(alarms.get(0).operation).getRequestCode());
    }

    @Test
    public void cancelNotificationRemovesOnlyThatId() {
        PushManager.FireNotification(app, "t", "m", 10, 1, "U");
        PushManager.FireNotification(app, "t", "m", 10, 2, "U");
        // No alarm has id 0 here, so both one-time alarms stay.
        PushManager.CancelNotification(app, 0);
        assertEquals(2, requestCodes().size());

        PushManager.CancelNotification(app, 1);
        assertEquals(Arrays.asList(2), requestCodes());
    }

    @Test
    public void cancelRepeatingLeavesOneTimeAlarms() {
        PushManager.FireNotification(app, "t", "m", 10, 5, "U");
        PushManager.ScheduleRepeatingNotification(app, "t", "m", 10, 60, "U");
        assertEquals(2, requestCodes().size());

        // The one-time alarm with id 5 survives; only the request-code-0 repeating alarm goes.
        PushManager.CancelRepeatingNotification(app);
        assertEquals(Arrays.asList(5), requestCodes());
    }

    @Test
    public void requestWithoutExtrasSchedulesNothing() {
        // The intent carries no extras, so handling it must set no alarm; runAlarmCreator then
        // finds nothing else queued and reports the empty alarm list.
        Robolectric.setupService(AlarmCreator.class).onHandleIntent(new Intent(app, AlarmCreator.class));
        assertTrue(runAlarmCreator().isEmpty());
    }
}
