package mivelia.crypto;

import mivelia.Log;
import mivelia.util.StringUtils;
import mivelia.util.task.Job;
import mivelia.util.task.Jobs;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.prefs.ConfigManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Simple enum encapsulation of the supported hashing algorithms.
 */
public enum MessageDigestAlgorithm {

	/** MD2 hash algorithm.
	 * Accepted, but not advertised in the help text. */
	MD2("MD2", "md2"),
	/** MD5 hash algorithm. */
	MD5("MD5", "md5"),
	/** SHA-1 hash algorithm. */
	SHA1("SHA-1", "sha1"),
	/** 224-bit variant of the SHA2 family */
	SHA2_224("SHA-224", "sha224"),
	/** 256-bit variant of the SHA2 family.
	 * This is the default choice for MIVELIA. */
	SHA2_256("SHA-256", "sha256", "sha2"),
	/** 384-bit variant of the SHA2 family */
	SHA2_384("SHA-384", "sha384"),
	/** 512-bit variant of the SHA2 family */
	SHA2_512("SHA-512", "sha512"),
	/** 224-bit variant of the SHA3/Keccak algorithm. */
	SHA3_224("SHA3-224", "sha3-224"),
	/** 256-bit variant of the SHA3/Keccak algorithm.
	 * This is the default for SHA3 without numeric height specified. */
	SHA3_256("SHA3-256", "sha3-256", "sha3"),
	/** 384-bit variant of the SHA3/Keccak algorithm. */
	SHA3_384("SHA3-384", "sha3-384"),
	/** 512-bit variant of the SHA3/Keccak algorithm. */
	SHA3_512("SHA3-512", "sha3-512");
	
	/**
	 * Used for the default TYPE in the help text, so its first dash argument is what users see as
	 * the default.
	 */
	public static final MessageDigestAlgorithm DEFAULT = SHA2_256;
	private static Logger LOGGER = Log.getFor(MessageDigestAlgorithm.class);
	/**
	 * Read once at class load from the io.hashbuf parameter, bounded to 512..1048576 bytes with
	 * 16384 as the fallback.
	 */
	private static final int BUFSIZE = EncryptionWizard.getStaticBoundedParam(
			"io.hashbuf", "hashing buffer size",
			16384, 512, 1048576
	);
	/**
	 * Job that asynchronously checks algorithm availability and builds
	 * {@link #HELP_AVAIL}.  Cleared once its result has been collected.
	 */
	private static Job<Void> CHECKER = null;
	/**
	 * Released by {@link #CHECKER} once availability and {@link #HELP_AVAIL}
	 * are set; awaited in {@link #waitUntilAvail(String)}.
	 */
	private static final CountDownLatch CHECKED_AVAILABLE = new CountDownLatch(1);
	private static String HELP_AVAIL = "";
	/**
	 * Must be set through setSource before digester or getIfAvail is used; getIfAvail dereferences
	 * it without a null check.
	 */
	private static MessageDigestSource SOURCE;
	private static final Map<String, MessageDigestAlgorithm> MAP_ALGORITHM;
	private static final Map<String, MessageDigestAlgorithm> MAP_OPTION;

	public final String algorithm;
	/** Set of arguments accepted by {@link #knownHashOption(String)} to this algorithm. */
	public final String[] dashHargs;
	
	/**
	 * Written by the checker job on another thread; readers see the final values only after
	 * waitUntilAvail, whose latch gives the happens-before edge.
	 */
	public boolean available, advertise;

	static {
		// known to be available on base system
		SHA2_256.available = true;
		// Marked available up front so these work even if the provider listing omits them.
		SHA1.available = true;
		MD5.available = true;
		// still accepted, but left out of the help text
		MD2.advertise = false;

		Map<String, MessageDigestAlgorithm> byAlg = new HashMap<>();
		// Keys are lower-cased on both put and get, so option lookups ignore case; only get and
		// put are overridden, so other Map methods see the stored lower-case keys only.
		Map<String, MessageDigestAlgorithm> byHop = new HashMap<String, MessageDigestAlgorithm>() {
			// Basic case insensitivity that works well for the enum type
			private String keyString(Object o) { return ((String)o).toLowerCase(Locale.ENGLISH); }
			@Override
			public MessageDigestAlgorithm get(Object key) {
				return super.get(keyString(key));
			}
			@Override
			public MessageDigestAlgorithm put(String key, MessageDigestAlgorithm value) {
				// The returned old value reflects only the dashed key, not the dash-free copy
				// stored next.
				MessageDigestAlgorithm old = super.put(keyString(key), value);
				// dash-free version of key also valid for option inputs
				super.put(keyString(key).replace("-", ""), value);
				return old;
			}
		};

		for (MessageDigestAlgorithm mda : MessageDigestAlgorithm.values()) {
			// Keys here are already upper case from the constructor, so lookups must upper-case
			// too, as knownAlgorithm does.
			byAlg.put(mda.algorithm, mda);
			for (String hop : mda.dashHargs) {
				byHop.put(hop, mda);
			}
		}
		MAP_ALGORITHM = Collections.unmodifiableMap(byAlg);
		MAP_OPTION = Collections.unmodifiableMap(byHop);

		// Prepared but not started here; the first waitUntilAvail call starts it, keeping provider
		// scanning off class loading.
		CHECKER = Jobs.prepare("hash algorithm checking", () -> {
			List<String> showHop = new ArrayList<>(20);
			List<String> synonymHop = new ArrayList<>();
			List<String> rawAlgs = Hut8.getSupported(MessageDigest.class);
			// Hut8 gives alternating (algorithm, detail) entries
			int nPairs = rawAlgs.size() / 2;
			for (int i = 0; i < nPairs; i++) {
				String alg = rawAlgs.get(2 * i);
				String detail = rawAlgs.get(2 * i + 1);
				// Provider names that don't match an enum algorithm name exactly (upper case) are
				// only logged.
				MessageDigestAlgorithm mda = MAP_ALGORITHM.get(alg);
				LOGGER.trace("{} supplied {}, mapped to {}", detail, alg, mda);
				if (mda != null) {
					mda.available = true;
				}
			}
			for (MessageDigestAlgorithm mda : MessageDigestAlgorithm.values()) {
				if (mda.available && mda.advertise) {
					String baseHop = null;
					for (String hop : mda.dashHargs) {
						// The first dash argument is the one shown; later ones are listed as
						// synonyms of it, for example "sha2 (synonym for sha256)".
						if (baseHop == null) {
							baseHop = hop;
							showHop.add(hop);
						} else {
							synonymHop.add(hop + " (synonym for " + baseHop + ")");
						}
					}
				}
			}
			// Only synonyms are sorted; the main entries stay in enum order.
			synonymHop.sort(null);
			showHop.addAll(synonymHop);
			// Inserted at the front after the synonyms are appended, so "user" always comes first.
			showHop.add(0, "user (expands to the algorithm list configured in the GUI)");
			// The "or" prefix needs at least two real entries plus "user"; with only "user" and
			// one entry it is skipped.
			if (showHop.size() > 2) {
				int N = showHop.size() - 1;
				String last = showHop.get(N);
				showHop.set(N, "or " + last);
			}
			StringBuilder b = new StringBuilder(100);
			b.append("With the current runtime environment, TYPE can be: ");
			b.append(StringUtils.join(showHop, ", ")).append(".  If unspecified, TYPE defaults to ")
					.append(DEFAULT.dashHargs[0]).append('.');
			HELP_AVAIL = b.toString();
			// Released last so waiters never see a half-built HELP_AVAIL or availability flags.
			CHECKED_AVAILABLE.countDown(); // mark that availability and HELP_AVAIL are set
			return null;
		}, null);
	}

	// assumes US ASCII for algorithm + dash arg names!
	MessageDigestAlgorithm(String alg, String... pseudonyms) {
		// Upper-cased with a fixed locale so names map the same way in any default locale, for
		// example Turkish.
		this.algorithm = alg.toUpperCase(Locale.ENGLISH);
		this.dashHargs = pseudonyms;
		for (int i = 0; i < dashHargs.length; i++) {
			// Lower-cases the varargs array in place; MAP_OPTION relies on these being lower case.
			dashHargs[i] = dashHargs[i].toLowerCase(Locale.ENGLISH);
		}
		this.available = false;
		this.advertise = true;
	}

	/**
	 * Digester which produces this algorithm, obtained from the source.
	 * @throws NullPointerException if source not set
	 */
	public MessageDigest digester() {
		return Objects.requireNonNull(
			SOURCE, "algorithm transition source never set!"
		).getMessageDigest(this);
	}

	/**
	 * Simple mechanism for hashing in memory.
	 * @param bs the data to hash
	 * @return the resulting hash, or {@code null} if the algorithm is not available
	 */
	public byte[] hash(byte[] bs) {
		waitUntilAvail("hashing");
		// Availability is read only after waitUntilAvail, so a false result means the provider
		// lacks it, not that checking is still pending.
		if (available) {
			return digester().digest(bs);
		} else {
			LOGGER.error("Hashing algorithm {} isn't available!", algorithm);
			return null;
		}
	}

	/**
	 * Sets the source that provides digest instances for this class.
	 * May only be called once.
	 * @throws RuntimeException if the source was already set
	 * @throws NullPointerException if {@code src} is {@code null}
	 */
	public static void setSource(MessageDigestSource src) {
		// Not synchronized; concurrent first calls could both pass this check.
		if (SOURCE != null) {
			throw new RuntimeException("cannot do that more than once");
		}
		SOURCE = Objects.requireNonNull(src);
	}
	/**
	 * Starts the asynchronous availability check if needed and blocks until it
	 * has completed.
	 * @param wanted description of the requester, for logging
	 */
	private static void waitUntilAvail(String wanted) {
		// CHECKER is read and cleared without locking, so several threads may call go; waiting is
		// done by the latch, not by CHECKER.
		if (CHECKER != null) { // if not first call, fails quickly past this branch
			CHECKER.go();
		}
		try {
			CHECKED_AVAILABLE.await(); // waits iff the checks haven't completed
			// Rechecked after the wait because another thread may have already collected the
			// result and cleared it.
			if (CHECKER != null) { // a thread may be denied entry to this if another passes
				// Collects the job result after completion; its outcome is not inspected.
				CHECKER.getNT(); // if exception, really should pass up stack
				CHECKER = null; // no longer needed
			}
		} catch (InterruptedException e) {
			LOGGER.error("request from {} interrupted probe's block!", wanted, e);
			// Wrapped so callers need not declare InterruptedException.
			throw new RuntimeException(e);
		}
	}

	/** Gets a string for help containing the available algorithms. */
	public static String getHelpString() {
		waitUntilAvail("help string");
		return HELP_AVAIL;
	}

	/**
	 * Gets a digester for the given algorithm if it is available.
	 * @return the digester, or {@code null} if the algorithm is not available
	 * @throws NullPointerException if an argument is {@code null}
	 */
	public static MessageDigest getIfAvail(MessageDigestAlgorithm mda) {
		waitUntilAvail("digest instance");
		// Throws NullPointerException if mda is null or the algorithm is available but no source
		// was set.
		return mda.available ? SOURCE.getMessageDigest(mda) : null;
	}

	/**
	 * Calculates hashes of a file for each of the given algorithms.
	 * Unavailable algorithms yield {@code null} at their position.
	 * @throws IOException if there's a problem reading the file
	 * @throws InterruptedException if the thread is interrupted during calculation
	 */
	public static List<byte[]> hashmulti(
		List<MessageDigestAlgorithm> desired, Path file
	) throws IOException, InterruptedException {
		// keeps nulls for unavailable algorithms so positions match the input
		List<MessageDigest> mdresults = desired.stream()
			.map(MessageDigestAlgorithm::getIfAvail)
			.collect(Collectors.toList());
		// Only these are fed data; the null slots in mdresults keep the output aligned with
		// desired.
		List<MessageDigest> avail = mdresults.stream()
			.filter(Objects::nonNull)
			.collect(Collectors.toList());
		LOGGER.trace("Calculating {} hash(es) for '{}'", avail.size(), file);
		// The cast assumes the default file system, whose byte channels are FileChannels.
		try (FileChannel channel = (FileChannel) Files.newByteChannel(
			file, StandardOpenOption.READ)
		) {
			ByteBuffer buf = ByteBuffer.allocate(BUFSIZE);
			while (true) {
				// Checked once per buffer, so an interrupt is noticed within one BUFSIZE read.
				if (Thread.interrupted()) {
					throw new InterruptedException("MessageDigesters hashmulti interrupted");
				}
				// A zero-byte read is neither data nor end of file, so the loop simply reads
				// again.
				int byt = channel.read(buf);
				if (byt > 0) {
					// update every digest in parallel for higher throughput
					avail.parallelStream().forEach(md -> md.update(buf.array(), 0, byt));
					// Cleared only after all parallel updates finish, since forEach blocks until
					// they do.
					buf.clear();
				}
				else if (byt == -1) { break; }
			}
		} catch (IOException e) {
			LOGGER.error("File '{}' could not be read for hashing:  {}", file, Log.d(e));
			throw e;
		}
		// digest() also resets each digester, so these instances can be reused.
		return mdresults.stream()
			.map(md -> md != null ? md.digest() : null)
			.collect(Collectors.toList());
	}
	/**
	 * Formats the hashes in the same order as the input from
	 * {@link #hashmulti(List, Path)}.
	 */
	public static List<String> format(List<byte[]> calcds) {
		ConfigManager config = ConfigManager.getPreferences();
		boolean upper = config.get_hash_upper();
		String sepChar = config.get_hash_separator();
		// Only the first character of the configured separator is used; an empty setting means no
		// separator.
		final Character separator = sepChar.isEmpty() ? null : sepChar.charAt(0);
		// collect on an ordered stream keeps input order despite parallel mapping.
		return calcds.parallelStream().map(bs -> {
			if (bs == null) { return null; }
			String rawHash = StringUtils.toHexString(bs, separator);
			return upper ? rawHash : rawHash.toLowerCase(Locale.ENGLISH);
		}).collect(Collectors.toList());
	}
	
	/**
	 * Looks up an algorithm by its Java algorithm name, case-insensitively.
	 * @return the algorithm, or {@code null} if unknown
	 * @throws NullPointerException if {@code x} is {@code null}
	 * @see #knownHashOption(String)
	 */
	public static MessageDigestAlgorithm knownAlgorithm(String x) {
		// Upper-cased to match the constructor's normalization of MAP_ALGORITHM keys.
		return MAP_ALGORITHM.get(Objects.requireNonNull(x, "null hash name given to map function")
				.toUpperCase(Locale.ENGLISH)
		);
	}
	/**
	 * Looks up an algorithm by its command-line option name, case-insensitively.
	 * The dash-free form of an option is accepted too.
	 * @return the algorithm, or {@code null} if unknown
	 * @throws NullPointerException if {@code x} is {@code null}
	 * @see #knownAlgorithm(String)
	 */
	public static MessageDigestAlgorithm knownHashOption(String x) {
		return MAP_OPTION.get(Objects.requireNonNull(x, "null hash argument given to map function"));
	}
	/**
	 * Converts (in-place) the list of configuration/CLI inputs into the
	 * upper-case names of the algorithms and returns the matching algorithms.
	 * The name {@code user} is replaced by the names from
	 * {@link ConfigManager#get_hash_defaults()}, which are then processed too;
	 * repeated names yield repeated entries.
	 * @param names linked list of desired algorithms named in the program options
	 * @return the algorithms, with {@code null} for unknown names
	 * @implSpec {@code names} MUST be a linked list
	 * @throws NullPointerException if any given hash is {@code null}
	 */
	public static List<MessageDigestAlgorithm> algsByNames(List<String> names) {
		// Only checked when assertions are enabled; the in-place add and remove below rely on
		// cheap iterator edits.
		assert (names instanceof LinkedList) : "rewriting will be hosed";
		waitUntilAvail("algorithm name lookup");
		List<MessageDigestAlgorithm> mdas = new LinkedList<>();
		for (ListIterator<String> it = names.listIterator(); it.hasNext(); ) {
			String alg = Objects.requireNonNull(it.next(),
				"null hash name given to MDA name lookup list"
			);
			if (alg.equals("user")) {
				it.remove();
				// After remove, nextIndex is the position where the expansion will start, so the
				// reset iterator resumes at it.
				int resume = it.nextIndex();
				// A configured default containing "user" would be expanded again each time, with
				// no limit.
				for (String more: ConfigManager.getPreferences().get_hash_defaults().split(",")) {
					it.add(more);
				}
				// restart at the first expanded name so it gets processed too
				it = names.listIterator(resume);
			} else {
				MessageDigestAlgorithm mda = knownHashOption(alg);
				if (mda == null) {
					mda = knownAlgorithm(alg);
				}
				alg = mda != null ? mda.algorithm : alg.toUpperCase(Locale.ENGLISH);
				it.set(alg); // rewrite the name in place
				// An unknown name adds null, keeping positions aligned with names.
				mdas.add(mda);
			}
		}
		return mdas;
	}
}
