/*
 * Keeps one process-wide registry of open keychains, each a KeychainTreeModel stored under its
 * name, along with the KeychainMgrDialog that shows it, held in a shared dialog cache. A keychain
 * enters the registry in one of three ways: created empty, decrypted and deserialized from a
 * keychain file, or built from an XML import. Each way rejects a name that is already registered,
 * then registers the model, opens its dialog and tells listeners that the count changed. The
 * crypto source must be set before a file is opened or any dialog is created, because both pass it
 * on. A rename moves both the model and its dialog to the new key and fires a name change event.
 */
package mivelia.ui.keychain;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.io.EWFile;
import mivelia.io.WzdException;
import mivelia.io.WzdInputStream;
import mivelia.io.WzdTransformer;
import mivelia.ui.UIU;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.ui.wizards.DecryptConfigWizard;
import mivelia.util.Pass;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.ii.InformInquire;

import java.awt.HeadlessException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * The KeychainManager keeps track of KeychainTreeModels and KeychainMgrDialogs. 
 *
 */
public class KeychainManager
	{
    private static final Logger LOG = Log.getFor( KeychainManager.class );

	/** The static singleton instance of the manager. */
	private static KeychainManager manager = null;
	
	/** A collection of all the open keychains. */
	private HashMap<String, KeychainTreeModel> keychains;
	/** A collection of all the open keychain dialogs. */
    private static UIU.DialogCache kcdialogs = UIU.mkDialogCache( "keychain" );
	/** A collection of all the property change listeners. */
	private ArrayList<PropertyChangeListener> listeners;
	/** The source of cryptographic services. */
	private Hut8 crypto;
	
	/* // ********************************* //
	 *  Private constructor for singleton  *
	 * //********************************* */
	
	/**
	 * Constructs a keychain manager object.
	 */
	private KeychainManager()
		{
		// Names registered here are also looked up in the dialog cache by validateKeychainDialogs,
		// checkUnsavedKeychains and changeKeychainName, so each registered name is expected to
		// have a dialog under the same key.
		keychains = new HashMap<>( );
		listeners = new ArrayList<>( );
		// Stays null until setCryptoSource is called, and openKeychain and createKeychainDialog
		// both dereference it, so it must be set before either runs.
		this.crypto = null;
		}
	
	/**
	 * Gets the keychain manager.
	 * @return
	 * 		The singleton keychain manager.
	 */
	public static KeychainManager getKeychainManager()
		{
		// Created on the first call and the same instance is returned afterwards.
		if (manager == null)
			{
			manager = new KeychainManager( );
			}
		return manager;
		}
	
	// A crypto source is needed for reading and writing keychain files.
	public void setCryptoSource( Hut8 source )
		{ crypto = Objects.requireNonNull( source, "keychain manager given a null crypto source" ); }


	/* // ********************************** //
	 *           Keychain Methods           *
	 * //********************************** */
	
	/**
	 * Creates a keychain with the given name in a new KeychainMgrDialog.
	 * @param frame
	 * @param keychainName
	 */
	public void createKeychain( JFrame frame, String keychainName )
		{
		// The model is built before the duplicate check, so a rejected name simply discards it.
		KeychainTreeModel model = 
				new KeychainTreeModel( new KeychainTreeNode( new KeychainGroup( keychainName, true ) ) );
		
		if ( ! keychains.containsKey( keychainName ) )
			{
			Integer oldSize = keychains.size();
			keychains.put( keychainName, model );
			// A new keychain has no file behind it, so its dialog gets a null file and is marked
			// dirty, which makes checkUnsavedKeychains offer to save it.
			createKeychainDialog( frame, model, null ).setDirtyFlag(true);
			// The event carries the size before and after the put; for example, adding a third
			// keychain fires 2 then 3.
			fireNumPropertyChange( oldSize, keychains.size() );
			}
		else
			{
			JOptionPane.showMessageDialog( frame, "Unable to create Keychain. Name is already in use." );
			}
		}

	/**
	 * Prompts for the decryption settings of the given keychain file and opens it in a new KeychainMgrDialog.
	 * @param frame
	 * @param file
	 * @return
	 * 		The name associated with the keychain.
	 */
	public String openKeychain( JFrame frame, File file )
		{
		frame.toFront();
		String name = null;
		try
			{
			DecryptConfigWizard dcw = new DecryptConfigWizard( frame, PostProcInputHandling.NOTHING );
			// A false result from the settings prompt ends the open with null before the file is
			// touched.
			if ( ! dcw.getKeychainDecryptSettings() ) return null;
			// At most one key is used: the CAC key pair wins over a file key pair, and with
			// neither the key stays null and the transformer gets only the passphrase.
			KeyPair decipherkey = null;
			if ( dcw.getCacKeyPair() != null )
				{
				decipherkey = dcw.getCacKeyPair();
				// The PKI provider on the shared crypto source is set for a CAC key and cleared
				// for a file key. When there is no key it is left as it was, so it reflects the
				// last open that supplied one.
				crypto.setPKIProvider( dcw.getProvider().getProvider() );
				}
			else if ( dcw.getFileKeyPair() != null )
				{
				decipherkey = dcw.getFileKeyPair();
				crypto.setPKIProvider( null );
				}
			// The transformer reads the keychain container with the ciphers from the crypto
			// source. The setters that follow supply its passphrase, key, randomness, digests and
			// key utilities, and they must all run before createInputStream.
			WzdTransformer trans = WzdTransformer.getKeychainOpening( new EWFile( file ), crypto.getCiphers( WzdException.class ) );
			trans.setPassphrases( new Pass[]{dcw.getPassword()} );
			trans.setDecipheringKey( decipherkey );
			trans.setSecureRandomProvider( crypto );
			trans.setMessageDigestProvider( crypto );
			trans.setKeyUtilitiesProvider( crypto.keyUtils() );
			WzdInputStream in = trans.createInputStream();
			
			// Any recorded error counts as a failure, even when a stream was created. The errors
			// are joined one per line under a fixed heading, passed through
			// InformInquire.informErrorText and logged as a warning.
			if ( in == null || trans.isFailed() || trans.getErrors().size() > 0 )
				{
				StringBuffer errors = new StringBuffer( "Unable to open the Keychain file for reading." );
				for ( String err : trans.getErrors() )
					errors.append("\n").append(err);
				LOG.warn( InformInquire.informErrorText("Error", errors.toString() ) );
				return null;
				}

			// Moves to the first entry of the container, which holds the serialized model read
			// below.
			in.nextEntry();
			KeychainTreeModel model = null;
            // These buffers are filled by the class hooks of the object stream during the read and
            // checked in the finally block. Because they are never reassigned, the anonymous
            // subclass can append to them.
            StringBuilder rsaObjNames = new StringBuilder();
            StringBuilder rsaObjNamesFail = new StringBuilder();
            StringBuilder oldPkgNames = new StringBuilder();
            // Set to 1 when any stored class name starts with com.rsa.; a nonzero value later
            // triggers fixRSATypes on the new dialog.
            int needsCorrection = 0;
            try
				{
				/* // ******************************* //
				 *           Read keychain             *
				 * //******************************* */
				
                final PrintStream dbg = Constants.toggledPrefixed("keychain");
				// Subclassing ObjectInputStream lets stored class names be remapped or loaded
				// elsewhere before they are matched to local classes.
				ObjectInputStream oin = new ObjectInputStream( in ) {
                    @Override protected ObjectStreamClass readClassDescriptor()
                            throws IOException, ClassNotFoundException {
                        final ObjectStreamClass osc = super.readClassDescriptor();
                        final String name = osc.getName();
                        dbg.println("== readDesc on " + name);
                        // A stored class under atspi. is mapped to the same name under mivelia.,
                        // so atspi.ui.keychain.KeychainPerson becomes
                        // mivelia.ui.keychain.KeychainPerson and the local class's descriptor
                        // replaces the stored one. If no local counterpart exists, Class.forName
                        // throws ClassNotFoundException.
                        if (name.startsWith("atspi.")) {
                            oldPkgNames.append( name ).append( ' ' );
                            final String replname = name.replaceFirst("^atspi\\.", "mivelia.");
                            final Class<?> replacement = Class.forName(replname);
                            dbg.println("==   replaced with " + replname);
                            return ObjectStreamClass.lookup(replacement);
                        }
                        return osc;
                    }

                    @Override protected Class<?> resolveClass(ObjectStreamClass osc)
                            throws IOException, ClassNotFoundException
                    {
                        final String name = osc.getName();
                        dbg.println("== resolve on " + name);
                        // Names starting with com.rsa. are recorded. They are loaded through the
                        // crypto source's own class loader only when that source reports the name
                        // compared here; a load failure is recorded with its detail and the name
                        // falls through to default resolution.
                        if (name.startsWith("com.rsa.")) {
                            rsaObjNames.append( name ).append( ' ' );
                            if ("JSafe".equals(crypto.getName())) {
                                dbg.println("==      trying special loader");
                                try {
                                    Class<?> cls = crypto.getClassLoader().loadClass(name);
                                    dbg.format("==      loaded %s\n", cls.getName());
                                    return cls;
                                } catch (Exception ex) {
                                    rsaObjNamesFail.append(name).append("(")
                                            .append(Log.d(ex)).append(") ");
                                }
                            }
                            else {
                                LOG.warn("RSA type names found, but Crypto-J was never loaded!  " +
                                        "Handing back to default loader; this will likely fail.");
                            }
                        }
                        // All other names, and prefixed names that could not be loaded specially,
                        // resolve through the default ObjectInputStream lookup.
                        return super.resolveClass(osc);
                    }
                };
				// The cast expects the first object in the entry to be a complete
				// KeychainTreeModel; both hooks above run during this call.
				model = (KeychainTreeModel) oin.readObject();
				oin.close();
				}
			catch ( IOException e )
				{
				// A failed read leaves model null, so after the message is shown the finally block
				// returns null.
				JOptionPane.showMessageDialog( frame, "Unable to read object from file.", "Error", JOptionPane.ERROR_MESSAGE );
				LOG.error( "Error reading object from file.", e );
				}
			catch ( ClassNotFoundException e )
				{
				JOptionPane.showMessageDialog( frame, "Unable to read object from file. File contains unknown data types.", "Error", JOptionPane.ERROR_MESSAGE );
				EncryptionWizard.logFailure("Unable to recognize class read from keychain", e);
				}
            finally {
                // RSA type names mean the certificate types need a correction pass.
                if (rsaObjNames.length() > 0) {
                    needsCorrection = 1;
                    LOG.info("Found RSA type names while loading keychain, did this get keyed with a CAC?  Names follow:");
                    LOG.info(rsaObjNames.toString());
                }
                if (rsaObjNamesFail.length() > 0) {
                    LOG.warn("At least one RSA type name failed resolution!  Names follow:");
                    LOG.warn(rsaObjNamesFail.toString());
                }
                if (oldPkgNames.length() > 0) {
                    LOG.debug("Converting older names!  {}", oldPkgNames.toString());
                }
                // Runs after either catch has reported, so a failed read ends the method with null
                // and nothing is registered or shown.
                if (model == null) return null;
            }
				

			/* // ****************************** //
			 *        Create dialog window        *
			 * //****************************** */
			
			name = model.toString();
			// The name comes from the deserialized model, so a file whose keychain is already open
			// is rejected here even though it was fully decrypted.
			if ( ! keychains.containsKey( name ) )
				{
				Integer oldSize = keychains.size();
				keychains.put( name, model );
				KeychainMgrDialog dialog = createKeychainDialog( frame, model, file );
                if (needsCorrection != 0) {
                    LOG.info("Doing a correction pass on '{}' keychain...", name);
                    // fixRSATypes reports whether it changed anything. Only a change marks the
                    // keychain dirty, so the user is asked to save the corrected certificate types
                    // only when there are some.
                    if (dialog.fixRSATypes()) {
                        LOG.info("Corrected keychain certificate types; marking keychain as changed.");
                        dialog.setDirtyFlag(true);
                    }
                    else
                        LOG.warn("Apparently changed nothing after all!  (Escrow keys originally involved?)");
                }
				fireNumPropertyChange( oldSize, keychains.size() );
				}
			else
				{
				JOptionPane.showMessageDialog( frame, "Unable to open keychain.  The name '" + name + "' is already in use." );
				// Null tells the caller that nothing was opened; the headless and IO failures
				// below return null the same way.
				name = null;
				}
			}
		catch ( HeadlessException e )
			{
			LOG.error( "Unable to find input/output device such as mouse, keyboard, or monitor." );
			name = null;
			}
		catch ( IOException e )
			{
			// IO failures outside the object read, such as while building the stream or in
			// nextEntry, land here and are reported as an unexpected end of file.
			JOptionPane.showMessageDialog( frame, "Unexpected end of file found.", "Error", JOptionPane.ERROR_MESSAGE );
			name = null;
			}
		return name;
		}

	/** Imports a keychain file and opens the keychain in a new KeychainMgrDialog. */
	public void importKeychain( JFrame frame, File file )
		{
		KeychainTreeModel model = null;
		try
			{
			// The handler builds the tree model while the SAX parser walks the file, so
			// getTreeModel is read only after parse returns.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Keep the parser from resolving external entities.
			spf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			spf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			// This feature name is specific to Apache-based parsers. A parser that does not
			// recognize it throws a SAXException subtype, which is reported below as a parsing
			// error.
			spf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			SAXParser parser = spf.newSAXParser();
			WizardXmlHandler handler = new WizardXmlHandler();
			parser.parse( file, handler );
			model = handler.getTreeModel();
			
			// Imported models are keyed by their own toString(), like opened ones, and their
			// dialog gets a null file.
			if ( ! keychains.containsKey( model.toString() ) )
				{
				Integer oldSize = keychains.size();
				keychains.put( model.toString(), model );
				createKeychainDialog( frame, model, null );
				fireNumPropertyChange( oldSize, keychains.size() );
				}
			else
				{
				JOptionPane.showMessageDialog( frame, "Unable to import Keychain. Name is already in use." );
				}
			}
		catch ( SAXException se )
			{
			JOptionPane.showMessageDialog( frame, "Unable to import Keychain. Parsing error found." );
			}
		catch (IOException e)
			{
			JOptionPane.showMessageDialog( frame, "Unable to import Keychain. Error accessing xml file." );
			}
		catch (ParserConfigurationException pce)
			{
			JOptionPane.showMessageDialog( frame, "Unable to import Keychain. Error configuring parser." );
			}
		}
	
	/**
	 * Creates and shows a KeychainMgrDialog and adds the dialog to the manager's dialog collection.
	 * @param frame
	 * @param model
	 *
	 * @return The newly created and visible dialog.
	 */
	private KeychainMgrDialog createKeychainDialog( JFrame frame, KeychainTreeModel model, File file )
		{
    	// Each of the three ways into the registry ends here, so every registered model gets a
    	// dialog cached under model.toString().
    	KeychainMgrDialog dialog = new KeychainMgrDialog(frame, model, crypto, file);
		dialog.pack();
		dialog.setVisible( true );
		kcdialogs.put( model.toString(), dialog );
        return dialog;
		}

	public int getNumOpenKeychains()
		{ return keychains.size(); }
	
	/**
	 * This is the map's live key view, so it changes as keychains are added or renamed.
	 */
	public Set<String> getKeychainNames()
		{ return keychains.keySet(); }
	
	public KeychainTreeModel getKeychainTreeModel( String keychainName )
		{ return keychains.get( keychainName ); }
  public KeychainMgrDialog getKeychainManagerDialog( String keychainName )
	  { return (KeychainMgrDialog)kcdialogs.get( keychainName ); }
	
	/**
	 * Repaints the dialog of every registered keychain, looking each one up in the dialog cache by
	 * its registry name.
	 */
	public void validateKeychainDialogs()
		{
		for ( String name : keychains.keySet() )
			kcdialogs.get( name ).repaint();
		}
	
	/** Checks the keychain dialogs for unsaved edits. */
	public void checkUnsavedKeychains()
		{
		// Each dirty dialog gets its own yes/no prompt. Answering no leaves those edits unsaved
		// and moves on to the next keychain.
		for ( String name : keychains.keySet() )
			{
			KeychainMgrDialog dialog = (KeychainMgrDialog) kcdialogs.get( name );
			if ( dialog.isDirty() )
				{
				int choice = JOptionPane.showConfirmDialog( dialog, "Changes have been made to " + name + " that have not been saved.  " +
				    "Would you like to save the keychain?", "Unsaved Changes", JOptionPane.YES_NO_OPTION );
				if ( choice == JOptionPane.YES_OPTION )
					dialog.saveTreeModel();
				}
			}
		}

	/**
	 * True when the name is not yet registered; the match is exact and case-sensitive, as HashMap
	 * key lookup is.
	 */
	public boolean isValidKeychainName( String name )
		{ return ! keychains.containsKey( name ); }
	
	public void changeKeychainName( String oldName, String newName )
		{
    // The model and dialog are fetched under the old name before either map entry is removed; then
    // both are stored under the new name and the dialog title becomes the new name plus "
    // Keychain".
    KeychainTreeModel model = keychains.get(oldName);
    JDialog kcdialog = kcdialogs.get(oldName);
    kcdialog.setTitle(newName + " Keychain");
    kcdialog.repaint();
    keychains.remove(oldName);
    kcdialogs.remove(oldName);
		keychains.put( newName, model );
		kcdialogs.put( newName, kcdialog );
		fireNamePropertyChange( oldName, newName );
		}


	/* // ************************************ //
	 *        PropertyChangeListeners           *
	 * //************************************ */
	
	/** Adds a property change listener. */
	public void addPropertyChangeListener( PropertyChangeListener listener )
		{ listeners.add( listener ); }
	
	private void fireNamePropertyChange( String oldValue, String newValue )
		{ 
		// Listeners tell the two events apart by property name: "keychain name" carries the old
		// and new names, and "num keychains" carries the old and new counts.
		PropertyChangeEvent event = new PropertyChangeEvent( this, "keychain name", oldValue, newValue );
		firePropertyChange( event );
		}
	
	private void fireNumPropertyChange( Integer oldValue, Integer newValue )
		{ 
		PropertyChangeEvent event = new PropertyChangeEvent( this, "num keychains", oldValue, newValue );
		firePropertyChange( event );
		}
	
	/**
	 * Listeners are called in the order they were added, on the thread that made the change.
	 */
	private void firePropertyChange( PropertyChangeEvent e )
		{ for ( PropertyChangeListener listener : listeners ) listener.propertyChange( e ); }
	}
