/*
 * Checked error with a string code, which CryptManager builds from a caller's prefix plus reason
 * 10; the cause is optional.
 */
package com.elreno.projects.middleware.pteid.exceptions;

public class CryptException extends Exception {
	private final String errorCode;

	public CryptException(String message, String errorCode) {
		this(message, errorCode, null);
	}

	public CryptException(String message, String errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
