/*
 * Hosts a single WebView that shows either the bundled help page or a caller-supplied URL. It is
 * started through showAboutActivity, which passes no extras, or through showUrlActivity, which
 * passes a title, a URL, HTTP credentials and a certificate flag as intent extras. onCreate reads
 * those extras and installs a WebViewClient that routes special links and answers HTTP auth and
 * certificate errors. It then picks a zoom mode and loads the page. A managed loading dialog is
 * shown before loading and dismissed when the page finishes or fails, and zoom support is detected
 * once by reflection and cached in static fields shared by every instance.
 */
package com.selberio.neteyeIntel;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.androidutils.ViewUtils;

import java.lang.reflect.Method;

public class WebActivity extends BaseActivity {
	
	public static final String TAG = WebActivity.class.getSimpleName();
	
	public static final String EXTRA_KEY_TITLE = "title";
	public static final String EXTRA_KEY_URL = "url";
	public static final String EXTRA_KEY_USERNAME = "username";
	public static final String EXTRA_KEY_PASSWORD = "password";
	
	public static final String EXTRA_KEY_IGNORE_SSL_FOR_CAMERAS = "bIgnoreSslForCameras";

	public static void showAboutActivity(Context ctx) {
		Intent i = new Intent(ctx, WebActivity.class);
		ctx.startActivity(i);
	}
	
	public static void showUrlActivity(Context ctx, String strTitle, String strUrl, String strUsername, String strPassword, boolean bIgnoreSslForCameras) {
		Intent i = new Intent(ctx, WebActivity.class);
		i.putExtra(EXTRA_KEY_TITLE, strTitle);
		i.putExtra(EXTRA_KEY_URL, strUrl);
		i.putExtra(EXTRA_KEY_USERNAME, strUsername);
		i.putExtra(EXTRA_KEY_PASSWORD, strPassword);
		i.putExtra(EXTRA_KEY_IGNORE_SSL_FOR_CAMERAS, bIgnoreSslForCameras);
		ctx.startActivity(i);
	}
	
	/**
	 * Set before the lookup, so a failed lookup stays cached as a null method and is never
	 * retried.
	 */
	static boolean g_checkedSetBuiltInZoomControls;
	static Method g_methodSetBuiltInZoomControls;
	
	/**
	 * On the first call, looks up WebSettings.setBuiltInZoomControls(boolean) by reflection; every
	 * call returns the cached result, which is null when the lookup threw.
	 */
	static Method getMethodSetBuiltInZoomControls() {
		if(!g_checkedSetBuiltInZoomControls) {
			g_checkedSetBuiltInZoomControls = true;
			try {
				g_methodSetBuiltInZoomControls = WebSettings.class.getMethod("setBuiltInZoomControls", new Class[] {boolean.class});
			} catch(Exception ex) {
			}
		}
		return g_methodSetBuiltInZoomControls;
	}
	
	/**
	 * True exactly when the reflective lookup found the method; callers use it to choose built-in
	 * zoom over the separate zoom control view.
	 */
	public static boolean useBuiltinZoom() {
		boolean output = false;
		try {
			Method m = getMethodSetBuiltInZoomControls();
			if(m != null) {
				output = true;
			} else {
				output = false;
			}
		} catch(Exception ex) {
		}
		return output;
	}
	
	/**
	 * When the method is absent, invoke fails on the null reference and, like any other invocation
	 * failure, is only logged.
	 */
	public static void setBuiltInZoomControls(WebView viewContent, boolean value) {
		try {
			Method m = getMethodSetBuiltInZoomControls();
			m.invoke(viewContent.getSettings(), value);
		} catch(Exception ex) {
			Log.e(TAG, "setBuiltInZoomControls", ex);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		
		setContentView(R.layout.web_activity);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.camera);
		String strTitle = getIntent().getStringExtra(EXTRA_KEY_TITLE);
		if(strTitle !=  null) {
			setTitle(strTitle);
		}
		WebView viewContent = (WebView)findViewById(R.id.help_content);
		 
		// Shown before any load so the client callbacks below have a dialog to dismiss.
		showDialog(DIALOG_LOADING);

		final String strUsername = getIntent().getStringExtra(EXTRA_KEY_USERNAME);
		final String strPassword = getIntent().getStringExtra(EXTRA_KEY_PASSWORD);
		// Kept in a field because the SSL callback reads it later; it is set before loadUrl, so it
		// is in place before any callback can run.
		_bIgnoreSslForCameras = getIntent().getBooleanExtra(EXTRA_KEY_IGNORE_SSL_FOR_CAMERAS, false);
		
		viewContent.setWebViewClient(new WebViewClient() {
			
			// Returning true stops the WebView from loading the URL itself; returning false lets
			// it navigate as usual.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// link:// urls open in an external viewer as http://
				boolean output = false;
				do {
					if(url.startsWith("link://")) {
						String s2 = url.replace("link://", "http://");
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s2));
						startActivity(intent);
						output = true;
					} else if(url.endsWith("close")) {
						finish();
						output = true;
					}
				} while(false);
				return output;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				try {
					// dismissDialog throws when the dialog is not showing, for example on a second
					// callback, and the catch swallows that; after dismissing, the zoom picker is
					// shown when built-in zoom exists.
					dismissDialog(DIALOG_LOADING);
					if(useBuiltinZoom()) {
						WebView viewContent = (WebView)findViewById(R.id.help_content);
						viewContent.invokeZoomPicker();
					}
				} catch(Exception ex) {
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					dismissDialog(DIALOG_LOADING);
					if(useBuiltinZoom()) {
						WebView viewContent = (WebView)findViewById(R.id.help_content);
						viewContent.invokeZoomPicker();
					}
				} catch(Exception ex) {
				}
				
				// Finishes the activity once a page whose URL contains the thank-you page name has
				// loaded.
				if(url.contains("paypal_thankyou.html")) {
					finish();
				}
			}
			
			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				// Answers every auth challenge, from any host or realm, with the credentials from
				// the intent, which are null when the caller gave none.
				handler.proceed(strUsername, strPassword);
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// Only the five listed certificate problems can continue, and only when the flag
				// is true. A null error, any other error code, or a false flag falls through to
				// cancel.
				if(error != null) {
					switch(error.getPrimaryError()) {
					case SslError.SSL_NOTYETVALID:
					case SslError.SSL_EXPIRED:
					case SslError.SSL_IDMISMATCH:
					case SslError.SSL_UNTRUSTED:
					case SslError.SSL_DATE_INVALID:
						if(_bIgnoreSslForCameras) {
							handler.proceed();
							return;
						}
						break;
					}
				}
				handler.cancel();
				// After cancel stops the load, a long toast centred on screen reports the
				// certificate error.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast t = Toast.makeText(WebActivity.this, R.string.app_help_ssl_cert_error, Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
				});
			}
		});

		// Get the zoom widget
		ViewGroup zoom = (ViewGroup) findViewById(R.id.zoom);
		
		// Without built-in zoom, ViewUtils supplies separate zoom controls for the WebView, which
		// are added to the zoom container when it returns any.
		if(!useBuiltinZoom()) {
			View viewZoomControls = ViewUtils.WebViewGetZoomControls(viewContent);
			if(viewZoomControls != null) {
				zoom.addView(viewZoomControls);
			}
		}
		
		
		String strUrl = getIntent().getStringExtra(EXTRA_KEY_URL);
		// No URL means the bundled help page: the title gains the version number, and the zoom
		// container is hidden when built-in zoom is absent. Given a URL, built-in zoom is switched
		// on and the page starts at 90 percent scale.
		if(strUrl == null) {
			setTitle(getTitle() + " (v" + Settings.getVersionNumber(this) + ")");
			strUrl = "file:///android_asset/main_help.html";
			if(!useBuiltinZoom()) {
				zoom.setVisibility(View.GONE);
			}
		} else {
			setBuiltInZoomControls(viewContent, true);
			viewContent.setInitialScale(90);
		}

		viewContent.setWebChromeClient(new WebChromeClient());
		// JavaScript is enabled for every page, bundled or remote.
		viewContent.getSettings().setJavaScriptEnabled(true);
		viewContent.loadUrl(strUrl);	
	}
	
	boolean _bIgnoreSslForCameras;
	static final int DIALOG_LOADING = 1;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if(id == DIALOG_LOADING) {
			final ProgressDialog progdial = new ProgressDialog(this);
			dialog = progdial;
			progdial.setMessage(getResources().getString(R.string.loading));
			progdial.setIndeterminate(true);
			progdial.setCancelable(true);
			// Cancelling only closes the dialog and brings up the zoom picker; nothing here stops
			// the page load.
			progdial.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					WebView viewContent = (WebView)findViewById(R.id.help_content); 
					viewContent.invokeZoomPicker();
				}
			});
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Managed dialogs are saved with the activity state and shown again on restore, so the
		// loading dialog is dismissed first; the catch covers the case where it is not showing.
		try {
			dismissDialog(DIALOG_LOADING);
		} catch(Exception ex) {
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop() {
		// clearCache(true) also deletes the on-disk cache files, so each stop drops cached pages.
		super.onStop();
		((WebView)findViewById(R.id.help_content)).clearCache(true);
	}
	
	@Override
	protected boolean doBack() {
		finish();
		return true;
	}
}
