// Stand-in for the zbar barcode library's ImageScanner (net.sourceforge.zbar.ImageScanner).
// Decodes a QR code from the luminance plane of an Image with zxing (PlanarYUVLuminanceSource,
// HybridBinarizer, QRCodeReader; a clean code filling the frame that the finder misreads is read
// again as a pure code).
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class ImageScanner {
	private static final Map<DecodeHintType, Object> PURE = Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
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
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
				Result r;
				try {
					r = reader.decode(bitmap);
				} catch (ReaderException e) {
					// zxing's finder misreads a few clean codes that fill the frame; zbar reads those
					reader.reset();
					r = reader.decode(bitmap, PURE);
				}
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
