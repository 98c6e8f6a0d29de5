// Stands in for the maker's card-identification library (com.elreno.components.scardinspector): its exception.
package com.elreno.components.scardinspector.exceptions;

public class CardTerminalUtilsException extends Exception {
	private final String errorCode;

	public CardTerminalUtilsException(String message, String errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
