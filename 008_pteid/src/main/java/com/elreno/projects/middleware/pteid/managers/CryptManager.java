package com.elreno.projects.middleware.pteid.managers;

import com.elreno.projects.middleware.pteid.enums.Errors;
import com.elreno.projects.middleware.pteid.exceptions.CertificatesException;
import com.elreno.projects.middleware.pteid.exceptions.CryptException;
import com.elreno.projects.middleware.pteid.exceptions.WrongPinException;
import com.elreno.projects.middleware.pteid.interfaces.PTeidInterface;

/** Signs with the signature key of a card (used by MyContentSigner for PKCS#7). */
public class CryptManager {
	private final PTeidInterface card;

	public CryptManager(PTeidInterface card) {
		this.card = card;
	}

	/** The card's signature over data, after the signature PIN; failures carry mError. */
	public byte[] performDigitalSignature(String pin, byte[] data, String mError) throws CryptException, WrongPinException {
		try {
			return card.performDigitalSignature(pin, data);
		} catch (CertificatesException e) {
			throw new CryptException(e.getMessage(), mError + Errors.R_10, e);
		}
	}
}
