/*
 * Holds process-wide helpers: a cleanup registry whose callbacks run in parallel threads from one
 * JVM shutdown hook, a relaunch routine that builds a fresh java command line and starts it from
 * such a cleanup as the program exits, a system-information snapshot made of sorted one-line text
 * rows, a child-first URL class loader, and a pausable stopwatch. registerStartupData must run at
 * launch, because relaunchProgram replays the arguments it saves and getUserBaseDir returns the
 * directory it stores. State shared across calls lives in static fields: the saved arguments and
 * base directory, the per-class debug stream cache, and the cleanup list.
 */
package mivelia.util;

import mivelia.Constants;
import mivelia.Launch;
import mivelia.Log;
import mivelia.Self;
import mivelia.crypto.Hut8;
import mivelia.io.jaxb.SmartCardLibraries;
import mivelia.io.jaxb.SmartCardLibrary;
import mivelia.util.desktop.Command;
import mivelia.util.desktop.DesktopProvider;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.prefs.ConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Scanner;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public final class SysUtils {
	public interface Pair<T1,T2> {
		public T1 getFirst();
		public T2 getSecond();
		
		/**
		 * Returns an immutable entry, so neither part can be replaced after creation; equality and
		 * hashing follow Map.Entry rules and compare both parts.
		 */
		public static <U,V> Pair<U,V> mkpair(U type1, V type2) {
			return new PairImmutableEntry<U,V>(type1, type2);
		}
	}
	
	/**
	 * Reuses SimpleImmutableEntry for equals, hashCode and toString, mapping first to the key and
	 * second to the value.
	 */
	private static class PairImmutableEntry<T1,T2> extends AbstractMap.SimpleImmutableEntry<T1, T2> implements Pair<T1,T2> {
		private static final long serialVersionUID = -743918126234914731L;
		public PairImmutableEntry(T1 type1, T2 type2) {
			super(type1, type2);
		}
		public T1 getFirst() {
			return getKey();
		}
		public T2 getSecond() {
			return getValue();
		}
	}//END Pair
	
	// Returning 0 means everything is cool
	public interface CleanupCallback extends LambdaExceptionUtil.Function_WithExceptions<PrintStream,Integer,Exception> {
		// Delegates to cleanup
		default Integer apply(PrintStream os) throws Exception {
			return cleanup(os);
		}
		
		/**
		 * Any return other than 0 is logged by the shutdown hook as a failure; diag receives the
		 * System.err captured when Cleaning initialized.
		 */
		Integer cleanup(PrintStream diag) throws Exception;
	}
	
	/**
	 * fn is mutable: cancelCleanup sets it to null, and the shutdown hook skips entries whose fn
	 * is null, so a cancelled entry stays in the list.
	 */
	private static class CleanupFunc {
		public final String label;
		public CleanupCallback fn;
		
		public CleanupFunc(String _lb, CleanupCallback _fn) {
			label = _lb;
			fn = _fn;
		}
	}
	
	/**
	 * Set only by registerStartupData when it gets at least one argument; relaunchProgram appends
	 * these after the class or jar so the new process sees the same arguments.
	 */
	private static String[] ORIG_ARGS = null;
	
	private static Path USER_BASE_DIR = null;
	
	static {
		final PrintStream DBGPRINT = Constants.debugLaunch("<SysUtils>");
		DBGPRINT.println("INIT BEGINS");
		
		DBGPRINT.println("INIT COMPLETE");
	}
	
	/**
	 * Holder class: its static initializer, which installs the shutdown hook, runs the first time
	 * FUNCS or DBGPRINT is touched, as by registerCleanup or registerStartupData.
	 */
	private static class Cleaning {
		private static final List<CleanupFunc> FUNCS = new LinkedList<>();
		/**
		 * STDERR is captured once here and handed to every callback as its diagnostic stream.
		 */
		private static final PrintStream DBGPRINT = Constants.debugLaunch("##SUDC"),
		STDERR = System.err;

		static {
			CLNote(Cleaning.class).println("INIT BEGINS");
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				// Sized from the whole list, cancelled entries included, so trailing slots can
				// stay null; only indices below the final i are joined.
				final Thread[] ALLTHRZ = new Thread[FUNCS.size()];
				int i = 0;
				
				DBGPRINT.format("running <=%d shutdown action(s)...%n", ALLTHRZ.length);
				for (final CleanupFunc cf : FUNCS) {
					if (cf.fn == null) {
						// cancelled
						continue;
					}
					// idx counts only live callbacks, so slots and thread names stay dense: with
					// three entries where the middle one is cancelled, the threads end in -0 and
					// -1.
					final int idx = i++;
					// Each callback gets its own thread, so a slow or failing cleanup does not
					// hold back the others; all run at the same time, with no order among them.
					final Thread sthr = new Thread(() -> {
						boolean ok = false;
						String exp = null;
						try {
							DBGPRINT.format("  %s running cleanup <<%s>>%n", Thread.currentThread().getName(), cf.label);
							final Integer rv = cf.fn.cleanup(STDERR);
							ok = (rv == 0);
							if (!ok) {
								exp = "return code was " + rv.toString();
							}
						} catch (Throwable any) {
							// Catching Throwable keeps any failure inside this thread and turns it
							// into one logged line.
							ok = false;
							exp = Log.d(any);
						} finally {
							if (!ok) {
								DBGPRINT.format("  %s shutdown error during <<%s>>; %s%n", Thread.currentThread().getName(), cf.label, exp);
							}
						}
					}, "EW_Shutdown_Task-"+idx); // END shutdown thread task
					ALLTHRZ[idx] = sthr;
					sthr.start();
				} // END spawn helper threads
				// Joins in reverse start order; the hook returns only after every started thread
				// ends, since the JVM halts once its hooks finish. An interrupted join skips to
				// the next thread.
				while (--i >= 0) {
					try {
						ALLTHRZ[i].join();
					} catch (InterruptedException ie) {
						// move on to the next task
					}
				}
				DBGPRINT.println("all shutdown hooks complete");
				DBGPRINT.flush();
			}, "EW_Shutdown") // END attempt cleanup
			); // END shutdown hook
			CLNote(Cleaning.class).println("INIT COMPLETE");
		}//END static init
		
	}//END Cleaning
	
	/**
	 * Inserts at the front, so the newest registration is started first. The returned CleanupFunc
	 * is an opaque cookie for cancelCleanup; both methods lock the SysUtils class.
	 */
	public static synchronized Object registerCleanup(String label, CleanupCallback cb) {
		final CleanupFunc cf = new CleanupFunc(label, cb);
		Cleaning.FUNCS.add(0, cf);
		return cf;
	}
	/**
	 * Anything that is not a cookie from registerCleanup, null included, is ignored.
	 */
	public static synchronized void cancelCleanup(Object cookie) {
		if (!(cookie instanceof CleanupFunc)) {
			return;
		}
		((CleanupFunc)cookie).fn = null;
	}
	
	// Currently a no-op
	public static void dumpObj(Object o, String label, PrintStream ...streams) {
		return;
	}
	// Currently a no-op
	private static void dumpObjAux(PrintStream ps, int level, String label, Class<?> clazz, Object instance) {
	} // END dumpObjAux
	
	private static final Map<Class<?>,PrintStream> CLMAP = new HashMap<>();
	/**
	 * Caches one debug stream per class, labeled with the name less the "mivelia." prefix, e.g.
	 * "<util.SysUtils>".
	 */
	public static PrintStream CLNote(Class<?> clazz) {
		PrintStream ps = CLMAP.get(clazz);
		if (ps == null) {
			final String CNBUFF = stripClassPrefix(clazz.getCanonicalName(), "mivelia."),
			PSLABEL = "<" + CNBUFF + ">";
			ps = Constants.debugLaunch(PSLABEL);
			CLMAP.put(clazz, ps);
		}
		return ps;
	}
	
	public static URL getEWResource(final String path) {
		// Looks up under "res/" through the launcher's loader; getEWStream uses the path exactly
		// as given, so its callers supply any "res/" themselves.
		return Launch.getOwnLoader().getResource("res/"+path);
	}
	
	public static InputStream getEWStream(final String path) {
		return Launch.getOwnLoader().getResourceAsStream(path);
	}
	
	public static String loadTextResource(final String path) throws IOException {
		try (final Scanner s = new Scanner(getEWStream("res/"+path))) {
		    // The "\\A" delimiter matches only at the start of input, so next() returns the whole
		    // stream as one token; an empty resource yields null rather than "".
		    return s.useDelimiter("\\A").hasNext() ? s.next() : null;
		}
	}
	
	/**
	 * Removes the prefix and one following '.' or '$'. For example, "mivelia.util.SysUtils" with
	 * "mivelia." gives "util.SysUtils". A name equal to the prefix comes back unchanged, and null
	 * gives "".
	 */
	public static String stripClassPrefix(String className, String pkgPrefix) {
		if (className == null) {
			return "";
		}
		int idx = 0;
		if (pkgPrefix != null && className.startsWith(pkgPrefix)) {
			idx = pkgPrefix.length();
			if (idx < className.length()) {
				final char delx = className.charAt(idx);
				// Both delimiters share ++idx, so just one character after the prefix is skipped
				// and any other character is kept: with prefix "mivelia", "miveliaX" gives "X".
				switch(delx) {
				case '$':
				case '.':
					++idx;
				default:
					// This space left intentionally blank
				}
				className = className.substring(idx);
			}
		}
		return className;
	}
	
	/**
	 * Builds the command: launcher path, the rest of the running JRE components, then -cp with the
	 * classpath and main class when no jar path is set, or -jar with the jar name, then saved
	 * arguments, then xtraFlags. The new process starts from a shutdown cleanup, so it begins only
	 * as this JVM exits.
	 */
	public static void relaunchProgram(Collection<String> xtraFlags, Runnable pushChanges) throws IllegalStateException {
		final Logger LOG = Log.getFor(EncryptionWizard.class);
		final List<String> CMDLINE = Self.getRunningJREComponents();
		// The first component is the launcher path and goes to Command separately; the remaining
		// components stay at the front of CMDLINE.
		final String JAVAPATH = CMDLINE.remove(0);
		boolean script = false;
		try {
			final Path jl = Paths.get(JAVAPATH);
			boolean ok = Files.isRegularFile(jl) && Files.isExecutable(jl);
			script = ok;
		} catch (Exception e) {
			// Unexpected, this is a quasi-sanity check
			script = false;
			LOG.error("Restart safety check failure:  {}", e);
		} finally {
			// The throw sits in finally, so it fires both when the path is not an executable
			// regular file and when the check itself threw.
			if (!script) {
				throw new IllegalStateException("Restart failed:  " + JAVAPATH + " is no longer a valid Java launcher, even though it started this program!");
			}
		}
		if (Constants.JAR_FILE_PATH == null) {
			CMDLINE.add("-cp");
			CMDLINE.add(System.getProperty("java.class.path"));
			CMDLINE.add(EncryptionWizard.class.getCanonicalName());
		} else {
			CMDLINE.add("-jar");
			CMDLINE.add(Constants.JAR_FILE_NAME);
		}
		if (ORIG_ARGS != null) {
			for (final String fa : ORIG_ARGS) {
				CMDLINE.add(fa);
			}
		}
		if (xtraFlags != null) {
			for (final String xf : xtraFlags) {
				CMDLINE.add(xf);
			}
		}
		final Command jlcmd = new Command("restart JRE launch", JAVAPATH, CMDLINE);
		// Output and error are inherited, so the child writes to this process's streams; returning
		// 0 keeps the hook from logging a failure.
		final Object cookie = registerCleanup("JRE relaunch", (os) -> {
			final ProcessBuilder pb = jlcmd.makePB();
			pb.redirectError(ProcessBuilder.Redirect.INHERIT);
			pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			pb.start();
			return 0;
		});
		// If pushChanges throws, the relaunch cleanup is cancelled and the method returns without
		// exiting, so the program keeps running. A RuntimeException carrying a cause is unwrapped
		// first, so the log shows the wrapped exception.
		if(pushChanges != null) {
			try {
				LOG.info("Pre-restart routine firing");
				pushChanges.run();
				LOG.info("Pre-restart routine finished");
			} catch (Throwable any) {
				Throwable rslt = any;
				if ((any instanceof RuntimeException) && (any.getCause() != null)) {
					rslt = any.getCause();
				}
				LOG.error("Restart aborted due to pre-restart error:  " + Log.d(rslt), rslt);
				cancelCleanup(cookie);
				return;
			}
		}
		LOG.info("RESTARTING WITH {}", jlcmd);
		// Exiting fires the shutdown hook, which starts the new process.
		EncryptionWizard.exit(EncryptionWizard.EXIT.SUCCESS);		
	}
	
	// Required thing to do on launch.
	public static void registerStartupData(String[] argv, Path basedir) {
		// A null or empty argv leaves any earlier saved arguments in place.
		if (argv != null && argv.length > 0) {
			ORIG_ARGS = Arrays.copyOf(argv, argv.length);
		}
		// It's possible that this can fail and we have to keep on going ...
		boolean ukok = false;
		do {
			// basedir must be non-null on the first pass. If its absolute path has no java.io.File
			// form, as on a non-default file system, the loop retries with a path on the default
			// file system, so it ends after at most two passes.
			USER_BASE_DIR = Objects.requireNonNull(basedir).toAbsolutePath();
			try {
				USER_BASE_DIR.toFile();
				ukok = true;
			} catch (UnsupportedOperationException uoe) {
				// Fall back to a relative path on the default file system
				basedir = Paths.get("");
			}
		} while (!ukok);
		// Touching Cleaning here runs its static initializer, installing the shutdown hook at
		// startup; the checkError result is not used.
		Cleaning.DBGPRINT.checkError();
	}
	
	public static Path getUserBaseDir() {
		return USER_BASE_DIR;
	}
	
	// Details that are "safe" to reveal
	public static class SI {
		/**
		 * Filled by gatherSystemInfo; each element is one row already joined and escaped by cc.
		 */
		public List<String> general, allprefs, env, sysprops, sclibs, scprovs;
		public final String gathered;
		
		private SI() {
			this.gathered = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date());
		}
		
		// System information is HTML ready, so anything using HTML tags must indicate
		// appropriate opening and closing markup for each use
		// Also includes exterior whitespace
		public void dump(PrintStream where, String hOpen, String hClose, String rOpen, String rClose) {
			where.format("Gathered %s\n", gathered);
			where.println();
			where.print(hOpen);
			where.print("Encryption Wizard");
			where.println(hClose);
			// Each section is a heading wrapped in hOpen and hClose followed by one row per entry
			// wrapped in rOpen and rClose; empty strings give plain text. All six lists must be
			// non-null, which gatherSystemInfo ensures.
			for (final String g : general) {
				where.print(rOpen);
				where.print(g);
				where.println(rClose);
			}
			where.print(hOpen);
			where.print("Program State");
			where.println(hClose);
			for (final String ap : allprefs) {
				where.print(rOpen);
				where.print(ap);
				where.println(rClose);
			}
			where.print(hOpen);
			where.print("Environment Variables");
			where.println(hClose);
			for (final String e : env) {
				where.print(rOpen);
				where.print(e);
				where.println(rClose);
			}
			where.print(hOpen);
			where.print("System Properties");
			where.println(hClose);
			for (final String sp : sysprops) {
				where.print(rOpen);
				where.print(sp);
				where.println(rClose);
			}
			where.print(hOpen);
			where.print("Smartcard Library Configuration");
			where.println(hClose);
			for (final String sl : sclibs) {
				where.print(rOpen);
				where.print(sl);
				where.println(rClose);
			}
			where.print(hOpen);
			where.print("Smartcard Providers");
			where.println(hClose);
			for (final String sp : scprovs) {
				where.print(rOpen);
				where.print(sp);
				where.println(rClose);
			}
			where.print(hOpen);
			where.print("End of system information");
			where.println(hClose);
		}
	}
	/**
	 * Appends each argument followed by a space, e.g. ("a", null) gives "a |null| ". Newline and
	 * carriage-return characters become the two-character text \n and \r, so every row stays on
	 * one line. No arguments adds no row.
	 */
	private static void cc(List<String> acc, final String ...args) {
		if (args == null || args.length == 0) {
			return;
		}
		final StringBuilder strb = new StringBuilder(100);
		for (final String a : args) {
			strb.append(((a == null) ? "|null|" : a).replaceAll("\\n", "\\\\n").replaceAll("\\r", "\\\\r")).append(' ');
		}
		acc.add(strb.toString());
	}
	public static SI gatherSystemInfo(final boolean xml) {
		final SI rv = new SI();
		final String ctg = ">3.5:m62:=RELEASE-3.5.3:^1:@3da98d587f1a:0-0bb319dbceb4";
		// With xml set, angle brackets become entities so the value can sit inside markup.
		final String ctgp = (xml ? ctg.replaceAll("\\<", "&lt;").replaceAll("\\>", "&gt;") : ctg);
		List<String> acc = new ArrayList<>();
		// 1. EW!
		cc(acc, "Version:", Constants.VERSION);
		cc(acc, "Implementation:", Constants.IMPLEMENTATION);
		cc(acc, "Configuration Short Name:", Constants.CONFIG_TAG);
		cc(acc, "Configuration Source:", ctgp);
		cc(acc, "Java Runtime:", Integer.toString(Constants.JRE_VERSION[0]), Integer.toString(Constants.JRE_VERSION[1]), Integer.toString(Constants.JRE_VERSION[2]));
		final DesktopProvider dpr = DesktopProvider.getInstance();
		cc(acc, "OS Family:", dpr.osFamily());
		cc(acc, "Data Path:", dpr.getApplicationDataPath(false).toString());
		cc(acc, "Desktop Path:", dpr.getDesktopPathString());
		final Hut8 h8 = Hut8.getActive();
		cc(acc, "Crypto:", "fisloaded", Boolean.toString(h8.isFIPSLoaded()), "high", Boolean.toString(Hut8.unlimitedKeys()), h8.getName(), "ekeys#", Integer.toString(EscrowKeyManager.getManager().size())); 
		rv.general = acc;
		// 2. Prefs
		// Use a SORTED map.  Sorted.
		final ConfigManager prefs = ConfigManager.getPreferences();
		// The TreeMap orders the rows by preference name.
		SortedMap<String,String> map = new TreeMap<>();
		for (final String pn : prefs.validPreferenceNames()) {
			String msg = "";
			final int cat = prefs.prefStatusCategoryNum(pn);
			// Prefix marks the preference status category
			switch(cat) {
			case 0:
				msg = "";
				break;
			case 1:
				msg = "*";
				break;
			case 2:
				msg = "^";
				break;
			default:
				throw new IllegalStateException("category " + cat + " makes no sense for " + pn);
			}
			msg = msg + prefs.getAsString(pn);
			map.put(pn, msg);
		}
		acc = new ArrayList<>(map.size());
		for (String pn : map.keySet()) {
			cc(acc, pn, "=", map.get(pn));
		}
		rv.allprefs = acc;
		// 3. System env!
		map = new TreeMap<>(System.getenv());
		acc = new ArrayList<>(map.size());
		for (String pn : map.keySet()) {
			cc(acc, pn, "=", map.get(pn));
		}
		rv.env = acc;
		// 4. System properties
		// Also, keep in mind that sysprops do NOT come back as a map
		final Properties props = System.getProperties();
		map = new TreeMap<>();
		// stringPropertyNames covers only entries whose key and value are both strings.
		for (String pn : props.stringPropertyNames()) {
			map.put(pn, props.getProperty(pn));
		}
		acc = new ArrayList<>(map.size());
		for (String pn : map.keySet()) {
			cc(acc, pn, "=", map.get(pn));
		}
		rv.sysprops = acc;
		// 5. Smartcard libraries
		acc = new ArrayList<>();
		// Any failure, a failed cast included, becomes a single row so the rest of the report
		// still comes back.
		try {
			final SmartCard sc = SmartCard.getSmartCard();
			final SmartCardImpl impl = (SmartCardImpl) sc;
			final SmartCardLibraries libs = impl.getSmartCardLibs();
			if (libs != null) {
				for (final SmartCardLibrary cl : libs.getLibrary()) {
					cc(acc, "Name:", cl.getName(), "OS:", cl.getOs(), "Path:", cl.getPath());
				}
			}
		} catch (Throwable any) {
			cc(acc, "Smart card library data malfunction");
		}
		rv.sclibs = acc;
		// 6.  Smart card providers are just like smart card libs
		acc = new ArrayList<>();
		// Same guard as the library section, for the provider list.
		try {
			final SmartCard sc = SmartCard.getSmartCard();
			final SmartCardImpl scimpl = (SmartCardImpl) sc;
			final List<Pkcs11EWProvider> scp = scimpl.getProviders();
			if (scp != null) {
				for (final Pkcs11EWProvider p11smashed : scp) {
					cc(acc, "Name:", p11smashed.getProvider().getName(), "Path:", p11smashed.getLibraryPath(), p11smashed.getProvider().getInfo());
				}
			}
		} catch (Throwable any) {
			cc(acc, "Smart card provider data malfunction");
		}
		rv.scprovs = acc;
		return rv;
	}// END gatherSystemInfo
	
	/* Class lookup order:
	 * system loader for java.* classes, then our own URLs, then the parent loader.
	 * Resources are looked up in our own URLs before the parent.
	 */
	private static final class SelfishLoader extends URLClassLoader {
		private static final PrintStream DBG;
		private ClassLoader system;
		static {
			PrintStream init = Constants.nullsinkprinter();
			// DBG stays a null sink unless "selfish" debugging is on; then it writes to
			// selfish.log in the temp directory, and an open failure keeps the null sink.
			if(Constants.isDebug("selfish")) {
				try {
					init = Constants.toggledPrefixed("selfish", Files.newOutputStream(FileUtils.Temp.dir.resolve("selfish.log")), "!!<Selfish>");
				} catch (IOException ioe) {
					// keep the null sink
				}
			}
			DBG = init;
			DBG.println("INIT");
		}
		private SelfishLoader(URL[] urls) {
			// The parent is the launcher's own loader; the system loader is stored separately for
			// java.* lookups.
			super(urls, Launch.getOwnLoader());
			system = ClassLoader.getSystemClassLoader();
			DBG.format("ready with %d URL(s), system classloader is %s%n", urls.length, (system != null ? "stored" : "null") );
		}
		
		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// A class found in both this loader's URLs and the parent comes from this loader.
			// java.* names go to the system loader first, since an ordinary loader may not define
			// them; after findClass misses, super.loadClass delegates to the parent first.
			Class<?> rslt = findLoadedClass(name);
			DBG.format("previously loaded %s is %s, ", name, rslt);
			// Tier 0:  built-ins
			if (rslt == null) {
				if (system != null) {
					if (name.startsWith("java.")) {
						try {
							DBG.format("trying system loader, ");
							rslt = system.loadClass(name);
						} catch (ClassNotFoundException cnf) {
							rslt = null;
						}
					}
				}
				// Tier 1: ours (first) ...
				if (rslt == null) {
					try {
						DBG.format("checking our own paths, ");
						rslt = findClass(name);
					} catch (ClassNotFoundException xnf) {
						// Tier 2: parent (last)
						DBG.format("delegating to parent, ");
						rslt = super.loadClass(name, resolve);
					}
				}
			}//END no previous
			// rslt cannot be null here: each tier either found the class or super.loadClass threw.
			if (resolve) {
				resolveClass(rslt);
			}
			DBG.format("returning %s%n", rslt);
			return rslt;
		}//END loadClass()
		
		@Override
		public URL getResource(String name) {
			DBG.format("getResource on %s: ", name);
			URL rslt = null;
			// Tier 1: front-first stuff
			if (rslt == null) {
				// Own URLs come first; on a miss, super.getResource applies the usual parent-first
				// search.
				rslt = findResource(name);
				DBG.format("our own loader found %s, ", rslt);
				// Tier 2: back-last stuff
				if (rslt == null) {
					DBG.format("delegating to parent, ");
					rslt = super.getResource(name);
				}
			}
			DBG.format("returning %s%n", rslt);
			return rslt;
		}//END getResource
		
		@Override
		public Enumeration<URL> getResources(String name) throws IOException {
			// Own entries are listed before the parent's, and duplicates are kept.
			List<URL> acc = new ArrayList<>();
			acc.addAll(Collections.list(findResources(name)));
			if (getParent() != null) {
				acc.addAll(Collections.list(getParent().getResources(name)));
			}
			return Collections.enumeration(acc);
		}
	}//END SelfishLoader
	
	public static URLClassLoader selfishLoader(URL[] urls) {
		return new SelfishLoader(urls);
	}
	
	/**
	 * elapsed grows only on stop, so elapsedNanos leaves out a span still running. The timer
	 * source is read as nanoseconds by format.
	 */
	public static final class Stopwatch {
		/**
		 * Returned by pause; closing it restarts the watch, so try (T t = sw.pause()) { ... }
		 * leaves the block's time out. It restarts even a watch that was already stopped before
		 * pause.
		 */
		public class T implements AutoCloseable {
			private final Stopwatch that = Stopwatch.this;
			// Resumes the stopwatch when closed
			public final void close() {
				if (!that.running) {
					that.start();
				}
			}
		}
		public static Stopwatch GO() {
			return new Stopwatch().start();
		}
		/**
		 * A zero-offset zone makes format render durations as UTC times of day.
		 */
		private static final TimeZone UTC = TimeZone.getTimeZone("GMT+0");
		private long elapsed = 0L, lastzero = 0L;
		private boolean running = false;
		private Callable<Long> timefn;
		
		// Allows a custom timer source
		public Stopwatch(Callable<Long> fn) {
			timefn = Objects.requireNonNull(fn);
		}
		
		public Stopwatch() {
			this(() -> System.nanoTime());
		}
		
		private final long time() {
			try {
				return timefn.call();
			} catch (Exception x) {
				// Checked exceptions from the timer source are rethrown unchecked, so start and
				// stop declare none.
				throw new RuntimeException("Stopwatch timer callback exception", x);
			}
		}
		
		public final Stopwatch start() {
			if (!running) {
				lastzero = time();
				running = true;
			}
			return this;
		}
		public final Stopwatch stop() {
			if (running) {
				// Started at 1000 and stopped at 4000 adds 3000.
				elapsed += (time() - lastzero);
				running = false;
			}
			return this;
		}
		public final T pause() {
			if (running) {
				stop();
			}
			return new T();
		}
		public final Stopwatch reset() {
			// Stopping first leaves running false, so a reset watch must be started again.
			stop();
			lastzero = elapsed = 0L;
			return this;
		}
		
		public final long elapsedNanos() {
			return elapsed;
		}
		
		public String format() {
			long lelapsed = elapsedNanos();
			long millis, seconds, minutes, hours, days;
			long totalDays = 0L;
			// Split off whole days so the remainder fits in a single day
			do {
				millis = TimeUnit.NANOSECONDS.toMillis(lelapsed);
				seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
				minutes = TimeUnit.SECONDS.toMinutes(seconds);
				hours = TimeUnit.MINUTES.toHours(minutes);
				days = TimeUnit.HOURS.toDays(hours);
				if (days > 0L) {
					totalDays = days;
					lelapsed -= TimeUnit.DAYS.toNanos(days);
				}
			} while (days > 0L);
			SimpleDateFormat sdf = null;
			// Picks the coarsest nonzero unit: 2,500 ms gives "02.500" and 42 ms gives "042ms".
			if (totalDays > 0L) {
				sdf = new SimpleDateFormat(String.format("'%s day(s)' HH:mm:ss.S", Long.toString(totalDays)));
			} else if (hours > 0L) {
				sdf = new SimpleDateFormat("HH:mm:ss.S");
			} else if (minutes > 0L) {
				sdf = new SimpleDateFormat("mm:ss.S");
			} else if (seconds > 0L) {
				sdf = new SimpleDateFormat("ss.SSS");
			} else {
				sdf = new SimpleDateFormat("SSS'ms'");
			}
			sdf.setTimeZone(UTC);
			// millis comes from the last pass, so it is the remainder below one day, shown as a
			// UTC time of day.
			return sdf.format(new Date(millis));
		}//END format
		
		@Override
		public String toString() {
			return String.format("Stopwatch[%d -> %s]", elapsed, format());
		}
	}//END Stopwatch
	
	@SafeVarargs
	public static <T> T getFirst(T ...args) {
		// Returns the first non-null argument, or null when all are null or none are given.
		for (T t : args) {
			if (t != null) {
				return t;
			}
		}
		return null;
	}
	
	// Copies the array, keeping its component type, without null elements
	@SuppressWarnings("unchecked")
	public static <T> T[] copyStripNulls(T[] input) {
		T[] rv = null;
		if (input != null) {
			// The generator builds an array of the input's runtime component type, so a String[]
			// gives back a String[]: {"a", null, "b"} becomes {"a", "b"}. Null input returns null.
			rv = (T[]) Arrays.stream(input)
						.filter(Objects::nonNull)
						.toArray(len -> (Object[])Array.newInstance(input.getClass().getComponentType(), len));
		}
		return rv;
	}
	
	/**
	 * Like Callable, but takes any number of arguments of any type.
	 */
	public interface CallableN<V> {
		public V call(Object ...args) throws Exception;
	}
}//END SysUtils
