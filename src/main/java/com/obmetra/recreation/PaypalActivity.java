/*
 * Lets the user buy a registration or type in a key. A WebView shows the given page, or the base
 * URL's /purchase page when none is given. The OK button opens a text dialog, and its answer is
 * checked on a background thread by RecreationManager.registerRegKey. The result is shown as a
 * toast. Only a VALID result notifies the static listener, marks the return intent and leaves the
 * activity.
 */
package com.obmetra.recreation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.obmetra.androidutils.DialogUtils;
import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.selberio.neteyeIntel.R;

// shows the purchase page and takes a registration key, which the licence server must accept
public class PaypalActivity extends Activity {
	static final String TAG = PaypalActivity.class.getSimpleName();

	// set from RecreationManager's base URL (RecreationManager.setBaseUrl)
	public static String REG_KEY_CHECKSUM;
	public static String APP_CRACKED_URL;

	static {
		// Reading g_strBaseUrl runs RecreationManager's initialiser first, so the URL fields here
		// are filled whichever class loads first.
		RecreationManager.setBaseUrl(RecreationManager.g_strBaseUrl);
	}

	static final String EXTRA_TITLE = "title";
	static final String EXTRA_URL = "url";
	static final String EXTRA_RETURN_INTENT = "returnIntent";

	static RecreationListener g_listener;

	Intent m_returnIntent;

	/**
	 * The listener goes into a static field because an Intent cannot carry it, so each call
	 * replaces the listener of any earlier launch.
	 */
	public static void startActivity(Activity context, Intent returnIntent, String strTitle, String strUrl, RecreationListener listener) {
		g_listener = listener;
		Intent i = new Intent(context, PaypalActivity.class);
		i.putExtra(EXTRA_TITLE, strTitle);
		i.putExtra(EXTRA_URL, strUrl);
		i.putExtra(EXTRA_RETURN_INTENT, returnIntent);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paypal);

		String strTitle = getIntent().getStringExtra(EXTRA_TITLE);
		setTitle(strTitle != null ? strTitle : getString(R.string.paypal_name));
		m_returnIntent = getIntent().getParcelableExtra(EXTRA_RETURN_INTENT);

		String strUrl = getIntent().getStringExtra(EXTRA_URL);
		if (strUrl == null) {
			strUrl = RecreationManager.g_strBaseUrl + "/purchase";
		}
		WebView webView = (WebView) findViewById(R.id.web_content);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(strUrl);

		Button btnRegKey = (Button) findViewById(R.id.btnOk);
		btnRegKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				askRegKey();
			}
		});
	}

	void askRegKey() {
		DialogUtils.askSimpleQuestionDialog(this, R.string.enter_regkey_title, R.string.enter_regkey_question, (String) null, new DialogUtils.Stub() {
			@Override
			public void notifyOk(String strAnswer) {
				// A null answer becomes "", so registerRegKey always gets a string to trim.
				checkRegKey(strAnswer != null ? strAnswer : "");
			}
		});
	}

	void checkRegKey(final String strRegKey) {
		// The server check can take up to its 15 s timeout, so it runs off the UI thread; the
		// result is handed back with runOnUiThread because the toast and finish need the UI
		// thread.
		new Thread() {
			public void run() {
				final RegKey.KEY_RESULT result = RecreationManager.getSingleton(PaypalActivity.this).registerRegKey(strRegKey);
				runOnUiThread(new Runnable() {
					public void run() {
						showResult(result);
					}
				});
			}
		}.start();
	}

	void showResult(RegKey.KEY_RESULT result) {
		int iResId = R.string.enter_regkey_failed;
		if (result == RegKey.KEY_RESULT.VALID) {
			iResId = R.string.enter_regkey_successful;
		} else if (result == RegKey.KEY_RESULT.KEY_SERVER_NOT_AVAILABLE) {
			iResId = R.string.enter_regkey_server_not_available;
		}
		Toast.makeText(this, iResId, Toast.LENGTH_LONG).show();

		if (result == RegKey.KEY_RESULT.VALID) {
			if (g_listener != null) {
				g_listener.notifyRegChanged(true);
			}
			if (m_returnIntent != null) {
				// Set before goBack starts the intent, so the screen returned to can see that the
				// registration changed.
				m_returnIntent.putExtra(OneTimeUpgradeActivity.RESULT_KEY_REG_CHANGED, true);
			}
			goBack();
		}
	}

	void goBack() {
		if (m_returnIntent != null) {
			startActivity(m_returnIntent);
			// Cleared so that if goBack runs again before the activity is gone, the intent is not
			// started a second time.
			m_returnIntent = null;
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a real finish drops the static listener; a destroy for a configuration change keeps
		// it for the recreated activity.
		if (isFinishing()) {
			g_listener = null;
		}
	}
}
