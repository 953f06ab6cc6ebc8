package mivelia.util;

import mivelia.Constants;
import mivelia.Log;
import mivelia.io.WzdException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.slf4j.Logger;

/**
 * Configuration for the password generator.
 * <p>
 * There is no public constructor.  The class provides fluent setters
 * for coded setup, and has a means of saving configuration to
 * an application passgen configuration file.
 */
public class PassGenSettings
{
	private static final Logger LOGGER = Log.getFor(Log.Cat.PASSGEN, PassGenSettings.class);

	/** Filename for password generator configuration */
	private static final String CONFFILENAME = "passgen.conf";

	private static PassGenSettings singleton = null;

	private int lenChars;

	/* Minimum numbers for individual classes of characters */
	/** Minimum lowercase letters */
	private int mLower;
	/** Minimum uppercase letters */
	private int mUpper;
	/** Minumum special characters */
	private int mSpecial;
	/** Minimum numerals */
	private int mDigit;

	/** Is a special character permitted as the first character? */
	private boolean mayStartWithSpecial;

	private boolean significantChange;

	/** Characters to exclude from the passphrase */
	private Collection<Character> excluded;

	private Path source;

	EventListenerList listenerList = new EventListenerList();
	Change changeEvent = null;

	/**
	 * Parse the default mini-language expression for password generation defaults.
	 * This restricted set of parameters does not change the exclusion
	 * list from the nominal defaults, and results in a generator that may
	 * start with any character.
	 * @param expr  ASCII expression representing parameters
	 * @return a settings object as specified by the input,
	 * or <code>null</code> if the expression is not properly formated
	 */
	public static PassGenSettings fromExpression(String expr)
	{
		// Only the outer braces are checked here; "{14,2,2,1,1}" becomes "14,2,2,1,1" below. An
		// empty string fails in charAt(0) before any null can be returned.
		if ( ! ( (expr.charAt(0) == '{') && (expr.charAt(expr.length() - 1) == '}') ) ) {
			return null;
		}
		// else it's starting to look like an expression
		expr = expr.substring(1, expr.length() - 1);

		int numChar, numUpper, numLower, numSpecial, numDigit;

		// Copied into a HashSet because Arrays.asList is fixed size, and addExcluded and
		// removeExcluded mutate this collection.
		Collection<Character> exclusionSet = new HashSet<>(getDefaultExclusionList());

		// Always allow leading special characters.
		boolean mayStartWithSpecial = true;

		try (Scanner configScanner = new Scanner(expr)) // # may be throw of NSE
		{
			// Fields are comma separated with optional whitespace after the comma. Fields past the
			// fifth are never read, so they are ignored.
			configScanner.useDelimiter(",\\s*");

			// The order in the expression is total, upper, lower, special, digit, which differs
			// from the constructor order of lower before upper.
			numChar    = configScanner.nextInt();
			numUpper   = configScanner.nextInt();
			numLower   = configScanner.nextInt();
			numSpecial = configScanner.nextInt();
			numDigit   = configScanner.nextInt();

		} catch ( NoSuchElementException | IllegalStateException ex ) {
			// doesn't parse to specs as we know them
			return null;
		}

		try {
			PassGenSettings out =
				new PassGenSettings(null, numChar, numLower, numUpper, numSpecial, numDigit, exclusionSet, mayStartWithSpecial);

			return out;

		} catch ( WzdException ex ) {
			// unlikely, unless the user is a programmer
			LOGGER.error("Failed to initialize the password generator settings!  Error was:  {}", Log.d(ex));
			// Negative counts or a total below one in the expression reach here as an unchecked
			// exception, not a null return.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Load settings from the given configuration file.
	 *
	 * @param pathSettings  Passgen settings path (must not be null)
	 * @return configured settings objects
	 */
	public static PassGenSettings getSettings(Path pathSettings)
	{
		return getConfigured(pathSettings);
	}

	/**
	 * Get default settings, loading them from an existing
	 * configuration file (or initializing defaults as needed).
	 *
	 * @return  singleton default settings object
	 */
	public static PassGenSettings getSettings()
	{
		if ( singleton == null ) {
			// The default file path is resolved only on first use. Later calls return the same
			// object until setDefaults replaces it.
			singleton = getConfigured(FileUtils.getConfigFile(CONFFILENAME));
		}

		return singleton;
	}

	/**
	 * Sets the singleton returned from getSettings().
	 *
	 * @param newSingleton  Settings to place
	 * @return The previous settings singleton, or <code>null</code>
	 * if none had been initialized prior to the call.
	 */
	public static PassGenSettings setDefaults(PassGenSettings newSingleton)
	{
		PassGenSettings out = singleton;
		singleton = newSingleton;
		return out;
	}

	private PassGenSettings(Path sourF, int numChar, int numLower, int numUpper, int numSpecial, int numDigit, Collection<Character> exclusionSet, boolean canStartWithSpecial)
	throws WzdException
	{
		if ( numChar < 1 ) {
			throw new WzdException("Cannot generate a passphrase with fewer than one character.");
		}
		if ( numLower < 0 || numUpper < 0 || numSpecial < 0 || numDigit < 0 ) {
			throw new WzdException("Passphrase generator given negative parameter.");
		}
		if ( exclusionSet == null ) {
			throw new WzdException("Passphrase generator given a null exclusion list.");
		}

		source = sourF;
		lenChars = enforce(numChar, 14, "total length");
		mLower = enforce(numLower, 2, "lowercase letters");
		mUpper = enforce(numUpper, 2, "uppercase letters");
		mSpecial = enforce(numSpecial, 1, "special characters");
		mDigit = enforce(numDigit, 1, "numerals");
		mayStartWithSpecial = canStartWithSpecial;
		excluded = exclusionSet;
		significantChange = false;
	}

	// The mandatory minimum is currently not enforced; the value passes through unchanged.
	private int enforce(int value, int mandatory, String category)
	{
		return value;
	}

	private int sigCheck(int old, int n, int mandatory, String category)
	{
		// Negative minimums from setters are clamped to zero here, while the constructor rejects
		// them.
		if ( n < 0 ) {
			n = 0;
		}

		// A change counts as significant only when a class moves between required (above zero) and
		// not required (zero). For example 2 -> 3 is quiet, while 2 -> 0 or 0 -> 1 fires
		// listeners.
		boolean sig = ( ((old > 0) && (n == 0)) || ((old == 0) && (n > 0)) );

		if ( Constants.isDebug() && Log.Cat.PASSGEN.active() )
		{
			if ( sig ) {
				System.err.format("*** Significant passgen change!  %d -> %d\n", old, n);
			}
			else {
				System.err.format("*** Boring passgen change!  %d -> %d\n", old, n);
			}
		}

		// Or-ed in so that a significant change is not lost when a later quiet setter runs before
		// listeners are fired.
		significantChange |= sig;

		return n;
	}

	/**
	 * Currently loaded config file, or where one should go if one were
	 * to be created.
	 * @return the source file for this configuration
	 */
	public Path getSource()
	{
		return source;
	}

	public int getNumberOfChars()
	{
		return lenChars;
	}

	public int getMinimumLower()
	{
		return mLower;
	}

	public int getMinimumUpper()
	{
		return mUpper;
	}

	public int getMinimumSpecial()
	{
		return mSpecial;
	}

	public int getMinimumNumerals()
	{
		return mDigit;
	}

	public boolean getLeadingSpecial()
	{
		return mayStartWithSpecial;
	}

	public boolean isCharExcluded(Character ch)
	{
		return excluded.contains(ch);
	}

	public Collection<Character> getExcludedChars()
	{
		return excluded;
	}

	/**
	 * Uses the given collection as the current list of excluded
	 * characters for these settings.
	 *
	 * @param characterList  Collection to use as the excluded list.
	 * It is a logged no-op if this reference is <code>null</code>.
	 */
	public void setExcludedChars(Collection<Character> characterList)
	{
		if ( characterList == null ) {
			LOGGER.warn("setExcludedChars given a null list pointer!");
			return;
		}

		// The caller's collection is kept by reference, so later changes by the caller alter the
		// exclusions, and addExcluded needs it to be modifiable.
		excluded = characterList;
		significantChange = true;
		fireChangeSettings();
	}

	public PassGenSettings setNumberOfChars(int v)
	{
		// Unlike the other setters, this neither checks significance nor fires listeners, so
		// listeners are never told of length changes.
		lenChars = enforce(v, 14, "total length");
		return this;
	}

	public PassGenSettings setMinimumLower(int v)
	{
		mLower = sigCheck(mLower, v, 2, "lowercase letters");
		fireChangeSettings();
		return this;
	}

	public PassGenSettings setMinimumUpper(int v)
	{
		mUpper = sigCheck(mUpper, v, 2, "uppercase letters");
		fireChangeSettings();
		return this;
	}

	public PassGenSettings setMinimumSpecial(int v)
	{
		mSpecial = sigCheck(mSpecial, v, 1, "special characters");
		fireChangeSettings();
		return this;
	}

	public PassGenSettings setMinimumNumerals(int v)
	{
		mDigit = sigCheck(mDigit, v, 1, "numerals");
		fireChangeSettings();
		return this;
	}

	public PassGenSettings setLeadingSpecial(boolean v)
	{
		// Only a real flip of the flag is significant. Setting the same value again fires nothing.
		significantChange |= (mayStartWithSpecial != v);
		mayStartWithSpecial = v;
		fireChangeSettings();
		return this;
	}

	public PassGenSettings addExcluded(Character ch)
	{
		// Marked significant even if the character was already present, so listeners fire on
		// duplicate adds.
		excluded.add(ch);
		significantChange = true;
		fireChangeSettings();
		return this;
	}

	public PassGenSettings removeExcluded(Character ch)
	{
		excluded.remove(ch);
		significantChange = true;
		fireChangeSettings();
		return this;
	}

	public static List<Character> getDefaultExclusionList()
	{
		/* excluded characters could be:
		 * grouping symbols ( ) [ ] { } < >
		 * quotation   ` ' "
		 * arithmetic  ~ ! @ # $ % ^ & * _ += -= |
		 * other  \ , ; /
		 * alphanumeric O U u l 1 - =
		 */
		return Arrays.asList(
			new Character[]{
				'%', '~', '!', '@', '#', '$', '^', '&', '*',
				'(', ')', ';', '\'', '\"', ',', '<', '>', '?',
				'/', '\\', '{', '}', '|', ' '
			});
	}

	private static PassGenSettings getConfigured(Path pathSettings)
	{
		if ( pathSettings == null ) {
			throw new IllegalArgumentException("Null passgensettings path!");
		}

		/*
		 * Bear in mind, this is the *default* set, when no file has been loaded yet.
		 */
		int numChar = 14;
		int numUpper = 2;
		int numLower = 2;
		int numSpecial = 1;
		int numDigit = 1;

		/*
		 * The exclusion set is tricky to describe externally
		 * if it varies from a default.  For now just put the
		 * defaults here (which can be manually edited in the
		 * file).
		 */
		Collection<Character> exclusionSet = new HashSet<>();

		boolean initSpecial = true;

		// Without a file, the built-in defaults are used and nothing is written until
		// saveConfiguration is called.
		if ( Files.exists(pathSettings) ) { // # filesystem race?
			LOGGER.info("Loading saved password generator settings from {}", pathSettings);
			try ( BufferedReader configReader = Files.newBufferedReader(pathSettings, Charset.defaultCharset())) {

				Properties props = new Properties();
				try {
					props.load(configReader);
				} catch ( IOException ex ) {
					LOGGER.error("Mangled password generator config file:  {}", Log.d(ex));
					throw new RuntimeException(ex);
				}

				String tmp = props.getProperty("NUM_CHARS");
				if ( tmp != null ) {
					// A non-numeric value throws NumberFormatException out of this method, and it
					// is not caught here.
					numChar = Integer.parseInt(tmp, 10);
				}

				tmp = props.getProperty("NUM_UPPER");
				if ( tmp != null ) {
					numUpper = Integer.parseInt(tmp, 10);
				}

				tmp = props.getProperty("NUM_LOWER");
				if ( tmp != null ) {
					numLower = Integer.parseInt(tmp, 10);
				}

				tmp = props.getProperty("NUM_SPECIAL");
				if ( tmp != null ) {
					numSpecial = Integer.parseInt(tmp, 10);
				}

				tmp = props.getProperty("NUM_NUMERALS");
				if ( tmp != null ) {
					numDigit = Integer.parseInt(tmp, 10);
				}

				tmp = props.getProperty("START_WITH_SPECIAL");
				if ( tmp != null ) {
					initSpecial = Boolean.parseBoolean(tmp);
				}

				// Current configs use this symbol instead
				tmp = props.getProperty("MAY_START_WITH_SPECIAL");
				// Read after START_WITH_SPECIAL so that, when both keys are present, this key
				// wins.
				if ( tmp != null ) {
					initSpecial = Boolean.parseBoolean(tmp);
				}

				tmp = props.getProperty("EXCLUSION_LIST");
				if ( tmp != null ) {
					// XXX Should there be any character-set weirdness
					// here, or assumptions performed about graphemes
					// in the code-point sequences resulting from the
					// normalization of a NFKC string?
					for ( char ch : tmp.toCharArray() ) {
						// Each UTF-16 char is added separately, so a character outside the BMP
						// becomes two surrogate entries.
						exclusionSet.add(ch);
					}
				} else exclusionSet.addAll(getDefaultExclusionList());
			} catch ( IOException ex ) {
				LOGGER.error("Could not open {} for reading saved password generator config:  {}", pathSettings, Log.d(ex));
				throw new RuntimeException(ex);
			}
		} else exclusionSet.addAll(getDefaultExclusionList());

		try {
			return new PassGenSettings(pathSettings, numChar, numLower, numUpper, numSpecial, numDigit, exclusionSet, initSpecial);
		} catch ( WzdException ex ) {
			// unlikely, unless the user is a programmer
			LOGGER.error("Failed to initialize the password generator settings!  Error was:  {}", Log.d(ex));
			throw new RuntimeException(ex);
		}
	}

	public Path saveConfiguration()
	{
		FileUtils.NamedOpenFile nof = null;

		if ( source == null ) {
			nof = FileUtils.writingConfigFile(CONFFILENAME);
			// The new path is kept so later saves go to the same file.
			source = nof.pathname;
		} else {
			nof = new FileUtils.NamedOpenFile(source, Charset.defaultCharset());
		}

		return saveConfiguration(nof);
	}

	private Path saveConfiguration(FileUtils.NamedOpenFile nof)
	{
		if ( nof == null ) {
			throw new RuntimeException("Password generator config was asked to save to a null file!");
		}

		// The set's iteration order decides the character order in EXCLUSION_LIST, so it may
		// differ between saves.
		StringBuilder excbld = new StringBuilder(excluded.size());
		for ( Character exc : excluded ) {
			excbld.append(exc);
		}

		String exclusionString = excbld.toString();

		Properties props = new Properties();
		props.setProperty("NUM_CHARS", Integer.toString(lenChars, 10));
		props.setProperty("NUM_UPPER", Integer.toString(mUpper, 10));
		props.setProperty("NUM_LOWER", Integer.toString(mLower, 10));
		props.setProperty("NUM_SPECIAL", Integer.toString(mSpecial, 10));
		props.setProperty("NUM_NUMERALS", Integer.toString(mDigit, 10));

		props.setProperty("MAY_START_WITH_SPECIAL", Boolean.toString(mayStartWithSpecial));

		props.setProperty("EXCLUSION_LIST", exclusionString);

		// The try-with-resources closes the writer that nof owns, so each NamedOpenFile can be
		// saved only once.
		try ( PrintWriter ccw = nof.writer ) {
			props.store(ccw, Constants.EWFULL + " " + Constants.VERSION);

			// These lines come after store(), so they follow the properties in the file.
			// Properties.load treats them as comments.
			ccw.println("# This file may be edited while EW is not running.");
			ccw.println("# Lines may be deleted to revert to the defaults for this edition.");
			ccw.println("# See the User Manual and --help-explain for more");
			ccw.println("# about custom generator settings.");
		} catch ( IOException ex ) {
			LOGGER.error("Mangled password generator config file:  {}", Log.d(ex));
			throw new RuntimeException(ex);
		}

		return nof.pathname;
	}

	/**
	 * Listens for changes to the settings object.  Not called in
	 * insignificant cases, like redundant setters.
	 * @param listener  listener to register
	 */
	public void addChangeListener(ChangeListener listener)
	{
		listenerList.add(ChangeListener.class, listener);
	}

	public void removeChangeListener(ChangeListener listener)
	{
		listenerList.remove(ChangeListener.class, listener);
	}

	protected void fireChangeSettings()
	{
		// Listeners are called only after a significant change, and the flag is cleared afterwards
		// so a later quiet setter does not fire again.
		if (! significantChange)
			return;

		Object[] listeners = listenerList.getListenerList();

		// EventListenerList stores pairs of class then listener, so the loop steps by two from the
		// last pair, notifying the most recently added listener first.
		for (int i=listeners.length-2 ; i>=0; i-=2) {
			if ( listeners[i] == ChangeListener.class ) {
				// One event object is created lazily and reused for every notification.
				if (changeEvent == null)
					changeEvent = new Change(this);

				((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
			}
		}

		significantChange = false;
	}

	private static class Change extends ChangeEvent
	{
		/**
		 * Serial version 1 (arbitrary for now) random number
		 */
		private static final long serialVersionUID = 145286598047789854L;

		public Change(PassGenSettings settings)
		{
			super(settings);
		}
	}
}
