/*
 * Builds a tabbed Swing panel through which a user supplies keys: a passphrase tab, a smart card
 * tab, a certificate file tab, a password generator tab in encrypt mode, and one tab per keychain.
 * The panel registers itself as the action listener of every tab, and actionPerformed routes each
 * event by the chosen SelectionCriteria. In encrypt mode, chosen keys collect in a list model
 * until Next copies them into the passwords and certificates lists. In decrypt mode, the first
 * selection event stores one passphrase or key pair and closes the panel. showTabPanel waits in
 * startModal and then returns result, after which callers read the getters.
 */
package mivelia.ui.wizards;

import mivelia.bean.ListedPassword;
import mivelia.bean.ListedPublicKey;
import mivelia.crypto.Hut8;
import mivelia.ui.UIU;
import mivelia.ui.bits.DecoratedPanel;
import mivelia.ui.bits.GlassPanel;
import mivelia.ui.filelist.FastList;
import mivelia.ui.genpassword.GenPasswordPanel;
import mivelia.ui.keychain.KeychainCert;
import mivelia.ui.keychain.KeychainManager;
import mivelia.ui.keychain.KeychainNodeObject;
import mivelia.ui.keychain.KeychainPassphrase;
import mivelia.ui.keychain.KeychainSelectionPanel;
import mivelia.ui.smartcard.KeyStorePanel;
import mivelia.ui.smartcard.SmartCardPanel;
import mivelia.util.CertUtils;
import mivelia.util.Pass;
import mivelia.util.Pkcs11EWProvider;
import mivelia.util.task.Jobs;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.ii.InformInquire;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class KeyChooserTabPanel extends GlassPanel implements ActionListener {
	/**
	 * These are the values of result returned by showTabPanel; result starts at 0 and stays there
	 * unless Cancel, Next or a decrypt selection sets it.
	 */
	public static final int OK = 1;
	public static final int CANCEL = 2;

	/**
	 * Supplies the stretch bundle for each passphrase added in encrypt mode; it is asked once per
	 * passphrase, at the moment that passphrase enters the list.
	 */
	public interface Callbacks {
		public Hut8.Hut4.StretchBundle getStretchBundle();
	}

	private static final String ADD_KEYS_NOTE_EMPTY = "Encryption keys will appear here once added.";

	private static final String ADD_KEYS_NOTE_ONEKEY = "Consider adding additional keys, in case one is lost or forgotten.";

	/**
	 * SINGLE_FOR_DECRYPT closes the panel on the first key chosen, while MULTI_FOR_ENCRYPT gathers
	 * keys in a list until Next is pressed; each constant also carries a component name string.
	 */
	public enum SelectionCriteria {
		SINGLE_FOR_DECRYPT ("decrypt_keychooser_panel"),
		MULTI_FOR_ENCRYPT ("encrypt_keychooser_panel");
		private final String _componentName;
		SelectionCriteria(final String cName) {
			_componentName = cName;
		}
		public String componentName() {
			return _componentName;
		}
	}

	private final SelectionCriteria _criteria;
	private final boolean _forKeychain;
	private final boolean _forcePassphrases;
	/**
	 * Set only in encrypt mode, the one mode from which bgPassphraseStretching is reached.
	 */
	private Callbacks _cb;

	public static KeyChooserTabPanel getKeyChooserTabPanel(SelectionCriteria c, boolean forKeychain, boolean forcePass, Callbacks cb) {
		return new KeyChooserTabPanel(c, forKeychain, forcePass, cb);
	}

	private int result = 0;
	/**
	 * Filled directly in decrypt mode, or from the list model when Next is pressed in encrypt
	 * mode; neither path clears the list first, so new entries are appended to whatever it already
	 * holds.
	 */
	private List<Pass> _passwords = new LinkedList<>();
    private List<Certificate> _certificates = new LinkedList<>();
	private JTabbedPane _tabbedPane;
	private JButton _cancelButton;
	private JComponent _firstFocus = null;
	private DefaultListModel<Object> _keyListModel = null;
	private JButton _nextButton = null;
	private JButton _removeButton = null;

	/**
	 * Set together from the smart card tab in decrypt mode only; both stay null if another tab
	 * supplied the key.
	 */
	private KeyPair _cacKeyPair = null;
	private Pkcs11EWProvider _provider = null;

	private KeyPair _fileKeyPair = null;


	private KeyChooserTabPanel(SelectionCriteria c, boolean forKeychain, boolean forcePass, Callbacks cb) {
		super();

		_criteria = c;
		_forKeychain = forKeychain;
		_forcePassphrases = forcePass;
		// In encrypt mode a null cb throws NullPointerException here, since every passphrase added
		// in that mode is stretched through it; in decrypt mode any cb passed in is dropped.
		_cb = (c == SelectionCriteria.MULTI_FOR_ENCRYPT) ? Objects.requireNonNull(cb) : null;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		_tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		add(_tabbedPane);

		// The tabs are added before the key list and the buttons so that they sit above them in
		// the vertical BoxLayout.
		createTabs();

		add(Box.createRigidArea(new Dimension(0,10)));

		if (_criteria == SelectionCriteria.MULTI_FOR_ENCRYPT) {
			addMultiPanel();		// everything the keylistmodel depends on created here
		}

		// create the bottom bits
		add(Box.createRigidArea(new Dimension(0, 3)));

		JPanel buttonPanel = new JPanel(new GridLayout(1,0,8,0));
		buttonPanel.setOpaque(false);
		Box bp = Box.createHorizontalBox();
		bp.add(Box.createHorizontalGlue());
		bp.add(buttonPanel);
		bp.add(Box.createHorizontalGlue());
		add(bp);

		_cancelButton = new JButton("Cancel");
		_cancelButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				result = CANCEL;
				stopModal();
				setVisible(false);
			}
		});
		buttonPanel.add(_cancelButton);

		if (_criteria == SelectionCriteria.MULTI_FOR_ENCRYPT) {
			// the "next" button
			_nextButton = new JButton("Next >>");
			// Sorts each listed key by its class: a ListedPassword yields its Pass, and every
			// other element is cast to ListedPublicKey and yields its certificate, keeping the
			// model's order within each list.
			_nextButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					result = OK;

					Object[] keyArray = _keyListModel.toArray();
					for (Object o : keyArray) {
						if (o.getClass().getName().equals("mivelia.bean.ListedPassword")) {
							_passwords.add(((ListedPassword)o).getPassphrase());
						} else {
							_certificates.add(((ListedPublicKey)o).getCertificate());
						}
					}
					stopModal();
					setVisible(false);
				}
			});
			// Starts disabled because the list is empty; the list model listener enables it once a
			// key is added and disables it again when the last key is removed.
			_nextButton.setEnabled(false);
			buttonPanel.add(_nextButton);
		}

		UIU.constrainSizeToPreferred(buttonPanel, BoxLayout.LINE_AXIS);
		UIU.constrainMaxHeight(bp);
	}

	/**
	 * Add the panel that allows the user to select multiple credentials.
	 */
	private void addMultiPanel() {
		// The decorated panel holds the key list and shows a note that depends on how many keys
		// are listed.
		final DecoratedPanel deco = new DecoratedPanel();
		deco.setLayout(new BorderLayout());
		deco.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		deco.setNote(ADD_KEYS_NOTE_EMPTY);
		deco.setNoteVisible(true);
		add(deco);

		_keyListModel = new DefaultListModel<>();
		_keyListModel.addListDataListener(new ListDataListener() {
			// Example: with 0 keys the empty-list note shows, with 1 key the note urging more keys
			// shows, and from 2 keys up the note is hidden.
			private void doNote(int count) {
				if (count < 2) {
					deco.setNoteVisible(true);
					deco.setNote(count == 0 ? ADD_KEYS_NOTE_EMPTY : ADD_KEYS_NOTE_ONEKEY);
				} else {
					deco.setNoteVisible(false);
				}
			}

			@Override
			public void intervalAdded(ListDataEvent e) {
				// _nextButton is assigned later in the constructor than this listener; that works
				// only because nothing is added to the model before the constructor returns.
				_nextButton.setEnabled(true);
				_removeButton.setEnabled(true);
				doNote(_keyListModel.getSize());
			}

			@Override
			public void intervalRemoved(ListDataEvent e) {
				if (_keyListModel.getSize() == 0) {
					_nextButton.setEnabled(false);
					_removeButton.setEnabled(false);
				}
				doNote(_keyListModel.getSize());
			}

			@Override
			public void contentsChanged(ListDataEvent e) {
				// do nothing
			}

		});

		final FastList<Object> list = new FastList<>(_keyListModel);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list.setOpaque(false);
		list.setBorder(BorderFactory.createEtchedBorder());

		JScrollPane listscroll = new JScrollPane(list);
		listscroll.setOpaque(false);
		listscroll.getViewport().setOpaque(false);
		listscroll.setBorder(BorderFactory.createEmptyBorder());
		listscroll.setMinimumSize(new Dimension(100,70));	// a relative minimum
		deco.add(listscroll, BorderLayout.CENTER);

		JPanel removePanel = new JPanel(new GridLayout(1,0,8,0));
		removePanel.setOpaque(false);
		Box bp2 = Box.createHorizontalBox();
		bp2.add(Box.createHorizontalGlue());
		bp2.add(removePanel);
		bp2.add(Box.createHorizontalGlue());
		add(Box.createRigidArea(new Dimension(0,10)));
		add(bp2);

		_removeButton = new JButton("Remove");
		_removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				Object[] selected = list.getAllSelected();
				for (Object o : selected) {
					// removeElement drops the first element equal to each selected object, so one
					// pass over the selection removes every selected row.
					_keyListModel.removeElement(o);
				}
			}
		});
		removePanel.add(_removeButton);
		_removeButton.setEnabled(false);

		UIU.constrainSizeToPreferred(removePanel, BoxLayout.LINE_AXIS);

		// one more note -- for multi (encryption),
		// we are not showing the verify checkbox
		add(Box.createRigidArea(new Dimension(0, 3)));
		add(new JSeparator());
	}

	public int showTabPanel() {
		setVisible(true);
		requestFocusInWindow();
			// Focus goes to the passphrase tab's first field when createTabs found one; otherwise
			// it stays on the panel.
			if (_firstFocus != null)
				_firstFocus.requestFocusInWindow();
		// The value returned is whatever the handler that called stopModal stored in result.
		startModal();
		return result;
	}

	@SuppressWarnings("unused")
	private void resetTabs() {
		// Rebuilds every tab from scratch; createTabs also points _firstFocus at the new
		// passphrase panel's field.
		_tabbedPane.removeAll();
		createTabs();
		validate(); // not sure if actually necessary
	}

	private void createTabs() {
		// order the tabs are added IS the order of the resulting screen display
		// passphrase is always first
		PasswordPanel pass;
		// Encrypt and decrypt get different passphrase panels from PasswordPanel's factory
		// methods; in either case, this chooser becomes the only listener registered on the panel.
		if (_criteria == SelectionCriteria.MULTI_FOR_ENCRYPT) {
			pass = PasswordPanel.getEncryptPasswordPanel();
		} else {
			pass = PasswordPanel.getDecryptPasswordPanel();
		}
		pass.reset();
		pass.clearActionListeners();	// remove any listeners left over
		pass.addActionListener(this);
		_firstFocus = pass.getFirstFocus();
		_tabbedPane.addTab("Passphrase", pass);
		// smart card always second
		if (_criteria == SelectionCriteria.MULTI_FOR_ENCRYPT) {
			SmartCardPanel smartCardPanel = SmartCardPanel.getSmartCardPanel("Add", "Encrypt with your certificate key<br>from your Smart Card.");
			smartCardPanel.clearActionListeners();	// remove any listeners left over
			smartCardPanel.addActionListener(this);
			_tabbedPane.addTab("CAC/PIV", smartCardPanel);
			// filesystem key file
			PKIFilePanel pkiFilePanel = new PKIFilePanel();
			pkiFilePanel.clearActionListeners();	// remove any listeners left over
			pkiFilePanel.addActionListener(this);
			_tabbedPane.addTab("Cert File", pkiFilePanel);
			// generator panel
			GenPasswordPanel gpanel = new GenPasswordPanel((Window)getTopLevelAncestor(), true, Hut8.getActive());
			JScrollPane tabscroll = new JScrollPane(gpanel);	// because of small windows
			gpanel.addActionListener(this);
			_tabbedPane.addTab("Generate Password", tabscroll);
		} else {
			SmartCardPanel smartCardPanel = SmartCardPanel.getSmartCardPanel("OK", "Decrypt with your certificate key<br>from your Smart Card.");
			smartCardPanel.clearActionListeners();	// remove any listeners left over
			smartCardPanel.addActionListener(this);
			_tabbedPane.addTab("CAC/PIV", smartCardPanel);
			KeyStorePanel fileCertPanel = KeyStorePanel.getKeyStorePanel();
			fileCertPanel.clearActionListeners();	// remove any listeners left over
			fileCertPanel.addActionListener(this);
			_tabbedPane.addTab("Cert File", fileCertPanel);
		}

		// one tab per keychain
		KeychainManager km = KeychainManager.getKeychainManager();
		// Each keychain becomes a tab titled with its name, and its selection panel is also given
		// the criteria.
		for (String s : km.getKeychainNames()) {
			KeychainSelectionPanel p = new KeychainSelectionPanel(KeychainManager.getKeychainManager().getKeychainTreeModel(s), _criteria);
			p.addActionListener(this);
			_tabbedPane.addTab(s, p);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// key selection actions are handled differently
		// based on whether this panel is for encryption (add keys -- allow multiple)
		// or for decryption (get 1 key to decrypt)

		if (_criteria == SelectionCriteria.MULTI_FOR_ENCRYPT) {
			encryptActionPerformed(e);

		} else {
			decryptActionPerformed(e);
		}
	}

	private void encryptActionPerformed(ActionEvent e) {
		// The action command names the kind of key that was chosen, and the source is cast to the
		// tab type that sends that command.
		String command = e.getActionCommand();
		Object srcObj = e.getSource();
		Object obj = null;	// some case-local Objects

		switch (command) {
		case "passphrase entered":	// manual, dialog, or keychain
			PasswordPanel encryptPassword = (PasswordPanel)srcObj;
			Pass encryptPass = encryptPassword.getPassword();
			// The panel is cleared right after its passphrase is read, so that another passphrase
			// can be typed and added.
			encryptPassword.reset();
			// start stretched encryption while we're here
			bgPassphraseStretching(encryptPass);
			_keyListModel.addElement(new ListedPassword(encryptPass));
			break;

		case "access check finished":	// smartcard/CAC
			// In encrypt mode, nothing is listed until a certificate is chosen.
			break;

		case "certificate selected":	// smartcard/CAC
			SmartCardPanel smartCardPanel = (SmartCardPanel)srcObj;
			String alias = smartCardPanel.getCertAlias();
			Certificate addCert = smartCardPanel.getCertificate();
			// The smart card provider's name is kept in the list entry along with the certificate
			// and its alias.
			obj = new ListedPublicKey(addCert, alias, smartCardPanel.getProvider().getProvider().getName());
			_keyListModel.addElement(obj);
			break;

		case "file chosen":	// private key dir or file
			PKIFilePanel pkiFilePanel = (PKIFilePanel)srcObj;
			String filename = pkiFilePanel.getFileName();
			// An empty file name ends the case without showing a message.
			if (filename.isEmpty()) {
				break;
			}

			Path test = Paths.get(filename);
			// An unreadable file is reported to the user, and nothing is added.
			if (!Files.isReadable(test)) {
				InformInquire.informErrorText("File Error", "Cannot access the selected file (%s).  Make certain the file has the appropriate permissions for reading.", test);
            	break;
			}
			try {
				X509Certificate cert = CertUtils.loadCert().from(test);
				LOGGERMP.info("Loaded certificate from " + test);
				// The certificate's subject common name becomes its list label; when that name is
				// null or empty, the label is "Unknown". No provider name is given for file
				// certificates.
				String friendlyName = CertUtils.extractSubjectCommonName(cert);

				if (friendlyName == null || friendlyName.isEmpty()) {
					obj = new ListedPublicKey(cert, "Unknown", null);
				} else {
					obj = new ListedPublicKey(cert, friendlyName, null);
				}
				_keyListModel.addElement(obj);
			} catch (GeneralSecurityException | IOException gse) {
				EncryptionWizard.logFailure("KCTPencrypt/filechosen error dump", gse);
            	InformInquire.informErrorText("File Error", "Could not load an X.509 certificate from the selected file (%s).  More details have been stored in the log.", test);
            	break;
			}
			break;

		// generated passphrase is in memory -- it needs to get into list
		case "generate passphrase":
			GenPasswordPanel gpanel = (GenPasswordPanel)srcObj;
			// The generated password is wrapped in a Pass and stretched just like a typed
			// passphrase.
			Pass genpass = Pass.mkpass(gpanel.getPassword());
			bgPassphraseStretching(genpass);
			_keyListModel.addElement(new ListedPassword(genpass));
			break;

		case "keychain selected":
			KeychainSelectionPanel sele = (KeychainSelectionPanel)srcObj;
			@SuppressWarnings("unchecked")
			ArrayList<KeychainNodeObject> obs = (ArrayList<KeychainNodeObject>)(ArrayList<?>)sele.getAddedObjects();
			// Certificates and passphrases in the selection each become their own list entry;
			// nodes of any other type are skipped.
			for (KeychainNodeObject k : obs) {
				if (k.getNodeType() == KeychainNodeObject.NodeType.CERT) {
					Certificate cert = ((KeychainCert)k).getCertificate();
					String friendly = ((KeychainCert)k).toString();
					obj = new ListedPublicKey(cert, friendly, null);
					_keyListModel.addElement(obj);
				} else if (k.getNodeType() == KeychainNodeObject.NodeType.PASSPHRASE) {
					Pass p = Pass.mkpass(((KeychainPassphrase)k).getPassphrase());
					bgPassphraseStretching(p);
					_keyListModel.addElement(new ListedPassword(p));
				}
			}
			break;

		default:
			LOGGERMP.debug("Unknown KCTPencrypt action '{}', source object:  {}", command, e);
			LOGGERMP.debug("Unknown KCTPencrypt action's trace follows:", new Exception("this is not actually thrown and may be harmless"));
			break;
		}

		validate(); // tryin' to get the keys to show up once added
	}

	/**
	 * Every command but "access check finished" closes the panel with result OK, including unknown
	 * commands and keychain selections that only showed an error. Callers must check which of
	 * passwords, key pairs or provider was actually filled.
	 */
	private void decryptActionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		Object srcObj = e.getSource();
		Object obj = null;	// some case-local Objects

		switch (command) {
		case "passphrase entered":	// manual, dialog, or keychain
			PasswordPanel decryptPassword = (PasswordPanel)srcObj;
			Pass decryptPass = decryptPassword.getPassword();
			decryptPassword.reset();
			_passwords.add(decryptPass);
			break;

		case "access check finished":	// smartcard/CAC: the panel stays up to pick a certificate
			return;

		case "certificate selected":	// smartcard/CAC
			SmartCardPanel smartCardPanel = (SmartCardPanel)srcObj;
			// The key pair and its provider come from the same smart card selection and are always
			// set together.
			_cacKeyPair = smartCardPanel.getKeyPair();
			_provider = smartCardPanel.getProvider();
			break;

		case "file chosen":	// private key dir or file
			KeyStorePanel keyStorePanel = (KeyStorePanel)srcObj;
			_fileKeyPair = keyStorePanel.getKeyPair();
			break;

		case "keychain selected":
			KeychainSelectionPanel sele = (KeychainSelectionPanel)srcObj;
			@SuppressWarnings("unchecked")
			ArrayList<KeychainNodeObject> obs = (ArrayList<KeychainNodeObject>)(ArrayList<?>)sele.getAddedObjects();
			// Only a single passphrase node is accepted; several entries or a certificate are
			// refused with a message, and no key is stored.
			if (obs.size() > 1) {
				InformInquire.informErrorText("Selection Error", "The selection you made contained multiple entries.  Please select only one passphrase from a keychain to decrypt this file.");
				break;
			} else {
				KeychainNodeObject k = obs.get(0);
				if (k.getNodeType() == KeychainNodeObject.NodeType.CERT) {
					InformInquire.informErrorText("Selection Error", "The selection you made contained a public key, usable only for encryption.  Please select a passphrase from a keychain to decrypt this file.");
					break;
				} else if (k.getNodeType() == KeychainNodeObject.NodeType.PASSPHRASE) {
					Pass p = Pass.mkpass(((KeychainPassphrase)k).getPassphrase());
					_passwords.add(p);
				}
			}
			break;

		default:
			LOGGERMP.debug("Unknown KCTPdecrypt action '{}', source object:  {}", command, e);
			LOGGERMP.debug("Unknown KCTPdecrypt action's trace follows:", new Exception("this is not actually thrown and may be harmless"));
			break;
		}

		result = OK;
		stopModal();
		setVisible(false);
	}

	private void bgPassphraseStretching(Pass p) {
		// The bundle is fetched anew for each passphrase.
		final Hut8.Hut4.StretchBundle sb = _cb.getStretchBundle();
		// Example: a bundle of size 10 is stretched inline on the calling thread, while one of
		// size 11 is handed to the primary job worker.
		if (sb.getSize() > 10) {	// some of the smaller input files actually stretch passphrase _quick_ (fast enough that it's hardly worth bg'ing)
			Jobs.primary().work(() -> {
				p.startStretching(sb);
			});
		} else {
			p.startStretching(sb);
		}
	}

	/**
	 * Returns the live list; in encrypt mode it is filled only when Next is pressed.
	 */
	public List<Pass> getPasswords() {
		return _passwords;
	}

	/**
	 * Holds certificates only in encrypt mode, after Next has been pressed.
	 */
	public List<Certificate> getCertificates() {
		return _certificates;
	}

	public KeyPair getCacKeyPair() {
		return _cacKeyPair;
	}

	/**
	 * Set from the Cert File tab in decrypt mode; null otherwise.
	 */
	public KeyPair getFileKeyPair() {
		return _fileKeyPair;
	}

	public Pkcs11EWProvider getProvider() {
		return _provider;
	}
}
