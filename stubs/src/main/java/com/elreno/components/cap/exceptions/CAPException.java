// Stands in for the maker's CAP reader library (com.elreno.components.cap): its exception.
package com.elreno.components.cap.exceptions;

public class CAPException extends Exception {
	private final String errorCode;

	public CAPException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
