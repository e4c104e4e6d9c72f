/*
 * Single callback that hands over a Bitmap for a channel view's first image.
 */
package com.jalsaria.utils.interfaces;

import android.graphics.Bitmap;

public interface IChannelViewListener {
	public void onGetFirstImage(Bitmap bitmap);
}
