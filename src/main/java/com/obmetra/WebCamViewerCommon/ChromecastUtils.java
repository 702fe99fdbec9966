/*
 * Talks to a separate cast proxy app, identified only by its package name and action strings,
 * through ordered broadcasts, and helps the user install it. Callers check isProxyInstalled, send
 * a run, device-setup, select-device or play-URL request with their own BroadcastReceiver, and
 * decode reply Bundles with getResultFromBunder or DeviceSetup.getFromBundle.
 */
package com.obmetra.WebCamViewerCommon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obmetra.androidutils.ApplicationUtils;
import com.obmetra.common.StringUtils;

import java.util.ArrayList;

public class ChromecastUtils {
	public static boolean isProxyInstalled(Context ctx) {
		return ApplicationUtils.isAppInstalled(ctx, "com.obmetra.ipc_cast_proxy");
	}

	/**
	 * Opens the store listing when the store app is present, and otherwise a web download page.
	 */
	public static void launchBrowserPageToInstallProxy(Context ctx) {
		String strUrl;
		boolean bPlayStore = ApplicationUtils.isAppInstalled(ctx, "com.android.vending");
		if (bPlayStore)
			strUrl = "https://play.google.com/store/apps/details?id=com.obmetra.ipc_cast_proxy";
		else
			strUrl = "https://vendor.example/install_ipc_cast_proxy.html";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
        ctx.startActivity(intent);
		
	}
	
	public static int getResultFromBunder(Bundle bundle) {
		// A missing or unparsable "Result" string yields the -1 fallback passed here, so callers
		// can tell it apart from any real code.
		int iResult = StringUtils.toint(bundle.getString("Result"), -1);
		return iResult;
	}

	public static void runProxy(Context ctx, final BroadcastReceiver onReceive) {
		Intent i = new Intent();
	    i.setAction("com.obmetra.ipc_cast_proxy.RUN_PROXY");
	    // Lets the broadcast reach the proxy even if it has never been launched or was
	    // force-stopped.
	    i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	    // The ordered form makes onReceive run last, after the proxy, so it sees any result the
	    // proxy sets.
	    ctx.sendOrderedBroadcast(i, null, onReceive, null, -1, null, null);
	}
	
	public static class DeviceSetup {
		public String _strSelectedDevice;
		public ArrayList<String> _arrDevices;
		
		public static DeviceSetup getFromBundle(Bundle bundle) {
			DeviceSetup output = new DeviceSetup();
			output._strSelectedDevice = bundle.getString("selectedDevice");
			
			String strDevices = bundle.getString("devices");
			// When "devices" is empty, _arrDevices stays null rather than becoming an empty list.
			if (!StringUtils.isEmpty(strDevices)) {
				// For example, "TV,Kitchen" becomes two entries; split drops trailing empty
				// pieces, so "TV," gives one.
				String[] arrDevices = strDevices.split(",");
				output._arrDevices = new ArrayList<String>();
				for (String strDevice : arrDevices) {
					output._arrDevices.add(strDevice);
				}
			}
			return output;
		}
	}
	
    public static void getDeviceSetup(Context ctx, final BroadcastReceiver onReceive) {
        Intent i = new Intent();
        i.setAction("com.obmetra.ipc_cast_proxy.GET_DEVICE_SETUP");
        ctx.sendOrderedBroadcast(i, null, onReceive, null, -1, null, null);
    }

    public static void selectDevice(Context ctx, String strDeviceName, final BroadcastReceiver onReceive) {
        Intent i = new Intent();
        i.setAction("com.obmetra.ipc_cast_proxy.SELECT_DEVICE");
        i.putExtra("name", strDeviceName);
        ctx.sendOrderedBroadcast(i, null, onReceive, null, -1, null, null);
    }

    public static void playUrl(Context ctx,
    		String strUserMediaUrl, 
    		String strUserMediaTitle, 
    		String strUserMediaMimeType, 
    		final BroadcastReceiver onReceive) {
        Intent i = new Intent();
        i.setAction("com.obmetra.ipc_cast_proxy.PLAY_URL");
        i.putExtra("url", strUserMediaUrl);
        i.putExtra("title", strUserMediaTitle);
        i.putExtra("mime", strUserMediaMimeType);
        ctx.sendOrderedBroadcast(i, null, onReceive, null, -1, null, null);
    }

    
}
