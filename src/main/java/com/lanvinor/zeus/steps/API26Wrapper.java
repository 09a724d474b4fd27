/*
 * Wraps Android API 26 notification and foreground-service calls, which exist only from that
 * version. getNotificationBuilder makes sure the step, challenge and bidding channels are
 * registered, then builds notifications bound to the step channel. createNotificationChannels
 * checks the version itself and registers the channels once, guarded by the static channelCreated
 * flag. launchNotificationSettings opens the system page for the step channel and shows a toast
 * when no activity can handle it.
 */
package com.lanvinor.zeus.steps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.bugsnag.android.Bugsnag;

public class API26Wrapper {
    public static final String TAG = "API26Wrapper";
    /**
     * The step channel's id, shared by getNotificationBuilder and launchNotificationSettings;
     * changing it makes the system register a new channel instead of renaming the one already on
     * the device.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "StepNotification";
    public static final String NOTIFICATION_CHANNEL_NAME = "Step Changes";

    /**
     * Being static, it is reset only when the process restarts, and it stays false if registration
     * threw, so the next call tries again.
     */
    private static boolean channelCreated = false;

    /**
     * Once started this way, the service has to call startForeground within a few seconds or the
     * system stops it.
     */
    public static void startForegroundService(Context c, Intent i) {
        c.startForegroundService(i);
    }

    /**
     * Channels are registered first because, from API 26, a notification posted to a channel that
     * does not exist is not shown.
     */
    public static Notification.Builder getNotificationBuilder(Context c) {
        createNotificationChannels(c);
        return new Notification.Builder(c, NOTIFICATION_CHANNEL_ID);
    }

    public static void launchNotificationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, NOTIFICATION_CHANNEL_ID);
        // The package extra together with the channel id picks the settings page for this app's
        // step channel rather than for some other app's.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // We couldn't open the specific settings page for this channel, ask the user to find it manually
            Toast.makeText(context, "Settings not found - please search for the notification settings " +
                    "in the Android settings manually", Toast.LENGTH_LONG).show();
        }
    }


    public static void createNotificationChannels(Context c) {
        try {
            // Channels exist only from API 26. Older devices need nothing here, and channelCreated
            // stays false on them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return;
            }
            if (channelCreated) {
                return;
            }
            // Registering an id that already exists does not reset settings the user changed, so
            // repeating this after a process restart keeps the user's choices.
            NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            createPedometerNotificationChannel(notificationManager);
            createChallengeNotificationChannel(notificationManager);
            createBiddingNotificationChannel(notificationManager);
            // Set only after all three channels succeed; if one throws, the flag stays false and
            // the next call registers all three again.
            channelCreated = true;
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is reported and swallowed, so getNotificationBuilder still returns a
            // builder even when no channel was created.
            Bugsnag.notify(e);
        }
    }

    private static void createPedometerNotificationChannel(NotificationManager notificationManager) {
        String id = NOTIFICATION_CHANNEL_ID;
        String name = NOTIFICATION_CHANNEL_NAME;

        // Low importance keeps the ongoing step notification quiet, and lights, vibration, badge
        // and sound are switched off below to match.
        NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription("Used to track your steps in background");
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setBypassDnd(false);
        notificationChannel.setShowBadge(false);
        notificationChannel.setSound(null, null);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    private static void createChallengeNotificationChannel(NotificationManager notificationManager) {
        String id = "Challenges";
        String name = "Challenges";

        // High importance lets these notifications make sound and appear as heads-up alerts,
        // unlike the quiet step channel.
        NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription("Receive challenge updates and results");
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setBypassDnd(false);
        notificationChannel.setShowBadge(true);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    private static void createBiddingNotificationChannel(NotificationManager notificationManager) {
        String id = "Bidding";
        String name = "Bidding";

        // Configured the same as the challenge channel; only the id, name and description differ.
        NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription("Get notified of latest bids and rewards");
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setBypassDnd(false);
        notificationChannel.setShowBadge(true);
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
