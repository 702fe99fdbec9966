/*
 * Lists every camera row from the database by name and, when one is tapped, binds the widget id
 * from the launching intent to that row's id, then returns RESULT_OK carrying the widget id.
 * onCreate loads _rows once and builds the adapter from the same list in the same order, so a
 * clicked position indexes _rows directly.
 */
package com.selberio.neteyeIntel;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.selberio.neteyeIntel.background.BackgroundService;
import com.selberio.neteyeIntel.background.WidgetCameraProvider;

import java.util.ArrayList;
import java.util.List;

/** The widget's configuration screen (APPWIDGET_CONFIGURE): the camera picked is the one the widget shows. */
public class SelectCameraActivity extends BaseListActivity {
	static final String TAG = SelectCameraActivity.class.getSimpleName();

	/**
	 * Stays INVALID_APPWIDGET_ID until onCreate reads the launching intent's extra.
	 */
	int _iWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Kept after the database is closed; list position n shows _rows.get(n).
	 */
	List<CameraRow> _rows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// backing out leaves the widget unplaced
		setResult(RESULT_CANCELED);
		setContentView(R.layout.select_camera);

		_iWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// Without a widget id there is nothing to bind, and the canceled result is already set.
		if (_iWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
		dbHelper.open();
		_rows = dbHelper.fetchAllRows(false);
		dbHelper.close();

		List<String> names = new ArrayList<String>();
		for (CameraRow row : _rows)
			names.add(row.name);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Context ctx = getApplicationContext();
		// a widget configured again keeps its place in the widget count
		boolean bNewWidget = WidgetUtils.getCameraRowIdForWidgetId(ctx, _iWidgetId) == null;
		// Must follow the lookup above: once the mapping is stored, that lookup no longer returns
		// null and a new widget would never be counted.
		WidgetUtils.addWidgetIdForCameraRowId(ctx, _iWidgetId, (long) _rows.get(position)._id);
		if (bNewWidget)
			WidgetCameraProvider.incWidgetProvider(ctx);

		Intent result = new Intent();
		// The result must name the same widget id that the launching intent supplied.
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _iWidgetId);
		setResult(RESULT_OK, result);

		// the widget shows its camera's frame right away
		BackgroundService.actionUpdateNow(ctx, _iWidgetId, true);
		finish();
	}
}
