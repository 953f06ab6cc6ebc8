/*
 * Builds the GUI's named actions in one pass. Each entry ties an action key, label, mnemonic and
 * accelerator to a lambda. The lambda either calls a method on the GuiMode it receives when fired,
 * or works directly on the config, keychain, desktop or crypto objects captured here. Actions that
 * depend on the file list start disabled and are registered with an ActiveOn value or a custom
 * predicate over file counts. Preference entries either write an enum constant to the
 * ConfigManager or bind a toggle to a preference key. finish() is called only after every
 * registration.
 */
package mivelia.wizard;

import mivelia.crypto.Hut8;
import mivelia.io.EWFile;
import mivelia.ui.SystemInfoDialog;
import mivelia.ui.UIU;
import mivelia.ui.bits.FileDisplayStyle;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.ui.bits.SafeFileChooser;
import mivelia.ui.genpassword.GenPasswordDialog;
import mivelia.ui.keychain.KeychainManager;
import mivelia.ui.smartcard.config.SCConfigDialog;
import mivelia.ui.wizards.AdvOptionsPanel;
import mivelia.ui.wizards.GenKeyPairPanel;
import mivelia.util.FileUtils;
import mivelia.util.desktop.DesktopProvider;
import mivelia.wizard.ii.InformInquire;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Holds only the static registration routine and keeps no instance state.
 */
public final class GuiModeActions
	{
	public static void registerActions(final ConfigManager cm, final KeychainManager kcm,
										final JFrame parent_window, final DesktopProvider dp, final Hut8 enc)
		{
		// The manager is looked up by the name "GuiMode" before the null checks, so the lookup
		// happens even when an argument is null; each of the five arguments is captured by some
		// lambda below, and the checks make a null fail here instead of later when an action
		// fires.
		final ActionManager<GuiMode> A = ActionManager.getManager("GuiMode");
		Objects.requireNonNull(cm);
		Objects.requireNonNull(kcm);
		Objects.requireNonNull(parent_window);
		Objects.requireNonNull(dp);
		Objects.requireNonNull(enc);

		A.register("addFile","Add file/directory", (ae, guimode) -> guimode.doAddFile(),
			KeyEvent.VK_A,"A").setEnabled(true);
		// Passes null as the entry list; scrubFile below reuses the same method with whatever
		// doEraseFiles returns.
		final Action a_rem = A.register("remFile","Remove list entry", (ae, guimode) -> guimode.doRemoveFileEntries(null),
			KeyEvent.VK_R,"DELETE",ActionManager.ActiveOn.SELECTED);
		a_rem.setEnabled(false);
		a_rem.putValue(Action.SHORT_DESCRIPTION,"Remove file from the GUI list (does not affect the actual file)");
		A.register("refresh","Refresh list", (ae, guimode) -> guimode.doRefreshList(),
			KeyEvent.VK_F,"F5");
		A.register("info","Get file info", (ae, guimode) -> guimode.doShowFileInfo(),
			KeyEvent.VK_I,"I",ActionManager.ActiveOn.SELECTED).setEnabled(false);
		final Action a_enc = A.register("encrypt","Encrypt", (ae, guimode) -> guimode.doEncrypt(),
				KeyEvent.VK_E,"E",ActionManager.ActiveOn.FILES);
		a_enc.setEnabled(false);
		a_enc.putValue(Action.SHORT_DESCRIPTION,"Encrypt each file separately");
		final Action a_arc = A.register("archive","Archive", (ae, guimode) -> guimode.doArchive(),
				KeyEvent.VK_C,"C", ActionManager.ActiveOn.FILES);
		a_arc.setEnabled(false);
		a_arc.putValue(Action.SHORT_DESCRIPTION,"Encrypt all files into one bundled file");
		final Action a_dec = A.register("decrypt","Decrypt", (ae, guimode) -> guimode.doDecrypt(),
				KeyEvent.VK_D,"D");
		a_dec.setEnabled(false);
		a_dec.putValue(Action.SHORT_DESCRIPTION,"Decrypt each file using the same key");
		// Decrypt's predicate needs at least one file and encs equal to decs; files=3, encs=3,
		// decs=3 passes, while files=3, encs=3, decs=2 fails.
		A.needsCustom("decrypt", (ae, tot, files, encs, decs) -> (files>0 && encs==decs));
		final Action a_exp = A.register("expand","Expand", (ae, guimode) -> guimode.doExpand(),
			KeyEvent.VK_X,"X");
		a_exp.setEnabled(false);
		a_exp.putValue(Action.SHORT_DESCRIPTION,"Decrypt an archive into its contents");
		// Expand passes in two cases: one entry in total that is a file, with encs at 0; or encs
		// and decs both 1. For example, tot=1, files=1, encs=0 passes, and tot=2, encs=1, decs=1
		// also passes whatever tot is.
		A.needsCustom("expand",(ae, tot, files, encs, decs) -> (0==encs && 1==tot && 1==files) ||
						(1==encs && 1==decs));
		final Action a_ew = A.register("mimewrap","MIME wrap", (ae, guimode) -> guimode.doEEWrap(),
										0x0 /*VK_UNDEFINED*/,null);
		a_ew.setEnabled(false);
		a_ew.putValue(Action.SHORT_DESCRIPTION,"Encodes to text as per RFC 2045");
		// Wrap and unwrap share the same test, true when tot is 1 or encs is 1, so tot=4 with
		// encs=1 still passes.
		A.needsCustom("mimewrap",(ae, tot, files, encs, decs) -> (1==tot || 1==encs));
		final Action a_eu = A.register("mimeunwrap","MIME unwrap", (ae, guimode) -> guimode.doEEUnwrap(),
										0x0 /*VK_UNDEFINED*/,null);
		a_eu.setEnabled(false);
		a_eu.putValue(Action.SHORT_DESCRIPTION,"Decodes from text as per RFC 2045");
		A.needsCustom("mimeunwrap", (ae, tot, files, encs, decs) -> (1==tot || 1==encs));
		// doEraseFiles runs first and its return value is handed to doRemoveFileEntries, so list
		// removal follows the erase within the one action.
		final Action a_sd = A.register("scrubFile","Secure delete", (ae, guimode) -> guimode.doRemoveFileEntries(guimode.doEraseFiles()),
										0x0 /*VK_UNDEFINED*/,null,ActionManager.ActiveOn.SELECTED);
		a_sd.setEnabled(false);
		a_sd.putValue(Action.SHORT_DESCRIPTION,"Perform secure erasure of file");
		// Used for getting an additional X icon in scrub button menu
		a_sd.putValue(Action.SMALL_ICON,UIU.miByName("close",16,"X for scrub"));

		A.register("selectEncrypted","Select encrypted", (ae, guimode) -> guimode.doSelect(EWFile::isEncrypted),
				0x0 /*VK_UNDEFINED*/,null,ActionManager.ActiveOn.ENCRYPTED).setEnabled(false);
		// The casts give the method references a Predicate type so and/negate can be chained; the
		// result matches entries where isFile is true and isEncrypted is false.
		A.register("selectUnencrypted","Select unencrypted", (ae, guimode) -> guimode.doSelect(((Predicate<EWFile>) EWFile::isFile)
					.and(((Predicate<EWFile>) EWFile::isEncrypted).negate())), 0x0 /*VK_UNDEFINED*/,null,ActionManager.ActiveOn.FILES).setEnabled(false);
		// Works on the file list field directly instead of through a GuiMode method, with ESCAPE
		// as its key.
		A.register("clearSelection","Clear selection", (ae, guimode) -> guimode.fileList.clearSelection(),
				0x0 /*VK_UNDEFINED*/,"ESCAPE", ActionManager.ActiveOn.SELECTED).setEnabled(false);
		A.register("quit","Quit", (ae, guimode) -> guimode.doQuit(),
				KeyEvent.VK_Q, "Q");

		// *** PREFERENCES :: DISPLAY ************************************************
		A.registerDataOnly("displayLabel","Appearance Options", 0x0 /*VK_UNDEFINED*/, null);
		A.registerDataOnly("behaviorLabel","Behavior Options", 0x0 /*VK_UNDEFINED*/, null);
		// The three display-style actions share one pattern: label and tooltip come from the enum
		// constant, and firing writes that constant to the ConfigManager while ignoring the
		// GuiMode argument.
		A.register("fileDisplayFull",FileDisplayStyle.FULL_PATH.getShortDesc(),
				(ae, g) -> cm.set_file_display_style(FileDisplayStyle.FULL_PATH), 0x0,null)
			.putValue(Action.SHORT_DESCRIPTION, FileDisplayStyle.FULL_PATH.getLongDesc());
		A.register("fileDisplayRelative",FileDisplayStyle.RELATIVE_PATH.getShortDesc(),
				(ae, g) -> cm.set_file_display_style(FileDisplayStyle.RELATIVE_PATH), 0x0,null)
			.putValue(Action.SHORT_DESCRIPTION, FileDisplayStyle.RELATIVE_PATH.getLongDesc());
		A.register("fileDisplayName",FileDisplayStyle.NAME.getShortDesc(),
				(ae, g) -> cm.set_file_display_style(FileDisplayStyle.NAME), 0x0,null)
			.putValue(Action.SHORT_DESCRIPTION, FileDisplayStyle.NAME.getLongDesc());
		// Data-only entries are registered with a label, mnemonic and key but no handler lambda;
		// this one carries the text and tooltip for grouping the three style actions above.
		A.registerDataOnly("fileDisplayStyleMenu","File list shows", 0x0, null)
			.putValue(Action.SHORT_DESCRIPTION,"How to display files in the main GUI window");

		// Same pattern as the display styles, writing a PostProcInputHandling constant instead.
		A.register("keepFiles",PostProcInputHandling.NOTHING.getShortDesc(),
				(ae, g) -> cm.set_post_proc_inputs(PostProcInputHandling.NOTHING), 0x0, null)
				.putValue(Action.SHORT_DESCRIPTION, PostProcInputHandling.NOTHING.getLongDesc());
		A.register("deleteFiles",PostProcInputHandling.DELETE.getShortDesc(),
				(ae, g) -> cm.set_post_proc_inputs(PostProcInputHandling.DELETE), 0x0, null)
				.putValue(Action.SHORT_DESCRIPTION, PostProcInputHandling.DELETE.getLongDesc());
		A.register("askAboutFiles",PostProcInputHandling.ASK.getShortDesc(),
				(ae, g) -> cm.set_post_proc_inputs(PostProcInputHandling.ASK), 0x0, null)
				.putValue(Action.SHORT_DESCRIPTION, PostProcInputHandling.ASK.getLongDesc());
		A.registerDataOnly("postProcInputMenu","After encrypt/decrypt", 0x0 /*VK_UNDEFINED*/, null)
			.putValue(Action.SHORT_DESCRIPTION,"How to treat input files after successful operations");

		// Toggles are registered against a preference key string instead of a handler lambda.
		final ActionManager.PrefToggle pt_esf = A.registerToggle("sortEncrypted","Show encrypted first",
			"file_display_encfirst",0x0, null);
		pt_esf.setEnabled(true);
		pt_esf.putValue(Action.SHORT_DESCRIPTION,"Display encrypted files at the top of the file list");

		final ActionManager.PrefToggle ptd = A.registerToggle("useSecureErase","Use secure delete",
			"delete_files_securely",0x0, null);
		ptd.putValue(Action.SHORT_DESCRIPTION,"Perform secure erasure when deleting files");
		final ActionManager.PrefToggle ptm = A.registerToggle("showMetadataDialog","Ask for metadata to store",
			"prompt_for_metadata",0x0, null);
		ptm.setEnabled(true);
		ptm.putValue(Action.SHORT_DESCRIPTION,"Show metadata dialog during the encrypt and archive wizards");
		final ActionManager.PrefToggle ptf = A.registerToggle("askFileSaves","Ask for output location",
			"file_ask_output",0x0, null);
		ptf.setEnabled(true);
		ptf.putValue(Action.SHORT_DESCRIPTION,"Prompt for the location of output files");
		final ActionManager.PrefToggle pts = A.registerToggle("showKeychainPassphrases","Show keychain passphrases",
			"keychain_show_passphrases",0x0, null);
		pts.putValue(Action.SHORT_DESCRIPTION,"Show full passphrases when viewing keychains");
		// When the passphrase-visibility preference changes, the listener asks the keychain
		// manager to validate its keychain dialogs; the listener is named after the toggle plus "
		// Validate".
		cm.addListener(pts.prefkey(), pts.name()+" Validate", (e) -> kcm.validateKeychainDialogs());

		// Shows the options panel in a JOptionPane dialog with OK and Cancel; setVisible blocks
		// until the dialog closes, after which getValue holds the pressed button.
		A.register("advancedOptions","Advanced...", (X, y) -> {
			final AdvOptionsPanel p = AdvOptionsPanel.getPanel(cm);
			final JOptionPane jop = new JOptionPane(p,JOptionPane.PLAIN_MESSAGE,JOptionPane.OK_CANCEL_OPTION);
			final JDialog d_opt = jop.createDialog(parent_window,"Encryption Wizard Advanced Options");
			try
				{
				d_opt.pack();
				// Packing first and then setting the panel's preferred size as the minimum lets
				// the resizable dialog grow but not shrink below the panel's preferred size.
				d_opt.setMinimumSize(p.getPreferredSize().getSize());
				d_opt.setResizable(true);
				d_opt.setVisible(true);

				final Object o_answer = jop.getValue();
				// Preferences are saved only when the value is the Integer OK_OPTION; Cancel or
				// closing the window leaves them untouched, and the finally disposes the dialog
				// even if saving throws.
				if(o_answer!=null && (o_answer instanceof Integer) && ((Integer)o_answer).intValue()==JOptionPane.OK_OPTION)
					{
					p.saveAllPrefs();
					}
				}
			finally {d_opt.dispose();}
			},0x0,null).putValue(Action.SHORT_DESCRIPTION,"Options for advanced use");

		// *** KEYCHAINS **************************************************************************
		A.register("keychainCreate","Create Keychain", (ae, g) -> {
				final String sthn = JOptionPane.showInputDialog(parent_window,
							"Enter Name of Keychain","Keychain Name",JOptionPane.QUESTION_MESSAGE);
				// A null name means the input dialog was cancelled; an empty string still goes to
				// createKeychain.
				if(sthn!=null)
					{
					kcm.createKeychain(parent_window, sthn);
					}
			},0x0,null);
		A.register("keychainOpen","Open Keychain", (ae, g) -> {
			final SafeFileChooser jfc = SafeFileChooser.keychains();
			final int fcret = jfc.showOpenDialog(parent_window);
			if(fcret!=JFileChooser.APPROVE_OPTION) return;

			final File inputfile = jfc.getSelectedFile();
			final File outputf = null;
			// Approval alone is not taken as proof of a readable file, so the selection is
			// rechecked; any failed check returns without a message.
			if(inputfile==null || !inputfile.exists() || !inputfile.canRead()) return;
			kcm.openKeychain(parent_window,inputfile);
			},0x0,null).putValue(Action.SHORT_DESCRIPTION,"Load keychain from encrypted .wzk file");
		A.register("keychainImport","Import Keychain", (ae, g) -> {
				final SafeFileChooser jfc = SafeFileChooser.xml();
				final int fcret = jfc.showOpenDialog(parent_window);
				if(fcret!=JFileChooser.APPROVE_OPTION) return;

				final File inputfile = jfc.getSelectedFile();
				// Same checks as keychainOpen, with the XML chooser feeding importKeychain.
				if(inputfile==null || !inputfile.exists() || !inputfile.canRead()) return;
				kcm.importKeychain(parent_window,inputfile);
			},0x0,null).putValue(Action.SHORT_DESCRIPTION,
				"Load keychain from previously exported XML file");

		A.register("openDataDir", "Open Application Data Location", (ae,g) -> {
			final Path dataDir = dp.getApplicationDataPath(false);
			// An existing folder opens at once; otherwise the user is asked before anything is
			// created.
			if(Files.exists(dataDir))
				{
				dp.openLocation(dataDir);
				}
			else
				{
				// The message embeds <b> tags and ## markers, and each number is paired with a
				// button label, so a result of 42 below means the create button was chosen.
				final int result = InformInquire.inquire(parent_window,"Create?",74,
					String.format("The application data folder for %1$s would be" +
							"##<b>%2$s</b>##" +
							"but it does not exist yet.  Would you like to create it?",
							"Encryption Wizard", dataDir.toString()),
					42,"Yes, create and open folder",
					74,"Never mind");
				// Any other result, including 74 paired with "Never mind", does nothing.
				if(result==42)
					{
					// The directory is ensured before opening, since openLocation is only reached
					// here for a path that did not exist.
					FileUtils.ensureDir(dataDir);
					dp.openLocation(dataDir);
					}
				}
			},0x0,null);

		// *** CRYPTOGRAPHIC UTILITIES **************************************************************
		A.register("genPass","Generate Passphrase",
				(ae, g) -> { new GenPasswordDialog(parent_window).setVisible(true); },
					KeyEvent.VK_G, "G").setEnabled(true);
		A.register("genKeypair","Generate Public/Private Keys",
				(ae, g) -> {
					// getPanel may return null, in which case nothing runs; otherwise execute is
					// called on the panel.
					final GenKeyPairPanel p = GenKeyPairPanel.getPanel(parent_window, enc, 30, 100);
					if(p==null) return;

					p.execute();
					},KeyEvent.VK_R, null).setEnabled(true);
		A.register("exportCAC","Export CAC/PIV certificate",
				(ae, g) -> g.doExport(),KeyEvent.VK_E, null).setEnabled(true);

		// *** CRYPTOGRAPHIC UTILITIES :: CONFIGURATION *********************************************
		A.register("configureSmartCardConfig","Configure Smart Card Libraries",
			(ae, g) -> { new SCConfigDialog(parent_window, parent_window).setVisible(true); },
				KeyEvent.VK_L, null).setEnabled(true);

		// *** HELP & DEBUG *************************************************************************
		A.register("help","Help", (ae, g) -> g.doHelpDialog(true), KeyEvent.VK_H,"F1");
		A.register("log","Log", (ae, g) -> g.showLogDialog(),
				KeyEvent.VK_L, "L").setEnabled(true);
		A.register("restart","Restart with full logging...", (ae, g) -> g.showRestartDebuggingDialog(), 0x0, null);
		A.register("systemInfo","System Info",
				(ae, g) -> { new SystemInfoDialog(parent_window).setVisible(true); },
				KeyEvent.VK_S, "S").setEnabled(true);
		// NAME is replaced after registration, so the displayed label differs from the "About"
		// passed to register.
		A.register("about","About", (ae, g) -> g.showAboutDialog(), 0x0, null).putValue(Action.NAME,"About Encryption Wizard");

		// Called once, after every register call above.
		A.finish();
		}
	}
