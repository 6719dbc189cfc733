package io.quanetra.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class TimedAlarm extends BroadcastReceiver {

    NotificationManager nm;

    private String unityClass;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {

            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            boolean useSound = intent.getBooleanExtra("useSound", false);

            String soundName = intent.getStringExtra("soundName");

            Uri soundUri = null;
            if (useSound && soundName != null) {
                // getIdentifier returns 0 when no raw resource has this name, and the URI is then
                // built with 0 as its resource id.
                int idRaw = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + idRaw);
            }

            // From Android O on, a notification needs a channel, and the channel's sound is played,
            // not the notification's. A channel's sound can't change once it is created, so each
            // sound has its own channel id. Creating the same channel id again is harmless.
            String CHANNEL_ID = !useSound ? "channel_silent" : soundName != null ? "channel_" + soundName : "channel";
            CharSequence name = "Channel Notification";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                if (!useSound) {
                    mChannel.setSound(null, null);
                } else if (soundUri != null) {
                    mChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                }
                nm.createNotificationChannel(mChannel);
            }

            unityClass = intent.getStringExtra("unityClass");

            String message = intent.getStringExtra("message");

            String title = intent.getStringExtra("title");

            boolean useVibration = intent.getBooleanExtra("useVibration", false);

            String localType = intent.getStringExtra("localType");

            // Defaults to 1 when absent; repeating alarms pass 0, so every repeat reuses
            // notification id 0.
            int id = intent.getIntExtra("id", 1);

            byte[] byteArray = intent.getByteArrayExtra("image");

            Bitmap bmp = null;
            if (byteArray != null)
            {
               // decodeByteArray gives null for bytes it cannot decode, which leaves the
               // big-picture style off.
               bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            } else {
                Log.e("My", "LocalNotificationWrapper byteArray is null");
            }

            Intent localIntent = new Intent();
            // String concatenation turns a missing localType into the text null inside the link.
            localIntent.setData(Uri.parse("poly://main?localType=" + localType));

            Log.d("My", "LocalNotificationWrapper localType 2 = " + localIntent.getData());

            // Using id as the request code keeps each alarm's tap target separate; with flags 0, a
            // matching PendingIntent that already exists is returned unchanged.
            PendingIntent contentIntent = PendingIntent.getActivity(context, id, localIntent, 0);

            NotificationCompat.Builder ncb;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ncb = new NotificationCompat.Builder(context, CHANNEL_ID);
            } else {
                ncb = new NotificationCompat.Builder(context);
            }

            ncb.setAutoCancel(true);
            ncb.setContentTitle(title);
            ncb.setContentText(message);
            ncb.setContentIntent(contentIntent);

            // A notification needs a small icon to be posted; this one is found by the drawable
            // name ic_launcher.
            int imageResource = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
            ncb.setSmallIcon(imageResource);

            int imageResourceLarge = context.getResources().getIdentifier("ic_launcher_large", "drawable", context.getPackageName());
            // getIdentifier returns 0 when the drawable is missing, so the large icon is optional.
            if (imageResourceLarge > 0)
            {
                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), imageResourceLarge);
                ncb.setLargeIcon(largeIcon);
            }

            if (useSound && soundName != null) {

                ncb.setSound(soundUri);

            } else if(useSound) {

                // Reached when sound is wanted but no name was given, so the system default
                // notification sound plays.
                ncb.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
            }

            if (useVibration) {
                // The pattern waits 1000 ms, then vibrates for 1000 ms.
                ncb.setVibrate(new long[] {1000, 1000});
            }

            if (bmp != null)
            {
                Log.d("My", "LocalNotificationWrapper bmp");
                ncb.setStyle(new NotificationCompat.BigPictureStyle()
                .bigPicture(bmp));
            } else {
                Log.e("My", "LocalNotificationWrapper bmp is null");
            }

            Log.d("My", "LocalNotificationWrapper notify");

            ncb.setLights(Color.GREEN, 3000, 3000);

            // Posting under id replaces any notification already shown with the same id.
            nm.notify(id, ncb.build());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
