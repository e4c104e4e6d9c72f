/*
 * Arranges the page's children either as a 2x2 grid of half-size cells or as one full-size cell,
 * and maps a touch point to a quadrant index from 0 to 3. resetChildLayout uses isQuad to pick the
 * layout, and setVisibility copies the page's visibility to each direct child.
 */
package com.jalsaria.hd.views;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class CustomPageLayout extends RelativeLayout {
  /**
   * Read by resetChildLayout to choose the grid layout (true, the default) or the single-cell
   * layout.
   */
  public boolean isQuad = true;
  
  public CustomPageLayout(Context context) {
    super(context);
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);

    for(int i=0;i<getChildCount();i++) {
      View subView = getChildAt(i);
      subView.setVisibility(visibility);     
    }
  }
  
  public void resetChildLayout(int w, int h) {
    if(isQuad) {
      resetQuadLayout(w,h);
    } else {
      resetSingleLayout(w,h);
    }
  }

  private void resetQuadLayout(int w, int h) {
    int halfW = w / 2;
    int halfH = h / 2;
  
    for (int i = 0; i < getChildCount(); i++) {
      // Each child must be a TitleChannelView, or the cast throws ClassCastException.
      TitleChannelView aChView = (TitleChannelView) getChildAt(i);
      LayoutParams params = new LayoutParams(halfW, halfH);
      params.topMargin = 0;
      params.leftMargin = 0;
    
      // i % 4 picks the cell: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, so a fifth
      // child shares the first cell; for w=800, h=600 and i=3 the margins are left 400 and top
      // 300.
      if (i % 4 == 1 || i % 4 == 3)
        params.leftMargin = halfW;
      if (i % 4 >= 2)
        params.topMargin = halfH;
    
      aChView.setLayoutParams(params);
    }
  }
  
  private void resetSingleLayout(int w, int h) {
    // Only the first child is sized, and at least one child is expected.
    TitleChannelView aChView = (TitleChannelView) getChildAt(0);
    LayoutParams params = new LayoutParams(w, h);
    params.topMargin = 0;
    params.leftMargin = 0;
    aChView.setLayoutParams(params);
  }


  /**
   * Uses the current measured size rather than the w and h given to resetChildLayout, and a point
   * exactly on a midline counts as left or top; on a 1000x800 view, x=600 and y=300 gives 1.
   */
  public int indexOfLongPressView(float x, float y) {
    int result = 0;
    int halfW = getWidth() / 2;
    int halfH = getHeight() / 2;
  
    if (x > halfW)
      result = 1;
    if (y > halfH)
      result += 2;
  
    return result;
  }
}
