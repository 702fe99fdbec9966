/*
 * Hides the API 26 notification-channel split. From that level, builders are bound to a channel
 * and channels are registered with NotificationManager; below it, the channel id is ignored and
 * channel creation does nothing. The other helpers add a big-picture style and wearable extras to
 * an existing builder.
 */
package com.obmetra.androidutils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class NotificationUtils {
	public static Notification.Builder createNotificationBuilder(Context ctx, String strChannelId) {
		Notification.Builder output;
		if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.O) {
			output = new Notification.Builder(ctx, strChannelId);
		}
		else {
			output = new Notification.Builder(ctx);
		}
		return output;
	}

	public static void createNotificationChannel(Context ctx, String strId, String strName, int importance, String strDescription) {
		if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(strId, strName, importance);
			channel.setDescription(strDescription);
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(channel);
		}
	}

	public static void addBigPicture(Notification.Builder builder, String strTitle, String strSummary, Bitmap image) {
		// A null image leaves the builder's style unchanged.
		if (image != null) {
			builder.setStyle(new Notification.BigPictureStyle().bigPicture(image).setBigContentTitle(strTitle).setSummaryText(strSummary));
		}
	}

	// the image becomes the wearable's background; bHideIcon keeps the app icon off it
	public static void extendWearable(Notification.Builder builder, boolean bHideIcon, Bitmap image) {
		Notification.WearableExtender extender = new Notification.WearableExtender().setHintHideIcon(bHideIcon);
		if (image != null) {
			extender.setBackground(image);
		}
		// The extender is applied even without an image, so the hide-icon hint is always set.
		builder.extend(extender);
	}
}
