// Stands in for the maker's CAP reader library (com.elreno.components.cap): a CAP PIN refused.
package com.elreno.components.cap.exceptions;

public class CAPPinException extends CAPException {
	public CAPPinException(String message, String errorCode) {
		super(message, errorCode);
	}
}
