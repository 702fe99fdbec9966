/*
 * Holds one process-wide record of background audio state (status text and error flag, last
 * exception, URL root, video connection and motion flags), reached through getSingleton. The
 * status and motion setters store the value, then pass it to a single registered listener.
 * Video-frame and connection-unavailable events are passed on without being stored. Any exception
 * the listener throws is swallowed, so callers never see it. reset restores the defaults but keeps
 * the registered listener.
 */
package com.selberio.neteyeIntel.background;

public class AudioStatus {
    public static String DEFAULT_STATUS_OFF = "Background Audio - OFF";
    
    /**
     * Starts as the OFF text, and reset returns it to that same text.
     */
    String _strCurrStatus = DEFAULT_STATUS_OFF;
    boolean _bCurrStatusIsError;
    Throwable _lastException;
    AudioStatusListener _listenerStatus;
    String _strUrlRoot;
    boolean _bVideoConnected;
    boolean _bMotionDetected;

    private AudioStatus() {
    }

    public void reset() {
        _strCurrStatus = DEFAULT_STATUS_OFF;
        _bCurrStatusIsError = false;
        _lastException = null;
        _strUrlRoot = null;
        _bVideoConnected = false;
        _bMotionDetected = false;
    }

    /**
     * The fields are assigned before notifying, so a listener that calls getStatus or
     * isCurrStatusInError from its callback sees the new values.
     */
    public void setStatus(String strStatus, boolean bCurrStatusIsError) {
        _strCurrStatus = strStatus;
        _bCurrStatusIsError = bCurrStatusIsError;
        
        notifyStatusChange(strStatus, bCurrStatusIsError);
    }

    public String getStatus() {
        return _strCurrStatus;
    }

    public boolean isCurrStatusInError() {
        return _bCurrStatusIsError;
    }
    
    /**
     * Only one listener is held, so adding a listener replaces any earlier one.
     */
    public void addBackgroundAudioStatusListener(AudioStatusListener listener) {
        _listenerStatus = listener;
    }
    
    /**
     * Clears the listener no matter which listener is passed in.
     */
    public void removeBackgroundAudioStatusListener(AudioStatusListener listener) {
        _listenerStatus = null;
    }
    
    /**
     * Exceptions from the listener are caught and discarded so the caller's status update still
     * completes.
     */
    private void notifyStatusChange(String strStatus, boolean bCurrStatusIsError) {
        if( _listenerStatus!=null ) {
            try {
                _listenerStatus.onStatusChange(strStatus, bCurrStatusIsError);
            } catch (Exception e) {
            }
        }
    }
    
    public void setLastException(Throwable e) {
        _lastException = e;
    }

    public Throwable getLastException() {
        return _lastException;
    }
    
    public void setUrlRoot(String strUrlRoot) {
        _strUrlRoot = strUrlRoot;
    }
    
    public String getUrlRoot() {
        return _strUrlRoot;
    }
    
    public void setVideoConnection(boolean bConnected) {
        _bVideoConnected = bConnected;
    }
    
    public boolean getVideoConnection() {
        return _bVideoConnected;
    }
    
    public void notifyVideoFrame() {
        if( _listenerStatus!=null ) {
            try {
                _listenerStatus.notifyVideoFrame();
            } catch (Exception e) {
            }
        }
    }
    
    public void notifyConnectionNotAvailable() {
        if( _listenerStatus!=null ) {
            try {
                _listenerStatus.notifyConnectionNotAvailable();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * The flag is stored before notifying, so getMotionDetectionStatus already returns the new
     * value inside the callback.
     */
    public void setMotionDetectionStatus(boolean bMotionDetected) {
        _bMotionDetected = bMotionDetected;
        notifyMotionDetectionStatusChanged(bMotionDetected);
    }
    
    public boolean getMotionDetectionStatus() {
        return _bMotionDetected;
    }
    
    private void notifyMotionDetectionStatusChanged(boolean bMotionDetected) {
        if( _listenerStatus!=null ) {
            try {
                _listenerStatus.notifyMotionDetectionStatusChanged(bMotionDetected);
            } catch (Exception e) {
            }
        }
    }
    
    static AudioStatus g_singleton;
    
    /**
     * Checks, then rechecks under the class lock, so two threads racing on the first call create
     * only one instance.
     */
    public static AudioStatus getSingleton() {
        if (g_singleton == null) {
            synchronized(AudioStatus.class) {
                if (g_singleton == null) {
                    g_singleton = new AudioStatus();
                }
            }
        }
        return g_singleton;
    }
}
