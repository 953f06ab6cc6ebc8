/*
 * Starts the application: main runs a series of startup checks (security-manager permissions,
 * system properties, debug flags, a temporary directory and a timestamped launch log), then checks
 * that the runtime is Java 8 or newer, and finally loads mivelia.Self reflectively and calls its
 * startup method on a separate non-daemon thread. Check failures are added to an error list, which
 * main prints before exiting with code 1. Unexpected throwables go to dumpexit, which prints the
 * cause chain, shows an error dialog unless headless, and exits. Standard error is redirected into
 * the launch log unless the debug setting contains noerrl, and the original stream is passed on to
 * Self.
 */
package mivelia;

import java.awt.AWTPermission;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.security.SecurityPermission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public final class Launch {
	final static String EMAIL = "support@ew-contact.example";
	/**
	 * Both are assigned once in the static initializer from the package manifest, falling back to
	 * placeholder text.
	 */
	final static String EW_VERSION;
	final static String EW_TITLE;
	
	/**
	 * determineTemp publishes the chosen temporary directory's path under this system property.
	 */
	public static final String TMPDIR_PROP = "mivelia.load.tmpdir";
	
	private static final int BADEXITCODE = 1;
	
	/**
	 * Caches the loader from getOwnLoader so later calls skip the lookup.
	 */
	static private ClassLoader OWN_LOADER = null;
	
	private final PrintStream debugLaunch;
	private final File emergencyLogfile;
	
	private static void presetSysProps() {
		System.setProperty("org.openjdk.java.util.stream.tripwire", "true");
		System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
	}
	
	/**
	 * Each check throws SecurityException when a permission is denied; startupChecks returns that
	 * exception instead of throwing it. With no security manager installed this does nothing.
	 */
	private static void checkSecurityManagerPermissions() {
		SecurityManager sm = System.getSecurityManager();
		if (sm == null) return;
		String ALL = "<<ALL FILES>>";
		sm.checkRead(ALL);
		sm.checkWrite(ALL);
		sm.checkExec(ALL);
		sm.checkDelete(ALL);
		sm.checkPermission(new FilePermission("<<ALL FILES>>", "readlink"));
		sm.checkPermission(new RuntimePermission("*"));
		sm.checkPropertiesAccess();
		
		sm.checkPermission(new SecurityPermission("clearProviderProperties.*"));
		sm.checkPermission(new SecurityPermission("putProviderProperty.*"));
		sm.checkPermission(new SecurityPermission("removeProviderProperty.*"));
		sm.checkPermission(new SecurityPermission("insertProvider.*"));
		sm.checkPermission(new SecurityPermission("removeProvider.*"));
		
		sm.checkPermission(new AWTPermission("*"));
	}
	
	/**
	 * Keeps only the leading run of digits and dots, so "1.8.0_292" becomes "1.8.0" (major 1,
	 * minor 8, accepted) and "17.0.2" gives major 17 (accepted). If the version begins with some
	 * other character, the stripped string is empty, parseInt fails and the result is false.
	 */
	private boolean isValidJava() {
		String rt = System.getProperty("java.version");
		debugLaunch.format("currently running JRE %s%n", rt);
		char[] sv = rt.toCharArray();
		int i;
		for (i=0; i<sv.length; ++i) {
			char c = sv[i];
			if (Character.isDigit(c) || c=='.') continue;
			break;
		}
		rt = rt.substring(0, i);
		debugLaunch.format("stripped down to %s%n", rt);
		String[] svtoks = rt.split("\\.");
		int major=0, minor=0;
		try {
			major = Integer.parseInt(svtoks[0]);
			minor = svtoks.length > 1 ? Integer.parseInt(svtoks[1]) : 0;
		} catch (NumberFormatException e) {
			return false;
		}
		// Java 9 and later report the major version first, while older releases use the "1.x"
		// scheme.
		if (major >= 9) return true;
		if (major == 1 && minor >= 8) return true;
		return false;
	}
	private String outdatedMessage() {
		return new StringBuilder()
				.append("This version of Encryption Wizard requires\n")
				.append("Java 8 (JRE 1.8) or newer.  You seem to be\n")
				
				.append("using ")
				.append(System.getProperty("java.version"))
				.append(".  If this observation is in error, please\n")
				
				.append("report it to\n").append(EMAIL)
				.toString();
	}
	
	/** sink a PrintStream and an OutputStream simultaneously
	 */
	static class devnull {
		public static final OutputStream sink = new OutputStream() {
			@Override public void write(int b) throws IOException {}
			@Override public void write(byte[] b) throws IOException {}
			@Override public void write(byte[] b, int o, int l) throws IOException {}
		};
		public static final PrintStream sinkprint = new PrintStream(sink) {
			@Override public PrintStream format(String fmt, Object... args) {return this;}
			@Override public PrintStream format(Locale l, String fmt, Object... args) {return this;}
			@Override public void println(String x) {}
		};
		public static final InputStream source = new InputStream() {
			@Override public int read() throws IOException {return -1;}
			@Override public int read(byte[] b) throws IOException {return -1;}
			@Override public int read(byte[] b, int o, int l) throws IOException {return -1;}
		};
	}
	
	
	/**
	 * Uses the loader that loaded Launch, or the system loader when that is null (bootstrap), and
	 * stores the result in OWN_LOADER.
	 */
	public static ClassLoader getOwnLoader() {
		if (OWN_LOADER != null) return OWN_LOADER;
		ClassLoader cl = null;
		try {
			cl = Launch.class.getClassLoader();
			if (cl == null) cl = ClassLoader.getSystemClassLoader();
			if (cl == null) throw new IllegalStateException("no system classloader avilable!");
		} finally {
			synchronized(Launch.class) {
				OWN_LOADER = cl;
			}
		}
		return OWN_LOADER;
	}


	/** Checks that can be run safely without killing the JVM or audit trail
	 * <p> logFiles should be NULL if the corresponding stream is not to be logged to a file
	 * <p> A non-null return value is an exception and EW should not be started.
	 */
	public static Exception startupChecks(final Boolean requestNewTmpdir, final String[] debugOut, final File[] logFiles) {
		try {
			checkSecurityManagerPermissions();
		} catch (SecurityException se) {
			return se;
		}
		
		try {
			presetSysProps();
		} catch (SecurityException se) {
			return se;
		}
		
		String debugProp = null;
		try {
			debugProp = System.getProperty("mivelia.debug");
		} catch (SecurityException se) {
			return se;
		}
		
		
		try {
			String envdbg = System.getenv("AFRL_EW_DEBUG");
			if (envdbg != null) {
				// The environment value is appended after a comma, so a property "launch" plus an
				// environment value "noerrl" becomes "launch,noerrl".
				debugProp = (debugProp != null ? debugProp+',' : "") + envdbg;
				System.setProperty("mivelia.debug", debugProp);
			}
		} catch (SecurityException se) {
			return se;
		}
		
		if (debugProp != null && debugOut != null) {
			if (debugOut.length > 0) debugOut[0] = debugProp;
		}
		
		final File TMPDIR;
		try {
			TMPDIR = determineTemp(requestNewTmpdir);
		} catch (Exception e) {
			return e;
		}
		
		try {
			File log;
			// The name has one-second resolution, so createNewFile keeps returning false while a
			// log with the current second's name exists, and the loop retries until the clock
			// moves on.
			do {
				final String filename = "Launch."+
						new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date())+
						".txt";
				log = new File(TMPDIR, filename);
			} while (!log.createNewFile());
			
			if (logFiles != null && logFiles.length > 0) logFiles[0] = log;
			else log.delete();
			
		} catch (SecurityException se) {
			return se;
		} catch (IOException e) {
			return e;
		}
		
		return null;
	}
	/**
	 * With requestNewTmpdir set, this creates a fresh owner-only directory "ewzd.<n>.d" under
	 * java.io.tmpdir, or under user.home if that is not a directory. Otherwise it returns
	 * java.io.tmpdir itself.
	 */
	private static File determineTemp(final Boolean requestNewTmpdir) throws Exception {
		File TMPDIR = null;
		
		try {
			File base = new File(System.getProperty("java.io.tmpdir"));
			
			if (requestNewTmpdir) {
				if (!base.isDirectory()) base = new File(System.getProperty("user.home"));
				if (!base.isDirectory()) throw new IOException("neither temporary nor home directories exist");
				
				Random random = new SecureRandom();
				for (int success=20, r=0; ; ) {
					// Math.abs(Integer.MIN_VALUE) is still negative, so that value is redrawn and
					// the number in the name is never negative.
					do { r = random.nextInt(); } while (r == Integer.MIN_VALUE);
					TMPDIR = new File(base, "ewzd."+Integer.toString(Math.abs(r))+".d").getCanonicalFile();
					
					// A random name that already exists, or whose mkdir fails, costs one of 20
					// attempts. On the attempt that brings the count to 0 the method throws
					// instead of returning.
					if (!TMPDIR.exists() && TMPDIR.mkdir() || --success<=0){
						if (success == 0) throw new IOException("cannot create a temporary directory");
						
						//clear access for everyone, then grant access to the owner only
						TMPDIR.setReadable(false, false);
						TMPDIR.setWritable(false, false);
						TMPDIR.setExecutable(false, false);
						TMPDIR.setReadable(true, true);
						TMPDIR.setWritable(true, true);
						TMPDIR.setExecutable(true, true);
						
						return TMPDIR;
					}
				}
			}
			TMPDIR = base;
		} finally {
			// The property is set on every path out of the try block, including returns, so later
			// code can find the directory.
			System.setProperty(TMPDIR_PROP, TMPDIR.getPath());
		}
		
		return TMPDIR;
	}
	
	private final String okText = "Open location";
	private final String cancelText = "Exit";
	
	/**
	 * The system look and feel is tried only once per instance, even if setting it fails.
	 */
	private boolean gui_laf_tried = false;
	
	static {
		String ver, title;
		ver=title=null;
		try {
			ver = "(UNKNOWN_VERSION)";
			title = "(UNKNOWN_IMPLEMENTATION)";
			Package pkg = Launch.class.getPackage();
			if (pkg!=null) {
				String tmp_ver = pkg.getImplementationVersion();
				if (tmp_ver != null) ver = tmp_ver;
				String tmp_title = pkg.getImplementationTitle();
				if (tmp_title != null) title = tmp_title;
			}
		}
		finally {
			EW_VERSION = ver;
			EW_TITLE = title;
		}
	}
	
	private Launch(boolean reportDebug, File emergencyLogfile) {
		// With debugging on, every debug line goes to System.err with an "**lch " prefix and
		// autoflush. Otherwise output is discarded through devnull.sinkprint.
		this.debugLaunch = reportDebug ? new PrintStream(System.err, true) {
			private final String fmt = "**lch ";
			
			@Override
			public PrintStream format(String fmt, Object... args) {
				// A null Locale means no localization is applied to the formatted text.
				return super.format((Locale) null, this.fmt+fmt, args);
			}
			@Override
			public void println(String x) {
				super.println(this.fmt+x);
			}
			@Override
			public void close() {
				//only flush; the underlying System.err stays open
				super.flush();
			}
		} : devnull.sinkprint;
		this.emergencyLogfile = emergencyLogfile;
	}
	
	/**
	 * Always prints the titled message to stderr. On a display it also shows a modal error dialog,
	 * which offers "Open location" only when there is a log file and Desktop is supported.
	 */
	private void prettifyPrintAndPopup(String v) {
		String s = String.format((Locale) null,
				"Encryption Wizard %s %s%n%n%s%n",
				EW_TITLE, EW_VERSION, v.replace("\n", System.getProperty("line.separator")));
		System.err.println(s);
		if (GraphicsEnvironment.isHeadless()) return;
		
		if (!gui_laf_tried)
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Throwable e) {} finally { gui_laf_tried = true; }
		
		try {
			final boolean allowOpenLocation = emergencyLogfile != null && Desktop.isDesktopSupported();
			String[] buttonsNeither = {this.cancelText};
			String[] buttonsWith = {this.okText, this.cancelText};
			String[] buttons = allowOpenLocation ? buttonsWith : buttonsNeither;
			
			// "Open location" opens the log's folder and then shows the dialog again. Exit,
			// closing the window, or any throwable ends the method.
			while(true) {
				int pushed = JOptionPane.showOptionDialog(
						null,
						s,
						"Java Runtime Failure",
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.ERROR_MESSAGE,
						null, //use default icon for error message
						buttons,
						this.cancelText);
				if (pushed == JOptionPane.CLOSED_OPTION) return;
				String btn = buttons[pushed];
				
				switch(btn) {
				// okText and cancelText are final fields initialized with constants, so Java
				// accepts them as case labels.
				case okText:
					System.err.format("%n<user has requested file browser>%n");
					Desktop.getDesktop().open(emergencyLogfile.getParentFile());
					break;
				default:
				case cancelText: return;
				}
			}
		} catch (Throwable e) {
			return;
		}
	}
	
	/**
	 * Prints every throwable in the cause chain to stderr, shows a bug-report dialog naming the
	 * launch log, and then terminates. A null argument exits at once without a message.
	 */
	private AssertionError dumpexit(Throwable t) {
		boolean noemg = emergencyLogfile == null;
		if (t == null) System.exit(BADEXITCODE);
		
		System.err.println("**<starting chained stack trace>");
		Throwable x = t;
		while (x != null) {
			x.printStackTrace(System.err);
			System.err.println("**<caused by>");
			x = x.getCause();
		}
		System.err.println("**<end of chain>");
		
		StringBuilder s = new StringBuilder(
				"** A truly unexpected error was encountered during EW startup.\n"+
				"** This really, really shouldn't happen.  Please report this\n"+
				"** as a bug to "+EMAIL+"\n"+
				"** with the following:\n"+
				"**\n"+
				"** "+t.getClass().getName()+"::"+String.valueOf(t.getMessage())+"\n"+
				"**\n"+
				"** and include as much information as possible about your\n"+
				"** computer and how you launched Encryption Wizard."
		);
		if (!noemg) {
			s.append("  Please also\n"+
					"** include the file\n"+
					"**\n"+
					"** "+emergencyLogfile.getPath()+"\n"+
					"**\n"+
					"** This file should be deleted afterwards.");
			if (Desktop.isDesktopSupported()) {
				s.append("  The \""+okText+"\" button\n"+
					"** will prompt your operating system to open a file browser at this\n"+
					"** file's location.");
			} else s.append('\n');
		} else s.append('\n');
			
		prettifyPrintAndPopup(s.toString());
		
		System.exit(BADEXITCODE);
		throw new AssertionError(t); //unreachable; lets callers write "throw dumpexit(...)"
	}
	
	/**
	 * AFRL_EW_OVERPROP holds "key:value" pairs separated by commas. They go into a new Properties
	 * object that keeps the existing system properties as defaults, so keys not listed still
	 * resolve.
	 */
	private boolean checkVersion() {
		final String ewoverprop = System.getenv("AFRL_EW_OVERPROP");
		if (ewoverprop != null) {
			final Properties newprops = new Properties(System.getProperties());
			final String[] kvs = ewoverprop.split(",");
			for (int i=0; i<kvs.length; ++i) {
				String[] kv = kvs[i].split(":");
				debugLaunch.format("overriding property <<%s>> with <<%s>>", kv[0], kv[1]);
				newprops.setProperty(kv[0], kv[1]);
			}
			System.setProperties(newprops);
		}
		
		try {
			return isValidJava();
		} catch (Throwable t) {
			throw dumpexit(t);
		}
	}
	
	/**
	 * The thread is non-daemon, so the JVM keeps running after main returns. Failures inside it
	 * are reported through dumpexit, with InvocationTargetException unwrapped so the real cause is
	 * shown.
	 */
	private void loadSelfAndSpawnStartup(final String args[], final PrintStream origErr) throws Exception, SecurityException {
		debugLaunch.println("loadClass mivelia.Self");
		final Class<?> self = getOwnLoader().loadClass("mivelia.Self");
		debugLaunch.println("getMethod main()");
		final Method startup = self.getDeclaredMethod(
				"startup", String[].class, PrintStream.class, File.class, PrintStream.class, Boolean.class);
		final Thread startupThread = new Thread("EW_Self") {
			@Override
			public void run() {
				try {
					// The arguments are passed in order: command line, the original stderr, the
					// launch log, the debug stream, and true.
					startup.invoke(null, args, origErr, emergencyLogfile, debugLaunch, true);
				} catch (InvocationTargetException e) {
					throw dumpexit(e.getCause());
				} catch (Throwable t) {
					throw dumpexit(t);
				}
			}
		};
		startupThread.setDaemon(false);
		// Classes that the started code loads through the context loader resolve the same way
		// mivelia.Self did.
		startupThread.setContextClassLoader(getOwnLoader());
		debugLaunch.format("thread '%s' invoking EW_Self%n", Thread.currentThread().getName());
		startupThread.start();
		debugLaunch.println("thread launch finished");
	}
	
	
	/**
	 * Failures are only collected in errors here; printing them and exiting is left to main.
	 */
	private static void mainImpl(final String args[], ArrayList<Throwable> errors) {
		Exception ex = null;
		
		String[] debugProp_ = new String[1];
		File[] emergencyLogfile_ = new File[1];
		if ((ex = startupChecks(true, debugProp_, emergencyLogfile_)) != null) {
			errors.add(ex);
			return;
		}
		
		final String debugProp = debugProp_[0];
		File emergencyLogfile = emergencyLogfile_[0];
		// This is taken before a noerrl setting can null the log, so noerrl does not trigger the
		// "no temporary files" message below.
		final boolean haveLogfile = emergencyLogfile != null;
		boolean maintainErrl = true;
		boolean reportDebug = false;
		// Only the noerrl and launch tokens are acted on here; any other token is ignored.
		if (debugProp != null) for (String tok : debugProp.split(",")) {
			switch(tok) {
			case "noerrl":
				maintainErrl = false;
				break;
			case "launch":
				reportDebug = true;
				break;
			}
		}
		
		// Captured before the redirect so Self still receives the console's stderr.
		final PrintStream origErr = System.err;
		if (haveLogfile) {
			if (maintainErrl) try {
				System.setErr(new PrintStream(new FileOutputStream(emergencyLogfile), true));
			} catch (SecurityException e) {
				errors.add(e);
			} catch (IOException e) {
				errors.add(e);
			}
			else {
				// With noerrl the log is not kept, and dumpexit and the dialog then make no
				// mention of a log file.
				emergencyLogfile.delete();
				emergencyLogfile = null;
			}
		}
		
		final Launch luncher = new Launch(reportDebug, emergencyLogfile);
		
		if (!luncher.checkVersion()) {
			errors.add(new Throwable("Java runtime not recent enough."));
			luncher.prettifyPrintAndPopup(luncher.outdatedMessage());
			return;
		}
		
		if (!haveLogfile) {
			luncher.prettifyPrintAndPopup(
					"This platform apparently does not permit the creation\n"+
					"of temporary files, which inhibits the use of most of\n"+
					"the rest of this software.");
			return;
		}
		
		try {
			luncher.loadSelfAndSpawnStartup(args, origErr);
		} catch (SecurityException e) {
			luncher.dumpexit(e);
		} catch (Exception e) {
			luncher.dumpexit(e);
		}
	}
	
	/**
	 * When no error was collected, main simply returns and the startup thread keeps the process
	 * alive.
	 */
	public static void main(String args[]) {
		ArrayList<Throwable> errors = new ArrayList<>(5);
		
		try {
			mainImpl(args, errors);
		} finally {
			if (!errors.isEmpty()) {
				System.err.println("Errors during startup:");
				for (Throwable a : errors) a.printStackTrace(System.err);
				System.err.println("End of startup errors list.");
				System.exit(BADEXITCODE);
			}
		}
	}
}
