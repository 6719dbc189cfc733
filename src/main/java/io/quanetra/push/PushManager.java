/*
 * Static entry points that pack a scheduling or cancel request into an Intent for AlarmCreator and
 * start it as a service, so the alarm work runs off the caller's thread. Each method only sets
 * extras; AlarmCreator decides what to do from isCancel, isRepeating and id. When an overload
 * leaves an extra out, AlarmCreator falls back to its defaults: false for flags, 0 for time and
 * repeat, 1 for id and null for strings.
 */
package io.quanetra.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushManager
{

    public static void FireNotification(Context context, String title, String message, long time, int id, String unityClass, boolean useSound, String soundName, boolean useVibration, long rep, String localType, byte[] image)
    {
        // The log divides time by 3600 to show hours, so a time of 5400 prints 1.5.
        Log.d("My", "Push!" + " Title: `" + title + "`\n" + "Message: `" + message + "`\n" + "Time: `" + (float)time / 3600 + "` hours" + "\n" + "ID: `" + id + "`" + "\n" + "Unity Class: `" + unityClass + "`");
        final Intent i = new Intent(context, AlarmCreator.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("unityClass", unityClass);
        i.putExtra("useSound", useSound);
        i.putExtra("soundName", soundName);
        i.putExtra("useVibration", useVibration);
        i.putExtra("repeat", rep);
        // A positive rep makes this a repeating alarm, which ignores id, localType and image. A
        // rep of 0 or less gives a one-time alarm, which is only scheduled when id is above 0.
        i.putExtra("isRepeating", rep > 0);
        i.putExtra("isCancel", false);
        i.putExtra("message", message);
        i.putExtra("title", title);
        i.putExtra("time", time);
        i.putExtra("id", id);
        i.putExtra("localType", localType);
        i.putExtra("image", image);
        context.startService(i);
    }

    /**
     * With no soundName extra, TimedAlarm plays the default notification sound when useSound is
     * true and posts on the channel whose id is channel.
     */
    public static void FireNotification(Context context, String title, String message, long time, int id, String unityClass, boolean useSound, boolean useVibration, long rep, String localType)
    {
        final Intent i = new Intent(context, AlarmCreator.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("unityClass", unityClass);
        i.putExtra("useSound", useSound);
        i.putExtra("useVibration", useVibration);
        i.putExtra("repeat", rep);
        i.putExtra("isRepeating", rep > 0);
        i.putExtra("isCancel", false);
        i.putExtra("message", message);
        i.putExtra("title", title);
        i.putExtra("time", time);
        i.putExtra("id", id);
        i.putExtra("localType", localType);
        context.startService(i);
    }

    public static void FireNotification(Context context, String title, String message, long time, int id, String unityClass, boolean useSound, String soundName, boolean useVibration, long rep, String localType)
    {
        final Intent i = new Intent(context, AlarmCreator.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("unityClass", unityClass);
        i.putExtra("useSound", useSound);
        i.putExtra("soundName", soundName);
        i.putExtra("useVibration", useVibration);
        i.putExtra("repeat", rep);
        i.putExtra("isRepeating", rep > 0);
        i.putExtra("isCancel", false);
        i.putExtra("message", message);
        i.putExtra("title", title);
        i.putExtra("time", time);
        i.putExtra("id", id);
        i.putExtra("localType", localType);
        context.startService(i);
    }

    /**
     * Leaves out useSound, useVibration and localType, so the notification is silent, does not
     * vibrate and links with a null localType.
     */
    @Deprecated
    public static void FireNotification(Context context, String title, String message, long time, int id, String unityClass)
    {
        final Intent i = new Intent(context, AlarmCreator.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("unityClass", unityClass);
        i.putExtra("isRepeating", false);
        i.putExtra("isCancel", false);
        i.putExtra("message", message);
        i.putExtra("title", title);
        i.putExtra("time", time);
        i.putExtra("id", id);
        context.startService(i);
    }

    /**
     * Sends no id, because the repeating alarm always uses request code 0; time and rep are both
     * in seconds.
     */
    @Deprecated
    public static void ScheduleRepeatingNotification(Context context, String title, String message, long time, long rep, String unityClass)
    {
        final Intent i = new Intent(context, AlarmCreator.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("unityClass", unityClass);
        i.putExtra("isRepeating", true);
        i.putExtra("isCancel", false);
        i.putExtra("message", message);
        i.putExtra("title", title);
        i.putExtra("repeat", rep);
        i.putExtra("time", time);
        context.startService(i);
    }

    /**
     * Cancels whatever alarm holds request code 0, which is the single repeating slot.
     */
    public static void CancelRepeatingNotification(Context context)
    {
        final Intent i = new Intent(context, AlarmCreator.class);
        i.putExtra("isCancel", true);
        i.putExtra("isRepeating", true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(i);
    }

    /**
     * AlarmCreator drops an id of 0 or below, so such a call cancels nothing.
     */
    public static void CancelNotification(Context context, int id)
    {
        final Intent i = new Intent(context, AlarmCreator.class);
        i.putExtra("isCancel", true);
        i.putExtra("isRepeating", false);
        i.putExtra("id", id);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(i);
    }

}
