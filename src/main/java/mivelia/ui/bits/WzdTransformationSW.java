package mivelia.ui.bits;

import mivelia.io.WzdTransformer;

import java.util.Objects;

import javax.swing.SwingWorker;

/**
 * Wraps a {@link WzdTransformer} in a {@link SwingWorker}
 * so that the transformation runs off the Swing event thread.
 */
public class WzdTransformationSW extends SwingWorker<Void, Void>
{
	private WzdTransformer manWith;
	private boolean ain;

	public WzdTransformationSW( WzdTransformer transform )
	{
		manWith = Objects.requireNonNull(transform,
			"null transformation task argument");
		
		// The flag stays false if the worker is cancelled before doInBackground runs.
		ain = false;
	}

	@Override
	protected Void doInBackground()
	{
		Thread man = Thread.currentThread();
		String was = man.getName();

		try {
			man.setName("EW_Transform");

			// Marks that the transformation has begun
			ain = true;

			manWith.doTransform();
		} finally {
			man.setName(was);
		}

		return null;
	}

	@Override
	protected void done()
	{
		// blockUntilFinished is called only if doTransform was started.
		if (ain)
			manWith.blockUntilFinished();
	}

}
