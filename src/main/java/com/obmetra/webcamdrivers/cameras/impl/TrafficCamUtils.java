/*
 * Reads and writes a line-based text format of camera sections. Each section is keyed by a section
 * name and holds a root URL, a call type, two scale factors, an optional referer and cookie, and a
 * map from camera name to value. createRootUrlInfosFromInputStream parses the text with a
 * three-state machine. createRootUrlInfosFromAsset runs that parser on an app asset and turns any
 * failure into one placeholder section. dumpRootUrlInfosToFile writes a map back out in the same
 * layout the parser reads.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public abstract class TrafficCamUtils {
	
	final static String
		TAG = TrafficCamUtils.class.getSimpleName();	

	/**
	 * Each section is written as "{", seven "XX: value" header lines, a ":" line, one "name :
	 * value" line per camera, "}" and a blank line, which is the layout the parser expects. A null
	 * referer or cookie is written as an empty value. Sections come out in the map's iteration
	 * order, so a HashMap gives no fixed order.
	 */
	public static void dumpRootUrlInfosToFile(String strFilename, Map<String, RootUrlInfo> rootUrls) throws IOException {		
        PrintStream out=new PrintStream(new FileOutputStream(strFilename), true, "UTF8");
        for (Entry<String, RootUrlInfo> section : rootUrls.entrySet()) {
             String sectionName = section.getKey();
             RootUrlInfo rootUrlInfo = section.getValue();
             out.println("{");
             out.println("SN: " + sectionName);
             out.println("RU: " + rootUrlInfo._strRootUrl);
             out.println("TY: " + rootUrlInfo._call);
             out.println("VY: " + rootUrlInfo._iScaleVisible);
             out.println("VN: " + rootUrlInfo._iScaleNotVisible);
             out.println("RF: " + (rootUrlInfo._strReferer != null ? rootUrlInfo._strReferer : ""));        
             out.println("CK: " + (rootUrlInfo._strCookie != null ? rootUrlInfo._strCookie : ""));        
             out.println(":");
             
             for (Entry<String, String> entry : rootUrlInfo._camInstances.entrySet()) {
            	 String line = entry.getKey() + " : " + entry.getValue();
            	 out.println(line);
             }
             out.println("}");
             out.println("");
        }
        out.close();
	}

	
    /**
     * WAIT_SECTION skips lines until a "{". PARSE_SECTION reads header fields until a ":" line.
     * PARSE_ENTRIES collects "name : value" lines until a "}".
     */
    enum PARSE_STATE { WAIT_SECTION, PARSE_SECTION, PARSE_ENTRIES };
    
    /**
     * One parsed section. A section that omits VY, VN or TY keeps the defaults: both scale factors
     * stay 1 and the call type stays NORMAL.
     */
    public static class RootUrlInfo {
    	String				_strRootUrl,
		    				_strReferer,
		    				_strCookie;    	
    	Map<String, String>	_camInstances = new HashMap<String,String>();
    	int 				_iScaleVisible = 1,
    						_iScaleNotVisible = 1;
        CALL				_call = CALL.NORMAL;
    }
    

    /**
     * Values of the TY header. The parser maps the text with CALL.valueOf, so the header must
     * match a constant name exactly, e.g. "TY: REFERER".
     */
    enum CALL { 
        NORMAL,
        MANUAL,
        TRAFFICLAND,
        REFERER,
        CUSTOM; 
    }    
	
	/**
	 * Any exception is logged and rethrown with the offending line. This covers an unknown TY
	 * name, a non-numeric VY or VN, and an entry line without " : ", where indexOf returns -1 and
	 * substring throws.
	 */
	public static Map<String, RootUrlInfo> createRootUrlInfosFromInputStream(InputStream is) throws Exception {
        Map<String, RootUrlInfo> output = new HashMap<String,RootUrlInfo>();
		String  key=null;
        RootUrlInfo rootUrlInfo = null;
        PARSE_STATE parse_state = PARSE_STATE.WAIT_SECTION;
		BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF8"));
		String line = null;
        try {
    		while ((line = in.readLine()) != null) {
                if (line.startsWith("/*")) { // ignore block comment
                    while ((line = in.readLine()) != null) {
                        if (line.startsWith("*/")) {
                            break;
                        }
                    }
                    // If input ends inside a block comment, parsing stops and returns the sections
                    // completed so far.
                    if (line == null) {
                        break;
                    }
                    continue;
                }

                // These lines are skipped in every state. The length check must come first,
                // because charAt(0) on an empty line would throw.
                if (line.length() == 0 || line.startsWith("//") || line.charAt(0) == ' ') {
                    continue;
                }
                switch (parse_state) {
                case WAIT_SECTION:
                    if (line.startsWith("{")) {
                        parse_state = PARSE_STATE.PARSE_SECTION;
                        rootUrlInfo = new RootUrlInfo();
                    }                    
                    break;

                case PARSE_SECTION:
                    // Each header value is the text after its four-character prefix, trimmed.
                    // Unknown header lines are ignored, and a repeated header overwrites the
                    // earlier value.
                    if (line.startsWith("SN: ")) {
                        key = line.substring(4).trim();
                    } else if (line.startsWith("RU: ")) {
                        rootUrlInfo._strRootUrl = line.substring(4).trim();
                    } else if (line.startsWith("TY: ")) {
                        rootUrlInfo._call = CALL.valueOf(line.substring(4).trim());
                    } else if (line.startsWith("VY: ")) {
                        rootUrlInfo._iScaleVisible = Integer.parseInt(line.substring(4).trim());
                    } else if (line.startsWith("VN: ")) {
                        rootUrlInfo._iScaleNotVisible = Integer.parseInt(line.substring(4).trim());                                                                       
                    } else if (line.startsWith("RF: ")) {
                        rootUrlInfo._strReferer = line.substring(4).trim();
                    } else if (line.startsWith("CK: ")) {
                        rootUrlInfo._strCookie = line.substring(4).trim();                    
                    } else if (line.startsWith(":")) {
                        parse_state = PARSE_STATE.PARSE_ENTRIES;
                    }
                    break;
                    
                case PARSE_ENTRIES: 
                    if (line.startsWith("}")) {
                        // The closing brace ends the section only when both SN and RU were given.
                        // Otherwise the parser stays in PARSE_ENTRIES and later lines are added to
                        // the same section.
                        if (key != null && rootUrlInfo._strRootUrl != null) {
                            parse_state = PARSE_STATE.WAIT_SECTION;        
                            // Sections with no camera entries are dropped. So are TRAFFICLAND
                            // sections while CameraFactory.g_bIgnoreTL is set. A later section
                            // with the same SN replaces the earlier one in the map.
                            if (rootUrlInfo._camInstances.size() > 0
                                    && !(CameraFactory.g_bIgnoreTL && rootUrlInfo._call == CALL.TRAFFICLAND)) {                             
                                output.put(key, rootUrlInfo);
                            }
                            key = null;
                            rootUrlInfo = null;
                        }                            
                        break;
                    }
                    // The line is split at the first " : ", so "Main St : 1234" gives the name
                    // "Main St" and the value "1234".
                    int split = line.indexOf(" : ");
    				String strName = line.substring(0, split).trim();
    				String strValue = line.substring(split + 3).trim();
                    rootUrlInfo._camInstances.put(strName, strValue);

                    break;
                }
            }
        }
        catch(Exception e) {
            Log.e(TAG, "*** parse error ***: " + line, e);
            throw new Exception("parse error - " + line, e);
        }
		return output;  
	}

    /**
     * Parse errors are not thrown from here. On success the parsed map is returned. On any failure
     * the result is a map with the single key "Load Cameras Failed", whose section has an empty
     * root URL and one camera entry keyed by the exception message. The asset stream is closed in
     * the finally block on both paths.
     */
    static public Map<String, RootUrlInfo> createRootUrlInfosFromAsset(Context ctx, String strFilename) {    

        Map<String, RootUrlInfo> output = new HashMap<String,RootUrlInfo>();
    	InputStream is =null;
    	try {
    		AssetManager assets = ctx.getAssets();
    		is = assets.open(strFilename);
    		return createRootUrlInfosFromInputStream(is);
    	} catch(Exception e) {
            Log.e(TAG, "createRootUrlInfosFromAsset exceptioned", e);

            // placeholder section carrying the error message
            RootUrlInfo dummy = new RootUrlInfo();
            dummy._strRootUrl = "";
            // Concatenating with "" turns a null message into "null", so the entry key is never
            // null.
            dummy._camInstances.put("" + e.getMessage(), "");
            
    		output.put("Load Cameras Failed", dummy);			
    	} finally {
    		CloseUtils.close(is);
    	}
    		
    	return output;
    }
}
