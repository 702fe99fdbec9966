// Stand-in for the maker's motion e-mail service (RecreationManager's URLs GET_MOTION_EMAIL, POST_MOTION_EMAIL,
// SEND_EMAIL_VERIFY, SEND_EMAIL_RECORD_WRITE_FAILED, EMAIL_NOTIF_PAYMENT_LINK), which cannot be had here.
// A small HTTP server on 127.0.0.1 that takes the requests of MotionNotificationSettingsActivity,
// RecordSettingsActivity and BackgroundRecord, answers them as the service would, and prints each e-mail it
// would send (no mail is sent). It starts with a given number of e-mail credits; buying more is not possible.
// Any other path on the same base URL (the licence checks) is refused like LicenceServerStandIn does.
// Usage from a test: StandInMailService s = StandInMailService.start(0, 10); ... s.getMails(); s.stop();
// start() points RecreationManager's base URL at it.
// Alone: java -cp <classes> com.obmetra.standin.StandInMailService [port [credits]]
package com.obmetra.standin;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.recreation.RecreationManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInMailService extends LicenceServerStandIn {
	static final String TAG = StandInMailService.class.getSimpleName();

	final List<String> m_mails = new ArrayList<String>();
	final Set<String> m_verified = new HashSet<String>();
	int m_iCredits;
	String m_strLastDatetime = "";
	String m_strLastStatus = "";

	StandInMailService(int port, int iCredits) throws IOException {
		super(port);
		m_iCredits = iCredits;
	}

	// port 0 picks a free port
	public static StandInMailService start(int port, int iCredits) throws IOException {
		StandInMailService output = new StandInMailService(port, iCredits);
		RecreationManager.setBaseUrl(output.getBaseUrl());
		return output;
	}

	public static void main(String[] args) throws Exception {
		StandInMailService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 10);
		System.out.println(TAG + " listening on " + s.getBaseUrl());
		Thread.sleep(Long.MAX_VALUE);
	}

	// the e-mails it would have sent, one line each
	public synchronized List<String> getMails() {
		return new ArrayList<String>(m_mails);
	}

	public synchronized int getCredits() {
		return m_iCredits;
	}

	@Override
	String answer(String strRequestLine, String strContentType, byte[] body) {
		String[] parts = strRequestLine.split(" ");
		String strTarget = parts.length > 1 ? parts[1] : "/";
		int iQuery = strTarget.indexOf('?');
		String strPath = iQuery >= 0 ? strTarget.substring(0, iQuery) : strTarget;
		Map<String, String> params = parseQuery(iQuery >= 0 ? strTarget.substring(iQuery + 1) : "");
		if (strContentType.startsWith("multipart/form-data")) {
			params.putAll(parseMultipart(body, strContentType.substring(strContentType.indexOf("boundary=") + 9)));
		}
		return answer(strPath, params);
	}

	synchronized String answer(String strPath, Map<String, String> params) {
		String strTo = params.get("email") != null ? params.get("email") : params.get("to");
		String output;
		if (strPath.endsWith("/get_motion_email")) {
			output = "<Response><Verified>" + (m_verified.contains(strTo) ? 1 : 0) + "</Verified><Enabled>1</Enabled>"
				+ "<CountAvailable>" + m_iCredits + "</CountAvailable>"
				+ "<LastMotionDatetime>" + m_strLastDatetime + "</LastMotionDatetime>"
				+ "<LastEmailStatusDescr>" + m_strLastStatus + "</LastEmailStatusDescr></Response>";
		} else if (strPath.endsWith("/post_motion_email")) {
			if (m_iCredits <= 0) {
				output = "<Status>NoCredits</Status><CountAvailable>0</CountAvailable>";
			} else {
				m_iCredits--;
				m_strLastDatetime = params.get("dateTime");
				m_strLastStatus = "sent";
				mail(strTo, "Motion detected: " + params.get("cameraName") + " at " + params.get("dateTime")
					+ ", image " + params.get("image") + " bytes");
				output = "<Status>OK</Status><CountAvailable>" + m_iCredits + "</CountAvailable>";
			}
		} else if (strPath.endsWith("/send_email_verify")) {
			m_verified.add(strTo);
			mail(strTo, "Please verify this address for motion notifications");
			output = "ok";
		} else if (strPath.endsWith("/send_email_record_write_failed")) {
			mail(strTo, "Record mode could not write to the record path at " + params.get("dateTime"));
			output = "ok";
		} else if (strPath.endsWith("/motion_email_payment")) {
			output = "E-mail credits cannot be bought from this stand-in.";
		} else {
			// the licence paths on the same base URL (reg-key check, in-app double check): always refused
			output = LicenceServerStandIn.REFUSAL;
		}
		return output;
	}

	void mail(String strTo, String strText) {
		String strMail = "to " + strTo + ": " + strText;
		m_mails.add(strMail);
		System.out.println(TAG + " would send e-mail " + strMail);
	}

	// values are URL-decoded, except the encodeVar'd ones, which are sent raw and are decoded here
	static Map<String, String> parseQuery(String strQuery) {
		Map<String, String> output = new HashMap<String, String>();
		for (String strPair : strQuery.split("&")) {
			int iEq = strPair.indexOf('=');
			if (iEq > 0) {
				output.put(strPair.substring(0, iEq), decode(strPair.substring(iEq + 1), true));
			}
		}
		return output;
	}

	// form fields give their text; file fields give their size in bytes
	static Map<String, String> parseMultipart(byte[] body, String strBoundary) {
		Map<String, String> output = new HashMap<String, String>();
		String strBody = new String(body, StandardCharsets.ISO_8859_1);
		for (String strPart : strBody.split("--" + strBoundary)) {
			int iHeadersEnd = strPart.indexOf("\r\n\r\n");
			int iName = strPart.indexOf("name=\"");
			if (iHeadersEnd < 0 || iName < 0 || iName > iHeadersEnd) {
				continue;
			}
			String strName = strPart.substring(iName + 6, strPart.indexOf('"', iName + 6));
			String strValue = strPart.substring(iHeadersEnd + 4, Math.max(iHeadersEnd + 4, strPart.length() - 2));
			boolean bFile = strPart.substring(0, iHeadersEnd).contains("filename=");
			output.put(strName, bFile ? String.valueOf(strValue.length())
				: decode(new String(strValue.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), false));
		}
		return output;
	}

	static String decode(String strValue, boolean bUrlEncoded) {
		return strValue.startsWith("_Encoded") ? EncodingUtils.decodeVar(strValue) : (bUrlEncoded ? EncodingUtils.urlDecode(strValue) : strValue);
	}
}
