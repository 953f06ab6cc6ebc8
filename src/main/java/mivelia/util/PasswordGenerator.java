package mivelia.util;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.SecureRandomSource;
import mivelia.io.WzdException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;

/**
 * Password generation for EW.
 */
public class PasswordGenerator implements ChangeListener {
	
	public static final Character ALL_LOWER[] = {
		'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p',
		'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l',
		'z', 'x', 'c', 'v', 'b', 'n', 'm'
	};
	
	public static final Character ALL_UPPER[] = {
		'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P',
		'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L',
		'Z', 'X', 'C', 'V', 'B', 'N', 'M'
	};
	
	public static final Character ALL_NUMERALS[] = {
		'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'
	};
	
	public static final Character ALL_SPECIALS[] = {
		'%', '-', '_', '=', '+', 
		'[', ']', ':', '.', '~',
		'!', '@', '#', '$', '^', '&', '*', '(', ')',
		';', '\'', '"', 
		',', '<', '>', '?', '/', '\\', '{', '}', '|',
		' '
	};
	
	
    /** the internal states of the generation function ...
     */
    private enum GenState {UNKNOWN, INTERRUPT, LOOPY, DONE};
	
	
	private static final int FALLBACK_WAIT_SECONDS = 8;		// how long to wait for the generator thread
	private static final int FALLBACK_WAIT_LOOPS = 10;		// maximum number of generation attempts
	
	
	final private static Logger LOGGER = Log.getFor(Log.Cat.PASSGEN, PasswordGenerator.class);
	
	
	private static final int LOWER   = 0;
	private static final int UPPER   = 1;
	private static final int DIGIT   = 2;
	private static final int SPECIAL = 3;
	
	
	/**
	 * Capacity one and fair; the generator thread posts exactly one result per generate call.
	 */
	private final BlockingQueue<GenState> quay = new ArrayBlockingQueue<>(1, true);		// used for notification
	
	
	// passgen settings, contains the "what we gotta make" info
	private PassGenSettings settings;
	
	
	// we'll need this in a bit, just initialize it once
	private final SecureRandom rng;
	
	
	// the useable characters and some helpful info
	private char[] allowed;

	
	// maximum number of instances of each char allowed
	private int maxOccurrence;
	
	
	// lower and upper bounds of each class in the "allowed" array, 
	// at index class*2 and class*2+1 respectively
	private int[] bounds;
	
	
	// upper bound for where the leading char is picked from
	// this is set to allowed.length if EW doesn't need to avoid a leading special
	// otherwise it's the offset where specials start, so the first char isn't a special
	private int boundingStartWith;
	
	
	private static final double loge2 = Math.log(2.0);
	
	
	/** Create a PasswordGenerator.
	 * @param settings settings for the generator
	 * @param srs SecureRandomSource
	 * @throws WzdException problem initializing
	 */
	public PasswordGenerator(PassGenSettings settings, SecureRandomSource srs) throws WzdException {
		try {
			rng = srs.getSecureRandom();
		}
		catch(GeneralSecurityException e) {
			throw new WzdException(e.getMessage(), e);
		}
		this.settings = settings;
		allowed = null;			// force first-time prep next time it's generated
		settings.addChangeListener(this);
	}
	
	
	@Override
	public void stateChanged(ChangeEvent event) {		// settings changed ... will need to prep again
		allowed = null;
	}


	private void prepareAllowed() {
		
		final int numberOfChars = settings.getNumberOfChars();
		if(numberOfChars < 1) {
			throw new IllegalArgumentException("Zero-length password requested!");
		};
		
		final int minimumLower   = settings.getMinimumLower();
		final int minimumUpper   = settings.getMinimumUpper();
		final int minimumSpecial = settings.getMinimumSpecial();
		final int minimumNumerals = settings.getMinimumNumerals();
		
		if(minimumLower == 0 && minimumUpper == 0 && minimumSpecial == 0 && minimumNumerals == 0) {
			throw new IllegalArgumentException("All character sets disabled!");
		}
		// Without lower, upper or digits, the leading char could only be a special, which settings
		// forbid here.
		if(minimumLower == 0 && minimumUpper == 0 && minimumNumerals == 0  && !settings.getLeadingSpecial()) {
			throw new IllegalArgumentException("No valid possibilities for first character!");
		}
		// Minimums are placed in separate slots, so their sum must fit within the total length.
		if(minimumLower + minimumUpper + minimumSpecial + minimumNumerals > numberOfChars) {
			throw new IllegalArgumentException("Requested total length too small for minimums!");
		}
		
		final Collection<Character> allInst = new ArrayList<>(128);
		
		final Collection<Character> excludedChars = settings.getExcludedChars();
		
		// Two slots per class, indexed by LOWER..SPECIAL; a disabled class keeps both bounds at 0.
		bounds = new int[8];
		Arrays.fill(bounds, 0);
		
		int offset = 0;
		if(minimumLower > 0) {			// lower-case
			bounds[0] = offset;
			for(char c: ALL_LOWER) {
				if(!excludedChars.contains(c)) {
					allInst.add(c);
				}
			}
			// offset carries the running end so the next class starts where this one stopped.
			bounds[1] = offset = allInst.size();
		}
		
		if(minimumUpper > 0) {			// upper-case
			bounds[2] = offset;
			for(char c: ALL_UPPER) {
				if(!excludedChars.contains(c)) {
					allInst.add(c);
				}
			}
			bounds[3] = offset = allInst.size();
		}
		
		if(minimumNumerals > 0) {		// digits
			bounds[4] = offset;
			for(char c: ALL_NUMERALS) {
				if(!excludedChars.contains(c)) {
					allInst.add(c);
				}
			}
			bounds[5] = offset = allInst.size();
		}
		
		if(minimumSpecial > 0) {		// specials
			bounds[6] = offset;
			for(char c: ALL_SPECIALS) {
				if(!excludedChars.contains(c)) {
					allInst.add(c);
				}
			}
			bounds[7] = offset = allInst.size();
		}
		
		if((minimumLower > 0 && bounds[1] == bounds[0]) || (minimumUpper > 0 && bounds[3] == bounds[2])
				|| (minimumNumerals > 0 && bounds[5] == bounds[4]) || (minimumSpecial > 0 && bounds[7] == bounds[6])) {
			throw new IllegalArgumentException("A required character set has no permitted characters!");
		}
		
		allowed = new char[allInst.size()]; 
		int idx = 0;
		for(char c: allInst) {
			allowed[idx++] = c;
		}
		
		// cap on how often each character may occur
		final float nc = (float) numberOfChars;
		// When the length is at least the pool size, each char may appear ceil(length/pool) times,
		// e.g. 20 chars from 10 gives 2. Otherwise the cap is length/sqrt(pool), e.g. 16 from 64
		// gives 2, and 8 from 64 truncates to 1.
		final int mo = (int) ((numberOfChars >= allowed.length) ? Math.ceil(nc/allowed.length) : nc/Math.sqrt(allowed.length));
		// Never below 1, so every allowed char can be picked at least once per passphrase.
		maxOccurrence = (mo > 1) ? mo : 1;
		LOGGER.debug("Requiring total length {} out of {} permitted characters with occurrence cap {}", numberOfChars, allowed.length, maxOccurrence);
		
		// if specials are enabled and leading specials aren't, the leading char is
		// picked only from before the specials offset. otherwise it may be picked
		// from the whole allowed array.
		if(settings.getMinimumSpecial() > 0 && !settings.getLeadingSpecial()) {
			// Specials are always appended last in allowed, so every index below bounds[6] is a
			// non-special.
			boundingStartWith = bounds[6];		// hardcoded specials offset
		}
		else {
			boundingStartWith = allowed.length;
		}
		
	}
	
	
	/** Generates a character from a specific range of allowed characters.
	 * @param start beginning offset in allowed array
	 * @param endExclusive just beyond end in allowed array
	 * @param occurrence map of number of occurrences allowed remaining
	 * @return random generated character from the given range of the allowed set
	 */
	private char gen(int start, int endExclusive, int[] occurrence) {
		
		final int span = endExclusive - start;
		assert span > 0 : "PG.g given nonsense space, how?";
		
		// try finding an all-present char a few times,
		// but take what we can get if we don't find it
		int tries = 3;
		int idx;
		do {
			// start must be below endExclusive; an empty class range would make nextInt throw.
			idx = start + rng.nextInt(span);
			LOGGER.trace("||> try {} index {} occ {}", tries, idx, occurrence[idx]);
		} while(--tries > 0 && occurrence[idx] < 1);
		--occurrence[idx];
		
		return allowed[idx];
	}
	
	
	/**
	 * Makes a password.
	 * @return generated pass, or null if generation failed
	 */
	public Pass generate() {
		
		// allowed is nulled by the constructor and by every settings change, which forces the
		// pools to be rebuilt.
		if(allowed == null)  {
			try {
				prepareAllowed();
			}
			catch(IllegalArgumentException e) {
				LOGGER.error("Cannot generate a password:  " + e.getMessage());
				return null;
			}
		}
		
		final int required[] = new int[4];
		required[LOWER]   = settings.getMinimumLower();
		required[UPPER]   = settings.getMinimumUpper();
		required[DIGIT]   = settings.getMinimumNumerals();
		required[SPECIAL] = settings.getMinimumSpecial();
		
		final char passphrase[] = new char[settings.getNumberOfChars()];
		
		// A one-element array so the anonymous thread can update the count the caller logs.
		final int loops[] = new int[1];		// consume as you go
		loops[0] = 0;
		// The trailing-space check only applies when the last position comes from the shuffled
		// list with more than one element.
		final boolean doSpaceCheck = (passphrase.length > 2);
		
		// generation runs in its own thread so it can be timed out
		final Thread thrd = new Thread("EW PassGen loop") {
			
			// get type of indicated char
			private int classify(char c) {
				if(Character.isLowerCase(c)) {
					return LOWER;
				}
				else if(Character.isUpperCase(c)) {
					return UPPER;
				}
				else if(Character.isDigit(c)) {
					return DIGIT;
				}
				return SPECIAL;
			}

			// just a nice chatty basic thread loop body
			// naive approach:  keep generating passwords until we do it right
			public void run() {
				
				int caughtupper, caughtlower, caughtdigits, caughtspecials;
				boolean ok;
				
				do {
					caughtupper = caughtlower = caughtdigits = caughtspecials = 0;
					makePassphrase();
					for(char c: passphrase) {
						switch(classify(c)) {
							case LOWER:
								caughtlower++;
								break;
							case UPPER:
								caughtupper++;
								break;
							case DIGIT:
								caughtdigits++;
								break;
							case SPECIAL:
								caughtspecials++;
								break;
						}
					}

					ok = (caughtlower >= required[LOWER] && caughtupper >= required[UPPER] && caughtspecials >= required[SPECIAL] && caughtdigits >= required[DIGIT]);
					LOGGER.trace(String.format(">> %d/%dL %d/%dU %d/%dS %d/%dD -> %s", 
							caughtlower, required[LOWER], caughtupper, required[UPPER], caughtspecials, required[SPECIAL], 
							caughtdigits, required[DIGIT], ok));
					
				} while(!ok && !Thread.currentThread().isInterrupted() && (++loops[0] < FALLBACK_WAIT_LOOPS));
				
				quay.add(ok ? GenState.DONE : GenState.LOOPY); 
				
			}
			
			
			// does the work
			private void makePassphrase() {
				
				final int occurrence[] = new int[allowed.length];
				Arrays.fill(occurrence, maxOccurrence);
				
				char leading;
				do {
					// The leading char draws down the occurrence counts like any other pick.
					leading = gen(0, boundingStartWith, occurrence);		// never start with a space, so retry
				} while(leading == ' ');
				LOGGER.trace("|| starts:  {}", leading);
				passphrase[0] = leading;
				
				// if we only had one char to generate, we can get out here ...
				if(passphrase.length == 1) {
					return;
				}
				
				final int requiredRemaining = passphrase.length - 1;		// one often-deducted char at the start
				final List<Character> req = new ArrayList<>(requiredRemaining); // requirements for the shuffle-up
				final int leadingtype = classify(leading);					// type of first char
				
				// generate the required characters for each type
				// sometimes we don't need an extra because we spent it encountering our first character above
				int type = SPECIAL;
				// Walks classes from SPECIAL down to LOWER; a disabled class has a required count
				// of 0 and is skipped by the inner loop.
				do {
					int needed = required[type];
					// The leading char already satisfies one unit of its own class requirement.
					if(type == leadingtype) {
						--needed;
					}
					LOGGER.trace("Type {} needs {}", type, needed);
					
					while(needed-- > 0) {
						final char selected = gen(bounds[2*type], bounds[2*type+1], occurrence);
						LOGGER.trace("|| {}:  {}", needed, selected);
						req.add(selected);
					}
					
					--type;
				} while(type >= LOWER);
				
				// with those needs met, if we need more, we'll stuff rando entries in
				int extra = requiredRemaining - req.size();
				LOGGER.trace("Met requirements, need additional {}", extra);
				
				while(extra-- > 0) {
					final char selected = gen(0, allowed.length, occurrence);
					LOGGER.trace("|| {}:  {}", extra, selected);
					req.add(selected);
				}
				
				// mix it up ...
				// for passwords longer than two characters, make sure it doesn't end with a space
				do {
					Collections.shuffle(req, rng);
				} while(doSpaceCheck && req.get(req.size()-1) == ' ');
				
				// and refill.  position 0 was handled above.
				for(int pret = 1; pret < passphrase.length; pret++) {
					passphrase[pret] = req.get(pret-1);
				}
				
			}
		};
		
		// Drops any stale state left by a previous thread that finished after its timeout.
		quay.clear();
		thrd.start();
		
		// standard wait method ...
		GenState state;
		try {
			state = quay.poll(FALLBACK_WAIT_SECONDS, TimeUnit.SECONDS);
			if(state == null) {
				// The loop checks interruption only between attempts, so the join may return
				// before the thread ends.
				thrd.interrupt();												// make him stop
				thrd.join(500);													// wait briefly for the thread to finish
				state = GenState.INTERRUPT;										// timed out
			}
		}
		catch(InterruptedException inte) {
			state = GenState.INTERRUPT;
		}
		
		switch(state) {
		
			case DONE:
				final Pass finalPassphrase = Pass.mkpass(passphrase);
				// The working buffer is shared with the thread and is wiped once the result has
				// been copied out.
				Pass.zap(passphrase);		// clear the working buffer
				if(Constants.isDebug("privacy") && LOGGER.isTraceEnabled()) {
					LOGGER.trace("PG.g finished after {} retries:  {}", loops[0], finalPassphrase.asString());
				}
				return finalPassphrase;
				
			case INTERRUPT:
				LOGGER.error("Password generator timed out!");
				return null;
				
			case LOOPY:
				LOGGER.error("Password generator failed (too many loops)!");
				return null;
				
			case UNKNOWN:
			default:
				LOGGER.error("password generator in unknown state, how?");
				return null;
		}
	}
	
	
	/** Return the current settings the generator is using.
	 * 
	 * @return current settings
	 */
	public PassGenSettings getCurrentSettings() {
		return settings;
	}
	
	
	/** Given some settings, compute the bits of entropy we'll achieve overall.  
	 * 
	 * @param length total length
	 * @param allLower whether lower-case is in play
	 * @param allUpper whether upper-case is in play
	 * @param allSpecials whether specials are allowed
	 * @param allNumerals whether digits are allowed
	 * @param excludedChars chars this pass has excluded
	 * @param simple easy or hard log count; easy is length * (log base 2 of character count)
	 * @return bits of entropy (char class-wise, all or nothing)
	 */
	public static int bitsOfEntropy(final int length, final boolean allLower, final boolean allUpper, final boolean allSpecials,
			final boolean allNumerals, final Collection<Character> excludedChars, final boolean simple)
	{
		
		int chars = 0;
		if(allLower) {
			chars += ALL_LOWER.length;
		}
		if(allUpper) {
			chars += ALL_UPPER.length;
		}
		if(allSpecials) {
			chars += ALL_SPECIALS.length;
		}
		if(allNumerals) {
			chars += ALL_NUMERALS.length;
		}
		// Subtracts every excluded char, even ones outside the enabled classes, so the count can
		// be understated.
		chars -= excludedChars.size();
		
		if(chars < 0) {
			return 0;
		}
		
		if(simple) {
			// For example, length 8 with 62 chars gives 8*5.954, floored to 47.
			return (int) Math.floor(length * (Math.log(chars)/loge2));
		}
		
		// first char counted without the non-excluded specials
		int remaining = chars;
		if(allSpecials) {
			for(char c: ALL_SPECIALS) {
				if(!excludedChars.contains(c))
					--remaining;
			}
		}
		
		// For example, 8 chars from 94 with 62 non-specials gives about log2(62) + 7*log2(94),
		// which is 5.95 + 45.88, floored to 51.
		return (int) Math.floor( Math.log(remaining)/loge2 + ((double) (length-1)) * (Math.log(chars)/loge2));
		
	}
		
}
