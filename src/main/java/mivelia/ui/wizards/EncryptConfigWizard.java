package mivelia.ui.wizards;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.io.WzdMeta;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.util.EscrowKeyManager;
import mivelia.util.Pass;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.swing.JFrame;

import org.slf4j.Logger;

/**
 * An Encryption configuration.
 * 
 */
public class EncryptConfigWizard {
	
	/**
	 * Collects recipient public keys, passwords, optional metadata and the delete-input choice for
	 * one encryption.
	 */
	private static final Logger LOG = Log.getFor(EncryptConfigWizard.class);

	private List<Pass> passwords = Collections.emptyList();
	private final List<PublicKey> pubKeys = new LinkedList<PublicKey>();
	private WzdMeta meta = null;
	private final JFrame parent;
	private final PostProcInputHandling postProcDelete;
	private boolean deleteFilesAnswer = false;
	
	private final Hut8.Hut4.StretchBundle sbundle;
	
	/**
	 * The app remembers in case the routine should not ask.
	 * @param f parent frame
	 * @param delete how/whether to delete files on success
	 */
	public EncryptConfigWizard(final JFrame f, final PostProcInputHandling delete,final Hut8.Hut4.StretchBundle sbun) {
		parent = f;
		postProcDelete = Objects.requireNonNull(delete);
		sbundle = sbun;
	}

	/**
	 * Do 1st step of keychain encryption.
	 * 
	 * @return whether any necessary data has been set
	 */
	public boolean getKeychainEncryptSettings() {
		return getEncryptSettings(true, false, true);
	}

	/**
	 * Do 1st step of data encryption.
	 * 
	 * @param addMetaPrompt
	 *            whether to prompt for meta-data
	 * @return whether any necessary data has been set
	 */
	public boolean getDataEncryptSettings(boolean addMetaPrompt) {
		return getEncryptSettings(false, addMetaPrompt, false);
	}

	/**
	 * Do the whole routine at once.
	 * 
	 * @param useRSA
	 *            whether RSA keys should be required
	 * @param includeAES_NonFIPS
	 *            only for keychain encryption
	 * @param addMetaPrompt
	 *            whether to prompt for meta-data
	 * @return whether any necessary data has been set
	 */
	private boolean getEncryptSettings(final boolean includeAES_NonFIPS, boolean addMetaPrompt, final boolean useRSA) {
		
		KeyFactory RSAKeyFactory = null;
		// RSA keys come from the default provider's RSA factory. The run is refused if FIPS mode
		// is loaded or that provider is JsafeJCE, because keys are translated into this factory's
		// form below.
		if (useRSA) {
			try {
				RSAKeyFactory = KeyFactory.getInstance("RSA");
				String pname = RSAKeyFactory.getProvider().getName();
				if (Hut8.getActive().isFIPSLoaded() || pname.equals("JsafeJCE")) {
					LOG.error("Needed a non-FIPS provider for algorithm RSA but still got {}", pname);
					return false;
				}
				
			} catch (NoSuchAlgorithmException noa) {
				// Fail here.
				LOG.error("nonFIPS provider couldn't be found for RSA keys:  {}", Log.d(noa));
				return false;
			}
		}
		try {
			// Escrow keys are added before the chooser is shown. When any exist, the empty check
			// below passes even if the user picks no certificate or password.
			if (EscrowKeyManager.getManager().containsKeys()) {
				LOG.info("Adding escrow keys to encrypt set");
				for (PublicKey key : EscrowKeyManager.getManager().getPublicKeys()) {
					// The shown callers pass includeAES_NonFIPS and useRSA with equal values, so
					// RSAKeyFactory is set whenever a translation happens here.
					if (includeAES_NonFIPS || useRSA) {
						key = (PublicKey)RSAKeyFactory.translateKey(key);
					}
					pubKeys.add(key);
				}
			}
			final KeyChooserTabPanel myGlass = KeyChooserTabPanel
					.getKeyChooserTabPanel(KeyChooserTabPanel.SelectionCriteria.MULTI_FOR_ENCRYPT,
							includeAES_NonFIPS, includeAES_NonFIPS,
							new KeyChooserTabPanel.Callbacks() {
								@Override
								public Hut8.Hut4.StretchBundle getStretchBundle()  {
									return sbundle;
								}
							});
			parent.setGlassPane(myGlass);
			// A result of 2 from the tab panel ends the wizard with no settings.
			if (myGlass.showTabPanel() == 2) {
				return false;
			}
			for (Certificate cert : myGlass.getCertificates()) {
				PublicKey rv = cert.getPublicKey();
				if (useRSA) {
					rv = (PublicKey)RSAKeyFactory.translateKey(rv);
				}
				pubKeys.add(rv);
			}
			passwords = myGlass.getPasswords();
	
			if (pubKeys.size() == 0 && passwords.size() == 0) {
				// No pubkeys or passwords.
				return false;
			}
	
			if (addMetaPrompt) {
				final MetaDataPanel metaPanel = MetaDataPanel.getPanel();
				parent.setGlassPane(metaPanel);
				// Anything other than Next (2) on the metadata panel aborts the encryption.
				if (metaPanel.showPanel() != 2) {
					return false;
				}
	
				// The inputs on the metapanel need to set the meta
				meta = WzdMeta.newFromMap(metaPanel.getInputs());
			}
	
			// All went well;
			switch (postProcDelete) {
			case DELETE:
				deleteFilesAnswer = true;
				break;
			case NOTHING:
				deleteFilesAnswer = false;
				break;
			// Only ASK shows the prompt. NEVER aborts the encryption instead of choosing "keep".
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
				break;
			}
		}
		catch (Exception e) {
			LOG.error("Error getting encrypt settings", e);
			return false;
		}
		return true;
	}

	/**
	 * passwords is guaranteed non-null by initializer.
	 */
	public List<Pass> getPasswords() {
		return passwords;
	}

	public List<PublicKey> getPubKeys() {
		return pubKeys;
	}


	public WzdMeta getMeta() {
		return meta;
	}

	public boolean getDeleteFiles() {
		return deleteFilesAnswer;
	}
}
