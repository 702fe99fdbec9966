/*
 * Presents the app's preferences screen: onCreate loads a Settings object from the "SharedPrefs"
 * store and fills spinners, checkboxes and text fields from it, and saveSettings reads the
 * controls back, persists them and copies several values into static globals of the camera,
 * network and SSL libraries so they take effect at once. Sound fields open the system ringtone
 * picker and keep the chosen URI in the view's tag, which onActivityResult updates. The web server
 * section must pass isDataValid before the server can be enabled or the screen left; turning the
 * server on saves immediately and registers this activity with BackgroundService, a registration
 * that onStart and onStop keep paired. doBack validates, saves, refreshes widgets and moves to the
 * next screen, while setupUsingSystemDefaults is a public static initializer whose body runs once
 * per process.
 */
package com.selberio.neteyeIntel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.ForceFinishActivity;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.androidutils.SystemFeatureUtils;
import com.obmetra.common.NicUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.SslUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.selberio.neteyeIntel.background.BackgroundService;
import com.selberio.neteyeIntel.background.WidgetCameraProvider;
import com.selberio.neteyeIntel.webserver.DelayedStopController;
import com.selberio.neteyeIntel.webserver.IpCamWebServerSingleton;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements CommonHandler by handing out m_handler through getHandler; the many view fields are
 * looked up once in onCreate and read back in saveSettings, isDataValid and updateWebServerFields.
 */
public class SettingsActivity extends ForceFinishActivity implements CommonHandler {
    /** This handles processing of messages */
    private Handler m_handler;

    /** Settings for this app, initialized at start, updated when a setting has changed */
    Settings settings;

    /** How fast to update widgets */
    Spinner selectWidgetFrequency;
    /** How fast to update cellular widgets */
    Spinner selectWidgetCellularFrequency;
    /** Where to display name of cam within widget */
    Spinner selectWidgetNameLocation;
    /** How many columns to display in the matrix mode */
    Spinner selectMatrixViewColumns;
    /** How big to display name in matrix mode */
    Spinner selectMatrixNameFontSize;
    /** Whether to enable auto rotation */
    CheckBox cbEnableRotation;
    /** Whether to hide onscreen pan-tilt-zoom messages */
    CheckBox cbHidePtzMessages;
    /** Whether to auto-hide onscreen controls */
    CheckBox cbAutoHideControls;
    /** Whether to auto-hide camera info */
    CheckBox cbAutoHideCameraInfo;
    /** Display dim percentage */
    Spinner selectDimDisplayPercent;
    /** Whether to show status bar in gallery mode */
    CheckBox cbShowStatusBarGallery;
    /** Whether to show status bar in matrix mode */
    CheckBox cbShowStatusBarMatrix;
    /** Whether to show status bar in detail mode */
    CheckBox cbShowStatusBarDetail;
    /** User agent to use */
    Spinner selectUserAgent;
    /** Connection timeout */
    Spinner selectConnectTimeoutSec;
    /** Whether to ignore network state */
    CheckBox cbDisableNetworkCheck;
    /** Auto-sequence rate */
    Spinner selectAutoSequenceRate;
    /** Whether to prevent distortion when stretching to fill the entire screen */
    CheckBox cbMatrixViewIgnoreAspectRatio;
    /** Whether to force each camera to always use maximum brightness */
    CheckBox cbForceFullBrightness;
    /** EditText of connection loss sound */
    EditText _textConnLossSound;
    /** EditText of motion detection sound */
    EditText _textMotionDetectionSound;
    /** Whether to disable ability to pan-tilt-zoom by swiping/spreading fingers */
    CheckBox cbDisablePtzGestures;
    /** Whether to show timestamp in widget */
    CheckBox cbShowWidgetTimestamp;
    /** Whether to show camera name in widget */
    CheckBox cbShowWidgetCameraName;
    /** Whether to use linger-less connections */
    CheckBox cbForceResetConnection;
    /** Whether to update widgets while roaming */
    CheckBox cbWidgetRoaming;
    /** Which TLS modes to support */
    Spinner selectSslTlsOptions;

    /** Password for application */
    EditText _textAppPassword;
    /** Password again, for verification */
    EditText _textAppPasswordVerify;
    /** Whether password timeouts */
    CheckBox _cbAppPasswordTimeout;

    /** Whether to turn on web server */
    CheckBox _cbEnableWebServer;
    /** IP address web server listens on */
    EditText _txtServerIp;
    /** Label for web server port */
    TextView _txtServerPortName;
    /** Port web server listens on */
    EditText _txtServerPort;
    /** Indicates all IP addresses available on this smartphone */
    TextView _txtServerIpAvailable;
    /** Web server viewer name */
    EditText _txtServerViewerName;
    /** Web server viewer password */
    EditText _txtServerViewerPwd;
    /** Web server admin name */
    EditText _txtServerAdminName;
    /** Web server admin password */
    EditText _txtServerAdminPwd;
    /** Shows web server url */
    Button _btnServerShowUrl;
    /** Whether to use https */
    CheckBox _cbWebServerUseSsl;
    /** Whether this activity increased web server usage count */
    boolean _bIncrementedWebServerUsage;

    /**
     * Request codes passed to startActivityForResult by the two sound pickers; onActivityResult
     * switches on them to know which sound field the picked ringtone belongs to.
     */
    static final int RESULT_CONN_LOSS_SOUND = 1;
    static final int RESULT_MOTION_DETECTION_SOUND = 2;
    /** Whether we're returning to ManageCameras */
    static boolean _bReturnToManageCameras;

    /** Whether performed setup by querying settings */
    static boolean g_bSetupUsingSystemDefaults = false;

    /** Indicates we should return user to ManageCamera instead of WebCamViewer */
    public static void setReturnToManageCameras() {
        // The flag is static, so it survives across activity instances; doBack reads it to choose
        // between finish() and starting the viewer, and clears it before finishing.
        _bReturnToManageCameras = true;
    }

    /** Displays dialog to select connection loss sound */
    void selectConnLossSound() {
        // Builds a ringtone picker intent limited to notification sounds; the result comes back in
        // onActivityResult under RESULT_CONN_LOSS_SOUND.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Only a non-empty stored URI is pre-selected in the picker; with none stored the picker
        // opens with no current choice.
        if (!StringUtils.isEmpty(settings.getConnLossSound(getApplicationContext()))) {
            Uri uri = Uri.parse(settings.getConnLossSound(getApplicationContext()));
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // Hides the picker's "default" entry, so the user picks either a concrete sound or
        // silence.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        startActivityForResult(intent, RESULT_CONN_LOSS_SOUND);
    }

    /** Displays dialog to select motion detection sound */
    void selectMotionDetectionSound() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        if (!StringUtils.isEmpty(settings.getMotionDetectionSound(getApplicationContext()))) {
            Uri uri = Uri.parse(settings.getMotionDetectionSound(getApplicationContext()));
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        // Same flow as selectConnLossSound, but reads the motion detection sound and uses its own
        // request code so the result updates _textMotionDetectionSound.
        startActivityForResult(intent, RESULT_MOTION_DETECTION_SOUND);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; Android rejects window features
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings);

        // Same store name and mode as saveSettings uses, so both read and write the same
        // preferences.
        SharedPreferences prefs = getSharedPreferences("SharedPrefs",
                Context.MODE_PRIVATE);
        settings = Settings.createFromSharedPreferences(prefs);

        selectWidgetFrequency = (Spinner)findViewById(R.id.widgetFreq);
        // Each spinner follows one pattern: load label/value options from two parallel
        // string-array resources, wrap them in an adapter, then select the option whose value
        // equals the stored setting.
        List<SpinnerUtils.Option<Integer>> widgetFreqTypes =
                SpinnerUtils.loadSpinnerOptions(this, R.array.widget_frequency_entries, R.array.widget_frequency_values, Integer.class);
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, widgetFreqTypes);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectWidgetFrequency.setAdapter(adapter);
        SpinnerUtils.selectSpinnerValue(selectWidgetFrequency, settings.getWidgetFreq());

        selectWidgetCellularFrequency = (Spinner)findViewById(R.id.widgetCellularFreq);
        // Reuses the widget frequency adapter, so the cellular frequency spinner offers exactly
        // the same options and values.
        selectWidgetCellularFrequency.setAdapter(adapter);
        SpinnerUtils.selectSpinnerValue(selectWidgetCellularFrequency, settings.getWidgetCellularFreq());

        selectWidgetNameLocation = (Spinner)findViewById(R.id.widgetNameLocation);
        List<SpinnerUtils.Option<Integer>> widgetNameLocationTypes =
                SpinnerUtils.loadSpinnerOptions(this, R.array.widget_name_location_entries, R.array.widget_name_location_values, Integer.class);
        adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, widgetNameLocationTypes);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectWidgetNameLocation.setAdapter(adapter);
        SpinnerUtils.selectSpinnerValue(selectWidgetNameLocation, settings.getWidgetNameLocation());

        cbEnableRotation = (CheckBox)findViewById(R.id.enableRotation);
        cbEnableRotation.setChecked(settings.getEnableAutoScreenOrientation());

        cbHidePtzMessages = (CheckBox)findViewById(R.id.hidePtzMessages);
        cbHidePtzMessages.setChecked(settings.getHidePtzMessages());

        cbAutoHideControls = (CheckBox)findViewById(R.id.autoHideControls);
        cbAutoHideControls.setChecked(settings.getAutoHideControls());

        cbAutoHideCameraInfo = (CheckBox)findViewById(R.id.autoHideCameraInfo);
        cbAutoHideCameraInfo.setChecked(settings.getAutoHideCameraInfo());

        cbForceFullBrightness = (CheckBox)findViewById(R.id.forceFullBrightness);
        cbForceFullBrightness.setChecked(settings.getForceFullBrightness());

        selectDimDisplayPercent = (Spinner)findViewById(R.id.widgetDimDisplayPercent);
        List<SpinnerUtils.Option<Integer>> widgetDimDisplayPercent =
                SpinnerUtils.loadSpinnerOptions(this, R.array.dim_display_percent_entries, R.array.dim_display_percent_values, Integer.class);
        adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, widgetDimDisplayPercent);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectDimDisplayPercent.setAdapter(adapter);
        SpinnerUtils.selectSpinnerValue(selectDimDisplayPercent, settings.getDimDisplayPercent());

        selectUserAgent = (Spinner)findViewById(R.id.widgetUserAgent);
        List<SpinnerUtils.Option<Integer>> widgetUserAgent =
                SpinnerUtils.loadSpinnerOptions(this, R.array.user_agent_entries, R.array.user_agent_values, Integer.class);
        adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, widgetUserAgent);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectUserAgent.setAdapter(adapter);
        SpinnerUtils.selectSpinnerValue(selectUserAgent, settings.getUserAgent());

        selectConnectTimeoutSec = (Spinner)findViewById(R.id.widgetConnectTimeoutSec);
        List<SpinnerUtils.Option<Integer>> widgetConnectTimeoutSec =
                SpinnerUtils.loadSpinnerOptions(this, R.array.connect_timeout_sec_entries, R.array.connect_timeout_sec_values, Integer.class);
        adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, widgetConnectTimeoutSec);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectConnectTimeoutSec.setAdapter(adapter);
        SpinnerUtils.selectSpinnerValue(selectConnectTimeoutSec, settings.getConnectTimeoutSec());

        _textAppPassword = (EditText)findViewById(R.id.app_password);
        // Both password fields start with the stored password, so they match and pass isDataValid
        // unless the user edits only one of them.
        _textAppPassword.setText(settings.getAppPassword());

        _textAppPasswordVerify = (EditText)findViewById(R.id.app_password_verify);
        _textAppPasswordVerify.setText(settings.getAppPassword());

        _cbAppPasswordTimeout = (CheckBox)findViewById(R.id.appPasswordTimeout);
        // The checkbox shows any positive timeout as checked; saveSettings writes back either 5 *
        // 60 * 1000 = 300000 ms or 0, so a stored value other than those becomes 300000 on the
        // next save.
        _cbAppPasswordTimeout.setChecked(settings.getAppPasswordTimeoutMillis() > 0);

        cbShowStatusBarGallery = (CheckBox)findViewById(R.id.showStatusBarGallery);
        cbShowStatusBarGallery.setChecked(settings.getShowStatusBarGallery());

        cbShowStatusBarMatrix = (CheckBox)findViewById(R.id.showStatusBarMatrix);
        cbShowStatusBarMatrix.setChecked(settings.getShowStatusBarMatrix());

        cbShowStatusBarDetail = (CheckBox)findViewById(R.id.showStatusBarDetail);
        cbShowStatusBarDetail.setChecked(settings.getShowStatusBarDetail());

        cbWidgetRoaming = (CheckBox)findViewById(R.id.widgetRoaming);
        cbWidgetRoaming.setChecked(settings.getWidgetRoaming());

        cbDisableNetworkCheck = (CheckBox)findViewById(R.id.disableNetworkCheck);
        cbDisableNetworkCheck.setChecked(settings.getDisableNetworkCheck());

        selectAutoSequenceRate = (Spinner)findViewById(R.id.autoSequenceFreq);
        List<SpinnerUtils.Option<Integer>> autoSequenceRate =
                SpinnerUtils.loadSpinnerOptions(this, R.array.auto_sequence_rate_entries, R.array.auto_sequence_rate_values, Integer.class);
        adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, autoSequenceRate);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectAutoSequenceRate.setAdapter(adapter);
        SpinnerUtils.selectSpinnerValue(selectAutoSequenceRate, settings.getAutoSequenceSec());

        cbMatrixViewIgnoreAspectRatio = (CheckBox)findViewById(R.id.matrixIgnoreAspectRatio);
        cbMatrixViewIgnoreAspectRatio.setChecked(settings.getMatrixViewIgnoreAspectRatio());

        selectMatrixNameFontSize = (Spinner)findViewById(R.id.matrixFontSize);
        List<SpinnerUtils.Option<Integer>> fontSizes =
                SpinnerUtils.loadSpinnerOptions(this, R.array.font_size_entries, R.array.font_size_values, Integer.class);
        adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, fontSizes);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectMatrixNameFontSize.setAdapter(adapter);
        SpinnerUtils.selectSpinnerValue(selectMatrixNameFontSize, settings.getMatrixNameFontSize());

        selectMatrixViewColumns = (Spinner)findViewById(R.id.matrixViewColumns);
        List<SpinnerUtils.Option<Integer>> columnCounts =
                SpinnerUtils.loadSpinnerOptions(this, R.array.column_count_entries, R.array.column_count_values, Integer.class);
        adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, columnCounts);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectMatrixViewColumns.setAdapter(adapter);
        SpinnerUtils.selectSpinnerValue(selectMatrixViewColumns, settings.getMatrixViewColumns());

        _textConnLossSound = (EditText)findViewById(R.id.connection_loss_sound);
        // updateSound shows the ringtone title (or "Silent") and stores the URI in the view's tag,
        // which is what saveSettings later persists, not the visible text.
        updateSound(_textConnLossSound, settings.getConnLossSound(getApplicationContext()));
        // Opens the picker when a finger lifts off the field, instead of letting the user type
        // into it.
        _textConnLossSound.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    selectConnLossSound();
                }
                // Returning false lets the EditText keep handling the touch itself, so focus and
                // normal touch behaviour still occur.
                return false;
            }
        });
        // On devices without a touchscreen the touch listener never fires, so a click listener
        // gives keyboard or D-pad users a way to open the picker.
        if (!SystemFeatureUtils.hasSystemFeature(getApplicationContext(), PackageManager.FEATURE_TOUCHSCREEN, true)) {
            _textConnLossSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectConnLossSound();
                }
            });
        }

        _textMotionDetectionSound = (EditText)findViewById(R.id.motion_detection_sound);
        // Same setup as the connection loss sound: title in the text, URI in the tag, picker on
        // touch-up or click.
        updateSound(_textMotionDetectionSound, settings.getMotionDetectionSound(getApplicationContext()));
        _textMotionDetectionSound.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    selectMotionDetectionSound();
                }
                return false;
            }
        });
        if (!SystemFeatureUtils.hasSystemFeature(getApplicationContext(), PackageManager.FEATURE_TOUCHSCREEN, true)) {
            _textMotionDetectionSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectMotionDetectionSound();
                }
            });
        }

        cbDisablePtzGestures = (CheckBox)findViewById(R.id.disablePtzGestures);
        cbDisablePtzGestures.setChecked(settings.getDisablePtzGestures());

        cbShowWidgetTimestamp = (CheckBox)findViewById(R.id.widgetShowTimestamp);
        cbShowWidgetTimestamp.setChecked(settings.getShowWidgetTimestamp());

        cbShowWidgetCameraName = (CheckBox)findViewById(R.id.widgetShowCameraName);
        cbShowWidgetCameraName.setChecked(settings.getShowWidgetCameraName());

        cbForceResetConnection = (CheckBox)findViewById(R.id.forceResetConnection);
        cbForceResetConnection.setChecked(settings.getForceResetConnection());

        selectSslTlsOptions = (Spinner)findViewById(R.id.sslTlsOptions);
        List<SpinnerUtils.Option<Integer>> sslTlsOptions =
                SpinnerUtils.loadSpinnerOptions(this, R.array.ssl_tls_option_entries, R.array.ssl_tls_option_values, Integer.class);
        adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, sslTlsOptions);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        selectSslTlsOptions.setAdapter(adapter);
        // The TLS spinner's option values map directly onto the stored getDisableNewerTls11Plus
        // value.
        SpinnerUtils.selectSpinnerValue(selectSslTlsOptions, settings.getDisableNewerTls11Plus());

        // Below API 22 the whole TLS options row is hidden; its spinner still holds the stored
        // value and saveSettings still writes it back.
        if (FragmentationUtils.getSdkInt() < Build.VERSION_CODES.LOLLIPOP_MR1 /* 22 */) {
            // Hide the TLS options on older Android versions
            LinearLayout layout = (LinearLayout)findViewById(R.id.sslTlsOptionsLayout);
            layout.setVisibility(View.GONE);
        }

        // Web server
        _cbEnableWebServer = (CheckBox)findViewById(R.id.webServerEnable);
        _txtServerIp = (EditText)findViewById(R.id.server_ip);
        _txtServerPortName = (TextView)findViewById(R.id.server_port_name);
        _txtServerPort = (EditText)findViewById(R.id.server_port);
        _txtServerIpAvailable = (TextView)findViewById(R.id.server_ip_available);
        _txtServerViewerName = (EditText)findViewById(R.id.server_viewer_name);
        _txtServerViewerPwd = (EditText)findViewById(R.id.server_viewer_pwd);
        _txtServerAdminName = (EditText)findViewById(R.id.server_admin_name);
        _txtServerAdminPwd = (EditText)findViewById(R.id.server_admin_pwd);
        _cbWebServerUseSsl = (CheckBox)findViewById(R.id.server_ssl);
        // Registered before the checkbox is set at load time, so the port label already switches
        // between the HTTPS and plain port texts for the stored SSL state.
        _cbWebServerUseSsl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _txtServerPortName.setText(isChecked ? getString(R.string.settings_webserver_port_https) : getString(R.string.settings_webserver_port));
            }
        });
        // The enable checkbox is set before its change listener is attached further down, so
        // loading the stored value neither saves settings nor starts or stops the server.
        _cbEnableWebServer.setChecked(settings.getEnableWebServer());
        _txtServerIp.setText(settings.getWebServerIp());
        _txtServerPort.setText(Integer.toString(settings.getWebServerPort()));
        // @formatter:off
        String strIpAvailable = getString(R.string.settings_webserver_ip_available, getIpAvailable(true)); // Append marker after default IP
        // @formatter:on
        _txtServerIpAvailable.setText(strIpAvailable);
        _txtServerViewerName.setText(settings.getWebServerViewerName());
        _txtServerViewerPwd.setText(settings.getWebServerViewerPwd());
        _txtServerAdminName.setText(settings.getWebServerAdminName());
        _txtServerAdminPwd.setText(settings.getWebServerAdminPwd());
        _btnServerShowUrl = (Button)findViewById(R.id.btnShowWebServer);

        _cbWebServerUseSsl.setChecked(settings.getWebServerUseSsl());
        // Locks the server fields if the server is already enabled; they become editable only
        // after the server is turned off.
        updateWebServerFields();

        // Turning the server on is gated by isDataValid; an accepted change saves all settings
        // immediately and starts or stops the server without waiting for doBack.
        _cbEnableWebServer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Setting the checkbox back to false here fires this listener again with isChecked
                // false, which runs the else branch: fields unlocked, settings saved and the
                // server disabled.
                if (isChecked && !isDataValid()) {
                    // Don't allow user to enable web server because data is invalid
                    _cbEnableWebServer.setChecked(false);
                }
                else {
                    updateWebServerFields();
                    saveSettings();
                    // Enable/disable web server
                    if (_cbEnableWebServer.isChecked()) {
                        DelayedStopController.setEnableWebServer(true);
                        // The flag keeps setAppActivity(this) and setAppActivity(null) paired, so
                        // repeated toggles register this activity at most once.
                        if (!_bIncrementedWebServerUsage) {
                            BackgroundService.setAppActivity(BackgroundService.ACTIVE_MODE.APP_SETTINGS, SettingsActivity.this);
                            _bIncrementedWebServerUsage = true;
                        }
                    }
                    else {
                        // Unregisters only if this activity registered itself, then disables the
                        // server.
                        if (_bIncrementedWebServerUsage) {
                            BackgroundService.setAppActivity(BackgroundService.ACTIVE_MODE.APP_SETTINGS, null);
                            _bIncrementedWebServerUsage = false;
                        }
                        DelayedStopController.setEnableWebServer(false);
                    }
                }
            }
        });

        _btnServerShowUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the running server singleton for its URL; with no singleton the URL stays
                // null and the dialog reports that the server failed to start.
                String strUrl = null;
                if (IpCamWebServerSingleton.getSingleton() != null) {
                    strUrl = IpCamWebServerSingleton.getSingleton().getWebServerUrl();
                }
                String s = (strUrl != null ? getString(R.string.webserver_current_url, strUrl) : getString(R.string.webserver_failed_start));
                new AlertDialog.Builder(SettingsActivity.this)
                    .setMessage(s)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            }
        });

        ImageButton btnBack = (ImageButton)findViewById(R.id.back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });

        // Keep the soft keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Created without a looper argument, so it binds to the UI thread that runs onCreate; it
        // is exposed through getHandler and its queued messages are cleared in onStop.
        m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != -1718026238) {
                    int what = msg.what;
                }
            }
        };
    }

    /** Loads appropriate values from edit controls into Settings class */
    void saveSettings() {
        // Reloads the stored settings first, so any setting this screen does not edit is written
        // back with its current stored value instead of an older copy from onCreate.
        SharedPreferences prefs = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        settings = Settings.createFromSharedPreferences(prefs);
        boolean bInitializeServer = false;
        boolean bEnableDisableServer = false;

        // Spinner values are the Integer values from the options resource, not list positions;
        // each is copied into settings with its matching setter.
        int iWidgetFreq = (Integer) SpinnerUtils.getSpinnerValue(selectWidgetFrequency);
        settings.setWidgetFreq(iWidgetFreq);

        int iWidgetCellularFreq = (Integer) SpinnerUtils.getSpinnerValue(selectWidgetCellularFrequency);
        settings.setWidgetCellularFreq(iWidgetCellularFreq);

        int iWidgetNameLocation = (Integer) SpinnerUtils.getSpinnerValue(selectWidgetNameLocation);
        settings.setWidgetNameLocation(iWidgetNameLocation);

        settings.setEnableAutoScreenOrientation(cbEnableRotation.isChecked());
        settings.setHidePtzMessages(cbHidePtzMessages.isChecked());
        settings.setAutoHideControls(cbAutoHideControls.isChecked());
        settings.setAutoHideCameraInfo(cbAutoHideCameraInfo.isChecked());
        settings.setForceFullBrightness(cbForceFullBrightness.isChecked());

        int iDimDisplayPercent = (Integer) SpinnerUtils.getSpinnerValue(selectDimDisplayPercent);
        settings.setDimDisplayPercent(iDimDisplayPercent);

        int iUserAgent = (Integer) SpinnerUtils.getSpinnerValue(selectUserAgent);
        settings.setUserAgent(iUserAgent);
        // The stored user agent value is used directly as an index into BROWSER_USERAGENTS, and
        // the global default agent changes at once for this process.
        WebCamUtils.BROWSER_USERAGENT_DEFAULT = WebCamUtils.BROWSER_USERAGENTS[iUserAgent];

        int iConnectTimeoutSec = (Integer) SpinnerUtils.getSpinnerValue(selectConnectTimeoutSec);
        settings.setConnectTimeoutSec(iConnectTimeoutSec);
        // Seconds are converted to milliseconds for the global timeout, e.g. a chosen 10 becomes
        // 10000.
        WebCamUtils.CONN_TIMEOUT = settings.getConnectTimeoutSec() * 1000;

        String pwd1 = _textAppPassword.getText().toString();
        String pwd2 = _textAppPasswordVerify.getText().toString();
        // A mismatched pair leaves the stored password unchanged here, though doBack and the
        // enable listener already refuse to proceed on a mismatch; the timeout written next is
        // 300000 ms when checked, else 0.
        if (StringUtils.equals(pwd1, pwd2))
            settings.setAppPassword(pwd1);

        // Update password timeout
        settings.setAppPasswordTimeoutMillis(_cbAppPasswordTimeout.isChecked() ? 5 * 60 * 1000 : 0);

        settings.setShowStatusBarGallery(cbShowStatusBarGallery.isChecked());
        settings.setShowStatusBarMatrix(cbShowStatusBarMatrix.isChecked());
        settings.setShowStatusBarDetail(cbShowStatusBarDetail.isChecked());

        settings.setWidgetRoaming(cbWidgetRoaming.isChecked());

        settings.setDisableNetworkCheck(cbDisableNetworkCheck.isChecked());
        // Copied into the network library's static flag so the change applies without restarting
        // the app.
        NetworkUtils.g_bDisableNetworkCheck = settings.getDisableNetworkCheck();

        int iAutoSequenceRate = (Integer) SpinnerUtils.getSpinnerValue(selectAutoSequenceRate);
        settings.setAutoSequenceSec(iAutoSequenceRate);

        settings.setMatrixViewIgnoreAspectRatio(cbMatrixViewIgnoreAspectRatio.isChecked());

        int iMatrixNameFontSize = (Integer) SpinnerUtils.getSpinnerValue(selectMatrixNameFontSize);
        settings.setMatrixNameFontSize(iMatrixNameFontSize);

        int iMatrixViewColumns = (Integer) SpinnerUtils.getSpinnerValue(selectMatrixViewColumns);
        settings.setMatrixViewColumns(iMatrixViewColumns);

        // The URI comes from the tag set by updateSound, so it may be null when the user chose
        // silence or the URI could not be read.
        String strUri = (String)_textConnLossSound.getTag();
        settings.setConnLossSound(strUri);

        strUri = (String)_textMotionDetectionSound.getTag();
        settings.setMotionDetectionSound(strUri);

        settings.setDisablePtzGestures(cbDisablePtzGestures.isChecked());

        settings.setShowWidgetTimestamp(cbShowWidgetTimestamp.isChecked());

        settings.setShowWidgetCameraName(cbShowWidgetCameraName.isChecked());

        settings.setForceResetConnection(cbForceResetConnection.isChecked());
        // Mirrors the setting into the camera library's default for resetting connections.
        WebCamUtils.g_bDefaultLingerResetConnection = settings.getForceResetConnection();

        int iSslTlsOptions = (Integer) SpinnerUtils.getSpinnerValue(selectSslTlsOptions);
        settings.setDisableNewerTls11Plus(iSslTlsOptions);
        // Applies the TLS choice to the shared SSL socket factory immediately.
        SslUtils.MySSLSocketFactory.setDisableNewerTls11Plus(settings.getDisableNewerTls11Plus());

        // Web server values
        // If viewer name is empty simply revert back to original value
        String strServerViewerName = _txtServerViewerName.getText().toString();
        // Empty viewer name keeps the stored one; refreshLoginInfo below then receives the
        // resulting credentials.
        if (!StringUtils.isEmpty(strServerViewerName))
            settings.setWebServerViewerName(strServerViewerName);
        // Viewer password can be empty, so no check necessary
        String strServerViewerPwd = _txtServerViewerPwd.getText().toString();
        settings.setWebServerViewerPwd(strServerViewerPwd);
        // If admin username/password is blank simply revert back to original values
        String strServerAdminName = _txtServerAdminName.getText().toString();
        String strServerAdminPwd = _txtServerAdminPwd.getText().toString();
        // Admin name and password are replaced only as a pair; if either is blank both stored
        // values stay as they were.
        if (!StringUtils.isEmpty(strServerAdminName) && !StringUtils.isEmpty(strServerAdminPwd)) {
            settings.setWebServerAdminName(strServerAdminName);
            settings.setWebServerAdminPwd(strServerAdminPwd);
        }

        // Update IpCamWebServerSingleton instance with new values
        IpCamWebServerSingleton.refreshLoginInfo(settings);

        String strWebServerIp = _txtServerIp.getText().toString();
        // Any change to the IP text, including clearing it, marks the server for reinitialization.
        if (!StringUtils.equals(strWebServerIp, settings.getWebServerIp())) {
            settings.setWebServerIp(strWebServerIp);
            bInitializeServer = true;
        }
        // The 0 passed is the fallback for unparsable text, which then fails the range check
        // below.
        int iWebServerPort = StringUtils.toint(_txtServerPort.getText().toString(), 0);
        // Valid ports are 1025 through 65535; outside that range the port, SSL flag and enable
        // flag below are all left as stored, e.g. typing 80 also drops any SSL or enable change
        // made in the same save.
        if (iWebServerPort > 1024 && iWebServerPort <= 65535) // Only accept ports above 1024
        {
            int iOldWebServerPort = settings.getWebServerPort();
            if (iOldWebServerPort != iWebServerPort) {
                settings.setWebServerPort(iWebServerPort);

                // Port just changed, restart server
                bInitializeServer = true;
            }

            boolean bSslOld = settings.getWebServerUseSsl();
            boolean bSsl = _cbWebServerUseSsl.isChecked();
            // SSL is written on every valid save; only an actual change from the stored value
            // triggers reinitialization.
            settings.setWebServerUseSsl(bSsl);
            // SSL just changed, restart server
            if (bSsl != bSslOld) {
                bInitializeServer = true;
            }

            // A change in the enable checkbox is recorded so the server is switched on or off
            // after saving.
            boolean bOldEnableWebServer = settings.getEnableWebServer();
            boolean bEnableWebServer = _cbEnableWebServer.isChecked();
            if (bOldEnableWebServer != bEnableWebServer) {
                settings.setEnableWebServer(bEnableWebServer);
                bEnableDisableServer = true;
            }
        }

        // Settings are persisted before the server is touched, so the two flags decide the server
        // work only after storage is up to date.
        settings.saveToSharedPreferences(prefs);
        settings.saveTransferrableSettingsToSdcard();

        // A new IP, port or SSL mode reinitializes the server; a plain enable change only toggles
        // it.
        if (bInitializeServer)
            DelayedStopController.initialize(getApplicationContext(), settings);
        if (bEnableDisableServer)
            DelayedStopController.setEnableWebServer(settings.getEnableWebServer());
    }

    /** If never called before this will reconfigure various settings based on system state */
    public static void setupUsingSystemDefaults(Context context, Settings settings) {
        // The static flag is set before any work, so the body runs at most once per process even
        // if a later step throws outside the try block.
        if (g_bSetupUsingSystemDefaults == false) {
            g_bSetupUsingSystemDefaults = true;

            // The system's date format setting is kept only when it uses a four-digit year.
            String strDateFormat = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
            if (strDateFormat != null && strDateFormat.contains("yyyy")) {
                // Useful, keep it
            }
            else {
                // Falls back to the locale's short date pattern; the cast relies on it being a
                // SimpleDateFormat so toPattern can be read.
                SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateFormat(context);
                strDateFormat = dateFormat.toPattern();
                // Single-letter month and day fields are doubled for leading zeros, e.g.
                // "M/d/yyyy" becomes "MM/d/yyyy" and then "MM/dd/yyyy"; patterns without "yyyy"
                // fall back to "MM/dd/yyyy".
                if (strDateFormat != null && strDateFormat.contains("yyyy")) {
                    // Force leading zeros
                    if (!strDateFormat.contains("MM"))
                        strDateFormat = strDateFormat.replace("M", "MM");
                    if (!strDateFormat.contains("dd"))
                        strDateFormat = strDateFormat.replace("d", "dd");
                }
                else {
                    // Give up, just use USA format MM/dd/yyyy
                    strDateFormat = "MM/dd/yyyy";
                }
            }
            // The 24-hour preference comes from the system and is applied together with the chosen
            // pattern.
            boolean b24HourClock = DateFormat.is24HourFormat(context);
            StringUtils.useDateFormat(strDateFormat, b24HourClock);

            // @formatter:off

            int iUserAgent = settings.getUserAgent();
            // Only an index above 0 and inside the array replaces the default user agent; 0 or an
            // out-of-range value leaves the current default in place.
            if (iUserAgent > 0 && iUserAgent < WebCamUtils.BROWSER_USERAGENTS.length) WebCamUtils.BROWSER_USERAGENT_DEFAULT = WebCamUtils.BROWSER_USERAGENTS[iUserAgent];
            WebCamUtils.CONN_TIMEOUT                    = settings.getConnectTimeoutSec() * 1000;
            NetworkUtils.g_bDisableNetworkCheck         = settings.getDisableNetworkCheck();
            // Set unconditionally here; saveSettings does not touch it.
            WebCamUtils.g_bAvoidUrlConnection           = true;
            WebCamUtils.g_bDefaultLingerResetConnection = settings.getForceResetConnection();
            // Inverted flag: the library ignores those cameras when the public cameras setting is
            // off.
            CameraFactory.g_bIgnoreTL                   = !settings.getEnablePublicTlCams();
            SslUtils.MySSLSocketFactory.setDisableNewerTls11Plus(settings.getDisableNewerTls11Plus());

           // @formatter:on

            try {
                // Initialize web server if necessary
                DelayedStopController.reinitialize(context, settings);
            } catch (Exception e) { // Never crash due to web server errors!
                // Any exception from web server setup is logged and swallowed so app startup
                // continues.
                Log.e(Settings.TAG, "Failed to initialize web server", e);
            }
        }
    }

    @Override
    public Handler getHandler() {
        // Returns the handler built in onCreate, null before onCreate has run.
        return m_handler;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops messages still queued on the handler so nothing is delivered while the activity is
        // stopped.
        CommonHandler.CommonHandlerUtils.removeMessages(m_handler);
        // Decrement web server count usage
        if (_bIncrementedWebServerUsage) {
            // Pairs with the registration in onStart or the enable listener; clearing the flag
            // prevents a second unregister.
            BackgroundService.setAppActivity(BackgroundService.ACTIVE_MODE.APP_SETTINGS, null);
            _bIncrementedWebServerUsage = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If enabling web server, then increment usage
        if (_cbEnableWebServer.isChecked()) {
            // Registers again on every start while the server checkbox is on, which matches the
            // unregister done in onStop.
            BackgroundService.setAppActivity(BackgroundService.ACTIVE_MODE.APP_SETTINGS, SettingsActivity.this);
            _bIncrementedWebServerUsage = true;
        }
    }

    @Override
    protected boolean doBack() {
        // On invalid data isDataValid has already shown an error dialog and focused the bad field,
        // so nothing is saved and the screen stays open.
        if (isDataValid()) {
            saveSettings();
            // Widgets are refreshed only if at least one widget instance exists.
            int iWidgetProviderInstances = WidgetCameraProvider.getProviderInstances(this);
            if (iWidgetProviderInstances > 0) {
                // Refresh all widgets
                BackgroundService.setWidgetServicesEnabled(getApplicationContext(), true, null);
            }

            // Because of its once-per-process guard this does nothing if the initializer already
            // ran; saveSettings has already updated most of the same globals directly.
            setupUsingSystemDefaults(getApplicationContext(), settings);
            AppWideActivityUtils.getSingletonActivityHooks(getApplicationContext(), settings);

            // The static flag chooses between returning to the previous screen with finish() and
            // starting the next viewer activity with no specific camera (-1L).
            if (_bReturnToManageCameras) {
                // Clear the return flag before finishing
                _bReturnToManageCameras = false;
                finish();
            }
            else
                WebCamViewerActivity.startNextActivity(this, settings, -1L);
        }
        // True is returned whether or not validation passed.
        return true;
    }

    /** Updates text box and tag */
    void updateSound(EditText textSound, String strSoundUri) {
        // "Silent" is shown for an empty or null URI and for one whose ringtone cannot be read.
        String soundText = "Silent";
        if (!StringUtils.isEmpty(strSoundUri)) {
            try {
                Uri soundUri = Uri.parse(strSoundUri);
                Ringtone ringtone = RingtoneManager.getRingtone(this, soundUri);
                // If getRingtone returns null, calling getTitle throws, which the catch below
                // treats like a bad URI.
                soundText = ringtone.getTitle(this);
            } catch (Exception e) {
                // A failed lookup clears the URI, so the tag becomes null and the sound is saved
                // as silent.
                strSoundUri = null; // Bad URI, don't save it
            }
        }
        textSound.setText(soundText);
        // The tag holds the URI string that saveSettings persists; the visible text is only the
        // title.
        textSound.setTag(strSoundUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled pickers leave both fields unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESULT_CONN_LOSS_SOUND: {
                    Uri uri = (Uri)intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // The picker returns a null URI when silence is chosen, which updateSound
                    // turns into "Silent" with a null tag.
                    String soundUri = (uri != null ? uri.toString() : null);
                    updateSound(_textConnLossSound, soundUri);
                }
                break;

                case RESULT_MOTION_DETECTION_SOUND: {
                    Uri uri = (Uri)intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    String soundUri = (uri != null ? uri.toString() : null);
                    updateSound(_textMotionDetectionSound, soundUri);
                }
                break;
            }
        }
    }

    /**
     * @param bIncludeDefaultMarker
     *            Appends marker after default
     * @return List of available non-local IP addresses separated by ", "
     */
    static String getIpAvailable(boolean bIncludeDefaultMarker) {
        // Builds a comma-separated list of the first address of each non-local interface, skipping
        // interfaces with no address.
        StringBuilder bufIPs = new StringBuilder();
        ArrayList<NetworkInterface> list = NicUtils.getNonLocalNicList();
        for (NetworkInterface nic : list) {
            InetAddress inet = NicUtils.getFirstInetAddress(nic, true);
            if (inet != null) {
                // i is 1 only for the first address added, so the separator goes before every
                // later address and the marker follows only the first, e.g. addresses A and B give
                // "A(default), B".
                int i = (bufIPs.length() == 0 ? 1 : 0);
                String strIp = inet.getHostAddress();
                if (i == 0)
                    bufIPs.append(", ");
                bufIPs.append(strIp);
                // isDataValid calls this with false so the marker is not part of the list it
                // checks against or shows in its error.
                if (i != 0 && bIncludeDefaultMarker)
                    bufIPs.append("(default)");
            }
        }
        return bufIPs.toString();
    }

    /** @return Whether data is valid to proceed, e.g. password == verify password */
    boolean isDataValid() {
        // Checks run in a fixed order and stop at the first failure; each failure shows one dialog
        // and moves focus to the offending field.
        boolean output = true;
        if (output) {
            String pwd1 = _textAppPassword.getText().toString();
            String pwd2 = _textAppPasswordVerify.getText().toString();
            // Plain equals is used here, so two empty fields count as matching and are accepted.
            if (!pwd1.equals(pwd2)) {
                output = false;
                new AlertDialog.Builder(this)
                    .setMessage(R.string.app_setting_password_mismatch)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
                _textAppPassword.requestFocus();
            }
        }

        if (output) {
            // If IP isn't empty make sure it matches one of the available IPs
            String strWebServerIp = _txtServerIp.getText().toString();
            // An empty IP skips this check; a non-empty one must appear in the current address
            // list, compared lowercased.
            if (!StringUtils.isEmpty(strWebServerIp)) {
                strWebServerIp = strWebServerIp.toLowerCase();
                String strIps = getIpAvailable(false).toLowerCase();
                // Matching is done with StringUtils.contains on the joined list rather than per
                // address.
                boolean bFound = StringUtils.contains(strIps, strWebServerIp);
                if (!bFound) {
                    output = false;
                    String strMsg = getString(R.string.settings_webserver_ip_invalid, getIpAvailable(false));
                    new AlertDialog.Builder(this)
                        .setMessage(strMsg)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
                    _txtServerIp.requestFocus();
                }
            }
        }
        if (output) {
            // Same 1025 to 65535 range as saveSettings, checked even when the web server is
            // disabled, so an out-of-range port blocks leaving the screen.
            int iWebServerPort = StringUtils.toint(_txtServerPort.getText().toString(), 0);
            if (iWebServerPort <= 1024 || iWebServerPort > 65535) {
                output = false;
                new AlertDialog.Builder(this)
                    .setMessage(R.string.settings_webserver_port_invalid)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
                _txtServerPort.requestFocus();
            }
        }

        if (output) {
            String strViewerName = _txtServerViewerName.getText().toString();
            // The viewer name is required, while the viewer password may be empty.
            if (StringUtils.isEmpty(strViewerName)) {
                output = false;
                new AlertDialog.Builder(this)
                    .setMessage(R.string.settings_webserver_viewer_required)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
                _txtServerViewerName.requestFocus();
            }
        }

        if (output) {
            String strAdminName = _txtServerAdminName.getText().toString();
            String strAdminPwd = _txtServerAdminPwd.getText().toString();
            // Both admin name and password must be non-empty; focus goes to the name field in
            // either case.
            if (StringUtils.isEmpty(strAdminName) || StringUtils.isEmpty(strAdminPwd)) {
                output = false;
                new AlertDialog.Builder(this)
                    .setMessage(R.string.settings_webserver_admin_required)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
                _txtServerAdminName.requestFocus();
            }
        }
        return output;
    }

    /** Enables or disables web server controls based on the enable checkbox */
    void updateWebServerFields() {
        // Fields are editable only while the server is off, so IP, port, credentials and SSL
        // cannot change under a running server.
        boolean bEnabled = _cbEnableWebServer.isChecked();
        _txtServerIp.setEnabled(!bEnabled);
        _txtServerPort.setEnabled(!bEnabled);
        _txtServerViewerName.setEnabled(!bEnabled);
        _txtServerViewerPwd.setEnabled(!bEnabled);
        _txtServerAdminName.setEnabled(!bEnabled);
        _txtServerAdminPwd.setEnabled(!bEnabled);
        // The show-URL button is the only control enabled only while the server is on.
        _btnServerShowUrl.setEnabled(bEnabled);
        _cbWebServerUseSsl.setEnabled(!bEnabled);
    }
}
