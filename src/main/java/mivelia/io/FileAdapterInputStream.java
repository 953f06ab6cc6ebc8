/*
 * Adapts a RandomAccessFile to InputStream by delegating each read to it, so reads and skips move
 * the file's own pointer, and any other use of the file shifts what this stream returns next.
 * After close, the overridden read, skip and available methods throw IOException, while the file
 * itself stays open for its owner.
 */
package mivelia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Presents a RandomAccessFile as an InputStream.  Closing this stream only marks it closed;
 * the underlying file is left open.
 */
public class FileAdapterInputStream extends InputStream
  {
    private boolean _closed;
    private RandomAccessFile _rfile;

    public FileAdapterInputStream(RandomAccessFile file)
      {
        _rfile = file;
        _closed = false;
      }

    public void close()
      { _closed = true; }

    public int available()
        throws IOException
      {
        if (_closed)
          throw new IOException("Stream is closed");
        // Remaining bytes past the pointer, capped at Integer.MAX_VALUE to fit the int result.
        long rem = _rfile.length() - _rfile.getFilePointer();
        return ((rem > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)rem);
      }

    public int read()
        throws IOException
      {
        if (_closed)
          throw new IOException("Stream is closed");
        return _rfile.read();
      }

    public int read(byte[] b)
        throws IOException
      {
        if (_closed)
          throw new IOException("Stream is closed");
        return _rfile.read(b);
      }

    public int read(byte[] b, int offset, int len)
        throws IOException
      {
        if (_closed)
          throw new IOException("Stream is closed");
        return _rfile.read(b, offset, len);
      }

    public long skip(long n)
        throws IOException
      {
        if (_closed)
          throw new IOException("Stream is closed");
        long pos = _rfile.getFilePointer();
        // Clamps at end of file: with length 100, pointer 90 and n 20, it seeks to 100 and returns
        // 10.
        if (pos + n > _rfile.length())
          n = _rfile.length() - pos;
        _rfile.seek(pos + n);
        return n;
      }
  }
