package mivelia.util.desktop;

import mivelia.ui.UIU;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Performs the necessary modifications to any window (JFrame) for the
 * Mac OS X windowing environment.
 *
 */
public class MacDesktopProvider extends DefaultDesktopProvider {

	/**
	 * These run even when skipInit is true. Setting them during construction puts them in place
	 * before this provider builds any window.
	 */
	protected MacDesktopProvider(final String[] parts, final Boolean skipInit) throws DesktopException {
		super(parts, skipInit);

		// Be sure to put something nice in the About menu and the application
		// title bar.
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Encryption Wizard");
		System.setProperty("apple.awt.application.name", "Encryption Wizard");
	}

	@Override
	public String osFamily() { return "mac"; }

	@Override
	public String osLabel() { return "Mac OS X"; }

	@Override
	public void prepRealWork(final boolean doit) {
		// Set before super.prepRealWork and whether or not doit is true.
		System.setProperty("apple.laf.useScreenMenuBar", "true");

		// The UI may offer several icon candidates; the largest goes to the Dock.
		final List<BufferedImage> images = new ArrayList<>(UIU.getEWIcons());

		// No images?  No icon.
		// Otherwise we pick the LARGEST image by width to set for the dock.
		if (images != null && images.size() > 0) {
			try {
				// Descending by width, so index 0 is the widest. List.sort is stable, so equal
				// widths keep their original order.
				images.sort(new Comparator<BufferedImage>() {

					@Override
					public int compare(final BufferedImage a, final BufferedImage b) {
						return Integer.compare(a.getWidth(), b.getWidth());
					}
				}.reversed());

				// Looked up reflectively so nothing here needs the class at compile or load time.
				// If it is absent, a warning is logged and startup continues without a Dock icon.
				final var appclass = ClassLoader.getSystemClassLoader().loadClass("com.apple.eawt.Application");

				final var methget = appclass.getMethod("getApplication");
				// getApplication is static, hence the null receiver.
				final var myapp = methget.invoke(null);

				final var methset = appclass.getMethod("setDockIconImage", Image.class);
				methset.invoke(myapp, images.get(0));
			} catch (final ReflectiveOperationException | SecurityException | IllegalArgumentException roe) {
				LOGGER.warn("Could not set docking icon", roe);
			}
		}

		super.prepRealWork(doit);
	}

	@Override
	public String getIconExtension() { return "icns"; }

}
