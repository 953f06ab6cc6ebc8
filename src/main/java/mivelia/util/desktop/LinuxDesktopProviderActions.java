/*
 * Adds the "Generate Wrapper Script..." action to the manager that LinuxDesktopProvider registered
 * under "LinuxDesktopProvider". The action gets a path from the provider's confirm_genscript,
 * calls doGenScript, and confirms success with a message naming the file.
 */
package mivelia.util.desktop;

import mivelia.wizard.ActionManager;
import mivelia.wizard.GuiMode;

import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.slf4j.Logger;

public final class LinuxDesktopProviderActions {

	public static void registerActions(final GuiMode guiRef, final JFrame parentFrame, final Logger logger) {
		// The manager must already exist, so prepRealWork(true) has to run before this.
		final var actions = ActionManager.<LinuxDesktopProvider>getManager("LinuxDesktopProvider");
		Objects.requireNonNull(guiRef);
		Objects.requireNonNull(parentFrame);
		Objects.requireNonNull(logger);

		var action = actions.register("wrapper", "Generate Wrapper Script...",
				(ActionManager.Act<LinuxDesktopProvider>) (act, dp) -> {
					final Path target = dp.confirm_genscript(parentFrame);
					// A null path means the user cancelled one of the two dialogs.
					if (target == null) {
						// A negative response is legal.
						return;
					}

					logger.info("Confirmed destination path, calling generator");
					// On failure doGenScript has already shown its own error, so only success gets
					// a message here.
					if (dp.doGenScript(target)) {
						// It's been saved.  How nice.
						JOptionPane.showMessageDialog(parentFrame,
								new JLabel(String.format(LinuxDesktopProvider.GENSCRIPT_FOLLOWUP, target.getFileName().toString())),
								"Success", JOptionPane.INFORMATION_MESSAGE);
					}

				}, KeyEvent.VK_W, null);
		action.setEnabled(true);
		action.putValue(Action.SHORT_DESCRIPTION, "Creates a launcher shell script");

		// Completes registration after the action has been configured.
		actions.finish();
	}

}
