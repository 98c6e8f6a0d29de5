// Stands in for the maker's CAP reader library (com.elreno.components.cap): finds the CAP function of a
// reader; the card data (see CardTerminal) holds its CAP PIN under cap.pin.
package com.elreno.components.cap.identify;

import com.elreno.components.cap.CAPInterface;
import com.elreno.components.cap.exceptions.CAPException;
import com.elreno.components.smartcard.CardException;
import com.elreno.components.smartcard.CardTerminal;

public final class IdentifyCAP {
	private IdentifyCAP() {
	}

	public static CAPInterface identifyCardCAP(CardTerminal terminal, String errorCode) throws CAPException {
		try {
			String pin = CardTerminal.card().getProperty("cap.pin");
			if (pin == null)
				throw new CAPException("No CAP function in " + terminal.getName(), errorCode + "-01");
			return new CAPInterface(pin, errorCode);
		} catch (CardException e) {
			throw new CAPException(e.getMessage(), errorCode + "-01");
		}
	}
}
