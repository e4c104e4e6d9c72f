// Stand-in for the zbar barcode library's Image (net.sourceforge.zbar.Image): a camera frame whose
// first width*height bytes are the 8-bit luminance plane ("Y800"; the Y plane of an NV21 preview frame).
package net.sourceforge.zbar;

public class Image {
	private final int width;
	private final int height;
	private byte[] data;

	/** format: only "Y800" (8-bit grey; the caller hands an NV21 frame, whose Y plane comes first). */
	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	byte[] getData() {
		return data;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}
}
