/*
 * Lets the user enter a camera address, port, SSL flag and credentials, then tries every
 * registered camera provider on a background thread to find which make/model returns an image.
 * onCreate fills the form from the saved Settings and wires the buttons. Test saves the form,
 * clears the results and starts a StoppableThread. That thread reads the form, probes the TCP port
 * and posts messages to m_handler, which updates the progress dialog, appends matches to the
 * shared static lists and shows alerts. Add turns the checked match into a CameraRow for
 * EditCameraActivity, and onStart/onStop take and release the Wi-Fi and wake locks.
 */
package com.selberio.neteyeIntel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.WebCamViewerCommon.SoundUtils;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.WebCamViewerCommon.SpinnerUtils.Option;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DetermineTypeActivity extends BaseListActivity {
	/**
	 * Instance string given to every probed camera and every built CameraRow; the scan replaces it
	 * on the camera objects only when the selected type is above 1 and not 10.
	 */
	static final String DEFAULT_CAM_INSTANCE = "";
    private static final String TAG = DetermineTypeActivity.class.getSimpleName();
    /**
     * Static, so results outlive one instance of this activity and are shared by all of them;
     * _listTypes backs the list adapter and _arrFoundPorts holds, at the same index, the port
     * override found for each match (-1 when the entered URL worked as is).
     */
    static ArrayList<String> _listTypes;
    static ArrayList<Integer> _arrFoundPorts;
    public static Intent createIntent(Context context) {
    	Intent i = new Intent(context, DetermineTypeActivity.class);
        return i;
    }

	Settings _settings;
    TextView _labelIp;
    EditText _editIp;
    TextView _labelPort;
    EditText _editPort;
    CheckBox _cbSsl;
    EditText _editUsername;
    EditText _editPassword;
    ProgressDialog _pd;
    ListView _listView;
    ArrayAdapter<String> _listAdapter;
	Button _btnAdd;

	Spinner _spinnerCamType;

    /**
     * Both locks are taken in onStart and released in onStop, so they are held only while the
     * screen is visible.
     */
    PowerManager.WakeLock _wl;
    WifiManager.WifiLock _wifiLock;
    
    /**
     * The scan thread compares itself with this field; clearing or replacing it makes an older
     * thread stop posting its no-connection and done messages.
     */
    StoppableThread _threadBackground;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.determine_type);
        
		ImageButton btnBack = (ImageButton)findViewById(R.id.back); 
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doBack();
			}
		});

		// Same preferences file that saveToSettings writes, so the form reopens with the values of
		// the last test.
		SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
		_settings = Settings.createFromSharedPreferences(prefs);

		_labelIp = (TextView)findViewById(R.id.ipLabel);
		_editIp = (EditText)findViewById(R.id.ip);
		_labelPort = (TextView)findViewById(R.id.portLabel);
		_editPort = (EditText)findViewById(R.id.port);
		
		_cbSsl = (CheckBox)findViewById(R.id.ssl);

		String strIp = null;
		boolean bSsl = false;
		int iPort = -1;
		// Scheme, host and port come from the saved URL; a missing or malformed URL leaves the
		// host empty and SSL unchecked. URL.getPort returns -1 when no port is written, and the
		// check below then leaves the port field blank.
		try {
			URL url = new URL(_settings.getUrl());
			bSsl = url.getProtocol().startsWith("https");
			strIp = url.getHost();
			iPort = url.getPort();
		}
		catch (Exception e) {
		}

		_editIp.setText(strIp);
		if (iPort > 0) {
			_editPort.setText(Integer.toString(iPort));
		}
		_cbSsl.setChecked(bSsl);
		
		_editUsername = (EditText)findViewById(R.id.username);
		_editUsername.setText(_settings.getUsername());
		_editPassword = (EditText)findViewById(R.id.password);
		_editPassword.setText(_settings.getPassword());

		_listView = getListView();
		// Single choice: tapping a row enables Add, and each new Test disables it again until a
		// match is picked.
		_listView.setItemsCanFocus(false);
    	_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	_listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				_btnAdd.setEnabled(true);
			}
		});
		
		// The lists are created only once; later instances reuse the earlier results, and both
		// lists must always be added to and cleared together.
		if (_listTypes == null) {
			_listTypes = new ArrayList<String>();
			_arrFoundPorts = new ArrayList<Integer>();
		}

    	_listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, _listTypes);
    	setListAdapter(_listAdapter); 
    	
    	// Built on the UI thread in onCreate, so messages posted by StoppableThread are handled on
    	// the UI thread where views may be changed.
    	m_handler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
                if (msg.what == HANDLER_TEST_DONE) {
    				if (_pd != null) {
    					_pd.dismiss();
    					_pd = null;
    				}
    				
					// obj is the thread's _bStop flag; the "no camera types" text appears only
					// when the scan ran to its end and found nothing.
					boolean bStop = (Boolean)msg.obj;
    				if (!bStop && _listTypes.size() == 0) {
						TextView tvListStatus = (TextView)findViewById(android.R.id.empty);
						tvListStatus.setText(getString(R.string.no_camera_types));
    				}
    			}
    			else if (msg.what == HANDLER_UPDATE_STATUS) {
    				String strMsg = (String)msg.obj;
    				if (_pd != null) {
    					_pd.setMessage(strMsg);
    				}
    			}
    			else if (msg.what == HANDLER_ADD_TYPE) {
    				String strMakeModel = (String)msg.obj;
    				_listTypes.add(strMakeModel);
    				_listAdapter.notifyDataSetChanged();
    				
    				// arg1 is the port override, stored at the same index as the label so
    				// getUrlFromParts can find it from the checked position.
    				int iPort = msg.arg1;
    				_arrFoundPorts.add(iPort);
    				
    				SoundUtils.playWavFromRaw(getApplicationContext(), "full");
    			}
    			else if (msg.what == HANDLER_NO_CONNECTION) {
    				if (_pd != null) {
    					_pd.dismiss();
    					_pd = null;
    				}
    				// Dismisses the progress dialog before the alert; the thread still sends
    				// HANDLER_TEST_DONE afterwards, which then finds no dialog to dismiss.
    				String strMsg = (String)msg.obj;
					AlertDialog alertDialog = new AlertDialog.Builder(DetermineTypeActivity.this)
					.setMessage(strMsg)
					.setPositiveButton(android.R.string.ok, null)
					.create();
					alertDialog.show();
    			}
    		}
    	};

    	_spinnerCamType = (Spinner)findViewById(R.id.cam_type);
		// Each option pairs a label with an Integer value; the listener below and the scan filter
		// act on that value, with 10 as the P2P id case.
		List<Option<Integer>> camTypes = SpinnerUtils.loadSpinnerOptions(this, R.array.cam_type_entries, R.array.cam_type_values, Integer.class);
		ArrayAdapter adapter = new ArrayAdapter<Option<Integer>>(this, android.R.layout.simple_spinner_item, camTypes);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerCamType.setAdapter(adapter);
		
		_spinnerCamType.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Option<Integer> item = (Option<Integer>)_spinnerCamType.getItemAtPosition(position);
				// The P2P choice reuses the address field for the id and hides the port, so
				// getUrlFromParts then appends whatever the hidden port field still holds.
				if (item.value == 10) { // p2p id
					_labelIp.setText(R.string.determine_type_label_p2p_id);
					_editIp.setHint(R.string.determine_type_p2p_id_hint);
					_labelPort.setVisibility(View.GONE);
					_editPort.setVisibility(View.GONE);
				}
				else {
					_labelIp.setText(R.string.determine_type_label_ip);
					_editIp.setHint(R.string.determine_type_ip_hint);
					_labelPort.setVisibility(View.VISIBLE);
					_editPort.setVisibility(View.VISIBLE);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		SpinnerUtils.selectSpinnerValue(_spinnerCamType, -1);		

    	Button btnCancel = (Button)findViewById(R.id.btnCancel);
    	btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CamerasActivity.restartActivity(DetermineTypeActivity.this);
				finish();
			}
		});
    	
    	Button btnTest = (Button)findViewById(R.id.btnTest);
    	btnTest.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Built before the lists are cleared, so a match still checked from an earlier
				// scan becomes the saved type; with nothing checked the type is null and the
				// stored type is kept.
				CameraRow row = createCameraRow(false);
				saveToSettings(row);

                _listTypes.clear();
				_arrFoundPorts.clear();
				_listAdapter.notifyDataSetChanged();
				_listView.setVisibility(View.VISIBLE);

				_btnAdd.setEnabled(false);

				TextView tvListStatus = (TextView)findViewById(android.R.id.empty);
				tvListStatus.setText("");

				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_listView.getWindowToken(), 0);

				_pd = ProgressDialog.show(DetermineTypeActivity.this, "Checking " + SpinnerUtils.getSpinnerLabel(_spinnerCamType), "For possible matches...", true, true);
				_pd.setIndeterminate(true);
				// Cancelling is the only way to stop a running scan from this screen besides
				// leaving it.
				_pd.setCancelable(true);
				_pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						// The stop flag ends the provider loop at its next check, and clearing the
						// field makes the thread skip its final HANDLER_TEST_DONE, so the dialog
						// is not touched again.
						if (_threadBackground != null) {
							_threadBackground.setStop();
							_threadBackground.interrupt();
							_threadBackground = null;
						}
					}
				});
				
				_threadBackground = new StoppableThread();
				// A daemon thread does not keep the process alive if the app exits mid-scan.
				_threadBackground.setDaemon(true);
				_threadBackground.start();
			}
		});
    	
        _btnAdd = (Button)findViewById(R.id.btnAdd);
        _btnAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				WebCamCamerasDb dbHelper = new WebCamCamerasDb(DetermineTypeActivity.this);
				dbHelper.open();
				int iTotalCount = WebCamCamerasDbUtils.getTotalCameraCount(dbHelper);
				dbHelper.close();
				// Without the upgrade, adding is refused once 6 cameras exist; the count is read
				// fresh on each tap.
				if (!UpgradeUtils.isUpgraded(DetermineTypeActivity.this) && iTotalCount >= 6) {
					String strMsg = getResources().getString(R.string.max_cameras_reached, 6);
					Toast t = Toast.makeText(DetermineTypeActivity.this, strMsg, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					UpgradeUtils.startUpgradeActivity(DetermineTypeActivity.this, null, getString(R.string.menu_upgrade), null, null);
				}
				else {
					// true applies the port override found for the checked match, so the saved URL
					// uses the port that actually answered.
					CameraRow row = createCameraRow(true);
					Intent i = new Intent(DetermineTypeActivity.this, EditCameraActivity.class);
					i.putExtra("cameraRow", row);
					i.putExtra("returnToLastActivity", true);
					startActivity(i);
				}
			}
		});
    }

	String getUrlFromParts(boolean bAllowPortOverride) {
		StringBuilder bufUrl = new StringBuilder();

		boolean bSsl = _cbSsl.isChecked();
		if (bSsl) {
			bufUrl.append("https://");
		}
		else {
			bufUrl.append("http://");
		}

		bufUrl.append(_editIp.getText().toString().trim());

		int iPort = StringUtils.toint(_editPort.getText().toString(), -1);
		if (bAllowPortOverride && _arrFoundPorts != null) {
			// Uses the checked row as an index into _arrFoundPorts, so the override path expects a
			// checked row within the list.
			int i = _listView.getCheckedItemPosition();
			int iOverridePort = _arrFoundPorts.get(i);
			if (iOverridePort > 0) {
				iPort = iOverridePort;
			}
		}

		if (iPort > 0) {
			bufUrl.append(":").append(iPort);
		}

		return bufUrl.toString();
	}

	CameraRow createCameraRow(boolean bAllowPortOverride) {
		WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
		dbHelper.open();

		CameraRow row = new CameraRow();
		// Named after the current total, e.g. 3 stored cameras give "Camera 4".
		row.name = "Camera " + (WebCamCamerasDbUtils.getTotalCameraCount(dbHelper) + 1);
		
		// getCheckedItemPosition gives -1 when nothing is checked; that and any index past the
		// list yield a null type.
		int i = _listView.getCheckedItemPosition();
		row.type = (_listTypes.size() > i && i >= 0) ? _listTypes.get(i) : null;
		
		row.url = CameraUtils.fixUrlRoot(getUrlFromParts(bAllowPortOverride));
		row.camInstance = DEFAULT_CAM_INSTANCE;
		row.username = _editUsername.getText().toString();
		row.password = _editPassword.getText().toString();
		row.enabled = null;

		dbHelper.close();
		
		return row;
	}

	/**
	 * Copies the row into the shared preferences; a null type or URL keeps the stored one, while
	 * username and password are always overwritten, even with empty text.
	 */
	void saveToSettings(CameraRow row) {
		SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(prefs);

		if (row.type != null) {
			settings.setType(row.type);
		}
		
		if (row.url != null) {
			settings.setUrl(row.url);
		}

		settings.setUsername(row.username);
		settings.setPassword(row.password);

		settings.saveToSharedPreferences(prefs);
	}

	@Override
    protected void onStart() {
        super.onStart();
        
        // Wi-Fi lock keeps the radio active during the scan's many network attempts.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        _wifiLock = wm.createWifiLock("wifilock");
        _wifiLock.acquire();

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and the device awake while this screen is
        // shown.
        _wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getSimpleName());
        _wl.acquire();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	    // Leaving the screen stops the scan the same way Cancel does, and clearing the field stops
	    // the thread's final messages.
	    if (_threadBackground != null) {
	    	try {
		    	_threadBackground.setStop();
	    		_threadBackground.interrupt();
	    	}
	    	catch (Exception e) {
	    	}
	    	_threadBackground = null;
	    }

		if (_pd != null) {
			_pd.dismiss();
			_pd = null;
		}
		if (_wifiLock != null) {
			_wifiLock.release();
			_wifiLock = null;
		}
        if (_wl != null) {
        	_wl.release();
        }
	}
	
	/**
	 * Message codes matched in m_handler; they only need to be distinct from each other.
	 */
	private static final int HANDLER_TEST_DONE = 0xdeadbeef;
	private static final int HANDLER_UPDATE_STATUS = 0xdeadbef0;
	private static final int HANDLER_ADD_TYPE = 0xdeadbef1;
	private static final int HANDLER_NO_CONNECTION = 0xdeadbef2;
	private Handler m_handler;

    /**
     * Scan worker. _bStop is set from the UI thread and polled before each provider and each URL
     * pass; interrupt and the _threadBackground identity check gate the messages it sends.
     */
    class StoppableThread extends Thread {
    	boolean _bStop;
    	
        public void setStop() {
        	_bStop = true;
        }

        @Override
        public void run() {
        	// Kept to compare with _threadBackground, which the UI thread may clear or replace at
        	// any time.
        	Thread currentThread = Thread.currentThread();

        	try {
				// Returning here still runs the finally block, so HANDLER_TEST_DONE follows the
				// no-network alert.
				if (!NetworkUtils.hasNetwork(DetermineTypeActivity.this, true)) {
					String strMsg = getString(R.string.alert_determine_type_no_network);
					Message msg = m_handler.obtainMessage(HANDLER_NO_CONNECTION, strMsg);
					m_handler.sendMessage(msg);
					return;
				}

        		String strUrl = getUrlFromParts(false);
        		strUrl = CameraUtils.fixUrlRoot(strUrl);
        		String strOrig = strUrl;
        		String strUsername = _editUsername.getText().toString();
        		String strPassword = _editPassword.getText().toString();
        		int iCamType = (Integer) SpinnerUtils.getSpinnerValue(_spinnerCamType);

        		Ptr<String> pHost = new Ptr<String>();
        		Ptr<Integer> pPort = new Ptr<Integer>();
        		Ptr<Boolean> pSsl = new Ptr<Boolean>();
        		// Splits the form URL into host, port and SSL; pHost and pSsl set up the TCP
        		// prober reused for every provider below.
        		WebCamUtils.getHostAndPortFromUrl(strUrl, -2, pHost, pPort, pSsl);

        		NetworkUtils.TcpPortProbeInfo tcpProbeInfo = new NetworkUtils.TcpPortProbeInfo(pHost.get(), pSsl.get());
        		
        		// Only with a positive port: unless the type is 10, a port that refuses TCP ends
        		// the whole scan with an alert, shown only if this thread is still the active one.
        		if (pPort.get() > 0) {
        			Message msg = m_handler.obtainMessage(HANDLER_UPDATE_STATUS, String.format("Testing connection to %1$s:%2$d", pHost.get(), pPort.get()));
    				m_handler.sendMessage(msg);
    				
            		if ((iCamType == 0 || pPort.get() > 0) && iCamType != 10 && !tcpProbeInfo.tcpProbePort(pPort.get()).canConnect()) {
                		if (!currentThread.isInterrupted() && currentThread == _threadBackground) {
        					String strMsg = getString(R.string.alert_determine_type_no_conn);
        					msg = m_handler.obtainMessage(HANDLER_NO_CONNECTION, strMsg);
        					m_handler.sendMessage(msg);
                		}
        				return;
            		}
        		}
        		
        		String[] cameraMakeModels = CameraFactory.getSingleton().getCameraMakeModels(false);
        		// clzProviderCompatible maps a provider class to the port override that worked; a
        		// class that is seen but not in the map was probed without success, so its other
        		// make/models are skipped silently.
        		Set<Class> clzProviderSeen = new HashSet<Class>();
        		HashMap<Class, Integer> clzProviderCompatible = new HashMap<Class, Integer>();
        		for (int i = 0; i < cameraMakeModels.length; i++) {
        			String strMakeModel = cameraMakeModels[i];

        			if (_bStop) return;

        			if (CameraUtils.isGenericUrl(strMakeModel)) {
        				continue;
        			}

    				CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(strMakeModel);

    				if (provider.hasCapability(224)) {
    					continue;
    				}
    				
    				// providers sharing a class are probed once and reuse the first result
    				Class clzProvider = provider.getClass();
    				if (clzProviderSeen.contains(clzProvider)) {
    					if (clzProviderCompatible.containsKey(clzProvider)) {
	    					Message msg = m_handler.obtainMessage(HANDLER_ADD_TYPE, strMakeModel);
		    				int iPort = clzProviderCompatible.get(clzProvider);
		    				msg.arg1 = iPort;
		    				m_handler.sendMessage(msg);
    					}
    					continue;
    				}
    				
    				// Marked seen before the type filter, so if this provider is filtered out,
    				// later make/models of the same class are skipped too.
    				clzProviderSeen.add(clzProvider);

    				// Type filter: 0 keeps non-DVR providers, 10 keeps P2P ones, any other
    				// positive value keeps DVR ones, and a negative value keeps all.
    				if (iCamType == 0) {
	    				if (provider.isDvr()) {
	    					continue;
	    				}
    				}
    				else if (iCamType == 10) {
						if (provider.getProtocol() != CameraProviderInterface.PROTOCOL.P2P) {
							continue;
						}
    				}
    				else if (iCamType > 0) {
    					if (!provider.isDvr()) {
	    					continue;
	    				}
    				}

        			// Progress text counts every make/model, skipped ones included, e.g. the fifth
        			// of 120 shows "(5/120) " plus its name.
        			Message msg = m_handler.obtainMessage(HANDLER_UPDATE_STATUS, "(" + (i + 1) + "/" + cameraMakeModels.length + ") " + strMakeModel);
        			m_handler.sendMessage(msg);

        			// second pass retries a local address on the provider's default port
        			for (int iUrl = 0; iUrl < 2 && !_bStop; iUrl++) {
            			strUrl = strOrig;
            			int iPortOverride = -1;
        				if (iUrl == 1) {
        					String strHost = pHost.get();
        					int iPort = pPort.get();
        					if (!StringUtils.startsWith(strHost, "10.") && 
        						!StringUtils.startsWith(strHost, "172.") && 
        						!StringUtils.startsWith(strHost, "192.")) {
        						continue;
        					}
        					if (pSsl.get()) continue;
        					if (iPort <= 0) {
        						continue;
        					}
        					int iDefaultPort = provider.getDefaultPort();
        					if (iPort == iDefaultPort) continue;
        					
                    		if ((iCamType == 0 || iDefaultPort > 0) && iCamType != 10 && !tcpProbeInfo.tcpProbePort(iDefaultPort).canConnect()) {
        						continue;
                    		}
        					
        					strUrl = WebCamUtils.changePort(strUrl, iDefaultPort);
        					iPortOverride = iDefaultPort;
        				}
	        			
            			CameraInterface camera = provider.createCamera(DetermineTypeActivity.this, strMakeModel, strUrl, strUsername, strPassword, DEFAULT_CAM_INSTANCE);
            			// A second camera object is used only for the foreground image when the
            			// camera says its background and foreground methods differ.
            			CameraInterface cameraFg = provider.createCamera(DetermineTypeActivity.this, strMakeModel, strUrl, strUsername, strPassword, DEFAULT_CAM_INSTANCE);
    					Bitmap b = null;
            			try {
    						// For types above 1 other than 10, the type value itself becomes the
    						// instance string, e.g. type 4 gives "4".
    						if (iCamType != 10 && iCamType > 1) {
    							camera.setCamInstance(iCamType + "");
    							cameraFg.setCamInstance(iCamType + "");
    						}
    						
		            		// continue still runs the finally block, so both cameras are cleaned
		            		// up before the next pass.
		            		if (!camera.canConnect(tcpProbeInfo)) {
		            			continue;
		            		}
	            			b = camera.getBitmap(320, 240, false);
	            			// Images narrower than 50 pixels count as no image, so that provider
	            			// is not reported.
	            			if (b != null && b.getWidth() < 50) {
	            				b = null;
	            			}
	            			
	            			if (b != null) {
	            				if (Settings.ll(DetermineTypeActivity.this)) {
	            					Log.i(TAG, "* get background image ok for (" + camera.getClass().getSimpleName() + ") " + provider.getCameraMakeModel());
	            				}
	            				
		            			// When the methods differ, the foreground result replaces b, so a
		            			// null foreground image means no match even after a good
		            			// background image.
		            			if (camera.isBackgroundForegroundBitmapMethodsDifferent()) {
		        					camera.lostFocus();
									System.gc();

									b = cameraFg.getBitmap(320, 240, true);
			            			if (b != null) {
			            				if (Settings.ll(DetermineTypeActivity.this)) {
			            					Log.i(TAG, "** get foreground image ok for (" + cameraFg.getClass().getSimpleName() + ") " + provider.getCameraMakeModel());
			            				}
			            			}
		            			}
                                if (b != null && camera.hasCapability(8)) {
                                    //!!! allow to edit ptz
                                    Log.i(TAG, "*** has ptz");
                                }
	            			}
            			}
    					catch (OutOfMemoryError e) {
    						// After running out of memory the cached bitmaps are dropped and the
    						// scan goes on; the Toast is posted to the UI thread because this is
    						// the worker thread.
    						LastBitmapCache.clearCache();
							System.gc();
							
                    		runOnUiThread(new Runnable() {
								public void run() {
		  			    			Toast t = Toast.makeText(DetermineTypeActivity.this, R.string.out_of_memory, Toast.LENGTH_LONG);
		  			    			t.setGravity(Gravity.CENTER, 0, 0);
		  			    			t.show();
								}
                    		});
    					}
            			catch (Exception e) {
            				Log.e(TAG, "scan camera error", e);
                        } finally {
							// Runs on every path, including continue and exceptions, so each
							// attempt releases both camera objects and the shared HostInfo before
							// the next one.
							CameraUtils.disconnect(camera, true, true);
							CameraUtils.logout(camera);
							CameraUtils.discard(camera);
							CameraUtils.disconnect(cameraFg, true, true);
							CameraUtils.logout(cameraFg);
							CameraUtils.discard(cameraFg);
                            HostInfo.clear();
                        }

						System.gc();
            			
            			// A cancelled or replaced scan stops this provider's passes without
            			// reporting a match.
            			if (currentThread.isInterrupted() || currentThread != _threadBackground) {
            				break;
            			}

            			// A match records its override for later make/models of the same class and
            			// breaks out, so the retry pass is skipped once the first pass worked.
            			if (b != null) {
            				clzProviderCompatible.put(clzProvider, iPortOverride);

        					msg = m_handler.obtainMessage(HANDLER_ADD_TYPE, strMakeModel);
            				msg.arg1 = iPortOverride;
            				m_handler.sendMessage(msg);
            				break;
            			}
        			}
        		}
        	}
        	catch (Exception e) {
        		Log.e(TAG, "determine camera type exceptioned", e);
        	}
        	finally {
        		// Reached on every exit of the active thread, including early returns and
        		// exceptions, passing _bStop so the handler knows whether the scan finished.
        		if (!currentThread.isInterrupted() && currentThread == _threadBackground) {
        			Message msg = m_handler.obtainMessage(HANDLER_TEST_DONE, _bStop);
    				m_handler.sendMessage(msg);
        		}
        	}
        }
    }

	/**
	 * Back works like Cancel: it restarts CamerasActivity and closes this screen, and true reports
	 * the press as handled.
	 */
	@Override
	protected boolean doBack() {
		CamerasActivity.restartActivity(this);
		finish();
		return true;
	}

}
