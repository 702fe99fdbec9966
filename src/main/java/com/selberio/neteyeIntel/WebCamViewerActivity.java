package com.selberio.neteyeIntel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.selberio.neteyeIntel.background.BackgroundService;

import java.io.IOException;
import java.util.List;

/** The launcher: sets the app up, asks for the app password when the lock applies, then opens the next screen. */
public class WebCamViewerActivity extends BaseActivity {
	static final String TAG = WebCamViewerActivity.class.getSimpleName();
	public static final String EXTRA_FORCE_APP_PASSWORD = "forceAppPassword";
	public static final String EXTRA_CAMERA_ID = "cameraId";

	/** millis of the last correct app password entry */
	public static long g_lLastLockCode;

	Settings _settings;

	/** opens the app on the given camera (widget taps) */
	public static Intent createIntent(Context ctx, int cameraId) {
		Intent output = new Intent(ctx, WebCamViewerActivity.class);
		output.putExtra(EXTRA_CAMERA_ID, cameraId);
		// one distinct intent per camera, so the widgets' pending intents don't merge
		output.setData(Uri.parse("neteye://camera/" + cameraId));
		output.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return output;
	}

	/** opens the screen that follows the launcher: the detail view of cameraId when it is enabled, else the matrix view, or the camera list when no camera is enabled; cameraId -1 for none */
	public static void startNextActivity(Activity activity, Settings settings, long cameraId) {
		WebCamCamerasDb dbHelper = new WebCamCamerasDb(activity);
		dbHelper.open();
		List<CameraRow> cams = dbHelper.fetchAllRows(true);
		dbHelper.close();
		Intent intent = cams.isEmpty() ? CamerasActivity.getActivityIntent(activity, (int) cameraId) : new Intent(activity, MatrixViewActivity.class);
		for (int i = 0; i < cams.size(); i++) {
			if (cams.get(i)._id == cameraId) {
				// the camera becomes the selected one among the enabled cameras
				settings.setLastPosition(i);
				settings.saveToSharedPreferences(activity.getSharedPreferences(Settings.SHARED_PREFS_NAME, MODE_PRIVATE));
				intent = new Intent(activity, DetailViewActivity.class);
			}
		}
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = getSharedPreferences(Settings.SHARED_PREFS_NAME, MODE_PRIVATE);
		_settings = Settings.createFromSharedPreferences(prefs);

		// app-wide hooks: they lock every screen with the app password
		BaseActivity.setActivityHooks(AppWideActivityUtils.getSingletonActivityHooks(getApplicationContext(), _settings));
		BackgroundService.runOneTimeInit(getApplicationContext(), null);
		if (!UpgradeUtils.isUpgraded(this))
			AdUtils.initializedMoPubOnStartup(getApplicationContext());

		long lCameraId = getIntent().getIntExtra(EXTRA_CAMERA_ID, -1);
		long lTimeout = _settings.getAppPasswordTimeoutMillis();
		boolean bLocked = getIntent().getBooleanExtra(EXTRA_FORCE_APP_PASSWORD, false) || lTimeout == 0 || System.currentTimeMillis() - g_lLastLockCode > lTimeout;
		if (!StringUtils.isEmpty(_settings.getAppPassword()) && bLocked)
			askAppPassword(lCameraId);
		else
			showChangeLogThenNextActivity(lCameraId);
	}

	/** shows the change log once when the version differs from the one last seen (not on a first start), then opens the next screen */
	void showChangeLogThenNextActivity(final long lCameraId) {
		String strLastSeen = _settings.getLastChangeLogSeen();
		String strVersion = Settings.getVersionNumber(this);
		String strChanges = null;
		if (!StringUtils.equals(strLastSeen, strVersion)) {
			_settings.setLastChangeLogSeen(strVersion);
			_settings.saveToSharedPreferences(getSharedPreferences(Settings.SHARED_PREFS_NAME, MODE_PRIVATE));
			if (strLastSeen != null) {
				try {
					strChanges = ResourceUtils.readAsStringFromInputStream(getResources().openRawResource(R.raw.recent_changes));
				}
				catch (IOException e) {
					Log.e(TAG, "failed to read the change log", e);
				}
			}
		}
		if (strChanges == null) {
			startNextActivity(this, _settings, lCameraId);
			return;
		}
		new AlertDialog.Builder(this)
			.setMessage(strChanges)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startNextActivity(WebCamViewerActivity.this, _settings, lCameraId);
				}
			})
			.show();
	}

	void askAppPassword(final long lCameraId) {
		final EditText editPassword = new EditText(this);
		editPassword.setId(R.id.password);
		editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this)
			.setTitle(R.string.app_password_title)
			.setMessage(R.string.app_password_question)
			.setView(editPassword)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (StringUtils.equals(editPassword.getText().toString(), _settings.getAppPassword())) {
						g_lLastLockCode = System.currentTimeMillis();
						showChangeLogThenNextActivity(lCameraId);
					}
					else {
						Toast.makeText(WebCamViewerActivity.this, R.string.app_password_incorrect, Toast.LENGTH_LONG).show();
						askAppPassword(lCameraId);
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// no password, no app: close every screen
					BaseActivity.closeAllActivities(WebCamViewerActivity.this);
					finish();
				}
			})
			.show();
	}
}
