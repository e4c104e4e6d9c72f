// Stand-in for the zbar barcode library's Config constants (net.sourceforge.zbar.Config),
// with only the members this project uses.
package net.sourceforge.zbar;

public class Config {
	/** Scan density along x (every n-th column). */
	public static final int X_DENSITY = 0x100;
	/** Scan density along y (every n-th row). */
	public static final int Y_DENSITY = 0x101;
}
