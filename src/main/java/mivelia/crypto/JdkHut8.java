package mivelia.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Objects;

/**
 * The standard descriptor: the providers built into the Java runtime, SunJCE for ciphers, key
 * generators and MACs, and SUN for digests and random numbers.  It serves alone when no FIPS module
 * loads, and stands in for the FIPS one during suspensions.
 */
public class JdkHut8 extends Hut8
{
  /**
   * Source of digests and random numbers; set alongside the JCE provider in setJCE.
   */
  private Provider _sunProvider = null;

  /**
   * @return no jar to load: the providers come with the runtime
   */
  @Override
  protected String[] getJARFileNames()
  { return new String[] { "ALL_REQUIRED" }; }

  @Override
  public String getName()
  { return "JDK"; }

  @Override
  public boolean isFIPSy()
  { return false; }

  @Override
  public boolean isFIPSLoaded()
  { return false; }

  @Override
  protected boolean init(boolean verbose, ClassLoader userland_defacto)
  {
    if (verbose)
      LOGGER.debug("Java runtime {} providers", System.getProperty("java.version"));
    return true;
  }

  @Override
  protected void load(boolean verbose, ClassLoader userland_defacto)
  {
    // built into the runtime, nothing joins the class path
  }

  @Override
  protected void setJCE(boolean verbose)
  {
    // Fails here with a named message if either provider is missing, not with a
    // NullPointerException at first use.
    _JCEprovider = Objects.requireNonNull(Security.getProvider("SunJCE"), "SunJCE provider not installed");
    _sunProvider = Objects.requireNonNull(Security.getProvider("SUN"), "SUN provider not installed");
    if (verbose)
      LOGGER.debug("JCE provider is {}, digests from {}", _JCEprovider.getInfo(), _sunProvider.getInfo());
  }

  @Override
  protected SecureRandom doGetSecureRandom() throws GeneralSecurityException
  { return SecureRandom.getInstance("DRBG", _sunProvider); }

  @Override
  protected MessageDigest doGetMessageDigest(String algname) throws GeneralSecurityException
  { return MessageDigest.getInstance(algname, _sunProvider); }
}
