package mivelia.io;

import java.nio.file.Path;

/**
 * Stores input results, for further access.
 */
public class WzdInputFact {
    public Path path;

    public long inoff; // input (post header) data position

    public int fver; // file version details (major, minor)

    public int iter, keysize; // stretching iterations, key size in bits, if available

    public int origin; // origin details, if available

    public byte[] salt;

    public WzdMeta meta;

    public int
        kcount_pass,
        kcount_pkey;

    public WzdInputFact() {
        this.path = null;
        this.inoff = (long)-4;
        this.fver = 0;
        this.iter = this.keysize = 0;
        this.origin = 0;
        this.salt = null;
        this.meta = null;
        this.kcount_pass = this.kcount_pkey = 0;
    }

    @Override
    public String toString() {
        int os = origin;
        String p = "";
        if (origin < 0) {
            p = "<X!>";
            // A negative origin prints "<X!>" plus its low 15 bits. For example, 0x80000005 shows
            // as "<X!>5".
            os &= 0x7fff;
        }

        return String.format(
            "WIF[%d,%s%d,%+d,p%d,k%d]",
            fver, p, os, inoff, kcount_pass, kcount_pkey);
    }
}
