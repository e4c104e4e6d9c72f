// Stand-in for the zbar barcode library's Symbol (net.sourceforge.zbar.Symbol): one decoded code.
package net.sourceforge.zbar;

public class Symbol {
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	/** The decoded text. */
	public String getData() {
		return data;
	}
}
