/*
 * Checked error with a string code beside the message; the two-argument form leaves the cause
 * null.
 */
package com.elreno.projects.middleware.pteid.exceptions;

public class PTAPIException extends Exception {
	private final String errorCode;

	public PTAPIException(String message, String errorCode) {
		this(message, errorCode, null);
	}

	public PTAPIException(String message, String errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
