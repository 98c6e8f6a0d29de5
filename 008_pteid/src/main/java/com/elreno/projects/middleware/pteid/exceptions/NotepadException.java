/*
 * Checked error with a string code beside the message; the shorter constructor leaves the cause
 * null.
 */
package com.elreno.projects.middleware.pteid.exceptions;

public class NotepadException extends Exception {
	private final String errorCode;

	public NotepadException(String message, String errorCode) {
		this(message, errorCode, null);
	}

	public NotepadException(String message, String errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
