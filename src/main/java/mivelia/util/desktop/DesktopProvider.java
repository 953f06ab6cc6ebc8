package mivelia.util.desktop;

import mivelia.Constants;
import mivelia.Log;
import mivelia.Self;
import mivelia.io.FileType;
import mivelia.ui.DiagnosticUI;
import mivelia.util.StringUtils;
import mivelia.wizard.ActionManager;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.GuiMode;

import java.awt.Desktop;
import java.io.IOError;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.swing.JFrame;
import javax.swing.JMenu;

import org.slf4j.Logger;

/**
 * Desktop singleton, to offer some minimal platform services.  Things like
 * file associations can be platform-specific.  The static routines return the
 * proper subclass for the running platform; if none is known, the generic
 * default provider is used.
 */
public abstract class DesktopProvider {
  /** Format string for unknown platform option messages. */
  public static final String MSG_UNKNOWN_OPTION = "Unknown platform option '%s'";

  /**
   * Determine pertinent provider class corresponding to the requested OS string.
   * @param os OS family string, e.g. the first element of {@link mivelia.Self#getOS()}.
   */
  public static Class<? extends DesktopProvider> getDesktopClass (String os) {
    // The first OS value to get here fixes the class for good; later calls ignore os.
    if (SINGLETON_CLASS != null)
      return SINGLETON_CLASS;

    Class<? extends DesktopProvider> provider = null;
    try {
      // A null os throws NullPointerException from the switch, and then the finally block stores a
      // null class.
      switch (os) {
        case "windows":
          provider = WindowsDesktopProvider.class;
        break;
        case "linux":
          provider = LinuxDesktopProvider.class;
        break;
        case "mac":
          provider = MacDesktopProvider.class;
        break;
        default:
          provider = DefaultDesktopProvider.class;
      }
    } finally {
      // The class is only set if it is still unset, so concurrent first calls agree on one class.
      synchronized (DesktopProvider.class) {
        if (SINGLETON_CLASS == null) {
          SINGLETON_CLASS = provider;
        }
      }
    }
    return SINGLETON_CLASS;
  }

  private static Class<? extends DesktopProvider> SINGLETON_CLASS = null;

  /** Get the single instance of the desktop interface provider. */
  public static DesktopProvider getInstance () {
    // Double-checked lazy creation. The field is not volatile, so the unlocked read relies only on
    // the lock for the first build.
    if (SINGLETON != null)
      return SINGLETON;

    final PrintStream DBG = Constants.toggledErr("provider");
    synchronized (DesktopProvider.class) {
      if (SINGLETON == null) {
        try {
          final String[] os = Self.getOS();
          final Class<? extends DesktopProvider> provider = getDesktopClass(os[0]);
          // Boolean.getBoolean reads the system property mivelia.load.IF. When it is true, the
          // constructor skips the desktop and temp probing.
          final Boolean IF = Boolean.getBoolean("mivelia.load.IF");
          // Each subclass must have a (String[], Boolean) constructor; it may be protected, since
          // getDeclaredConstructor finds non-public ones.
          SINGLETON = provider.getDeclaredConstructor(String[].class, Boolean.class).newInstance(os, IF);
          DBG.format("Desktop services provider created from '%s'\n", provider.getName());

        } catch (ReflectiveOperationException e) {
          LOGGER.error("Desktop singleton failure", e);
          throw new DesktopException("Error creating desktop support", e);
        }
      }
      LOGGER.trace("Desktop support initialized ({}).  Final temp location list has {} element(s) as follows:",
                   SINGLETON.osLabel(), SINGLETON.temps.size());
      for (Path p : SINGLETON.temps)
        LOGGER.trace(p.toString());
    }
    return SINGLETON;
  }

  private static DesktopProvider SINGLETON = null;

  // and now we're back to regular programming... ////////////////////////////////////////////////////////

  protected static final org.slf4j.Logger LOGGER = Log.getFor(DesktopProvider.class);
  protected static final String ICON_BASE_NAME = "tensicon";
  protected static final String ICON_RESOURCE_IN_JAR = "images/icon";

  // temporary items ////////////////////////////////////////////////////////

  protected final HashSet<Path> temps;
  protected Path desktop;

  // constructor ////////////////////////////////////////////////////////

  /**
   * Presumes that provider subclass has already checked the right platform
   * string before selection.
   * @param parsedOS translated os string from {@link mivelia.Self#getOS()}.
   * @param withoutIcon if true, skip determining the desktop path and the
   * temporary locations.
   * @throws DesktopException if a temporary location variable holds an
   * erroneous path.
   */
  protected DesktopProvider (String[] parsedOS, Boolean withoutIcon) throws DesktopException {
    temps = new HashSet<>();
    guiActions = null;
    desktop = null;

    // withoutIcon is a Boolean; a null value throws NullPointerException when unboxed.
    if (withoutIcon)
      return;

    onetimeDetermineDesktopPath();

    LOGGER.trace("Assembling temporary locations...");
    probeTemp("java.io.tmpdir", System.getProperty("java.io.tmpdir"));
    probeTemp("$TEMP", System.getenv("TEMP"));
    probeTemp("$TMP", System.getenv("TMP"));
    probeTemp("$TMPDIR", System.getenv("TMPDIR"));
  }

  /**
   * Adds an absolute path to temps, and skips null or empty values. A relative path is only warned
   * about; a malformed path is rethrown, which fails construction.
   */
  protected void probeTemp (String identity, String earl) {
    if (earl == null || earl.isEmpty())
      return;

    try {
      Path ful = Paths.get(earl);
      if (ful.isAbsolute())
        temps.add(ful);
      else
        LOGGER.warn("Source variable {} contains non-absolute path '{}'!", identity, earl);

    } catch (IOError | InvalidPathException e) {
      LOGGER.warn("Source variable {} contains erroneous path '{}'!", identity, earl);
      LOGGER.warn(identity, e);
      throw e;
    }
  }

  /**
   * This loads up desktop after initialization.  Some platforms can know the
   * desktop path without any further loading routines, so the subclass
   * overrides determineDesktopPath() and then we call it.  If the value comes
   * back as null, the handler will instead try the real-path (toRealPath())
   * of user.home with a name of "Desktop".  If that is not a directory, it is
   * set to user.home instead.
   */
  protected void onetimeDetermineDesktopPath () {
    // Runs once the desktop is known. The unlocked check may let two threads compute it, but the
    // first stored value wins.
    if (desktop != null)
      return;

    Path potentialDesktop = determineDesktopPath();
    if (potentialDesktop == null) {
      // fallback: ... trying user.home Desktop, as many OS like it
      Path fallbackDesktop = Paths.get(System.getProperty("user.home"));
      // If toRealPath fails, the raw user.home is used and the method continues.
      try {
        fallbackDesktop = fallbackDesktop.toRealPath();
      } catch (IOException e) {
        LOGGER.error("Failed to turn user.home '{}' into a canonical path.", fallbackDesktop);
        LOGGER.error("Stack trace follows:  ", e);
      }
      // now the majority case:
      fallbackDesktop = fallbackDesktop.resolve("Desktop");
      if (Files.isDirectory(fallbackDesktop)) {
        potentialDesktop = fallbackDesktop;
      } else {
        // so, Desktop isn't a folder.  Fall back to user.home.
        potentialDesktop = fallbackDesktop.getParent();
      }
    }
    synchronized (this) {
      if (desktop == null)
        desktop = potentialDesktop;
    }
  }

  // specific to provider  ////////////////////////////////////////////////////////

  /**
   * The default is to assume a platform which stores the running executable
   * at bin/java within its java.home; subclasses may override this.
   */
  public Path getRunningJavaExe () {
    return Paths.get(System.getProperty("java.home"), "bin", "java");
  }

  public Path getLauncherJavaExe () {
    return getRunningJavaExe();
  }

  public final Path getDesktopPath () {
    onetimeDetermineDesktopPath();
    return desktop;
  }

  public final String getDesktopPathString () {
    onetimeDetermineDesktopPath();
    return String.valueOf(desktop);
  }

  /** Returns true if the path lies under one of the known temporary locations. */
  public boolean isTemporaryFile (Path path) {
    // A prefix match on whole path components: /tmp matches /tmp/a but not /tmpx. The path should
    // be normalized like the entries for the match to be correct.
    for (Path temp : temps)
      if (path.startsWith(temp))
        return true;
    return false;
  }

  /**
   * Opens a file manager on the given location, showing a diagnostic dialog
   * if that fails.
   */
  public void openLocation (Path path) {
    Objects.requireNonNull(path, "openLocation given a null path!");
    try {
      doOpenLocation(path);
    } catch (DesktopException e) {
      String note = String.format("Failed to launch a file manager for <b>%s</b> due to the following:",
                                  StringUtils.encodeHTML(path));
      DiagnosticUI diag = DiagnosticUI.getInstance();
      // Message type 0 is passed straight to DiagnosticUI.
      diag.setMessageType(0);
      diag.setPreDiagnosticNote(note);
      diag.addError(StringUtils.encodeHTML(e.getMessage()));
      Throwable cause = e.getCause();
      if (cause != null) {
        diag.addError(StringUtils.encodeHTML(Log.d(cause)));
        diag.addError(EncryptionWizard.logFailure("open location error", cause));
      }
      diag.setPostDiagnosticNote("This problem is very platform-dependent; please request instructions from the points of contact listed in the About dialog under the Help menu.");
      diag.prep(null, "File Manager Failure").setVisible(true);
    }
  }

  protected void doOpenLocation (Path path) throws DesktopException {
    Path realPath;
    try {
      // toRealPath needs the file to exist and resolves links, so a missing file fails here rather
      // than later.
      realPath = path.toRealPath();
    } catch (IOException e) {
      throw new DesktopException("This file does not seem to exist.", e);
    }
    if (Files.notExists(realPath))
      throw new DesktopException("This file was converted into a full pathname, yet does not actually exist!");

    // walk up to the nearest directory
    Path dir = realPath;
    if (!Files.isDirectory(dir)) {
      Path root = realPath.getRoot();
      // Climbs from a file to its containing directory, e.g. /a/b/f.txt gives /a/b. The loop stops
      // at the root or at the first path that is missing or is a directory.
      for (; dir != null && Files.exists(dir) && !Files.isDirectory(dir) && !dir.equals(root); dir = dir.getParent())
        LOGGER.trace("Path '{}' is not a directory, trying parent...", dir);
      if (dir == null || Files.notExists(dir))
        throw new DesktopException(String.format("Directory '%s' does not exist?", String.valueOf(dir)));
    }

    try {
      Desktop awtDesktop = null;
      if (Desktop.isDesktopSupported())
        awtDesktop = Desktop.getDesktop();
      else
        LOGGER.error("AWT Desktop not supported on this platform!");

      // The platform hook runs before the null-desktop check, so it can handle the location even
      // without AWT support.
      if (openLocationSpecial(realPath, dir, awtDesktop))
        return;
      if (awtDesktop == null)
        throw new DesktopException("AWT Desktop support missing on this platform!");

      if (Constants.isDebug("provider")) {
        String peerName = "unknown class";
        try {
          // Reads the private AWT peer only to log its class name, and only in provider debug
          // mode.
          Field peerField = awtDesktop.getClass().getDeclaredField("peer");
          peerField.setAccessible(true);
          peerName = peerField.get(awtDesktop).getClass().getName();
        } catch (Throwable e) {
          // peer class name is only informational
        }
        LOGGER.trace("Opening '{}' with default AWT desktop ({})", dir, peerName);
      }
      awtDesktop.open(dir.toFile());

    } catch (DesktopException e) {
      throw e;
    } catch (Throwable e) {
      throw new DesktopException("AWT Desktop error", e);
    }
  }

  /**
   * Platform hook for opening a location some other way than the AWT desktop.
   * @param path the real path requested
   * @param dir the nearest directory of that path
   * @param awtDesktop the AWT desktop, or null if unsupported
   * @return true if the location was handled
   */
  protected boolean openLocationSpecial (Path path, Path dir, Desktop awtDesktop) throws DesktopException {
    return false;
  }

  /** Platform hook for the desktop path; null means use the fallback. */
  protected Path determineDesktopPath () {
    return null;
  }

  public abstract String osFamily ();

  public abstract String osLabel ();

  public abstract void prepRealWork (boolean pessimisticRun);

  // CLI behavior ////////////////////////////////////////////////////////

  /**
   * Providers can use this to add options for platform-related stuff.
   * @return  empty list or null to add no new options, or object with commands
   * to add to command-line processing.  
   */
  public abstract List<String> getPlatformCLIOpts ();

  /**
   * @param opt option string
   * @return true if the option is handled by this provider.
   */
  public abstract boolean isKnownPlatformOpt (String opt);

  /**
   * @param opt (full string inc. --)
   * @param value
   * @throws DesktopException if the provided option is unknown.
   */
  public abstract void handlePlatformOpt (String opt, String value) throws DesktopException;

  // pathname handling ////////////////////////////////////////////////////////

  /**
   * @return the extension used to store image files of the application
   * icon on the desktop.
   */
  public abstract String getIconExtension ();

  /**
   * @return the directory path where application data should be stored,
   * not just any temporary directory.
   * @param create if true, make the directory if it's not already there.
   */
  public abstract Path getApplicationDataPath (Boolean create);

  // activity stubs ////////////////////////////////////////////////////////

  /**
   * Adds platform-specific entries to the passed menu, which will be the
   * "Edit" type in nearly all cases.
   * </p><p>
   * This method runs when the workflow has progressed far enough to modify
   * the GUI.
   */
  public abstract void populatePlatformMenu (GuiMode mode, JFrame parent, JMenu forModify);

  /** Desktop UI actions; null until set up. */
  protected ActionManager<DesktopProvider> guiActions;

  // file associations   ////////////////////////////////////////////////////////

  /**
   * Returns true if the platform allows for creating associations.  A basic
   * implementation returns false, and the makeAssociation() method has
   * unimplemented semantics.
   */
  public abstract boolean isAssociationCapable ();

  /**
   * Make a file association for the given file type.
   * @param type the file type to associate
   * @param name name to register with the platform
   * @param shims commands used by the association
   * @throws UnsupportedOperationException if the file association cannot be
   * made due to simple platform constraints, or the capable flag is false.
   * @throws DesktopException if there is an error performing the flow
   * (and sub-actions), but the platform does indeed have support.
   */
  public abstract void makeAssociation (final FileType type, final String name, final Command[] shims)
  throws DesktopException;

  /**
   * Removes the file association and any related system configuration.
   * How to react to any exceptions here is left up to the implementation.
   * @throws DesktopException
   */
  public abstract void breakAssociation (final FileType type) throws DesktopException;

  /**
   * Returns true if the association already exists.
   */
  public abstract boolean associationExists (final FileType type);
}
