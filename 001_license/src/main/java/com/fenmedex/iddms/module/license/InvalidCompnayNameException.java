/*
 * Checked exception that LicenseUtil throws when a license has no usable EnterpriseName or a blank
 * company name is given.
 */
package com.fenmedex.iddms.module.license;

public class InvalidCompnayNameException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidCompnayNameException() {
		super();
	}

	public InvalidCompnayNameException(String msg) {
		super(msg);
	}

	public InvalidCompnayNameException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public InvalidCompnayNameException(Throwable cause) {
		super(cause);
	}

}
