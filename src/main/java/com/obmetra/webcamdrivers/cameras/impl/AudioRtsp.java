/*
 * Plays RTSP audio through Android's MediaPlayer, which fetches and renders the stream itself, so
 * run only creates, prepares and starts a player and then idles until interrupted. The constructor
 * may put the username and password into the URL. Each pass ends by stopping and releasing the
 * player, and passes repeat with no delay while playback or record stays on.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;

import java.net.URL;

public class AudioRtsp extends AudioStub implements MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener {
	final static String TAG = AudioRtsp.class.getPackage().getName();

	MediaPlayer _player;
	String _strUrl;
	String _strUsername;
	String _strPassword;
	public AudioRtsp(String strUrl, String strUsername,String strPassword) {
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;

		if (!StringUtils.isEmpty(_strUsername)&&!StringUtils.isEmpty(_strPassword)) {
			if (_strUsername!=null&&_strPassword!=null&&Build.VERSION.RELEASE!=null) {
	            // The major version is the text before the first dot, e.g. "4.4.2" gives 4 and
	            // "11" gives 11.
	            int iStart = Build.VERSION.RELEASE.indexOf(".");
	            if (iStart < 0) { // release without a minor part, e.g. "11"
	                iStart = Build.VERSION.RELEASE.length();
	            }
	            int iMajor = StringUtils.toint(Build.VERSION.RELEASE.substring(0,iStart));
	            if (iMajor>=3) { // embed credentials only on Android 3 and later
	                //rtsp://[username]:[password]@[ip]:[port]/video1
	                _strUrl = _strUrl.replace("rtsp://", "rtsp://" + _strUsername+":"+ _strPassword+"@");
	            }
			}
		}
	}
	
	@Override
	public void run() {
		Thread currThread = Thread.currentThread();
		boolean bInitialPlayFailed = true;
		do { // reconnect while playback or record stays on
			try {
			    _player = new MediaPlayer();
			    _player.setDataSource(_strUrl);
			    // A throw here on the first pass leaves bInitialPlayFailed true, ending run with
			    // the failed notifications.
			    _player.prepare();
			    _player.start();
			    bInitialPlayFailed = false;

			    while (!currThread.isInterrupted()) {
			        // An interrupt during this sleep arrives as InterruptedException, which clears
			        // the interrupt status, so whether another pass follows then depends on the
			        // playback and record flags.
			        Thread.sleep(5000);
			    }
			} catch (Exception e) {
			    Log.e(TAG,"exception",e);
			} finally {
			    stopPlayer();
			}
		} 
		while (!bInitialPlayFailed && (_bIsPlaybackOn||_bIsRecordOn) && !currThread.isInterrupted());

        if (bInitialPlayFailed) {
        	notifyPlaybackFailed();
        	notifyRecordFailed();
        } else {
        	notifyPlaybackStopped();
        	notifyRecordStopped();
        }
	} // run	

	void stopPlayer() {
	    if (_player!=null) {	
	        try {
	            _player.stop();
	        }
	        catch (Exception e) {
	        }
	        // Separate try so release still runs when stop throws; nulling the field makes later
	        // calls no-ops.
	        try {
	            _player.release();
	        }
	        catch (Exception e) {
	        }
	        _player = null;
	    }
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
	    return true;
	}

    public static String replaceDefaultPort(String strUrl, int iDefaultPort) {
    	String output = strUrl;
    	try {
			URL url = new URL(strUrl);
			boolean bSsl = url.getProtocol().startsWith("https");
			
	    	String strIp = url.getHost();
	        int iPort = url.getPort();
	        if (iPort<0) {
	        	if (iDefaultPort>0)
	        		iPort = iDefaultPort;
	        	else if (bSsl) {
	        		iPort = 443;
	        	}
	        	else
	        		iPort = 80;
	        }
	        
	        String query = "";
	        if (url.getQuery()!=null)
	            query = "?"+url.getQuery();
	        String strPath = url.getPath()+query;
	    	// User info and fragment are not carried over; if parsing fails, e.g. on a protocol
	    	// URL does not support, the input comes back unchanged.
	    	output = url.getProtocol()+"://" + strIp +":"+ iPort+strPath;
	    	
    	} catch (Exception e) {
    		Log.e(TAG,"failed to alter port",e);
    	}
    	return output;
    }	
}
