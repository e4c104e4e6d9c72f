/*
 * Shows a DVR's channel views in a flipper, either four per page in a 2x2 grid (quad) or one per
 * page (single). pageIndex is shared by every path, and its meaning depends on the mode: in quad
 * it is a page number, in single it is a zero-based channel. initContentView must run first. The
 * flipper's first size change posts PAGE_INIT, which starts a background draw thread, builds one
 * title/channel view pair per channel and lays out quad pages. Later size changes only re-lay out
 * the existing pages. Flings page through with wrap-around, long presses switch modes and short
 * taps are forwarded to the display window.
 */
package com.jalsaria.hd.contollers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalsaria.hd.views.CustomPageLayout;
import com.jalsaria.hd.views.CustomRelativeLayout;
import com.jalsaria.hd.views.CustomViewFlipper;
import com.jalsaria.hd.views.TitleChannelView;
import com.jalsaria.model.DVRLogin;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.interfaces.IClickViewListener;
import com.jalsaria.view.ChannelView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DVRViewPagerController implements CustomViewFlipper.OnSizeChangedListener, IClickViewListener {

	public interface OnPagerStateChangeListener {
		public void changePage(int index, boolean bSingle);

		public void onFinishInitViews();
	}

	/**
	 * Message codes for pagerUIHander. They tell the first size change (build everything) apart
	 * from later ones (re-layout only).
	 */
	private static final int PAGE_INIT = 0;
	private static final int PAGE_SIZE_CHANGED = 1;

	private OnPagerStateChangeListener pageStateListener = null;
	private DVRPlayerController.OnDVRPlayerStateListener playerStateListener = null;

	private Context context;
	private CustomRelativeLayout displayWindow;
	private DVRLogin loginInfo;
	/**
	 * While set, flings, long presses and changeToQuadView are ignored, so the view stays on the
	 * event channel.
	 */
	private boolean bInEvent = false;
	private boolean bPaused = false;
	private boolean bEnablePinchZoom = false;
	private boolean bInSingleView = false;
	private CustomViewFlipper flipper = null;
	private GestureDetector flipperGD = null;
	/**
	 * Created in initChannelViews and quit in finalize. The channel views send their draw messages
	 * to its looper through drawHandler.
	 */
	HandlerThread mDrawHandlerThread = null;

	private ArrayList<TitleChannelView> channels = new ArrayList<TitleChannelView>();
	private ArrayList<ChannelView> drawViews = new ArrayList<ChannelView>();
	/**
	 * Keeps the first quad build from notifying listeners, because pages are being created rather
	 * than changed.
	 */
	private boolean bFirstTimeSetQuadView = true;
	private boolean bInitChannelViews = false;
	
	public DVRViewPagerController(CustomRelativeLayout layout, DVRLogin loginInfo) {
		this.context = layout.getContext();
		this.displayWindow = layout;
		this.loginInfo = loginInfo;
	}

	public ArrayList<ChannelView> getChannelViews() {
		return drawViews;
	}

	public void setOnPagerStateChangeListener(OnPagerStateChangeListener l) {
		pageStateListener = l;
	}

	public boolean isSingleView() {
		return bInSingleView;
	}

	public void setOnDVRPlayerStateListener(DVRPlayerController.OnDVRPlayerStateListener l) {
		playerStateListener = l;
	}

	public int getCurrentPage() {
		return pageIndex;
	}

	/**
	 * Indexes drawViews with pageIndex as is. In single view that is the channel shown; in quad
	 * view it is the page number.
	 */
	public ChannelView getCurrentChannelView() {
		return drawViews.get(pageIndex);
	}
	
    /**
     * quit stops the draw looper, and messages still queued are dropped.
     */
    public void finalize () {
    	if(mDrawHandlerThread != null)
    	{
    		mDrawHandlerThread.quit();
    		mDrawHandlerThread.interrupt();
    	}
   }


	/**
	 * channel is zero-based and becomes pageIndex directly. The flipper and channel views must
	 * already exist.
	 */
	public void setChannelForPlayEvent(int channel) {
		bInEvent = true;
		pageIndex = channel;
		bInSingleView = true;
		setPagesInSingle(flipper.getWidth(), flipper.getHeight());
	}

	public void returnLiveFromeEvent() {
		bInEvent = false;
	}

	/**
	 * Dividing maps a channel to its quad page. For example, channel 6 goes to page 1, which holds
	 * channels 4 to 7.
	 */
	public void changeToQuadView() {
		if (!bInEvent) {
			if (bPaused) {
				setPause(false);
			}
			// The reset and the zoom switch-off must happen while pageIndex still names the single
			// channel.
			drawViews.get(pageIndex).reset();
			setEnablePinchZoom(false);
			bInSingleView = false;
			pageIndex = pageIndex / 4;
			setPagesInQuad(this.flipper.getWidth(), this.flipper.getHeight());
		}
	}

	/**
	 * Multiplying gives the first channel of the current quad page, so page 2 opens channel 8.
	 * Unlike changeToQuadView, bInEvent is not checked.
	 */
	public void changeToSingleView() {
		bInSingleView = true;
		pageIndex = pageIndex * 4;
		setPagesInSingle(this.flipper.getWidth(), this.flipper.getHeight());
	}

	/**
	 * Only the view at pageIndex is paused. Other channels keep drawing.
	 */
	public void setPause(boolean b) {
		bPaused = b;
		drawViews.get(pageIndex).setPause(b);
	}

	public boolean isPause() {
		return bPaused;
	}

	/**
	 * For example, 25 fps H264 at 1920x1080 gives "FPS: 25\nCodec: H264\nResolution : 1920x1080".
	 * An unlisted codec leaves the codec name empty.
	 */
	public String getCurrentFPSandCodec() {
		ChannelView chView = drawViews.get(pageIndex);
		int fps = chView.getDrawFramesPerSec();
		StringBuffer infoString = new StringBuffer("FPS: ");
		infoString.append(fps);
		infoString.append("\nCodec: ");
		switch (chView.getCodecType()) {
		case ChannelView.CODEC_MJPEG:
			infoString.append("MJPEG");
			break;
		case ChannelView.CODEC_MPEG4:
			infoString.append("MPEG4");
			break;
		case ChannelView.CODEC_H264:
			infoString.append("H264");
			break;
		}
		infoString.append("\n");
		infoString.append("Resolution : " + chView.getDecodedWidth());
		infoString.append("x");
		infoString.append(chView.getDecodedHeight());

		return infoString.toString();
	}

	public void snapshot(String filePath) {
		ChannelView chView = drawViews.get(pageIndex);
		chView.saveSnapShot(filePath);
	}

	public boolean isEnablePinchZoom() {
		return bEnablePinchZoom;
	}

	public void setEnablePinchZoom(boolean b) {
		bEnablePinchZoom = b;
		ChannelView chView = drawViews.get(pageIndex);
		chView.setAutoSetScaleListener(b);
		// While zoom is on, clicks on the channel view come to onClick here, because the flipper's
		// gestures are turned off.
		if (b) {
			chView.setOnClickCallback(this);
		} else {
			chView.setOnClickCallback(null);
		}
	}
	
	public View initContentView() {
		
		flipper = new CustomViewFlipper(context);
		flipper.setListener(this);
		flipper.setOnClickListener(onPagerClickListener);
		// The flipper's later size callbacks drive channel creation, so no pages exist until it is
		// laid out.
		flipper.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		flipper.setOnTouchListener(flipperOntouch);
		flipperGD = new GestureDetector(context, gestureListener);

		return flipper;
	}

    /**
     * Titles are fetched one-based. drawView.index records the zero-based position, which
     * DVRDrawHandler later reads back from arg1.
     */
    private void initChannelViews(int w, int h){
		// init draw handler thread
		mDrawHandlerThread = new HandlerThread("drawVideo", 5);
		mDrawHandlerThread.start();
		drawHandler = new DVRDrawHandler(mDrawHandlerThread.getLooper(), this);
		for (int i = 0; i < loginInfo.getChannelNum(); i++) {
			TitleChannelView titleView = new TitleChannelView(context);
			titleView.setTitle(loginInfo.getChannelTitle(i + 1));
			ChannelView drawView = new ChannelView(context);
			drawView.index = i;
			drawView.init(drawHandler);
			titleView.setChannelView(drawView);
			channels.add(titleView);
			drawViews.add(drawView);
		}
		setPagesInQuad(w, h);
		if(pageStateListener!= null) pageStateListener.onFinishInitViews();
    }
	/**
	 * Rebuilds every page. Page count is the channel count divided by four, rounded up, so 10
	 * channels give 3 pages and the last page holds 2. Slot j%4 is placed 0 top-left, 1 top-right,
	 * 2 bottom-left, 3 bottom-right, each half the width and half the height.
	 */
	private void setPagesInQuad(int w, int h) {
		int halfW = w / 2;
		int halfH = h / 2;
		flipper.removeAllViews();

		// 設定每頁顯示個數
		int totalPage = loginInfo.getChannelNum() / 4;
		if ((loginInfo.getChannelNum() % 4) != 0) {
			totalPage += 1;
		}

		for (int i = 0; i < totalPage; i++) {
			CustomPageLayout aPage = new CustomPageLayout(context);
			aPage.isQuad = true;
			aPage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			// 加入子VIEW
			for (int j = 4 * i; j < 4 * (i + 1) && j < channels.size(); j++) {
				TitleChannelView aChView = channels.get(j);
				aChView.getChView().setHideTime(true);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(halfW, halfH);
				params.topMargin = 0;
				params.leftMargin = 0;
				if ((j % 4 == 1) || (j % 4 == 3)) {
					params.leftMargin = halfW;
				}
				if ((j % 4) >= 2) {
					params.topMargin = halfH;
				}
				aChView.setLayoutParams(params);
				aPage.addView(aChView);
			}
			flipper.addView(aPage);
			// Only the page at pageIndex stays visible. onFling switches visibility by hand as it
			// moves.
			if (i != pageIndex)
				aPage.setVisibility(View.INVISIBLE);
		}
		flipper.setDisplayedChild(pageIndex);
		 // After the first build, pageStateListener must be non-null or this throws.
		 if(!bFirstTimeSetQuadView)
		 {
			    pageStateListener.changePage(pageIndex, false);
		 		if(playerStateListener != null) playerStateListener.onChangeToQuad();
		 }
		 bFirstTimeSetQuadView = false;
	}

	/**
	 * One full-size page per channel with the time shown. pageStateListener is called every time,
	 * so it must be set.
	 */
	private void setPagesInSingle(int w, int h) {

		flipper.removeAllViews();

		for (int i = 0; i < loginInfo.getChannelNum(); i++) {
			CustomPageLayout aPage = new CustomPageLayout(context);
			aPage.isQuad = false;
			aPage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			TitleChannelView aChView = channels.get(i);
			aChView.getChView().setHideTime(false);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
			params.topMargin = 0;
			params.leftMargin = 0;
			aChView.setLayoutParams(params);
			aPage.addView(aChView);
			flipper.addView(aPage);
			if (i != pageIndex)
				aPage.setVisibility(View.INVISIBLE);
		}
		flipper.setDisplayedChild(pageIndex);
		pageStateListener.changePage(pageIndex, true);
 		if(playerStateListener != null) playerStateListener.onChangeToSingle();
	}

	/**
	 * Resizes the pages already in the flipper without rebuilding them. It relies on the flipper
	 * holding exactly the current mode's page count.
	 */
	private void setLayout(int w, int h) {
		if (!bInSingleView) {
			setLayoutInQuad(w, h);
		} else {
			setLayoutInSingle(w, h);
		}
	}

	private void setLayoutInQuad(int w, int h) {

		// 設定每頁顯示個數
		int totalPage = loginInfo.getChannelNum() / 4;
		if ((loginInfo.getChannelNum() % 4) != 0) {
			totalPage += 1;
		}

		for (int i = 0; i < totalPage; i++) {
			CustomPageLayout aPage = (CustomPageLayout) flipper.getChildAt(i);
			aPage.resetChildLayout(w, h);
		}
	}

	private void setLayoutInSingle(int w, int h) {
		for (int i = 0; i < loginInfo.getChannelNum(); i++) {
			CustomPageLayout aPage = (CustomPageLayout) flipper.getChildAt(i);
			aPage.resetChildLayout(w, h);
		}
	}

	// implement SizeChangedListener
	public void onPagerSizeChanged(int w, int h) {

		DebugMessage.getInstance().debug("ViewPager w " + w + " h " + h, DebugMessage.DEBUG_VIEW_RECT);
		Message msg = new Message();
		if (bInitChannelViews) 
		{
			msg.what = PAGE_SIZE_CHANGED;
		}else 
		{
			bInitChannelViews =true;
			msg.what = PAGE_INIT;
		}
		msg.arg1 = w;
		msg.arg2 = h;
		pagerUIHander.sendMessage(msg);

	}

	View.OnClickListener onPagerClickListener = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};

	private int pageIndex = 0;
	GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		private long downTime = 0;

		public boolean onDown(MotionEvent e) {
			downTime = e.getEventTime();
			return false;
		}

		// A swipe counts only when the horizontal travel is more than 60 px. It is ignored while
		// paused, zoomed or in an event. Moving left advances and wraps: with 3 quad pages, page 2
		// goes to 0. Moving right goes back, and page 0 wraps to the last page.
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			boolean bProcess = false;

			if (bPaused || bEnablePinchZoom) {
				return false;
			}
			if (bInEvent) {
				return false;
			}

			System.out.println("onFling");
			if (e1.getX() - e2.getX() > 60.0F) {
				// next
				System.out.println("nextnext");
				// The old page is hidden before the index changes, since only one child is kept
				// visible.
				flipper.getChildAt(pageIndex).setVisibility(View.INVISIBLE);
				pageIndex++;
				if (!bInSingleView) {
					int totalPage = loginInfo.getChannelNum() / 4;
					if ((loginInfo.getChannelNum() % 4) != 0) {
						totalPage += 1;
					}
					pageIndex %= totalPage;
				} else {
					pageIndex %= loginInfo.getChannelNum();
				}
				flipper.getChildAt(pageIndex).setVisibility(View.VISIBLE);
				flipper.showNext();
				System.out.println("pageIndex = " + pageIndex);
				pageStateListener.changePage(pageIndex, bInSingleView);
				bProcess = true;
			} else if (e1.getX() - e2.getX() < -60) {
				// previous
				System.out.println("prevprev");
				flipper.getChildAt(pageIndex).setVisibility(View.INVISIBLE);
				pageIndex--;
				if (pageIndex < 0) {
					if (!bInSingleView) {
						int totalPage = loginInfo.getChannelNum() / 4;
						if ((loginInfo.getChannelNum() % 4) != 0) {
							totalPage += 1;
						}
						pageIndex = totalPage - 1;
					} else {
						pageIndex = loginInfo.getChannelNum() - 1;
					}
				}
				flipper.getChildAt(pageIndex).setVisibility(View.VISIBLE);
				flipper.showPrevious();
				pageStateListener.changePage(pageIndex, bInSingleView);
				System.out.println("pageIndex = " + pageIndex);
				bProcess = true;
			}
			return bProcess;
		}

		// In quad view the pressed quadrant becomes a channel, so page 1, quadrant 2 gives channel
		// 6. A press on an empty slot of the last page points past the last channel; the toggle is
		// undone and nothing happens.
		public void onLongPress(MotionEvent event) {
			if (bInEvent) {
				return;
			}
			System.out.println("LongPress X : " + event.getX() + " Y : " + event.getY());
			// toggle between single and quad view
			bInSingleView = !bInSingleView;

			if (bInSingleView) {
				CustomPageLayout currentPage = (CustomPageLayout) flipper.getChildAt(pageIndex);
				int index = currentPage.indexOfLongPressView(event.getX(), event.getY());
				System.out.println("LongPress index " + (pageIndex * 4 + index));
				if ((pageIndex * 4 + index) >= drawViews.size()) {
					bInSingleView = !bInSingleView;
					return;
				}
				pageIndex = (pageIndex * 4 + index);
				setPagesInSingle(flipper.getWidth(), flipper.getHeight());
			} else {
				changeToQuadView();
			}
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		public boolean onSingleTapUp(MotionEvent e) {
			boolean bProcess = false;
			// Only taps that lift within 100 ms of onDown count as clicks.
			if ((e.getEventTime() - downTime) < 100) {
				onClickViewFlipper();
				bProcess = true;
			}
			return bProcess;
		}

		public void onShowPress(MotionEvent e) {
		}
	};

	/**
	 * The first tap focuses the display window, and a tap while it is focused clicks it.
	 */
	private void onClickViewFlipper() {

		if (!displayWindow.isFocused()) {
			displayWindow.requestFocus();
		} else {
			displayWindow.performClick();
		}
	}

	// click ChView implement IClickViewListener
	public void onClick(View v) {

		if (!displayWindow.isFocused()) {
			displayWindow.requestFocus();
		} else {
			displayWindow.performClick();
		}
	}

	public void onLongClick(View v) {
	}

	View.OnTouchListener flipperOntouch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			return flipperGD.onTouchEvent(event);
		}
	};

	/**
	 * Runs on the draw thread. arg1 selects the channel view, and the two message codes call
	 * realDraw with true or false. The weak reference lets the controller be collected while
	 * messages are still queued.
	 */
	static class DVRDrawHandler extends Handler {

		WeakReference<DVRViewPagerController> mTarget;

		DVRDrawHandler(Looper subLooper, DVRViewPagerController target) {
			super(subLooper);
			mTarget = new WeakReference<DVRViewPagerController>(target);
		}

		/**
		 * Without a looper argument, the handler binds to the calling thread's looper.
		 */
		DVRDrawHandler(DVRViewPagerController target) {
			mTarget = new WeakReference<DVRViewPagerController>(target);
		}

		@Override
		public void handleMessage(Message message) {
			DVRViewPagerController target = mTarget.get();
			if (target == null)
				return;
			int index = message.arg1;
			ChannelView targetView = target.drawViews.get(index);
			switch (message.what) {
			case ChannelView.DRAW_VIEW:
				targetView.realDraw(true);
				break;

			case ChannelView.DRAW_VIEW_NOT_ADD_COUNT:
				targetView.realDraw(false);
				break;
			}
		}
	}

	private Handler drawHandler = null;
	/**
	 * Built at construction, so its messages are handled on the thread that created this
	 * controller.
	 */
	private Handler pagerUIHander = new DVRPagerUIHandler(this);
	
	static class DVRPagerUIHandler extends Handler {

		WeakReference<DVRViewPagerController> mTarget;

		DVRPagerUIHandler(DVRViewPagerController target) {
			mTarget = new WeakReference<DVRViewPagerController>(target);
		}

		@Override
		public void handleMessage(Message message) {
			DVRViewPagerController target = mTarget.get();
			switch (message.what) {
			case PAGE_INIT:
				target.initChannelViews(message.arg1, message.arg2);
				break;
			case PAGE_SIZE_CHANGED:
				target.setLayout(message.arg1, message.arg2);
				break;
			}
		}
	}

	/**
	 * toggles the mode. channel is a one-based string, so "3" on page 0 gives pageIndex 2, and
	 * text that is not a number throws. An index past the last channel undoes the toggle.
	 * Switching back to quad unpauses and divides the index as changeToQuadView does, but the view
	 * is not reset and zoom stays as it was.
	 */
	public void initialWithSingleView(String channel) {
		bInSingleView = !bInSingleView;
		if (bInSingleView) {
			int index = Integer.parseInt(channel) - 1;
			if ((pageIndex * 4 + index) >= drawViews.size()) {
				bInSingleView = !bInSingleView;
			} else {
				pageIndex = (pageIndex * 4 + index);
				setPagesInSingle(flipper.getWidth(), flipper.getHeight());
				DebugMessage.getInstance().debug("Single view with channel:" + (pageIndex + 1), DebugMessage.DEBUG_NOTIFICATION);
			}
		} else {
			if (bPaused) {
				setPause(false);
			}
			pageIndex = pageIndex / 4;
			setPagesInQuad(flipper.getWidth(), flipper.getHeight());
		}
	}

	/**
	 * Returns the same value as getCurrentPage, so it is a channel only in single view.
	 */
	public int getCurrentChannel() {
		return pageIndex;
	}
}
