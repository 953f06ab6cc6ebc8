/*
 * Provides Windows desktop integration: it installs and uninstalls a per-user copy of the running
 * JAR and wires it into the shell through registry keys, shell shortcuts and a context-menu entry.
 * Registry work goes through reg.exe, run via Command and judged only by its exit code, while
 * shortcuts are made by writing a temporary JScript file and running it with cscript.exe.
 * doInstall copies the JAR, icon and optional extras into the application data folder before
 * registering associations and shortcuts that point at those copies. doUninstall reverses this and
 * removes the folder only when nothing is left in it. The constructor probes the registry once,
 * except on the manager instance, which only registers GUI actions in prepRealWork.
 */
package mivelia.util.desktop;

import mivelia.Constants;
import mivelia.Log;
import mivelia.io.FileType;
import mivelia.util.FileUtils;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.wizard.ActionManager;
import mivelia.wizard.GuiMode;
import mivelia.wizard.ii.InformInquire;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;

/**
 *	Desktop integration for MS-Windows: file associations, shortcuts and
 *	registry entries, handled through REG.EXE and the Windows Script Host.
 *
 */
public class WindowsDesktopProvider extends DesktopProvider {

	/**
	 * Both stay null when the build version is the unknown-version literal, which
	 * populatePlatformMenu treats as reason to disable install and uninstall.
	 */
	private static String 				USERMANUAL_FRAG,
											USERMANUAL_LINK;
	/**
	 * Every key lives under HKCU, so associations and context entries affect only the current user
	 * and need no administrator rights.
	 */
	private static final String      CLASS_KEY = "HKCU\\Software\\Classes\\",
                                        MIME_KEY = "HKCU\\Software\\Classes\\MIME\\Database\\Content Type\\";

	/**
	 * The leading html tag makes a Swing component render this text as HTML, so the list markup
	 * shows as bullets.
	 */
	static final String INSTALL_CONFIRM = "<html>The installation process will: <ul><li>Store a local copy of Encryption Wizard in your Application Data folder."+
										"<li>Modify the Windows registry to associate .wzd, .wza, and .wzk files with<br>that local copy.<li>Add shortcuts for Encryption Wizard"+
										" under All Programs in the Start menu.<li>If the User's Manual is available, it will also be copied and shortcuts created.</ul>"+
										"Note that all changes only take effect for the current user.<br><br>Click 'OK' to run the installation process.  "+
										"This will take several seconds.";
	static final String UNINSTALL_CONFIRM = "<html>The uninstallation process will: <ul><li>Remove, if possible, the local copy of Encryption Wizard in your Application Data folder."+
										"<li>Modify the Windows registry so that .wzd, .wza, and .wzk files will no longer be<br>associated with any software."+
										"<li>Remove shortcuts for Encryption Wizard under All Programs in the Start menu.</ul>"+
										"Note that all changes only take effect for the current user.<br><br>Click 'OK' to run the uninstallation process.  "+
										"This will take several seconds.";

	/**
	 * Set only by the constructor's registry probe, so it stays false on a manager instance.
	 */
	private boolean likely_64bit = false;
	/**
	 * Cached by getLauncherJavaExe; once set it is never cleared.
	 */
	private Path future_launcher = null;

	protected WindowsDesktopProvider(
											String[] args,
											Boolean isManagerInstance
										) throws DesktopException {
		super(args, isManagerInstance);
		// A manager instance skips both registry probes, so likely_64bit stays false there.
		if (isManagerInstance) return;
		// Captures everything after the REG_SZ type token on a reg.exe query output line, which is
		// the value data.
		Pattern tStr = Pattern.compile("REG_SZ\\s+(.*)");
// 64-bit check
List<String> froql = new LinkedList<>();
// The queried build string, not the CPU, decides this flag.
if (runRegOut(froql, "query", "\"HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\"", "/v", "BuildLabEx")) {
	// More than one output line is needed before any can hold a value, since reg.exe prints the
	// key path on a line of its own.
	if (froql.size() > 1) {
for (String frip : froql) {
 	Matcher m = tStr.matcher(frip);
 	if (m.find()) {
		String broone = m.group(1);
	if (broone != null && broone.contains("amd64")) { // some version of AMD 64; this isn't CPU type
 		likely_64bit = true;
	}
			}
		}
	}
}
// Outlook startup attachment file location check, optional:
froql.clear();
// The /s switch searches every subkey under the HKCU Office key, so each version that has this
// value produces its own matching line.
if (runRegOut(froql, "query", "\"HKCU\\Software\\Microsoft\\Office\"", "/s", "/v", "OutlookSecureTempFolder", "/t", "REG_SZ")) {
	if (froql.size() > 1) {
for (String frip : froql) {
 	Matcher m = tStr.matcher(frip);
 	if (m.find()) {
		String broone = m.group(1);
		if (broone == null || broone.isEmpty()) {
			LOGGER.warn("OutlookSecureTempFolder matched but path extraction failed!");
			// Stops at the first bad match and leaves any later matching lines unprobed.
			break;
		}
		try {
			// probeTemp is inherited; a path string it cannot convert surfaces here as IOError or
			// InvalidPathException.
			probeTemp("OutlookSecureTempFolder", broone);
		} catch (IOError | InvalidPathException e) {
			LOGGER.warn("OutlookSecureTempFolder extracted as <<{}>> but path conversion failed!", broone);
			LOGGER.warn("OutlookSecureTempFolder", e);
			break;
		}
	}
		}
	}
}
	}
	@Override
	public String osFamily() {
		return "windows";
	}
	@Override
	public String osLabel() {
		return "MS-Windows";
	}
	public boolean is64bitOS() {
		return likely_64bit;
	}
	@Override public Path getRunningJavaExe() {
		// javaw.exe sits beside java.exe and starts Java without a console window, which suits
		// shortcuts and shell commands.
		return super.getRunningJavaExe().resolveSibling("javaw.exe");
	}
	@Override
	public synchronized Path getLauncherJavaExe() {
		// Synchronized lazy init: the first caller picks the launcher and every later call returns
		// the cached path.
		if (future_launcher == null) {
			try {
				String wintemp = System.getenv("ProgramData");
				if (wintemp != null) {
					// Prefers the shared javapath launcher under ProgramData, if it exists and is
					// executable, so installed shortcuts do not depend on the exact Java that ran
					// the install.
					Path wrong = Paths.get(wintemp).toAbsolutePath().resolve("Oracle\\Java\\javapath\\javaw.exe");
					if (Files.isExecutable(wrong)) future_launcher = wrong;
				}
			} catch (Exception f) {
				LOGGER.error("Failure looking for Java launcher executable", f);
			} finally {
				// The finally block guarantees a non-null result: any miss or exception falls back
				// to the running javaw.exe.
				if (future_launcher == null) future_launcher = getRunningJavaExe();
				LOGGER.debug("Installed shortcuts will launch with '{}'", future_launcher);
			}
		}
		return future_launcher;
	}
	@Override
	public void prepRealWork(boolean isManagerInstance) {
		// Only the manager instance creates guiActions, which populatePlatformMenu and doUninstall
		// later use.
		if (isManagerInstance) guiActions = ActionManager.registerManager("WindowsDesktopProvider", DesktopProvider.class, this);
	}
	@Override
	public List<String> getPlatformCLIOpts() {
		// Entries alternate option name and its help text.
		return Arrays.asList(
						"install",
						"Copy JAR to Application Data, create file associations, and install Start Menu shortcuts.  An empty (all defaults) preferences file is stored.",
						"uninstall",
						"Remove copied files from Application Data, clear file associations, and delete Start Menu shortcuts.");
	}
	@Override
	public boolean isKnownPlatformOpt(String opt) {
		return (opt.equals("install") || opt.equals("uninstall"));
	}
	@Override
	public void handlePlatformOpt(String opt, String arg) throws DesktopException {
		switch (opt) {
			case "install"      :
				// A null frame selects the console form of the messages; a DesktopException from a
				// failed install propagates and skips the preferences call below.
				doInstall(null);
				// Per the option help text, the install option also leaves an all-defaults
				// preferences file; this call runs only after doInstall returns normally.
				ConfigManager.getPreferences();
				break;
			case "uninstall"      :
				doUninstall(null);
				break;
		}
	}
	@Override
	public String getIconExtension() {
		return "ico";
	}
	@Override
	public Path getApplicationDataPath(Boolean ramify) {
		// With ramify true the folder is created if missing; with false the path is only computed,
		// which lets doUninstall test whether it exists.
		Path appdir = Paths.get(System.getenv("APPDATA"), "EncryptionWizard");
		if (ramify) FileUtils.ensureDir(appdir);
		return appdir;
	}
	@Override
	public void populatePlatformMenu(GuiMode mode, JFrame root, JMenu platformMenu) {
		WindowsDesktopProviderActions.registerActions(mode, root, LOGGER);
		Action installaction = guiActions.getAction("install"),
				uninstallaction = guiActions.getAction("uninstall");
		platformMenu.add(installaction);
		platformMenu.add(uninstallaction);
		// Both actions stay disabled unless reg.exe answers a query and a build version is known.
		if (isAssociationCapable() && USERMANUAL_FRAG != null) {
			// Install needs a real JAR file on disk to copy, so running from classes or an unknown
			// location disables it.
			installaction.setEnabled(Constants.JAR_FILE_PATH != null && Files.isRegularFile(Constants.JAR_FILE_PATH));
			// Uninstall is offered only when the class key for the single-file type is present in
			// the registry.
			uninstallaction.setEnabled(associationExists(FileType.SINGLE));
		} else {
			LOGGER.warn("Disabling install/uninstall platform support, this needs investigation.");
			installaction.setEnabled(false);
			uninstallaction.setEnabled(false);
		}
		return;
	}
	private Path safeCopy(Path src, Path tgt, StandardCopyOption... options) throws IOException {
		// Permissions are adjusted on both ends before the copy and again on the result, with the
		// boolean passed differently for the target.
		FileUtils.sanePermissions(src, true);
        FileUtils.sanePermissions(tgt, false);
        // Returns the path Files.copy reports, which doInstall keeps as the destination of the
        // manual and URL copies.
        Path ret = Files.copy(src, tgt, options);
        FileUtils.sanePermissions(ret, true);
        return ret;
	}
	private boolean safeDelete(Path tgt) throws IOException {
		// A missing file yields false without touching permissions, so callers can log "not
		// present" apart from a real failure.
		if (Files.notExists(tgt)) return false;
		FileUtils.sanePermissions(tgt, true);
		return Files.deleteIfExists(tgt);
	}
	void doInstall(JFrame root) throws DesktopException {

		// A null frame means command-line use: messages become plain strings instead of clickable
		// labels.
		boolean guimode = (root != null);

		try {
			Path appdir = getApplicationDataPath(true);

			Path srcJar = Constants.JAR_FILE_PATH;
			Path destJar = appdir.resolve(srcJar.getFileName());
			// isSameFile is called only after exists, because it throws for a missing file; a
			// match means this process runs from the installed copy.
			boolean selfInstall = Files.exists(destJar) && Files.isSameFile(srcJar, destJar);
			if (selfInstall) {
				int resp = InformInquire.inquireSimple(
						"You appear to be running the locally-installed copy of Encryption Wizard from your Application Data folder.  "+
							"If you continue, you'll be able to overwite any broken file associations with fresh ones, but you won't be able to overwrite the"+
							" JAR file itself.",
						1,
						"Cancel",
						2,
						"Continue"
									);
				// Any answer except 2 ("Continue"), including closing the dialog, aborts the
				// install quietly.
				if (resp != 2) {
					return;
				}
				LOGGER.info("Might be trying to store JAR ({}) over itself, but user chose to continue", srcJar);
			} else {
				// probably just remove the dest file
				try {
					// A failed delete is taken to mean another running copy holds the JAR open;
					// the user is told and the method returns without throwing.
					Files.deleteIfExists(destJar);
				} catch (IOException e) {
					LOGGER.warn("Cannot remove previous JAR file {}", destJar, e);
					InformInquire.informErrorText("Error",
					"The previous JAR file\n(%s)\nis still in use and cannot be replaced.  You will need to exit all running copies of %s before trying the installation again.",
					destJar,
					"Encryption Wizard");
					return;
				}
			}
			// When the source and target are the same file, Files.copy completes without copying,
			// so a self-install passes through here unchanged.
			safeCopy(srcJar, destJar, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			LOGGER.info(String.format("Stored JAR (%s) at application path (%s)", srcJar, destJar));


			String iconName = "tensicon." + getIconExtension();
			// The icon resource is always rewritten, even on a self-install, so refreshed
			// associations point at a present file.
			Path iconDest = FileUtils.saveResourceToFile(SysUtils.getEWResource("images/icon"), appdir, iconName);
			FileUtils.sanePermissions(iconDest, true);
			LOGGER.info(String.format("Stored icon (%s) at application path (%s)", iconName, iconDest));
			
			Path manualDest = null;
			// Manual and URL copies are skipped on a self-install because their source would be
			// the application folder itself.
			if (!selfInstall) {
				Path manualSrc = null;
				try {
					// USERMANUAL_FRAG begins with a space and ends in .pdf, so the copied manual
					// is looked for beside the source JAR.
					String manualName = "Encryption Wizard" + USERMANUAL_FRAG;
					manualSrc = srcJar.resolveSibling(manualName);
					if (Files.isRegularFile(manualSrc)) {
						manualDest = safeCopy(manualSrc, appdir.resolve(manualName), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
						LOGGER.info(String.format("Stored manual (%s) at application path (%s)", manualName, manualDest));
					} else {
						LOGGER.info(String.format("Looked for manual (%s), not present, so not copying", manualSrc));
						// Leaving manualDest null is what later suppresses the manual's Start Menu
						// shortcut.
						manualDest = null;	
					}
				} catch (Exception e) {
					// don't worry to try deleting
					LOGGER.warn("Problems while trying to find and copy documentation ({}), not serious but tracing stack anyway", manualSrc, e);
				}
			}
			Path urlDest = null;
			if (!selfInstall) {
				Path urlSrc = null;
				try {
					final String urlName = "Encryption Wizard homepage.url";
					urlSrc = srcJar.resolveSibling(urlName);
					if (Files.isRegularFile(urlSrc)) {
						urlDest = safeCopy(urlSrc, appdir.resolve(urlName), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
						LOGGER.info(String.format("Stored URL shortcut (%s) at application path (%s)", urlName, urlDest));
					} else {
						LOGGER.info(String.format("Looked for URL shortcut (%s), not present, so not copying", urlSrc));
						// A null urlDest likewise suppresses the homepage shortcut.
						urlDest = null;	
					}
				} catch (Exception e) {
					// don't worry to try deleting
					LOGGER.warn("Problems while trying to find and copy URL shortcut ({}), not serious but tracing stack anyway", urlSrc, e);
				}
			}
			// The doubled-backslash form is for embedding inside JScript string literals in the
			// shortcut script, where a single backslash would start an escape.
			String javaExe = getLauncherJavaExe().toString(),
					javaExeJSON = javaExe.replace("\\", "\\\\");

			Command[] cmds;
			Command cmd;
			// single message association
			cmd = new Command("open", javaExe, "-jar", destJar.toString(), "-s", "%1");
			// The same one-element array serves the single and archive types, then its element is
			// replaced for keychains, so the call order below matters.
			cmds = new Command[] {cmd};
			// makeAssociation passes this straight to reg.exe rather than into a script, so
			// backslashes stay single.
			String iconFileJSON = iconDest.toString(); // no escaping needed
			try {
				makeAssociation(FileType.SINGLE, iconFileJSON, cmds);
				LOGGER.info("Made association for {}: {}", FileType.SINGLE, cmd);
			} catch (DesktopException e) {
				LOGGER.warn("Failed to make association for {}", FileType.SINGLE, e);
			}
			try {
				makeAssociation(FileType.ARCHIVE, iconFileJSON, cmds);
				LOGGER.info("Made association for {}: {}", FileType.ARCHIVE, cmd);
			} catch (DesktopException e) {
				LOGGER.warn("Failed to make association for {}", FileType.ARCHIVE, e);
			}
			// Keychain files open with -y instead of -s.
			cmd = new Command("open", javaExe, "-jar", destJar.toString(), "-y", "%1");
			cmds[0] = cmd;
			try {
				makeAssociation(FileType.KEYCHAIN, iconFileJSON, cmds);
				LOGGER.info("Made association for {}: {}", FileType.KEYCHAIN, cmd);
			} catch (DesktopException e) {
				LOGGER.warn("Failed to make association for {}", FileType.KEYCHAIN, e);
			}


// "Send To" context menu entries
			String iconFileJSON2 = String.format("%s, 0", iconDest.toString().replace("\\", "\\\\"));
			// The escaped quotes become quotes in the JScript source, so the shortcut's Arguments
			// keep the quoted JAR path even with spaces in it.
			String tierTwoPart1 = String.format("-jar \\\"%s\\\"", destJar.toString().replace("\\", "\\\\"));
			// Removes a shortcut from an earlier naming before the current ones are made.
			deleteSendToShortcut("EW File Checksums"); // old one
			String namePrimary = "Encryption Wizard",
				nameHash = "EW File Hashes";
			// The && short-circuits, so the hash shortcut is tried only if the main one was
			// created.
			if (createSendToShortcut(
						namePrimary,
						javaExeJSON,
						iconFileJSON2,
						tierTwoPart1,
						Constants.EWFULL,
						null
				) && createSendToShortcut(
						nameHash,
						javaExeJSON,
						iconFileJSON2,
						tierTwoPart1+" -ugui -Huser",
						"Uses Encryption Wizard to view hashes/checksums",
						null
				)) {
				LOGGER.info("Stored 'Send To' shortcuts");
			} else {
				LOGGER.warn("Problem installing 'Send To' shortcuts");
			}
// The hidden entry for file deletion
			addContextMenuEntry("secdel", "Secure Delete", javaExe+' '+tierTwoPart1+" -ugui -rexcl \\\"%1\\\"", true, iconDest.toString());

// Start Menu organization
			Path StartMFolderPath = ensureStartMenuFolder();
			if (StartMFolderPath == null) {
				LOGGER.warn("Skipping installing 'Start Menu' shortcuts, destination folder missing");
			} else {
				// Start Menu links target the copied JAR directly, with no arguments.
				boolean linksCreated = createStartMenuShortcut(StartMFolderPath, "Encryption Wizard "+Constants.VERSION, destJar.toString().replace("\\", "\\\\"), iconFileJSON2, Constants.EWFULL);
				if (manualDest != null) {
					// Using &= rather than && still tries every shortcut after a failure; an empty
					// icon string makes the script omit IconLocation.
					linksCreated &= createStartMenuShortcut(StartMFolderPath, USERMANUAL_LINK, manualDest.toString().replace("\\", "\\\\"), "", ""); // no icon for PDF
				}
				if (urlDest != null) {
					linksCreated &= createStartMenuShortcut(StartMFolderPath, "Encryption Wizard homepage", urlDest.toString().replace("\\", "\\\\"), iconFileJSON2, "TENS.af.mil");
				}
				if (linksCreated) {
					LOGGER.info("Stored 'Start Menu' shortcuts");
				}
			}



			LOGGER.info("Wizard installed successfully");

			Object msg = null;
			if (guimode) {
				// %1$s is the full product name and %2$s the folder, shown blue and underlined to
				// look like a link.
				msg = new JLabel(String.format("<html><b>%1$s</b> was successfully installed.<br>Support files are located in<br><font color=blue><u>%2$s</u></font>.",
																		Constants.EWFULL, appdir.toString()));
				((JLabel) msg).addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent arg0) {
						openLocation(appdir);
					}
				});
			} else {
				msg = String.format("%1$s was successfully installed.  Support files are located in %2$s", Constants.EWFULL, appdir.toString());
			}

			InformInquire.inform(1, 3, null, "Success", msg);
		} catch (Exception e) {
			LOGGER.warn("failure running installation process", e);
			// Every failure in the steps above reaches here, is shown to the user, then rethrown
			// with the same text for callers such as handlePlatformOpt.
			String err = Log.d(e);
			InformInquire.informErrorText("Error",
					"There was an error installing a local copy:  %s\nCheck the log for more details.",
					err);
			throw new DesktopException(err);
		}
	}
	void doUninstall(JFrame root) throws DesktopException {

		boolean guimode = (root != null);
		// Any non-fatal problem sets this, and the finally block then shows the error dialog
		// instead of a success message.
		boolean fail = false;
		// True when leftover entries keep the application folder from being removed.
		boolean noRemove = false;
		// True when the installed JAR is this process's own file or could not be deleted.
		boolean jarInUse = false;
		Path appdir = null;

		try {
			appdir = getApplicationDataPath(false);
			if (!Files.isDirectory(appdir)) {
				LOGGER.warn("Application data folder ({}) doesn't exist, but uninstall was permitted to try removing it anyhow.", appdir);
				// Jumps to the catch, which sets fail, so the finally block reports an error.
				throw new Exception("Started to uninstall but appdir didn't exist");
			}

			// Throws if the key exists but cannot be removed, which aborts the rest of the
			// uninstall through the catch below.
			deleteContextMenuEntry("secdel");
			// cleanup prev
			deleteSendToShortcut("EW File Checksums");
			// deleteSendToShortcut returns true for an absent shortcut, so this fails only on a
			// real delete error or a missing SendTo folder.
			if (deleteSendToShortcut("Encryption Wizard") && deleteSendToShortcut("EW File Hashes")) {
				LOGGER.info("Removed 'Send To' shortcuts");
			} else {
				// not fatal
				fail = true;
				LOGGER.warn("Problem removing 'Send To' shortcuts");
			}

			String[] shortcutNames = new String[]{"Encryption Wizard "+Constants.VERSION, USERMANUAL_LINK, "Encryption Wizard homepage"};
			int shortcutsDeleted = deleteStartMenuShortcuts(shortcutNames);
			// The count includes the folder, so full success is 4: three links plus the directory.
			// If no manual was installed, the result is at most 3 and the problem message is
			// logged, but fail stays unset.
			if (shortcutsDeleted == shortcutNames.length+1) {
				LOGGER.info("Removed 'Start Menu' shortcuts");
			} else {
				LOGGER.info("Problem removing 'Start Menu' shortcuts (file missing or folder not empty)");
			}

			for (FileType ft : FileType.values()) {
				try {
					// Each file type is tried on its own; one failure marks the run failed but the
					// rest still go ahead.
					breakAssociation(ft);
					LOGGER.info("De-associated {}", ft);
				} catch (DesktopException e) {
					LOGGER.warn("Failed to break association for {}", ft, e);
					fail = true;
				}
			}

			Path iconToDelete_1_toRemove = appdir.resolve("tensicon."+getIconExtension());
			try {
				if (safeDelete(iconToDelete_1_toRemove)) {
					LOGGER.info("Removed application icon {}", iconToDelete_1_toRemove);
				} else {
					LOGGER.warn("Failed to delete application icon ({}) because it was not present.", iconToDelete_1_toRemove);
				}
			} catch (IOException e) {
				LOGGER.warn("Tried deleting the application icon ({}) but failed", iconToDelete_1_toRemove, e);
				fail = true;
			}
			
			Path srcJar = Constants.JAR_FILE_PATH;
			Path destJar = appdir.resolve(srcJar.getFileName());
			if (Files.exists(destJar)) {
				// A JAR that is this process's own file cannot be deleted while running, so it is
				// left and the folder is kept.
				if (Files.isSameFile(srcJar, destJar)) {
					jarInUse = true;
				} else {
					try {
						safeDelete(destJar);
					} catch (IOException e) {
						// An I/O failure on delete counts both as in use, so the folder is kept,
						// and as failure, so the error dialog shows.
						jarInUse = true;
						fail = true;
					}
				}
			} else {
				LOGGER.info("This JAR ({}) isn't present in the application folder ({}), nothing to remove.", srcJar.getFileName(), appdir);
			}

			if (!jarInUse) {
				// only remove this directory if it is empty
				try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(appdir)) {
				    Iterator<Path> pi = dirStream.iterator();
				    // Any remaining entry, such as a manual, URL shortcut or preferences file,
				    // keeps the folder in place.
				    noRemove = pi.hasNext();
				}
				if (!noRemove) {
				    Files.delete(appdir);
					LOGGER.info("Removed application folder {}", appdir);
				}
				
				
			}



		} catch (Exception e) {
			LOGGER.warn("failure running uninstallation process", e);
			String badness = Log.d(e);
			fail = true;
			throw new DesktopException(badness);
		} finally {
			// A null appdir means the path could not even be computed, which is treated like a
			// failure.
			if (appdir != null && !fail) {
				String msg_fmt = null;
				boolean doLink = false;
				if (jarInUse) {
					LOGGER.info("Wizard uninstall can't remove a running JAR file.");
					msg_fmt = "<b>%1$s</b> was partially uninstalled.<br>The JAR file cannot be deleted while it is being run.";
				} else if (noRemove) {
					LOGGER.info("Wizard uninstall can't remove non-empty directory.");
					msg_fmt = "<b>%1$s</b> was partially uninstalled.<br>The application folder is not empty and could not be removed.";
				}
				if (msg_fmt != null) {
					// Both partial cases add the folder path as a clickable link so the user can
					// clean up after exiting.
					msg_fmt += "<br><br>Files left behind in<br><font color=blue><u>%2$s</u></font><br>may be deleted after Encryption Wizard exits.";
					doLink = true;
				} else {
					// This format uses only the first argument; String.format ignores the extra
					// folder argument.
					msg_fmt = "<b>%s</b> was successfully uninstalled.";
					// Uninstall is disabled only after a full success, so partial or failed runs
					// can be retried from the menu.
					if (guimode) guiActions.setEnabled("uninstall", false);
				}
				Object msg = null;
				if (guimode) {
					msg = new JLabel(String.format("<html>"+msg_fmt, Constants.EWFULL, appdir.toString()));
					final Path appdir_ = appdir;
					if (doLink) {
						((JLabel) msg).addMouseListener(new MouseAdapter() {
							@Override
							public void mouseClicked(MouseEvent arg0) {
								openLocation(appdir_);
							}
						});
					}
				} else {
					// The same HTML format serves the console, with tags stripped afterwards.
					msg = StringUtils.stripHTML(String.format(msg_fmt, Constants.EWFULL, appdir.toString()));
				}

				InformInquire.inform(1, 3, null, "Success", msg);
			} else {
				LOGGER.info("Wizard uninstall encountered problems.");
				InformInquire.informErrorText("Error",
						"There was an error removing a local copy.  Check the log for more details.");
				// the error has been reported to the user, nothing is rethrown
				return;
			}
		}
	}
	private boolean createSendToShortcut(
											String linkname,
											String target,
											String icon,
											String arguments,
											String description,
											String WDir
										) throws IOException {
		return createSpecFolderShortcut("SendTo", linkname, target, icon, arguments, description, WDir);
	}
	private boolean deleteSendToShortcut(String linkName) {
		return deleteSpecFolderShortcut("SendTo", linkName);
	}
	private Path ensureStartMenuFolder() {
		Path StartMenuPath = Paths.get(System.getProperty("user.home"), "Start Menu", "Programs");
		if (!Files.exists(StartMenuPath)) {
			LOGGER.warn("Cannot create any start menu shortcuts as the special folder ({}) apparently does not exist!", StartMenuPath);
			return null;
		}
		// if no previous installs, need to create this
		StartMenuPath = StartMenuPath.resolve("Encryption Wizard");
		try {
			Files.createDirectories(StartMenuPath);
		} catch (IOException e) {
			LOGGER.warn("Cannot create directory tree {}", StartMenuPath, e);
			return null;
		}
		return StartMenuPath;
	}
	private boolean createStartMenuShortcut(Path StartMenuEWPath, String linkname, String target, String icon, String description) throws IOException {
		// In Java source "\\\\" is two backslashes, which the JScript literal reads as one, so the
		// link lands in Programs\Encryption Wizard under the StartMenu special folder. Arguments
		// are always empty.
		return createSpecFolderShortcut("StartMenu", "Programs\\\\Encryption Wizard\\\\"+linkname, target, icon, "", description, null);
	}
	private int deleteStartMenuShortcuts(String... shortcutNames) {
		// This path must match the folder ensureStartMenuFolder creates.
		Path StartMenuEWPath = Paths.get(System.getProperty("user.home"), "Start Menu", "Programs").resolve("Encryption Wizard");
		if (!Files.isDirectory(StartMenuEWPath)) {
			// A missing folder reports zero, which doUninstall treats as a problem worth logging.
			return 0;
		}
		int numDeleted = 0;
		for (String shortCut : shortcutNames) {
			Path target = StartMenuEWPath.resolve(shortCut+".lnk");
			try {
				if (Files.deleteIfExists(target)) numDeleted++;
			} catch (IOException e) {
				// Any I/O error other than a missing file discards the count and reports zero.
				return 0;
			}
		}
		// now try to kill directory, only success counts
		try {
			// The directory adds to the count only if it was empty and got removed.
			if (Files.deleteIfExists(StartMenuEWPath)) numDeleted++;
		} catch (DirectoryNotEmptyException e) {
			// expected
		} catch (IOException e) {
			return 0;
		}

		return numDeleted;
	}
	private boolean createSpecFolderShortcut(
											String rtn_folder,
											String linkname,
											String target,
											String icon,
											String arguments,
											String description,
											String WDir
										) throws IOException { 
		// The icon may be empty but not null; an empty icon only leaves out the IconLocation line.
		if (linkname == null || target == null || icon == null) throw new NullPointerException();
		if (arguments == null) arguments = "";
		if (description == null) description = "";
		if (WDir == null) WDir = "";
		// Each call writes a fresh script; text is placed inside JScript string literals without
		// escaping, so callers must double backslashes and escape quotes themselves.
		File tempf = File.createTempFile("wzd", ".js");
		boolean success = false;
		try (PrintWriter tmpf = new PrintWriter(tempf)) {
			tmpf.printf("try {\n");
			tmpf.printf("wshshell = WScript.CreateObject(\"WScript.Shell\")\n");
			tmpf.printf("specDir = wshshell.SpecialFolders(\"%s\")\n", rtn_folder);
			// The linkname may hold a relative subpath under the special folder; ".lnk" is
			// appended here.
			tmpf.printf("shortcut = wshshell.CreateShortcut(specDir + \"\\\\%s.lnk\")\n", linkname);
			tmpf.printf("shortcut.TargetPath = \"%s\"\n", target);
			tmpf.printf("shortcut.Arguments = \"%s\"\n", arguments);
			tmpf.printf("shortcut.WindowStyle = 1\n");
			tmpf.printf("shortcut.HotKey = \"\"\n");
			if (icon.length() > 0) {
				tmpf.printf("shortcut.IconLocation = \"%s\"\n", icon);
			}
			tmpf.printf("shortcut.Description = \"%s\"\n", description);
			tmpf.printf("shortcut.WorkingDirectory = \"%s\"\n", WDir);
			tmpf.printf("shortcut.Save()\n");
			// Any script error exits with code 1, the only failure signal checked below.
			tmpf.printf("} catch (err) {\n");
			tmpf.printf("/*WScript.Echo(\"name:\")\nWScript.Echo(err.name)\n");
			tmpf.printf("WScript.Echo(\"message:\")\nWScript.Echo(err.message)\n");
			tmpf.printf("WScript.Echo(\"description:\")\nWScript.Echo(err.description)\n");
			tmpf.printf("WScript.Echo(\"stack:\")\nWScript.Echo(err.stack)\n");
			tmpf.printf("WScript.Echo(\"bailing\")\n");
			tmpf.printf("*/\n");
			tmpf.printf("WScript.Quit(1)\n");
			tmpf.printf("}\n");
			// The writer is closed before cscript runs so the whole script is on disk; closing
			// again at the end of the try block has no effect.
			tmpf.close();
			List<String> output = new LinkedList<>();
			// The //nologo switch keeps the Script Host banner out of the captured output.
			Command cmd = new Command("MS Script Host", "cscript.exe", "//nologo", tempf.getPath());
			int rc = cmd.execute(output);
			success = (rc == 0);
			if (!success) {
				LOGGER.warn("Error creating shortcut (script file will be left behind):");
				for (String line : output) {
					LOGGER.warn("error> {}", line);
				}
			}
		} finally {
			// The script file is kept on failure so it can be inspected, as the warning above
			// says.
			if (success) {
				try {
					tempf.delete();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		return success;
	}
	private boolean deleteSpecFolderShortcut(String rtn_folder, String linkName) {
		// The folder is resolved directly under user.home by the given name, not through the
		// Script Host special-folder lookup used for creation.
		Path rtn_path = Paths.get(System.getProperty("user.home"), rtn_folder);
		if (!Files.isDirectory(rtn_path)) {
			LOGGER.warn("Cannot delete the '{}' shortcut as the special folder ({}) apparently does not exist!", linkName, rtn_path);
			return false;
		}
		Path targetFile = rtn_path.resolve(linkName+".lnk");
		if (Files.exists(targetFile)) {
			LOGGER.info("Removing " + targetFile);
			try {
				Files.delete(targetFile);
			} catch (IOException e) {
				LOGGER.warn("Error removing shortcut {}", targetFile, e);
				return false;
			}
		} else {
			LOGGER.info("Special folder shortcut {} not present, nothing to do.", targetFile);
		}
		// An absent shortcut counts as success, so deleting twice is harmless.
		return true;
	}
	private void addContextMenuEntry(String namePart, String description, String command, boolean isExtended, String icon_spec) {
		// The "*" class applies the entry to every file type; the "ew" prefix plus namePart forms
		// the verb key, e.g. "secdel" gives shell\ewsecdel.
		String mainKey = CLASS_KEY+"*\\shell\\ew" + namePart;
		if (!reg_AddKey(mainKey, null, description)) {
			// DesktopException is unchecked here, since this method declares no throws clause.
			throw new DesktopException("Error adding context shell key:  " + mainKey);
		}
		if (isExtended) {
			if (!reg_AddKey(mainKey, "Extended", "")) {
				// An empty Extended value is enough, because only the value's presence counts.
				throw new DesktopException("Error hiding context shell key:  " + mainKey);
			}
		}
		if (icon_spec != null) {
			if (!reg_AddKey(mainKey, "Icon", icon_spec)) {
				throw new DesktopException("Error adding context shell icon (key "+mainKey+") (data "+icon_spec+")");
			}
		}
		String subKey = mainKey+"\\command";
		if (!reg_AddKey(subKey, null, command)) {
			throw new DesktopException("Error adding context shell (key "+subKey+") (data "+command+")");
		}
	}
	private void deleteContextMenuEntry(String namePart) throws DesktopException {
		String mainKey = CLASS_KEY+"*\\shell\\ew" + namePart;
		// Missing keys are fine; only a failed removal of an existing key throws.
		if (reg_KeyExists(mainKey)) {
			if (!reg_RemoveKey(mainKey)) {
				throw new DesktopException("Error removing context shell key:  " + namePart);
			}
		}
	}
	@Override
	public void breakAssociation(FileType fileType) throws DesktopException {
		// Removes the three keys makeAssociation writes, in the same order; each absent key is
		// logged and skipped.
		String mimeKey = MIME_KEY + fileType.getMimeType();
		LOGGER.info("Removing key "+mimeKey);
		if (reg_KeyExists(mimeKey)) {
			if (!reg_RemoveKey(mimeKey)) {
				throw new DesktopException("error removing mimetype key");
			}
		} else {
			LOGGER.info("Key "+mimeKey+" not found");
		}

		String extension = CLASS_KEY+fileType.getDotExtension();
		LOGGER.info("Removing key "+extension);
		if (reg_KeyExists(extension)) {
			if (!reg_RemoveKey(extension)) {
				throw new DesktopException("error removing dot class key");
			}
		} else {
			LOGGER.info("Key "+extension+" not found");
		}

		String nativeclass = CLASS_KEY+"class"+fileType.getPlainExtension();
		LOGGER.info("Removing key "+nativeclass);
		if (reg_KeyExists(nativeclass)) {
			if (!reg_RemoveKey(nativeclass)) {
				throw new DesktopException("error removing shell class key");
			}
		} else {
			LOGGER.info("Key "+nativeclass+" not found");
		}
	}
	@Override
	public void makeAssociation(FileType fileType, String icon_spec, Command[] cmds) throws DesktopException {
		String mimeKey = MIME_KEY + fileType.getMimeType();
		// The MIME entry maps the content type back to the extension.
		if (!reg_AddKey(mimeKey, "Extension", fileType.getPlainExtension())) {
			throw new DesktopException("Error adding extension key");
		}

		String extension = CLASS_KEY+fileType.getDotExtension();
		// The extension key's default value names the class key below, which holds the
		// description, icon and shell verbs.
		if (!reg_AddKey(extension, null, "class"+fileType.getPlainExtension())) {
			throw new DesktopException("Error adding class key");
		}
		if (!reg_AddKey(extension, "Content type", fileType.getMimeType())) {
			throw new DesktopException("Error adding content type key");
		}

		String nativeclass = CLASS_KEY+"class"+fileType.getPlainExtension();
		if (!reg_AddKey(nativeclass, null, fileType.getDescription())) {
			throw new DesktopException("Error adding shell class key");
		}
		if (!reg_AddKey(nativeclass, "Generated By", "EncryptionWizard")) {
			throw new DesktopException("Error adding shell creator key");
		}
		// icon_spec is stored as given, so any icon index must already be part of it.
		if (!reg_AddKey(nativeclass + "\\DefaultIcon", null, icon_spec)) {
			throw new DesktopException("Error adding icon key");
		}
// executable and arguments are quoted but not otherwise escaped
		for (Command cmd : cmds) {
			StringBuilder sb = new StringBuilder(250);
			// Each \" reaches reg.exe as a literal quote inside the quoted /d argument; e.g. label
			// "open", executable J and args -jar, X, -s, %1 store \"J\" \"-jar\" \"X\" \"-s\"
			// \"%1\" under shell\open\command.
			sb.append("\\\"").append(cmd.executable()).append("\\\"");
			for (String arg : cmd.args()) {
				sb.append(" \\\"").append(arg).append("\\\"");
			}
			if (!reg_AddKey(nativeclass + String.format("\\shell\\%s\\command", cmd.label()), null, sb.toString())) {
				throw new DesktopException("Error adding command " + cmd.label());
			}
		}
	}
	@Override
	public boolean isAssociationCapable() {
		// Querying the HKCU root should succeed whenever reg.exe can run at all, so this doubles
		// as a check that the tool works.
		if (runReg("query", "HKCU")) {
			return true;
		}
		LOGGER.warn("Cannot run REG.EXE, won't be able to [un-]install.");
		return false;
	}
	@Override
	public boolean associationExists(FileType fileType) {
		// Only the class key is checked; the extension and MIME keys are not.
		return runReg("query", String.format("\"%s\"", CLASS_KEY + "class" + fileType.getPlainExtension()));
	}
	private final boolean runReg(String... args) {
		// A null list means output is not captured.
		return runRegOut(null, args);
	}


	private final boolean runRegOut(List<String> catch_output, String... args) {
		// reg.exe is found through WINDIR, not PATH; the first constructor argument is the
		// Command's label.
		Command cmd = new Command("REG utility", System.getenv("WINDIR")+"\\system32\\reg.exe", args);
		try {
			// Only exit code 0 counts as success; any Throwable, including launch failure, is
			// logged and turned into false.
			return (cmd.execute(catch_output) == 0);
		} catch (Throwable e) {
			LOGGER.warn("Failed to run REG utility", e);
			return false;
		}
	}
	private final boolean reg_KeyExists(String key) {
		// A query succeeds only when the key exists, so the exit code answers the question.
		return runReg("query", String.format("\"%s\"", key));
	}
	private final boolean reg_AddKey(String key, String name, String value) {
		if (name != null) {
			// A name sets that named REG_SZ value; /f overwrites without a prompt.
			return runReg("add", String.format("\"%s\"", key), "/v", String.format("\"%s\"", name), "/t", "REG_SZ", "/d", String.format("\"%s\"", value), "/f");
		}
		// A null name uses /ve to set the key's default value instead.
		return runReg("add", String.format("\"%s\"", key), "/ve", "/d", String.format("\"%s\"", value), "/f");
	}
	private final boolean reg_RemoveKey(String key) {
		// reg delete removes the key together with its subkeys; /f skips the confirmation prompt.
		return runReg("delete", String.format("\"%s\"", key), "/f");
	}


	@Override
	protected boolean openLocationSpecial(Path topath, Path frompath, Desktop lame_desktop) {
		// Returns false when the path to show is the one the view would open from.
		if (frompath.equals(topath)) return false;
		// The "/select," switch opens the containing folder with topath highlighted.
		Command explorer = new Command("Open File Location", System.getenv("WINDIR")+"\\explorer.exe", "/select,", topath.toString());
		try {
			explorer.execute();
			return true;
		} catch (Throwable e) {
			LOGGER.warn("Failed to launch Windows file manager", e);
			return false;
		}
	}

	static {
		// An unknown version leaves the manual name unknown, which disables install and uninstall
		// in the menu.
		if (Constants.VERSION.equals("(UNKNOWN_VERSION)")) {
			USERMANUAL_LINK = USERMANUAL_FRAG = null;
		} else {
			// fail-safe, probably unneeded mangling
			String verPart = Constants.VERSION;
			int dash_off = verPart.indexOf('-');
			// Anything from the first dash on is dropped; a dash at index 0 is kept.
			if (dash_off > 0) verPart = verPart.substring(0, dash_off);
			USERMANUAL_LINK = "User Manual v" + verPart;
			// The file fragment keeps only the digits, e.g. version "3.4.11-beta" gives link "User
			// Manual v3.4.11" and fragment " User Manual v3411.pdf".
			verPart = verPart.replaceAll("\\D", "");
			USERMANUAL_FRAG = " User Manual v" + verPart + ".pdf";
		}
	}

}
