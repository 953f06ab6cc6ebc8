package mivelia.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

/**
 * Reads and writes big-endian primitives and tagged properties: a 1-byte id, a 2-byte length, then
 * that many value bytes. The property readers start at the length, so the caller must already have
 * consumed the id.
 */
public class DataIO
{
    // NOTE: Shared scratch buffer; instances are not safe for concurrent use
    private final byte[] _buf8 = new byte[8];
    private final Logger _errL;

    public DataIO(Logger l)
    {
	_errL = l;
    }

    ////////////////// Utilities and "fail fast" assertions ////////////////

    private final void propAssert(boolean cond, boolean brk, String fmt, Object o) throws WzdException
    {
	// With brk set, the failure is a logged WzdException; otherwise it is an
	// IllegalArgumentException. Only one format argument is supported.
	if (cond) return;
	String s = String.format(fmt, o);
	if (brk)
	    throw WzdException.LT(_errL, null, s);
	else
	    throw new IllegalArgumentException(s);
    }
    
    /** Mathematically combine 16-bit numeric properties into one 32-bit int. */
    public final int toInt(short msw, short lsw)
    {
	// Example: msw 1 and lsw 2 give 0x00010002.
	int msi = msw;
	int lsi = lsw & 0xFFFF;
	return (msi << 16) | lsi;
    }

    /** Split a 32-bit value for two 16-bit writeProperty() call. */
    public final short[] int2shorts(int int32)
    {
	// Example: 0x12345678 gives {0x1234, 0x5678}.
	short[] vs = new short[2];
	vs[0] = (short)((int32 >>> 16) & 0xFFFF);  // Should be the MSW
	vs[1] = (short)((int32       ) & 0xFFFF);  // ...and LSW (okay really LSH)
	return vs;
    }

    // //////////////// Data Reading //////////////////////

    /** Read a length-prefixed byte buffer from the given InputStream. */
    public final byte[] readBufProperty(InputStream s) throws IOException
    {
	// The length is unsigned (0..65535). Zero yields an empty array without touching the stream
	// further.
	int len = readUnsignedShort(s);
	byte[] buf = new byte[len];
	readBuf(s, buf);
	return buf;
    }

    /** Read an encoded UTF-8 String from the first bytes of the given InputStream.*/
    public final String readStringProperty(InputStream s) throws IOException
    {
	byte[] a = readBufProperty(s);
	return new String(a, StandardCharsets.UTF_8);
    }

    public final long readLongProperty(InputStream s) throws IOException
    {
	int wouldSaid = readShort(s);
	// A length prefix other than 8 throws WzdException before any value byte is read.
	propAssert(8 == wouldSaid, true, "readLongProperty seeing data not of long size", null);
	return readLong(s);
    }

    /** Read an encoded integer from the first bytes of the given InputStream. */
    public final int readIntProperty(InputStream s) throws IOException
    {
	int wouldSaid = readShort(s);
	propAssert(4 == wouldSaid, true, "readIntProperty seeing data not of integer size", null);
	return readInt(s);
    }

    /** Read an encoded hexword (2-byte value) from the first bytes of the given InputStream. */
    public final int readUnsignedShortProperty(InputStream s) throws IOException
    {
	int wouldSaid = readShort(s);
	propAssert(2 == wouldSaid, true, "readUnsignedShortProperty seeing data not of short size", null);
	return readUnsignedShort(s);
    }

    /** Read an encoded byte from the first bytes of the given InputStream. */
    public final byte readByteProperty(InputStream s) throws IOException
    {
	int wouldSaid = readShort(s);
	propAssert(1 == wouldSaid, true, "readByteProperty seeing data not of byte size", null);
	return readByte(s);
    }

    /** Fully fill provided buffer.  Blocking! */
    public final void readBuf(InputStream s, byte[] buf) throws IOException
    {
	readBuf(s, buf, buf.length);
    }

    /** Fully fill provided buffer.  Blocking! */
    public final void readBuf(InputStream s, byte buf[], int len) throws IOException
    {
	// read() may return fewer bytes than asked, so loop until len is reached. End of stream first
	// gives EOFException, with buf partly filled.
	for (int read_so_far = 0; read_so_far < len;)
	{
	    int this_read = s.read(buf, read_so_far, len - read_so_far);
	    if (this_read < 0) throw new EOFException();
	    read_so_far += this_read;
	}
    }

    /** Read a long from the format that DataOutput writes.
	Reimplemented here to read from any InputStream, not just
	those that implement DataInput. */
    public final long readLong(InputStream s) throws IOException
    {
	readBuf(s, _buf8, 8);

	// Byte 0 is left signed so it carries the sign of the result. The rest are masked to stop sign
	// extension. Byte 4 needs the long cast because a value of 128 or more shifted by 24 would go
	// negative in int.
	return (((long)_buf8[0]) << 56) +
	    (((long)(_buf8[1] & 255)) << 48) +
	    (((long)(_buf8[2] & 255)) << 40) +
	    (((long)(_buf8[3] & 255)) << 32) +
	    (((long)(_buf8[4] & 255)) << 24) +
	    ((_buf8[5] & 255) << 16) +
	    ((_buf8[6] & 255) <<  8) +
	    ((_buf8[7] & 255) <<  0);
    }

    /** Read an int from the format that DataOutput writes.
	Reimplemented here to read from any InputStream, not just
	those that implement DataInput. */
    public final int readInt(InputStream s) throws IOException
    {
	int ch1 = s.read();
	int ch2 = s.read();
	int ch3 = s.read();
	int ch4 = s.read();
	// read() returns 0..255 or -1, so the OR is negative exactly when any byte hit end of stream.
	if ((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException();
	return (ch1 << 24) | (ch2 << 16) | (ch3 << 8) | ch4;
    }

    /** Read an int from the format that DataOutput writes, but unsigned (becoming a long).
	Reimplemented here to read from any InputStream, not just those that
	implement DataInput. */
    public final long readUnsignedInt(InputStream s) throws IOException
    {
	int ch1 = s.read();
	int ch2 = s.read();
	int ch3 = s.read();
	int ch4 = s.read();
	if ((ch1 | ch2 | ch3 | ch4) < 0)
	    throw new EOFException();
	// ch1 is widened before shifting so values of 0x80000000 and up stay positive. Example: FF FF
	// FF FF gives 4294967295.
	return (((long)(ch1 & 255)) << 24) | ((ch2 & 255) << 16) | ((ch3 & 255) << 8) | ((ch4 & 255) << 0);
    }

    /** Read an encoded short-value from the format that DataOutput writes. */
    public final short readShort(InputStream s) throws IOException
    {
	int ch1 = s.read();
	int ch2 = s.read();
	if ((ch1 | ch2) < 0) throw new EOFException();
	// The cast wraps: bytes 0xFF 0xFE give -2.
	int val = (ch1 << 8) + ch2;
	return (short)val;
    }

    /** Read an encoded short-value from the format that DataOutput writes,
        but as an unsigned (becoming an int).
	Reimplemented here to read from any InputStream, not just those that
	implement DataInput. */
    public final int readUnsignedShort(InputStream s) throws IOException
    {
	int ch1 = s.read();
	int ch2 = s.read();
	if ((ch1 | ch2) < 0) throw new EOFException();
	// The result is always 0..65535.
	return (ch1 & 255) << 8 | (ch2 & 255);
    }

    /** Read an encoded byte-value from the format that DataOutput writes.
	Reimplemented here to read from any InputStream, not just those that
	implement DataInput. */
    public final byte readByte(InputStream s) throws IOException
    {
	int ch = s.read();
	if (ch < 0) throw new EOFException();
	return (byte) ch;
    }

    // ///////////////// Data Writing

    public final void writePropertyHead(OutputStream s, int id, int len) throws IOException
    {
	// Checked before anything is written, so a rejected head leaves the stream untouched.
	propAssert(id < 256, false, "Illegal ID value %d", id);
	propAssert(len < (1<<16), false, "Property head too long; length (%d) must be less than 65536", len);
	writeByte(s, id);
	writeShort(s, len);
    }

    /** Prepare and write to an OutputStream a property consisting of a region of a byte buffer.
	Does not close the stream to allow collections of properties. */
    public final void writeBufProperty(OutputStream s, int id, byte[] buf, int off, int len) throws IOException
    {
	// The head declares len, so exactly len bytes must follow for readers to stay aligned.
	writePropertyHead(s, id, len);
	s.write(buf, off, len);
    }

    /** Prepare and write to an OutputStream a property consisting of an arbitrary byte buffer.
	The value will contain the contents of that buffer, in its entirety.
	Does not close the stream to allow collections of properties. */
    public final void writeBufProperty(OutputStream s, int id, byte[] buf) throws IOException
    {
	writeBufProperty(s, id, buf, 0, buf.length);
    }

    /** Prepare and write to an OutputStream a property consisting of a single long.
	Does not close the stream to allow collections of properties. */
    public final void writeLongProperty(OutputStream s, int id, long l) throws IOException
    {
	writePropertyHead(s, id, 8);
	writeLong(s, l);
    }

    /** Prepare and write to an OutputStream a property consisting of a single integer.
	Does not close the stream to allow collections of properties. */
    public final void writeIntProperty(OutputStream s, int id, int i) throws IOException
    {
	writePropertyHead(s, id, 4);
	writeInt(s, i);
    }

    /** Prepare and write to an OutputStream a property consisting of a single half-word value.
	Does not close the stream to allow collections of properties. */
    public final void writeShortProperty(OutputStream s, int id, short w16) throws IOException
    {
	writePropertyHead(s, id, 2);
	writeShort(s, w16);
    }

    /** Prepare and write to an OutputStream a property consisting of a single byte value.
	Does not close the stream to allow collections of properties. */
    public final void writeByteProperty(OutputStream s, int id, int b) throws IOException
    {
	// Checked before the head so an oversized value writes nothing.
	propAssert(b < 256, false, "Byte property too large; value (%d) must be less than 256.", b);
	writePropertyHead(s, id, 1);
	writeByte(s, b);
    }

    /** Writes an arbitrary byte buffer's contents. */
    public final void writeBuf(OutputStream s, byte[] buf) throws IOException
    {
	writeBuf(s, buf, buf.length);
    }

    /** Writes the first len bytes of an arbitrary byte buffer. */
    public final void writeBuf(OutputStream s, byte buf[], int len) throws IOException
    {
	s.write(buf, 0, len);
    }

    /** Write the long in the format used by DataOutput. 
	Reimplemented here to write to any OutputStream, not just
	those that implement DataOutput. */
    public final void writeLong(OutputStream s, long v) throws IOException
    {
	_buf8[0] = (byte)((v >> 56) & 0xFF);
	_buf8[1] = (byte)((v >> 48) & 0xFF);
	_buf8[2] = (byte)((v >> 40) & 0xFF);
	_buf8[3] = (byte)((v >> 32) & 0xFF);
	_buf8[4] = (byte)((v >> 24) & 0xFF);
	_buf8[5] = (byte)((v >> 16) & 0xFF);
	_buf8[6] = (byte)((v >>  8) & 0xFF);
	_buf8[7] = (byte)((v >>  0) & 0xFF);

	writeBuf(s, _buf8, 8);
    }

    /** Write the int in the format used by DataOutput. 
	Reimplemented here to write to any OutputStream, not just
	those that implement DataOutput. */
    public final void writeInt(OutputStream s, int v) throws IOException
    {
	// OutputStream.write(int) keeps only the low 8 bits. The mask makes each byte explicit.
	s.write((v >> 24) & 0xFF);
	s.write((v >> 16) & 0xFF);
	s.write((v >>  8) & 0xFF);
	s.write((v >>  0) & 0xFF);
    }

    /** Write the short-sized number in the format used by DataOutput. */
    public final void writeShort(OutputStream s, short v) throws IOException
    {
	s.write((v >> 8) & 0xFF);
	s.write((v >> 0) & 0xFF);
    }

    /**
     * Accepts unsigned values up to 65535. Example: 40000 casts to -25536 but still writes 0x9C
     * 0x40.
     */
    public final void writeShort(OutputStream s, int v) throws IOException
    {
	propAssert(v < (1<<16), false, "Short property too large; value (%d) must be less than 65536.", v);
	writeShort(s, (short)v);
    }

    /** Write the byte-sized number in the format used by DataOutput. 
	Reimplemented here to write to any OutputStream, not just
	those that implement DataOutput. */
    public final void writeByte(OutputStream s, int b) throws IOException
    {
	propAssert(b < 256, false, "Byte property too large; value (%d) must be less than 256.", b);
	s.write(b);
    }
}
