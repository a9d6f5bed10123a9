/*
 * Posts a single low-importance notification when the service is started with ACTION_PING; a null
 * intent or any other action does nothing. IntentService calls onHandleIntent on its own worker
 * thread, one intent at a time. On Android O and later the channel is created before the
 * notification is built, and the fixed id makes a repeated ping replace the notification already
 * shown.
 */
package com.cytelin.tuberlog2.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cytelin.tuberlog2.R;

public class NotificationService extends IntentService
{
    public static final String ACTION_PING = "com.cytelin.tuberlog.ACTION_PING";

    private static final String CHANNEL_ID = "ping";
    private static final int NOTIFICATION_ID = 1020;

    public NotificationService()
    {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Guards against a restarted service delivering a null intent and against intents meant
        // for other actions.
        if (intent == null || !ACTION_PING.equals(intent.getAction()))
        {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_ping_text))
                .setAutoCancel(true);
        // With one id for every ping, a second ping replaces the first; setAutoCancel removes it
        // when tapped.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
