// Stands in for the maker's smart-card library (com.elreno.components.smartcard): a reader failure.
package com.elreno.components.smartcard;

public class CardException extends Exception {
	public CardException(String message, Throwable cause) {
		super(message, cause);
	}
}
