/*
 * Adapts a WzdInputFile to the WzdInputStream contract for version 1 and 2 files. nextEntry moves
 * the file to its next payload member and describes it as an entry, the read methods pull bytes
 * from that member's stream, and verifyAndClose or close finish the underlying file, so reads are
 * only valid after nextEntry has returned an entry.
 */
package mivelia.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

class WzdInputFileWrappedAsStream extends WzdInputStream {

    private WzdInputFile infile;
    private InputStream wrapis; // wrapped input stream
    /**
     * Set once nextFile reports no more members; from then on both read methods return -1.
     */
    private boolean eofd;
    
    WzdInputFileWrappedAsStream(WzdInputFile infile) {
        this.infile = infile;
        wrapis = null;
        eofd = false;
    }

    @Override
    public WzdEntry nextEntry() throws WzdException {
        // input stream of the last file, if present, must be closed
        
        if (wrapis != null) {
            try { 
                wrapis.close(); 
            }
            catch (IOException e1) { }
        }
        
        wrapis = infile.nextFile(); // position to next file in archive
                                    // returns null if no more files left

        if (wrapis == null) {
            eofd = true;
            return null;
        }
        
        String path = infile.getOpenFileName();
        // Version 1 files carry no per-file properties, so no name is available and a placeholder
        // is used instead.
        if (path == null) 
            path = "<Unknown Legacy EW File>";
        
        // The size stays -1 when properties are absent, lack File-Size, or hold an unparsable
        // number.
        long sz = -1;
        Map<String,String> fp = infile._fileProperties;
        if (fp != null) {
            String lsz = fp.get("File-Size");
            if (lsz != null) {
                try {
                    sz = Long.parseLong(lsz);
                }
                catch (NumberFormatException nfe) {
                    // no error is set here on purpose
                }
            }
        }
        return WzdEntry.newEntryStoredData(path, sz, 0, 0, (byte)0, null, null);
    }

    @Override
    public boolean verifyAndClose() throws WzdException {
        // Files without a Verification-Hash property count as passing, but the file is still
        // closed.
        if (!infile.isVerifiable()) {
            try { close(); } catch (IOException e1) {}
            return true;
        }
         
        // isVerified drains any unread member data into the running digest before comparing it
        // with the hash stored at the end of the file, so it must run before close.
        boolean ok = infile.isVerified();
        try { close(); } catch (IOException e1) {}
        
        return ok;
    }

    @Override
    public int read() throws IOException {
        if (eofd)
            return -1;
        if (wrapis == null)
            throw new IOException("read(i) on legacy file format called before nextEntry!");
        return wrapis.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (eofd)
            return -1;
        if (wrapis == null)
            throw new IOException("read(a) on legacy file format called before nextEntry!");
        return wrapis.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (wrapis != null) {
            wrapis.close();
            wrapis = null;
        }
        if (infile != null) {
            infile.close();
        }
    }

    @Override
    public void abortAndClose() {
        try {
            close();
        }
        catch (Throwable e) { } // swallow any errors on abort close
    }

}
