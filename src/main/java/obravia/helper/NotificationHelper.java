/*
 * Posts status-bar notifications through one lazily created shared instance. That instance holds
 * the system NotificationManager and a short vibration pattern. addDefaultNotification builds a
 * notification from the given icon, title and text, and can add auto-cancel, a green light and
 * vibration. It posts the notification keyed by the PendingIntent's hash code.
 */
package obravia.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper
{
    private static final long VIBRATE_SHORT = 100;
    private static final long VIBRATE_LONG = 200;
    
    public interface jellybeanNotificationInterface{
        void populate(NotificationCompat.Builder build);
    }

    private static Context _context;
    private static NotificationHelper _instance;

    private final long[] vibratePattern;
    private NotificationManager notificationManager;

    private static long[] getTVVibratePattern()
    {
        return new long[]{VIBRATE_SHORT, VIBRATE_LONG, VIBRATE_LONG, VIBRATE_SHORT, VIBRATE_LONG, VIBRATE_SHORT,VIBRATE_LONG, VIBRATE_SHORT,VIBRATE_LONG, VIBRATE_LONG};
    }

    private NotificationHelper(Context context)
    {
        // Android reads the pattern as alternating off and on times in ms, starting with a delay.
        // This gives wait 100, buzz 100, wait 100, buzz 100.
        vibratePattern = new long[] {VIBRATE_SHORT, VIBRATE_SHORT, VIBRATE_SHORT, VIBRATE_SHORT};

        _context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationHelper getInstance(Context context)
    {
        // Only the first caller's context is kept; contexts passed on later calls are ignored.
        if (_instance == null)
        {
            _instance = new NotificationHelper(context);
        }

        return _instance;
    }

    public void addDefaultNotification(PendingIntent pendingIntent, int iconResourceId, String title, String message,
                                       Boolean clearNotification, Boolean showLight, Boolean vibrate)
    {
        Notification notification = new Notification(iconResourceId, title, System.currentTimeMillis());

        notification.setLatestEventInfo(_context, title, message, pendingIntent);

        // The three Boolean parameters are auto-unboxed, so passing null for any of them throws
        // NullPointerException.
        if (clearNotification)
        {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }

        if (showLight)
        {
            notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
            // In ARGB, 0xff00ff00 is fully opaque green.
            notification.ledARGB = 0xff00ff00;
        }

        if (vibrate)
            notification.vibrate = vibratePattern;

        // With the hash code as id, posting again with the same PendingIntent object replaces the
        // earlier notification instead of adding a second one.
        notificationManager.notify(pendingIntent.hashCode(), notification);
    }
}
