package org.valtavex.ds.crypto;

/**
 * Thrown when an Office document has no free signature line to sign on.
 */
public class NullImageSetupIdException extends Exception 
{
	public NullImageSetupIdException(String message)
	{
		super(message);
	}
}
