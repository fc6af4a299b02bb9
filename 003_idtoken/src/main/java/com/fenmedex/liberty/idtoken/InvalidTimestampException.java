package com.fenmedex.liberty.idtoken;

/**
 * Represents the exception when the ID Token time stamp is invalid.
 */
public class InvalidTimestampException
    extends IDTokenException
{
    /**
     * Subclass of IDTokenException, so callers catching that type also catch this one.
     */
    public InvalidTimestampException(String message) {
        super(message);
    }
    
	public InvalidTimestampException(String message, Throwable cause) {
		super(message, cause);
	}    
}
