package com.elreno.projects.middleware.pteid.exceptions;

public class WrongPinException extends Exception {
	private final String errorCode;

	public WrongPinException(String message, String errorCode) {
		this(message, errorCode, null);
	}

	public WrongPinException(String message, String errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
