/*
 * Keeps home-screen camera widgets refreshed from an Android service that can be started, updated
 * and stopped through intents built by its static helpers. handleStart dispatches on the intent
 * action. An update request submits a BackgroundThread to a single-thread executor; that thread
 * loads settings, may wait briefly for a network, and calls updateNow to redraw widgets and adjust
 * the update alarms. preStart and postRunnable reference-count a wifi lock and a partial wake lock
 * that are held while an update is pending. Static fields hold state across service instances: the
 * started flag, the registered activity and mode, the alarm interval and the cached alarm intent.
 */
package com.selberio.neteyeIntel.background;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.androidutils.NotificationUtils;
import com.obmetra.androidutils.SystemFeatureUtils;
import com.obmetra.androidutils.supportv4.content.ContextCompat;
import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.selberio.neteyeIntel.CommonHandler;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.Settings;
import com.selberio.neteyeIntel.SettingsActivity;
import com.selberio.neteyeIntel.webserver.DelayedStopController;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundService extends Service {
	
	/**
	 * Fifteen minutes expressed in milliseconds: 1000 * 60 * 15 = 900000.
	 */
	public static Long SCREEN_OFF_FREQ_MILLIS = 1000l * 60l * 15l;

	/**
	 * Set by startIfNeeded and cleared in onDestroy; actionStartService only sends a start intent
	 * while it is false, and actionStopService only stops while it is true.
	 */
	static boolean _gIsStarted;

    /**
     * Modes passed to setAppActivity, which forwards them to DelayedStopController usage counting.
     */
    public enum ACTIVE_MODE {
        // for matching activities in android manifest
        UNKNOWN,
        GALLERY_VIEW,
        DETAIL_VIEW,
        MATRIX_VIEW,

        // non activity modes
        BACKGROUND_AUDIO,
        RECORD_MODE,
        MANAGE_CAMERAS,
        APP_SETTINGS
    }
    
    /**
     * Class of the activity most recently registered through setAppActivity; any null registration
     * clears it.
     */
    volatile static Class<? extends Activity> g_appActivity;
    volatile static Handler g_appActivityHandler;
    volatile static Context g_appContext;
    volatile static ACTIVE_MODE g_activeMode;
    
    /**
     * A non-null activity records its class, its handler (only when it implements CommonHandler),
     * the mode and the application context, then counts one usage for the mode. A null activity
     * always counts one usage off, but clears the handler and mode only when the given mode is the
     * current one, so releasing a different mode leaves the current handler in place.
     */
    public static void setAppActivity(ACTIVE_MODE newActiveMode, Activity appActivity) {
    	g_appActivity = appActivity != null ? appActivity.getClass() : null;

    	if (appActivity != null) {
    		if (appActivity instanceof CommonHandler)
    			g_appActivityHandler = ((CommonHandler) appActivity).getHandler();
    		else
    			g_appActivityHandler = null;

            g_activeMode = newActiveMode;
    	} else {
            if (g_activeMode == newActiveMode) {
    		    g_appActivityHandler = null;
                g_activeMode = null;
            }
    	}
    	
    	if (appActivity != null) {
            DelayedStopController.incrClientUsage(newActiveMode);
    		g_appContext = appActivity.getApplicationContext();
    		// The application context rather than the activity is kept and shared with AudioStub,
    		// so it stays valid after the activity finishes.
    		AudioStub.setAppContext(g_appContext);
    	} else {
            DelayedStopController.decrClientUsage(newActiveMode);
        }
    }

    /**
     * True after a non-null setAppActivity call until any null call; handleStart and updateNow use
     * it to hold back widget updates and network fetches while the app is in use.
     */
    public static boolean isAppActivitySet() {
        return g_appActivity != null;
    }

    public static Class<? extends Activity> getAppActivityClass() {
        return g_appActivity;
    }

    public static Handler getAppActivityHandler() {
    	return g_appActivityHandler;
    }
    
    public static Context getAppContext() {
    	return g_appContext;
    }

    // service intent constants
	private static final String ACTION_START_SERVICE = "com.obmetra.ipcam.background.START_SERVICE";
	public static final String ACTION_UPDATE_NOW = "com.obmetra.ipcam.UPLOAD_NOW";
	private static final String ACTION_STOP_SERVICE = "com.obmetra.ipcam.background.STOP_SERVICE";
	private static final String EXTRA_WIDGET_ID = "widgetId";
	private static final String EXTRA_FETCH_FROM_NET = "fetchFromNet";
	public static final int WIDGET_ID_ALL = -1;

    // notification ids
    public static final int NOTIFICATION_WIDGET_SERVICE_ID = 1;
    public static final int NOTIFICATION_RECORD_MODE_ID = 101;
    public static final int NOTIFICATION_MOTION_ID = 102;
    public static final int NOTIFICATION_AUDIO_MODE_ID = 201;
	
    /**
     * Uses startForegroundService through the compat helper, which obliges the service to call
     * startForeground soon after; startIfNeeded does that on Android O and later.
     */
    public static void actionStartService(Context context) {
    	if (!_gIsStarted) {
	    	Intent i = new Intent();
	    	i.setClass(context,  BackgroundService.class);
	    	i.setAction(ACTION_START_SERVICE);
	    
           ContextCompat.startForegroundService(context, i);
    	}
    }

    /**
     * Nothing is sent when the stored provider instance count is zero. The widget id and fetch
     * flag travel as extras and are read back in the update branch of handleStart.
     */
    public static void actionUpdateNow(Context context, int iWidgetId, boolean bFetchFromNet) {
        final int iWidgetProviderInstances = WidgetCameraProvider.getProviderInstances(context.getApplicationContext());
        if (iWidgetProviderInstances > 0) {
            Intent i = new Intent();
            i.setClass(context, BackgroundService.class);
            i.setAction(ACTION_UPDATE_NOW);
            i.putExtra(EXTRA_WIDGET_ID, iWidgetId);
            i.putExtra(EXTRA_FETCH_FROM_NET, bFetchFromNet);

            ContextCompat.startForegroundService(context, i);
        }
    }

	/**
	 * Stops through stopService directly rather than by sending the stop action.
	 */
	public static void actionStopService(Context context) {
		if (_gIsStarted) {
			Intent intentService = new Intent(context, BackgroundService.class);
			context.stopService(intentService);
		}
	}

    //
    // wakelock handling - we hold a wakelock as long as on a runnable
    //
    static volatile WifiManager.WifiLock _wifiLock;
    static volatile PowerManager.WakeLock _wakeLock;
    static volatile int _runnableCount;
    // must run in synchronized context
    synchronized static void preStart(Context context) {
        if (_runnableCount == 0) {
            if (_wakeLock == null) {
                // prevent wifi from going to sleep
                WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                _wifiLock = wifiMgr.createWifiLock("wifilock");
                _wifiLock.acquire();

                // need a wakelock in order to make use of the wifi
                PowerManager pwrManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                _wakeLock = pwrManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BackgroundService.class.getSimpleName());
                _wakeLock.acquire();
            }
        }

        ++_runnableCount;
    }
    // always run postRunnable after a prestart (put in a finally block)
    synchronized static void postRunnable() {
        if (_runnableCount > 0)
            --_runnableCount;

        if (_runnableCount == 0) {
            if (_wakeLock != null) {
                _wifiLock.release();
                _wifiLock = null;

                _wakeLock.release();
                _wakeLock = null;
            }
        }
    }

    // widget start stop logic works differently from Matrix audio/video start stop logic because
    // widget won't get an off signal.  Therefore, we count when to turn widget processing on rather than off.
    // the widget processing turns off only when no widgets are found in the database.
    volatile static boolean _widgetServiceEnabled;
    public static boolean isWidgetServiceEnabled() {
        return _widgetServiceEnabled;
    }
    /**
     * When lFreqMillis is null the interval comes from settings: the cellular frequency by
     * default, replaced by the widget frequency when a network is present and the last connection
     * was wifi or wired. Seconds become milliseconds, for example 300 s becomes 300000 ms.
     * Disabling passes -1 to reschedule, which cancels the alarm.
     */
    public static void setWidgetServicesEnabled(Context context, boolean enable, Long lFreqMillis) {
        _widgetServiceEnabled = enable;

        if (!enable) {
            reschedule(context, -1);
        }

        if (enable) {
            if (lFreqMillis == null) {
                SharedPreferences prefs = context.getSharedPreferences("SharedPrefs", MODE_PRIVATE);
                Settings settings = Settings.createFromSharedPreferences(prefs);

                long lFreqSeconds = settings.getWidgetCellularFreq();
                if (NetworkUtils.hasNetwork(context, true))
                    if (NetworkUtils.wasWifiOrWired())
                        lFreqSeconds = settings.getWidgetFreq();

                lFreqMillis = lFreqSeconds * 1000;
            }
            reschedule(context, lFreqMillis);
        }
    }

    /**
     * The interval most recently given to reschedule; -1 means the alarm was cancelled or never
     * set.
     */
    static long g_lLastWidgetFreqMillis = -1;
    public static long getLastWidgetFreqMillis() {
        return g_lLastWidgetFreqMillis;
    }

	static PendingIntent _pendingBroadcast;
    /**
     * Records the interval and either cancels the alarm (for -1) or sets an inexact repeating
     * alarm whose first firing is one interval from now. With 300000 ms the alarm fires about five
     * minutes after the call and roughly every five minutes after that. The pending broadcast to
     * OnOffReceiver is created once and reused, so cancel matches the alarm that was set.
     */
    static void reschedule(Context context, long lIntervalMillis) {
        g_lLastWidgetFreqMillis = lIntervalMillis;

		// prepare timer which will periodically update the camera
		if (_pendingBroadcast == null ) {
			Intent intentBroadcast = new Intent();
			intentBroadcast.setClass(context, OnOffReceiver.class);
			intentBroadcast.setAction(ACTION_UPDATE_NOW);
			_pendingBroadcast = PendingIntent.getBroadcast(context, 0, intentBroadcast, PendingIntent.FLAG_IMMUTABLE);
		}

		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (lIntervalMillis == -1)
            alarmMgr.cancel(_pendingBroadcast);
        else {
            alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + lIntervalMillis, lIntervalMillis, _pendingBroadcast);
        }

        Log.d(Settings.TAG, "update alarm set to " + lIntervalMillis);
	}

    // used for one off next scheduling
    static void scheduleNext(Context context) {
        if (_pendingBroadcast != null || g_lLastWidgetFreqMillis >= 0) {
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + g_lLastWidgetFreqMillis, _pendingBroadcast);
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private static BroadcastReceiver _screenOnOffReceiver;
    /**
     * Screen on and off broadcasts are delivered only to receivers registered at runtime, so the
     * receiver is registered here instead of relying on the manifest. A forced re-register first
     * drops the old receiver, and any unregister error is logged and ignored.
     */
    static void setupOnOffReceiver(Context ctx, boolean bForceReRegister) {
		if (bForceReRegister && _screenOnOffReceiver != null) {
			try { ctx.unregisterReceiver(_screenOnOffReceiver); } catch (Exception e) { Log.e(Settings.TAG, "unregisterReceiver exceptioned",e); }
			_screenOnOffReceiver = null;
		}
		if (_screenOnOffReceiver == null) {
			_screenOnOffReceiver = new OnOffReceiver();
			IntentFilter intentfilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
			ctx.registerReceiver(_screenOnOffReceiver, intentfilter);

            debugNotification(ctx, "BackgroundService", "registered screen on/off receiver");
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(Settings.TAG, "service created");

		try {
			setupOnOffReceiver(this, true);

            if (_execRunnable == null)
                _execRunnable = Executors.newSingleThreadExecutor();
		} catch (Exception e) {
			Log.e(Settings.TAG, "onCreate exceptioned",e);
			_screenOnOffReceiver = null;
		}
	}
	
	static boolean g_bOneTimeInit;	//FIXME: may have threading issues;
	
    /**
     * The flag is set before the work starts, so any later call returns immediately. Settings come
     * from the holder when it has them, otherwise from shared preferences, and the loaded value is
     * written back to the holder so the caller sees it.
     */
    public static void runOneTimeInit(final Context ctx, Ptr<Settings> pSettings) {
    	if (!g_bOneTimeInit) {
    		g_bOneTimeInit = true;
    		 
    		// we frequently access the UI thread directly so disable this dev check
    		FragmentationUtils.disableStrictModeThreadPolicy(ctx);

            SystemFeatureUtils.hasSystemFeature(ctx, "android.hardware.touchscreen");

            // make sure to setup from settings in library even when service is directly launched by intent
    		Settings settings = null;
    		if (pSettings != null)
    			settings = pSettings.get();
    		if (settings == null) {
    			final SharedPreferences prefs = ctx.getSharedPreferences("SharedPrefs", MODE_PRIVATE);
    			settings = Settings.createFromSharedPreferences(prefs);
    		}
            if (pSettings != null)
                pSettings.set(settings);

    		SettingsActivity.setupUsingSystemDefaults(ctx, settings);
    	}
    }

    static boolean g_bCreatedChannel;

    static final String NOTIFICATION_CHANNEL_ID_WIDGET_SERVICE = "widget_service";

    /**
     * Creates the low-importance widget channel at most once per process; users can change the
     * channel later in system settings.
     */
    static void createChannelIfNeeded(Context ctx) {
        if (!g_bCreatedChannel) {
            g_bCreatedChannel = true;

            // can change this at any time in systems settings...
            NotificationUtils.createNotificationChannel(ctx, NOTIFICATION_CHANNEL_ID_WIDGET_SERVICE,
                    ctx.getString(R.string.notification_channel_widget_service_title),
                    NotificationManager.IMPORTANCE_LOW,
                    ctx.getString(R.string.notification_channel_widget_service_description));
        }
    }

   // debug notifications are disabled
   public static void debugNotification(Context ctx, String strTag, String strMsg) {
    }

    /**
     * On Android O and later it posts the notification and then promotes the service with
     * startForeground under the same id, which satisfies the startForegroundService requirement.
     * Below O it only sets the flag.
     */
    synchronized void startIfNeeded() {
        // widget mode supports being turned on and off multiple times...
        if (!_gIsStarted) {
            if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.O) {
                // we need to keep this notification around and only set the channel once

                createChannelIfNeeded(this);

                Notification.Builder persistentNotificationBuilder = NotificationUtils.createNotificationBuilder(this, NOTIFICATION_CHANNEL_ID_WIDGET_SERVICE);
                persistentNotificationBuilder.setSmallIcon(R.drawable.camera);
                persistentNotificationBuilder.setTicker("Widget Service Started.");
                persistentNotificationBuilder.setContentTitle(getString(R.string.notification_channel_widget_service_title));
                persistentNotificationBuilder.setContentText("Widget Service Started.");
                persistentNotificationBuilder.setAutoCancel(true);
                persistentNotificationBuilder.setOngoing(false);
                Notification notif = persistentNotificationBuilder.build();

                NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
                mNotificationManager.notify(NOTIFICATION_WIDGET_SERVICE_ID, notif);

                this.startForeground(NOTIFICATION_WIDGET_SERVICE_ID, notif);
            }

            _gIsStarted = true;
        }
    }

    /**
     * A null intent is what a sticky restart delivers, and it is treated as a start. In that case
     * the service re-enables the widget alarm when widgets exist, brings up an autostarted GUI if
     * the screen is unlocked, and stops itself when no widgets are recorded.
     */
    void handleStart(Intent intent, int startId) {
		final String strAction = intent != null ? intent.getAction() : ACTION_START_SERVICE;
		Log.d(Settings.TAG, "service started");

		try {
			if (ACTION_START_SERVICE.equals(strAction)) {
				startIfNeeded();

				// startup with no action
				// 1 - also launch gui if we autostarted and screen is on
				// 2 - also start up broadcast if service newly restarted
				if (intent == null) {
                    final int iWidgetProviderInstances = WidgetCameraProvider.getProviderInstances(getApplicationContext());
                    if (iWidgetProviderInstances > 0)
                        setWidgetServicesEnabled(getApplicationContext(), true, null);

					// we could have just started up even though gui was autostarted so try to bring it up
					Context ctx = getApplicationContext();
					if (OnOffReceiver.g_autostartState == OnOffReceiver.AUTOSTART_STATE.AUTOSTARTED && OnOffReceiver.isScreenOnAndUnlocked(ctx)) {
						OnOffReceiver.autostartGui(ctx, null);
					}

					// there were no providers so don't stay running
					if (iWidgetProviderInstances <= 0) {
						stopSelf();
					}
				}
			} else if (ACTION_UPDATE_NOW.equals(strAction)) {

                debugNotification(getApplicationContext(), "BackgroundService", "update_now");

				final int iWidgetProviderInstances = WidgetCameraProvider.getProviderInstances(getApplicationContext());
				// preStart runs before the checks. If no thread is submitted, postRunnable runs
				// right away; otherwise the thread's finally block calls it. An update is skipped
				// when one is already pending, when the provider's own thread is running, when the
				// screen is locked and the interval is between 1 and 59999 ms, or when an activity
				// is registered and neither recording nor audio is running. For example, a locked
				// screen with a 30000 ms interval skips the update.
				if (iWidgetProviderInstances > 0) {
					
					// on Android O start foreground early on
					startIfNeeded();
                    preStart(this);
                    boolean bRunPostRunnabled = true;
					// we have to defeat attempts to resume at screensaver off/on and user on/off in screen locked state
					try {
                        if (_backgroundThread == null && !WidgetCameraProvider.isBackgroundThreadRunning() &&
							(!OnOffReceiver.isScreenOnAndLocked(this) || getLastWidgetFreqMillis() <= 0 || getLastWidgetFreqMillis() >= 60000 /* max freq before we assume screen not locked */)
						&&	(!BackgroundService.isAppActivitySet() || BackgroundRecord.getSingleton().isRunning() || BackgroundAudio.getSingleton().isRunning() /* make sure we don't keep updating the widget on top of other processing */) ) {
							// The intent is non-null here, because a null intent maps to the start
							// action.
							int iWidgetId = intent.getIntExtra(EXTRA_WIDGET_ID, WIDGET_ID_ALL);
							boolean bFetchFromNet = intent.getBooleanExtra(EXTRA_FETCH_FROM_NET, false);

							// if app is up do not update the widget from the Internet
							if (bFetchFromNet && isAppActivitySet())
								bFetchFromNet = false;

                            if (_backgroundThread == null) {
                                _backgroundThread = new BackgroundThread(this, iWidgetId, bFetchFromNet);
                                _execRunnable.submit(_backgroundThread);
                                bRunPostRunnabled = false;
                            }
						}
					} catch (Exception e) {
						Log.e(Settings.TAG, "onStart update exception",e);
					}

                    if (bRunPostRunnabled)
                        postRunnable();
				}
			} else if (ACTION_STOP_SERVICE.equals(strAction)) {
				stopSelf(startId);
			}
		} catch (Exception e) {
			Log.e(Settings.TAG, "service onStart " + strAction + " exceptioned",e);
		}
	}

	/**
	 * Both the older onStart entry point and onStartCommand route to handleStart.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		handleStart(intent, startId);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    handleStart(intent, startId);

		// START_STICKY makes the system recreate the service with a null intent, which handleStart
		// treats as a start.
		return Service.START_STICKY;
	}

   /**
    * For one widget id only that widget is redrawn, and the alarms are left unchanged. For all
    * widgets the ids come from the provider, and the stored instance count is corrected to match
    * them. Each widget update fails on its own without stopping the others. Afterwards, with no
    * widgets the alarm is disabled; with a disabled service it is enabled; and on API 22 or later
    * with the screen unlocked, an interval between 0 and 300000 ms, both excluded, also sets a
    * one-shot next alarm.
    */
   public static void updateNow(Context context, Settings settings, int iWidgetId, boolean bFetchFromNet) {
		
		Log.d(Settings.TAG, "service updateNow widget " + iWidgetId);
		
		WebCamCamerasDb cameraDbHelper = null;
		try {
			cameraDbHelper = new WebCamCamerasDb(context);
			cameraDbHelper.open();

			AppWidgetManager appMgr = AppWidgetManager.getInstance(context);

            ArrayList<Integer> widgetIds;
			if (iWidgetId != WIDGET_ID_ALL) {
				widgetIds = new ArrayList<Integer>();
				widgetIds.add(iWidgetId);
			} else {
				// no longer trust onEnabled() and onDisabled() calls from the system
				widgetIds = WidgetCameraProvider.getAllWidgetIds(context, appMgr, cameraDbHelper);
				final int iProviderInstances = WidgetCameraProvider.getProviderInstances(context);
				if (widgetIds.size() != iProviderInstances)
					WidgetCameraProvider.setProviderInstances(context, widgetIds.size());
			}
			if (widgetIds.size() > 0) {
				for (int id : widgetIds) {
					try {
						WidgetCameraProvider.updateWidget(context, appMgr, cameraDbHelper, settings, id, bFetchFromNet);
					} catch (Exception e) {
						Log.e(Settings.TAG, "failed to update widget " + id, e);
					}
				}
			}

			// don't change the alarms for a single widget update
            if (iWidgetId != WIDGET_ID_ALL)
                return;

            // we get the provider count() via update count as we no longer trust onEnabled() and onDisabled().
            if (widgetIds.size() != 0) {
				// restart the alarm if the widget service was disabled
			    if (!isWidgetServiceEnabled())
			        setWidgetServicesEnabled(context, true, null);
			    else if (FragmentationUtils.getSdkInt() >= 22 && OnOffReceiver.isScreenOnAndUnlocked(context)) {
                    // we are using our own repeating mechanism on screen on
                    // schedule the next update only for frequencies under 5 minutes
                    if (getLastWidgetFreqMillis() > 0 && getLastWidgetFreqMillis() < 5 * 60 * 1000) {
                        scheduleNext(context);
                    }
                }
			}
			// if no widgets turn the broadcast off
			else {
			    setWidgetServicesEnabled(context, false, null);
			}
		} finally {
			// The finally block also runs on the early return for a single widget, so the database
			// is always closed.
			if (cameraDbHelper != null)
				cameraDbHelper.close();
		}
	}
	
	@Override
	public void onDestroy() {
		Log.d(Settings.TAG, "service destroyed");

		_gIsStarted = false;
        stopForeground(true);

        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
        mNotificationManager.cancel(NOTIFICATION_WIDGET_SERVICE_ID);

        super.onDestroy();
	}

    // store as static as service can be destroyed and restarted
    volatile static ExecutorService _execRunnable;
    /**
     * Non-null from submission until the end of run, which blocks new updates in handleStart while
     * one is pending.
     */
    static BackgroundThread _backgroundThread;

    /**
     * Inner class, so its calls to getApplicationContext and getLastWidgetFreqMillis resolve
     * against the enclosing service.
     */
    class BackgroundThread implements Runnable {
		Service context;
		int _iWidgetId;
		boolean _bFetchFromNet;
		
		BackgroundThread(Service ctx, int iWidgetId, boolean bFetchFromNet) {
			context = ctx;
			_iWidgetId = iWidgetId;
			_bFetchFromNet = bFetchFromNet;
		}
		
		@Override
		public void run() {
			final SharedPreferences prefs = context.getSharedPreferences("SharedPrefs", MODE_PRIVATE);
			Settings settings = Settings.createFromSharedPreferences(prefs);

            BackgroundService.runOneTimeInit(context.getApplicationContext(), new Ptr<>(settings));
			
			try {
				// It waits for a network only when fetching from the net and the interval is at
				// least 600000 ms. It polls every 5 s, and once a sleep ends more than 20000 ms
				// after the start, about five checks in, it drops the fetch and updates from
				// cached data.
				if (_bFetchFromNet && getLastWidgetFreqMillis() >= (10*60) * 1000) {
					// wait for a network to become available before fetching
					long lStart = System.currentTimeMillis();
					do {
                        if (NetworkUtils.hasNetwork(context, settings.getWidgetRoaming())) {
                            break;
                        }
						Thread.sleep(5000);

						// if we can't find a connection within 20s, proceed anyhow without fetching from the net
						if (System.currentTimeMillis() - lStart > 20000) {
							_bFetchFromNet = false;
							break;
						}
						
					} while (true);
				}

				updateNow(getApplicationContext(), settings, _iWidgetId, _bFetchFromNet);
			} catch(OutOfMemoryError e) {
                try {
                    LastBitmapCache.clearCache();
                    System.gc();
                }catch(Exception e2) {

                }
            } catch (Exception e) {
				Log.e(Settings.TAG, "updateWidget exceptioned", e);
			} finally {
                // The nested finally clears _backgroundThread even if postRunnable throws, so
                // later update requests are not blocked.
                try {
                    postRunnable();
                } finally {
                    _backgroundThread = null;
                }
            }
		}
	}
}
