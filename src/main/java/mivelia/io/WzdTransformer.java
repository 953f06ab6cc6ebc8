/*
 * Runs one encryption, archiving, decryption or expansion job over a set of input files, and
 * reports progress, skips, failures and completion to listeners as named property-change events. A
 * caller builds an instance through a static factory and installs keys, passphrases, providers and
 * a callback handler. It then runs checkInputs, prepareDestinations and doSafetyChecks before
 * doTransform, which dispatches by Mode to one of four transform methods. The check steps fill the
 * parallel outputs, outputStats and outputStreams arrays that the transform methods read by file
 * index; the failed code, checksDone set, copy buffer and progress fractions are shared state.
 * createOutputStream and createInputStream instead hand one open stream to the caller, and
 * blockUntilFinished waits on a latch that doTransform releases.
 */
package mivelia.io;

import mivelia.Constants;
import mivelia.Constants.LocalStatus;
import mivelia.Constants.UserChoice;
import mivelia.Log;
import mivelia.crypto.CipherSource;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestAlgorithm;
import mivelia.crypto.MessageDigestSource;
import mivelia.crypto.SecureRandomSource;
import mivelia.util.FileUtils;
import mivelia.util.Pass;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.task.JobManager;
import mivelia.util.task.Jobs;
import mivelia.wizard.EncryptionWizard;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Performs a transformation operation (encryption, archiving, decryption or expansion).  While some state is 
 * shared with the GUI code, this class is not itself GUI.
 */
public final class WzdTransformer {
	/**
	 * Per-job switches read by the transform methods. The three UserChoice fields also act as
	 * remembered answers: queryExistenceOverwrite, decryptFilesToFiles and expandArchiveToDir
	 * store the handler's reply back here, and stop asking once it is ALWAYS or NEVER.
	 */
	public static final class Options {
		/** Should we compress first?  Default:  false */
		public boolean compress = false;

		/**
		 * When set, the input of each file whose encryption or decryption ended OKAY is removed
		 * through eraseFile.
		 */
		public boolean deleteInput = false;

		/**
		 * Read by maybeEraseBadFile and createOutputStream; when false, a failed output stays on
		 * disk and only a message is recorded.
		 */
		public boolean deleteFailedOutput = true;

		/**
		 * Enables restoreAttributes for each expanded entry that ended OKAY; an IOException during
		 * restoration clears it for the remaining entries.
		 */
		public boolean restoreAttrs = false;

		/**
		 * Together with deleteInput, makes eraseFile overwrite regular files through a
		 * SecureEraser instead of unlinking them, and halves the progress share given to copying.
		 */
		public boolean secureErase = false;

		/** Maintain backwards compatibility with really old files? */
		public boolean extraCompatStretching = false;

		/**
		 * Metadata returned by the enciphering StreamParams' getWzdMeta; a null value is returned
		 * as is.
		 */
		public WzdMeta meta = null;

		/**
		 * When non-null, decryptFilesToFiles and expandArchiveToDir write each input's stored
		 * metadata into this file before reading it, once per file even when a decryption is
		 * rerun.
		 */
		public FileUtils.NamedOpenFile metaOutput = null;

		/** Error 17 ignore processing state */
		public UserChoice ignoreE17 = UserChoice.UNKNOWN;

		/** We're allowed to overwrite an output file? */
		public UserChoice overwriteOutput = UserChoice.UNKNOWN;

		/**
		 * Remembered answer for archive entries whose names resolve outside the expansion
		 * directory; see expandArchiveToDir.
		 */
		public UserChoice flattenBadArchive = UserChoice.UNKNOWN;
	}

	/**
	 * {@link XFListener} for events whose old and new values are both {@link Path}s.
	 */
	public static class XFPathListener extends XFListener<Path,Path> {
		public XFPathListener(BiConsumer<Path,Path> responder) {
			super(Path.class, Path.class, responder);
		}
	}

	/**
	 * <code>PropertyChangeListener</code> which converts the event data from {@code fire} and invokes a 
	 * {@link BiConsumer} callback with the converted arguments, or {@code null} for any value that is null or 
	 * not of the expected type.  Type knowledge is handled via {@link Class#isAssignableFrom(Class) isAssignableFrom}.
	 * 
	 * @param <OldType> Class this instance expects the event's oldValue to be.
	 * 
	 * @param <NewType> Class this instance expects the event's newValue to be.
	 * 
	 * @see XFPathListener
	 */
	public static class XFListener<OldType,NewType> implements PropertyChangeListener {
		/**
		 * Both classes are tested against the runtime class of each event value. Example: with
		 * Path as both types, an event whose old value is a String and whose new value is a Path
		 * reaches the callback as (null, path).
		 */
		private final Class<OldType> otclazz;
		private final Class<NewType> ntclazz;
		private final BiConsumer<OldType,NewType> propchange;
		
		public XFListener(Class<OldType> otclazz, Class<NewType> ntclazz, BiConsumer<OldType,NewType> convincer) {
			this.otclazz = otclazz;
			this.ntclazz = ntclazz;
			propchange = convincer;
		}
		
		/** Conversion and doling of event data to a BiConsumer */
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			Object ovobj = evt.getOldValue();
			Object nvobj = evt.getNewValue();
			
			OldType oArg = (ovobj != null && otclazz.isAssignableFrom(ovobj.getClass())
					? otclazz.cast(ovobj) : null);
			NewType nArg = (nvobj != null && ntclazz.isAssignableFrom(nvobj.getClass())
					? ntclazz.cast(nvobj) : null);
			
			propchange.accept(oArg, nArg);
		}
		
	}
	
	/**
	 * ENCRYPT and ARCHIVE encipher with prepared salts and any number of public keys or
	 * passphrases. DECRYPT and EXPAND read existing files with exactly one passphrase or key pair.
	 * The two strings of each constant are message wording.
	 */
	public static enum Mode {
		ENCRYPT("encrypting","encrypted"),
		ARCHIVE("archiving", "archived"),
		DECRYPT("decrypting", "decrypted"),
		EXPAND ("expanding", "expanded")
		;
		
		private final String _gerund;
		private final String _adjective;
		
		private Mode(String g, String a) {
			_gerund = g;
			_adjective = a;
		}
		public boolean isEnciphering() { return this == ENCRYPT || this == ARCHIVE; }
		public String verbing() { return _gerund; }
		public String verbed() { return _adjective; }
	};
	
	/**
	 * Steps recorded in checksDone. checkInputsAux adds INPUTS, prepareDestinationsAux adds
	 * DESTINATIONS, checkKeying adds KEYS_SUPPLIED and addPropertyChangeListener adds
	 * EVENT_CALLBACKS_SET. Each provider setter adds PROVIDERS_SET. doSafetyChecks runs any check
	 * step still missing, and the stream starters assert the keying and provider entries.
	 */
	private static enum Checks { INPUTS, DESTINATIONS, KEYS_SUPPLIED, EVENT_CALLBACKS_SET, PROVIDERS_SET };

	/** Size of the read/write copy buffer. */
	private static final int BUFSIZE = EncryptionWizard.getStaticParam("io.xformbuf", "transformer buffer size", 8192);
	
	private static final Logger LOG = Log.getFor(WzdTransformer.class);
	/**
	 * Carries copyStream's per-read tracing under its own log category, so it can be enabled apart
	 * from the rest of this class's logging.
	 */
	private static final Logger LOGIO = Log.getFor(Log.Cat.WZDIO, WzdTransformer.class);
	
	/**
	 * Passed to handler.permWarning after a TSARException and when maybeEraseBadFile defers a
	 * removal until shutdown.
	 */
	public static final String ERROR_REMOVE_ON_EXIT = "Files locked by the OS cannot be removed until Encryption Wizard exits.";
	
	private final Mode mode;
	private final SysUtils.Stopwatch stopwatch;
	/**
	 * Counted down once by doTransform's final block. Because the count is one, waits that start
	 * after the first run ends return at once.
	 */
	private final CountDownLatch latch;
	private final Options options;
	/**
	 * Derived from the manager given to the constructor through sameAsTheOldBoss. It is handed to
	 * the stretching bundle and shut down by cleanup.
	 */
	private final JobManager jobs;
	
	/**
	 * Inputs in caller order. In ENCRYPT and DECRYPT, index i here matches index i of outputs,
	 * outputStats and outputStreams; ARCHIVE and EXPAND use only slot 0 of those arrays.
	 * checkInputsAux trims this array to one element for EXPAND.
	 */
	private EWFile[] beginFiles;
	/**
	 * Absolute form of the factory's destination, or null. Depending on mode and on whether it is
	 * a directory, it names the single output file, the directory for outputs or the expansion
	 * root.
	 */
	private final File destinationFile;
	/**
	 * Rebuilt by prepareDestinationsAux. An outputStats entry holds OKAY only between the
	 * overwrite check and the opening of its stream, after which it is reset to UNKNOWN until a
	 * transform method stores the real result. CANCEL marks a declined overwrite whose stream
	 * stays null.
	 */
	private Path[] outputs;
	private LocalStatus[] outputStats;
	private OutputStream[] outputStreams;
	/**
	 * Destinations whose overwrite was declined in the current prepareDestinationsAux pass; reset
	 * at the start of each pass.
	 */
	private int countNotOverwritten = 0;
	
	/* Reusable copy buffer; wiped after each transform */
	private byte[] buffer = new byte[BUFSIZE];

	/**
	 * Public keys for enciphering. They are null rather than empty when nothing remains after
	 * null-stripping, so checkKeying counts zero.
	 */
	private PublicKey[] encryptKeys;
	/**
	 * All of these are used when enciphering; when deciphering, only index 0 is used.
	 */
	private Pass[] passphrases;
	/**
	 * checkKeying inspects only the public half; the whole pair goes to the input streams.
	 */
	private KeyPair decryptKeyPair;
	/**
	 * Passed to the stretching bundle and to every WzdOutputStream; the deciphering factories pass
	 * 0.
	 */
	private final int keySize;

	private final CipherSource<WzdException> cipherclerk;
	/**
	 * Set after construction through the setters and read by the StreamParams when a stream
	 * starts, so they must be set before any transform or stream creation.
	 */
	private SecureRandomSource prov_SecureRandom;
	private MessageDigestSource prov_MessageDigest;
	private Hut8.Hut4 prov_KeyUtils;
	
	/**
	 * Prepared in the constructor only for enciphering modes; null for DECRYPT and EXPAND.
	 */
	private final Hut8.SaltMine salts;
	/**
	 * Stretching parameters built from salts; doSafetyChecks uses them to start stretching any
	 * enciphering passphrase that has not begun.
	 */
	private final Hut8.Hut4.StretchBundle stretchBundle;

	/**
	 * Source of user decisions and of cancellation. setHandler replaces null with a do-nothing
	 * handler, and doSafetyChecks calls it, so the handler is non-null from that point on.
	 */
	private WzdCallbackHandler handler;
	/**
	 * Built by eraseFile on the first secure erase and reused afterwards.
	 */
	private SecureEraser eraser;
	
	private final PropertyChangeSupport propertyMgr;
	/**
	 * The fraction of the whole job taken by the file in progress, as its size over the total
	 * size. currentProcessProportion is the part of that share given to copying: 0.5 when the
	 * input will also be securely erased, otherwise 1.0. Their product scales every progress step.
	 */
	private double currentFileProportion = 0.0;
	private double currentProcessProportion = 0.0;
	
	/** Overall completion, reported through "percent_complete" events in {@link #fire(String,Object...) fire()} */
	private double percentComplete = 0.0;
	
	/**
	 * Messages gathered by _diagnostic; getWarnings and getErrors return these same lists.
	 */
	private final List<String> warnings = new ArrayList<String>();
	private final List<String> errors = new ArrayList<String>();
	
	/**
	 * Paths already handed to FileUtils.unlinkAtShutdown; maybeEraseBadFile returns early for
	 * them, so the same file is not queued or reported twice.
	 */
	private final List<Path> eraseAtShutdown = new ArrayList<Path>();
	
	/**
	 * Lets WzdEntry and the input streams add warnings to the warnings list. The method reference
	 * resolves to the single-argument logWarning, because the varargs overload is only considered
	 * after the exact match.
	 */
	private final Consumer<String> uilogcb;
	
	/**
	 * Values of failed; isFailed treats any code above FAIL_NONE as failure. FAIL_STARTING marks a
	 * run or stream start that has not completed. assignOpenStream's error value 1, when passed on
	 * by prepareDestinationsAux, equals FAIL_UNEXPECTED.
	 */
	private static final int FAIL_NONE = 0;
	private static final int FAIL_UNEXPECTED = 1;
	private static final int FAIL_STARTING = 2;
	private static final int FAIL_NOFILES = 3;
	private static final int FAIL_NOTFILE = 4;
	private static final int FAIL_NOTOVER = 5;
	private static final int FAIL_OUTCHECK = 6;
	
	/** Failure code of the latest check or transform; one of the FAIL_ constants */
	private int failed = FAIL_NONE;
	
	private final EnumSet<Checks> checksDone = EnumSet.noneOf(Checks.class);
	
	/**
	 * Mode, options and cipher source must be non-null, and man is dereferenced at once. For
	 * enciphering modes, salts and stretching parameters are prepared here, before any check runs,
	 * so doSafetyChecks and the output streams can use them later.
	 */
	private WzdTransformer(Mode mode, EWFile[] files, File f, int key, CipherSource<WzdException> src, JobManager man, Options options) {
		this.mode = Objects.requireNonNull(mode);
		
		stopwatch = new SysUtils.Stopwatch();
		latch = new CountDownLatch(1);
		
		this.options = Objects.requireNonNull(options);
		jobs = man.sameAsTheOldBoss(mode.toString());
		beginFiles = files;
		destinationFile = (f != null ? f.getAbsoluteFile() : null);
		keySize = key;
		propertyMgr = new PropertyChangeSupport(this);
		
		uilogcb = this::logWarning;
		
		cipherclerk = Objects.requireNonNull(src);
		
		// number of salts to prepare for enciphering modes
		int narts = 0;
		// Example: encrypting three files prepares three salts, one per output, selected later
		// through bind(fcount). Archiving prepares one for the single archive. A null file list,
		// as getKeychainSaving passes, also gets one.
		switch (mode) {
			case ENCRYPT: narts = (beginFiles != null ? beginFiles.length : 1); break;
			case ARCHIVE: narts = 1; break;
			default:
		}
		
		// Both branches assign salts and stretchBundle because they are final fields.
		if (narts > 0) {
			Hut8 engine = Hut8.getActive();
			salts = engine.prepareSalts(32,narts);
			stretchBundle = engine.keyUtils().bundleStretchingParameters(salts, keySize, jobs, "SHA-256", "AES");
		} else {
			salts = null;
			stretchBundle = null;
		}
	}

	/** Blocks the calling thread until the transform has finished */
	public void blockUntilFinished() {
		// An interrupt ends the wait after a log entry, so the caller may return before the
		// transform has finished.
		try {
			latch.await();
		} catch (InterruptedException ie) {
			LOG.warn("blockUntilFinished interrupted!");
		}
	}

	/** Last step, clean up unnecessary resources.  Nothing else may be called after
	 * this method, as all other public methods touching internals are at risk of throwing an Exception.  
	 * 
	 * @param status The quit status up to this point.  If it's <code>OKAY</code>, an orderly shutdown 
	 * is performed; otherwise an immediate shutdown is attempted.
	 */
	public void cleanup(LocalStatus status) {
		LOG.error("cleanup called");
		// An OKAY status asks the job manager for a blocking shutdown with the argument 3; any
		// other status asks it to stop at once.
		if (status.okay()) {
			jobs.shutdownBlocking(3);
		} else {
			jobs.shutdownNow();
		}
	}

	/** @return a three-member int array with the total number of keys detected, total number of passphrases detected, 
	 * and total number of public keys detected respectively */
	private int[] checkKeying() {
		// A -1 in slot 0 marks failure, and callers test only whether slot 0 is below 1. Example:
		// encrypting with two passphrases and three X.509 public keys returns {5, 2, 3}.
		// Decrypting with one passphrase and a key pair counts 2 and fails the one-key rule.
		int[] allthree = {-1, 0, 0};
		
		int npass = 0;
		int nkeys = 0;
		int nfin = 0;

		// Added before any test, so a failed keying check still counts as done, and doSafetyChecks
		// does not repeat it.
		checksDone.add(Checks.KEYS_SUPPLIED);
		
		// In enciphering modes, a salt mine that reported problems fails keying before any key is
		// counted.
		if (mode.isEnciphering() && salts != null && salts.problems()) {
			 logError("Salt generation failed; check the log for errors.");
			 return allthree;
		}
		
		if (passphrases != null) npass = passphrases.length;
		
		// Accepts only keys whose getFormat reads X509 or X.509 in any letter case. String.valueOf
		// turns a null format into the text "null", which is rejected. The first rejected key ends
		// the whole check with failure.
		Predicate<Key> filterer = k -> {
			String fmt = String.valueOf(k.getFormat()).toUpperCase(Locale.ENGLISH);
			if ("X509".equals(fmt) || "X.509".equals(fmt)) return true;

			LOG.error("Unexpected key encoding format '{}', rejecting!", fmt);
			logError("The key encoding '%s' is not supported.", fmt);
			return false;
		};

		// Enciphering counts every public key; deciphering counts only the pair's public half.
		// Both feed the same nkeys total.
		if (mode.isEnciphering()) {
			if (encryptKeys != null) for (var u : encryptKeys) {
				if (!filterer.test(u)) return allthree;
				nkeys++;
			}
		} else {
			if (decryptKeyPair != null) {
				PublicKey u = decryptKeyPair.getPublic();
				if (!filterer.test(u)) return allthree;
				nkeys++;
			}
		}
		
		nfin = nkeys + npass;
		
		if (nfin == 0) {
			logError("Neither public keys nor passphrases have been supplied!");
			return allthree;
		}
		
		// Decryption and expansion take exactly one key: either one passphrase or one key pair.
		if (!mode.isEnciphering() && nfin > 1) {
			logError("Only one decryption key may be supplied at a time.");
			LOG.error("was given {} passphrases, {} private keys", npass, nkeys);
			return allthree;
		}
		
		allthree[0] = nfin;
		allthree[1] = npass;
		allthree[2] = nkeys;

		return allthree;
	}

	/**
	 * Stores checkInputsAux's result in failed, overwriting any earlier code. An unexpected
	 * Throwable sets FAIL_UNEXPECTED and is rethrown.
	 */
	public synchronized void checkInputs() {
		try {
			failed = checkInputsAux();
		} catch (Throwable t) {
			LOG.error("checkInputs setting failure flag and continuing to unwind from:", t);
			failed = FAIL_UNEXPECTED;
			throw t;
		}
	}

	private int checkInputsAux() {
		String init = "checkInput["+mode.ordinal()+']';
		checksDone.add(Checks.INPUTS);
		
		LOG.trace("{} beginning source scan", init);
		
		// A null or empty input list fails with FAIL_NOFILES before any mode-specific test.
		if (beginFiles == null || beginFiles.length == 0) {
			logError("No input file(s) provided for transformation.");
			return FAIL_NOFILES;
		}

		int problem = 0;
		
		// Every input is tested, so each unreadable name is logged rather than only the first. For
		// ARCHIVE, directories pass because only readability is tested.
		switch (mode) {
			case ARCHIVE:
				/* archiving also accepts directories, so only readability is checked */
				for (var ewf : beginFiles) {
					File f = ewf.getFile();
					if (!f.canRead()) {
						problem = FAIL_NOTFILE;
						logError("Cannot read '%s' for transformation.", ewf.getStoredName());
					}
				}
				break;
			case DECRYPT:
			case ENCRYPT:
				for (var ewf : beginFiles) {
					File f = ewf.getFile();
					if (!ewf.isFile() || !f.canRead()) {
						problem = FAIL_NOTFILE;
						logError("Cannot read '%s' for transformation.", ewf.getStoredName());
					}
				}
				break;
			case EXPAND:
				// Only the first archive is kept. The others are announced as skipped and the
				// array is replaced, so later steps and expandArchiveToDir see exactly one input.
				if (beginFiles.length > 1) {
					logWarning("Multiple files given; only the first archive will be expanded.");
					for (var i = 1 ; i < beginFiles.length ; i++) {
						fire("file_skipped", beginFiles[i].getFullPath());
					}
					beginFiles = new EWFile[] { beginFiles[0] };
				}
				break;
			default: break;
		}
		
		if (problem != 0) return problem;
		else return FAIL_NONE;
	}

	/** Checks the output destinations and opens their streams ahead of the transform. */
	public synchronized void prepareDestinations() {
		try {
			// Runs only when no earlier failure is recorded, so a failed input check keeps its own
			// code.
			if (failed == FAIL_NONE) failed = prepareDestinationsAux();
		} catch (Throwable t) {
			LOG.error("prepareDestinations setting failure flag and continuing to unwind from:", t);
			failed = FAIL_UNEXPECTED;
			throw t;
		}
	}

	/**
	 * Returns OKAY for a missing path or an allowed overwrite, and ERRORHARD when a
	 * SecurityException blocks the existence test. Returns ERRORSOFT when the path is a directory,
	 * and CANCEL when overwriting is declined. The handler is asked only while
	 * options.overwriteOutput is neither ALWAYS nor NEVER, and its answer is stored for later
	 * calls.
	 */
	private Constants.LocalStatus queryExistenceOverwrite(String name, Path dest) {
		try {
			if (Files.notExists(dest)) return LocalStatus.OKAY;
		} catch (SecurityException e) {
			logError(e, "Error while checking whether '%s' exists. Destination may have protected permissions.", dest);
			return LocalStatus.ERRORHARD;
		}
		
		if (Files.isDirectory(dest)) { LOG.debug("Target '{}' is a directory!", dest); return LocalStatus.ERRORSOFT; }
		
		switch (options.overwriteOutput) {
			case ALWAYS: 
				return LocalStatus.OKAY;
			
			case NEVER: break;
				
			default:
			// The stopwatch is paused for this block while the handler waits on the user, so the
			// measured transform time leaves that wait out.
			try (SysUtils.Stopwatch.T suspended = stopwatch.pause()) {
				options.overwriteOutput = handler.confirmOverwrite(dest);
			}
		}
		
		if (options.overwriteOutput.positive()) {
			LOG.debug("User chose to overwrite '{}'.", dest);
			return LocalStatus.OKAY;
		} else {
			logWarning("Destination file '%s' exists; source file '%s' will be skipped.", dest, name);
			return LocalStatus.CANCEL;
		}
	}

	/**
	 * Tests a candidate destination against every input path, then against the destinations
	 * already assigned at indices below numb, then for existence. Matching an input gives
	 * ERRORHARD and colliding with an earlier destination gives ERRORSOFT; either makes
	 * prepareDestinationsAux stop with FAIL_OUTCHECK. A CANCEL from the overwrite query increments
	 * countNotOverwritten.
	 */
	private Constants.LocalStatus prepCheckPotentialOutput(Path out, final String name, Path[] soyl, int numb) {
		Stream<Path> parallel = Arrays.stream(soyl).parallel();

		if (parallel.anyMatch(out::equals)) {
			logError("Destination '%s' is also being used as an input!", out);
			return LocalStatus.ERRORHARD;
		}
		
		parallel = Arrays.stream(outputs, 0, numb).parallel();
		if (parallel.anyMatch(out::equals)) {
			logError("Destination '%s' collides with another destination!", out);
			return LocalStatus.ERRORSOFT;
		}
		
		LocalStatus confirm = queryExistenceOverwrite(name, out);
		
		switch (confirm) {
			// ERRORSOFT here means the target is a directory. It logs its own message, then falls
			// through to log ERRORHARD's abort message as well.
			case ERRORSOFT:
				logError("Impossible directory result for overwrite check on '%s'.", out);
			case ERRORHARD:
				logError("Potential I/O or permissions error looking for '%s', aborting transform.", out);
				break;
			case CANCEL:
			// CANCEL and UNKNOWN count as not overwritten, then fall into the empty default.
			case UNKNOWN: countNotOverwritten++;
			default:
		}
		
		if (!confirm.okay()) return confirm;
		
		return LocalStatus.OKAY;
	}
	
	/**
	 * Opens the destination file indexed by the "i" argument (0 index for ARCHIVE operations!),
	 * modifying the file name if it is already claimed by another destination.
	 * 
	 * @param init initial text of debugging statements calling this method, eg. "cOS" or "prepDest[0]"
	 * @param i bracket index of resource from source file list
	 * @return 0 if the stream was opened; 1 if the output could not be opened
	 */
	private int assignOpenStream(String init, int i) {
		// adiv is a one-slot array passed to mknew. When an OverlappingFileLockException arrives
		// with the slot filled, that path seeds the substitute number. The loop retries with each
		// new name until a stream opens, or until an IOException ends it with 1.
		Path[] adiv = new Path[] { null };
		outputStreams[i] = null;
		
		for (Path out; outputStreams[i] == null;) {
			out = Objects.requireNonNull(outputs[i], "null aOS output path");
			
			try {
				outputStreams[i] = TSARFileOutputStream.mknew(out, true, adiv);
				LOG.trace("{} opened stream for destination entry {}", init, i);
				return 0;
				
			} catch (OverlappingFileLockException ofle) {
				LOG.trace("{} destination entry {} already opened and locked for another entry!", init, i);
				
				// take a number from the conflicting path to build a substitute name
				Pattern patt = Pattern.compile("(\\d+)\\.");
				String newnum = null;
				String refnum = (adiv[0] != null ? adiv[0].toString() : "320");
				
				while (newnum == null) {
					Matcher mat = patt.matcher(refnum);

					if (mat.find()) newnum = mat.group(1);
					
					refnum = "320." + refnum;
				}

				// The number is inserted before the last part of the split name, and the parts are
				// rejoined with dots as a sibling. For example, a split of [report, txt, wzd] with
				// 320 becomes report.txt.320.wzd. The new name replaces outputs[i], so later steps
				// and messages use it.
				List<String> split = FileUtils.splitSeparator(out);
				split.add((split.size()-1), newnum);
				String nufile = StringUtils.join(split, ".");
				
				outputs[i] = out.resolveSibling(nufile);
				logWarning("The output file '%s' is already claimed for use by another file.  The name '%s' will be substituted instead.", out, outputs[i]);
				
			} catch (IOException ioe2) {
				logError(ioe2, "Error opening '%s' for writing.", out);
				return 1;
			}
		}
		
		return 0;
	}
	
	/**
	 * First validates or creates the destination for the mode, then derives each output path and
	 * checks it. It then applies the not-overwritten policy and opens streams for the outputs
	 * still OKAY. A non-zero return leaves the arrays partly built.
	 */
	private int prepareDestinationsAux() {
		String init = "prepDest["+mode.ordinal()+']';
		checksDone.add(Checks.DESTINATIONS);
		
		/* run the input checks first if they haven't been */
		int fail;
		// Runs the input checks here when checkInputs was never called, and returns their failure
		// code unchanged.
		if (!checksDone.containsAll(List.of(Checks.INPUTS)) && (fail = checkInputsAux()) != 0) {
			return fail;
		}
	
		// Cleared so that a failing pass cannot leave arrays from an earlier pass in place.
		outputs = null;
		outputStats = null;
		outputStreams = null;
	
		int numb = -1;
		
		switch (mode) {
			case ARCHIVE:
				numb = 1;
				if (destinationFile == null) {
					logError("No destination file provided for output of the archive.");
					return FAIL_NOFILES;
				}
				break;
			
			case DECRYPT:
			case ENCRYPT:
				numb = beginFiles.length;
				// Several files with a named destination that is not a directory: an existing file
				// there is an error; otherwise the path is created as a directory, so the later
				// isDirectory test places each output inside it. A single file with a
				// non-directory destination is written straight to that path.
				if (destinationFile != null && numb > 1 && !destinationFile.isDirectory()) {
					if (destinationFile.exists()) {
						logError("Destination %s is not a directory.", destinationFile);
						return FAIL_NOTFILE;
					}
					if (!destinationFile.mkdirs()) {
						logError("Failed to create destination directory %s (log may contain more information).", destinationFile);
						return FAIL_NOTFILE;
					}
				}
				break;
				
			case EXPAND:
				numb = 1;
				if (destinationFile == null) {
					logError("No destination path provided for expansion of the archive.");
					return FAIL_NOFILES;
				}
				// Expansion always needs a directory, which is created when missing.
				if (!destinationFile.isDirectory()) {
					
					if (destinationFile.exists()) {
						logError("Expansion destination %s is not a directory.", destinationFile);
						return FAIL_NOTFILE;
					}
					if (!destinationFile.mkdirs()) {
						logError("Failed to create destination directory %s (log may contain more information).", destinationFile);
						return FAIL_NOTFILE;
					}
				}
				break;
		}
		
		LOG.trace("{} looking at {} total expected output(s)", init, numb);
		
		outputs = new Path[numb];
		outputStats = new LocalStatus[numb];
		Arrays.fill(outputStats, LocalStatus.UNKNOWN);
		countNotOverwritten = 0;
		
		// soyl holds the full input paths for the input-collision test, and inbn holds the stored
		// names used to name outputs inside a destination directory.
		Path[] soyl = new Path[beginFiles.length];
		String[] inbn = new String[beginFiles.length];
		
		for (var a = 0 ; a < beginFiles.length ; a++) {
			soyl[a] = beginFiles[a].getFullPath();
			inbn[a] = beginFiles[a].getStoredName();
		}
		
		switch (mode) {
			case ENCRYPT:
				for (var i = 0 ; i < numb ; i++) {
					Path ival = soyl[i];
					Path dest;
					
					// Example: input /d/a.txt with no destination becomes /d/a.txt.wzd. With
					// destination directory /out and stored name a.txt, it becomes /out/a.txt.wzd.
					if (destinationFile == null) {
						dest = ival.resolveSibling(ival.getFileName()+".wzd");
					} else if (destinationFile.isDirectory()) {
						dest = destinationFile.toPath().resolve(inbn[i]+".wzd");
					} else {
						dest = destinationFile.toPath();
					}
					
					outputStats[i] = prepCheckPotentialOutput(dest, inbn[i], soyl, i);
					// A declined overwrite (CANCEL) is kept and its path still recorded, so the
					// file is later skipped through its null stream. Any other non-OKAY status
					// stops the pass with FAIL_OUTCHECK.
					if (!outputStats[i].okay() && outputStats[i] != LocalStatus.CANCEL) return FAIL_OUTCHECK;

					outputs[i] = dest;
					LOG.trace("{} entry {} encrypting <<{}>> to <<{}>>", init, i, ival, dest);
				}
				break;
				
			case DECRYPT:
				String extraoutif = "_decrypted"; // in case of files without extensions
				
				for (var i = 0 ; i < numb ; i++) {
					Path ipath = soyl[i];
					Path dest;
					
					String tarfn;
					// Example: an input named notes, without the extension, gives notes_decrypted;
					// an input with .wzd gives the name returned by stripExtension.
					if (FileUtils.hasExtension(ipath, ".wzd")) {
						tarfn = FileUtils.stripExtension(ipath);
					} else {
						tarfn = ipath.getFileName().toString()+extraoutif;
					}
					
					if (destinationFile == null) {
						dest = ipath.resolveSibling(tarfn);
					} else if (destinationFile.isDirectory()) {
						// The stored name is first resolved under the destination directory, and
						// tarfn then takes the place of its last element.
						dest = destinationFile.toPath().resolve(inbn[i]).resolveSibling(tarfn);
					} else {
						dest = destinationFile.toPath();
					}
					
					outputStats[i] = prepCheckPotentialOutput(dest, inbn[i], soyl, i);
					if (!outputStats[i].okay() && outputStats[i] != LocalStatus.CANCEL) return FAIL_OUTCHECK;
					
					outputs[i] = dest;
					LOG.trace("{} entry {} decrypting <<{}>> to <<{}>>", init, i, ipath, dest);
				}
				
				break;
				
			case ARCHIVE:
				Path destf = destinationFile.toPath();			
				outputStats[0] = prepCheckPotentialOutput(destf, "collection", soyl, 0);
				
				// Unlike the per-file modes, even a declined overwrite fails here, since the
				// archive is the only output.
				if (!outputStats[0].okay()) return FAIL_OUTCHECK;
				
				outputs[0] = destf;
				break;
				
			case EXPAND:
				// No stream is opened for expansion; expandArchiveToDir creates one file per
				// entry. The early return also skips the overwrite policy below.
				Path destas = destinationFile.toPath();
				outputStats = new LocalStatus[] { LocalStatus.UNKNOWN };
				outputStreams = null;
				outputs[0] = destas;
				LOG.trace("{} expanding to <<{}>>", init, destas);
				return FAIL_NONE;
				
		}
		
		// Example: with three files and one declined overwrite, the handler is asked
		// continueAfterNotOverwrite(1, 2). If all three were declined, the pass ends with
		// FAIL_NOTOVER without asking. The do-nothing handler always answers false.
		if (countNotOverwritten > 0) {
			if (mode == Mode.ARCHIVE || countNotOverwritten == numb 
				|| !handler.continueAfterNotOverwrite(countNotOverwritten, (numb - countNotOverwritten))) {
				return FAIL_NOTOVER;
			}
		}
		
		outputStreams = new OutputStream[numb];
		// Only OKAY outputs get a stream, and their status goes back to UNKNOWN so the transform
		// method must record a final result. An open failure returns 1, which the caller stores as
		// FAIL_UNEXPECTED.
		for(int i = 0 ; i < numb ; i++) {
			if (outputStats[i] == LocalStatus.OKAY) {
				int status = assignOpenStream(init, i);
				if (status != 0) return status;
				outputStats[i] = LocalStatus.UNKNOWN;
			}
		}

		return FAIL_NONE;
	}

	/**
	 * Runs in two guarded phases. The first calls the mode's transform method with a shared
	 * StreamParams. The second closes leftover streams and reviews each outputStats entry. failed
	 * stays FAIL_STARTING unless both phases complete with every entry OKAY or CANCEL, and the
	 * latch is released once the second phase is entered.
	 */
	public synchronized void doTransform() {
		percentComplete = 0;
		boolean finished = false;
		
		failed = FAIL_STARTING;
		
		this.stopwatch.reset();

		// Fired as false→true before the work and true→false after. Because old and new values
		// differ, PropertyChangeSupport delivers both.
		fire("running", false, true);
		this.stopwatch.start();
		
		try /* p1 to ensure ending status updates */ {
			
			// One StreamParams serves every file. Each transform method calls bind with the
			// current index before opening a stream, and getSalt passes the inherited uniq value
			// to the salt mine. The metadata is read from options on first use and kept once it is
			// non-null.
			StreamParams params = new StreamParams() {
				private WzdMeta wm;
				
				@Override
				public WzdMeta getWzdMeta() {
					if (wm == null) wm = assembleWzdMeta();
					return wm;
				}
				
				private WzdMeta assembleWzdMeta() { return options.meta; }

				@Override
				public SecureRandomSource getSecureRandomSource() {
					return prov_SecureRandom;
				}

				@Override
				public MessageDigestSource getMessageDigestSource() {
					return prov_MessageDigest;
				}

				@Override
				public Hut8.Hut4 getKeyUtils() {
					return prov_KeyUtils;
				}

				@Override
				public int getCompression() {
					// Compression 2 is requested when options.compress is set, otherwise 0.
					return (options.compress ? 2 : 0);
				}

				@Override
				public CipherSource<WzdException> getCipherSource() {
					return cipherclerk;
				}

				@Override
				public byte[] getSalt() throws IndexOutOfBoundsException, InterruptedException, GeneralSecurityException {
					return salts.getSalt(uniq);
				}

				@Override
				public boolean doCompatStretching() {
					return options.extraCompatStretching;
				}
			};
			
			switch (mode) {
				case ENCRYPT:
					LOG.info("Encryption starting.");
					finished = encryptFilesToFiles(params);
					LOG.info("Encryption finishing.");
					break;
				case DECRYPT:
					LOG.info("Decryption starting.");
					finished = decryptFilesToFiles(params);
					LOG.info("Decryption finishing.");
					break;
				case ARCHIVE:
					LOG.info("Archiving starting.");
					finished = archiveFiles(params);
					LOG.info("Archiving finishing.");
					break;
				case EXPAND:
					LOG.info("Expansion starting.");
					finished = expandArchiveToDir(params);
					LOG.info("Expansion finishing.");
			}
			
		} catch (Throwable fail1) {
			LOG.error("doTransform p1 fatal error, dumping stack");
			EncryptionWizard.logFailure("doTransform", fail1);
		}
		
		this.stopwatch.stop();

		fire("running", true, false);

		try /* p2 for final Streams cleanup */ {
			// A transform method that returned false, or a failure caught above, ends here with
			// failed still FAIL_STARTING, so isFailed reports true.
			if (!finished) {
				LOG.error("doTransform incomplete and returning early");
				return;
			}
			
			for(var fcount = 0 ; fcount < outputStats.length ; fcount++) {
				
				// only close streams if they were opened
				if (outputStreams != null) try {
					if (outputStreams[fcount] != null) outputStreams[fcount].close();
				} catch (IOException e) {
					LOG.error("doTransform fallback close error, dumping stack");
					EncryptionWizard.dumpFailure("doTransform", e);
				}
				
				// Any status other than OKAY or CANCEL passes the output to maybeEraseBadFile and
				// marks the run unfinished. Example: if the second of three encryptions fails, the
				// third was never processed and keeps the UNKNOWN set after its stream opened, so
				// its output is also passed for removal.
				switch (outputStats[fcount]) {
					case CANCEL:
						LOG.warn("doTransform completed, but output entry {} '{}' has status CANCEL", fcount, outputs[fcount]);
						break;
					case OKAY: 
						break;
					default:
						LOG.error("doTransform completed, but output entry {} has status {}, possibly deleting bad '{}'", 
								fcount, outputStats[fcount].name(), outputs[fcount]);
						maybeEraseBadFile(outputs[fcount]);
						finished = false;
				}
			}
			LOG.info("Time spent transforming: {} not including cleanup", this.stopwatch.format());
			
		} catch (Throwable fail2) {
			LOG.error("doTransform p2 fatal error, dumping stack");
			EncryptionWizard.logFailure("doTransform", fail2);
			return;
		} finally {
			outputStreams = null;
			// failed is cleared only when the run finished with every output OKAY (or cancelled), so
			// isFailed reports the transform's result.
			if (finished) failed = FAIL_NONE;
			latch.countDown();
		}
	}

	/**
	 * Encrypts each input into its own output stream in index order, advancing progress by each
	 * file's share of the total size. A file with a null stream is skipped. A cancelled or failed
	 * file ends the method once its output is removed, leaving later files unprocessed. The method
	 * returns false only when keying or the size lookup fails.
	 */
	protected boolean encryptFilesToFiles(StreamParams params) {
		
		if (checkKeying()[0] < 1) {
			logError("Unable to encrypt.");
			return false;
		}
		
		long totalsize;
		try {
			totalsize = FileUtils.totalSize(beginFiles);
		} catch (IOException e) {
			logError(e, "Could not fetch sizes of input files!");
			return false;
		}

		for (var fcount = 0 ; fcount < beginFiles.length && !handler.isCancelled() ; fcount++) {
			EWFile actfile = beginFiles[fcount];
			Path ipath = actfile.getFullPath();
			Path output = outputs[fcount];
			OutputStream outs = outputStreams[fcount];
			
			// Selects this file's salt index before startOutputStream reads params.
			params.bind(fcount);
			
			// Example: a 400-byte file in a 1000-byte job gets 0.4 of the overall progress.
			currentFileProportion = ((double) actfile.getFileSize())/totalsize;
			
			fire("file_processing", actfile.getStoredPath());
			LOG.debug("Processing {}", actfile.getStatistics());
			
			if (outs == null) {
				fire("file_skipped", actfile.getFullPath());
				continue;
			}
			
			LOG.debug("Using compression {} and metadata {}", params.getCompression(), params.getWzdMeta());
			LocalStatus stat = LocalStatus.UNKNOWN;
			
			// stat becomes OKAY only once the stream and its headers are written, which lets the
			// IOException handler tell a header failure from a copy failure.
			try (WzdOutputStream wout = startOutputStream(outs, params)) {
				stat = LocalStatus.OKAY;
				LOG.debug("Opened new WzdOutputStream for {}", output);

				WzdEntry entry = WzdEntry.newEntryExistingFile(actfile.getFullPath(), actfile.getStoredName(), uilogcb);
				LOG.debug("Index {} gathered {}", fcount, entry);
				wout.newEntry(entry);
				LOG.debug("Prepared new output entry for encrypting to {}", output);
				
				// With input deletion and secure erase both on, copying fills half of the file's
				// share and eraseFile fills the other half.
				if (options.deleteInput && options.secureErase) currentProcessProportion = 0.5d;
				else currentProcessProportion = 1.0d;

				try (InputStream ins = Files.newInputStream(actfile.getFullPath())) {
				
					// EF is the file's own size and the start offset is 0, since each file has a
					// separate stream. A -1 result means cancellation: the output stream is
					// aborted and the finally block then removes the output.
					long fb = copyStream(ins, wout, buffer, actfile.getFileSize(), 0);
					if (fb == -1) {
						stat = LocalStatus.CANCEL;
						wout.abortAndClose();
						break;
					}
				}
				
			} catch (TSARException e) {
				stat = LocalStatus.ERRORHARD;
				logError(e.getCause(), "Error encrypting '%s':  %s", ipath, e.getMessage());
				handler.permWarning(ERROR_REMOVE_ON_EXIT);
				
			} catch (IOException ioe) {

				String spf;
				if (stat == LocalStatus.UNKNOWN) spf = "Error opening '%s' and writing headers:  %s";
				else spf = "Error encrypting '%s':  %s";
				stat = LocalStatus.ERRORHARD;
				
				logError(ioe, spf, output, ioe.getMessage());
				
			} catch (Throwable o) {
				stat = LocalStatus.UNKNOWN;
				EncryptionWizard.dumpFailure("uncaught eFTF failure", o);
				for(var chuck : o.getSuppressed()) {
					EncryptionWizard.dumpFailure("uncaught eFTF also suppressed:", chuck);
				}
				
			} finally {
				
				// The buffer last held this file's plaintext, and it is zeroed on every exit path
				// before the result is recorded.
				Arrays.fill(buffer, (byte) 0);
				outputStats[fcount] = stat;
				
				// Only a successful file deletes its input. Otherwise the failed event fires, the
				// partial output is removed and the method ends.
				if (stat.okay()) {
					LOG.info("Encrypted {} to {}", actfile.getStoredName(), output);
					if (options.deleteInput) {
						eraseFile(ipath);
					}
					fire("file_transformed", actfile, output);
				} else {
					fire("file_failed", ipath);
					maybeEraseBadFile(output);
					return true;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * The archiving method, expected only to be run in {@link #doTransform()}!
	 * 
	 * @param params A {@link StreamParams} with an appropriately bound callback (see {@link StreamParams#bind(int)}).
	 * 
	 * @return <code>true</code> once the archive has been processed, or <code>false</code> if the keys or the 
	 * input file sizes could not be checked
	 */
	protected boolean archiveFiles(StreamParams params) {
		
		if (checkKeying()[0] < 1) {
			logError("Unable to archive.");
			return false;
		}
		
		// One stream holds every input, so the file share is the whole job and progress is driven
		// by fbytes against the combined input size.
		currentProcessProportion = 1.0d;
		currentFileProportion = 1.0d;
		
		long totalSize;
		long fbytes = 0;
		try {
			totalSize = FileUtils.totalSize(beginFiles);
		} catch (IOException e) {
			logError(e, "Could not fetch sizes of input files!");
			return false;
		}
	
		LOG.debug("Using compression {} and metadata {}", params.getCompression(), params.getWzdMeta());
		Path output = outputs[0];
		// Slot 0 holds the stream opened by prepareDestinations for the single archive.
		OutputStream os = outputStreams[0];
		
		params.bind(0);
		
		LocalStatus stat = LocalStatus.UNKNOWN;
		
		// Each input becomes one entry of this stream. A failed entry marks the whole archive
		// ERRORHARD, but later entries are still written; cancellation aborts the stream and
		// leaves the loop.
		try (WzdOutputStream wout = startOutputStream(os, params)) {
			stat = LocalStatus.OKAY;
			LOG.debug("Opened new WzdOutputStream for {}", output);
			files:
			for (var fcount = 0 ; fcount < beginFiles.length && !handler.isCancelled() ; fcount++) {
				EWFile actfile = beginFiles[fcount];
				Path ipath = actfile.getFullPath();
				String lnam = actfile.getStoredName();
				
				fire("file_processing", actfile.getStoredPath());
				LOG.debug("Processing {}", actfile.getStatistics());
				
				LocalStatus localstat = LocalStatus.UNKNOWN;
				try {
					WzdEntry entry = WzdEntry.newEntryExistingFile(ipath, lnam, uilogcb);
					LOG.debug("Index {} gathered {}", fcount, entry);
					wout.newEntry(entry);
					LOG.debug("Prepared new output entry for archiving of {}", lnam);
					
					// entry type bits: 0 regular file, 8 directory, 16 and 24 unsupported types
					switch(entry.flags() & 0x18) {
					case 0:
						// A regular file's bytes are copied with fbytes as the running offset, so
						// progress continues across entries.
						try (InputStream ins = Files.newInputStream(ipath);) {

							long fb = copyStream(ins, wout, buffer, totalSize, fbytes);
							if (fb == -1) {
								localstat = stat = LocalStatus.CANCEL;
								wout.abortAndClose();
								break files;
							} else fbytes += fb;

							localstat = LocalStatus.OKAY;
							
						} catch (WzdException e) {
							errors.add(e.getMessage());
							localstat = LocalStatus.ERRORHARD;	
						}
						break;
					// A directory entry carries no data, so writing the entry header is enough.
					case 8: localstat = LocalStatus.OKAY; break;
					case 16:
					case 24:
						logError("Entry '%s' is not a supported file type yet.", actfile.getStoredName());
						localstat = LocalStatus.ERRORSOFT;
						break;
					default:
						// localstat stays unknown
					}
				} catch (IOException ioe) {
					logError(ioe, "Error while archiving entry '%s'", actfile.getStoredName());
				} finally {
					if (localstat.okay()) {
						LOG.info("Archived {} in {}", lnam, output);
						fire("file_processed", lnam);
					} else {
						fire("file_failed", ipath);
						stat = LocalStatus.ERRORHARD;
					}
				}
			}
			
		} catch (TSARException e) {
			stat = LocalStatus.ERRORHARD;
			logError(e.getCause(), "Error archiving '%s':  %s", output, e.getMessage());
			handler.permWarning(ERROR_REMOVE_ON_EXIT);
		} catch (IOException ioe) {
			String spf;
			if (stat == LocalStatus.UNKNOWN) spf = "Error opening '%s' and writing headers:  %s";
			else spf = "Error archiving to '%s':  %s";
			stat = LocalStatus.ERRORHARD;
			
			logError(ioe, spf, output, ioe.getMessage());
			
		} catch (Throwable fail) {
			stat = LocalStatus.UNKNOWN;
			EncryptionWizard.dumpFailure("uncaught aF failure", fail);
			for(var chuck : fail.getSuppressed()) {
				EncryptionWizard.dumpFailure("uncaught aF also suppressed:", chuck);
			}
			
		} finally {
			
			Arrays.fill(buffer, (byte) 0);
			// outputStats[0] receives the archive-wide status, which doTransform's second phase
			// reads when deciding whether to remove the archive.
			outputStats[0] = stat;
			
			if (stat.okay()) {
				LOG.info("Archive written to {}", output);
				fire("file_transformed", null, output);
			} else {
				fire("file_failed", output);
				maybeEraseBadFile(output);
			}
		}
		
		return true;
	}

	/** Opens the output destination and returns a {@link WzdOutputStream} raw data can be written through 
	 * to be encrypted.  Requires <code>destinationFile</code> to have been set to a non-<code>null</code> value. 
	 * 
	 * @return An active WzdOutputStream for writing raw data to, or <code>null</code> on error. 
	 */
	public synchronized WzdOutputStream createOutputStream() {
		// Used by a caller that writes plaintext itself: the destination is opened directly,
		// without prepareDestinations or doTransform, and closing the returned stream is left to
		// the caller. failed returns to FAIL_NONE only when the stream is built; a keying,
		// destination or header problem leaves FAIL_STARTING.
		failed = FAIL_STARTING;
		
		if (checkKeying()[0] < 1) {
			logError("Unable to encrypt.");
			return null;
		} else if (destinationFile == null) { 
			logError("No output file given for writing.");
			return null;
		}
		
		WzdOutputStream wout = null;
		
		// Fresh single-slot arrays replace any earlier ones. assignOpenStream may substitute
		// another name into outputs[0] when the path is locked.
		outputs = new Path[] { destinationFile.toPath() };
		outputStreams = new OutputStream[] { null };
		
		// assignOpenStream returns 0 or 1, so success is compared against FAIL_NONE, which is 0.
		if (assignOpenStream("cOS", 0) != FAIL_NONE) {
			 logError("Error preparing output '%s'.", destinationFile);
			 fire("file_failed", destinationFile.toPath());
			 return wout;
		}
		
		OutputStream underly = Objects.requireNonNull(outputStreams[0], "cOS null entry");
		
		try {
			wout = startOutputStream(underly, new StreamParams() {
				@Override
				public WzdMeta getWzdMeta() {
					WzdMeta wm = options.meta;
					LOG.debug("cOS/sOS using metadata {}", wm);
					return wm;
				}

				@Override
				public SecureRandomSource getSecureRandomSource() {
					return prov_SecureRandom;
				}

				@Override
				public MessageDigestSource getMessageDigestSource() {
					return prov_MessageDigest;
				}

				@Override
				public Hut8.Hut4 getKeyUtils() {
					return prov_KeyUtils;
				}

				@Override
				public int getCompression() {
					return (options.compress ? 2 : 0);
				}

				@Override
				public CipherSource<WzdException> getCipherSource() {
					return cipherclerk;
				}

				@Override
				public byte[] getSalt() throws IndexOutOfBoundsException, InterruptedException, GeneralSecurityException {
					return salts.getSalt(uniq);
				}

				@Override
				public boolean doCompatStretching() {
					return options.extraCompatStretching;
				}
			}.bind(0));
			
			LOG.debug("Opened new output stream for {}", destinationFile);
			failed = FAIL_NONE;
			
		} catch (WzdException we) {
			logError(we, "Error opening output '%s' and writing headers.", destinationFile);
			errors.add(we.getMessage());
			fire("file_failed", destinationFile.toPath());
			// Only a thrown exception is reported here; the boolean result of File.delete is not
			// examined.
			if (options.deleteFailedOutput) {
				try {
					destinationFile.delete();
				} catch (Exception e1) {
					logError(e1, "Error deleting partially encrypted file '%s'", destinationFile);
				}
			}
		}
		
		return wout;
	}
	

	/**
	 * Builds a WzdOutputStream over the raw stream with the current passphrases and public keys.
	 * If construction fails, the raw stream is closed and the original exception propagates. The
	 * asserts require checkKeying and a provider setter to have run.
	 */
	private WzdOutputStream startOutputStream(OutputStream underly, StreamParams params) throws WzdException {
		assert checksDone.contains(Checks.KEYS_SUPPLIED);
		assert checksDone.contains(Checks.PROVIDERS_SET);
		
		WzdOutputStream wout = null;
		try {
			wout = new WzdOutputStream(underly, keySize, passphrases, encryptKeys, params);
		} catch (WzdException e) {
			try {
				underly.close();
			} catch (IOException ioe) {
				// the original failure is the one reported
			}
			throw e;
		}
		
		return wout;
	}
	
	/**
	 * The decryption method, expected only to be run in {@link #doTransform()}.
	 * 
	 * @param params A {@link StreamParams} with an appropriately bound callback (see {@link StreamParams#bind(int)}).
	 * 
	 * @return <code>true</code> once the files have been processed, or <code>false</code> if the keys or the 
	 * input file sizes could not be checked
	 */
	protected boolean decryptFilesToFiles(StreamParams params) {
		int[] K = checkKeying();
		if (K[0] < 1) {
			logError("Unable to decrypt.");
			return false;
		}
		
		long totalsize;
		try {
			totalsize = FileUtils.totalSize(beginFiles);
		} catch (IOException e) {
			logError(e, "Could not fetch sizes of input files!");
			return false;
		}
		
		// Only one key is allowed here. When a passphrase was counted it is the sole one at index
		// 0; otherwise decryptKeyPair is used.
		Pass pass = (K[1] > 0 ? passphrases[0] : null);
		
		LocalStatus stat;
		boolean rerun = false;
		
		/* a rerun repeats the same file with workaround buffers after a potential error 17 */
		for (int fcount = 0 ; fcount < beginFiles.length && !handler.isCancelled() ; fcount += (rerun ? 0 : 1)) {
			
			EWFile actfile = beginFiles[fcount];
			Path ipath = actfile.getFullPath();
			Path outpath = outputs[fcount];
			OutputStream outs = outputStreams[fcount];
			
			params.bind(fcount);
			
			currentFileProportion = ((double) actfile.getFileSize())/totalsize;
			
			// On a rerun, the event's old value is the marker path (RESTARTED), so listeners can
			// tell a restart from a new file.
			fire("file_processing", (rerun ? Paths.get("(RESTARTED)") : null), actfile.getStoredPath());
			LOG.debug("Processing {}", actfile.getStatistics());
			
			if (outs == null) {
				fire("file_skipped", ipath);				
				continue;
			}
			
			// Metadata is written once per file, not again when that file is rerun.
			if (options.metaOutput != null && !rerun) {
				WzdMeta meta = actfile.metadata();
				if (meta != null) {
					meta.writeOut(options.metaOutput, actfile.getStoredName());
					LOG.debug("Stored metadata to external file");
				}
			}
			
			stat = LocalStatus.UNKNOWN;
			try {
				try (WzdInputStream win = WzdInputStream.readWZD(actfile.peekdata(), pass, decryptKeyPair, params, uilogcb, false)) {
					
					// A null stream from readWZD is turned into a WzdException so it follows the
					// same error path as other read failures.
					if (win == null) {
						throw new WzdException("Legacy file format errors; further details can be found in the running log "
								+ "under the Help menu.");
					}
					
					stat = LocalStatus.OKAY;
					LOG.debug("Opened new WzdInputStream for {}", ipath);

					WzdEntry entry;
					
					// A missing first entry is a hard error. The continue reaches the finally
					// block, whose return then ends the method.
					try {
						entry = win.nextEntry();
						
						if (entry == null) {
							throw new WzdException("next entry immediately empty; WZD file potentially damaged?");
						}
					} catch (WzdException we) {
						errors.add(we.getMessage());
						stat = LocalStatus.ERRORHARD;
						continue;
					}
					
					LOG.debug("Prepared new input entry for decrypting out of {}", ipath);
					
					if (options.deleteInput && options.secureErase) currentProcessProportion = 0.5d;
					else currentProcessProportion = 1.0d;

					// aptc keeps the progress value from before the copy, so a rerun can roll back
					// the progress it already reported.
					double aptc = percentComplete;
					boolean wasRerun = rerun;
					rerun = false;
					
					// A -1 result means the copy was cancelled; otherwise verifyAndClose checks
					// the decrypted content.
					if (copyStream(win, outs, buffer, actfile.getFileSize(), 0) == -1) {
						stat = LocalStatus.CANCEL;
						win.abortAndClose();
						break;
					} else if (!win.verifyAndClose()) {
						// Files with fver above 2: on the first failure, a TSARFileOutputStream
						// output is rewound, the buffer shrinks to one byte, and the same index is
						// repeated. A failure on the rerun asks the handler unless ignoreE17 is
						// ALWAYS or NEVER; a positive answer accepts the output and restores the
						// normal buffer. Every other case throws the verification error.
						boolean ignereE17 = true;
						
						if (actfile.peekdata().fver > 2) {
							if (!wasRerun) {
								if (outs instanceof TSARFileOutputStream) {
									((TSARFileOutputStream) outs).rewind();
									buffer = new byte[1];
									rerun = true;
									logWarning("Output file '%s' potential error 17, restarting with workaround buffers.", outpath);
									percentComplete = aptc;
									// The finally block sees rerun set and only logs the restart.
									// The loop step then adds 0, so the same file is read again.
									continue;
								}
							} else {
								stat = LocalStatus.ERRORSOFT;
								
								switch (options.ignoreE17) {
									case NEVER:
									case ALWAYS:  break;
									
									default:
									
										try (SysUtils.Stopwatch.T sw = stopwatch.pause()) {
											options.ignoreE17 = handler.ignorePossibleE17(outpath);
										}
								}
								
								if (options.ignoreE17.positive()) {
									logWarning("Output file '%s' false positive error 17 ignored by user.", outpath);
									stat = LocalStatus.OKAY;
									ignereE17 = false;
									buffer = new byte[BUFSIZE];
									rerun = false;
								}
								
							}
						}
						
						if (ignereE17) {
							throw new WzdException("Verification of file contents failed.");
						} 
					} else {
						rerun = false;
					}
					
					try {
						// The output is closed here, not by a resource block, so a close failure
						// can mark this file failed before its input is considered for deletion.
						outs.close();
					} catch (TSARException tsare) {
						stat = LocalStatus.ERRORHARD;
						logError(tsare.getCause(), "Error decrypting '%s':  %s", ipath, tsare.getMessage());
						handler.permWarning(ERROR_REMOVE_ON_EXIT);
					} catch (IOException ioe) {
						// The holding file's close and rename failures arrive here wrapped in a
						// plain IOException; the file fails and its input is not deleted.
						stat = LocalStatus.ERRORHARD;
						logWarning("Problem while closing '%s', details follow:  %s", outpath, ioe.getMessage());
						continue;
					}
					
					if (options.deleteInput && stat.okay()) {
						eraseFile(ipath);
					}
				}
				
			} catch (IOException ioe) {
				
				String spf;
				if (stat == LocalStatus.UNKNOWN) spf = "Error opening '%s' and reading headers:  %s";
				else spf = "Error decrypting '%s':  %s";
				stat = LocalStatus.ERRORHARD;
				
				logError(ioe, spf, ipath, ioe.getMessage());
				
				// An IOException carrying the ancillary category badkey adds a pointer to the help
				// text about lost keys.
				if (WzdException.compAncillary(ioe, "badkey")) {
					logError("For problems with invalid keys, see &quot;<em>Lost Keys</em>&quot;&nbsp; "
							+ "in <a href = \"\">the help window</a>.");
				}
					
			} catch(Throwable o) {
				
				stat = LocalStatus.UNKNOWN;
				
				EncryptionWizard.dumpFailure("unhandled dFTF failure", o);
				for(var chuck : o.getSuppressed()) {
					EncryptionWizard.dumpFailure("uncaught dFTF also suppressed:", chuck);
				}
			} finally {
				// While a rerun is pending, no status is recorded. Otherwise the result is stored,
				// and a failure ends the method as in encryptFilesToFiles.
				Arrays.fill(buffer, (byte) 0);
				
				if (rerun) {
					LOG.info("Restarting decryption of {}", actfile.getStoredName());
				} else {
					outputStats[fcount] = stat;
					
					if (stat.okay()) {
						LOG.info("Decrypted {} to {}", actfile.getStoredName(), outpath);
						fire("file_transformed", actfile, outpath);
					} else {
						fire("file_failed", ipath);
						maybeEraseBadFile(outpath);
						return true;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Decrypts one archive and recreates its entries under the destination directory, writing one
	 * TSARFileOutputStream per regular file. Each entry has its own localstat, which drives events
	 * and cleanup; stat carries the archive-wide result into outputStats[0]. A header error,
	 * cancellation, or a non-directory entry landing on a directory ends the entry loop.
	 */
	protected boolean expandArchiveToDir(StreamParams params) {
		
		int[] K = checkKeying();
			
		if (K[0] < 1) {
			logError("Unable to expand.");
			return false;
		}
		
		currentProcessProportion = 1.0d;
		currentFileProportion = 1.0d;
		
		Pass pass = (K[1] > 0 ? passphrases[0] : null);
		
		EWFile actfile = beginFiles[0];
		Path ipath = actfile.getFullPath();
		// The destination is normalized so that the startsWith containment test below compares
		// normalized paths.
		Path destdir = outputs[0].normalize();
		
		params.bind(0);

		long fbytes = 0;
		// Progress measures the running fbytes of all entries against the size of the archive file
		// itself.
		long totalsize = actfile.getFileSize();
		
		if (options.metaOutput != null) {
			WzdMeta meta = actfile.metadata();
			if (meta != null) {
				meta.writeOut(options.metaOutput, actfile.getStoredName());
				LOG.debug("Stored metadata to external file");
			}
		}
		
		LocalStatus stat = LocalStatus.UNKNOWN;
		try {
			try (WzdInputStream win = WzdInputStream.readWZD(actfile.peekdata(), pass, decryptKeyPair, params, uilogcb, true)) {
				
				// A null stream from readWZD is turned into a WzdException so it follows the
				// common error path.
				if (win == null) {
					throw new WzdException("Legacy file format errors; further details can be found in the running log "
							+ "under the Help menu.");
				}
				
				stat = LocalStatus.OKAY;
				LOG.debug("Opened new WzdInputStream for {}", ipath);
				
				// Starts true and turns false once the filesystem shows it lacks POSIX support, so
				// later entries skip the POSIX attempt.
				boolean attrsOk = true;
				
				entries:
				for(;;) {
					
					// Cancellation is checked before each entry as well as inside copyStream.
					if (handler.isCancelled()) {
						stat = LocalStatus.CANCEL;
						break;
					}
					
					Path entryPath = null, relPath = null;
					String lnam = null;
					
					LocalStatus localstat = LocalStatus.UNKNOWN;
					
					try {
						
						WzdEntry entry = win.nextEntry();
						// A null entry marks the end of the archive and is the normal exit from
						// the loop.
						if (entry == null) break;
						lnam = entry.localName();
						
						// entry type bits: 0 regular file, 8 directory, 16 and 24 unsupported types
						int type = entry.flags() & 0x18;
							
						LOG.debug("Prepared new entry for expanding {}", lnam);
	
						// Example: with destdir /x/out, an entry named ../etc/f normalizes to
						// /x/etc/f, fails the startsWith test and reaches the handling below.
						entryPath = destdir.resolve(lnam).normalize();
						
						if (!entryPath.startsWith(destdir)) {
							LOG.warn("Archive entry '{}' escapes destination directory!", lnam);
							LOG.debug("entrypath '{}'",entryPath);
							LOG.debug("destpath '{}'",destdir);
							
							// The handler is asked on each pass unless the stored answer is NEVER
							// or ALWAYS. A positive answer stores the entry under a random name in
							// destdir, built from its last path element. NO skips this entry and
							// NEVER ends the expansion with ERRORSOFT; any other answer leaves
							// localstat UNKNOWN and loops again.
							do {
								if (options.flattenBadArchive != Constants.UserChoice.NEVER
										&& options.flattenBadArchive != Constants.UserChoice.ALWAYS) {
									try (SysUtils.Stopwatch.T sw = stopwatch.pause()) {
										options.flattenBadArchive = handler.flattenAndRandom(lnam, destdir);
									}
								}

								if (options.flattenBadArchive.positive()) {
									String suff = entryPath.getFileName().toString();
									String flatnam = FileUtils.randsiblingext(destdir, suff, "ewizardrenamed");
									LOG.warn("Trying replacement flattened name '{}'", flatnam);
									
									entryPath = destdir.resolve(flatnam).normalize();
									if (entryPath.startsWith(destdir)) {
										logWarning("Archive entry '%s' stored at '%s' instead.", lnam, entryPath);
										localstat = LocalStatus.OKAY;
									} else {
										LOG.error("how did that fail?");
										localstat = LocalStatus.UNKNOWN;
									}
								} else if (options.flattenBadArchive == Constants.UserChoice.NO) {
									logError("Skipping archive entry '%s'.", lnam);
									localstat = LocalStatus.CANCEL;
									continue entries;
								} else if (options.flattenBadArchive == Constants.UserChoice.NEVER) {
									logError("Cancelling archive expansion.");
									stat = LocalStatus.ERRORSOFT;
									localstat = LocalStatus.UNKNOWN;
									break entries;
								}
							} while (localstat == LocalStatus.UNKNOWN);
						}
						
						// relPath is the entry's location relative to destdir, used in the
						// processing and processed events.
						relPath = destdir.relativize(entryPath);
						fire("file_processing", relPath);
						LOG.debug("Processing {}", relPath);
						
						// The overwrite query also acts as a directory test. ERRORSOFT means the
						// target already is a directory, which suits a directory entry and ends
						// the expansion for any other type. CANCEL skips the entry; OKAY calls
						// eraseFile on the target path and falls through.
						switch (queryExistenceOverwrite("from archive "+ipath.getFileName().toString(), entryPath)) {
							case ERRORHARD:
								stat = LocalStatus.ERRORHARD;
								localstat = LocalStatus.UNKNOWN;
								break entries;
							case ERRORSOFT:
							case UNKNOWN:
								if (type == 8) {
									localstat = LocalStatus.OKAY;
									continue;
								}
								logError("Entry '%s' would overwrite a directory with something that isn't a directory.", lnam);
								stat = LocalStatus.ERRORSOFT;
								localstat = LocalStatus.UNKNOWN;
								break entries;
							case CANCEL:  localstat = LocalStatus.CANCEL; continue;
							case OKAY: eraseFile(entryPath);
							default:
						}
						
						// Preset to ERRORSOFT so that an entry leaving the type switch without
						// success counts as failed. For example, a copy cancelled through break
						// entries has its partial file removed in the finally block.
						localstat = LocalStatus.ERRORSOFT;
							
						switch (type) {
							case 8:
								try {
									FileUtils.ensureDir(entryPath);
									localstat = LocalStatus.OKAY;
								} catch (UncheckedIOException uioe) {
									logError("Error creating directory '%s':  %s", lnam, Log.d(uioe.getCause()));
									LOG.error("Error thrown while creating local directory.", uioe.getCause());
									localstat = stat = LocalStatus.ERRORHARD;
									break;
								}
								break;
								
							case 0:
								// Each regular entry gets its own output file from mknew; the copy
								// reports progress against the archive size, starting from fbytes.
								try (OutputStream outs = TSARFileOutputStream.mknew(entryPath, true);) {
									long fb = copyStream(win, outs, buffer, totalsize, fbytes);
									if (fb == -1) {
										stat = LocalStatus.CANCEL;
										win.abortAndClose();
										break entries;
									} else fbytes += fb;
									
									localstat = LocalStatus.OKAY;
									
								} catch (TSARException tsare) {
									logError(tsare.getCause(), "Error expanding '%s':  %s", ipath, tsare.getMessage());
									localstat = stat = LocalStatus.ERRORHARD;
									handler.permWarning(ERROR_REMOVE_ON_EXIT);
									break;
									
								} catch (WzdException e) {
									errors.add(e.getMessage());
									localstat = stat = LocalStatus.ERRORHARD;	
									break;
								}
								break;
								
							case 16:
							case 24:
								// Unsupported types are reported and skipped here; UNKNOWN keeps
								// the finally block from firing a second skipped event.
								logWarning("Entry '%s' is not a supported file type (%d) yet.", lnam, type);
								fire("file_skipped", entryPath);
								localstat = LocalStatus.UNKNOWN;
								break;
								
							default:
						}
						
						if (options.restoreAttrs && localstat.okay()) {
							// restoreAttributes returns the updated POSIX flag, which carries over
							// to later entries.
							attrsOk = restoreAttributes(attrsOk, entryPath, entry);
						}
						
					} catch (IOException ioe) {
						// An I/O failure in one entry marks both the entry and the archive as hard
						// errors, but the loop moves on to the next entry.
						logError(ioe, "Error while expanding entry '%s'", lnam);
						localstat = stat = LocalStatus.ERRORHARD;
						
					} finally {
						
						// Failed entries are passed to maybeEraseBadFile and then, like cancelled
						// ones, fire file_skipped. UNKNOWN fires nothing here because those paths
						// have already reported.
						switch (localstat) {
							case ERRORHARD:
							case ERRORSOFT:
								maybeEraseBadFile(entryPath);
								// failed entries are also reported as skipped
							case CANCEL:
								LOG.info("Skipping past {} and not overwriting {}", lnam, entryPath);
								fire("file_skipped", entryPath);
								break;
							case OKAY:
								LOG.info("Expanded {} to {}", lnam, entryPath);
								fire("file_processed", relPath.toString());
								break;
							default:
						}
					}
					
				}
				
			} catch (IOException ioe) {
				
				String spf;
				if (stat == LocalStatus.UNKNOWN) spf = "Error opening '%s' and reading headers:  %s";
				else spf = "Error expanding '%s':  %s";
				stat = LocalStatus.ERRORHARD;
				logError(ioe, spf, ipath, ioe.getMessage());
				
				if (WzdException.compAncillary(ioe, "badkey")) {
					logError("For problems with invalid keys, see &quot;<em>Lost Keys</em>&quot;&nbsp; "
							+ "in <a href = \"\">the help window</a>.");
				}
				
			} catch (Throwable fail2) {
				
				stat = LocalStatus.UNKNOWN;
				
				EncryptionWizard.dumpFailure("unhandled eATD failure", fail2);
				for(var chuck : fail2.getSuppressed()) {
					EncryptionWizard.dumpFailure("uncaught eATD also suppressed:", chuck);
				}
			}
			
		} finally {
			Arrays.fill(buffer, (byte) 0);
			// The archive-wide status is recorded. On failure only an event fires; no removal is
			// attempted for the destination directory.
			outputStats[0] = stat;
			
			if (stat.okay()) {
				LOG.info("Expanded {} to {}", actfile.getStoredName(), destdir);
				fire("file_transformed", actfile, null);
			} else {
				fire("file_failed", ipath);
			}
		}
		
		return true;
	}


	/** Opens the first input file and returns a WzdInputStream raw decrypted data can be read 
	 * through.  Requires the <code>beginFiles</code> array to have a first valid member. 
	 * 
	 * @return <code>null</code> if an error occurred while setting up the stream; 
	 * a stream for reading raw data otherwise
	 */
	public synchronized WzdInputStream createInputStream() {
		// Opens only the first input, for a caller that reads the plaintext itself. The keying and
		// input checks run first, and either failure returns null. failed returns to FAIL_NONE
		// only when the stream is built.
		failed = FAIL_STARTING;
		
		int[] K = checkKeying();
		if (K[0] < 1) {
			logError("Unable to decrypt.");
			return null;
		}
		
		checkInputs();
		if (failed != FAIL_NONE) return null;
		
		WzdInputStream win = null;
		
		// Extra inputs are announced as skipped, since only one stream is returned.
		if (beginFiles.length > 1) {
			logWarning("Multiple files submitted; will only decrypt and stream the first file.");
			for (var i = 1 ; i < beginFiles.length ; i++) {
				fire("file_skipped", beginFiles[i].getFullPath());
			}
		}
		
		EWFile actfile = beginFiles[0];
		
		try {
			win = startInputStream(actfile, K, new StreamParams() {
				@Override
				public WzdMeta getWzdMeta() {
					WzdMeta wm = actfile.metadata();
					LOG.debug("cIS/sIS using metadata {}", wm);
					return wm;
				}

				@Override
				public SecureRandomSource getSecureRandomSource() {
					return prov_SecureRandom;
				}

				@Override
				public MessageDigestSource getMessageDigestSource() {
					return prov_MessageDigest;
				}

				@Override
				public Hut8.Hut4 getKeyUtils() {
					return prov_KeyUtils;
				}

				@Override
				public int getCompression() {
					return (options.compress ? 2 : 0);
				}

				@Override
				public CipherSource<WzdException> getCipherSource() {
					return cipherclerk;
				}

				@Override
				public byte[] getSalt() {
					// No prepared salt is supplied when reading.
					return null;
				}
				
			});
			
			LOG.debug("Opened new input stream for {}", actfile);
			failed = FAIL_NONE;
			
		} catch (WzdException we) {
			logError(we, "Error opening input %s and reading headers.", actfile);
			errors.add(we.getMessage());
			fire("file_failed", actfile.getFullPath());
		}
		return win;
	}
	
	/**
	 * Builds a WzdInputStreamV3 from actfile.peekdata(), using the sole passphrase when K counted
	 * one and the key pair otherwise.
	 */
	private WzdInputStream startInputStream(EWFile actfile, int[] K, StreamParams params) throws WzdException {
		assert checksDone.contains(Checks.KEYS_SUPPLIED);
		assert checksDone.contains(Checks.PROVIDERS_SET);
		
		WzdInputFact fact = actfile.peekdata();
		assert fact != null;
		
		WzdInputStream win = null;
		Pass pass = (K[1] > 0 ? passphrases[0] : null);

		win = new WzdInputStreamV3(fact, pass, decryptKeyPair, params, uilogcb);
		
		return win;
	}

	/** Restores the stored timestamps, hidden and read-only flags and POSIX permissions of an expanded entry.
	 *
	 * @param attrsOk Whether the filesystem has passed a previous attempt at POSIX operations
	 * @param outpath The Path to restore attributes onto
	 * @param entry The stored WzdEntry containing the attributes
	 * @return Whether the filesystem passes attribute restoration
	 */
	private boolean restoreAttributes(boolean attrsOk, Path outpath, WzdEntry entry) {
		String lnam = entry.localName();
		
		try {
			
			BasicFileAttributeView attv = null;

			// When POSIX support is already known to be missing, only the basic view is requested.
			// Otherwise a POSIX view is tried; a null result switches to the basic view, logs the
			// filesystem type and turns attrsOk off for this and later entries.
			if (!attrsOk) {
				attv = Files.getFileAttributeView(outpath, BasicFileAttributeView.class);
			} else {
				attv = Files.getFileAttributeView(outpath, PosixFileAttributeView.class);
				
				if (attv == null) {
					attrsOk = false;
					String fsInfo;
					
					try {
						FileStore fs = Files.getFileStore(outpath);
						fsInfo = String.format("[type '%s', name '%s']", fs.type(), fs.name());
					} catch (IOException ioe) {
						fsInfo = "[failed to access filestore, error follows:  "+Log.d(ioe)+']';
					}
					
					LOG.warn("Tried to restore attributes for '{}' but failed because the filesystem {} does not support POSIX operations.", outpath, fsInfo);
					LOG.warn("POSIX operations will not be attempted for subsequent files in this expansion.  This can be toggled in the Advanced Options.");
					addWarning("Exact file permissions for '%s' may not be restored; see the Log window for details.", lnam);
					attv = Files.getFileAttributeView(outpath, BasicFileAttributeView.class);
				}
			}
			
				try {
					long lmod = entry.lastModifiedMillis();
					// A stored time of zero or less becomes null, which setTimes treats as leave
					// unchanged; the creation time is always passed as null.
					FileTime lastMod = (lmod > 0 ? FileTime.fromMillis(lmod) : null);
				
					long lmac = entry.lastAccessedMillis();
					FileTime lastAcc = (lmac > 0 ? FileTime.fromMillis(lmac) : null);
					attv.setTimes(lastMod, lastAcc, null);
				
				} catch (SecurityException se) {
					addWarning("You do not have permission to restore file timestamps for '%s':  %s", lnam, se.getMessage());
					return attrsOk;
				}
			
			// flag bits: 4 hidden, 1 read-only
			int flags = entry.flags();
			// Flag bit 4 sets the dos:hidden attribute, and bit 1 clears write permission. An
			// unsupported or refused flag ends restoration for this entry with a warning and
			// leaves attrsOk unchanged.
			if (flags != 0) {
				if ((flags & 4) == 4) {
					try {
						Files.setAttribute(outpath, "dos:hidden", Boolean.TRUE);
					} catch (UnsupportedOperationException uoe) {
						addWarning("This filesystem doesn't support hidden files: %s", uoe.getMessage());
						return attrsOk;
					} catch (SecurityException se) {
						addWarning("You do not have permission to make files hidden: %s", se.getMessage());
						return attrsOk;
					}
				}
				
				if ((flags & 1) == 1) {
					try {
						outpath.toFile().setWritable(false);
					} catch (UnsupportedOperationException uoe) {
						addWarning("This filesystem doesn't support read-only files: %s", uoe.getMessage());
						return attrsOk;
					} catch (SecurityException se) {
						addWarning("You do not have permission to make files read-only: %s", se.getMessage());
						return attrsOk;
					}
				}
			}
				
			// Permissions are applied last and only through a POSIX view, so a stored string such
			// as rw-r--r-- replaces any write bits changed by the read-only flag. A parse failure
			// marks the file failed; an unsupported operation turns attrsOk off.
			if (attrsOk) {
				String permStr = entry.permissions();
				if (permStr != null) {
					LOG.trace("attempting to restore {} permissions to {}", outpath, permStr);
					// set POSIX permissions
					PosixFileAttributeView posa = (PosixFileAttributeView) attv;
					try {
						Set<PosixFilePermission> perms = PosixFilePermissions.fromString(permStr);
						posa.setPermissions(perms);
					} catch (IllegalArgumentException iae) {
						logError(iae, "Stored permissions string '%s' could not be parsed!", permStr);
						fire("file_failed", outpath);
					} catch (UnsupportedOperationException uoe) {
						addWarning("This filesystem doesn't support restoring file permissions: %s", uoe.getMessage());
						attrsOk = false;
					} catch (SecurityException se) {
						logError(se, "You do not have permission to restore file permissions (??): %s", se.getMessage());
					}
				}
			}
		} catch (IOException ioe) {
			// An IOException stops attribute restoration for the rest of the expansion by clearing
			// options.restoreAttrs.
			logError(ioe, "Error (%s) while restoring file attributes: %s", ioe.getClass().getName(), ioe.getMessage());
			options.restoreAttrs = false;
		}

		return attrsOk;
	}

	public Mode getMode() { return mode; }
	public JobManager getJobManager() { return jobs; }
	/**
	 * Null for deciphering transformers, which prepare no salts.
	 */
	public Hut8.SaltMine getPreparedSalts() { return salts; }
	public Hut8.Hut4.StretchBundle getStretchBundle() { return stretchBundle; }
	
	/**
	 * Adds a {@link PropertyChangeListener} for the named events fired during the transform.
	 */
	public void addPropertyChangeListener(final String elem, PropertyChangeListener propstenere) {
		// Listeners are registered per event name. Names fired include running, percent_complete,
		// file_processing, file_skipped, file_transformed, file_processed, file_failed and
		// file_erasing.
		propertyMgr.addPropertyChangeListener(elem, propstenere);
		checksDone.add(Checks.EVENT_CALLBACKS_SET);
	}
	
	/**
	 * All {@link PropertyChangeEvent}s are emitted from this method via the {@link PropertyChangeSupport} object.  
	 * One argument is passed as the {@code newValue}; two arguments are passed as {@code oldValue} and 
	 * {@code newValue}.
	 * 
	 * @see XFListener#propertyChange
	 */
	private void fire(final String elem, Object... oagv) {
		if (Constants.isDebug("event")) {
			System.err.format("{EE} FIRING '%s' arg count %d\n",elem,oagv.length);
			for(var i = 0 ; i < oagv.length ; i++) {
				Object arg = oagv[i];
				System.err.format("{EE}    %d %s: %s\n", i, (arg != null ? arg.getClass().getName() : "<null>"), (arg != null ? arg.toString() : "<null>"));
			}
		}
		
		Object startval = null;
		Object endval = null;
		
		// Example: fire("file_failed", path) sends an old value of null and the path as the new
		// value; fire("percent_complete", a, b) sends both. Zero or three arguments throw
		// IllegalArgumentException. PropertyChangeSupport skips delivery when both values are
		// equal and non-null, so a zero-length progress step sends nothing.
		switch(oagv.length) {
			case 1:  endval = oagv[0]; break;
			case 2:  startval = oagv[0]; endval = oagv[1]; break;
			default: throw new IllegalArgumentException("Too many arguments passed to fire().");
		}
		
		try {
			propertyMgr.firePropertyChange(elem, startval, endval);
		} catch (ClassCastException cce) {
			LOG.error("Data have mismatched in event firing: {}"
					+ "  Backtrace follows; execution has not been interrupted.", Log.d(cce), cce);
		}
		
		if (Constants.isDebug("event")) {
			System.err.format("{EE}    finished \n");
		}
	}
	
	/**
	 * Copies from {@code inputStream} to {@code outStream} through {@code buffer}, updating the completion 
	 * percentage and stopping early if the handler reports cancellation.
	 *  
	 * @param inputStream An open stream for data to be copied from
	 * @param outStream The stream for data to be output to
	 * @param buffer The copy buffer
	 * @param EF Expected length of the data, for the completion percentage
	 * @param SF Starting position within the overall transfer
	 * 
	 * @return The number of bytes copied by this call, or -1 if the copy was cancelled.
	 * 
	 * @throws WzdException on I/O errors
	 */
	private long copyStream(InputStream inputStream, OutputStream outStream, byte[] buffer, long EF, long SF) throws WzdException {
		LOGIO.debug("copy begins, using buffer size {}", buffer.length);
		
		boolean finished = false, canceled = false;
		// Example: a 400-byte file in a 1000-byte job with secure erase pending has scale 0.4 ×
		// 0.5 = 0.2. Reading 100 of its 400 bytes adds (100/400) × 0.2 = 0.05 to percentComplete.
		// In archive and expansion modes the scale is 1 and EF is the whole job size.
		double scale = currentFileProportion * currentProcessProportion;
		
		double length = (double) EF;
		
		long begin = 0;
		int pull;
		
		boolean shouldLog = LOGIO.isTraceEnabled();
		String statemsg = "copy pulled {}/" + buffer.length + " ({}%)";

		try {
			while ((pull = inputStream.read(buffer)) != -1) {
				SF += pull;
				begin += pull;
				
				double abspercentage = (pull/length)*scale;
				// The event carries the old and new totals; the field is updated afterwards.
				fire("percent_complete", percentComplete, percentComplete + abspercentage);
				percentComplete += abspercentage;
				
				if (shouldLog) LOGIO.trace(statemsg, pull, String.format("%.2f", 100 * percentComplete));
				
				try {
					outStream.write(buffer, 0, pull);
				} catch (AsynchronousCloseException ace) {
					canceled = true;
					break;
				} catch (IOException ioe) {
					String spf = logError(ioe, "Unable to copy data; error while writing.");
					throw new WzdException(spf);
				}
				
				// Cancellation is checked after each write, so at most one more buffer is written
				// after the request.
				if (handler.isCancelled()) {
					canceled = true;
					break;
				}
			}
			// True only when read reached the end of the stream; any break leaves it false and the
			// warning below is logged.
			finished = (pull == -1);
			
		} catch (AsynchronousCloseException ace) {	
			canceled = true;
			
		} catch (IOException ioe) {
			String spf = logError(ioe, "Unable to copy data; error while reading.");
			throw new WzdException(spf);
		} catch (Throwable o) {
			EncryptionWizard.logFailure("Completely unexpected error in copy", o);
			String spf = logError(o, "Unexpected error while reading!");
			throw new WzdException(spf);
			
		} finally {
			
			if (!finished) {
				LOG.warn("Did not reach the end of input!");
			}

			// Cancellation replaces the byte count with -1, which every caller checks before using
			// the count.
			if (canceled) {
				LOG.debug("user interrupted copy, cancelling");
				begin = -1;
			}
		}
		
		LOGIO.debug("copy ends, totalling {}", SF);
		
		return begin;
	}
	
	/**
	 * Builds the eraser from the SecureRandom provider, the SHA-1 digest provider and the
	 * handler's cancellation check; a provider failure leaves eraser null, which eraseFile
	 * reports. The eraser's progress events are scaled to the file's erase share and forwarded
	 * relative to the current percentComplete without changing it; eraseFile adds the whole share
	 * once erasure ends.
	 */
	private synchronized void createSecureErase() {
		SecureRandom rand;
		MessageDigest digs;
		
		try {
			rand = prov_SecureRandom.getSecureRandom();
			digs = prov_MessageDigest.getMessageDigest(MessageDigestAlgorithm.SHA1.algorithm);
			eraser = new SecureEraser(rand, digs, handler::isCancelled);
			
		} catch (GeneralSecurityException gse) {
			LOG.error("Failure creating secure file eraser {}", Log.d(gse), gse);
			logError("Unable to create a secure eraser!  See the log for details.");
			return;
		}
		
		eraser.addPropertyChangeListener("percent_complete", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				double avp = ((double) evt.getNewValue()) * currentProcessProportion * currentFileProportion;
				fire("percent_complete", percentComplete, percentComplete + avp);
			}
			
		});
		
	}
	
	/**
	 * Secure erase applies only to regular files not reached through a symbolic link, and only
	 * when secureErase is set; any other path is unlinked directly. Failures are logged and fire
	 * file_failed but do not change the caller's status.
	 */
	private void eraseFile(Path f) {
		if (Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS) && options.secureErase) {
			if (eraser == null) {
				try {
					createSecureErase();
				} finally {
					if (eraser == null) {
						logError("File '%s' was not deleted.", f);
						fire("file_failed", f);
						return;
					}
				}
			}
			
			currentProcessProportion = 0.5d;
			fire("file_erasing", f);
			
			try {
				eraser.secureErase(f);
			} catch (IOException ioe) {
				logError(ioe, "Error while trying to securely delete file at %s; file may be missing or have permissions which do not allow it to be deleted.", f);
				fire("file_failed", f);
				return;
			}
			
			// The completed erase share is added to the running total only after erasure succeeds.
			percentComplete += (currentProcessProportion * currentFileProportion);
			
		} else {
			if (!FileUtils.unlink(f)) {
				logError("Error while trying to delete file at %s; file may be already missing or have permissions which do not allow it to be deleted.", f);
				fire("file_failed", f);
			}
		}
	}
	
	/**
	 * Removes a failed output only when removal is enabled, the path is a regular file and
	 * TSARFileOutputStream recognizes it as created by this program. If unlinking fails, removal
	 * is scheduled for shutdown once and the handler is warned. Missing or already scheduled paths
	 * return silently, and directories are only logged. Every other outcome, including a
	 * successful removal, is recorded in errors through logError.
	 */
	private void maybeEraseBadFile(Path bad) {
		if (bad == null) return;
		
		String errfmt = null;
		
		if (Files.notExists(bad)) {
			return;
		} else if (eraseAtShutdown.contains(bad)) {
			return;
		} else if (!options.deleteFailedOutput) {
			errfmt = "Leaving behind failed output file '%s' as requested.";
		} else {
			if (Files.isDirectory(bad)) {
				LOG.error("Not trying to remove directory '{}'", bad.toString());
				return;
			} else if (!Files.isRegularFile(bad)) {
				errfmt = "Not trying to remove failed output '%s' (file is inaccessible).";
			} else if (!TSARFileOutputStream.isCreatedByUs(bad)) {
				errfmt = "Not trying to remove failed output '%s' as it was not created by us!";
			} else {
				try {
					if (FileUtils.unlink(bad)) {
						errfmt = "Removed failed output file '%s'.";
					} else {
						FileUtils.unlinkAtShutdown(bad);
						errfmt = "Could not remove failed output file '%s' now but will try again at exit.";
						
						handler.permWarning(ERROR_REMOVE_ON_EXIT);
						eraseAtShutdown.add(bad);
					}
				} catch (Exception e) {
					// The doubled %% survives this first format as %s, so the final logError fills
					// in the path. For example, a message of denied gives "Tried to remove failed
					// output file '<path>' but encountered an error:  denied".
					errfmt = String.format("Tried to remove failed output file '%%s' but encountered an error:  %s", e.getMessage());
					LOG.error(String.format(errfmt, bad), e);
				}
			}
		}
		
		logError(errfmt, bad);
	}
	
	public SysUtils.Stopwatch getTransformDuration() { return stopwatch; }
	
	public List<String> getWarnings() { return warnings; }
	public List<String> getErrors() { return errors; }
	/**
	 * True for any code above FAIL_NONE, including FAIL_STARTING while a run or stream start is
	 * incomplete.
	 */
	public boolean isFailed() { return (failed > 0); }
	
	/**
	 * Adds the message unchanged to errors or warnings. It logs the message when an exception is
	 * given or p2ext is set, so addWarning only collects. The returned text adds each cause in the
	 * chain: "X" with an IOException "io" wrapping a cause "root" returns "X // <diagnostic
	 * continues, java.io.IOException> // io // <diagnostic continues, …> // root".
	 */
	private String _diagnostic(String msg, boolean isError, boolean p2ext, Throwable e) {
		String logspot = "[udiag] {}";
		List<String> linker = (isError ? errors : warnings);
		
		if (msg == null || msg.isEmpty()) msg = "<empty diagnostic message>";
		linker.add(msg);
		
		if (e != null || p2ext) {
			if (isError) LOG.error(logspot, msg);
			else LOG.warn(logspot, msg);
			
			while (e != null) {
				logspot = "<diagnostic continues, " + e.getClass().getName() + ">";
				LOG.debug(logspot, e);
				msg += " // " + logspot + " // " + e.getMessage();
				
				e = e.getCause();
			}
		}
		
		return msg;
	}
	
	/**
	 * logError and logWarning record and log; addWarning only records. The Object... forms run
	 * String.format before delegating.
	 */
	private String logError(String msg) { return _diagnostic(msg, true, true, null); }
	private String logError(String msg, Object... templater) { return logError(String.format(msg, templater)); }
	private String logError(Throwable e, String msg) { return _diagnostic(msg, true, true, e); }
	private String logError(Throwable e, String msg, Object... templater) { return logError(e,String.format(msg, templater)); }
	private String addWarning(String msg) { return _diagnostic(msg, false, false, null); }
	private String addWarning(String msg, Object... templater) { return addWarning(String.format(msg, templater)); }
	private String logWarning(String msg) { return _diagnostic(msg, false, true, null); }
	private String logWarning(String msg, Object... templater) { return logWarning(String.format(msg, templater)); }
	
	/**
	 * Last gate before doTransform. It runs any check step not yet done and starts stretching for
	 * enciphering passphrases that have not begun. It then turns the recorded failure code into a
	 * WzdException whose ancillary category (nofiles, overwrite or null) tells the caller what
	 * kind of stop occurred. FAIL_NOTOVER and FAIL_OUTCHECK are only logged, since their details
	 * were reported earlier.
	 */
	public void doSafetyChecks() throws WzdException {
		String errmsg = null;
		boolean diag = true;
		String errcat = null;
		
		LOG.debug("Pre-transform integrity checks...");
		
		// Passing the current handler back through setHandler turns null into the do-nothing
		// handler before any check may consult it.
		setHandler(handler); // ensure some callback exists
		
		if (!checksDone.contains(Checks.INPUTS))      checkInputs();
		// prepareDestinations does nothing when the input check has just failed.
		if (!checksDone.contains(Checks.DESTINATIONS)) prepareDestinations();
		
		if (!checksDone.contains(Checks.KEYS_SUPPLIED)) {
			// A keying check that first runs here sets FAIL_UNEXPECTED on failure; a keying check
			// that already ran is not repeated.
			if (checkKeying()[0] < 1) {
				LOG.error("final keying test failure!");
				failed = FAIL_UNEXPECTED;
			}
		}
		
		if (mode.isEnciphering() && passphrases != null) {
			for (var p = 0 ; p < passphrases.length ; p++) {
				Pass pas = passphrases[p];

				if (!pas.hasStartedStretching()) {
					LOG.warn("Passphrase #{} unstretched, fixing that now...", p);
					pas.startStretching(stretchBundle);
				}
			}
		}
		
		switch (failed) {
			case FAIL_NONE: return;
			case FAIL_NOFILES:
			case FAIL_NOTFILE: 
				errmsg = "No regular files provided for transformation; see earlier diagnostics.";
				errcat = "nofiles";
				break;
			case FAIL_NOTOVER: 
				errmsg = "Stopping after choosing to not overwrite files.";
				errcat = "overwrite";
				diag = false;
				break;
			case FAIL_OUTCHECK:
				errmsg = "Output file problem; see earlier diagnostics.";
				diag = false;
				break;
			default: errmsg = "Unexpected safety check failure!";
		}
		
		if (diag) logError(errmsg);
		else LOG.error(errmsg);
		WzdException fail = new WzdException(errmsg);
		fail.setAncillary(errcat);
		
		throw fail;
	}
	
	/**
	 * Installs the callback handler used during transforms; a do-nothing handler is installed for {@code null}.
	 * 
	 * @param psf the handler, or {@code null}
	 */
	public void setHandler(WzdCallbackHandler psf) { 
		// The do-nothing handler never overwrites, answers NO to a possible error 17, and stops an
		// expansion at any escaping entry. It also never reports cancellation, ends the run after
		// any declined overwrite and drops warnings.
		if (psf == null) {
			LOG.trace("Installing do-nothing callback handler");
			psf = new WzdCallbackHandler() {
				@Override
				public UserChoice confirmOverwrite(Path output) { return UserChoice.NEVER; }

				@Override
				public UserChoice ignorePossibleE17(Path o) { return UserChoice.NO; }
				
				@Override
				public UserChoice flattenAndRandom(String localName, Path destinationDir) { return UserChoice.NEVER; }
				
				@Override
				public boolean isCancelled() { return false; }

				@Override
				public boolean continueAfterNotOverwrite(int numskip, int numwrite) { return false; }
				
				@Override
				public void permWarning(String message) { }
			};
		}
		
		handler = psf;
	};
	
	/** Assign a Collection of {@link Pass}es to the transformer object for use in enciphering and 
	 * deciphering operations.
	 * 
	 * <p>The {@code seedlings} argument may contain null elements (they will be discarded), but if 
	 * nothing remains, the internal reference is set to <code>null</code>.
	 * 
	 * @param seedlings A Collection containing (or intending to contain) Passes
	 */
	public void setPassphrases(Collection<Pass> seedlings) {
		// Pass.EMPTYARRAY gives toArray its element type; the array overload removes nulls.
		setPassphrases(seedlings != null ? seedlings.toArray(Pass.EMPTYARRAY) : null);
	}
	
	/**
	 * Assign an array of {@link Pass}es to the transformer object for use in enciphering and 
	 * deciphering operations.  Null elements are discarded; duplicate elements are kept.
	 * 
	 * @param seedlings An array expected to contain valid Pass elements.
	 * 
	 * @see #setPassphrases(Collection)
	 */
	public void setPassphrases(Pass[] seedlings) {
		// A null input or an empty result after null-stripping stores null, so checkKeying counts
		// zero passphrases.
		Pass[] stripped = SysUtils.copyStripNulls(seedlings);
		
		if (stripped != null && stripped.length > 0) {
			passphrases = stripped;
		} else {
			passphrases = null;
		}
	}
	
	/** Assign a Collection of public keys to the transformer object for use in enciphering operations.
	 * 
	 * <p>The {@code keys} argument may contain <code>null</code> elements (they will be discarded), but if 
	 * nothing remains, the internal reference is set to <code>null</code>.
	 * 
	 * @param keys A Collection containing (or intending to contain) Keys
	 */
	public void setCipheringKeys(Collection<PublicKey> keys) {
		// A zero-length array gives toArray its element type; the array overload removes nulls.
		setCipheringKeys(keys != null ? keys.toArray(new PublicKey[0]) : null);
	}

	/**
	 * Assign an array of public keys to the transformer object for use in enciphering operations.  
	 * Null elements are discarded; duplicate elements are kept.
	 * 
	 * @param keys An array expected to contain valid public keys.
	 * 
	 * @see #setCipheringKeys(Collection)
	 */
	public void setCipheringKeys(PublicKey[] keys) {
		// A null input or an empty result stores null, so checkKeying counts zero public keys.
		PublicKey[] stripped = SysUtils.copyStripNulls(keys);
		
		if (stripped != null && stripped.length > 0) {
			encryptKeys = stripped;
		} else {
			encryptKeys = null;
		}
	}

	/**
	 * Replaces any earlier pair; null removes it.
	 */
	public void setDecipheringKey(KeyPair pair) { decryptKeyPair = pair; }

	public void setSecureRandomProvider(SecureRandomSource src) {
		// Each of the three provider setters refuses null and adds PROVIDERS_SET.
		prov_SecureRandom = Objects.requireNonNull(src);
		checksDone.add(Checks.PROVIDERS_SET);
	}

	public void setMessageDigestProvider(MessageDigestSource src) {
		prov_MessageDigest = Objects.requireNonNull(src);
		checksDone.add(Checks.PROVIDERS_SET);
	}
	
	public void setKeyUtilitiesProvider(Hut8.Hut4 u) {
		prov_KeyUtils = Objects.requireNonNull(u);
		checksDone.add(Checks.PROVIDERS_SET);
	}
	
	/**
	 * Each instance gets a new job manager named xform; the manager derived from it is shut down
	 * by cleanup.
	 */
	private static WzdTransformer getEnciphering(Mode mo, EWFile[] files, String s, int key, CipherSource<WzdException> csrc, Options op) {
		File f = (s != null ? new File(s) : null);
		
		return new WzdTransformer(mo, files, f, key, csrc, Jobs.newManager("xform"), op);
	}
	
	/**
	 * Deciphering instances get key size 0 and, through their mode, no salts.
	 */
	private static WzdTransformer getDeciphering(Mode mo, EWFile[] files, String s, CipherSource<WzdException> csrc, Options op) {
		File f = (s != null ? new File(s) : null);
		
		return new WzdTransformer(mo, files, f, 0, csrc, Jobs.newManager("xform"), op);
	}
	
	
	public static WzdTransformer getArchiving(EWFile[] files, String s, int key, CipherSource<WzdException> csrc, Options op) { 
		return getEnciphering(Mode.ARCHIVE,files,s,key,csrc,op); 
	}
	
	public static WzdTransformer getEncrypting(EWFile[] files, String s, int key, CipherSource<WzdException> csrc, Options op) { 
		return getEnciphering(Mode.ENCRYPT,files,s,key,csrc,op); 
	}
	
	public static WzdTransformer getDecrypting(EWFile[] files, String s, CipherSource<WzdException> csrc, Options op) { 
		return getDeciphering(Mode.DECRYPT,files,s,csrc,op); 
	}

	public static WzdTransformer getExpanding(EWFile[] files, String s, CipherSource<WzdException> csrc, Options op) { 
		return getDeciphering(Mode.EXPAND,files,s,csrc,op); 
	}
	
	/**
	 * Decrypts a single stored file with no destination, so the output lands beside it, and an
	 * existing output is never overwritten.
	 */
	public static WzdTransformer getKeychainOpening(EWFile stor, CipherSource<WzdException> csrc) {
		Options o = new Options();
		o.overwriteOutput = UserChoice.NEVER;
		return getDeciphering(Mode.DECRYPT,new EWFile[] {stor},null,csrc,o);
	}
	
	/**
	 * Enciphers with key size 128 and extra compatibility stretching, never overwrites and keeps a
	 * failed output. With no input files, the constructor still prepares one salt, matching the
	 * single stream that createOutputStream opens at index 0.
	 */
	public static WzdTransformer getKeychainSaving(File output, CipherSource<WzdException> csrc) {
		Options o = new Options();
		o.overwriteOutput = UserChoice.NEVER;
		o.deleteFailedOutput = false;
		o.extraCompatStretching = true;
		
		return getEnciphering(Mode.ENCRYPT, null, output.getAbsolutePath(), 128, csrc, o);
	}
}
