// Stands in for the maker's CAP reader library (com.elreno.components.cap): the CAP function of the
// virtual reader, which keeps its own CAP PIN (three tries).
package com.elreno.components.cap;

import com.elreno.components.cap.exceptions.CAPPinException;

public class CAPInterface {
	private static final int TRIES = 3;
	private final String errorCode;
	private String pin;
	private int tries = TRIES;

	public CAPInterface(String pin, String errorCode) {
		this.pin = pin;
		this.errorCode = errorCode;
	}

	public void setPINcap(String newPin) {
		pin = newPin;
		tries = TRIES;
	}

	/** Checks the CAP PIN; returns the tries left. */
	public int insertPINcap(String p) throws CAPPinException {
		if (tries == 0)
			throw new CAPPinException("CAP PIN blocked", errorCode + "-02");
		if (!pin.equals(p))
			throw new CAPPinException("Wrong CAP PIN, tries left " + --tries, errorCode + "-03");
		return tries = TRIES;
	}
}
