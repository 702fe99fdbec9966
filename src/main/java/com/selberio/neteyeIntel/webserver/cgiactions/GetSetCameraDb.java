/*
 * Serves web requests under the camera_db key prefix that read or change the camera database. A
 * GET builds an object-literal text reply that starts with result 1 and adds the list or detail
 * sections the caller's user level allows. A SET handles one of the recall, import, add, delete,
 * enable/disable or rename keys and replies with a single result value. Each request opens its own
 * WebCamCamerasDb and closes it before the response is built. Every successful change except a
 * group recall goes through notifyCamerasChanged, which either messages the app's activity through
 * its handler or, with no activity, restarts background recording if it is running.
 */
package com.selberio.neteyeIntel.webserver.cgiactions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.DemoCams;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.selberio.neteyeIntel.CommonHandler;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.Settings;
import com.selberio.neteyeIntel.UpgradeUtils;
import com.selberio.neteyeIntel.background.BackgroundRecord;
import com.selberio.neteyeIntel.background.BackgroundService;
import com.selberio.neteyeIntel.webserver.CgiAction;
import com.selberio.neteyeIntel.webserver.CgiAuthUtils;
import com.selberio.neteyeIntel.webserver.IpCamWebServerSingleton;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

public class GetSetCameraDb extends CgiAction.GetSetHandlerStub
{
    /**
     * Prefix shared by every key below; supports accepts any key that begins with this plus a dot,
     * and a GET on camera_db.* asks for all three list sections at once.
     */
    public static String KEY_SECTION = "camera_db";

    /**
     * SET key whose value names a stored group to recall; it is the only key here that answers a
     * non-admin caller with an HTTP 401 auth challenge.
     */
    public static String KEY_RECALL_GROUP = KEY_SECTION + ".recall_group";

    /**
     * GET keys: list_groups and list_all_cameras need ADMIN and list_enabled_cameras only VIEWER;
     * camera_info, which is never part of the .* request, returns one camera named by the value
     * parameter.
     */
    public static String KEY_LIST_GROUPS = KEY_SECTION + ".list_groups";
    public static String KEY_LIST_ENABLED_CAMERAS =
        KEY_SECTION + ".list_enabled_cameras";
    public static String KEY_LIST_ALL_CAMERAS =
        KEY_SECTION + ".list_all_cameras";
    public static String KEY_CAMERA_INFO = KEY_SECTION + ".camera_info";
    /**
     * SET keys; each one needs ADMIN and replies with { result : n }, where n is 0 on refusal or
     * failure.
     */
    public static String KEY_IMPORT_CAMERA_XML =
        KEY_SECTION + ".import_camera_xml";
    public static String KEY_ADD_CAMERA = KEY_SECTION + ".add_camera";
    public static String KEY_DELETE_CAMERA = KEY_SECTION + ".delete_camera";
    public static String KEY_ENABLE_DISABLE_CAMERA = KEY_SECTION + ".enable_disable_camera";
    public static String KEY_RENAME_CAMERA = KEY_SECTION + ".rename_camera";


    public GetSetCameraDb()
    {
    }

    @Override
    public boolean isAuthRequired()
    { return true; }

    @Override
    public boolean supports(String strKey, String strAction,
        BaseWebServer.WebRequestInfo requestInfo)
    {
        // A null key is refused. Anything starting with camera_db. is claimed, including the
        // wildcard and keys no branch handles; those get a bare { result : 1 } on GET or an empty
        // body on SET.
        boolean output = false;

        do
        {
            if (strKey == null)
                break;

            if (strKey.startsWith(KEY_SECTION + "."))
                output = true;
        }
        while (false);

        return (output);
    }

    /**
     * Clears the saved last set name in the SharedPrefs preferences, then messages the app
     * activity through its handler. With no activity, a running background recorder is stopped and
     * started again, and an idle one is left alone.
     */
    void notifyCamerasChanged(Context ctx)
    {
        SharedPreferences settings = ctx.getSharedPreferences(
            "SharedPrefs", 0);
        Settings s = Settings.createFromSharedPreferences(settings);
        s.setLastSetName(null);
        s.saveToSharedPreferences(settings);

        Handler h = BackgroundService.getAppActivityHandler();
        if (h != null)
            CommonHandler.CommonHandlerUtils.sendCamerasChanged(h);
        else
        {
            BackgroundRecord bgRecord = BackgroundRecord.getSingleton();
            if (bgRecord.isRunning())
            {
                // Stopping before starting gives a fresh recording session; an idle recorder is
                // never started here.
                bgRecord.stopRecordMode();
                bgRecord.startRecordMode(ctx, false);
            }
        }
    }

    @Override
    public NanoHTTPD.Response serve(String strKey, String strAction,
        BaseWebServer.WebRequestInfo requestInfo)
    {
        // Stays null when the key is not claimed, so the caller gets no response from this
        // handler.
        NanoHTTPD.Response resp = null;

        do
        {
            if (!supports(strKey, strAction, requestInfo))
                break;

            StringBuilder buf = new StringBuilder();
            boolean bNeedAuth = false;
            // Each branch below gates on user.getLevel() compared with the ADMIN or VIEWER level.
            CgiAuthUtils.USER_TYPE user = (CgiAuthUtils.USER_TYPE)requestInfo.authInfo;
            Context ctx = IpCamWebServerSingleton.getApplicationContext();

            // Without the upgrade, every request, GET or SET, is answered with the
            // upgrade-required string and the database is never opened.
            if (!UpgradeUtils.isUpgraded(ctx))
            {
                resp = new NanoHTTPD.Response(ctx.getString(R.string.determine_type_upgrade));
                break;
            }

            // A new helper is created for each request; open sits inside the try, so the finally
            // closes the helper even when opening throws.
            WebCamCamerasDb dbHelper = new WebCamCamerasDb(ctx);

            try
            {
                dbHelper.open();

                if (CgiAction.ACTION_GET.equals(strAction))
                {
                    // Each section below starts with ",\r\n", so any mix of sections can follow
                    // this opening. Example: an admin GET of camera_db.list_groups with groups A
                    // and B gives { result : 1,\r\ncamera_db.list_groups : ["A","B"]\r\n}.
                    buf.append("{ result : 1");

                    // For camera_db.* each of the three lists still has its own level check; a
                    // level that is too low silently leaves that section out rather than failing
                    // the request.
                    boolean bAll = strKey.equals(KEY_SECTION + ".*");

                    if ((bAll || strKey.equals(KEY_LIST_GROUPS)) &&
                        (user.getLevel() >= CgiAuthUtils.USER_TYPE.ADMIN.getLevel()))
                    {
                        StringBuilder bufList = new StringBuilder();
                        List<String> setNames = WebCamCamerasDbUtils.
                            getSelectionNames(dbHelper);
                        String strName;

                        for (String s : setNames)
                        {
                            // Names are XML-escaped, then wrapped in double quotes; an empty group
                            // list yields [].
                            strName = EncodingUtils.xmlEscape(s, false);
                            strName = "\"" + strName + "\"";
                            StringUtils.appendWithSeparator(bufList, ",", strName);
                        }

                        buf.append(",\r\n");
                        buf.append(KEY_LIST_GROUPS).append(" : [").
                            append(bufList).append("]");
                   }

                    if ((bAll || strKey.equals(KEY_LIST_ENABLED_CAMERAS)) &&
                        (user.getLevel() >= CgiAuthUtils.USER_TYPE.VIEWER.getLevel()))
                    {
                        StringBuilder bufList = new StringBuilder();
                        // Same pattern as the group list, built over fetchAllRows(true); the
                        // admin-only list below passes false.
                        List<CameraRow> cams = dbHelper.fetchAllRows(true);
                        String strName;

                        for (CameraRow cam : cams)
                        {
                            strName = EncodingUtils.xmlEscape(cam.name, false);
                            strName = "\"" + strName + "\"";
                            StringUtils.appendWithSeparator(bufList, ",", strName);
                        }

                        buf.append(",\r\n");
                        buf.append(KEY_LIST_ENABLED_CAMERAS).append(" : [").
                            append(bufList).append("]");
                   }

                    if ((bAll || strKey.equals(KEY_LIST_ALL_CAMERAS)) &&
                        (user.getLevel() >= CgiAuthUtils.USER_TYPE.ADMIN.getLevel()))
                    {
                        StringBuilder bufList = new StringBuilder();
                        List<CameraRow> cams = dbHelper.fetchAllRows(false);
                        String strName;

                        for (CameraRow cam : cams)
                        {
                            strName = EncodingUtils.xmlEscape(cam.name, false);
                            strName = "\"" + strName + "\"";
                            StringUtils.appendWithSeparator(bufList, ",", strName);
                        }

                        buf.append(",\r\n");
                        buf.append(KEY_LIST_ALL_CAMERAS).append(" : [").
                            append(bufList).append("]");
                   }

                    // Answered only for an exact key match. A missing value or an unknown camera
                    // name adds nothing, leaving result 1 with no info section.
                    if (strKey.equals(KEY_CAMERA_INFO) &&
                        (user.getLevel() >= CgiAuthUtils.USER_TYPE.VIEWER.getLevel()))
                    {
                        String strValue = requestInfo.parms.get("value");
                        CameraRow cam = null;

                        if (strValue != null)
                            cam = dbHelper.fetchRowByCameraName(strValue);

                        do
                        {
                            if (cam == null)
                                break;

                            // viewers may only see enabled cameras
                            if (!Boolean.parseBoolean(cam.enabled) &&
                                (user.getLevel() == CgiAuthUtils.USER_TYPE.VIEWER.getLevel()))
                            {
                                // cam.enabled is stored as text, and Boolean.parseBoolean counts
                                // only "true", in any case, as enabled. A null or any other value
                                // therefore hides the camera from a VIEWER.
                                break;
                            }

                            String strCamInstance;
                            buf.append(",\r\n");
                            buf.append(KEY_CAMERA_INFO).append(" : {\r\n");
                            buf.append("id : ").append(cam._id).append(",\r\n");
                            buf.append("name : \"").
                                append(EncodingUtils.xmlEscape(cam.name,
                                false)).append("\",\r\n");
                            buf.append("type : \"").
                                append(EncodingUtils.xmlEscape(cam.type,
                                false)).append("\",\r\n");
                            // enabled is written unquoted, so the stored text appears as is, e.g.
                            // true or false.
                            buf.append("enabled : ").append(cam.enabled).
                                append(",\r\n");
                            buf.append("ordinal : ").append(cam.ordinal);

                            // Non-admins get only id, name, type, enabled and ordinal; url,
                            // camInstance, username and groups are added for ADMIN and above.
                            if (user.getLevel() < CgiAuthUtils.USER_TYPE.ADMIN.getLevel())
                                buf.append("\r\n");
                            else
                            {
                                buf.append(",\r\n");
                                buf.append("url : \"").
                                    append(EncodingUtils.xmlEscape(cam.url,
                                    false)).append("\",\r\n");
                                // A null camInstance or username becomes an empty quoted string
                                // through StringUtils.toString with "".
                                strCamInstance = EncodingUtils.xmlEscape(
                                    StringUtils.toString(cam.camInstance, ""),
                                    false);
                                buf.append("camInstance : \"").append(strCamInstance).
                                    append("\",\r\n");
                                buf.append("username : \"").
                                    append(EncodingUtils.xmlEscape(StringUtils.
                                    toString(cam.username, ""), false)).
                                    append("\",\r\n");

                                // A trailing ", " is cut, so "Home, Yard, " becomes "Home, Yard".
                                // The text goes into the brackets as stored, without escaping or
                                // quotes.
                                String setNames = (cam.setNames != null) ?
                                    cam.setNames : "";
                                if ((setNames.length() > 0) &&
                                    setNames.endsWith(", "))
                                {
                                    setNames = setNames.substring(0,
                                        setNames.length() - 2);
                                }

                                buf.append("groups : [").append(setNames).
                                    append("]\r\n");
                            }

                            buf.append("}");
                        }
                        while (false);
                    }

                    // Closes the object after whatever sections were added; an unrecognised GET
                    // key still gets { result : 1\r\n}.
                    buf.append("\r\n}");
                }
                else if (CgiAction.ACTION_SET.equals(strAction))
                {
                    // SET keys are matched exactly; an unrecognised key leaves buf empty and the
                    // reply body blank.
                    if (strKey.equals(KEY_RECALL_GROUP))
                    {
                        int iResult = 1;
                        String strValue = null;

                        // Only here does a level that is too low set bNeedAuth, which turns the
                        // reply into a 401 with an auth challenge after the database is closed.
                        if (user.getLevel() < CgiAuthUtils.USER_TYPE.ADMIN.getLevel())
                        {
                            bNeedAuth = true;
                            iResult = 0;
                        }

                        if (iResult > 0)
                        {
                            // Reset to 0, so only a value that exactly matches one of
                            // getSelectionNames gives 1.
                            iResult = 0;
                            strValue = requestInfo.parms.get("value");

                            if (strValue != null)
                            {
                                List<String> setNames =
                                    WebCamCamerasDbUtils.getSelectionNames(dbHelper);
                                if (setNames.contains(strValue))
                                    iResult = 1;
                            }
                        }

                        if (iResult > 0)
                        {
                            // With an app activity present, the recall is sent to it. Otherwise
                            // the group is loaded into the database here, saved as the last set
                            // name, and a running recorder is restarted.
                            Handler h = BackgroundService.getAppActivityHandler();
                            if (h != null)
                                CommonHandler.CommonHandlerUtils.sendRecallGroup(h, strValue);
                            else
                            {
                                SharedPreferences settings = ctx.getSharedPreferences(
                                    "SharedPrefs", 0);
                                Settings s = Settings.createFromSharedPreferences(settings);
                                // If loadSelectionName throws, the outer catch only logs it: the
                                // name is not saved and no result is appended, so the body is
                                // empty.
                                WebCamCamerasDbUtils.loadSelectionName(dbHelper,
                                    strValue);
                                s.setLastSetName(strValue);
                                s.saveToSharedPreferences(settings);

                                BackgroundRecord bgRecord = BackgroundRecord.getSingleton();
                                if (bgRecord.isRunning())
                                {
                                    bgRecord.stopRecordMode();
                                    bgRecord.startRecordMode(ctx, false);
                                }
                            }
                        }

                        buf.append("{ result : ").append(iResult).append(" }");
                    }
                    else if (strKey.equals(KEY_IMPORT_CAMERA_XML))
                    {
                        // Starts at 1, and each gate may drop it to 0; later steps run only while
                        // it is above 0.
                        int iResult = 1;
                        String strValue = null;

                        if (user.getLevel() < CgiAuthUtils.USER_TYPE.ADMIN.getLevel())
                            iResult = 0;

                        // When not upgraded, 6 or more stored cameras refuse the import.
                        if ((!UpgradeUtils.isUpgraded(ctx)) &&
                            (WebCamCamerasDbUtils.getTotalCameraCount(dbHelper) >= 6))
                        {
                            iResult = 0;
                        }

                        if (iResult > 0)
                        {
                            strValue = requestInfo.parms.get("value");

                            if (!StringUtils.isEmpty(strValue))
                            {
                                // neither a URL nor raw XML: treat as base64,
                                // restoring '+' that arrived as spaces
                                if (!strValue.startsWith("ipcamxml:") &&
                                    !strValue.startsWith("http") &&
                                    !strValue.startsWith("<cameras"))
                                {
                                    byte[] bytesXml = null;

                                    // Any decode failure is swallowed; bytesXml stays null,
                                    // strValue becomes null and the result ends as 0.
                                    try
                                    {
                                        bytesXml = EncodingUtils.base64Decode(
                                            strValue.replaceAll(" ", "+"));
                                    }
                                    catch (Exception e) { }

                                    // new String decodes with the platform default charset, as
                                    // getBytes does when the import stream is built.
                                    if (bytesXml != null)
                                        strValue = new String(bytesXml);
                                    else
                                        strValue = null;
                                }

                                if ((strValue != null) &&
                                    strValue.startsWith("ipcamxml://"))
                                {
                                    strValue = strValue.replace("ipcamxml://", "http://");
                                }

                                if ((strValue != null) &&
                                    strValue.startsWith("http"))
                                {
                                    // The URL is replaced by the text loaded from it; if that is
                                    // null or empty, the check below sets the result to 0.
                                    strValue = WebCamUtils.loadWebCamTextManual(strValue,
                                        null, null, 15000);
                                }
                            }

                            // Also catches an empty value parameter, which skips every conversion
                            // above.
                            if (StringUtils.isEmpty(strValue))
                                iResult = 0;
                        }

                        if (iResult > 0)
                        {
                            // Only overwrite equal to exactly "1" sets the flag; any other value,
                            // or none, gives false. The flag is handed to importXml in a Ptr
                            // holder.
                            Ptr<Boolean> pOverwrite = new Ptr<Boolean>("1".equals(
                                requestInfo.parms.get("overwrite")));
                            InputStream is = null;

                            try
                            {
                                is = new ByteArrayInputStream(strValue.getBytes());
                                // The result becomes importXml's return value instead of 1.
                                // deleteInvalidCameras then runs on the same open helper, and an
                                // exception from either call gives 0.
                                iResult = WebCamCamerasDbUtils.importXml(dbHelper,
                                    Integer.MAX_VALUE, pOverwrite, is, null);
                                DemoCams.deleteInvalidCameras(ctx, dbHelper);
                            }
                            catch (Exception e)
                            {
                                iResult = 0;
                            }
                            finally
                            {
                                // The stream is closed whether or not the import throws.
                                CloseUtils.close(is);
                            }
                        }

                        // Only a positive importXml result triggers the change notification.
                        if (iResult > 0)
                            notifyCamerasChanged(ctx);

                        buf.append("{ result : ").append(iResult).append(" }");
                    }
                    else if (strKey.equals(KEY_ADD_CAMERA))
                    {
                        int iResult = 1;
                        CameraRow row = null;

                        // The do/while(false) lets each gate break out with 0. The gates are admin
                        // level, the 6-camera cap when not upgraded, value equal to "params", and
                        // a row built from the request parameters that DemoCams accepts.
                        do
                        {
                            if (user.getLevel() < CgiAuthUtils.USER_TYPE.ADMIN.getLevel())
                            {
                                iResult = 0;
                                break;
                            }

                            if ((!UpgradeUtils.isUpgraded(ctx)) &&
                                (WebCamCamerasDbUtils.getTotalCameraCount(dbHelper) >= 6))
                            {
                                iResult = 0;
                                break;
                            }

                            String strValue = requestInfo.parms.get("value");
                            // Any value other than "params" leaves row null, which the check below
                            // turns into 0.
                            if (StringUtils.equals(strValue, "params"))
                            {
                                row = CameraRow.createFromIpcamSchemeParams(requestInfo.parms);
                                if ((row != null) &&
                                    (!DemoCams.isValidCameraRow(ctx, row)))
                                {
                                    iResult = 0;
                                }
                            }

                            if (row == null)
                                iResult = 0;
                        }
                        while (false);

                        if (iResult > 0)
                        {
                            boolean bOverwrite = "1".equals(requestInfo.parms.
                                get("overwrite"));
                            // The camera name is the lookup key. A new name is appended to the
                            // ordering: with a current max ordinal of 4 it gets 5. An existing
                            // name is replaced only when overwrite=1; otherwise the result is 0
                            // and nothing is written.
                            CameraRow rowExisting = dbHelper.
                                fetchRowByCameraName(row.name);

                            if (rowExisting == null)
                            {
                                row.ordinal = dbHelper.getMaxOrdinal() + 1;
                                dbHelper.createRow(row);
                            }
                            else if (!bOverwrite)
                                iResult = 0;
                            else
                            {
                                // The stored row is updated in place from the incoming one, so no
                                // second row with the same name is inserted.
                                rowExisting.copyFromAnotherRow(row);
                                dbHelper.updateRow(rowExisting);
                            }

                            if (iResult > 0)
                                notifyCamerasChanged(ctx);
                        }

                        buf.append("{ result : ").append(iResult).append(" }");
                    }
                    else if (strKey.equals(KEY_DELETE_CAMERA))
                    {
                        int iResult = 1;
                        CameraRow rowExisting = null;

                        if (user.getLevel() < CgiAuthUtils.USER_TYPE.ADMIN.getLevel())
                            iResult = 0;

                        // Same gate pattern as the keys above: the value must name an existing
                        // camera before it is deleted by its _id and the change announced.
                        if (iResult > 0)
                        {
                            iResult = 0;
                            String strValue = requestInfo.parms.get("value");
                            if (strValue != null)
                            {
                                rowExisting = dbHelper.fetchRowByCameraName(strValue);
                                if (rowExisting != null)
                                    iResult = 1;
                            }
                        }

                        if (iResult > 0)
                            dbHelper.deleteRow(rowExisting._id);

                        if (iResult > 0)
                            notifyCamerasChanged(ctx);

                        buf.append("{ result : ").append(iResult).append(" }");
                    }
                    else if (strKey.equals(KEY_ENABLE_DISABLE_CAMERA))
                    {
                        int iResult = 1;
                        CameraRow rowExisting = null;

                        if (user.getLevel() < CgiAuthUtils.USER_TYPE.ADMIN.getLevel())
                            iResult = 0;

                        if (iResult > 0)
                        {
                            iResult = 0;
                            String strValue = requestInfo.parms.get("value");
                            if (strValue != null)
                            {
                                rowExisting = dbHelper.fetchRowByCameraName(strValue);
                                if (rowExisting != null)
                                    iResult = 1;
                            }
                        }

                        if (iResult > 0)
                        {
                            // enable must be exactly "1" to enable; any other value, or none,
                            // stores "false". For example, enable=true disables the camera.
                            rowExisting.enabled = ("1".equals(
                                requestInfo.parms.get("enable"))) ?
                                Boolean.TRUE.toString() :
                                Boolean.FALSE.toString();
                            dbHelper.updateRow(rowExisting);
                        }

                        if (iResult > 0)
                            notifyCamerasChanged(ctx);

                        buf.append("{ result : ").append(iResult).append(" }");
                    }
                    else if (strKey.equals(KEY_RENAME_CAMERA))
                    {
                        int iResult = 1;
                        String strNewName = null;
                        CameraRow rowExisting = null;

                        if (user.getLevel() < CgiAuthUtils.USER_TYPE.ADMIN.getLevel())
                            iResult = 0;

                        if (iResult > 0)
                        {
                            // value is the current name and new_name must be non-empty; the row
                            // found by the old name gets the new name and is saved.
                            iResult = 0;
                            String strValue = requestInfo.parms.get("value");
                            strNewName = requestInfo.parms.get("new_name");
                            if ((strValue != null) && !StringUtils.isEmpty(strNewName))
                            {
                                rowExisting = dbHelper.fetchRowByCameraName(strValue);
                                if (rowExisting != null)
                                    iResult = 1;
                            }
                        }

                        if (iResult > 0)
                        {
                            rowExisting.name = strNewName;
                            dbHelper.updateRow(rowExisting);
                        }

                        if (iResult > 0)
                            notifyCamerasChanged(ctx);

                        buf.append("{ result : ").append(iResult).append(" }");
                    }
                }
            }
            catch (Exception e)
            {
                // An exception ends the work early and is only logged. Whatever buf holds by then,
                // possibly empty or partly built, is still sent below.
                Log.e(getClass().getSimpleName(), "exception", e);
            }
            finally
            {
                // Close errors are ignored so they cannot replace the response.
                try
                { dbHelper.close(); }
                catch (Exception ex) { }
            }

            // A 401 carries an auth request header. Otherwise the NanoHTTPD default status and
            // HTML type are used, even for result 0.
            if (bNeedAuth)
            {
                resp = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED,
                    "text/html", buf.toString());

                CgiAuthUtils.addHeaderRequestAuth(resp);
            }
            else
                resp = new NanoHTTPD.Response(buf.toString());
        }
        while (false);

        return (resp);
    }
}
