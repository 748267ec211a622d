package com.fenrenia.android.poolwatch.alert;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.pools.Pool;
import com.fenrenia.android.poolwatch.pools.PoolActivity;

/**
 * Displays and removes notifications
 *
 */
public class NotificationBuilder {
    /**
     * Holds one boolean per notification tag currently shown, so a still-true alert does not
     * re-notify on every download.
     */
    private static final String PREFS_NAME = "Notifs";
    Context context;
    SharedPreferences prefs;

    public NotificationBuilder(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Adds new notification with given data, if notification doesn't exist already.
     * @param userPool user pool the alert belongs to
     * @param alert alert which triggered
     * @param actualVal actual value (displayed in message)
     */
    public void addNotification(Pool userPool, Alert alert, Object actualVal) {
        String tag = getNotificationTag(alert);
        // The record is only removed by cancelNotificationIfExists. A notification the user
        // dismissed therefore does not come back until the alert has once been checked as not
        // triggered.
        if (!prefs.contains(tag)) {
            addDisplayedAlert(alert);
            Intent intent = new Intent(context, PoolActivity.class);
            intent.putExtra(PoolActivity.EXTRA_USERPOOLID, userPool.getId());
            String message = getMessage(userPool, alert, actualVal);

            //The PendingIntent to launch activity if the user selects this notification; one per
            // pool, so a later notification does not cancel an earlier one's
            PendingIntent contentIntent = PendingIntent.getActivity(context, userPool.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri notifSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentTitle("PoolWatch (" + userPool.getName() + ")")
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setSound(notifSound)
                    .setVibrate(new long[]{0, 100, 200, 100, 200, 200})
                    .setAutoCancel(true);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The tag plus fixed id 0 identifies the notification; the same pair is used by
            // cancel, and a repeated tag replaces the earlier one.
            manager.notify(tag, 0, builder.build());
        }
    }

    /**
     * Cancels notification tagged with alert, if it exists
     * @param alert alert whose notification is cancelled
     */
    public void cancelNotificationIfExists(Alert alert) {
        String tag = getNotificationTag(alert);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Called whenever an alert is not triggered, so it usually runs when nothing is shown;
        // cancelling an absent notification has no effect.
        manager.cancel(tag, 0);

        // remove record from prefs
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(tag);
        editor.commit();
    }

    /**
     * Adds record of alert into notification log
     * @param alert alert to record
     */
    public void addDisplayedAlert(Alert alert) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getNotificationTag(alert), true);
        editor.commit();
    }

    private String getMessage(Pool userPool, Alert alert, Object actualVal) {
        String comparisonString;
        switch(alert.comparisonType) {
            case Alert.CT_EQUAL:
                comparisonString = " == ";
                break;
            case Alert.CT_NOTEQUAL:
                comparisonString = " != ";
                break;
            case Alert.CT_LESSOREQUAL:
                comparisonString = " <= ";
                break;
            case Alert.CT_MOREOREQUAL:
                comparisonString = " >= ";
                break;
            case Alert.CT_TRUE:
                comparisonString = " is true";
                break;
            case Alert.CT_FALSE:
                comparisonString = " is false";
                break;
            default:
                comparisonString = " ? ";
        }



        StringBuilder message = new StringBuilder();

        message.append(
                userPool.getMappedKey(alert.key)
            )
            .append(comparisonString);

        // True and false checks have no threshold, so only the key and phrase are shown. Otherwise
        // the text is like "key >= 100 (120.5)". Here actualVal must be non-null.
        if (alert.comparisonType != Alert.CT_TRUE && alert.comparisonType != Alert.CT_FALSE) {
            message.append(alert.value)
                    .append(" (").append(actualVal.toString()).append(")");
        }

        return message.toString();
    }

    /**
     * Returns notification tag from given alert data
     * @param alert
     * @return notification tag
     */
    private String getNotificationTag(Alert alert) {
        // The tag is built from the same fields Alert.equals uses, e.g. pool 3, key "hashrate",
        // type 3 gives "3_hashrate_3". Changing only the threshold therefore keeps the same
        // notification and prefs record.
        StringBuilder sb = new StringBuilder();
        sb.append(alert.userPoolId)
                .append("_")
                .append(alert.key)
                .append("_")
                .append(alert.comparisonType);

        return sb.toString();
    }
}
