/*
 * Runs a background record mode that keeps pulling frames from every camera row the database
 * returns, saves them under day, minute and camera folders, runs optional motion detection with
 * notifications, and recycles disk space. A singleton starts one RecordThread. That thread loads
 * the settings, prepares the record path and reads the camera rows. Then, once per second, it
 * (re)creates one CameraThread per camera, checks disk usage and updates an averaged frame rate.
 * Each CameraThread loops: load a bitmap, save or buffer it, feed its detector, then sleep until
 * its next interval. The threads share the fatal-error flag, the frame counter, the per-camera
 * motion bit mask and the RecordStatus singleton, and stopRecordMode waits on the instance monitor
 * until the record thread notifies on exit.
 */
package com.selberio.neteyeIntel.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.obmetra.androidutils.NotificationUtils;
import com.obmetra.common.FileUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.RecordSettings;
import com.selberio.neteyeIntel.Settings;
import com.selberio.neteyeIntel.webserver.DelayedStopController;
import com.selberio.neteyeIntel.webserver.IpCamWebServerSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackgroundRecord {
    static final String TAG = BackgroundRecord.class.getSimpleName();
    /**
     * Created lazily by getSingleton; camera threads also lock on this instance when they call the
     * motion listener.
     */
    static BackgroundRecord g_singleton;
    /**
     * Channel id created at the start of every record run and used for every motion notification
     * built in internalQueueFrame.
     */
    static final String NOTIFICATION_CHANNEL_ID_MD = "motion_detected";
    static final int PERSISTENT_NOTIFICATION_ID = 1;
    static final int PERSISTENT_NOTIFICATION_MOTION_ID = 2;

    /**
     * Shared formats for the path of each saved frame: day folder, minute folder, file timestamp
     * and four-digit milliseconds (7 ms becomes "0007"). They are shared by all camera threads, so
     * minute, timestamp and millis formatting goes through formatLocked; Locale.US keeps the
     * digits ASCII whatever the device locale.
     */
    public static final DateFormat imageDir1DateFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
    public static final DateFormat imageDir2DateFormat = new SimpleDateFormat("HH_mm", Locale.US);
    public static final DateFormat imageNameDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    public static final DecimalFormat millisFormat = new DecimalFormat("0000");
    /**
     * Cache for formatImageDir1DateFormat: the last day string and the key it was computed for.
     */
    private static String g_lastImageDir1DateFormat;
    private static long g_lastImageDir1DateFormatHash;

    /**
     * java.text formats keep mutable internal state and are not thread-safe, so each call locks on
     * the format instance itself; two camera threads formatting at once would otherwise be able to
     * corrupt each other's output.
     */
    private static String formatLocked(Format f, Object o) {
        synchronized (f) {
            return f.format(o);
        }
    }

    /**
     * Builds the day-folder name by hand from a Calendar in the default time zone, as a four-digit
     * year plus two-digit month and day joined by underscores. Calendar's MONTH is zero-based, so
     * index 2 becomes "03". The cache key is the date's milliseconds modulo one day (86,400,000).
     * A matching key returns the cached string, and any other key recomputes it. The method is
     * static synchronized, so the two cache fields change together under the class lock.
     */
    public static synchronized String formatImageDir1DateFormat(Date d) {
        final String output;
        long iCurrHash = d.getTime() % (1000 * 60 * 60 * 24);

        if (g_lastImageDir1DateFormat == null || g_lastImageDir1DateFormatHash != iCurrHash) {
            // Empties the cache before recomputing, so an exception during the Calendar work
            // leaves no old string paired with the new key.
            g_lastImageDir1DateFormat = null;
            g_lastImageDir1DateFormatHash = 0;
            // Serializes the Calendar work with any other code that locks on the same class
            // object.
            synchronized(Calendar.class) {
                final Calendar c = Calendar.getInstance();
                c.setTime(d);
                final int iYear = c.get(Calendar.YEAR);
                final int iMonth = c.get(Calendar.MONTH) + 1;
                final int iDay = c.get(Calendar.DAY_OF_MONTH);
                output = String.format("%04d_%02d_%02d", iYear, iMonth, iDay);
                g_lastImageDir1DateFormat = output;
                g_lastImageDir1DateFormatHash = iCurrHash;
            }
        }
        else {
            output = g_lastImageDir1DateFormat;
        }
        return output;
    }

    /**
     * Set by either thread type on unrecoverable errors and checked by every loop in both, so
     * setting it winds down the record thread and all camera threads. Only startRecordMode resets
     * it.
     */
    boolean _bFatalErrorOccurred;
    Settings _settings;
    RecordSettings _recordSettings;

    /**
     * Incremented by each camera thread per loaded frame, then read and zeroed by the record
     * thread once a second to compute the frame rate. It is volatile so increments from the camera
     * threads are seen there.
     */
    volatile int _frameCount;

    /**
     * Per-frame intervals in seconds, copied from RecordSettings at start. A value below 1 puts
     * the matching camera threads into foreground mode, with no sleep between frames and no
     * disconnect after a good frame.
     */
    int _iRateIpCamSeconds;
    int _iRateWebCamSeconds;

    /**
     * One bit per camera index. It is set while that camera's detector reports motion and cleared
     * when motion ends, and reset to zero at each record start.
     */
    long _lBitsCameraMotion;
    /**
     * Indexed like the camera rows and thread slots. A slot stays null for a camera without motion
     * detection and is replaced whenever that camera's thread is recreated with detection enabled.
     */
    MotionDetection[] _arrMotionDetection;

    /**
     * Single listener. Writers hold the singleton monitor, and callers check for null before and
     * again after taking that monitor, so a listener removed in between is not called.
     */
    MotionDetectionListener _listenerMotionDetection;

    RecordThread _recordThread;

    /**
     * Routine disk-statistics interval: 30 minutes, which is 1,800,000 ms.
     */
    long _diskCheckPeriodMillis = 1000 * 60 * 30;
    /**
     * Time of the last successful disk check. quickenDiskSpaceCheck sets it to 0 so the next
     * supervisor pass checks at once.
     */
    long _lLastDiskUsage;

    /**
     * Callbacks from camera threads. The first reports each change of a camera's motion state by
     * camera id. The second fires on a rising edge of repeated motion when the row has option
     * 4194304L.
     */
    public interface MotionDetectionListener {
        void notifyMotionDetectionStatusChanged(int iCamId, boolean bMotionDetected);
        void notifyMotionDetectionPlaySound(int iCamId);
    }

    /**
     * Runs the record-write-failed and motion email requests off the record and camera threads.
     * The cached pool adds threads as requests arrive. The threads are daemon and lowest priority,
     * so they neither keep the process alive nor compete with frame capture.
     */
    ExecutorService _executorMotionNotif;
    {
        _executorMotionNotif = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread output = new Thread(r);
                output.setName("SendMotionEmail");
                output.setPriority(Thread.MIN_PRIORITY);
                output.setDaemon(true);
                return output;
            }
        });
    }

    /**
     * Time of the last successful credit-count query. When the stored count is zero, it limits
     * re-queries to once per hour across all cameras.
     */
    static long g_lastEmailNotifNoCountCheck;
    /**
     * When true, the next start that is not a crash restart moves the current log to its backup.
     * Every start clears it.
     */
    boolean _bRestartLogOnNextStart = false;
    public void setRestartLogOnNextStart(boolean bRestartLogOnNextStart) {
        _bRestartLogOnNextStart = bRestartLogOnNextStart;
    }

    /**
     * Supervisor thread for one record session. It owns the camera thread array that
     * getCameraInstanceAndMd searches.
     */
    class RecordThread extends Thread {
        Context _ctx;
        volatile boolean _bExit;
        boolean _bFromCrash;
        CameraThread[] _cameraThreads = null;

        /**
         * ctx is the application context from startRecordMode, so holding it for the session ties
         * up no activity.
         */
        RecordThread(Context ctx, boolean bFromCrash) {
            _ctx = ctx;
            _bFromCrash = bFromCrash;
        }

        @Override
        public void run() {
            // The motion channel must exist before any camera thread posts a notification on it.
            NotificationUtils.createNotificationChannel(_ctx, NOTIFICATION_CHANNEL_ID_MD, _ctx.getString(R.string.notification_channel_md_title), NotificationManager.IMPORTANCE_DEFAULT, _ctx.getString(R.string.notification_channel_md_description));

            final RecordStatus recordStatus = RecordStatus.getSingleton(_ctx);
            // A crash restart keeps writing to the current log, so the entries before the crash
            // stay in one file.
            if (_bRestartLogOnNextStart && !_bFromCrash) {
                recordStatus.getLogger().swapCurrentFileToBackup();
            }
            _bRestartLogOnNextStart = false;

            final String strStartingMsg;
            if (_bFromCrash) {
                strStartingMsg = "Entering Record Mode from crash...";
            }
            else {
                strStartingMsg = "Entering Record Mode...";
            }

            recordStatus.setStatus(strStartingMsg, false);

            final Thread currThread = currentThread();
            final DecimalFormat formatFps = new DecimalFormat("0.00");
            try {
                // Settings are read fresh on each start, so changes take effect only after record
                // mode restarts.
                final SharedPreferences prefs = _ctx.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
                _settings = Settings.createFromSharedPreferences(prefs);

                BackgroundService.runOneTimeInit(_ctx, new Ptr<>(_settings));

                _recordSettings = RecordSettings.getSingleton(_ctx);
                _iRateIpCamSeconds = _recordSettings.getRateIpCamSeconds();
                _iRateWebCamSeconds = _recordSettings.getRateWebCamSeconds();


                // Creating the record path is retried once a second while the
                // setWaitForSdcardToReady flag is on and external storage reports "checking" or
                // "mounted", for at most 900 tries (about 15 minutes). Any other state, the limit,
                // or an interrupt falls through to the error and sets the fatal flag. The flag is
                // cleared after the first pass, so only the first start after it is set waits.
                if (!_bFatalErrorOccurred) {
                    for (int i = 0; ; ++i) {
                        final File fDir = new File(_recordSettings.getRecordPath());

                        if (!fDir.exists() && !fDir.mkdirs()) {
                            final String strState = Environment.getExternalStorageState();
                            if (_bWaitForSdcardToReady && ("checking".equals(strState) || "mounted".equals(strState)) && i < 60 * 15) {
                                try {
                                    setStatus(_ctx, "Waiting for sdcard to become ready...", false, null);
                                    Thread.sleep(1000);
                                    continue;
                                }
                                catch (InterruptedException e) {
                                    // interrupted: stop waiting and report the error below
                                }
                            }

                            setStatus(_ctx, "Could not create record path: " + _recordSettings.getRecordPath(), true, null);
                            _bFatalErrorOccurred = true;
                        }
                        _bWaitForSdcardToReady = false;
                        break;
                    }
                }

                if (!_bFatalErrorOccurred) {
                    // Android's media scanner skips folders holding a .nomedia file, which keeps
                    // the recorded frames out of gallery apps. Failing to create it is treated as
                    // an unwritable record path.
                    final File fNoMedia = new File(_recordSettings.getRecordPath() + "/.nomedia");
                    if (!fNoMedia.exists() && !fNoMedia.createNewFile()) {
                        setStatus(_ctx, "Could not write to record path: " + _recordSettings.getRecordPath(), true, null);
                        _bFatalErrorOccurred = true;
                    }
                }

                final WebCamCamerasDb dbHelper = new WebCamCamerasDb(_ctx);
                dbHelper.open();
                // Camera rows are read once per start, so edits to cameras apply only after a
                // restart. An empty list is fatal.
                final List<CameraRow> _cams = dbHelper.fetchAllRows(true);
                dbHelper.close();

                if (!_bFatalErrorOccurred && _cams.size() == 0) {
                    setStatus(_ctx, "No enabled cameras for recording.", true, null);
                    _bFatalErrorOccurred = true;
                }

                if (!_bFatalErrorOccurred) {
                    // Start camera threads
                    _arrMotionDetection = new MotionDetection[_cams.size()];
                    _lBitsCameraMotion = 0;

                    _cameraThreads = new CameraThread[_cams.size()];

                    // Base recycle threshold in bytes. For example, 500 MB becomes 524,288,000.
                    long lRecycleAtFreeSpace = ((long) _recordSettings.getRecycleAtMb()) * 1024 * 1024;
                    float fpsAverage = 0;
                    setStatus(_ctx, "Entered Record Mode.", false, null);

                    _frameCount = 0;
                    long lastFpsStart = System.currentTimeMillis();
                    long lastFreeBytes = 0;

                    // Supervisor loop, paced by the one-second sleep below. It ends on stop,
                    // interrupt or the fatal flag.
                    while (!_bExit && !currThread.isInterrupted() && !_bFatalErrorOccurred) {
                        for (int i = 0; i < _cameraThreads.length; ++i) {
                            CameraThread camThread = _cameraThreads[i];

                            // A slot gets a fresh camera instance and thread when it has none yet,
                            // or when its thread died or marked itself exited. A camera thread
                            // that gives up after an error is therefore restarted on the next
                            // pass.
                            if (camThread == null || !camThread.isAlive() || camThread._bExited) {
                                final CameraRow row = _cams.get(i);
                                final CameraInterface camInstance = CameraFactory.getSingleton().createCamera(_ctx, row.type, row.url, row.username, row.password, row.camInstance);
                                camInstance.setBitOptions(row.bitOptions);
                                camInstance.setPortOverrides(row.getPortOverrideMap());

                                // Detection is set up only when the instance lacks capability
                                // 2048, which run() also uses to choose the web-cam rate, and at
                                // least one of three row options is set. In CameraThread, 2097152L
                                // also enables the five-frame pre-motion buffer, 4194304L the
                                // sound callback and 8388608L the email.
                                if (!camInstance.hasCapability(2048) && (
                                    camInstance.isOptionSet(2097152L) ||
                                    camInstance.isOptionSet(4194304L) ||
                                    camInstance.isOptionSet(8388608L))) {

                                    final MotionDetection md = new MotionDetection();
                                    final MotionDetection.SENSITIVITY eSensitivity = PerCameraBitOptions.getMotionSensitivity(row.bitOptions);
                                    md.setSensitivity(eSensitivity);
                                    // Stay-in-motion setting converted from seconds to
                                    // milliseconds.
                                    md.setStayInMotionDetectedStateMillis(_recordSettings.getStayInMdSeconds() * 1000);
                                    _arrMotionDetection[i] = md;
                                }

                                camInstance.getScaleState().setInitialScaleDown(1, 1);
                                camInstance.getScaleState().setUseVisibleScaleDownOnly();

                                // Reports "no motion" for the camera each time its thread is
                                // (re)created, so the listener does not keep a motion state left
                                // by the previous thread.
                                if (_listenerMotionDetection != null) {
                                    synchronized(BackgroundRecord.getSingleton()) {
                                        if (_listenerMotionDetection != null) {
                                            _listenerMotionDetection.notifyMotionDetectionStatusChanged(row._id, false);
                                        }
                                    }
                                }

                                camThread = _cameraThreads[i] = new CameraThread(i, _ctx, row, camInstance, _arrMotionDetection[i]);
                                // Daemon, so camera threads never keep the process alive; they are
                                // stopped, not joined, at the end of run.
                                camThread.setDaemon(true);
                                camThread.start();
                            }
                            else {
                                CameraInterface camInstance = camThread._camInstance;
                                if (camInstance != null) {
                                    // Watchdog: if the cached bitmap for this camera is older than
                                    // 15 minutes (900,000 ms), the thread is told to stop. The
                                    // next pass sees it dead or exited and recreates it. A time of
                                    // 0 means nothing has been cached yet and is skipped.
                                    long lLastMillis = LastBitmapCache.getLastBitmapTime(camInstance.getUrlRoot());
                                    if (lLastMillis > 0 && System.currentTimeMillis()-lLastMillis > 1000*60*15) {
                                        camThread.stopThread();
                                        camThread.interrupt();
                                    }
                                }
                            }
                        }

                        final long lNow = System.currentTimeMillis();
                        // A disk check runs when the 30-minute period has passed, when more than
                        // 524,288,000 bytes were written since the last statistics, or when the
                        // last known free space minus bytes written since is at or below the
                        // threshold. updateDiskUsage zeroes the written counter.
                        if (lNow-_lLastDiskUsage > _diskCheckPeriodMillis || BackgroundRecordBuffers.g_lBytesWritten > 500*1024*1024 || (recordStatus.getFreeBytes()-BackgroundRecordBuffers.g_lBytesWritten) <= lRecycleAtFreeSpace) {
                            if (updateDiskUsage(_ctx, _recordSettings.getRecordPath())) {
                                _lLastDiskUsage = System.currentTimeMillis();
                                final long lFreeBytes = recordStatus.getFreeBytes();

                                // The threshold adapts to the write rate. It becomes the base plus
                                // the bytes consumed since the last check, capped at a tenth of
                                // the base. For example, a 500 MB base and an 80 MB drop give
                                // 524,288,000 + 52,428,800 = 576,716,800. It is rebuilt from the
                                // base each time, so raises do not pile up; when free space did
                                // not drop, the previous value stays.
                                if (lastFreeBytes > 0) {
                                    long lBytesUsedBetweenFreeSpace = lastFreeBytes - lFreeBytes;
                                    if (lBytesUsedBetweenFreeSpace > 0) {
                                        lRecycleAtFreeSpace = ((long) _recordSettings.getRecycleAtMb()) * 1024 * 1024;

                                        if (lBytesUsedBetweenFreeSpace > lRecycleAtFreeSpace / 10) {
                                            lBytesUsedBetweenFreeSpace = lRecycleAtFreeSpace / 10;
                                        }
                                        lRecycleAtFreeSpace += lBytesUsedBetweenFreeSpace;
                                    }
                                }

                                lastFreeBytes = lFreeBytes;

                                if (!_bFatalErrorOccurred) {
                                    // Recycling runs when free space is at or below the threshold
                                    // or, with a positive discard limit, when the oldest day
                                    // folder is older than that many days. A folder name that does
                                    // not parse gives age -1 and never triggers it.
                                    boolean bRunFreeDiskSpace = (lFreeBytes <= lRecycleAtFreeSpace);

                                    if (!bRunFreeDiskSpace) {
                                        final int iDiscardAfterDays = _recordSettings.getDiscardAfterDays();
                                        if (iDiscardAfterDays > 0) {
                                            File fOldestDay = FileUtils.getOldestFolder(_recordSettings.getRecordPath());
                                            if (fOldestDay != null) {
                                                final int iDurationDays = getDateFolderAgeInDays(fOldestDay);
                                                if (iDurationDays > iDiscardAfterDays) {
                                                    bRunFreeDiskSpace = true;
                                                }
                                            }
                                        }
                                    }

                                    if (bRunFreeDiskSpace) {
                                        setStatus(_ctx, "Recycling free space...", false, null);
                                        // A false result from freeDiskSpace stops recording only
                                        // when the thread was interrupted (then the loop exits) or
                                        // the status is an error. Otherwise the check time is
                                        // reset and the current free space is reported.
                                        if (!freeDiskSpace(_ctx, _recordSettings.getRecordPath(), lRecycleAtFreeSpace, null, _recordSettings.getDiscardAfterDays())
                                                && (currThread.isInterrupted() || recordStatus.isCurrStatusInError())) {
                                            if (currThread.isInterrupted()) {
                                                break;
                                            }
                                            _bFatalErrorOccurred = true;
                                        }
                                        else {
                                            _lLastDiskUsage = System.currentTimeMillis();
                                            setStatus(_ctx, "Disk space recycled, free space is " + recordStatus.getFreeUnits(), false, null);
                                        }
                                    }
                                }
                            }

                            // Motion event markers are written to disk whenever the disk-check
                            // branch runs.
                            MotionEventMarkers.saveToDiskIfNeeded(_recordSettings.getRecordPath());

                        }

                        if (_bExit || currThread.isInterrupted() || _bFatalErrorOccurred) {
                            break;
                        }

                        // Error watchdog: at least 8 continuous errors that started more than 15
                        // minutes ago end the session. If motion notifications and an address are
                        // configured, one email request is also queued.
                        if (recordStatus.getContinuousErrors() >= 8 && System.currentTimeMillis()-recordStatus.getContinuousErrorsStartMillis() > 1000 * 60 * 15) {
                            _bFatalErrorOccurred = true;

                            if (_recordSettings.getRecordMotionNotifEnable() && _recordSettings.getRecordMotionEmailAddress() != null) {
                                recordStatus.getLogger().logInfo("RecordMode", "preparing record write failed email", null);

                                final String strEmailTo = _recordSettings.getRecordMotionEmailAddress();
                                final String strDatetime = StringUtils.sortableDateTimeToString(new Date());
                                // Runs on the notification executor, so the network request never
                                // delays shutdown of the supervisor.
                                _executorMotionNotif.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        recordStatus.getLogger().logInfo("RecordMode", "starting record write failed email", null);
                                        String strWarn = null;

                                        try {
                                            WebCamUtils.setLingerResetConnection(false);
                                            WebCamUtils.setIgnoreThreadCancelled(true);

                                            // With no credits left, only a warning status is set
                                            // and no request is made.
                                            if (RecordSettings.getRecordMotionEmailCountAvailable() <= 0) {
                                                strWarn = "no more email notification credits, see record settings.";
                                            }
                                            else {
                                                final String strTo = EncodingUtils.encodeVar(strEmailTo);
                                                final String strDt = EncodingUtils.urlEncode(strDatetime);
                                                // Both query values are encoded before they are
                                                // appended to the query string.
                                                final String strUrl = RecreationManager.SEND_EMAIL_RECORD_WRITE_FAILED + "?email=" + strTo + "&dateTime=" + strDt;

                                                // The request has a 15-second timeout and its
                                                // response is ignored. Any exception becomes a
                                                // warning status.
                                                WebCamUtils.loadWebCamTextManual(strUrl, RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(), 15 * 1000);
                                            }
                                        }
                                        catch (Exception e) {
                                            strWarn = "send email record write failed error: " + e.getMessage();
                                        }
                                        finally {
                                            // Warnings are set as non-error status, so they do not
                                            // feed the error state the watchdogs check.
                                            if (strWarn != null) {
                                                setStatus(_ctx, strWarn, false, null);
                                            }

                                            // Restores the two WebCamUtils settings changed at the
                                            // start of the runnable, whether or not the request
                                            // succeeded.
                                            WebCamUtils.setLingerResetConnection(true);
                                            WebCamUtils.setIgnoreThreadCancelled(false);
                                        }
                                    }
                                });
                            }

                        }
                        else {
                            try {
                                // One-second pace for the supervisor. An interrupt here is
                                // swallowed, and the check right after exits the loop.
                                Thread.sleep(1000);
                            }
                            catch (Exception e) {
                            }

                            if (_bExit || currThread.isInterrupted() || _bFatalErrorOccurred) {
                                break;
                            }

                            // Frame rate over the last interval, smoothed so it rises fast and
                            // falls slowly. For example, average 10 and sample 20 give 15, while
                            // average 10 and sample 5 give 8.5 + 0.75 = 9.25.
                            long lNow2 = System.currentTimeMillis();
                            final long lDuration = lNow2 - lastFpsStart;
                            if (lDuration > 0) {
                                lastFpsStart = lNow2;
                                final int iLastFrameCount = _frameCount;
                                _frameCount = 0;

                                final float fps = iLastFrameCount * (1000.0f) / (float) lDuration;
                                if (fps > fpsAverage) {
                                    fpsAverage = fpsAverage * 0.50f + fps * 0.50f;
                                } else {
                                    fpsAverage = fpsAverage * 0.85f + fps * 0.15f;
                                }
                                recordStatus.setTotalFps(formatFps.format(fpsAverage));
                            }

                            // Flushed on every pass, so log entries reach storage within about a
                            // second.
                            recordStatus.getLogger().flush();
                        }
                    }
                }
            }
            catch (OutOfMemoryError e) {
                // Drops cached bitmaps and asks for garbage collection before reporting, so the
                // cleanup below has memory to work with.
                LastBitmapCache.clearCache();
                System.gc();
                setStatus(_ctx, "out of memory in record mode", true, e);
            }
            catch (Exception e) {
                setStatus(_ctx, "Fatal Record Exception: " + e.getMessage(), true, e);
                _bFatalErrorOccurred = true;
            }

            if (_cameraThreads != null) {
                // Camera threads are only flagged and interrupted here, not joined. They run their
                // own cleanup as they exit.
                for (CameraThread camThread : _cameraThreads) {
                    if (camThread != null) {
                        camThread.stopThread();
                    }
                }
            }
            // Called with true once the camera threads have been asked to stop.
            WebCamUtils.shutdownThreadStructs(true);

            _arrMotionDetection = null;
            // Wakes stopRecordMode, which waits on this same monitor for at most one second.
            synchronized(BackgroundRecord.this) {
                BackgroundRecord.this.notifyAll();
            }


            // After a fatal error the error message stays the visible status.
            if (!_bFatalErrorOccurred) {
                setStatus(_ctx, "Stopped Record Mode.", false, null);
            }

            recordStatus.getLogger().flush();
            // Drops the context reference once the session is over.
            _ctx = null;
        }
    }

    /**
     * Double-checked lazy creation under the class lock; every caller gets the same instance.
     */
    static public BackgroundRecord getSingleton() {
        if (g_singleton == null) {
            synchronized(BackgroundRecord.class) {
                if (g_singleton == null) {
                    g_singleton = new BackgroundRecord();
                }
            }
        }
        return g_singleton;
    }

    /**
     * Only one listener is kept; setting a new one replaces the old.
     */
    public synchronized void setMotionDetectionListener(MotionDetectionListener listener) {
        _listenerMotionDetection = listener;
    }

    /**
     * Clears the current listener under the same monitor the camera threads take before calling
     * it.
     */
    public synchronized void removeMotionDetectionListener(MotionDetectionListener listener) {
        _listenerMotionDetection = null;
    }

    /**
     * Does nothing while a session exists. It otherwise resets the fatal flag, starts the thread
     * with the application context and registers a record-mode client with DelayedStopController,
     * which stopRecordMode deregisters.
     */
    public synchronized void startRecordMode(Context ctx, boolean bFromCrash) {
        if (_recordThread == null) {
            _bFatalErrorOccurred = false;
            _recordThread = new RecordThread(ctx.getApplicationContext(), bFromCrash);
            _recordThread.start();
            if (!DelayedStopController.isInitialized()) {
                DelayedStopController.reinitialize(ctx);
            }
            DelayedStopController.incrClientUsage(BackgroundService.ACTIVE_MODE.RECORD_MODE);
        }
    }

    /**
     * Flags and interrupts the record thread, then waits up to 1000 ms. wait releases this
     * monitor, so the record thread can enter its synchronized block and call notifyAll. The
     * reference is cleared even if the thread is still finishing, so a new start can begin while
     * the old one winds down.
     */
    public synchronized void stopRecordMode() {
        if (_recordThread != null) {
            _recordThread._bExit = true;
            DelayedStopController.decrClientUsage(BackgroundService.ACTIVE_MODE.RECORD_MODE);
            if (_recordThread.isAlive()) {
                _recordThread.interrupt();

                try {
                    wait(1000);
                }
                catch (Exception e) {
                }
            }
            _recordThread = null;
        }
    }

    /**
     * Stays true after a fatal error ends the thread, until stopRecordMode runs;
     * isFatalErrorOccurred tells those cases apart.
     */
    public synchronized boolean isRunning() {
        return (_recordThread != null);
    }

    public synchronized boolean isFatalErrorOccurred() {
        return _bFatalErrorOccurred;
    }

    /**
     * Finds the first camera thread whose row name matches and fills whichever Ptrs are non-null.
     * The detector may be null. It returns false when no session or no thread array exists yet.
     */
    public boolean getCameraInstanceAndMd(String strCameraName, Ptr<CameraInterface> pCamera, Ptr<MotionDetection> pMd) {
        if (_recordThread != null && _recordThread._cameraThreads != null) {
            for (CameraThread ct : _recordThread._cameraThreads) {
                if (ct != null && StringUtils.equals(ct._row.name, strCameraName)) {
                    if (pCamera != null) {
                        pCamera.set(ct._camInstance);
                    }
                    if (pMd != null) {
                        pMd.set(ct._md);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same lookup as the name version, matching on row id instead.
     */
    public boolean getCameraInstanceAndMd(int iCamId, Ptr<CameraInterface> pCamera, Ptr<MotionDetection> pMd) {
        if (_recordThread != null && _recordThread._cameraThreads != null) {
            for (CameraThread ct : _recordThread._cameraThreads) {
                if (ct != null && ct._row._id == iCamId) {
                    if (pCamera != null) {
                        pCamera.set(ct._camInstance);
                    }
                    if (pMd != null) {
                        pMd.set(ct._md);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Turns each non-word character of the name into "_" and appends the id. For example,
     * "Back-Yard Cam" with id 12 gives "Back_Yard_Cam_12".
     */
    public static String createDirNameForCameraRow(CameraRow row)
    {
        final String output = row.name.replaceAll("[^\\w]", "_") + "_" + row._id;

        return output;
    }

    /**
     * Static flag read and cleared by the next record start, which then waits for external storage
     * as described there.
     */
    static boolean _bWaitForSdcardToReady = false;
    public static void setWaitForSdcardToReady(boolean bWaitForSdcardToReady) {
        _bWaitForSdcardToReady = bWaitForSdcardToReady;
    }

    /**
     * Static synchronized, so status updates from all threads apply in turn, each storing its
     * exception before its status.
     */
    static synchronized void setStatus(Context ctx, String strStatus, boolean bCurrStatusIsError, Throwable lastException) {
        final RecordStatus recordStatus = RecordStatus.getSingleton(ctx);
        recordStatus.setLastException(lastException);
        recordStatus.setStatus(strStatus, bCurrStatusIsError);
    }

    /**
     * The next supervisor pass sees now minus 0 exceed the 30-minute period and checks disk space
     * at once.
     */
    void quickenDiskSpaceCheck() {
        _lLastDiskUsage = 0;
    }

    /**
     * Creates the path if missing, then computes sizes from StatFs block counts times block size.
     * Each count is cast to long before multiplying, so 1,000,000 blocks of 4096 bytes gives
     * 4,096,000,000 without int overflow. On failure it stores -1 for all three values. Either way
     * it resets the bytes-written counter, which the supervisor uses to estimate free space
     * between checks.
     */
    public static boolean updateDiskUsage(Context ctx, String strPath) {
        final RecordStatus recordStatus = RecordStatus.getSingleton(ctx);
        boolean output = false;
        long lTotalBytes = -1;
        long lFreeBytes = -1;
        long lUsedBytes = -1;

        try {
            final File fDir = new File(strPath);
            if (!fDir.exists()) {
                fDir.mkdirs();
            }
            final StatFs data = new StatFs(strPath);
            lTotalBytes = ((long) data.getBlockCount()) * data.getBlockSize();
            lFreeBytes = ((long) data.getAvailableBlocks()) * data.getBlockSize();
            lUsedBytes = lTotalBytes - lFreeBytes;
            output = true;
        }
        catch (Exception e) {
            setStatus(ctx, "Could not retrieve file system statistics.", true, e);
        }

        recordStatus.setDiskStatistics(lFreeBytes, lUsedBytes, lTotalBytes);
        BackgroundRecordBuffers.g_lBytesWritten = 0;
        return output;
    }

    /**
     * Parses the folder name as yyyy_MM_dd, which gives midnight in the default time zone, and
     * truncates the elapsed time to whole days, so 2.9 days gives 2. A name that does not parse
     * gives -1.
     */
    public static int getDateFolderAgeInDays(File fDateFolder) {
        int output = -1;
        try {
            final Date dateNow = new Date();
            final Date dOldestDay = imageDir1DateFormat.parse(fDateFolder.getName());
            output = (int) ((dateNow.getTime() - dOldestDay.getTime()) / 1000 / 60 / 60 / 24);
        }
        catch (ParseException e) {
        }
        return output;
    }

    /**
     * Deletes whole folders, oldest first, until free space is above lRecycleAtFreeSpace and no
     * day folder is older than iDiscardAfterDays. Earlier days are removed whole, while today's
     * folder is trimmed one minute folder at a time. It returns true only when that goal is
     * reached. It returns false on a path mismatch, a failed delete, failed statistics,
     * interruption, bStop, the current minute being the oldest left, or no folders left.
     */
    public static boolean freeDiskSpace(Context ctx, String strRoot, long lRecycleAtFreeSpace, Ptr<Boolean> bStop, int iDiscardAfterDays) {
        final RecordStatus recordStatus = RecordStatus.getSingleton(ctx);
        boolean bOk = false;

        File fOldestDay = FileUtils.getOldestFolder(strRoot);
        while (fOldestDay != null) {
            // The folder to delete must lie under the record root; otherwise nothing is deleted.
            if (!fOldestDay.getAbsolutePath().startsWith(strRoot)) {
                setStatus(ctx, "Could not free disk space: filepath mismatch!", true, null);
                return bOk;
            }

            final Date dateNow = new Date();
            final String strCurrDir1 = strRoot + "/" + formatImageDir1DateFormat(dateNow);
            boolean bFilesDeleted;
            // Compares against today's day-folder path; any other day folder is an older day and
            // is deleted whole.
            if (!fOldestDay.getAbsolutePath().startsWith(strCurrDir1)) {
                // an earlier day: delete the whole day folder
                recordStatus.setStatus("Deleting " + fOldestDay.getAbsolutePath(), false);
                final boolean result = FileUtils.deleteDirRecursively(fOldestDay, bStop);
                if (!result) {
                    if (!Thread.currentThread().isInterrupted()) {
                        setStatus(ctx, "Could not delete: " + fOldestDay.getAbsolutePath(), true, null);
                    }
                    return bOk;
                }
                bFilesDeleted = true;
            }
            else {
                // today: delete the oldest minute folder, but never the one being written
                final File fOldestMinute = FileUtils.getOldestFolder(strCurrDir1);
                if (fOldestMinute == null) {
                    setStatus(ctx, "Could not free disk space: No more data to delete.", false, null);
                    return bOk;
                }

                final String strCurrDir2 = strCurrDir1 + "/" + formatLocked(imageDir2DateFormat, dateNow);
                // If the oldest minute left is the one being written now, there is nothing safe
                // left to delete, so it stops with an error.
                if (fOldestMinute.getAbsolutePath().startsWith(strCurrDir2)) {
                    setStatus(ctx, "Could not free disk space: Disk too small.", true, null);
                    return bOk;
                }

                recordStatus.setStatus("Deleting " + fOldestMinute.getAbsolutePath(), false);
                final boolean result = FileUtils.deleteDirRecursively(fOldestMinute, bStop);
                if (!result) {
                    if (!Thread.currentThread().isInterrupted()) {
                        setStatus(ctx, "Could not delete: " + fOldestMinute.getAbsolutePath(), true, null);
                    }
                    return bOk;
                }
                bFilesDeleted = true;
            }

            // Finds the next oldest folder and checks whether it still exceeds the day limit; if
            // so the loop keeps deleting even once free space is enough.
            fOldestDay = FileUtils.getOldestFolder(strRoot);

            boolean bKeepDeletingUntilDays = false;
            if (fOldestDay != null && iDiscardAfterDays > 0) {
                final int iDurationDays = getDateFolderAgeInDays(fOldestDay);
                if (iDurationDays > iDiscardAfterDays) {
                    bKeepDeletingUntilDays = true;
                }
            }

            if (bFilesDeleted) {
                // Fresh statistics after each deletion. Success needs free space above the
                // threshold and no day folder left over the limit.
                if (!updateDiskUsage(ctx, strRoot)) {
                    return bOk;
                }

                if (!bKeepDeletingUntilDays) {
                    final long lFreeBytes = recordStatus.getFreeBytes();
                    if (lFreeBytes > lRecycleAtFreeSpace) {
                        bOk = true;
                    }
                }
            }

            // Stops after success, an interrupt of the calling thread, or when the caller's stop
            // flag is set.
            if (bOk || Thread.currentThread().isInterrupted() || (bStop != null && bStop.get())) {
                return bOk;
            }
        }

        // Reached when no folder is left under the root.
        setStatus(ctx, "Could not free disk space: No more data to delete.", false, null);
        return bOk;
    }

    /**
     * Capture loop for one camera row, created and restarted by the record thread.
     */
    class CameraThread extends Thread {
        /**
         * Last motion and repeated-motion states seen, used for edge detection in
         * internalQueueFrame.
         */
        boolean _bLastMotionDetected;
        boolean _bLastMotionDetectedRepeatedly;
        Context _ctx;
        int _iCamIndex;
        CameraRow _row;
        CameraInterface _camInstance;
        String _camFileName;
        MotionDetection _md;
        /**
         * Five-slot ring of recent frame paths, created only when the camera has a detector and
         * option 2097152L. The index points at the slot to be overwritten next.
         */
        String[] _arrPrevImageFilepaths;
        int _iIndexPrevImageFilepaths;
        /**
         * volatile because the record thread reads _bExited and sets _bExit while this thread
         * runs.
         */
        volatile boolean _bLastUpdateWasSuccessful;
        volatile boolean _bExit;
        volatile boolean _bExited;

        CameraThread(int iCamIndex, Context ctx, CameraRow row, CameraInterface camInstance, MotionDetection md) {
            _iCamIndex = iCamIndex;
            _ctx = ctx;
            _row = row;
            _camInstance = camInstance;
            _camFileName = createDirNameForCameraRow(_row);
            _md = md;
            if (_md != null && row.isOptionSet(2097152L)) {
                _arrPrevImageFilepaths = new String[5];
            }
        }

        /**
         * Puts a path into the ring and settles the path it pushes out: the old frame is kept
         * (committed) if motion was active, otherwise discarded. With five slots, the frames from
         * up to five intervals before motion starts are still pending and get kept. The index
         * wraps 4 to 0. It returns false if committing failed or threw.
         */
        boolean addImageToPrevImageFilepaths(String strFilepath) {
            final RecordStatus recordStatus = RecordStatus.getSingleton(_ctx);
            boolean output = true;
            final String strFilePathOld = _arrPrevImageFilepaths[_iIndexPrevImageFilepaths];
            if (strFilePathOld != null) {
                try {
                    if (!_bLastMotionDetected) {
                        BackgroundRecordBuffers.discardFileOrBuffer(strFilePathOld);
                    }
                    else {
                        output = BackgroundRecordBuffers.commitFileOrBuffer(strFilePathOld, recordStatus);
                    }
                }
                catch (Exception e) {
                    output = false;
                }
            }
            _arrPrevImageFilepaths[_iIndexPrevImageFilepaths] = strFilepath;
            _iIndexPrevImageFilepaths = (_iIndexPrevImageFilepaths+1) % _arrPrevImageFilepaths.length;
            return output;
        }

        /**
         * Pushes five nulls through the ring, so every pending path is committed or discarded
         * based on the current motion state, and the ring ends empty.
         */
        void flushPrevImageFilepaths() {
            boolean bOk = true;
            for (int i = 0; i < _arrPrevImageFilepaths.length; ++i) {
                if (!addImageToPrevImageFilepaths(null)) {
                    bOk = false;
                }
            }

            if (!bOk) {
                setStatus(_ctx, "Failed to flush image to record path", true, null);
                quickenDiskSpaceCheck();
            }
        }

        /**
         * Sets the exit flag first, then interrupts, so a sleeping or blocked loop wakes and sees
         * it.
         */
        public void stopThread() {
            _bExit = true;
            if (isAlive()) {
                interrupt();
            }
        }

        /**
         * Feeds one frame to the detector and acts on changes in its result after processing.
         */
        void internalQueueFrame(Bitmap image, boolean bNewConn, String strMotionEventMarker) {
            final RecordStatus recordStatus = RecordStatus.getSingleton(_ctx);

            _md.queueFrame(image, bNewConn);

            if (_md.needProcessing()) {
                _md.doProcessing();

                if (_bLastMotionDetected != _md.wasMotionDetected()) {
                    if (_md.wasMotionDetected()) {
                        // Sets this camera's bit in the shared mask while motion is reported.
                        _lBitsCameraMotion |= (long) (1 << _iCamIndex);
                    } else {
                        if (_arrPrevImageFilepaths != null) {
                            // Flushes before _bLastMotionDetected becomes false below, so the
                            // buffered frames are still committed as part of the motion event.
                            flushPrevImageFilepaths();
                        }

                        _lBitsCameraMotion &= (long) ~(1 << _iCamIndex);
                    }

                    if (_listenerMotionDetection != null) {
                        synchronized (BackgroundRecord.getSingleton()) {
                            if (_listenerMotionDetection != null) {
                                _listenerMotionDetection.notifyMotionDetectionStatusChanged(_row._id, _md.wasMotionDetected());
                            }
                        }
                    }

                    _bLastMotionDetected = _md.wasMotionDetected();
                }

                if (_bLastMotionDetectedRepeatedly != _md.wasMotionDetectedRepeatedly()) {
                    // Only the rising edge of repeated motion triggers the log entry, sound
                    // callback, event marker, notification and optional email.
                    if (!_bLastMotionDetectedRepeatedly && _md.wasMotionDetectedRepeatedly()) {
                        recordStatus.getLogger().logInfo("RecordMode", "motion detected: " + _row.name, null);

                        if (_listenerMotionDetection != null && _row.isOptionSet(4194304L)) {
                            synchronized (BackgroundRecord.getSingleton()) {
                                if (_listenerMotionDetection != null) {
                                    _listenerMotionDetection.notifyMotionDetectionPlaySound(_row._id);
                                }
                            }
                        }

                        // The marker is appended only when a frame was loaded and a marker path
                        // was derived from its save path.
                        if (image != null && strMotionEventMarker != null) {
                            MotionEventMarkers.appendMotionEventMarker(_recordSettings.getRecordPath(), strMotionEventMarker);
                        }

                        // The notification opens the recent-motion list on the app's own web
                        // server. Viewer credentials go into the link only when no app password is
                        // set.
                        String strUrlRecent = IpCamWebServerSingleton.getSingleton().getWebServerUrl() + "/v1/cgi/getset.cgi?action=get&key=record_playback.list_recent_motion&outputType=html";

                        if (StringUtils.isEmpty(_settings.getAppPassword())) {
                            strUrlRecent += String.format("&user=%1$s&pass=%2$s", IpCamWebServerSingleton.getLoginInfo()._strViewerNameEncoded, IpCamWebServerSingleton.getLoginInfo()._strViewerPwdEncoded);
                        }

                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(strUrlRecent));
                        // FLAG_IMMUTABLE stops the receiver from changing the browser intent.
                        final PendingIntent pendingIntent = PendingIntent.getActivity(_ctx, 0, browserIntent, PendingIntent.FLAG_IMMUTABLE);

                        final String strMsg = _row.name;

                        Notification.Builder builder = NotificationUtils.createNotificationBuilder(_ctx, NOTIFICATION_CHANNEL_ID_MD);

                        builder.setSmallIcon(R.drawable.motion_notification).setAutoCancel(true).setContentIntent(pendingIntent).setContentTitle("Motion Detected").setContentText(strMsg);
                        NotificationUtils.addBigPicture(builder, "Motion Detected", strMsg, image);
                        NotificationUtils.extendWearable(builder, true, image);

                        final Notification motionNotification = builder.build();

                        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(_ctx);
                        // A fixed id, so each new motion notification replaces the previous one.
                        notificationManager.notify(102, motionNotification);

                        // An email needs notifications on, an address, and option 8388608L on this
                        // row; otherwise only a log line is written.
                        if (_recordSettings.getRecordMotionNotifEnable() && _recordSettings.getRecordMotionEmailAddress() != null && _row.isOptionSet(8388608L)) {
                            recordStatus.getLogger().logInfo("RecordMode", "preparing motion email: " + _row.name, null);

                            final String strEmailTo = _recordSettings.getRecordMotionEmailAddress();
                            final String strCameraName = _row.name;
                            final String strDatetime = StringUtils.sortableDateTimeToString(new Date());
                            _executorMotionNotif.submit(new Runnable() {
                                @Override
                                public void run() {
                                    recordStatus.getLogger().logInfo("RecordMode", "starting motion email: " + _row.name, null);
                                    String strWarn = null;

                                    try {
                                        WebCamUtils.setLingerResetConnection(false);
                                        WebCamUtils.setIgnoreThreadCancelled(true);

                                        // The credit count is refreshed when unknown (negative),
                                        // or when it is zero and the last successful query is over
                                        // an hour old. The reply's CountAvailable value is stored
                                        // when it parses as zero or more.
                                        if (RecordSettings.getRecordMotionEmailCountAvailable() < 0 || (RecordSettings.getRecordMotionEmailCountAvailable() == 0 && System.currentTimeMillis()-g_lastEmailNotifNoCountCheck > 1000*60*60)) {
                                            final String strTo = EncodingUtils.encodeVar(strEmailTo);
                                            final String strUrl = RecreationManager.GET_MOTION_EMAIL + "?email=" + strTo;

                                            final String strXml = WebCamUtils.loadWebCamTextManual(strUrl, RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(), 15 * 1000);
                                            if (strXml != null) {
                                                g_lastEmailNotifNoCountCheck = System.currentTimeMillis();
                                                final String strNotifAvailable = StringUtils.getValueBetween(strXml, "<CountAvailable>", "</CountAvailable>");
                                                final long lNotifAvailable = StringUtils.toint(strNotifAvailable, -1);
                                                if (lNotifAvailable >= 0) {
                                                    RecordSettings.setRecordMotionEmailCountAvailable(lNotifAvailable);
                                                }

                                            }
                                            else {
                                                setStatus(_ctx, "get notif status failed: code=" + WebCamUtils.getLastUrlResponse().getStatusCode(), false, null);
                                            }
                                        }

                                        // Without credits the email is skipped with a warning.
                                        if (RecordSettings.getRecordMotionEmailCountAvailable() <= 0) {
                                            strWarn = "no more email notification credits, see record settings.";
                                        }
                                        else {
                                            final String strUrl = EncodingUtils.decodeVar(RecreationManager.POST_MOTION_EMAIL);

                                            final ArrayList<WebCamUtils.MultipartParam> params = new ArrayList<>();

                                            final String strTo = EncodingUtils.encodeVar(strEmailTo);
                                            params.add(WebCamUtils.MultipartParam.newStringParam("to", strTo));
                                            params.add(WebCamUtils.MultipartParam.newStringParam("cameraName", strCameraName));
                                            params.add(WebCamUtils.MultipartParam.newStringParam("dateTime", strDatetime));

                                            // Starts with JPEG quality 80. Above 51,200 bytes it
                                            // retries at quality 50, then keeps halving the image
                                            // at quality 80 until the file fits. For example,
                                            // 1600x1200 goes to 800x600, then 400x300.
                                            final ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();
                                            boolean bOk = image.compress(Bitmap.CompressFormat.JPEG, 80, baBuf);
                                            Bitmap imageToSend = image;

                                            int iSize = baBuf.size();

                                            if (bOk && iSize > 50 * 1024) {
                                                baBuf.reset();
                                                bOk = imageToSend.compress(Bitmap.CompressFormat.JPEG, 50, baBuf);

                                                if (bOk) {
                                                    iSize = baBuf.size();
                                                }
                                            }

                                            while (bOk && iSize > 50 * 1024) {
                                                baBuf.reset();
                                                final int iWidth = imageToSend.getWidth();
                                                final int iHeight = imageToSend.getHeight();

                                                imageToSend = Bitmap.createScaledBitmap(imageToSend, iWidth / 2, iHeight / 2, false);
                                                bOk = imageToSend.compress(Bitmap.CompressFormat.JPEG, 80, baBuf);

                                                if (bOk) {
                                                    iSize = baBuf.size();
                                                }
                                            }

                                            // If compression fails the email is still sent,
                                            // without the image part.
                                            if (!bOk) {
                                                strWarn = "send email notification failed to attach image";
                                            }
                                            else {
                                                final byte[] bufData = baBuf.toByteArray();

                                                // The attachment name is the camera name and time
                                                // with non-word characters turned into "_", plus
                                                // ".jpg".
                                                String strFilename = strCameraName + " " + strDatetime;
                                                strFilename = strFilename.replaceAll("[^\\w]", "_");
                                                strFilename = strFilename + ".jpg";
                                                params.add(WebCamUtils.MultipartParam.newBinaryParam("image", bufData, bufData.length, strFilename, "image/jpeg", "binary"));
                                            }

                                            // One retry when the first post returns null.
                                            String strHtml = WebCamUtils.postWebCamTextManualMultipartFormData(strUrl, RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(), params, null, 30 * 1000, null);
                                            if (strHtml == null) {
                                                strHtml = WebCamUtils.postWebCamTextManualMultipartFormData(strUrl, RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(), params, null, 30 * 1000, null);
                                            }

                                            // Any reply without "<Status>OK" becomes a warning
                                            // that includes the HTTP status code and the reply
                                            // text.
                                            if (!StringUtils.contains(strHtml, "<Status>OK")) {
                                                strWarn = "send email notification failed: code=" + WebCamUtils.getLastUrlResponse().getStatusCode() + ", " + strHtml;
                                            }

                                            // The reply's remaining credit count is stored when it
                                            // parses as zero or more.
                                            final String strNotifAvailable = StringUtils.getValueBetween(strHtml, "<CountAvailable>", "<");
                                            final long lNotifAvailable = StringUtils.toint(strNotifAvailable, -1);
                                            if (lNotifAvailable >= 0) {
                                                RecordSettings.setRecordMotionEmailCountAvailable(lNotifAvailable);
                                                recordStatus.getLogger().logInfo("RecordMode", "sent motion email: " + _row.name + ", " + lNotifAvailable, null);
                                            }

                                        }
                                    }
                                    catch (Exception e) {
                                        strWarn = "send email notification error: " + e.getMessage();
                                    }
                                    finally {
                                        if (strWarn != null) {
                                            setStatus(_ctx, strWarn, false, null);
                                        }

                                        WebCamUtils.setLingerResetConnection(true);
                                        WebCamUtils.setIgnoreThreadCancelled(false);
                                    }
                                }
                            });
                        } else {
                            recordStatus.getLogger().logInfo("RecordMode", "skipped motion email (not enabled): " + _row.name, null);
                        }
                    }

                    _bLastMotionDetectedRepeatedly = _md.wasMotionDetectedRepeatedly();
                }
            }
        }

        /**
         * Loop per frame: load, scale, cache, save or buffer, feed the detector, then sleep until
         * the next interval. Any break exits to the cleanup at the end.
         */
        @Override
        public void run() {
            final RecordStatus recordStatus = RecordStatus.getSingleton(_ctx);
            // Capability 2048 chooses the web-cam rate over the IP-cam rate.
            boolean bIsWebCam = _camInstance.hasCapability(2048);
            // Bit h of this mask allows recording during hour h; it is checked below.
            final int iHourBits = PerCameraBitOptions.getHourBits(_row.bitOptions);
            final Thread currThread = currentThread();
            final Ptr<Boolean> pTriedWrite = new Ptr<>(false);

            try {
                final long lThreadStartMillis = System.currentTimeMillis();
                int iLoadFails = 0;

                while (!_bExit && !currThread.isInterrupted() && !_bFatalErrorOccurred) {
                    final long millisStart = System.currentTimeMillis();
                    Bitmap image = null;

                    final boolean bForeground;
                    // A rate below 1 second selects foreground loading: no sleep and no disconnect
                    // after a good frame.
                    if ((bIsWebCam ? _iRateWebCamSeconds : _iRateIpCamSeconds) < 1) {
                        bForeground = true;
                    }
                    else {
                        bForeground = false;
                    }

                    try {
                        // A frame is attempted after a success, or when a network is reported
                        // available.
                        if (_bLastUpdateWasSuccessful || NetworkUtils.hasNetwork(_ctx, false)) {
                            int iWidth = 800;
                            int iHeight = 600;
                            if (WebCamUtils.SYSTEM_HEAP_MB < 32) {
                                iWidth = 640;
                                iHeight = 480;
                            }

                            // Frames are loaded only while RecreationManager._rec is true. A frame
                            // that arrives after it turned false is dropped.
                            if (RecreationManager._rec) {
                                image = _camInstance.getBitmap(iWidth, iHeight, bForeground);
                                if (image != null && (!RecreationManager._rec)) {
                                    image = null;
                                }

                                _bLastUpdateWasSuccessful = (image != null);
                            }

                            if (image != null) {
                                _camInstance.getScaleState().setLastSize(image, iWidth, iHeight, bForeground);
                                // Integer division: a 1920-wide frame for an 800 target gives 2,
                                // which scales it down, while 1500 gives 1 and keeps it. A null
                                // result ends this thread, and the supervisor recreates it.
                                if (image.getWidth()/iWidth >= 2) {
                                    final int iScaleDown = _camInstance.getScaleState().getScaleDown(bForeground);
                                    final Bitmap imageNew = CameraUtils.capImageSize(image, image.getWidth() / iScaleDown, image.getHeight() / iScaleDown);
                                    if (imageNew == null) {
                                        setStatus(_ctx, "capImageSize failed " + _row.name, false, null);
                                        break;
                                    }

                                    image = imageNew;
                                }

                                {
                                    // A null result from the per-camera image options also ends
                                    // the thread.
                                    final Bitmap imageNew = CameraUtils.performImageOptions(_camInstance, image);
                                    if (imageNew == null) {
                                        setStatus(_ctx, "performImageOptions failed " + _row.name, false, null);
                                        break;
                                    }

                                    image = imageNew;
                                }

                            }
                        }
                    }
                    catch (OutOfMemoryError e) {
                        LastBitmapCache.clearCache();
                        System.gc();

                        setStatus(_ctx, "out of memory in record camera thread: " + _row.name, true, e);
                        break;
                    }
                    catch (Exception e) {
                        setStatus(_ctx, "Failed to load camera: " + _row.name, true, e);

                        CameraUtils.disconnect(_camInstance, true, true);
                        CameraUtils.logout(_camInstance);
                    }

                    LastBitmapCache.setBitmap(_camInstance.getUrlRoot(), image);
                    // Background mode drops the connection after every frame, and any mode drops
                    // it after a failed load.
                    if (!bForeground || image == null) {
                        // We can disconnect after the bitmap is loaded
                        CameraUtils.disconnect(_camInstance, true, true);
                    }

                    boolean bDontRecord = false;
                    {
                        // Hour 14, for example, tests bit 16384; if the bit is clear the frame is
                        // counted but not saved.
                        final Calendar currentDate = Calendar.getInstance();
                        final int hour = currentDate.get(Calendar.HOUR_OF_DAY);
                        final int hourDowBit = (1 << hour);
                        if ((iHourBits & hourDowBit) == 0) {
                            bDontRecord = true;
                        }
                    }

                    if (image != null) {
                        ++_frameCount;
                    }

                    String strMotionEventMarker = null;
                    String strFileBuffered = null;
                    if (image != null && !bDontRecord) {
                        try {
                            final Date dateNow = new Date();
                            final long lMillis = dateNow.getTime() % 1000;
                            // Path layout: record root, day, minute, camera folder, then
                            // timestamp, four-digit milliseconds and camera folder name, with
                            // ".jpg".
                            final String strDir = _recordSettings.getRecordPath() + "/" + formatImageDir1DateFormat(dateNow) + "/" + formatLocked(imageDir2DateFormat, dateNow) + "/" + _camFileName;
                            final String strDatetime = formatLocked(imageNameDateFormat, dateNow);

                            String strFile = strDir + "/" + strDatetime + "_" + formatLocked(millisFormat, lMillis) + "_" + _camFileName + ".jpg";

                            strMotionEventMarker = MotionEventMarkers.getMotionEventMarkerFromFramePath(_recordSettings.getRecordPath(), strFile);

                            if (_arrPrevImageFilepaths != null) {
                                // With the ring enabled the file gets a temporary name; committing
                                // or discarding the path later decides whether it is kept.
                                strFile = strFile.replace(strDatetime, ".tttemppp" + strDatetime);
                            }

                            strFileBuffered = BackgroundRecordBuffers.saveToFileOrBuffer(strFile, image, _arrPrevImageFilepaths != null, _bLastMotionDetected, _recordSettings, pTriedWrite, recordStatus);

                            // A null path means failure. If a disk write was attempted, a disk
                            // check is forced; either way the thread ends so it is recreated.
                            if (strFileBuffered == null) {
                                if (pTriedWrite.get()) {
                                    setStatus(_ctx, "Failed to write image to record path: " + strFile, true, null);
                                    quickenDiskSpaceCheck();
                                    break;
                                }

                                setStatus(_ctx, "Failed to buffer image: " + strFile, true, null);
                                break;
                            }
                            else if (!_bFatalErrorOccurred && recordStatus.isCurrStatusInError() && pTriedWrite.get()) {
                                setStatus(_ctx, "Write to record path was successful.", false, null);
                            }
                        }
                        catch (OutOfMemoryError e) {
                            LastBitmapCache.clearCache();
                            System.gc();

                            setStatus(_ctx, "out of memory in record camera thread: " + _row.name, false, null);
                            break;
                        }
                        catch (Exception e) {
                            setStatus(_ctx, "Failed to save/buffer image to record path.", true, e);
                            quickenDiskSpaceCheck();
                        }

                        // Frames go to the detector only on this path, after a save attempt; each
                        // pending path then enters the ring.
                        if (_md != null) {
                            boolean bNewConn = (image == null);

                            try {
                                internalQueueFrame(image, bNewConn, strMotionEventMarker);

                                if (_arrPrevImageFilepaths != null) {
                                    if (!addImageToPrevImageFilepaths(strFileBuffered)) {
                                        setStatus(_ctx, "Failed to commit image to record path", true, null);
                                        quickenDiskSpaceCheck();
                                    }
                                }
                            }
                            catch (Exception e) {
                                setStatus(_ctx, "Failed motion detection: " + _row.name, true, e);
                                Log.i(TAG, "failed motion detection " + _row.name, e);
                            }
                        }
                    }
                    else {
                        if (_md != null) {
                            // Without a saved frame the detector gets a null frame marked as a new
                            // connection.
                            internalQueueFrame(null, true, null);
                        }
                    }

                    if (image == null) {
                        // Counts consecutive failed loads, capped at 100. The thread exits after
                        // 100 in a row once it has run for over two hours (7,200,000 ms), and the
                        // supervisor then recreates it.
                        iLoadFails = Math.min(iLoadFails+1, 100);
                    }
                    else {
                        iLoadFails = 0;
                    }

                    if (iLoadFails >= 100 && System.currentTimeMillis()-lThreadStartMillis > 1000*60*60*2) {
                        break;
                    }

                    if (image == null) {
                        // Failed loads retry after 2 seconds instead of the configured interval.
                        ThreadUtils.sleep(1000*2);
                        continue;
                    }

                    long lSleep = bForeground ? 0 : (bIsWebCam ? _iRateWebCamSeconds : _iRateIpCamSeconds);

                    if (lSleep > 0 && !_bExit && !currThread.isInterrupted() && !_bFatalErrorOccurred) {
                        // Sleeps to the frame's start time plus the interval, less 50 ms. For
                        // example, a 5-second rate with 1200 ms already spent sleeps 3750 ms.
                        lSleep = (lSleep * 1000) + millisStart - 50;
                        lSleep -= System.currentTimeMillis();
                        if (lSleep > 0) {
                            try {
                                Thread.sleep(lSleep);
                            }
                            catch (Exception e) {
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                setStatus(_ctx, "Failed to record for camera: " + _row.name, true, e);
                Log.i(TAG, "record camera thread exception", e);
            }

            // Releases the connection and camera instance, then settles any buffered frames and
            // writes pending motion markers.
            CameraUtils.disconnect(_camInstance, true, true);
            CameraUtils.logout(_camInstance);
            CameraUtils.discard(_camInstance);

            if (_arrPrevImageFilepaths != null) {
                flushPrevImageFilepaths();
            }

            MotionEventMarkers.saveToDiskIfNeeded(_recordSettings.getRecordPath());

            // Set last, so the supervisor recreates this slot only after the cleanup above is
            // done.
            _bExited = true;
        }
    }

}
