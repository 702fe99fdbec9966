/*
 * Adapts the CameraEtrovisionEvXx5x driver to a different camera by overriding two inherited
 * fields: the login packet and the acknowledgement flag. The login packet is built once in a
 * static block and shared by every instance. The nested provider reports a user-entered custom
 * port, labelled as the stream port with a fixed default. Reachability probing also uses that same
 * default port.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDigitalWatchdogIV3377Wtir extends CameraEtrovisionEvXx5x {

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// The text is built through the overridable label and port getters, so it always
			// matches what those getters return.
			return "Must select MJPEG for stream in camera settings. The default " + getPortLabel() + " is "
					+ getDefaultPort();
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Stream Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}

	public final static String CAMERA_DIGITAL_WATCHDOG_IV3377WTIR = "Digital Watchdog iV3377WTIR";
	static final int CAPABILITIES = 20481;
	/**
	 * The same value serves as the provider's default port and as the port probed in canConnect.
	 */
	static final int DEFAULT_PORT = 1853;

	/**
	 * Holds a 70-byte login packet. Any position not assigned in the static block stays zero, as
	 * in every new Java byte array.
	 */
	static final byte[] DATA_LOGIN_DW;
	static {
		DATA_LOGIN_DW = new byte[70];
		DATA_LOGIN_DW[0] = (byte) 'C';
		DATA_LOGIN_DW[1] = (byte) 'T';
		DATA_LOGIN_DW[2] = (byte) 'R';
		DATA_LOGIN_DW[3] = (byte) 'L';
		DATA_LOGIN_DW[4] = (byte) 20;
		DATA_LOGIN_DW[8] = (byte) 50;
		DATA_LOGIN_DW[12] = (byte) 1;
		DATA_LOGIN_DW[16] = (byte) 'L';
		DATA_LOGIN_DW[17] = (byte) 'O';
		DATA_LOGIN_DW[18] = (byte) 'G';
		DATA_LOGIN_DW[19] = (byte) 'I';
		DATA_LOGIN_DW[20] = (byte) 3;
		DATA_LOGIN_DW[21] = (byte) 1;
		DATA_LOGIN_DW[38] = (byte) '7';
		DATA_LOGIN_DW[39] = (byte) '7';
		DATA_LOGIN_DW[40] = (byte) '7';
		DATA_LOGIN_DW[41] = (byte) '7';
		DATA_LOGIN_DW[42] = (byte) '7';
		DATA_LOGIN_DW[43] = (byte) '7';
		DATA_LOGIN_DW[44] = (byte) '7';
		DATA_LOGIN_DW[45] = (byte) '7';
		DATA_LOGIN_DW[46] = (byte) '7';
		DATA_LOGIN_DW[47] = (byte) '7';
		DATA_LOGIN_DW[48] = (byte) '7';
		DATA_LOGIN_DW[49] = (byte) '7';
		DATA_LOGIN_DW[50] = (byte) '7';
		DATA_LOGIN_DW[51] = (byte) '7';
		DATA_LOGIN_DW[52] = (byte) '7';
		DATA_LOGIN_DW[53] = (byte) '7';
		DATA_LOGIN_DW[54] = (byte) '7';
		DATA_LOGIN_DW[55] = (byte) '7';
		DATA_LOGIN_DW[56] = (byte) '7';
		DATA_LOGIN_DW[57] = (byte) '7';
		DATA_LOGIN_DW[58] = (byte) '7';
		DATA_LOGIN_DW[59] = (byte) '7';
		DATA_LOGIN_DW[60] = (byte) '7';
		DATA_LOGIN_DW[61] = (byte) '7';
		DATA_LOGIN_DW[62] = (byte) '7';
		DATA_LOGIN_DW[63] = (byte) '7';
		DATA_LOGIN_DW[64] = (byte) '7';
		DATA_LOGIN_DW[65] = (byte) '7';
		DATA_LOGIN_DW[66] = (byte) '7';
		DATA_LOGIN_DW[67] = (byte) '7';
		DATA_LOGIN_DW[68] = (byte) 14;
		DATA_LOGIN_DW[69] = (byte) '7';
	}

	public CameraDigitalWatchdogIV3377Wtir(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
		// This runs after the super constructor returns, so it replaces whatever packet the parent
		// set. The array is shared static data, so writing into it would change the packet for
		// every instance.
		DATA_LOGIN = DATA_LOGIN_DW;
		// Turns off the inherited acknowledgement behaviour for this model.
		_bSendAck = false;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes the fixed DEFAULT_PORT, passing canConnectPort three boolean flags whose meaning
		// is defined there.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

}
