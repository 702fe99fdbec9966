package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;

public class RedirectUtils
{
	/**
	 * Asks strUrl once (without following redirects) and returns where it really is: for a 301/302/303
	 * the Location target (only its scheme://host:port when strUrl is a bare root), otherwise strUrl.
	 * Returns null when there is no answer. Answers are cached in LastBitmapCache.
	 */
	public static String getRealUrlRootForHttp302Redirect(String strUrl)
	{
		String output = LastBitmapCache.getRealUrl(strUrl);
		if (output == null && strUrl != null)
		{
			int iPath = strUrl.indexOf('/', strUrl.indexOf("://") + 3);
			boolean bRootOnly = iPath < 0;
			WebCamUtils.CreateSocketResponse sr = WebCamUtils.getClosedSocketResponse(bRootOnly ? strUrl + "/" : strUrl, null, null, null, null);
			int iStatusCode = sr != null ? sr.getStatusCode() : -1;
			if (iStatusCode > 0)
			{
				output = strUrl;
				String strLocation = null;
				if (iStatusCode == 301 || iStatusCode == 302 || iStatusCode == 303)
					strLocation = WebCamUtils.getHeaderValueFromHeaderBlock(sr.getResponseHeadersString(), "Location");
				if (strLocation != null && strLocation.trim().length() > 0)
				{
					output = WebCamUtils.replaceUrlPath(strUrl, strLocation.trim());
					if (bRootOnly)
					{
						int iEnd = output.indexOf('/', output.indexOf("://") + 3);
						if (iEnd > 0)
							output = output.substring(0, iEnd);
					}
				}
				LastBitmapCache.putRealUrl(strUrl, output);
			}
		}
		return output;
	}
}
