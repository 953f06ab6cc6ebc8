/*
 * Groups static file-system helpers: deletion, renaming and closing with retries, stream copying,
 * output and config file opening, file-name splitting and extension checks, path comparison and
 * name sanitizing, parallel tree walking, resource extraction, permission tightening, and random
 * or temporary file names. Heavier state lives in the nested holders Shared, Rng and Temp, which
 * Java initializes only when one of their fields is first read. Temporary paths from temp() and
 * unlinkAtShutdown() go into Temp's lists, which a registered cleanup hook drains. The config
 * directory is fixed by the first getConfigFile call, and writingConfigFile relies on that value
 * having been set.
 */
package mivelia.util;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.io.EWFile;
import mivelia.io.NonClosingOutputStream;
import mivelia.util.desktop.DesktopProvider;
import mivelia.util.task.Job;
import mivelia.util.task.JobManager;
import mivelia.util.task.Jobs;
import mivelia.wizard.EncryptionWizard;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;

/**
 * Holds only static members and nested types; it is final, and the nested holders keep the costly
 * setup away from callers that never touch it.
 */
public final class FileUtils {
	
	/**
	 * Start of every name made by temp() and randsiblingtmp(); TMP_SUFFIX is the matching ending
	 * those names carry.
	 */
	public static final String TMP_PREFIX="ewzd.";
	public static final String TMP_SUFFIX=".tmp";
	
	
	static { Class<?> clazz = FileUtils.class; SysUtils.CLNote(clazz).println("INIT"); }
	/**
	 * Lazy holder: its logger, buffer size and root set are built on the first read of any of its
	 * fields, not when FileUtils itself loads.
	 */
	private static class Shared {
		static { SysUtils.CLNote(Shared.class).println("INIT"); }
		static final Logger LOGGER = Log.getFor(FileUtils.class);
		/**
		 * Copy buffer size for copyStream, read from the "io.copybuf" static parameter with 8192
		 * passed as the default.
		 */
		static final int BUFSIZE = EncryptionWizard.getStaticParam("io.copybuf","copying buffer size",8192);
		/**
		 * Snapshot of the default file system's roots, taken once and wrapped as unmodifiable;
		 * roots that appear later are not in it.
		 */
		static final Set<Path> ROOTS = StreamSupport.stream(FileSystems.getDefault().getRootDirectories().spliterator(), false)
				.peek(it->LOGGER.trace("Discovered filesystem root {}",it))
				.collect(Collectors.collectingAndThen(Collectors.toSet(),Collections::unmodifiableSet))
			;
	}
	
	/**
	 * Separate holder so the secure generator is fetched only when randsibling first runs. If no
	 * generator is obtained, class init fails with ExceptionInInitializerError, and by Java's
	 * rules any later use of Rng then fails with NoClassDefFoundError.
	 */
	private static class Rng {
		private static final SecureRandom RNG;
		static {
			SysUtils.CLNote(Rng.class).println("INIT");
			SecureRandom sr = null;
			try {
				sr = Hut8.getActive().getSecureRandom();
			} catch (GeneralSecurityException gse) {
				Shared.LOGGER.error("Failed to fetch FileUtils output RNG source",gse);
			}
			if (sr == null) { throw new ExceptionInInitializerError("secure PRNG creation failure in FileUtils"); }
			RNG = sr;
		}
	}
	
	// Closes up to three times, pausing and requesting a GC after each close.
	public static void close_seriously(Closeable c) {
		// This outer loop runs exactly once: rt_long starts equal to r and is set to null after
		// the body, so it only scopes r.
		for (Runtime r=Runtime.getRuntime(), rt_long=r; rt_long != null; rt_long=null) {
			// Each successful close is followed by a 10 ms sleep and a GC request, then the next
			// of the three rounds; any IOException or interrupt breaks out. A null c throws
			// NullPointerException, which is not caught.
			for (int it=3; it>0; it--) {
				try {
					c.close();
					Thread.sleep(10L);
					r.gc();
					continue;
				} catch (IOException|InterruptedException boop) {}
				// stop on the first failure
				break;
			}
		}
	}
	
	// Removes the destination first, then retries the move a few times
	// until the source is gone.
	public static boolean rename_seriously(final Path src, final Path dest) {
		// A missing source gives false at once; nothing is deleted or moved.
		if (Files.notExists(src)) {
			Shared.LOGGER.warn("Cannot rename; source file '{}' does not exist!",src);
			return false;
		}
		// Holds the first FileAlreadyExistsException seen; it is rethrown, wrapped in
		// InternalError, only if the rename ends up failing.
		FileAlreadyExistsException deferred_toss=null;
		boolean has_moved = false;
		try {
			int tries=0;
			// The destination is cleared first with up to three delete attempts; the result is
			// ignored because REPLACE_EXISTING also covers an existing target.
			unlink(dest);
			for (;;) {
				tries++;
				try {
					Thread.sleep(10L);
					// Each attempt sleeps 10 ms before and after the move; a
					// FileAlreadyExistsException is logged once and the loop keeps going.
					Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING);
					Thread.sleep(10L);
				} catch (FileAlreadyExistsException alreadyExists) {
					if (deferred_toss == null) {
						Shared.LOGGER.error("Java bug 8021384 detected, will try to work around it.  Stack trace follows.",alreadyExists);
						deferred_toss = alreadyExists;
					}
				} catch (InterruptedException ignored) {}
				// At most three moves: with the source still present after tries 1 and 2, the loop
				// repeats; after try 3 it stops. Success needs the destination present and the
				// source gone.
				if (Files.exists(src) && tries < 3) { continue; }
				has_moved = Files.exists(dest) && Files.notExists(src);
				break;
			}
		} catch (IOException ioazz) {
			Shared.LOGGER.error("Failed to rename file",ioazz);
			has_moved = false;
		} finally {
			if (has_moved) {
				Shared.LOGGER.trace("mv {} -> {}",src,dest);
			} else {
				Shared.LOGGER.error("Failed to rename '{}' to '{}'",src,dest);
				// Thrown from the finally block, so it replaces the false return whenever the
				// failure followed a FileAlreadyExistsException.
				if (deferred_toss != null) { throw new InternalError("Java bug 8021384",deferred_toss); }
			}
		}
		return has_moved;
	}
	// A negative attempt count means unlimited, zero means the default of three.
	private static boolean unlinkImpl(final Path it, int max_attempts, final Consumer<String> msgr) throws Exception {

		// Files.notExists is false when existence cannot be determined, so such a path still goes
		// through the deletion attempts.
		if (Files.notExists(it)) { return true; }

		String limitstr;
		if (max_attempts < 0) {
			// Integer.MAX_VALUE serves as the unlimited count; limitstr only feeds the progress
			// messages.
			max_attempts = Integer.MAX_VALUE;
			limitstr = "<unlimited>";
		} else {
			if (max_attempts == 0) { max_attempts = 3; }
			limitstr = Integer.toString(max_attempts);
		}
		int tries=0;
		for (;;) {

			tries++;
			msgr.accept(String.format("Deletion on '%s' attempt %d of %s.", it, tries, limitstr));
			try {
				// Each attempt requests a GC and sleeps 250 ms before deleting, so the default
				// three attempts spend about 750 ms sleeping.
				System.gc();
				Thread.sleep(250L);
				Files.delete(it);
			} catch (Exception fuk) {
				msgr.accept(String.format("Attempt %d failed (%s):  %s", tries, fuk.getClass().getName(), fuk.getMessage()));
				// A non-empty directory cannot succeed on retry, so the loop stops; the path still
				// exists, so the result is false.
				if (fuk instanceof DirectoryNotEmptyException) { break; }
				// other failures fall through to the retry check
			}
			// Example with max_attempts 3: deletes fail on tries 1 and 2 and succeed on 3, the
			// path is gone, the loop exits and "after 3 attempt(s)" is reported.
			if (Files.exists(it) && tries < max_attempts) { continue; }
			break;

		}
		if (Files.notExists(it)) {
			msgr.accept(String.format("Deleted '%s' after %d attempt(s).", it, tries));
			return true;
		}
		msgr.accept(String.format("Tried to delete '%s' but failed after %d attempts, giving up.", it, tries));
		return false;
	}
	/**
	 * A null path counts as already deleted. Any exception, including an interrupt during the
	 * sleep or one thrown by msgr, turns into false.
	 */
	public static boolean unlink(final Path it, int max_attempts, final Consumer<String> msgr) {
		if (it==null) { return true; }
		boolean failed; try {
			failed = ! unlinkImpl(it, max_attempts, msgr);
		} catch (Exception ex) {
			failed = true;
		}
		return ! failed;
	}
	/**
	 * Three attempts with every progress message discarded.
	 */
	public static boolean unlink(final Path it) {
		boolean destroyed;
		destroyed = unlink(it, 3, (x)->{});
		return destroyed;
	}
	/**
	 * When immediate deletion fails the path goes to the shutdown cleanup list, which also
	 * triggers Temp's initialization if it has not run yet.
	 */
	public static void unlinkNowOrEventually(final Path t) {
		if (! unlink(t)) {
			unlinkAtShutdown(t);
		}
	}
	public static Set<Path> roots() {
		return Shared.ROOTS;
	}
	/**
	 * Copies until read returns a non-positive count and returns the total bytes written; neither
	 * stream is flushed or closed here.
	 */
	public static long copyStream(final InputStream ip, final OutputStream op) throws IOException {
		long ksz=0L;
		int k_=0;
		final byte[] buf = new byte[Shared.BUFSIZE];
		while ((k_=ip.read(buf))>0) { op.write(buf,0,k_); ksz+=k_; }
		return ksz;
	}
	/**
	 * A null path does nothing, and so does an existing directory (Files.isDirectory follows
	 * links). Failures are rethrown unchecked with the path in the message.
	 */
	public static void ensureDir(final Path d) throws UncheckedIOException {
		if (d==null) { return; }
		if (Files.isDirectory(d)) { return; }
		try {
			// anything non-directory in the way is removed first
			Files.deleteIfExists(d);
			Files.createDirectories(d);
		} catch (IOException ex) {
			throw new UncheckedIOException("Failed creating directory path " + d.toString(), ex);
		}
	}
	/**
	 * "-" writes to standard output, "+name" appends to name, any other name truncates. Examples:
	 * "+log.txt" appends to log.txt, while "" and a lone "+" log an error and return null. pflag
	 * is always assigned before use, since a name shorter than one character returns early.
	 */
	public static NamedOpenFile openOUTFILE(String o_fn) {
		int fn_l = Objects.requireNonNull(o_fn,"null OUTFILE name given!").length();
		char pflag;
		if (fn_l < 1 || ((pflag = o_fn.charAt(0)) == '+' && fn_l < 2)) {
			Shared.LOGGER.error("OUTFILE name is empty");
			return null;
		}
		NamedOpenFile out = null;
		if (o_fn.equals("-")) {
			// The standard-output entry uses the private constructor, so "standard output" is only
			// a label path and is never resolved or opened.
			Path dfp = Paths.get("standard output");
			out = new NamedOpenFile(dfp);
			// NonClosingOutputStream lets the writer be closed without closing System.out; the
			// true flag turns on autoflush for println calls.
			out.writer = new PrintWriter(new NonClosingOutputStream(System.out),true);
		} else {
			final EnumSet<StandardOpenOption> opt_oup = EnumSet.of(StandardOpenOption.CREATE,StandardOpenOption.WRITE);
			if (pflag == '+') {
				// a leading '+' is an append directive
				o_fn = o_fn.substring(1);
				opt_oup.add(StandardOpenOption.APPEND);
			} else {
				opt_oup.add(StandardOpenOption.TRUNCATE_EXISTING);
			}
			// Open errors are stored rather than thrown, so callers need checkOpen().
			// sanePermissions(…, false) then restricts the file to its owner; it returns at once
			// when the file does not exist.
			out = new NamedOpenFile(Paths.get(o_fn), Charset.defaultCharset(), opt_oup.toArray(new StandardOpenOption[0]));
			sanePermissions(out.pathname, false);
		}
		return out;
	}
	
	// An output file path together with its open writer.
	public static class NamedOpenFile {
		/**
		 * Both are read once at class init from the "io.outfile" debug setting; debug is the
		 * stream that gets the open and close trace lines.
		 */
		private static final boolean debugging;
		private static final PrintStream debug;
		
		static { Class<?> clazz = NamedOpenFile.class; SysUtils.CLNote(clazz).println("INIT"); }
		static { debugging=Constants.isDebug("io.outfile"); debug=Constants.toggledErr("io.outfile"); }
		
		public final Path pathname;
		/**
		 * Set only when construction fails; checkOpen() rethrows it.
		 */
		private IOException failure=null;
		/**
		 * Null after a failed open; openOUTFILE fills it in afterwards for the standard-output
		 * case.
		 */
		public PrintWriter writer;
		/**
		 * Resolves spec against the user base directory (an absolute spec stays as it is), opens a
		 * buffered writer with the given options, then replaces spec with its real path, which
		 * resolves any symbolic links.
		 */
		public NamedOpenFile(Path spec, Charset cs, OpenOption... oo) {
			PrintWriter pw = null;
			try {
				// relative names are resolved against the user's base directory
				spec = SysUtils.getUserBaseDir().resolve(Objects.requireNonNull(spec,"NOF cannot take a null path"));
				BufferedWriter osw = Files.newBufferedWriter(spec,Objects.requireNonNull(cs),oo);
				debug.println("opened writer for " + spec.toString());
				try {
					spec = spec.toRealPath();
				} catch (IOException rpex) {
					Shared.LOGGER.warn("NOF pathname still doesn't exist even after the writer!");
					throw rpex;
				}
				if (debugging) {
					// In debug mode the writer logs its first close only; the unclosed flag makes
					// later close() calls return without doing anything.
					pw = new PrintWriter(osw) {
						private boolean unclosed = true;
						@Override public void close() {
							if (! unclosed) { return; }
							debug.println("calling close for " + NamedOpenFile.this.pathname.toString());
							super.close();
							unclosed = false;
						}
					};
				} else {
					pw = new PrintWriter(osw);
				}
			} catch (IOException ex) {
				failure=ex;
				Shared.LOGGER.error("NOF failure",ex);
			} finally {
				// Assigning in finally gives the final pathname a value on both paths; after a
				// failure it holds whatever spec had reached.
				this.pathname=spec;
				writer=pw;
			}
		}

		private NamedOpenFile(Path it) { pathname=it; writer=null; }
		/**
		 * Closes the writer through close_seriously, then reopens the path with
		 * Files.newOutputStream's default options, which create the file or truncate it. The
		 * caller owns and must close the returned stream.
		 */
		public OutputStream restream() throws IOException {
			close_seriously(writer);
			OutputStream os = Files.newOutputStream(pathname);
			return os;
		}
		public void checkOpen() throws IOException {
			if (failure!=null) { throw failure; }
		}
		
	}
	
	/**
	 * Uses the application data path from DesktopProvider as the prefix; the false argument is
	 * passed through unchanged.
	 */
	public static final Path getConfigFile(final String n) { return getConfigFile(DesktopProvider.getInstance().getApplicationDataPath(false),n); }
	
	/**
	 * Set once by the first successful getConfigFile call; later calls reuse it and ignore their
	 * own dprefix.
	 */
	private static Path _CFPATH = null;
	// the config directory is fixed by the first call
	public static final Path getConfigFile(Path dprefix, String n){
		try {
			// Example: a prefix D gives D/config-<CONFIG_TAG>, and n is resolved inside that, so
			// every later name lands in the same directory.
			if(_CFPATH==null) { _CFPATH = dprefix.resolve("config-"+Constants.CONFIG_TAG); }
			return _CFPATH.resolve(n);
		} catch (Exception ef) {
			// Failure returns a relative path named after the error message instead of null, so
			// callers get a path that will not point at a config file.
			String fn = Constants.EWFULL + " getConfigFile resolution failure";
			Shared.LOGGER.error(fn,ef);
			return Paths.get(fn);
		}
	}
	// Returns null on failure.
	public static final NamedOpenFile writingConfigFile(String cfn, Charset... cs) {
		NamedOpenFile no = null;
		try {
			Path b = getConfigFile(cfn);
			if (Files.notExists(_CFPATH)) {
				ensureDir(_CFPATH);
			}
			Files.deleteIfExists(b);
			// US-ASCII unless a charset is given
			Charset x = (cs!=null&&cs.length>0)?cs[0]:StandardCharsets.US_ASCII;
			no = new NamedOpenFile(b,x);
		} catch (Exception ex) {
			no = null;
			Shared.LOGGER.error("writingConfigFile failure",ex);
		}
		return no;
	}
	
	// if the dir doesn't exist you get nothing ;)
	public static List<Path> glob(final Path b, final String gp, Predicate<Path> acc) throws IOException {
		List<Path> out = new ArrayList<>();
		if (! Files.isDirectory(b)) { return out; }
		if (acc==null) { acc=(xx)->true; }
		try (DirectoryStream<Path> tusing = Files.newDirectoryStream(b,gp);) {
			for (Path tpath : tusing) { if (acc.test(tpath)) { out.add(tpath); } }
		} catch (DirectoryIteratorException abjure) {
			throw abjure.getCause();
		}
		return out;
	}
	
	// Note, does NOT accept null arguments
	public static boolean hasExtension(Object o, String x) {
		if (o == null || x == null) { throw new NullPointerException("hasExtension test on null argument"); }
		final String ostr = o.toString();
		final int xl = x.length();
		return ostr.regionMatches(true,ostr.length()-xl,x,0,xl);
	}
	/**
	 * Read from the "nosplitcache" debug setting on first use, then fixed.
	 */
	private static Boolean _nosplitcache = null;
	/**
	 * Keys are strings built on each call and held weakly, and values sit behind WeakReference, so
	 * entries can vanish at any GC and are then recomputed.
	 */
	private static WeakHashMap<Object,WeakReference<List<String>>> _splitCache = null;
	/**
	 * Takes a File's name, a Path's last element or a whole String and splits it on the first
	 * given separator, "." by default. String.split drops trailing empty parts: "a.tar.gz" gives
	 * [a, tar, gz], "name." gives [name] and ".bashrc" gives ["", bashrc]. A Path without a file
	 * name throws NullPointerException.
	 */
	public static List<String> splitSeparator(Object gp, Character... separator) {
		String src=null;
		if (gp instanceof File) {
			src = ((File)gp).getName();
		} else if (gp instanceof java.nio.file.Path) {
			src = ((java.nio.file.Path)gp).getFileName().toString();
		} else if (gp instanceof String) {
			src = (String)gp;
		} else {
			throw new IllegalArgumentException("splitExtension on neither a file nor a path");
		}
		String ssep = ((separator==null || separator.length <= 0)?".":separator[0].toString());
		// A char plus a String concatenates, giving a backslash-escaped regex, so "." matches a
		// literal dot and not any character.
		String pttn = '\\' + ssep;
		List<String> xt = null;
		if (_nosplitcache==null) { _nosplitcache = Constants.isDebug("nosplitcache"); }
		if (_nosplitcache) {
			xt = Arrays.asList(src.split(pttn));
		} else {
			final Object cach_key = src + "::" + pttn;
			// xt will be null if this key isn't there
			if (_splitCache!=null) {
				WeakReference<List<String>> wrl = _splitCache.get(cach_key);
				if (wrl!=null) { xt = wrl.get(); }
				// a collected entry is simply recomputed below
			} else {
				_splitCache = new WeakHashMap<>();
			}
			if (xt==null) {
				xt = Arrays.asList(src.split(pttn));
				WeakReference<List<String>> wrl = new WeakReference<>(xt);
				_splitCache.put(cach_key, wrl);
			}
			// callers get their own modifiable copy of the cached list
			xt = new LinkedList<>(xt);
		}
		return xt;
		
	}
	/**
	 * Returns the last segment, or "" when there is no separator: "archive.tar.gz" gives "gz",
	 * "README" gives "" and ".bashrc" gives "bashrc".
	 */
	public static String getExtension(Object o){
		if (o == null) { throw new NullPointerException("getExtension on null argument"); }
		List<String> sep_s = splitSeparator(o);
		String sfx = null;
		int sep_n = sep_s.size();
		if (sep_n == 1) {
			sfx = "";
		} else {
			sfx = sep_s.get(sep_n-1);
		}
		return sfx;
	}
	/**
	 * Drops the last segment and rejoins with ".": "a.tar.gz" gives "a.tar", "a.txt" gives "a" and
	 * ".bashrc" gives "". For a File or Path only the file name is used, so directories are not in
	 * the result.
	 */
	public static String stripExtension(Object o) {
		if (o==null) { throw new NullPointerException("stripExtension on null argument"); }
		List<String> x = splitSeparator(o);
		int n = x.size();
		if (n==1) { return x.get(0); }
		if (n==2) { return x.get(0); }
		x.remove(n-1);
		return StringUtils.join(x,".");
	}
	/**
	 * Lower-cases with the default locale and removes a single leading dot: ".TXT" gives "txt", ""
	 * stays "" and "..x" gives ".x".
	 */
	public static String normalizeExtension(String unx) {
		// throws NPE if unx is null
		unx = Objects.requireNonNull(unx,"normalizeExtension given a null argument").toLowerCase(Locale.getDefault());
		int ul = unx.length();
		if (ul > 0 && unx.charAt(0) == '.') {
			if (ul == 1) {
				// only "." is not a valid extension
				throw new IllegalArgumentException("invalid extension (only '.')");
			}
			unx = unx.substring(1);
		}
		return unx;
	}
	// The result is built with a String constructor of the first java.* class
	// found walking up from the argument's class.
	@SuppressWarnings("unchecked")
	public static <T> T ensureExtension(T o, String... xtA){
		// Object's name starts with "java", so the walk always stops. A String or java.io.File
		// qualifies at once and has a String constructor; a null o throws NullPointerException.
		Class<?> clazz = o.getClass();
		while (! clazz.getName().startsWith("java")) {
			clazz = clazz.getSuperclass();
		}
		return (T)ensureExtensionFull(clazz,o,xtA);
	}
	@SuppressWarnings("unchecked")
	public static <T> T ensureExtensionFull(Class<? extends T> klazz, T o, String... xtA){
		T toyield = null;
		if (xtA==null || xtA.length < 1) {
			throw new IllegalArgumentException("one or more extensions are required");
		}
		String cx = normalizeExtension(getExtension(o));
		boolean xa_ok = false;
		String sfx = null;
		for (String tx:xtA) {
			tx = normalizeExtension(tx);
			if (cx.equals(tx)) {
				toyield = o;
				xa_ok = true;
				break;
			} else if (sfx==null) {
				sfx = '.'+tx;
			}
		}
		if (! xa_ok) {
			try {
				// append the first listed extension; null if the type cannot be built
				toyield = (T)klazz.getConstructor(String.class).newInstance(o.toString()+sfx);
			} catch (InstantiationException|IllegalAccessException|IllegalArgumentException|InvocationTargetException|NoSuchMethodException|SecurityException what) {
				what.printStackTrace();
			}
		}
		return toyield;
	}
	@Deprecated
	public static String getNormalizedExtension(File o){
		// Same result as the Path overload, kept only for File callers.
		return normalizeExtension(getExtension(o));
	}
	public static String getNormalizedExtension(java.nio.file.Path o){
		return normalizeExtension(getExtension(o));
	}
	/**
	 * Null throws, an empty list gives null and one item gives its own base path. Otherwise only
	 * the first and last entries are compared: /a/b/c.txt and /a/b/d/e.txt share 2 elements,
	 * subpath gives a/b, and the root turns it into /a/b. A count of zero or less gives null.
	 */
	public static String getBasePath(List<EWFile> items) {
		if (items==null) { throw new NullPointerException("getEWBasePath null argument"); }
		int l = items.size();
		if (l==0) {
			return null;
		} else if (l==1) {
			return items.get(0).getBasePath().toString();
		}
		// Common prefix of the first and last entries, with the root re-attached.
		Path p0 = items.get(0).getFullPath();
		Path p1 = items.get(l-1).getFullPath();
		int pcl = getLongestCommonBaseElements(p0,p1,null);
		Path basis=null;
		if (pcl > 0) {
			basis = p0.subpath(0,pcl);
			Path root = p0.getRoot();
			if (root != null) {
				basis = root.resolve(basis);
			}
		}
		String basisStr = (basis==null ? null : basis.toString());
		return basisStr;
	}
	
	/// String convenience form of the Path version below.
	public static int getLongestCommonBaseElements(String p0, String p1, PrintStream o) {
		// Paths.get can throw InvalidPathException for either string.
		return getLongestCommonBaseElements(Paths.get(p0),Paths.get(p1),o);
	}
	
	/// Returns the longest number of base elements (various errors, most of which
	/// are related to having nothing in common, yield a value of < 0).  If the value
	/// returned is zero then at least their "drive letter" on Windows was the same.
	public static int getLongestCommonBaseElements(Path p0, Path p1, PrintStream o) {
		// Without a trace stream, output goes to a sink that discards it.
		if (o==null) { o = Constants.nullsinkprinter(); }
		o.format("path0 <<%s>> %d, path1 <<%s>> %d\n", p0, p0.getNameCount(), p1, p1.getNameCount());
		// Name counts are taken before toAbsolutePath, so a bare root such as "/" counts as roots
		// only.
		boolean only_roots_in_play = (p0.getNameCount()==0 || p1.getNameCount()==0);
		try {
			p0 = p0.toAbsolutePath();
			p1 = p1.toAbsolutePath();
		} catch (IOError nofsaccess) {
			Shared.LOGGER.error("Failure fetching path information", nofsaccess);
			return -2;
		}
		Path p0r = p0.getRoot(), p1r = p1.getRoot();
		o.format("p0 <<%s>>, p1 <<%s>>, p0r <<%s>>, p1r <<%s>>, onlyroots %s\n",p0,p1,p0r,p1r,only_roots_in_play);
		if ((p0r==null && p1r!=null) || (p0r!=null && p1r==null)) {
			// One is relative, the other is absolute
			return -1;
		} else if (p0r != null && ! p0r.equals(p1r)) {
			// The roots differ
			return -1;
		} else if (only_roots_in_play) {
			// Same root, but at least one has no further elements
			return 0;
		}
		int i;
		// Counts leading equal elements: /a/b/c against /a/x matches "a", breaks at b versus x and
		// returns 1; /a/b against /a/b/c returns 2, the shorter count.
		int s = Math.min(p0.getNameCount(),p1.getNameCount());
		for (i=0; i<s; i++) {
			o.format("\t%d/%d:  <<%s>> versus <<%s>>\n",i,s,p0.getName(i),p1.getName(i));
			if (! p0.getName(i).equals(p1.getName(i))) { break; }
		}
		o.format("\treturning %d\n",i);
		return i;
	}
	
	/// Check for a safe name that contains no scary characters.
	// On failure, sanitized variants of the name are tried.  If given,
	// paths[0] receives the parsed path and paths[1] its root-relative
	// form.  True only if the name worked unchanged.
	public static boolean isSafeName(String it, Path... paths) {
		Path what=null, pstub=null;
		String fsn = it;
		if (fsn==null||fsn.isEmpty()){ Shared.LOGGER.warn("Testing for a safe name on a null/empty argument?!"); return false; }
		int err_s = 2;
		do {
			try {
				for (int fsi=0; fsi < fsn.length(); fsi++) {
					char fsc = fsn.charAt(fsi);
					// A character listed in bad_portable_chars is raised as InvalidPathException
					// so it goes down the same retry path as a name Paths.get rejects.
					if (bad_portable_chars.indexOf(fsc) != -1) {
						throw new InvalidPathException(fsn, String.format("Problematic %s character",Character.getName(fsc)), fsi);
					}
				}
				what = Paths.get(fsn);
				if (what.isAbsolute()) {
					Path root = what.getRoot();
					if (root != null) {
						try {
							pstub = root.relativize(what);
						} catch (IllegalArgumentException riae) {
							Shared.LOGGER.warn("Path '{}' cannot be made relative to '{}':  {}",what,root,Log.d(riae));
						}
					}
				}
				break;
			} catch (InvalidPathException jwe) {
				String retry = "Bad potential filename ({}), retrying with '{}'.";
				switch (err_s) {
					// Replaces every POSIX punctuation character except _ : . / and backslash:
					// "a*b?.txt" becomes "a_b_.txt". U+007F is not punctuation, so it survives
					// this step and is only replaced in the next one, where Character.isISOControl
					// matches it.
					case 2: fsn = fsn.replaceAll("[\\p{Punct}&&[^_:\\./\\\\]]","_"); break;
					case 1: fsn = ridiculously_portable_name(fsn); break;
					case 0: retry = "Cannot use filename ({}), giving up."; break;
				}
				Shared.LOGGER.warn(retry,jwe.getMessage(),fsn);
			}
		} while ((what==null) && err_s-- > 0);
		if (what==null) { return false; }
		if (paths != null && paths.length>0) {
			paths[0]=what;
			if (paths.length>1) { paths[1]=pstub; }
		}
		return (err_s==2);
	}
	private static final String bad_portable_chars = "\u007f";
	/**
	 * Replaced by ridiculously_portable_name along with every ISO control character; because ':'
	 * is listed, a name like "C:\x" loses its colon in that step.
	 */
	private static final String bad_path_chars = "<>:\"|?*\u007f";
	/**
	 * Uses '_' unless a replacement char is given. Example: "a|b  " becomes "a_b__", because the
	 * trailing spaces are replaced too. The original string is returned when nothing changed.
	 */
	private static String ridiculously_portable_name(String fsn, Character... args) {
		char repl_c = '_';
		if (args.length > 0) { repl_c = args[0]; }
		final char[] _name = fsn.toCharArray();
		boolean removed_something=false;
		for (int i=0; i < _name.length; i++) {
			char _i = _name[i];
			if (Character.isISOControl(_i) || bad_path_chars.indexOf(_i) != -1) {
				_name[i] = repl_c;
				removed_something=true;
			}
		}
		// trailing whitespace is replaced as well
		for (int i=_name.length-1; i>=0 && Character.isWhitespace(_name[i]); i--) {
			_name[i] = repl_c;
			removed_something=true;
		}
		if (removed_something) { fsn = new String(_name); }
		return fsn;
	}
	
	/**
	 * The array form wraps the array as a list view and delegates; a null array throws with the
	 * same message.
	 */
	public static long totalSize(EWFile[] ff) throws IOException { return totalSize(Arrays.asList(Objects.requireNonNull(ff,"totalSize called on null list"))); }
	public static long totalSize(List<EWFile> ff) throws IOException {
		if (ff == null) { throw new NullPointerException("totalSize called on null list"); }
		// only regular files count toward the total
		return ff.stream().filter(EWFile::isFile).mapToLong(EWFile::getFileSize).sum();
	}
	
	/// Result of expandTree: one list per starting path, plus the paths that failed.
	public static class Expansion {
		private Expansion(final int n) { lists = new List[n]; troublesome_files = new LinkedList<>(); }
		public final List<Path>[] lists;
		public int listed_file_count;
		public final List<Path> troublesome_files;
	}
	@FunctionalInterface
	public interface PathVisit {
		/**
		 * Called by FileUtils.expandTree for each file and directory visited.
		 * @param next the current path being examined
		 * @param attributes the attributes of that path
		 * @param isFile true when visiting a file, false for a directory
		 * @return the path to collect, or null to collect nothing
		 */
		Path visit(Path next, BasicFileAttributes attributes, boolean isFile) throws IOException;
	}
	/**
	 * Submits one job per starting path to a new JobManager and walks each tree without following
	 * symbolic links and with no depth limit, letting the callback pick what to collect. Each job
	 * fills its own two lists, so jobs share no mutable list. Results are then read in argument
	 * order.
	 */
	public static Expansion expandTree(final PathVisit real_cb, final boolean enforce_sane, final Path... d) {
		final JobManager tjm = Jobs.newManager("fexp");
		final Job<SysUtils.Pair<List<Path>,List<Path>>>[] tjobs = new Job[d.length];
		for (int i = 0; i < d.length; i++) {
			Path dx = d[i];
			tjobs[i] = tjm.work(() -> {
				List<Path> it = new ArrayList<>(25);
				List<Path> bye = new ArrayList<>();
				try {
					Files.walkFileTree(dx, EnumSet.noneOf(FileVisitOption.class), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
						@Override
						public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
							// SimpleFileVisitor.visitFile returns CONTINUE, which is what a normal
							// visit passes back.
							FileVisitResult fvr = super.visitFile(file, attrs);
							try {
								// When enforce_sane is set, unreadable files are skipped early.
								if (enforce_sane && ! Files.isReadable(file)) {
									Shared.LOGGER.error("File '{}' is not readable and will be skipped.", file);
									bye.add(file);
								} else {
									file = real_cb.visit(file, attrs, true);
									if (file != null) {
										it.add(file);
									}
								}
							} catch (Exception uhoh) {
								// A callback failure records the path through visitFileFailed and
								// ends this root's walk with TERMINATE; paths already collected
								// are kept.
								visitFileFailed(file, new IOException(uhoh.getMessage(), uhoh));
								return FileVisitResult.TERMINATE;
							}
							return fvr;
						}
						@Override
						public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
							// Directories reach the callback with isFile false before their
							// contents. A null return collects nothing but the walk still
							// descends, and the readability check does not apply here.
							FileVisitResult fvr = super.preVisitDirectory(dir, attrs);
							try {
								dir = real_cb.visit(dir, attrs, false);
								if (dir != null) {
									it.add(dir);
								}
							} catch (Exception uhoh) {
								visitFileFailed(dir, new IOException(uhoh.getMessage(), uhoh));
								return FileVisitResult.TERMINATE;
							}
							return fvr;
						}
						@Override
						public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
							Shared.LOGGER.error("Error examining '{}' (will skip) due to:  {}", file, Log.d(exc));
							bye.add(file);
							return FileVisitResult.SKIP_SUBTREE;
						}
					});
				} catch (IOException ex) {
					// An IOException escaping the walk discards this root's results, so both lists
					// come back empty, including paths already marked troublesome.
					Shared.LOGGER.error("Error expanding '{}' due to:  {}", dx, Log.d(ex));
					return SysUtils.Pair.mkpair(Collections.emptyList(), Collections.emptyList());
				}
				return SysUtils.Pair.mkpair(it, bye);
			});
		}
		
		final Expansion result_e=new Expansion(d.length);
		for (int i = 0; i < d.length; i++) {
			try {
				// get() blocks on each job in turn, so the merge order follows d and not
				// completion order.
				final SysUtils.Pair<List<Path>,List<Path>> ab = tjobs[i].get();
				result_e.lists[i] = ab.getFirst();
				result_e.listed_file_count+=ab.getFirst().size();
				result_e.troublesome_files.addAll(ab.getSecond());
			} catch (InterruptedException|ExecutionException borken) {
				// a failed job contributes an empty list
				result_e.lists[i] = Collections.emptyList();
			}
		}
		tjm.shutdownBlocking(2);
		return result_e;
		
	}
	public static Expansion expandTree(final Path... q) {
		// Collects files only; directories are walked but not listed, and unreadable files are
		// skipped into troublesome_files.
		return expandTree((next,attributes,is_file) -> is_file ? next : null,true,q);
	}
	
	
	/**
	 * The target must be an existing writable directory. With no filename, the name comes from the
	 * resource URI, which has to map to an installed file-system provider; otherwise the error is
	 * rethrown as IllegalArgumentException. The copy replaces an existing file, and the written
	 * path is returned.
	 */
	public static final Path saveResourceToFile(URL resource, Path to_dir, String filename) throws IOException {
		boolean failed = true;
		Path what = null;
		
		Objects.requireNonNull(to_dir, "target directory is null");
		if (! Files.isDirectory(to_dir) || ! Files.isWritable(to_dir)) { throw new IOException("target path is not a writeable directory"); }
		
		if (filename==null) {
			Path from_path;
			try {
				from_path = Paths.get(Objects.requireNonNull(resource,"source resource is null").toURI());
			} catch (IllegalArgumentException|FileSystemNotFoundException|URISyntaxException e) {
				Shared.LOGGER.error("source resource filename invalid",e);
				throw new IllegalArgumentException("wrapped exception",e);
			}
			filename = from_path.getFileName().toString();
		}
		try {
			what = to_dir.resolve(filename);
		} catch (InvalidPathException e) {
			Shared.LOGGER.error("target resource filename invalid",e);
			throw e;
		}
		Throwable deferred = null;
		boolean touched = false;
		// Exceptions from opening the stream, including a NullPointerException for a null resource
		// when a filename was given, are caught below and end up wrapped in IOException.
		try (InputStream is = resource.openStream();) {
			touched = true;
			Files.copy(is, what, StandardCopyOption.REPLACE_EXISTING);
			failed = false;
		} catch (Throwable thrown) {
			deferred = thrown;
			Shared.LOGGER.error("Error while storing resource:  {}", Log.d(deferred));
		} finally {
			// touched is set only once the stream has opened, so a failure to open never deletes a
			// file already at the target.
			if (failed && touched) {
				try {
					Files.deleteIfExists(what);
				} catch (Exception e) {
					// a failed cleanup replaces the original cause
					deferred = e;
					Shared.LOGGER.error("Error deleting partially stored file", e);
				}
			}
		}
		// Every Throwable, Errors included, is reported to the caller wrapped in IOException.
		if (failed) { throw new IOException(deferred); }
		
		return what;
	}
	
	/**
	 * Tries ACLs, then POSIX permissions, then File flags, and stops after the first that
	 * succeeds. The ACL branch ignores readableto_all. The POSIX branch sets rwxr-xr-x or
	 * rwx------, including execute bits on files. A missing path does nothing.
	 */
	public static void sanePermissions(Path path, boolean readableto_all) {
		if (Files.notExists(path)) { return; }
		// ACLs are tried first, then POSIX permissions, then plain File flags.
		boolean managed=false;
		AclFileAttributeView acfav = Files.getFileAttributeView(path, AclFileAttributeView.class);
		boolean canDoACL = (acfav != null);
		boolean canDoPosix = (Files.getFileAttributeView(path, PosixFileAttributeView.class) != null);
		if (canDoACL) {
			try {
				// The current user comes from the user.name property; an unknown name raises
				// UserPrincipalNotFoundException, an IOException, which is logged and the next
				// method is tried.
				UserPrincipal up = path.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(System.getProperty("user.name"));
				AclEntry.Builder mkidx = AclEntry.newBuilder();
				mkidx.setType(AclEntryType.ALLOW);
				mkidx.setPrincipal(up);
				mkidx.setFlags(AclEntryFlag.DIRECTORY_INHERIT,AclEntryFlag.FILE_INHERIT);
				mkidx.setPermissions(EnumSet.allOf(AclEntryPermission.class));
				AclEntry and = mkidx.build();
				List<AclEntry> acles = acfav.getAcl();
				// The new entry allows everything for the current user, inherits into child files
				// and directories, and is placed first so it is evaluated before the existing
				// entries, which are kept.
				acles.add(0,and);
				acfav.setAcl(acles);
				managed=true;
			} catch (UnsupportedOperationException ugh) {
				Shared.LOGGER.warn("Filesystem claims it's POSIX but doesn't support POSIX ops!");
			} catch (IOException ohgawd) {
				Shared.LOGGER.error("Failed to set ACL permissions:  {}",Log.d(ohgawd));
			} finally {
				// The finally returns only on success; any failure falls through to the POSIX
				// attempt.
				if (managed) { return; }
			}
		}
		if (canDoPosix) {
			try {
				Files.setPosixFilePermissions(path,PosixFilePermissions.fromString((readableto_all)?"rwxr-xr-x":"rwx------"));
				managed=true;
			} catch (UnsupportedOperationException bwah) {
				Shared.LOGGER.warn("Filesystem claims it's POSIX but doesn't support POSIX ops!");
			} catch (IOException ohgawd) {
				Shared.LOGGER.error("Failed to set POSIX permissions:  {}",Log.d(ohgawd));
			} finally {
				if (managed) { return; }
			}
		}
		// Last resort: the classic File permission flags.
		boolean clamp_down_other = readableto_all;
		File file = path.toFile();
		// First clears read and write for everyone, then grants both again with ownerOnly equal to
		// !readableto_all: false grants them to the owner only, true grants them to everyone. The
		// boolean results of these calls are ignored.
		file.setReadable( false, false);
		file.setWritable( false, false);
		file.setReadable(  true,!clamp_down_other);
		file.setWritable(  true,!clamp_down_other);
		
	}
	
	
	
	public static Path randsibling(Path where, Path from) {
		// A null file name, as for a root path, throws NullPointerException.
		return where.resolve(randsiblingtmp(where,from.getFileName().toString()));
	}
	public static String randsiblingtmp(Path dir, String spec) {
		// \W strips every non-word character, including any '%' that String.format would read as a
		// directive. Example: "my file-1.txt" gives the pattern "ewzd.myfile1txt%d.tmp" and a name
		// such as "ewzd.myfile1txt42.tmp".
		return randsibling(dir,(str)->TMP_PREFIX+str+"%d"+TMP_SUFFIX,spec.replaceAll("\\W",""));
	}
	public static String randsiblingext(Path dir,String spec,String ext) {
		return randsibling(dir,(str)->{
			// Doubles any '%' so it survives String.format, then inserts ext plus "%d" before the
			// last segment, or after a lone one. Example: "notes.txt" with "bak" gives
			// "notes.bak%d.txt", then "notes.bak17.txt"; "README" gives "README.bak17".
			List<String> sv = splitSeparator(str.replace("%","%%"));
			int vl = sv.size();
			sv.add((vl==1)?vl:vl-1,ext+"%d");
			return StringUtils.join(sv,".");
		},spec);
	}
	// Picks a random number below 1000 for the "%d" in the mangled name
	// until the resulting name does not exist in dir.
	public static String randsibling(Path dir, UnaryOperator<String> mangler, String spec) {
		boolean reserved;
		final SecureRandom rng = Rng.RNG;
		String fn=null;
		Path np = null;
		// The pattern is built once and must contain exactly one %d; the loop only fills in the
		// number. Nothing is created on disk, so the name was only unused when checked.
		final String pattern = mangler.apply(spec);
		do {
			int f=0;
			switch(f=rng.nextInt(1000)) {
				// these numbers are never used
				case (420): case (666): case (911): {
					reserved=true;
					break;
				} default: {
					reserved=false;
					fn = String.format(pattern,f);
					np = dir.resolve(fn);
				}
			}
		} while (reserved || Files.exists(np));
		Shared.LOGGER.trace("randsibling '{}' -> '{}'",spec,fn);
		return fn;
	}
	
	/**
	 * Initialized by the first temp() or unlinkAtShutdown() call, which is also when the cleanup
	 * hook is registered.
	 */
	static final class Temp {
		static final Path dir;
		private static final boolean isDebugging;
		private static final PrintStream debug;
		// newest first; prepost holds a (before, after) pair per entry
		private static final List<Path> created;
		/**
		 * Each path in created has two slots here, before then after. temp() pushes them at the
		 * front and unlinkAtShutdown() appends them, matching where the path went. Example: temp A
		 * then temp B gives created [B, A] and prepost [beforeB, afterB, beforeA, afterA].
		 */
		private static final List<TempCallback> prepost;
		private static final FileAttribute<?>[] emptyPerms;
		/**
		 * Not final: temp() swaps in emptyPerms after a creation failure, and later calls keep
		 * using it.
		 */
		private static FileAttribute<?>[] perms;
		static {
			SysUtils.CLNote(Temp.class).println("INIT");
			// the mivelia.load.tmpdir property takes precedence over java.io.tmpdir
			dir = Paths.get(SysUtils.getFirst(new String[]{System.getProperty("mivelia.load.tmpdir"), System.getProperty("java.io.tmpdir")}));
			isDebugging = Constants.isDebug("io.temp");
			debug = Constants.toggledErr("io.temp");
			created = new LinkedList<>();
			prepost = new LinkedList<>();
			emptyPerms = new FileAttribute[0];
			// owner read/write only, where POSIX attributes are supported
			if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
				// Owner read and write only, applied as the file is created.
				perms = new FileAttribute[1];
				perms[0] = PosixFilePermissions.asFileAttribute(EnumSet.of(PosixFilePermission.OWNER_READ,PosixFilePermission.OWNER_WRITE));
			} else {
				perms = emptyPerms;
			}
			// Walks created from the front, so the newest files go first, and returns how many
			// paths are still listed afterwards.
			SysUtils.registerCleanup("temp file removal", stream -> {
				if (created.size() == 0) { return 0; }
				// Only checked when assertions are enabled.
				assert (2 * created.size() == prepost.size()) : "created and prepost are out of step!";
				for (ListIterator<Path> li = created.listIterator(); li.hasNext(); ) {
					Path all;
					FileUtils.TempCallback
						 concerned = null
						,after = null
					;
					// the callbacks are always dequeued along with their path
					try {
						all = li.next();
						if (all == null || Files.notExists(all)) {
							li.remove();
							continue;
						}
					} catch (Exception bjacked) {
						debug.format("Error during deref, halting removal loop:  %s%n",Log.d(bjacked));
						break;
					} finally {
						// Runs even on the continue and break above, so each visited path's two
						// callbacks are popped and the front of prepost stays aligned with the
						// next path.
						concerned = prepost.remove(0);
						after = prepost.remove(0);
					}
					int inhibit = 0;
					if (concerned != null) {
						try {
							// A pre-remove exception is treated as inhibit -1, so the file is
							// kept.
							inhibit = concerned.callback(all, stream);
						} catch (Exception uhoh) {
							debug.format("Error during pre-remove, skipping dequeue and removal:  %s%n", Log.d(uhoh));
							uhoh.printStackTrace(debug);
							inhibit = -1;
						}
					}
					// a non-zero result from the pre-remove callback keeps the file
					if (inhibit != 0) { continue; }
					// Three attempts, with progress written to the debug stream; on failure the
					// path stays listed and the post callback is skipped.
					if (! unlink(all,3,debug::println)) {
						debug.format("Error during remove, skipping post.%n");
						continue;
					}
					li.remove();
					if (after != null) {
						try {
							// The post callback's result is ignored, and an exception from it only
							// produces a log line.
							after.callback(all, stream).intValue();
						} catch (Exception uhoh) {
							debug.format("Error during post-remove:  %s%n", Log.d(uhoh));
							uhoh.printStackTrace(debug);
						}
					}
				}
				final int cl = created.size();
				if (cl > 0) {
					debug.format("Problem cleaning up temporary files (%d remaining):%n", cl);
					// Remaining paths are printed from the end of the list, so the oldest come
					// first.
					for (ListIterator<Path> torr = created.listIterator(cl); torr.hasPrevious(); ) {
						Path p = torr.previous();
						debug.format("    %s%n", p);
					}
				}
				return cl;
			});
		}
	}
	@FunctionalInterface
	public interface TempCallback extends LambdaExceptionUtil.BiFunction_WithExceptions<Path, PrintStream, Integer, Exception> {
		@Override default Integer apply(Path path, PrintStream printStream) throws Exception {return callback(path, printStream);}
		/**
		 * Callback run around the removal of a temporary file at shutdown.
		 * @param ointer the temporary file
		 * @param debugMe the stream handed over by the cleanup hook
		 * @return for the pre-remove callback, non-zero keeps the file
		 */
		Integer callback(Path ointer, PrintStream debugMe) throws Exception;
	}
	/**
	 * No specifier and no callbacks.
	 */
	public static Path temp() { return temp(null,null,null); }

	/**
	 * Create a temporary file named "ewzd." plus a counter and the word characters of the
	 * specifier, ending in ".tmp", which is removed at shutdown.
	 * @param specifier any kind of directive that allows you to tell between this file and others we also use
	 * @param before the callback we'll run before we try to call unlink
	 * @param after the callback we'll run after the file has been unlinked
	 * @return the file
	 */
	public static Path temp(String specifier, TempCallback before, TempCallback after) {
		Path aps;
		// nid is one more than the current count and appears only in the name prefix; uniqueness
		// comes from the random part createTempFile puts between prefix and suffix. Example:
		// specifier "in-put" with two entries listed gives prefix "ewzd.3input.".
		int nid = Temp.created.size()+1;
		int att = 2;
		final String cntStr = String.format("%s%d%s.",TMP_PREFIX,nid,(specifier!=null) ? specifier.replaceAll("\\W","") : "");
		String fex = null;
		IOException arrtew = null;
		aps=null;
		// At most two attempts: the first uses Temp.perms, and after a failure the second runs
		// with no attributes.
		while (aps==null && att-- > 0) {
			try {
				// Made absolute so the path stays valid at cleanup whatever the working directory
				// is then.
				aps = Files.createTempFile(Temp.dir,cntStr,TMP_SUFFIX,Temp.perms).toAbsolutePath();
			} catch (IOException uh_oh) {
				// retry without the permission attributes
				Temp.perms = Temp.emptyPerms;
				fex = "Unable to create temporary file!";
				arrtew = uh_oh;
			}
		}
		if (aps==null) {
			Shared.LOGGER.error(fex,arrtew);
			throw new RuntimeException(fex,arrtew);
		} else if (! Files.isWritable(aps)) {
			// A file that was created but cannot be written causes an exception before it is
			// registered for cleanup.
			throw new RuntimeException("Created file cannot be written; check umask!");
		}
		if (Temp.isDebugging) {
			Temp.debug.format("FileUtils.temp() created file %d at '%s'\n", nid, aps.toString());
		}
		// newest first, so removal runs in reverse order of creation
		Temp.created.add(0,aps);
		// prepost ends up as before, after
		Temp.prepost.add(0,after);
		Temp.prepost.add(0,before);
		return aps;
	}
	/**
	 * Specifier only, no callbacks.
	 */
	public static Path temp(String specifier) { return temp(specifier,null,null); }

	/**
	 * Appends the path with two null callbacks, keeping the two-slots-per-path rule; these entries
	 * are removed after every file made by temp(). The path is not checked here.
	 */
	public static void unlinkAtShutdown(Path from) { Temp.created.add(from); Temp.prepost.add(null); Temp.prepost.add(null); }

}
