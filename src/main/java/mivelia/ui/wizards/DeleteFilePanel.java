package mivelia.ui.wizards;

import mivelia.Constants;
import mivelia.ui.bits.OptionPanel;
import mivelia.wizard.ActionManager;

import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JFrame;

/**
 * A panel asking whether to keep or delete the input file(s).
 *
 */
public class DeleteFilePanel extends OptionPanel{
	private static final String LABEL_KEEP = "Keep files", LABEL_DELETE = "Delete files";

	/**
	 * The help text uses the current name of the "postProcInputMenu" action, so it always matches
	 * that menu entry.
	 */
	private DeleteFilePanel() {
		super(Arrays.asList(LABEL_KEEP, LABEL_DELETE),
				"Would you like to keep the original files or delete them?",
			4);
		final String postprocmenu = (String)ActionManager.getManager("GuiMode").getAction("postProcInputMenu").getValue(Action.NAME);
		
		super.setHelpText("This choice can be preset from the <b>Options&nbsp;-&gt;&nbsp;"+postprocmenu+"</b> menu.");
	}
	
	/**
	 * Whether to delete input files.
	 * 
	 * @param f Parent frame.
	 * @return whether to delete the file list; NEVER means don't delete anything.
	 */
	public static Constants.UserChoice getFileDeletion(final JFrame f) {
		Constants.UserChoice rv = Constants.UserChoice.UNKNOWN;
		final DeleteFilePanel myGlass = new DeleteFilePanel();
		f.setGlassPane(myGlass);
		// Cancel (result 4) maps to NEVER. Otherwise any selection other than Delete, including
		// none, gives NO, so UNKNOWN is never returned.
		if (myGlass.showPanel(LABEL_KEEP) == 4) {
			rv = Constants.UserChoice.NEVER;
		} else {
			final String selected = myGlass.getSelectedOption();
			if (LABEL_DELETE.equals(selected)) {
				rv = Constants.UserChoice.YES;
			} else {
				rv = Constants.UserChoice.NO;
			}
		}
		return rv;
	}
}
