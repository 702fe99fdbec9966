/*
 * Holds one camera's settings and converts them between several forms: a database row, an XML
 * element and an ipcam link URL. createContentValues and setFromCursor must agree on column order
 * for the database form. getIpcamSchemeUrl builds the ipcam link and createFromIpcamScheme parses
 * it back. setNames stores set membership as concatenated "'name', " entries edited by substring
 * matching, and portOverrides stores comma-separated 'key'='value' pairs. hashCode is derived from
 * the XML form, so every field written there affects it.
 */
package com.obmetra.webcamdatabase;

import android.content.ContentValues;
import android.database.Cursor;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraRow implements Serializable {
	public static final int MAX_LENGTH_NAME = 50;


	public int _id;	
	
	public String name;
	public String type;
	public String url;
	public String username;
	public String password;
	
	public String camInstance;
	public String enabled;
	public String setNames;
	public long bitOptions = 0x400000L;
	
	public String portOverrides;
	public int ordinal;

	public ContentValues createContentValues(){
		ContentValues values = new ContentValues();
		
		values.put("name", name);
		values.put("type", type);
		values.put("url", url);
		values.put("username", username);
		values.put("password", password);
		// The generic extra1 to extra4 columns hold camInstance, enabled, setNames and bitOptions,
		// the last as text.
		values.put("extra1", camInstance);
		values.put("extra2", enabled);
		values.put("extra3", setNames);
		values.put("extra4", Long.toString(bitOptions));
		values.put("ordinal", ordinal);
		values.put("portoverrides", portOverrides);

		return values;
	}

	public void setFromCursor(Cursor c){
		// Columns are read by position, so the query must select _id, name, type, url, username,
		// password, extra1 to extra4, ordinal and portoverrides in that order.
		int i = 0;
		_id = c.getInt(i++);
		name = c.getString(i++);
		type = c.getString(i++);
		url = c.getString(i++);
		username = c.getString(i++);
		password = c.getString(i++);	
		camInstance = c.getString(i++);
		enabled = c.getString(i++);
		setNames = c.getString(i++);
		// A null or the literal text "null" becomes empty, so the set-name methods can rely on a
		// non-null string.
		if(setNames == null || setNames.equals("null")) {
			setNames = "";
		}
		bitOptions = StringUtils.toint(c.getString(i++), 0);
		ordinal = c.getInt(i++);

		portOverrides = c.getString(i++);
		if(portOverrides == null || portOverrides.equals("null")){
			portOverrides = "";
		}
	}

	public static void getSetNames(String strSetNames, List<String> append){
		// The string must not be null; "'Home', 'Yard', " yields Home and Yard, because split
		// drops the trailing empty piece, and names already in the list are skipped.
		String[] sets = strSetNames.split(", ");
		for(String strSet: sets){
			if(strSet != null && strSet.length()>0){
				strSet = strSet.replaceAll("'", "");
				if(!append.contains(strSet)){
					append.add(strSet);
				}
			}
		}
	}
	
	public List<String> getSetNames(){
		List<String> output = new ArrayList<String>();
		getSetNames(setNames, output);
		return output;
	}
	
	public boolean addSetName(String strSetName){
		boolean bChanged = false;
		// Removes every character other than word characters and spaces, so a name cannot break
		// the quoted format; "Back-Yard!" becomes "BackYard".
		strSetName = strSetName.replaceAll("[^\\w ]", "");
		if(StringUtils.isEmpty(strSetName)){
			return false;
		}else{
			String key = "'" + strSetName + "', ";
			if(setNames == null){
				setNames = "";
			}
			if(!setNames.contains(key)) {
				setNames += key;
				bChanged = true;
			}
		}
		return bChanged;
	}
	
	public boolean removeSetName(String strSetName){
		boolean bChanged = false;
		// Unlike addSetName, no filtering is done here or in isInSetName, so callers must pass the
		// already-filtered name for the keys to match.
		String key = "'" + strSetName + "', ";
		if(setNames.contains(key)){
			setNames = setNames.replace(key, "");
			bChanged = true;
		}
		return bChanged;
	}
	
	public boolean isInSetName(String strSetName){
		String key = "'" + strSetName + "', ";
		boolean output = setNames.contains(key);
		return output;
	}
	
	public boolean isOptionSet(long checkOption){
		return PerCameraBitOptions.isOptionSet(bitOptions, checkOption);
	}
	
	public long setOption(long setOption, boolean value){
		bitOptions = PerCameraBitOptions.setOption(bitOptions, setOption, value);
		return bitOptions;
	}
	
	
	public HashMap<String, String> getPortOverrideMap(){
		HashMap<String, String> output = StringUtils.parseKeyValuePairs(portOverrides, ",", false);
		return output;
	}
	public void setPortOverrideMap(Map<String, String> map){
		StringBuilder buf = new StringBuilder();
		String[] keys = map.keySet().toArray(new String[0]);
		if(keys != null){
			// sort keys
			Arrays.sort(keys);
			for(String strKey: keys){
				String strValue = map.get(strKey);
				// Entries with empty values are dropped; {http=8080, rtsp=} yields
				// "'http'='8080'".
				if(!StringUtils.isEmpty(strValue)){
					if(buf.length()>0){
						buf.append(",");
					}
					buf.append("'").append(strKey).append("'='").append(strValue).append("'");
				}
			}
		}
		portOverrides = buf.toString();
	}
	
	public static String filterName(String strName){
		if(strName != null){
			if(strName.length()>MAX_LENGTH_NAME){
				strName = strName.substring(0, MAX_LENGTH_NAME);
			}
		}
		return strName;
	}

	public void appendXml(StringBuilder buf){
		buf.append("<camera name=\"").append(EncodingUtils.xmlEscape(name, true)).append("\" ");
		buf.append("type=\"").append(EncodingUtils.xmlEscape(type, true)).append("\" ");
		buf.append("url=\"").append(EncodingUtils.xmlEscape(url, true)).append("\" ");
		buf.append("camInstance=\"").append(EncodingUtils.xmlEscape(camInstance, true)).append("\" ");
		buf.append("username=\"").append(EncodingUtils.xmlEscape(username, true)).append("\" ");
		// The password is written through encodeVar rather than XML escaping, and enabled is
		// written unescaped.
		buf.append("password=\"").append(EncodingUtils.encodeVar(password)).append("\" ");
		buf.append("enabled=\"").append(enabled).append("\" ");
		buf.append("setNames=\"").append(setNames == null ? "" : EncodingUtils.xmlEscape(setNames,  true)).append("\" ");
		buf.append("bitOptions=\"").append(bitOptions).append("\" ");
		
		if(!StringUtils.isEmpty(portOverrides)){
			buf.append("portOverrides=\"").append(EncodingUtils.xmlEscape(portOverrides, true)).append("\" ");
		}
		
		buf.append("/>");
	}
	
	@Override
	public int hashCode(){
		StringBuilder buf = new StringBuilder();
		appendXml(buf);
		int output = buf.toString().hashCode();
		return output;
	}
	
	public static CameraRow createFromIpcamSchemeParams(Map<String, String> mapParams){
		CameraRow output = null;
		try {
			// Parameters are keyed "0" to "11" in the order getIpcamSchemeUrl writes them; an
			// empty or null map, or any exception, yields null.
			if(mapParams != null && mapParams.size()>0){
				String strCameraName = EncodingUtils.urlDecode(mapParams.get("0"));
				String strCameraType = EncodingUtils.urlDecode(mapParams.get("1"));
				String strScheme = EncodingUtils.urlDecode(mapParams.get("2"));
				String strIp = EncodingUtils.urlDecode(mapParams.get("3"));
				String strPort = EncodingUtils.urlDecode(mapParams.get("4"));
				String strPath = EncodingUtils.urlDecode(mapParams.get("5"));
				
				String strCamInstance = EncodingUtils.urlDecode(mapParams.get("6"));
				
				String strUsername = EncodingUtils.urlDecode(mapParams.get("7"));
				// Username and password are URL-decoded and then passed through decodeVar, the
				// reverse of the encodeVar-then-urlEncode step in getIpcamSchemeUrl.
				strUsername = EncodingUtils.decodeVar(strUsername);
				
				String strPassword = EncodingUtils.urlDecode(mapParams.get("8"));
				strPassword = EncodingUtils.decodeVar(strPassword);
				
				String strBitOptions = EncodingUtils.urlDecode(mapParams.get("9"));
				long iBitOptions = StringUtils.tolong(strBitOptions, 0);
				
				String strSetNames = EncodingUtils.urlDecode(mapParams.get("10"));
				
				String strPortOverrides = EncodingUtils.urlDecode(mapParams.get("11"));
						
				String strCamUrl = strIp;
				if(strScheme != null){
					String strIpInUrl = WebCamUtils.addIpv6BracketsIfNeeded(strIp);
					strCamUrl = strScheme + "://" + strIpInUrl;
					if(strPort != null && strPort.length()>0){
						strCamUrl += ":" + strPort;
					}
					if(strPath != null && strPath.length()>0){
						strCamUrl += strPath;
					}
				}

				CameraRow camera = null;
				try {
					camera = new CameraRow();
					camera.name = strCameraName;
					camera.type = strCameraType;
					camera.url = strCamUrl;
					camera.username = strUsername;
					camera.password = strPassword;
					// With no scheme, the link's path field carries camInstance, matching the
					// non-http branch of getIpcamSchemeUrl.
					camera.camInstance = (strScheme == null) ? strPath : strCamInstance;
					// Imported cameras always start enabled.
					camera.enabled = "true";
					camera.setNames = strSetNames;
					camera.bitOptions = iBitOptions;
					camera.portOverrides = strPortOverrides;
					output = camera;
				}catch(Exception e){
				}
			}
		}catch(Exception e){
		}
		return output;
	}
	
	public static CameraRow createFromIpcamScheme(String strUrl){
		if(strUrl != null){
			int iStart = StringUtils.indexOf(strUrl, ".ipcam?", 0, true);
			if(iStart>=0){		
				String[] arrParams = strUrl.substring(iStart).split("&");
	
				HashMap<String, String> mapParams = new HashMap<String, String>();
				for(String str: arrParams){
					String[] arrParts = str.split("=");
					// Pieces that do not split into exactly one key and one value are dropped.
					if(arrParts.length == 2 && arrParts[0] != null && arrParts[1] != null){
						mapParams.put(arrParts[0], arrParts[1]);
					}
				}
				return createFromIpcamSchemeParams(mapParams);
			}
		}
		return null;
	}

	public String getIpcamSchemeUrl(){
		StringBuilder buf = new StringBuilder("http://camlinks.example/link.ipcam?");
		
		buf.append("0=").append(EncodingUtils.urlEncode(name));
		buf.append("&1=").append(EncodingUtils.urlEncode(type));
		
		String strScheme = null;
		String strIp = null;
		String strPort = null;
		String strPath = null;
		String strCamInstance = null;
		
		try {
			// if we can parse the url, pull out ip, port, and path fields
			if(url.startsWith("http")){
				URL tempUrl = new URL(url);
				strScheme = tempUrl.getProtocol();
				strIp = tempUrl.getHost();
				// IPv6 brackets are removed here and added back by addIpv6BracketsIfNeeded on
				// import.
				if(strIp != null && strIp.startsWith("[") && strIp.endsWith("]")){
					strIp = strIp.substring(1, strIp.length()-1);
				}
				int iPort = tempUrl.getPort();
				// getPort returns -1 when the URL names no port, so only an explicit port is
				// written.
				if(iPort>0){
					strPort= Integer.toString(iPort);
				}
				strPath = tempUrl.getPath();
				String strQuery = tempUrl.getQuery();
				if(strQuery != null && strQuery.length()>0){
					strPath = strPath + "?" + strQuery;
				}
				
				strCamInstance = this.camInstance;
			}else{
				strIp = url;
				strPath = this.camInstance;
			}
		}catch(Exception e){
		}
		
		// Optional fields are written only when non-empty, and bitOptions only when positive, so
		// the decoder sees them as absent.
		if(!StringUtils.isEmpty(strScheme)) buf.append("&2=").append(EncodingUtils.urlEncode(strScheme));
		buf.append("&3=").append(EncodingUtils.urlEncode(strIp));
		if(!StringUtils.isEmpty(strPort)) buf.append("&4=").append(EncodingUtils.urlEncode(strPort));
		if(!StringUtils.isEmpty(strPath)) buf.append("&5=").append(EncodingUtils.urlEncode(strPath));
		
		if(!StringUtils.isEmpty(strCamInstance)) buf.append("&6=").append(EncodingUtils.urlEncode(strCamInstance));
		
		if(!StringUtils.isEmpty(username)) buf.append("&7=").append(EncodingUtils.urlEncode(EncodingUtils.encodeVar(username)));
		if(!StringUtils.isEmpty(password)) buf.append("&8=").append(EncodingUtils.urlEncode(EncodingUtils.encodeVar(password)));
		
		if(bitOptions > 0) buf.append("&9=").append(Long.toString(bitOptions));
		if(!StringUtils.isEmpty(setNames)) buf.append("&10=").append(EncodingUtils.urlEncode(setNames));
		
		if(!StringUtils.isEmpty(portOverrides)) buf.append("&11=").append(EncodingUtils.urlEncode(portOverrides));
		
		return buf.toString();
	}
	
	public void copyFromAnotherRow(CameraRow row2){
		// The name, _id and ordinal are left as they are, so the row keeps its identity and
		// position.
		type = row2.type;
		url = row2.url;
		username = row2.username;
		password = row2.password;
		
		camInstance = row2.camInstance;
		enabled = row2.enabled;
		setNames = row2.setNames;
		bitOptions = row2.bitOptions;
		
		portOverrides = row2.portOverrides;
	}
	
}
