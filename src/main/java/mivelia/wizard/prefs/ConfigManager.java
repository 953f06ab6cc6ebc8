/*
 * Holds the program's settings in memory as named entries, built in layers. Defaults come from
 * property resources, stored values come from a java.util.prefs node (older serial layouts are
 * migrated first), and transient overrides come from command-line options. A persistent entry
 * keeps one value slot per category and reads the slot its current category selects; a runtime
 * entry holds a single transient value. A change that alters a value is queued on a shared list
 * that a daemon thread drains to call listeners. createPreferences must run once before
 * getPreferences, and possiblySaveAtExit registers a cleanup that writes back only values whose
 * category is still PERSIST.
 */
package mivelia.wizard.prefs;

import mivelia.Constants;
import mivelia.Log;
import mivelia.util.FileUtils;
import mivelia.util.SysUtils;
import mivelia.wizard.CommandLine;
import mivelia.wizard.EncryptionWizard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;

public class ConfigManager extends Keys {
   private static final Logger LOGGER = Log.getFor(Log.Cat.PREFS, ConfigManager.class);

   /**
    * Appended to the preferences path whenever that path names a directory.
    */
   public static final String DEFAULT_PREFS_FILENAME = "prefs.xml";
   /**
    * Used as is for file-backed storage; native storage appends the session tag to it.
    */
   private static final String PREFERENCES_NODE_PATH = "/AFRL/EncryptionWizard";

   /**
    * Shared between setObject, which adds changed entries, and the daemon thread, which removes
    * them; it is also the monitor for wait/notify. An entry changed twice before delivery is
    * queued twice, and each delivery reads the value current at that time.
    */
   private static final List<Shoutable> EVENTQ = new LinkedList<>();
   /**
    * Assigned once, under the ConfigManager.class lock in createPreferences, and never reset in
    * this class.
    */
   private static ConfigManager SINGLETON = null;
   // Daemon thread delivering queued change notifications to listeners.
   static {
      String tname = "EW_CEvt";
      Thread t = new Thread(new Runnable() {
         @Override
         public void run() {
            // Leaves the loop only on interrupt; as a daemon thread it does not keep the JVM
            // alive.
            while (true) {
               Shoutable shout;
               synchronized (EVENTQ) {
                  try {
                     while (EVENTQ.isEmpty()) EVENTQ.wait();
                     // The entry is taken under the lock, but listeners run after the lock is
                     // released, so callers of setObject are not blocked by slow listeners.
                     shout = EVENTQ.remove(0);
                  } catch (InterruptedException e) {
                     break;
                  }
               }

               try {
                  shout.shout();
               } catch (RuntimeException e) {
                  LOGGER.error("Change listener failed while handling an event", e);
               }
            }
         }
      }, tname);
      t.setDaemon(true);
      // Wraps the thread's existing handler, so a failure that escapes the loop is logged before
      // being passed on.
      t.setUncaughtExceptionHandler(new EncryptionWizard.LogCatcher(tname, t.getUncaughtExceptionHandler()));
      t.start();
   }


   private static interface Shoutable {
      public void shout();
   }

   @FunctionalInterface
   private static interface Lookup extends Function<String,String> { }

   /**
    * Base for both entry kinds: it holds the listener list, guarded by the entry's own monitor,
    * while subclasses own value storage and change detection.
    */
   private static abstract class Entry<Val> implements PrefBase.GetSettable<Val>, Shoutable {
      protected final Supplier<String> namer;
      protected final Class<Val> type;
      private List<ConfChangeListener<Val>> listeners;
      private ListIterator<ConfChangeListener<Val>> recentListeners;

      protected Entry(Supplier<String> namer, Class<?> type) {
         this.namer = namer;
         // Unchecked cast; callers must pass the class that matches Val, or later casts fail at
         // runtime.
         this.type = (Class<Val>)type;
      }

      @Override
      public String name() { return namer.get(); }

      @Override
      public abstract Val get();


      /**
       * Enum values are written by name() so that the text parses back through the enum's valueOf;
       * other types use toString.
       */
      public String getString() {
         Val temp = get();
         if (type.isEnum()) return ((Enum)temp).name();
         else return temp.toString();
      }

      @Override
      public Entry<Val> setObject(Object v, Category cat) {
         Class<?> temp = Objects.requireNonNull(v, "null Entry value").getClass();
         if (!type.isAssignableFrom(temp))
            throw new IllegalArgumentException(temp.getName() + " incorrect type for " + type.getName());

         if (setV(type.cast(v), cat)) {
            synchronized (EVENTQ) {
               EVENTQ.add(this);
               EVENTQ.notify();
            }
         }
         return this;
      }

      protected abstract boolean setV(Val v, Category cat);

      /**
       * Creates the list on first use. The recent mark is set only when it is null, so it points
       * at the first listener added since the last notification, and later additions fall after
       * it.
       */
      public synchronized void addListener(ConfChangeListener<Val> listener) {
         if ( listeners == null ) listeners = new ArrayList<>(5);
         listeners.add(Objects.requireNonNull(listener));

         if ( recentListeners == null )
            recentListeners = listeners.listIterator(listeners.size()-1);

         if (LOGGER.isTraceEnabled()) LOGGER.trace("-> {} registers listener '{}'", namer.get(), listener.name());
      }

      /**
       * Adapts a plain Consumer into a listener that receives the event's new value. The returned
       * listener is the handle needed to remove it later.
       */
      public ConfChangeListener<Val> addListener(String listenName, Consumer<Val> handler) {
         Consumer<ConfChangeEvent<Val>> tBroadcast = (cce) -> handler.accept((Val) cce.getNewValue());
         ConfChangeListener<Val> ccl = new ConfChangeListener<>(listenName, tBroadcast);
         addListener(ccl);
         return ccl;
      }

      /**
       * Removing a listener that was never added has no effect.
       */
      public synchronized void removeListener(ConfChangeListener<?> listener) {
         if ( listeners == null ) return;
         listeners.remove(listener);
      }

      public synchronized void clearListeners() {
         listeners = null;
         recentListeners = null;
      }

      /**
       * Builds one event holding the value current at call time and shares it with every listener.
       * With a parallel stream, neither the order nor the thread of each call is fixed.
       */
      private void tell(Stream<ConfChangeListener<Val>> listenerStream, String tag) {
         ConfChangeEvent<Val> ev = new ConfChangeEvent<>(type, namer.get(), get());
         listenerStream.forEach(t -> {
            if (LOGGER.isTraceEnabled()) LOGGER.trace("-> {} notifying({}) '{}'", namer.get(), tag, t.name());
            t.handle(ev);
         });
      }

      @Override
      public void shout() {
         // The list is copied under the lock, so listeners may add or remove listeners during
         // delivery without disturbing the iteration.
         List<ConfChangeListener<Val>> snap;
         synchronized (this) {
            if ( listeners == null ) return;
            snap = new ArrayList<>(listeners);
            // Every listener is told, so no "recent" mark is kept.
            recentListeners = null;
         }
         tell(snap.parallelStream(), "A");
      }

      /**
       * Tells only the listeners added since the mark was set. For example, with A and B present
       * and the mark cleared by shout, adding C marks index 2 and adding D leaves the mark there,
       * so this call tells C and D and then clears the mark.
       */
      public void tellRecents() {
         ListIterator<ConfChangeListener<Val>> recents;
         synchronized (this) {
            if ((listeners == null) || (recentListeners == null)) return;
            recents = new ArrayList<>(listeners).listIterator(recentListeners.nextIndex());
            recentListeners = null;
         }
         // The iterator is wrapped as an Iterable only to obtain a parallel stream over it.
         Stream<ConfChangeListener<Val>> listenerStream = StreamSupport.stream(
               ((Iterable<ConfChangeListener<Val>>)(() -> recents)).spliterator(),
               true);
         tell(listenerStream, "R");
      }

      @SuppressWarnings("unchecked")
      public <AsType> Entry<AsType> as(Class<AsType> duck) {
         if (!duck.isAssignableFrom(type)) return null;
         else return (Entry<AsType>)this;
      }
   }

   /**
    * Holds an entry created at runtime that accepts only the TRANSIENT category; any value
    * different from the current one, including the first non-null value set over a null, counts as
    * a change.
    */
   private static final class RtEntry<Val> extends Entry<Val> {
      private Val current;

      private RtEntry(String name, Class<Val> c, Val val) {
         super(() -> name, c);
         current = val;
      }

      @Override
      protected boolean setV(Val v, Category cat) {
         if (!cat.equals(Category.TRANSIENT)) throw new IllegalArgumentException(namer.get() + " setV called with non-transient category");
         else if ((current != null && !current.equals(v)) || (current == null && v != null)) {
            current = v;
            return true;
         } else return false;
      }

      @Override
      public Val get() { return current; }
   }

   /**
    * Keeps one slot per Category, indexed by ordinal; statcat selects the slot that get returns,
    * and valOf turns stored text into a value.
    */
   private static final class PrEntry<Val> extends Entry<Val> {
      private final Keys.PrCnf conf;
      private final Function<String,Val> valOf;
      private PrefBase.Category statcat;
      private Val[] valarray;

      public static <Val> PrEntry<Val> make(Keys.PrCnf conf, Function<String,Val> valOf) {
         return new PrEntry<>(conf, valOf);
      }

      private PrEntry(Keys.PrCnf conf, Function<String,Val> valOf) {
         super(() -> conf.name(), conf.type);
         this.conf  = conf;
         this.valOf = valOf;

         statcat  = null;
         // Created reflectively because a generic array cannot be created directly; its length
         // equals the number of categories.
         valarray = (Val[])Array.newInstance(type, PrefBase.Category.values().length);
      }

      @Override
      protected boolean setV(Val v, Category cat) {
         // The DEFAULT value must be set before any other category, because statcat stays null
         // until then.
         int idx = cat.ordinal(), reclassification;
         v = Objects.requireNonNull(v, "null PrEntry value");

         // A default may be set only once and never counts as a change, so loading defaults queues
         // no events.
         if (cat.equals(Category.DEFAULT)) {
            if (valarray[idx] == null) {
               valarray[idx] = v;
               statcat = cat;
            } else throw new IllegalStateException(conf.name() + " already has a default");
            return false;
         } else reclassification = statcat.ordinal();

         Val old = valarray[reclassification];

         // The value is unchanged only when the category is the same and the value equals the one
         // currently visible. Setting a TRANSIENT value equal to a PERSIST value still counts as a
         // change.
         if ((idx == reclassification) && v.equals(old))
            return false;

         // A persisted value equal to the default does not occupy the PERSIST slot. For example,
         // with default 256, PERSIST 128 selects the PERSIST slot; a later PERSIST 256 clears that
         // slot and moves back to DEFAULT, so the save step skips the key.
         if (cat == Category.PERSIST && v.equals(valarray[Category.DEFAULT.ordinal()])) {
            statcat = Category.DEFAULT;
            valarray[idx] = null;

         } else {
            statcat = cat;
            valarray[idx] = v;
         }
         return true;
      }

      /**
       * Parses the text and applies it, but ignores setV's result, so unlike setObject it queues
       * no event.
       */
      private PrEntry<Val> setString(String text, Category cat) {
         Objects.requireNonNull(text, "null argument to PrEntry's setString");
         Val res = valOf.apply(text);
         Objects.requireNonNull(res, "null return from PrEntry's valOf");
         setV(res, cat);
         return this;
      }

      @Override
      public Val get() {
         return valarray[statcat.ordinal()];
      }

      /**
       * Falls back to the PERSIST slot when one is set, otherwise to DEFAULT; the transient slot
       * keeps its value but is no longer read.
       */
      public void clearTransient() {
         if (statcat == Category.TRANSIENT) {
            if (valarray[Category.PERSIST.ordinal()] != null)
               statcat = Category.PERSIST;
            else
               statcat = Category.DEFAULT;
            LOGGER.trace("Key {} cleared transient state (->{})", conf.name(), statcat.name());
         }
      }
   }




   /**
    * Throws NullPointerException with a message until createPreferences has run.
    */
   public static ConfigManager getPreferences() {
      return Objects.requireNonNull(SINGLETON, "ConfigManager not yet loaded any data");
   }

   /**
    * Chooses the storage mode. A null path uses the custom factory with no node, so nothing is
    * restored or saved. A readable file uses the custom factory backed by that file. Any other
    * path reads native preferences under a node tagged by tag, and the exit hook writes them to
    * the file.
    */
   public static ConfigManager createPreferences(
         String tag,
         String[] propFiles,
         Path prefsFile,
         CommandLine.Results opt) {
      synchronized (ConfigManager.class) {
         if (SINGLETON != null)
            throw new IllegalStateException("incorrect ConfigManager access");

         boolean nonNativeAvailable;

         if (prefsFile == null) {
            LOGGER.trace("CM.s disabling persistent data");
            nonNativeAvailable = true;

         } else {
            // A loop, not a single check: "dir" becomes "dir/prefs.xml", and if that is itself a
            // directory it becomes "dir/prefs.xml/prefs.xml".
            while(Files.isDirectory(prefsFile)) {
               LOGGER.trace("CM.s given directory {}, will store inside", prefsFile);
               prefsFile = prefsFile.resolve(DEFAULT_PREFS_FILENAME);
            }
            LOGGER.trace("CM.s filename is {}", prefsFile);

            if (Files.isReadable(prefsFile)) {
               LOGGER.trace("CM.s found something!");
               nonNativeAvailable = true;

            } else {
               LOGGER.trace("CM.s finds no file, falling back to reading native prefs.");

               LOGGER.info("Prefpath not found, will convert when this session exits.");
               nonNativeAvailable = false;
            }
         }

         String nodePath;

         if (nonNativeAvailable) {
            LOGGER.trace("CM.s prepping preferences hooks.");

            PreferencesFactoryEW.setPrefPath(prefsFile);
            // java.util.prefs reads this property on first use, so it must be set before the first
            // Preferences.userRoot call in setupJPrefs.
            System.setProperty("java.util.prefs.PreferencesFactory",
                  PreferencesFactoryEW.class.getCanonicalName());

            if (prefsFile != null)
               nodePath = PREFERENCES_NODE_PATH;
            else
               nodePath = null;

         } else {
            nodePath = PREFERENCES_NODE_PATH + '/' + tag;

            if (System.getProperty("os.name").startsWith("Windows"))
               LOGGER.warn("If you have not used this version previously on this computer, the MS-Windows preferences system may emit some harmless warnings during this transition.");
         }

         // Options are applied last, so transient values from the command line take precedence
         // over both defaults and stored values.
         SINGLETON = new ConfigManager(tag, nonNativeAvailable, propFiles, prefsFile, nodePath);
         SINGLETON.overrideFromOptions(opt);
      }

      return SINGLETON;
   }

   private ConfigManager(
         String tag,
         boolean nonNativeAvailable,
         String[] propFiles,
         Path prefsFile,
         String prefsPath) {

      _tag = Objects.requireNonNull(tag);
      LOGGER.trace("start ConfigManager construction: {}", _tag);

      Properties temp = null;
      // Each file is loaded with the previous result as its fallback, so keys in later files take
      // precedence over earlier ones. An empty array leaves temp null.
      for (String pFile : propFiles) {
         temp = loadProp(pFile, "default", temp);
      }

      assert temp != null : "defaults property is null after load cycle!";
      _active = new HashMap<String, Entry<?>>(temp.size());
      prepareFromDefaults(temp);

      _prefsWriting  = prefsFile;
      _isOurImplementation = nonNativeAvailable;
      // Stays false until setupJPrefs has checked the stored serial.
      _safeToWriteOut = false;

      // Stored values are restored only when the node existed before this run, because setupJPrefs
      // creates the node when it is missing.
      if (prefsPath != null && setupJPrefs(prefsPath, temp))
         restoreFromPreferences();

      LOGGER.trace("finished ConfigManager construction");
   }


   /**
    * Does nothing when the serial check forbade writing or when there is no file. The values read
    * here are copied into finals so the cleanup uses them rather than later field values.
    */
   public void possiblySaveAtExit() {
      if (!_safeToWriteOut || _prefsWriting == null)
         return;

      // In native mode the native tree is removed after the export, so settings live in the file
      // from then on.
      final boolean removeOnExit = !_isOurImplementation;
      final boolean traceEnabled = LOGGER.isTraceEnabled();
      final Path tPrefsFile = _prefsWriting;
      final Preferences tPrefs = _jprefs;

      LOGGER.trace("CM saveAtExit hook registering remove {}", removeOnExit);
      FileUtils.ensureDir(tPrefsFile.getParent());
      SysUtils.registerCleanup("save preferences", (pw) -> {
         PrintStream ps = traceEnabled ? pw : Constants.nullsinkprinter();
         ps.println("CM saveAtExit running.");

         try {
            if (tPrefs.nodeExists("")) {
               // The serial is read before clear and written back afterward, so clearing the node
               // does not reset it to the default of 1.
               int serial = tPrefs.getInt("_pmgr_ser", 1);
               tPrefs.clear();
               tPrefs.putInt("_pmgr_ser", serial);

               stream(true).map(e -> (PrEntry<?>)e).forEach(pre -> {
                  final String namer = pre.conf.name();
                  ps.format("  looking at %s\n", namer);

                  // Changes the live entries, so command-line overrides are never written and the
                  // category reflects what is stored.
                  pre.clearTransient();
                  if (pre.statcat.equals(Category.PERSIST)) {
                     ps.format("    %s has been altered from its default\n", namer);

                     // getString writes enums by name, so restoreFromPreferences can parse them
                     // back with valueOf.
                     final String svf = pre.getString();
                     ps.format("    will save %s as %s\n", namer, svf);

                     tPrefs.put(namer, svf);
                  } else ps.format("    %s is unchanged, no need to save\n", namer);
               });

               if (traceEnabled)
                  try {
                     ps.println("Preferences for saving:");
                     tPrefs.exportSubtree(ps);
                  } catch (Exception ee) {
                     ee.printStackTrace(ps);
                  }

               try ( OutputStream os = Files.newOutputStream(tPrefsFile)) {
                  tPrefs.exportNode(os);

               } catch (IOException oi) {
                  throw new BackingStoreException(oi);
               }

            } else {
               // When the node no longer exists, the file is deleted rather than left holding
               // stale values.
               try {
                  Files.deleteIfExists(tPrefsFile);
               } catch (Exception e) {
                  throw new BackingStoreException(e);
               }
            }

            if (removeOnExit) {
               // The absolute path selects the top-level node of PREFERENCES_NODE_PATH, so the
               // whole subtree under it is removed.
               Preferences node = tPrefs.node("/AFRL");
               ps.format("CM saveAtExit destroying [%s].\n", node);
               node.removeNode();
            }

         } catch (BackingStoreException bse) {
            ps.println("CM tried to save preferences, but failed!");
            bse.printStackTrace(ps);
            // The cleanup returns -1 after a storage failure and 0 after a completed save.
            return -1;
         }
         ps.println("CM saveAtExit finishing.");
         return 0;
      });
      LOGGER.trace("CM saveAtExit hook registered");
   }


   /**
    * The new Properties falls back to def for keys it lacks. A missing resource only logs a
    * warning and still returns the chained set, while a read failure returns null.
    */
   private Properties loadProp(String filename, String typer, Properties def) {
      LOGGER.debug("Loading {} preferences from {}", typer, filename);

      Properties p = (def != null) ? new Properties(def) : new Properties();

      InputStream is = SysUtils.getEWStream(filename);
      if (is != null) {
         try {
            p.load(is);
         } catch (IOException e) {
            EncryptionWizard.logFailure("preferences resource failed to load", e);
            return null;
         }
      } else LOGGER.warn("Preferences file {} not found, using defaults", filename);

      LOGGER.debug("Finished {} preferences from {}", typer, filename);
      return p;
   }

   private Keys.PrCnf fetchConfBlock(String key) {
      try {
         // Each property key must exactly match the name of a Keys.PrCnf constant; any other key
         // becomes a logged IllegalArgumentException.
         return Keys.PrCnf.valueOf(key);
      } catch (IllegalArgumentException iae) {
         throw badKeyDerp(key);
      }
   }

   @Override
   protected <EntType> Entry<EntType> lookup(String key, Class<EntType> typ) {
      Entry<?> ret = _active.get(key);
      if (ret != null) {
         if (typ != null) {
            if (typ.equals(ret.type))
               return ret.as(typ);
            else
               throw new IllegalStateException("Key " + key + " is not of type " + typ.getCanonicalName());
         } else return (Entry<EntType>)ret;
      } else throw badKeyDerp(key);
   }



   /**
    * Returns whether the node existed before node() created it. A storage failure while checking
    * returns false and, through the assignment expression, also forbids writing.
    */
   private boolean setupJPrefs(String tmpNodePath, Properties wasLoaded) {
      _jprefs = Preferences.userRoot();
      boolean nodeExists;
      try {
         nodeExists = _jprefs.nodeExists(tmpNodePath);
      } catch (BackingStoreException bse) {
         LOGGER.error("Cannot test for preference node path existence!", bse);
         return ( _safeToWriteOut = false );
      }

      _jprefs = _jprefs.node(tmpNodePath);

      if (LOGGER.isTraceEnabled()) try {
         PrintStream out = System.err;
         out.println("Preferences initial load:");
         _jprefs.exportSubtree(out);
      } catch (Exception eean) { eean.printStackTrace(); }

      // A missing serial reads as 1, so a new node goes through the full migration.
      int serial = _jprefs.getInt("_pmgr_ser", 1);
      // A serial newer than 3 turns the session read-only: values are still loaded, but
      // possiblySaveAtExit will not write them.
      if (serial > 3) {
         LOGGER.warn("Stored preferences s{} are newer than anything this version knows about!  Behavior may be unusual.", serial);
         LOGGER.warn("To preserve settings for (apparently) time-travelling users from the future, any preference changes made during this session will not be saved.");
         _safeToWriteOut = false;

      } else {
         if (serial < 3) {
            // Supplies each key's default from the loaded properties, throwing for keys that have
            // none, so migrations can fall back to defaults.
            Lookup getWithBackingUp = (lookupKey) -> {
               String val = wasLoaded.getProperty(lookupKey);
               if (val != null) return val;
               else throw badKeyDerp(lookupKey);
            };

            // Migrations run in order: serial 1 runs 1to2 and then 2to3, serial 2 runs only 2to3,
            // and either way the node is stamped with serial 3.
            switch (serial) {
               case 1:
                  LOGGER.info("Creating/migrating stored preferences s1");
                  migrate1to2();
                  // falls through: serial 1 also needs the serial 2 migration

               case 2:
                  LOGGER.info("Migrating stored preferences from s2");
                  migrate2to3(getWithBackingUp);
                  break;

               default:
            }
            _jprefs.putInt("_pmgr_ser", 3);
         }
         _safeToWriteOut = true;
      }

      if (LOGGER.isTraceEnabled()) try {
         PrintStream out = System.err;
         out.format("Preferences after load (safe write %s):\n", _safeToWriteOut);
         _jprefs.exportSubtree(out);
      } catch (Exception eean) { eean.printStackTrace(); }

      return nodeExists;
   }

   private void prepareFromDefaults(Properties wasLoaded) {
      // Boxed and primitive forms are both listed because conf.type may be either; types missing
      // from this map, apart from enums, have no parser.
      HashMap<Class<?>, Function<String,Object>> preParse = new HashMap<>();
      preParse.put(Boolean.TYPE, s -> Boolean.parseBoolean(s));
      preParse.put(Integer.TYPE, Integer::parseInt);
      preParse.put(Long.TYPE, Long::parseLong);

      preParse.put(Boolean.class, Boolean::valueOf);
      preParse.put(Integer.class, Integer::valueOf);
      preParse.put(Long.class, Long::valueOf);
      preParse.put(Double.class, Double::valueOf);
      preParse.put(Float.class, Float::valueOf);
      preParse.put(String.class, s -> s);

      MethodHandles.Lookup lookupSvc = MethodHandles.lookup();

      LOGGER.trace("Starting configuration '{}' check on default preferences", _tag);
      for (String key: wasLoaded.stringPropertyNames()) {
         try {
            Keys.PrCnf conf = fetchConfBlock(key);
            LOGGER.trace("retrieved configuration {}", conf);

            Function<String,Object> funx = preParse.get(conf.type);
            if (conf.type.isEnum()) {
               @SuppressWarnings("unchecked")
               Class<? extends Enum<?>> et  = (Class<? extends Enum<?>>)conf.type;
               final MethodType         mty = MethodType.methodType(et, String.class);
               MethodHandle mh;
               try {
                  // The static valueOf(String) of each enum type is found at runtime, since the
                  // enum type is known only from the key's configuration.
                  mh = lookupSvc.findStatic(conf.type, "valueOf", mty);
               } catch (NoSuchMethodException | IllegalAccessException nsme) {
                  LOGGER.error("no Enum.valueOf generated", nsme);
                  continue;
               }
               // A failed invocation is logged and yields null, which setString then rejects with
               // NullPointerException.
               funx = (v) -> {
                  Object tf = null;
                  try { tf = mh.invoke((String)v);
                  } catch (Throwable t1) {
                     LOGGER.error("invocation failure of enumerated valueOf ({})",
                        key, t1);
                  }
                  return tf;
               };
            }

            if (funx != null) {
               PrEntry<?> entry = PrEntry.make(conf, funx);
               // Records the parsed value as the key's only default; a second default for the same
               // key throws IllegalStateException, which the catch below logs.
               entry.setString(wasLoaded.getProperty(key), Category.DEFAULT);
               _active.put(key, entry);
            } else throw new IllegalArgumentException("Type "
                  + conf.type.getCanonicalName() + " has no parser entry.");
         } catch (IllegalStateException ise) {
            LOGGER.error("Error with configuration key '{}', no defaults set", key, ise.getCause());
         }
      }
      LOGGER.trace("Finished default configuration check");
   }

   private void restoreFromPreferences() {
      LOGGER.trace("Starting configuration '{}' check on loaded preferences", _tag);
      try { for (String key: _jprefs.keys()) {
         // Keys starting with an underscore hold bookkeeping such as the serial and are not
         // settings.
         if (key.charAt(0) == '_') {
            LOGGER.trace("  meta key '{}'", key);
            continue;
         }

         PrEntry<?> entry;
         try {
            entry = (PrEntry<?>)lookup(key, null);
         } catch (RuntimeException e) {
            LOGGER.error("Persistent key '{}' isn't recognized and will be ignored.  (Perhaps this from an older version and somehow did not get migrated?)", key);
            continue;
         }

         // Values stored for keys whose configuration forbids modification are ignored and logged,
         // so the default stays in effect.
         if (!entry.conf.aucB) {
            LOGGER.error("Persistent key '{}' cannot be restored to value '{}' because {}"
                  + " configuration does not permit modification ({}); ignoring this setting.",
                  key, _jprefs.get(key, "?"), _tag, entry.conf.aucS);

         } else {
            String value = _jprefs.get(key, null);
            LOGGER.trace("Restoring '{}' to {}", key, value);
            try {
               // A parse failure is logged and skipped, so one bad stored value does not stop the
               // remaining keys from being restored.
               entry.setString(value, Category.PERSIST);
            } catch (RuntimeException e) {
               LOGGER.error("Persistent key '{}' has unusable value '{}' and will be ignored.", key, value, e);
            }
         }
      }} catch (BackingStoreException bse) {
         LOGGER.warn("Could not fetch key list due to backing store failure {}", Log.d(bse), bse);
      }
      LOGGER.trace("Finished loaded configuration check");
   }

   private void overrideFromOptions(CommandLine.Results opt) {
      LOGGER.trace("Starting configuration '{}' check on transient preferences", _tag);
      for (Keys.PrCnf conf : Keys.PrCnf.values()) {
         // Options are applied only to keys whose configuration allows modification.
         if (!conf.aucB) continue;

         String opName = conf.option;
         if (opName != null && opt.seen(opName)) {
            LOGGER.trace("*** {} examining option {}", conf.name(), opName);
            try {
               // Converts the option's argument with the key's own optVal function and stores it
               // as TRANSIENT. Any Throwable, including a type mismatch, is logged rather than
               // ending the loop.
               lookup(conf.name(), conf.type).setObject(conf.optVal.apply(opt.argFor(opName)), Category.TRANSIENT);
            } catch (Throwable she) {
               LOGGER.error("Failed to set {} from option {} due to <<{}>>",
                     conf.name(), opName, Log.d(she), she);
            }
         }
      }
      LOGGER.trace("Finished transient configuration check");
   }


   private void migrate337(Preferences oldPrefsTree, Preferences newPrefsTree) {
      String key;
      String value;

      // The deletion value is upper-cased and copied only when it is one of the three accepted
      // words; anything else is dropped.
      if ((value = oldPrefsTree.get(key = "delete_files", null)) != null) {
         value = value.toUpperCase();
         if (value.equals("ALWAYS") || value.equals("NEVER") || value.equals("ASK"))
            newPrefsTree.put(key, value);
      }

      // Normalises to "true" or "false": any text other than a case-insensitive "true" becomes
      // "false".
      if ((value = oldPrefsTree.get(key = "show_metadata", null)) != null)
         newPrefsTree.put(key, Boolean.toString(Boolean.parseBoolean(value)));
   }

   /**
    * Removes the lowercase legacy node and migrates the uppercase older tree into the current
    * node. It then rebuilds the current node at PREFERENCES_NODE_PATH, so in native mode the
    * tagged path is replaced by the untagged one.
    */
   private void migrate1to2() {
      LOGGER.info("Checking stored preferences serial 1, config {}", _tag);
      try {
         if (_jprefs.nodeExists("/atspi")) {
            _jprefs.node("/atspi").removeNode();
         }
         if (_jprefs.nodeExists("/ATSPI")) {
            Preferences oldPrefsTree = _jprefs.node("/ATSPI/EncryptionWizard");
            LOGGER.info("Migrating stored preferences from 3.3.[67]");
            migrate337(oldPrefsTree, _jprefs);
            LOGGER.info("Removing 3.3.[67] preferences");
            oldPrefsTree.parent().removeNode();
         }
         // Key and value pairs are captured before removeNode, because removing the node discards
         // its contents.
         LinkedList<String> lastchance = new LinkedList<>();
         for (String akey : _jprefs.keys()) {
            String value = _jprefs.get(akey, null);
            if (value != null) {
               lastchance.add(akey);
               lastchance.add(value);
            }
         }
         assert lastchance.size() % 2 == 0 : "odd-length swap list?!";

         _jprefs.removeNode();
         _jprefs = Preferences.userRoot().node(PREFERENCES_NODE_PATH);

         for (int iter = 0; iter < lastchance.size(); iter += 2)
            _jprefs.put(lastchance.get(iter), lastchance.get(iter+1));

      } catch (BackingStoreException bse) {
         LOGGER.warn("Could not test for older prefs due to backing store failure {}", Log.d(bse), bse);
      }
      LOGGER.info("Finished stored preferences serial 1");
   }

   /**
    * With warn set, the new key's default must exist, otherwise the lookup throws and the failure
    * is logged. The old value is normalised to a boolean and moved to the new key; with warn
    * clear, the old key is simply deleted.
    */
   private void migrateBool(String tag, Lookup oldLookup, boolean warn, String oldKey, String newKey) {
      if (warn) try {
         String newDef = oldLookup.apply(newKey);
         String oldVal = _jprefs.get(oldKey, null);
         if (oldVal != null) {
            String newVal = Boolean.toString(Boolean.parseBoolean(oldVal));
            LOGGER.debug("{} {} converting {} to {}", tag, newKey, oldVal, newVal);
            _jprefs.remove(oldKey);
            _jprefs.put(newKey, newVal);
         }
      } catch (Throwable e1) {
         LOGGER.warn("{} conversion backing store failure {}", newKey, Log.d(e1), e1);
      } else _jprefs.remove(oldKey);
   }

   /**
    * Each conversion has its own try, so a failure in one does not skip the rest. An unrecognised
    * old value is still replaced: the old key is removed and the new key receives the default.
    */
   private void migrate2to3(Lookup oldLookup) {
      LOGGER.info("Checking stored preferences serial 2, config {}", _tag);

      try {
         String newVal = oldLookup.apply("post_proc_inputs");
         String oldVal = _jprefs.get("delete_files", null);
         if (oldVal != null) { try {
            switch (oldVal) {
            // Maps the old deletion words onto the new post-processing values; ASK keeps its name.
            case "ALWAYS": newVal = "DELETE";  break;
            case "NEVER":  newVal = "NOTHING"; break;
            case "ASK":    newVal = "ASK"; break;

            default:
               LOGGER.error("Cannot parse old deletion option '{}', staying with defaults.", oldVal);
            }
            LOGGER.debug("m2to3 post_proc_inputs converting {} to {}", oldVal, newVal);
            _jprefs.remove("delete_files");
            _jprefs.put("post_proc_inputs", newVal);
         } catch (Throwable f1) {
            LOGGER.warn("post_proc_inputs conversion backing store failure {}", Log.d(f1), f1);
         }}
      } catch (Throwable e1) {
         LOGGER.warn("post_proc_inputs conversion backing store failure {}", Log.d(e1), e1);
      }

      try {
         String newDef = oldLookup.apply("file_display_style");
         String oldVal = _jprefs.get("renderer_name_style", null);
         if (oldVal != null) { try {
            switch (oldVal) {
            // Only PATH is renamed, to FULL_PATH; the other two values keep their names.
            case "PATH":          newDef = "FULL_PATH"; break;
            case "RELATIVE_PATH": newDef = "RELATIVE_PATH"; break;
            case "NAME":          newDef = "NAME"; break;

            default:
               LOGGER.error("Cannot parse old deletion option '{}', staying with defaults.", oldVal);
            }
            LOGGER.debug("m2to3 post_proc_inputs converting {} to {}", oldVal, newDef);
            _jprefs.remove("renderer_name_style");
            _jprefs.put("file_display_style", newDef);
         } catch (Throwable f1) {
            LOGGER.warn("file_display_style conversion backing store failure {}", Log.d(f1), f1);
         }}
      } catch (Throwable e1) {
         LOGGER.warn("file_display_style conversion backing store failure {}", Log.d(e1), e1);
      }

      try {
         String newDef = oldLookup.apply("aes");
         String oldVal = _jprefs.get("aes", null);
         if (oldVal != null) { try {
            // Only 128 and 256 are kept; any other stored length is replaced with the default from
            // the properties.
            if (oldVal.equals("128") || oldVal.equals("256")) {
               newDef = oldVal;
            } else
               LOGGER.error("Cannot parse old AES length option '{}', staying with defaults.", oldVal);
            LOGGER.debug("m2to3 aes allowing {} to {}", oldVal, newDef);
            _jprefs.remove("aes");
            _jprefs.put("aes", newDef);
         } catch (Throwable f1) {
            LOGGER.warn("aes conversion backing store failure {}", Log.d(f1), f1);
         }}
      } catch (Throwable e1) {
         LOGGER.warn("aes conversion backing store failure {}", Log.d(e1), e1);
      }



      migrateBool("m2to3", oldLookup, true, "show_metadata", "prompt_for_metadata");
      migrateBool("m2to3", oldLookup, true, "file_list_sort_by_extension", "file_display_encfirst");
      migrateBool("m2to3", oldLookup, false, "renderer_tooltip_visible", "file_display_tooltip");
      migrateBool("m2to3", oldLookup, true, "files_ask_save", "file_ask_output");
      migrateBool("m2to3", oldLookup, true, "show_passphrases", "keychain_show_passphrases");
      migrateBool("m2to3", oldLookup, true, "delete_files_securely", "delete_files_securely");
      migrateBool("m2to3", oldLookup, true, "restore_archive_attributes", "restore_archive_attributes");
      LOGGER.info("Finished stored preferences serial 2");
   }

   @SuppressWarnings("unused")
   private void migrate3to4(Lookup oldLookup) {
      LOGGER.info("Checking stored preferences serial 3, config {}", _tag);
      LOGGER.info("Finished stored preferences serial 3");
   }


   @Override
   protected <PreferenceType> Entry<PreferenceType> trackEphemeral(String key,
         Class<PreferenceType> type, PreferenceType value) {
      LOGGER.trace("New ephemeral key '{}'", key);
      Entry<?> tentry = new RtEntry<>(key, type, value);
      if (_active.put(key, tentry) != null)
         LOGGER.trace("NOTICE -- that key already existed!");
      return (Entry<PreferenceType>)tentry;
   }

   @Override
   protected void untrackEphemeral(String key) {
      LOGGER.trace("Removing ephemeral key '{}'", key);
      Entry<?> tentry = _active.remove(key);
      if (tentry != null)
         tentry.clearListeners();
   }


   public String getAsString(String key) {
      return lookup(key, null).getString();
   }


   /**
    * Requires the entry's type to be exactly Boolean.class.
    */
   public Boolean getAsBoolean(String key) {
      return lookup(key, Boolean.class).get();
   }

   /**
    * Requires the type Integer.class; the value is unboxed, so a null value throws
    * NullPointerException.
    */
   public int getAsInteger(String key) {
      return lookup(key, Integer.class).get();
   }


   public void putGeneric(String key, Object value) {
      Entry<?> entry = lookup(key, null);
      // Persistent entries take PERSIST so the change can be saved, and runtime entries take
      // TRANSIENT, the only category they accept.
      entry.setObject(value, ((entry instanceof PrEntry) ? Category.PERSIST : Category.TRANSIENT));
   }

   /**
    * An unknown key or a wrongly typed value is silently ignored; on a persistent entry the value
    * is never saved.
    */
   public void putGenericTransient(String key, Object value) {
      try {
         Entry<?> entry = lookup(key, null);
         entry.setObject(value, Category.TRANSIENT);
      } catch (IllegalArgumentException e) {
      }
   }


   /**
    * Returns the listener as an opaque handle to pass back to removeListener.
    */
   public synchronized <ValType> Object addListener(String key, ConfChangeListener<ValType> xical) {
      lookup(key, (Class<ValType>)null).addListener(xical);
      return xical;
   }

   public synchronized <ValType> Object addListener(String key, String name, Consumer<ValType> des) {
      return lookup(key, (Class<ValType>)null).addListener(name, des);
   }

   public synchronized void removeListener(String key, Object xical) {
      // Handles that are not listeners are ignored.
      if (xical instanceof ConfChangeListener) {
         ConfChangeListener<?> ccla = (ConfChangeListener<?>)xical;
         lookup(key, null).removeListener(ccla);
      }
   }



   /**
    * With true, only persistent entries pass; runtime entries are filtered out.
    */
   private Stream<Entry<?>> stream(boolean fixYourCode) {
      Stream<Entry<?>> ret = _active.values().stream();
      if (fixYourCode) ret = ret.filter(e -> (e instanceof PrEntry));
      return ret;
   }

   /**
    * Calls shout on the caller's thread rather than through the queue; every listener is told its
    * entry's current value and every recent mark is cleared.
    */
   public synchronized void broadcastCurrent() {
      LOGGER.info("Starting pulse...");
      stream(false).forEach(Entry::shout);
      LOGGER.info("...pulse finished.");
   }

   /**
    * Tells only the listeners registered since each entry's last notification.
    */
   public synchronized void broadcastCurrentRecent() {
      LOGGER.info("Starting pulse...");
      stream(false).forEach(Entry::tellRecents);
      LOGGER.info("...pulse finished.");
   }

   public int prefStatusCategoryNum(String pref) {
      // Returns the ordinal of the category currently in effect; a runtime entry fails the cast
      // with ClassCastException.
      return ((PrEntry<?>)lookup(pref, null)).statcat.ordinal();
   }

   public Collection<String> validPreferenceNames() {
      // Lists the names of persistent entries in HashMap iteration order, which is unspecified.
      return stream(true).map(e -> e.namer.get()).collect(Collectors.toList());
   }

   private final String _tag;
   /**
    * Maps each key name to its entry; defaults fill it, and ephemeral entries are added and
    * removed later.
    */
   private final Map<String, Entry<?>> _active;
   private final Path _prefsWriting;
   private final boolean _isOurImplementation;
   /**
    * Not final because migrate1to2 replaces it with a node at PREFERENCES_NODE_PATH.
    */
   private Preferences _jprefs;
   private boolean _safeToWriteOut;

   /**
    * Logs the error when the exception is created and returns it for the caller to throw, so a
    * caller that catches it still leaves a log record.
    */
   private static RuntimeException badKeyDerp(final String kn) {
      String msg = "Request for unknown preference '" + kn + "'";
      RuntimeException re = new IllegalArgumentException(msg);
      re.fillInStackTrace();

      LOGGER.error(msg, re);
      return re;
   }
}
