package mivelia;

import mivelia.io.NonClosingOutputStream;
import mivelia.io.RepeaterOutputStream;
import mivelia.io.StreamPiper;
import mivelia.util.FileUtils;
import mivelia.util.FileUtils.TempCallback;
import mivelia.util.SysUtils;
import mivelia.util.SysUtils.Pair;
import mivelia.wizard.CommandLine;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.EncryptionWizard.EXIT;
import mivelia.wizard.ii.InformInquire;
import mivelia.wizard.ii.InformInquire.Interactivity;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.SplashScreen;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.ProcessBuilder.Redirect;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import static mivelia.util.SysUtils.Pair.mkpair;

public final class Self
{
	/**
	 * Built by the no-argument constructor at class load; startup replaces it, and the replacement
	 * copies osPieces from this instance.
	 */
	private static Self SELF = new Self();

	public static List<String> getRunningJREComponents()
	{
		final String java_exe_name =		System.getProperty( "java.home" ) +
											File.separatorChar +
											"bin" +
											File.separatorChar +
											"java" +
											( getOSName().equals( "windows" ) ?
												".exe"
											:	"" );
		final var java_parms = new LinkedList<String>();
		java_parms.add( java_exe_name );

		// copy the running JVM's parameters, leaving out any -agentlib parameter
		final List<String> jvm_parms = ManagementFactory.getRuntimeMXBean().getInputArguments();
		for( String s : jvm_parms )
			if( !s.contains( "-agentlib" ) )
				java_parms.add( s );

		return java_parms;
	}



	private final String[] osPieces;

	public static String[] getOS() { return SELF.osPieces; }
	public static String getOSName() { return getOS()[0]; }



	/**
	 * Store the results of an investigation into the nature of our source.
	 */
	public static class GetSourceResults
	{
		/**
		 * 0 = never set
		 * 1 = source URL found
		 * 2 = class file directory
		 * 3 = JAR file
		 */
		public int status = 0;

		public URL url = null;
		public Path path = null;
		public JarFile jar = null;

		public GetSourceResults() { ; }
	}

	/**
	 * Time spent scanning our codesouce for ourselves is cached in this field.
	 */
	private final GetSourceResults sourceProbe;
	public static GetSourceResults getSourceProbe()
	{
		// Both constructors fill sourceProbe through getJarInfo, which throws instead of returning
		// null.
		return SELF.sourceProbe != null ?
			SELF.sourceProbe
		:	getJarInfo( Launch.devnull.sinkprint );
	}

	public static List<JarEntry> filterEntries( String filter )
	{
		// Status 3 is the only state where jar is set. Otherwise null is returned rather than an
		// empty list.
		if( SELF.sourceProbe != null && SELF.sourceProbe.status >= 3 )
		{
			Stream<JarEntry> stream = SELF.sourceProbe.jar.stream();
			if( filter != null )
				stream = stream.filter( s -> s.getName().startsWith( filter ) );
			return stream.collect( LinkedList::new, List::add, List::addAll );
		}
		else
			return null;
	}


	/**
	 * Construct a new URLClassLoader with our own code source as its
	 *  resource source.
	 * @param useThreadContextLoader If set, the thread context loader is used
	 *  as the parent loader when available; otherwise the loader that loaded
	 *  this class is used.
	 * @return a new loader referring to ourselves.
	 */
	public static URLClassLoader wrappedLoader( boolean useThreadContextLoader )
	{
		ClassLoader l = null;
		// sanity check: do we have a context loader worth copying already?
		if( useThreadContextLoader )
			l = Thread.currentThread().getContextClassLoader();

		if( l == null )
			l = Launch.getOwnLoader();

		// For a JAR the URL has been rewritten to "jar:...!/" form; for a class directory it is
		// the plain directory URL.
		return URLClassLoader.newInstance(
			new URL[]{ SELF.sourceProbe.url },
			// parent loader
			l );
	}



	private final Path ownTmpDir;
	private final Path emergencyLogfile;
	private final PrintStream stderrTee, stderrOrig;
	// Launch-Effort stream, used while things printed via this stream still make sense to the user (as opposed to Output).
	private PrintStream dlaunch;
	private String argv[];

	public static synchronized Path extractToTemp(
		String resourceName,
		String tempName,
		TempCallback deleter )
		throws IOException, RuntimeException, FileNotFoundException
	{
		// extract wraps I/O failures unchecked; they are unwrapped here so callers get the checked
		// exception.
		try { return SELF.extract(
			Objects.requireNonNull( resourceName ),
			tempName, deleter ); }
		catch( UncheckedIOException e )
		{
			final IOException e2 = e.getCause();
			if( e2 instanceof FileNotFoundException )
				throw (FileNotFoundException) e2;
			else
				throw e2;
		}
	}

	/**
	 * Sets up the launch state, processes the command line (including extra
	 *        flags from ADDFLAGS files), and then either relaunches in a new JVM
	 *        with the extra libraries or starts the wizard on a new thread.
	 */
	public static void startup( String[] args, PrintStream serr, File logfile, PrintStream dbgout, Boolean supress_delete )
		throws Exception
	{
		// sets global
		SELF = new Self( args, serr, logfile, dbgout, supress_delete );

		// supress_delete must not be null, since it is unboxed here; true marks the fresh process
		// that owns the temp directory.
		if( supress_delete )
		{
			SELF.dlaunch.println( "about to sanity check Constants" );
			//check that Constants are kosher
			SELF.sanityCheckConstants();
		}

		// The sanity check above still writes to the dbgout stream passed in; only later output
		// goes to the "launch" stream.
		SELF.dlaunch = Constants.debugLaunch( "launch" );

		boolean prob_gui = InformInquire.SET( SELF.guessInteractivityMode() ) == InformInquire.Interactivity.WINDOWED;

		// needed for canonicalization
		final URLClassLoader pre_w_loader = Self.wrappedLoader( true );
		// collect args from plugin
		final List<String> session_args;

		// final command line processing
		final Pair<CommandLine.Results, String[]> cl_results;

		// extra flag count
		int flags;

		// The wrapped loader is closed once session args and the command line are handled, so it
		// must not be used after this block.
		try( pre_w_loader )
		{
			// read addflags filearg and incorporate
			session_args = SELF.getSessionArgs( pre_w_loader );
			// ADDFLAGS args are prepended to argv before parsing, so they are parsed together with
			// the real arguments.
			flags = SELF.incorporateExtraArgs( session_args );

			// System.exit does not return, so the null is never produced; cleanup runs first, and
			// it only deletes files on success or when nothing was logged.
			final Function<EXIT,RuntimeException> exitTest = (EXIT x) -> {
				SELF.handleCleanup( x == EXIT.SUCCESS );
				System.exit( x.value() );
				return null;
			};

			final GetSourceResults sourceProbe = Self.getSourceProbe();
			final var cli = new CLI( pre_w_loader, exitTest, Self.getOSName() );
			cl_results = cli.parseArgs(
				cli.setupCommandLineHandler( System.out ), SELF.argv,
				(
					// name of us, for gnu-style "help2man"-compatible usage output
					sourceProbe.status == 3 ?
						sourceProbe.path.getFileName().toString()
					:	"UNKNOWN"
				) );
		}

		// act on smart args
		final CommandLine.Results r = cl_results.getFirst();
		// "smart" forces the GUI, exclusive actions and --sys-info suppress it
		if( r.seen( "smart" ) )
			prob_gui = true;
		else if( r.seenExclusiveActions() || r.seen( "sys-info" ) )
			prob_gui = false;

		// Checked after "smart", so an explicit usermode always wins.
		if( r.seen( "usermode" ) )
			prob_gui = r.argFor( "usermode" ).equals( "gui" );

		if(
			// we are fresh, otherwise Process forked (extra load complete)
			supress_delete &&
			// guess that GUI interface should be used
			prob_gui &&
			// unless spawning is disabled by property
			!Boolean.getBoolean( "mivelia.nospawn" ) )
		{
			List<String> xlibs = null;

			try( InputStream is = SysUtils.getEWStream( "config/extraLibs.txt" ) )
			{
				if( is != null )
				try( InputStreamReader ir = new InputStreamReader( is, StandardCharsets.US_ASCII ) ) {
				try( BufferedReader br = new BufferedReader( ir ) ) {
				// Only empty lines are dropped; each remaining line is used as a resource name as
				// it stands.
				try( Stream<String> lines = br.lines() )
					{ xlibs = lines
						.filter( s -> !s.isEmpty() )
						.collect( Collectors.toList() ); } } }
			}

			if( xlibs != null && xlibs.size() > 0 )
			{
				// The child JVM does the real work; this process only cleans up and returns
				// without starting the wizard.
				final int rc = SELF.forkAndWait( xlibs );
				SELF.handleCleanup( rc == EXIT.SUCCESS.value() );
				return;
			}
		}

		SELF.dlaunch.flush();

		SELF.dlaunch = Constants.debugLaunch( "postinit" );

		// The spawned JVM gets this property on its command line instead.
		if( supress_delete )
			System.setProperty( "mivelia.load.userdir", System.getProperty( "user.dir" ) );

		// start the main wizard thread
		final Consumer<EXIT> cleanupcall = supress_delete ?
			x -> SELF.handleCleanup( x == EXIT.SUCCESS )
		:	x -> {};

		Thread c = new Thread(
			() ->
			{
				EncryptionWizard.continuity(
					SELF.emergencyLogfile,
					cleanupcall,
					SELF.argv, flags, cl_results.getSecond(), cl_results.getFirst() );
			},
			"EW_Main" );
		// The wizard thread gets the same context loader, which extract later uses to find
		// resources.
		c.setContextClassLoader( Thread.currentThread().getContextClassLoader() );
		c.start();
	}



	private Self()
	{
		ownTmpDir = null;
		emergencyLogfile = null;
		this.stderrTee = this.stderrOrig = null;
		dlaunch = Launch.devnull.sinkprint;

		String tmp = System.getProperty( "mivelia.os.name" );
		if( tmp == null )
			tmp = System.getProperty( "os.name" );
		// copyOf pads to two elements, so a one-word name such as "Linux" gives ["linux", null]
		// and "Windows 10" gives ["windows", "10"]; callers must allow a null second piece.
		this.osPieces = Arrays.copyOf(
			tmp.toLowerCase( Locale.ENGLISH ).split( "\\s+", 2 ),
			2 );

		// mivelia.os.special replaces only the second piece, which may be null otherwise.
		tmp = System.getProperty( "mivelia.os.special" );
		if( tmp != null )
			this.osPieces[1] = tmp;

		this.sourceProbe = Self.getJarInfo( Launch.devnull.sinkprint );
	}

	private Self( String[] argv, PrintStream serr, File logfile, PrintStream dbgout, Boolean supress_delete )
	{
		// Requires the default instance built by the static initializer, whose OS pieces are
		// reused here.
		this.osPieces = Objects.requireNonNull( SELF.osPieces );

		this.emergencyLogfile = logfile != null ?
			logfile.toPath() :
			null;

		this.stderrOrig = serr;
		this.dlaunch = dbgout;
		this.argv = argv;

		// directory setup stuff

		String s;
		// The launcher must set this property before startup, and the directory must already exist
		// and be writable.
		if( ( s = System.getProperty( "mivelia.load.tmpdir" ) ) == null )
			throw new IllegalStateException( "Property mivelia.load.tmpdir still unset!" );
		ownTmpDir = Paths.get( s );

		if( !Files.isDirectory( ownTmpDir ) || !Files.isWritable( ownTmpDir ) )
			throw new IllegalStateException( "EW-specific temporary directory unusable!" );

		PrintStream pstmp = null;
		// The tee is set up only for a fresh process with a logfile; stderrTee stays null
		// otherwise.
		if( this.emergencyLogfile != null )
		{
			PrintStream flogdup = null;

			// tee stderr into both the original stream and the current System.err
			final NonClosingOutputStream realerr;

			if( supress_delete )
				flogdup = System.err;

			if( flogdup != null )
			{
				// Wrapped so closing the tee during cleanup leaves the original stream open;
				// cleanup restores it as System.err and System.out.
				realerr = new NonClosingOutputStream( this.stderrOrig );
				// Autoflush so stderr output reaches both targets without explicit flushes.
				pstmp = new PrintStream( new RepeaterOutputStream( realerr, flogdup ), true );
				System.setErr( pstmp );
			}
			else System.err.format( (Locale)null, "Could not open emergency logfile %s%n", this.emergencyLogfile );
		}
		stderrTee = pstmp;

		this.sourceProbe = Self.getJarInfo( this.dlaunch );
	}



	/**
	 * Extracts the given resources to temporary files and starts a new JVM
	 *        running the wizard with them and our own code source on its
	 *        classpath, working in our temporary directory.
	 * @param jars Names of the resources to extract.
	 * @return The first member is non-null only on exception; the second
	 *        member is the started process, if any.
	 */
	private Pair<Exception, Process> unpackAndSpawn( List<String> jars )
	{
		final String cp;

		try
		{
			// Extracted files go on the class path as relative "./name" entries, which resolve
			// against the working directory set at spawn time, so they only work if the temp files
			// land in ownTmpDir. Our own code source comes last, e.g. "./xtct<n>:/path/to/ew.jar"
			// on Unix.
			cp = Stream.concat( jars.stream().map(
				s -> {
					final Path p = extract( s, "xtct", null );
					return "." + File.separatorChar + p.getFileName().toString();
				} ),
				Stream.of( this.sourceProbe.path.toString() )
			).collect( Collectors.joining( File.pathSeparator ) );
		} catch( RuntimeException e )
		{
			e.printStackTrace( System.err );
			return mkpair( e, null );
		}

		final List<String> call = Self.getRunningJREComponents();
		// export needed for access to sun.security.jca
		if( Constants.JRE_VERSION[0] > 8 )
			call.addAll( Arrays.asList( "--add-exports", "java.base/sun.security.jca=ALL-UNNAMED" ) );
		// extract location
		call.add( "-Djava.io.tmpdir=" + this.ownTmpDir.toString() );
		// user directory from caller
		call.add( "-Dmivelia.load.userdir=" + System.getProperty( "user.dir" ) );
		// class path & main class
		call.add( "-cp" );
		call.add( cp );
		call.add( "mivelia.wizard.EncryptionWizard" );

		if( this.argv.length > 0 )
			call.addAll( Arrays.asList( this.argv ) );

		/* DEBUG */
		this.dlaunch.println( "relaunch command array is " + String.join( " | ", call ) );


		Process pp = null;
		// redirectError must follow inheritIO to override it: stdin and stdout stay inherited,
		// while stderr is piped so it can be copied into our (possibly teed) System.err.
		try { pp = new ProcessBuilder( call ).directory( this.ownTmpDir.toFile() ).inheritIO().redirectError( Redirect.PIPE ).start(); }
		catch( IOException ioe ) { ioe.printStackTrace( System.err ); return mkpair( ioe, pp ); }

		// A null first member means the process was started.
		return mkpair( null, pp );
	}



	/**
	 * Spawns a new java process with the given extra libraries and blocks
	 *        until it finishes, piping its stderr to ours.
	 * @param altDexList Names of the resources to extract into the classpath.
	 * @throws Exception if the process could not be set up
	 * @return The exit code of the subprocess or -1
	 */
	private int forkAndWait( List<String> altDexList )
		throws Exception
	{
		Pair<Exception, Process> p = unpackAndSpawn( altDexList );
		final Exception e = p.getFirst();
		final Process pp = p.getSecond();
		if( e != null )
		{
			e.printStackTrace( this.dlaunch );
			if( pp != null && pp.isAlive() )
				pp.destroy();
			throw e;
		}

		// All future output should come from the spawned process

		Thread errpiper = new Thread( new StreamPiper( pp.getErrorStream(), System.err::println ), "EW_IO" );
		// Daemon so the piper cannot keep this JVM alive; the join after waitFor lets it finish
		// draining the child's stderr.
		errpiper.setDaemon( true );
		errpiper.start();


		int rc = -1;
		try
		{
			// Keeps the splash screen up for three seconds while the child starts, then closes it.
			Thread.sleep( 3000 );
			SplashScreen ss = SplashScreen.getSplashScreen();
			if( ss != null )
				ss.close();
			rc = pp.waitFor();
			this.dlaunch.format( "spawned JVM returned %d%n", rc );
			errpiper.join();
		}
		// if this stuff is not available we may remain at exit code -1
		catch( IllegalStateException | UnsupportedOperationException ise ) { ; }
		catch( InterruptedException e2 ) { pp.destroyForcibly(); }

		return rc;
	}

	/**
	 * Clean our temp directory, the stderr tee, and any other clutter which has been left
	 *        behind to this point.
	 *
	 * @param howclose true if closing after a successful run.
	 */
	private void handleCleanup( boolean howclose )
	{
		// With the "normerrl" debug flag, logs and temp files are always kept.
		if( Constants.isDebug( "normerrl" ) )
			return;

		try
		{
			// keep everything if errors were logged and the run did not succeed
			if( this.emergencyLogfile != null && Files.size( this.emergencyLogfile ) > 0l && !howclose )
				return;

			// The tee is closed before System.err is restored; NonClosingOutputStream keeps that
			// close from closing stderrOrig, which is reused below.
			if( this.stderrTee != null )
			{
				this.stderrTee.flush();
				FileUtils.close_seriously( this.stderrTee );
			}

			// No printing to the sink stream after this block!
			System.setErr( this.stderrOrig );
			System.setOut( this.stderrOrig );
			this.dlaunch = Constants.debugLaunch( "cleanup" );

			int failCounter = 0;
			boolean all_deleted;
			try( Stream<Path> ws =
				// Does not recurse symlinks; relies on this for security
				Files.walk( this.ownTmpDir ) )
			{
				// Reverse order puts deeper paths before their parents, so files are deleted
				// before their directories. allMatch stops at the first failed delete, leaving the
				// rest for deleteOnExit on the top directory only.
				all_deleted = ws
				.sorted( Comparator.reverseOrder() )
				.map( Path::toFile )
				.peek( this.dlaunch::println )
				.allMatch( File::delete );
			}
			if( !all_deleted )
				this.ownTmpDir.toFile().deleteOnExit();
		} catch( IOException ioe ) { ioe.printStackTrace( this.stderrOrig ); }
	}

	private InformInquire.Interactivity guessInteractivityMode() {
		final Interactivity blank = InformInquire.Interactivity.UNSET;

		boolean is_gui_headless;
		try
		{
			// In headless mode the result is TEXTONLY when stdin or a console exists, and ATTIC
			// when neither exists; with a display it is always WINDOWED.
			is_gui_headless = GraphicsEnvironment.isHeadless();
		}
		catch( HeadlessException he )
		{ is_gui_headless = true; }

		boolean has_stdin;
		try
		{
			// available() throws on a closed stdin, which counts as no stdin.
			System.in.available();
			has_stdin = true;
		}
		catch( IOException e )
		{ has_stdin = false; }

		// this last condition would imply all previous conditions true (except
		//  sometimes "no gui" if a commandline in use?), but people sometimes
		//  throw weird conditions at code; its better to expect the unexpected!
		boolean has_console = System.console() != null;

		Interactivity mode;
		if( is_gui_headless )
		{
			if( has_stdin || has_console )
				mode = Interactivity.TEXTONLY;
			else
				mode = Interactivity.ATTIC;
		}
		else
			mode = Interactivity.WINDOWED;

		this.dlaunch.format( "gui_headless %B, has_stdin %B, has_console %B, resulting interactivity %S\n", is_gui_headless, has_stdin, has_console, mode.name() );
		return mode;
	}

	/**
	 * Check that the VERSION, IMPLEMENTATION and JAR_FILE_NAME fields of
	 *        mivelia.Constants do not hold their placeholder values.
	 */
	private void sanityCheckConstants()
		throws Exception
	{
		this.dlaunch.println( "testing Constants..." );
		class Sanity
		{
			final Class<?> ccls;

			Sanity( String cname ) throws ClassNotFoundException {
				this.ccls = Launch.getOwnLoader().loadClass( cname );
			}

			String field( String name )
				throws Exception
			{
				// A field that is not a String fails with ClassCastException.
				return (String)ccls.getDeclaredField( name ).get( null );
			}
		}
		final Sanity sanity = new Sanity( "mivelia.Constants" );
		if(
			// any of these would indicate fundamental load failure of Constants
			( sanity.field( "VERSION" ).equals( "(UNKNOWN_VERSION)" ) ||
			  sanity.field( "IMPLEMENTATION" ).equals( "(UNKNOWN_IMPLEMENTATION)" ) ||
			  sanity.field( "JAR_FILE_NAME" ).equals( "(UNKNOWN_LOCATION)" ) ) &&
			// tolerated when running freestanding
			!Boolean.getBoolean( "mivelia.freestanding" )
		)
			throw new UnsupportedOperationException( "Cannot access own data!" );

		this.dlaunch.println( "Constants sanity passed!" );
	}


	/**
	 * Read the ADDFLAGS files from the application data config directory,
	 *        deleting them afterwards.
	 * @param pre_w_loader wrapper loader
	 * @return List containing the extra CLI parms.
	 */
	private List<String> getSessionArgs( ClassLoader pre_w_loader )
	{
		final PrintStream d = Constants.debugLaunch( "@@@" );
		final List<String> session_args = new ArrayList<>();

		try
		{
			d.println( "psess classloader active" );

			// Set only while DesktopProvider is loaded and used through the wrapped loader; the
			// finally clears it even on failure.
			System.setProperty( "mivelia.load.IF", "true" );
			Class<?> dp = pre_w_loader.loadClass( "mivelia.util.desktop.DesktopProvider" );
			Method dp_gi = dp.getDeclaredMethod( "getInstance" );
			Method dp_gadp = dp.getDeclaredMethod( "getApplicationDataPath", Boolean.class );
			Object provider = dp_gi.invoke( null );
			Object ret = dp_gadp.invoke( provider, Boolean.FALSE );
			Path apdp = (Path) ret;
			d.format( "determined app data path as <<%s>>\n", apdp );


			Path psess_path = FileUtils.getConfigFile( apdp, "" );
			// Matches "ADDFLAGS" and "ADDFLAGS.txt".
			List<Path> psess_files = FileUtils.glob(
				psess_path,
				"ADDFLAGS{,.txt}",
				p -> Files.isRegularFile( p ) );
			if( psess_files.isEmpty() )
				d.format( "no addflags files in <<%s>>\n", psess_path );
			else
			{
				for( Path p : psess_files ) {
					d.format( "addflags exists! <<%s>>\n", p );
					// Each line becomes one argument as it stands; lines are not split on spaces.
					final List<String> new_args = Files.readAllLines( p, StandardCharsets.US_ASCII );
					session_args.addAll( new_args );
					// Deleted after reading, so the flags apply to one launch only.
					FileUtils.unlink( p );
				}
			}

			d.println( "psess classloader closing" );
		}
		// usually ClassNotFound from loadClass()
		catch( Throwable e ) { e.printStackTrace( System.err ); }
		finally { System.clearProperty( "mivelia.load.IF" ); }
		return session_args;
	}

	/**
	 * Prepend the extra flags to argv.
	 * @param addlFlags The flags to prepend.
	 * @return The number of flags added.
	 */
	private int incorporateExtraArgs( List<String> addlFlags )
	{
		// E.g. argv ["-x"] with flags ["a","b"] becomes ["a","b","-x"] and returns 2.
		final int i = addlFlags.size();

		if( i > 0 )
		{
			final String[] buf = new String[this.argv.length + i];
			System.arraycopy( this.argv, 0, buf, i, this.argv.length );
			this.argv = buf;
			// build up extra part of array
			for( int x = 0; x < i; x++ )
				this.argv[x] = addlFlags.get( x );
		}

		return i;
	}

	/**
	 * Unpack the referenced resource into a new temporary file.
	 *
	 * @param resource The name of the resource stream to open in code source.
	 * @param prefix The prefix of the file in its new home.
	 * @param deleter Callback passed on to the temporary file creation.
	 * @return An object representing the path of the created file.
	 * @throws RuntimeException if the file could not be found or it conflicts badly with our sense of self.
	 */
	private Path extract( String resource, String prefix, TempCallback deleter )
		throws RuntimeException
	{
		try
		{
			final long size;

			if( this.sourceProbe.jar != null )
			{
				final ZipEntry ze = this.sourceProbe.jar.getEntry( resource );
				if( ze == null )
					throw new FileNotFoundException( String.format( (Locale)null, "file '%s' not found inside EW JAR!", resource ) );
				size = ze.getSize();
			}
			else
			{
				// The resource next to our own code source must be the same
				//  file as the one the context loader finds.
				try
				{
					// For a class directory, the resource is looked up beside the directory, and
					// it must be the same file the context loader resolves.
					final Path fs1 = this.sourceProbe.path.resolveSibling( resource );
					final Path fs2 = Paths.get(
						 Thread.currentThread()
						.getContextClassLoader()
						.getResource( resource ).toURI() );

					boolean can_validate = Files.isSameFile( fs1, fs2 );
					if( !can_validate )
					{
						System.err.format( (Locale)null, "FS1  %s%n", fs1 );
						System.err.format( (Locale)null, "FS2  %s%n", fs2 );
						throw errf( "Contained file couldn't be found in a safe place." );
					}
					else if( Boolean.getBoolean( "mivelia.freestanding" ) )
					{}
					size = Files.size( fs2 );
				}
				catch( URISyntaxException malformed )
				{
					malformed.printStackTrace( System.err );
					throw errf( "toURI from our own JAR contents malformed?" );
				}
			}

			final Path extracted = FileUtils.temp( prefix, deleter, null );
			FileUtils.sanePermissions( extracted, false );

			long x = 0l;


			// The bytes come from the context loader, not from the probed JAR, so the size check
			// is what ties the copied stream to the entry or file checked above.
			try( InputStream rs = Thread.currentThread().getContextClassLoader().getResourceAsStream( resource ) ) {
			try( OutputStream os = new BufferedOutputStream( Files.newOutputStream( extracted ) ) ) {
			if( rs == null )
				throw new FileNotFoundException( "library resource stream null" );
			byte[] b = new byte[8192];
			int y;
			while( ( y = rs.read( b ) ) > 0 )
			{
				os.write( b, 0, y );
				x += y;
			}
			os.flush();
			} }
			finally { if( x != size ) { Files.delete( extracted ); throw new IOException( "file size mismatch " + size + " vs " + x ); }}

			return extracted;
		}
		catch( IOException ioe ) { throw new UncheckedIOException( ioe ); }
	}

	/**
	 * The exception is returned, not thrown, so callers write "throw errf(...)"; the message is
	 * also printed to stderr.
	 */
	private static RuntimeException errf( String scmsg, Object ...objs )
	{
		final String s = String.format( (Locale)null, scmsg, objs );
		System.err.println( s );
		final RuntimeException e = new IllegalArgumentException( s );
		e.fillInStackTrace();
		return e;
	}

	/**
	 * Find the location from which the given class was loaded.
	 */
	private static GetSourceResults getSourceUrl( PrintStream d, Class<?> clazz )
	{
		final GetSourceResults gsr = new GetSourceResults();

		// Only classes from the mivelia package tree are accepted.
		if( !clazz.getPackage().getName().split( "\\.", 2 )[0].equals( "mivelia" ) )
			throw errf( "JarU gSU not an class from EW tree?  " + clazz.getPackage().getName() );

		URL url;
		try
		{
			url = clazz.getProtectionDomain().getCodeSource().getLocation();
			d.format( "JarU gSU gCS returning %s%n", String.valueOf( url ) );
			gsr.url = url;
			gsr.status = 1;
			return gsr;
		}
		catch( SecurityException se )
		{
			throw errf( "JarU gSU sec " + se.getClass().getName() + ": " + se.getMessage() );
		}
		catch( NullPointerException npe )
		{
			// Reached when getCodeSource() returns null. The fallback casts the class resource's
			// connection to JarURLConnection; on an IOException the resource URL is kept as it is.
			d.format( "JarU gSU gCS was null, trying fallback%n" );

			// fall back to locating our own class file and its JAR
			url = clazz.getResource( clazz.getSimpleName() + ".class" );
			d.format( "JarU gSU gR returned %s%n", String.valueOf( url ) );
			try {
				JarURLConnection jarLink = (JarURLConnection)url.openConnection();
				jarLink.setUseCaches( false );
				url = jarLink.getJarFileURL();
				d.format( "JarU gSU extracted %s%n", String.valueOf( url ) );
			} catch( IOException ioe2 ) {
				d.format( "JarU gSU had a starting JAR ('%s') but could not extract the contents:  %s%n", url, ioe2.getClass().getName() + ": " + ioe2.getMessage() );
			}
			gsr.url = url;
			gsr.status = 1;
			return gsr;

		}
	}

	/**
	 * Classify the source location of the given class.
	 * @param d Fast diagnostic output channel.
	 * @param clazz The class who's code source location to inspect.
	 * @return The results, with status 2 for a class directory or 3 for a JAR file.
	 */
	private static GetSourceResults getSourceUrlAsJar( PrintStream d, Class<?> clazz )
	{
		final GetSourceResults gSURes = getSourceUrl( d, clazz );
		if( gSURes.status != 1 )
			return gSURes;
		URI uri;
		try { uri = gSURes.url.toURI(); d.format( "JarU gSUAJ converted URL to URI:  %s%n", String.valueOf( uri ) ); }
		catch( URISyntaxException use ) { throw errf( "JarU gSUAJ syntax " + use.getClass().getName() + ": " + use.getMessage() ); }
		try {
			String f1 = uri.getAuthority(), f2 = uri.getUserInfo();
			if( f1 != null || f2 != null )
				d.format( "JAR for class '%s' contains auth/userinfo data (%s/%s)%n", clazz.getName(), f1, f2 );
		}
		catch( Exception e ) { throw errf( "JarU gSUAJ authority check failure " + e.getClass().getName() + ": " + e.getMessage() ); }

		String scheme = uri.getScheme();
		if( scheme == null )
			throw errf( "JarU gSUAJ null scheme!" );
		else if( scheme.equals( "file" ) ) {
			d.format( "gSUAJ file scheme has '%s' path%n", String.valueOf( uri.getPath() ) );
			try {
				Path p;
				gSURes.path = p = Paths.get( uri );
				// A regular file means status 3 (JAR) and a directory means status 2; anything
				// else leaves status 1, which getJarInfo rejects.
				if( Files.isRegularFile( p ) )
				{
					d.format( "JarU gSUAJ file scheme ('%s') points to a JAR file; normal case.%n", p );
					gSURes.status = 3;
				}
				else if( Files.isDirectory( p ) )
				{
					if( !Boolean.getBoolean( "mivelia.freestanding" ) )
						d.format( "JarU gSUAJ file scheme ('%s') points to a directory; looks like running from class files.%n", p );
					gSURes.status = 2;
					// Not useful beyond this point.
					return gSURes;
				}
			} catch( IllegalArgumentException | FileSystemNotFoundException iae ) { throw errf( "JarU gSUAJ file scheme ('%s') can't do Path tests!", uri ); }
		}
		// Wraps the URL for JarURLConnection, e.g. "file:/opt/ew.jar" becomes
		// "jar:file:/opt/ew.jar!/".
		if( !scheme.equals( "jar" ) )
			try { gSURes.url = new URL( "jar:" + gSURes.url.toString() + "!/" ); }
			catch( MalformedURLException mue ) { throw errf( "JarU gSUAJ malformed URL " + mue.getClass().getName() + ": " + mue.getMessage() ); }

		d.format( "JarU gSUAJ returning %s%n", uri );
		return gSURes;
	}

	  /**
	   * Holds only results with status 2 or 3, so a failed probe is retried on the next call.
	   */
	  private static GetSourceResults _successful = null;
	  private static synchronized GetSourceResults getJarInfo( PrintStream d )
	{
		if( _successful != null && _successful.status > 1 )
			return _successful;

		final GetSourceResults gSURes = getSourceUrlAsJar( d, Self.class );
		switch( gSURes.status )
		{
			case 0:
				throw errf( "gSUAJ bundle never set status code!" );

			case 1:
				throw errf( "gSUAJ indeterminate results, source unreliable" );

			case 2:
				// exceptions are allowed here.
				try {
					final Path parent = Objects.requireNonNull( gSURes.path.getParent(), "EW class file path parent is null" );
					// A class directory is accepted only when a "config" directory sits beside it;
					// the errf thrown here is rewrapped by the catch below.
					if( !Files.isDirectory( parent.resolve( "config" ) ) )
						throw errf( "JarU gEWJI path ('%s') does not include proper resources!", String.valueOf( parent ) );
				}
				catch( Exception e )
				{
					throw errf( "JarU gEWJI had a starting path ('%s') but I/O failed when accessing it:  %s",
					String.valueOf( gSURes.url ), e.getClass().getName() + ": " + e.getMessage() );
				}
				// and indeed, we are finished
				break;

			case 3:
				JarURLConnection jarLink;
				try {
					jarLink = (JarURLConnection)gSURes.url.openConnection();
					// Uncached so this JarFile is not shared through the URL connection cache.
					jarLink.setUseCaches( false );
					gSURes.jar = jarLink.getJarFile();
					// and indeed, we are finished
				}
				catch( IOException ioe2 ) {
					throw errf( "JarU gEWJI had a starting JAR ('%s') but I/O failed when accessing it:  %s",
						String.valueOf( gSURes.url ), ioe2.getClass().getName() + ": " + ioe2.getMessage() );
				}
				break;

			default:
				throw errf( "Unknown gSUAJ status code %d", gSURes.status );
		}

		return _successful = gSURes;
	}
}
