package mivelia.ui.bits;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A {@link JButton} that recognises {@link KeyEvent#VK_ENTER enter} to be the same as {@link JButton#doClick() SPACE}.
 */
public class GlassButton extends JButton {

	/**
	 * Creates a button with no set text or icon
	 */
	public GlassButton() {
		initialize();
	}

	/**
	 * Creates a button where properties are taken from the {@link Action} supplied
	 * @param a
	 */
	public GlassButton(final Action a) {
		super(a);
		initialize();
	}

	/**
	 * Creates a button with an icon.
	 * @param icon
	 */
	public GlassButton(final Icon icon) {
		super(icon);
		initialize();
	}

	/**
	 * Creates a button with text.
	 * @param text
	 */
	public GlassButton(final String text) {
		super(text);
		initialize();
	}

	/**
	 * Creates a button with initial text and an icon.
	 * @param text
	 * @param icon
	 */
	public GlassButton(final String text, final Icon icon) {
		super(text, icon);
		initialize();
	}

	/**
	 * Setup that we need
	 */
	protected void initialize() {
		this.setOpaque(false);
		this.addKeyListener(new KeyAdapter() {
			boolean _armed = false;

			@Override
			public void keyPressed(final KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Only an ENTER press seen by this button arms the click, so a release that
					// follows a press elsewhere, such as in the name field, does not fire it.
					_armed = true;
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
				if (_armed && (e.getKeyCode() == KeyEvent.VK_ENTER)) {
					doClick();
				}
				// Any release disarms, so one press gives at most one click.
				_armed = false;
			}
		});
	}
}
