package mivelia.ui.bits;

import mivelia.ui.UIU;
import mivelia.util.desktop.DesktopProvider;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Gets a filename from the user - suitable for use when adding some simple textfield input is needed (e.g. "what filename to save?")
 */
public class FilePanel extends OptionPanel {

	/**
	 * The field for input of the name
	 */
	private JTextField fileName;

	/**
	 * The default/opening location
	 */
	private String baseDir;

	/**
	 * The default extension of files to be created (the norm).
	 * <pre>
	 * null:  no extension
	 * </pre>
	 */
	private String fileExt;

	/**
	 * The default "dialog mode" for this instance(what type of file to choose)
	 */
	private int dialogMode;

	/**
	 * The chooser for the file dialog associated for a specific instance of this panel
	 */
	private JFileChooser chooser;

	/**
	 * Should we worry about overwrites? (and alert the user).
	 */
	private boolean confirmOverwrite;

	/**
	 * The user's choice.  This is only updated if {@link #confirmOverwrite} is <code>true</code>
	 */
	private boolean confirmedOverwrite;

	/**
	 * Create a new OptionPanel for obtaining a file name
	 * @param title the title of the dialog
	 * @param filemode the type of file to be opening/saving; one of {@link JFileChooser#FILES_ONLY}, {@link JFileChooser#DIRECTORIES_ONLY}, {@link JFileChooser#FILES_AND_DIRECTORIES}
	 * @param basedir the default location, open/shown initially
	 * @param fileext the default extension of files to be created (the norm).  null means no extension.
	 */
	public FilePanel(final String title, final int filemode, final Object basedir, final String fileext) {
		this(title, filemode, basedir, fileext, false);
	}

	/**
	 * Create a new OptionPanel for obtaining a file name
	 * @param title _
	 * @param filemode _
	 * @param basedir _
	 * @param fileext _
	 * @param confirmoverwrite use a file chooser that asks the user before overwriting an existing file.
	 */
	public FilePanel(final String title, final int filemode, final Object basedir, final String fileext, final boolean confirmoverwrite) {
		fileName = null;
		baseDir = null;
		fileExt = null;
		dialogMode = 0;
		chooser = null;
		confirmOverwrite = false;
		confirmedOverwrite = false;

		dialogMode = filemode;
		fileExt = fileext;
		confirmOverwrite = confirmoverwrite;

		// default to the "desktop"
		if (basedir != null) {
			baseDir = basedir.toString();

		} else {
			// With no base directory given, both the file chooser and relative names resolve
			// against the desktop.
			baseDir = DesktopProvider.getInstance().getDesktopPathString();
		}

		// make the default buttons... like all of the UI, do these first
		final JButton next = new GlassButton("Next");
		// Next stays disabled until the name field holds at least one character.
		next.setEnabled(false);
		next.addActionListener(
			new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {

					// This branch is empty, so Next accepts the name whether or not an overwrite
					// was confirmed.
					if (confirmOverwrite && !confirmedOverwrite) {

					}

					// Result 2 means Next and 4 means Cancel.
					setResult(2);
					hidePanel();
				}
			}
		);
		final JButton cancelButton = new GlassButton("Cancel");
		cancelButton.addActionListener(
			new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					setResult(4);
					hidePanel();
				}
			}
		);

		final LinkedList<JButton> buttons = new LinkedList<JButton>();
		buttons.add(cancelButton);
		buttons.add(next);

		// setup the "options" portion of the panel - a field and a browse button
		final Box controls = Box.createVerticalBox();


		// the name that the file will (need to) have
		final JPanel namefield = new JPanel(new BorderLayout(8, 0));
		namefield.setOpaque(false);

		fileName = new JTextField(20);
		fileName.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(final DocumentEvent e) {
				// Any insertion enables Next; only removing the last character disables it again.
				next.setEnabled(true);
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				if (e.getDocument().getLength() == 0) {
					next.setEnabled(false);
				}
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
			}
		});
		// pressing ENTER in the field acts like the Next button
		fileName.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (next.isEnabled()) {
					next.doClick();
				}
			}
		});

		namefield.add(fileName, BorderLayout.CENTER);

		// ... and last BUT NOT leaSt, the all important File Finder button
		final File basePathAsFile = new File(baseDir);
		// NB: if we don't want the safety of "geting confirmation" we use a "regular" file chooser
		if (confirmOverwrite) {
			// Overwrite tracking reads getOverwriteChoice from the chooser, which only
			// SafeFileChooser provides, so the cast at the browse action depends on this choice.
			chooser = new SafeFileChooser(basePathAsFile);

		} else {
			chooser = new JFileChooser(basePathAsFile);
		}

		chooser.setFileSelectionMode(dialogMode);

		final JButton browseButton = new GlassButton("Browse...");
		browseButton.addActionListener(new ActionListener() {

			/* (non-Javadoc)
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			@Override
			public void actionPerformed(final ActionEvent e) {
				// set the embedded filename as default
				final String existing = fileName.getText();
				if ((existing != null) && !existing.isEmpty()) {
					// A name already typed is preselected in the chooser; a relative one is
					// resolved against the base directory.
					File sel = new File(existing);
					if (!sel.isAbsolute()) {
						sel = new File(basePathAsFile, existing);
					}
					chooser.setSelectedFile(sel);
				}

				// The save dialog is used even for open modes; only the selection mode set above
				// differs.
				final int op = chooser.showSaveDialog(FilePanel.this);

				if (op != JFileChooser.APPROVE_OPTION) {
					return;
				}

				// are we "tracking what the user chose"?
				if (confirmOverwrite) {
					confirmedOverwrite = ((SafeFileChooser) chooser).getOverwriteChoice();
				}

				final File f = chooser.getSelectedFile();
				if (f == null) {
					return;
				}

				// The chooser's full path replaces the field text; getFile keeps it as is because
				// it is absolute.
				fileName.setText(f.getPath());
				// move the focus to the NEXT button so ENTER activates it
				next.requestFocus();
			}
		});
		namefield.add(browseButton, BorderLayout.EAST);

		UIU.constrainMaxHeight(namefield);
		controls.add(namefield);


		// we're done; prepare for viewing
		initialize(controls, title, buttons, null);
		return;
	}

	/**
	 * Set the filename to use.
	 * <p>
	 * The default file extension is always used, if configured; it is appended when missing,
	 * and the name is selected up to (but not including) the extension.
	 * </p>
	 * @param filename .
	 */
	public void setFilename(final String filename) {

		if (filename == null) {
			fileName.setText(null);
			return;
		}

		String useName = filename;
		int endcaret = -1;

		// force the default extension onto the filename
		if (fileExt != null) {
			// The caret end is taken from the original name: "report.txt" with ".txt" selects
			// "report", and "report" becomes "report.txt" with "report" selected, so the user can
			// retype the name without the extension.
			endcaret = filename.length();
			if (useName.endsWith(fileExt)) {
				// the selection stops before the existing extension
				endcaret -= fileExt.length();

			} else {
				useName = useName + fileExt;
			}
		}

		fileName.setText(useName);

		// selection ends 'infront' of the extension
		if (endcaret != -1) {
			// ...if there is one
			fileName.setCaretPosition(0);
			// Moving the caret after setting it at 0 selects the range instead of just placing the
			// caret.
			fileName.moveCaretPosition(endcaret);
		}
	}

	/* (non-Javadoc)
	 * @see OptionPanel#showPanel()
	 */
	@Override
	public int showPanel() {

		// indicate that the name field has the keyboard focus (we can type a filename)
		return super.showPanel(fileName);
	}

	/**
	 * Return the selected filename that they gave us <i>or</i> a selected "file" that the user gave us via the "browse" dialog.
	 * <p/>
	 * If the user provided a relative path, it is resolved against the default directory in which the dialog opened
	 * @return .
	 */
	public String getFile() {
		File filePointer = new File(fileName.getText());
		if (!filePointer.isAbsolute()) {
			// A relative name is resolved against baseDir, not the process working directory.
			filePointer = new File(baseDir, fileName.getText());
		}

		return filePointer.getAbsolutePath();
	}

	/**
	 * Whether the user confirmed overwriting an existing file in the browse dialog
	 * (only tracked when overwrite confirmation is enabled)
	 * @return whether or not overwriting
	 */
	public boolean getUserOverwriteChoise() {
		return confirmedOverwrite;
	}
}
