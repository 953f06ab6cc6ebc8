/*
 * Supplies Linux desktop behaviour: picking an external program to open locations on the detected
 * desktop, finding the user's Desktop directory through xdg-user-dir, and writing a launcher shell
 * script. The constructor only prepares a background job that looks for the opener. prepRealWork
 * starts that job. openLocationSpecial waits for it before reading open_command, so bg_task and
 * open_command are state shared across these calls. A script can be made from the "genscript"
 * command-line option via handlePlatformOpt, or from the menu action added in
 * populatePlatformMenu, which calls confirm_genscript and then doGenScript.
 */
package mivelia.util.desktop;

import mivelia.Constants;
import mivelia.Log;
import mivelia.Self;
import mivelia.ui.bits.SafeFileChooser;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.task.Job;
import mivelia.util.task.Jobs;
import mivelia.wizard.ActionManager;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.GuiMode;
import mivelia.wizard.ii.InformInquire;

import java.awt.Desktop;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

/**
 * Implements a few desktop concerns needed when running in the Linux/X environment.
 *
 */
public class LinuxDesktopProvider extends DefaultDesktopProvider {

	/**
	 * Shown by confirm_genscript before the save dialog; the leading <html> makes JOptionPane
	 * honour the <br> breaks.
	 */
	private static final String GENSCRIPT_CONFIRM = "<html>This creates a small shell script, using" +
			" the current Java and Encryption Wizard paths.  Running<br>the script launches Encryption" +
			" Wizard in GUI or command-line mode as appropriate.  You<br>can use this script to make" +
			" running Encryption Wizard easier, if you are typing in a shell<br>rather than clicking" +
			" the JAR file.<br><br>Pressing 'OK' will ask you to choose a filename for the script." +
			"  A suggestion is provided, but<br>you should pick one that fits with your system" +
			" administrator's guidelines.";

	/**
	 * Package-visible so LinuxDesktopProviderActions can format it; its single %s receives the
	 * saved script's file name.
	 */
	static final String GENSCRIPT_FOLLOWUP = "<html>The script has been generated and saved.<br><br>" +
			"You should check that the file is in an appropriate location in your <tt>$PATH</tt>, and that its permissions will<br>allow you to execute it.  A simple test is to try<br><br><font size=+1>&nbsp;&nbsp;&nbsp;&nbsp;<tt>%s --version</tt></font><br><br>at your shell prompt.";

	/**
	 * Set by the probe job only when an opener exists at its fixed path and is executable; while
	 * null, openLocationSpecial returns false.
	 */
	private Command		open_command	= null;

	/**
	 * Non-null from construction until openLocationSpecial has waited on it or prepRealWork(false)
	 * drops it.
	 */
	private Job<Void>	bg_task			= null;

	/**
	 * parts[1] names the desktop family; with skipInit true, or a null name, no probe job is
	 * prepared.
	 */
	protected LinuxDesktopProvider(final String[] parts, final Boolean skipInit) throws DesktopException {
		super(parts, skipInit);
		if (skipInit) return;

		String desktop;
		if ((desktop = parts[1]) != null) {
			// The job is only prepared here and does not run until prepRealWork(true) calls go().
			bg_task = Jobs.prepare("open checks", () -> {
				String exe = null, flagArg = null, fileArg = null;
				// Only these four names map to an opener; "exo" and "xfce" share one entry, and it
				// is the only one with extra arguments.
				switch (desktop) {
					case "exo":
					case "xfce":
						exe = "/usr/bin/exo-open";
						flagArg = "--launch";
						fileArg = "FileManager";
						break;

					case "gnome":
						exe = "/usr/bin/gnome-open";
						break;

					case "gvfs":
						exe = "/usr/bin/gvfs-open";
						break;

					case "xdg":
						exe = "/usr/bin/xdg-open";
						break;
				}

				try {

					// A missing or non-executable file just leaves open_command null, with nothing
					// logged.
					if (Files.isExecutable(Paths.get(exe))) {
						final var command = new Command("Linux file open", exe);

						// There may be some extras, too.
						final var list = command.args();
						// For exo-open the stored arguments become "--launch FileManager"; the
						// target URL is appended per call in openLocationSpecial.
						if (flagArg != null) list.add(flagArg);
						if (fileArg != null) list.add(fileArg);

						// For the moment, we don't add any arguments; the path to
						// open will be added later.

						// Success!  Save it for later use.
						open_command = command;
						LOGGER.info("Special open command:  {}", command);
					}
				} catch (final InvalidPathException ipe) {
					// The error is logged and the job still returns normally, leaving open_command
					// null.
					LOGGER.error(String.format("Tried to use '%s' but encountered error.", exe), ipe);
				}
				return null;
			}, null);
		}
	}

	@Override
	public String osFamily() { return "linux"; }

	@Override
	public String osLabel() { return "Linux"; }

	@Override
	public void prepRealWork(final boolean enable) {
		if (enable) {

			// Registers this instance under the key that LinuxDesktopProviderActions looks up, so
			// its actions receive this provider; guiActions must be set before
			// populatePlatformMenu fetches "wrapper".
			guiActions = ActionManager.registerManager("LinuxDesktopProvider", DesktopProvider.class, this);
			// The opener probe runs only once real work is enabled.
			if (bg_task != null)  bg_task.go();

		} else {  // not enabled...
			// With the job dropped, openLocationSpecial has nothing to wait on.
			bg_task = null;
		}
		super.prepRealWork(enable);
	}

	@Override
	public List<String> getPlatformCLIOpts() {
		// Option spec followed by its help text; the ":FILE" suffix marks an option that takes an
		// argument.
		return Arrays.asList("genscript:FILE", "Generates a wrapper script and writes it to FILE.");
	}

	@Override
	public boolean isKnownPlatformOpt(final String opt) {
		// opt must be non-null, since equals is called on it.
		return opt.equals("genscript");
	}

	@Override
	public void handlePlatformOpt(final String opt, final String arg) throws DesktopException {
		// Any other option is ignored here without error.
		if (opt.equals("genscript")) {
			if (arg == null) {
				throw new DesktopException("Missing filename path");
			} else {
				Path path = null;
				try {
					// No shell expansion is done, so "~/bin/ew" becomes a relative path whose
					// first element is a literal "~".
					path = Paths.get(arg);
				} catch (final InvalidPathException ipe) {
					throw new DesktopException("Cannot convert '%s' to a valid path", arg);
				}
				// The boolean result is dropped; doGenScript reports its own failures in dialogs.
				doGenScript(path);
			}
		}
	}

	@Override
	public String getIconExtension() { return "png"; }

	@Override
	public void populatePlatformMenu(final GuiMode guiRef, final JFrame parentFrame, final JMenu top) {
		LinuxDesktopProviderActions.registerActions(guiRef, parentFrame, LOGGER);
		top.add(guiActions.getAction("wrapper"));
	}

	Path confirm_genscript(final JFrame parentFrame) {
		// 0 is OK_OPTION; Cancel or closing the dialog returns null.
		if (JOptionPane.showConfirmDialog(parentFrame, GENSCRIPT_CONFIRM, "Generate Wrapper Script", JOptionPane.OK_CANCEL_OPTION) != 0) {
			return null;
		} else {
			final JFileChooser chooser = new SafeFileChooser();
			// On every directory change the proposed name resets to "ew" inside the new directory,
			// replacing any name already typed.
			chooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, new PropertyChangeListener() {

				@Override
				public void propertyChange(final PropertyChangeEvent evt) {
					chooser.setSelectedFile(new File(chooser.getCurrentDirectory().getAbsolutePath() + File.separator + "ew"));
				}
			});
			// A relative name, so it resolves against the chooser's starting directory.
			chooser.setSelectedFile(new File("ew"));

			// 0 is APPROVE_OPTION; Cancel returns null, just like declining the first dialog.
			if (chooser.showSaveDialog(parentFrame) != 0) {
				return null;
			}
			return chooser.getSelectedFile().toPath();
		}
	}

	/**
	 * Appends " NAME='value'" only when the variable is set, for example AFRL_EW_DEBUG=1 gives "
	 * AFRL_EW_DEBUG='1'"; the value goes between the quotes unchanged.
	 */
	private void appendEnvAssignment(final StringBuilder buf, final String name) {
		final String value;
		if ((value = System.getenv(name)) != null) {
			buf.append(' ').append(name).append("='").append(value).append("'");
		}
	}

	/**
	 * Returns false when no JAR path is known, the template cannot be read, or the write fails. A
	 * failure to set permissions is reported, but the method still returns true.
	 */
	boolean doGenScript(final Path target) {
		String script_text;
		if (Constants.JAR_FILE_PATH == null) {
			InformInquire.informErrorText("JAR error", "Cannot generate a script without a JAR file.");
			return false;
		}

		// Get the template from the JAR.
		try {
			// The template is a format pattern, filled in by the String.format call below.
			script_text = SysUtils.loadTextResource("wrap_tmpl.sh");
		} catch (final IOException ioe) {
			InformInquire.informErrorText("JAR read error", "Failed to get the template script file out of the JAR file:  %s", Log.d(ioe));
			EncryptionWizard.logFailure("Failed to load wrap_tmpl from JAR file", ioe);
			return false;
		}

		// Use the ACTUAL running command for the most likely-to-succeed case.
		final List<String> raw_cmd = Self.getRunningJREComponents();
		// Takes the first running-JRE component as the command and removes it, so raw_cmd keeps
		// only the arguments joined into the script later; the list must be non-empty and mutable.
		String cmdline = raw_cmd.remove(0);

		final String actual_cmd = getLauncherJavaExe().toString();
		// If the launcher's java differs, both paths appear: "/usr/bin/java" becomes
		// "/usr/bin/java /opt/jdk/bin/java".
		if (!cmdline.equals(actual_cmd)) {
			cmdline += ' ' + actual_cmd;
		}

		final StringBuilder envstring = new StringBuilder(80);
		appendEnvAssignment(envstring, "AFRL_EW_DATA");
		appendEnvAssignment(envstring, "AFRL_EW_DEBUG");

		// Use the template, with our current info.
		script_text = String.format(script_text, Calendar.getInstance(), System.getProperty("user.name"), cmdline, Constants.JAR_FILE_NAME, StringUtils.join(raw_cmd, " "),
				envstring.toString());
		try (OutputStream ofile = new BufferedOutputStream(Files.newOutputStream(target))) {
			// getBytes encodes with the platform default charset.
			ofile.write(script_text.getBytes());
		} catch (final IOException ioe) {
			LOGGER.warn("write/close error saving script", ioe);
			InformInquire.informErrorText("File Error", "There was an error saving the generated script.  Check the log for more details.");
			return false;
		}

		try {
			// Keeps the file's current permissions and adds execute for owner, group and others.
			final var perm_set = Files.readAttributes(target, PosixFileAttributes.class).permissions();
			perm_set.add(PosixFilePermission.OWNER_EXECUTE);
			perm_set.add(PosixFilePermission.GROUP_EXECUTE);
			perm_set.add(PosixFilePermission.OTHERS_EXECUTE);
			Files.setPosixFilePermissions(target, perm_set);
		} catch (final IOException ioe) {
			LOGGER.warn("failure getting/setting script permissions", ioe);
			InformInquire.informErrorText("File Error", "There was an error saving the generated script.  Check the log for more details.");
		} catch (@SuppressWarnings("unused") final UnsupportedOperationException uoe) {
			// Non-POSIX file systems can't take these permissions, but the
			// file should be usable anyway.  Just continue, quietly.
		}
		return true;
	}

	@Override
	public Path determineDesktopPath() {
		// Ask xdg-user-dir for the user's Desktop directory.  This presumes
		// we have a running X server, of course.
		String desktop_dir = null;

		// The probe's output lines are collected here.
		final List<String> result = new ArrayList<>();
		int child_result;
		// A nonzero exit status leaves desktop_dir null.
		child_result = new Command("XDG desktop probe", "xdg-user-dir", "DESKTOP").execute(result);
		if (child_result == 0) {
			// Take the first line that looks like an absolute path.
			try {
				for (final String line : result) {
					// An empty line makes charAt(0) throw before any absolute path is seen, which
					// ends the scan with desktop_dir still null.
					if (line.charAt(0) == '/') {
						desktop_dir = line;
						break;
					}
				}
			} catch (@SuppressWarnings("unused") final IndexOutOfBoundsException ioobe) {
				// A blank line in the output; give up on the probe.
			}
		}

		// A null return leaves the choice of Desktop directory to the caller's fallback.
		Path ret = null;
		if (desktop_dir != null) {
			try {
				ret = Paths.get(desktop_dir);
			} catch (final InvalidPathException ex) {
				LOGGER.error("Output from xdg-user-dir was '{}' but could not treat that as a path!", desktop_dir);
				LOGGER.error("Ignoring and falling back to the defaults.");
			}
		}
		// else we failed, but it's okay.

		return ret;
	}

	@Override
	protected boolean openLocationSpecial(final Path dir, final Path target, final Desktop on_this) throws DesktopException {
		// Blocks until the probe finishes, then clears it so later calls do not wait again.
		if (bg_task != null) { bg_task.getNT();  bg_task = null; }

		// false means no special opening took place.
		if (open_command == null) { return false; }

		final List<String> list = open_command.args();
		list.add("file://" + target.toString());
		try {
			final int result = open_command.execute();
			if (result != 0) { return false; }

		} finally {
			// Runs even if execute throws, so the argument list returns to its probed form for the
			// next call.
			list.remove(list.size() - 1);
		}
		return true;
	}

}
