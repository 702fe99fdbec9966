/*
 * Draws a grid of camera snapshots inside one custom view, one cell per camera. Each cell can show
 * a name label, a rotating busy arc while the last update failed, and a recording-off icon, and a
 * sound plays when a camera goes from success to failure. Callers size it with setCameraCount (and
 * optionally setColumnCount), then push frames through setCamera. The cell layout, paints and
 * gesture detector are built lazily by initializeGrids on the next onDraw, and rebuilt whenever
 * forceReinitializeGrids clears _bInitializedGrids, for example after a size change. Taps and
 * horizontal flings are turned into a camera index or direction and forwarded to the LoadListener,
 * while a Handler keeps redrawing about once a second as long as any cell is busy.
 */
package com.obmetra.DriverCommonUi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.obmetra.WebCamViewerCommon.R;
import com.obmetra.WebCamViewerCommon.SoundUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;

import java.util.Date;

public class MatrixView extends View {

        /**
         * The constructors only pass through to View; nothing is drawn until setCameraCount
         * supplies m_images, because onDraw falls back to the base drawing while the array is
         * null.
         */
        public MatrixView(Context context) {
                super(context);
        }

        public MatrixView(Context context, AttributeSet attrs) {
                super(context, attrs);
        }

        public MatrixView(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);
        }


        /**
         * onSingleTap and onDoubleTap receive -1 when the touch lies outside every cell, and their
         * return value becomes the gesture detector's result. notifyInitializedGrids is called
         * from initializeGrids on the drawing thread while the view's lock is held, once per
         * rebuild.
         */
        public static interface LoadListener {
        	public boolean onSingleTap(int iCam);
        	public boolean onDoubleTap(int iCam);
            public boolean onFling(int iDir);  // args: direction 0 or 1, by horizontal fling
            public void notifyInitializedGrids();
        };
        /**
         * May stay null; every use in this class checks for null first.
         */
        LoadListener _loadListener;
        public void setLoadListener(LoadListener listener) {
        	_loadListener = listener;
        }

        /**
         * URI string handed to SoundUtils.playRingtoneNotification on a success-to-failure
         * transition; null turns the sound off.
         */
        String _strUriConnLossSound;
        public void setSounds(String strConnLossSound) {
        	_strUriConnLossSound = strConnLossSound;
        }

        /**
         * Per-camera state shared by setCamera, initializeGrids and onDraw; m_corners stays null
         * until the first layout.
         */
        public static class ImageStruct {
                /**
                 * Volatile so that a bitmap written by setCamera from another thread is seen by
                 * onDraw on the UI thread.
                 */
                volatile Bitmap m_image;
                Rect m_corners;
                Date m_updateDatetime;
                String m_strName;
                /**
                 * m_updateWasSuccessful drives the busy arc and the red or white label;
                 * m_previousUpdateWasSuccessful holds the value before the latest setCamera so
                 * onDraw can detect a success-to-failure change.
                 */
                boolean m_updateWasSuccessful;
                boolean m_previousUpdateWasSuccessful;
                /**
                 * A value of 0 means no override, since onDraw only applies it when it is
                 * non-zero.
                 */
                int _textColorOverride;
        	boolean m_bShowRecordingOff = false;
        	boolean m_bBusy;  
                RectF m_rectProgressBar;
                /**
                 * Start angle in degrees of the 45-degree white wedge; it advances by 45 each
                 * second and restarts at 225 when a camera fails right after a success.
                 */
                float m_fProgressBarWedgeStart = 225;
                /**
                 * Time of the last wedge advance; setting it to 0 makes the next draw advance the
                 * wedge at once, because the elapsed time then exceeds 1000 ms.
                 */
                long m_lLastWedgeUpdateMillis;
                /**
                 * Scratch rectangles reused on every draw so onDraw allocates nothing; m_rectTemp
                 * holds first the bitmap destination and then the name's text bounds.
                 */
                Rect m_rectTemp = new Rect();
                RectF m_rectTempF = new RectF();

                ImageStruct() {
                }
        };

        /**
         * Zero or negative means initializeGrids derives the size from the cell width; a positive
         * value is taken as points and clamped to 6..28.
         */
        int _iNameFontSize = -1;
        public void setNameFontSize(int value) {
        	_iNameFontSize = value;
        }
        
    	/**
    	 * When true, every bitmap is stretched to fill its cell, and the black background is
    	 * skipped unless setImageBackground gave a paint.
    	 */
    	boolean _bIgnoreAspectRatio;
    	public void setIgnoreAspectRatio(boolean value) {
    		_bIgnoreAspectRatio = value;
    	}
        
    	/**
    	 * When false, the label background and text are skipped; the recording-off icon and sound
    	 * are still handled, but only for cells with a non-empty name.
    	 */
    	boolean _bDrawName = true;
    	public void setDrawName(boolean value) {
    		_bDrawName = value;
    	}

            
        /**
         * A positive value fixes the column count for both layout and onMeasure; zero or less uses
         * the automatic tables. It only stores the value, so the layout picks it up at the next
         * rebuild, such as after setCameraCount or a size change.
         */
        public void setColumnCount(int value) {
                _iColumnCount = value;
        }
        int _iColumnCount;

        /**
         * Replaces all cell state with fresh ImageStruct objects, discarding bitmaps, names and
         * colors, and marks the layout stale so the next draw rebuilds it; a count of 0 gives an
         * empty array.
         */
        public void setCameraCount(int count) {
                m_images = new ImageStruct[count];
                for(int i=0;i<count;i++)
                        m_images[i] = new ImageStruct();
                forceReinitializeGrids();
        }

        /**
         * Returns null before the first layout, with no cameras, or for an index past the end;
         * otherwise it returns the cell's own Rect, not a new one.
         */
        public Rect getCameraRect(int index) {
                if (!_bInitializedGrids)
                        return(null);
                if (m_images == null)
                        return(null);
                if (index >= m_images.length)
                        return(null);
                ImageStruct imageStruct = m_images[index];
                return(imageStruct.m_corners);
        }

        /**
         * Null updateDatetime or image keeps the previous value, so a failed update without a
         * bitmap leaves the last frame on screen. The index is not range-checked, and the returned
         * cell rectangle is null before layout.
         */
        public Rect setCamera(int index, String strName, Date updateDatetime, boolean updateWasSuccessful, Bitmap image, boolean bShowRecordingOff) {
                if (m_images == null)
                        return(null);

                ImageStruct imageStruct = m_images[index];
                assert(imageStruct != null);

                // The old success flag is saved before it is overwritten, so onDraw can see the
                // change from success to failure and play the sound once.
                imageStruct.m_previousUpdateWasSuccessful = imageStruct.m_updateWasSuccessful;

                imageStruct.m_strName = strName;
                imageStruct.m_updateWasSuccessful = updateWasSuccessful;
                if (updateDatetime != null)
                        imageStruct.m_updateDatetime = updateDatetime;
                if (image != null)
                        imageStruct.m_image = image;

                // On failure the wedge timer is reset so the next draw advances it. The start
                // angle is reset only for a fresh failure, so repeated failures keep rotating. Any
                // pending redraw message is replaced by one sent immediately, which starts the
                // busy animation; before the first layout m_handler is null and no message is
                // sent.
                if (!updateWasSuccessful) {
                        imageStruct.m_lLastWedgeUpdateMillis = 0;
                        if (imageStruct.m_previousUpdateWasSuccessful) {
                                imageStruct.m_fProgressBarWedgeStart = 225;
                        }
                        if (m_handler != null) {
                                m_handler.removeMessages(HANDLER_ANIMATE_BUSY);
                                Message msg = m_handler.obtainMessage(HANDLER_ANIMATE_BUSY, MatrixView.this);
                                m_handler.sendMessage(msg);
                        }
                }

                imageStruct.m_bShowRecordingOff = bShowRecordingOff;
                
                return(imageStruct.m_corners);
        }

        /**
         * Invalidates only this camera's cell, and only when the color actually changes; before
         * layout the rect is null and nothing is redrawn.
         */
        public void setTextColorOverride(int index, final int iColor) {
        	ImageStruct imageStruct = m_images[index];
        	int iColorOld = imageStruct._textColorOverride;
        	imageStruct._textColorOverride = iColor;
        	
        	if (iColor != iColorOld) {
        		final Rect rect = getCameraRect(index);
        		if (rect != null) {
                    // Off the UI thread the invalidate is posted to m_handler, which
                    // initializeGrids creates on the drawing thread, so invalidate still runs
                    // there.
                    if (ThreadUtils.isUiThread()) {
            			invalidate(rect);
                    }
                    else {
                    	m_handler.post(new Runnable() {
        					@Override
        					public void run() {
                    			invalidate(rect);
        					}
                    	});
                    }
        		}
        	}
        }
        
        /**
         * A new Paint is made on each call; onDraw fills the whole canvas with it instead of
         * black.
         */
        public void setImageBackground(int color) {
        	m_paintImageBackground = new Paint();
        	m_paintImageBackground.setColor(color);
        }
        Paint m_paintImageBackground;

        /**
         * Returns the last non-null bitmap given to setCamera, or null when no cameras exist or
         * none was set; the index is not range-checked.
         */
        public Bitmap getBitmapForCamera(int index) {
                if (m_images == null)
                        return(null);
                ImageStruct imageStruct = m_images[index];
                assert(imageStruct != null);
                return(imageStruct.m_image);
        }

        /**
         * Linear search over the cell rectangles. Rect.contains excludes the right and bottom
         * edges, so a boundary pixel belongs to the next cell. Returns -1 before layout, after
         * destroy, or when no cell holds the point.
         */
        public int getCameraIndexForPixel(int x, int y) {
                for(int i=0; m_images != null && i<m_images.length; i++) {
                        ImageStruct imageStruct = m_images[i];
                        if (imageStruct.m_corners != null && imageStruct.m_corners.contains(x, y))
                                return(i);
                }
                return(-1);
        }

        /**
         * Volatile so that destroy setting it to null is seen by other threads calling setCamera
         * or the getters.
         */
        volatile ImageStruct[] m_images;

        /**
         * Grid size in cells: m_matrixWidth is the column count and m_matrixHeight the row count.
         */
        int m_matrixWidth;
        int m_matrixHeight;
        /**
         * Endpoints for Canvas.drawLines, four floats (x0, y0, x1, y1) per divider line; null when
         * the grid is a single cell.
         */
        float[] m_gridPts;
        /**
         * Pixel height of "A" at the label size, used to place the text baseline below the cell's
         * top edge.
         */
        int m_textHeight;

        Paint m_paintProgressBarBackground;
        Paint m_paintProgressBarWedge;
        Paint m_paintTextBackground;
        Paint m_paintText;
        Paint m_paintGrid;
        /**
         * Decoded once at the first layout and reused for every cell.
         */
        Bitmap m_iconRecordingOff;

        private GestureDetectorCompat m_gestureDetector;

        /**
         * The whole layout depends on the view's width and height, so it is marked stale here and
         * rebuilt at the next onDraw.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                forceReinitializeGrids();
        }

        /**
         * Only clears the flag; the rebuild happens on the next draw. It locks the same monitor as
         * initializeGrids, so a clear issued during a rebuild waits for it and then forces another
         * rebuild.
         */
        public void forceReinitializeGrids() {
                synchronized(this) {
                        _bInitializedGrids = false;
                }
        }
        volatile boolean _bInitializedGrids;

        /**
         * The only message code the handler reacts to; each such message triggers one redraw.
         */
        private static final int HANDLER_ANIMATE_BUSY = 0xdeadbeef;
        Handler m_handler;

        /**
         * Called at the start of every onDraw and returns quickly once laid out. It creates the
         * gesture detector once, then under the lock creates the handler once and recomputes grid
         * size, divider lines, cell and arc rectangles, paints and font. The flag is checked again
         * inside the lock because forceReinitializeGrids may run from another thread.
         */
        void initializeGrids() {
                if (!_bInitializedGrids) {

                        if (m_gestureDetector == null) {
                                m_gestureDetector = new GestureDetectorCompat(getContext(),
                                        new GestureDetector.SimpleOnGestureListener() {
                                                @Override
                                                public boolean onDown(MotionEvent e) {
                                                        return(true);  // need to return true so onFling will work.
                                                }

                                                @Override
                                                public boolean onSingleTapConfirmed(MotionEvent e) {
                                                	// Event coordinates are view-relative and truncated
                                                	// to whole pixels; iCam is -1 when the tap lands
                                                	// outside every cell.
                                                	int iCam = getCameraIndexForPixel((int)e.getX(), (int)e.getY());
                                                	return(_loadListener != null ? _loadListener.onSingleTap(iCam) : false);
                                                }

                                                @Override
                                                public boolean onDoubleTap(MotionEvent e) {
                                                	int iCam = getCameraIndexForPixel((int)e.getX(), (int)e.getY());
                                                	return(_loadListener != null ? _loadListener.onDoubleTap(iCam) : false);
                                                }

                                                @Override
                                            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                                                    boolean bRet = true;
                                                    // If either event is missing, the method returns
                                                    // true and nothing is passed to the listener.
                                                    if (e1 != null && e2 != null) {
                                                    final int FLING_MIN_DISTANCE_DP = 120;
                                                    // Converts 120 dp to pixels, rounding to nearest; at
                                                    // density 2.0 this gives (int)(240 + 0.5) = 240 px.
                                                    int flingMinDistance = (int)(FLING_MIN_DISTANCE_DP * getResources().getDisplayMetrics().density + 0.5f);
                                                    // Raw screen coordinates measure the finger's actual
                                                    // travel regardless of where the view sits on
                                                    // screen.
                                                    int deltaX = (int)(e2.getRawX() - e1.getRawX());
                                                    int deltaY = (int)(e2.getRawY() - e1.getRawY());

                                                    int iDir = -1;
                                                    // Only mostly-horizontal gestures count. The parent
                                                    // is asked not to intercept this gesture even when
                                                    // the distance falls below the threshold. Example at
                                                    // density 2.0: deltaX -300 and deltaY 50 is
                                                    // horizontal, -300 < -240, so iDir becomes 1.
                                                    if (Math.abs(deltaX) > Math.abs(deltaY)) {
														ViewParent vp = MatrixView.this.getParent();
														vp.requestDisallowInterceptTouchEvent(true);

														if (deltaX > flingMinDistance) {
															iDir = 0;
														} else if (deltaX < -flingMinDistance) {
															iDir = 1;
														}
                                                    }

                                                    // Returns false for short or vertical flings and
                                                    // when no listener is set, letting the event go
                                                    // unconsumed.
                                                    bRet = (iDir > -1 && _loadListener != null ? _loadListener.onFling(iDir) : false);
                                                    }
                                                    return(bRet);
                                                }
                                        });
                        }

                        synchronized(this) {
                                if (!_bInitializedGrids) {

                                        // A Handler built without a Looper binds to the current
                                        // thread, which here is the UI thread because
                                        // initializeGrids runs from onDraw. Its only job is to
                                        // turn delayed messages into redraws.
                                        if (m_handler == null) {
                                                m_handler = new Handler() {
                                                        public void handleMessage(Message msg) {
                                                                switch(msg.what) {
                                                                case HANDLER_ANIMATE_BUSY:
                                                                        postInvalidate();
                                                                        break;
                                                                }
                                                        }
                                                };
                                        }

                                int iWidth = getWidth();
                                int iHeight = getHeight();

                                // Width below height counts as portrait; a square view uses the
                                // landscape table.
                                boolean bPortrait = (iWidth < iHeight);

                                int count = m_images.length; 

                                // With fixed columns the row count is the rounded-up quotient,
                                // e.g. 7 cameras in 3 columns give 3 rows.
                                if (_iColumnCount > 0) {
                                	// Means we are fixing to a specific number of columns, so calculate everything out
                                	// from there.
                            		m_matrixWidth = _iColumnCount;
                            		Point szCell = calculateCellSizeForFixedColumns(iWidth, _iColumnCount);
                            		m_matrixHeight = calculateCellRowsForFixedColumns(m_images.length, _iColumnCount);
                                }
                                else if (!bPortrait) {
                                        // Landscape table keeps columns at least equal to rows.
                                        // Above 20 cameras a square grid grows until it fits, e.g.
                                        // 21 cameras try 3x3, 4x4, then settle on 5x5 = 25 cells.
                                        if (count <= 2) {
                                                m_matrixWidth = 2;
                                                m_matrixHeight = 1;
                                        }
                                        else if (count <= 4) {
                                                m_matrixWidth = m_matrixHeight = 2;
                                        }
                                        else if (count <= 6) {
                                                m_matrixWidth = 3;
                                                m_matrixHeight = 2;
                                        }
                                        else if (count <= 9) {
                                                m_matrixWidth = m_matrixHeight = 3;
                                        }
                                        else if (count <= 12) {
                                                m_matrixWidth = 4;
                                                m_matrixHeight = 3;
                                        }
                                        else if (count <= 16) {
                                                m_matrixWidth = m_matrixHeight = 4;
                                        }
                                        else if (count <= 20) {
                                                m_matrixWidth = 5;
                                                m_matrixHeight = 4;
                                        }
                                        else {
                                                m_matrixWidth = m_matrixHeight = 2;
                                                while (m_matrixWidth*m_matrixHeight < count) {
                                                        m_matrixWidth++;
                                                        m_matrixHeight = m_matrixWidth;
                                                }
                                        }
                                }
                                else {  // portrait
                                        // Portrait table keeps rows at least equal to columns.
                                        // Above 18 cameras the grid stays twice as tall as wide:
                                        // 19 cameras try 2x4 and 3x6, then settle on 4 columns by
                                        // 8 rows. Every branch in both tables gives columns times
                                        // rows of at least the camera count, so each camera
                                        // receives a cell.
                                        if (count <= 2) {
                                                m_matrixWidth = 1;
                                                m_matrixHeight = 2;
                                        }
                                        else if (count <= 3) {
                                                m_matrixWidth = 1;
                                                m_matrixHeight = 3;
                                        }
                                        else if (count <= 6) {
                                                m_matrixWidth = 2;
                                                m_matrixHeight = 3;
                                        }
                                        else if (count <= 8) {
                                                m_matrixWidth = 2;
                                                m_matrixHeight = 4;
                                        }
                                        else if (count <= 10) {
                                                m_matrixWidth = 2;
                                                m_matrixHeight = 5;
                                        }
                                        else if (count <= 15) {
                                                m_matrixWidth = 3;
                                                m_matrixHeight = 5;
                                        }
                                        else if (count <= 18) {
                                                m_matrixWidth = 3;
                                                m_matrixHeight = 6;
                                        }
                                        else {
                                                m_matrixWidth = 1;
                                                m_matrixHeight = m_matrixWidth*2;
                                                while (m_matrixWidth*m_matrixHeight < count) {
                                                        m_matrixWidth++;
                                                        m_matrixHeight = m_matrixWidth*2;
                                                }
                                        }
                                }
                        
                                m_paintGrid = new Paint();
                                m_paintGrid.setColor(Color.LTGRAY);
                                // One full-length horizontal line per inner row boundary and one
                                // vertical line per inner column boundary, four floats each; a 3x2
                                // grid needs (2 + 1) * 4 = 12 floats. Lines cross the whole view
                                // even when the last row is only partly filled.
                                m_gridPts = null;
                                if (m_matrixWidth > 1 || m_matrixHeight > 1) {
                                        m_gridPts = new float[(m_matrixWidth-1+m_matrixHeight-1)*4];
                                        int iGrid = 0;
                                        for(int i=1; i<m_matrixHeight; i++) {
                                                // Integer positions, e.g. height 1000 with 3 rows
                                                // puts lines at 333 and 666.
                                                int j = i*iHeight/m_matrixHeight;
                                                m_gridPts[iGrid++] = 0;
                                                m_gridPts[iGrid++] = j;
                                                m_gridPts[iGrid++] = iWidth;
                                                m_gridPts[iGrid++] = j;
                                        }
                                        for(int i=1; i<m_matrixWidth; i++) {
                                                int j = i*iWidth/m_matrixWidth;
                                                m_gridPts[iGrid++] = j;
                                                m_gridPts[iGrid++] = 0;
                                                m_gridPts[iGrid++] = j;
                                                m_gridPts[iGrid++] = iHeight;
                                        }
                                }

                        
                                // Cells are filled row by row, camera i at column i % columns and
                                // row i / columns; grid positions past the camera count stay
                                // empty.
                                for(int y=0; y<m_matrixHeight; y++) {
                                        for(int x=0; x<m_matrixWidth; x++) {
                                                int i = y*m_matrixWidth+x;
                                                if (i < m_images.length) {
                                                        ImageStruct imageStruct = m_images[i];
                                                        imageStruct.m_corners = new Rect();
                                                        // Left is x*W/cols while the width is W/cols, both
                                                        // integer divisions, so a cell can end a pixel
                                                        // before the next begins. With W = 1000 and 3
                                                        // columns the lefts are 0, 333 and 666, and the last
                                                        // cell ends at 999.
                                                        imageStruct.m_corners.left = x*iWidth/m_matrixWidth;
                                                        imageStruct.m_corners.right = imageStruct.m_corners.left + iWidth/m_matrixWidth;
                                                        imageStruct.m_corners.top = y*iHeight/m_matrixHeight;
                                                        imageStruct.m_corners.bottom = imageStruct.m_corners.top + iHeight/m_matrixHeight;

                                                        imageStruct.m_rectProgressBar = new RectF();
                                                        // Arc radius is one eighth of the cell's shorter
                                                        // side: a 333x250 cell gives 250 / 2 * 0.25 = 31.25
                                                        // px, centered in the cell.
                                                        float fRadius = imageStruct.m_corners.width();
                                                        if (fRadius > imageStruct.m_corners.height())
                                                                fRadius = imageStruct.m_corners.height();
                                                        fRadius = fRadius/2*0.25f;
                                                        imageStruct.m_rectProgressBar.set(imageStruct.m_corners.centerX()-fRadius,
                                                                        imageStruct.m_corners.centerY()-fRadius, 
                                                                        imageStruct.m_corners.exactCenterX()+fRadius,
                                                                        imageStruct.m_corners.centerY()+fRadius);
                                                }
                                        }
                                }

                                m_paintTextBackground = new Paint();
                                m_paintTextBackground.setColor(Color.BLACK);
                                m_paintTextBackground.setAlpha(128);
                                m_paintText = new Paint();
                                // Scale the name font with the cell width in inches.
                                Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
                                float scale = getResources().getDisplayMetrics().density;
                                float f = _iNameFontSize;  // font size in points, i.e. 72 points per inch
                                if (_iNameFontSize <= 0) {
                                f = (float)iWidth/(160.f*scale);  // now we have inches
                                f = (float)f/(float)m_matrixWidth;
                                f = f/22f*72;
                                }
                                // Example with no fixed size: width 1080 px, density 3 and 2
                                // columns give 1080 / 480 = 2.25 in, then 1.125 in per column and
                                // 1.125 / 22 * 72 = 3.7 pt. This is clamped up to 6 pt, which
                                // converts back to 6 / 72 * 160 * 3 = 40 px.
                                f = Math.max(f, 6);
                                f = Math.min(f, 28);
                                f = (f/72*160*scale);  // convert back to pixels
                                m_paintText.setTextSize(f);
                                m_paintText.setTypeface(font);
                                m_paintText.setAntiAlias(true);
                                Rect rectTemp = new Rect();
                                // The height of a capital letter serves as the baseline offset, so
                                // the name sits just below the top of its cell.
                                m_paintText.getTextBounds("A", 0, 1, rectTemp);
                                m_textHeight = rectTemp.bottom-rectTemp.top;

                                // Stroke width is 10 dp divided by half the larger grid dimension,
                                // never below 2 dp: a 4x4 grid gives 10 / 2 = 5 dp, or 15 px at
                                // density 3, while 2x2 or smaller grids get 10 dp.
                                float fScaleDown = (m_matrixWidth < m_matrixHeight ? m_matrixHeight : m_matrixWidth)/2.f;
                                float fStrokeWidth = Math.max(2, 10.f/fScaleDown);
                                fStrokeWidth *= getResources().getDisplayMetrics().density;

                                m_paintProgressBarBackground = new Paint();
                                m_paintProgressBarBackground.setColor(Color.LTGRAY);
                                m_paintProgressBarBackground.setStyle(Paint.Style.STROKE);
                                m_paintProgressBarBackground.setStrokeWidth(fStrokeWidth);
                                m_paintProgressBarBackground.setAlpha(128);

                                m_paintProgressBarWedge = new Paint();
                                m_paintProgressBarWedge.setColor(Color.WHITE);
                                m_paintProgressBarWedge.setStyle(Paint.Style.STROKE);
                                m_paintProgressBarWedge.setStrokeWidth(fStrokeWidth);

                                // Set only after every cell rectangle and paint exists, so
                                // getCameraRect returns rectangles only from a finished layout.
                                _bInitializedGrids = true;
                                
                                if (_loadListener != null)
                                	_loadListener.notifyInitializedGrids();
                                }
                        }
                        
                        // The icon is loaded once, during the first rebuild, and kept across later
                        // rebuilds.
                        if (m_iconRecordingOff == null)
                        	m_iconRecordingOff = BitmapFactory.decodeResource(getResources(), R.drawable.record_off);
                }
        }

        @Override
        protected void onDraw(Canvas canvas) {
                // No camera array (never set, or after destroy) leaves only the base View drawing.
                if (m_images == null) {
                        super.onDraw(canvas);
                        return;
                }

                // Must run before anything below, which reads the cell rectangles, paints and
                // handler that it creates.
                initializeGrids();

                // A paint from setImageBackground wins; otherwise the canvas is cleared to black
                // unless aspect ratio is ignored, since stretched images cover their cells anyway.
                if (m_paintImageBackground != null) {
                	canvas.drawPaint(m_paintImageBackground);
                }
                else if (!_bIgnoreAspectRatio) {
                	canvas.drawColor(Color.BLACK);
                }

                if (m_gridPts != null)
                        canvas.drawLines(m_gridPts, m_paintGrid);

                // Set when any cell is still waiting for a successful update, so a follow-up
                // redraw is scheduled after the loop.
                boolean bAnimateBusy = false;
                for(int i=0; i<m_images.length; i++) {
                        ImageStruct imageStruct = m_images[i];

                        Bitmap b = imageStruct.m_image;
                        if (b != null) {
                                // Works on a copy of the cell shrunk by one pixel at top and
                                // bottom, leaving the cell rectangle itself unchanged.
                                imageStruct.m_rectTemp.set(imageStruct.m_corners);
                                imageStruct.m_rectTemp.inset(0, 1);  // avoid drawing over grid lines

                                // Aspect ratios within 20% of each other are simply stretched.
                                float fAspectSrc = (float)b.getWidth()/(float)b.getHeight();
                                float fAspectDest = (float)imageStruct.m_rectTemp.width()/(float)imageStruct.m_rectTemp.height();
                                // The ratio compares source and cell shapes. A 640x480 source
                                // (1.333) in a 333x248 cell (1.343) gives 0.99 and is stretched.
                                // In a 500x200 destination (2.5) it gives 0.53, so it is
                                // pillarboxed: width (int)(200 * 1.333) = 266, left shifted by
                                // (500 - 266) / 2 = 117.
                                float fDiffAspectRatio = fAspectSrc/fAspectDest;
                                boolean bIgnoreAspectRatio = (_bIgnoreAspectRatio || (fDiffAspectRatio >= 0.8f && fDiffAspectRatio <= 1.2f));
                                if (!bIgnoreAspectRatio) {
                                		// Letterbox to keep the source aspect ratio.
                                		if (fAspectSrc>fAspectDest) {
                                			int iDestHeight = (int)((float)imageStruct.m_rectTemp.width()/fAspectSrc);
                                			imageStruct.m_rectTemp.top += (imageStruct.m_rectTemp.height()-iDestHeight)/2;
                                			imageStruct.m_rectTemp.bottom = imageStruct.m_rectTemp.top+iDestHeight;
                                		}
                                		else if (fAspectSrc<fAspectDest) {
                                			int iDestWidth = (int)((float)imageStruct.m_rectTemp.height()*fAspectSrc);
                                			imageStruct.m_rectTemp.left += (imageStruct.m_rectTemp.width()-iDestWidth)/2;
                                			imageStruct.m_rectTemp.right = imageStruct.m_rectTemp.left+iDestWidth;
                                		}
                                }
                                // A null source rectangle draws the whole bitmap scaled into the
                                // destination; a null paint uses default drawing.
                                canvas.drawBitmap(b, null, imageStruct.m_rectTemp, null);
                        }

                        if (!imageStruct.m_updateWasSuccessful) {
                                if ((System.currentTimeMillis() - imageStruct.m_lLastWedgeUpdateMillis) > 1000) {  // only update the progress wedge every second, not with every animation tick
                                        // The wedge steps 225, 270, 315, 0, 45 and onward,
                                        // wrapping at 360, at most once per second.
                                        imageStruct.m_fProgressBarWedgeStart += 45;
                                        imageStruct.m_fProgressBarWedgeStart = (float)imageStruct.m_fProgressBarWedgeStart%360;
                                        imageStruct.m_lLastWedgeUpdateMillis = System.currentTimeMillis();
                                }
                                bAnimateBusy = true;
                                // A full translucent gray ring is drawn first, then the 45-degree
                                // white wedge over it at the current start angle.
                                canvas.drawArc(imageStruct.m_rectProgressBar, 0, 360, false, m_paintProgressBarBackground);
                                canvas.drawArc(imageStruct.m_rectProgressBar, imageStruct.m_fProgressBarWedgeStart,45, false, m_paintProgressBarWedge);
                        }

                        if (imageStruct.m_strName != null && imageStruct.m_strName.length() > 0) {
                                // Shrinks the shared text paint by one pixel at a time until the
                                // name is narrower than its cell, stopping at 2 px. The smaller
                                // size stays on the shared paint, so later cells and frames start
                                // from it until initializeGrids makes a new paint.
                                while(true) {
                                        m_paintText.getTextBounds(imageStruct.m_strName, 0, imageStruct.m_strName.length(), imageStruct.m_rectTemp);
                                        int iWidth = imageStruct.m_rectTemp.width();
                                        if (iWidth < imageStruct.m_corners.width())
                                                break;
                                        float fSize = m_paintText.getTextSize();
                                        if (fSize <= 2)
                                                break;
                                        fSize--;
                                        m_paintText.setTextSize(fSize);
                                }
                                imageStruct.m_rectTempF.set(imageStruct.m_rectTemp);
                                // The label box is placed 10 px right of and 8 px below the cell's
                                // top-left corner, then grown by 2 px horizontally and 3 px
                                // vertically on each side.
                                imageStruct.m_rectTempF.offsetTo(imageStruct.m_corners.left+10, imageStruct.m_corners.top+8);
                                imageStruct.m_rectTempF.inset(-2, -3);
                                if (_bDrawName)
                                	canvas.drawRoundRect(imageStruct.m_rectTempF, 6, 6, m_paintTextBackground);
                                // Green means the last update succeeded. After a failure the name
                                // turns red if an update time is known and the image is not the
                                // shared loading bitmap, and white otherwise. A non-zero override
                                // replaces any of these.
                                int iColor = Color.GREEN;
                                if (!imageStruct.m_updateWasSuccessful) {
                                        if (imageStruct.m_updateDatetime != null && (imageStruct.m_image != LastBitmapCache.getBitmapLoading(getResources())))
                                                iColor = Color.RED;
                                        else
                                                iColor = Color.WHITE;
                                }
                                if (imageStruct._textColorOverride != 0)
                                	iColor = imageStruct._textColorOverride;
                                m_paintText.setColor(iColor);
                                if (_bDrawName)
                                	canvas.drawText(imageStruct.m_strName, imageStruct.m_corners.left+10, imageStruct.m_corners.top+m_textHeight+8, m_paintText);
                        
                                if (imageStruct.m_bShowRecordingOff) {
                                	// The icon is drawn in a box whose right edge is 10 px inside
                                	// the cell's right side and whose top is 5 px below the cell
                                	// top; it is text height + 6 wide and text height + 3 tall,
                                	// e.g. 26 by 23 px for 20 px text.
                                	imageStruct.m_rectTempF.left = imageStruct.m_corners.right-10;
                                	imageStruct.m_rectTempF.right = imageStruct.m_rectTempF.left;
                                	imageStruct.m_rectTempF.top = imageStruct.m_corners.top+5;
                                	imageStruct.m_rectTempF.bottom = imageStruct.m_rectTempF.top+imageStruct.m_rectTemp.height()+3;
                                	imageStruct.m_rectTempF.left -= (imageStruct.m_rectTemp.height()+6);
                                	
                                	canvas.drawBitmap(m_iconRecordingOff, null, imageStruct.m_rectTempF, null);
                                }
                                
                                
                                // Plays only on a success-to-failure change. Clearing the previous
                                // flag keeps later redraws from repeating the sound until
                                // setCamera records another success and failure. This check only
                                // runs for cells with a non-empty name.
                                if (_strUriConnLossSound != null && imageStruct.m_previousUpdateWasSuccessful && !imageStruct.m_updateWasSuccessful) {
                                        SoundUtils.playRingtoneNotification(getContext().getApplicationContext(), _strUriConnLossSound);
                                        imageStruct.m_previousUpdateWasSuccessful = false;
                                }
                        }
                }

                // Schedules a single redraw one second out unless one is already queued. The
                // handler's postInvalidate leads back here, so the loop runs until no cell is
                // busy.
                if (bAnimateBusy && !m_handler.hasMessages(HANDLER_ANIMATE_BUSY)) {
                        Message msg = m_handler.obtainMessage(HANDLER_ANIMATE_BUSY, MatrixView.this);
                        m_handler.sendMessageDelayed(msg, 1000);
                }

                super.onDraw(canvas);
        }

        /**
         * Drops the bitmaps and recording-off flags but keeps names, status, colors and layout; it
         * does not itself trigger a redraw.
         */
        public void clearImages() {
                if (m_images != null) {
                        for(ImageStruct struct : m_images) {
                                struct.m_image = null;
                                struct.m_bShowRecordingOff = false;
                        }
                }
        }

        /**
         * Removes queued redraws, releases the bitmaps and clears the array, after which onDraw
         * draws nothing, setCamera returns null and getCameraIndexForPixel returns -1.
         */
        public void destroy() {
        	if (m_handler != null)
        		m_handler.removeMessages(HANDLER_ANIMATE_BUSY);
                clearImages();
                m_images = null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
                // The detector exists only after the first layout, so touches before the first
                // draw with cameras get View's default handling.
                return(m_gestureDetector == null ? super.onTouchEvent(event) : m_gestureDetector.onTouchEvent(event));
        }



        // Given a desired number of columns to be fixed, figure out what column size we get.
        // Measure in pixels.
        static Point calculateCellSizeForFixedColumns(int iViewWidth, int iColumnCount) {
				int iCellWidth = iViewWidth/iColumnCount;
				// Cells are assumed to be 4:3: width 1000 with 3 columns gives 333 by (333 * 480)
				// / 640 = 249 px. The column count must be positive; both callers check this.
				int iCellHeight = iCellWidth*480/640;
        		
				Point output = new Point(iCellWidth, iCellHeight);
				return(output);
        }
        
        // Given the number of cam/frames to display, and the number of columns in, how many rows does
        // this need?
        // Measure in cells
        static int calculateCellRowsForFixedColumns(int iCamCount, int iColumnCount) {
				int output = ((iColumnCount-1+iCamCount)/iColumnCount);  // i.e. 4 images, column size 3, gives 2 rows
				return(output);
        }

        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
               // Exact and at-most height specs take the default measurement. Only an unspecified
               // height mode computes a height here.
               int widthMode = MeasureSpec.getMode(widthMeasureSpec);
               int widthSize = MeasureSpec.getSize(widthMeasureSpec);
               int heightMode = MeasureSpec.getMode(heightMeasureSpec);
               int heightSize = MeasureSpec.getSize(heightMeasureSpec);

               if (heightMode == MeasureSpec.EXACTLY) {
                    //Must be this size
                    super.onMeasure(widthMeasureSpec,heightMeasureSpec);
               } else if (heightMode == MeasureSpec.AT_MOST) {
                    //Can't be bigger than...
                    super.onMeasure(widthMeasureSpec,heightMeasureSpec);
               } else {
            	   super.onMeasure(widthMeasureSpec,heightMeasureSpec);

            	   // Relies on the parent being a View that has already been measured.
            	   int iParentWidth = ((View) getParent() ).getMeasuredWidth();
            	   int iParentHeight = ((View) getParent() ).getMeasuredHeight();

            	   // A zero height falls back to the parent's measured height minus its top
            	   // margin; the parent's layout params must be MarginLayoutParams for the cast to
            	   // succeed.
            	   if (heightSize == 0) {
            		   // Take the whole parent height, minus its top margin.
            		   ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)((View) getParent() ).getLayoutParams();
            		   int iTopMargin = p.topMargin;
            		   
            		   heightSize = iParentHeight-iTopMargin;
            	   }
            	   
					// With fixed columns the height becomes rows times the 4:3 cell height, e.g.
					// width 1000, 3 columns and 7 cameras give 3 * 249 = 747 px. Without cameras
					// one row is assumed.
					if (_iColumnCount > 0) {
						Point szCell = calculateCellSizeForFixedColumns(widthSize, _iColumnCount);
						int iRows = calculateCellRowsForFixedColumns(m_images != null ? m_images.length : 1, _iColumnCount);
						heightSize = iRows*szCell.y;
					}
                    
                   // The width is taken from the spec as given; only the height is computed here.
                   setMeasuredDimension(widthSize, heightSize);
               }                
      	
		}            
}
