/*
 * Checked error with a string code beside the message; the cause is optional and is null in the
 * shorter constructor.
 */
package com.elreno.projects.middleware.pteid.exceptions;

public class CitizenDataException extends Exception {
	private final String errorCode;

	public CitizenDataException(String message, String errorCode) {
		this(message, errorCode, null);
	}

	public CitizenDataException(String message, String errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
