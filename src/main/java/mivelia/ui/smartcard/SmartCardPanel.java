/*
 * A Swing panel that looks for a smart card, lists the certificates on it, lets the user pick one,
 * and reads that certificate with its private key. The Access button starts a once-a-second
 * java.util.Timer task that polls the card. When the poll ends, it clears the shared
 * access-check-active flag, and the flag's listener restores the button and either fills the list
 * or shows an insert-card note. The OK action reads the selected alias into the certificate, key
 * pair, alias and provider fields, then notifies the registered listeners and the caller's action.
 * The panel is also the card's callback handler: it prompts for a PIN and stops the poll while
 * doing so. The fields are shared between the timer thread and the Swing event thread.
 */
package mivelia.ui.smartcard;

import mivelia.Constants;
import mivelia.Log;
import mivelia.bean.SmartCardAlias;
import mivelia.ui.bits.DecoratedPanel;
import mivelia.ui.filelist.FastList;
import mivelia.ui.smartcard.config.SCConfigDialog;
import mivelia.util.Pkcs11EWProvider;
import mivelia.util.SmartCard;
import mivelia.util.SmartCardImpl;
import mivelia.wizard.prefs.ConfigManager;
import mivelia.wizard.prefs.Keys;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;

/**
 * JPanel with an internal JList of the certificates read from a smart card.
 * The selected certificate and its key pair are made available to the caller.
 */
@SuppressWarnings("unused")
public class SmartCardPanel extends JPanel implements CallbackHandler	{
	@SuppressWarnings("hiding")
	private static final Logger LOGGER = Log.getFor (SmartCardPanel.class);
	
	/**
	 * While the list is filled, every alias containing either substring becomes the default, so
	 * the last match in card order wins. For example, with "PIV Authentication", "Key Management"
	 * and "Digital Signature", "Key Management" is selected.
	 */
	private static final String[] DEFAULT_CHOICE_ALIASES = { "Encryption", "Key Management" } ;
	private static final String ACCESS_BUTTON_LABEL = "Access Card" ;
	/**
	 * In seconds; it becomes the poll task's starting tick count.
	 */
	private static final int ACCESS_TIMEOUT = 10 ;
	
	/**
	 * @param actionName The name of the OK action
	 * @param activationNote Note to display while no certificates are listed
	 * @return the SC panel, already validated
	 */
	public static SmartCardPanel getSmartCardPanel (final String actionName, final String activationNote) {
		// The action passed on does nothing, so only listeners added through addActionListener
		// learn of a selection; actionName only labels the OK button.
		return getSmartCardPanel(activationNote, new AbstractAction(actionName) {
			@Override
			public void actionPerformed (ActionEvent e) {}
		});
	}
	public static SmartCardPanel getSmartCardPanel (final String activationNote, final Action activation) {
		SmartCardPanel result = new SmartCardPanel (activationNote, activation);
		result.setVisible(true);
		return result;
	}
	
	private final DecoratedPanel deco;
	private final String decoNote;
	/** Reads the selected certificate and, if successful, runs the caller's action */
	private final Action okAction;
	private final DefaultListModel<SmartCardAlias> listModel;
	private final FastList<SmartCardAlias> list;
	private final JPanel buttonGrid;
	private final JButton accessButton;
	private final Keys.SmartCard flags;
	
	private final ArrayList<ActionListener> listeners = new ArrayList<>();
	/**
	 * UNKNOWN until something happens; CANCEL after listing or cancelAccess; OKAY or ERRORSOFT
	 * after readCert; ERRORHARD when listing fails.
	 */
	private Constants.LocalStatus state = Constants.LocalStatus.UNKNOWN;
	/**
	 * The running poll, or null. cancelAccess, reset and handle clear it, and a running task
	 * compares itself with it to notice that it was replaced.
	 */
	private TimerTask checkTask;
	/**
	 * Created on the first poll tick and reused until reset. handleAvailableCard and readCert cast
	 * it to SmartCardImpl.
	 */
	private SmartCard sc;
	private Certificate certificate;
	private Pkcs11EWProvider provider;
	private KeyPair keyPair;
	private String certAlias;
	
	/**
	 * @param activationNote The note to display when the panel is first visible, and cert is unselected
	 * @param okAct the action that will be run as a result of user selection
	 */
	@SuppressWarnings("serial")
	protected SmartCardPanel(String activationNote, final Action okAct) {
		super (new BorderLayout());
		
		deco = new DecoratedPanel();
		deco.setLayout(new BorderLayout());
		add (deco, BorderLayout.CENTER);
		deco.setForeground (Color.GRAY);
		decoNote = activationNote ;
		
		listModel = new DefaultListModel<SmartCardAlias>();
		list = new FastList<SmartCardAlias>(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setOpaque (false);
		list.setBorder (BorderFactory.createEmptyBorder (4, 4, 4, 4));
		JScrollPane listScroller = new JScrollPane (list);
		listScroller.setOpaque (false);
		listScroller.getViewport().setOpaque (false);
		listScroller.setBorder (BorderFactory.createEmptyBorder());
		deco.add (listScroller, BorderLayout.CENTER);
		
		buttonGrid = new JPanel (new GridLayout (1, 0, 8, 0));
		buttonGrid.setBorder (BorderFactory.createEmptyBorder(8, 8, 8, 8));
		
		accessButton = new JButton (ACCESS_BUTTON_LABEL);
		accessButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed (ActionEvent e) {
				accessSmartCard(ACCESS_TIMEOUT);
			}
		});
		buttonGrid.add (accessButton);
		JButton configButton = new JButton ("Configure Libraries");
		configButton.addActionListener (new ActionListener() {
			@Override
			public void actionPerformed (ActionEvent e) {
				new SCConfigDialog (null, SmartCardPanel.this).setVisible(true);
			}
		});
		buttonGrid.add (configButton);
		
		// Only the caller's NAME is copied, so its other properties, such as enabled state or
		// icon, do not reach the OK button.
		final String oAct = (String) okAct.getValue (Action.NAME);
		okAction = new AbstractAction (oAct) {
			public void actionPerformed (ActionEvent e)	{
				LOGGER.debug ("smart card button '{}' fired, reading...", oAct);
				// The status is stored before anyone is notified, so listeners calling getStatus
				// see the new value. Listeners run before okAct, and okAct receives the same
				// event, whose source is the panel.
				state = readCert();
				LOGGER.debug ("...read returned {}", state);
				if (state.okay())	{
					ActionEvent ae = fireAction("certificate selected");
					okAct.actionPerformed (ae);
				}
			}
		};
		// Stays disabled until the selection listener sees a selected row.
		okAction.setEnabled(false);
		list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged (ListSelectionEvent e)	{
				okAction.setEnabled (list.getSelectedIndices().length > 0);
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// locationToIndex returns the nearest row, and -1 only for an empty list. A
					// double click below the last row therefore still runs the OK action on the
					// current selection, bypassing its enabled state.
					int index = list.locationToIndex (e.getPoint());
					if (index != -1) {
						okAction.actionPerformed (new ActionEvent (e.getSource(), e.getID(), e.paramString()));
					}
				}
			}
		});
		listModel.addListDataListener(new ListDataListener() {
			@Override public void intervalAdded (ListDataEvent e)	{}
			// When the model becomes empty, for instance through reset's clear, the activation
			// note comes back over the empty list.
			@Override public void intervalRemoved (ListDataEvent e)	{
				if (listModel.getSize() == 0) {
					note (decoNote).repaint();}
				}
			@Override public void contentsChanged (ListDataEvent e)	{}
		});
		
		buttonGrid.add (new JButton (okAction));
		JPanel buttonPanel = new JPanel (new FlowLayout ());
		buttonPanel.add (buttonGrid);
		
		Box southBox = Box.createVerticalBox();
		southBox.add (new JSeparator());
		southBox.add (buttonPanel);
		add (southBox, BorderLayout.SOUTH);
		
		// The flag listener is the single place where the UI is restored after a poll. It runs on
		// whichever thread clears the flag: the timer thread or the caller of cancelAccess.
		flags = ConfigManager.getPreferences().ephemeralSmartCard ("panel");
		flags.listen_access_check_active (active -> {
			LOGGER.trace ("access check state change to {}", active);
			// Setting the flag to true is ignored here, because accessSmartCard prepares the UI
			// itself.
			if (active) return;
			accessButton.setText (ACCESS_BUTTON_LABEL);
			accessButton.setEnabled(true);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			if (flags.get_available())	{
				LOGGER.trace ("smart card was available");
				handleAvailableCard();
			}	else	{
				LOGGER.trace ("smart card was unavailable");
				handleUnavailableCard();
			}
			deco.validate();
			deco.repaint();
			// Listeners hear "access check finished" whether the card was found or not.
			fireAction("access check finished");
		});
		
		note (decoNote);
		validate();
	}
	/** Display a note on the decorated panel and return that panel */
	private DecoratedPanel note (String str) {
		// A null note is passed on unchanged. Other text is wrapped in centred HTML, so tags such
		// as <b> and <br> in the messages render.
		if (str != null) str = "<html><center>" + str + "</center></html>";
		deco.setNoteVisible (true);
		deco.setNote (str);
		return deco;
	}
	/**
	 * Used when the card lists no certificates. It also drops the card handle, so the next poll
	 * creates a fresh one.
	 */
	private void reset ()	{
		if (checkTask != null) {
			checkTask.cancel();
			checkTask = null;
		}
		sc = null;
		state = Constants.LocalStatus.UNKNOWN;
		listModel.clear();
		accessButton.setText (ACCESS_BUTTON_LABEL);
		accessButton.setEnabled(true);
		buttonGrid.validate();
		note (decoNote).repaint();
	}
	/**
	 * Cancels an ongoing access operation
	 */
	void cancelAccess() {
		if (checkTask != null) {
			LOGGER.debug ("Access task cancelled");
			state = Constants.LocalStatus.CANCEL;
			checkTask.cancel();
			checkTask = null;
			flags.set_access_check_active (Boolean.FALSE);
		}
	}
	/**
	 * Adds the button to this panel's button grid
	 * @param buttonOrAction the button or action to add
	 */
	public void addButton (Object buttonOrAction) {
		JButton b = null ;
		if (buttonOrAction instanceof JButton) {
			b = (JButton) buttonOrAction;
		} else if (buttonOrAction instanceof Action) {
			b = new JButton ((Action) buttonOrAction);
		} else {
			throw new IllegalArgumentException ("addButton requires a JButton or an Action");
		}
		buttonGrid.add (b);
	}
	/**
	 * Starts polling to see if the smart card is available and gives the user
	 *  instructions, if appropriate.
	 * @param waitSeconds the maximum number of seconds to wait before canceling
	 */
	void accessSmartCard (final int waitSeconds) {
		flags.set_access_check_active (Boolean.TRUE);
		try {
			checkTask = new TimerTask() {
				int tickCount = waitSeconds;
				public void run ()   {
					// A hidden panel skips the tick without counting down, so the timeout only
					// counts ticks taken while the panel is visible.
					if (!isVisible()) return;
					setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
					String check = String.format ("Checking (%d)...", tickCount);
					LOGGER.debug (check);
					accessButton.setText (check);
					try	{
						if (sc == null)	{
							sc = SmartCard.getSmartCard();
							// Registering the panel routes the card's PIN requests to handle.
							sc.setCallbackHandler (SmartCardPanel.this);
						}
						if (sc.isCardAvailable()) {
							// available is set before active is cleared, because the flag listener
							// reads available as soon as active turns false.
							flags.set_available(Boolean.TRUE);
							flags.set_access_check_active (Boolean.FALSE);
							cancel();
						}	else {
							// With waitSeconds 10 the card is polled 11 times, at ticks 10 down to
							// 0, with the timeout on the 11th failing check, about 10 seconds
							// after the first run.  A check whose polling the PIN prompt stopped
							// (see handle) ends here, the PIN having been refused or cancelled.
							if (--tickCount < 0 || checkTask != this) {
								LOGGER.debug ("Timeout after {}", waitSeconds);
								flags.set_access_check_active (Boolean.FALSE);
								cancel();
							}
						}
					}	catch (Exception e) {
						LOGGER.warn ("Exception while checking for smart card", e);
						flags.set_access_check_active (Boolean.FALSE);
						cancel();
					}
				}
				/** Overridden only to reset the cursor */
				public boolean cancel()	{
					setCursor (Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					return super.cancel();
				}
			};
			// Re-enabled by the flag listener, handleAvailableCard's error path or
			// handleUnavailableCard.
			accessButton.setEnabled(false);
			note ("Attempting to access smart card...").repaint();
			new Timer().schedule (checkTask, 0, 1000);
		} catch (Exception e) {
			LOGGER.warn ("Exception while setting up check for smart card", e);
			flags.set_access_check_active (Boolean.FALSE);
		}
	}
	/**
	 * Called from the flag listener after a successful poll. It reads the aliases from the card
	 * and preselects a default. An empty result resets the panel; an exception leaves ERRORHARD
	 * and a retry note.
	 */
	private void handleAvailableCard () {
		try	{
			note ("Reading certificates...").repaint();
			LOGGER.debug ("Reading certificates...");
			List<SmartCardAlias> scalist = ((SmartCardImpl) sc).listCertAliases ();
			// CANCEL here means certificates are listed but none has been read yet.
			state = Constants.LocalStatus.CANCEL;
			LOGGER.debug ("Read {} certificates", scalist.size());
			if (scalist.size() == 0)	{
				reset();
			}	else	{
				SmartCardAlias defaultAlias = null;
				listModel.clear();
				for (SmartCardAlias sca : scalist)	{
					final String alias = sca.getAlias();
					LOGGER.debug ("Adding certificate '{}'", alias);
					for (String necessaryPiece : DEFAULT_CHOICE_ALIASES) {
						LOGGER.trace ("Testing default selection of '{}' on {}", necessaryPiece, alias);
						if (alias.contains (necessaryPiece))	{ defaultAlias = sca; }
					}
					listModel.addElement (sca);
					LOGGER.debug ("...added '{}' to list", alias);
				}
				list.setSelectedValue (defaultAlias, true);
				LOGGER.debug ("Added certs to list, default is {}", defaultAlias);
				// Hiding the note lets the list show through the decorated panel.
				deco.setNoteVisible (false);
			}
		}	catch (Exception e)	{
			LOGGER.warn ("Error in SmartCardPanel.handleAvailableCard: caught", e);
			accessButton.setEnabled (true);
			// By now the flag listener has reset the button label, so the note names "Access
			// Card".
			note (String.format (
				"A problem occurred; please retry by clicking <b>%s</b>, or<br>check the log for details.",
				accessButton.getText()
			)).repaint();
			state = Constants.LocalStatus.ERRORHARD;
		}	finally	{
			buttonGrid.validate();
			deco.invalidate();
		}
	}
	private void handleUnavailableCard ()	{
		LOGGER.warn ("CAC/PIV card not inserted");
		accessButton.setEnabled (true);
		// As in the error note, the label has already been reset to "Access Card".
		note (String.format ("Insert your CAC/PIV and click the <b>%s</b> button.", accessButton.getText())).repaint();
	}
	/**
	 * Reads the certificate and private key for the selected alias
	 * @return the resulting status
	 */
	protected Constants.LocalStatus readCert ()	{
		try {
			List<SmartCardAlias> vals = list.getSelectedValuesList();
			if (vals.size() == 0)	return Constants.LocalStatus.CANCEL;
			final SmartCardImpl SCimp = (SmartCardImpl) sc;
			final SmartCardAlias sca = vals.get(0);
			provider = sca.getProvider();
			certAlias = sca.getAlias();
			certificate = SCimp.getCertificate (certAlias, provider.getBuilder());
			PrivateKey pkey = SCimp.getPrivateKey (sca);
			LOGGER.trace ("read private key, class {}", pkey.getClass().getName());
			keyPair = new KeyPair (certificate.getPublicKey(), pkey);
			return Constants.LocalStatus.OKAY;
		} catch (Exception x) {
			LOGGER.error ("Failed to read smartcard certificate!", x);
		}
		return Constants.LocalStatus.ERRORSOFT;
	}
	
	/**
	 * Prompts the user for the PIN when a password is requested
	 * @param callbacks the callbacks to handle
	 */
	public void handle (Callback[] callbacks) {
		for (Callback callback : callbacks)	{
			if (callback instanceof PasswordCallback) {
				LOGGER.info ("Requesting PIN");
				if (checkTask != null) {
					checkTask.cancel();
					checkTask = null;
				}
				Window topAnchestor = (Window) getTopLevelAncestor();
				PinDialog pd = new PinDialog (topAnchestor);
				if (pd.showPinDialog()) {
					PasswordCallback pwcb = (PasswordCallback) callback;
					pwcb.setPassword (pd.getPassword());
				}	
			}	else	{
				LOGGER.info ("Callback requested something we can't provide: {}", callback.getClass().getName());
			}
		}
	}
	
	public Constants.LocalStatus getStatus ()	{	return state; }
	
	public void addActionListener (ActionListener al)   {  listeners.add (al); }
	public void clearActionListeners () {  listeners.removeAll (listeners); }
	/**
	 * Listeners run synchronously, in the order they were added, on the caller's thread. The event
	 * is returned so the OK action can pass it on to the caller's action.
	 */
	private ActionEvent fireAction (String ac) {
		ActionEvent evt = new ActionEvent (this, ActionEvent.ACTION_PERFORMED, ac);
		for (ActionListener listener : listeners)
			listener.actionPerformed (evt);
		return evt;
	}
	/**
	 * These getters return what the latest readCert stored, and null before any read.
	 */
	public KeyPair getKeyPair () {	return keyPair; }
	public Certificate getCertificate () {	return certificate; }
	public String getCertAlias () {	return certAlias; }
	public Pkcs11EWProvider getProvider () {	return provider; }
}
