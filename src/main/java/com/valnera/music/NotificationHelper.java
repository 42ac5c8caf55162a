/*
 * Builds and posts a custom-layout notification showing a track name and a play/pause button, in a
 * playing variant and a paused variant. Both variants post under the same NOTIFICATION_ID, so each
 * call replaces whatever the other posted. The button sends a package-scoped ACTION_PLAY_PAUSE
 * broadcast whose EXTRA_PLAY_STATE tells the receiver whether playback was running when the
 * notification was built. Tapping the body opens MainActivity.
 */
package com.valnera.music;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.activity.MainActivity;

public class NotificationHelper {
    private Context mContext;
    /**
     * Fixed ID shared by both variants; notify with it replaces the earlier notification instead
     * of adding one.
     */
    private static final int NOTIFICATION_ID = 412;
    /**
     * Broadcast action and boolean extra of the play/pause button: true from the playing variant,
     * false from the paused one.
     */
    public static final String ACTION_PLAY_PAUSE = "com.valnera.notification.action.PLAY_PAUSE";
    public static final String EXTRA_PLAY_STATE = "com.valnera.notification.extra.PLAY_STATE";

    public NotificationHelper(Context context) {
        mContext = context;
    }

    @SuppressLint("RemoteViewLayout")
    private void showPlayNotification(String musicName) {
        RemoteViews remoteViews = new RemoteViews("com.valnera.app.lampcontrol", R.layout.notification_remote);
        remoteViews.setTextViewText(R.id.tv_music_name, musicName);
        // Playing variant: the button shows R.drawable.music_stop and its broadcast carries true.
        remoteViews.setImageViewResource(R.id.iv_music_play_pause, R.drawable.music_stop);
        Intent intentPlayPause = new Intent(ACTION_PLAY_PAUSE);
        intentPlayPause.putExtra(EXTRA_PLAY_STATE, true);
        intentPlayPause.setPackage("com.valnera.app.lampcontrol");
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending broadcast across both
        // variants and overwrites its extra, so the button sends the state of the most recent
        // post.
        PendingIntent pendingIntentPlayPause = PendingIntent.getBroadcast(mContext, 1, intentPlayPause,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_music_play_pause, pendingIntentPlayPause);
        final String channelId = "channelId";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelId);
        Intent activity = new Intent(mContext, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, activity,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // Auto-cancel removes the notification when its body is tapped.
        builder.setAutoCancel(true);
        // The same view is used for the collapsed and the expanded layout.
        builder.setCustomBigContentView(remoteViews);
        builder.setCustomContentView(remoteViews);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from Android O on; creating a channel whose ID already exists does not
        // add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "com.valnera.app.lampcontrol",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    @SuppressLint("RemoteViewLayout")
    private void showPausedNotification(String musicName) {
        RemoteViews remoteViews = new RemoteViews("com.valnera.app.lampcontrol", R.layout.notification_remote);
        remoteViews.setTextViewText(R.id.tv_music_name, musicName);
        // Paused variant: the button shows R.drawable.music_play and its broadcast carries false.
        remoteViews.setImageViewResource(R.id.iv_music_play_pause, R.drawable.music_play);
        Intent intentPlayPause = new Intent(ACTION_PLAY_PAUSE);
        intentPlayPause.putExtra(EXTRA_PLAY_STATE, false);
        intentPlayPause.setPackage("com.valnera.app.lampcontrol");
        PendingIntent pendingIntentPlayPause = PendingIntent.getBroadcast(mContext, 1, intentPlayPause,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_music_play_pause, pendingIntentPlayPause);
        final String channelId = "channelId";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelId);
        Intent activity = new Intent(mContext, MainActivity.class);

        // FLAG_CANCEL_CURRENT, unlike FLAG_UPDATE_CURRENT in the playing variant, cancels the
        // earlier activity PendingIntent and makes a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, activity,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setCustomBigContentView(remoteViews);
        builder.setCustomContentView(remoteViews);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "com.valnera.app.lampcontrol",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
