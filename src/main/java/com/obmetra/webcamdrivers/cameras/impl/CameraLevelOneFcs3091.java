/*
 * Drives cameras that serve single JPEG snapshots over HTTP, choosing between two snapshot paths,
 * and offers a More Options button whose list switches the camera's display mode. getBitmap tries
 * the admin snapshot path first and moves to the mobile path for good after one failure.
 * getMoreLabels borrows the first four sound labels and overrides their descriptions with mode
 * names. extraButtonKeyDown sends the matching display_mode command, and discard clears those
 * overrides.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraLevelOneFcs3091 extends CameraInterface.Stub
{
public static final String CAMERA_LEVELONE_FCS0071 = "LevelOne FCS-0071";
public static final String CAMERA_AIRLIVE_FE200 = "AirLive FE-200";
public static final String CAMERA_PLANET_ICAHM830 = "Planet ICA-HM830";
public static final String CAMERA_LEVELONE_FCS3091 = "LevelOne FCS-3091";


static final int CAPABILITIES = 1;
static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
	ExtraButtons.EXTRA_LABEL.MORE_OPTIONS};

static final String URL_PATH_IMAGE = "/cgi-bin/admin/snapshot.cgi";
static final String URL_PATH_IMAGE_MOBILE = "/tmp/snap.jpg";

/**
 * Once set, it stays true for this instance, so every later frame uses the mobile path.
 */
boolean _bUseMobile;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}


	public CameraLevelOneFcs3091(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}


	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + (_bUseMobile ? URL_PATH_IMAGE_MOBILE : URL_PATH_IMAGE);
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap bmOut = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		// The recursion stops after one retry, because the nested call sees _bUseMobile true and
		// skips this branch. A failing camera therefore costs two requests the first time and one
		// request after that.
		if (!_bUseMobile && bmOut == null)
		{
			// fall back to the mobile snapshot path and retry once
			_bUseMobile = true;
			if (!(Thread.currentThread().isInterrupted()))
			{
				bmOut = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		return(bmOut);
	}


	/**
	 * Built lazily by getMoreLabels. Enum constants are shared, so the description overrides stay
	 * visible everywhere until discard clears them.
	 */
	ExtraButtons.EXTRA_LABEL[] _moreLabels;

	static final String[] g_modeLabels = {"original", "panorama", "quad_source", "triple"};

	@Override
	public void discard()
	{
		if (_moreLabels != null)
		{
			for (ExtraButtons.EXTRA_LABEL label : _moreLabels)
			{
				label.setDescriptionOverride(null);
			}
			_moreLabels = null;
		}
		super.discard();
	}


	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return(ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex));
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] out = null;
		if (ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel))
		{
			out = getMoreLabels();
		}
		return(out);
	}


	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		boolean bOut = false;
		String strUrl = null;

		switch (label)
		{
			case SOUND1:
			case SOUND2:
			case SOUND3:
			case SOUND4:
				String strLabel = label.getDescription(null, null);
				// The label's description becomes the cmd value, so each button sends the mode
				// name that getMoreLabels gave it, for example panorama for the second sound
				// label.
				strUrl = m_strUrlRoot + "/cgi-bin/admin/fe.cgi?action=display_mode&cmd=" + strLabel;

			break;
		}

		// Labels other than the four sound labels send nothing and return false. A true result
		// means only that some text came back.
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
			{
				bOut = true;
			}
			else
			{
				bOut = false;
			}
		}
		return(bOut);
	}


	// reuses the sound labels as display mode buttons
	ExtraButtons.EXTRA_LABEL[] getMoreLabels()
	{
		if (_moreLabels == null)
		{
			ExtraButtons.EXTRA_LABEL[] allLabels  = ExtraButtons.g_extraLabelsSounds;
			int i = 0;
			// Requires g_extraLabelsSounds to hold at least four labels, since the i-th mode name
			// is placed on the i-th sound label.
			_moreLabels = new ExtraButtons.EXTRA_LABEL[g_modeLabels.length];
			for (String strLabel : g_modeLabels)
			{
				_moreLabels[i] = allLabels[i];
				_moreLabels[i].setDescriptionOverride(strLabel);
				i++;
			}
		}
		return(_moreLabels);
	}
}
