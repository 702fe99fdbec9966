/*
 * Lists every camera in the database, enabled or not. From the list the user can open a camera in
 * EditCameraActivity, switch it on or off with the row's check box, delete it after a
 * confirmation, or add one. Rows are read again from the database on each resume and after each
 * change. The list scrolls once to a camera id passed in the intent. Before an upgrade, adding
 * stops at MAX_CAMERAS_NOT_UPGRADED cameras, and a new camera is prefilled from the settings' last
 * type, URL and credentials. The options menu imports a picked file through ImportActivity,
 * exports to a file in the settings directory, and opens the type finders, settings, help and the
 * record log.
 */
package com.selberio.neteyeIntel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.WebCamViewerCommon.LogViewerActivity;
import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.selberio.neteyeIntel.background.RecordStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** "Manage cameras": the camera list, with add, edit, enable/disable, delete, import and export. */
public class CamerasActivity extends BaseListActivity {
	static final String TAG = CamerasActivity.class.getSimpleName();
	/**
	 * -1 means there is no camera to scroll to.
	 */
	public static final String EXTRA_CAMERA_ID = "cameraId";
	public static final String EXPORT_FILENAME = "cameras.xml";
	static final int REQUEST_FIND_CAMERA_TYPE = 1;
	static final int REQUEST_IMPORT_FILE = 2;
	static final int MAX_CAMERAS_NOT_UPGRADED = 6;

	/**
	 * Static so the flag outlives the screen that adds the camera; the next loadRows reads it
	 * once.
	 */
	static boolean g_bSetLastPositionAsLastRow;

	final List<CameraRow> _rows = new ArrayList<CameraRow>();
	ArrayAdapter<CameraRow> _adapter;
	/**
	 * Cleared to -1 once the list has scrolled to it.
	 */
	int _iScrollToCameraId;

	public static Intent getActivityIntent(Context ctx, int firstCameraId) {
		Intent output = new Intent(ctx, CamerasActivity.class);
		output.putExtra(EXTRA_CAMERA_ID, firstCameraId);
		// Reuses an existing camera list instead of stacking another on top.
		output.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return output;
	}
	public static void restartActivity(Activity activity) {
		restartActivity(activity, -1);
	}
	public static void restartActivity(Activity activity, int cameraId) {
		activity.startActivity(getActivityIntent(activity, cameraId));
	}
	/** the record-mode log, as the camera list and the camera views show it */
	static Intent createLogIntent(final Activity activity) {
		// The two append hooks below do nothing here.
		return LogViewerActivity.createIntent(activity, new LogViewerActivity.GetLogInterface() {
			public String getLogTitle() {
				return activity.getString(R.string.record_log_title);
			}
			public String getLogContent() {
				return RecordStatus.getSingleton(activity.getApplicationContext()).getLogger().getCurrentLogContent();
			}
			public String getAppInfo() {
				// The app name and version, the device maker and model, and the Android release,
				// in one line.
				return activity.getString(R.string.app_name) + " v" + Settings.getVersionNumber(activity) + ", " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
			}
			public void setupAppend(LogViewerActivity logViewerActivity) {
			}
			public void closeAppend(LogViewerActivity logViewerActivity) {
			}
		});
	}

	/** the next camera list makes the last enabled camera the selected one (a camera was just added) */
	public static void setLastPositionAsLastRow() {
		g_bSetLastPositionAsLastRow = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cameras);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.menubutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addCamera(null);
			}
		});

		_adapter = new ArrayAdapter<CameraRow>(this, R.layout.camera_row, _rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycles convertView, so the camera_row layout's root must be a CameraRowView.
				CameraRowView view = (CameraRowView) (convertView != null ? convertView : getLayoutInflater().inflate(R.layout.camera_row, parent, false));
				CameraRow row = getItem(position);
				view.setRowInfo(CamerasActivity.this, row._id);
				// A null flag counts as enabled. Otherwise only "true" (any case) is enabled.
				view.getCheckBox().setChecked(row.enabled == null || Boolean.parseBoolean(row.enabled));
				view.getNameTextView().setText(row.name);
				view.getGroupTextView().setText(row.setNames);
				view.getSelector().setText(row.type);
				return view;
			}
		};
		setListAdapter(_adapter);
		registerForContextMenu(getListView());
		// Read once here, so a later intent with the same screen still open doesn't scroll.
		_iScrollToCameraId = getIntent().getIntExtra(EXTRA_CAMERA_ID, -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadRows();
	}

	void loadRows() {
		WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
		dbHelper.open();
		if (g_bSetLastPositionAsLastRow) {
			// Cleared before use, so only the first list after an add moves the position.
			g_bSetLastPositionAsLastRow = false;
			SharedPreferences prefs = getSharedPreferences(Settings.SHARED_PREFS_NAME, MODE_PRIVATE);
			Settings settings = Settings.createFromSharedPreferences(prefs);
			// The position of the last enabled row: 4 enabled rows give 3, and none gives 0, never
			// -1.
			settings.setLastPosition(Math.max(0, dbHelper.fetchAllRows(true).size() - 1));
			settings.saveToSharedPreferences(prefs);
		}
		_rows.clear();
		// false fetches disabled rows too, unlike the camera views.
		_rows.addAll(dbHelper.fetchAllRows(false));
		dbHelper.close();
		_adapter.notifyDataSetChanged();

		for (int i = 0; i < _rows.size(); i++) {
			if (_rows.get(i)._id == _iScrollToCameraId) {
				getListView().setSelection(i);
				// Reset after scrolling, so reloads after a toggle or delete don't jump back.
				_iScrollToCameraId = -1;
			}
		}
	}

	/** called by the row's check box */
	public void setCameraEnabledInDb(int cameraId, boolean bEnabled) {
		WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
		dbHelper.open();
		CameraRow row = dbHelper.fetchRow(cameraId);
		if (row != null) {
			// Stored as the text "true" or "false".
			row.enabled = Boolean.toString(bEnabled);
			dbHelper.updateRow(row);
		}
		dbHelper.close();
		// Reloaded so the check box and list match the database.
		loadRows();
	}

	/** opens EditCameraActivity on a new camera of the given type (null: the type last entered) */
	void addCamera(String strType) {
		WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
		dbHelper.open();
		int iCount = WebCamCamerasDbUtils.getTotalCameraCount(dbHelper);
		dbHelper.close();
		// Counts every camera, enabled or not, so a user with 6 cameras and no upgrade is sent to
		// the upgrade screen instead.
		if (!UpgradeUtils.isUpgraded(this) && iCount >= MAX_CAMERAS_NOT_UPGRADED) {
			Toast.makeText(this, getString(R.string.max_cameras_reached, MAX_CAMERAS_NOT_UPGRADED), Toast.LENGTH_LONG).show();
			UpgradeUtils.startUpgradeActivity(this, null, getString(R.string.menu_upgrade), null, null);
		}
		else {
			Settings settings = Settings.createFromSharedPreferences(getSharedPreferences(Settings.SHARED_PREFS_NAME, MODE_PRIVATE));
			CameraRow row = new CameraRow();
			// Numbered from the total count, so with 3 cameras the new one is "Camera 4".
			row.name = "Camera " + (iCount + 1);
			// A type from the finder wins over the last type entered.
			row.type = strType != null ? strType : settings.getType();
			row.url = settings.getUrl();
			row.username = settings.getUsername();
			row.password = settings.getPassword();
			// Nothing is written to the database here; the row goes to the edit screen.
			EditCameraActivity.startActivity(this, row);
		}
	}

	void deleteCamera(final CameraRow row) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.confirm_delete_camera_title)
			.setMessage(getString(R.string.confirm_delete_camera_question, row.name))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// Deletes by id only after OK; cancel leaves the list as it was.
				public void onClick(DialogInterface dialog, int which) {
					WebCamCamerasDb dbHelper = new WebCamCamerasDb(CamerasActivity.this);
					dbHelper.open();
					dbHelper.deleteRow(row._id);
					dbHelper.close();
					loadRows();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/** writes the camera list as XML to <settings dir>/cameras.xml */
	void exportCameras() {
		WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
		dbHelper.open();
		String strXml = WebCamCamerasDbUtils.exportCamerasToXml(dbHelper, null);
		dbHelper.close();
		File f = new File(Settings.DEFAULT_SETTINGS_DIR, EXPORT_FILENAME);
		// Creates the settings directory if needed, and the result isn't checked; a write failure
		// shows up as bOk false.
		f.getParentFile().mkdirs();
		// Returns false instead of throwing, so the dialog below can report either outcome with
		// the path.
		boolean bOk = SdCardUtils.writeToFileNoEx(f.getAbsolutePath(), strXml);
		new AlertDialog.Builder(this)
			.setMessage(getString(bOk ? R.string.alert_export_succeeded : R.string.alert_export_failed, f.getAbsolutePath()))
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Opens the edit screen on the tapped row, whether it is enabled or not.
		EditCameraActivity.startActivity(this, _rows.get(position));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.camera_item_option, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean output = true;
		// The position of the long-pressed list item, from the context-menu info.
		CameraRow row = _rows.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		switch (item.getItemId()) {
			case R.id.edit_camera:
				EditCameraActivity.startActivity(this, row);
				break;
			case R.id.delete_camera:
				deleteCamera(row);
				break;
			default:
				output = super.onContextItemSelected(item);
				break;
		}
		return output;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cameras_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean output = true;
		switch (item.getItemId()) {
			case R.id.btnAdd:
				addCamera(null);
				break;
			case R.id.app_settings:
				// Flags the settings screen so it returns here afterwards.
				SettingsActivity.setReturnToManageCameras();
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.import_export: {
				// Any file type can be picked, and the result is handed on as text/xml.
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("*/*");
				i.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(i, REQUEST_IMPORT_FILE);
			} break;
			case R.id.btnExport:
				exportCameras();
				break;
			case R.id.btnFind:
				startActivityForResult(FindCameraTypeActivity.createIntent(this), REQUEST_FIND_CAMERA_TYPE);
				break;
			case R.id.determine_type:
				startActivity(DetermineTypeActivity.createIntent(this));
				break;
			case R.id.help:
				WebCamHelpActivity.showHelpContent(this, getActivityIntent(this, -1));
				break;
			case R.id.web_content:
				WebActivity.showAboutActivity(this);
				break;
			case R.id.log:
				startActivity(createLogIntent(this));
				break;
			default:
				output = super.onOptionsItemSelected(item);
				break;
		}
		return output;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and empty results are ignored.
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == REQUEST_FIND_CAMERA_TYPE) {
				// Null when the finder gives no type, and then addCamera uses the last type
				// entered.
				addCamera(data.getStringExtra(FindCameraTypeActivity.RESULT_EXTRA_ADD_TYPE));
			}
			else if (requestCode == REQUEST_IMPORT_FILE && data.getData() != null) {
				// The import runs in its own activity, and this list reloads when it resumes.
				Intent i = new Intent(this, ImportActivity.class);
				i.setDataAndType(data.getData(), "text/xml");
				startActivity(i);
			}
		}
	}
}
