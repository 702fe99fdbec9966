/*
 * Drives the screen for creating or editing one camera record held in `_row`. The record comes
 * from an intent extra, from the static `EditCameraMoreActivity._row` handoff, or from a URL
 * shared by a browser. Four spinners cascade: category fills camera type, and type configures the
 * fields and fills the URL-type spinner, which fills the camera-instance spinner. Each step
 * resolves a provider through `CameraFactory`, falling back to the compatible-type map. A daemon
 * `ImageLoader` thread fetches preview images and a single-thread executor runs the Test button's
 * checks, both reporting to the UI thread through `m_handler`. Before a test, the "more" handoff,
 * a save or the back check, `updateRowFromUi` copies the widgets into `_row`.
 */
package com.selberio.neteyeIntel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.view.GestureDetectorCompat;
import android.text.util.Linkify;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.DemoCams;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.selberio.neteyeIntel.background.BackgroundService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Widgets are looked up once in onCreate; every handler reads and writes the shared `_row`, so the
 * fields here are only valid after onCreate has run past the point where `_row` is known to be
 * non-null.
 */
public class EditCameraActivity extends BaseActivity {
    /**
     * Intent extra key under which the `CameraRow` to edit is passed; `startActivity` and onCreate
     * both use it.
     */
    public static final String CAMERA_ROW_KEY = "cameraRow";

    /**
     * Message id for `m_handler`: the preview loader sends it with a `Bitmap` or null in `obj`.
     */
    private static final int HANDLER_PREVIEW_DONE = 0xdeadbef0;
    /**
     * Message id for `m_handler`: the Test task sends it with a string resource id in `arg1` and a
     * `Bitmap`, a `String` or null in `obj`.
     */
    private static final int HANDLER_TEST_DONE = 0xdeadbeef;

    private static final String TAG = EditCameraActivity.class.getSimpleName();

    GestureDetectorCompat _gestureDetector;

    CameraRow   _row;
    /**
     * Hash of the row as it was on entry; doBack compares against it to decide whether to ask
     * before discarding. Zero means not yet taken, and the end of onCreate fills it.
     */
    int         _initialRowHash;
    /**
     * Set only when Save inserts a new database row; `startLastActivity` uses it to position or
     * select the new entry.
     */
    boolean     _bWasAdded;
    /**
     * True when the row was built from a plain http(s) URL shared to this screen;
     * `startLastActivity` then opens the viewer instead of restarting the camera list.
     */
    boolean     bAddFromBrowser;

    Spinner     spinnerCamCategories;
    Spinner     spinnerCamType;
    Spinner     spinnerCamInstance;
    Spinner     spinnerUrlType;

    TextView    labelIp;
    EditText    editIp;
    TextView    labelPort;
    EditText    editPort;

    EditText    viewName;
    EditText    viewUrl;
    EditText    editCamInstance;
    EditText    editUsername;
    EditText    editPassword;

    ViewGroup   _layoutPortOverrides;
    TextView    _lblPortOverride1;
    EditText    _editPortOverride1;
    CheckBox    _chkPortSslOverride1;

    TextView    _lblPortOverride2;
    EditText    _editPortOverride2;
    CheckBox    _chkPortSslOverride2;

    CheckBox    _chkPortSsl;
    Button      _btnFind;
    /**
     * True when the resolved provider has capability bit 2048; it switches labels to the webcam
     * strings and hides the Find and More buttons.
     */
    boolean     _bIsWebCam;
    /**
     * Records whether the current touch sequence started over the preview, so flings that begin
     * elsewhere are ignored.
     */
    boolean     _bDownInsidePreview;

    ImageView   imagePreview;
    /**
     * Volatile because it is read from spinner handlers and the gesture callbacks; it is created
     * once in onCreate and stays for the activity's life.
     */
    volatile ImageLoader        m_currThread;
    private Handler             m_handler;
    ScrollView _scrollView;

    WifiManager.WifiLock     _wifiLock;
    PowerManager.WakeLock    _wl;

    /**
     * Taken from the `RETURN_TO_LAST_ACTIVITY` extra; when true, leaving this screen just finishes
     * without restarting the camera list.
     */
    boolean         bReturnToLastActivity;

    public static final String RETURN_TO_LAST_ACTIVITY = "returnToLastActivity";

    /**
     * Clears the static handoff from the "more" screen so onCreate does not mistake a leftover row
     * for one returning from there.
     */
    public static void startActivity(Activity caller, CameraRow row) {
        Intent i = new Intent(caller, EditCameraActivity.class);
        i.putExtra(CAMERA_ROW_KEY, row);
        caller.startActivity(i);
        EditCameraMoreActivity._row = null;
    }

    /**
     * Single preview worker that holds at most one pending camera: a later `setCamera` replaces an
     * earlier one that has not yet been taken, so only the newest selection is fetched.
     */
    public class ImageLoader extends Thread {
        volatile CameraInterface _camera;

        /**
         * The interrupt either wakes the idle sleep below or marks a fetch already in progress as
         * stale, so that fetch's bitmap is cached but not posted.
         */
        void setCamera(CameraInterface camera) {
            _camera = camera;
            interrupt();
        }

        @Override
        public void run() {
            // The finishing check runs between fetches; a thread parked in the sleep below only
            // re-checks it after being interrupted.
            while (!EditCameraActivity.this.isFinishing()) {
                if (_camera == null) {
                    try {
                        // An effectively endless sleep used as an idle wait; only an interrupt
                        // from `setCamera` or `stopPreview` ends it.
                        Thread.sleep(Long.MAX_VALUE);
                    }
                    catch(InterruptedException ignore) {
                        Thread.interrupted();
                    }
                    continue;
                }
                // Taking and clearing the pending camera first lets a `setCamera` that arrives
                // during the fetch be detected at the post check below.
                CameraInterface camera = _camera;
                _camera = null;
                try {
                    Bitmap b = camera.getBitmap(320, 240, false);
                    if (b != null) {
                        LastBitmapCache.prune();
                        // Frames more than twice as wide as tall are treated as interlaced. For
                        // example, 640x240 gives 480 < 640 and width ≤ 640, so it is scaled up
                        // vertically; 1280x360 gives 720 < 1280 and width > 640, so it is scaled
                        // down horizontally; 320x240 gives 480, which is not below 320, so it is
                        // left untouched.
                        if (b.getHeight()*2 < b.getWidth()) {
                            // image looks interlaced - if not same bitmap as previous image, then deinterlace
                            if (b != LastBitmapCache.getLastBitmap(camera.getUrlRoot())) {
                                if (b.getWidth()<= 640)
                                    b = WebCamUtils.deinterlaceByScalingUpVertically(b, true);
                                else
                                    b = WebCamUtils.deinterlaceByScalingDownHorizontally(b, true);
                            }
                        }
                        // Cached under the camera's URL root so that reselecting the same camera
                        // in spinnerCamInstance_onItemSelected shows it at once without a new
                        // fetch.
                        LastBitmapCache.setBitmap(camera.getUrlRoot(), b);
                    }

                    if (EditCameraActivity.this.isFinishing()) {
                        break;
                    }
                    // The bitmap is posted only if no newer camera was queued and no interrupt
                    // arrived during the fetch. Otherwise the stale result is dropped, so an older
                    // image cannot overwrite the preview of a newer selection.
                    if (_camera == null  &&  !Thread.currentThread().isInterrupted()) {
                        Message msg = m_handler.obtainMessage(HANDLER_PREVIEW_DONE, b);
                        m_handler.sendMessage(msg);
                    }
                }
                catch (OutOfMemoryError e) {
                    // On out-of-memory the whole bitmap cache is dropped and a collection
                    // requested; the toast is posted to the UI thread because a Toast must be
                    // shown from a thread with a Looper.
                    LastBitmapCache.clearCache();
                    System.gc();
                    EditCameraActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast t = Toast.makeText(EditCameraActivity.this, R.string.out_of_memory, Toast.LENGTH_LONG);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        }
                    });
                }
                catch (Exception e) {
                    Log.e(TAG, "image loader", e);
                    // The message text is built here on the worker thread; only showing the toast
                    // is moved to the UI thread.
                    final String strMsg = EditCameraActivity.this.getString(R.string.error_msg, e.toString());
                    EditCameraActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast t = Toast.makeText(EditCameraActivity.this, strMsg, Toast.LENGTH_LONG);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        }
                    });
                }
                finally {
                    // Each preview camera is used for exactly one fetch and torn down here whether
                    // the fetch succeeded, failed or threw.
                    CameraUtils.disconnect(camera, true, true);
                    CameraUtils.logout(camera);
                    CameraUtils.discard(camera);
                }
                // Clears any interrupt that arrived during the fetch so the next loop iteration
                // starts with a clean flag: it either takes the newly queued camera or sleeps.
                Thread.interrupted();
            }
            Log.d(TAG, "image loader exiting");
        }
    }

    /**
     * Static, so the fling tip toast is shown at most once per process, not once per screen.
     */
    static boolean g_spinnerChangeTipShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.edit_camera);

        // One-time background initialisation is run with a fresh Settings holder before the camera
        // factory is queried below.
        BackgroundService.runOneTimeInit(getApplicationContext(), new Ptr<Settings>());

        ImageButton btnBack = (ImageButton) findViewById(R.id.back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doBack();
            }
        });

        Intent intent = getIntent();
        if (intent != null  &&  intent.getExtras() != null) {
            // The row normally arrives as a serialisable extra under `CAMERA_ROW_KEY`.
            _row = (CameraRow) intent.getExtras().get(CAMERA_ROW_KEY);

            // Returning from the "more" screen, the edited row comes back through a static. The
            // hash of the intent's original row is kept so doBack still compares against the state
            // before any editing.
            if (EditCameraMoreActivity._row != null) {
                // restore from "more" button
                _initialRowHash = _row != null ? _row.hashCode() : 0;
                _row = EditCameraMoreActivity._row;
                EditCameraMoreActivity._row = null;
            }
        }

        // No row passed in, so the intent is treated as a shared link: its data string is tried
        // first, then `EXTRA_TEXT`, which is accepted only for http: or https: text.
        if (_row == null) {
            // maybe from browser
            String strUrl = null;

            if (strUrl == null   &&  intent != null)
                strUrl = intent.getDataString();

            if (strUrl == null  &&  intent != null) {
                strUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (strUrl != null) {
                    // if not an http url, then it wasn't intended for us
                    if (!strUrl.startsWith("http:")  &&  !strUrl.startsWith("https:"))
                        strUrl = null;
                }
            }

            boolean bHandled = false;

            if (strUrl != null) {

                // Without an upgrade, a URL cannot add a camera once six already exist. For
                // example, with 6 stored cameras this shows the limit toast, opens the upgrade
                // screen and finishes.
                if (!UpgradeUtils.isUpgraded(this)) {
                    WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
                    dbHelper.open();
                    int cams = WebCamCamerasDbUtils.getTotalCameraCount(dbHelper);
                    dbHelper.close();
                    if (cams >= 6) {
                        String strMsg = getResources().getString(R.string.max_cameras_reached, 6);
                        Toast t = Toast.makeText(this, strMsg, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                        UpgradeUtils.startUpgradeActivity(this, null, getString(R.string.menu_upgrade), null, null);
                        finish();
                        return;
                    }
                }

                if (strUrl.contains(".ipcam?")) {
                    strUrl = strUrl.replace("https://", "ipcam://");
                    strUrl = strUrl.replace("http://", "ipcam://");
                }

                // A plain http(s) link becomes a Generic URL row with no credentials; that type
                // string must match the provider name used again further down.
                if (strUrl.startsWith("http:") || strUrl.startsWith("https:")) {
                    bHandled = true;
                    _row = new CameraRow();
                    _row.name = "from browser";
                    _row.type = " Generic URL (e.g. http://x.com/image.jpg)";
                    _row.url = strUrl;
                    _row.username = null;
                    _row.password = null;

                    bAddFromBrowser= true;
                }
                else if (strUrl.startsWith("ipcam:")) {
                    // An ipcam link is kept only if it parses into a row and
                    // `DemoCams.isValidCameraRow` accepts it; otherwise `bHandled` stays false.
                    _row = CameraRow.createFromIpcamScheme(strUrl);
                    if (_row != null) {
                        if (DemoCams.isValidCameraRow(this, _row))
                            bHandled = true;
                        else
                            _row = null;
                    }
                }
            }

            // Every unhandled case ends here with a toast and finish; the early return matters
            // because everything below dereferences `_row`.
            if (!bHandled) {
                Toast t = Toast.makeText(this, R.string.url_is_not_image, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                finish();
                return;
            }

        }
        bReturnToLastActivity = getIntent().getBooleanExtra(RETURN_TO_LAST_ACTIVITY, false);

        // The loader is started before any spinner selection can call `setCamera` on it; as a
        // daemon thread it does not hold up process exit.
        m_currThread = new ImageLoader();
        m_currThread.setDaemon(true);
        m_currThread.start();

        imagePreview = (ImageView) findViewById(R.id.preview);

        // Flings over the preview cycle spinners: horizontal flings step the camera instance and
        // vertical flings step the URL type.
        _gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Flings that did not start over the preview, or that arrive while the instance
                // spinner is hidden, are consumed without effect.
                if (!_bDownInsidePreview)
                    return true;
                if (spinnerCamInstance.getVisibility() == View.GONE)
                    return true;
                if (e1 == null || e2 == null)
                    return true;
                final int iThresholdDp = 80;
                final float scale = EditCameraActivity.this.getResources().getDisplayMetrics().density;
                // The 80dp threshold is converted to pixels with rounding; at density 2.0 that is
                // (int)(160 + 0.5) = 160 px.
                final int iGestureThreshold = (int) (iThresholdDp * scale + 0.5f);
                int iXOffset = (int)(e2.getRawX() - e1.getRawX());
                int iYOffset = (int)(e2.getRawY() - e1.getRawY());
                // The dominant axis decides the spinner. A right fling selects the previous
                // instance and a left fling the next, both wrapping; with 5 items, a right fling
                // at position 0 goes to 4.
                if (Math.abs(iXOffset) > Math.abs(iYOffset)) {
                    if (Math.abs(iXOffset) > iGestureThreshold) {
                        int iPosition = spinnerCamInstance.getSelectedItemPosition();
                        if (iXOffset > 0) {
                            if (--iPosition < 0)
                                iPosition = spinnerCamInstance.getCount() - 1;
                        }
                        else {
                            if (++iPosition >= spinnerCamInstance.getCount())
                                iPosition = 0;
                        }
                        spinnerCamInstance_setSelection(iPosition);
                        spinnerCamInstance.requestFocusFromTouch();
                        _scrollView.scrollBy(0,1000);
                    }
                }
                else
                {
                    // Vertically, a downward fling selects the next URL type and an upward fling
                    // the previous, both wrapping at the ends.
                    if (Math.abs(iYOffset) > iGestureThreshold) {
                        int iPosition = spinnerUrlType.getSelectedItemPosition();
                        if (iYOffset > 0) {
                            if (++iPosition >= spinnerUrlType.getCount())
                                iPosition = 0;
                        }
                        else {
                            if (--iPosition < 0)
                                iPosition = spinnerUrlType.getCount() - 1;
                        }
                        spinnerUrlType_setSelection(iPosition);
                        spinnerUrlType.requestFocusFromTouch();
                        _scrollView.scrollBy(0,1000);
                    }
                }
                return true;
            }
        });

        _scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Only touches whose Y lies inside the preview's visible rectangle are fed to the gesture
        // detector and consumed. Elsewhere, returning false leaves normal scrolling to the
        // ScrollView. Both values are in the scroll view's coordinates.
        _scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean bHandled = true;
                Rect r = new Rect();
                imagePreview.getDrawingRect(r);
                _scrollView.getChildVisibleRect(imagePreview, r, null);
                float fY = event.getY();
                if (fY >= r.top  &&  fY <= r.bottom) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        _bDownInsidePreview = true;
                    _gestureDetector.onTouchEvent(event);
                }
                else {
                    _bDownInsidePreview = false;
                    bHandled = false;
                }
                return bHandled;
            }
        });


        // Created on the UI thread, so both the loader and the test task update views only through
        // this handler.
        m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == HANDLER_TEST_DONE) {
                        _pd.dismiss();

                        // The type of `obj` decides its use: a Bitmap means a successful test
                        // image, and a String is the format argument for messages that include a
                        // port. `getString(arg1, strOptional)` fills that argument into the
                        // resource text.
                        Bitmap b = (msg.obj!=null  &&  msg.obj instanceof Bitmap) ? (Bitmap) msg.obj : null;
                        String strOptional = (msg.obj!=null  &&  msg.obj instanceof String) ? (String) msg.obj : null;
                        String strMsg = EditCameraActivity.this.getString(msg.arg1, strOptional);
                        new AlertDialog.Builder(EditCameraActivity.this).setMessage(strMsg).setPositiveButton(android.R.string.ok, null).create().show();
                        TextView help = (TextView) findViewById(R.id.help_content);
                        help.setVisibility(View.GONE);
                        imagePreview.setVisibility(View.VISIBLE);
                        // After a test the help text is hidden and the preview shows the test
                        // image or the not-available placeholder.
                        if (b != null)
                            imagePreview.setImageBitmap(b);
                        else
                            imagePreview.setImageBitmap(LastBitmapCache.getBitmapNotAvailable(getResources()));
                    }
                    else if (msg.what == HANDLER_PREVIEW_DONE) {
                        Bitmap b = (Bitmap) msg.obj;
                        if (b != null)
                            imagePreview.setImageBitmap(b);
                        else
                            imagePreview.setImageBitmap(LastBitmapCache.getBitmapNotAvailable(getResources()));
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "failed to handle msg " + msg.what, e);
                }

                // The Test button is re-enabled after every message, including preview messages
                // and messages whose handling threw.
                Button btnTest = (Button) findViewById(R.id.btnTest);
                btnTest.setEnabled(true);
            }
        };

        viewName = (EditText) findViewById(R.id.name);
        if (_row.name != null)
            viewName.setText(_row.name);

        viewUrl = (EditText) findViewById(R.id.url);

        labelIp = (TextView) findViewById(R.id.ip_label);
        editIp = (EditText) findViewById(R.id.ip);

        labelPort = (TextView) findViewById(R.id.port_label);
        editPort = (EditText) findViewById(R.id.port);

        _chkPortSsl = (CheckBox) findViewById(R.id.portSsl);
        // Toggling SSL only changes the port hint. The type comes from the type spinner once it
        // has a selection, else from the row, with the same compatible-type fallback as elsewhere.
        _chkPortSsl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // set port hint
                String strType = _row.type;
                if (spinnerCamType != null  &&   spinnerCamType.getSelectedItem() != null)
                    strType = spinnerCamType.getSelectedItem().toString();
                // Lookup pattern used throughout: an exact provider name first, else the
                // compatible map, which `getSortedMakeModelsWithCompatibles` is called to prepare
                // before it is read.
                CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(strType);
                if (provider == null) {
                    CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
                    Map<String,String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
                    String strType2 = mapTypeToCompatibleType.get(strType);
                    provider = CameraFactory.getSingleton().getProvider(strType2);
                }
                if (provider != null)
                    setPortHint(provider);
            }
        });

        String strUrl = _row.url;
        if (strUrl != null  &&  strUrl.trim().length() > 0)
            viewUrl.setText(strUrl);

        _layoutPortOverrides = (ViewGroup) findViewById(R.id.portOverridesLayout);
        _lblPortOverride1 = (TextView) findViewById(R.id.portOverrideLabel1);
        _editPortOverride1 = (EditText) findViewById(R.id.portOverrideEdit1);
        _chkPortSslOverride1 = (CheckBox) findViewById(R.id.portSslOverride1);
        _lblPortOverride2 = (TextView) findViewById(R.id.portOverrideLabel2);
        _editPortOverride2 = (EditText) findViewById(R.id.portOverrideEdit2);
        _chkPortSslOverride2 = (CheckBox) findViewById(R.id.portSslOverride2);

        // Initial provider resolution. If the type is known only through the compatible map,
        // `_row.type` is rewritten to the compatible name so later lookups find it directly.
        CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(_row.type);

        if (provider == null) {
            CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
            Map<String,String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
            String strType2 = mapTypeToCompatibleType != null ? mapTypeToCompatibleType.get(_row.type) : null;
            if (strType2 != null) {
                provider = CameraFactory.getSingleton().getProvider(strType2);
                if (provider != null) {
                    _row.type = strType2;
                }
            }
        }


        // Lays out the IP/port fields from the row's URL before the spinners are assigned;
        // `spinnerCamType` is still null here, so the focus-order calls inside are skipped.
        enableDisableUiForIpCamUrl(provider, true);


        spinnerUrlType = (Spinner) findViewById(R.id.url_type);

        // Rebuilds the instance list for the chosen root URL using the same steps as
        // `spinnerUrlType_onItemSelected`; nothing happens when `getRootUrl` yields null.
        spinnerUrlType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                String strType = spinnerCamType.getSelectedItem().toString();
                CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(strType);
                if (provider == null) {
                    CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
                    Map<String,String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
                    String strType2 = mapTypeToCompatibleType.get(strType);
                    provider = CameraFactory.getSingleton().getProvider(strType2);
                }

                String strUrlRoot = getRootUrl(provider);
                if (strUrlRoot != null) {
                    String[] types = provider.getSelectableCamInstances(EditCameraActivity.this, strUrlRoot);
                    Arrays.sort(types);


                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditCameraActivity.this, android.R.layout.simple_spinner_item, types);
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    spinnerCamInstance.setAdapter(adapter);

                    // The row's saved instance is preselected when present in the sorted list,
                    // else the first entry.
                    int iSelectedPosition = 0;
                    for (int i=0; i < spinnerCamInstance.getCount(); i++) {
                        if (spinnerCamInstance.getItemAtPosition(i).equals(_row.camInstance)) {
                            iSelectedPosition = i;
                            break;
                        }
                    }
                    spinnerCamInstance_setSelection(iSelectedPosition);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // With no URL type selected there are no instances to offer, so the instance
                // spinner is emptied.
                spinnerCamInstance.setAdapter(null);
            }
        });

        editCamInstance = (EditText) findViewById(R.id.camInstance);
        editCamInstance.setText(_row.camInstance!=null ? _row.camInstance : "");

        spinnerCamInstance = (Spinner) findViewById(R.id.cam_instance_type);
        // An instance selection drives the preview; losing the selection stops it.
        spinnerCamInstance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                spinnerCamInstance_onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                stopPreview();
            }
        });

        _bIsWebCam = false;

        // If no provider resolved, the row falls back to the Generic URL type so the code below
        // has a provider to query.
        if (provider == null) {
            _row.type = " Generic URL (e.g. http://x.com/image.jpg)";
            provider = CameraFactory.getSingleton().getProvider(_row.type);
        }

        // Capability 2048 sets `_bIsWebCam`, which changes the title and the field labels and
        // later hides Find and More.
        if (provider.hasCapability(2048))
            _bIsWebCam = true;
        TextView activityTitle = (TextView) findViewById(R.id.activityTitle);
        activityTitle.setText(_bIsWebCam ? R.string.browse_camera_name : R.string.edit_camera_name);

        if (_bIsWebCam) {
            TextView tvCategory = (TextView) findViewById(R.id.cam_category_label);
            tvCategory.setText(R.string.edit_webcamera_category_label);
            tvCategory = (TextView) findViewById(R.id.cam_type_label);
            tvCategory.setText(R.string.edit_webcamera_type_label);
            tvCategory = (TextView) findViewById(R.id.url_label);
            tvCategory.setText(R.string.edit_webcamera_url_label);
            TextView tvName = (TextView) findViewById(R.id.camInstance_label);
            tvName.setText(R.string.edit_webcamera_cam_instance_label);
        }

        spinnerCamType = (Spinner) findViewById(R.id.cam_type);
        spinnerCamType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                spinnerCamType_onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                TextView typeCompatible = (TextView) findViewById(R.id.typeCompatible);
                typeCompatible.setVisibility(View.GONE);

                TextView comments = (TextView) findViewById(R.id.comments);
                comments.setVisibility(View.GONE);
            }
        });


        // The provider's category is used to preselect the category spinner.
        String category = provider.getCategory();


        // Which category list is offered depends on `_bIsWebCam`.
        String arrCategories[];
        if (_bIsWebCam)
            arrCategories = CameraFactory.getSingleton().getCameraCategories(_bIsWebCam);
        else
            arrCategories = CameraFactory.getSingleton().getCompatibleCameraCategories();


        spinnerCamCategories = (Spinner) findViewById(R.id.cam_category);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrCategories);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerCamCategories.setAdapter(adapter);

        // The first exact match wins; an unknown category falls back to position 0.
        int iSelectedCategory = 0;
        for (int i=0; i < spinnerCamCategories.getCount(); i++) {
            if (spinnerCamCategories.getItemAtPosition(i).equals(category)) {
                iSelectedCategory = i;
                break;
            }
        }

        spinnerCamCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                spinnerCamCategories_onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Starts the cascade: the category handler fills the type spinner, and the type handler
        // configures fields and the URL and instance spinners.
        spinnerCamCategories_setSelection(iSelectedCategory);


        _btnFind = (Button) findViewById(R.id.btnFind);
        _btnFind.setVisibility(_bIsWebCam ? View.GONE : View.VISIBLE);
        // The chosen type comes back in onActivityResult under request code
        // `RESULT_FIND_CAMERA_TYPE`.
        _btnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = FindCameraTypeActivity.createIntent(getApplicationContext());
                startActivityForResult(i, RESULT_FIND_CAMERA_TYPE);
            }
        });


        editUsername = (EditText) findViewById(R.id.username);
        editUsername.setText(_row.username);

        editPassword = (EditText) findViewById(R.id.password);
        editPassword.setText(_row.password);

        Button btnMore = (Button) findViewById(R.id.btnMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The widgets are copied into `_row` first so the "more" screen edits current
                // values; the row returns through the static `EditCameraMoreActivity._row` that
                // onCreate reads.
                updateRowFromUi();

                Intent i = EditCameraMoreActivity.createIntent(EditCameraActivity.this, _row);
                startActivity(i);
            }
        });
        btnMore.setVisibility(_bIsWebCam ? View.GONE : View.VISIBLE);

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel leaves without saving and without the discard confirmation that doBack
                // shows.
                startLastActivity();
                finish();
            }
        });

        Button btnTest = (Button) findViewById(R.id.btnTest);
        btnTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Button btnTest = (Button) findViewById(R.id.btnTest);
                // Stays disabled until `m_handler` receives the test result, which blocks
                // overlapping tests.
                btnTest.setEnabled(false);

                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_scrollView.getWindowToken(), 0);

                // Two separate cameras are built, each via `updateRowFromUi`; the second is used
                // only when the provider's foreground and background fetch methods differ.
                final CameraInterface camera = getCameraInterface();
                final CameraInterface camera2 = getCameraInterface();

                final Ptr<String> pHost = new Ptr<String>();
                final Ptr<Integer> pPort = new Ptr<Integer>();
                final Ptr<Boolean> pSsl = new Ptr<Boolean>();
                // Host and port come from the camera's URL root with the provider default port.
                // The progress text shows "host:port" except for P2P, which shows only the host,
                // e.g. "host:8080".
                WebCamUtils.getHostAndPortFromUrl(camera.getUrlRoot(), camera.getProvider().getDefaultPort(), pHost, pPort, pSsl);

                String strDescr = pHost.get();
                if (camera.getProvider().getProtocol() != CameraProviderInterface.PROTOCOL.P2P)
                    strDescr += ":"  +  pPort.get();

                String strTitle = getResources().getString(R.string.testing_title);
                strDescr = getResources().getString(R.string.testing_descr, strDescr);
                // An indeterminate, non-cancelable dialog; only the `HANDLER_TEST_DONE` handler or
                // onStop dismisses it.
                _pd = ProgressDialog.show(EditCameraActivity.this, strTitle, strDescr, true, false);

                // Runs on the single-thread executor created in onStart, so tests run one at a
                // time and onStop can interrupt them with `shutdownNow`.
                m_executorTest.submit(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap b = null;
                        int iResMsg = R.string.alert_test_failed;
                        Object oObj = null;



                        // Checks run in order: network, then raw host/port reachability (skipped
                        // for capability-2048 providers and P2P), then an actual image fetch. Each
                        // failing step chooses its message, and `alert_test_failed` is the
                        // default.
                        if (!NetworkUtils.hasNetwork(EditCameraActivity.this, true)) {
                            iResMsg = R.string.alert_determine_type_no_network;
                        }
                        else if (!camera.getProvider().hasCapability(2048)
                                && camera.getProvider().getProtocol() != CameraProviderInterface.PROTOCOL.P2P
                                && !WebCamUtils.canConnectToHostPort(pHost.get(), pPort.get(), false, camera.getTestCameraType())) {
                            // The status code of the last URL response picks between the SSL error
                            // message (-9801) and the generic cannot-connect message.
                            if (WebCamUtils.getLastUrlResponse().getStatusCode() == -9801)
                                iResMsg = R.string.alert_determine_type_ssl_error;
                            else
                                iResMsg = R.string.alert_determine_type_no_conn;
                        }

                        else try {

                            // The response object created here starts with status -2; the failure
                            // branch below reads its status code to choose a message, so it must
                            // be set up before the fetch.
                            WebCamUtils.UrlResponse urlResponse = WebCamUtils.setUrlResponse(null, -2, -1, null);

                            // Kept so that, after a failed fetch, a change in the returned cache
                            // directory object can be reported as an SD card write failure.
                            File fH264Temp = H264Utils.getCacheBitmapDirectoryFile();

                            b = camera.getBitmap(320, 240, false);

                            // The background fetch succeeded but the foreground path differs, so
                            // the first camera is disconnected and the second one fetches with the
                            // foreground flag; the second result decides success.
                            if (b != null  &&  camera.isBackgroundForegroundBitmapMethodsDifferent()) {
                                // foreground fetch differs, so test it too with the second camera
                                CameraUtils.disconnect(camera, true, true);
                                b = camera2.getBitmap(320, 240, true);
                            }

                            if (b != null) {
                                // A successful image gets the camera's image options applied and
                                // is cached under its URL root, so the preview can reuse it
                                // without another fetch.
                                b = CameraUtils.performImageOptions(camera, b);
                                LastBitmapCache.setBitmap(camera.getUrlRoot(), b);
                                iResMsg = R.string.alert_test_succeeded;
                                oObj = b;
                            }
                            else
                            {
                                int iStatusCode = urlResponse.getStatusCode();
                                // Status 401 is the HTTP unauthorized code and maps to the bad
                                // username/password message; the negative codes map to their own
                                // messages.
                                if (iStatusCode == 401)
                                    iResMsg = R.string.alert_test_invalid_username_password;

                                else if (iStatusCode == -9300)
                                    iResMsg = R.string.alert_test_http_redirect_failed;

                                else if (iStatusCode == -9301)
                                    iResMsg = R.string.alert_test_device_conn_maxed;

                                else if (iStatusCode == -9302) {
                                    // For the -9302 and -9303 codes, the media port from
                                    // `HostInfo` is passed as the string argument that the message
                                    // shows.
                                    iResMsg = R.string.alert_test_video_port_not_available;
                                    HostInfo hostInfo = HostInfo.getHostInfo(_row.url, camera.getClass());
                                    oObj = Integer.toString(hostInfo._iMediaPort);
                                }
                                else if (iStatusCode == -9303) {
                                    iResMsg = R.string.alert_test_rtsp_port_not_available;
                                    HostInfo hostInfo = HostInfo.getHostInfo(_row.url, camera.getClass());
                                    oObj = Integer.toString(hostInfo._iMediaPort);
                                }
                                else if (H264Utils.getCacheBitmapDirectoryFile() != fH264Temp)
                                    iResMsg = R.string.alert_test_sdcard_write_failed;
                            }
                        }
                        catch (OutOfMemoryError e) {
                            LastBitmapCache.clearCache();
                            System.gc();
                            final String strMsg = EditCameraActivity.this.getString(R.string.error_msg, e.toString());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast t = Toast.makeText(EditCameraActivity.this, R.string.out_of_memory, Toast.LENGTH_LONG);
                                    t.setGravity(Gravity.CENTER, 0, 0);
                                    t.show();
                                }
                            });
                        }
                        catch (Exception e) {
                            // Other exceptions are only logged; the message chosen so far is still
                            // reported.
                            Log.e(TAG, "test exception", e);
                        }
                        finally {
                            // Both cameras are torn down and `HostInfo` cleared whatever the
                            // outcome, so nothing from this test carries over to the next one.
                            CameraUtils.disconnect(camera, true, true);
                            CameraUtils.logout(camera);
                            CameraUtils.discard(camera);

                            CameraUtils.disconnect(camera2, true, true);
                            CameraUtils.logout(camera2);
                            CameraUtils.discard(camera2);

                            HostInfo.clear();
                        }

                        // Sent after every outcome caught above, so the handler dismisses the
                        // dialog and re-enables the Test button.
                        Message msg = m_handler.obtainMessage(HANDLER_TEST_DONE, oObj);
                        msg.arg1 = iResMsg;
                        m_handler.sendMessage(msg);
                    }
                });
            }
        });

        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Save is refused when the visible URL field or the visible IP field is blank; the
                // same toast as for a bad shared URL is shown.
                if ((viewUrl.getVisibility() == View.VISIBLE && viewUrl.getText().toString().trim().length() == 0) || (editIp.getVisibility() == View.VISIBLE && editIp.getText().toString().trim().length() == 0)) {
                    Toast.makeText(EditCameraActivity.this, R.string.url_is_not_image, Toast.LENGTH_LONG).show();
                    return;
                }
                // Copies the widgets into `_row` and returns the resolved provider, whose
                // capabilities decide which settings are stored below.
                CameraProviderInterface provider = updateRowFromUi();

                // update db
                WebCamCamerasDb dbHelper = new WebCamCamerasDb(EditCameraActivity.this);
                dbHelper.open();
                // An `_id` of zero or less means the row was never stored. It gets ordinal max+1
                // so it sorts last, and `_bWasAdded` tells `startLastActivity` to point at it.
                if (_row._id <= 0) {
                    _row.ordinal = dbHelper.getMaxOrdinal() + 1;
                    dbHelper.createRow(_row);
                    _bWasAdded = true;
                }
                else
                    dbHelper.updateRow(_row);
                dbHelper.close();

                // update settings
                SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
                // The saved values also become defaults in shared preferences. Capability 2048
                // stores the webcam type and URL; otherwise the type is stored, and the URL only
                // when it is not chosen from a spinner (capability 32). Credentials are stored
                // unless capability 128 is set, and port overrides are stored in every case.
                Settings settings = Settings.createFromSharedPreferences(prefs);
                if (provider.hasCapability(2048)) {
                    settings.setTypeWebCam(_row.type);
                    settings.setUrlWebCam(_row.url);
                }
                else {
                    settings.setType(_row.type);
                    boolean bSelectableRootUrl = provider.hasCapability(32);
                    if (!bSelectableRootUrl)
                        settings.setUrl(_row.url);
                }
                boolean bNoUserPass = provider.hasCapability(128);
                if (!bNoUserPass) {
                    settings.setUsername(_row.username);
                    settings.setPassword(_row.password);
                }
                settings.setPortOverrides(_row.portOverrides);
                settings.saveToSharedPreferences(prefs);



                startLastActivity();

                finish();
            }
        });

        TextView viewHelp = (TextView) findViewById(R.id.help_content);
        // Fallback text shown if the raw help resource cannot be read.
        String strContent = "\ncould not load help";
        try {
            strContent = ResourceUtils.readAsStringFromInputStream(getResources().openRawResource(R.raw.edit_camera_help));
        } catch (IOException e) {
        }
        viewHelp.setText(strContent);
        Linkify.addLinks(viewHelp, Linkify.WEB_URLS);

        // Taken only when the "more" path did not set it. Hashing after the setup above means
        // adjustments such as the compatible-type rewrite do not by themselves make doBack report
        // changes.
        if (_initialRowHash == 0)
            _initialRowHash = _row.hashCode();
    }

    /**
     * Programmatic selection goes through this helper instead of calling setSelection directly;
     * the posted call uses the position captured at call time and runs after the current UI work.
     */
    void spinnerCamCategories_setSelection(final int iSelected) {
        spinnerCamCategories.setSelection(iSelected);

        if (Settings.isAz(this)) {
            // on amazon devices, run the selection handler explicitly via a post
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    long lId = spinnerCamCategories.getItemIdAtPosition(iSelected);
                    spinnerCamCategories_onItemSelected(null, null, iSelected, lId);
                }
            });
        }
    }

    /**
     * Refills the type spinner for the selected category. The row's type is matched with endsWith
     * rather than equals, so a row type " X" would match an item "X"; the first match wins, else
     * position 0.
     */
    void spinnerCamCategories_onItemSelected(AdapterView<?> parent, View view,
                                             int position, long id) {
        String category = spinnerCamCategories.getSelectedItem().toString();

        String arrTypes[];
        arrTypes = CameraFactory.getSingleton().getCompatibleCategoryMakeModels(category);

        ArrayAdapter<String> adapterCameras = new ArrayAdapter<String>(EditCameraActivity.this, android.R.layout.simple_spinner_item, arrTypes);
        adapterCameras.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerCamType.setAdapter(adapterCameras);

        int iSelectedPosition = 0;
        for (int i=0; i < spinnerCamType.getCount(); i++) {
            if (_row.type != null  &&  _row.type.endsWith((String)spinnerCamType.getItemAtPosition(i))) {
                iSelectedPosition = i;
                break;
            }
        }
        spinnerCamType_setSelection(iSelectedPosition);
    }


    /**
     * Same selection-plus-post pattern as the category helper, applied to the type spinner.
     */
    void spinnerCamType_setSelection(final int iSelected) {
        spinnerCamType.setSelection(iSelected);

        if (Settings.isAz(this)) {
            // on amazon devices, run the selection handler explicitly via a post
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    long lId = spinnerCamType.getItemIdAtPosition(iSelected);
                    spinnerCamType_onItemSelected(null, null, iSelected, lId);
                }
            });
        }
    }


    /**
     * Resolves the selected type's provider and reconfigures the form from its capabilities. A
     * type known only through the compatible map shows a "Compatible with" note, and a provider
     * comment is shown with links.
     */
    public void spinnerCamType_onItemSelected(AdapterView<?> parent, View view,
                                              int position, long id) {

        String strType = spinnerCamType.getSelectedItem().toString();
        CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(strType);
        String strCompatibleMsg = null;

        if (provider == null) {
            CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
            Map<String,String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
            String strType2 = mapTypeToCompatibleType.get(strType);
            provider = CameraFactory.getSingleton().getProvider(strType2);
            strCompatibleMsg = "Compatible with '" + strType2.trim() + "'";
        }


        TextView typeCompatible = (TextView) findViewById(R.id.typeCompatible);
        typeCompatible.setVisibility(strCompatibleMsg != null ? View.VISIBLE : View.GONE);
        if (strCompatibleMsg != null)
            typeCompatible.setText(strCompatibleMsg);

        boolean bOption = provider != null  &&  provider.getComment() != null;

        TextView comments = (TextView) findViewById(R.id.comments);
        comments.setVisibility(bOption ? View.VISIBLE : View.GONE);
        if (bOption) {
            comments.setText(provider.getComment());
            Linkify.addLinks(comments, Linkify.WEB_URLS);
        }


        // Capability 128 hides the credentials layout, the Test button and the help text, and
        // shows the live preview instead.
        boolean bNoUserPass = provider.hasCapability(128);
        ViewGroup vg = (ViewGroup) findViewById(R.id.usernameLayout);
        vg.setVisibility(bNoUserPass ? View.GONE : View.VISIBLE);


        // Capability 32 replaces the URL field with a sorted spinner of root URLs, preselecting
        // the row's URL if it is listed, else the first one.
        boolean bSelectableRootUrl = provider.hasCapability(32);
        if (bSelectableRootUrl) {
            enableDisableUiForIpCamUrl(provider, false);

            spinnerUrlType.setVisibility(View.VISIBLE);

            String[] subTypes = provider.getSelectableRootUrls(this);
            Arrays.sort(subTypes);

            ArrayAdapter<String> urladapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, subTypes);
            urladapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinnerUrlType.setAdapter(urladapter);

            int iSelectedPosition = 0;
            for (int i=0; i < spinnerUrlType.getCount(); i++) {
                if (spinnerUrlType.getItemAtPosition(i).equals(_row.url)) {
                    iSelectedPosition = i;
                    break;
                }
            }
            spinnerUrlType_setSelection(iSelectedPosition);
        }
        else {
            if (spinnerUrlType.getVisibility() == View.VISIBLE) {
                // coming from url selectable dropdown
                SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
                Settings settings = Settings.createFromSharedPreferences(prefs);
                // The spinner-chosen URL does not apply to the new type, so the URL saved in
                // settings is restored and the instance reset to "1".
                _row.url = settings._strUrl;
                viewUrl.setText(_row.url);
                editCamInstance.setText("1");
            }

            enableDisableUiForIpCamUrl(provider, true);

            spinnerUrlType.setVisibility(View.GONE);
        }


        // Capability 16 shows the instance row, and capability 64 chooses the spinner over the
        // free-text field. Without 16 both are hidden, and text already entered is cleared so it
        // is not saved with the new type.
        boolean bSelectableCam = provider.hasCapability(16);
        boolean bHadCamInstance = editCamInstance.getVisibility() == View.VISIBLE;

        if (bSelectableCam) {
            findViewById(R.id.camInstance_label).setVisibility(View.VISIBLE);
            if (provider.hasCapability(64)) {
                editCamInstance.setVisibility(View.GONE);
                spinnerCamInstance.setVisibility(View.VISIBLE);
            }
            else {
                editCamInstance.setVisibility(View.VISIBLE);
                spinnerCamInstance.setVisibility(View.GONE);
            }
        }
        else {
            findViewById(R.id.camInstance_label).setVisibility(View.GONE);
            editCamInstance.setVisibility(View.GONE);
            spinnerCamInstance.setVisibility(View.GONE);
            if (bHadCamInstance)
                editCamInstance.setText("");
        }

        Button btnTest = (Button) findViewById(R.id.btnTest);
        btnTest.setVisibility(bNoUserPass ? View.GONE : View.VISIBLE);

        TextView help = (TextView) findViewById(R.id.help_content);
        help.setVisibility(bNoUserPass ? View.GONE : View.VISIBLE);

        imagePreview.setVisibility(bNoUserPass ? View.VISIBLE : View.GONE);
        // The fling tip appears the first time a type with capability 128 is shown in this
        // process.
        if (bNoUserPass  &&  !g_spinnerChangeTipShown) {
            g_spinnerChangeTipShown = true;
            Toast t = Toast.makeText(EditCameraActivity.this, R.string.toast_preview_fling, Toast.LENGTH_LONG);
            t.setGravity(Gravity.BOTTOM, 0, 0);
            t.show();

        }

        Button btnMore = (Button) findViewById(R.id.btnMore);
        btnMore.setVisibility(_bIsWebCam ? View.GONE : View.VISIBLE);

        // The port-override tip is likewise shown at most once per process, the first time a
        // provider with overrides is selected.
        if (provider.getPortOverrideCount() > 0  &&  !g_toastPortOverridesTipShown) {
            g_toastPortOverridesTipShown = true;
            Toast t = Toast.makeText(EditCameraActivity.this, R.string.edit_camera_tip_portoverride, Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }

    /**
     * Same selection-plus-post pattern for the instance spinner.
     */
    void spinnerCamInstance_setSelection(final int iSelected) {
        spinnerCamInstance.setSelection(iSelected);

        if (Settings.isAz(this)) {
            // on amazon devices, run the selection handler explicitly via a post
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    long lId = spinnerCamInstance.getItemIdAtPosition(iSelected);
                    spinnerCamInstance_onItemSelected(null, null, iSelected, lId);
                }
            });
        }
    }

    /**
     * For webcam rows the chosen instance name also becomes the camera name, preselected for
     * editing. The preview is then reset, and the cached bitmap for the new camera's URL root is
     * shown if there is one; otherwise a loading image is shown and the camera is queued on the
     * loader thread.
     */
    public void spinnerCamInstance_onItemSelected(AdapterView<?> parent, View view,
                                                  int position, long id) {
        if (_bIsWebCam  &&  (m_currThread != null  || _row._id <= 0)) {
            viewName.setText(spinnerCamInstance.getSelectedItem().toString());
            viewName.selectAll();
        }

        stopPreview();

        final CameraInterface camera = getCameraInterface();
        Bitmap b = LastBitmapCache.getLastBitmap(camera.getUrlRoot());
        if (b != null)
            imagePreview.setImageBitmap(b);
        else {
            imagePreview.setImageBitmap(LastBitmapCache.getBitmapLoading(getResources()));
            m_currThread.setCamera(camera);
        }
    }

    /**
     * Same selection-plus-post pattern for the URL type spinner.
     */
    void spinnerUrlType_setSelection(final int iSelected) {
        spinnerUrlType.setSelection(iSelected);

        if (Settings.isAz(this)) {
            // on amazon devices, run the selection handler explicitly via a post
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    long lId = spinnerUrlType.getItemIdAtPosition(iSelected);
                    spinnerUrlType_onItemSelected(null, null, iSelected, lId);
                }
            });
        }
    }

    /**
     * Rebuilds the instance spinner for the currently chosen root URL and preselects the row's
     * saved instance, defaulting to position 0.
     */
    public void spinnerUrlType_onItemSelected(AdapterView<?> parent, View view,
                                              int position, long id) {
        String strType = spinnerCamType.getSelectedItem().toString();
        CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(strType);
        if (provider == null) {
            CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
            Map<String,String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
            String strType2 = mapTypeToCompatibleType.get(strType);
            provider = CameraFactory.getSingleton().getProvider(strType2);
        }


        String strUrlRoot = getRootUrl(provider);
        if (strUrlRoot != null) {
            String[] types = provider.getSelectableCamInstances(EditCameraActivity.this, strUrlRoot);
            Arrays.sort(types);

            ArrayAdapter<String> instanceadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, types);
            instanceadapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinnerCamInstance.setAdapter(instanceadapter);

            int iSelectedPosition = 0;
            for (int i=0; i < spinnerCamInstance.getCount(); i++) {
                if (spinnerCamInstance.getItemAtPosition(i).equals(_row.camInstance)) {
                    iSelectedPosition = i;
                    break;
                }
            }
            spinnerCamInstance_setSelection(iSelectedPosition);
        }
    }

    /**
     * Copies the widgets into `_row`. The type is set and resolved before the URL because
     * `getRootUrl` reads `_row.type`; a type found only through the compatible map is replaced by
     * the compatible name. Hidden credential fields are stored as null.
     */
    CameraProviderInterface updateRowFromUi() {
        _row.name = CameraRow.filterName(viewName.getText()!=null ? viewName.getText().toString() : "");
        // type done here because we use getRootUrl below
        _row.type = spinnerCamType.getSelectedItem().toString();
        CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(_row.type);
        if (provider == null) {
            CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
            Map<String,String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
            _row.type = mapTypeToCompatibleType.get(_row.type);
            provider = CameraFactory.getSingleton().getProvider(_row.type);
        }
        _row.url = getRootUrl(provider);
        _row.camInstance = getCamInstance(provider);
        _row.username = editUsername.getVisibility()==View.VISIBLE ? editUsername.getText().toString().trim() : null;
        _row.password = editPassword.getVisibility()==View.VISIBLE ? editPassword.getText().toString().trim() : null;
        // An existing enabled value is kept; a new row gets Boolean.TRUE's string form, "true".
        _row.enabled = _row.enabled != null ? _row.enabled : Boolean.TRUE.toString();


        // Each visible override field is merged into the existing map under its label text, which
        // `enableDisableUiForIpCamUrl` set to the provider's override name. `getSavePort` folds
        // the SSL checkbox into the stored port, and a result of 0 is stored as "".
        if (provider.getPortOverrideCount() > 0) {
            HashMap<String, String> portOverrides = _row.getPortOverrideMap();
            if (_editPortOverride1.getVisibility() == View.VISIBLE) {
                String strText = _editPortOverride1.getText().toString();
                int iPort = StringUtils.toint(strText);
                boolean bPortSsl = _chkPortSslOverride1.isChecked();
                iPort = WebCamUtils.getSavePort(iPort, bPortSsl);
                strText = iPort==0 ? "" : StringUtils.toString(iPort);
                portOverrides.put(_lblPortOverride1.getText().toString(), strText);
            }
            if (_editPortOverride2.getVisibility() == View.VISIBLE) {
                String strText = _editPortOverride2.getText().toString();
                int iPort = StringUtils.toint(strText);
                boolean bPortSsl = _chkPortSslOverride2.isChecked();
                iPort = WebCamUtils.getSavePort(iPort, bPortSsl);
                strText = iPort == 0 ? "" : StringUtils.toString(iPort);
                portOverrides.put(_lblPortOverride2.getText().toString(), strText);
            }
            _row.setPortOverrideMap(portOverrides);
        }

        return provider;

    }


    /**
     * Builds a fresh camera from the current UI; each call refreshes `_row` first. If the type has
     * no direct driver, the compatible make/model is tried, and the result may still be null.
     */
    CameraInterface getCameraInterface() {
        updateRowFromUi();

        CameraInterface camera = CameraFactory.getSingleton().createCamera(this, _row.type, _row.url, _row.username, _row.password, _row.camInstance);
        if (camera == null) {
            CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
            Map<String,String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
            String strMakeModelReal = mapTypeToCompatibleType.get(_row.type);
            if (strMakeModelReal != null)
                camera = CameraFactory.getSingleton().createCamera(this, strMakeModelReal, _row.url, _row.username, _row.password, _row.camInstance);
        }

        if (camera != null) {
            camera.setBitOptions(_row.bitOptions);
            camera.setPortOverrides(_row.getPortOverrideMap());
            // no initial scale down for the preview
            camera.getScaleState().setInitialScaleDown(1, 1);
        }
        return camera;
    }

    /**
     * Interrupting the loader wakes it from idle, which is harmless because it just loops, or
     * marks an in-flight fetch as stale so its result is not posted; the preview is cleared at
     * once.
     */
    void stopPreview() {
        if (m_currThread != null) {
            try {
                m_currThread.interrupt();
            }
            catch (Exception ignore) {}
        }
        imagePreview.setImageBitmap(null);
    }

    /**
     * The row is refreshed first so its hash reflects what is on screen. A changed hash or a
     * never-saved row asks before discarding; otherwise it leaves directly. Returning true marks
     * the back press as handled.
     */
    @Override
    protected boolean doBack() {
        updateRowFromUi();

        int iRowHash = _row.hashCode();
        if (iRowHash != _initialRowHash  ||  _row._id <= 0) {
            // fire confirmation dialog
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.discard_changes_title)
                    .setMessage(R.string.discard_changes_desc)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startLastActivity();
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
            dlg.show();
        } else {
            startLastActivity();
            finish();
        }
        return true;
    }

    /**
     * With capability 32 the URL is the URL-type spinner's selection, or null if there is none.
     * Otherwise, for non-generic types, `viewUrl` is first rebuilt from the IP/port fields, and
     * the trimmed text is passed through `fixUrlRoot`.
     */
    public String getRootUrl(CameraProviderInterface provider) {
        String strUrlRoot = null;
        boolean bSelectableRootUrl = provider.hasCapability(32);
        if (bSelectableRootUrl) {
            if (spinnerUrlType.getSelectedItem() != null)
                strUrlRoot = spinnerUrlType.getSelectedItem().toString();
        } else {
            if (!CameraUtils.isGenericUrl(_row.type))
                setViewUrlFromPartsIfNeeded(provider);
            strUrlRoot = CameraUtils.fixUrlRoot(viewUrl.getText().toString().trim());
        }
        return strUrlRoot;
    }

    /**
     * Capability 64 takes the spinner's selection (null if none); otherwise the free-text value,
     * which may be empty.
     */
    public String getCamInstance(CameraProviderInterface provider) {
        String strCamInstance = null;
        boolean bSelectableCam = provider.hasCapability(64);
        if (bSelectableCam) {
            if (spinnerCamInstance.getSelectedItem() != null)
                strCamInstance = spinnerCamInstance.getSelectedItem().toString();
        } else {
            strCamInstance = editCamInstance.getText().toString();
        }
        return strCamInstance;
    }

    /**
     * Created in onStart and shut down in onStop, so a test runs only while the screen is visible.
     */
    ExecutorService m_executorTest;
    ProgressDialog _pd;

    /**
     * Request code for the Find camera type screen, checked in onActivityResult.
     */
    static final int RESULT_FIND_CAMERA_TYPE = 1;

    static boolean g_toastPortOverridesTipShown;

    @Override
    protected void onStart() {
        super.onStart();

        // hold wifi and wake locks while visible
        _wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock("wifilock");
        _wifiLock.acquire();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        _wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getSimpleName());
        _wl.acquire();

        // A new executor is needed on each start because onStop shuts the previous one down.
        m_executorTest = Executors.newSingleThreadExecutor();
    }


    @Override
    protected void onStop() {
        super.onStop();


        if (m_executorTest != null)
            m_executorTest.shutdownNow();
        if (_pd != null) {
            _pd.dismiss();
            _pd = null;
        }

        stopPreview();

        // drop cached bitmaps, they may be large
        LastBitmapCache.clearCache();

        if (_wifiLock != null) {
            _wifiLock.release();
            _wifiLock = null;
        }
        if (_wl != null) {
            _wl.release();
        }
    }

    /**
     * Three exits: return to the previous screen, selecting the new last row if one was added;
     * restart the camera list selecting the new row's id or -1; or, for a browser-added camera,
     * open the viewer with the app password forced.
     */
    void startLastActivity() {
        if (bReturnToLastActivity) {
            if (_bWasAdded)
                CamerasActivity.setLastPositionAsLastRow();
        }
        else if (!bAddFromBrowser) {
            CamerasActivity.restartActivity(this, _bWasAdded ? _row._id : -1);
        }
        else {
            if (_bWasAdded)
                CamerasActivity.setLastPositionAsLastRow();
            Intent i = new Intent(this, WebCamViewerActivity.class);
            i.putExtra("forceAppPassword", true);
            startActivity(i);
        }
    }

    /**
     * P2P providers prompt for a device ID in the IP field; all other protocols prompt for an IP.
     */
    void setIpHint(CameraProviderInterface provider) {
        String strHint;
        switch (provider.getProtocol()) {
            case P2P:
                strHint = getString(R.string.edit_ipcamera_p2p_id_hint);
                break;
            default:
                strHint = getString(R.string.edit_ipcamera_ip_hint);
                break;
        }
        editIp.setHint(strHint);
    }

    /**
     * The provider's own default port is the hint when it has a port label and a positive default;
     * otherwise 443 with SSL checked, else 80.
     */
    void setPortHint(CameraProviderInterface provider) {
        String strDefaultPort;
        if (provider.getPortLabel() != null  &&  provider.getDefaultPort() > 0)
            strDefaultPort = Integer.toString(provider.getDefaultPort());
        else if (_chkPortSsl.isChecked())
            strDefaultPort = "443";
        else
            strDefaultPort = "80";
        editPort.setHint(strDefaultPort);
    }

    void setViewUrlFromPartsIfNeeded(CameraProviderInterface provider) {
        if (editIp.getVisibility() == View.VISIBLE) {
            String strScheme;
            if (editPort.getVisibility() == View.GONE)
                strScheme = "http"; // p2p doesn't show port box
            else if (_chkPortSsl.isChecked())
                strScheme = "https";
            else
                strScheme = "http";
            String strIp = editIp.getText().toString();
            strIp=strIp.trim();
            // A full URL pasted into the IP box is reduced to its host, and its explicit port, if
            // any, is moved into the port box; parse errors leave the text as typed.
            if (strIp.startsWith("http"))
                try {
                    URL url = new URL(strIp);
                    String host = url != null ? url.getHost() : null;
                    if (host != null  &&  host.length() > 0) {
                        strIp = host;
                        int iPort = url.getPort();
                        if (iPort > 0)
                            editPort.setText(Integer.toString(iPort));
                    }
                }
                catch (Exception ignore) {
                }
            // IPv6 addresses get brackets back here; they were removed for display when the fields
            // were filled.
            strIp = WebCamUtils.addIpv6BracketsIfNeeded(strIp);
            String strPort = editPort.getText().toString();
            strPort=strPort.trim();
            String strUrl = strScheme + "://"  +  strIp;
            if (strPort != null  && strPort.trim().length() > 0) {
                // A non-numeric port falls back to the provider default and, like the default
                // itself, is left out of the URL.
                int iPort = StringUtils.toint(strPort.trim(), provider.getDefaultPort());
                if (iPort > 0  &&  iPort != provider.getDefaultPort())
                    strUrl += ":"  +  strPort.trim();
            }
            viewUrl.setText(strUrl);
        }
    }

    /**
     * With a provider and `bEnable`, `viewUrl` is synced first and then split into fields that fit
     * the provider's protocol. Otherwise every URL, IP, port and override field is hidden, leaving
     * only the URL label, as used when a spinner supplies the URL.
     */
    void enableDisableUiForIpCamUrl(CameraProviderInterface provider, boolean bEnable) {

        if (provider != null  &&  bEnable) {

            // make sure viewUrl is up to date
            setViewUrlFromPartsIfNeeded(provider);

            CameraProviderInterface.PROTOCOL protocol = provider.getProtocol();

            switch (protocol) {
                case WEB_HOST_PORT:
                case CUSTOM_PORT: {
                    ((TextView) findViewById(R.id.url_label)).setVisibility(View.GONE);
                    viewUrl.setVisibility(View.GONE);

                    String strUrl = viewUrl.getText().toString();
                    Ptr<String> pHost = new Ptr<String>();
                    Ptr<Integer> pPort = new Ptr<Integer>();
                    Ptr<Boolean> pSsl = new Ptr<Boolean>();
                    WebCamUtils.getHostAndPortFromUrl(strUrl, 999999, pHost, pPort, pSsl);

                    String strIp = pHost.get();
                    // Brackets around an IPv6 host are stripped for display;
                    // `setViewUrlFromPartsIfNeeded` adds them back.
                    if (strIp != null  &&  strIp.startsWith("[") &&   strIp.endsWith("]"))
                        strIp = strIp.substring(1, strIp.length() -1);
                    String strPort = pPort.get() == 999999 ? "" : Integer.toString(pPort.get());
                    boolean bSsl = pSsl.get().booleanValue();
                    String strPortLabel = provider.getPortLabel();
                    // WEB_HOST_PORT providers, and providers without a port label, use the HTTP
                    // port label; other providers show their own label. The SSL box mirrors the
                    // URL's scheme either way.
                    if (protocol == CameraProviderInterface.PROTOCOL.WEB_HOST_PORT  ||  strPortLabel == null) {
                        labelPort.setVisibility(View.VISIBLE);
                        labelPort.setText(R.string.port_name_http);
                        _chkPortSsl.setChecked(bSsl);
                    }
                    else {
                        labelPort.setVisibility(View.VISIBLE);
                        labelPort.setText(strPortLabel);
                        _chkPortSsl.setChecked(bSsl);
                    }
                    labelIp.setVisibility(View.VISIBLE);
                    labelIp.setText(R.string.edit_ipcamera_ip_label);
                    editIp.setVisibility(View.VISIBLE);
                    editIp.setText(strIp);
                    if (spinnerCamType != null)
                        spinnerCamType.setNextFocusDownId(R.id.ip);
                    editPort.setVisibility(View.VISIBLE);
                    editPort.setText(strPort);
                    _chkPortSsl.setVisibility(View.VISIBLE);
                    setPortHint(provider);

                }
                break;

                // For P2P the IP field is relabelled as a device ID, and the port box and SSL box
                // are hidden.
                case P2P: {
                    ((TextView) findViewById(R.id.url_label)).setVisibility(View.GONE);
                    viewUrl.setVisibility(View.GONE);

                    String strUrl = viewUrl.getText().toString();
                    Ptr<String> pHost = new Ptr<String>();
                    WebCamUtils.getHostAndPortFromUrl(strUrl, 999999, pHost, null, null);

                    String strIp = pHost.get();
                    if (strIp != null  &&  strIp.startsWith("[") &&   strIp.endsWith("]"))
                        strIp = strIp.substring(1, strIp.length() -1);
                    labelIp.setVisibility(View.VISIBLE);
                    labelIp.setText(R.string.edit_ipcamera_p2p_id_label);
                    editIp.setVisibility(View.VISIBLE);
                    editIp.setText(strIp);
                    setIpHint(provider);
                    if (spinnerCamType != null)
                        spinnerCamType.setNextFocusDownId(R.id.ip);
                    labelPort.setVisibility(View.GONE);
                    editPort.setVisibility(View.GONE);
                    _chkPortSsl.setVisibility(View.GONE);
                }
                break;

                case GENERIC_URL: {
                    labelIp.setVisibility(View.GONE);
                    editIp.setVisibility(View.GONE);

                    labelPort.setVisibility(View.GONE);
                    editPort.setVisibility(View.GONE);
                    _chkPortSsl.setVisibility(View.GONE);

                    String strMakeModel = provider.getCameraMakeModel();
                    String strUrl = viewUrl.getText().toString() ;
                    String strNewScheme = null;
                    if (StringUtils.contains(strMakeModel, "RTSP")  && !StringUtils.startsWith(strUrl, "rtsp")) {
                        if (StringUtils.startsWith(strUrl, "https"))
                            strNewScheme ="rtsps";
                        else
                            strNewScheme ="rtsp";
                    }
                    else if (!StringUtils.contains(strMakeModel, "RTSP")  &&  StringUtils.startsWith(strUrl, "rtsp")) {
                        if (StringUtils.startsWith(strUrl, "rtsps"))
                            strNewScheme ="https";
                        else
                            strNewScheme ="http";
                    }
                    if (strNewScheme != null) {
                        strUrl = WebCamUtils.replaceUrlScheme(strUrl, strNewScheme);
                        viewUrl.setText(strUrl);
                    }

                    ((TextView) findViewById(R.id.url_label)).setVisibility(View.VISIBLE);
                    viewUrl.setVisibility(View.VISIBLE);
                    if (spinnerCamType != null)
                        spinnerCamType.setNextFocusDownId(R.id.url);
                }

                break;

                default:
                    break;
            }

            // At most two override rows are shown. Stored values are decoded by `getRealPort` into
            // a port and an SSL flag, and a decoded port of 0 or less leaves the box empty.
            int iPortOverrideCount = provider.getPortOverrideCount();
            if (iPortOverrideCount <= 0) {
                _layoutPortOverrides.setVisibility(View.GONE);
            }
            else {
                HashMap<String, String> portOverrides = _row.getPortOverrideMap();
                if (iPortOverrideCount >= 1) {
                    String strPortName = provider.getPortOverrideName(0);
                    _lblPortOverride1.setText(strPortName);
                    String strPort = StringUtils.toString(portOverrides.get(strPortName), "");
                    int iPort = StringUtils.toint(strPort);
                    Ptr<Boolean> pSsl = new Ptr<Boolean>();
                    iPort = WebCamUtils.getRealPort(iPort, pSsl);
                    strPort = iPort > 0 ? StringUtils.toString(iPort) : "";
                    _editPortOverride1.setText(strPort);
                    _chkPortSslOverride1.setChecked(pSsl.get().booleanValue());
                    _lblPortOverride1.setVisibility(View.VISIBLE);
                    _editPortOverride1.setVisibility(View.VISIBLE);
                    _chkPortSslOverride1.setVisibility(View.VISIBLE);
                }
                else {
                    _lblPortOverride1.setVisibility(View.GONE);
                    _editPortOverride1.setVisibility(View.GONE);
                    _chkPortSslOverride1.setVisibility(View.GONE);
                }
                if (iPortOverrideCount >= 2) {
                    String strPortName = provider.getPortOverrideName(1);
                    _lblPortOverride2.setText(strPortName);
                    String strPort = StringUtils.toString(portOverrides.get(strPortName), "");
                    int iPort = StringUtils.toint(strPort);
                    Ptr<Boolean> pSsl = new Ptr<Boolean>();
                    iPort = WebCamUtils.getRealPort(iPort, pSsl);
                    strPort = iPort > 0 ? StringUtils.toString(iPort) : "";
                    _editPortOverride2.setText(strPort);
                    _chkPortSslOverride2.setChecked(pSsl.get().booleanValue());
                    _lblPortOverride2.setVisibility(View.VISIBLE);
                    _editPortOverride2.setVisibility(View.VISIBLE);
                    _chkPortSslOverride2.setVisibility(View.VISIBLE);
                }
                else {
                    _lblPortOverride2.setVisibility(View.GONE);
                    _editPortOverride2.setVisibility(View.GONE);
                    _chkPortSslOverride2.setVisibility(View.GONE);
                }
                _layoutPortOverrides.setVisibility(View.VISIBLE);
            }
        } else {
            ((TextView) findViewById(R.id.url_label)).setVisibility(View.VISIBLE);
            // The URL label stays visible even though the URL field and the IP/port fields are
            // hidden.
            viewUrl.setVisibility(View.GONE);
            labelIp.setVisibility(View.GONE);
            editIp.setVisibility(View.GONE);
            labelPort.setVisibility(View.GONE);
            editPort.setVisibility(View.GONE);
            _chkPortSsl.setVisibility(View.GONE);
            _layoutPortOverrides.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                case RESULT_FIND_CAMERA_TYPE: {
                    String strCameraType = intent.getStringExtra("addType");
                    if (strCameraType != null) {
                        CameraProviderInterface camProvider = CameraFactory.getSingleton().getProvider(strCameraType);
                        if (camProvider != null) {
                            _row.type = strCameraType;
                            String strMake = camProvider.getCategory();
                            int iSelectedCategory = 0;
                            int i;
                            for (i=0; i < spinnerCamCategories.getCount(); i++) {
                                if (spinnerCamCategories.getItemAtPosition(i).equals(strMake)) {
                                    iSelectedCategory = i;
                                    break;
                                }
                            }

                            if (spinnerCamCategories.getSelectedItemPosition() != iSelectedCategory)
                                spinnerCamCategories_setSelection(iSelectedCategory);
                            else {
                                int iSelectedPosition = 0;
                                for (i = 0; i < spinnerCamType.getCount(); i++) {
                                    if (_row.type != null  &&   _row.type.endsWith((String)spinnerCamType.getItemAtPosition(i))) {
                                        iSelectedPosition = i;
                                        break;
                                    }
                                }
                                spinnerCamType_setSelection(iSelectedPosition);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

}
