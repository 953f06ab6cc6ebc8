package mivelia.ui.bits;

import mivelia.Constants;
import mivelia.Log;
import mivelia.ui.UIU;
import mivelia.util.desktop.DesktopProvider;
import mivelia.wizard.ii.InformInquire;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.slf4j.Logger;

/** A non-editable HTML {@link JTextPane} that passes clicked links
 * to callbacks registered per URI scheme, and that can be wrapped
 * in a {@link JOptionPane}-based dialog.
 * <p>
 * Links using <code>http</code>, <code>https</code> and <code>file</code>
 * are handled by default; the scheme <code>"*"</code> receives every link.
 */
public class WzdHTMLPane extends JTextPane
{

	//==================================================================== Types

	/** A callback that supposedly handles a URL.
	 * It can return <code>false</code> if its protocol is
	 * invalid, permitting another handler to catch it.
	 * If there is only one callback for a protocol,
	 * then it should consume the event.
	 */
	@FunctionalInterface
	public static interface ProtocolCallback
	{
		public boolean handleClick(URI mangledUriLiniency);
	}

	/** The current linkage between HTML and Swing. */
	private class HyperlinkHandler implements HyperlinkListener
	{
		@Override
		public void hyperlinkUpdate(HyperlinkEvent sauce)
		{
			// Only one type of event supported.
			if ( sauce.getEventType() != HyperlinkEvent.EventType.ACTIVATED )
				return;

			// Retrieve the request site...
			// ...which may not be valid.
			URL localURL = sauce.getURL();
			$Dbg.format("getURL is %s\n", localURL);

			URI gluedURL;
			try {
				if ( localURL == null )
					$Dbg.format("URI translation given <<%s>>\n", sauce.getDescription());
				// A link the HTML kit could not resolve to a URL has a null getURL, so its raw
				// href text is parsed instead; normalize removes "." and ".." segments before the
				// scheme is read.
				gluedURL = ( localURL != null ? localURL.toURI()
					: new URI( sauce.getDescription() ) ).normalize();
				$Dbg.format("URI is %s\n", gluedURL);
			}
			catch (URISyntaxException xpt) {
				LOGGER.error("hyperlink failure", xpt);
				LOGGER.error( InformInquire.informErrorText("Malformed URL", "The URL '%s' cannot be parsed.", localURL) );
				return;
			}

			// Set up the data matrix.
			/*	A missing scheme is treated as "http";
			 *	"*" handlers run for every link
			 *	regardless of its scheme.
			 */
			String $protocol;
			// A scheme-less link such as "page.html" is routed to the "http" handlers; the scheme
			// is lowercased with a fixed locale so that lookup keys match regardless of the
			// default locale.
			$protocol = ( gluedURL.getScheme() != null ? gluedURL.getScheme()
				.toLowerCase(Locale.ENGLISH) : "http" );

			String $special = gluedURL.getSchemeSpecificPart(),
				$host = gluedURL.getHost();
			@SuppressWarnings("null")
			final String $hostLC = ( $host != null ? $host.toLowerCase(Locale.ENGLISH) : $host );
				$host = $hostLC;
			String $file = gluedURL.getPath(), $ref =  gluedURL.getFragment();

			$Dbg.format("protocol <<%s>>, special <<%s>>, host <<%s>>, file <<%s>>, ref <<%s>>\n",
				$protocol, $special, $host, $file, $ref);

			// Invoke the callbacks.
			ProtocolCallback[]
				$pzs = protos.get($protocol);

			// Handlers for the link's own scheme, warning if none takes it
			runProtocolHandlers($protocol, $pzs, gluedURL, true);

			// Catch-all handlers run even when a scheme handler already accepted the link, so
			// every "*" callback sees every activated link.
			ProtocolCallback[]
				$progs = protos.get("*");

			// Catch-all handlers, silently
			runProtocolHandlers($protocol, $progs, gluedURL, false);
		}
	}

	//========================================================== Static constants

	private static final String CONFIRM_BROWSER_FMT =
		"Click %1$s to open your web browser and go to##<b>%2$s</b>";

	//========================================================== Instance fields
	private static final long serialVersionUID = 4962889979050043509L;

	/** Click callbacks by lowercase URI scheme, most recently added first. */
	private Map<String, ProtocolCallback[]> protos = new HashMap<>();
	private ImageIcon backgroundImage = null;

	private static final Logger LOGGER = Log.getFor(Log.Cat.GENERAL, "WzdHTML");
	private static final PrintStream $Dbg = Constants.toggledPrefixed("htmlpane");
	//======================================================================= Code

	/** Creates a pane with only the default click handlers.
	 */
	public WzdHTMLPane()
	{
		this(null, null);
	}

	/** Creates a pane with the default click handlers for
	 * <code>http</code>, <code>https</code> and <code>file</code>,
	 * plus an optional handler for one more protocol.
	 * The dialog title is supplied by the caller to
	 * {@link #createSmarterDialog(Component, String, int)}.
	 * @param $protocol registers a callback to invoke on a clicked URI
	 * with this protocol; may be <code>null</code>
	 * @param $callback invoked with the full URI of a clicked link;
	 * it should return <code>true</code> if it has handled the event
	 */
	public WzdHTMLPane(String $protocol, ProtocolCallback $callback)
	{
		super();

		// Standard configuration (clarity over minimalism)
		this.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES,
			Boolean.TRUE);

		this.setBorder( BorderFactory.createEmptyBorder(5, 5, 0, 5) );
		this.setEditable(false);

		this.addHyperlinkListener(new HyperlinkHandler());

		// Default click handlers
		addClickHandler("http",  this::webClick);
		addClickHandler("https", this::webClick);
		addClickHandler("file", this::fileClick);

		// Save the selection for the end so that it remains most recent
		if ( $protocol != null )
			addClickHandler($protocol, $callback);
	}

	/** Sets the image for the dialog.  The default value
	 * is <code>null</code>.
	 * @param $background a properly sized image
	 */
	public void setBackgroundImage(ImageIcon $background)
	{
		backgroundImage = $background;
	}

	/** Returns the style sheet of this pane's HTML editor kit,
	 * so that rules can be added to it.
	 */
	public StyleSheet accessStyleSheet()
	{
		return ((HTMLEditorKit) getEditorKit()).getStyleSheet();
	}

	//-------------------------------------------------- Click handler management

	/** Registers a callback for a protocol, ahead of
	 * any callbacks registered for it before.
	 * @param $text a <code>URI.getScheme</code> in lowercase or
	 * "*" to receive all links
	 * @param $callback a functional method
	 */
	public void addClickHandler(String $text, ProtocolCallback $callback)
	{
		// Worry only when the requested protocol already has been registered.
		ProtocolCallback[] $palletIn = protos.get($text);

		ProtocolCallback[] $palletOut;

		find_pallet: {
			if ($palletIn == null) {
				// A first registration gets three slots; trailing nulls mark free space and are
				// skipped when the handlers run.
				$palletOut = new ProtocolCallback[3];
				break find_pallet;
			}

			// Grow the array when it is full
			$palletOut = $palletIn;
			// The array is full only when its last slot is occupied, since callbacks are packed
			// from index zero; it then doubles, for example from 3 to 6 slots.
			if ($palletIn[$palletIn.length - 1] != null)
				$palletOut = new ProtocolCallback[2 * $palletIn.length];

			// Count the callbacks in use
			int $cbs = 0;

			for (; $cbs < $palletIn.length; ++$cbs)
			{
				if ( $palletIn[$cbs] == null )
					break;
			}

			// Shift them up by one to free the first slot
			System.arraycopy($palletIn, 0, $palletOut, 1, $cbs);
		}

		// Registering the same callback twice stores it twice, and it may then be invoked twice
		// for one link.
		protos.put($text, $palletOut);
		// The newest callback goes first so it is offered the link before earlier registrations.
		$palletOut[0] = $callback;
	}

	/** Runs the handlers in order until one accepts the URI;
	 * if <code>$warn</code> is set, logs a warning when there are
	 * no handlers or none accepts it.
	 */
	private void runProtocolHandlers(String $protocolName, ProtocolCallback[] $handlers,
		final URI $full, boolean $warn)
	{
		if ( $handlers == null )
		{
			if ($warn)
				LOGGER.warn("Unregistered protocol, report to TENS:  {}", $full);

			return;
		}

		boolean $accepted = false;

		try {
			// Handlers are tried in array order, newest first; once one returns true, the
			// remaining handlers are skipped.
			for ( ProtocolCallback $maker : $handlers )
			{
				if ( $maker == null )
				{
					continue;
				}

				$Dbg.format("<<%s>> going to %s handler %h\n", $full, $protocolName, $maker);

				$accepted = $maker.handleClick($full);

				$Dbg.format("  \\--> handled=%s\n", $accepted);

				// Stop at the first handler that accepts the link
				if ($accepted)
					break;
			}
		}
		catch (final Throwable $catch)
		{
			LOGGER.error( "Error during '{}' click handler", $protocolName, $catch );
			// A throwing handler counts as accepted, so no further handlers run and no "failed"
			// warning follows the error log.
			$accepted = true;
		}

		if ( !$accepted && $warn )
		{
			LOGGER.warn("Failed to handle protocol, report to TENS:  {}", $full);
		}
	}

	//----------------------------------------------------- Protocol click handlers

	/** A modal operation invoked when the <code>http</code> or
	 * <code>https</code> protocol is sent by the event.
	 * @return <code>false</code> when the AWT Desktop is unsupported
	 * or the browser cannot be opened; <code>true</code> otherwise
	 */
	private boolean webClick(URI $full)
	{
		LOGGER.info("Querying for web browser:  {}", $full);

		// Validate existence of the baseline Java solution

		if (!Desktop.isDesktopSupported()) {
			LOGGER.error(
				InformInquire.informErrorText("Cannot open URL",
					"The AWT Desktop is unsupported on this platform."));
			return false;
		}

		// Ask the user before opening the browser
		final String $ok = UIManager.getString("OptionPane.okButtonText");
		// The confirm option carries the value 1 and cancel carries CANCEL_OPTION, so only the
		// confirm button returns 1; closing the prompt also counts as declining.
		boolean $go = InformInquire.inquire(this, "Launch web browser?",
			-1, String.format(CONFIRM_BROWSER_FMT, $ok, $full),
			Integer.valueOf(1), $ok,
			Integer.valueOf(JOptionPane.CANCEL_OPTION), UIManager.getString("OptionPane.cancelButtonText")
		) == 1;

		// Declining still returns true so that no later handler opens the link instead.
		if (!$go) {
			// Choice recognized, no further interaction needed
			return true;
		}

		LOGGER.info("Launching web browser:  {}", $full);

		try {
			Desktop.getDesktop().browse($full);
			return true;
		}

		catch (UnsupportedOperationException | IOException | IllegalArgumentException $catch) {

			LOGGER.error("Error from AWT Desktop browse on '{}'", $full);
			LOGGER.error("error continues", $catch);

			LOGGER.error( InformInquire.informErrorText( "Cannot open URL",
				"Cannot open '%s' in a web browser:  %s", $full, Log.d($catch) ) );

			return false;
		}
	}

	private boolean fileClick(URI $full)
	{
		LOGGER.info("Launching file manager:  {}", $full);

		Path $loc = null;
		String $fmt = null;
		RuntimeException $x = null;

		try {
			// Paths.get resolves only URIs whose scheme has an installed file-system provider; the
			// failures are caught below and each gets its own message.
			$loc = Paths.get($full);
		}
		catch (IllegalArgumentException $iae) {
			$x = $iae;
			$fmt = "Cannot parse '%s' due to malformed URL:  %s";
		}
		catch (FileSystemNotFoundException $fsnfe) {
			$x = $fsnfe;
			$fmt = "The filesystem of '%s' does not exist:  %s";
		}
		catch (SecurityException $se) {
			$x = $se;
			$fmt = "Access to '%s' has been denied:  %s";
		}

		finally {
			if ($x != null) {
				LOGGER.error("Error building a path from '{}'", $full);
				LOGGER.error("error continues", $x);

				LOGGER.error(
					InformInquire.informErrorText("Cannot open file manager",
							$fmt, $full, Log.d($x)) );

				// Returning from finally runs only when a caught exception was recorded; any other
				// exception passes through unchanged.
				return false;
			}
		}

		if ($loc != null)
			DesktopProvider.getInstance().openLocation($loc);

		return true;
	}

	//-------------------------------------------------- Swing and AWT Presentation

	/**
	 * {@inheritDoc}
	 *
	 * This method returns an HTML kit whose documents load
	 * synchronously and whose style sheet belongs to the kit alone.
	 */
	@Override
	protected EditorKit createDefaultEditorKit()
	{
		return new HTMLEditorKit() {

			private StyleSheet $styles;

			@Override
			public Document createDefaultDocument()
			{
				HTMLDocument $doc = (HTMLDocument) super.createDefaultDocument();

				// A negative priority makes the document load synchronously, so the text is fully
				// present when it is measured for sizing the dialog.
				$doc.setAsynchronousLoadPriority(-1);
				return $doc;
			}

			@Override
			public StyleSheet getStyleSheet()
			{
				// Each kit gets its own sheet that imports the shared default, so rules added
				// through accessStyleSheet affect only this pane.
				if ($styles == null) {
					$styles = new StyleSheet();
					$styles.addStyleSheet( super.getStyleSheet() );
				}
				return $styles;
			}

			@Override
			public void setStyleSheet(StyleSheet $sheet)
			{
				$styles = $sheet;
			}
		};
	}

	/**
	 * Standardized invocation from {@link #createSmarterDialog(Component, String, int, int, Icon, Object[], int, Consumer)}.
	 *
	 * @return a new dialog and component tree
	 */
	public JDialog createSmarterDialog()
	{
		// A null parent is passed on, and UIU.getWindowForComponent decides the dialog's owner
		// window.
		return createSmarterDialog(null, null, -1);
	}

	/**
	 * Standardized invocation from {@link #createSmarterDialog(Component, String, int, int, Icon, Object[], int, Consumer)}.
	 *
	 * @param $parent
	 * @param $title
	 * @param $type
	 * @return a new dialog and component tree
	 */
	public JDialog createSmarterDialog(Component $parent, String $title, int $type)
	{
		// The -1 option type, null icon and null options leave the option pane with its default
		// buttons, and $pos goes unused.
		return (JDialog) createSmarterDialog($parent, $title, $type, -1, null, null, -1, null)[0];
	}

	/**
	 * Creates and returns a new <code>JDialog</code>
	 * for the {@link JTextPane} with a title parameter.
	 * This facility may experience limitations on wrapping text
	 * or underwhelming sizing characteristics.
	 *
	 * @return tuple of {<code>JDialog</code>,
	 * {@link JOptionPane#JOptionPane(Object, int, int, Icon, Object[], Object)} output,
	 * {@link GBJPanel} outer component used for internal scrollbar setup}
	 */
	public Object[] createSmarterDialog(
		final Component $parent, String $title, final int $mt,
		final int $opt, final Icon $im, final Object[] $ls,
		final int $pos, Consumer<GBJPanel> keepPanel
	)
	{
		//====================================== Support fields

		final JOptionPane $o;
		final JDialog $wd;
		final GBJPanel $core;
		{
			// Set a wholesome title
			if ( $title == null )
				$title = /* I18N */ "Encryption Wizard";

			// Wrapper adds better decorations
			final DecoratedPanel $bi = new DecoratedPanel();

			//=============================== Scrollpane Attribute Adjustments
			// Scroll to the start
			setCaretPosition(0);

			// Let the backdrop show through
			setOpaque(false);

			// Minimum size depends on the background image
			final Dimension $ds = getMinimumSize().getSize(), $dt = getPreferredSize().getSize();

			if (backgroundImage != null) {
				$ds.width = Math.max( $ds.width, backgroundImage.getIconWidth() );
				$ds.height = Math.max( $ds.height, backgroundImage.getIconHeight() );
			}

			// The pane is never smaller than 300 by 250 pixels, nor smaller than the background
			// image.
			$ds.width = Math.max( $ds.width, 300 );
			$ds.height = Math.max( $ds.height, 250 );
			setMinimumSize( $ds.getSize() );

			// Preferred size is at least the minimum size
			$dt.width = Math.max($ds.width, $dt.width);
			$dt.height = Math.max($ds.height, $dt.height);
			setPreferredSize( $dt.getSize() );

			//====================================== Sizing adjustments.
			$core = new GBJPanel();

			{
				final GridBagConstraints $con = new GridBagConstraints();

				$con.gridx = $con.gridy = 2;
				$con.insets = new Insets(4, 4, 4, 4);

				$core.setBackground( $bi.getBackground() );
				$core.setOpaque(false);
				$core.add(this, $con);

				if (keepPanel != null)
				{
					// The caller may add more components to the panel; it is invalidated so that
					// the validate below lays them out.
					keepPanel.accept($core);
					$core.invalidate();
				}

				$core.validate();
			}

			//=================================== Minimum size of the whole facility
			final Dimension $ms = $core.getMinimumSize().getSize(),
				$vr = $core.getPreferredSize().getSize();

			//============================= Pane interior
			final JScrollPane $sc = new JScrollPane(
				$core, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			// No border around the scroll pane
			$sc.setBorder( BorderFactory.createEmptyBorder(0, 0, 0, 0) );

			$sc.setOpaque(false);
			$sc.getViewport().setOpaque(false);

			//============================= Neutral minimum size
			$sc.setMinimumSize( $ms.getSize() );

			//=================================== Preferred size
			// Leave room for a scrollbar in both directions
			{
				// The vertical scrollbar is forced on briefly so its width can be read, then the
				// earlier policy is restored.
				final int $ba = $sc.getVerticalScrollBarPolicy();
				$sc.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

				int $swb = Math.max( $sc.getVerticalScrollBar().getWidth(),
					$sc.getHorizontalScrollBar().getHeight() );
				// A scrollbar that has not been laid out yet reports zero, so the look-and-feel
				// width is used instead.
				if ($swb == 0)
					$swb = UIManager.getInt("ScrollBar.width");
				// Both directions get the extra space; for example, with a 400x300 panel and a
				// 16-pixel bar, the preferred size becomes 416x316.
				$vr.width += $swb;
				$vr.height += $swb;

				$sc.setVerticalScrollBarPolicy($ba);
			}
			$sc.setPreferredSize($vr);

			//======================================== Option pane around the scrollpane
			$o = new JOptionPane($sc, $mt, $opt, $im, $ls, $ls != null ? $ls[$pos] : null){

				@Override
				public void setOpaque(boolean $opaque) {
					super.setOpaque($opaque);

					synchronized (getTreeLock()) {
						// The option pane builds its inner panels as opaque; they are made
						// transparent so the backdrop shows through. Only JPanel children are
						// changed, and they always become non-opaque, whatever value is passed.
						noReallySetOpaqueForRealSeriously(this, $opaque);
					}
				}

				private void noReallySetOpaqueForRealSeriously(JComponent $jc, boolean $opaque)
				{
					for ( Component $co : $jc.getComponents() )
					{
						if ($co instanceof JPanel)
						{
							JPanel $p = (JPanel) $co;
							$p.setOpaque(false);
							noReallySetOpaqueForRealSeriously($p, $opaque);
						}
					}
				}

				@Override
				public int getMaxCharactersPerLineCount()
				{
					return 66;
				}
			};

			//======================================== Dialog shell
			{
				final Window $pix = UIU.getWindowForComponent($parent);

				// A window that is not a Frame is cast to Dialog, so the owner must be one of
				// these two types.
				if ( $pix instanceof Frame )
					$wd = new JDialog( (Frame) $pix, $title, true );
				else
					$wd = new JDialog( (Dialog) $pix, $title, true );
			}

			$wd.setComponentOrientation( $o.getComponentOrientation() );
			$o.setOpaque(false);

			//=============================== Pane mounting
			$wd.setContentPane($bi);
			$bi.setLayout( new BorderLayout() );

			// ... aaand the background image.
			if (backgroundImage != null)
				$bi.setBackdropImage(backgroundImage);

			$bi.add($o, BorderLayout.CENTER);

			UIU.setEWIcons($wd);

			//=========================================================== Look-and-feel window decorations
			if ( JDialog.isDefaultLookAndFeelDecorated() )
			{
				final boolean $pesc =
					UIManager.getLookAndFeel().getSupportsWindowDecorations();

				if ( $pesc )
				{
					int $ics;

					switch ($mt)
					{
					case JOptionPane.ERROR_MESSAGE:
						$ics = JRootPane.ERROR_DIALOG;
						break;

					case JOptionPane.INFORMATION_MESSAGE:
						$ics = JRootPane.INFORMATION_DIALOG;
						break;

					case JOptionPane.WARNING_MESSAGE:
						$ics = JRootPane.WARNING_DIALOG;
						break;

					case JOptionPane.QUESTION_MESSAGE:
						$ics = JRootPane.QUESTION_DIALOG;
						break;

					case JOptionPane.PLAIN_MESSAGE:
					default:
						$ics = JRootPane.PLAIN_DIALOG;
						break;
					}

					// With look-and-feel decorations, the native frame is removed and the root
					// pane draws a title bar styled for the message type.
					$wd.setUndecorated(true);
					$o.getRootPane().setWindowDecorationStyle($ics);
				}
			}

			$wd.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			$wd.setAutoRequestFocus(true);

			$wd.setResizable(true);

			$wd.setMinimumSize( $ms.getSize() );

			// Refresh the layout before sizing and placing the dialog
			invalidate();
			$wd.revalidate();
			$wd.pack();
			$wd.setLocationRelativeTo($parent);

			// Keep the minimum size after packing
			UIU.fixMinimumFrameSize($wd, $ms);
		}

		//====================================== Listener declarations.
		final PropertyChangeListener $pl;

		// Hides the dialog once the option pane has an answer
		{
			$pl = new PropertyChangeListener()
			{
				@Override
				public void propertyChange(PropertyChangeEvent $evt)
				{
					// The dialog is hidden only for a real answer from its own option pane; the
					// null value set on close and the reset value set on show are ignored.
					if (
						$wd.isVisible() && ($evt.getSource() == $o)
						&& JOptionPane.VALUE_PROPERTY.equals( $evt.getPropertyName()) && $evt.getNewValue() != null
						&& $evt.getNewValue() != JOptionPane.UNINITIALIZED_VALUE
					)
					{
						$wd.setVisible(false);
					}
				}
			};
		}

		final class DialogWindowListener
			extends WindowAdapter
		{
			@Override
			public void windowActivated(WindowEvent $ev)
			{
				$ev.getWindow().toFront();
			}

			@Override
			public void windowClosing(WindowEvent $ev)
			{
				// A null value marks a window closed without a choice, and callers read it from
				// the returned option pane.
				$o.setValue(null);
			}

			@Override
			public void windowClosed(final WindowEvent $ev)
			{
				$o.removePropertyChangeListener($pl);
				// The content is removed so the disposed dialog no longer holds this pane, which
				// can then be placed in a new dialog.
				$wd.getContentPane().removeAll();
			}

			private boolean gotFocus = false;

			@Override
			public void windowGainedFocus(WindowEvent $ev)
			{
				// The initial value is selected only on the first focus gain, so focus does not
				// jump back when the dialog is refocused later.
				if (!gotFocus) {
					$o.selectInitialValue();
					gotFocus = true;
				}
			}
		}

		//====================================== Listener registration

		{
			final DialogWindowListener $listen = new DialogWindowListener();

			$wd.addWindowListener($listen);
			$wd.addWindowFocusListener($listen);
		}

		$wd.addComponentListener( new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent $ev) {
				// Reset the answer each time the dialog is shown
				$o.setValue(JOptionPane.UNINITIALIZED_VALUE);
			}
		} );

		$o.addPropertyChangeListener($pl);

		return new Object[] { $wd, $o, $core };
	}

}
