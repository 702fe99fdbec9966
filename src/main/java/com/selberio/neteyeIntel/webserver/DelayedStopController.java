/*
 * Keeps the web server running while clients hold a usage count and the server is enabled. Once
 * the count falls to zero it stops the server after DELAY_STOP_MILLIS (6 s), and when the server
 * is disabled it stops it without that delay. Callers update static state (use count, enable flag,
 * stop request time), then set _bNeedProcessing and notify under the ControllerThread class lock.
 * ControllerThread re-reads that state, starts or stops the server through
 * IpCamWebServerSingleton, and waits. The thread ends once the server is not alive, and
 * startOrWakeController creates a new one when needed.
 */
package com.selberio.neteyeIntel.webserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.selberio.neteyeIntel.Settings;
import com.selberio.neteyeIntel.background.BackgroundService.ACTIVE_MODE;

import java.util.LinkedList;

public class DelayedStopController {
	final static String TAG = DelayedStopController.class.getSimpleName();

	static ControllerThread g_controllerThread;
	static int _iDelayedStopUseCount;
	static boolean _bNeedProcessing;
	/**
	 * Zero means no stop is pending; otherwise it holds the time the use count reached zero, or a
	 * back-dated time set by accelerateStop.
	 */
	static long _lRequestStopMillis;
	static LinkedList<ACTIVE_MODE> _stackActiveMode = new LinkedList<ACTIVE_MODE>();
	final static long DELAY_STOP_MILLIS = 6000;
	static boolean g_bEnableWebServer;
	static boolean _bInitialized;

	/**
	 * accelerateStop runs first so a server no longer wanted is shut down before the server object
	 * is rebuilt; startIfNeeded then relaunches the controller if clients are registered.
	 * _bInitialized is set only on success and never cleared here.
	 */
	public static boolean initialize(Context c, Settings settings) {
		accelerateStop();
		boolean bInited = true;
		boolean bInited2 = IpCamWebServerSingleton.initialize(c, settings);
		if (!bInited2) {
			bInited = false;
		}

		startIfNeeded();

		if (bInited) {
			_bInitialized = true;
		}

		return bInited;
	}

	public static boolean isInitialized() {
		return _bInitialized;
	}

	/**
	 * Unlike initialize, this also applies the settings' enable flag, which may start the
	 * controller or force a stop.
	 */
	public static boolean reinitialize(Context c, Settings settings) {
		boolean bOutput = initialize(c, settings);
		setEnableWebServer(settings.getEnableWebServer());
		return bOutput;
	}

	public static boolean reinitialize(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		boolean output = reinitialize(c, settings);
		return output;
	}

	public static void setEnableWebServer(boolean bEnableWebServer) {
		g_bEnableWebServer = bEnableWebServer;
		if (g_bEnableWebServer) {
			startIfNeeded();
		} else {
			accelerateStop();
		}
	}

	static class ControllerThread extends Thread {

		protected void cleanupThreadBeforeExit() {
			IpCamWebServerSingleton.stopServer();
		}

		public void run() {
			synchronized (ControllerThread.class) {
				do {
					// Cleared before state is read, so a wake-up during this pass sets it again
					// and the check at the bottom reruns the loop instead of waiting.
					_bNeedProcessing = false;
					BaseWebServer webSrv = IpCamWebServerSingleton.getSingleton();
					if (_iDelayedStopUseCount > 0 && g_bEnableWebServer) {
						if (g_bEnableWebServer) {
							if (webSrv == null || !webSrv.isAlive()) {
								IpCamWebServerSingleton.startServer();
							}
						}
					} else {
						if ((!g_bEnableWebServer || _iDelayedStopUseCount == 0)) {
							// With a stop requested at time t, the timed wait wakes at t+6000 and
							// elapsed 6000 >= 6000 stops the server. A zero request time also
							// stops at once, as happens after decrWebServerUsage.
							if (_lRequestStopMillis == 0 || System.currentTimeMillis() - _lRequestStopMillis >= DELAY_STOP_MILLIS) {
								if (webSrv != null && webSrv.isAlive()) {
									IpCamWebServerSingleton.stopServer();
								}

								_lRequestStopMillis = 0;
							}
						}
					}

					// webSrv was read at the top of this pass, so if the server was missing or not
					// alive then, the thread ends and clears g_controllerThread so the next wake
					// creates a fresh thread.
					if (webSrv == null || !webSrv.isAlive()) {
						cleanupThreadBeforeExit();
						g_controllerThread = null;
						break;
					}

					try {
						if (_bNeedProcessing) {
							continue;
						}

						// With no stop pending it waits until notified; with one pending it wakes
						// after the delay to recheck elapsed time.
						if (_lRequestStopMillis == 0) {
							ControllerThread.class.wait();
						} else {
							ControllerThread.class.wait(DELAY_STOP_MILLIS);
						}
					} catch (InterruptedException e) {
						cleanupThreadBeforeExit();
						g_controllerThread = null;
						break;
					}
				} while (true);
			}

			Log.d(TAG, "delayed stop controller stopped.");
		}
	}

	/**
	 * Clearing the pending stop lets a client that returns within the delay keep the running
	 * server.
	 */
	public static void incrClientUsage(ACTIVE_MODE m) {
		_iDelayedStopUseCount++;
		_lRequestStopMillis = 0;

		synchronized (_stackActiveMode) {
			_stackActiveMode.add(m);
		}
		if (g_bEnableWebServer) {
			startOrWakeController();
		}
	}

	/**
	 * Removes only the latest matching entry; if m is absent the stack is unchanged but the count
	 * still drops.
	 */
	public static void decrClientUsage(ACTIVE_MODE m) {
		_iDelayedStopUseCount--;

		synchronized (_stackActiveMode) {
			int iLastIndex = _stackActiveMode.lastIndexOf(m);
			if (iLastIndex >= 0) {
				_stackActiveMode.remove(iLastIndex);
			}
		}

		if (_iDelayedStopUseCount <= 0 && g_controllerThread != null) {
			_lRequestStopMillis = System.currentTimeMillis();
			synchronized (ControllerThread.class) {
				_bNeedProcessing = true;
				if (g_controllerThread != null)
					ControllerThread.class.notify();
			}
		}
	}

	/**
	 * LinkedList.getLast throws NoSuchElementException when no client is registered.
	 */
	public static ACTIVE_MODE getCurrentClient() {
		ACTIVE_MODE output;
		synchronized (_stackActiveMode) {
			// most recently registered client
			output = _stackActiveMode.getLast();
		}
		return output;
	}

	static void startIfNeeded() {
		if (_iDelayedStopUseCount != 0 && g_bEnableWebServer) {
			startOrWakeController();
		}
	}

	// starts the controller thread, or has the running one look at the state again
	static void startOrWakeController() {
		// The flag is set before notifying so a thread that is mid-pass reruns instead of waiting.
		synchronized (ControllerThread.class) {
			_bNeedProcessing = true;
			if (g_controllerThread == null) {
				g_controllerThread = new ControllerThread();
				g_controllerThread.setPriority(Thread.MIN_PRIORITY);
				g_controllerThread.setDaemon(true);
				g_controllerThread.start();
			} else {
				ControllerThread.class.notify();
			}
		}
	}

	/**
	 * Returns false and does nothing while clients use an enabled server. Otherwise it back-dates
	 * the request by twice the delay (now minus 12000 ms), so the controller's 6000 ms check
	 * passes at once.
	 */
	static boolean accelerateStop() {
		boolean bOutput = true;
		if (_iDelayedStopUseCount > 0 && g_bEnableWebServer) {
			bOutput = false;
		} else {
			if (g_controllerThread != null) {
				_lRequestStopMillis = System.currentTimeMillis() - (DELAY_STOP_MILLIS * 2);
				synchronized (ControllerThread.class) {
					_bNeedProcessing = true;
					if (g_controllerThread != null)
						ControllerThread.class.notify();
				}
			}
		}

		return bOutput;
	}

	/**
	 * Instance methods, but they change the same static count as incrClientUsage.
	 */
	protected void incrWebServerUsage() {
		_iDelayedStopUseCount++;
	}

	protected void decrWebServerUsage() {
		_iDelayedStopUseCount--;

		// _lRequestStopMillis is not set here, so if it is zero the woken controller stops the
		// server without the 6 s delay.
		if (_iDelayedStopUseCount <= 0 && g_controllerThread != null) {
			synchronized (ControllerThread.class) {
				_bNeedProcessing = true;
				if (g_controllerThread != null)
					ControllerThread.class.notify();
			}
		}
	}

}
