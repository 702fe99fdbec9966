/*
 * Keeps at most one open camera connection, shared by every caller, and reuses it while requests
 * keep naming the same camera id. Asking for a different id logs out the current camera. The new
 * camera's row is then looked up in the cache, or in the database if the cache has no row for it.
 * A new camera instance is built from that row. All public methods are synchronized on the single
 * instance, so selecting a camera and using it cannot interleave between threads.
 */
package com.selberio.neteyeIntel.wear;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbCache;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class WearCameraHandler {
    /**
     * Created by the first getSingleton call and never replaced, so the context passed on that
     * first call is the one used for all later database and camera work.
     */
    static WearCameraHandler g_singleton;
    static final String TAG = WearCameraHandler.class.getSimpleName();
    Context _ctx;

    /**
     * The connected camera and the row it was built from. logout always clears both together, and
     * selectCamera always sets both together.
     */
    CameraInterface _camInstance;
    CameraRow _cameraRow;
    long _lLastFrameFromCacheMillis;

    private WearCameraHandler(Context ctx) {
        _ctx = ctx;
    }

    /**
     * Returns true when a camera for the id is ready in _camInstance. On failure both fields stay
     * null, because any earlier camera has already been logged out.
     */
    synchronized boolean selectCamera(int iCameraId) {
        boolean bRet = false;

        if(_cameraRow != null && _cameraRow._id == iCameraId) {
            bRet = true;
        } else {
            if (_camInstance != null) {
                logout();
            }
            CameraRow camRow = WebCamCamerasDbCache.fetchRow(iCameraId);

            // Falls back to opening the database only when the cache has no row; a database error
            // is logged and handled like a missing row.
            if(camRow == null) {
                WebCamCamerasDb dbHelper = null;
                try {
                    dbHelper = new WebCamCamerasDb(_ctx);
                    dbHelper.open();

                    camRow = dbHelper.fetchRow(iCameraId);
                } catch(Exception e) {
                    Log.e(TAG, "selectCamera", e);
                } finally {
                    if (dbHelper != null)
                        dbHelper.close();
                }
            }

            CameraInterface camInstance = null;
            if (camRow != null) {
                try {
                    camInstance = CameraFactory.getSingleton().createCamera(_ctx, camRow.type, camRow.url, camRow.username, camRow.password, camRow.camInstance);
                    // If creation or either setter throws, camInstance may be non-null but
                    // unconfigured. The row is still accepted below as long as the instance
                    // exists.
                    camInstance.setBitOptions(camRow.bitOptions);
                    camInstance.setPortOverrides(camRow.getPortOverrideMap());
                } catch (Exception e) {
                    Log.e(TAG, "selectCamera", e);
                }
            }

            if (camRow != null && camInstance != null) {
                _cameraRow = camRow;
                _camInstance = camInstance;
                bRet = true;
            }
        }

        return bRet;
    }

    public synchronized void logout() {
        if(_camInstance != null) {
            CameraUtils.logout(_camInstance);
        }
        _cameraRow = null;
        _camInstance = null;
    }

    /**
     * On any failure, including an exception or running out of memory, the camera is disconnected
     * but stays selected. The next call for the same id therefore reuses the instance rather than
     * rebuilding it.
     */
    public synchronized Bitmap getBitmap(int iCameraId, int iWidth, int iHeight) {
        Bitmap bitmap = null;
        if(selectCamera(iCameraId)) {
            try {
                bitmap = _camInstance.getBitmap(iWidth, iHeight, true);
                if(bitmap != null) {
                    // The requested size is recorded from the raw frame, before
                    // performImageOptions may transform it.
                    _camInstance.getScaleState().setLastSize(bitmap, iWidth, iHeight, true);
                    bitmap = CameraUtils.performImageOptions(_camInstance, bitmap);
                }
            } catch(OutOfMemoryError e) {
                // Out of memory empties the shared last-bitmap cache and sets its out-of-memory
                // flag, and the method returns null.
                LastBitmapCache.clearCache();
                LastBitmapCache.setOutOfMemory();
            } catch (Exception e) {
            } finally {
                if (bitmap == null) {
                    CameraUtils.disconnect(_camInstance, false, true);
                }
            }

        }
        return bitmap;
    }

    public synchronized boolean doRelay(int iCameraId, boolean bValue) {
        boolean bResult = false;
        if(selectCamera(iCameraId)) {
            try {
                // Always drives relay index 0; exceptions are swallowed and reported as false.
                bResult = _camInstance.setRelay(0, bValue);
            } catch(Exception e) {
            }
        }
        return bResult;
    }

    public synchronized boolean gotoPreset(int iCameraId, int iPreset) {
        boolean bResult = false;
        if(selectCamera(iCameraId)) {
            try {
                bResult = _camInstance.gotoPreset(iPreset);
            } catch(Exception e) {
            }
        }
        return bResult;
    }

    /**
     * The lock is only taken while the instance does not exist yet, and the null check is repeated
     * inside it so two callers that race cannot both create an instance.
     */
    public static WearCameraHandler getSingleton(Context ctx) {
        if (g_singleton == null) {
            synchronized(WearCameraHandler.class) {
                if (g_singleton == null)
                    g_singleton = new WearCameraHandler(ctx);
            }
        }

        return g_singleton;
    }
}
