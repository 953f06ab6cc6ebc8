package mivelia.ui.wizards;

import mivelia.Constants;
import mivelia.Log;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.util.Pass;
import mivelia.util.Pkcs11EWProvider;

import java.security.KeyPair;
import java.util.Objects;

import javax.swing.JFrame;

import org.slf4j.Logger;

/**
 * Collects the key material and the delete-input choice for one decryption. The getters are only
 * meaningful after a get*Settings call has returned true.
 */
public class DecryptConfigWizard {
	private static final Logger LOG = Log.getFor(DecryptConfigWizard.class);

	private Pass password = null;
	private KeyPair cacKeyPair = null;
	private KeyPair fileKeyPair = null;
	private boolean deleteFilesAnswer = false;
	private final JFrame parent;
	
	private final PostProcInputHandling postProcDelete;
	private Pkcs11EWProvider provider = null;
			
	/**
	 * The app remembers in case the routine should not ask.
	 * @param f parent frame
	 * @param delete how/whether to delete files on success
	 */
	public DecryptConfigWizard(final JFrame f, PostProcInputHandling delete) {
		parent = f;
		postProcDelete = Objects.requireNonNull(delete);
	}

	/**
	 * Do 1st step of keychain decryption.
	 * 
	 * @return whether any necessary data has been set
	 */
	public boolean getKeychainDecryptSettings() {
		return getDecryptSettings(true, false);
	}

	/**
	 * Do 1st step of data decryption.
	 * 
	 * @return whether any necessary data has been set
	 */
	public boolean getDataDecryptSettings(boolean multiSelect) {
		return getDecryptSettings(false, multiSelect);
	}

	private boolean getDecryptSettings(boolean kchain, boolean multiSelect) {
		final KeyChooserTabPanel myGlass = KeyChooserTabPanel
				.getKeyChooserTabPanel(KeyChooserTabPanel.SelectionCriteria.SINGLE_FOR_DECRYPT,
						kchain, false, null);
		parent.setGlassPane(myGlass);
		// A result of 2 from the tab panel ends the wizard with no settings.
		if (myGlass.showTabPanel() == 2) {
			return false;
		}
		// Only one source is taken, with passwords first, then the CAC key pair, then the file key
		// pair. The fields are never reset, so values from an earlier call on the same instance
		// remain.
		if (myGlass.getPasswords().size() > 0) {
			password = myGlass.getPasswords().get(0);
		} else if (myGlass.getCacKeyPair() != null) {
			cacKeyPair = myGlass.getCacKeyPair();
			// The provider is set only together with a CAC key pair.
			provider = myGlass.getProvider();
		} else if (myGlass.getFileKeyPair() != null) {
			fileKeyPair = myGlass.getFileKeyPair();
		}

		if (cacKeyPair == null && fileKeyPair == null && password == null) {
			// No passwords or keypairs.
			return false;
		}

		// Only ASK shows the prompt. NEVER (the prompt's Cancel) aborts the whole decryption
		// instead of choosing "keep".
		switch (postProcDelete) {
		case DELETE:
			deleteFilesAnswer = true;
			break;
		case NOTHING:
			deleteFilesAnswer = false;
			break;
		case ASK:
			Constants.UserChoice deleteChoice = DeleteFilePanel.getFileDeletion(parent);
			switch (deleteChoice) {
			case NO:
				deleteFilesAnswer = false;
				break;
			case YES:
				deleteFilesAnswer = true;
				break;
			case NEVER:
				return false;
			default:
				// Should never get here
				LOG.error("This should not be a possible return"
						+ " from getFileDeletion: {}", deleteChoice);
				return false;
			}
		}
		// All went well.
		return true;
	}

	public Pass getPassword() {
		return password;
	}

	public KeyPair getCacKeyPair() {
		return cacKeyPair;
	}

	public KeyPair getFileKeyPair() {
		return fileKeyPair;
	}

	public boolean getDeleteFiles() {
		return deleteFilesAnswer;
	}

	public Pkcs11EWProvider getProvider() {
		return provider;
	}
}
