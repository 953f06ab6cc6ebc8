package mivelia.io;

import mivelia.Log;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

/** 
 * The BlockInputStream reads data in a block-wide manner.  The first two bytes sent
 * mark the size of a block (ranging from 0 to 65535 bytes inclusive). Each block is
 * preceded by its two-byte length; a block shorter than {@code blockSize} is the last one.
 */

class BlockInputStream extends FilterInputStream {

	private static final Logger LOGGER = Log.getFor(BlockInputStream.class);
	/**
	 * Read from the two-byte header, so 0..65535; a size of 0 makes every later non-empty block
	 * header fail the size check.
	 */
	private final int blockSize;

	/**
	 * Bytes of the current block still to be read; 0 means the next read must first read a block
	 * header.
	 */
	private int blockRemaining;
	private byte[] one;
	private boolean closed;
	private boolean lastBlock;
	/**
	 * Set once the end marker is reached; afterwards read returns -1.
	 */
	private boolean empty;
	private boolean doLogging;
	private DataIO dataReader = new DataIO(LOGGER);

	/**
	 * Creates a new BlockInputStream reading from the given input stream.
	 * A buffered input stream is recommended.  Setting the logs flag to true will
	 * display information for specific methods.
	 * @param inputStream the input stream to be used for reading blocks
	 * @param logs set the flag to print logs
	 * @throws IOException if the header block cannot be read
	 */
	public BlockInputStream(InputStream inputStream, boolean logs) throws IOException {
		super(inputStream);
		empty = false;
		lastBlock = false;
		closed = false;
		doLogging = logs; //set the flag
		// Starting at 0 makes the first read pull a block header before any data.
		blockRemaining = 0; //set this to 0 initially to initialize read correctly
		one = new byte[1];
		
		//read in the header
		blockSize = dataReader.readUnsignedShort(inputStream);
		
		if (logs) {
			LOGGER.debug("initalized stream with {}-byte blocks",blockSize);
		}
	}
	
	/**
	 * Throws if this stream has been closed.
	 * @throws IOException if the stream is closed
	 */
	private void ensureOpen() throws IOException {
		if (closed) {
			throw new IOException("Unable to access file. Stream was closed before expected.");
		}
	}
	
	/**
	 * Checks the block to see if more data needs to be read in.
	 * @throws IOException invalid operation
	 */
	private void checkBlock() throws IOException {
		// Cleared before a deliberate throw so the assertion in finally checks only normal exits.
		boolean enforce = true;
		try {
			//if there are bytes remaining, return
			if (blockRemaining > 0) {
				return;
			}
			//continue otherwise
			try {
			blockRemaining = dataReader.readUnsignedShort(in);
			}
			catch (EOFException ex) {
				// Premature end of file while reading a block header is an error, not a clean end.
				enforce = false;
				throw new EOFException("Unexpected EOF when reading block size.");
			}

			// A zero-length header is the end marker written by BlockOutputStream.close.
			if (blockRemaining == 0) { //got an empty block
				empty = true; //mark as empty
				lastBlock = true; //mark as last block
				return;
			}

			//check block
			switch (Integer.compare(blockSize, blockRemaining)) {
			case 0:
			case 1:
				//good
				break;
			// A block may not exceed the size declared in the header; a larger one means corrupt
			// input.
			case -1:
				enforce = false;
				throw new WzdException(
					"File has incorrect file format. Size of block larger than maximum block size: "
					+ blockRemaining
				);
			}

			//check for last block
			if (blockSize != blockRemaining) {
				//mark as the last block
				lastBlock = true;
			}
		} finally {
			//unless failing, a block must be pending or the last one reached
			assert (!enforce || blockRemaining > 0 || lastBlock);
		}
	} 

	/**
	 * Reads some number of bytes from the block and stores them into the buffer array. 
	 * The number of bytes actually read is returned as an integer.
	 * @param readBuf the buffer into which the data is read
	 * @param off the start offset in the array at which the data is written
	 * @param len the maximum number of bytes to read
	 * @return the total actual number of bytes read, or -1 if the end of stream is reached
	 * @throws IOException invalid operation
	 */
	@Override 
	public int read(byte[] readBuf, int off, int len) throws IOException {
		//check opened file
		ensureOpen();
		//check EOF
		if (empty)
			return -1;

		//record requested read count
		int requested = len;
		if (doLogging) {
			LOGGER.trace("requested {}+{} bytes, {} remaining in block",off,requested,blockRemaining);
		}

		//read
		//0 <= blockRemaining <= 0xFFFF, assuming that the 2 size-bytes are never read as data
		while (!empty && len > 0) {
			
			if (blockRemaining < 1)
				checkBlock();
			
			//break immediately on empty in order to return the correct number of bytes
			if (empty) {
				break;
			}
			
			final int toRead = Math.min(len, blockRemaining);
			// Capped at blockRemaining so a block header is never consumed as data.
			final int n = in.read(readBuf, off, toRead);
			
			if (doLogging) {
				LOGGER.trace("   decided on {}+{} bytes, actually got {}",off,toRead,n);
			}
			
			if (n == -1) //throw IOException if the read prematurely hits EOF
				throw new EOFException(
					"File has incorrect file format. Unexpected end of file in block"
				);
			
			blockRemaining -= n;
			len -= n;
			off += n;
			
			// A short underlying read ends this call early, returning partial data; the block
			// state stays consistent.
			if (n < toRead)
				break;
			
			if (blockRemaining < 1) {
				// Sets empty at the end of a final short block, so no further header is read.
				empty = lastBlock;
				if (!lastBlock) {
					// Reads the next header eagerly so an immediately following end marker sets
					// empty.
					checkBlock();
				}
			}
		}

		//return the actual bytes read
		return (requested - len);
	}

	/**
	 * Reads from the input stream a single byte.  Returns it unsigned.
	 * @return the data, or -1 at the end of stream
	 * @throws IOException invalid operation
	 */
	@Override
	public int read() throws IOException {
		//mask to return the byte unsigned
		return read(one, 0, 1) > 0 ? one[0] & 0xFF : -1;
	}

	/**
	 * Close this stream and free all resources associated with the stream
	 * @throws IOException invalid operation
	 */
	@Override
	public void close() throws IOException {
		// Closed is set before the underlying close, so later reads fail even if that close
		// throws.
		closed = true;
		super.close();
	}
}
