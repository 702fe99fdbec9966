/*
 * Runs background audio as a foreground service and can show a draggable floating overlay with the
 * camera's latest frame. The static action helpers send intents with one of three actions, and
 * handleStart dispatches them. START posts a persistent notification, takes Wi-Fi and partial wake
 * locks and starts BackgroundAudio. STOP halts audio, then releases the locks and stops the
 * service if BackgroundAudio is no longer running. All state is static and shared: onCreate
 * creates the handler, window manager and image view that the overlay methods depend on, so it
 * must run before updateFloatingImage or showFloatingImageIfNeeded is called.
 */
package com.selberio.neteyeIntel.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.androidutils.NotificationUtils;
import com.obmetra.androidutils.supportv4.content.ContextCompat;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.selberio.neteyeIntel.BackgroundAudioViewActivity;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.Settings;

public class AudioService extends Service {
	public static final String ACTION_START_SERVICE   = "com.obmetra.ipcam.audio.START_SERVICE";
	public static final String ACTION_STOP_SERVICE    = "com.obmetra.ipcam.audio.STOP_SERVICE";
	public static final String ACTION_RESTART_SERVICE = "com.obmetra.ipcam.audio.RESTART_SERVICE";
	
    static final String NOTIFICATION_CHANNEL_ID_AUDIO_MODE = "audio_mode";
    private static final int HANDLER_UPDATE_IMAGE = 0xdeadbeee;

    /**
     * Null until onCreate runs, so calling updateFloatingImage before the service exists has no
     * handler to post to.
     */
    static Handler g_handler = null;
    static Context g_appCtx;
    static boolean g_bFloatingImageAttached;
    static WindowManager g_windowManager;
    static ImageView g_imageFloatingImage;
    static LayoutParams g_layoutParamsFloatingImage;
    /**
     * Width of the overlay in dp; its height is derived from it at a 640:480 ratio when the
     * overlay is attached.
     */
    static int g_iFloatingImageWidthDp = 120;

    /**
     * A non-null _wakeLock marks both locks as held; the two are always set and cleared together.
     */
    static volatile WakeLock _wakeLock;
    static volatile WifiLock _wifiLock;
    
    /**
     * Gravity of the corner the overlay is currently pinned to, advanced by
     * relocationFloatingImage.
     */
    static int g_iFloatingImageLastFixedLocation;
    
    static volatile boolean g_bShowFloatingImage = false;

    /**
     * Removing pending messages first collapses a burst of refresh requests into one redraw. The
     * redraw runs on the thread whose looper the handler was created with.
     */
    public static void updateFloatingImage() {
        g_handler.removeMessages(HANDLER_UPDATE_IMAGE);
        Message msg = g_handler.obtainMessage(HANDLER_UPDATE_IMAGE, null);
        g_handler.sendMessage(msg);
    }

    public static boolean getShowFloatingImage() {
        return g_bShowFloatingImage;
    }

    /**
     * Only sets the flag; the overlay is attached on the next showFloatingImageIfNeeded or
     * getFloatingImage call.
     */
    public static void setShowFloatingImage(boolean bShowFloatingImage) {
        g_bShowFloatingImage = bShowFloatingImage;
    }
    
    /**
     * Takes effect the next time the overlay is attached, because the layout size is computed
     * there.
     */
    public static void setFloatImageWidthDp(int iDp) {
        g_iFloatingImageWidthDp = iDp;
    }

	/**
	 * Uses startForegroundService because the START path calls startForeground; STOP and RESTART
	 * use plain startService.
	 */
	public static void actionStartService(Context context) {
		Intent i = new Intent();
		i.setClass(context, AudioService.class);
		i.setAction(ACTION_START_SERVICE);				
		ContextCompat.startForegroundService(context, i);
	}
	
	public static void actionStopService(Context context) {
		Intent i = new Intent();
		i.setClass(context, AudioService.class);
		i.setAction(ACTION_STOP_SERVICE);				
		context.startService(i);
	}
	
	public static void actionRestartService(Context context) {
		Intent i = new Intent();
		i.setClass(context, AudioService.class);
		i.setAction(ACTION_RESTART_SERVICE);				
		context.startService(i);
	}

    /**
     * Synchronized and guarded by the null check, so repeated START intents do not create and
     * acquire a second pair of locks.
     */
    static synchronized void lockResourcesIfNeeded(Context context) {
		if (_wakeLock==null) {
			_wifiLock = ((WifiManager)context.getSystemService(WIFI_SERVICE)).createWifiLock("wifilock");
			_wifiLock.acquire();
			PowerManager pwrManager = (PowerManager) context.getSystemService(POWER_SERVICE);
			_wakeLock = pwrManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AudioService.class.getSimpleName());
			_wakeLock.acquire();
		}
    }

    /**
     * Stops nothing while BackgroundAudio still reports running, so the service and its locks stay
     * alive in that case.
     */
    static synchronized void stopServiceIfPossible(final Service service) {
        if (!BackgroundAudio.getSingleton().isRunning()) {
			if (_wakeLock!=null) {
				_wifiLock.release();
				_wifiLock = null;
				_wakeLock.release();
				_wakeLock = null;
			}
    		
            Log.d(Settings.TAG,"audio service stopping...");
        	service.stopSelf();
        }
    }
    
    public AudioService() {
    }

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		Log.d(Settings.TAG, "audio service created");

		// The no-argument Handler binds to the looper of the thread running onCreate.
		g_handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == HANDLER_UPDATE_IMAGE) {
                    // getFloatingImage may attach the overlay if the show flag is set; null means
                    // the overlay is not on screen, so nothing is drawn.
                    ImageView floatingImage = getFloatingImage();
                    if (floatingImage!=null) {
	                    // Without a video connection a placeholder bitmap is shown; otherwise the
	                    // last bitmap cached under the current URL root is used.
	                    if( !AudioStatus.getSingleton().getVideoConnection() ) {
	                        floatingImage.setImageBitmap(LastBitmapCache.getBitmapNotAvailable(g_appCtx.getResources()));
	                    } else {
		                    String strUrlRoot = AudioStatus.getSingleton().getUrlRoot();
	                        Bitmap lastBitmap = LastBitmapCache.getLastBitmap(strUrlRoot);
	                        floatingImage.setImageBitmap(lastBitmap);
	                    }
                    }
                }
            }
        };
	
        g_appCtx =  getApplicationContext();
        g_windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        g_imageFloatingImage = new ImageView(this);        

        g_imageFloatingImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        g_imageFloatingImage.setImageResource(R.drawable.loading);
        
        // lets the user drag the floating image around the screen
        g_imageFloatingImage.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                // Records the window position and raw touch point at the start of a drag; each
                // MOVE is measured from these.
                case MotionEvent.ACTION_DOWN:
                    initialX = g_layoutParamsFloatingImage.x;
                    initialY = g_layoutParamsFloatingImage.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // With RIGHT or BOTTOM gravity, x and y are distances from the right or bottom
                    // edge, so the sign flips. For example, with RIGHT gravity, dragging 30 px to
                    // the right lowers x by 30, moving the window toward that edge.
                    g_layoutParamsFloatingImage.x = initialX + ((g_layoutParamsFloatingImage.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? -1 : 1) * (int) (event.getRawX() - initialTouchX);
                    g_layoutParamsFloatingImage.y = initialY + ((g_layoutParamsFloatingImage.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? -1 : 1) * (int) (event.getRawY() - initialTouchY);
                    g_windowManager.updateViewLayout(g_imageFloatingImage, g_layoutParamsFloatingImage);
                    return true;
                }
                return false;
            }
        });
        
        showFloatingImageIfNeeded();
	}
	

    public synchronized static void showFloatingImageIfNeeded() {
		// Skips when hidden, already attached, or before onCreate has created the window manager
		// and view.
		if (g_bShowFloatingImage && !g_bFloatingImageAttached && g_windowManager!=null && g_imageFloatingImage!=null) {
			// The dp height is computed with integer math before conversion: 120 dp gives
			// 120*480/640 = 90 dp.
			int wt_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, g_iFloatingImageWidthDp, g_appCtx.getResources().getDisplayMetrics());
			int ht_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, g_iFloatingImageWidthDp * 480 / 640, g_appCtx.getResources().getDisplayMetrics());                                 
			// TYPE_APPLICATION_OVERLAY is used on Android O and later, where TYPE_PHONE is not
			// accepted for overlays. FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
			g_layoutParamsFloatingImage = new LayoutParams(wt_px, ht_px, FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			g_layoutParamsFloatingImage.gravity = Gravity.TOP | Gravity.LEFT;
			// Each attach resets the corner cycle to top-left.
			g_iFloatingImageLastFixedLocation = g_layoutParamsFloatingImage.gravity;

			g_windowManager.addView(g_imageFloatingImage, g_layoutParamsFloatingImage);
			
			g_bFloatingImageAttached = true;
		}
    }

    public synchronized static ImageView getFloatingImage() {
    	showFloatingImageIfNeeded();
    	
    	if( !g_bFloatingImageAttached ) {
    		return null;
    	} else {
    		return g_imageFloatingImage;
    	}
    }
    
    /**
     * Clearing the show flag keeps showFloatingImageIfNeeded from re-attaching it until
     * setShowFloatingImage(true) is called again.
     */
    public synchronized static void hideFloatingImage() {
    	if( g_bFloatingImageAttached ) {
        	g_windowManager.removeView(g_imageFloatingImage);
        	g_bShowFloatingImage = false;
        	g_bFloatingImageAttached = false;
    	}
    }
    
    // cycles the floating image through the four screen corners
    public synchronized static void relocationFloatingImage() {
    	// Order is top-left, bottom-left, bottom-right, top-right, then back to top-left. Any
    	// other gravity is left unchanged. The dragged x/y offsets are kept and now count from the
    	// new corner.
    	if( g_iFloatingImageLastFixedLocation==(Gravity.TOP | Gravity.LEFT) ) {
    		g_iFloatingImageLastFixedLocation = Gravity.BOTTOM | Gravity.LEFT;
    	} else if( g_iFloatingImageLastFixedLocation==(Gravity.BOTTOM | Gravity.LEFT) ) {
    		g_iFloatingImageLastFixedLocation = Gravity.BOTTOM | Gravity.RIGHT;
    	} else if( g_iFloatingImageLastFixedLocation==(Gravity.BOTTOM | Gravity.RIGHT) ) {
    		g_iFloatingImageLastFixedLocation = Gravity.TOP | Gravity.RIGHT;
    	} else if( g_iFloatingImageLastFixedLocation==(Gravity.TOP | Gravity.RIGHT) ) {
    		g_iFloatingImageLastFixedLocation = Gravity.TOP | Gravity.LEFT;
    	}
    	g_layoutParamsFloatingImage.gravity = g_iFloatingImageLastFixedLocation;
    	g_windowManager.updateViewLayout(g_imageFloatingImage, g_layoutParamsFloatingImage);
    }
    
    /**
     * A null intent is ignored.
     */
    void handleStart(Intent intent, int startId) {
		if (intent!=null) {
	        Log.d(Settings.TAG, "audio service started");
	        try {
		        if (ACTION_START_SERVICE.equals(intent.getAction())) {
	                NotificationUtils.createNotificationChannel(this, NOTIFICATION_CHANNEL_ID_AUDIO_MODE, getString(R.string.notification_channel_audio_mode_title), NotificationManager.IMPORTANCE_LOW, getString(R.string.notification_channel_audio_mode_description));
	                
	                Intent i = BackgroundAudioViewActivity.createIntent(this);
	
	                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
	
	                Notification.Builder persistentNotificationBuilder = NotificationUtils.createNotificationBuilder(this, NOTIFICATION_CHANNEL_ID_AUDIO_MODE);
	                persistentNotificationBuilder.setSmallIcon(R.drawable.camera);
	                persistentNotificationBuilder.setTicker("Entered Background Audio Mode.");
	                persistentNotificationBuilder.setContentTitle(getString(R.string.notification_channel_audio_mode_title));
	                persistentNotificationBuilder.setContentText("Entered Background Audio Mode.");
	                persistentNotificationBuilder.setContentIntent(pendingIntent);
	                persistentNotificationBuilder.setAutoCancel(false);
	                persistentNotificationBuilder.setOngoing(true);
	        
	                Notification notif = persistentNotificationBuilder.build();
	                // Posting and then calling startForeground with the same id leaves a single
	                // notification that ties the service to the foreground.
	                NotificationManagerCompat.from( this).notify(201, notif);
	                startForeground(201,notif);
	                
	                // Locks are taken before audio starts so the stream is not cut by Wi-Fi or CPU
	                // sleep.
	                lockResourcesIfNeeded(getApplicationContext());
	                
	                BackgroundAudio.getSingleton().startAudio(getApplicationContext());
		        } else if (ACTION_STOP_SERVICE.equals(intent.getAction())) {
		        	BackgroundAudio.getSingleton().stopAudio();
		        	
    	            // Checks BackgroundAudio's state after stopAudio to decide whether to release
    	            // the locks and stop.
    	            stopServiceIfPossible(this);
		        } else if (ACTION_RESTART_SERVICE.equals(intent.getAction())) {
		        	// RESTART leaves the notification and locks as they are and only cycles the
		        	// audio.
		        	BackgroundAudio.getSingleton().stopAudio();
	                BackgroundAudio.getSingleton().startAudio(getApplicationContext());
		        }
	        } catch (Exception e) {
	        	// Exceptions are logged and swallowed, so a failed action leaves the service
	        	// running in whatever state it reached.
	        	Log.e(Settings.TAG, "audio service onStart " + intent.getAction() + " exceptioned", e);
	        }
		}
    }

    @Override
    public void onStart(Intent intent, int startId) {
    	handleStart(intent, startId);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	handleStart(intent, startId);
    	// Once killed, the service is not recreated until a new start intent arrives.
    	return START_NOT_STICKY;
    }
	
    @Override
    public void onDestroy() {
		Log.d(Settings.TAG, "audio service destroyed");

        // Drops pending redraws before the view is detached so the handler does not touch a
        // removed overlay.
        g_handler.removeMessages(HANDLER_UPDATE_IMAGE);

        hideFloatingImage();
        
        // Removes the notification both through stopForeground and by cancelling its id.
        stopForeground(true);
        NotificationManagerCompat.from(this).cancel(201);
        super.onDestroy();
    }
}
