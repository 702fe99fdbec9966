package com.selberio.neteyeIntel.background;

import com.obmetra.webcamdrivers.cameras.ExtraButtons;

/**
 * The extra-button commands that can be sent to cameras from the background (a mass action of the web server).
 */
public class BackgroundCameraTaskExtra {
	static final ExtraButtons.EXTRA_LABEL[] BACKGROUND_VALID_EXTRAS = {
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON, ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
		ExtraButtons.EXTRA_LABEL.ALARM, ExtraButtons.EXTRA_LABEL.TRIGGER_OFF, ExtraButtons.EXTRA_LABEL.TRIGGER_ON,
		ExtraButtons.EXTRA_LABEL.TRIGGER2_OFF, ExtraButtons.EXTRA_LABEL.TRIGGER2_ON,
		ExtraButtons.EXTRA_LABEL.MOTION_OFF, ExtraButtons.EXTRA_LABEL.MOTION_ON,
	};

	// the extra whose name is strValue, when it can run in the background; else null
	public static ExtraButtons.EXTRA_LABEL getBackgroundValidExtra(String strValue) {
		for (ExtraButtons.EXTRA_LABEL extra : BACKGROUND_VALID_EXTRAS) {
			if (extra.name().equals(strValue)) {
				return extra;
			}
		}
		return null;
	}
}
