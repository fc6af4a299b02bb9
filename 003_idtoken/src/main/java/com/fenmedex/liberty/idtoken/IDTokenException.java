package com.fenmedex.liberty.idtoken;

/**
 * Represents exception caused by dealing with ID Token.
 * <p>
 * To allow applications to ignore exceptions that should never be thrown, an
 * exception, <code>IDTokenRuntimeException</code>, is created as a runtime
 * exception to wrap checked exceptions.
 */
public class IDTokenException extends Exception {
	/**
	 * For failures with no underlying exception.
	 */
	public IDTokenException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying exception as the cause so its stack trace survives the wrapping.
	 */
	public IDTokenException(String message, Throwable cause) {
		super(message, cause);
	}
}
