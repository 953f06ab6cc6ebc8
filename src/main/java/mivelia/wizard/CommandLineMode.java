/*
 * Runs the program's non-interactive command-line mode. startCLI passes the parsed flags, the
 * input files and the crypto object to doStart. doStart fills the static fields (output device,
 * passphrases, keys, metadata, destination and overwrite choice) and then runs one action.
 * Password generation, hashing and exclusive secure deletion return early. Otherwise encrypt,
 * decrypt, archive or expand builds a WzdTransformer, gives it non-interactive callback answers
 * and progress listeners, runs its checks and the transform, and prints a summary. Every piece of
 * state is static and shared, so doStart must fill it before any do* helper runs.
 */
package mivelia.wizard;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestAlgorithm;
import mivelia.crypto.MessageDigestSource;
import mivelia.crypto.SecureRandomSource;
import mivelia.io.EWFile;
import mivelia.io.SecureEraser;
import mivelia.io.WzdCallbackHandler;
import mivelia.io.WzdException;
import mivelia.io.WzdMeta;
import mivelia.io.WzdTransformer;
import mivelia.io.console.ConsoleException;
import mivelia.io.console.TextDevice;
import mivelia.io.console.TextDevices;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.util.EscrowKeyManager;
import mivelia.util.FileUtils;
import mivelia.util.KeyStoreUtils;
import mivelia.util.Pass;
import mivelia.util.PassGenSettings;
import mivelia.util.PasswordGenerator;
import mivelia.util.task.Job;
import mivelia.util.task.JobManager;
import mivelia.wizard.ii.InformInquire;
import mivelia.wizard.prefs.ConfigManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Consumer;

/** All functions related to the operation of the Non-Interactive Mode of
    AFRL-EW.  This is where the bulk of the actual work is created
    and submitted to the JobManager.
*/
public class CommandLineMode {
	/** Empty Pass array to simplify manipulation in the face of zero
        passphrases.
    */
    private static final Pass[] EPA = {};

    /** Parsed command line flags and their arguments. */
	private static CommandLine.Results cliFlags = null;

	/** Access to the Preference configuration */
	private static ConfigManager confMgr = null;

	/** Negation of the --quiet command line switch, set during start */
	private static boolean talking_p = true;

	/** All IO using the TextDevice interface from here on out. */
	private static TextDevice io;

	/** All cryptography in AFRL-EW derives from this object. */
    private static Hut8 g_crypto = null;

    /** arbitrary number of Pass objects (empty no passphrases given) */
    private static Pass[] g_passphrases = EPA;

    /** Arbitrary number of keys, any number of which may be escrow
	    keys.
    */
	private static PublicKey[] g_publickeys = null;

	/** If an X.509 file was supplied for decrypting/expanding, use
		it.
	*/
	private static KeyPair g_privatekey = null;

	/** Job manager of the most recently created transformer; shut down
        when the operation fails.
    */
    private static JobManager g_job_manager = null;

    // arguments, optionals given by switches

    /** Metadata given with --meta, used when encrypting or archiving. */
	private static WzdMeta g_metadata_in = null;

	/** File writer for output of metadata file contents. */
	private static FileUtils.NamedOpenFile g_metadata_out = null;

	/** Controls overwrite behavior. */
	private static Constants.UserChoice g_overwrite = null;

	/** Output destination from --output, or from the argument to --archive
		or --expand; null if none was given.
	*/
	private static String g_destination = null;

	/** Configures the password/passphrase generator, from --genpass-param
		and --genpass-safe.
	*/
	private static PassGenSettings g_passgen_set = null;

	/** Producer of random passwords used for --randper execution.  Note that if
		not in use, this reference will be null!
	*/
	private static PasswordGenerator g_randper_passgen = null;

	/** Writer for --randper password mappings to encrypted files. */
	private static FileUtils.NamedOpenFile g_randper_output = null;

	/** Tracks the last percentage of progress printed, so that a dot is
		printed once per ten percent.
	*/
	private static int g_lastPercentPrinted = 0;

	/** How many files were skipped during transformation. */
	private static int g_skippedCount;

	/** How many files failed during tranformation. */
	private static int g_failedCount = 0;

	/**
	 * Turns every outcome of doStart into a process exit. A false result exits HARDFAIL. A
	 * ConsoleException gets an error report and then HARDFAIL. A CLIException without a message
	 * maps to a CANCEL exit; one with a message is reported and then exits HARDFAIL.
	 */
	public static void startCLI(CommandLine.Results pr, Job<List<EWFile>> j, Hut8 c) {
		try {
			if (!doStart(pr, j.getNT(), c) ) {
				EncryptionWizard.exit(EncryptionWizard.EXIT.HARDFAIL);
			}
		} catch (ConsoleException x) {
			exithard(x);
		} catch (CLIException x) {
			if (x.getMessage() == null) {
				EncryptionWizard.exit(EncryptionWizard.EXIT.CANCEL);
			}
			exithard(x);
		}
	}

	/**
	 * Always shows the message to the user, but logs the full exception only when --log was given.
	 * It reads cliFlags, which doStart assigns near its start, before any of its own checks can
	 * throw.
	 */
	private static void exithard(Exception e) {
		InformInquire.informErrorText("Unrecoverable error", e.getMessage());
		if (cliFlags.seen("log")) {
			EncryptionWizard.logFailure("Unrecoverable error", e);
		}
		EncryptionWizard.exit(EncryptionWizard.EXIT.HARDFAIL);
	}

	/**
	 * Returns true on success and false on a failure it has already reported; argument errors are
	 * thrown as CLIException. The order of the checks sets their priority. With no input files
	 * only password generation can run. After that, --hash beats everything, then exclusive secure
	 * delete, then the first of archive, decrypt, encrypt and expand.
	 */
	private static boolean doStart(CommandLine.Results pr, List<EWFile> fv, Hut8 c) {
		// simplify access to the preferences
		confMgr = ConfigManager.getPreferences();

		// set state
		cliFlags = pr;
		// This one object later serves as the random source and digest source for erasing, the
		// cipher and key-size source for transformers, and the random source for password
		// generators.
		g_crypto = c;

		// --quiet silences all output
		if (cliFlags.seen("quiet")) {
			// Under --quiet the device below reads from nullsource and writes to nullsink, so
			// plain printf calls need no guard. Prompts and listeners are still gated on
			// talking_p.
			talking_p = false;
		}

		// set text interface
		if (talking_p) {
			io = TextDevices.defaultTextDevice();
		} else {
			// vacuous read/write, just toss
			io = TextDevices.streamDevice(Constants.nullsource(), Constants.nullsink());
		}

		// password generator settings, used by --genpass and --randper
		g_passgen_set = getPassGenSettings(
				cliFlags.argFor("genpass-param"),
				cliFlags.seen("genpass-safe"),
				cliFlags.argFor("genpass-safe"));

		// With no input files only --genpass or --genpass-safe has any work to do. Otherwise the
		// program exits with CMDLINE_PARSE.
		if (fv.size() < 1) {
			if (cliFlags.seen("genpass") || cliFlags.seen("genpass-safe")) {
				// One password is the default when --genpass has no argument or only
				// --genpass-safe was given. For example "--genpass 3" prints three passwords,
				// while "--genpass 0" and "--genpass x" both end in the same error.
				int c2 = 1;
				try {
					String str = cliFlags.argFor("genpass");
					if (str != null) {
						c2 = Integer.parseInt(str);
						if (c2 < 1) {
							// Sends counts below one into the same catch as text that is not a
							// number, so both get one message.
							throw new NumberFormatException();
						}
					}
				} catch (NumberFormatException x2) {
					throw new CLIException("Argument to --genpass must be a positive integer.");
				}
				return doGenPass(c2, g_passgen_set, g_crypto);
			}
			InformInquire.informErrorText("Argument error", "No input files given!");
			EncryptionWizard.exit(EncryptionWizard.EXIT.CMDLINE_PARSE);
		}

		// The switch falls from case 2 into case 1. So -vv gets the bracketed format plus full
		// paths, -v gets only the bracketed format, and zero or three or more uses the short one.
		// The bracketed format prints the file name, then the algorithm in brackets, then the hex.
		if (cliFlags.seen("hash")) {
			boolean fullname = false;
			String frtxt = null;
			switch (cliFlags.times_seen("verbose")) {
				case 2:
					fullname = true;
				case 1:
					frtxt = "%1$s [%3$s]: %2$s\n";
					break;
				default:
					frtxt = "%1$s: %2$s\n";
					break;
			}
			return doFileHashes(
					cliFlags.argsFor("hash"),
					fv,
					io.writer(),
					frtxt,
					fullname);
		}

		// Only the "excl" argument erases without transforming. Any other argument continues on
		// and sets the secureErase option of the transform. Failed files are ignored here, because
		// the consumer does nothing; any failure exits with SECDELETE.
		if (cliFlags.seen("secure-delete"))
			if (cliFlags.argFor("secure-delete").equals("excl")) {
				// The crypto object is passed as both the random source and the digest source, and
				// talking_p doubles as verbosity. Returning true here means no transform runs
				// after an exclusive erase.
				if (!doSecDelete(fv, io.writer(), g_crypto, g_crypto, (byle) -> {;}, talking_p)) {
					EncryptionWizard.exit(EncryptionWizard.EXIT.SECDELETE);
				}
				return true;
			}

		// The mode comes from the first of archive, decrypt, encrypt and expand that was seen,
		// checked in that order.
		WzdTransformer.Mode mode = null;
		boolean ignorePass = false;
		PublicKey[] pkv = null;

		if (cliFlags.seen("archive")) {
			mode = WzdTransformer.Mode.ARCHIVE;
		} else if (cliFlags.seen("decrypt")) {
			mode = WzdTransformer.Mode.DECRYPT;
		} else if (cliFlags.seen("encrypt")) {
			mode = WzdTransformer.Mode.ENCRYPT;
		} else if (cliFlags.seen("expand")) {
			mode = WzdTransformer.Mode.EXPAND;
		} else {
			throw new CLIException("CLI.doStart() reached with no primary actions!");
		}
		// The enciphering flag decides below how --x509 is read, whether escrow keys are gathered,
		// which way --meta goes, and whether --randper applies.
		boolean enciphering = mode.isEnciphering();

		// figure out if there's X.509 data in play
		if (cliFlags.seen("x509")) {
			// When enciphering, every --x509 argument is a certificate whose public key joins the
			// encryption keys. Otherwise the single argument is a keystore holding the private
			// key.
			if (enciphering) {
				// gather public keys
				pkv = accessPublicKeys(cliFlags.argsFor("x509"));
			} else {
				g_privatekey = accessPrivateKey(cliFlags.argFor("x509"));
				if (cliFlags.seen("pass")) {
					// A private key replaces passphrases. Setting ignorePass also stops
					// buildPassphraseList further down from refilling g_passphrases.
					ignorePass = true;
					g_passphrases = EPA;
					if (talking_p) {
						io.printf("Warning:  ignoring passphrases in favor of X.509 certificate\n");
					}
				}
			}
		}

		// Escrow keys are appended to any certificate keys here. When not enciphering,
		// g_publickeys stays null.
		if (enciphering) {
			// key escrow
			g_publickeys = gatherPublicKeys(pkv);
		}

		char[] singlepass = null;

		// global writing controls
		g_overwrite = cliFlags.seen('o') ? Constants.UserChoice.ALWAYS : Constants.UserChoice.NEVER;

		// A null destination lets the transformer pick where output goes. Archive and expand
		// arguments may replace this value later.
		g_destination = cliFlags.seen("output") ? cliFlags.argFor("output") : null;

		// metadata is like X.509, an alternative to prompting the user
		if (cliFlags.seen("meta")) {
			String argval = cliFlags.argFor("meta");
			// A leading '{' marks an inline metadata expression. Anything else is a path: it is
			// read as input when enciphering and opened for writing when deciphering.
			if (argval.charAt(0) == '{') {
				if (enciphering) {
					try {
						g_metadata_in = WzdMeta.newFromExpression(argval);
					} catch (Exception x) {
						throw new CLIException("Failed to parse metadata expression, "+Log.d(x), x);
					}
				} else {
					throw new CLIException("Brace-expression metadata is only used for constructing new metadata (encrypting or archiving).");
				}
			} else {
				if (enciphering) {
					Path p = Paths.get(argval);
					// An unreadable metadata file returns false instead of throwing, so startCLI
					// exits HARDFAIL.
					if (!Files.isReadable(p)) {
						if (talking_p) {
							io.printf("Metadata requested from '%s' but that file cannot be opened for reading!\n", argval);
						}
						return false;
					}
					g_metadata_in = WzdMeta.newFromFile(p);
				} else {
					try {
						// When deciphering, this file is passed to the transformer as
						// opts.metaOutput.
						g_metadata_out = FileUtils.openOUTFILE(argval);
						g_metadata_out.checkOpen();
					} catch (IOException x) {
						io.printf("could not open '%s' for metadata output:  %s\n",
								g_metadata_out.pathname.toString(),
								Log.d(x));
						return false;
					}
				}
			}
		}

		if (enciphering) {
			// The password-map file is opened and checked before the generator is built from
			// g_passgen_set. doEncrypt and doArchive rely on both being ready whenever --randper
			// is seen.
			if (cliFlags.seen("randper")) {
				try {
					g_randper_output = FileUtils.openOUTFILE(cliFlags.argFor("randper"));
					g_randper_output.checkOpen();
				} catch (IOException x) {
					io.printf("Could not open '%s' for password output:  %s\n",
							g_randper_output.pathname.toString(),
							Log.d(x));
					return false;
				}
				try {
					g_randper_passgen = new PasswordGenerator(g_passgen_set, g_crypto);
				} catch (WzdException x) {
					throw new CLIException("Random number generator failure!", x);
				}
			}
		}

		// prompt for a passphrase when no other source of keys was given
		if (talking_p) {
			// Prompting happens only when no other source of keys was given (passphrases, X.509 or
			// per-file random passwords) and never under --quiet.
			if (!cliFlags.seen("pass")
					&& !cliFlags.seen("x509")
					&& !cliFlags.seen("randper")) {
				// possible passphrase challenge
				boolean skip_dup_empty = false;
				if (System.console() == null) {
					InformInquire.informErrorText("Console warning",
							"Pseudoterminals don't support proper passphrase masking.  We'll try to kludge it...");
				}
				// When enciphering, the loop asks for the password twice and repeats until both
				// entries match. skip_dup_empty is never reset, so the second empty entry at any
				// point throws a CLIException with no message.
				if (enciphering) {
					while (true) {
						singlepass = io.readPassword("Enter password: ");
						if (singlepass == null || singlepass.length == 0) {
							if (skip_dup_empty) {
								io.writer().println();
								throw new CLIException();
							} else {
								skip_dup_empty = true;
								InformInquire.informErrorText("Password error",
										"Empty passphrases aren't allowed.  " +
										"(Enter an empty passphrase again to cancel and exit the program.)");
							}
						} else {
							char[] trial = io.readPassword("Verify password: ");
							if (!Arrays.equals(singlepass, trial)) {
								io.printf("Passwords do not match!\n");
							} else {
								if (trial != null) {
									// Only the verify copy is zeroed here. singlepass is still
									// needed by buildPassphraseList and is zeroed after it.
									Pass.zap(trial);
								}
								break;
							}
							continue;
						}
					}
				} else {
					// Decrypting asks once with no verification. A null or empty answer reaches
					// buildPassphraseList, which skips it.
					singlepass = io.readPassword("Enter password: ");
				}
			}
		}
		// Merges the --pass values with the prompted passphrase. Skipped when a private key took
		// their place.
		if (!ignorePass) {
			g_passphrases = buildPassphraseList(cliFlags.argsFor("pass"), singlepass);
		}
		// Zeroes the prompted characters once buildPassphraseList has wrapped them.
		Pass.zap(singlepass);

		// only regular files are transformed, except when archiving
		ListIterator<EWFile> li = fv.listIterator();
		// Non-regular files are removed through the iterator, so later counts and arrays cover
		// only the files kept. Archiving keeps everything. For example, encrypting [a.txt, dir]
		// leaves [a.txt].
		while (li.hasNext()) {
			EWFile ewf = li.next();
			switch (mode) {
				case ENCRYPT:
				case DECRYPT:
				case EXPAND:
					if (!ewf.isFile()) {
						li.remove();
						continue;
					}
					break;
				default:
					break;
			}
		}

		// rval stays false if the action throws. The finally block then shuts down the job manager
		// both for a false return and for an exception.
		boolean rval = false;
		try {
			switch (mode) {
				case ENCRYPT:
					rval = doEncrypt(fv);
					break;
				case DECRYPT:
					rval = doDecrypt(fv);
					break;
				case ARCHIVE: {
					// The archive argument becomes the destination, with ".wza" added when
					// missing: "backup" becomes "backup.wza" and "b.wza" is kept. It replaces any
					// --output value.
					String str = cliFlags.argFor("archive");
					if (str != null) {
						if (str.endsWith(".wza")) {
							g_destination = str;
						} else {
							g_destination = str+".wza";
						}
					}
					rval = doArchive(fv);
					break;
				}
				case EXPAND: {
					// The expand argument replaces any --output value as the destination.
					String str = cliFlags.argFor("expand");
					if (str != null) {
						g_destination = str;
					}
					rval = doExpand(fv);
					break;
				}
				default:
					break;
			}
		} finally {
			// g_job_manager holds the manager of the last transformer built. With --randper, that
			// means only the last file's manager is stopped.
			if (!rval && g_job_manager != null) {
				g_job_manager.shutdownNow();
			}
		}
		return rval;
	}
	/**
	 * Empty strings in --pass and an empty prompted passphrase are each skipped with a warning;
	 * every other entry is wrapped by Pass.mkpass. A null list or a null singlepass adds nothing.
	 * For example ["a", "", "b"] with no prompt yields two Pass objects. With nothing left,
	 * toArray returns EPA itself.
	 */
	private static Pass[] buildPassphraseList(List<String> sv, char[] singlepass) {
		String eps = "Empty passphrases not allowed; "+
				"SKIPPING the empty one and continuing.";
		ArrayList<Pass> alp = new ArrayList<>();
		if (sv != null) {
			for (String each : sv) {
				if (each.isEmpty()) {
					InformInquire.informErrorText("Passphrase", eps);
				} else {
					alp.add(Pass.mkpass(each));
				}
			}
		}
		if (singlepass != null) {
			if (singlepass.length == 0) {
				InformInquire.informErrorText("Passphrase", eps);
			} else {
				alp.add(Pass.mkpass(singlepass));
			}
		}
		return alp.toArray(EPA);
	}

	/**
	 * Gets a random source and a SHA-1 digest first, and returns false before touching any file if
	 * either fails. It then erases files in order and keeps going after a failure, handing each
	 * failed file to rd. It returns true only if every erase succeeded, which includes an empty
	 * collection.
	 */
	static boolean doSecDelete(Collection<EWFile> fl, final PrintWriter output, SecureRandomSource grn, MessageDigestSource mgs, Consumer<EWFile> rd, final boolean verbose) {
		SecureRandom srn;
		try {
			srn = grn.getSecureRandom();
		} catch (GeneralSecurityException x) {
			output.format("No pseudorandom number generator available:  %s", x.getMessage());
			return false;
		}
		final MessageDigest md;
		try {
			md = mgs.getMessageDigest(MessageDigestAlgorithm.SHA1.algorithm);
		} catch (GeneralSecurityException x) {
			output.format("No hashing digest available:  %s", x.getMessage());
			return false;
		}
		SecureEraser se = new SecureEraser(srn, md, null);

		if (verbose) {
			se.addPropertyChangeListener("percent_complete", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// The listener receives a fraction and prints it as a percentage with one
					// decimal, so 0.25 becomes " 25.0%...".
					double dv = 100.0*(Double)(evt.getNewValue());
					output.format(" %.1f%%...", dv);
				}
			});
		}

		boolean accum = true;
		for (EWFile ewf : fl) {
			final Path target = ewf.getFullPath();
			if (verbose) {
				output.print(target.toString()+"...");
			}
			boolean rval;
			try {
				rval = se.secureErase(target);
			} catch (IOException x) {
				rval = false;
				// An IOException counts as a failed erase. Its message is printed even when
				// verbose is off.
				output.format("(error: %s)", x.getMessage());
			}
			if (verbose) {
				output.println(rval ? " done" : " failed and skipped");
				output.flush();
			}
			if (!rval) {
				rd.accept(ewf);
			}
			// Once any file fails, accum stays false. secureErase still runs for each later file
			// because it is called before this line.
			accum = accum && rval;
		}
		return accum;
	}




	/**	Hash multiple files for multiple algorithms and print the actual hashes.
		The algorithms of choice are provided by String name in sv, and the
		files are drawn from the file-objects in fv.  Each hash is printed to
		the _Writer_ w using fmt_string.
		@param sv is a list of algorithm names, which must resolve to at least
			one usable algorithm to be useful.
		@param fv is a list of file objects, which may or may not still be
			live.
		@param w is a real PrintWriter backed by some PrintStream to print this
			data to.
		@param fmt_string receives the file name, the hash and the algorithm name
		@param fullname_override prints full paths instead of stored names
		@return True if there were no errors, False if there were any
	*/
	private static boolean doFileHashes(List<String> sv, Collection<EWFile> fv, PrintWriter w, String fmt_string, Boolean fullname_override) {
		List<MessageDigestAlgorithm> mv;
		{
			// Names are copied into a new list. A null result is then named by the same index in
			// that copy, so the code relies on mv lining up with the names position by position.
			List<String> algnames = new LinkedList<>(sv);
			mv = MessageDigestAlgorithm.algsByNames(algnames);
			ListIterator<MessageDigestAlgorithm> mi = mv.listIterator();
			while (mi.hasNext()) {
				// A single unresolved name aborts before any file is hashed.
				if (mi.next() == null) {
					String badname = algnames.get(mi.previousIndex());
					w.printf("Hash algorithm '%s' passed safety processing but failed to be found!\n", badname);
					return false;
				}
			}
		}
		if (mv.isEmpty()) {
			w.printf("No hashing algorithms were loaded, nothing to do!\n");
			return false;
		}
		// All set up
		boolean oa = true;
		for (EWFile ewf : fv) {
			// Entries that are not regular files are skipped without output and do not change the
			// result.
			if (!ewf.isFile()) {
				continue;
			}
			List<byte[]> bv = null;
			try {
				// The loops below index the result, and its formatted form, by each algorithm's
				// position in mv.
				bv = MessageDigestAlgorithm.hashmulti(mv, ewf.getFullPath());
			} catch (IOException x) {
				w.printf("File '%s' could not be read for hashing, skipping:  %s\n", ewf.getStoredName(), Log.d(x));
				oa = false;
				continue;
			} catch (InterruptedException x) {
				w.printf("Interrupted\n");
				// An interruption abandons the remaining files and reports failure.
				return false;
			}
			// print one line per algorithm
			String fname = fullname_override ? ewf.getFullPath().toString() : ewf.getStoredName();
			List<String> hfl = MessageDigestAlgorithm.format(bv);
			for (int i = 0; i < mv.size(); i++) {
				String hex = hfl.get(i);
				// An algorithm whose formatted digest is null prints "<name> Unavailable" and does
				// not set the result to false.
				if (hex == null) {
					hex = mv.get(i).algorithm+" Unavailable";
				}
				w.printf(fmt_string, fname, hex, mv.get(i).algorithm);
			}
		}
		return oa;
	}

	/**
	 * One slot per argument, in argument order. A certificate parse error throws, while an
	 * IOException while reading leaves that slot null.
	 */
	private static PublicKey[] accessPublicKeys(List<String> sv) {
		PublicKey[] rv = new PublicKey[sv.size()];
		for (int i = 0; i < rv.length; i++) {
			rv[i] = accessPublicKey(sv.get(i));
		}
		return rv;
	}

	private static PublicKey accessPublicKey(String filename) {
		File kf = new File(filename);
		// Turns a missing or unreadable certificate file into a CLIException that names the file.
		if (!kf.canRead()) {
			throw new CLIException("Cannot open public key X.509 file '%s' for reading", filename);
		}
		try (FileInputStream fis = new FileInputStream(kf)) {
			// Only the public key of the certificate parsed from the stream is kept.
			X509Certificate c = (X509Certificate)(CertificateFactory.getInstance("X.509").generateCertificate(fis));
			PublicKey pk = c.getPublicKey();
			io.printf("Loaded certificate from %s\n", kf);
			return pk;
		} catch (CertificateException x) {
			throw new CLIException("Error while reading X.509 file", x);
		} catch (FileNotFoundException x) {
			// readability was checked above
		} catch (IOException x) {
			// falls through to null
		}
		return null;
	}

	/**
	 * The PIN comes from --pin, or else from a prompt. A null prompt result throws. The finally
	 * block zeroes the PIN whether the keystore lookup returns or throws.
	 */
	private static KeyPair accessPrivateKey(String fn) {
		File kf = new File(fn);
		if (!kf.canRead()) {
			throw new CLIException("Cannot open private key X.509 file '%s' for reading", fn);
		}
		char[] pin = null;
		if (cliFlags.seen("pin")) {
			pin = cliFlags.argFor("pin").toCharArray();
		} else {
			pin = io.readPassword("Enter PIN/password for private key: ");
		}
		if (pin == null) {
			throw new CLIException("Empty private key PIN read");
		}
		KeyPair kp = null;
		try {
			kp = accessPrivateKeyAux(fn, kf, pin);
		} finally {
			Pass.zap(pin);
		}
		return kp;
	}

	private static KeyPair accessPrivateKeyAux(String fn, File kf, char[] pin) {
		final KeyStore storehouse;
		final List<String> namelist;
		try {
			// The same PIN opens the store here and later unlocks the key entry.
			storehouse = KeyStoreUtils.openKeyStore(kf, pin);
			namelist = KeyStoreUtils.getAliases(storehouse);
		} catch (IOException|GeneralSecurityException x) {
			throw new CLIException("Failed to open keystore", x);
		}
		String alias = null;
		// Zero aliases throws. Exactly one is used directly. With several, the user picks from a
		// menu numbered from 1, and a choice below 1 cancels with a CLIException that has no
		// message.
		if (namelist.size() < 1) {
			throw new CLIException("The private key X.509 file '%s' contains zero identities?!", fn);
		} else if (namelist.size() > 1) {
			if (alias == null) {
				int index = InformInquire.inquire(io, null, -1, "Which of these certificates would you like to use?", namelist);
				if (index < 1) {
					throw new CLIException();
				}
				// Converts the 1-based menu choice into a list index: choosing 2 from [a, b, c]
				// selects "b".
				alias = namelist.get(index-1);
			}
		} else {
			alias = namelist.get(0);
		}
		io.printf("Loading key for <<%s>>\n", alias);
		try {
			Key k = storehouse.getKey(alias, pin);
			if (k == null) {
				throw new CLIException("Certificate <<%s>> did not identify a key?!", alias);
			}
			// An entry that is not a private key returns null, and so does an unrecoverable key,
			// which the message below puts down to a wrong PIN. In both cases doStart carries on
			// with g_privatekey null.
			if (!(k instanceof PrivateKey)) {
				if (talking_p) {
					io.printf("Certificate <<%s>> is not a private key!\n", alias);
					if (namelist.size() == 1) {
						io.printf("No private keys are in this file.\n");
						return null;
					}
				}
				return null;
			}
			// Pairs the alias's certificate public key with its private key.
			PublicKey p = storehouse.getCertificate(alias).getPublicKey();
			return new KeyPair(p, (PrivateKey)k);
		} catch (UnrecoverableKeyException x) {
			io.printf("Could not fetch private key for <<%s>>!  "+
					"This is typically due to incorrect PINs or passwords.\n", alias);
			return null;
		} catch (KeyStoreException x) {
			throw new CLIException("Keystore became uninitialized before fetching private key", x);
		} catch (NoSuchAlgorithmException x) {
			throw new CLIException("PKCS#12 algorithm failure while fetching private key", x);
		}
	}

	/**
	 * EscrowKeyManager returns the given keys together with any escrow keys, and pkv may be null.
	 * With --verbose, a longer result than the input is reported: two certificates coming back as
	 * three keys prints the message.
	 */
	private static PublicKey[] gatherPublicKeys(PublicKey[] pkv) {
		final PublicKey[] rv;
		final int c = (pkv != null) ? pkv.length : 0;
		rv = EscrowKeyManager.getManager().getPublicKeys(pkv);
		if (cliFlags.seen("verbose")) {
			if (rv.length > c) {
				io.printf("Adding escrow key(s) to encryption key set.");
			}
		}
		return rv;
	}

	/** Acquire PassGenSettings based on three simultaneous pieces of
	    information.  Note that errors will be thrown whenever anything
	    is not configured exactly as it is expected.
	    @param genpass_param_arg is the full argument from --genpass-param, or null
	    @param safeflag is the boolean stating that --genpass-safe was given
	    @param safeliteral is only used if safeflag is true
	    @return the resulting PassGenSettings
	*/
	private static PassGenSettings getPassGenSettings(String genpass_param_arg, boolean safeflag, String safeliteral) {
		PassGenSettings pgs;
		if (genpass_param_arg == null) {
			pgs = PassGenSettings.getSettings();
		} else {
			// A leading '{' means an inline expression. Otherwise the argument names a settings
			// file, and invalid path syntax or an unreadable file both throw.
			if (genpass_param_arg.charAt(0) == '{') {
				try {
					pgs = PassGenSettings.fromExpression(genpass_param_arg);
					if (pgs == null) {
						throw new CLIException("Incorrect genpass-param expression, see --help-explain.");
					}
				} catch (Exception x) {
					throw new CLIException("Failed to parse genpass expression, "+Log.d(x), x);
				}
			} else {
				// otherwise the argument names a settings file
				Path p;
				try {
					p = Paths.get(genpass_param_arg);
				} catch (InvalidPathException x) {
					throw new CLIException("Invalid filename given as genpass parameter storage, "+Log.d(x), x);
				}
				if (!Files.isReadable(p)) {
					if (talking_p) {
						io.printf("Generator parameters requested from '%s' but that file cannot be opened for reading!\n", genpass_param_arg);
					}
					throw new CLIException("Generator settings failure");
				}
				try {
					pgs = PassGenSettings.getSettings(p);
				} catch (Exception x) {
					throw new CLIException("Failed to load genpass file, "+Log.d(x), x);
				}
			}
		}
		assert (pgs != null);
		if (safeflag) {
			// at least the requested length
			pgs.setNumberOfChars(Math.max(pgs.getNumberOfChars(), Integer.parseInt(safeliteral)));
			// they don't need to start with special characters
			pgs.setLeadingSpecial(false);
			// output must have at least one, period
			pgs.setMinimumSpecial(1);
			// exclude characters which are commonly confused/less readable
			Collection<Character> cv = pgs.getExcludedChars();
			// Lookalike letters and digits and every special character are excluded. Then the
			// eight listed specials are removed from the exclusions. That removal also re-allows
			// any of the eight that the loaded settings had excluded.
			cv.addAll(Arrays.asList(new Character[]{'o', 'l', 'O', 'I', '1', '0'}));
			// exclude all special characters
			cv.addAll(Arrays.asList(PasswordGenerator.ALL_SPECIALS));
			// keep only the safest-looking special characters in preserved
			//  special characters
			cv.removeAll(Arrays.asList(new Character[]{'%', '_', '+', ':', '~', '@', '*', '$'}));
			pgs.setExcludedChars(cv);
		}
		return pgs;
	}

	/**
	 * Prints count passwords, one per line. The do-while always prints at least one, and count 3
	 * runs with count at 3, 2 and 1. A null from generate means no password met the criteria; it
	 * stops with false, as any exception does.
	 */
	private static boolean doGenPass(int count, PassGenSettings pgs, SecureRandomSource grs) {
		if (pgs == null) {
			pgs = PassGenSettings.getSettings();
		}
		PasswordGenerator pg = null;
		try {
			pg = new PasswordGenerator(pgs, grs);
			do {
				Pass pass = pg.generate();
				if (pass == null) {
					InformInquire.informErrorText("Password generation error",
							"A password satisfying these criteria could not be found within a reasonable time.");
					return false;
				}
				io.printf("%s\n", pass.asString());
			} while (--count > 0);
		} catch (Exception x) {
			InformInquire.informErrorText("Password generation error", "Failed generating password:  %s", Log.d(x));
			return false;
		} finally {
			System.gc();
		}
		return true;
	}

	/**
	 * Maps --hmac-e17 to a choice: absent or "ask" gives UNKNOWN, "ignore" gives ALWAYS, "delete"
	 * gives NEVER. Any other text throws.
	 */
	static Constants.UserChoice getHMACE17Decision(CommandLine.Results pr) {
		String arg = pr.argFor("hmac-e17");
		if (arg == null) {
			return Constants.UserChoice.UNKNOWN;
		}
		switch (arg) {
			case "ignore":
				return Constants.UserChoice.ALWAYS;
			case "delete":
				return Constants.UserChoice.NEVER;
			case "ask":
				return Constants.UserChoice.UNKNOWN;
			default:
				throw new CLIException("--hmac-e17 argument '%s' makes no sense", arg);
		}
	}

	/**
	 * Without --randper, all files go through one transformer, and an empty passphrase array is
	 * passed as null. With --randper, each file gets its own transformer and password.
	 */
	private static boolean doEncrypt(Collection<EWFile> fv) {
		io.printf("Encrypting %d %s\n", fv.size(), fv.size() == 1 ? "file" : "files");
		if (!cliFlags.seen("randper")) {
			return doEncryptTransform(
					fv.toArray(EWFile.EMPTYARRAY),
					g_passphrases.length > 0 ? g_passphrases : null);
		} else {
			// each file gets its own random password, written before its name
			boolean die = false;
			// The map writer is closed after the loop, including after an early break.
			PrintWriter pw = g_randper_output.writer;
			EWFile[] efi = new EWFile[1];
			// One slot longer than the shared passphrases. Each file's transformer stretches with its
			// own salts, so every file gets fresh copies of the common passphrases plus its own.
			Pass[] passv = Arrays.copyOf(g_passphrases, g_passphrases.length+1);
			for (EWFile ewf : fv) {
				efi[0] = ewf;
				// The password line, such as "<password>\treport.txt", is written and checked
				// before the file is encrypted. A write error therefore stops the run before that
				// file.
				Pass pass = g_randper_passgen.generate();
				pw.format("%s\t%s\n", pass.asString(), ewf.getStoredName());
				if (pw.checkError()) {
					die = true;
					InformInquire.informErrorText("Password file", "Error writing to --randper file '%s'", g_randper_output.pathname);
					break;
				}
				for (int i = 0; i < g_passphrases.length; i++) {
					passv[i] = Pass.mkpass(g_passphrases[i].asString());
				}
				// The file's random password always takes the final slot, after the shared
				// passphrases.
				passv[passv.length-1] = pass;
				// The first file that fails to encrypt stops all later files.
				if (!doEncryptTransform(efi, passv)) {
					die = true;
					break;
				}
			}
			pw.close();
			return !die;
		}
	}

	/**
	 * Secure erase turns on for --secure-delete with any argument except "off", and a null
	 * argument also counts as on. Deleting the input follows the preference. Stretching starts, on
	 * the transformer's own bundle, for each Pass not yet stretching, and this happens before the
	 * passphrases are handed over. Success means the transformer did not end failed.
	 */
	private static boolean doEncryptTransform(EWFile[] efi, Pass[] passv) {
		WzdTransformer.Options opts = new WzdTransformer.Options();
		opts.compress = cliFlags.seen("compress");
		opts.deleteInput = confMgr.get_post_proc_inputs() == PostProcInputHandling.DELETE;
		opts.deleteFailedOutput = !cliFlags.seen("nofaildelete");
		opts.secureErase = cliFlags.seen("secure-delete") && !"off".equals(cliFlags.argFor("secure-delete"));
		opts.meta = g_metadata_in;
		opts.overwriteOutput = g_overwrite;
		opts.extraCompatStretching = confMgr.get_compat33_siter();
		WzdTransformer wrt = WzdTransformer.getEncrypting(
				efi,
				g_destination,
				g_crypto.keyUtils().getCurrentKeySize(),
				g_crypto.getCiphers(WzdException.class),
				opts);
		g_job_manager = wrt.getJobManager();
		if (passv != null) {
			Hut8.Hut4.StretchBundle sclone = wrt.getStretchBundle();
			for (Pass p : passv) {
				if (!p.hasStartedStretching()) {
					p.startStretching(sclone);
				}
			}
		}
		wrt.setPassphrases(passv);
		wrt.setCipheringKeys(g_publickeys);
		configureTransformer(wrt, WzdTransformer.Mode.ENCRYPT);
		transform(wrt, WzdTransformer.Mode.ENCRYPT);
		postmortem(wrt, WzdTransformer.Mode.ENCRYPT);
		return !wrt.isFailed();
	}

	private static boolean doDecrypt(Collection<EWFile> fv) {
		io.printf("Decrypting %d %s\n", fv.size(), fv.size() == 1 ? "file" : "files");
		return doDecryptTransform(
				fv.toArray(EWFile.EMPTYARRAY),
				g_passphrases.length > 0 ? g_passphrases : null);
	}

	/**
	 * Passes the metadata output file and the --hmac-e17 decision. The private key may be null
	 * when passphrases are used.
	 */
	private static boolean doDecryptTransform(EWFile[] efi, Pass[] passv) {
		WzdTransformer.Options opts = new WzdTransformer.Options();
		opts.deleteInput = confMgr.get_post_proc_inputs() == PostProcInputHandling.DELETE;
		opts.deleteFailedOutput = !cliFlags.seen("nofaildelete");
		opts.secureErase = cliFlags.seen("secure-delete") && !"off".equals(cliFlags.argFor("secure-delete"));
		opts.metaOutput = g_metadata_out;
		opts.ignoreE17 = getHMACE17Decision(cliFlags);
		opts.overwriteOutput = g_overwrite;
		WzdTransformer wrt = WzdTransformer.getDecrypting(efi, g_destination, g_crypto.getCiphers(WzdException.class), opts);
		g_job_manager = wrt.getJobManager();
		wrt.setPassphrases(passv);
		wrt.setDecipheringKey(g_privatekey);
		configureTransformer(wrt, WzdTransformer.Mode.DECRYPT);
		transform(wrt, WzdTransformer.Mode.DECRYPT);
		postmortem(wrt, WzdTransformer.Mode.DECRYPT);
		return !wrt.isFailed();
	}

	private static boolean doArchive(Collection<EWFile> fv) {
		io.printf("Archiving %d %s\n", fv.size(), fv.size() == 1 ? "file" : "files");
		// passv is null only when there are no passphrases and no --randper. With --randper it
		// starts as the shared array, even when that array is empty.
		boolean pwdisnull = (g_passphrases.length > 0 || cliFlags.seen("randper"))
				? false : true;
		Pass[] passv = pwdisnull ? null : g_passphrases;
		// scripting randper magic
		PrintWriter pw = null;
		if (cliFlags.seen("randper")) {
			pw = g_randper_output.writer;
			// An archive is one output, so --randper makes one password for the whole archive and
			// writes it next to the destination name. The writer is closed straight after that
			// single line.
			Pass grp = g_randper_passgen.generate();
			pw.format("%s\t%s\n", grp.asString(), g_destination);
			if (pw.checkError()) {
				InformInquire.informErrorText("Password file", "Error writing to --randper file '%s'", g_randper_output.pathname);
				return false;
			}
			pw.close();
			// Copies the shared array one slot longer, so g_passphrases itself is unchanged. Two
			// passphrases become three, with the random one last.
			passv = Arrays.copyOf(passv, passv.length+1);
			passv[passv.length-1] = grp;
		}
		return doArchiveTransform(fv.toArray(EWFile.EMPTYARRAY), passv);
	}

	/**
	 * Options match encryption except for deleting or erasing inputs, which are never set here.
	 */
	private static boolean doArchiveTransform(EWFile[] efi, Pass[] passv) {
		// setup options
		WzdTransformer.Options opts = new WzdTransformer.Options();
		opts.compress = cliFlags.seen("compress");
		opts.deleteFailedOutput = !cliFlags.seen("nofaildelete");
		opts.meta = g_metadata_in;
		opts.overwriteOutput = g_overwrite;
		opts.extraCompatStretching = confMgr.get_compat33_siter();
		// go
		WzdTransformer wrt = WzdTransformer.getArchiving(
				efi,
				g_destination,
				g_crypto.keyUtils().getCurrentKeySize(),
				g_crypto.getCiphers(WzdException.class),
				opts);
		g_job_manager = wrt.getJobManager();
		if (passv != null) {
			Hut8.Hut4.StretchBundle scl = wrt.getStretchBundle();
			for (Pass p : passv) {
				if (!p.hasStartedStretching()) {
					p.startStretching(scl);
				}
			}
		}
		wrt.setPassphrases(passv);
		wrt.setCipheringKeys(g_publickeys);
		configureTransformer(wrt, WzdTransformer.Mode.ARCHIVE);
		transform(wrt, WzdTransformer.Mode.ARCHIVE);
		postmortem(wrt, WzdTransformer.Mode.ARCHIVE);
		return !wrt.isFailed();
	}

	private static boolean doExpand(Collection<EWFile> fv) {
		// safety check
		if (fv.size() != 1) {
			InformInquire.informErrorText("Expansion error", "Exactly one archive file must be specified for expansion.");
			return false;
		}
		if (g_destination == null) {
			InformInquire.informErrorText("Expansion error", "A destination path must be specified for expansion!  Use -t or include an argument with -x.");
			return false;
		}
		Path dpath = Paths.get(g_destination);
		if (Files.exists(dpath) && !Files.isDirectory(dpath)) {
			InformInquire.informErrorText("Expansion error",
					"The specified destination '%s' already exists!  "+
							"If the expansion destination exists, it must be a directory.", g_destination);
			return false;
		}
		io.printf("Expanding %d %s\n", fv.size(), fv.size() == 1 ? "file" : "files");
		return doExpandTransform(fv.toArray(EWFile.EMPTYARRAY),
				g_passphrases.length > 0 ? g_passphrases : null);
	}

	/**
	 * Restoring archived attributes follows the preference. The deciphering key may be null.
	 */
	private static boolean doExpandTransform(EWFile[] efi, Pass[] passv) {
		WzdTransformer.Options opts = new WzdTransformer.Options();
		opts.deleteFailedOutput = !cliFlags.seen("nofaildelete");
		opts.restoreAttrs = confMgr.get_restore_archive_attributes();
		opts.metaOutput = g_metadata_out;
		opts.ignoreE17 = getHMACE17Decision(cliFlags);
		opts.overwriteOutput = g_overwrite;
		WzdTransformer wrt = WzdTransformer.getExpanding(
				efi,
				g_destination,
				g_crypto.getCiphers(WzdException.class),
				opts);
		g_job_manager = wrt.getJobManager();
		wrt.setPassphrases(passv);
		wrt.setDecipheringKey(g_privatekey);
		configureTransformer(wrt, WzdTransformer.Mode.EXPAND);
		transform(wrt, WzdTransformer.Mode.EXPAND);
		postmortem(wrt, WzdTransformer.Mode.EXPAND);
		return !wrt.isFailed();
	}

	/**
	 * The handler answers every transformer question without prompting: overwrite follows -o, a
	 * possible E17 gets NO, flattening gets YES, cancellation is never reported, and the run does
	 * not continue after a declined overwrite. Input checks and destination preparation run even
	 * under --quiet, before that early return.
	 */
	private static void configureTransformer(WzdTransformer wrt, WzdTransformer.Mode mode) {
		// non-interactive answers to every question the transformer may ask
		final Constants.UserChoice overwrite_choice = g_overwrite;
		wrt.setHandler(new WzdCallbackHandler() {
			@Override
			public Constants.UserChoice confirmOverwrite(Path output) {
				return overwrite_choice;
			}
			@Override
			public Constants.UserChoice ignorePossibleE17(Path output) {
				// Always NO here, separate from the opts.ignoreE17 value taken from --hmac-e17.
				return Constants.UserChoice.NO;
			}
			@Override
			public Constants.UserChoice flattenAndRandom(String escape, Path output) {
				return Constants.UserChoice.YES;
			}
			@Override
			public boolean isCancelled() {
				return false;
			}
			@Override
			public boolean continueAfterNotOverwrite(int overwritten, int writable) {
				return false;
			}
			@Override
			public void permWarning(String message) {
				io.printf("\n%s\n", message);
			}
		});
		wrt.setSecureRandomProvider(g_crypto);
		wrt.setMessageDigestProvider(g_crypto);
		wrt.setKeyUtilitiesProvider(g_crypto.keyUtils());

		wrt.checkInputs();
		wrt.prepareDestinations();

		if (!talking_p) {
			return;
		}

		// Each new file resets the progress mark so its dots start again from zero.
		wrt.addPropertyChangeListener("file_processing", new WzdTransformer.XFPathListener((source, in) -> {
			io.printf("Processing %s\n", in);
			g_lastPercentPrinted = 0;
		}));

		wrt.addPropertyChangeListener("file_erasing", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				io.printf("erasing\n");
			}
		});

	    wrt.addPropertyChangeListener("file_transformed", new WzdTransformer.XFListener<>(EWFile.class, Path.class, (in, out) -> {
			io.printf("\n");
		}));

		wrt.addPropertyChangeListener("file_failed", new WzdTransformer.XFPathListener((source, in) -> {
			io.printf("error\n");
			// The failure and skip counters feed postmortem's "Incomplete" status. They are static
			// and never reset, so with --randper they add up across files. Under --quiet these
			// listeners are not added, so the counters stay at zero.
			g_failedCount++;
		}));

		wrt.addPropertyChangeListener("file_skipped", new WzdTransformer.XFPathListener((source, in) -> {
			io.printf("skipped\n");
			g_skippedCount++;
		}));

		// print a dot for every ten percent of progress
		wrt.addPropertyChangeListener("percent_complete", new WzdTransformer.XFListener<>(Double.class, Double.class, (oval, nval) -> {
			// The fraction is truncated to a whole percent, and a dot prints only on an exact
			// multiple of ten above the last one. For example 0.30 gives 30 and prints, 0.35 gives
			// 35 and does not, and 0.299 gives 29 and does not.
			int ival = Double.valueOf(100.0*nval).intValue();
			if ((ival % 10) == 0) {
				if (ival > g_lastPercentPrinted) {
					io.printf(".");
					g_lastPercentPrinted = ival;
				}
			}
		}));
	}

	/**
	 * A failed safety check skips the transform and is reported only with --verbose.
	 */
	private static void transform(WzdTransformer wrt, WzdTransformer.Mode mode) {
		try {
			wrt.doSafetyChecks();
		} catch (WzdException x) {
			if (cliFlags.seen("verbose")) {
				io.printf("Pre-transform checks failed, cancelling:  %s\n", x.getMessage());
			}
			return;
		}
		wrt.doTransform();
	}

	private static void postmortem(WzdTransformer wzt, WzdTransformer.Mode mode) {
		StringBuilder sb1 = new StringBuilder();
		List<String> lv = wzt.getErrors();
		if (lv.size() > 0) {
			sb1.append("Errors:\n");
			for (String es : lv) {
				// Error and warning entries containing "href" are left out of the console summary.
				if (es.contains("href")) {
					// entries with links are not printed on the console
					continue;
				}
				sb1.append("-- ").append(es).append('\n');
			}
			sb1.append('\n');
		}
		lv = wzt.getWarnings();
		if (lv.size() > 0) {
			sb1.append("Warnings:\n");
			for (String ws : lv) {
				if (ws.contains("href")) {
					continue;
				}
				sb1.append("-- ").append(ws).append('\n');
			}
			sb1.append('\n');
		}
		StringBuilder sb = new StringBuilder(80);
		String success = "Success";
		String verb1;
		String verb2;
		// Only two verb pairs exist, so an archive is reported with "encrypting" wording and an
		// expansion with "decrypting" wording.
		if (mode.isEnciphering()) {
			verb1 = "encrypting";
			verb2 = "encrypted";
		} else {
			verb1 = "decrypting";
			verb2 = "decrypted";
		}
		if (wzt.isFailed()) {
			sb.append("There was a problem ")
			.append(verb1)
			.append(" the file(s).")
			.append('\n');
			success = "Failure";
		} else if (g_failedCount > 0 || g_skippedCount > 0) {
			sb.append("Not all files were successfully ")
			.append(verb2)
			.append(".")
			.append('\n');
			success = "Incomplete";
		} else {
			switch (mode) {
				case ARCHIVE:
					sb.append("Archive created successfully.")
					.append('\n');
					break;
				case DECRYPT:
					sb.append("File(s) decrypted successfully.")
					.append('\n');
					break;
				case ENCRYPT:
					sb.append("File(s) encrypted successfully.")
					.append('\n');
					break;
				case EXPAND:
					sb.append("Archive expanded successfully.")
					.append('\n');
					break;
			}
		}
		if (sb1.length() > 0) {
			sb.append(sb1);
			// The --verbose hint is added only when there were errors or warnings and the
			// transformer did not fail.
			if (!wzt.isFailed()) {
				sb.append("\nMore information may be avilable with --verbose.");
			}
		}
		// In "%1s" and "%2s" the digits are field widths, not argument positions, so the status
		// and the text print in order.
		io.printf("== %1s ==\n%2s\n", success, sb.toString());
	}
}
