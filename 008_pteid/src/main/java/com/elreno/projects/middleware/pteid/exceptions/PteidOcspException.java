/*
 * Checked error from the OCSP step, with codes such as ERR0403-1340; the shorter constructor
 * leaves the cause null.
 */
package com.elreno.projects.middleware.pteid.exceptions;

public class PteidOcspException extends Exception {
	private final String errorCode;

	public PteidOcspException(String message, String errorCode) {
		this(message, errorCode, null);
	}

	public PteidOcspException(String message, String errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
