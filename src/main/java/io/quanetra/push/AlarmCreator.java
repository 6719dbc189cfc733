/*
 * Runs each start request on the IntentService's worker thread and turns it into an AlarmManager
 * alarm or a cancellation. onHandleIntent reads the isCancel and isRepeating extras to pick one of
 * four paths: one-time schedule, repeating schedule, one-time cancel or repeating cancel. Every
 * alarm is a broadcast PendingIntent aimed at TimedAlarm, carrying the notification's text, sound,
 * vibration, link type and optional image as extras. One-time alarms use their positive id as the
 * request code, and the single repeating alarm uses request code 0, so the two kinds never
 * collide.
 */
package io.quanetra.push;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmCreator extends IntentService
{

    /**
     * Fetched the first time a request is handled and reused by the set methods, which call it
     * directly; the cancel methods look up their own AlarmManager.
     */
    AlarmManager am = null;

    public AlarmCreator() {
        super("AlarmCreator");
    }

    @Override
    public void onHandleIntent(Intent workIntent)
    {
        try
        {

            if(am == null) {
                am = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
            }

            // Any exception raised while reading extras or scheduling is caught at the end and
            // only printed, so a malformed request schedules nothing and leaves existing alarms in
            // place.
            boolean isCancel = workIntent.getExtras().getBoolean("isCancel");

            if (isCancel) {

                boolean isRepeating = workIntent.getExtras().getBoolean("isRepeating");

                if(isRepeating) {
                    cancelRepeatingAlarm();
                } else {

                    // A missing id defaults to 1, and ids of zero or below are skipped, which
                    // keeps request code 0 for the repeating alarm.
                    int id = workIntent.getIntExtra("id", 1);

                    if (id > 0) {
                        cancelAlarm(id);
                    }
                }

            } else {

                // The image extra is optional; whether it is present is all that picks which
                // setOneTimeAlarm overload runs.
                byte[] byteArray = workIntent.getByteArrayExtra("image");

                boolean isRepeating = workIntent.getExtras().getBoolean("isRepeating");

                // time is a delay in seconds from now, not a clock time; the set methods multiply
                // it by 1000 before adding it to the current time.
                long time = workIntent.getLongExtra("time", 0);

                String message = workIntent.getStringExtra("message");

                String title = workIntent.getStringExtra("title");

                String unityClass = workIntent.getStringExtra("unityClass");

                boolean useSound = workIntent.getBooleanExtra("useSound", false);

                String soundName = workIntent.getStringExtra("soundName");

                boolean useVibration = workIntent.getBooleanExtra("useVibration", false);

                if (isRepeating) {

                    // rep is the repeat interval in seconds and is read only on this path.
                    long rep = workIntent.getLongExtra("repeat", 0);

                    setRepeatingAlarm(title, message, time, rep, unityClass, useSound, soundName, useVibration);

                } else {

                    int id = workIntent.getIntExtra("id", 1);
                    String localType = workIntent.getStringExtra("localType");

                    if (id > 0) {

                        if (byteArray != null) {
                            setOneTimeAlarm(title, message, time, id, unityClass, useSound, soundName, useVibration, localType, byteArray);
                        } else {
                            setOneTimeAlarm(title, message, time, id, unityClass, useSound, soundName, useVibration, localType);
                        }
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * id is the PendingIntent request code, so cancelAlarm needs the same id to find this alarm. A
     * new set() with a matching PendingIntent replaces the earlier alarm, and FLAG_UPDATE_CURRENT
     * gives it the new extras.
     */
    public void setOneTimeAlarm(String title, String message, long time, int id, String unityClass, boolean useSound, String soundName, boolean useVibration, String localType, byte[] image)
    {
        try {
            Intent intent = new Intent(this, TimedAlarm.class);
            intent.putExtra("unityClass", unityClass);
            intent.putExtra("useVibration", useVibration);
            intent.putExtra("useSound", useSound);
            intent.putExtra("soundName", soundName);
            intent.putExtra("message", message);
            intent.putExtra("title", title);
            intent.putExtra("id", id);
            intent.putExtra("localType", localType);
            intent.putExtra("image", image);
            PendingIntent sender = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * time), sender);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same as the image overload above but without the image extra, so TimedAlarm shows no
     * big-picture style. For example, time 3600 and id 7 fire one broadcast with request code 7 an
     * hour after this call.
     */
    public void setOneTimeAlarm(String title, String message, long time, int id, String unityClass, boolean useSound, String soundName, boolean useVibration, String localType)
    {
        try {
            Intent intent = new Intent(this, TimedAlarm.class);
            intent.putExtra("unityClass", unityClass);
            intent.putExtra("useVibration", useVibration);
            intent.putExtra("useSound", useSound);
            intent.putExtra("soundName", soundName);
            intent.putExtra("message", message);
            intent.putExtra("title", title);
            intent.putExtra("id", id);
            intent.putExtra("localType", localType);
            PendingIntent sender = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * time), sender);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Schedules the one repeating alarm under request code 0 with id 0. FLAG_CANCEL_CURRENT
     * cancels any earlier PendingIntent for that code first, so a new call replaces the previous
     * repeating alarm rather than adding a second. With time 60 and rep 86400, the first broadcast
     * comes a minute from now and then once a day.
     */
    public void setRepeatingAlarm(String title, String message, long time, long rep, String unityClass, boolean useSound, String soundName, boolean useVibration)
    {
        try {
            Intent intent = new Intent(this, TimedAlarm.class);
            intent.putExtra("unityClass", unityClass);
            intent.putExtra("useVibration", useVibration);
            intent.putExtra("useSound", useSound);
            intent.putExtra("soundName", soundName);
            intent.putExtra("message", message);
            intent.putExtra("title", title);
            // No localType or image is passed, so these notifications get no big picture and a
            // link built from a null localType.
            intent.putExtra("id", 0);
            PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * time), (1000 * rep), sender);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Rebuilds a PendingIntent with the same target class and request code 0 that
     * setRepeatingAlarm uses; extras play no part in PendingIntent matching, so none are added.
     */
    public void cancelRepeatingAlarm()
    {
        try
        {
            Intent intent = new Intent(this, TimedAlarm.class);

            PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

            AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);

            alarmManager.cancel(sender);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Looks up the one-time alarm by the target class and request code id alone, since extras are
     * ignored when PendingIntents are matched.
     */
    public void cancelAlarm(int id)
    {
        try
        {
            Intent intent = new Intent(this, TimedAlarm.class);

            PendingIntent sender = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_ONE_SHOT);

            AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);

            alarmManager.cancel(sender);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
