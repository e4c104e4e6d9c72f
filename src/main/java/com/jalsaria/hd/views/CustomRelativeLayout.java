/*
 * A player tile that may hold a controller and turns clicks, focus changes and drops into
 * IOnViewStateChanged callbacks tagged with siteIndex. connect builds a controller, gives it this
 * view for display and logs it in; disconnect only logs out, and removeController drops the
 * controller, resets the background, leaves fullscreen and reports the disconnect. The background
 * shows state: white when focused with a controller, yellow while a drag hovers over an unfocused
 * tile, black otherwise. siteIndex is -1 until setSiteIndex is called, and callbacks carry that
 * value.
 */
package com.jalsaria.hd.views;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalsaria.hd.contollers.BasicPlayerController;
import com.jalsaria.hd.contollers.IPCamPlayerController;
import com.jalsaria.model.BookmarkData;

public class CustomRelativeLayout extends RelativeLayout implements
		View.OnFocusChangeListener, View.OnClickListener {
	/**
	 * Every callback that takes an index gets this tile's siteIndex; connectByDrag also gets the
	 * integer parsed from the dropped text.
	 */
	public interface IOnViewStateChanged {
		void onFullscreenStateChange(View v, boolean bFullscreen);
		void onAudioStateChanged(int index, boolean bAudioOn);
		void onFinishDisconnected(int index);
		void onFocused(int index);
		void onClearFocused(int index);
		void connectByDrag(int index, int position);
	}
	
	private IOnViewStateChanged viewStateListener = null;
  /**
   * Toggled by a click on the focused tile and forced back to false by removeController.
   */
  private boolean bFullScreen = false;
  private int siteIndex = -1;
  
  /**
   * Non-null means connected; isConnected, isIPCamConnected and getController all read this
   * reference.
   */
  BasicPlayerController controller = null;

  public CustomRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    // The tile listens for its own clicks and focus changes and installs the drag handler.
    setOnClickListener(this);
    setOnFocusChangeListener(this);
    setOnDragListener(new DragEventListener());
  }
  
  public boolean isIPCamConnected() {
		// Also false when no controller is set, because instanceof on null is false.
		return controller instanceof IPCamPlayerController;
	}

  public void setSiteIndex(int i) {
  	siteIndex = i;
  }
  
  public void setViewStateListener(IOnViewStateChanged listener) {
  	viewStateListener = listener;
  }

  @Override
  public void onClick(View view) {
  	// A click toggles fullscreen only on a focused tile that has a controller; the listener hears
  	// of the change before the controller does.
  	if(isFocused() && controller != null) {
  		bFullScreen = !bFullScreen;
      if(viewStateListener != null) {
      	viewStateListener.onFullscreenStateChange(this, bFullScreen);
      }
      controller.setFullScreen(bFullScreen);
  	}
  }

  public boolean isFullScreen() {
    return bFullScreen;
  }
  
  public boolean isConnected() {
    return controller != null;
  }

  public void connect(BookmarkData data) {
    // Overwrites any previous controller reference; setDisplayView and login run only when
    // creation returns a controller.
    controller = BasicPlayerController.createController(getContext(), data, siteIndex);
    if(controller != null) {
    	controller.setDisplayView(this);
    	controller.login();
    }
  }

  public void disconnect() {
    // Needs a controller; the reference stays set until removeController runs.
    controller.logout();
  }

  public void removeController() {
  	if(controller != null) {
  		// The info text view is detached before the reference is dropped.
  		controller.setInfoTextView(null);
  		controller = null;
  		clearFocus();
  		setBackgroundColor(Color.BLACK);
  		// Fullscreen is left and reported before onFinishDisconnected, so the listener sees both
  		// events in that order.
  		if(bFullScreen) {
  			bFullScreen = !bFullScreen;
      	if(viewStateListener != null) {
      		viewStateListener.onFullscreenStateChange(this, bFullScreen);
      	}
  		}
  		if(viewStateListener != null) {
  			viewStateListener.onFinishDisconnected(siteIndex);
  		}
  	}
  }
  
  @Override
  public void setVisibility(int visibility) {
  	super.setVisibility(visibility);
  	
  	// A NullPointerException while updating children is caught and printed instead of propagating.
  	try{
	  	for(int i=0; i<getChildCount();i++) {
	  		View view = getChildAt(i);
	  		view.setVisibility(visibility);
	  	}
	  } catch(NullPointerException e) {
	  	System.out.println(e.toString());
  	}
  }
  
  public BasicPlayerController getController() {
  	return controller;
  }
  
  public void onRequestAudioResult() {
  	// Needs a controller; the audio state is passed on only while this tile has focus.
  	boolean bAudioOn = controller.isAudioOn();
    if(viewStateListener != null && isFocused()) {
    	viewStateListener.onAudioStateChanged(siteIndex, bAudioOn);
    }
  }

  @Override
	public void onFocusChange(View v, boolean hasFocus) {
  	// On a tile without a controller, focus changes neither recolor it nor notify the listener.
  	if(controller != null) {
	  	System.out.println("onFocusChange "+hasFocus);
	  	if(hasFocus) {
	      setBackgroundColor(Color.WHITE);
	      if(viewStateListener != null) {
	      	viewStateListener.onFocused(siteIndex);
	      }
	  	} else {
	  		setBackgroundColor(Color.BLACK);
	  		if(viewStateListener != null) {
	  			viewStateListener.onClearFocused(siteIndex);
	  		}
	  	}
  	}
	}
	
	@Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
  }

	protected class DragEventListener implements OnDragListener {
	  /**
	   * While false, debugMessageAboutDrag prints nothing.
	   */
	  private boolean bDebugDrag = false;
    
    @Override
    public boolean onDrag(View v, DragEvent event) {
    	boolean flag = true;
      int action = event.getAction();
      switch (action) {
        case DragEvent.ACTION_DRAG_STARTED:
        	// Returning false here declines the drag, so only plain-text drags reach the later
        	// events on this view.
        	if(event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
        		debugMessageAboutDrag(siteIndex+" : ACTION_DRAG_STARTED accepted.\n");
        	} else {
        		debugMessageAboutDrag(siteIndex+" : ACTION_DRAG_STARTED rejected.\n");
        		flag = false;
        	}
        	break;
        	
        case DragEvent.ACTION_DRAG_ENTERED:
			    debugMessageAboutDrag(siteIndex+" : ACTION_DRAG_ENTERED.\n");
			    
			    // A focused tile keeps its white background while a drag passes over it.
			    if(!v.isFocused()) {
				    v.setBackgroundColor(Color.YELLOW);
			    }
			    break;
			    
        case DragEvent.ACTION_DRAG_LOCATION:
          debugMessageAboutDrag(siteIndex+" : ACTION_DRAG_LOCATION - "+event.getX()+" : "+event.getY()+"\n");
          break;
          
        case DragEvent.ACTION_DRAG_EXITED:
        	debugMessageAboutDrag(siteIndex+" : ACTION_DRAG_EXITED.\n");
        	
			    if(!v.isFocused()) {
				    v.setBackgroundColor(Color.BLACK);
			    }
			    break;
        
			  case DragEvent.ACTION_DROP:
				  // Gets the item containing the dragged data
          ClipData.Item item = event.getClipData().getItemAt(0);
          
          debugMessageAboutDrag(siteIndex+" : ACTION_DROP"+"\n");
          if(!v.isFocused()) {
				    v.setBackgroundColor(Color.BLACK);
			    }
          // The dropped text must be a decimal integer, or Integer.parseInt throws
          // NumberFormatException.
          String dropItem = item.getText().toString();
          debugMessageAboutDrag(siteIndex+" "+"Dropped item - "+dropItem+"\n");
          if(viewStateListener != null) {
          	viewStateListener.connectByDrag(siteIndex, Integer.parseInt(dropItem));
          }
          break;
        
        case DragEvent.ACTION_DRAG_ENDED:
            if(event.getResult()) {
            	debugMessageAboutDrag(siteIndex + " : ACTION_DRAG_ENDED - success.\n");
            } else {
          	  debugMessageAboutDrag(siteIndex + " : ACTION_DRAG_ENDED - fail.\n");
          	}
          break;
        
        default:
        	// Any other action is logged with the drag-ended failure text and returns false.
        	debugMessageAboutDrag(siteIndex + " : ACTION_DRAG_ENDED - fail.\n");
        	flag = false;
        	break;
      }
      
      // True for every handled action except a declined drag start.
      return flag;
    }
    
    private void debugMessageAboutDrag(String msg) {
      if(bDebugDrag) {
        System.out.println(msg);
      }
    }
  }
}
