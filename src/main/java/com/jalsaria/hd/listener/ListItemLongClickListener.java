package com.jalsaria.hd.listener;

import android.content.ClipData;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;

/**
 * A long press starts a drag of the row. The drop target gets the row position as plain text.
 */
public class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Store the position in the ClipData
		String itemNumber = String.format("%d", position);
		// For position 3, the label is "item3" and the text is "3".
		ClipData data = ClipData.newPlainText("item"+position, itemNumber);

		// Create a custom drag shadow
		TextDragShadowBuilder shadowBuilder = new TextDragShadowBuilder(view);

		// Start the drag
		view.startDrag(data,    		// ClipData that gets passed when the drag drops
					   shadowBuilder,   // Object that's responsible for building the drag
					   0,            	// Local state
					   0); 				// Flags
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
	
	// This class builds a gray shadow image when the user pulls on a list view item
	private static class TextDragShadowBuilder extends View.DragShadowBuilder {
		// Defines a static variable that contains the custom drag shadow
		private static Drawable shadow;

	    // Defines the constructor for TextDragShadowBuilder
		public TextDragShadowBuilder(View view) {
			// The shadow drawable is static, so each new builder replaces the one shared by all
			// builders.
			super(view);

			// Creates a drawable that contains a solid light gray color.
			shadow = new ColorDrawable(Color.LTGRAY);
		}

	    // Defines a callback that sends the drag shadow dimensions and touch point back to the system.
		@Override
	    public void onProvideShadowMetrics(Point size, Point touch) {
			// Defines local variables
	        int width;
	        // The shadow is sized to the view. The base class then reports the view size and a
	        // centered touch point.
	        int height;

	        // Sets the width of the shadow to the width of the original view
	        width = this.getView().getWidth();

	        // Sets the height of the shadow to the height of the original view
	        height = this.getView().getHeight();

	        // Sizes the shadow drawable to the view's dimensions
	        shadow.setBounds(0, 0, width, height);

	        // Sets size parameter to member that contains the Shadow size
	        super.onProvideShadowMetrics(size, touch);
	    }

	    // Defining a callback that draws the shadow
	    @Override
	    public void onDrawShadow(Canvas canvas) {
			// Draws the ColorDrawable in the Canvas passed in from the system.
			shadow.draw(canvas);
			// The gray fill is drawn first, so the base class draws the view on top of it.
			super.onDrawShadow(canvas);
	    }
	}
}
