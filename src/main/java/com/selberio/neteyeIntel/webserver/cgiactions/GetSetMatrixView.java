/*
 * Serves the matrix_view section: a GET renders HTML from templates, either as a grid of every
 * stored camera or as one camera's detail view, and a SET forwards a mass action to the app's
 * activity handler. serve checks the upgrade flag first and then requires VIEWER level for GET and
 * ADMIN level for SET, answering 401 with an auth-request header otherwise. Both views open a
 * WebCamCamerasDb, read rows, fill a MiniTemplator built from a cached template and close the
 * database in finally. The mass-action reply is a result flag, set to 1 only when the handler
 * accepted the message.
 */
package com.selberio.neteyeIntel.webserver.cgiactions;

import android.content.Context;
import android.os.Handler;

import com.obmetra.WebCamViewerCommon.MiniTemplator.MiniTemplator;
import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.selberio.neteyeIntel.CommonHandler;
import com.selberio.neteyeIntel.R;
import com.selberio.neteyeIntel.UpgradeUtils;
import com.selberio.neteyeIntel.background.BackgroundCameraTaskExtra;
import com.selberio.neteyeIntel.background.BackgroundService;
import com.selberio.neteyeIntel.webserver.CgiAction;
import com.selberio.neteyeIntel.webserver.CgiAuthUtils;
import com.selberio.neteyeIntel.webserver.IpCamWebServerSingleton;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;

public class GetSetMatrixView extends CgiAction.GetSetHandlerStub
{
	public static String KEY_SECTION = "matrix_view";
	public static String KEY_MASS_ACTION = KEY_SECTION + ".mass_action";
	public static String KEY_MATRIX_VIEW = KEY_SECTION + ".matrix_view";
	public static String KEY_DETAIL_VIEW = KEY_SECTION + ".detail_view";

	public boolean isAuthRequired()
	{
		return true;
	}

	public boolean supports(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo)
	{
		boolean output = false;
		// Only keys starting with "matrix_view." are claimed; a null key makes serve return null.
		if (strKey != null && strKey.startsWith(KEY_SECTION+".")) {
			output = true;
		}
		return output;
	}

	public NanoHTTPD.Response serve(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo)
	{
		NanoHTTPD.Response res=null;
		if (supports(strKey,strAction,requestInfo)) {
			StringBuilder buf = new StringBuilder();
			CgiAuthUtils.USER_TYPE user = (CgiAuthUtils.USER_TYPE)requestInfo.authInfo;
			Context ctx = IpCamWebServerSingleton.getApplicationContext();
			// Unlike the last-frame handler, this upgrade check runs before any level check, so
			// every caller, whatever its level, sees the upgrade message.
			if (!UpgradeUtils.isUpgraded(ctx)) {
				res = new NanoHTTPD.Response(ctx.getString(R.string.determine_type_upgrade));
				return res;
			}

			if (CgiAction.ACTION_GET.equals(strAction)) {
				if (user.getLevel() < CgiAuthUtils.USER_TYPE.VIEWER.getLevel()) {
					buf.append("{ result : 0 }");
					res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, "text/html", buf.toString());
					CgiAuthUtils.addHeaderRequestAuth(res);
					return res;
				}
				if (strKey.equals(KEY_MATRIX_VIEW)) {
					WebCamCamerasDb dbHelper=new WebCamCamerasDb(ctx);
					try {
						dbHelper.open();

						// bPortrait is fixed to false, so the landscape table below is the one
						// taken.
						boolean bPortrait = false;
						
						List<CameraRow> cams = dbHelper.fetchAllRows(true);

						int iMatrixWidth = 1;
						int iMatrixHeight = 1;

						int count = cams.size();
						// Each table picks the smallest listed grid that holds count cameras; for
						// example, 7 cameras give 3x3, and 0 cameras still give a 2x1 grid with
						// one empty row.
						if (!bPortrait) {
							if (count <= 2) {
								iMatrixWidth = 2; iMatrixHeight = 1;
							} else if (count <= 4) {
								iMatrixWidth = 2; iMatrixHeight = 2;
							} else if (count <= 6) {
								iMatrixWidth = 3; iMatrixHeight = 2;
							} else if (count <= 9) {
								iMatrixWidth = 3; iMatrixHeight = 3;
							} else if (count <= 12) { // 4x3
								iMatrixWidth = 4; iMatrixHeight = 3;
							} else if (count <= 16) {
								iMatrixWidth = 4; iMatrixHeight = 4;
							} else if (count <= 20) {
								iMatrixWidth = 5; iMatrixHeight = 4;
							} else {
								// Above 20 cameras the grid grows as a square: for 25 cameras the
								// loop passes 3x3 and 4x4 (16 < 25) and stops at 5x5.
								iMatrixWidth = 2; iMatrixHeight = 2;
								while (iMatrixWidth*iMatrixHeight < count) {
									++iMatrixWidth; iMatrixHeight = iMatrixWidth;
								}
							}
						} else {
							if (count <= 2) {
								iMatrixWidth = 1; iMatrixHeight = 2;
							} else if (count <= 3) {
								iMatrixWidth = 1; iMatrixHeight = 3;
							} else if (count <= 6) {
								iMatrixWidth = 2; iMatrixHeight = 3;
							} else if (count <= 8) {
								iMatrixWidth = 2; iMatrixHeight = 4;
							} else if (count <= 10) {
								iMatrixWidth = 2; iMatrixHeight = 5;
							} else if (count <= 15) {
								iMatrixWidth = 3; iMatrixHeight = 5;
							} else if (count <= 18) {
								iMatrixWidth = 3; iMatrixHeight = 6;
							} else {
								// The portrait fallback keeps the height at twice the width: for
								// 20 cameras it passes 2x4 and 3x6 (18 < 20) and stops at 4x8.
								iMatrixWidth = 1; iMatrixHeight = 2;
								while (iMatrixWidth*iMatrixHeight < count) {
									++iMatrixWidth; iMatrixHeight = iMatrixWidth * 2;
								}
							}
						}

						MiniTemplator t = MiniTemplator.buildFromStringContent(StringUtils.toString(IpCamWebServerSingleton.getSingleton().getCachedStaticContent("/templates/matrix_view.xhtml",10*1024)));

						t.setVariable("webroot","");
						
						// One updateCell block is added per camera, numbered 0 to count-1, which
						// matches the strCellId values given to the image cells below.
						for (int i=0;i<count;++i) {
							t.setVariable("strCellId", i);
							t.addBlock("updateCell");
						}
						
						// Integer division can leave the percentages summing below 100; for
						// example, a 3-row grid gives rows of 33%.
						int iRowHeight = 100/iMatrixHeight;
						t.setVariable("rowHeight", iRowHeight+"%");
						int iColumnWidth = 100/iMatrixWidth;
						t.setVariable("columnWidth", iColumnWidth+"%");
						
						for (int iRow=0;iRow<iMatrixHeight;++iRow) {
							for (int iColumn=0;iColumn<iMatrixWidth;++iColumn) {
								// Cells are numbered row by row, so in a 3-wide grid row 1, column
								// 2 is cell 5; positions past count get no imgCell, but imgRow is
								// still added for their row.
								int iCellId = iRow * iMatrixWidth + iColumn;
								if (iCellId < count) {
									t.setVariable("strCellId", iCellId);
									CameraRow cameraRow = cams.get(iCellId);
									String strName = cameraRow.name;
									// Names longer than 30 characters are cut to 30 and given
									// "...", so a 40-character name shows as 33 characters.
									if (strName != null && strName.length() > 30) {
										strName = strName.substring(0, 30) + "...";
									}
									t.setVariable("nameCam", strName);
									int iCamId = cameraRow._id;
									t.setVariable("strCamId", iCamId);
									
									t.addBlock("imgCell");
								}
							}
							t.addBlock("imgRow");
						}

						String strHtml = t.generateOutput();
						buf.append(strHtml);
					} catch (Exception e) {
					} finally {
						try { dbHelper.close(); } catch (Exception e) {}
					}
				} else if (strKey.equals(KEY_DETAIL_VIEW)) {
					WebCamCamerasDb dbHelper=new WebCamCamerasDb(ctx);
					try {
						dbHelper.open();
						
						CameraRow cameraRow=null;
						// A missing or negative camId skips the lookup, which leads to the same
						// "camera not found" text as an unknown id.
						int iCamId = StringUtils.toint(requestInfo.parms.get("camId"),-1);
						if (iCamId >= 0) {
							cameraRow = dbHelper.fetchRow(iCamId);
						}
						if (cameraRow == null) {
							buf.append("camera not found");
						} else {
							MiniTemplator t = MiniTemplator.buildFromStringContent(StringUtils.toString(IpCamWebServerSingleton.getSingleton().getCachedStaticContent("/templates/detail_view.xhtml",10*1024)));

							t.setVariable("webroot","");
							
							String strName = cameraRow.name;
							if (strName != null && strName.length() > 30) {
								strName = strName.substring(0, 30) + "...";
							}
							t.setVariable("nameCam", strName);
							t.setVariable("strCamId", iCamId);

							t.addBlock("imgCell");

							String strHtml = t.generateOutput();
							buf.append(strHtml);
						}
					} catch (Exception e) {
						// Unlike the matrix view, this view reports failures in the body as plain
						// text.
						buf.append("Internal Error: " + e.toString());
					} finally {
						try { dbHelper.close(); } catch (Exception e) {}
					}
				}
			} else if (CgiAction.ACTION_SET.equals(strAction)) {
				// The level check sits inside each action branch, so GET and SET can demand
				// different levels: VIEWER above, ADMIN here.
				if (user.getLevel() < CgiAuthUtils.USER_TYPE.ADMIN.getLevel()) {
					buf.append("{ result : 0 }");
					res = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, "text/html", buf.toString());
					CgiAuthUtils.addHeaderRequestAuth(res);
					return res;
				}

				if (strKey.equals(KEY_MASS_ACTION)) {
					int iResult = 0;
					
					String strValue = requestInfo.parms.get("value");
					if (!StringUtils.isEmpty(strValue)) {
						try {
							Handler handler;
							// Values are tried in order: first a recognised extra label, then the
							// RELAY_ prefix, then the PRESET_ prefix; anything else leaves iResult
							// at 0.
							ExtraButtons.EXTRA_LABEL extra=BackgroundCameraTaskExtra.getBackgroundValidExtra(strValue);
							if (extra != null) {
								handler = BackgroundService.getAppActivityHandler();
								// iResult becomes 1 only if the activity handler exists and
								// sendMassAction returns true; with no handler, 0 is reported.
								if (handler != null && CommonHandler.CommonHandlerUtils.sendMassAction(handler, CommonHandler.CommonHandlerUtils.MASS_ACTION_TYPE.EXTRA_LABEL, extra, 0)) {
									iResult = 1;
								}
							} else if (strValue.startsWith("RELAY_")) {
								// Any value containing "_ON" maps to 1, so "RELAY_ON" gives 1 and
								// "RELAY_OFF" gives 0.
								int iRelay = strValue.contains("_ON") ? 1 : 0;
								handler = BackgroundService.getAppActivityHandler();
								if (handler != null && CommonHandler.CommonHandlerUtils.sendMassAction(handler, CommonHandler.CommonHandlerUtils.MASS_ACTION_TYPE.RELAY, null, iRelay)) {
									iResult = 1;
								}
							} else if (strValue.startsWith("PRESET_")) {
								// The text after "PRESET_" is parsed as the preset number, with 1
								// as the fallback passed to toint, so "PRESET_3" recalls preset 3.
								strValue = StringUtils.getValueBetween(strValue, "PRESET_", null);
								int iPreset = StringUtils.toint(strValue,1);
								handler = BackgroundService.getAppActivityHandler();
								if (handler != null && CommonHandler.CommonHandlerUtils.sendMassAction(handler, CommonHandler.CommonHandlerUtils.MASS_ACTION_TYPE.PRESET_RECALL, null, iPreset)) {
									iResult = 1;
								}
							}
						} catch (Exception e) {
						}
					}
					// The reply uses an unquoted key, as the 401 replies do, and reports 0 for
					// empty values, unrecognised values and caught exceptions.
					buf.append("{ result : " + iResult + " }");
				}
			}
			// Unknown keys or actions inside the section fall through to this point with an empty
			// body.
			res = new NanoHTTPD.Response(buf.toString());
		}
		return res;
	}
	
}
