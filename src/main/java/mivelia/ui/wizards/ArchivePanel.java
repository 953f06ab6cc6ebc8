/*
 * Shows a wizard step where the user picks an archive output file, either by typing a path or by
 * using a save dialog. The Next button is enabled only while the path field has text, and pressing
 * Enter in the field triggers it. Next sets result 2 and Cancel sets result 4 before hiding the
 * panel. getFile turns the typed text into an absolute path: it adds the extension if it is
 * missing and resolves a relative path against the base path.
 */
package mivelia.ui.wizards;

import mivelia.ui.UIU;
import mivelia.ui.bits.OptionPanel;
import mivelia.util.FileUtils;
import mivelia.wizard.ActionManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The panel for choosing an archive output file.
 * 
 */
public class ArchivePanel extends OptionPanel {
	private JTextField _fileName = null;
	private JFileChooser _chooser = null;
	private String _extension = null;
	private String _basePath = null;

	public ArchivePanel(final String moreText, final String extension,
			final ActionManager<?>.PrefToggle cbox) {
		super();
		// Normalises the extension so it always starts with a dot, because the endsWith check and
		// getFile append it as is. For example, "zip" becomes ".zip" and ".zip" is kept unchanged.
		if (!extension.startsWith(".")) {
			_extension = "." + extension;
		} else {
			_extension = extension;
		}
		final JButton next = new JButton("Next >>");
		// Next starts disabled because the field starts empty; the document listener below
		// switches it on and off.
		next.setEnabled(false);
		next.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setResult(2);
				hidePanel();
			}
		});
		final JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setResult(4);
				hidePanel();
			}
		});
		final List<JButton> buttons = new LinkedList<JButton>();
		buttons.add(cancel);
		buttons.add(next);

		// Center Part
		Box centerStuff = Box.createVerticalBox();

		final JPanel fileRow = new JPanel(new BorderLayout(8, 0));
		fileRow.setOpaque(false);
		_fileName = new JTextField(20);
		_fileName.getDocument().addDocumentListener(new DocumentListener() {
			// Attribute changes do not alter the text, so they leave Next as it is.
			public void changedUpdate(DocumentEvent dew) {
			}

			public void insertUpdate(DocumentEvent dew) {
				next.setEnabled(true);
			}

			// Removing text disables Next only once the field is completely empty, so partial
			// deletions keep it enabled.
			public void removeUpdate(DocumentEvent dew) {
				if (dew.getDocument().getLength() == 0) {
					next.setEnabled(false);
				}
			}
		});
		_fileName.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				next.doClick();
			}
		});
		fileRow.add(_fileName, BorderLayout.CENTER);
		JButton fileBrowse = new JButton("Choose File");
		fileBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				// The chooser is created on the first click and then reused on later clicks.
				if (_chooser == null) {
					_chooser = new JFileChooser();
				}
				if (JFileChooser.APPROVE_OPTION == _chooser
						.showSaveDialog(ArchivePanel.this)) {
					try {
						String setto = _chooser.getSelectedFile().getPath();
						// Adds the extension if the chosen name lacks it, ignoring the case of the
						// path. With ".zip", "out" becomes "out.zip", while "OUT.ZIP" is kept as
						// is.
						if (!setto.toLowerCase().endsWith(_extension)) {
							setto += _extension;
						}
						_fileName.setText(setto);
						next.requestFocus();
					} catch (NullPointerException npe) {
						// no file selected
					}
				}
			}
		});
		fileRow.add(fileBrowse, BorderLayout.EAST);
		UIU.constrainMaxHeight(fileRow);
		centerStuff.add(fileRow);
		centerStuff.add(Box.createVerticalStrut(16));

		// Bottom aligned stuff
		final Box bottomRow = Box.createHorizontalBox();
		bottomRow.add(Box.createHorizontalGlue());
		JCheckBox jcb = cbox.makeCheckBox();
		jcb.setContentAreaFilled(false);
		bottomRow.add(jcb);
		bottomRow.add(Box.createHorizontalGlue());
		centerStuff.add(bottomRow);

		// Finalize
		super.initialize(centerStuff, moreText, buttons, null);
	}

	@Override
	public int showPanel() {
		// The file field is passed to the superclass showPanel when the panel is shown.
		return super.showPanel(_fileName);
	}

	public String getBasePath() {
		return _basePath;
	}

	public void setBasePath(String bPath) {
		// The base path is stored absolute, resolved against the working directory at the time of
		// this call.
		_basePath = new File(bPath).getAbsolutePath();
	}

	public void setFile(String astring) {
		_fileName.setText(astring);
	}

	public String getFile() {
		String myper = _fileName.getText();
		// For example, with the extension ".zip" and base "/data", the text "out" becomes
		// "out.zip" and resolves to "/data/out.zip". An absolute typed path ignores the base. If
		// no base was set, the File constructor treats the null parent as absent, so the path
		// resolves against the working directory.
		if (!FileUtils.hasExtension(myper, _extension)) {
			myper += _extension;
		}
		File rv = new File(myper);
		if (!rv.isAbsolute()) {
			rv = new File(_basePath, myper);
		}
		return rv.getAbsolutePath();
	}
}
