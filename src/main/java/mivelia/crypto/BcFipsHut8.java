package mivelia.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;

/**
 * The FIPS descriptor: the Bouncy Castle FIPS module.  Its jar is not on the class path; Hut8
 * extracts {@code lib/bc-fips.jar} from the EW jar and hands over a child-first class loader, through
 * which the provider is reached by name.
 */
public class BcFipsHut8 extends Hut8
{
  private static final String PROVIDER_CLASS = "org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider";
  private static final String STATUS_CLASS   = "org.bouncycastle.crypto.fips.FipsStatus";

  /**
   * Set by load and used by setJCE, so load must run before setJCE; null until then.
   */
  private Class<? extends Provider> _providerClass = null;
  /**
   * Stays false until postLoad reads the module's own status.
   */
  private boolean _ready = false;

  @Override
  protected String[] getJARFileNames()
  { return new String[] { "ALL_REQUIRED", "bc-fips.jar" }; }

  @Override
  public String getName()
  { return "BCFIPS"; }

  @Override
  public boolean isFIPSy()
  { return true; }

  /**
   * @return true once the module is installed and reports that its self-tests passed
   */
  @Override
  public boolean isFIPSLoaded()
  { return _ready; }

  @Override
  protected boolean init(boolean verbose, ClassLoader userland_defacto)
  {
    if (verbose)
      LOGGER.debug("{} will be loaded from lib/{}", PROVIDER_CLASS, getJARFileNames()[1]);
    return true;
  }

  @Override
  protected void load(boolean verbose, ClassLoader userland_defacto)
    throws ReflectiveOperationException
  {
    // Loaded by name through the given loader, since the jar is not on the class path; asSubclass
    // throws ClassCastException if the class is not a Provider.
    _providerClass = Class.forName(PROVIDER_CLASS, true, userland_defacto).asSubclass(Provider.class);
    if (verbose)
      LOGGER.debug("Loaded {} from {}", _providerClass.getName(), _providerClass.getProtectionDomain().getCodeSource());
  }

  @Override
  protected void setJCE(boolean verbose)
    throws ReflectiveOperationException
  {
    // Needs a public no-argument constructor; reflective failures propagate to the caller.
    _JCEprovider = _providerClass.getConstructor().newInstance();
    if (verbose)
      LOGGER.debug("JCE provider is {}", _JCEprovider.getInfo());
  }

  @Override
  protected void postLoad(boolean verbose, ClassLoader cl)
    throws ReflectiveOperationException
  {
    // Invoked with a null target, so isReady must be static; the cast unboxes, so a null result
    // would throw NullPointerException.
    _ready = (Boolean)Class.forName(STATUS_CLASS, true, cl).getMethod("isReady").invoke(null);
    LOGGER.debug("FIPS module ready:  {}", _ready);
  }

  @Override
  protected SecureRandom doGetSecureRandom() throws GeneralSecurityException
  { return SecureRandom.getInstance("DEFAULT", _JCEprovider); }

  @Override
  protected MessageDigest doGetMessageDigest(String algname) throws GeneralSecurityException
  { return MessageDigest.getInstance(algname, _JCEprovider); }
}
