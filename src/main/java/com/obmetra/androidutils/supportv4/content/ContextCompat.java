/*
 * Starts the service with startForegroundService from API 26 on, where that call exists, and with
 * plain startService below that.
 */
package com.obmetra.androidutils.supportv4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {
	public static void startForegroundService(Context ctx, Intent i) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ctx.startForegroundService(i);
		}
		else {
			ctx.startService(i);
		}
	}
}
