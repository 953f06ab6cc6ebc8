package mivelia.crypto;

import mivelia.Constants;
import mivelia.Launch;
import mivelia.Log;
import mivelia.Self;
import mivelia.io.WzdException;
import mivelia.util.CryptoUtils;
import mivelia.util.FileUtils;
import mivelia.util.Pass;
import mivelia.util.PrefixedLogger;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.task.JobManager;
import mivelia.util.task.Jobs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

public abstract class Hut8
  implements MessageDigestSource, SecureRandomSource
{
  protected static final Logger LOGGER = new PrefixedLogger(Log.getFor(Log.Cat.GENERAL, "Crypto"), () -> Hut8.SUSPENDED_COUNT.toString());

  private static final AtomicInteger SUSPENDED_COUNT = new AtomicInteger(0);
  private static Hut8 WP_PRIMARY   = null;
  private static Hut8 WP_SUSPENDED = null;
  private static Hut8 WP_ACTIVE    = null;

  /** Static mutex to make active provider changes thread-safe. */
  private static final Object WP_LOCK = new Object();

  /**
   * This flag specifies whether to generate debug logs that may include sensitive or privacy-concerning information, e.g., passwords in use, encryption keys, messages prior to encryption or after decryption, etc.  Please don't even <i>think</i> about enabling this outside a test environment that you know is closed to everyone except trusted developers and you, the user making the change.<p>
   *
   * It is set by the "privacy" debug flag.
   *
   * @see Constants
   */
  protected static final boolean BREAKING_PRIVACY = Constants.isDebug("privacy");

  /**
   * When this is <code>true</code>, the key strength probe is capped at the initial 128-bit key size.  It is set by the "no256" option.
   */
  protected static boolean SUPPRESS_HIGH_KEYS = false;

  /**
   * Concrete implementations should return a String array whose first element is either {@code "ALL_REQUIRED"} or {@code "FIRST_FOUND"}, indicating whether all the names should be loaded or only the first one located.  This is followed by the name(s) of the jar file(s) to load.
   * <p>
   * Names are interpreted as relative to the <em>'lib/'</em> directory in the EW jar.
   *
   * @return The module name(s)
   * @see #init(boolean, ClassLoader)
   */
  protected abstract String[] getJARFileNames();

  /**
   * @return a salt mine that generates the requested salts in the background.
   * @throws IllegalArgumentException if the salt length is below 2 or the count is not positive
   */
  public SaltMine prepareSalts(final int saltLength, final int nSalts)
  {
    if (saltLength < 2)
      throw new IllegalArgumentException("What do you expect to do with a salt that tiny?");
    else if (nSalts < 1)
      throw new IllegalArgumentException("You can't ask for a nonpositive count...");
    else
    {
      LOGGER.debug("Preparing {} salts...", nSalts);
      return new SaltMine(saltLength, nSalts);
    }
  }

  public class SaltMine {
    private final List<byte[]> salts;

    private final int count;
    private final CountDownLatch generation_in_progress;

    private Exception badresult;

    private SaltMine(final int saltLength, final int nSaltsInitial)
    {
      salts = new ArrayList<>(nSaltsInitial);
      this.count = nSaltsInitial;
      generation_in_progress = new CountDownLatch(1);
      badresult = null;

      Jobs.work(ctx -> {
        try
        {
          final SecureRandom rand = getSecureRandom();
  
          for (int i = 0; i < nSaltsInitial; ++i)
          {
            if ((i % 10) == 0)
              ctx.checkInterrupt();
            final byte[] salt = new byte[saltLength];
            rand.nextBytes(salt);
            salts.add(salt);
            if (BREAKING_PRIVACY && LOGGER.isTraceEnabled())
              LOGGER.trace("prepared salt {} is {}", i, StringUtils.toHexString(salt));
          }
          LOGGER.debug("...{} salts ready!", nSaltsInitial);
        }
        catch (GeneralSecurityException | InterruptedException e)
        {
          LOGGER.error("Salt generation aborted!", e);
          badresult = e;
          throw badresult;
        }
        finally
        { generation_in_progress.countDown(); }
        return null;
      });
    }

    /**
     * @return how many salts we expect to have, or had, generated.
     */
    public int getNumSalts() { return count; }

    /**
     * @return if there are problems with this salt mine.
     */
    public boolean problems() { return (badresult != null); }

    public byte[] getSalt(final int index)
    throws InterruptedException, GeneralSecurityException, IndexOutOfBoundsException
    {
      LOGGER.trace("Request for salt #{}...", index);
      final List<byte[]> saltReferences = getSalts();
      if (badresult instanceof InterruptedException)
        throw (InterruptedException)badresult;
      if (badresult instanceof GeneralSecurityException)
        throw (GeneralSecurityException)badresult;

      byte[] ret = null;
      try
      {
        ret = saltReferences.get(index);
        LOGGER.trace("Salt is {}", BREAKING_PRIVACY ? StringUtils.toHexString(ret) : "[redacted]");
        return ret;
      }
      catch (final IndexOutOfBoundsException e)
      {
        LOGGER.error("...but we only generated {}/{} of them!", saltReferences.size(), count);
        LOGGER.error("Stack trace follows", e);
        throw e;
      }
    }

    public List<byte[]> getSalts() throws InterruptedException
    {
      try
      { generation_in_progress.await(); }
      catch (final InterruptedException e)
      {
        LOGGER.warn("Interrupted while waiting on salts to be generated!");
        throw e;
      }
      return salts;
    }
  }

  public static Hut8 getActive()
  {
    return Objects.requireNonNull(WP_ACTIVE, "Crypto getActive too early!");
  }

  /**
   * Loads the available descriptors, runs their init routines and sorts the survivors
   * into FIPS and standard collections.
   *
   * @param fips receives the FIPS descriptors
   * @param standard receives the standard descriptors
   * @param suppress_fips if true, FIPS descriptors are left out
   * @param verbose if true, the final list is logged
   * @return the ClassLoader the descriptors were loaded with
   *
   * @throw Error if we can't find any
   */
  private static synchronized ClassLoader prep(
    Collection<Hut8> fips, Collection<Hut8> standard, boolean suppress_fips, boolean verbose)
  {
    final ClassLoader topcl = Launch.getOwnLoader();
    final ServiceLoader<Hut8> source = ServiceLoader.load(Hut8.class, topcl);

    final ArrayList<Hut8> my_providers = new ArrayList<>(2);
    for (final Hut8 hut8 : source)
    {
      if (suppress_fips && hut8.isFIPSy())
        continue;
      my_providers.add(hut8);
    }

    if (my_providers.isEmpty())
      throw new Error("No permitted cryptographic descriptors have been included in the EW jar!");

    // FIPS descriptors first
    my_providers.sort(
      (Hut8 a, Hut8 b) -> {
        if (a.isFIPSy() && !b.isFIPSy())
          return -1;
        else if (b.isFIPSy() && !a.isFIPSy())
          return 1;
        else
          return 0;
      });

    // perform class-level init, starting at the least-desired end and working up, letting
    // each in turn decide whether it stays in consideration.
    for (ListIterator<Hut8> it = my_providers.listIterator(my_providers.size());
         it.hasPrevious();)
    {
      final Hut8 p = it.previous();
      LOGGER.debug("Running {} init routine...", p.getName());
      if (!p.init(verbose, topcl))
      {
        LOGGER.debug("Removing {} from consideration.", p.getName());
        it.remove();
      }
    }
    LOGGER.debug("Finished initializaing {} provider(s)", my_providers.size());

    if (verbose)
    {
      LOGGER.debug("Final list for consideration:");
      for (Hut8 p : my_providers)
        LOGGER.debug("  {}", p.getName());
    }

    for (Hut8 h : my_providers)
    {
      if (h.isFIPSy())
        fips.add(h);
      else
        standard.add(h);
    }
    return topcl;
  }

  /**
   * The main boot method: sets up a FIPS provider if one can be loaded, keeping the
   * standard provider for suspensions, or falls back on the standard provider alone.
   *
   * @param debugArg null, or dot-separated options ("nofips", "no256", "list"); any
   *     non-null value makes the setup verbose
   */
  public static synchronized Hut8 createCryptoProvider(final String debugArg)
  {
    if (WP_PRIMARY != null)
      return WP_PRIMARY;

    boolean verbose = (debugArg != null);
    boolean do_fips_offerings = false;
    boolean print_active_providers = false;
    if (verbose)
    {
      boolean got_option = false;
      for (final String item : debugArg.split("\\."))
      {
        switch (item)
        {
        case "nofips":
          do_fips_offerings = true;
          got_option = true;
          break;
        case "no256":
          SUPPRESS_HIGH_KEYS = true;
          got_option = true;
          break;
        case "list":
          print_active_providers = true;
          break;
        }
      }
      if (!got_option)
        print_active_providers = true;
    }

    if (LOGGER.isTraceEnabled())
      LOGGER.trace(
        "cCP flags debug {}, suppress F {}, suppress H {}, print {}",
        verbose, do_fips_offerings, SUPPRESS_HIGH_KEYS, print_active_providers);

    final List<Hut8> f = new ArrayList<>(2);
    final List<Hut8> s = new ArrayList<>(2);
    final ClassLoader[] fipsClassLoader = new ClassLoader[] {null}; // mutable return
    try
    {
      final ClassLoader root_cl = prep(f, s, do_fips_offerings, verbose);

      if (f.size() < 1)
        LOGGER.error("No FIPS-validated cryptographic descriptors are available!");
      if (s.size() < 1)
        LOGGER.error("No standard cryptographic descriptors are available!");

      final String init_exception = "Unexpected error when loading {} security library:  {}  ";
      LOGGER.debug("Prep complete and basic checks passed.");

      Hut8 lfips = null;
      Hut8 lnorm = null;

      // take the first standard descriptor whose JCE provider can be set up
      for (ListIterator<Hut8> it = s.listIterator(); it.hasNext();)
      {
        boolean hooked = false;
        final Hut8 hut8_normal = it.next();
        if (verbose)
          LOGGER.trace("  Running sJ for normal {}", hut8_normal.getName());
        try
        {
          hut8_normal.setJCE(verbose);
          hooked = true;
        }
        catch (Throwable t)
        {
          LOGGER.error(init_exception, hut8_normal.getName(), Log.d(t), t);
          it.remove();
        }
        if (hooked)
        {
          hut8_normal._ownClassLoader = root_cl;
          lnorm = hut8_normal;
          break;
        }
      }

      if (lnorm == null)
        throw new Error("No standard cryptographic descriptors loaded!");

      // take the first FIPS descriptor that loads and installs
      for (ListIterator<Hut8> it = f.listIterator(); it.hasNext();)
      {
        boolean hooked = false;
        final Hut8 hut8_fips   = it.next();
        if (verbose)
          LOGGER.trace("  Running pF for FIPS {}", hut8_fips.getName());
        try
        {
          hooked = potentialFIPS(hut8_fips, verbose, fipsClassLoader);
        }
        catch (Throwable t)
        {
          LOGGER.error(init_exception, hut8_fips.getName(), Log.d(t), t);
          it.remove();
        }
        if (hooked)
        {
          hut8_fips._ownClassLoader = fipsClassLoader[0];
          lfips = hut8_fips;
          break;
        }
      }

      if (lfips != null)
      {
        WP_SUSPENDED = lnorm;
        WP_PRIMARY  = lfips;

        WP_SUSPENDED.postInstall(verbose);
        WP_PRIMARY.postInstall(verbose);
      }
      else
      {
        WP_SUSPENDED = null;
        WP_PRIMARY  = lnorm;
        WP_PRIMARY.postInstall(verbose);
      }
    }
    finally
    {
      if (print_active_providers)
      {
        final PrintStream o = System.err;
        o.println("Security provider ordered list:");
        for (Provider i : Security.getProviders())
          o.format("-> %s version %f\n\t%s\n\n", i.getName(), i.getVersion(), i.getInfo());

        o.println("Security native provider list of strong random algorithms:");
        try
        { o.println(Security.getProperty("securerandom.strongAlgorithms")); }
        catch (Exception e)
        {
          o.format("Failure %s\n", Log.d(e));
          e.printStackTrace(o);
        }
        finally
        { o.println("Finished with list.\n"); }
      }
    }
    WP_ACTIVE = WP_PRIMARY;
    return WP_PRIMARY;
  }

  private static void checkActive(final Hut8 self)
  {
    if (self != WP_ACTIVE)
    {
      final String why = "Cryptographic descriptor '" + self.getName() + "' invoked but was not the active provider!";
      final IllegalStateException ise = new IllegalStateException(why);
      ise.fillInStackTrace();
      LOGGER.error("Incorrect crypto descriptor!", ise);
      throw ise;
    }
  }

  private static boolean potentialFIPS(final Hut8 fips, final boolean verbose, final ClassLoader[] cl_arr) throws Exception
  {
    if (fips.isFIPSy())
    {
      try
      {
        final FileUtils.TempCallback temp_cleanup = new FileUtils.TempCallback()
        {
          private final ClassLoader[] loader = cl_arr;

          @Override
          public Integer callback(Path staging_file, PrintStream err) throws Exception
          {
            if ((loader != null) && (loader[0] != null) && loader[0] instanceof URLClassLoader)
            {
              ((URLClassLoader)loader[0]).close();
              loader[0] = null;
            }
            return 0;
          }
        };
        final String[] strategy = fips.getJARFileNames();
        final boolean pick_first;
        switch (strategy[0])
        {
        case "FIRST_FOUND":
          pick_first = true;
          break;
        case "ALL_REQUIRED":
          pick_first = false;
          break;
        default:
          LOGGER.error("file name retrieval is munged");
          return false;
        }
        final String[] names = Arrays.copyOfRange(strategy, 1, strategy.length);

        final URL jarurls[] = new URL[pick_first ? 1 : names.length];
        for (int i = 0, l = 0; i < names.length; ++i)
        {
          final String fn = "lib/" + names[i];
          Path staging_file = null;
          try
          { staging_file = Self.extractToTemp(fn, "c" + names[i].length() + "h" + i, temp_cleanup); }
          catch (FileNotFoundException fnf) // jar not present
          {
            if (pick_first)
            {
              LOGGER.trace("EW jar does not contain '{}', skipping to the next", fn);
              continue;
            }
            else
            {
              LOGGER.error("EW jar does not contain '{}'", fn);
              return false;
            }
          }
          catch (IOException | RuntimeException re)
          {
            LOGGER.error("Unexpected H8pF error", re);
            return false;
          }
          LOGGER.trace("temporary file created in {}", staging_file);
          jarurls[l++] = staging_file.toUri().toURL(); 
          if (pick_first)
            break;
        }

        cl_arr[0] = SysUtils.selfishLoader(jarurls);

        fips.load(verbose, cl_arr[0]);

        fips.setJCE(verbose);
        assert (fips._JCEprovider != null) : "FIPS provider pointer remains unset post-set";
        fips.postLoad(verbose, cl_arr[0]);
        final String providerName = fips._JCEprovider.getName();
        LOGGER.info("FIPS provider loaded as \"{}\"", providerName);
        fips.installProvider(verbose);
      }
      catch (ReflectiveOperationException e)
      {
        LOGGER.error("FIPS library loading error!  {}", Log.d(e), e);
        return false;
      }
      return true;
    }
    else
      return false;
  }

  /**
   * Get a list of the available crypto algorithms of the queried type.  This will
   * return an even-numbered List<String> consisting of pairs of an algorithm name
   * followed by the name of a provider implementing it.
   * @see Security#getAlgorithms(String)
   */
  public static List<String> getSupported(final Class<?> queryOnly)
  {
    final String filterString = queryOnly.getSimpleName();
    final List<String> out = new ArrayList<>(100);
    for (Provider p : Security.getProviders())
    {
      for (Provider.Service s : p.getServices())
      {
        if (s.getType().equalsIgnoreCase(filterString))
        {
          out.add(s.getAlgorithm());
          out.add(p.getName());
        }
      }
    }
    return out;
  }

  public abstract String getName();
  public abstract boolean isFIPSy();

  /**
   * @return a boolean indicating whether FIPS services had to be activated in
   * order to function
   */
  public abstract boolean isFIPSLoaded();

  protected Provider _JCEprovider = null;
  protected Provider _PKIprovider = null;
  protected ClassLoader _ownClassLoader = null;

  /**
   * @return the version number of the JCE provider
   */
  public double getProviderVersion()
  {
		return _JCEprovider.getVersion();
  }

  /**
   * Class-level initialization, run before anything else is done with this descriptor.
   *
   * @param verbose Starting up fast may be less important than learning what happened if there
   *     was a problem, so if this is true be prepared to get fairly wordy with what you're doing.
   * @param userland_defacto the ClassLoader the descriptors were loaded with
   * @return false to remove this descriptor from consideration
   */
  protected abstract boolean init(boolean verbose, ClassLoader userland_defacto);

  /**
   * The part of init() that will cause changes to the runtime classpath.
   */
  protected abstract void load(boolean verbose, ClassLoader userland_defacto)
    throws ReflectiveOperationException;

  /**
   * Sets up the JCE provider of this descriptor.
   */
  protected abstract void setJCE(boolean verbose)
    throws ReflectiveOperationException;

  /**
   * @throws ReflectiveOperationException if something has gone amiss...
   */
  protected void postLoad(boolean verbose, ClassLoader cl)
    throws ReflectiveOperationException
  { }


  protected void installProvider(boolean verbose) throws GeneralSecurityException
  {
    final int result = Security.insertProviderAt(_JCEprovider, 1); // position 1 is most preferred
    if (result != 1)
    {
      final String err;
      if (result == -1)
        err = String.format("FIPS provider '%s' already registered!", _JCEprovider.getName());
      else
        err = String.format("FIPS provider '%s' loaded successfully, but could not be registered as the most-preferred security provider!  Position %d was offered instead (and is rejected).",
          _JCEprovider.getName(), result);
      LOGGER.error(err);
      throw new GeneralSecurityException(err);
    }
    WP_ACTIVE = this;
  }

  /**
   * Hook run once the providers have been chosen; does nothing by default.
   */
  protected void postInstall(boolean verbose)
  { ; }

  protected abstract SecureRandom doGetSecureRandom() throws GeneralSecurityException;
  protected abstract MessageDigest doGetMessageDigest(String algname) throws GeneralSecurityException;

  public Provider getProvider()
  { return _JCEprovider; }

  public void setPKIProvider(final Provider in)
  {
    _PKIprovider = in;
    _ciphers = null;
  }

  public ClassLoader getClassLoader()
  { return _ownClassLoader; }

  /**
   * Library Client:  return a random number generator.
   */
  @Override
  public SecureRandom getSecureRandom() throws GeneralSecurityException
  {
    checkActive(this);
    if (_secRand == null)
    {
      synchronized(this)
      {
        if (_secRand == null)
          _secRand = doGetSecureRandom();
      }
      LOGGER.debug("random numbers {} provided by {}", _secRand.getAlgorithm(), _secRand.getProvider().getName());
    }
    return _secRand;
  }

  private volatile SecureRandom _secRand = null;

  private MessageDigest requestMessageDigest(String algname)
    throws GeneralSecurityException
  {
    MessageDigest ret = null;
    GeneralSecurityException ex = null;

    // try the method first
    try
    { ret = doGetMessageDigest(algname); }
    catch (GeneralSecurityException e)
    {
      ex = e;

      // use the simple java.security method as a backup, the registered provider
      // having failed that
      try
      { ret = MessageDigest.getInstance(algname); }
      catch (GeneralSecurityException doublefail)
      {
        ;
      }
    }
    if (ret == null)
      throw ex;
    else
      return ret;
  }

  /**
   * Library Client:  Return a MessageDigest implementation for your current provider,
   * or death.
   */
  @Override
  public MessageDigest getMessageDigest(String algname)
    throws GeneralSecurityException
  {
    MessageDigest ret = null;
    try
    { ret = requestMessageDigest(algname); }
    catch (GeneralSecurityException e)
    {
      LOGGER.error("Hash algorithm '{}' not implemented by {} on this platform!  {}", algname, getName(), Log.d(e));
      throw e;
    }
    LOGGER.debug("this {} hash provided by {}", ret.getAlgorithm(), ret.getProvider().getName());
    return ret;
  }

  @Override
  public MessageDigest getMessageDigest(MessageDigestAlgorithm mda)
  {
    try
    { return requestMessageDigest(mda.algorithm); }
    catch (final GeneralSecurityException gse)
    {
      LOGGER.trace("Digest request {} failed:  {}", mda.algorithm, Log.d(gse));
      return null;
    }
  }

  public <CipherErrorType extends Exception>
  CipherSource<CipherErrorType> getCiphers(final Class<CipherErrorType> cetoken)
  {
    checkActive(this);
    if (_ciphers == null)
    {
      synchronized(this)
      {
        if (_ciphers == null)
          _ciphers = new Ciphers<>(cetoken, _JCEprovider, (_PKIprovider != null) ? _PKIprovider : _JCEprovider);
      }
    }
    @SuppressWarnings("unchecked")
    CipherSource<CipherErrorType> cs = (CipherSource<CipherErrorType>)_ciphers;
    return cs;
  }

  private volatile Ciphers<?> _ciphers = null;

  /**
   * Cache all the ciphers we use, by spec and provider name, so that Cipher.getInstance
   * is only called once for each in a thread; threads never share a Cipher.
   */
  public class Ciphers<ErrorType extends Exception> implements CipherSource<ErrorType>
  {
    private final ThreadLocal<Map<String, Cipher>> _bySpecProv = ThreadLocal.withInitial(() -> new HashMap<>(3));
    private final Class<ErrorType> _errorToken;
    private final Provider _provNormal;
    private final Provider _provPKIUnwrap;

    private Ciphers(Class<ErrorType> errorToken, Provider prov, Provider pki)
    {
      _errorToken = errorToken;
      _provNormal = prov;
      _provPKIUnwrap = pki;
    }

    private ErrorType error(final String err, final Throwable cause)
    {
      Constructor<ErrorType> ctor;

      try
      {
        ctor = _errorToken.getConstructor(String.class, Throwable.class);
        final String amended = err + "  (cause " + cause.getMessage() + ")";
        return ctor.newInstance(amended, cause);
      }
      catch (Exception infererror)
      { throw new RuntimeException("Ciphers#error generation", infererror); }
    }

    private Cipher get_and_init(
      final int cipher_mode, final String cipher_wrptype,
      final String cipher_spec, final Key key_to_unlock, final Provider cipher_provider,
      final AlgorithmParameterSpec aps)
    throws ErrorType
    {
      checkActive(Hut8.this);

      final String provName = cipher_provider.getName();
      Cipher ret = _bySpecProv.get().get(cipher_spec+provName);
      if (ret == null)
      {
        try
        {
          ret = Cipher.getInstance(cipher_spec, cipher_provider);
          LOGGER.debug("Created {} using provider {}, spec is {}", cipher_wrptype, provName, cipher_spec);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException e)
        {
          final String err = String.format("Failed to create %s for %s from %s;  %s",
            cipher_wrptype, cipher_spec, cipher_provider, Log.d(e));
          LOGGER.error(err);
          throw error(err, e);
        }
        _bySpecProv.get().put(cipher_spec+provName, ret);
      }

      if (key_to_unlock != null)
      {
        try
        {
          switch (cipher_mode)
          {
          case Cipher.ENCRYPT_MODE:
          case Cipher.DECRYPT_MODE:
            ret.init(cipher_mode, key_to_unlock, aps);
            break;
          case Cipher.WRAP_MODE:
          case Cipher.UNWRAP_MODE:
            ret.init(cipher_mode, key_to_unlock);
            break;
          default:
            throw new RuntimeException("Request for an unknown cipher mode:  "+cipher_mode);
          }
        }
        catch (InvalidKeyException | InvalidAlgorithmParameterException e)
        {
          final String err = String.format("Failed to initialize %s for %s;  %s",
          cipher_wrptype, cipher_spec, Log.d(e));
          LOGGER.error(err, e);
          throw error(err, e);
        }
      }
      return ret;
    }

    @Override
    public Cipher ENCRYPT(String name, Key key, AlgorithmParameterSpec apsp)
    throws ErrorType
    {
      return get_and_init(Cipher.ENCRYPT_MODE, "an encryption cipher", name, key, _provNormal, apsp);
    }

    @Override
    public Cipher DECRYPT(String name, Key key, AlgorithmParameterSpec apsp)
    throws ErrorType
    {
      return get_and_init(Cipher.DECRYPT_MODE, "a decryption cipher", name, key, _provNormal, apsp);
    }

    @Override
    public Cipher WRAPSYM(String name, Key key)
    throws ErrorType
    {
      return get_and_init(Cipher.WRAP_MODE, "a symmetric key wrapping cipher", name, key, _provNormal, null);
    }

    @Override
    public Cipher UNWRAPSYM(String name, Key key)
    throws ErrorType
    {
      return get_and_init(Cipher.UNWRAP_MODE, "a symmetric key unwrapping cipher", name, key, _provNormal, null);
    }

    @Override
    public Cipher WRAPKEY(String name, Key key)
    throws ErrorType
    {
      return get_and_init(Cipher.WRAP_MODE, "a public key wrapping cipher", name, key, _provNormal, null);
    }

    @Override
    public Cipher UNWRAPKEY(String name, Key key)
    throws ErrorType
    {
      return get_and_init(Cipher.UNWRAP_MODE, "a public key unwrapping cipher", name, key, _provPKIUnwrap, null);
    }
  }

  public static class SuspensionCloseException extends GeneralSecurityException
  {
		private static final long serialVersionUID = -128447407001421504L;

    public SuspensionCloseException(final Exception cause)
    {
      super("Error during FIPS provider stack", cause);
    }
  }

  public class Suspension implements AutoCloseable
  {
    private boolean active = false;
    private final Hut8 hut8;

    private Suspension(final boolean set_active, final Hut8 map_to)
    {
      hut8 = Objects.requireNonNull(map_to, "null suspension parameter!");
      final int current_value;
      synchronized (WP_LOCK)
      {
        current_value = SUSPENDED_COUNT.incrementAndGet();

        if (set_active)
        {
          // entering the provider not only adds a transaction but also
          // pulls the provider we were given into position to support
          // it.
          if (current_value == 1)
          {
            LOGGER.debug("Provider (0x{}) suspending {} services", Integer.toHexString(Hut8.this.hashCode()), Hut8.this.getName());
            Security.removeProvider(Hut8.this._JCEprovider.getName());
            WP_ACTIVE = map_to;
          }
          active = true;
        }
      }
      LOGGER.debug("SuPC now at {}", current_value);
    }

    public Hut8 get() { return hut8; }

    @Override
    public void close() throws SuspensionCloseException
    {
      final int current_value;
      synchronized (WP_LOCK)
      {
        current_value = SUSPENDED_COUNT.decrementAndGet();

        if (active)
        {
          if (current_value == 0)
          {
            LOGGER.debug("Provider (0x{}) restoring {} services", Integer.toHexString(Hut8.this.hashCode()), Hut8.this.getName());
            try
            { WP_PRIMARY.installProvider(LOGGER.isDebugEnabled()); }
            catch (GeneralSecurityException e)
            { throw new SuspensionCloseException(e); }
          }
          active = false;
        }
      }
      LOGGER.debug("SuPC now at {}", current_value);
    }
  }

  public Suspension suspend()
  {
    Suspension r;
    if (WP_SUSPENDED != null)
      r = new Suspension(true, WP_SUSPENDED);
    else // no standby provider; only the count changes
      r = new Suspension(false, WP_PRIMARY);
    return r;
  }

  /**
   * @return this instance's key utilities, created on first use.
   */
  public Hut4 keyUtils()
  {
    checkActive(this);
    if (_hut4 == null)
    {
      synchronized(this)
      {
        if (_hut4 == null)
          _hut4 = new Hut4();
      }
    }
    return _hut4;
  }

  private volatile Hut4 _hut4 = null;

  public static boolean unlimitedKeys()
  {
    return WP_ACTIVE.keyUtils().unlimitedKeys("AES/CBC/PKCS5Padding");
  }

  public class Hut4
  {
    public static final String ERROR_KEY_LENGTH = "The jurisdiction policy files for your current Java Runtime Environment do not legally permit AES keys of the requested strength (%d-bit).";

    private boolean _multiplestretch = true;

    private String _keystrengthalg = null;
    private Integer _keystrengthcap = null;

    private int _keysizecurrent;

    /**
     * Starts at 128-bit keys; when SUPPRESS_HIGH_KEYS is set, the probe state is capped at that size.
     */
    private Hut4()
    {
      setCurrentKeySize(128);
      if (SUPPRESS_HIGH_KEYS) // this also applies when, e.g., an explicit no256 parameter is passed in
      {
        // also poke values into the probe state but don't adjust key size...
        _keystrengthalg = "AES/CBC/PKCS5Padding";
        _keystrengthcap = _keysizecurrent;
      }
    }

    public String keyStrengthDescription(String forAlg)
    {
      String shortName = Objects.requireNonNull(forAlg);
      final int x = shortName.indexOf('/');
      if (x != -1)
        shortName = shortName.substring(0, x).toUpperCase(Locale.ENGLISH);

      final String ret = "Probe for "+shortName+" capabilities:  ";
      final int max = probeKeySize(forAlg);
      if (max == Integer.MAX_VALUE)
        return ret + "unlimited strength policy!";
      else
        return ret + "limited to " + max + "-bit keys by jurisdiction policy.";
    }

    public boolean unlimitedKeys(String forAlg)
    {
      return (probeKeySize(forAlg) == Integer.MAX_VALUE);
    }

    private int probeKeySize(String forAlg)
    {
      if (!forAlg.equals(_keystrengthalg) || (_keystrengthcap == null))
      {
        int cap = -1;
        try
        {
          Cipher.getInstance(forAlg); // inspect the actual cipher instance
          cap = Cipher.getMaxAllowedKeyLength(forAlg);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException e)
        { throw new RuntimeException("testing key length "+forAlg, e); }
        _keystrengthalg = forAlg;
        _keystrengthcap = cap;
      }
      return _keystrengthcap;
    }

    public int getCurrentKeySize()
    { return _keysizecurrent; }

    /**
     * set the key size to be used in the case of no other rules ruling.
     * @param keySize can be 128, 192, or 256
     * @return the current key size
     */
    public int setCurrentKeySize(final int keySize)
    throws IllegalStateException
    {
    	if (_keystrengthcap != null && (keySize > _keystrengthcap))
    	  throw new IllegalStateException("illegal (literally!) key size "+keySize);
      switch(keySize)
      {
      case 256:
      case 128:
      case 192:
        if (_keysizecurrent != keySize)  // prevent noisy log spam of the current value
        {
          LOGGER.info("Setting key size to {}", keySize);
          _keysizecurrent = keySize;
        }
        break;
      default:
        throw new IllegalStateException("nonsense key size "+keySize);
      }
      return _keysizecurrent;
    }

    /**
     * @param rand the random source for the key generator; if null, this instance's SecureRandom is used
     * @return a new secret key of the given algorithm and size
     * @throws NoSuchAlgorithmException if the provider does not support the key algorithm
     */
    public SecretKey generateKey(final String keyalg, final int keySize, SecureRandom rand)
    throws GeneralSecurityException
    {
      if (rand == null)
        rand = getSecureRandom();

      KeyGenerator keygen = null;
      try
      { keygen = KeyGenerator.getInstance(keyalg, getProvider()); }
      catch (NoSuchAlgorithmException e)
      {
        final String err = String.format("Key creation algorithm '%s' unsupported on this platform.", keyalg);
        LOGGER.error(err, e);
        throw e;
      }
      try
      { keygen.init(keySize, rand); }
      catch (InvalidParameterException e)
      {
        final String err = String.format("Key size '%d' unsupported for key creation algorithm '%s'.", keySize, keyalg);
        LOGGER.error(err, e);
        throw e;
      }

      return keygen.generateKey();
    }


    /**
     * Use this class to generate salts and key stretch parameters for multiple passes.
     */
    public class StretchBundle
    {
      private final SaltMine saltSource;
      private final String stretchAlg, keyAlg;
      private final int keySize;
      public final JobManager jobManager;
      public final int iterations;
      public final boolean compat33;

      private StretchBundle(
        final SaltMine saltSource, final JobManager jObj, final int numIterations, final int keySize,
        final String macAlg, final String keyAlg, final boolean compat33_long)
      {
        this.saltSource = saltSource;
        this.jobManager = jObj;
        this.iterations = numIterations;
        this.keySize = keySize;
        this.stretchAlg = macAlg;
        this.keyAlg = keyAlg;
        this.compat33 = compat33_long;
      }

      private SecretKey doStretch(final char[] passphrase, final byte[] salt) throws InterruptedException
      {
        SecretKey ret = null;
        try
        { ret = generatePbkdf2Key(passphrase, salt, this.iterations, this.keySize, this.stretchAlg, this.keyAlg); }
        catch (WzdException wzd)
        {
          LOGGER.error("Key stretch failed!");
          LOGGER.error("DigestException follows", wzd.getCause());
        }
        return ret;
      }

      public SecretKey stretch(Pass pass, byte[][] saltOut, int nthSalt) throws InterruptedException, GeneralSecurityException
      {
        final byte[] salt = saltSource.getSalt(nthSalt);
        saltOut[nthSalt] = salt;
        return doStretch(pass.asCharArray(), salt);
      }

      public int getSize() { return saltSource.getNumSalts(); }

      public StretchBundle forCompat33()
      {
        return new StretchBundle(saltSource, jobManager, 2048, keySize, stretchAlg, keyAlg, compat33);
      }
    }

    /**
     * @param b the compat33 flag given to bundles created afterwards
     */
    public void setCompat33Stretch(final boolean b)
    {
      LOGGER.info("Setting 33c stretch to {}", b);
      _multiplestretch = b;
    }

    /**
     * @return a bundle using the recommended iteration count and the current compat33 setting
     */
    public StretchBundle bundleStretchingParameters(
      final SaltMine source,
      final int        keySize,
      final JobManager jObj,
      final String     stretchAlg,
      final String     keyAlg)
    {
      return new StretchBundle(source, jObj, getRecommendedStretchIterations(), keySize, stretchAlg, keyAlg, _multiplestretch);
    }

    public int getRecommendedStretchIterations()
    {
      return CryptoUtils.getRecommendedStretchIterations();
    }

    /**
     * Derives a key as the MD5 digest of the passphrase's low bytes.
     *
     * @return the key, or null if MD5 is unavailable
     */
    @Deprecated
    public SecretKey generatePbkdf1Key(final char[] P, final String keyAlgname)
    {
      final byte[] ba_P1 = new byte[P.length];
      for (int i = 0; i < P.length; ++i)
        ba_P1[i] = (byte)P[i];

      byte[] digestBytes;
      try
      {
        final MessageDigest digest;
        digest = getMessageDigest( MessageDigestAlgorithm.MD5.algorithm );
        digestBytes = digest.digest(ba_P1);
      }
      catch (GeneralSecurityException e)
      {
        LOGGER.error("couldn't get MD5 algorithm for PKCS#5 v1.5 secret key?!", e);
        return null;
      }

      final SecretKey ret = new SecretKeySpec(digestBytes, keyAlgname);
      Arrays.fill(digestBytes, (byte)0);
      return ret;
    }

    /**
     * Produces a key with PBKDF2, using HMAC over the given digest.
     *
     * @param mda_algorithm The digest algorithm to use when stretching the keys.
     * @param keyAlgname The key algorithm these bytes will be used for, e.g., "AES" or "Blowfish"
     * @return the key, or null if the digest algorithm is unavailable
     */
    public SecretKey generatePbkdf2Key(
      final char[] passphrase, final byte[] salt,
      final int iterations, final int keySize, final String mda_algorithm, final String keyAlgname)
    throws WzdException, InterruptedException
    {
      boolean debug = BREAKING_PRIVACY;

      if (debug)
      {
        LOGGER.debug("PBKDF requested {} bits for key algorithm {}, stretched {} times with {}",
          keySize, keyAlgname, iterations, mda_algorithm);
        LOGGER.debug("PBKDF initial salt {}", StringUtils.toHexString(salt));
        LOGGER.debug("PBKDF length {} passphrase <<{}>>", passphrase.length, String.valueOf(passphrase));
      }

      SecretKey ret = null;

      final int numBytes = keySize / 8;

      MessageDigest digest;
      try
      { digest = getMessageDigest(mda_algorithm); }
      catch (GeneralSecurityException e)
      {
        LOGGER.error(String.format("couldn't get '%s' algorithm for PKCS#5 v2.0 secret key?! dumping stack", mda_algorithm), e);
        return null;
      }

      final int digestLenBytes = digest.getDigestLength();
      final int blockCount = (int)Math.ceil(((double)(numBytes + digestLenBytes -1)) / (double)digestLenBytes);

      // instead of using a characterset dependent string op, we just manually cast, true to the original
      // specification
      final byte[] P = new byte[passphrase.length];
      for (int i = 0; i < passphrase.length; ++i)
        P[i] = (byte)(0xFF & passphrase[i]);

      final byte[] T;

      // the big loop
      {
        // Blen is the HMAC block size in bytes.  P is the password in 1 byte characters; a longer
        //  one is hashed first, a shorter one is zero-padded to the block size.
        final int Blen = 64;
        byte[] Pcpy = P;
        if (P.length > Blen)
          Pcpy = digest.digest(P);
        if (Thread.currentThread().isInterrupted())
          throw new InterruptedException();
        byte[] P2 = Pcpy;
        if (Pcpy.length < Blen)
        {
          P2 = new byte[Blen];
          System.arraycopy(Pcpy, 0, P2, 0, Pcpy.length);
        }

        // build the sha pads
        final byte[] ipad = new byte[Blen];
        final byte[] opad = new byte[Blen];
        for (int i = 0; i < Blen; ++i)
        {
          ipad[i] = (byte) (P2[i] ^ 0x36);
          opad[i] = (byte) (P2[i] ^ 0x5C);
        }

        // initialize the salt index at the length of the initial salt
        final byte[] S = new byte[salt.length + 4];
        System.arraycopy(salt, 0, S, 0, salt.length);
        final byte[] UpreHash = new byte[digestLenBytes];
        final byte[] UpostHash = new byte[digestLenBytes];
        T = new byte[blockCount*digestLenBytes];
        int ti = 0; // index into T[]
        try
        {
          // stretch
          for (int i = 1; i <= blockCount; ++i)
          {
            incrementSaltIndex(S, salt.length);

            byte[] u = S;
            for (int j = 0; j < iterations; ++j)
            {
              if (Thread.currentThread().isInterrupted())
                throw new InterruptedException();

              digest.update(ipad);
              digest.update(u);
              digest.digest(UpreHash, 0, UpreHash.length);

              digest.update(opad);
              digest.update(UpreHash);
              digest.digest(UpostHash, 0, UpostHash.length);
              u = UpostHash;

              xor(u, 0, u.length, T, ti);
            }
            ti += digestLenBytes;
          }
        }
        catch (DigestException dex)
        {
          LOGGER.error("Exception thrown during key expansion", dex);
          throw new WzdException("Unable to complete passphrase key expansion.  Key not completed.", dex);
        }
      }

      final byte[] expandedKey = new byte[numBytes];
      System.arraycopy(T, 0, expandedKey, 0, expandedKey.length);
      ret = new SecretKeySpec(expandedKey, keyAlgname);
      if (debug)
        LOGGER.debug("PBKDF generates secret key:  {}", StringUtils.toHexString(ret.getEncoded()));
      return ret;
    }

    private void incrementSaltIndex(final byte[] salt, final int originalLen)
    {
      // The four bytes after the original salt are a big-endian block counter.
      if (0 == ++salt[originalLen + 3])
        if (0 == ++salt[originalLen + 2])
          if (0 == ++salt[originalLen + 1])
            if (0 == ++salt[originalLen + 0])
              throw new ArithmeticException("Value overflow");
    }

    private void xor(final byte[] in, int otherIndex, final int len, final byte[] out, int outIndex)
    {
      for (int index = 0; index < len; ++index, ++otherIndex, ++outIndex)
        out[outIndex] ^= in[otherIndex];
    }
  }

  /**
   * Interprets a null-pointer as "no".
   */
  public static boolean equals(final byte[] one, final byte[] two)
  {
    if ((one == null) || (two == null))
      return false;
    if (one.length != two.length)
      return false;
    int total = 0;
    for (int i = 0; i < one.length; ++i)
      total |= (one[i] ^ two[i]);
    return (total == 0);
  }
}
