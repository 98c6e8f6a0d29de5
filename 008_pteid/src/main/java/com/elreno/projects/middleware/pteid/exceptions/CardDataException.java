package com.elreno.projects.middleware.pteid.exceptions;

public class CardDataException extends Exception {
	private final String errorCode;

	public CardDataException(String message, String errorCode) {
		this(message, errorCode, null);
	}

	public CardDataException(String message, String errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
