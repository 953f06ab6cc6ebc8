package mivelia.io;

import mivelia.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;

/**
 * The {@code BlockOutputStream} writes data in a block-wide manner.  The first two bytes sent
 * mark the size of a block (ranging from 1 to 65535 bytes inclusive). Each block is
 * preceded by its two-byte length; the final block written on close may be shorter or empty.
 */

class BlockOutputStream extends FilterOutputStream {

	private static final Logger LOGGER = Log.getFor(BlockOutputStream.class);
	private final int blockSize;

	// number of bytes written to block
	private int blockPos;
	private byte[] blockBuf;
	private DataIO dataWriter;
	private boolean initialBlockSizeWritten;
	private boolean closed;
	private boolean doLogging;

	/**
	 * Creates a {@code BlockOutputStream} writing to the given output stream.
	 * A buffered output stream is recommended.
	 * Setting the logs flag to true, will display information from internal methods, useful for debugging.
	 * @param out the output stream for writing the blocks
	 * @param blockSize the number of bytes to write into one block
	 * @param logs flag to print out logs
	 * @throws IllegalArgumentException if the block size is not between 1 and 65535
	 */
	public BlockOutputStream(OutputStream out, int blockSize, boolean logs) throws IllegalArgumentException {
		super(out);
		// 0 is rejected because a zero-length block is the end marker for BlockInputStream.
		if (0 < blockSize && blockSize <= 0xFFFF) {
			dataWriter = new DataIO(LOGGER);
			initialBlockSizeWritten = false;
			closed = false;
			blockPos = 0;
			doLogging = logs; //set the flag
			this.blockSize = blockSize; //set the in-file block size header
			blockBuf = new byte[this.blockSize]; //create the buffer for one block
			if (logs) {
				LOGGER.debug("initalized stream with {}-byte blocks",this.blockSize);
			}
		} else {
			throw new IllegalArgumentException("Unable to open BlockOutputStream with block size " + 
					blockSize + ".  Value must be between 0 and 65,535."
			);
		}
	}
	
	/**
	 * Throws if this stream has been closed.
	 * @throws IOException if the stream is closed
	 */
	private final void ensureOpen() throws IOException {
		if (closed) {
			throw new IOException("Unable to access file. Stream was closed before expected.");
		}
	}
	
	/**
	 * Writes {@code len} bytes from the specific byte array
	 * starting at offset {@code off} to this output stream. 
	 * Writes full blocks as appropriate and buffers the remainder.
	 * @param b the data
	 * @param off the start offset in the data
	 * @param origLen the number of bytes to write
	 * @throws IOException if the stream has been closed or writing fails
	 */

	@Override
	public void write(byte[] b, int off, int origLen) throws IOException {
		if (origLen == 0)
			return;
		ensureOpen();
		if (!initialBlockSizeWritten) {
			// The stream header is the block size, written lazily before the first data.
			dataWriter.writeShort(out, blockSize);
			initialBlockSizeWritten = true;
		}
		
		int len = origLen;
		// Space left in the current block; for example with blockSize 512 and blockPos 500 it is
		// 12.
		final int blockRemains = blockSize - blockPos;
		
		// Strictly less, so an exactly filling write goes to the flush path below.
		if (len < blockRemains) {
			//block won't be filled and flushed
			if (doLogging) {
				LOGGER.trace("have {} bytes left, so buffering requested {} bytes",blockRemains,len);
			}
			System.arraycopy(b, off, blockBuf, blockPos, len);
			blockPos += len;
		} else {
			
			//finish
			dataWriter.writeShort(out, blockSize);
			// Buffered part first, then blockRemains bytes of new data, together exactly one block
			// of blockSize.
			out.write(blockBuf,0,blockPos);
			//reset to write at beginning of block
			blockPos = 0;
			if (doLogging) {
				LOGGER.trace("no space left for {} bytes, wrote a block of {} bytes",len,blockSize);
			}
			// go ahead and write the requested bytes
			if (doLogging) {
				LOGGER.trace("writing out {} bytes of requested",blockRemains);
			}
			out.write(b, off, blockRemains);
			len -= blockRemains;
			off += blockRemains;
			
			//write as many full blocks as possible
			int blocksFilledAgain = len / blockSize;
			int blocksRemaining = len % blockSize;
			
			for (int i = 0; i < blocksFilledAgain; ++i) {
				dataWriter.writeShort(out, blockSize);
				//write blockSize bytes
				out.write(b, off, blockSize);
				if (doLogging) {
					LOGGER.trace("loop wrote a block of {} bytes",blockSize);
				}
				off += blockSize;
			}
			
			// When the remainder is 0 blockPos stays 0 from the reset above.
			if (0 < blocksRemaining) {
				//buffer extra bytes
				if (doLogging) {
					LOGGER.trace("buffering {} remaining bytes",blocksRemaining);
				}
				System.arraycopy(b, off, blockBuf, 0, blocksRemaining);
				this.blockPos = blocksRemaining;
			}
		}
	}
	
	/**
	 * Write one byte to the respective block.
	 * @param b one byte attempted to be written 
	 * @throws IOException if the stream has been closed or writing fails
	 */

	@Override
	public void write(int b) throws IOException {
		ensureOpen();
		if (!initialBlockSizeWritten)
		{
			dataWriter.writeShort(out, blockSize);
			initialBlockSizeWritten = true;
		}
			
		//add byte
		blockBuf[blockPos++] = (byte) b;
			
		//check full block
		if (blockPos == blockSize)
		{
			dataWriter.writeShort(out, blockSize);
			out.write(blockBuf,0,blockSize);
			if (doLogging) {
				LOGGER.trace("byte {}, full, wrote a block of {} bytes",Integer.toString(b),blockSize);
			}
			blockPos = 0;
		}
	}

	/**
	 * Closes the output stream, writing the length of the final block and any buffered bytes.
	 * Does nothing if already closed.
	 * @throws IOException if writing fails
	 */
	@Override
	public void close() throws IOException {
		// Returns without closing the wrapped stream again, so close is idempotent.
		if (closed) {
			return;
		}
		// Always written, even when 0, so a reader sees a final short block or the empty end
		// marker. If nothing was ever written, the header is written first so BlockInputStream
		// does not take this 0 as the block size.
		if (!initialBlockSizeWritten) {
			dataWriter.writeShort(out, blockSize);
			initialBlockSizeWritten = true;
		}
		dataWriter.writeShort(out, blockPos);
		if (blockPos > 0) {
			out.write(blockBuf, 0, blockPos);
			if (doLogging) {
				LOGGER.trace("wrote a final block of {} bytes",blockPos);
			}
		}
		// Set only after the final block is written; if writing throws, a later close tries again.
		closed = true;
		super.close();
	}
}
