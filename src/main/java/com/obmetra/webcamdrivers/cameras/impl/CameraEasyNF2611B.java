/*
 * Fetches frames from a network camera over HTTP and sends its pan, preset, relay and audio
 * commands. getBitmap tries four URL paths (two streams, two single snapshots), keeps the first
 * that yields a frame, and uses only that path afterwards. The streaming paths share one open
 * response in _s across calls: path 0 reads framed packets through getDataPacket, decoding video
 * and pushing audio into AudioPushBlocks, while path 1 reads an MJPEG stream. Command methods
 * build URLs from _strRealUrlRoot, which only internalGetBitmap assigns here, so they depend on a
 * frame request having run first.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraEasyNF2611B extends CameraInterface.Stub {
	
		/**
		 * Registers the driver under the given category and model with the shared CAPABILITIES
		 * value.
		 */
		public static class CameraProvider extends CameraProviderInterface.ClassStub {
				public CameraProvider(String strCategory, String strModel) {
						super(strCategory, strModel, CAPABILITIES);
				}
		}

		public static final String CAMERA_EASYN_F2_611B = "EasyN F2-611B";
		public static final String CAMERA_EASYN_F2_M137 = "EasyN F2-M137";
		public static final String CAMERA_EASYN_F2_M176 = "EasyN F2-M176";
		public static final String CAMERA_TENVIS_JPT3815W_2014 = "Tenvis JPT3815W 2014";

		static final int CAPABILITIES = 4621;

		/**
		 * %1$s takes the URL-encoded username and %2$s the password; the NOAUTH paths have no
		 * placeholders, so String.format returns them unchanged.
		 */
		static final String URL_PATH_MJPEG = "/videostream.cgi?user=%1$s&pwd=%2$s";
		static final String URL_PATH_MJPEG_NOAUTH = "/vjpeg.v";
		static final String URL_PATH_IMAGE = "/snapshot.cgi?user=%1$s&pwd=%2$s";
		static final String URL_PATH_IMAGE_NOAUTH = "/snapshot0.cgi?1";
		
		/**
		 * Root URL after any HTTP 302 redirect; null until internalGetBitmap resolves it, and
		 * resolution is retried on each call while it stays null.
		 */
		String _strRealUrlRoot;
		
		public CameraEasyNF2611B(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
				super(cameraProvider, strUrlRoot, strUsername, strPassword);
				
				getScaleState().setInitialScaleDown(1, 1);
				
		}

		/**
		 * Working path index: -1 until a probe succeeds, 0 or 1 for a stream, 2 or 3 for a
		 * snapshot.
		 */
		int _iPathIndex = -1;
		/**
		 * Open stream reused by successive internalGetBitmap calls; lostFocus closes it and sets
		 * it back to null.
		 */
		WebCamUtils.CreateSocketResponse _s;
		/**
		 * True once the audio "on" POST has gone out on the current stream; lostFocus clears it so
		 * a new stream sends it again.
		 */
		boolean _bSentListenToCamera;
		@Override
		public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
				Bitmap output;
				// For example, if paths 0 and 1 return null and path 2 returns a frame,
				// _iPathIndex becomes 2 and that frame is returned; if all four fail, the index
				// stays -1 and the next call probes again.
				if (_iPathIndex == -1) {
						// only way to check is just try it
						for (int i=0; i<4 && !WebCamUtils.isThreadCancelled(); i++) {
								output = internalGetBitmap(i, iScreenWidth, iScreenHeight, bIsVisible);
								if (output != null) {
										_iPathIndex = i;
										return output;
								}
						}
				}
				if (_iPathIndex < 0) {
						output = null;
				} else {
						// After a successful probe the chosen path is used alone, even if it later
						// keeps failing.
						output = internalGetBitmap(_iPathIndex, iScreenWidth, iScreenHeight, bIsVisible);
				}
				return output;
		}


		/**
		 * Passed to readBitmapFromInputStream as the end marker when reading frames on path 1.
		 */
		static final byte END_MARKER[] = {
				(byte)0xFF, (byte)0xD9, 0, 0
		};
		/**
		 * Returns one frame from the given path, or null if it cannot; any exception inside a path
		 * is caught and discarded.
		 */
		public Bitmap internalGetBitmap(int iPathIndex, int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
				Bitmap output = null;
				if (_strRealUrlRoot == null)
						_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
				final String useUrlRoot = _strRealUrlRoot;
				if (useUrlRoot != null) {
						try {
								switch (iPathIndex) {
								case 0: 
								case 1: 
										try {
												if (_s == null) {
														String strUrlPath;
														if (iPathIndex == 0)
																strUrlPath = URL_PATH_MJPEG;
														else
																strUrlPath = URL_PATH_MJPEG_NOAUTH;
														
														// For path 1 the format arguments are ignored and
														// the credentials travel only as parameters of
														// createSocketResponse.
														String strUrl = useUrlRoot + String.format(strUrlPath, getUsernameUrlEncoded(), getPasswordUrlEncoded());
														try {
																	_s = WebCamUtils.createSocketResponse(
																			strUrl, 
																			getUsername(), 
																			getPassword(), 
																			null, 
																			WebCamUtils.READ_TIMEOUT, 
																			null, 
																			true);
														} catch (Exception e) {
																// _s stays null, output stays null, and the finally
																// block calls lostFocus, so the next call tries to
																// connect again.
																Log.d(TAG, "create mjpeg connection failed", e);
														}
												}
										
												if (_s != null) {
														InputStream in = _s.getInputStream();
														int iScaleDown = getScaleState().getScaleDown(bIsVisible);
														if (iPathIndex == 1) {
																output = WebCamUtils.readBitmapFromInputStream(in, false, iScaleDown, END_MARKER, null, -1);
														} else {
																// Reads at most 10 packets per call. Audio packets
																// and video that fails to decode use up tries, so a
																// call can return null while the stream stays
																// healthy.
																packetLoop:
																for (int i=0, iMaxTries = 10; i<iMaxTries && !WebCamUtils.isThreadCancelled(); i++) {
																		
																		// A fresh 51200-byte buffer per packet;
																		// getDataPacket rejects any longer payload with -9.
																		ByteBuffer bb = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(51200);
																		final byte[] bufSrc = bb.array();											
																		
																		Ptr<Integer> pType = new Ptr<Integer>();
																		int iLen = getDataPacket(
																				in, 
																				bufSrc, 
																				pType);
																		// Returning from inside the try still runs the
																		// finally block, and with output null it closes the
																		// stream.
																		if (iLen < 0)
																				return null;
																		switch (pType.get()) {
																		case PACKET_TYPE_VIDEO:
																				// The whole buffer is handed to the decoder, not
																				// just the first iLen bytes.
																				output = WebCamUtils.decodeBitmapFromBuf(bufSrc, iScaleDown);
																				if (output != null) {
																						break packetLoop; // escape loop for
																				}
																				break;
																		case PACKET_TYPE_AUDIO:
																				if (_audio != null) {
																						// _audio is checked again under the lock because
																						// another thread may clear it between the two
																						// checks.
																						synchronized (_audioLock) {
																								if (_audio != null) {
																										if (_audio instanceof AudioPushBlocks) {
																												AudioPushBlocks ab = (AudioPushBlocks)_audio;
																												ab.addPlaybackBlock(bufSrc, 0, iLen);
																										}
																								}
				 
																						}
																				}
																				break;
																		}
																}

																// start or stop the camera's audio as the microphone is turned on/off
																if (!_bSentListenToCamera && isMicrophoneOn()) {
																		String strUrl = useUrlRoot + "/cgi-bin/audio.cgi";
																		String strPostContent = "channel=0&onoff=1";
																		WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostContent);
																		_bSentListenToCamera = true;
																} else if (_bSentListenToCamera && !isMicrophoneOn()) {
																		String strUrl = useUrlRoot + "/cgi-bin/audio.cgi";
																		String strPostContent = "channel=0&onoff=0";
																		WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostContent);
																		_bSentListenToCamera = false;
																}
														}
												}
										} catch (Exception e) {
												// keep whatever was read so far
										}
												
										break;
								case 2: 
								case 3: 
										try {
												String strUrlPath;
												if (iPathIndex == 2)
														strUrlPath = URL_PATH_IMAGE;
												else
														strUrlPath = URL_PATH_IMAGE_NOAUTH;

												String strUrl = useUrlRoot + String.format(strUrlPath, getUsernameUrlEncoded(), getPasswordUrlEncoded());
												int iScaleDown = getScaleState().getScaleDown(bIsVisible);
												output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
										} catch (Exception e) {
												// keep whatever was read so far
										}
	
										break;
								}
						} finally {
								// Closes the stream whenever the view is hidden, no frame came
								// back, or the thread was interrupted, so the next streaming call
								// reconnects; it also clears the audio-listen flag.
								if (!bIsVisible || output == null || Thread.currentThread().isInterrupted())
										lostFocus();
						}
				}
				return output;
		}
		static final int PACKET_TYPE_VIDEO = 8;
		static final int PACKET_TYPE_AUDIO = 9;
		/**
		 * Reads a 16-byte header, then iLen payload bytes into bufSrc from offset 0, and returns
		 * iLen. It returns -1 for a short header or a wrong marker, -9 for an oversize payload and
		 * -10 for a short payload; pType is set only once the marker matches.
		 */
		int getDataPacket(InputStream in, byte[] bufSrc, Ptr<Integer> pType) throws IOException {
				int iLen = -1; // all paths are errors until can actually read it
				byte[] buf = ResourceUtils.getReadBuf();
				// Only bytes 0 to 6 of the 16-byte header are used; the rest are read and dropped.
				int iRead = ResourceUtils.readIntoBuffer(in, buf, 0, 16);
				if (iRead < 16)
						;
				else if (buf[0] != 0 || buf[1] != 0 || buf[2] != 1 || buf[3] != (byte)0xA5)
						;
				else {
						// bytes 0-3: marker 00 00 01 A5
						// byte 4: packet type
						int iType = buf[4];
						pType.set(iType);
						// bytes 5-6, little endian, length
						iLen = ByteUtils.convert2BytesLittleEndianToInt(buf, 5);
						if (iLen > bufSrc.length)
								iLen = -9; // too big
						else {
								iRead = ResourceUtils.readIntoBuffer(
										in, 
										bufSrc, 
										0, 
										iLen);
								if (iRead < iLen)
										iLen = -10; // EOF before correct number read
						}
				}
				return iLen;
		}
		@Override
		public void lostFocus() {
				// Ends the stream so internalGetBitmap opens a new one on its next streaming call.
				WebCamUtils.close(_s);
				_s = null;
				_bSentListenToCamera = false;
		}		
		
		@Override
		public boolean gotoPreset(int iPreset) {
				// Returns true whatever the camera answers; _strRealUrlRoot must already be
				// resolved or the URL begins with "null".
				String strUrl = _strRealUrlRoot + "/PTZ+Position" + StringUtils.toStringMinDecimalPlaces(iPreset, 2);
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				return true;
		}

		@Override
		public boolean panKeyDown(PanDirection pan) {
				boolean output = false;
				String strUrl = null;
				switch (pan) {
				case Left:
						strUrl = _strRealUrlRoot + "/PTZ+left";
						break;
				case Right:
						strUrl = _strRealUrlRoot + "/PTZ+right";
						break;
				case Up:
						strUrl = _strRealUrlRoot + "/PTZ+up";
						break;
				case Down:
						strUrl = _strRealUrlRoot + "/PTZ+down";
						break;
				}
				// Directions without a URL send nothing and return false; downCmdStart and
				// downCmdEnd bracket only the requests that are sent.
				if (strUrl != null) {
						downCmdStart();
						WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
						output = true;
						downCmdEnd(output);
				}
				return output;
		}
		@Override
		public boolean panKeyUp(PanDirection pan) {
				// One stop URL serves every direction, so pan is not read.
				upCmdStart(50);
				String strUrl = _strRealUrlRoot + "/PTZ+stop";
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				return true;
		}


		@Override
		public boolean setRelay(int iRelay, boolean value) {
				// iRelay is not used; only value, as 1 or 0, goes into the request.
				String strUrl = _strRealUrlRoot + "/cgi-bin/almevent.cgi?channel=0&alarmgpioin=1&setgpioa29value=" + (value ? "1" : "0");
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				return true;
		}

		@Override
		public boolean isBackgroundForegroundBitmapMethodsDifferent() {
				return true;
		}
		@Override
		public AudioStub createAudio() {
				// Its playback blocks are filled by the PACKET_TYPE_AUDIO branch of
				// internalGetBitmap.
				AudioStub audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, 1024);
				return audio;
		}
		
		/**
		 * Array order fixes the button order: index 0 is PAN_HORZ, 1 PATROL, 2 STOP.
		 */
		static final ExtraButtons.EXTRA_LABEL  g_extraLabels[] = {
			ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP
		};
		@Override
		public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
				return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
		}
		@Override
		public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
				boolean output = false;
				String strUrl = null;
				// Any other label sends nothing and returns false.
				switch (extra) {
				case PAN_HORZ:
						strUrl = _strRealUrlRoot + "/PTZ+leftright";
						break;
				case PATROL:
						strUrl = _strRealUrlRoot + "/PTZ+auto";
						break;
				case STOP:
						strUrl = _strRealUrlRoot + "/PTZ+stop";
						break;
				}
				if (strUrl != null) {
						WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
						output = true;
				}
				return output;
		}
		
		
		
		static final String TAG = CameraEasyNF2611B.class.getSimpleName();

		
}
