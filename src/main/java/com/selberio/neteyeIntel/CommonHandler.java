/*
 * Defines message ids for handlers that react to app-wide actions, plus static helpers that post
 * those messages. Each helper packs its payload into the Message's arg1, arg2 or obj and posts it
 * without waiting, except sendGoBack, which can wait. Implementers expose their Handler through
 * getHandler. removeMessages drops pending messages of every id declared here. sendGoBack can wait
 * until BackgroundService reports a different activity class.
 */
package com.selberio.neteyeIntel;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.obmetra.common.Tuple;
import com.selberio.neteyeIntel.background.BackgroundService;

public interface CommonHandler
{

	static final int COMMON_HANDLER_ID_CAMERAS_CHANGED = 0x99990003;
	static final int COMMON_HANDLER_ID_GO_BACK = 0x99990001;
	static final int COMMON_HANDLER_ID_START_STOP_RECORD_MODE = 0x99990000;
	static final int COMMON_HANDLER_ID_GOTO_SCREEN = 0x99990004;
	static final int COMMON_HANDLER_ID_MASS_ACTION = 0x99990005;
	static final int COMMON_HANDLER_ID_GALLERY_SELECT_CAMERA = 0x99990006;
	static final int COMMON_HANDLER_ID_RECALL_GROUP = 0x99990002;
	static final int COMMON_HANDLER_ID_CONTROL_RELAY_ONOFF = 0x99990007;
	static final int COMMON_HANDLER_ID_CONTROL_RECALL_PRESET = 0x99990008;


	
	public static class CommonHandlerUtils {
		
		/**
		 * Clears queued messages for all nine ids, so a handler being shut down receives none of
		 * them later.
		 */
		public static void removeMessages(Handler handler) {
			handler.removeMessages(CommonHandler.COMMON_HANDLER_ID_START_STOP_RECORD_MODE);
			handler.removeMessages(CommonHandler.COMMON_HANDLER_ID_GO_BACK);
			handler.removeMessages(CommonHandler.COMMON_HANDLER_ID_RECALL_GROUP);
			handler.removeMessages(CommonHandler.COMMON_HANDLER_ID_CAMERAS_CHANGED);
			handler.removeMessages(CommonHandler.COMMON_HANDLER_ID_GOTO_SCREEN);
			handler.removeMessages(CommonHandler.COMMON_HANDLER_ID_MASS_ACTION);
			handler.removeMessages(CommonHandler.COMMON_HANDLER_ID_GALLERY_SELECT_CAMERA);
			handler.removeMessages(CommonHandler.COMMON_HANDLER_ID_CONTROL_RELAY_ONOFF);
			handler.removeMessages(CommonHandler.COMMON_HANDLER_ID_CONTROL_RECALL_PRESET);
		}

		public static boolean sendStartStopRecordMode(final Handler handler, boolean bStart) {
			// arg1 carries the flag: 1 means start, 0 means stop.
			Message msg = handler.obtainMessage(CommonHandler.COMMON_HANDLER_ID_START_STOP_RECORD_MODE, bStart ? 1:0, 0);
			handler.sendMessage(msg);

			return true;
		}
		
		

		/**
		 * Returns true only when bWaitUntilFinishes is set and the current activity class changes
		 * within 3 seconds. When there is no current activity, nothing is sent and the result is
		 * false.
		 */
		public static boolean sendGoBack(final Handler handler, boolean bWaitUntilFinishes) {
			boolean output = false;
			Class<? extends Activity> lastActivity = BackgroundService.getAppActivityClass();
			if (lastActivity != null) {
				Message msg = handler.obtainMessage(CommonHandler.COMMON_HANDLER_ID_GO_BACK, 0, 0);
				handler.sendMessage(msg);
												
				if (bWaitUntilFinishes) {
					long lStart = System.currentTimeMillis();
					// The wait needs the handler to run on another thread. On the same thread, the
					// GO_BACK message cannot be handled until this returns, so the loop ends at
					// the 3-second timeout.
					while (true) {
						Thread.yield();
						if (lastActivity != BackgroundService.getAppActivityClass()) {
							output = true;
							break;	// Yes, happened
						}
						
						if (System.currentTimeMillis() - lStart > 3 * 1000) {	// Check for timeout									
							break;	
						}
					}
				}			
			}
			
			return output;
		}
		
		public static boolean sendRecallGroup(Handler handler, String strGroupName) {
			Message msg = handler.obtainMessage(CommonHandler.COMMON_HANDLER_ID_RECALL_GROUP, strGroupName);
			handler.sendMessage(msg);
			return true;
		}

		public static boolean sendCamerasChanged(Handler handler) {
			Message msg = handler.obtainMessage(CommonHandler.COMMON_HANDLER_ID_CAMERAS_CHANGED);
			handler.sendMessage(msg);
			return true;
		}
		
		public static boolean sendGotoScreen(Handler handler, BackgroundService.ACTIVE_MODE activeMode, String strExtra) {
			// The mode and the extra string travel together as the message obj, inside a Tuple.
			Tuple<BackgroundService.ACTIVE_MODE, String> obj = new Tuple<BackgroundService.ACTIVE_MODE, String>(activeMode, strExtra);
			Message msg = handler.obtainMessage(CommonHandler.COMMON_HANDLER_ID_GOTO_SCREEN, obj);
			handler.sendMessage(msg);
			return true;
		}


		public static enum MASS_ACTION_TYPE {
			EXTRA_LABEL,
			RELAY,
			PRESET_RECALL
		}
		/**
		 * arg1 holds the enum ordinal, so reordering MASS_ACTION_TYPE constants changes what
		 * receivers decode; for example, RELAY is sent as 1.
		 */
		public static boolean sendMassAction(Handler handler, MASS_ACTION_TYPE typeMassAction, Object objValue1, int iValue2) {
			Message msg = handler.obtainMessage(CommonHandler.COMMON_HANDLER_ID_MASS_ACTION, objValue1);
			msg.arg1 = typeMassAction.ordinal();
			msg.arg2 = iValue2;
			handler.sendMessage(msg);
			return true;
		}
		
		public static boolean sendGallerySelectCamera(Handler handler, String s, int iCamId) {
			// A non-negative camera id is sent as an Integer obj; otherwise the string s is sent.
			// For example, id 0 sends Integer 0 and id -1 sends s, so receivers must check the obj
			// type.
			Message msg = handler.obtainMessage(CommonHandler.COMMON_HANDLER_ID_GALLERY_SELECT_CAMERA, iCamId >= 0 ? iCamId:s);
			handler.sendMessage(msg);
			return true;
		}
		
		
		public static boolean sendRelayOnOff(Handler handler, String s, int iCamId, boolean bOnOff) {			
			Message msg = handler.obtainMessage(CommonHandler.COMMON_HANDLER_ID_CONTROL_RELAY_ONOFF, iCamId >= 0 ? iCamId:s);
			// arg1 is 1 for on and 0 for off, with the same Integer-or-string obj rule as above.
			msg.arg1 = bOnOff ? 1:0;
			handler.sendMessage(msg);
			return true;
		}
		
		public static boolean sendRecallPreset(Handler handler, String s, int iCamId, int iPreset) {
			Message msg = handler.obtainMessage(CommonHandler.COMMON_HANDLER_ID_CONTROL_RECALL_PRESET, iCamId >= 0 ? iCamId:s);
			// arg1 carries the preset number unchanged.
			msg.arg1 = iPreset;
			handler.sendMessage(msg);
			return true;
		}


	}

	/**
	 * Supplies the Handler that callers pass to the helpers above.
	 */
	Handler getHandler();
	
}
