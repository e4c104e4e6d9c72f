/*
 * Shows a live video channel on a SurfaceView and lets it be zoomed, snapshotted and recorded. A
 * decoder gets the frame buffer from initSize (raw RGB 565 pixels) or initJPEGWithInterlace (a
 * compressed JPEG), fills it and then calls drawImage. Those init methods take the ReentrantLock
 * and drawImage releases it, then posts a message that realDraw handles on the draw thread under
 * the same lock. realDraw copies or decodes the buffer into videoBit, paints it centred at (x, y)
 * with the fill or zoom scale, and draws the time text set by setTimeText. Surface callbacks reset
 * the buffer and recompute the geometry, and record calls go to a RecordStream that exists only
 * when the app setting supports recording.
 */
package com.jalsaria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.droidguard.R;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.RecordStream;
import com.jalsaria.utils.SnapshotIO;
import com.jalsaria.utils.interfaces.IChannelViewListener;
import com.jalsaria.utils.interfaces.IClickViewListener;
import com.jalsaria.utils.interfaces.IFPSListener;
import com.jalsaria.utils.interfaces.ISDFullCallback;
import com.jalsaria.utils.interfaces.IScaleViewListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registers itself as the holder callback in init, so surface creation, resize and destruction
 * drive the buffer reset, geometry and draw pausing below.
 */
public class ChannelView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Codec identifiers compared with codecType; realDraw decodes a JPEG only for CODEC_MJPEG and
     * treats every other value as raw RGB 565 pixels.
     */
    static public final int CODEC_MJPEG = 0;
    static public final int CODEC_MPEG4 = 1;
    static public final int CODEC_H264 = 2;

    /**
     * Message codes for ViewHandler: DRAW_VIEW draws a new frame, counting it and taking the
     * latest time text, while DRAW_VIEW_NOT_ADD_COUNT repaints the current frame without either.
     */
    static public final int DRAW_VIEW = 0;
    static public final int DRAW_VIEW_NOT_ADD_COUNT = 1;
    /**
     * Zoom bounds given as multiples of the fill scale; setScaleListener multiplies them by
     * scaleAdjust.
     */
    static public final float MIN_SCALE = 0.5f;
    static public final float MAX_SCALE = 5.0f;

    private final static int INVALID_POINTER_ID = -1;

    SurfaceHolder holder;
    /**
     * Queue that draw messages are posted to: either the caller's handler or a ViewHandler on this
     * view's own thread.
     */
    Handler msgHandler;


    // Codec library functions
    static public native void InitDecoder(String cpuType);
    static public native int UninitDecoder();


    /**
     * Sent as arg1 of each draw message and shown in debug text; the ViewHandler here does not
     * read it.
     */
    public int index = 0;
    private Paint bgPaint = new Paint ();
    private Paint mPaintTimeText = new Paint();
    /**
     * Point in view pixels where the frame centre is drawn; realDraw translates the canvas here
     * before scaling.
     */
    private float x = 0;
    private float y = 0;
    /**
     * When set, frames taller than 300 rows keep half their height; isChangedHeight records that
     * halving so getDecodedHeight can report the full height.
     */
    private boolean isInterlace = false;
    private boolean isChangedHeight = false;
    /**
     * Frame size after any interlace halving, and below it the surface size from surfaceChanged.
     */
    private int width = 0;
    private int height = 0;
    private int drawWidth = 0;
    private int drawHeight = 0;
    private float centerX;
    private float centerY;
    /**
     * Scales that stretch the frame to fill the surface on each axis; scaleAdjust is the current
     * horizontal scale and equals scaleXForFill until the user zooms.
     */
    private float scaleXForFill = 1;
    private float scaleYForFill = 1;
    private float scaleAdjust = 1;
    /**
     * Half the frame size, used as the bitmap offset so the frame centre lands on (x, y).
     */
    private float hWidth;
    private float hHeight;
    private ChannelViewScaleListener scaleListener = null;
    /**
     * Whether the current frame size already has its scale listener; it is cleared whenever the
     * size or codec changes so the geometry is rebuilt.
     */
    boolean bSetScaleListener = false;


    /**
     * Buffer the decoder writes into: width*height*2 bytes of RGB 565 for raw codecs, or a JPEG
     * byte array for MJPEG.
     */
    byte[] mPixel = null;
    /**
     * Record data: the caller fills mBuffer after initRecord, and mHeader keeps the last non-empty
     * buffer for recordStream to fall back on.
     */
    byte[] mBuffer;
    byte[] mHeader;
    RecordStream recordStream = null;

    /**
     * True while realDraw runs, so redrawImage does not queue a repaint during a draw.
     */
    private boolean bDrawing = false;
    /**
     * Set after the first surfaceChanged; until then setNormalScale does nothing because the
     * surface size is unknown.
     */
    private boolean bInitDrawResolution = false;
    private boolean bHideTimeDisplay = false;
    /**
     * New frames drawn since the last getDrawFramesPerSec call.
     */
    private int drawFramesPerSec = 0;
    private String timeText;

    private int codecType = CODEC_H264;
    private long timeZoneOffset = 0;
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Blocks new frames in drawImage and realDraw; repaints of the current frame still run.
     */
    private boolean bStopDraw = false;

    private boolean bAutoSetScaleListener = false;
    private boolean bSetNormalScale = false;
    IChannelViewListener firstFrameCallback = null;

    /**
     * Set when the JPEG path allocates a new buffer so the next realDraw rebuilds the geometry;
     * mjpegSize is how many bytes of mPixel realDraw decodes.
     */
    private boolean bChangedCodec  = false;
    private int mjpegSize = 0;
    
    private Date dateForText = new Date();
    private SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Latest formatted time from setTimeText; realDraw copies it to timeText only for new frames,
     * so a repaint keeps the time of the frame on screen.
     */
    private String mNewTimeText= null; 

    private IClickViewListener onClickCb = null;
    private IScaleViewListener onScaleCb = null;
    
    private IFPSListener fpsListener = null;
    
    HandlerThread mHandlerThread;
    /**
     * Runs draw messages on the looper it is given and calls back into the view it holds.
     */
    static class ViewHandler extends Handler {
        WeakReference<ChannelView> mTarget;
                
        ViewHandler(Looper looper,ChannelView target ) {
            super(looper);
            mTarget = new WeakReference<ChannelView>(target);
        }
        
        ViewHandler( ChannelView target ) {
            mTarget = new WeakReference<ChannelView>(target);
        }

        @Override
        public void handleMessage ( Message msg ) {
        	// The view is held weakly so queued messages do not keep it alive; messages for a
        	// collected view are dropped.
        	ChannelView target = mTarget.get();
            if (target == null)
                return;

            switch(msg.what)
            {
                case DRAW_VIEW:
                {
                    target.realDraw(true);
                }
                break;
                case DRAW_VIEW_NOT_ADD_COUNT:
                    target.realDraw(false);
                break;
            }
        }
    }

    public ChannelView(Context newContext) {
        super(newContext);
    }

    public ChannelView(Context newContext, AttributeSet attributeSet) {
        super(newContext, attributeSet);
    }
    
    /**
     * Enabling installs a pinch and drag listener at once; disabling stops the old one and removes
     * it as the touch listener.
     */
    public void setAutoSetScaleListener(boolean bAutoSetScaleListener) {
    	this.bAutoSetScaleListener = bAutoSetScaleListener;
    	if (this.bAutoSetScaleListener) {
    		setScaleListener();
    	}
    	else {
    		if (this.scaleListener != null) {
    			this.scaleListener.setStopEvent();
    			this.setOnTouchListener(null);
    			this.scaleListener = null;
    		}    		
    	}
    }
    
    /**
     * Resets to fill scale. Example: a 1080x720 surface and a 640x480 frame give centre (543,
     * 363), scaleXForFill 1.6875 and scaleYForFill 1.5. It returns early before the first
     * surfaceChanged or before any frame size is known.
     */
    private void setNormalScale() {
    	if (!bInitDrawResolution || width == 0 || height == 0) {
    		return ;
    	}
    	bSetNormalScale = true;
        centerX = (float)(this.drawWidth + 6) / 2;
        centerY = (float)(this.drawHeight + 6) / 2;

    	scaleXForFill = (float) drawWidth / width;
        scaleYForFill = (float) drawHeight / height;
    	scaleAdjust = scaleXForFill;
        x = centerX;
        y = centerY;
    }

    /**
     * Must run before any draw: it registers the surface callbacks, sets up the paints and creates
     * the draw queue.
     */
    public void init(Handler newHandler) {
        holder = this.getHolder();
        holder.addCallback(this);
        // OEM types 3 and 4 get a translucent grey placeholder; other types get a random opaque
        // colour, so side-by-side empty channels can be told apart.
        if (GlobalSetting.getInstance().getAppSetting().getOEMType() == 4 ||
        		GlobalSetting.getInstance().getAppSetting().getOEMType() == 3) {
        	int bgColor = Color.argb(50, 150, 150, 150);
        	bgPaint.setColor(bgColor);
        }
        else {
	        Random rnd = new Random();
	        bgPaint.setColor( Color.rgb(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)) );
        }
        mPaintTimeText.setColor(Color.YELLOW);
        mPaintTimeText.setAntiAlias(true);  
        mPaintTimeText.setTextSize(this.getResources().getDimension(R.dimen.channelview_fontsize)); 
        mPaintTimeText.setTextAlign(Paint.Align.LEFT);

        // Without a caller's handler, a dedicated HandlerThread is started so decoding and drawing
        // run off the caller's thread.
        if (newHandler == null)
        {
            mHandlerThread = new HandlerThread("drawVideo", 5);
            mHandlerThread.start();
            msgHandler = new ViewHandler(mHandlerThread.getLooper(),this);
        }
        else
            msgHandler = newHandler;
        
        if (GlobalSetting.getInstance().getAppSetting().isSupportRecord())
        	this.recordStream = new RecordStream();
        
        // Starts the frame clock at init so getLastFrameTime has a value before the first
        // setTimeText.
        lastFrameTime = System.currentTimeMillis();
    }
    
    public void setFirstFrameCallback(IChannelViewListener cb) {
    	firstFrameCallback = cb;
    }
    
    /**
     * Returns the JPEG buffer with the lock held; the caller fills it and must then call drawImage
     * on the same thread, which releases the lock.
     */
    public byte[] initJPEGWithInterlace(int nJpegSize,boolean isInterlace){
        lock.lock();
        this.isInterlace = isInterlace;
        mjpegSize = nJpegSize;
        // Reallocates when there is no buffer, the codec changes, or the JPEG no longer fits.
        // Doubling leaves room: a 50000-byte JPEG gets 100000 bytes, an 80000-byte frame reuses
        // it, and a 100000-byte one reallocates.
        if( mPixel==null || codecType != CODEC_MJPEG || mPixel.length<=nJpegSize) {
        	codecType = CODEC_MJPEG;
        	bChangedCodec = true;
    	    bSetScaleListener = false;
    	    bSetNormalScale = false;
    	    this.isChangedHeight = false;                
	        mPixel = new byte[nJpegSize*2];
        }
        return mPixel;
    }
    
    /**
     * Sets the interlace flag first so initSize applies the half-height rule.
     */
    public byte[] initSizeWithInterlace(int newWidth, int newHeight, int type, boolean isInterlace) {
        this.isInterlace = isInterlace;
        return initSize(newWidth, newHeight, type);
    }

    /**
     * Returns the raw pixel buffer with the lock held, as initJPEGWithInterlace does; drawImage
     * releases it.
     */
    public byte[] initSize(int newWidth, int newHeight, int type) {
        lock.lock();
        // Keeps the buffer when the codec and size match. For an interlaced frame taller than 300
        // rows the stored height is half, so 720x576 matches a stored 720x288.
        if ( codecType == type ) {
        	if (isInterlace && newHeight>300) {
        		if (newWidth == width && newHeight/2 == height)
        			return mPixel;
        	}
        	else if (newWidth == width && newHeight == height)
        		return mPixel;
        }
        // A new size or codec: the scale flags are cleared so the geometry is rebuilt below.
        codecType = type;        
    	bSetScaleListener = false;
    	bSetNormalScale = false;
        this.isChangedHeight = false;
        DebugMessage.getInstance().debug("initSize width is "+newWidth +" height is "+newHeight, DebugMessage.DEBUG_NORMAL);
        width = newWidth;
        height = newHeight;
        // The recorder gets the full frame size, before any interlace halving.
        if (GlobalSetting.getInstance().getAppSetting().isSupportRecord()) {
        	recordStream.setFrameSize(newWidth, newHeight);
        }
        // Example: interlaced 720x576 is stored as 720x288, so one RGB 565 buffer holds 720*288*2
        // = 414720 bytes.
        if (isInterlace && height>300) {
        	height /= 2;
        	this.isChangedHeight = true;
        }
        hWidth = (float) (6 + width) / 2;
        hHeight = (float) (6 + height) / 2;

        mPixel = new byte[width * height * 2];
        videoBit = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        // Either a new zoom listener or plain fill geometry for the new size, each only once per
        // size.
        if (this.bAutoSetScaleListener) {
        	if (!bSetScaleListener)
        		this.setScaleListener();
        }
        else {
        	if (!bSetNormalScale)
        		this.setNormalScale();
        }
        return mPixel;
    }
    
    /**
     * Needs the RecordStream that init creates when recording is supported; the caller fills the
     * returned buffer before calling recordStream.
     */
    public byte[] initRecord(int size,int h264ImageSize) {

        mBuffer = new byte[size];
        recordStream.setVideoParams(width, height, h264ImageSize);
        return mBuffer;
    }
    
    /**
     * Also ends the internal draw thread, if init created one; messages queued after that are not
     * handled.
     */
    public void setStopDraw() {
        this.bStopDraw = true;
        if(mHandlerThread!=null)
        {
            mHandlerThread.quit();
            mHandlerThread.interrupt();
        }
    }
    
    /**
     * Needs an existing RecordStream; the current codec is passed on only when recording starts.
     */
    public void setRecord(boolean bRecord) {
    	if (bRecord)
    		recordStream.setCodecType(codecType);
    	
    	recordStream.setRecord(bRecord);
    }
    
    private boolean bTwowayAudio=false;
    public void setTwowayAudio(boolean bTwowayAudio) {
    	this.bTwowayAudio = bTwowayAudio;
    }
    
    /**
     * Uses the time of the last setTimeText as the display time of the recording.
     */
    public void setFirstRecordTime() {
    	recordStream.setFirstRecordTime();
    	recordStream.setAviDisplyTime(dateForText.getTime());
    }
    
    public void setRecordFileName(String str) {
    	recordStream.setRecordFileName(str);
    }
    
    /**
     * Shares the stop flag with setStopDraw but leaves the draw thread running, so drawing can
     * resume.
     */
    public void setPause(boolean bPause) {
    	bStopDraw = bPause;
    	    	
    }
    
    public boolean isPause() {
    	return this.bStopDraw;
    }

    public boolean isRecord() {
    	return ((this.recordStream==null)?false:recordStream.isRecord());
    }
    
    public boolean isTwowayAudio() {
    	return this.bTwowayAudio;
    }
    
    /**
     * Under the lock so a running realDraw finishes first; zero width and height make the next
     * initSize allocate again.
     */
    public void releasePixel() {
        DebugMessage.getInstance().debug("releasePixel", DebugMessage.DEBUG_NORMAL);
        lock.lock();
        height = 0;
        width = 0;
        if (buffer != null)
            buffer.clear();
        if (mPixel != null)
            mPixel = null;
        if (videoBit != null) {
            videoBit.recycle();
            videoBit = null;
        }
        lock.unlock();
    }

    /**
     * With a nonzero offset the time shown is the device clock minus the offset and the argument
     * is ignored; otherwise the frame time given is shown.
     */
    public void setTimeText(long time){
    	if(timeZoneOffset != 0)
			dateForText.setTime(System.currentTimeMillis() - timeZoneOffset);
		else
		{
			dateForText.setTime(time);
			// The formatter is set to UTC only in this branch and stays so for later calls.
			postFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		mNewTimeText= postFormater.format( dateForText );
		float[] mTextWidths = new float[mNewTimeText.length()];
	    mPaintTimeText.getTextWidths(mNewTimeText,mTextWidths);
        
        // Records when the last frame time arrived, read through getLastFrameTime.
        this.lastFrameTime = System.currentTimeMillis();
    }
    
    /**
     * Stores the surface size that the fill geometry and the time text position use.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        this.drawWidth = width;
        this.drawHeight = height;        
        // No frame yet: paints the placeholder colour.
        if (mPixel == null) {
            this.noImage();
        } else {
            // Skipped on the first change after creation; later resizes rebuild the geometry and
            // repaint.
            if (bInitDrawResolution) {
            	if (this.bAutoSetScaleListener)
            		this.setScaleListener();
            	else {
	            	// For MJPEG, clearing the flag makes realDraw rebuild the geometry from the
	            	// next decoded frame.
	            	if (codecType == CODEC_MJPEG) {
	            		bSetNormalScale = false;
	            	}
	            	else {
	            		setNormalScale();
	            	}
            	}
                redrawImage();
            }
        }
        // From here on setNormalScale may use the surface size.
        bInitDrawResolution = true;		        
    }
    
    /**
     * Needs a known frame size. It resets to fill scale, stops any old listener and installs a new
     * one whose limits follow the fill scale: with scaleAdjust 1.6875 they are 0.84375 and 8.4375.
     */
    private void setScaleListener() {
    	if (width == 0 || height == 0)
    		return ;
    	bSetScaleListener = true;
    	setNormalScale();
        if (scaleListener != null) {
            scaleListener.setStopEvent();
            scaleListener = null;
        }
        scaleListener = new ChannelViewScaleListener(this, drawWidth, drawHeight);
        scaleListener.setMinScale(MIN_SCALE * scaleAdjust);
        scaleListener.setMaxScale(MAX_SCALE * scaleAdjust);
        this.setOnTouchListener(scaleListener);
    }
    
    @Override
	public boolean performClick() {
		return super.performClick();
	}
    
    /**
     * A codecType of -1 matches no codec, so the next initSize or initJPEGWithInterlace always
     * allocates a buffer for the new surface.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        mPixel = null;
        codecType = -1;
        bInitDrawResolution = false;
        bPauseBySurfaceDestroyed = false;
    }

    private boolean bPauseBySurfaceDestroyed = false;
    /**
     * Only sets a flag; drawImage, redrawImage and realDraw check it and skip all drawing until
     * the surface is recreated.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
    	bPauseBySurfaceDestroyed = true;
    }

    /**
     * Call after filling the buffer: it releases the lock taken by the init method, so realDraw on
     * the draw thread can take it.
     */
    public void drawImage() {
        if (lock.isLocked()) {
            lock.unlock();
        }
        if(this.bStopDraw || this.bPauseBySurfaceDestroyed)
            return;
        // MJPEG geometry is built in realDraw once the decoded size is known, so only raw codecs
        // set it here.
        if (!bSetNormalScale && codecType != CODEC_MJPEG)
        	setNormalScale();
        Message msg = msgHandler.obtainMessage(DRAW_VIEW);
        msg.arg1 = index;
        msg.sendToTarget();
    }

    /**
     * A repaint of the current frame; it is not queued while a draw is running or the surface is
     * gone.
     */
    public void redrawImage() {
        if (!bDrawing && !this.bPauseBySurfaceDestroyed)
        {
            Message msg = msgHandler.obtainMessage(DRAW_VIEW_NOT_ADD_COUNT);
            msg.arg1 = index;
            msg.sendToTarget();
        }
    }


    ByteBuffer buffer;
    Bitmap videoBit;

    /**
     * bAddCount separates a new frame, which is counted and takes the new time text, from a
     * repaint.
     */
    public void realDraw(boolean bAddCount) {
    	// A paused or stopped view still serves repaints, but not new frames.
    	if (bStopDraw && bAddCount)
    		return ;
    	
    	if(this.bPauseBySurfaceDestroyed)
    		return ;
    	
        bDrawing = true;
        // Held for the whole draw so the decoder cannot refill or replace mPixel mid-draw.
        this.lock.lock();
        //draw canvas
        if (codecType == CODEC_MJPEG) {
            try {
		        BitmapFactory.Options options=new BitmapFactory.Options();
		        // The first pass only reads the JPEG dimensions into options and returns no
		        // bitmap, so videoBit keeps the last frame for a snapshot taken meanwhile. The
		        // second pass decodes using the sample size.
		        options.inJustDecodeBounds=true;
		        BitmapFactory.decodeByteArray(mPixel, 0, mjpegSize, options);
		        int maxWidth = 352;
		        // Rounds the ratio up: a 1280-wide frame gives ceil(3.64) = 4, a 704-wide frame
		        // gives 2.
		        int widthRatio = (int)Math.ceil((double)options.outWidth/maxWidth);
		        if (widthRatio > 1){
		        	options.inSampleSize=widthRatio;
		        }
		        
		        options.inJustDecodeBounds=false;
		        videoBit = BitmapFactory.decodeByteArray(mPixel, 0, mjpegSize, options);

	            // The first decoded image is handed to the callback once, then the callback is
	            // dropped.
	            if (firstFrameCallback != null) {
	            	firstFrameCallback.onGetFirstImage(videoBit);
	            	firstFrameCallback = null;
	            }
            }
            catch (Exception e) {
                // A failed decode leaves videoBit null, so nothing is drawn and the previous frame
                // is lost for snapshots.
                videoBit = null;
            }       
                
	        if (videoBit != null) {
		        // Keeps only the top half of the rows for interlaced frames taller than 300 rows.
		        if(this.isInterlace && videoBit.getHeight()>300) {
		        	videoBit = Bitmap.createBitmap(videoBit,0,0,videoBit.getWidth(),videoBit.getHeight()/2);
		        	this.isChangedHeight = true;
		        }
                Canvas canvas = holder.lockCanvas(null);
                if(canvas != null){
                	try {
                	    canvas.save();
                	    canvas.drawARGB(255, 0, 0, 0);
                	    // The decoded size can change with the sample size or the stream, so the
                	    // geometry is rebuilt whenever it differs or the codec just changed.
                	    if (height != videoBit.getHeight() || width != videoBit.getWidth()
                	    		|| bChangedCodec || !bSetNormalScale) {
                	    	bSetScaleListener = bSetNormalScale = false;
                	    	width = videoBit.getWidth();
                	    	height = videoBit.getHeight();
            			    hWidth =  width / 2.0f;
            		        hHeight = height / 2.0f;
                	        if(bAutoSetScaleListener) {
            	        		if(!bSetScaleListener) {
            	        			setScaleListener();
            	        		}
                	        }
                	        else {
                	        	if (!bSetNormalScale) {
                	        		setNormalScale();
                	        	}
                	        }
                	        bChangedCodec = false;
                	    }        	    
                	    
                		// Translate, then scale, then draw at minus half size, so the frame is
                		// scaled about its centre, which sits at (x, y).
                		canvas.translate(x, y);
                		if( scaleAdjust == scaleXForFill )
                			canvas.scale(scaleXForFill, scaleYForFill);
                		else {
                			// Keeps the fill aspect while zoomed: with fill scales 1.6875 and 1.5
                			// and scaleAdjust 3.375, differ_scale is 2 and the vertical scale is
                			// 3.0.
                			float differ_scale = scaleAdjust / scaleXForFill; 
                			canvas.scale(scaleAdjust,scaleYForFill*differ_scale); 
                		}
                		canvas.drawBitmap(videoBit, -hWidth, -hHeight, null);
                		canvas.restore();    
			    		if(bAddCount)
			    			this.timeText = this.mNewTimeText;
                		if (!this.bHideTimeDisplay && timeText != null) {		                    
                			// Drawn after restore so the text is unscaled, at the bottom-left
                			// corner of the surface.
                			canvas.drawText(this.timeText,2,drawHeight-2,mPaintTimeText);
                		}
                	}
                	catch (Exception e) {} finally {
                		// Posting in finally returns the canvas to the surface even when drawing
                		// throws.
                		holder.unlockCanvasAndPost(canvas);                		
                	}
                }
            }
            else {
            	DebugMessage.getInstance().debug("null image", DebugMessage.DEBUG_STREMER);
            }
        } 
        else {
            // Raw path: the decoder has already written RGB 565 pixels, so they are copied
            // straight into videoBit.
            Canvas canvas = holder.lockCanvas(null);
            if (canvas != null ) {
            	try {
	                canvas.save();  
	                // Wrapping starts at position 0, so every frame is copied from the start of
	                // mPixel.
	                buffer = ByteBuffer.wrap(mPixel);            
	                canvas.drawARGB(255, 0, 0, 0);
	                videoBit.copyPixelsFromBuffer(buffer);
	                if (firstFrameCallback != null) {
	                	firstFrameCallback.onGetFirstImage(videoBit);
	                	firstFrameCallback = null;
	                }
	                
	        		canvas.translate(x, y);
	        		if( scaleAdjust == scaleXForFill)
	        			canvas.scale(scaleXForFill, scaleYForFill);
	        		else {
	        			float differ_scale = scaleAdjust / scaleXForFill; 
	        			canvas.scale(scaleAdjust,scaleYForFill*differ_scale); 
	        		}
	                canvas.drawBitmap(videoBit, -hWidth, -hHeight, null);
		    		canvas.restore();
		    		if(bAddCount)
		    			this.timeText = this.mNewTimeText;

		    		if (!this.bHideTimeDisplay && timeText != null) {		                    			
		    			canvas.drawText(this.timeText,2,drawHeight-2,mPaintTimeText);
		    		}
            	}
            	catch (Exception e) {} finally {
            		holder.unlockCanvasAndPost(canvas);                		
		         }
            }
        }
        // Counting after the unlock; only new frames count toward the rate.
        this.lock.unlock();
        if (bAddCount)
        	drawFramesPerSec++;
        bDrawing = false;
    }


    /**
     * Sends the current record buffer to the RecordStream; errors reset its count and are logged,
     * not rethrown.
     */
    public void recordStream() {
        try {
	    	// An empty buffer while recording reuses the last non-empty one; with none stored yet,
	    	// nothing is written.
	    	if((this.mBuffer == null || mBuffer.length ==0) && recordStream.isRecord()) {
	    		if (mHeader == null)
	    			return ;
	    		mBuffer = mHeader;
	    	}
	    	// Remembers this buffer as the fallback for the next call.
	    	mHeader = mBuffer;
        	recordStream.setFrameData(mBuffer,mHeader);
        	recordStream.record();
        }
        catch (Exception e) {
            e.printStackTrace();
        	recordStream.resetCount();
            Log.d("record", "Can't write stream.");
            Log.d("record", e.toString());
        }
    }

    /**
     * Fills the whole surface with the placeholder colour from init.
     */
    public void noImage() {
        DebugMessage.getInstance().debug("draw noImage "+ index, DebugMessage.DEBUG_VIEW_RECT);
        Canvas canvas = holder.lockCanvas(null);
        if(null == canvas ){return;}

        canvas.drawRect(0, 0, drawWidth, drawHeight, bgPaint);
        holder.unlockCanvasAndPost(canvas);
    }
    
    /**
     * Without a frame it only shows a toast; otherwise it saves a copy of videoBit at a 4:3 size.
     */
    public void saveSnapShot(String fileName) {
    	if (this.videoBit == null) {
            Toast.makeText(ChannelView.this.getContext(), 
           		getResources().getText(R.string.Text_Snapshot_No_Image), Toast.LENGTH_LONG).show();
    	}
    	else {
            Bitmap saveBitOri = Bitmap.createBitmap(this.videoBit, 0, 0, videoBit.getWidth(), videoBit.getHeight());
            // The height is set from the width: 640 wide gives 640x480, whatever the frame height.
            Bitmap saveBit = Bitmap.createScaledBitmap(saveBitOri, width, width*3/4 , false);
    		saveBitOri.recycle();
    		SnapshotIO snapshot = new SnapshotIO();
    		if (snapshot.checkExternalStorage() ) {
    			fileName = fileName.replaceFirst("\\.jpg$", "");	// SnapshotIO and the scan path below add ".jpg"
        		String showMsg ;
        		if (snapshot.saveExternal(saveBit, fileName))
        			showMsg = getResources().getString(R.string.Text_Snapshot_Success);
        		else
        			showMsg = getResources().getString(R.string.Text_Snapshot_Failed);
        		
                Toast.makeText(ChannelView.this.getContext(), showMsg, Toast.LENGTH_LONG).show();
                
                // advise MediaScanner of new file
                String snapFileName = Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + fileName + ".jpg";
                MediaScannerConnection.scanFile(
                        getContext(),
                        new String[] { snapFileName }, null, new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(
                                            String path, Uri uri) {
                                Log.d("record",
                                        String.format(
                                                "Scanned path %s -> URI = %s",
                                                path, uri));
                            }
                        });
    		}
    	    else {
    	    	/**< We will use the internal storage if there is no external storage */
    	        try {      
        	        // Here the name is used as given, with no suffix stripped, and the file is
        	        // private app storage.
        	        OutputStream stream = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);    
                    boolean ret = saveBit.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    stream.close();
                    if (ret)
                        Toast.makeText(
                        	ChannelView.this.getContext(),
                       		getResources().getText(R.string.Text_Snapshot_Success),
                            Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(
                            		ChannelView.this.getContext(),
                           			getResources().getText(R.string.Text_Snapshot_Failed),
                                    Toast.LENGTH_LONG).show();
    	        }
    	        catch (FileNotFoundException e) {   
                    Toast.makeText(
                    		ChannelView.this.getContext(),
                   			getResources().getText(R.string.Text_Snapshot_Failed),
                            Toast.LENGTH_LONG).show();
    	        } catch (IOException e) {
        	           e.printStackTrace();
                       Toast.makeText(
                       		ChannelView.this.getContext(),
                      			getResources().getText(R.string.Text_Snapshot_Failed),
                               Toast.LENGTH_LONG).show();
    	        }
    	    }
    	    // Both storage branches end here, so the scaled copy is freed after saving.
    	    saveBit.recycle();
    	}
    }

    /**
     * For raw codecs the fill scale is restored; MJPEG geometry is rebuilt by realDraw.
     */
    public void reset() {
        if (mPixel != null) {
        	if (codecType != CODEC_MJPEG )
        		setNormalScale();
            redrawImage();
        }
    }
    
    /**
     * Returns and clears the frame count, so the caller must call it once per second for the value
     * to be a rate; more than 10 frames on a frame wider than 1000 pixels asks the listener to
     * lower the bandwidth.
     */
    public int getDrawFramesPerSec() {
    	int ret = drawFramesPerSec;
    	if(this.fpsListener != null 
    	&& ret > 10
		&& this.width > 1000)
    		fpsListener.onNeedToSetBandWidthLow();
    	
    	drawFramesPerSec = 0;
    	gcCount++;
    	// gcCount reaches 6 on every sixth call, which triggers a garbage collection.
    	if(gcCount > 5){
    		gcCount = 0;
    		System.gc();
    	}
        return ret;
    }
    
    private int gcCount =0;

    public int getCodecType () {
        return codecType;
    }

    public int getDecodedWidth() {
        return width;
    }

    // For interlaced video the stored height is half of the original height.
    public int getDecodedHeight() {
    	return ((isChangedHeight)?height*2:height);
    }
    
    public long getLastFrameTime() {
    	return lastFrameTime;
    }
    
    /**
     * Set by init and setTimeText, read through getLastFrameTime.
     */
    private long lastFrameTime=0;
    
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }
    
    public float getImgX() {
	    return x;
    }
    
    public float getImgY() {
    	return y;
    }
    
    public float getScale() {
    	return scaleAdjust;
    }
    
    /**
     * Horizontal scale only; realDraw derives the vertical one as
     * scaleYForFill*scaleAdjust/scaleXForFill.
     */
    public void setScale(float scale) {
    	scaleAdjust = scale;
    }
    
    public void setHideTime(boolean bFlag) {
    	this.bHideTimeDisplay = bFlag;
    }
    
    /**
     * Exact float equality, which holds right after setNormalScale.
     */
    public boolean isAtFillScale() {
        return scaleAdjust == scaleXForFill;
    }

    public void setOnClickCallback ( IClickViewListener cb ) {
        onClickCb = cb;
    }
    
    public void onClick () {
    	DebugMessage.getInstance().debug("onClick", DebugMessage.DEBUG_ACTIVITY);
        if ( onClickCb != null )
            onClickCb.onClick(this);
    }
    
    public void onLongClick () {
        if ( onClickCb != null )
            onClickCb.onLongClick(this);
    }
    
    public void setOnScaleListener ( IScaleViewListener cb ) {
        onScaleCb = cb;
    }
    
    public void onScaleStart () {
        if ( onScaleCb != null )
            onScaleCb.onScaleStart();
    }
    
    public void onScaleEnd () {
        if ( onScaleCb != null )
            onScaleCb.onScaleEnd();
    }

    public void setFPSListener ( IFPSListener l ) {
    	fpsListener = l;
    }
    
    private byte[] audioBuf;
    private int audioBufSize;
    private int audioPortNum;
    
    /**
     * Allocates with the size from setAudioBufSize, which must be called first or the array is
     * empty.
     */
    public byte[] setAudioBuf() {
    	audioBuf = new byte[this.audioBufSize];
    	return audioBuf;
	}
    
    public void setAudioBufSize(int bufSize) {
    	this.audioBufSize = bufSize;
    }
    
    public void setAudioPortNum(int portNum) {
    	this.audioPortNum = portNum;
    }
    
    public byte[] getAudioBuf() {
    	return audioBuf;
    }
    
    public int getAudioBufSize() {
    	return this.audioBufSize;
    }

    public int getAudioPortNum() {
    	return this.audioPortNum;
    }

    /**
     * A nonzero offset makes setTimeText show the device clock minus it instead of the frame time.
     */
    public void setTimeZoneOffset(long offset){
		this.timeZoneOffset = offset;
    }
    
    /**
     * Needs an existing RecordStream; cb is passed to RecordStream.recordStart.
     */
    public void recordStart(ISDFullCallback cb) {
    	recordStream.recordStart(cb);
    }
    
    public boolean isRecordingNow() {
    	return ((this.recordStream==null)?false:recordStream.isRecordingNow());
    }
    /* pass the audio status on to the recorder */
    public void setAudioStatus(boolean bAudioStatus) {
    	// Ignored when init created no RecordStream.
    	if(this.recordStream != null)
    		this.recordStream.setAudioStatus(bAudioStatus);
    }
    
    public boolean isRecordTimeTooShort()
    {
    	// Needs an existing RecordStream; it returns the recorder's own answer.
    	return recordStream.isRecordTimeTooShort();
    }
}
