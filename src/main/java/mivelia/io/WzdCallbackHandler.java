package mivelia.io;

import mivelia.Constants;

import java.nio.file.Path;

public interface WzdCallbackHandler {

    /**
     * %1$s is the entry name and %2$s the destination directory. The "##" marks and <b> tags in
     * these messages are passed through as written.
     */
    public static final String MSG_FLATTEN_UNCONTAINED =
        "The archive entry '%1$s' cannot be expanded as-is because its path escapes the destination directory."
        + "##Typically this is due to an archive being created with unusual methods by older versions, but it"
        + " might be a malicious attempt to sneak files onto your computer.  Those two things look the same"
        + " to software; only a human can tell the difference."
        + "##You may choose to <b>skip</b> this file, or <b>cancel</b> the entire expansion so you can"
        + " investigate, or <b>flatten</b> to discard the dangerous path and store this file at the top"
        + " of the destination directory (%2$s).";

    /**
     * %1$s is the output file. Pairs with ignorePossibleE17, which reports whether to keep the
     * file or delete it.
     */
    public static final String MSG_IGNORE_E17 =
        "File '%1$s' was written, and the encrypted consistency checksums passed verification.  However,"
        + " the outermost HMAC verification reported failure."
        + "##This <b>might</b> be an actual problem, or it <b>might</b> be caused by a known third-party"
        + " bug potentially triggered when decrypting certain kinds of files in FIPS 140-2 mode.  In the"
        + " latter cases, it is safe to ignore as a false positive.  (For more information,"
        + " see Error 17 in the FAQ.)"
        + "##You may choose to ignore this, or delete the output file instead.";

    public static final String MSG_OVERWRITE =
        "File '%1$s' already exists.  Replace it?";

    /**
     * Takes count, noun, count, noun. For example, format(MSG_OVERWRITE_CONTINUE, 2, "files", 3,
     * "files") gives "You have chosen to not overwrite 2 existing files.  Continue with the other
     * 3 files, or stop?"
     */
    public static final String MSG_OVERWRITE_CONTINUE =
        "You have chosen to not overwrite %1$s existing %2$s.  "
        + "Continue with the other %3$s %4$s, or stop?";

    /**
     * Callback to request confirmation about overwriting existing files.
     *
     * @param targ file in question.
     * @return the user's choice about overwriting {@code targ}.
     */
    public Constants.UserChoice confirmOverwrite(Path targ);

    /**
     * Asked when the checksums verified but the outer HMAC failed, as MSG_IGNORE_E17 explains.
     */
    public Constants.UserChoice ignorePossibleE17(Path targ);

    /**
     * Callback asking what to do with an archive entry whose path would
     * escape the destination directory.
     *
     * @param entryName archive entry name in question
     * @param destDir destination directory of expand operation.
     * @return the user's choice: skip, cancel, or flatten the entry.
     */
    public Constants.UserChoice flattenAndRandom(String entryName, Path destDir);

    public boolean isCancelled();

    /**
     * If the user didn't agree to overwrite, ask whether to continue with
     * the remaining operations.
     *
     * @param notOverwritten total number of files that are skipped
     * @param remain number of operations yet remaining in this run.
     *
     * @return true to continue, false to stop.
     */
    public boolean continueAfterNotOverwrite(int notOverwritten, int remain);

    /**
     * Receive a warning about a permissions error, so the user can be told
     * something went wrong.
     *
     * @param message summary of the permissions problem.
     */
    public void permWarning(final String message);
}
