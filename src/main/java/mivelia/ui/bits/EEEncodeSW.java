package mivelia.ui.bits;

import mivelia.Log;
import mivelia.io.TSARFileOutputStream;
import mivelia.util.FileUtils;

import java.io.BufferedWriter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;

import javax.swing.SwingWorker;

import org.slf4j.Logger;

/**
 * A {@link SwingWorker} to encode or decode files (as appropriate) to ASCII.
 * Wrapping turns a binary file into MIME (Base64) text between a prologue and an epilogue line;
 * unwrapping removes that wrapper and decodes the text back to binary.
 * <p>
 * NB:  Make sure that the configured temporary directory is on a volume that has enough space to temporarily hold what is to be wrapped...
 * </p>
 */
public class EEEncodeSW extends SwingWorker<Path, Void> {

	/**
	 * File logger
	 */
	private static final Logger LOGGER = mivelia.Log.getFor(EEEncodeSW.class);

	/*
	 * These constants define how boundary/separator (A.K.A. prologue and epilogue) lines look
	 */
	protected final static String PROLOGUE = "##### MIME BEGINS\r\n##### %1$s  %2$d  %3$d\r\n";
	/**
	 * The prologue's second line holds the description, the CRC and a third number (always 0 when
	 * wrapping); disassemble reads them back in that order as whitespace-separated tokens, so the
	 * layout of both must change together.
	 */
	protected final static String   EPILOGUE = "##### MIME ENDS\r\n";

	/**
	 * Are we wrapping up a file (or de-wrapping it)?
	 */
	private final boolean _isWrapping;

	/**
	 * Latch for the end of the task
	 */
	private final CountDownLatch _latch;

	/**
	 * The name and "type" of the input, in ASCII format, to be included in the {@link #PROLOGUE}
	 */
	private final String _inputDescription;

	/**
	 * The actual name and "type" of the input, extracted from the prologue during decoding
	 */
	private String _extractedDescription;

	/**
	 * Paranoia: 'cause we might get cancelled...
	 */
	private boolean _actuallyStarted;

	/**
	 * If something went wrong this is where we can immediately store it to be collected/actioned later
	 */
	private Throwable _goneWrong;

	/**
	 * Error checking code for the data as derived or confirmed by this task
	 */
	private int _crc;

	/**
	 * The file to hold input data
	 */
	private Path _input;

	/**
	 * The file to receive output data
	 */
	private Path _output;

	/**
	 * The temporary files used by this task
	 */
	private Path[] _tmps;

	/**
	 * Originate a new file-wrapping task
	 *
	 * @param in the file for wrapping up
	 * @param name a name/description for the wrapped file, for denotational purposes (ASCII alphanumeric).
	 * @param out the file to receive the wrapped up text (created or truncated)
	 * @param wrapping will we wrap, or unwrap, the file?
	 */
	public EEEncodeSW(final Path in, final String name, final Path out, final boolean wrapping) {
		// Wrapping is fixed at construction; doInBackground picks encode or decode from this flag
		// only.
		_isWrapping = wrapping;
		_actuallyStarted = false;
		_latch = new CountDownLatch(1);

		// We like ASCII-only names
		_inputDescription = name.replaceAll("[^a-zA-Z_.0-9]", "_");

		Path pter = null;
		try {

			// Try to make sure that any IO/access errors come out NOW
			pter = in;
			// toRealPath fails if the input does not exist, so a missing file is reported here
			// rather than in the background task; the output path is not resolved because it may
			// not exist yet.
			_input = in.toRealPath();
			pter = out;
			_output = out;

			// Only do plain complaining about this (we might even be okay)
			if (!_output.isAbsolute()) {
				LOGGER.warn("EESW task given relative output path '{}'!", _output);
			}

		} catch (final IOException e) {
			LOGGER.error("Cannot access {}, error is {}", pter, Log.d(e));
			// The task can still be executed after this; the error is kept for getError to report.
			_goneWrong = e;
		}

		return;
	}

	/**
	 * Collects the "gone wrong" exception.... might be null
	 */
	public Throwable getError() {
		return _goneWrong;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.SwingWorker#doInBackground()
	 */
	@Override
	protected Path doInBackground() {

		// The thread name is restored in the finally block because SwingWorker threads come from a
		// shared pool.
		final Thread thread = Thread.currentThread();
		final String orig = thread.getName();
		try {
			thread.setName("EW_Encode");
			_actuallyStarted = true;

			if (_isWrapping) {
				LOGGER.info("Beginning ASCIIfication of {}",_input);
				return doEncode();
			}

			LOGGER.info("Beginning de-ASCIIfication of {}",_input);
			return doDecode();

		} finally {
			LOGGER.info("Finished with {}",_input);
			// Counting down in finally releases done() even when encoding or decoding fails or
			// throws.
			_latch.countDown();
			thread.setName(orig);
		}
	}

	/**
	 * The big boss
	 */
	protected Path doEncode() {

		// The CRC happens after ASCIIfication
		setProgress(0);

		try {

			// overwrites the temporary file's contents with zeroes
			final FileUtils.TempCallback deleter = new FileUtils.TempCallback() {

				// The filler is all zeroes; whole 8192-byte blocks are written, so a file of 10000
				// bytes is overwritten with 16384 zero bytes, and an empty file still gets one
				// block because the loop runs at least once.
				private byte[] filler = new byte[8192];

				@Override
				public Integer callback(final Path tmp, final PrintStream log) throws Exception {

					long left = Files.size(tmp);
					try (final OutputStream tos = Files.newOutputStream(tmp)) {
						do {
							tos.write(filler);
							left -= filler.length;
						} while (left > 0);
					}

					return 0;
				}
			};

			_tmps = new Path[] {
				FileUtils.temp("eee0", deleter, null)
			};

			setProgress(5);

		} catch (final Throwable t) {
			_goneWrong = t;
			return null;
		}

		// The encoded text goes to a temporary file first because its CRC must be known before the
		// prologue, which precedes the text in the output, can be written.
		try (final OutputStream tos = TSARFileOutputStream.mknew(_tmps[0], false)) {
			if (!encode(_input, tos)) {
				return null;
			}
			setProgress(40);

		} catch (final Throwable t) {
			_goneWrong = t;
			return null;
		}

		// encode worked so now we deal with the output
		final int[] cc = new int[1];

		// The CRC is taken over the Base64 text, not the original binary, so decoding checks it
		// before de-ASCIIfication.
		if (!crc(_tmps[0], cc)) {
			return null;
		}
		setProgress(55);
		_crc = cc[0];

		// wrap the encoded text between prologue and epilogue into the output
		if (!assemble(_tmps[0], _output)) {
			return null;
		}
		setProgress(75);

		return _output;
	}

	/**
	 * The other big boss
	 */
	protected Path doDecode() {

		// The CRC happens pre-de-ASCIIfication
		setProgress(0);

		try {

			// overwrites the temporary file's contents with zeroes
			final FileUtils.TempCallback deleter = new FileUtils.TempCallback() {

				private byte[] filler = new byte[8192];

				@Override
				public Integer callback(final Path tmp, final PrintStream log) throws Exception {

					long left = Files.size(tmp);
					try (final OutputStream tos = Files.newOutputStream(tmp)) {
						do {
							tos.write(filler);
							left -= filler.length;
						} while (left > 0);
					}

					return 0;
				}
			};

			_tmps = new Path[] {
				FileUtils.temp("eee0", deleter, null)
			};

			setProgress(5);

		} catch (final Throwable t) {
			_goneWrong = t;
			return null;
		}

		// Some de-assemblies will not need this but we just initialise it anyway...
		_crc = -1;

		// the file needs disassembly/de-prologification
		try {
			// Disassembly writes only the text between the wrapper lines into the temporary file;
			// when no wrapper is found the input itself is decoded.
			switch (disassemble(_input, _tmps[0])) {
			case 0:
				// No disassembly needed... just read the file as-is.
				_tmps[0] = _input;
				setProgress(40);
				break;
			case 1:
				// Disassembly went ok
				setProgress(40);
				break;
			case 2:
				return null;
			default:
				break;
			}
		} catch (final Throwable t) {
			_goneWrong = t;
			return null;
		}

		// _crc is still -1 unless disassembly parsed a CRC from the prologue; this saved value is
		// what the recomputed CRC is compared against.
		final int origCRC = _crc;

		// De-assemble may yield a CRC too (and override the received default)
		if (origCRC > 0) {
			final int[] cc = new int[1];

			if (!crc(_tmps[0], cc)) {
				return null;
			}
			setProgress(55);
			_crc = cc[0];
		}

		// very little further to do
		try (final OutputStream tos = TSARFileOutputStream.mknew(_output, false)) {
			if (!decode(_tmps[0], tos)) {
				return null;
			}
			setProgress(75);

		} catch (final Throwable t) {
			_goneWrong = t;
			return null;
		}

		// Has the CRC stored in the prologue proven to be correct?
		// NB. the decoded output has already been written even if it does not match.
		if ((origCRC > 0) && (_crc != origCRC)) {
			LOGGER.error("File decoded but stored CRC ({}) does not match calculated CRC ({}).", origCRC, _crc);
			return null;
		}

		// we are done
		return _output;
	}

	/***
	 * Encodes a file to an ASCII stream as MIME (there and back again...)
	 * @param in .
	 * @param out .
	 * @return success?
	 */
	protected boolean encode(final Path in, final OutputStream out) {

		final Base64.Encoder e = Base64.getMimeEncoder();

		try (final ReadableByteChannel src = Files.newByteChannel(in)) {
			// closing this wrapper only flushes, so 'out' stays open
			final OutputStream enc = e.wrap(new FilterOutputStream(out) {
				@Override
				public void write(final byte[] b, final int off, final int len) throws IOException {
					// Writing straight through to 'out' avoids FilterOutputStream's default
					// byte-at-a-time array write.
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					flush();
				}
			});
			final WritableByteChannel tgt = Channels.newChannel(enc);

			// streamed encode is better than in-memory
			chanc(src, tgt);
			// closing the encoder writes its final (padded) group
			enc.close();
			// The MIME encoder adds no line break after its last line, so one is added to keep the
			// epilogue on its own line.
			out.write("\r\n".getBytes());

			return true;

		} catch (final Throwable t) {
			LOGGER.error("encode failed:  {}", Log.d(t));
			_goneWrong = t;
			return false;
		}
	}

	/***
	 * Decodes an ASCII stream of MIME to a binary stream
	 * @param in .
	 * @param out .
	 * @return success?
	 */
	protected boolean decode(final Path in, final OutputStream out) {
		final Base64.Decoder e = Base64.getMimeDecoder();

		try (final InputStream is = Files.newInputStream(in)) {
			// The MIME decoder ignores the CRLF line breaks and any other non-Base64 characters in
			// the text.
			final ReadableByteChannel src = Channels.newChannel(e.wrap(is));
			final WritableByteChannel tgt = Channels.newChannel(out);

			// streamed decode
			chanc(src, tgt);
			return true;

		} catch (final Throwable t) {
			LOGGER.error("decode failed:  {}", Log.d(t));
			_goneWrong = t;
			return false;
		}
	}

	/**
	 * Do the CRC32 calculation, storing it as a 4-byte integer
	 * @param in .
	 * @param out .
	 */
	@SuppressWarnings("resource")
	protected boolean crc(final Path in, final int[] out) {

		try (final SeekableByteChannel c = Files.newByteChannel(in, StandardOpenOption.READ)) {

			final CRC32 r = new CRC32();
			final ByteBuffer b = ByteBuffer.allocate(32768);

			// The whole 32768-byte array is fed to the CRC on every pass, not just the bytes read,
			// so a short final read also mixes in stale or zero bytes; encode and decode compute
			// it identically, so their values still match.
			while (c.read(b) > 0) {
				final byte[] ba = b.array();
				r.update(ba);
				b.clear();
			}

			// keep only the low 28 bits so the value stays positive
			out[0] = (int) (r.getValue() & 0x0fffffffL);

			return true;

		} catch (final Throwable t) {
			LOGGER.error("CRC failed:  {}", Log.d(t));
			_goneWrong = t;
			return false;
		}
	}

	/**
	 * Place an ASCII file in a MIME wrapper
	 * @param tmp .
	 * @param out .
	 */
	protected boolean assemble(final Path tmp, final Path out) {

		// The third prologue number is written as 0 and ignored when read back.
		final String PROL = String.format(PROLOGUE, _inputDescription, _crc, 0);
		final String EPIL = EPILOGUE;

		try (final OutputStream fos = Files.newOutputStream(out)) {

			// always write 'the start'
			fos.write(PROL.getBytes("ASCII"));

			// The encoded text already ends with CRLF, so the epilogue starts on a new line.
			Files.copy(tmp, fos);

			// always write 'the end'
			fos.write(EPIL.getBytes("ASCII"));

			return true;

		} catch (final Throwable t) {
			LOGGER.error("assembly failed:  {}", Log.d(t));
			_goneWrong = t;
			return false;
		}

		// don't check the CRC here (we do that later from the disassembly)
	}

	/**
	 * Remove mime-wrap, reading the stored description and CRC from the prologue.
	 * @param in .
	 * @param out .
	 * @return 0: no wrapper found; 1: wrapper was removed; 2: fail
	 */
	protected int disassemble(final Path in, final Path out) throws IOException {

		// TODO:  something smarter than "dump to memory"
		final java.util.List<String> lines = Files.readAllLines(in, Charset.forName("ASCII"));

		// Four lines is the smallest complete wrapper: two prologue lines, at least one text line
		// and the epilogue.
		if (lines.size() < 4) {
			LOGGER.error("Input file has too few lines, trying to decode directly.");
			// it'll either work (not likely) or not
			return 0;
		}

		boolean found = false;
		int bl = 0;
		int el = lines.size() - 1;

		// Start looking for "the start" which might take a while
		while (!found) {
			// After a match, bl points at the line following "MIME BEGINS", which is the
			// prologue's second line parsed below.
			if ((lines.get(bl++)).trim().startsWith("##### MIME BEGINS")) {
				found = true;
			}

			// if we are running out do not overflow
			if (bl >= el) {
				break;
			}
		}
		if (found) {

			// continue scanning backwards until epilogue is found
			found = false;
			while (!found) {
				// After a match, el points at the last text line, just before the epilogue.
				if ((lines.get(el--)).trim().startsWith("##### MIME ENDS")) {
					found = true;
					break;
				}

				// if we are running out do not overflow
				if (bl >= el) {
					break;
				}
			}

			// remind the user that there is something possibly amiss here
			if (!found) {
				LOGGER.warn("Could not find wrapped-text epilogue!");
			}

		} else {
			LOGGER.warn("Could not find wrapped-text prologue!  Disabling error checking.");
		}

		if (!found) {
			return 0;
		}

		// pull details from second line of the wrap
		try (final Scanner s = new Scanner(lines.get(bl))) {

			// Prologue second line: "#####", the description, the CRC and one further token,
			// separated by whitespace.
			if (!s.hasNext()) {
				throw new NoSuchElementException("Wrapped-text prologue missing second line?");
			}
			final String h = s.next();
			if (!"#####".equals(h)) {
				LOGGER.error("Wrapped-text prologue has bad prefix:  {}", h);
				return 2;
			}
			if (!s.hasNext()) {
				throw new NoSuchElementException("Wrapped-text prologue missing filename?");
			}
			_extractedDescription = s.next();

			if (!s.hasNext()) {
				throw new NoSuchElementException("Wrapped-text prologue missing CRC?");
			}
			// A non-numeric CRC token throws NumberFormatException, which the caller turns into a
			// failed task.
			_crc = Integer.parseInt(s.next());

			if (!s.hasNext()) {
				throw new NoSuchElementException("Wrapped-text prologue missing CGC?");
			}
			s.next();
		}

		// write the de-wrapped text to the output file
		try (final BufferedWriter mos = Files.newBufferedWriter(out, Charset.forName("ASCII"))){

			// skip over prologue and copy the de-wrapped text
			bl++;

			final char[] newline = "\r\n".toCharArray();
			while (bl <= el) {
				mos.write(lines.get(bl++));
				mos.write(newline);
			}
			return 1;

		} catch (final Throwable t) {
			LOGGER.error("disassembly copy failed:  {}", Log.d(t));
			_goneWrong = t;
	        return 2;
		}

		// don't check the CRC here (the caller does that later)
	}

    /**
     * Channel-Channel I/O
     * @param src .
     * @param tgt .
     * @throws IOException .
     */
    protected void chanc(final ReadableByteChannel src, final WritableByteChannel tgt) throws IOException {

        // Reads into the buffer until end of stream; compact keeps any bytes a partial write left
        // behind so none are lost.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);

        while (src.read(buffer) != -1) {

                // prepare the buffer to be drained
                buffer.flip();

                // write to the channel, may block
                tgt.write(buffer);

                // If partial transfer, shift remainder down
                // If buffer is empty, same as doing clear()
                buffer.compact();
        }

        // EOF will leave buffer in fill state
        buffer.flip();

        // make sure the buffer is fully drained
        while (buffer.hasRemaining()) {
                tgt.write(buffer);
        }
    }

	/*
	 * (non-Javadoc)
	 * @see javax.swing.SwingWorker#done()
	 */
	@Override
	protected void done() {
		if (_actuallyStarted) {
			try {
				// Blocks the event thread until doInBackground's finally block has run; the flag
				// avoids waiting forever when the task was cancelled before it started.
				_latch.await();
			} catch (final InterruptedException e) {
				// darnit, we've been interrupted
				LOGGER.warn("waiting until finished interrupted!");
			}
		}
	}
}
