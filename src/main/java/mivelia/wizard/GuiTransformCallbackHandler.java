/*
 * Answers the questions a file transformation asks while it runs by showing GUI dialogs over the
 * given parent component and mapping the pressed button back to a UserChoice. Each four-button
 * prompt pairs its labels with the ordinals of YES, ALWAYS, NO and NEVER, and converts the answer
 * with UserChoice.fromint. Cancellation is read from the optional background task. Permanent
 * warnings go to the main frame of the GuiMode returned by GuiMode.get().
 */
package mivelia.wizard;

import mivelia.Constants;
import mivelia.Constants.UserChoice;
import mivelia.io.WzdCallbackHandler;
import mivelia.ui.bits.WzdTransformationSW;

import java.awt.Component;
import java.nio.file.Path;

class GuiTransformCallbackHandler implements WzdCallbackHandler
	{
	private final Component _parentComponent;
	/**
	 * May be null, in which case isCancelled always reports false.
	 */
	private final WzdTransformationSW _transformTask;

	// Pass null for non-cancellable operations
	public GuiTransformCallbackHandler(final Component parent, final WzdTransformationSW transformTask)
		{
		_parentComponent = parent;
		_transformTask = transformTask;
		}

	/**
	 * The third argument of inquire is NO's ordinal, the same value paired with the "No" button;
	 * the path is wrapped in <b> tags before formatting.
	 */
	@Override public Constants.UserChoice confirmOverwrite(final Path outf) { return Constants.UserChoice.fromint(
		GuiMode.inquire(_parentComponent,"Confirm overwrite",UserChoice.NO.ordinal(),
		String.format("File '%1$s' already exists.  Replace it?","<b>"+outf.toString()+"</b>"),
		UserChoice.YES.ordinal(),"Yes",
		UserChoice.ALWAYS.ordinal(),"Yes to All",
		UserChoice.NO.ordinal(),"No",
		UserChoice.NEVER.ordinal(),"No to All")); }

	/**
	 * Ignore is paired with YES and Delete with NO, with ALWAYS and NEVER as their apply-to-all
	 * forms.
	 */
	@Override public Constants.UserChoice ignorePossibleE17(Path outf) { return Constants.UserChoice.fromint(
		GuiMode.inquire(_parentComponent,"Error 17",Constants.UserChoice.NO.ordinal(),
		String.format("File '%1$s' was written, and the encrypted consistency checksums passed verification.  However, the outermost HMAC verification reported failure." +
						"##This <b>might</b> be an actual problem, or it <b>might</b> be caused by a known third-party bug potentially triggered when decrypting certain kinds of files in FIPS 140-2 mode." +
						"  In the latter cases, it is safe to ignore as a false positive.  (For more information, see Error 17 in the FAQ.)" +
						"##You may choose to ignore this, or delete the output file instead.","<b>"+outf.toString()+"</b>"),
		UserChoice.YES.ordinal(),"Ignore",
		UserChoice.ALWAYS.ordinal(),"Ignore for All",
		UserChoice.NO.ordinal(),"Delete",
		UserChoice.NEVER.ordinal(),"Delete for All")); }

	/**
	 * Unlike the other prompts, this one passes YES's ordinal as the third argument and an empty
	 * title. Skip is paired with NO and Cancel with NEVER.
	 */
	@Override public Constants.UserChoice flattenAndRandom(String path, Path destPath) { return Constants.UserChoice.fromint(
		GuiMode.inquire(_parentComponent,"",Constants.UserChoice.YES.ordinal(),
		String.format("The archive entry '%1$s' cannot be expanded as-is because its path escapes the destination directory." +
						"##Typically this is due to an archive being created with unusual methods by older versions, but it might be a malicious attempt to sneak files onto your computer." +
						"  Those two things look the same to software; only a human can tell the difference." +
						"##You may choose to <b>skip</b> this file, or <b>cancel</b> the entire expansion so you can investigate, or <b>flatten</b> to" +
						" discard the dangerous path and store this file at the top of the destination directory (%2$s).","<b>"+path+"</b>", destPath.toString()),
		UserChoice.YES.ordinal(),"Flatten",
		UserChoice.ALWAYS.ordinal(),"Flatten all like this",
		UserChoice.NO.ordinal(),"Skip",
		UserChoice.NEVER.ordinal(),"Cancel")); }

	@Override public boolean isCancelled() { return (_transformTask!=null) ? _transformTask.isCancelled() : false; }

	@Override public boolean continueAfterNotOverwrite(final int didNot, final int outOfTotal)
		{
		final String skippedCount;
		final String skippedNoun;
		// Singular counts are spelled out, so didNot=1 gives "one existing file" and didNot=3
		// gives "3 existing files".
		if(didNot==1) { skippedCount="one"; skippedNoun="file"; }
		else { skippedCount=String.valueOf(didNot); skippedNoun="files"; }
		final String otherCount;
		final String otherNoun;
		// outOfTotal follows the same rule, so outOfTotal=1 gives "the other one file".
		if(outOfTotal==1) { otherCount="one"; otherNoun="file"; }
		else { otherCount=String.valueOf(outOfTotal); otherNoun="files"; }

		final int xret = GuiMode.inquire(_parentComponent,"Continue after overwrite",1,String.format("You have chosen " +
						"to not overwrite %1$s existing %2$s.  Continue with the other %3$s %4$s, or stop?",
						skippedCount,skippedNoun,otherCount,otherNoun),
						1,"Yes, keep going",
						2,"No, cancel");
		// Only the "keep going" button, paired with 1, continues; "No, cancel" (2) or any other
		// value stops.
		return xret==1;
		}

	/**
	 * Ignores the parent component and posts the text to the main window of the GuiMode from
	 * GuiMode.get().
	 */
	@Override public void permWarning(String text) { GuiMode.get().addMainFrameWarning(text); }
	}
