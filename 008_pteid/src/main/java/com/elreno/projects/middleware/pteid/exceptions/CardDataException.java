/*
 * Checked error that carries a string code next to its message and has no cause.
 */
package com.elreno.projects.middleware.pteid.exceptions;

public class CardDataException extends Exception {
	private final String errorCode;

	public CardDataException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
