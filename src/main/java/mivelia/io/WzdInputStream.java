/*
 * Defines the entry-by-entry decryption stream contract and the factory that picks an
 * implementation from the format version. Versions above 2 go to WzdInputStreamV3, while versions
 * 1 and 2 are opened through WzdInputFile with a passphrase-derived AES key or an RSA key pair and
 * then wrapped as a WzdInputFileWrappedAsStream.
 */
package mivelia.io;

import mivelia.Log;
import mivelia.crypto.CipherSource;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestSource;
import mivelia.util.Pass;

import java.io.InputStream;
import java.security.KeyPair;
import java.util.Objects;
import java.util.function.Consumer;

import javax.crypto.SecretKey;

import org.slf4j.Logger;

public abstract class WzdInputStream extends InputStream {

	private static final Logger LOG = Log.getFor(Log.Cat.WZDIO, WzdInputStream.class);
	
	public static WzdInputStream readWZD(WzdInputFact failReporter, 
            Pass pw, 
            KeyPair kp, 
            StreamParams streamParams,
            Consumer<String> hashSaver,
            boolean isArchive
    	) 
	    throws WzdException 
	{
	    // Missing cipher, key or digest sources fail at once with a NullPointerException rather
	    // than a null return.
	    CipherSource<WzdException> cipher = Objects.requireNonNull(streamParams.getCipherSource(), "null cipher provider");
        Hut8.Hut4 keyToolKit = Objects.requireNonNull(streamParams.getKeyUtils(), "null key utils");
        MessageDigestSource md = Objects.requireNonNull(streamParams.getMessageDigestSource(), "null digest source");
        
        if (failReporter.fver > 2) {
	        // newer formats are handled by the V3 stream
            return new WzdInputStreamV3(failReporter, pw, kp, streamParams, hashSaver); 
	    }

	    
	    if ((failReporter.fver != 1)
	            &&
	        (failReporter.fver != 2) 
	        ) 
	    {
    		// Version 0 marks an unencrypted file; this and any other unknown version give null
    		// instead of an exception.
    		if (failReporter.fver == 0) {
    			LOG.error("Can't open a decryption stream for non-encrypted file.");
    			return null;
    		}
    		LOG.error("Unknown file format '{}' for file '{}'.  This should never happen!  Please report this as a bug.", failReporter.fver, failReporter.path);
    		return null;
        }
	    
    	// ok, it's one of the version 1 or version 2 files
    	//   which we can open in a single implementation

        SecretKey key = null;
        
        // if pw is null, we're going to use an rsa key
        // if only a key is present, it must be an rsa key
        if (pw != null) {
            // When pw is null, key stays null and kp alone is passed on; WzdInputFile rejects both
            // being null or both being set.
            key = keyToolKit.generatePbkdf1Key(pw.asCharArray(), "AES");
            if (key == null) {
                LOG.error("Unable to generate a decryption key from passphrase.");
                return null;
            }
        }
        
        WzdInputFile wif;
        try {
            wif = new WzdInputFile(failReporter.path.toFile(), 
                    key, 
                    kp, 
                    md, 
                    cipher);
        
            // A mismatch between the stored Archive flag (false for version 1) and the requested
            // action skips the file; open errors, such as a key pair given for a version 1 file,
            // are caught below and also yield null.
            if (wif.isArchive() != isArchive) {
	            LOG.warn("Older file format archival flag doesn't match the action requested by the user!  Skipping {}", failReporter.path);
	            return null;
	        }
        }
        catch (Exception e) {
            LOG.error("Error opening older format for file {}, details follow:  {}", failReporter.path, e.getMessage());
            LOG.error("Decryption skipped.", e);
            return null;
        }

        return new WzdInputFileWrappedAsStream(wif);
	}

	/**
	 * Returns the next payload member's entry, or null once none remain.
	 */
	public abstract WzdEntry nextEntry() throws WzdException;
	
	public abstract boolean verifyAndClose() throws WzdException;
	
	public abstract void abortAndClose(); 
}
