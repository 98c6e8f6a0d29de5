/*
 * Adapts a card signing call to BouncyCastle's ContentSigner: the caller writes the bytes to be
 * signed into the stream from getOutputStream, and getSignature passes those bytes, the stored PIN
 * and error string to CryptManager.performDigitalSignature and returns its result. getOutputStream
 * must be called first, since the buffer is only created there.
 */
package com.elreno.projects.middleware.pteid.managers;

import com.elreno.projects.middleware.pteid.exceptions.CryptException;
import com.elreno.projects.middleware.pteid.exceptions.WrongPinException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.RuntimeOperatorException;

public class MyContentSigner implements ContentSigner{
	private ByteArrayOutputStream baos;
	private String pin;
	private CryptManager cryptManager;
	private String mError;
	private static final Log LOG = LogFactory.getLog(MyContentSigner.class);
	
	public MyContentSigner(CryptManager cryptManager, String p_pin, String mError) {
		this.pin = p_pin;
		this.cryptManager = cryptManager;
		this.mError = mError;
		
	}
	
	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		// Always reports sha1WithRSA; cryptManager is not asked which algorithm it uses.
		return new AlgorithmIdentifier(OIWObjectIdentifiers.sha1WithRSA);
	}

	@Override
	public OutputStream getOutputStream() {
		// Each call replaces the buffer, discarding bytes written before.
		baos = new ByteArrayOutputStream();
		return baos;
	}

	@Override
	public byte[] getSignature() {
		byte[] pkcs1 = null;
		try {
			pkcs1 = cryptManager.performDigitalSignature(pin, baos.toByteArray(), mError);
		} catch (CryptException e) {
			LOG.error(e.getMessage());
			// getSignature cannot throw checked exceptions, so both are rethrown as
			// RuntimeOperatorException with the original as cause.
			throw new RuntimeOperatorException(e.getMessage(), e);
		} catch (WrongPinException e) {
			LOG.error(e.getMessage());
			throw new RuntimeOperatorException(e.getMessage(), e);
		}
		return pkcs1;
	}
}
