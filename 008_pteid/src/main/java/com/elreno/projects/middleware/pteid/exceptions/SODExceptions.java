/*
 * Checked error whose code, as SODimpl builds it, looks like ERR0403-0900; the shorter constructor
 * leaves the cause null.
 */
package com.elreno.projects.middleware.pteid.exceptions;

public class SODExceptions extends Exception {
	private final String errorCode;

	public SODExceptions(String message, String errorCode) {
		this(message, errorCode, null);
	}

	public SODExceptions(String message, String errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
