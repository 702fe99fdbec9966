/*
 * Callbacks that AudioStatus forwards events to; AudioStatus ignores any exception they throw.
 */
package com.selberio.neteyeIntel.background;

public interface AudioStatusListener {
    void onStatusChange(String strStatus, boolean bCurrStatusIsError);
    void notifyVideoFrame();
    void notifyConnectionNotAvailable();
    void notifyMotionDetectionStatusChanged(boolean bMotionDetected);
}
