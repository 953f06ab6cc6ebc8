/*
 * Each of the three constants pairs a short label with a longer explanation, and the two
 * MenuItemable getters hand these out, presumably for menu text.
 */
package mivelia.ui.bits;

/**
 * Various ways of showing file names
 */
public enum FileDisplayStyle implements MenuItemable {

	FULL_PATH     ("Full path",    "Display full path of the file"),
	RELATIVE_PATH ("Relative path","Display only the part of the path stored in archives"),
	NAME          ("Filename only","Display only the name of the file");

	/**
	 * Set once per constant by the constructor and never changed afterwards.
	 */
	private final String desc_short, desc_long;

	private FileDisplayStyle(final String shrt, final String lon) {
		desc_short = shrt;
		desc_long = lon;
	}

	@Override
	public String getShortDesc() {
		return desc_short;
	}

	@Override
	public String getLongDesc() {
		return desc_long;
	}
}
