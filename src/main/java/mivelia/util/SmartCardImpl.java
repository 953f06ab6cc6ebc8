package mivelia.util;

import mivelia.Log;
import mivelia.bean.SmartCardAlias;
import mivelia.bean.SmartCardConfig;
import mivelia.io.jaxb.ObjectFactory;
import mivelia.io.jaxb.SmartCardLibraries;
import mivelia.io.jaxb.SmartCardLibrary;
import mivelia.util.desktop.DesktopProvider;
import mivelia.wizard.ii.InformInquire;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * A singleton class assisting in the loading and management of PKCS#11, smartcard-based PKI
 * keystores.
 */
public class SmartCardImpl extends SmartCard {

  /** XML-based configurations of the possible smartcard libraries. */
  private SmartCardLibraries smartCardLibs = null;

  private final ArrayList<Pkcs11EWProvider> providers = new ArrayList<>();



  /**
   * Construct an instance using all available configurations.
   * @throws GeneralSecurityException if something goes so wrong that all security policy was
   * compromised.
   */
  public SmartCardImpl() throws GeneralSecurityException {
    // Any failure while loading is only logged; the check in finally decides whether construction
    // continues.
    try {
      loadConfig();
    } catch (Throwable xx) {
      LOGGER.warn("loadConfig uncaught error", xx);
    } finally {
      if (smartCardLibs == null) {
        InformInquire.informErrorText("Smartcard loading failure",
            "Creating the smartcard configuration reader failed!  No smartcard access will be "
            + "possible this session.");
        // Returning here leaves the instance with no configuration and no providers, so isUsable
        // reports false.
        return;
      }
    }

    try {
      installProviders();
    } catch (ProviderException px) {
      LOGGER.warn("Cannot install PKCS#11 providers", px);
    }

  } // end of constructor()


  /**
   * Load the configuration without any processing.
   */
  private void loadConfig() {
    Unmarshaller um = null;
    try {
      JAXBContext jaxbCtx = JAXBContext.newInstance("mivelia.io.jaxb");
      um = jaxbCtx.createUnmarshaller();
    } catch (JAXBException jx) {
      LOGGER.error("Unable to create new JAXB/unmarshaller instance.", jx);
      return;
    }

    InputStream cfgStream = null;
    // A readable saved settings file takes precedence over the bundled default configuration.
    final Path cfgFile = FileUtils.getConfigFile(CONFFILENAME);
    try {
      if (Files.isReadable(cfgFile)) {
        LOGGER.debug("Loading smartcard config from saved settings.");
        cfgStream = Files.newInputStream(cfgFile);
      } else {
        LOGGER.debug("Loading smartcard config from defaults.");
        cfgStream = SysUtils.getEWStream("config/smartcardlibs.xml");
      }
    } catch (IOException xx) {
      LOGGER.error("Unable to open smart card configuration file.", xx);
      return;
    }


    try {
      // External entities are not resolved while reading the configuration.
      final XMLInputFactory xif = XMLInputFactory.newFactory();
      // External entities are turned off before the reader is created, so the setting applies to
      // this parse.
      xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      final JAXBElement<?> jel = (JAXBElement<?>) um.unmarshal(xif.createXMLStreamReader(cfgStream));
      // smartCardLibs is only assigned on a non-nil element, so any failure path leaves it null.
      if (jel.isNil())
        LOGGER.error("Config file yielded empty XML content.");
      else {
        smartCardLibs = (SmartCardLibraries) jel.getValue();
        LOGGER.trace("The loaded smartcard config has {} potential library entries.",
                     smartCardLibs.getLibrary().size());
      }
      return;
    } catch (JAXBException | XMLStreamException jx) {
      LOGGER.error("Config file unmarshalling failure.", jx);
    }

  } // end of loadConfig()




  /**
   * Add smart card providers if files are readable and look as though they might work.  Each
   * library is tried in its configured slot, or otherwise in slots 0 through 19 until one works.
   * @throws ProviderException if a provider could not be created.
   */
  private void installProviders() throws ProviderException {
    // Slot numbers 0 through 19, tried in order when a configuration does not name a slot.
    final int[] ISOSLOTLST = new int[20];
    for (int ii = 0; ii < ISOSLOTLST.length; ++ii) {
      ISOSLOTLST[ii] = ii;
    }


    for (final SmartCardConfig config : selectLibraryConfigs()) {
      int[] slots ;
      // A negative slot means "any slot"; a slot of zero or more is tried alone.
      if (config.getSlot() >= 0)
        slots = new int[]{config.getSlot()};
      else
        slots = ISOSLOTLST;

      for (int sloNum : slots) {
        final String name = config.getName();
        try {
          // Trying several slots for one library can create several providers for the same library
          // path.
          final Pkcs11EWProvider nwProv = new Pkcs11EWProvider(name, config.getLibraryPath(), sloNum);
          if (nwProv.getProvider() != null) {
            Security.addProvider(nwProv.getProvider());
            providers.add(nwProv);
            LOGGER.trace("Created PKCS#11 provider with '{}' in slot '{}'.", name, sloNum);
            // Only the first working slot is kept for each library; later slots are not tried.
            break;
          }
          LOGGER.trace("Unable to create PKCS#11 provider with '{}' in slot '{}'.", name, sloNum);

        } catch (ProviderException pxx) {
          // The stack trace is logged only at trace level, since failing slots are expected while
          // scanning.
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Could not create PKCS#11 provider with '{}' in slot '{}', stack trace follows.",
                         name, sloNum);
            LOGGER.trace("trace:", pxx);
          }
        }

      } // end of loop through slot IDs

    } // end of loop though configured libraries

  } // end of installProviders()


  /**
   * Remove all providers created by this class from the JVM {@code Security} class.
   */
  private void removeProviders() {
    for (Pkcs11EWProvider wrapp : providers) {
      // Providers are removed from the JVM by name, then the local list is cleared so both stay in
      // step.
      Security.removeProvider(wrapp.getProvider().getName());
    }
    providers.clear();
  } // end of removeProviders()




  /**
   * Examine the configurations and make a determination which libraries are appropriate for
   * this OS instance.  Using this returned collection it may be possible to create
   * {@code Provider} instances.
   * @return smart card configuration items compatible with this OS.
   */
  private ArrayList<SmartCardConfig> selectLibraryConfigs() {
    final String ourOS = DesktopProvider.getInstance().osFamily();

    ArrayList<SmartCardConfig> cfgs = new ArrayList<>();
    LOGGER.debug("Searching smartcard libraries for '{}'...", ourOS);

    for (SmartCardLibrary sc : smartCardLibs.getLibrary()) {
      // The OS match ignores case; entries for other families are skipped without logging.
      if (sc.getOs().equalsIgnoreCase(ourOS)) {
        final String scLibPath = sc.getPath();
        LOGGER.debug("Checking for {} library [{}]", sc.getName(), sc.getPath());
        // Only libraries whose file is readable now are returned, so a library installed later is
        // picked up only on a later reinstall.
        if (Files.isReadable(Paths.get(scLibPath))) {
          LOGGER.debug("Found {} library", sc.getName());
          cfgs.add(new SmartCardConfig(sc));
        }
      }
    }
    if (cfgs.size() == 0)
      LOGGER.warn("No smartcard libraries were found!  Either none have been configured for this OS ('{}'), or they were not in the expected locations.  You may need to adjust the configurations, move the installed library files, or both.", ourOS);
    else
      LOGGER.debug("...search found {} readable lib(s).", cfgs.size());

    return cfgs;
  } // end of selectLibraryConfigs()


  /**
   * Write out the current JAXB configuration back to the user's settings directory.
   * @return {@code true} if the configuration file has been successfully saved.
   */
  @Override
  public boolean saveConfig() {
    final ObjectFactory objFact = new ObjectFactory();
    Marshaller mm = null;

    try {
      JAXBContext jaxbCtx = JAXBContext.newInstance("mivelia.io.jaxb");
      mm = jaxbCtx.createMarshaller();
      mm.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

    } catch (JAXBException jx) {
      LOGGER.error("Unable to create new JAXB/marshaller instance.", jx);
      return false;
    }

    // A null handle means the settings file could not be opened for writing, and nothing is saved.
    final FileUtils.NamedOpenFile hFile = FileUtils.writingConfigFile(CONFFILENAME);
    if (hFile == null) {
      LOGGER.error("Cannot write to saved config file.");
      return false;
    }

    try (OutputStream strm = hFile.restream()) {
      LOGGER.debug("Saving smartcard config to {}", hFile.pathname);

      // The whole in-memory configuration is written, including libraries added or removed during
      // this session.
      mm.marshal(objFact.createSmartCards(smartCardLibs), strm);
      return true;

    } catch (IOException | JAXBException xx) {
      LOGGER.error("Unable to save to smart card configuration file.", xx);
    }

    return false;
  } // end of saveConfig()




  /**
   * Are these smart card libraries in a condition that they could reasonably be expected to work if
   * smart cards are properly inserted in a working reader?
   * <p>
   * Note that it is possible to have problems with the external perspective of smartcards and
   * choosing the correct reader device for them, but this attempts to provide a first way to
   * isolate where problems may be hiding.
   * </p>
   * @return {@code true} if some modicum of hope can be placed in the SmartCard libraries.
   */
  @Override
  public boolean isUsable() {
    // Both a loaded configuration and at least one installed provider are needed.
    return (smartCardLibs != null) && (providers.size() > 0);
  }


  /**
   * Return {@code true} if the {@code SmartCard} library has found a card reader.
   * @return {@code true} if "Card in reader" seems to be detected.
   * This value may change if a card is inserted or removed.  Will be false if the SmartCard library
   * is not operational.
   */
  @Override
  public boolean isCardAvailable() {
    for (Pkcs11EWProvider wrapp : providers) {
      try {
        // Loading any keystore counts as a card being present; the first success stops the search.
        wrapp.getBuilder().getKeyStore();  // If this succeeds then also return "true"!
        return true;
      } catch (Exception xx) {
        LOGGER.debug("Builder for provider {} is unavailable:  {}", wrapp.getProvider().getName(),
                     Log.d(xx));
      }
    }
    return false;
  }


  /**
   * Get the certificate stored under an alias in the builder's keystore.
   * @param builder requester with a usable smartcard account.
   * @param alias alias as returned from a keystore object.
   * @return certificate available from the given keystore, or {@code null} on a keystore error.
   */
  public X509Certificate getCertificate(String alias, KeyStore.Builder builder) {
    try {
      // The cast fails with ClassCastException, not null, if the alias holds a certificate of
      // another type.
      return (X509Certificate) builder.getKeyStore().getCertificate(alias);
    } catch (KeyStoreException kx) {
      LOGGER.warn("KeyStore error", kx);
    }
    return null;
  } // end of getCertificate()


  /**
   * Get a handle to the protected private key from the card with the given alias.
   * @param sca descriptor to the smartcard entry.
   * @return a reference to a private key on the card, or {@code null} if the card could not
   * provide the referenced handle.
   */
  public PrivateKey getPrivateKey(SmartCardAlias sca) {
    // No password is passed for the key; the protection parameter is 'null'.
    try {
      // Refreshing first lets a card inserted since the provider was created be seen when the key
      // is fetched.
      refreshProvider(sca.getProvider());
      return (PrivateKey) sca.getProvider().getBuilder().getKeyStore()
                                                        .getKey(sca.getAlias(), null);
    } catch (GeneralSecurityException gsx) {
      LOGGER.warn("Error getting private key handle", gsx);
      return null;
    }

  } // end of getPrivateKey()



  /**
   * Refresh the provider internals.
   * <p>
   * The wrapped provider is removed from the {@code Security} class, refreshed, and added again so
   * that changes in the card's presence can be noticed.
   * </p>
   * @param provider Wrappered instance to refresh.
   * @throws GeneralSecurityException if something fails to allow this refresh to complete.
   */
  private void refreshProvider(Pkcs11EWProvider provider) throws GeneralSecurityException {
    // The provider is taken out before its refresh and added back afterwards. If refresh throws,
    // it stays removed from the JVM.
    Security.removeProvider(provider.getProvider().getName());
    provider.refresh();
    Security.addProvider(provider.getProvider());
  }




  /**
   * Obtain a list of pairs of <tt>Alias-Provider</tt> references.  These aliases could be used
   * against the provider's <tt>KeyStore</tt> to obtain process-bound private keys.
   * @return between zero and as many values as are found.
   */
  public List<SmartCardAlias> listCertAliases() {
    List<SmartCardAlias> aliases = new ArrayList<>();

    LOGGER.debug("iterating providers to build alias list");
    for (Pkcs11EWProvider wrapp : providers) {
      try {
        final KeyStore ks = wrapp.getBuilder().getKeyStore();
        final Enumeration<String> aens = ks.aliases();
        while (aens.hasMoreElements()) {
          String alias = aens.nextElement();
          // Every alias is paired with its provider so the key can later be looked up against that
          // same provider.
          aliases.add(new SmartCardAlias(alias, wrapp));
        }
      } catch (KeyStoreException kx) {
        // NOTE This case can get logged a lot, e.g. for every slot without a card, so it is kept
        //      at the debugging level.
        LOGGER.debug("Unable to obtain aliases from a builder.", kx);
      }
    }
    LOGGER.debug("finished iterating providers to build alias list");
    return aliases;
  } // end of listCertAliases()




  /**
   * Add a smart card library to this objects' known library configurations and reinitialize the
   * smart card subsystem using the new configuration.
   * @param libName name to give to the library, within a known configuration file.
   * @param libPath location of the library to add.
   * @param libOS OS family name the library supports.
   */
  public void addSmartCardLib(String libName, String libPath, String libOS) {
    final ObjectFactory objFact = new ObjectFactory();
    SmartCardLibrary newScLib = objFact.createSmartCardLibrary();
    newScLib.setName(libName);
    newScLib.setPath(libPath);
    newScLib.setOs(libOS);

    // Assumes a configuration was loaded; smartCardLibs is null when loading failed.
    smartCardLibs.add(newScLib);

    // All providers are rebuilt from the full updated configuration, not only the new library.
    removeProviders(); // some providers might get cleared if their libraries do not look like
                       // they would work if added again.

    try {
      installProviders();
    } catch (ProviderException px) {
      LOGGER.warn("Error while installing PKCS#11 providers.", px);
    }

  } // end of addSmartCardLib()


  /**
   * Find the matching configuration by its name, remove that configuration from the known set of
   * configurations, and clear from active service the {@code Pkcs11EWProvider}(s) configured for
   * that library file path.
   * @param libName name of library config entry to be removed.
   */
  public void removeSmartCardLib(String libName) {
    SmartCardLibrary lib = null;

    for (SmartCardLibrary sclb : smartCardLibs.getLibrary()) {
      // Only the first entry with a matching name is removed; entries sharing that name stay.
      if (sclb.getName().equals(libName)) {
        lib = sclb;
        LOGGER.debug("Found config library {} to remove from configuration.", libName);
        break;
      }
    }

    // NOTE A library configuration may have spawned several provider wrappers, so all known
    //      providers are searched for a match against the path of the library being removed.

    if (lib != null) {
      // Matches are collected first and removed afterwards, since removing from the list while
      // looping over it would fail.
      List<Pkcs11EWProvider> victims = new ArrayList<>();
      for (Pkcs11EWProvider v : providers) {
        // Providers are matched by library path, so any provider sharing that path is removed too,
        // even one from another entry.
        if (v.getLibraryPath().equals(lib.getPath())) {
          victims.add(v);
          Security.removeProvider(v.getProvider().getName());
          LOGGER.debug("Removing provider {}", v.getProvider().getName());
        }
      }
      providers.removeAll(victims);

      smartCardLibs.remove(lib);
    }

  } // end of removeSmartCardLib()


  /**
   * Get the JAXB allocated set of libraries currently configured.  Changes to this set will affect
   * whatever the next provider set initiation happens.
   * @return the JAXB-provided set of library/slot configuration objects currently in use.
   */
  public SmartCardLibraries getSmartCardLibs() {
    // This returns the live configuration object, so changes to it reach the next saveConfig call.
    return smartCardLibs;
  }


  /**
   * Get a list of the providers activated for use.
   * @return the live list of activated providers; empty if none were initialized.
   */
  public List<Pkcs11EWProvider> getProviders() {
    // This is the internal list itself; changing it bypasses the JVM Security registration kept in
    // step here.
    return providers;
  }


} // end of class
