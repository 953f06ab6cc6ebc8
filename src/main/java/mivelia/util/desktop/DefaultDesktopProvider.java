/*
 * Fallback desktop behavior for platforms with no specific provider: it adds no command-line
 * options, platform menu entries or file associations, and has no icon extension. The real work is
 * in getApplicationDataPath, which prefers a directory named by an environment variable, otherwise
 * falls back to a hidden folder under user.home, and can create the directory on request.
 */
package mivelia.util.desktop;

import mivelia.io.FileType;
import mivelia.util.FileUtils;
import mivelia.wizard.GuiMode;

import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;

/**
 * Default provider for application data (and other file management) when we
 * are located on a platform with no specific profile.
 */
public class DefaultDesktopProvider extends DesktopProvider {
  // constructor ////////////////////////////////////////////////////////

  protected DefaultDesktopProvider (String[] parsedOS, Boolean withoutIcon) throws DesktopException {
    super(parsedOS, withoutIcon);
  }

  @Override
  public String osFamily () {
    return "unknown";
  }

  @Override
  public String osLabel () {
    return "Generic";
  }

  @Override
  public void prepRealWork (boolean pessimisticRun) {
    // nop
  }

  /**
   * Read again on every getApplicationDataPath call, so changing the environment between calls is
   * seen; the directory it names is not checked for existence.
   */
  protected static final String EW_HOMEDIR_ENV = "AFRL_EW_DATA";

  // CLI behavior ////////////////////////////////////////////////////////

  @Override
  public List<String> getPlatformCLIOpts () {
    // Per the base contract, null means no platform options are added to command-line processing.
    return null;
  }

  @Override
  public boolean isKnownPlatformOpt (String opt) {
    return false;
  }

  @Override
  public void handlePlatformOpt (String opt, String value) throws DesktopException {
    // nop
  }

  // pathname handling ////////////////////////////////////////////////////////

  @Override
  public String getIconExtension () {
    throw new UnsupportedOperationException();
  }

  @Override
  public Path getApplicationDataPath (Boolean create) {
    // An unparseable override only logs an error and leaves rv null, so the default below still
    // applies; the override never makes this method fail.
    final String overridePath = System.getenv(EW_HOMEDIR_ENV);
    Path rv = null;

    if (overridePath != null) {
      System.err.println("Encryption Wizard reading " + EW_HOMEDIR_ENV);
      try {
        rv = Paths.get(overridePath);
      } catch (InvalidPathException e) {
        LOGGER.error("Override directory '{}' not a usable path string, returning to default.", overridePath);
      }
    }

    if (rv == null) {
      String home = System.getProperty("user.home");
      final String EW_HOMEDIR_NAME = ".EncryptionWizard";
      try {
        rv = Paths.get(home, EW_HOMEDIR_NAME);
      } catch (InvalidPathException e) {
        LOGGER.error("Constructed data path '{}' not a usable path string.", 
                     home + FileSystems.getDefault().getSeparator() + EW_HOMEDIR_NAME);
        // Rethrown because the home-directory default is the last fallback and no usable path
        // remains.
        throw e;
      }
    }

    // create is unboxed, so it must be non-null; ensureDir is only reached when it is true.
    if (create)
      FileUtils.ensureDir(rv);
    return rv;
  }

  // windowing ////////////////////////////////////////////////////////

  @Override
  public void populatePlatformMenu (GuiMode mode, JFrame frame, JMenu editMenu) {
    // nop
  }

  // file associations ////////////////////////////////////////////////////////

  @Override
  public boolean isAssociationCapable () {
    // False tells callers that the association methods below throw UnsupportedOperationException.
    return false;
  }

  @Override
  public void makeAssociation (final FileType type, final String label, final Command[] shims)
  throws DesktopException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void breakAssociation (final FileType type) throws DesktopException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean associationExists (final FileType type) {
    throw new UnsupportedOperationException();
  }
}
