/*
 * Checked error that carries a string code next to its message, without a cause.
 */
package com.elreno.projects.middleware.pteid.exceptions;

public class WrongPinException extends Exception {
	private final String errorCode;

	public WrongPinException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
