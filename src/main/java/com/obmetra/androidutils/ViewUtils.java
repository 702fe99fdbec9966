package com.obmetra.androidutils;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;

public class ViewUtils {
	// WebView.getZoomControls() is hidden on newer SDKs; null when it is not there
	public static View WebViewGetZoomControls(WebView webView) {
		View output = null;
		try {
			Method m = WebView.class.getMethod("getZoomControls");
			output = (View) m.invoke(webView);
		}
		catch (Exception e) {}
		return output;
	}

	public static void intentClearTaskList(Intent i) {
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
