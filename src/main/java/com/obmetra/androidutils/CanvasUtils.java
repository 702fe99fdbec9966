/*
 * Measures text as a box whose left and top sit at zero, and draws the text over a rounded
 * background. getTextBoundsAdjusted shifts the Paint.getTextBounds result to the origin and widens
 * it to at least the measured advance. drawText pads that box for the background and places the
 * text by its raw bounds so that both line up at the given corner.
 */
package com.obmetra.androidutils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class CanvasUtils {
	public static void getTextBoundsAdjusted(
			Paint paint, 
			String strText,
			Rect boundsUnadjusted, 
			Rect boundsAdjusted) {
        // Null arguments get local rects, so their results are not returned to the caller.
        if (boundsUnadjusted == null) boundsUnadjusted = new Rect();
        if (boundsAdjusted == null) boundsAdjusted = new Rect();
        
	    paint.getTextBounds(strText, 0, strText.length(), boundsUnadjusted);
	    boundsAdjusted.set(boundsUnadjusted);
	    // put the left/top at zero for ease of use
	    // also, measureText seems to always have a margin of "left"
	    // so doubling the left side is more accurate
	    boundsAdjusted.right += (boundsAdjusted.left)*2;
	    // Example: raw bounds (2,-10,20,3) get right 24 from the line above, then become
	    // (0,0,22,13) after this offset.
	    boundsAdjusted.offset(-boundsAdjusted.left, -boundsAdjusted.top);
	    
	    float fWidth = paint.measureText(strText);
	    if (fWidth > boundsAdjusted.width()) {
	    	// Example: a width of 22 and a measureText of 25.6 give right (int)(22+3.6) = 25.
	    	boundsAdjusted.right = (int)(boundsAdjusted.right + (fWidth-boundsAdjusted.width()));
	    }
	}
	public static void drawText(
			Canvas canvas, 
			Paint paintText, 
			Paint paintBackground,
			String strText, 
			int iLeft, 
			int iTop, 
			Rect boundsAdjusted) {
		Rect boundsUnadjusted = new Rect();
		if (boundsAdjusted == null) boundsAdjusted = new Rect();
		getTextBoundsAdjusted(paintText, strText, boundsUnadjusted, boundsAdjusted);
		
		RectF textBoundsF = new RectF(boundsAdjusted);
	    // Pads 3 pixels on every side before moving the box to (iLeft, iTop).
	    textBoundsF.inset(-3, -3);
	    textBoundsF.offset(iLeft, iTop);
	    canvas.drawRoundRect(textBoundsF, 6, 6, paintBackground);
	    // Subtracting the raw left and top moves the baseline-relative glyph box so its top-left
	    // corner lands at (iLeft, iTop), inside the padded background.
	    canvas.drawText(strText, 
	    		iLeft - boundsUnadjusted.left, 
	    		iTop - boundsUnadjusted.top, 
	    		paintText);
	}
}
