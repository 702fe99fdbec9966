/*
 * Seeds the camera database with demo rows and removes rows that fail validation. addDemoCams adds
 * one fixed generic-URL camera, one randomly chosen Axis camera and, three times in four, one more
 * random camera, each through addCamera. It then calls deleteInvalidCameras, which tests each
 * fetched row with isValidCameraRow and deletes failures by id. Validation may remap an unknown
 * type to a compatible one and depends on the shared g_bAllowIpCameras flag.
 */
package com.obmetra.webcamdrivers;

import android.content.Context;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.List;
import java.util.Map;

public class DemoCams {

	/**
	 * When false, isValidCameraRow rejects rows whose provider lacks capability 2048 and refuses
	 * to remap unknown types.
	 */
	public static boolean g_bAllowIpCameras = true;
	
	/**
	 * Shared across calls and not reset here, so a second seeding continues the numbering.
	 */
	static int g_initialOrdinal = 0;

	/**
	 * Inserts an enabled row in the demos set whose ordinal is taken from g_initialOrdinal, so
	 * rows added in one run get consecutive ordinals.
	 */
	public static void addCamera(WebCamCamerasDb mDbHelper, String strName, String strType, String strUrl, String strCamInstance, String strUsername, String strPassword) {
		CameraRow cam =new CameraRow();
		cam.name = CameraRow.filterName(strName);
		cam.type = strType;
		cam.url = strUrl;
		cam.camInstance = strCamInstance;
		cam.username = strUsername;
		cam.password = strPassword;
		cam.ordinal = g_initialOrdinal++;
		cam.enabled = Boolean.TRUE.toString();
		cam.addSetName("demos");
		mDbHelper.createRow(cam);		
	}
	
	public static void addDemoCams(Context context, WebCamCamerasDb mDbHelper)  {
		
		addCamera(mDbHelper,"Sample Traffic", " Generic URL (e.g. http://x.com/image.jpg)", "http://www.anwb.nl/cameras/camerabeelden/camerabeeld?paramImageNaam=Hoevelaken&refreshrate=1","","","");		

		// Math.random() is in [0,1), so truncation gives 0 to 10 with equal odds; 0.95 gives
		// 10.45, which becomes 10.
		int iChosen = (int)(Math.random()*11.0);		
 		switch (iChosen)
 		{
 		case 0:
            addCamera(mDbHelper, "Axis 214","Axis IP Camera","http://webcam.hotelbibionepalace.it","1","","");            		
	 		break;
 		case 1:
            addCamera(mDbHelper, "Axis 214 2","Axis IP Camera","http://203.0.113.1","1","","");            		
	 		break;
 		case 2:
            addCamera(mDbHelper, "Axis P1357","Axis IP Camera","http://webcam.st-malo.com","1","","");            		
	 		break;
 		case 3:
            addCamera(mDbHelper, "AXIS P5532-E","Axis Public WebCam","http://webcam.salisbury.edu","1","","");            		
	 		break;
 		case 4:
            addCamera(mDbHelper, "Axis 213 2","Axis Web Cam","http://saalfeldencam.xlink.at","1","","");            		
	 		break;
 		case 5:
            addCamera(mDbHelper, "Axis 221","Axis IP Camera","http://iris.not.iac.es","1","","");            		
	 		break;
 		case 6:
            addCamera(mDbHelper, "Axis P1344","Axis IP Camera","http://cascam.ou.edu","1","","");            		
	 		break;
 		case 7:
            addCamera(mDbHelper, "Axis 2120","Axis Web Cam","http://203.0.113.2","1","","");            		
	 		break;
 		case 8:
            addCamera(mDbHelper, "Axis 241S 2","Axis Web Cam","http://203.0.113.3","1","","");            		
	 		break;
 		case 9:
            addCamera(mDbHelper, "Axis 211","Axis IP Camera","http://camera1.mairie-brest.fr","1","","");            		
	 		break;
 		
 		case 10:
 		default:
            addCamera(mDbHelper, "Axis 221 2","Axis IP Camera","http://203.0.113.4","1","","");            		
	 		break;
 		}	

		
		// Picks 0 to 3, and case 0 adds nothing.
		iChosen = (int)(Math.random()*4.0);
		switch (iChosen)
		{
		case 0:
			break;
		case 1:
            addCamera(mDbHelper, "BB-hcm581 3","Panasonic BB Series","http://203.0.113.5","1","","");            		
	 		break;
		case 2:
            addCamera(mDbHelper, "Japan Surf","Panasonic BB Series","http://203.0.113.6","1","","");            		
	 		break;
		case 3:
		default:
            addCamera(mDbHelper, "Croatia", " Generic URL (e.g. http://x.com/image.jpg)","http://www.crsrv.org/webcam2/image2.jpg","1","","");            		
	 		break;
		}
		
		// Rows just added are removed again if their type turns out unusable.
		deleteInvalidCameras(context, mDbHelper);
	}
	
	/**
	 * Returns false for an unmappable type, a failed camera build, a disallowed IP camera or any
	 * exception, and may overwrite cam.type.
	 */
	public static boolean isValidCameraRow(Context context, CameraRow cam) {
		boolean bOk = true;
		try {
	        CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(cam.type);
	        if (provider == null) { 
 				String strRealMakeModel = null;
 				CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
 				   Map<String, String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
 				   if (mapTypeToCompatibleType != null) {
 					   strRealMakeModel = mapTypeToCompatibleType.get(cam.type);
 				   }
                // The new type is set on cam even for unsaved rows; only rows with a positive _id
                // persist it.
                if (strRealMakeModel != null && g_bAllowIpCameras) {
    				WebCamCamerasDb mDbHelper;
   				 	cam.type = strRealMakeModel;
                    if (cam._id > 0) {
        		    	 mDbHelper = new WebCamCamerasDb(context);
        		    	try {
        		    		mDbHelper.open();
        		    		mDbHelper.updateRow(cam); //auto upgrade
        		    	} catch (Exception e) {
        		    		// the row stays valid, the upgrade is written another time
        		    	} finally {
        		    		mDbHelper.close();	
        		    	}                    	
                    }
                } else {
                	bOk = false;
                }
	        } else {
				// Providers with capability 2048 must build a camera with a non-null URL root.
				if (provider.hasCapability(2048)) {
					CameraInterface camInterface = CameraFactory.getSingleton().createCamera(context, cam.type,cam.url,cam.username,cam.password,cam.camInstance);
					if (camInterface == null || camInterface.getUrlRoot() == null) {
						bOk = false;
					}
				} else {
					if (!g_bAllowIpCameras) {
						bOk = false;
					} 
				}
	        }
       	 } catch(Exception ex) {
    		bOk = false;
    	 }         
       	return bOk;
    }

	public static void deleteInvalidCameras(Context context, WebCamCamerasDb mDbHelper) {
    	boolean bOk;
        List<CameraRow> cams = mDbHelper.fetchAllRows(false);
        for (CameraRow cam:cams) {                	 
        	bOk = isValidCameraRow(context, cam);
        	if (!bOk) {
        		mDbHelper.deleteRow(cam._id);
        	}
        }      
     }
	
	
}
