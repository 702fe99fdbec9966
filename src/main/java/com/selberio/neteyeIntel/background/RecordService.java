package com.selberio.neteyeIntel.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.obmetra.androidutils.NotificationUtils;
import com.obmetra.androidutils.supportv4.content.ContextCompat;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.RecordViewActivity;
import com.selberio.neteyeIntel.Settings;

/**
 * Started-only service that keeps record mode alive in the foreground and holds a Wi-Fi lock and a
 * partial wake lock while it runs.
 */
public class RecordService extends Service {
	static final String NOTIFICATION_CHANNEL_ID_RECORD_MODE = "record_mode";
	
	
	public static final String ACTION_START_SERVICE = "com.obmetra.ipcam.record.START_SERVICE";
	public static final String ACTION_STOP_SERVICE = "com.obmetra.ipcam.record.STOP_SERVICE";
	public static final String ACTION_RESTART_SERVICE = "com.obmetra.ipcam.record.RESTART_SERVICE";
	
	/**
	 * Static so the locks outlive any one service instance. They are set and cleared only inside
	 * the static synchronized methods below.
	 */
	static volatile WifiManager.WifiLock _wifiLock;
    static volatile PowerManager.WakeLock _wakeLock;

    
    public static void actionStartService(Context context, boolean bFromCrash) {
        Intent i = new Intent();
        i.setClass(context, RecordService.class);
        i.setAction(ACTION_START_SERVICE);
        i.putExtra("nativeCrashRestart", bFromCrash);
 
        ContextCompat.startForegroundService(context, i);
    }

    public static void actionStopService(Context context) {
        Intent i = new Intent();
        i.setClass(context, RecordService.class);
        i.setAction(ACTION_STOP_SERVICE);
        
        // stop service does not require restarting as foreground
        context.startService(i);
    }
    
    public static void actionRestartService(Context context) {
    	// if Service is running, this causes RecordMode to restart.  it should
    	// handle stopping AFTER it starts again..  if Service is not running,
    	// this is essentially the same action as StartService.
        Intent i = new Intent();
        i.setClass(context, RecordService.class);
        i.setAction(ACTION_RESTART_SERVICE);
        
        context.startService(i);
    }

    static synchronized void lockResourcesIfNeeded(Context context){
    	// Both locks are always acquired together and released together, so a null wake lock means
    	// neither is held. Repeated starts therefore never acquire the locks twice.
    	if (_wakeLock == null) {
    		// lock wifi while in record mode.
	        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	        _wifiLock = wifiManager.createWifiLock("wifilock");
	        _wifiLock.acquire(); 
	
	        PowerManager pwrManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	        _wakeLock = pwrManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, RecordService.class.getSimpleName());
	        _wakeLock.acquire(); 
    	}
    }
    
    // bottleneck method to stop this service.  manages releasing of resources.
    static synchronized void stopServiceIfPossible(Service service) {
    	// since BackgroundRecord is a singleton, only stop if it is no longer running
    	if (!BackgroundRecord.getSingleton().isRunning()) {
    		// if RecordService is stopping, i'm assuming we must release these locks
    		if (_wakeLock != null) {
	            // The wifi lock is non-null here because it was set alongside the wake lock.
	            _wifiLock.release(); 
	            _wifiLock = null;
	            
	            _wakeLock.release();
	            _wakeLock = null;
    		}
        	Log.d(Settings.TAG, "record service stopping...");
            service.stopSelf();
    	}
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
      	Log.d(Settings.TAG, "record service created");
    }

    void handleStart(Intent intent, int startId) {  	
    	// The system redelivers a null intent when it recreates a sticky service, so null is
    	// handled as a start.
    	String strAction=intent==null?ACTION_START_SERVICE:intent.getAction();
    	Log.d(Settings.TAG, "service started");

    	
    	try {
	    	if (ACTION_START_SERVICE.equals(strAction)) {
		    	boolean bNativeCrashRestart = intent==null?false:intent.getBooleanExtra("nativeCrashRestart", false);
		    	boolean bRrecordMode = true;
	    		

	    		// if RecordService is started directly via Manifest declaration,
	    		// we need to start it ourself.
	    		if (intent==null) {
	    			// load settings
	    			SharedPreferences prefs = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
	    			Settings settings = Settings.createFromSharedPreferences(prefs);

			    	// A null intent here means the process was recreated after being killed, so
			    	// the start is treated as a crash restart.
			    	bNativeCrashRestart = true; // assuming started directly via Manifest declaration in the event of crash restart
			    	bRrecordMode = settings.getRecordMode();
	    		}
	
		    	if (bRrecordMode) {
					// need notification channels in api 26 and above
		    		NotificationUtils.createNotificationChannel(this, NOTIFICATION_CHANNEL_ID_RECORD_MODE, 
		    				getString(R.string.notification_channel_record_mode_title),
		    				NotificationManager.IMPORTANCE_LOW,
		    				getString(R.string.notification_channel_record_mode_description));
		    		
		            // pendingIntent called if/when user clicks notification to go into RecordViewActivity
		            Intent i=RecordViewActivity.createIntent(this);
		            // Request code 0 reuses a single PendingIntent. FLAG_IMMUTABLE is required for
		            // PendingIntents on API 31 and above.
		            PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
		
		            // build application persistent notification (meaning while in record mode)
		            Notification.Builder persistentNotificationBuilder = NotificationUtils.createNotificationBuilder(this, NOTIFICATION_CHANNEL_ID_RECORD_MODE);
		            persistentNotificationBuilder.setSmallIcon(R.drawable.camera);
		            persistentNotificationBuilder.setTicker("Entered Record Mode.");
		            persistentNotificationBuilder.setContentTitle(getString(R.string.notification_channel_record_mode_title));
		            persistentNotificationBuilder.setContentText("Entered Record Mode.");
		            persistentNotificationBuilder.setContentIntent(pendingIntent);
		            persistentNotificationBuilder.setAutoCancel(false);
		            persistentNotificationBuilder.setOngoing(true);
		            
		            Notification notif = persistentNotificationBuilder.build();
		
		            // makes the app a foreground app, meaning it survives an lockscreen
		            NotificationManagerCompat.from(this).notify(101, notif);
		            // Uses the same id as the notify above, and onDestroy cancels that id.
		            startForeground(101, notif);

	    	    	lockResourcesIfNeeded(getApplicationContext());	    	
		    		BackgroundRecord.getSingleton().startRecordMode(getApplicationContext(), bNativeCrashRestart);
		    	}
	    	}
	    	else if (ACTION_STOP_SERVICE.equals(strAction)) {
				BackgroundRecord.getSingleton().stopRecordMode();
	    		stopServiceIfPossible(this);
	    	}
	    	else if (ACTION_RESTART_SERVICE.equals(strAction)) {
				BackgroundRecord.getSingleton().stopRecordMode();
	    		Intent startIntent = new Intent(this, RecordService.class);
	    		startIntent.setAction(ACTION_START_SERVICE);
	    		// Re-enters with a fresh START intent so the foreground setup runs again. The
	    		// locks stay held because stopServiceIfPossible is not called on this path.
	    		handleStart(startIntent, startId);
	    	} 
    	} catch (Exception e) {
    		// Any failure is logged and swallowed so the service process does not crash. An intent
    		// without an action matches no branch and does nothing.
    		Log.e(Settings.TAG, "record service onStart " + strAction + " exceptioned", e);
    	}
    }

    @Override
    public void onStart(Intent intent, int startId) {
    	// Legacy entry point. Both callbacks route to handleStart.
    	handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	handleStart(intent, startId);
    	// START_STICKY asks the system to recreate the service after it is killed, delivering a
    	// null intent.
    	return START_STICKY;
    }

    
    @Override
    public void onDestroy() {
    	Log.d(Settings.TAG, "record service destroyed");

    	this.stopForeground(true);
    	// Removes the notification id posted directly through notify, which stopForeground alone
    	// may leave behind.
    	NotificationManagerCompat.from(this).cancel(101);
    	super.onDestroy();
    	
        //NOTE: intentionally not handling BackgroundRecord.getSingleton().stopRecordMode();
    }
}
