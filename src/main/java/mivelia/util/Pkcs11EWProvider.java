package mivelia.util;

import mivelia.Constants;
import mivelia.Log;
import mivelia.util.desktop.DesktopProvider;
import mivelia.util.desktop.WindowsDesktopProvider;
import mivelia.wizard.EncryptionWizard;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;

import org.slf4j.Logger;

/**
 * Encapsulates a PKCS#11 Provider and its configuration.<br/><br/>
 */
public class Pkcs11EWProvider {

	private final static Logger SCLOGGER = Log.getFor(Log.Cat.SMARTCARD, Pkcs11EWProvider.class);
	
    /**
     * Java 9 and later configure SunPKCS11 through configure(); earlier versions call its stream
     * constructor by reflection.
     */
    private final static boolean IS9 = Constants.JRE_VERSION[0] >= 9;
    
    /**
     * The arguments are name, library and slot; the slot fills both the description and
     * slotListIndex.
     */
    private final static String PKCS11CONFIG = "name = \"%1$s\"\nlibrary = \"%2$s\"\n" 
    		+ (SCLOGGER.isDebugEnabled() ? "showInfo = true\n" : "")
    		+ "description = \"Encryption Wizard CAC provider in slot %3$d\"\nslotListIndex = %3$d\n";
	
	private String providerName = null;
	
	private String libraryPath = null;
	
	private int providerSlot = -1;
	
	private Provider provider = null;
	
	private KeyStore.Builder builder = null;

	
	/** Create a Pkcs11EWProvider
	 * @param pn provider name string
	 * @param lp library path (PKCS11 .dll)
	 */
	public Pkcs11EWProvider(String pn, String lp) {
		this(pn, lp, -1);
	}
	
	
	/** Create a Pkcs11EWProvider
	 * @param pn provider name string
	 * @param lp library path (PKCS11 .dll)
	 * @param ps slot index to use
	 */
	public Pkcs11EWProvider(String pn, String lp, int ps) {
		
		providerName = pn;
		// Backslashes become forward slashes for the Java 9 path, which stops them being read as
		// escapes in the config text.
		libraryPath = IS9 ? lp.replaceAll("\\\\", "/") : lp;
		providerSlot = ps;
	
		provider = createProvider();
		
	}
	
	
	/** Create a new security Provider from the current configuration.
	 */
	private Provider createProvider() throws ProviderException {
		final String config = String.format(PKCS11CONFIG, providerName, libraryPath, providerSlot);
		SCLOGGER.trace("probing config string {}", config);
		
		Provider result;
		if(IS9) {
			// The leading "--" tells configure() that the argument is inline config text, not a
			// file name.
			result = createProvider9("--" + config);
		}
		else {
			result = createProvider8(config);
		}
		return result;
	}

	
	private Provider createProvider9(String config) throws ProviderException {
		try {
			return Security.getProvider("SunPKCS11").configure(config);
		}
		catch(InvalidParameterException ipe) {
			SCLOGGER.warn("SunPKCS11 bad parameter ", config);
			SCLOGGER.warn("trace follows", ipe);
			throw new ProviderException(ipe);
		}					
	}
	
	
	// earlier Java only
	@SuppressWarnings("deprecation")
	private Provider createProvider8(String config) throws ProviderException {
		final InputStream confInStream = new ByteArrayInputStream(config.getBytes());
		
		Provider result = null;
		final Class<?> tokenclazz = pkcs11ClassToken();
		SCLOGGER.trace("fetched a loaded token for {}", tokenclazz);
		
		try {
			Constructor<?> pkcs11constructor = tokenclazz.getConstructor(InputStream.class);
			try {
				result = (Provider) pkcs11constructor.newInstance(confInStream);
			}
			catch(InvocationTargetException ite) {
				final Throwable cause = ite.getCause();
				if(Constants.isDebug("provider")) {
					SCLOGGER.trace(EncryptionWizard.dumpFailure("pkcs11 construction using [[" + config + "]]", cause, false));
				}
				if(cause instanceof ProviderException) {
					// A ProviderException from the provider itself yields a null provider instead
					// of an exception.
					return null;
				}
				else {
					throw ite;
				}
			}
		}
		catch(NoSuchMethodException 
				| SecurityException 
				| InstantiationException 
				| IllegalAccessException 
				| IllegalArgumentException 
				| InvocationTargetException ite 
		) {
			SCLOGGER.warn("SunPKCS11 constructor changed?!  Rethrowing!", ite);						
			throw new ProviderException(ite);
		}
		
		return result;
	
	}
	
	
	/** Force a refresh of the provider.
	 */
	public void refresh() throws ProviderException {
		SCLOGGER.debug("forcing provider refresh");
		builder = null;
		provider = createProvider();
		SCLOGGER.debug("finished provider refresh");
	}
	
	
	
	/** Return a builder for the current provider.
	 * @return a builder, doh
	 */
	public KeyStore.Builder getBuilder() {
		if(builder == null) {
			// Built lazily and cached until refresh; it uses the current provider and the
			// SmartCard callback handler.
			builder = KeyStore.Builder.newInstance("PKCS11", provider, new KeyStore.CallbackHandlerProtection(SmartCard.getSmartCard()));
		}
		return builder;
	}
	
	
	/** Return the current security provider in use.
	 * @return provider
	 */
	public Provider getProvider() {
		return provider;
	}
	
	
	/** Return the library path for the current provider.
	 * @return library path
	 */
	public String getLibraryPath() {
		return libraryPath;
	}

	
	// loads the SunPKCS11 provider class
	private static Class<?> pkcs11ClassToken() throws ProviderException {
		Class<?> result = null;
		try {
			// Loaded by name because the class is JDK-internal and may be absent.
			result = Class.forName("sun.security.pkcs11.SunPKCS11");
		}
		catch(ClassNotFoundException cnfe) {
			String msg = "Cannot load the SunPKCS11 provider class!  ";
			DesktopProvider dp = DesktopProvider.getInstance();
			String osFamily = dp.osFamily();
			// The cast is valid only because the windows family implies WindowsDesktopProvider.
			if(osFamily.equals("windows") && ((WindowsDesktopProvider) dp).is64bitOS()) {
				msg += "This looks like a 64-bit Windows system; Java 8 or higher is required for smartcard support.  Dumping the stack trace just in case it's something new.";
			}
			SCLOGGER.warn(msg, cnfe);
			throw new ProviderException("Cannot classload SunPKCS11", cnfe);
		}
		return result;
				
	}
	
}
