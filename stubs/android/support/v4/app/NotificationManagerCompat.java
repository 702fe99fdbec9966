// Stands in for android.support.v4.app.NotificationManagerCompat of the Android support library (support-compat 28),
// which no Maven registry serves: posts and cancels through the platform android.app.NotificationManager.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompat {
	private final NotificationManager m_notificationManager;

	private NotificationManagerCompat(Context ctx) {
		m_notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static NotificationManagerCompat from(Context ctx) {
		return new NotificationManagerCompat(ctx);
	}

	public void notify(int id, Notification notification) {
		m_notificationManager.notify(id, notification);
	}

	public void cancel(int id) {
		m_notificationManager.cancel(id);
	}
}
