package mivelia.ui;

import static mivelia.wizard.GuiDriver.*;

import java.awt.Component;
import java.awt.Window;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/** Steps the GuiDriver lacks: a dialog's own menu items, input boxes and file choosers. */
public final class Steps {
	private Steps() {
	}

	/** Clicks the enabled item with this text in the dialog's menu bar (submenus too). */
	public static void menu(final JDialog d, final String text) throws Exception {
		final JMenuItem i = onEdt(() -> {
			for (final MenuElement m : d.getJMenuBar().getSubElements()) {
				final JMenuItem r = item((JMenu) m, text);
				if (r != null) {
					return r;
				}
			}
			throw new AssertionError("no menu item " + text);
		});
		waitFor(i::isEnabled, "the menu item " + text + " enabled");
		SwingUtilities.invokeLater(i::doClick);
	}

	private static JMenuItem item(final JMenu m, final String text) {
		for (final Component c : m.getMenuComponents()) {
			final JMenuItem r = (c instanceof JMenu) ? item((JMenu) c, text)
					: (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) ? (JMenuItem) c : null;
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	/** Types text into the first field of the dialog with this title, clicks OK and waits for it to close. */
	public static void input(final String title, final String text) throws Exception {
		final Window w = dialog(title);
		type(w, JTextField.class, 0, text);
		click(w, "OK");
		waitFor(() -> !w.isShowing(), "the window '" + title + "' to close");
	}

	/** Picks this file in the file chooser shown in the dialog with this title. */
	public static void choose(final String title, final Path file) throws Exception {
		final JFileChooser fc = find(dialog(title), JFileChooser.class, null);
		onEdt(() -> {
			fc.setSelectedFile(file.toFile());
			fc.approveSelection();
			return null;
		});
	}
}
