/*
 * Lays out a label's icon and text as the basic Swing label UI does, then shifts the text two
 * pixels down.
 */
package mivelia.ui.genpassword;

import java.awt.FontMetrics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

@SuppressWarnings("serial")
class ClipboardLabelUI extends BasicLabelUI {
	public ClipboardLabelUI() {
	}

	@Override
	protected String layoutCL(JLabel label, FontMetrics fontMetrics, String text,
			Icon icon, Rectangle viewR, Rectangle iconR, Rectangle textR) {
		String sReturn = super.layoutCL(label, fontMetrics, text, icon, viewR, iconR, textR);
		// textR is the caller's rectangle, so this change moves where the text is painted, while
		// the returned text stays unchanged.
		textR.y += 2;
		return sReturn;
	}
}
