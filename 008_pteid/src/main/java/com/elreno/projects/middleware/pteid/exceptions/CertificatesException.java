/*
 * Checked error that carries a string code next to its message; the two-argument constructor
 * passes a null cause.
 */
package com.elreno.projects.middleware.pteid.exceptions;

public class CertificatesException extends Exception {
	private final String errorCode;

	public CertificatesException(String message, String errorCode) {
		this(message, errorCode, null);
	}

	public CertificatesException(String message, String errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
