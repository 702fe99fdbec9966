/*
 * Shows every enabled camera as a grid tile, one frame thread per camera indexed by its row
 * position. startCameras sizes the grid from the settings and starts the threads, and notifyFrame
 * updates the tile with the same index. A single tap opens that camera's detail view through
 * showCamera, and a fling switches to the next or previous saved camera group.
 */
package com.selberio.neteyeIntel;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;

import com.obmetra.DriverCommonUi.MatrixView;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.selberio.neteyeIntel.background.BackgroundService;

import java.util.Date;
import java.util.List;

/** The matrix view: every enabled camera's live frame in a grid; a tap opens the camera's detail view, a fling recalls the next camera group. */
public class MatrixViewActivity extends CameraViewActivity implements MatrixView.LoadListener {
	MatrixView m_matrixView;

	public MatrixViewActivity() {
		super(BackgroundService.ACTIVE_MODE.MATRIX_VIEW);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!m_settings.getShowStatusBarMatrix())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.matrix_view);
		findViewById(R.id.menubutton).setOnClickListener(v -> openOptionsMenu());
		m_matrixView = (MatrixView) findViewById(R.id.matrix);
		m_matrixView.setLoadListener(this);
	}

	@Override
	protected void onDestroy() {
		// The matrix view is released before the base class tears the activity down.
		m_matrixView.destroy();
		super.onDestroy();
	}

	@Override
	void startCameras() {
		m_matrixView.setColumnCount(m_settings.getMatrixViewColumns());
		m_matrixView.setNameFontSize(m_settings.getMatrixNameFontSize());
		m_matrixView.setIgnoreAspectRatio(m_settings.getMatrixViewIgnoreAspectRatio());
		m_matrixView.setSounds(m_settings.getConnLossSound(this));
		m_matrixView.setCameraCount(m_rows.size());
		// Each tile gets an equal share of the screen width, with height at 4:3: 1080 pixels over
		// 3 columns gives 360 by 270; the max keeps a zero column count from dividing by zero.
		int iWidth = getResources().getDisplayMetrics().widthPixels / Math.max(1, m_settings.getMatrixViewColumns());
		for (int i = 0; i < m_rows.size(); i++) {
			CameraInterface camera = createCamera(m_rows.get(i));
			// Every tile starts with the loading bitmap; a camera that createCamera could not
			// build keeps it, since no frame thread starts for it.
			m_matrixView.setCamera(i, m_rows.get(i).name, null, false, LastBitmapCache.getBitmapLoading(getResources()), false);
			if (camera != null)
				startFrameThread(i, m_rows.get(i), camera, iWidth, iWidth * 3 / 4);
		}
		m_matrixView.requestLayout();
		m_matrixView.invalidate();
	}

	@Override
	void notifyFrame(int iIndex, Bitmap frame) {
		// A failed frame clears the tile's time and shows the not-available bitmap instead.
		m_matrixView.setCamera(iIndex, m_rows.get(iIndex).name, frame != null ? new Date() : null, frame != null, frame != null ? frame : LastBitmapCache.getBitmapNotAvailable(getResources()), false);
		m_matrixView.invalidate();
	}

	public boolean onSingleTap(int iCam) {
		// A negative index means the tap hit no tile, so it is not handled.
		if (iCam >= 0)
			showCamera(iCam);
		return iCam >= 0;
	}

	public boolean onDoubleTap(int iCam) {
		return false;
	}

	/** iDir 1 recalls the next camera group, 0 the one before */
	public boolean onFling(int iDir) {
		WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
		dbHelper.open();
		List<String> names = WebCamCamerasDbUtils.getSelectionNames(dbHelper);
		dbHelper.close();
		if (names.isEmpty())
			return false;
		int i = names.indexOf(m_settings._strLastSetName);
		// The index wraps around the list: with 3 groups at index 1, a backward fling gives (0 +
		// 3) % 3 = 0; with the current group unknown (-1), forward gives 0 and backward gives (2 +
		// 3) % 3 = 2; any iDir other than 1 counts as backward.
		i = (iDir == 1 ? i + 1 : (i < 0 ? names.size() : i) - 1) + names.size();
		recallGroup(names.get(i % names.size()));
		return true;
	}

	public void notifyInitializedGrids() {
	}
}
