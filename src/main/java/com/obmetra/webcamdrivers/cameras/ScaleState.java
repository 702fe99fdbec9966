/*
 * Keeps a power-of-two scale-down factor (1 to 8) for visible and hidden views and recomputes both
 * from each source frame's width against the screen width.
 */
package com.obmetra.webcamdrivers.cameras;

import android.graphics.Bitmap;

public class ScaleState{
	boolean _bUseVisibleScaleDownOnly;
	int m_iInitialScaleDown;
	int m_iInitialScaleDownNotVisible;

	public ScaleState(int iInitialScaleDown) {
		// The hidden view starts at twice the visible factor.
		setInitialScaleDown(iInitialScaleDown, iInitialScaleDown*2);
	}

	public void setInitialScaleDown(int iInitialScaleDown, int iInitialScaleDownNotVisible) {
		m_iInitialScaleDown = iInitialScaleDown;
		m_iInitialScaleDownNotVisible = iInitialScaleDownNotVisible;
	}

	public void setUseVisibleScaleDownOnly() {
		_bUseVisibleScaleDownOnly = true;
	}

	public int getScaleDown(boolean bIsVisible) {
		// Once setUseVisibleScaleDownOnly has been called, the visible factor is returned whatever
		// bIsVisible is.
		return (bIsVisible || _bUseVisibleScaleDownOnly ? m_iInitialScaleDown : m_iInitialScaleDownNotVisible);
	}
	public void setLastSize(Bitmap source_bm, int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		if (source_bm != null)
		{
			final int source_width = source_bm.getWidth();
			// Frame width times the factor currently in use for this visibility.
			int iVisibleWidth = (source_width * (bIsVisible || _bUseVisibleScaleDownOnly ? m_iInitialScaleDown : m_iInitialScaleDownNotVisible));
			m_iInitialScaleDown = iVisibleWidth / iScreenWidth;
			// The ratio snaps to a power of two by its highest set bit: 5 gives 4, 3 gives 2, 0
			// gives 1. For example, width 640 with factor 2 on a 400-wide screen gives 1280/400 =
			// 3, so the factor becomes 2.
			if (m_iInitialScaleDown >= 8)
			{
				m_iInitialScaleDown = 8;
			}
			else if ((m_iInitialScaleDown & 4) > 0)
			{
				m_iInitialScaleDown = 4;
			}
			else if ((m_iInitialScaleDown & 2) > 0)
			{
				m_iInitialScaleDown = 2;
			}
			else if ((m_iInitialScaleDown & 1) > 0)
			{
				m_iInitialScaleDown = 1;
			}
			else 
			{
				m_iInitialScaleDown = 1;
			}

			// In that example 1280 exceeds 400, so the hidden factor becomes 4; if the width fits
			// the screen, it becomes 1.
			if (iVisibleWidth > iScreenWidth)
			{
				m_iInitialScaleDownNotVisible = m_iInitialScaleDown * 2;
			}
			else 
			{
				m_iInitialScaleDownNotVisible = 1;
			}
		}
	}
}
