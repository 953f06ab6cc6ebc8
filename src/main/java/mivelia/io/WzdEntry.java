package mivelia.io;

import mivelia.Log;
import mivelia.util.FileUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

/** This class encapsulates a WZD entry:  the name, size, times,
 * flags and permissions of a stored file.
 *
 * <p>The provided methods should make it obvious what they do.
 */
public class WzdEntry {
    private final String _name, _perms;
    private final long _length, _lastMod, _lastAccess;
    private final byte _flags;

    /**
     * A factory method for entries describing an existing local file.
     *
     * @param fullfile the full-path identifier for the file.
     * @param clean_name reference to the name that will be used for this entry.
     * @param logger callback for log-like copy.
     * @return initialized entry structure, for storage purposes mostly.
     * @throws WzdException if the attributes cannot be read, including
     *  when a security exception occurs while reading them, or if other
     *  things unexpected happen
     */
    public static WzdEntry newEntryExistingFile(
        Path fullfile,
        String clean_name,
        java.util.function.Consumer<String> logger
        ) throws WzdException
    {
        // Becomes 1 only when POSIX attributes were read. That is the only case where fileatts may
        // be cast to PosixFileAttributes.
        int posix_b = 0;
        try {
            BasicFileAttributes fileatts = null;
            java.io.File jiof = fullfile.toFile();
            String fp_posixperms = null;

            // If we can't get PosixFileAttributes, try BasicFileAttributes.
            try {
                fileatts = java.nio.file.Files.readAttributes(
                    fullfile,
                    java.nio.file.attribute.PosixFileAttributes.class);
                ++posix_b;
            } catch(SecurityException exposix) {
                // A SecurityException aborts. Only UnsupportedOperationException, raised when the
                // file system lacks POSIX views, falls back to basic attributes and leaves the
                // permissions null.
                throw new WzdException(String.format(
                    "Security exception for '%s' while attempting to"
                    + " read file attributes: %s",
                    clean_name,
                    exposix.getMessage()), exposix);
            } catch(java.lang.UnsupportedOperationException unexpecting) {
                fileatts = java.nio.file.Files.readAttributes(
                    fullfile,
                    java.nio.file.attribute.BasicFileAttributes.class);
            }

            byte fp_flags = 0;

            if (fileatts.isRegularFile()) {
                fp_flags = WzdConstants.FILE_FLAG_TYPE_PLAIN;
            } else if (fileatts.isDirectory()) {
                fp_flags = WzdConstants.FILE_FLAG_TYPE_DIR;
            } else if (fileatts.isSymbolicLink()) {
                fp_flags = WzdConstants.FILE_FLAG_TYPE_SYMLINK;
            } else if (fileatts.isOther()) {
                fp_flags = WzdConstants.FILE_FLAG_TYPE_SPECIAL;
            } else {
                throw new WzdException(String.format(
                    "Unknown classification for '%s' while attempting to"
                    + " read file attributes.",
                    clean_name));
            }

            if (posix_b == 1) {
                fp_posixperms = PosixFilePermissions.toString(
                    ((PosixFileAttributes) fileatts).permissions());
            }

            // Read-only reflects whether this process can write the file, not its mode bits. The
            // constructor zeroes the size for anything that is not a plain file.
            return new WzdEntry(
                clean_name,
                fileatts.size(),
                fileatts.lastModifiedTime().toMillis(),
                fileatts.lastAccessTime().toMillis(),
                jiof.canWrite() ? false : true,
                jiof.isHidden(),
                fp_posixperms,
                fp_flags,
                logger);
        } catch (IOException oops) {
            throw new WzdException(
                "I/O error when attempting to read file attributes: " + Log.d(oops), oops);
        }
    }

    /**
     * A factory method for storage-converted entries.
     *
     * @param fprop_length from WZD stored data
     * @param fprop_bflags from WZD stored data
     * @param fprop_mod from WZD stored data
     * @param fprop_access from WZD stored data
     *
     * @return WzdEntry represented by the storage data / info
     * @throws WzdException if the constructor throws one.
     */
    public static WzdEntry newEntryStoredData(
        String fprop_name,
        long fprop_length,
        //stored time
        long fprop_mod,
        //stored time
        long fprop_access,
        byte fprop_bflags,
        String fprop_perms,
        java.util.function.Consumer<String> logger
        ) throws WzdException
    {
        // The mask avoids sign extension. For example, stored byte 0x9D is -99 but masks to 157.
        // Its type bits 0x18, hidden and read-only are kept, bit 0x80 is dropped, and the result
        // is 0x1D. Bit 0x02 is dropped as well.
        int u_file_flags = fprop_bflags & 0xFF;
        return new WzdEntry(fprop_name,
                            fprop_length,
                            fprop_mod,
                            fprop_access,
                            (u_file_flags & WzdConstants.FILE_FLAG_READONLY) == WzdConstants.FILE_FLAG_READONLY ? true : false,
                            (u_file_flags & WzdConstants.FILE_FLAG_HIDDEN) == WzdConstants.FILE_FLAG_HIDDEN ? true : false,
                            fprop_perms,
                            (byte)(u_file_flags & 0x18),
                            logger);
    }

    /**
     * Builds an entry, replacing an unsafe name with a safe one if possible.
     *
     * The logger is specified so that some helpful messages can be relayed
     * to the UI in a consistent manner from constructors.
     */
    private WzdEntry(
        String name,
        long file_length,
        long file_mod,
        long file_access,
        boolean rdonly_p,
        boolean hidden_p,
        String perm_desc,
        byte flag_type,
        java.util.function.Consumer<String> logger
        ) throws WzdException
    {
        if (name == null || name.length() == 0) {
            throw new WzdException("WZD entry cannot be created with an empty name.");
        }

        // Out-array filled by isSafeName. A failed check is accepted only when slot 0 is set, and
        // slot 1 wins over slot 0 as the stored name.
        final Path[] safepath =
            new Path[]{null, null};
        boolean filt_dof = false;
        String possible_bne = null;

        if (! FileUtils.isSafeName(name, safepath)) {
            if (safepath[0] != null) {
                possible_bne = name;
                filt_dof = true;
            } else {
                throw new WzdException("WZD entry cannot be created with a name that cannot be made safe.");
            }
        }

        String safe_name = (safepath[1] != null)
            ? safepath[1].toString()
            : safepath[0].toString();
        if (java.io.File.separatorChar != '/') {
            // Stored names always use '/', whatever the platform. localName reverses this, so
            // "a\b.txt" on Windows is stored as "a/b.txt".
            safe_name = safe_name.replace(java.io.File.separatorChar, '/');
        }

        if (filt_dof && logger != null) {
            try {
                logger.accept(String.format(
                    "Potentially troublesome name \"%s\" replaced with \"%s\","
                    + " see the log for more details.",
                    possible_bne,
                    safe_name));
            } catch (Exception loggerior) {
                // A throwing UI callback aborts creation of the entry instead of being swallowed.
                throw new WzdException(
                    String.format(
                        "Logger callback threw %s, chained exception follows.",
                        Log.d(loggerior)),
                    loggerior);
            }
        }

        // Directories, symlinks and special files carry no length.
        if ((flag_type & 0x18) != 0) {
            // Only plain files, type 0x00, keep their length.
            file_length = 0;
        }

        _name = safe_name;
        _perms = perm_desc;
        _length = file_length;
        _lastMod = file_mod;
        _lastAccess = file_access;

        // These are OR-ed onto whatever bits flag_type already carries.
        if (hidden_p) { flag_type |= WzdConstants.FILE_FLAG_HIDDEN; }
        if (rdonly_p) { flag_type |= WzdConstants.FILE_FLAG_READONLY; }

        _flags = flag_type;

        return;
    }

    public WzdEntry(String name,
                    long file_length)  throws WzdException
    {
        // A plain file with zero times and no permissions. With no logger, a replaced name is not
        // reported.
        this(name,
             file_length,
             0L,
             0L,
             false,
             false,
             null,
             (byte)0,
             null);
    }

    public String name() {
        return this._name;
    }

    /**
     * Get the name as the local platform would expect to find it,
     * mapped from the storage platform to the local.
     */
    public String localName() {
        if(java.io.File.separatorChar != '/') {
            return _name.replace('/', java.io.File.separatorChar);
        }
        return _name;
    }

    public long length() {
        return _length;
    }

    public int flags() {
        // The mask returns 0-255 instead of a negative int.
        return _flags & 0xFF;
    }

    /** Returns last modification time, in ms/epoch. */
    public long lastModifiedMillis() {
        return _lastMod;
    }

    public long lastAccessedMillis() {
        return _lastAccess;
    }

    public String permissions() {
        return _perms;
    }

    @Override public String toString() {
        return String.format(
            "WzdEntry[name=\"%s\", size=%d, flags=0x%02x]",
            _name, _length, _flags);
    }

    public boolean equals(WzdEntry other) {
        // Only name, flags and length are compared. Times and permissions are ignored, and a null
        // argument throws NullPointerException.
        return (other._name.equals(_name) &&
                other._flags == _flags &&
                other._length == _length);
    }
}
