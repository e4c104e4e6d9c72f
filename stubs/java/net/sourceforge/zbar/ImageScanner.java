// Stand-in for the zbar barcode library's ImageScanner (net.sourceforge.zbar.ImageScanner).
// Decodes a QR code from the luminance plane of an Image with zxing (PlanarYUVLuminanceSource,
// HybridBinarizer, QRCodeReader).
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.List;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class ImageScanner {
	private final QRCodeReader reader = new QRCodeReader();
	private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

	public ImageScanner() {
	}

	/**
	 * Sets a scanner option. The only options given here are the X/Y scan densities, which in zbar
	 * only trade speed for thoroughness; zxing always reads the whole frame, so they change nothing.
	 */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Scans the image and returns the number of codes found (0 when none). */
	public int scanImage(Image image) {
		List<Symbol> found = new ArrayList<Symbol>();
		byte[] data = image.getData();
		int w = image.getWidth();
		int h = image.getHeight();
		if (data != null && w > 0 && h > 0 && data.length >= w * h) {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false);
			try {
				Result r = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
				found.add(new Symbol(r.getText()));
			} catch (ReaderException e) {
				// no readable code in this frame
			} finally {
				reader.reset();
			}
		}
		results = new SymbolSet(found);
		return found.size();
	}

	/** The codes found by the last scanImage. */
	public SymbolSet getResults() {
		return results;
	}
}
