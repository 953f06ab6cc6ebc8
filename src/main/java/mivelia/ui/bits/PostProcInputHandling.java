/*
 * Three constants, each holding a fixed short label and a longer explanation that the MenuItemable
 * getters hand back unchanged.
 */
package mivelia.ui.bits;

/**
 * What to do with the input files after a successful encryption or decryption.
 */
public enum PostProcInputHandling implements MenuItemable {

	NOTHING ("Keep input files",   "Leave the input files in place"),
	DELETE  ("Delete input files", "Delete the input files after each successful operation"),
	ASK     ("Ask each time",      "Ask whether to delete the input files after each successful operation");

	private final String desc_short, desc_long;

	/**
	 * The arguments run short text first, then long text, matching the two columns of the
	 * constants above.
	 */
	private PostProcInputHandling(final String shrt, final String lon) {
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
