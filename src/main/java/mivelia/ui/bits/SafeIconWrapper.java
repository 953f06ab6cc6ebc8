package mivelia.ui.bits;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Wraps an icon that may not be usable outside its usual setting, such as a look-and-feel icon
 * that only paints on a certain kind of component, or a missing (null) icon.  Any failure of the
 * wrapped icon, including an empty size, comes out as a {@link ClassCastException}, the one
 * failure its users catch.
 */
public class SafeIconWrapper implements Icon {

	private final Icon icon;

	public SafeIconWrapper(Icon icon) {
		this.icon = icon;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		try {
			usable().paintIcon(c, g, x, y);
		} catch (ClassCastException e) {
			throw e;
		} catch (RuntimeException e) {
			throw unusable(e);
		}
	}

	@Override
	public int getIconWidth() {
		// A null icon or a width or height of zero or less also comes out as ClassCastException.
		return size(usable().getIconWidth());
	}

	@Override
	public int getIconHeight() {
		return size(usable().getIconHeight());
	}

	private Icon usable() {
		if (icon == null)
			throw new ClassCastException("no icon to use");
		return icon;
	}

	private static int size(int pixels) {
		if (pixels <= 0)
			throw new ClassCastException("icon has no size");
		return pixels;
	}

	private static ClassCastException unusable(Throwable cause) {
		final ClassCastException ex = new ClassCastException("icon cannot be painted here: " + cause);
		// The first failure is kept as the cause, so it still shows in a stack trace.
		ex.initCause(cause);
		return ex;
	}
}
