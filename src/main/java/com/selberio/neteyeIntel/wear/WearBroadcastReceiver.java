/*
 * Answers requests arriving as broadcasts and writes every reply into the broadcast's result
 * extras, with "Result" set to 1 on success or -1 on failure. It serves five actions: list the
 * cameras, log out, fetch a snapshot, set a relay, or go to a preset. The action names are built
 * from the package name on the first receive. Every camera operation is handed to the shared
 * WearCameraHandler, which keeps one connected camera between requests. Each branch calls
 * abortBroadcast after filling its reply, so receivers later in an ordered broadcast do not get
 * the intent.
 */
package com.selberio.neteyeIntel.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.selberio.neteyeIntel.background.BackgroundService;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

public class WearBroadcastReceiver extends BroadcastReceiver {
    static final String TAG = WearBroadcastReceiver.class.getSimpleName();

    /**
     * These stay null until the first onReceive fills them in, so code that reads them before any
     * broadcast arrives sees null.
     */
    public static String ACTION_GET_CAMERA_LIST;
    public static String ACTION_LOGOUT;
    public static String ACTION_GET_BITMAP;
    public static String ACTION_SET_RELAY;
    public static String ACTION_GOTO_PRESET;


    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Runs the background service's one-time initialization with the application context
        // before any action is handled; the fresh Ptr passed in is not read afterwards.
        BackgroundService.runOneTimeInit(ctx.getApplicationContext(), new Ptr<>());


        // The five names are derived from the package name and set together, so a null list action
        // means none have been set yet. For example, a package "a.b" yields
        // "a.b.ipc_wear_proxy.LOGOUT".
        if(ACTION_GET_CAMERA_LIST == null) {
            ACTION_GET_CAMERA_LIST = ctx.getPackageName()+".ipc_wear_proxy.GET_CAMERA_LIST";
            ACTION_LOGOUT = ctx.getPackageName()+".ipc_wear_proxy.LOGOUT";
            ACTION_GET_BITMAP = ctx.getPackageName()+".ipc_wear_proxy.GET_BITMAP";
            ACTION_SET_RELAY = ctx.getPackageName()+".ipc_wear_proxy.SET_RELAY";
            ACTION_GOTO_PRESET = ctx.getPackageName()+".ipc_wear_proxy.GOTO_PRESET";
        }

        if(ACTION_GET_CAMERA_LIST.equals(intent.getAction())) {
            // Passing true creates an empty result bundle if the sender supplied none, so the puts
            // below never hit null.
            Bundle results = getResultExtras(true);
            // Every branch starts at -1 and sets 1 only after the whole operation completes, so
            // any exception leaves -1 in the reply.
            int iResult = -1;

            WebCamCamerasDb dbHelper = null;
            try {
                dbHelper = new WebCamCamerasDb(ctx);
                dbHelper.open();

                // Each camera: {id,encoded name,relay capability,preset capability},
                StringBuilder buf = new StringBuilder();
                // Rows whose camera type has no provider are skipped entirely, so the list can
                // hold fewer entries than the database.
                List<CameraRow> camRows = dbHelper.fetchAllRows(true);
                Iterator<CameraRow> iter = camRows.iterator();
                while(iter.hasNext()) {
                    CameraRow row = iter.next();
                    CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(row.type);
                    if (provider != null) {
                        buf.append("{");
                        buf.append(row._id).append(",");
                        buf.append(EncodingUtils.encodeVar2(row.name)).append(",");
                        // The capability flags are written as 1 or 0, not as true or false.
                        buf.append(provider.hasCapability(512) ? 1 : 0).append(",");
                        buf.append(provider.hasCapability(4) ? 1 : 0);
                        // Each entry ends with ", ", the last one included, e.g. "{3,<name>,1,0},
                        // ". An empty table gives an empty string and still counts as success.
                        buf.append("}, ");
                    }
                }

                results.putString("cameraList", buf.toString());

                iResult = 1;
            } catch(Exception e) {
                Log.e(TAG, ACTION_GET_CAMERA_LIST, e);
            } finally {
                // The database is closed whether or not the query threw, before the result is
                // written.
                if (dbHelper != null)
                    dbHelper.close();
            }

            results.putInt("Result", iResult);

            // Stops the ordered broadcast so the filled result extras return to the sender without
            // other receivers handling the intent.
            abortBroadcast();
        } else if(ACTION_LOGOUT.equals(intent.getAction())) {
            Bundle results = getResultExtras(true);
            int iResult = -1;

            try {
                WearCameraHandler.getSingleton(ctx).logout();
                iResult = 1;
            } catch(Exception e) {
                Log.e(TAG, ACTION_LOGOUT, e);
            }

            results.putInt("Result", iResult);
            abortBroadcast();
        } else if(ACTION_GET_BITMAP.equals(intent.getAction())) {
            Bundle results = getResultExtras(true);
            int iResult = -1;

            try {
                // A missing cameraId defaults to -1, which the check below rejects; the id is
                // echoed back so the caller can match the reply.
                int iCameraId = intent.getIntExtra("cameraId", -1);
                results.putInt("cameraId", iCameraId);

                // Fixed low resolution (320x240)
                final int iWidth = 320;
                final int iHeight = 240;

                // The reply counts as success only when the id is non-negative, a bitmap comes
                // back, and JPEG compression at quality 80 succeeds.
                if(iCameraId >= 0) {
                    Bitmap bitmap = WearCameraHandler.getSingleton(ctx).getBitmap(iCameraId, iWidth, iHeight);
                    if(bitmap != null) {
                        ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();
                        boolean bOk = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baBuf);
                        if(bOk) {
                            byte[] bufData = baBuf.toByteArray();
                            results.putByteArray("bitmap", bufData);

                            iResult = 1;
                        }
                    }
                }
            } catch(Exception e) {
                Log.e(TAG, ACTION_GET_BITMAP, e);
            }

            results.putInt("Result", iResult);
            abortBroadcast();
        } else if(ACTION_SET_RELAY.equals(intent.getAction())) {
            Bundle results = getResultExtras(true);
            int iResult = -1;

            try {
                int iCameraId = intent.getIntExtra("cameraId", -1);
                results.putInt("cameraId", iCameraId);
                boolean bRelayValue = intent.getBooleanExtra("relayValue", false);

                // A negative id leaves Result at -1 and puts no relayResult. Otherwise Result is 1
                // even when the relay call itself returned false.
                if(iCameraId >= 0) {
                    boolean bRes = WearCameraHandler.getSingleton(ctx).doRelay(iCameraId, bRelayValue);
                    results.putBoolean("relayResult", bRes);

                    iResult = 1;
                }
            } catch(Exception e) {
                Log.e(TAG, ACTION_SET_RELAY, e);
            }

            results.putInt("Result", iResult);
            abortBroadcast();
        } else if(ACTION_GOTO_PRESET.equals(intent.getAction())) {
            Bundle results = getResultExtras(true);
            int iResult = -1;

            try {
                int iCameraId = intent.getIntExtra("cameraId", -1);
                results.putInt("cameraId", iCameraId);
                int iPreset = intent.getIntExtra("iPreset", -1);

                // A missing preset defaults to -1 and is rejected just like a missing camera id.
                if(iCameraId >= 0 && iPreset >= 0) {
                    boolean bRes = WearCameraHandler.getSingleton(ctx).gotoPreset(iCameraId, iPreset);
                    results.putBoolean("presetResult", bRes);

                    iResult = 1;
                }
            } catch(Exception e) {
                Log.e(TAG, ACTION_GOTO_PRESET, e);
            }

            results.putInt("Result", iResult);
            abortBroadcast();
        }

    }
}
