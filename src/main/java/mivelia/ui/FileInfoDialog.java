/*
 * Builds a modeless dialog that shows a file's name, its encrypted or folder status, location,
 * size and modification time. For regular files it also shows one digest row per configured
 * algorithm, plus any non-empty metadata entries. The constructor creates one text area and one
 * copy button per algorithm, and createPanel lays them out. setVisible(true) starts a SwingWorker
 * that hashes the file off the event thread. Its done() stores the results in _hashes and calls
 * updateTexts, which fills the rows and enables the copy buttons. Hiding the dialog cancels the
 * worker, removes the dialog from the shared ACTIVES list and disposes it.
 */
package mivelia.ui;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.MessageDigestAlgorithm;
import mivelia.io.EWFile;
import mivelia.io.WzdMeta;
import mivelia.ui.bits.GBJPanel;
import mivelia.util.StringUtils;
import mivelia.util.desktop.ClipboardUtil;
import mivelia.util.desktop.DesktopProvider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.slf4j.Logger;

public class FileInfoDialog extends JDialog
	implements ActionListener, ClipboardOwner
{
	private static final long serialVersionUID = 2147292402445575589L;

	private static final Logger LOGGER = Log.getFor(FileInfoDialog.class);
	/**
	 * Incremented once per worker run so each hashing thread gets a distinct name, such as
	 * EW_FileInfo1 and then EW_FileInfo2.
	 */
	private static final AtomicInteger COUNT = new AtomicInteger(0);

	/**
	 * Shared by all dialogs: the constructor adds and setVisible(false) removes, both under
	 * synchronized(ACTIVES). getActiveDialogs returns this same list, not a copy.
	 */
	private static final List<FileInfoDialog> ACTIVES = new LinkedList<>();
	public static List<FileInfoDialog> getActiveDialogs() {
		return ACTIVES;
	}

	// /*\
	//   * * * * * * * * * *|* * * * * * * * * * *|* * * * * * * * * * *
	// * * **              | String Formats  <  |  > font styles  ** *
	// * * * * * * * * * * | * * * * * * * * * *|* * * * * * * * * * *
	// \*/

	private static final DateFormat DATEFORMATTER = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
	/**
	 * FMT_IS_ENCRYPTED takes the AES key size in bits and the tooltip format takes the algorithm
	 * name; the others are shown as they are.
	 */
	private static final String
		FMT_IS_ENCRYPTED = "File is encrypted (%d-bit)",
		FMT_IS_DIRECTORY = "File Folder",
		FMT_ALG_IN_PROGRESS = "Calculating...",
		FMT_ALG_UNAVAIL = "Unavailable",
		FMT_ALG_CANCELLED = "Interrupted",
		FMT_TOOLTIP_COPY_TO_CLIPBOARD = "Copy %s value to clipboard";


	// /*\
	//   * * * * * * * * * * * * * * * *   * * * * * * * * * * * * * * *
	// * * * * * * * * * * * * * * * * Font Tweaking * * * * * * * * * *
	// * * * * * * * * * * * * * * * *   * * * * * * * * * * * * * * *
	// \*/

	private static final int
		HASH_TEXT_MAX_LENGTH = 71;

	/**
	 * Applied to a hash row only once its value arrives, so the characters of long digests line
	 * up.
	 */
	private static final Font
		HASH_TEXT_FIXED_FONT = new Font("monospaced", Font.PLAIN, 12);

	/**
	 * Takes the look-and-feel text-area font and adds an underline, so the location row looks like
	 * a clickable link.
	 */
	private static final Font FOLDER_FONT;
	static {
		Map<TextAttribute,Object> map = new HashMap<>();
		Font font = UIManager.getFont("TextArea.font");
		map.put(TextAttribute.FONT, font);
		map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		FOLDER_FONT = Font.getFont(map);
	}


	// /*\
	//   * * * * * * * * * * * * * * * * * * * * * * * *
	// * * * * * * * * * * * * * * * * * * * * * * * * * *
	// * * * * * * *    Icon Image Assets    * * * * * * * *
	// * * * * * * * * * * * * * * * * * * * * * * * * * *
	// \*/

	private static final Icon
		ICON_GEAR = UIU.iiByName("gear", 12, "gear cogwheel"),
		ICON_CLOSE = UIU.iiByName("close", 12, "X to close");


	// /*\
	//   * * * * * * * * * * * * *   * * * * * * * * * * * * * * * * *
	// * * * * * * * * * * * * * * * * Members * * * * * * * * * * * * *
	// * * * * * * * * * * * * *   * * * * * * * * * * * * * * * * *
	// \*/

	private final EWFile _ewfile;
	/**
	 * Parallel by index with _texts, _buttons and _hashes: entry i in each belongs to the same
	 * algorithm.
	 */
	private final List<MessageDigestAlgorithm> _hashTypes;
	/**
	 * Volatile because both done() and the cancel button write it; it is null until results arrive
	 * and is reset to null on cancel.
	 */
	private volatile List<byte[]> _hashes;

	private final List<JTextArea> _texts;
	private final List<JButton> _buttons;
	/**
	 * A SwingWorker runs at most once, so this dialog hashes its file only one time.
	 */
	private final CalcAndDisplay _worker;
	private final JButton _cancel;


	// /*\
	//   * * * * * * * * * * * * * *   * * * * * * * * * * * * * * *
	// * * * * * * * * * * * constructor * * * * * * * * * * * * *
	// * * * * * * * * * * * * * *   * * * * * * * * * * * * * * *
	// \*/

	public FileInfoDialog(Frame owner, List<MessageDigestAlgorithm> hashTypes, EWFile file)
	{
		// Modeless, so the owner frame stays usable while hashing runs.
		super(owner, false);
		this._ewfile = Objects.requireNonNull(file, "FileInfoDialog's EWFile param is null");
		this._hashTypes = Objects.requireNonNull(hashTypes, "FileInfoDialog's hash param is null");
		int size = _hashTypes.size();
		this._hashes = null;
		this._texts = new ArrayList<>(size);
		this._buttons = new ArrayList<>(size);
		this._worker = new CalcAndDisplay();

		// cancel button stops hashing but keeps the window open
		String cancelText = UIManager.getString("OptionPane.cancelButtonText");
		if (cancelText == null) cancelText = "Cancel";
		this._cancel = new JButton(cancelText, ICON_CLOSE);
		_cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// After cancel(true) interrupts the worker, done() sees isCancelled and
				// updateTexts writes "Interrupted" into every row.
				FileInfoDialog.this._hashes = null;
				FileInfoDialog.this._worker.cancel(true);
				FileInfoDialog.this._cancel.setEnabled(false);
			}
		});
		_cancel.setToolTipText("Stop hash calculations, but leave window open");
		_cancel.setBorderPainted(false);

		JTextArea textrow;
		for (MessageDigestAlgorithm mda : _hashTypes) {
			// Unavailable algorithms show their final text right away, while available ones show
			// "Calculating..." until done() runs.
			if (mda.available)
				textrow = UIU.newTextLabel(FMT_ALG_IN_PROGRESS);
			else
				textrow = UIU.newTextLabel(FMT_ALG_UNAVAIL);

			textrow.setLineWrap(true);
			textrow.setWrapStyleWord(false); // wrap at character boundaries so long hash values can break anywhere
			// Re-packs the dialog whenever a row resizes, such as when a long hash wraps, so the
			// non-resizable window follows its content height.
			textrow.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					super.componentResized(e);
					FileInfoDialog.this.pack();
				}
			});

			_texts.add(textrow);
			_buttons.add(new JButton("Copy"));
		}

		setTitle(String.format("%1$s  -  %2$s %3$s",
					_ewfile.getStoredPath().getFileName().toString(),
					"Encryption Wizard", Constants.VERSION));
		// Closing is routed through the windowClosing listener to setVisible(false), which also
		// cancels the worker and disposes the dialog.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		// DEFAULT_OPTION gives the pane an OK button; pressing it changes VALUE_PROPERTY, and the
		// listener below turns that into setVisible(false).
		final JOptionPane mainPanel = new JOptionPane(createPanel(), JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION);
		setContentPane(mainPanel);
		mainPanel.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				// Ignores property changes once the dialog is hidden, so a hidden dialog does not
				// run its close path again.
				if (FileInfoDialog.this.isVisible() == false) {
					// do nothing if not visible
				} else if (e.getSource() == mainPanel
								&& e.getPropertyName().equals(JOptionPane.VALUE_PROPERTY))
				{
					FileInfoDialog.this.setVisible(false);
				}
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				FileInfoDialog.this.setVisible(false);
			}
		});
		// Resizing is turned off after the first pack; later size changes come only from pack
		// calls in updateTexts and the resize listener.
		pack();
		setResizable(false);

		synchronized (ACTIVES) {
			ACTIVES.add(this);
		}
	}


	// /*\
	//   * * * * * * * * * * * * * * *   *   * * * * * * * * * * * * * *
	// * * * * * * * * * * *  - CONTENT PANES -   * * * * * * * * * * *
	// * * * * * * * * * * * * * * *   *   * * * * * * * * * * * * * *
	// \*/

	private JPanel createPanel()
	{
		final Insets
			first = new Insets( 9, 0, 0, 0),
			lhs   = new Insets( 8, 5, 0, 0),
			rhs   = new Insets( 8, 10, 0, 10),
			rhsno = new Insets( 8, 0, 0, 10),
			hlhs  = new Insets( 8, 5, 0, 0),
			hrhs  = new Insets( 4, 10, 0, 10),
			hrhsno = new Insets(4, 0, 0, 10);

		final GBJPanel panel = new GBJPanel();
		final GBJPanel.Builder builder = panel.buildByColumn(
			// col 0: gear button, 1: labels, 2: values, 3: copy buttons
			gbc -> {gbc.anchor = GridBagConstraints.EAST; gbc.insets = first;},
			gbc -> {gbc.anchor = GridBagConstraints.EAST; gbc.insets = lhs;},
			gbc -> {gbc.anchor = GridBagConstraints.WEST; gbc.insets = rhs; gbc.weightx = 0.1;},
			gbc -> {gbc.anchor = GridBagConstraints.WEST; gbc.insets = rhsno; gbc.weightx = 0.9;} );
		// gbc.gridy is the running row index. Each row increments it before placing. For an
		// encrypted file, Name is row 0, the indicator row 1, Location 2, Size 3, Modified 4, the
		// Hashes header 5 and the first algorithm 6.
		final GridBagConstraints gbc = builder.constraints();

		// name
		gbc.gridy = 0;
		builder.place(1, UIU.newHTMLLabel("<b>Name</b>"));
		builder.place(2, UIU.newTextLabel(StringUtils.stripHTML(_ewfile.getDisplayedName())));

		// extra displayed indicator
		if (_ewfile.isEncrypted()) {
			JTextArea extra = UIU.newTextLabel(String.format(FMT_IS_ENCRYPTED, _ewfile.getAESKeySize()));
			extra.setForeground(UIU.Colors.ENCRYPTED_FILE);
			++gbc.gridy;
			builder.place(2, extra);
		} else if (_ewfile.isDir()) {
			JTextArea extra = UIU.newTextLabel(FMT_IS_DIRECTORY);
			extra.setForeground(UIU.Colors.DIRECTORY);
			++gbc.gridy;
			builder.place(2, extra);
		}

		// location
		++gbc.gridy;
		builder.place(1, UIU.newHTMLLabel("<b>Location</b>"));
		JTextArea location = UIU.newTextLabel(_ewfile.getBasePath().toString());
		location.setFont(FOLDER_FONT);
		location.setForeground(Color.BLUE);
		location.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				DesktopProvider.getInstance().openLocation(_ewfile.getFullPath());
			}
		});
		builder.place(2, location);

		// size
		if (_ewfile.isFile()) {
			++gbc.gridy;
			builder.place(1, UIU.newHTMLLabel("<b>Size</b>"));
			builder.place(2, UIU.newTextLabel(StringUtils.getByteSizeString(_ewfile.getFileSize())));
		}

		// modified
		++gbc.gridy;
		builder.place(1, UIU.newHTMLLabel("<b>Modified</b>"));
		// The long is boxed when passed to DateFormat.format, which reads a Number as milliseconds
		// since the epoch.
		final long modtime = _ewfile.getFile().lastModified();
		{
			final StringBuffer buff = new StringBuffer();
			// The three-argument format call needs a FieldPosition; the position it records is not
			// used afterward.
			final FieldPosition fpos = new FieldPosition(DateFormat.YEAR_FIELD);
			DATEFORMATTER.format(modtime, buff, fpos);
			builder.place(2, UIU.newTextLabel(buff.toString()));
		}

		// Folders and other non-files return here, so they get no hash rows and no metadata rows.
		if (_ewfile.isFile() == false)
			// return here if not calculating hashes
			return panel;

		++gbc.gridy;
		JButton configure = new JButton(ICON_GEAR);
		configure.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				HashingOptionsDialog.show(FileInfoDialog.this, configure);
			}
		});
		String hashchdesc = new StringBuilder()
			.append("The enabled algorithms may be chosen from the primary")
			.append("<br>GUI under <b>").append("Options").append("</b>")
			.append(" -&gt; <b>").append("Advanced...").append("</b>")
			.append(" -&gt; <b>").append("File Hashes").append("</b>")
			.toString();
		builder.place(0, configure);
		builder.place(1, UIU.newHTMLLabel("<b>Hashes</b>"));
		JPanel warncancel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 5), true);
		warncancel.add(UIU.iconQuestionHover(hashchdesc));
		warncancel.add(_cancel);
		{
			// Clones rhs so that only this cell gets the 3-pixel left inset, while rhs stays
			// unchanged for the column preset that still uses it.
			Insets hcins = (Insets)rhs.clone(); hcins.left = 3;
			builder.tweak(2, g -> g.insets = hcins).place(2, warncancel);
		}

		if (_hashTypes.size() > 0)
		{
			// NORTH anchors keep each label and copy button aligned with the first line of a hash
			// value that wraps.
			final GBJPanel.Builder _lnbuilder = builder
				.tweak(1, g -> {g.anchor = GridBagConstraints.NORTHEAST; g.insets = hlhs;}) // labels
				.tweak(2, g -> {g.anchor = GridBagConstraints.NORTH; g.insets = (Insets)hrhs.clone();
						// Clones hrhs before adding to its top, so unavailable rows placed through
						// _lnbuilder get a top inset of 6 while available rows through _txbuilder
						// keep hrhs's 4.
						g.insets.top += 2; g.fill = GridBagConstraints.BOTH;})
				.tweak(3, g -> {g.anchor = GridBagConstraints.NORTHWEST; g.insets = hrhsno;});
			// NOTE: if cannot tweak to defaults, must swap manually

			// alter value insets for available hash fields
			GBJPanel.Builder _txbuilder = _lnbuilder.tweak(2, g -> g.insets = hrhs);

			// The tweaked builders have their own constraints objects, so each hash row copies the
			// shared gbc.gridy into both before placing.
			GridBagConstraints _lngbc = _lnbuilder.constraints();
			GridBagConstraints _txgbc = _txbuilder.constraints();

			for (int i = 0; i < _hashTypes.size(); ++i) {
				final MessageDigestAlgorithm mda = _hashTypes.get(i); // actual algorithm
				final JButton button = _buttons.get(i); // copy-button
				final JTextArea text = _texts.get(i); // hash value

				gbc.gridy++;
				_lngbc.gridy = gbc.gridy;
				_txgbc.gridy = gbc.gridy;

				_lnbuilder.place(1, UIU.newHTMLLabel("<i>" + mda.algorithm + "&nbsp;</i>"));
				(mda.available ? _txbuilder : _lnbuilder)
						.place(2, text);

				// Starts disabled; updateTexts enables only buttons whose algorithm produced a
				// formatted value, and sets the hash text as the action command that
				// actionPerformed copies.
				button.setEnabled(false);
				button.addActionListener(this);
				if (mda.available) {
					String format = FMT_TOOLTIP_COPY_TO_CLIPBOARD;
					button.setToolTipText(String.format(format, mda.algorithm));
				}
				_lnbuilder.place(3, button);
			}
		}

		// meta fields
		WzdMeta meta;
		// Missing metadata or a count of zero adds no separator and no rows.
		if ((meta = _ewfile.metadata()) == null || meta.count() <= 0) {
			; // do nothing
		} else {
			// Column 0 is re-tweaked to span the remaining columns and fill horizontally, so the
			// separator stretches across the whole dialog.
			final GBJPanel.Builder mbuilder = builder
				.tweak(0, g -> {
					setSpanAndFill(g);
					g.anchor = GridBagConstraints.CENTER;
					g.insets = new Insets(10, 0, 0, 0);
				});
			final GridBagConstraints mgbc = mbuilder.constraints();
			mgbc.gridy++;
			JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
			sep.setMinimumSize(new Dimension(100, 4));
			mbuilder.place(0, sep);

			for (Map.Entry<WzdMeta.UserMeta, String> e : meta.snapshot()) {
				String value = e.getValue();
				// Entries with a null or empty value are skipped without advancing the row, so no
				// blank rows appear.
				if (value == null || value.isEmpty())
					continue;
				++mgbc.gridy;
				mbuilder.place(1, UIU.newHTMLLabel("<b>" + e.getKey().label + "</b>"));
				mbuilder.place(2, UIU.newTextLabel(value));
			}
			// Copies the metadata row index back into the shared counter, keeping gbc.gridy at the
			// last row used.
			gbc.gridy = mgbc.gridy;
		}
		return panel;
	}


	// /*\
	//   * * * * * * * * * * * * * * * *   * * * * * * * * * * * * * * * *
	// * * * * * * * * * Rendering & UI Action Listeners * * * * * * * * *
	// * * * * * * * * * * * * * * * *   * * * * * * * * * * * * * * * *
	// \*/

	@Override
	public void setVisible(boolean show)
	{
		// Showing starts the single worker run. Hiding cancels it, deregisters the dialog and
		// disposes it, so a hidden dialog cannot be shown again to rehash.
		super.setVisible(show);
		if (show) {
			_worker.execute();
		} else {
			_worker.cancel(true);
			synchronized (ACTIVES) {
				ACTIVES.remove(this);
			}
			dispose();
		}
	}

	/**
	 * Runs from done() on the event thread. Null entries in the formatted list show as unavailable
	 * and keep a disabled button.
	 */
	public void updateTexts() {
		// Returns early while the worker is still running, so an early call changes nothing.
		if (_worker.isDone() == false)
			return; // still calculating
		else if (_worker.isCancelled()) {
			// clipboard buttons already disabled
			for (JTextArea area : _texts) {
				area.setText(FMT_ALG_CANCELLED);
			}
		} else if (_hashes != null) {
			// The hashes list always has one entry per algorithm: either the hashmulti result or
			// the nCopies list of nulls. Index i here therefore always lines up with the rows.
			List<String> hashvals = MessageDigestAlgorithm.format(_hashes);
			for (int i = 0; i < _hashTypes.size(); ++i) {
				String hvalue = hashvals.get(i); // value
				if (hvalue == null) {
					_texts.get(i).setText(FMT_ALG_UNAVAIL);
					continue;
				}
				JButton button = _buttons.get(i); // copy-button
				button.setEnabled(true);
				button.setActionCommand(hvalue);
				JTextArea block = _texts.get(i); // field
				block.setFont(HASH_TEXT_FIXED_FONT);
				// A 128-character value exceeds 71, so the area is capped at 71 columns and wraps
				// onto two lines. A 64-character value keeps its natural single-line width.
				if (hvalue.length() > HASH_TEXT_MAX_LENGTH)
					block.setColumns(HASH_TEXT_MAX_LENGTH);
				block.setText(hvalue);
			}
		}
		// Re-packs so the dialog fits the new fonts, texts and column limits.
		pack();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Puts the clicked button's action command, which holds the formatted hash, on the
		// clipboard with this dialog as owner.
		ClipboardUtil.getClipboard().setContents(new StringSelection(e.getActionCommand()), this);
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// do nothing
	}

	/**
	 * Used only for the metadata separator row.
	 */
	private static void setSpanAndFill(GridBagConstraints gbc) {
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
	}


	// /*\
	//   * * * * * * * * * * * * * * * * * * *   * * * * * * * * * * * * * * * *
	// * * * * * * * * * * * *  hashing worker thread  * * * * * * * * * * * * *
	// * * * * * * * * * * * * * * * * * * *   * * * * * * * * * * * * * * * *
	// \*/

	private class CalcAndDisplay extends SwingWorker<List<byte[]>, Void>
	{
		/**
		 * Captures the dialog's algorithm list and file when the worker is built in the
		 * constructor.
		 */
		private final List<MessageDigestAlgorithm> algs_ref;
		private final EWFile ewfile_ref;

		public CalcAndDisplay() {
			algs_ref = FileInfoDialog.this._hashTypes;
			ewfile_ref = FileInfoDialog.this._ewfile;
		}

		@Override
		protected List<byte[]> doInBackground()
		{
			List<byte[]> hashes = null;

			// rename thread
			Thread thread = Thread.currentThread();
			String pre = thread.getName();

			try {
				// Restored in finally so the pooled SwingWorker thread does not keep this name for
				// later tasks.
				thread.setName("EW_FileInfo" + COUNT.incrementAndGet());
				// Non-files skip hashing and fall through to the list of nulls in finally.
				if (ewfile_ref.isFile())
					hashes = MessageDigestAlgorithm.hashmulti(algs_ref, ewfile_ref.getFullPath());
			} catch (IOException e) {
				// hashes stay unavailable
			} catch (InterruptedException e) {
				// skip logging
			} finally {
				// Read errors, interruption and skipped hashing all end with one null per
				// algorithm, so the index lookups in updateTexts stay in range.
				if (hashes == null)
					hashes = Collections.nCopies(algs_ref.size(), null);
				// restore thread
				thread.setName(pre);
			}
			return hashes;
		}

		@Override
		protected void done()
		{
			// Skips get() when cancelled, since a cancelled worker has no result. The cancel
			// button is hidden only when the run finished normally.
			if (this.isCancelled() == false)
				try {
					FileInfoDialog.this._cancel.setVisible(false);
					FileInfoDialog.this._hashes = this.get();
				} catch (InterruptedException | ExecutionException e) {
					// Returns without calling updateTexts, so the rows keep showing
					// "Calculating...".
					LOGGER.error("error while blocking for get", e);
					return;
				}
			FileInfoDialog.this.updateTexts();
		}
	}
}
