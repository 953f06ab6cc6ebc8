package mivelia.ui.bits;

import mivelia.Constants;
import mivelia.util.FileUtils;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * A file chooser that asks before a save replaces an existing file, suggests names cleaned of
 * unusable characters, and gives back the chosen name with the extension of the selected filter.
 * The static factories make choosers filtered for the program's usual kinds of files.
 */
public class SafeFileChooser extends JFileChooser {

	private static final long serialVersionUID = -6048291145322876340L;

	/** Folders a chooser may be pointed at with {@link #chdir(TypicalLocations)}. */
	public enum TypicalLocations {
		/** The user's default folder, where a plain chooser starts. */
		USER_DEFAULT;

		File directory() {
			return FileSystemView.getFileSystemView().getDefaultDirectory();
		}
	}

	/** True when the last approved save replaces an existing file the user agreed to replace. */
	private boolean overwriteChoice = false;

	public SafeFileChooser() {
		super();
	}

	public SafeFileChooser(File currentDirectory) {
		super(currentDirectory);
	}

	private static SafeFileChooser filtered(String description, String... extensions) {
		final SafeFileChooser chooser = new SafeFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter(description, extensions));
		return chooser;
	}

	/** @return a chooser for encrypted keychain files */
	public static SafeFileChooser keychains() {
		// The first character, taken to be the dot, is dropped, since FileNameExtensionFilter
		// takes extensions without it.
		final String ext = Constants.EXTENSION_KEYCHAIN.substring(1);
		return filtered("Keychains (*." + ext + ")", ext);
	}

	/** @return a chooser for XML files */
	public static SafeFileChooser xml() {
		return filtered("XML files (*.xml)", "xml");
	}

	/** @return a chooser for log and other text files */
	public static SafeFileChooser logs() {
		return filtered("Log files (*.log, *.txt)", "log", "txt");
	}

	/** @return a chooser for X.509 public certificates */
	public static SafeFileChooser x509() {
		return filtered("X.509 certificates (*.cer, *.crt, *.pem, *.der)", "cer", "crt", "pem", "der");
	}

	/** @return a chooser for PKCS#12 key stores */
	public static SafeFileChooser pkcs12() {
		return filtered("PKCS#12 key stores (*.p12, *.pfx)", "p12", "pfx");
	}

	/**
	 * Moves the chooser to a typical folder.
	 * @param where the folder
	 * @return this chooser
	 */
	public SafeFileChooser chdir(TypicalLocations where) {
		setCurrentDirectory(where.directory());
		return this;
	}

	/**
	 * Preselects a file by name, after replacing characters that cannot be used in file names.  A
	 * relative name is taken in the current folder; an empty name preselects nothing.
	 * @param name a file name or path
	 */
	public void setSafeSelectedFile(String name) {
		if (name == null || name.trim().isEmpty())
			return;
		// The one-element array receives the cleaned path; only that path is used, not the result
		// of isSafeName, and a null there preselects nothing.
		final Path[] cleaned = new Path[1];
		FileUtils.isSafeName(name.trim(), cleaned);
		if (cleaned[0] == null)
			return;
		File file = cleaned[0].toFile();
		// A relative name is taken in the current folder; "report.xml" becomes that folder's
		// report.xml.
		if (!file.isAbsolute())
			file = new File(getCurrentDirectory(), file.getPath());
		setSelectedFile(file);
	}

	/**
	 * The selected file, with the first extension of the selected filter added when its name has
	 * none of that filter's extensions.
	 * @return the file, or null if none is selected
	 */
	public File getSafeSelectedFile() {
		final File file = getSelectedFile();
		// Folders come back unchanged, so opening a folder never adds an extension to it.
		if (file == null || file.isDirectory())
			return file;
		final FileFilter filter = getFileFilter();
		// With an "xml" filter, "notes" becomes "notes.xml" and "notes.txt" becomes
		// "notes.txt.xml"; a filter of any other class leaves the name as it is.
		if (filter instanceof FileNameExtensionFilter && !filter.accept(file))
			return new File(file.getPath() + "." + ((FileNameExtensionFilter) filter).getExtensions()[0]);
		return file;
	}

	/**
	 * @return true if the last approved save was confirmed to replace an existing file
	 */
	public boolean getOverwriteChoice() {
		return overwriteChoice;
	}

	/**
	 * In a save dialog, asks before accepting an existing file; a "No" leaves the chooser open for
	 * another choice.
	 */
	@Override
	public void approveSelection() {
		// Reset on every approval so that an answer given for an earlier file does not carry over.
		overwriteChoice = false;
		if (getDialogType() == SAVE_DIALOG) {
			final File file = getSafeSelectedFile();
			// The check uses the name with the extension added, since that is the file the save
			// will write.
			if (file != null && file.isFile()) {
				final int answer = JOptionPane.showConfirmDialog(this,
						String.format("The file '%s' already exists.  Replace it?", file.getName()),
						"Confirm overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				// Returning without calling super keeps the chooser open; closing the question
				// counts as No.
				if (answer != JOptionPane.YES_OPTION)
					return;
				overwriteChoice = true;
			}
		}
		super.approveSelection();
	}
}
