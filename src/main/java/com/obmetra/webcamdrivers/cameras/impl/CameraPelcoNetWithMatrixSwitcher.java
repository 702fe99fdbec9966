/*
 * Drives a Pelco camera that sits behind a matrix switcher over one persistent TCP socket. It
 * turns pan, tilt, zoom, focus, iris, preset, relay and extra-button actions into short byte
 * commands. Every action goes through sendBinary, which logs in on first use, wraps the command in
 * CMD_PREFIX with the session key and waits for a 24-byte reply. The socket and key stay in fields
 * until a failure or lostFocus closes them, and the next command then reconnects. The "more
 * options" buttons reuse shared sound labels renamed as monitors and cameras, and discard restores
 * them.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Pelco through NET
 */
public class CameraPelcoNetWithMatrixSwitcher extends CameraPelcoNetWithSpectra
{
  public final static String CAMERA_PELCO_MATRIX_SWITCHER = "PelcoNet w/ Matrix Switcher";
  final static int CAPABILITIES = 783;

  public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory,strModel,CAPABILITIES);
		}
	}
  /**
   * Fixed header copied to the front of every command. sendBinary overwrites index 11 with the
   * session key and indices 3 and 19 with lengths computed from the command size.
   */
  final static byte[] CMD_PREFIX = new byte[] { 3, 0, 0, 28, -1, -35, 12, 49, 0, 0, 0, -112, 0, 0, 0, 0, 0, 1, 0, 8, 0, 0, 0 };

  /**
   * Each command body starts with byte 10 and ends with 'a', and sendBinary places it right after
   * the 23-byte prefix.
   */
  final static byte[] PAN_STOP = new byte[] { 10, 's', 'a' };
  final static byte[] PAN_LEFT = new byte[] { 10, '4', '0', 'L', 'a' };
  final static byte[] PAN_RIGHT = new byte[] { 10, '4', '0', 'R', 'a' };
  final static byte[] TILT_UP = new byte[] { 10, '3', '2', 'U', 'a' };
  final static byte[] TILT_DOWN = new byte[] { 10, '3', '2', 'D', 'a' };
  final static byte[] ZOOM_IN = new byte[] { 10, 'T', 'a' };
  final static byte[] ZOOM_OUT = new byte[] { 10, 'W', 'a' };
  /**
   * The digits at indices 1 to 4 are replaced by gotoPreset. gotoHomePosition sends the array
   * unchanged.
   */
  final static byte[] PRESET_0 = {10,'0','0','0','0','\\','a' };
  /**
   * extraButtonKeyDown replaces the four digits with the number read from a renamed button.
   */
  final static byte[] SET_MONITOR = new byte[] { 10, '0', '0', '0', '1', 'M', 'a' };
  final static byte[] SET_CAMERA = new byte[] { 10, '0', '0', '0', '2', '#', 'a' };
  final static byte[] PATTERN_1 = new byte[] { 10, '0', '0', '0', '1', 'p', 'a' };
  final static byte[] PATTERN_1_STOP = new byte[] { 10, '0', '0', '0', '1', 'H', 'a' };
  final static byte[] FOCUS_IN = new byte[] { 10, 'N', 'a' };
  final static byte[] FOCUS_OUT = new byte[] { 10, 'F', 'a' };
  final static byte[] IRIS_PLUS = new byte[] { 10, 'O', 'a' };
  final static byte[] IRIS_MINUS = new byte[] { 10, 'C', 'a' };

  /**
   * setRelay swaps the letter at index 5 between 'A' and 'B'.
   */
  final static byte[] RELAY_ONOFF = new byte[] { 10,'0','0','0','1','A','a'};
  final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR, ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, ExtraButtons.EXTRA_LABEL.MORE_OPTIONS };
  final static ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP };
  /**
   * getMoreLabels assigns these descriptions, in order, to the sound labels. The last character of
   * each is parsed back into a number when its button is pressed.
   */
  final static String g_modeLabels[] = new String[] { "Monitor 1","Monitor 2","Camera 1","Camera 2","Camera 3","Camera 4","Camera 5" };	  
		  
  /**
   * Cached renamed buttons. The field is null until getMoreLabels first runs, and null again after
   * discard.
   */
  ExtraButtons.EXTRA_LABEL _moreLabels[];
  /**
   * Open control connection, or null when no session exists.
   */
  Socket m_socket;
  /**
   * Session key from byte 11 of the login reply. It is meaningful only while m_socket is non-null.
   */
  byte m_key;
  
  public CameraPelcoNetWithMatrixSwitcher(CameraProviderInterface CameraProvider, String strUrlRoot, String strUsername, String strPassword) {
    super(CameraProvider,strUrlRoot, strUsername, strPassword);
  }

  @Override
  public boolean gotoHomePosition(){
    boolean blnRet = sendBinary(m_strUrlRoot, getUsername(), getPassword(), PRESET_0);
    return(blnRet);
  }

  @Override
  public boolean gotoPreset(int iPreset) {
	// Works on a copy so the shared PRESET_0 stays unchanged. For preset 7 the format gives
	// "0007", which fills indices 1 to 4.
	byte buf[] = new byte[PRESET_0.length];
	System.arraycopy(PRESET_0, 0, buf, 0, PRESET_0.length);
    String strPreset = String.format("%04d", iPreset);
    byte bufPreset[] = strPreset.getBytes();  
    System.arraycopy(bufPreset, 0, buf, 1, bufPreset.length);
	boolean blnRet = sendBinary(m_strUrlRoot, getUsername(), getPassword(), buf);
    return(blnRet);
  }
  
  @Override
  public boolean panKeyDown(PanDirection dir) {
  	boolean blnRet = false;   
  	byte buf[] = null;
	  
    switch(dir) {
      case Left: 
        buf = PAN_LEFT;
        break;
      case Right:
        buf = PAN_RIGHT;
        break;
      case Up:
        buf = TILT_UP;
        break;
      case Down:
        buf = TILT_DOWN;
        break;
    }    

    // A direction not matched above leaves buf null, so nothing is sent and false is returned.
    if(buf != null)
      blnRet = sendBinary(m_strUrlRoot, getUsername(), getPassword(), buf);
  	
  	return(blnRet);
  }

  @Override
  public boolean panKeyUp(PanDirection dir){
    boolean blnRet = sendBinary(m_strUrlRoot, getUsername(), getPassword(), PAN_STOP);
	return(blnRet);
  }

  @Override
  public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
    boolean blnRet = false;
    byte buf[] = null;	  	  
	
    switch(dir) {
      case IN:
        buf = ZOOM_IN;
        break;
      case OUT:
        buf = ZOOM_OUT;
        break;
    }

    if(buf != null)
      blnRet = sendBinary(m_strUrlRoot, getUsername(), getPassword(), buf);
	  
	return(blnRet);
  }

  @Override
  public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
    // Zoom uses the same stop command as pan.
    boolean blnRet = sendBinary(m_strUrlRoot, getUsername(), getPassword(), PAN_STOP);
    return(blnRet);
  }	    

  @Override
  public boolean setRelay(int iRelay,boolean blnContact){
	byte buf[] = new byte[RELAY_ONOFF.length];
	System.arraycopy(RELAY_ONOFF, 0, buf, 0, RELAY_ONOFF.length);
	// The copy keeps RELAY_ONOFF intact. true sends 'A' and false sends 'B'.
	buf[5] = blnContact?(byte)'A':(byte)'B';
	boolean blnRet = sendBinary(m_strUrlRoot, getUsername(), getPassword(), buf);
	return(blnRet);
  }

  void closeControl(){
	// Setting the field to null makes the next sendBinary reconnect and repeat the full login.
	CloseUtils.close(m_socket);
    m_socket = null;
  }
  
  @Override
  public void lostFocus() {
    closeControl();
	super.lostFocus();
  }  
  
  @Override
  public void discard() {
    // EXTRA_LABEL values are shared enum constants, so the overrides from getMoreLabels would stay
    // visible elsewhere unless they are cleared here.
    if(_moreLabels != null){
		for(ExtraButtons.EXTRA_LABEL label : _moreLabels)
		  label.setDescriptionOverride(null);
		_moreLabels = null;
	}
	super.discard();
  }
  
  /**
   * Returns true only when the command is written and a full 24-byte reply arrives. Any short read
   * or exception closes the socket, so the next call starts a fresh session.
   */
  public boolean sendBinary(String strUrl, String strUsername, String strPassword, byte bufCmd[]) {
    byte[] buf = new byte[1024];
    boolean blnRet = false;

    if(m_socket == null) {
      try {
        m_socket = WebCamUtils.createSocketAndConnect(strUrl, -1, WebCamUtils.CONN_TIMEOUT, 15000);
        InputStream is = m_socket.getInputStream();
        OutputStream os = m_socket.getOutputStream();
        os.write(LOGIN);
        // The login reply must be 24 bytes and start with 3, 0, 0. Otherwise the session is
        // dropped before any key is used.
        if(ResourceUtils.readIntoBuffer(is, buf, 0, 24) < 24 || buf[0] != 0x03 || buf[1] != 0x00 || buf[2] != 0x00) {
          closeControl();
          return (false);
        }
        // The key is kept for the HEADER2 step and for every later command on this socket.
        m_key = buf[11];
		{
          os.write(HEADER);
          if(ResourceUtils.readIntoBuffer(is, buf, 0, 24) < 24) {
            closeControl();
            return (false);
          }
          // HEADER2 is copied into the scratch buffer so the key can be patched in without
          // changing the shared array.
          System.arraycopy(HEADER2,0,buf,0,HEADER2.length);
          buf[11] = m_key;
          os.write(buf,0,HEADER2.length);
          if(ResourceUtils.readIntoBuffer(is, buf, 0, 24) < 24) {
            closeControl();
            return (false);
          }
        }
      }catch(Exception ex) {
        // An exception leaves m_socket null, so the send block below is skipped and false is
        // returned.
        closeControl();
      }
    }
	
    // send the command with the session key from the login reply
    if(m_socket != null) {
      try {
        InputStream is = m_socket.getInputStream();
        OutputStream os = m_socket.getOutputStream();
        System.arraycopy(CMD_PREFIX, 0, buf, 0, CMD_PREFIX.length);
        buf[11] = m_key;
        // The command overwrites from index 23, the end of the prefix. For the five-byte PAN_LEFT,
        // buf[3] becomes 28, buf[19] becomes 8, and 28 bytes are written.
        System.arraycopy(bufCmd, 0, buf, 23, bufCmd.length);
        buf[3] = (byte)(bufCmd.length + 23);
		buf[19] = (byte)(bufCmd.length + 3);
        os.write(buf, 0, buf[3]);
        // Only the length of the reply is checked, not its content.
        if(ResourceUtils.readIntoBuffer(is, buf, 0, 24) == 24) {
          blnRet = true;
        }
      }catch(Exception ex) {
        return (blnRet);
      }finally {
        // This covers both the short-reply path and the exception path, since blnRet is still
        // false in each.
        if(!blnRet) {
          closeControl();
        }
      }
    }
    return (blnRet);
  }  
  
  @Override
  public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iWhichWay) {
    return(ExtraButtons.getExtraButtonLabel(g_extraLabels, iWhichWay));
  }

  @Override
  public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strWhichList){
  	ExtraButtons.EXTRA_LABEL[] rgLabels = null;
	
	// Any other list name returns null.
	if(ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strWhichList))
	  rgLabels = g_extraLabelsPatrol;
	else if(ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strWhichList))
	  rgLabels = getMoreLabels();
	
	return(rgLabels);
  }

  @Override
  public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL e) {
    boolean blnRet = false;
    byte[] buf = null;

    switch(e) {
      case FOCUS_DECR:
        buf = FOCUS_OUT;
        break;
      case FOCUS_INCR:
        buf = FOCUS_IN;
        break;
      case IRIS_DECR:
        buf = IRIS_MINUS;
        break;
      case IRIS_INCR:
        buf = IRIS_PLUS;
        break;
		
	  case PATROL:
        buf = PATTERN_1;
		break;
	  case STOP:
	    // The motion stop is sent before the pattern stop. Its result is ignored, so the return
	    // value reflects only PATTERN_1_STOP.
	    sendBinary(m_strUrlRoot, getUsername(), getPassword(), PAN_STOP);
        buf = PATTERN_1_STOP;
		break;
	  
      case SOUND1: case SOUND2: {
		// Reads the description set by getMoreLabels. For "Monitor 2" the last character gives 2,
		// which becomes "0002" in the template, and 1 is passed to toint as the fallback.
		String strLabel = e.getDescription(null, null);
		int iCamera = StringUtils.toint(strLabel.substring(strLabel.length() - 1, strLabel.length()), 1);
		buf = new byte[SET_MONITOR.length];
	    System.arraycopy(SET_MONITOR, 0, buf, 0, SET_MONITOR.length);
		String strCamera = String.format("%04d",iCamera);
		byte bufCamera[] = strCamera.getBytes();
	    System.arraycopy(bufCamera, 0, buf, 1, bufCamera.length);
	  }	break;
      case SOUND3: case SOUND4: case SOUND5: case SOUND6: case SOUND7: {
		// Same parsing as above, but into SET_CAMERA. For example, "Camera 3" yields "0003".
		String strLabel = e.getDescription(null, null);
		int iCamera = StringUtils.toint(strLabel.substring(strLabel.length() - 1, strLabel.length()), 1);
		buf = new byte[SET_CAMERA.length];
	    System.arraycopy(SET_CAMERA, 0, buf, 0, SET_CAMERA.length);
		String strCamera = String.format("%04d",iCamera);
		byte bufCamera[] = strCamera.getBytes();
	    System.arraycopy(bufCamera, 0, buf, 1, bufCamera.length);
	  } break;
    }

    if(buf != null)
      blnRet = sendBinary(m_strUrlRoot, getUsername(), getPassword(), buf);	  
    return(blnRet);
  }  

  ExtraButtons.EXTRA_LABEL[] getMoreLabels() {
    if(_moreLabels == null) {
	  // Pairs the i-th sound label with the i-th mode label, so g_extraLabelsSounds must hold at
	  // least as many entries as g_modeLabels.
	  ExtraButtons.EXTRA_LABEL[] defaultLabels = ExtraButtons.g_extraLabelsSounds;
      _moreLabels = new ExtraButtons.EXTRA_LABEL[g_modeLabels.length];
	  int i = 0;
      for(String strLabel : g_modeLabels) {
        _moreLabels[i] = defaultLabels[i];
        _moreLabels[i].setDescriptionOverride(strLabel);
		i++;
	  }
	}
	return(_moreLabels);
  }
}
