/*
 * Holds per-host connection state for camera drivers: control and data sockets with their streams,
 * session values, a login flag, a mutex and per-channel frame buffers. Instances live in a static
 * map keyed by URL root and are fetched through getHostInfo, which binds each entry to a driver
 * class. The synchronized static clear methods call close on entries and remove them from the map,
 * for one key, for all keys, or for those older than a given age.
 */
package com.obmetra.webcamdrivers.cameras;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class HostInfo {
  public Socket _sControl;
  public InputStream _isControl;
  public OutputStream _osControl;
  public Socket _sData;
  public InputStream _isData;
  public OutputStream _osData;
  public String _strSessionKey;
  public String _strLastChannel;
  public Object _miscData;
  public byte[] _miscBytes;
  public long _miscTime;
  public String _miscString;
  public List<Header> _headers;
  public int _iMediaPort;
  public boolean _bLoggedIn;

  /**
   * Created lazily by getHostInfo; every static method that touches it is synchronized on the
   * HostInfo class.
   */
  static HashMap<String, HostInfo> g_mapHostInfos = null;

  /**
   * Returns the stored entry only if it was made for the same driver class; otherwise a fresh
   * entry is created and put under the URL root, replacing any entry made for a different driver
   * class.
   */
  public static synchronized HostInfo getHostInfo(String strUrlRoot, Class clzDriver) {
    if (g_mapHostInfos == null) {
      g_mapHostInfos = new HashMap<String, HostInfo>();
    }
    HostInfo output = g_mapHostInfos.get(strUrlRoot);

    if (output != null) {
      if (output._clzDriver != clzDriver) {
        output = null;
      }
    }

    if (output == null) {
      output = new HostInfo();
      output._clzDriver = clzDriver;
      g_mapHostInfos.put(strUrlRoot, output);
    }
    return output;
  }

  public void closeControl() {
    CloseUtils.close(_isControl);
    _isControl = null;
    CloseUtils.close(_osControl);
    _osControl = null;
    CloseUtils.close(_sControl);
    _sControl = null;
  }

  public void closeData() {
    CloseUtils.close(_isData);
    _isData = null;
    CloseUtils.close(_osData);
    _osData = null;
    CloseUtils.close(_sData);
    _sData = null;
  }

  /**
   * Closes the data connection before the control one, then resets each field to its default, so
   * the next getPerChannel call rebuilds the channel array.
   */
  public void close() {
    closeData();
    closeControl();
    _strSessionKey = null;
    _strLastChannel = null;
    _miscData = null;
    _miscBytes = null;
    _miscTime = 0;
    _miscString = null;
    _headers = null;
    _iMediaPort = 0;
    _bLoggedIn = false;
    _hostMutex = null;
    _channels = null;
  }

  public static synchronized void clear(String strUrlRoot) {
    if (g_mapHostInfos != null) {
      HostInfo hostInfo = g_mapHostInfos.get(strUrlRoot);
      if (hostInfo != null) {
        hostInfo.close();
      }
      g_mapHostInfos.remove(strUrlRoot);
    }
  }

  public static synchronized void clear() {
    if (g_mapHostInfos != null) {
      for (String strKey : g_mapHostInfos.keySet()) {
        HostInfo hostInfo = g_mapHostInfos.get(strKey);
        hostInfo.close();
      }
      g_mapHostInfos.clear();
    }
  }

  /**
   * Keys are gathered first and removed after the loop, because removing through the map while
   * iterating its keySet would throw ConcurrentModificationException. With lMaxAgeMillis of 60000,
   * an entry created 90000 ms ago is closed and removed.
   */
  public static synchronized void clearOld(long lMaxAgeMillis) {
    long lCurr = System.currentTimeMillis();
    if (g_mapHostInfos != null) {
      ArrayList<String> arrRemoveKeys = new ArrayList<String>();
      for (String strKey : g_mapHostInfos.keySet()) {
        HostInfo hostInfo = g_mapHostInfos.get(strKey);
        if (lCurr - hostInfo._createdMillis > lMaxAgeMillis) {
          hostInfo.close();
          arrRemoveKeys.add(strKey);
        }
      }
      for (String strKey : arrRemoveKeys) {
        g_mapHostInfos.remove(strKey);
      }
    }
  }

  /**
   * Set once when the instance is constructed; getHostInfo does not refresh it, so reusing an
   * entry does not extend its life under clearOld.
   */
  long _createdMillis = System.currentTimeMillis();
  PerChannel[] _channels;
  Class _clzDriver;

  public Semaphore _hostMutex;

  public class PerChannel {
    public byte[] _data;
    public int _dataLength;
    public ByteBuffer _dataDirect;
    Bitmap _bitmap;

    public void setBitmap(Bitmap value) {
      this._bitmap = value;
    }

    /**
     * Hands the bitmap over once: a second call returns null until setBitmap stores another.
     */
    public Bitmap getBitmap() {
      Bitmap ret = _bitmap;
      _bitmap = null;
      return ret;
    }
  }

  /**
   * The array is sized by the first call's iMaxChannels and not grown afterwards; if the first
   * call passes 4, channels 0 to 3 exist and a later request for channel 4 returns null.
   */
  public PerChannel getPerChannel(int iMaxChannels, int iChannel) {
    PerChannel output = null;
    if (_channels == null) {
      _channels = new PerChannel[iMaxChannels];
      for (int i = 0; i < iMaxChannels; ++i) {
        _channels[i] = new PerChannel();
      }
    }
    if (_channels.length > iChannel) {
      output = _channels[iChannel];
    }
    return output;
  }
}
