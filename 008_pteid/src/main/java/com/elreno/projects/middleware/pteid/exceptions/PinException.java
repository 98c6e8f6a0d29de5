package com.elreno.projects.middleware.pteid.exceptions;

public class PinException extends Exception {
	private final String errorCode;

	public PinException(String message, String errorCode) {
		this(message, errorCode, null);
	}

	public PinException(String message, String errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
