package mivelia.ui.keychain;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.io.WzdEntry;
import mivelia.io.WzdException;
import mivelia.io.WzdOutputStream;
import mivelia.io.WzdTransformer;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.ui.bits.SafeFileChooser;
import mivelia.ui.keychain.action.KeychainTreeCopyAction;
import mivelia.ui.keychain.action.KeychainTreeCutAction;
import mivelia.ui.keychain.action.KeychainTreeDeleteAction;
import mivelia.ui.keychain.action.KeychainTreePasteAction;
import mivelia.ui.smartcard.SmartCardDialog;
import mivelia.ui.wizards.EncryptConfigWizard;
import mivelia.util.CertUtils;
import mivelia.util.FileUtils;
import mivelia.util.Pass;
import mivelia.util.StringUtils;
import mivelia.util.desktop.ClipboardUtil;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.ii.InformInquire;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;

/**
 * <p><code>KeychainMgrDialog</code> is a non-modal dialog for viewing and
 * manipulating keychains.</p>
 */
public class KeychainMgrDialog extends JDialog implements ActionListener {

  private static final Logger LOG = Log.getFor(KeychainMgrDialog.class);

  // Components of the dialog.
  private Hut8 crypto = null;
  private JFrame parentFrame = null;
  private KeychainTree treeView = null;
  private KeychainTreeModel treeModel = null;

  // Menu items to be managed.
  private JMenuItem groupMenu = null;
  private JMenuItem personMenu = null;
  private JMenuItem certMenu = null;
  private JMenuItem passphraseMenu = null;
  private JMenuItem networkMenu = null;
  private JMenuItem computerMenu = null;
  private JMenuItem websiteMenu = null;
  private JMenuItem usernameMenu = null;
  private JMenuItem deleteMenu = null;
  private JMenuItem editToolMenu = null;
  private JMenuItem findMenu = null;
  private JMenuItem findNextMenu = null;
  private JMenuItem findPrevMenu = null;
  private JMenuItem saveMenu = null;
  private JMenuItem saveAsMenu = null;
  private JMenuItem exportMenu = null;

  private boolean dirtyFlag = false;
  private File defaultSaveFile = null;

  // Find variables.
  private String currentFind = null;
  private boolean stopFound = false;

  /**
   * <p>Creates a <code>KeychainMgrDialog</code> with the given frame, 
   * keychain tree model, and cryptography object (FIPS or otherwise), 
   * initially unsaved and in its default location. Use setVisible() to 
   * display.</p>
   *
   * @param parentFrame     The parent window of this dialog.
   * @param treeModel       Pointer to the keychain tree model.
   * @param crypto          Cryptography object currently in use by the wizard.
   * @param defaultSaveFile Default file to save to. If null, a prompt to
   *                        choose a file is thrown up the first time the
   *                        keychain is saved.
   */
  public KeychainMgrDialog(JFrame parentFrame, KeychainTreeModel treeModel,
		  Hut8 crypto, File defaultSaveFile) {
    // The dialog is non-modal, so the parent window stays usable while it is open.
    super(parentFrame, false);
    this.crypto = crypto;
    this.parentFrame = parentFrame;
    this.treeModel = treeModel;
    this.defaultSaveFile = defaultSaveFile; 

    // Uses layout of the form (init):
    //   [
    //     [Menubar]
    //     [TreeView]
    //   ]
    setLayout(new BorderLayout());

    // Create the tree view and a selection listener.
    treeView = new KeychainTree(this.treeModel);
    treeView.setEditable(false);
    ToolTipManager.sharedInstance().registerComponent(treeView);
    KeychainTreeSelectionListener listener = 
      new KeychainTreeSelectionListener(this);
    // Single selection matches the handlers, which act only on the single selected path.
    treeView.getSelectionModel().setSelectionMode(
		    TreeSelectionModel.SINGLE_TREE_SELECTION
		    );
    treeView.addTreeSelectionListener(listener);
    KeychainTreeCellRenderer renderer = new KeychainTreeCellRenderer();
    treeView.setCellRenderer(renderer);
    this.treeModel.addTreeModelListener(new KeychainTreeModelListener());
    treeView.setMinimumSize(new Dimension(100, 100));

    // Enable drag operations on the tree
    treeView.setTransferHandler(new KeychainTreeTransferHandler(treeModel));
    treeView.setDragEnabled(true);
    treeView.setDropMode(DropMode.ON_OR_INSERT);

    // Set up keyboard and mouse clicks.
    treeView.addMouseListener(new KeychainTreePopupListener(this));
    createKeyBindings();

    // Add the tree view to this dialog.
    this.add(new JScrollPane(treeView));
    this.setJMenuBar(createMenuBar());
    // The title is taken from the model's name at construction and is not changed when the root is
    // renamed.
    this.setTitle(this.treeModel.toString() + " Keychain");
    this.setLocationRelativeTo(this.parentFrame);
    this.setMinimumSize(new Dimension(300, 300));
  }

  /**
   * <p>Creates the menu bar for this dialog.</p>
   *
   * @return Menu bar component, <code>JMenuBar</code>.
   */
  private JMenuBar createMenuBar() {
    JMenuBar bar = new JMenuBar();
    JMenu fileTool = new JMenu("File");
    fileTool.setMnemonic(KeyEvent.VK_F);
    bar.add(fileTool);
    saveMenu = new JMenuItem("Save");
    saveMenu.setAccelerator(KeyStroke.getKeyStroke("S"));
    saveMenu.setActionCommand("save");
    saveMenu.addActionListener(this);
    fileTool.add(saveMenu);
    saveAsMenu = new JMenuItem("Save As");
    saveAsMenu.setActionCommand("saveas");
    saveAsMenu.addActionListener(this);
    fileTool.add(saveAsMenu);
    exportMenu = new JMenuItem("Export");
    exportMenu.setAccelerator(KeyStroke.getKeyStroke("X"));
    exportMenu.setActionCommand("export");
    exportMenu.addActionListener(this);
    fileTool.add(exportMenu);

    JMenu editTool = new JMenu("Edit");
    editTool.setMnemonic(KeyEvent.VK_E);
    bar.add(editTool);
    editToolMenu = new JMenuItem("Edit");
    editToolMenu.setAccelerator(KeyStroke.getKeyStroke("E"));
    editToolMenu.setActionCommand("edit");
    editToolMenu.addActionListener(this);
    editToolMenu.setEnabled(false);
    editTool.add(editToolMenu);
    findMenu = new JMenuItem("Find");
    findMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F,
                                                   InputEvent.CTRL_DOWN_MASK));
    findMenu.setActionCommand("find");
    findMenu.addActionListener(this);
    findMenu.setEnabled(true);
    editTool.add(findMenu);
    findNextMenu = new JMenuItem("Find Next");
    findNextMenu.setAccelerator(KeyStroke.getKeyStroke("F3"));
    findNextMenu.setActionCommand("findNext");
    findNextMenu.addActionListener(this);
    findNextMenu.setEnabled(true);
    editTool.add(findNextMenu);
    findPrevMenu = new JMenuItem("Find Previous");
    findPrevMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3,
                                                       InputEvent.SHIFT_DOWN_MASK));
    findPrevMenu.setActionCommand("findPrev");
    findPrevMenu.addActionListener(this);
    findPrevMenu.setEnabled(true);
    editTool.add(findPrevMenu);

    JMenu subtool = new JMenu("Sort");
    editTool.add(subtool);
    JMenuItem alphaItem = new JMenuItem("Alphabetical");
    alphaItem.setAccelerator(KeyStroke.getKeyStroke("l"));
    alphaItem.setActionCommand("sortAlpha");
    alphaItem.addActionListener(this);
    alphaItem.setEnabled(true);
    subtool.add(alphaItem);
    JMenuItem typeItem = new JMenuItem("Type");
    typeItem.setAccelerator(KeyStroke.getKeyStroke("t"));
    typeItem.setActionCommand("sortType");
    typeItem.addActionListener(this);
    typeItem.setEnabled(true);
    subtool.add(typeItem);

    deleteMenu = new JMenuItem("Delete");
    deleteMenu.setAccelerator(KeyStroke.getKeyStroke("DELETE"));
    deleteMenu.setActionCommand("delete");
    deleteMenu.addActionListener(this);
    deleteMenu.setEnabled(false);
    editTool.add(deleteMenu);

    JMenu makeTool = new JMenu("Organizational");
    makeTool.setMnemonic(KeyEvent.VK_O);
    bar.add(makeTool);
    groupMenu = new JMenuItem("Add Group");
    groupMenu.setAccelerator(KeyStroke.getKeyStroke("G"));
    groupMenu.setActionCommand("group");
    groupMenu.addActionListener(this);
    makeTool.add(groupMenu);
    personMenu = new JMenuItem("Add Person");
    personMenu.setAccelerator(KeyStroke.getKeyStroke("P"));
    personMenu.setActionCommand("person");
    personMenu.addActionListener(this);
    makeTool.add(personMenu);

    JMenu techTool = new JMenu("Technical");
    techTool.setMnemonic(KeyEvent.VK_T);
    bar.add(techTool);
    networkMenu = new JMenuItem("Add Network Account");
    networkMenu.setAccelerator(KeyStroke.getKeyStroke("N"));
    networkMenu.setActionCommand("network");
    networkMenu.addActionListener(this);
    techTool.add(networkMenu);
    computerMenu = new JMenuItem("Add Computer Account");
    computerMenu.setAccelerator(KeyStroke.getKeyStroke("O"));
    computerMenu.setActionCommand("computer");
    computerMenu.addActionListener(this);
    techTool.add(computerMenu);
    websiteMenu = new JMenuItem("Add Website Account");
    websiteMenu.setAccelerator(KeyStroke.getKeyStroke("W"));
    websiteMenu.setActionCommand("website");
    websiteMenu.addActionListener(this);
    techTool.add(websiteMenu);
    usernameMenu = new JMenuItem("Add Username");
    usernameMenu.setAccelerator(KeyStroke.getKeyStroke("U"));
    usernameMenu.setActionCommand("username");
    usernameMenu.addActionListener(this);
    usernameMenu.setEnabled(false);
    techTool.add(usernameMenu);

    JMenu keyTool = new JMenu("Key");
    keyTool.setMnemonic(KeyEvent.VK_K);
    bar.add(keyTool);
    certMenu = new JMenuItem("Add Public Certificate");
    certMenu.setAccelerator(KeyStroke.getKeyStroke("C"));
    certMenu.setActionCommand("cert");
    certMenu.addActionListener(this);
    certMenu.setEnabled(false);
    keyTool.add(certMenu);
    passphraseMenu = new JMenuItem("Add Passphrase");
    passphraseMenu.setAccelerator(KeyStroke.getKeyStroke("A"));
    passphraseMenu.setActionCommand("passphrase");
    passphraseMenu.addActionListener(this);
    passphraseMenu.setEnabled(false);
    keyTool.add(passphraseMenu);
    return bar;
  }

  /**
   * <p>Creates the keyboard bindings for clipboard operations.</p>
   */
  private void createKeyBindings() {
	  // Managing with InputMap and ActionMap
	  InputMap iMap = treeView.getInputMap();
	  // The system copy, cut and paste keys are bound alongside the Ctrl and Shift variants. All
	  // of them lead to the same actions as the menu.
	  iMap.put(KeyStroke.getKeyStroke("ctrl C"), "copy");
	  iMap.put(KeyStroke.getKeyStroke("COPY"), "copy");
	  iMap.put(KeyStroke.getKeyStroke("ctrl INSERT"), "copy");
	  iMap.put(KeyStroke.getKeyStroke("ctrl X"), "cut");
	  iMap.put(KeyStroke.getKeyStroke("CUT"), "cut");
	  iMap.put(KeyStroke.getKeyStroke("shift DELETE"), "cut");
	  iMap.put(KeyStroke.getKeyStroke("ctrl V"), "paste");
	  iMap.put(KeyStroke.getKeyStroke("PASTE"), "paste");
	  iMap.put(KeyStroke.getKeyStroke("shift INSERT"), "paste");
	  iMap.put(KeyStroke.getKeyStroke("DELETE"), "delete");
	  ActionMap aMap = treeView.getActionMap();
	  aMap.put("copy", new KeychainTreeCopyAction());
	  aMap.put("cut", new KeychainTreeCutAction(this));
	  aMap.put("paste", new KeychainTreePasteAction(this));
	  aMap.put("delete", new KeychainTreeDeleteAction(this));
  }

  /**
   * <p>Enables or disables the group menu option.</p>
   *
   * @param enabled True to enable the group menu option.
   */
  public void enableGroupMenu(boolean enabled) {
    groupMenu.setEnabled(enabled);
  }

  /**
   * <p>Enables or disables the network menu option.</p>
   *
   * @param enabled True to enable the network menu option.
   */
  public void enableNetworkMenu(boolean enabled) {
    networkMenu.setEnabled(enabled);
  }

  /**
   * <p>Enables or disables the website menu option.</p>
   *
   * @param enabled True to enable the website menu option.
   */
  public void enableWebsiteMenu(boolean enabled) {
    websiteMenu.setEnabled(enabled);
  }

  /**
   * <p>Enables or disables the computer menu option.</p>
   *
   * @param enabled True to enable the computer menu option.
   */
  public void enableComputerMenu(boolean enabled) {
    computerMenu.setEnabled(enabled);
  }

  /**
   * <p>Enables or disables the person menu option.</p>
   *
   * @param enabled True to enable the person menu option.
   */
  public void enablePersonMenu(boolean enabled) {
    personMenu.setEnabled(enabled);
  }

  /**
   * <p>Enables or disables the username menu option.</p>
   *
   * @param enabled True to enable the username menu option.
   */
  public void enableUsernameMenu(boolean enabled) {
    usernameMenu.setEnabled(enabled);
  }

  /**
   * <p>Enables or disables the certificate menu option.</p>
   *
   * @param enabled True to enable the certificate menu option.
   */
  public void enableCertMenu(boolean enabled) {
    certMenu.setEnabled(enabled);
  }

  /**
   * <p>Enables or disables the passphrase menu option.</p>
   *
   * @param enabled True to enable the passphrase menu option.
   */
  public void enablePassphraseMenu(boolean enabled) {
    passphraseMenu.setEnabled(enabled);
  }

  /**
   * <p>Enables or disables the delete menu option.</p>
   *
   * @param enabled True to enable the delete menu option.
   */
  public void enableDeleteMenu(boolean enabled) {
    deleteMenu.setEnabled(enabled);
  }

  /**
   * <p>Enables or disables the edit menu option.</p>
   *
   * @param enabled True to enable the edit menu option.
   */
  public void enableEditMenu(boolean enabled) {
    editToolMenu.setEnabled(enabled);
  }

  /**
   * This joins node names from root to node. For example, nodes Work, Alice and cert give "Work ->
   * Alice -> cert".
   */
  private String convPath(TreeNode[] nodes) {
    String[] buf = new String[nodes.length];
    for (int i = 0; i < nodes.length; ++i)
      buf[i] = nodes[i].toString();
    return StringUtils.join(buf, " -> ");
  }

  /**
   * <p>Traverse the tree and upgrade any CryptoJ RSA keypairs to Sun
   * RSA keypairs.</p>
   */
  public boolean fixRSATypes() {
    boolean updated = false;

    /* switch back to the standard RSA provider rather than CryptoJ ... yes,
     * this is lame because it might still get the Sun FIPS one! */
    try(Hut8.Suspension cs = this.crypto.suspend()) {
      KeychainTreeNode root = (KeychainTreeNode)this.treeModel.getRoot();
      Boolean[] conv = new Boolean[1];
      // Only nodes that neither allow nor have children are examined, and of those, only
      // certificates are retyped.
      for (Enumeration<TreeNode> tp = root.depthFirstEnumeration();
		                    tp.hasMoreElements(); ) {
	KeychainTreeNode next = (KeychainTreeNode)tp.nextElement();
	if (next.getAllowsChildren() || !next.isLeaf())
	  continue;
	KeychainNodeObject nobj = (KeychainNodeObject)next.getUserObject();
	if (nobj.getNodeType() == KeychainNodeObject.NodeType.CERT) {
	  // certificate, get the underlying key
	  KeychainCert cert = (KeychainCert)nobj;
	  // forceSunOnly reports through conv[0] whether it produced a new certificate. The node is
	  // updated, and the method reports a change, only in that case.
	  Certificate newcert = CertUtils.forceSunOnly(cert.getCertificate(), conv);
	  if (conv[0]) {
	    LOG.debug("retyped {}", convPath(next.getPath()));
	    cert.setPublicKey(newcert);
	    updated = true;
	  }
	}
      }
      // The stored public keys are cleared and re-added one by one after translation through the
      // KeyFactory now selected for their algorithm. Any stored key at all makes the method return
      // true.
      List<PublicKey> pubkeys = this.treeModel.getPublicKeys();
      this.treeModel.clearPublicKeys();
      for (PublicKey pkey : pubkeys) {
	KeyFactory kf = KeyFactory.getInstance(pkey.getAlgorithm());
	String pname = kf.getProvider().getName();
	// A provider named JsafeJCE, or a FIPS provider still loaded, is logged as an error, but the
	// key is translated and stored anyway.
	if (pname.equals("JsafeJCE") || cs.get().isFIPSLoaded())
	  LOG.error("Needed a non-FIPS provider for algorithm {} but still got {}", pkey.getAlgorithm(), pname);
	PublicKey trans = (PublicKey)kf.translateKey(pkey);
        this.treeModel.addPublicKey(trans);	
        updated = true;
      }
    } catch (Exception e) {
      EncryptionWizard.logFailure("Could not re-register FIPS provider", e);
      JOptionPane.showMessageDialog(this.parentFrame,
                          "Error occured while re-registering FIPS security provider.  The keychain may be corrupted.",
                          "Load Error", JOptionPane.ERROR_MESSAGE);
    }
    return updated;
  }

  /**
   * <p>Adds the <code>KeychainNodeObject</code> to the selected node or, if no
   * node is selected, adds it to the root node.</p>
   *
   * @param child <code>KeychainNodeObject</code> to be added.
   */
  private void addObject(KeychainNodeObject child) {
    KeychainTreeNode parent = null;    
    TreePath parentPath = treeView.getSelectionPath();

    if (parentPath == null) {
      parent = (KeychainTreeNode)treeModel.getRoot();
    } else {
      parent = (KeychainTreeNode)parentPath.getLastPathComponent();
    }

    addObject(parent, child);
  }

  /**
   * <p>Adds the <code>KeychainNodeObject</code> to the given parent node,
   * placed according to the last sort method.</p>
   *
   * @param parent The parent node to which the child should be added.
   * @param child The <code>KeychainNodeObject</code> to be added.
   */
  private void addObject(KeychainTreeNode parent, KeychainNodeObject child) {
    KeychainTreeNode childNode = new KeychainTreeNode(child);

    // With no children the loop would also give index 0. This branch only skips the comparisons.
    if (parent.getChildCount() == 0) {
      treeModel.insertNodeInto(childNode, parent, 0);
    } else {
      int index = parent.getChildCount();
      // Add new node according to sort method.
      for (int i = 0; i < parent.getChildCount(); i++) {
        KeychainNodeObject node =
          (KeychainNodeObject)((KeychainTreeNode)
              parent.getChildAt(i)).getUserObject();
        if (treeModel.getLastSort() == KeychainTreeModel.SortMethod.NODE_TYPE) {
          if (child.getNodeType().compareTo(node.getNodeType()) < 0) {
            index = i;
            break;
          }
        } else {
          // Compare alphabetically.
          if (child.toString().compareToIgnoreCase(node.toString()) < 0) {
            index = i;
            break;
          }
        }
      }
      treeModel.insertNodeInto(childNode, parent, index);
    }

    // Make sure to keep the new node in view.
    treeView.scrollPathToVisible(new TreePath(childNode.getPath()));
    dirtyFlag = true;
  }

  /**
   * <p>Calls up the group name entry dialog and returns the name entered.</p>
   *
   * @param dialogName The name to be put in the title bar of the dialog.
   * @return The name of group given by the user.
   */
  private String getGroupEntry(String dialogName) {
    return (String)JOptionPane.showInputDialog(this,
                                               "Group Name",
                                               dialogName,
                                               JOptionPane.PLAIN_MESSAGE);
  }

  /**
   * <p>Calls up the network name entry dialog and returns the name entered.</p>
   *
   * @return The name of the network given by the user.
   */
  private String getNetworkEntry() {
    return (String)JOptionPane.showInputDialog(this,
                                               "Network Name",
                                               "Network",
                                               JOptionPane.PLAIN_MESSAGE);
  }

  /**
   * <p>Calls up the computer name entry dialog and returns the name entered.
   * </p>
   *
   * @return The name of the computer given by the user.
   */
  private String getComputerEntry() {
    return (String)JOptionPane.showInputDialog(this,
                                               "Computer Name",
                                               "Computer",
                                               JOptionPane.PLAIN_MESSAGE);
  }

  /**
   * <p>Calls up the website entry dialog and returns the website values given
   * by the user.</p>
   *
   * @return A <code>KeychainWebsite</code> object, <code>null</code> if 
   * canceled.
   */
  private KeychainWebsite getWebsiteEntry() {
    return getWebsiteEntry(null, null);
  }

  private KeychainWebsite getWebsiteEntry(String name, String url) {
    KeychainWebsiteDialog dialog =
      new KeychainWebsiteDialog(parentFrame, this, name, url);

    if (dialog.getExitStatus() == true) {
      return new KeychainWebsite(dialog.getSiteName(),
                                 dialog.getUrl());
    }

    return null;
  }

  /**
   * <p>Calls up the person entry dialog and returns the person values given
   * by the user.</p>
   *
   * @return A <code>KeychainPerson</code> object, <code>null</code> if 
   * canceled.
   */
  private KeychainPerson getPersonEntry() {
    return getPersonEntry(null, null, null, null);
  }

  private KeychainPerson getPersonEntry(String name, String org, String phone,
                                        String email) {
    KeychainPersonDialog dialog =
      new KeychainPersonDialog(parentFrame, this, name, org, phone, email);

    if (dialog.getExitStatus() == true) {
      return new KeychainPerson(dialog.getName(),
                                dialog.getOrganization(),
                                dialog.getPhoneNumber(),
                                dialog.getEmailAddress());
    }

    return null;
  }

  /**
   * <p>Calls up the username entry dialog and returns the username given by
   * the user.</p>
   *
   * @return The username given by the user.
   */
  private String getUsernameEntry() {
    return (String)JOptionPane.showInputDialog(this,
                                               "Enter Username",
                                               "Username",
                                               JOptionPane.PLAIN_MESSAGE);
  }

  /**
   * <p>Calls up the passphrase entry dialog and returns the passphrase
   * entered.</p>
   *
   * @return A <code>KeychainPassphrase</code> containing the passphrase.
   */
  private KeychainPassphrase getPassphraseEntry() {
    String pass = (String)JOptionPane.showInputDialog(this,
		                             "Enter passphrase",
		                             "Passphrase",
		                             JOptionPane.PLAIN_MESSAGE);
    if (pass != null) {
      KeychainPassphrase passstruc = new KeychainPassphrase(pass);
      return passstruc;
    }
    return null;
  }

  /**
   * <p>Calls up the certificate entry dialog and returns the public certificate
   * value obtained from the user.</p>
   *
   * @return The <code>KeychainCert</code> to be added.
   */
  private KeychainCert getCertificateEntry() {
	  KeychainPKIDialog dialog = new KeychainPKIDialog(parentFrame, this);
	  String retval = dialog.getExitStatus();
	  // The FIPS provider is suspended while the certificate is loaded from a smart card or file.
	  // It is restored when this block closes.
	  try (Hut8.Suspension cs = this.crypto.suspend()) {
		  return getCertificateEntryImpl(retval);
	  } catch (Exception e) {
	      EncryptionWizard.logFailure("Could not re-register FIPS provider", e);
          JOptionPane.showMessageDialog(this.parentFrame,
                        "Error occured while re-registering FIPS security provider.",
   		                "Certificate Error", JOptionPane.ERROR_MESSAGE);
	  }
	  return null;
  }

  private KeychainCert getCertificateEntryImpl(String type) {
	  // A smart card failure or cancel, and a file that cannot be read, all end in a null result.
	  // Only a successful load returns a certificate.
	  if (type.equals("smartcard")) {
      LOG.info("Getting CAC/PIV key");
    	try {
	      SmartCardDialog dialog;
          dialog = new SmartCardDialog(this.parentFrame,
                                       "Add", "Choose a public certificate to add to the keychain."
                                      );
          if (dialog.showDialog() != Constants.LocalStatus.OKAY) return null;
          return new KeychainCert(dialog.panel().getCertificate(),
                                  dialog.panel().getCertAlias());
        } catch (Exception e) {
          LOG.warn("Caught", e);
        }
      } else if (type.equals("file")) {
        LOG.info("Using file key for decryption");
        SafeFileChooser chooser = SafeFileChooser.x509()
          .chdir(SafeFileChooser.TypicalLocations.USER_DEFAULT);
        int result = chooser.showOpenDialog(this.parentFrame);
        File keyFile = null;
        // Only a chooser result of 0 selects a file. Any other result leaves keyFile null, and
        // nothing is read.
        if (result == 0) {
          keyFile = chooser.getSelectedFile();
          LOG.trace("Selected file was {}", keyFile);
        } else {
          LOG.trace("No file was selected");
        }
        if (keyFile != null) {
          FileInputStream keyIn = null;
          try {
      		keyIn = new FileInputStream(keyFile);
            CertificateFactory certFactory =
              CertificateFactory.getInstance("X.509");
            X509Certificate fileCert =
              (X509Certificate)certFactory.generateCertificate(keyIn);
            LOG.info("Loaded certificate from " + keyFile);
            return new KeychainCert(fileCert, null);
          } catch (Exception e) {
            LOG.warn("Caught", e);
          } finally {
            try {
               keyIn.close();
            } catch (Exception e2) { }
          }
        }
      }
	  LOG.warn("Don't know how to get '{}'", type);
	  return null;
  }

  /**
   * <p>Handles selected menu options for the keychain manager dialog.</p>
   *
   * @param e <code>ActionEvent</code>.
   */
  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();

    if (command.equals("group")) {
      String groupName = getGroupEntry("Add Group");
      if (groupName != null) {
        KeychainGroup child = new KeychainGroup(groupName, false); 
        addObject(child);
      }
    } else if (command.equals("network")) {
      String networkName = getNetworkEntry();
      if (networkName != null) {
        KeychainNetwork child = new KeychainNetwork(networkName);
        addObject(child);
      }
    } else if (command.equals("website")) {
      KeychainWebsite child = getWebsiteEntry();
      if (child != null)
        addObject(child);
    } else if (command.equals("computer")) {
      String computerName = getComputerEntry();
      if (computerName != null) {
        KeychainComputer child = new KeychainComputer(computerName);
        addObject(child);
      }
    } else if (command.equals("person")) {
      KeychainPerson child = getPersonEntry();
      if (child != null)
        addObject(child);
    } else if (command.equals("username")) {
      String usernameName = getUsernameEntry();
      if (usernameName != null) {
        KeychainUsername child = new KeychainUsername(usernameName);
        addObject(child);
      }
    } else if (command.equals("passphrase")) {
      KeychainPassphrase child = getPassphraseEntry();
      if (child != null)
        addObject(child);
    } else if (command.equals("cert")) {
      KeychainCert child = getCertificateEntry();
      if (child != null)
        addObject(child);
    } else if (command.equals("delete")) {
      TreePath selPath = treeView.getSelectionPath();

      if (selPath != null) {
        KeychainTreeNode node =
          (KeychainTreeNode)selPath.getLastPathComponent();

        // The root cannot be removed because it carries the keychain name.
        if (node.equals((KeychainTreeNode)treeModel.getRoot())) {
          JOptionPane.showMessageDialog(this,
                                        "Cannot remove the Keychain root",
                                        "Illegal Action",
                                        JOptionPane.ERROR_MESSAGE);
        } else {
          treeModel.removeNodeFromParent(node);
          dirtyFlag = true;
        }
      }
    } else if (command.equals("edit")) {
      TreePath selPath = treeView.getSelectionPath();

      if (selPath != null) {
        KeychainTreeNode childNode =
          (KeychainTreeNode)selPath.getLastPathComponent();
        KeychainNodeObject node =
          (KeychainNodeObject)childNode.getUserObject();
        KeychainNodeObject.NodeType type = node.getNodeType();

        switch (type) {
          case GROUP:
            String groupName = getGroupEntry("Edit Group");
            String oldName = null;

            if (groupName != null) {
              // Renaming the root renames the keychain. This is allowed only when the manager
              // accepts the new name, and the manager is told the old and new names.
              if (childNode.equals((KeychainTreeNode)treeModel.getRoot())) {
                KeychainManager manager =
                  KeychainManager.getKeychainManager();
                if (manager.isValidKeychainName(groupName)) {
                  oldName = ((KeychainGroup)node).getGroupName();
                  ((KeychainGroup)node).setGroupName(groupName);
                  treeModel.nodeChanged(childNode);
                  dirtyFlag = true;
                  manager.changeKeychainName(oldName, groupName);
                } else {
                  JOptionPane.showMessageDialog(parentFrame,
                                      "Unable to change Keychain name. " +
                                      "Name is already in use.");
                }
              } else {
                ((KeychainGroup)node).setGroupName(groupName);
                treeModel.nodeChanged(childNode);
                dirtyFlag = true;
              }
            }
            break;
          case NETWORK:
            String networkName = getNetworkEntry();

            if (networkName != null) {
              ((KeychainNetwork)node).setNetworkName(networkName);
              treeModel.nodeChanged(childNode);
              dirtyFlag = true;
            }
            break;
          case WEBSITE: {
            KeychainWebsite website = (KeychainWebsite)node;

            // Website, person, passphrase and certificate edits replace the node's object with a
            // new one. Group, network, computer and username edits modify it in place.
            website = getWebsiteEntry(website.getSiteName(), 
                                      website.getSiteURL());

            if (website != null) {
              childNode.setUserObject(website);
              treeModel.nodeChanged(childNode);
              dirtyFlag = true;
            }
          }
            break;
          case COMPUTER:
            String computerName = getComputerEntry();

            if (computerName != null) {
              ((KeychainComputer)node).setComputerName(computerName);
              treeModel.nodeChanged(childNode);
              dirtyFlag = true;
            }
            break;
          case PERSON: {
            KeychainPerson person = (KeychainPerson)node;

            person = getPersonEntry(person.getPersonName(),
                                    person.getOrganization(),
                                    person.getPhoneNumber(),
                                    person.getEmailAddress());
            if (person != null) {
              childNode.setUserObject(person);
              treeModel.nodeChanged(childNode);
              dirtyFlag = true;
            }
          }
            break;
          case USERNAME:
            String username = getUsernameEntry();

            if (username != null) {
              ((KeychainUsername)node).setUsername(username);
              treeModel.nodeChanged(childNode);
              dirtyFlag = true;
            }
            break;
          case PASSPHRASE:
            KeychainPassphrase passphrase = getPassphraseEntry();

            if (passphrase != null) {
              childNode.setUserObject(passphrase);
              treeModel.nodeChanged(childNode);
              dirtyFlag = true;
            }
            break;
          case CERT:
            KeychainCert cert = getCertificateEntry();

            if (cert != null) {
              childNode.setUserObject(cert);
              treeModel.nodeChanged(childNode);
              dirtyFlag = true;
            }              
            break;
        }
      }
    }
    else if (command.equals("find")) {
      // A true result guarantees currentFind is set. The key is passed upper-cased, and the search
      // always starts from the root.
      if (this.getSearchTextFromUser(currentFind)) {
        this.searchNext((KeychainTreeNode)treeModel.getRoot(),
                        currentFind.toUpperCase());
      }
    } else if (command.equals("findNext")) {
      // Because of short-circuiting, the prompt appears only when there is no earlier search text,
      // and a successful prompt sets currentFind before it is used.
      if (currentFind != null || this.getSearchTextFromUser(null)) {
        TreePath selPath = treeView.getSelectionPath();
        // Without a selection, the search starts from the root.
        KeychainTreeNode node = (selPath != null) ?
                        (KeychainTreeNode)selPath.getLastPathComponent() :
                        (KeychainTreeNode)treeModel.getRoot();
        searchNext(node, currentFind.toUpperCase());
      }
    } else if (command.equals("findPrev")) {
      if (currentFind != null || this.getSearchTextFromUser(null)) {
        TreePath selPath = treeView.getSelectionPath();
        KeychainTreeNode node = (selPath != null) ?
                        (KeychainTreeNode)selPath.getLastPathComponent() :
                        (KeychainTreeNode)treeModel.getRoot();
        searchPrev(node, currentFind.toUpperCase());
      }
    } else if (command.equals("sortAlpha")) {
      KeychainTreeNode root = (KeychainTreeNode)treeModel.getRoot();
      sortAlphabet(root);
      treeModel.setLastSort(KeychainTreeModel.SortMethod.ALPHABET);
      this.validate();
    } else if (command.equals("sortType")) {
      KeychainTreeNode root = (KeychainTreeNode)treeModel.getRoot();
      sortType(root);
      treeModel.setLastSort(KeychainTreeModel.SortMethod.NODE_TYPE);
      this.validate();
    } else if (command.equals("save")) {
      LOG.trace("Saving file using defaults.");
      saveTreeModel();
    } else if (command.equals("saveas")) {
      LOG.trace("Clearing default keys.");
      // "Save As" drops the stored keys and the default file, so the save prompts for both a
      // destination and new keys.
      this.treeModel.clearPasswords();
      this.treeModel.clearPublicKeys();

      defaultSaveFile = null;

      this.saveTreeModel();
    } else if (command.equals("export")) {
      exportTreeModel();
    } else if (command.equals("cut")) {
      TreePath tp = treeView.getSelectionPath();
      KeychainTreeNode node = null;

      // No node selected.
      if (tp == null) {
        return;
      }

      node = (KeychainTreeNode)tp.getLastPathComponent();
      if (!treeModel.getRoot().equals(node)) {
        // A cut removes the node from the tree before placing it on the clipboard, so the removed
        // node object itself is what a later paste inserts.
        treeModel.removeNodeFromParent(node);
        dirtyFlag = true;
        ClipboardUtil.getClipboard().setContents(node, treeView);
        LOG.info("Tree node copied to clipboard.");
      } else {
        JOptionPane.showMessageDialog(treeView, "Cannot cut the root node.",
                                      "Cut Error", JOptionPane.ERROR_MESSAGE);
      }
    } else if (command.equals("copy")) {
      KeychainTreeNode node = 
        (KeychainTreeNode)treeView.getLastSelectedPathComponent();
      KeychainNodeObject.NodeType type =
        ((KeychainNodeObject)node.getUserObject()).getNodeType();

      // Initiate the copy.
      if (type == KeychainNodeObject.NodeType.PASSPHRASE) {
        ClipboardUtil.copySensitive(null, node);
        LOG.info("Passphrase with possible expiration copied to clipboard.");
      } else {
        ClipboardUtil.getClipboard().setContents(node, treeView);
        LOG.info("Tree node (type " + type + ") copied to clipboard.");
      }
    } else if (command.equals("paste")) {
      // Get selected node. If nothing is selected, then get the root.
      KeychainTreeNode node = 
        (KeychainTreeNode)treeView.getLastSelectedPathComponent();
      if (node == null) {
        node = (KeychainTreeNode)treeModel.getRoot();
      }

      // Check if the clipboard contains a KeychainTreeNode.
      Clipboard cb = ClipboardUtil.getClipboard();
      DataFlavor[] flavors = cb.getAvailableDataFlavors();
      // The available flavours are compared against this MIME type and class, so the string must
      // match the flavour that KeychainTreeNode offers.
      DataFlavor kcFlavor = 
        new DataFlavor(KeychainTreeNode.class,
          "application/octet-stream; class=<mivelia.ui.Keychain.KeychainTreeNode;");
      boolean hasFlavor = false;

      for (DataFlavor flavor : flavors) {
        if (flavor.equals(kcFlavor)) {
          hasFlavor = true;
          break;
        }
      }

      if (hasFlavor) {
        KeychainTreeNode moveTerm = null;

        try {
          moveTerm = (KeychainTreeNode)cb.getData(kcFlavor);
        }
        catch (UnsupportedFlavorException ufe) {
          LOG.error(InformInquire.informErrorText("Incorrect format", 
            "Data in the clipboard not in a recognized format."), ufe);
        }
        catch (IOException ioe) {
          LOG.error(InformInquire.informErrorText("Read error",
            "Error reading data from the clipboard."), ioe);
        }

        // Insert the data into the model.
        if (node.getAllowsChild(moveTerm)) {
          treeModel.insertNodeInto(moveTerm, node, node.getChildCount());
          dirtyFlag = true;
          treeView.scrollPathToVisible(new TreePath(moveTerm.getPath()));
        } else {
          KeychainNodeObject node1 = (KeychainNodeObject)node.getUserObject(),
            node2 = (KeychainNodeObject)moveTerm.getUserObject();

          JOptionPane.showMessageDialog(treeView,
                                        "Cannot paste a " +
                                        node2.getNodeType() + " into a " +
                                        node1.getNodeType(),
                                        "Illegal Paste",
                                        JOptionPane.ERROR_MESSAGE);
        }
      } else {
        JOptionPane.showMessageDialog(treeView,
                                      "Data in the clipboard is not " +
                                      "in a recognized format.", "Incorrect " +
                                      "Format", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * <p>Saves the current <code>KeychainTreeModel</code> into a wzd file while
   * the FIPS provider is suspended, reporting any failure to the user.</p>
   */
  public void saveTreeModel() {
	// These local codes record how far the save got, so the finally block can show one message.
	// UNKNOWN shares the generic message with ENCRYPTION_FAILED.
	final int UNKNOWN = 0, SUCCESS = 1, RETURN_CRIPPLE = 2, ENCRYPTION_FAILED = 3;
	int resret = UNKNOWN;

	// The FIPS provider is suspended for the whole save. Closing the suspension restores it, and a
	// failure to restore arrives as SuspensionCloseException.
	try(final Hut8.Suspension suspender = this.crypto.suspend()) {
      saveTreeModelImpl(suspender.get());
      // An early return inside saveTreeModelImpl, such as a cancelled chooser or dialog, also ends
      // up here as SUCCESS, so no message is shown.
      resret = SUCCESS;
    } catch(Hut8.SuspensionCloseException sce) {
      EncryptionWizard.logFailure("Could not re-register FIPS provider after keychain save", sce.getCause());
      resret = RETURN_CRIPPLE;
    } catch(Throwable t) {
      EncryptionWizard.logFailure("Error thrown during keychain save", t);
      resret = ENCRYPTION_FAILED;
    } finally {
      String muststr = null;
      switch(resret) {
        case SUCCESS:
          muststr = null;
          break;
        case ENCRYPTION_FAILED:
        case UNKNOWN:
          muststr = "Error occured while trying to save the keychain.";
          break;
        case RETURN_CRIPPLE:
          muststr = "Error occured after trying to save the keychain.  FIPS cryptography may not be functioning.";
          break;
      }
      if (muststr != null)
        JOptionPane.showMessageDialog(this.parentFrame,
            muststr, "Save Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * <p>Prompts for a destination file if none is set yet, then saves the
   * current <code>KeychainTreeModel</code> into a wzd file.</p>
   */
  private void saveTreeModelImpl(Hut8 crypto) {
    LOG.trace("Saving Keychain Wizard");
    List<Pass> passwords = null;
    List<PublicKey> pubkeys = null;

    File realfile = null;

    // Dialog for saving the file - first time
    if (this.defaultSaveFile == null) {
      LOG.trace("No default file. Getting one from the user.");
      SafeFileChooser chooser = SafeFileChooser.keychains();
      chooser.setSafeSelectedFile(treeModel.toString());
      if (0 != chooser.showSaveDialog(this.parentFrame))
        return;
      realfile = chooser.getSafeSelectedFile().getAbsoluteFile();
      LOG.trace("Selected file was {}", realfile);      
    } else {
      LOG.trace("Using the default save file from previous save.");
      realfile = this.defaultSaveFile.getAbsoluteFile();
    }

    /* ***********************************************
     * Work on a copy
     * ********************************************** */
    Path Prealfile = realfile.toPath();
    // The archive is written to a randomly named sibling in the same directory. The existing
    // keychain stays untouched until the final rename replaces it.
    File workfile = FileUtils.randsibling(Prealfile.getParent(), Prealfile).toFile();

    /* ************************************************
     * Get ready to write
     * *********************************************** */
    WzdTransformer imWriter = WzdTransformer.getKeychainSaving(workfile, 
        					       crypto.getCiphers(WzdException.class));

    // check password - either have saved on first save or obtained previously
    if (this.treeModel.getPublicKeys().size() == 0 &&
        this.treeModel.getPasswords().size() == 0) {
      LOG.trace("No default keys. Obtaining them from user.");
      EncryptConfigWizard ecw =
        new EncryptConfigWizard(this.parentFrame, PostProcInputHandling.NOTHING,
		                imWriter.getStretchBundle());
      parentFrame.requestFocus();
      parentFrame.validate();

      if (!ecw.getKeychainEncryptSettings()) {
        LOG.info("Keychain save cancel from getting encrypt settings.");
        return;
      }

      // Get the passwords and public keys from user.
      passwords = ecw.getPasswords();
      pubkeys = ecw.getPubKeys();
      int save = JOptionPane.showConfirmDialog(this.parentFrame,
                            "Would you like to use these keys as the default keys for saving this file in the future?",
                            "Option", JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
      // Keys are remembered for later saves only when the user answers yes. Otherwise they are
      // used for this save alone, and the next save prompts again.
      if (save == JOptionPane.YES_OPTION) {
        for (Pass pp : passwords) {
          // Passwords are stored in the model as char arrays. The "else" branch below turns them
          // back into Pass objects for each save.
          this.treeModel.addPassword(pp.asCharArray());
	}
        for (PublicKey pbk : pubkeys) {
          this.treeModel.addPublicKey(pbk);
        }
      }
    } else {
      LOG.trace("Using default keys to save.");
      passwords = new ArrayList<Pass>();
      for (char[] cp : this.treeModel.getPasswords())
        passwords.add(Pass.mkpass(cp));
      pubkeys = this.treeModel.getPublicKeys();
    }

    // Start stretching each passphrase with the transformer's bundle
    if (passwords != null) {
      LOG.trace("Forcing stretch operations for {} entries.", passwords.size());
      Hut8.Hut4.StretchBundle bundle = imWriter.getStretchBundle();
      for (Pass pp : passwords) {
	pp.startStretching(bundle);
      }
    }

    // Set options for the transformer
    imWriter.setPassphrases(passwords);
    imWriter.setCipheringKeys(pubkeys);
    imWriter.setKeyUtilitiesProvider(crypto.keyUtils());
    imWriter.setMessageDigestProvider(crypto);
    imWriter.setSecureRandomProvider(crypto);

    // create one output stream
    WzdOutputStream sw = imWriter.createOutputStream();
    // A null stream or a failed transformer ends the save before serialization, so no entry is
    // written.
    if (sw == null || imWriter.isFailed()) {
      InformInquire.informErrorText("Error", 
		      "There was a problem saving the Keychain file '%s'.  More information is available in the log.", realfile.getName());
      return;
    }

    /* ************************************************
     * Serialize the tree model
     * *********************************************** */
    byte[] ov = null;
    int hc = 0;
    boolean abort = false;
    try {
      // debug output stream
      final PrintStream dbg = Constants.toggledPrefixed("keychain");

      // capture object stream
      final ByteArrayOutputStream out 	     = new ByteArrayOutputStream();
      // Serialization output is captured in memory rather than streamed, so the length is known
      // before the archive entry is created, and a failure part way through leaves the working
      // file without an entry.
      final ObjectOutputStream keychainWriter = new ObjectOutputStream(out) {
          @Override
	  protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
          	String oldname = desc.getName();
	        dbg.println("== writeDesc on "+oldname);

		// rename the package of the keychain classes so the new package
		// names will be recognized upon deserialization
		if (oldname.startsWith("mivelia.")) {
			// replaceFirst with the "^" anchor changes only the leading package prefix. A later
			// "mivelia." inside the name is left alone.
			String newname = oldname.replaceFirst("^mivelia\\.", "atspi.");
		        try {
				Field nameofs;
				try {
			          // ObjectStreamClass keeps the class name in a private field, reached here
			          // through reflection. The field is looked up as "name" first, then as
			          // "className".
			          nameofs = desc.getClass().getDeclaredField("name");
				} catch (NoSuchFieldException nsfe) {
				  // the field name differs between JVM implementations
				  LOG.debug("doesn't seem to be Oracle, trying alternate");
			          nameofs = desc.getClass().getDeclaredField("className");
				}
			        // setAccessible is needed because the field is private. On a runtime that
			        // refuses this, the exception below ends the save.
			        nameofs.setAccessible(true);
			        nameofs.set(desc, newname);
			        dbg.println("==   replaced with "+newname);
			} catch (Exception e) {
				LOG.error("failed to replace " + newname, e);
				// A rename that cannot be applied is turned into an IOException. The catch below
				// reports it, and the save stops before anything is added to the working file.
				throw new IOException("keychain transition failure, no recovery", e);
			}
		}

		// do after field changes
		super.writeClassDescriptor(desc);
          }
      };
      keychainWriter.writeObject(this.treeModel);
      keychainWriter.flush();
      keychainWriter.close();
      ov = out.toByteArray();
      hc = ov.length;
      // "abort" is true only when serialization produced at least one byte. The finally block ends
      // the save whenever it is still false, which covers both an exception and empty output.
      abort = hc > 0;
      dbg.format("FINISHED and closed, wrote %d bytes%n", hc);
    } catch (NotSerializableException nse) {
      LOG.error("NSE exception", nse);
      JOptionPane.showMessageDialog(this.parentFrame,
                          "Error occured while saving keychain.  Unable to write all objects.",
   	   	                   "Save Error", JOptionPane.ERROR_MESSAGE);
    } catch (final IOException e) {
      LOG.error("initial write I/O exception", e);
      JOptionPane.showMessageDialog(this.parentFrame,
                          "Error occured while saving keychain.  Unable to write objects.",
   	   	                   "Save Error", JOptionPane.ERROR_MESSAGE);
    } finally {
      // nothing was written, stop here
      if (!abort) return;
    }

    /* ************************************************
     * Add an entry to the ZIP file
     * *********************************************** */
    try {
      // The archive holds a single entry, named after the destination file's name and sized to the
      // serialized byte count, for example 2048 bytes for a 2048-byte model.
      sw.newEntry(new WzdEntry(realfile.getName(), hc));
    } catch (WzdException e) {
      LOG.error("newEntry exception", e);
      JOptionPane.showMessageDialog(this.parentFrame,
                          "Error occured while saving keychain.  Unable to create entry in file.",
   	   	                   "Save Error", JOptionPane.ERROR_MESSAGE);
      return;
    }

    /* ************************************************
     * Write the data and then do a (potentially lengthy) close
     * *********************************************** */
    try {
      sw.write(ov);
      // The dirty flag is cleared only after both the write and the close succeed. It is cleared
      // before the rename, so a failed rename still leaves the dialog marked clean.
      FileUtils.close_seriously(sw);
      dirtyFlag = false;
    } catch (final IOException e) {
      LOG.error("write&close exception", e);
      JOptionPane.showMessageDialog(this.parentFrame,
                          "Error occured while saving keychain.  Unable to store to file.",
   	   	                   "Save Error", JOptionPane.ERROR_MESSAGE);
      return;
    }

    /* ************************************************
     * Rename the temporary working file to the original
     * *********************************************** */
    LOG.debug("Renaming working keychain '{}' to '{}'", workfile, realfile);
    boolean safety = false;
    try {
      safety = FileUtils.rename_seriously(workfile.toPath(), realfile.toPath());
    } catch (Throwable e) {
      safety = false;
    }
    // The default save file is updated only when the rename succeeds. After a failed rename, the
    // next "Save" still uses the previous default, or prompts again if none was set.
    if (safety)
      this.defaultSaveFile = realfile;
    else {
      // When the rename fails, the working file is not removed, and its path is shown to the user.
      String buf = String.format("Error occured while renaming keychain; the original file may not have been updated.  The saved file is in '%s' for investigation.",
		      workfile.toString());
      JOptionPane.showMessageDialog(this.parentFrame, buf,
                      "Save Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * <p>Prompts for destination filename (keychain name default). Then saves
   * the current <code>KeychainTreeModel</code> into an xml file.</p>
   */
  private void exportTreeModel() {
    SafeFileChooser chooser = SafeFileChooser.xml();

    chooser.setSafeSelectedFile(treeModel.toString());
    if (0 != chooser.showSaveDialog(this.parentFrame)) {
      return;
    }

    File keychainFile = chooser.getSafeSelectedFile().getAbsoluteFile();
    BufferedWriter bufWr = null;
    KeychainGroup rootNode = null;
    KeychainTreeNode rootChild = null;

    LOG.trace("Selected file was {}", keychainFile.getPath());
    try {
      bufWr = new BufferedWriter(new FileWriter(keychainFile));
      rootChild = (KeychainTreeNode)treeModel.getRoot();
      rootNode = (KeychainGroup)rootChild.getUserObject();
      // The root group's name becomes the outer element, which the import takes as the keychain's
      // name; characters no element name may hold become '_', so "Our Team" is <Our_Team>. Each
      // direct child is exported below it with a two-space indent, and each level adds two more.
      final String rootTag = rootNode.getGroupName().replaceAll("[^\\p{L}\\p{N}._-]|^(?=[\\p{N}.-])", "_");
      bufWr.write("<" + rootTag + ">\n");
      for (int i = 0; i < rootChild.getChildCount(); i++) {
        exportNode((KeychainTreeNode)rootChild.getChildAt(i), bufWr, "  ");
      }
      bufWr.write("</" + rootTag + ">");
      bufWr.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * <p>Escapes XML special characters in an exported value.</p>
   *
   * @param value The value to escape, may be <code>null</code>.
   * @return The escaped value, <code>null</code> if the value was.
   */
  private static String escapeXml(String value) {
    if (value == null)
      return null;
    // "&" is replaced first so the entities added by the later replacements are not escaped again.
    // For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
  }

  /**
   * <p>Exports a node object to the specified <code>BufferedWriter</code>.
   * </p>
   *
   * @param childNode The <code>KeychainTreeNode</code> to export.
   * @param bw <code>BufferedWriter</code> for this node.
   * @param indent The level of indention for this node in the XML file.
   * @throws IOException
   */
  private void exportNode(KeychainTreeNode childNode, BufferedWriter bw,
                          String indent) throws IOException {
    KeychainNodeObject cNode = (KeychainNodeObject)childNode.getUserObject();
    KeychainNodeObject.NodeType type = cNode.getNodeType();    

    switch (type) {
      case GROUP: {
        bw.write(indent);
        bw.write("<group name=\"");
        bw.write(escapeXml(cNode.toString()));
        bw.write("\"");
      }
        break;
      case NETWORK: {
        bw.write(indent);
        bw.write("<network name=\"");
        bw.write(escapeXml(cNode.toString()));
        bw.write("\"");
      }
        break;
      case WEBSITE: {
        bw.write(indent);
        bw.write("<website ");
        String cpNode = ((KeychainWebsite)cNode).getSiteName();
        if (cpNode != null && cpNode.length() > 0) {
          bw.write("name=\"");
          bw.write(escapeXml(cpNode));
          bw.write("\" ");
        }
        cpNode = ((KeychainWebsite)cNode).getSiteURL();
        if (cpNode != null && cpNode.length() > 0) {
          bw.write("url=\"");
          bw.write(escapeXml(cpNode));
          bw.write("\"");
        }
      }
        break;
      case COMPUTER: {
        bw.write(indent);
        bw.write("<computer name=\"");
        bw.write(escapeXml(cNode.toString()));
        bw.write("\"");
      }
        break;
      case PERSON: {
        bw.write(indent);
        bw.write("<person name=\"");
        bw.write(escapeXml(((KeychainPerson)cNode).getPersonName()));
        bw.write("\"");

        String cpNode = ((KeychainPerson)cNode).getOrganization();
        if (cpNode != null && cpNode.length() > 0) {
          bw.write(" org=\"");
          bw.write(escapeXml(cpNode));
          bw.write("\"");
        }

        cpNode = ((KeychainPerson)cNode).getPhoneNumber();
        if (cpNode != null && cpNode.length() > 0) {
          bw.write(" phone=\"");
          bw.write(escapeXml(cpNode));
          bw.write("\"");
        }

        cpNode = ((KeychainPerson)cNode).getEmailAddress();
        if (cpNode != null && cpNode.length() > 0) {
          bw.write(" email=\"");
          bw.write(escapeXml(cpNode));
          bw.write("\"");
        }
      }
        break;
      case USERNAME: {
        bw.write(indent);
        bw.write("<username>");
        bw.write(escapeXml(cNode.toString()));
        bw.write("</username>\n");
      }
        break;
      case PASSPHRASE: {
        bw.write(indent);
        bw.write("<passphrase>");
        bw.write(escapeXml(((KeychainPassphrase)cNode).getPassphrase()));
        bw.write("</passphrase>\n");
      }
        break;
      case CERT: {
        bw.write(indent);
        bw.write("<certificate>");
        bw.write(escapeXml(cNode.toString()));
        bw.write("</certificate>\n");
      }
        break;
    }

    if (childNode.getChildCount() > 0) {
      bw.write(">\n");
      for (int i = 0; i < childNode.getChildCount(); i++) {
        exportNode((KeychainTreeNode)childNode.getChildAt(i), bw, indent + "  ");
      }
      bw.write(indent);
      switch (type) {
        case GROUP:
          bw.write("</group>\n");
          break;
        case NETWORK:
          bw.write("</network>\n");
          break;
        case WEBSITE:
          bw.write("</website>\n");
          break;
        case COMPUTER:
          bw.write("</computer>\n");
          break;
        case PERSON:
          bw.write("</person>\n");
          break;
      }
    } else {
      // Text element types are already closed, so "/>" is added only for the attribute-style
      // elements that have no children.
      if (type != KeychainNodeObject.NodeType.USERNAME &&
          type != KeychainNodeObject.NodeType.CERT &&
          type != KeychainNodeObject.NodeType.PASSPHRASE) {
        bw.write("/>\n");
      }
    }
  }

  /**
   * <p>Gets the search text from the JOptionPane.</p>
   *
   * @param initial The starting text to be placed in the field.
   * @return true if input is OK, false otherwise.
   */
  private boolean getSearchTextFromUser(String initial) {
    String input = (String)JOptionPane.showInputDialog(this, "Enter search text", "Find",
                           JOptionPane.PLAIN_MESSAGE, null, null, (initial != null ? initial : ""));

    // Cancel, or text that is blank after trimming, returns false and leaves the previous search
    // text in place.
    if (input == null)
      return false;

    input = input.trim();

    if (input.length() < 1)
      return false;

    currentFind = input;

    return true;
  }

  /**
   * <p>Searches the tree model for the next occurrence of a string.</p>
   *
   * @param node The node branch to search.
   * @param key The string to search with
   *            (case insensitive).
   */
  private void searchNext(KeychainTreeNode node, String key) {
    // See if any of the kids have it.
    Enumeration children = node.children();
    while ( children.hasMoreElements() ) {
      KeychainTreeNode checkNode = (KeychainTreeNode)children.nextElement();
      // If yes, we are done.
      if ( searchNode(checkNode, key) )
        return;
    }

    // No more kids. Check siblings now.
    KeychainTreeNode parent = node;
    KeychainTreeNode checkNode = null;
    do {
      checkNode = parent;
      while ((checkNode = (KeychainTreeNode)checkNode.getNextSibling())
             != null ) {
        if ( searchNode(checkNode, key) )
          return;
      }
      parent = (KeychainTreeNode)parent.getParent();
    } while (parent != null);

    // This will find wrapped around results.
    children = ((KeychainTreeNode)treeModel.getRoot()).preorderEnumeration();
    while ( children.hasMoreElements() ) {
      checkNode = (KeychainTreeNode)children.nextElement();
      // We've found the starting point and found nothing.
      if ( checkNode == node ) {
        JOptionPane.showMessageDialog(this, "No match found.", "Find",
                                      JOptionPane.PLAIN_MESSAGE);
        break;
      }

      KeychainNodeObject nodeObj = (KeychainNodeObject)checkNode.getUserObject();

      if ( nodeObj.search(key) ) {
        treeView.setSelectionPath(new TreePath(checkNode.getPath()));
        return;
      }
    }
  }

  /**
   * <p>Searches a node and its descendants for a key string and selects the
   * first match.</p>
   *
   * @param node The tree node to start the search at.
   * @param key The string to search with
   *            (case insensitive).
   * @return true if a match was found and selected, false otherwise.
   */
  private boolean searchNode(KeychainTreeNode node, String key) {
    Enumeration preorder = node.preorderEnumeration();

    // This walks the subtree in preorder and selects the first node whose object matches,
    // including the node itself.
    while ( preorder.hasMoreElements() ) {
      KeychainTreeNode checkNode = (KeychainTreeNode)preorder.nextElement();

      KeychainNodeObject nodeObj = (KeychainNodeObject)checkNode.getUserObject();

      if ( nodeObj.search(key) ) {
        treeView.setSelectionPath(new TreePath(checkNode.getPath()));
        return true;
      }
    }

    return false;
  }

  /**
   * <p>Searches the tree model for the previous occurrence of a string.</p>
   *
   * @param node The node to start the search at.
   * @param key The string to search with
   *            (case insensitive).
   */
  private void searchPrev(KeychainTreeNode node, String key) {
    // See if any of the siblings to the left have it.
    KeychainTreeNode parent = node;
    KeychainTreeNode checkNode = null;
    do {
      // Check each sibling first.
      checkNode = (KeychainTreeNode)parent;
      while ((checkNode = (KeychainTreeNode)checkNode.getPreviousSibling())
             != null ) {
        if ( searchPrevNode(checkNode, key, node) )
          return;
      }
      parent = (KeychainTreeNode)parent.getParent();

      // Check the parent.
      if ( parent != null ) {
        KeychainNodeObject nodeObj = (KeychainNodeObject)parent.getUserObject();

        if ( nodeObj.search(key) ) {
          treeView.setSelectionPath(new TreePath(parent.getPath()));
          return;
        }
      }
    } while (parent != null);

    // This will find wrapped around results. If nothing is wrapped around,
    // then we reach the top and start traversing downward.
    searchPrevNode((KeychainTreeNode)treeModel.getRoot(), key, node);
    // stopFound is set only when the reverse walk reaches the starting node without a match. It is
    // a field so the recursion can stop every level, and it is reset here so the next search
    // starts clear.
    if ( stopFound ) {
      JOptionPane.showMessageDialog(this, "No match found.", "Find",
                                    JOptionPane.PLAIN_MESSAGE);
      stopFound = false;
    }
  }

  /**
   * <p>Searches a child node for a key string.</p>
   *
   * @param node The child node to start the search at.
   * @param key The string to search with
   *            (case insensitive).
   * @param origin The starting point of the recursion.
   * @return true if found successfully, false otherwise.
   */
  private boolean searchPrevNode(KeychainTreeNode node, String key,
                                 KeychainTreeNode origin) {
    KeychainTreeNode checkNode = null;

    // Go to the bottom of the sub-tree.
    if ( !node.isLeaf() ) {
      checkNode = (KeychainTreeNode)node.getLastChild();

      // Check each child.
      do {
        if ( searchPrevNode(checkNode, key, origin) ) return true;
        else if ( stopFound ) return false;
      } while ( (checkNode = (KeychainTreeNode)checkNode.getPreviousSibling())
                != null );
    }

    // We've found the starting point. Stop.
    if ( node == origin ) {
      stopFound = true;
      return false;
    }

    KeychainNodeObject nodeObj = (KeychainNodeObject)node.getUserObject();

    if ( nodeObj.search(key) ) {
      treeView.setSelectionPath(new TreePath(node.getPath()));
      return true;
    }

    return false;
  }

  /**
   * <p>Sorts the <code>KeychainTreeModel</code> alphabetically.</p>
   *
   * @param node The node branch to sort.
   */
  private void sortAlphabet(KeychainTreeNode node) {
    KeychainTreeNode[] children = new KeychainTreeNode[node.getChildCount()];

    for ( int i = node.getChildCount() - 1; i >= 0; i-- ) {
      children[i] = (KeychainTreeNode)node.getChildAt(i);
      treeModel.removeNodeFromParent(children[i]);
    }

    for ( int i = 0; i < children.length; i++ ) {
      int compIndex = 0;
      KeychainNodeObject child =
        (KeychainNodeObject)children[i].getUserObject();

      // Each child goes after every already placed child that does not compare greater, so
      // children that compare equal keep their original relative order. For example, "b","A","a"
      // becomes "A","a","b".
      for ( int j = 0; j < node.getChildCount(); j++ ) {
        KeychainNodeObject otherChild =
          (KeychainNodeObject)((KeychainTreeNode)node.getChildAt(j)).getUserObject();

        // Compare alphabetically.
        if (child.toString().compareToIgnoreCase(otherChild.toString()) < 0) {
          break;
        }

        compIndex++;
      }

      treeModel.insertNodeInto(children[i], node, compIndex);
    }

    // Setup a recursive call.
    Enumeration children2 = node.children();
    while ( children2.hasMoreElements() ) {
      sortAlphabet((KeychainTreeNode)children2.nextElement());
    }
  }

  /**
   * <p>Sorts the <code>KeychainTreeModel</code> by node type.</p>
   *
   * @param node The node branch to sort.
   */
  private void sortType(KeychainTreeNode node) {
    KeychainTreeNode[] children = new KeychainTreeNode[node.getChildCount()];

    for ( int i = node.getChildCount() - 1; i >= 0; i-- ) {
      children[i] = (KeychainTreeNode)node.getChildAt(i);
      treeModel.removeNodeFromParent(children[i]);
    }

    for ( int i = 0; i < children.length; i++ ) {
      int compIndex = 0;
      KeychainNodeObject child =
        (KeychainNodeObject)children[i].getUserObject();

      for ( int j = 0; j < node.getChildCount(); j++ ) {
        KeychainNodeObject otherChild =
          (KeychainNodeObject)((KeychainTreeNode)node.getChildAt(j)).getUserObject();

        // Ordering follows the declaration order of the NodeType enum, and equal types keep their
        // relative order.
        if (child.getNodeType().compareTo(otherChild.getNodeType()) < 0) {
          break;
        }

        compIndex++;
      }

      treeModel.insertNodeInto(children[i], node, compIndex);
    }

    // Setup a recursive call.
    Enumeration children2 = node.children();
    while ( children2.hasMoreElements() ) {
      sortType((KeychainTreeNode)children2.nextElement());
    }
  }

  /**
   * <p>Sets the dirty flag which indicates whether the tree model was changed
   * since the last save.</p>
   *
   * @param dirty <code>true</code> if the tree model was changed,
   * <code>false</code> otherwise.
   */
  public void setDirtyFlag(boolean dirty) {
    dirtyFlag = dirty;
  }

  /**
   * <p>Returns the state of the dirty flag.</p>
   *
   * @return <code>true</code> if the tree model is dirty, <code>false</code>
   * otherwise.
   */
  public boolean isDirty() {
    return dirtyFlag;
  }
}
