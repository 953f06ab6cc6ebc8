/*
 * Registers "install" and "uninstall" actions for the Windows provider under the manager key
 * "WindowsDesktopProvider". Each action first asks for OK/Cancel confirmation. It then runs the
 * provider's doInstall or doUninstall in a SwingWorker, so the work happens off the event thread.
 * A busy cursor is shown for the duration: it is taken in a try-with-resources in doInBackground,
 * and stopBusyWaiting is called again in done() on the event thread. A completed install also
 * enables the "uninstall" action.
 */
package mivelia.util.desktop;

import mivelia.wizard.ActionManager;
import mivelia.wizard.GuiMode;

import java.awt.event.KeyEvent;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;

public final class WindowsDesktopProviderActions {

	public static void registerActions(final GuiMode guiRef, final JFrame parentFrame, final Logger logger) {
		// The named manager is looked up before the null checks, so it must already be registered
		// when this runs.
		final var actions = ActionManager.<WindowsDesktopProvider>getManager("WindowsDesktopProvider");
		Objects.requireNonNull(guiRef);
		Objects.requireNonNull(parentFrame);
		Objects.requireNonNull(logger);

		var action = actions.register("install", "Install shortcuts...",
				(ActionManager.Act<WindowsDesktopProvider>) (act, dp) -> {

					// Any result other than 0 (OK_OPTION), meaning Cancel or closing the dialog,
					// stops the action before any work starts.
					if (JOptionPane.showConfirmDialog(parentFrame, "<html>The installation process will: <ul><li>Store a local copy of Encryption Wizard in your Application Data folder.<li>Modify the Windows registry to associate .wzd, .wza, and .wzk files with<br>that local copy.<li>Add shortcuts for Encryption Wizard under All Programs in the Start menu.<li>If the User's Manual is available, it will also be copied and shortcuts created.</ul>Note that all changes only take effect for the current user.<br><br>Click 'OK' to run the installation process.  This will take several seconds.", "Install Encryption Wizard", JOptionPane.OK_CANCEL_OPTION) != 0) {
						// Install has been cancelled!
						return;
					}

					logger.info("Beginning install process");
					(new SwingWorker<Void, Void>() {

						// Runs on a worker thread, so the install, which takes several seconds,
						// does not block the GUI; the try-with-resources closes the busy handle
						// even if doInstall throws.
						@Override
						public Void doInBackground() {
							// Let EncryptionWizard know that we are starting a
							// long-running task.
							try (GuiMode.CursorWait log = guiRef.startBusyWaiting();) {
								// "uninstall" is enabled only if this returns normally.
								dp.doInstall(parentFrame);

								// Uninstalling is now possible.
								actions.setEnabled("uninstall", true);
							}
							return null;

						}

						// Swing calls done() on the event thread after doInBackground finishes,
						// whether or not it threw.
						@Override
						protected void done() {

							// Let EncryptionWizard know that we've completed a
							// long-running task.
							guiRef.stopBusyWaiting();
						}

					}).execute();

				}, KeyEvent.VK_I, null);
		// Install is available at once; it is not made to wait for any earlier state.
		action.setEnabled(true);
		action.putValue(Action.SHORT_DESCRIPTION, "Creates shortcuts and file associations for the current user");

		action = actions.register("uninstall", "Uninstall shortcuts...",
				(ActionManager.Act<WindowsDesktopProvider>) (act, dp) -> {

					// Uses the same OK_OPTION check as install.
					if (JOptionPane.showConfirmDialog(parentFrame, "<html>The uninstallation process will: <ul><li>Remove, if possible, the local copy of Encryption Wizard in your Application Data folder.<li>Modify the Windows registry so that .wzd, .wza, and .wzk files will no longer be<br>associated with any software.<li>Remove shortcuts for Encryption Wizard under All Programs in the Start menu.</ul>Note that all changes only take effect for the current user.<br><br>Click 'OK' to run the uninstallation process.  This will take several seconds.", "Uninstall Encryption Wizard", JOptionPane.OK_CANCEL_OPTION) != 0) {
						return;
					}

					logger.info("Beginning uninstall process");
					(new SwingWorker<Void, Void>() {

						@Override
						public Void doInBackground() {
							// Let EncryptionWizard know that we are starting a
							// long-running task.
							try (GuiMode.CursorWait log = guiRef.startBusyWaiting();) {
								// Unlike install, a completed uninstall changes no action's
								// enabled state.
								dp.doUninstall(parentFrame);
							}
							return null;

						}

						@Override
						protected void done() {

							// Let EncryptionWizard know that we've completed a
							// long-running task.
							guiRef.stopBusyWaiting();
						}

					}).execute();

				}, KeyEvent.VK_U, null);
		// Enabled at once, even before any install has run.
		action.setEnabled(true);
		action.putValue(Action.SHORT_DESCRIPTION, "Removes shortcuts and file associations for the current user");

		// Completes registration after both actions have been configured.
		actions.finish();
	}

}
