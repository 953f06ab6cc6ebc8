/*
 * Prints a summary of each file named on the command line by reading its sections in a fixed
 * order: a start tag, header properties, key-slot properties, a length-prefixed payload head that
 * is skipped, and a trailing HMAC property found by scanning. Every property is a one-byte key, a
 * two-byte length and a value, read through readPropertyImpl, and a key of -1 ends a section. The
 * debug and verbose devices and the file-name column format are static, are set once in main, and
 * are shared by every Diag instance, so main must set them before dump runs.
 */
package mivelia.io;

import mivelia.Constants;
import mivelia.io.console.TextDevice;
import mivelia.io.console.TextDevices;
import mivelia.util.StringUtils;
import mivelia.wizard.EncryptionWizard;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

/*

These consist of tagged fields written as:
  [1 byte] Field id
  [2 bytes]  Field length
  [N bytes (equal to Field length from before)]

*/

public class Diag
{
    // Structured data record for the values in header/metadata parts
    class Property
    {
	/**
	 * Boxed type that readPropertyImpl picks from the length; val() casts to it, so assigning
	 * val() to a variable of any other type throws ClassCastException.
	 */
	public Class<?>	what;
	public byte	key;
	/**
	 * Signed copy of the two-byte length; readers mask it with 0xFFFF, so a length of 40000 is
	 * stored as -25536 and read back as 40000.
	 */
	public short	length;
	public Object	rawvalue;

	@SuppressWarnings("unchecked")
	public <T> T val() { return (T) what.cast(rawvalue); }
    }

    private String _fname;
    /**
     * Buffered view used for all parsing; the mark/reset in the HMAC scan relies on the
     * BufferedInputStream beneath it.
     */
    private DataInputStream _ew;
    /**
     * Kept so dump can reach the file channel and seek near the end.
     */
    private FileInputStream _ew_fis;

    /**
     * Left-padded file-name column built in main; fformat puts it in front of every message.
     */
    private static String FNAME_FORMAT;
    private static TextDevice dbg;
    private static TextDevice verb;

    public Diag(String fname) throws FileNotFoundException
    {
	_fname = fname;
	_ew_fis = new FileInputStream(fname);
	_ew = new DataInputStream(new BufferedInputStream(_ew_fis));
    }

    private void dump(PrintStream m) throws IOException, DiagException
    {
	if (_ew.readInt() != 1163352644)	// 'EWZD'
	    doerr("not a WZD file");
	if (_ew.readInt() != 1212499026)	// 'HEDR'
	    doerr("corrupted file, no section tag for header");

	short aes_bits = -1;
	short third_party = 0;
	short fversion_maj = -1;
	short fversion_min = -1;
	WzdMeta meta = null;
	int stretch_iters = 0;
	byte[] salt = null;

	Property p;
	// Loops until the -1 terminator, which readPropertyImpl returns after reading only the key;
	// keys -1 and 5 are accepted and not used.
	do
	{
	    p = readProperty(1212499026);
	    switch (p.key)
	    {
		case -1:
		case 5:
		    break;
		case 1:
		{
		    int v = p.val();
		    // The int holds the major number in its upper 16 bits and the minor in the lower 16,
		    // so 0x00020001 gives 2.1.
		    fversion_maj = (short)(v >>> 16);
		    fversion_min = (short)(v & 0xFFFF);
		    break;
		}
		case 2:
		    aes_bits = p.val();
		    break;
		case 3:
		    salt = p.val();
		    break;
		case 4:
		    stretch_iters = p.val();
		    break;
		case 6:
		{
		    byte[] meta_buf = p.val();
		    meta = new WzdMeta(meta_buf);
		    break;
		}
		case 7:
		    third_party = p.val();
		    break;
		default:
		    dbg.printf("> unknown header tag %d\n", p.key);
		    break;
	    }

	} while (p.key != -1);

	// -1 is the sentinel set above, so a header without a key-1 property is reported here.
	if (fversion_maj == -1 || fversion_min == -1)
	    doerr("corrupted file, file version is gibberish (%+d.%+d)",
		    fversion_maj, fversion_min);

	// Now present all the information gathered from the header part

	System.out.println(fformat(_fname, "WZD, format %2$d.%3$d, AES-%4$d",
		    fversion_maj, fversion_min, aes_bits));

	// A negative value has its top bit set; masking with 0x7FFF keeps the remaining bits, so
	// 0x8005 prints 5.
	if (third_party > 0)
	    System.out.format("\torigin: %d\n", third_party);
	else if (third_party < 0)
	    System.out.format("\torigin (3rd party): %d\n", ((int) third_party) & 0x7FFF);

	verb.printf("\tstretch iterations (possibly unused): %d\n", stretch_iters);
	verb.printf("\tsalt: %s\n", StringUtils.toHexString(salt));

	if (meta != null)
	{
	    System.out.print("\tmetadata: ");
	    System.out.println(meta.toString());
	}

	if (_ew.readInt() != 1262836051)	// 'KEYS'
	    doerr("corrupted file, no section tag for keys");

	int kslots = 0;
	int pslots = 0;

	// Counts public-key (key 2) and passphrase (key 1) slots; any other key in this section is
	// passed over without notice.
	do
	{
	    p = readProperty(1262836051);
	    if (p.key == 2)
	    {
		kslots++;
		verb.printf("\tPublic key (%d), encoded length %d\n", kslots, p.length);
	    }
	    else if (p.key == 1)
	    {
		pslots++;
		verb.printf("\tPassphrase (%d), encoded length %d\n", pslots, p.length);
	    }
	}
	while (p.key != -1);

	if (kslots > 0) System.out.format("\tPublic key total count %d\n", kslots);
	if (pslots > 0) System.out.format("\tPassphrase total count %d\n", pslots);

	// /////////////////////////////////
	if (_ew.readInt() != 1348029508)	// 'PYLD'
	    doerr("corrupted file, no section tag for payload");

	// Two-byte length of the payload head, whose bytes are then skipped without being parsed.
	short pheadlen = (short)_ew.readUnsignedShort();
	sink(pheadlen);

	// /////////////////////////////////
	// Read tail, which should only be a single property
	// that being a HMAC, which should begin with the
	// magic 'HMAC'.
	// When dealing with Huge WZD files we may wish to
	// skip forward until close before the end.

	try
	{
	    FileChannel ch = _ew_fis.getChannel();
	    final long CUTLEN = 8192;
	    long now = ch.position();
	    long end = ch.size() - CUTLEN;

	    // When more than 8192 bytes lie past the channel position, jump to 8192 bytes before the
	    // end so the HMAC scan reads only the tail.
	    if (end > now)
	    {
		dbg.printf("> skipping forward %,d bytes\n", end - now);
		ch.position(end);
	    }
	}
	catch (IllegalArgumentException | IOException e)
	{
	    doerr("Failed to seek the end of the file:  %s", e.getClass().getName()
		    + ":" + e.getMessage());
	}

	try
	{
	    // Scan for the magic 'HMAC'
	    while (true)
	    {
		// Scans byte by byte; after an 'H', mark lets a failed match reset to the byte just after
		// that 'H', so a candidate starting inside the three checked bytes is not missed.
		if (_ew.readByte() != 'H')
		    continue;
		_ew.mark(8);
		if (_ew.readByte() == 'M' && _ew.readByte() == 'A' && _ew.readByte() == 'C')
		    break;
		_ew.reset();
	    }
	}
	catch (EOFException e)
	{
	    // Failed to find the HMAC tag.
	    doerr("corrupted file, no section tag for message authentication code");
	}
	
	// The scan has already consumed the tag, so the key is supplied as 0 and only the length and
	// bytes are read; outside the header section the value is always a byte array.
	byte[] hmac =
	    readProperty(1213022531, (byte) 0).val();	// 'HMAC'
	verb.printf("\tHMAC: %s\n", StringUtils.toHexString(hmac));
    }

    private Property readPropertyImpl(int section, boolean eatKey,
	    Byte keyIfEating) throws IOException
    {
	Property p = new Property();
	p.key = (eatKey ? keyIfEating : _ew.readByte());
	if (p.key == -1)
	    return p;
	p.length = _ew.readShort();

	p.rawvalue = null;
	dbg.printf("> prop section %X key %d length %d ", section, p.key, p.length);

	// Header properties other than the metadata are read as numbers when their size fits
	boolean is_plaintext_property = (section == 1212499026 && p.key != 6);

	// Header values of length 1, 2, 4 or 8 become Byte, Short, Integer or Long, read big-endian;
	// key 6 and every other length fall through to the byte-array branch.
	if (is_plaintext_property)
	{
	    switch (p.length)
		{
		    case 1:
			p.what = Byte.class;
			p.rawvalue  = (Byte) _ew.readByte();
			break;
		    case 2:
			p.what = Short.class;
			p.rawvalue = (Short) (short) _ew.readUnsignedShort();
			break;
		    case 4:
			p.what = Integer.class;
			p.rawvalue   = (Integer) _ew.readInt();
			break;
		    case 8:
			p.what = Long.class;
			p.rawvalue = (Long) _ew.readLong();
			break;
		    default:
			// Ignore this, we will analyze it as a buffer below.
			break;
		}
	}

	if (p.rawvalue == null)
	{
	    // Masking reads the length as unsigned, so lengths above 32767 still allocate the right
	    // size.
	    byte[] a = new byte[p.length & 0xFFFF];
	    _ew.readFully(a);
	    p.what = byte[].class;
	    p.rawvalue = a;
	}

	dbg.printf("post-read %s %s\n", p.what.getSimpleName(),
		p.rawvalue.toString());
	return p;
    }

    public Property readProperty(int s) throws IOException
    {
	return readPropertyImpl(s, false, null);
    }

    public Property readProperty(int s, byte k) throws IOException
    {
	return readPropertyImpl(s, true, (Byte) k);
    }

    private void sink(int size) throws IOException
    {
	do
	{
	    // skipBytes may skip fewer bytes than asked, hence the loop; a zero result at end of file
	    // stops it instead of spinning forever.
	    int s = _ew.skipBytes(size);
	    if (s <= 0)
		break;
	    size -= s;
	}
	while (size > 0);
    }

    /**
     * The message is printed before the throw, which is why main's DiagException handler prints
     * nothing.
     */
    private void doerr(String fmt, Object... args) throws DiagException
    {
	String msg = fformat(_fname, "ERROR: " + fmt, args);
	System.err.println(msg);
	throw new DiagException(msg);
    }

    ////////////// Main interface code //////////////////////

    public static void main(String[] argv) throws IOException
    {
	if (argv == null || argv.length == 0)
	    return;

	// When true, a failing file is reported and the next one is tried; -T makes the first failure
	// end the run.
	boolean ke = true;
	ArrayList<String> fnames = new ArrayList<String>();
	int maxlen = 0;

	for (String s: argv)
	{
	    if (s.equals("--file"))
		// Ignored
		continue;
	    else switch (s)
	    {
		// -T falls through to -d and -v, so it also turns on debug and verbose output; -d likewise
		// implies -v.
		case "-T":
		    ke = false;
		case "-d":
		    dbg =
			TextDevices.streamDevice(System.in, System.err);
		// Fallthru
		case "-v":
		    verb =
			TextDevices.streamDevice(System.in, System.out);
		    break;
		default:
		    maxlen = Math.max(s.length(), maxlen);
		    fnames.add(s);
		    break;
	    }
	}

	// Devices not requested write to a null sink, so the printf calls elsewhere need no checks.
	if (dbg == null)
	    dbg = TextDevices.streamDevice(Constants.nullsource(), Constants.nullsink());
	if (verb == null)
	    verb = TextDevices.streamDevice(Constants.nullsource(), Constants.nullsink());

	// Pads the name column to the longest name plus two, so a longest name of 10 characters gives
	// %-12s.
	FNAME_FORMAT = "%-" + (2 + maxlen) + "s";

	for (String a: fnames)
	{
	    Diag diag = null;

	    try
	    {
		diag = new Diag(a);
	    }
	    catch (FileNotFoundException e)
	    {
		System.err.println(fformat(a, "ERROR: cannot open %s", e.getMessage()));
		if (ke)
		    continue;
		else
		    throw e;
	    }

	    try
	    {
		diag.dump(System.out);
	    }
	    catch (IOException e)
	    {
		System.err.println(fformat(a, "ERROR: I/O error %s", e.getMessage()));
		EncryptionWizard.dumpFailure("diag.dump() failure", e);
		if (ke)
		    continue;
		else
		    throw e;
	    }
	    catch (DiagException e)
	    {
		// Any returned message would have already been displayed.
		if (ke)
		    continue;
		else
		    throw new IOException(e);
	    }
	}
    }

    private static String fformat(String fname, String fmt, Object... args)
    {
	Object[] appos;

	// Shifts the arguments right by one slot so the file name becomes argument 1, and callers
	// number their own arguments from 2, as in %2$d; for args (3, 1, 256) the array becomes
	// (name:, 3, 1, 256).
	if (args != null)
	{
	    appos = Arrays.copyOf(args, args.length + 1);
	    System.arraycopy(appos, 0, appos, 1, args.length);
	}
	else
	{
	    appos = new String[1];
	}

	// Prepend the file name to every single message for more clarity
	appos[0] = fname + ":";
	return String.format(FNAME_FORMAT + fmt, appos);
    }
}
