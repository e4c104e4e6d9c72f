// Stand-in for the zbar barcode library's SymbolSet (net.sourceforge.zbar.SymbolSet): the codes
// found by the last ImageScanner.scanImage.
package net.sourceforge.zbar;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {
	private final List<Symbol> symbols;

	SymbolSet(List<Symbol> symbols) {
		this.symbols = Collections.unmodifiableList(symbols);
	}

	public int size() {
		return symbols.size();
	}

	@Override
	public Iterator<Symbol> iterator() {
		return symbols.iterator();
	}
}
