/*
 * Checked exception without a message that carries an integer state code, read back through
 * `state()`.
 */
package de.belmeza.yellowfleetapp.exceptions;

public class InitializationError extends Exception
{
	private final int mState;

	public InitializationError(int state)
	{
		super();
		mState = state;
	}

	public int state()
	{
		return mState;
	}
}
