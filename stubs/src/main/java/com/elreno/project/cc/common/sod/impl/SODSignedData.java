// Stands in for the maker's SOD library (com.elreno.project.cc.common.sod): an EF.SOD, a CMS SignedData
// over an LDS security object with one signer signing the content directly, decoded with BouncyCastle.
package com.elreno.project.cc.common.sod.impl;

import com.elreno.project.cc.common.sod.exceptions.SODException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;

public class SODSignedData {
	private final SignedData signedData;
	private final SignerInfo signer;

	public SODSignedData(byte[] sod) throws SODException {
		try {
			signedData = SignedData.getInstance(ContentInfo.getInstance(ASN1Primitive.fromByteArray(sod)).getContent());
			signer = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
		} catch (IOException | RuntimeException e) {
			throw new SODException("Not a SOD: " + e.getMessage(), e);
		}
	}

	public ASN1Set getDigestAlgorithms() {
		return signedData.getDigestAlgorithms();
	}

	/** The signer's signature algorithm OID, dotted. */
	public String getSignatureAlgorithm() {
		return signer.getDigestEncryptionAlgorithm().getAlgorithm().getId();
	}

	public ASN1Set getCertificates() {
		return signedData.getCertificates();
	}

	public byte[] getSignature() {
		return signer.getEncryptedDigest().getOctets();
	}

	/** The signed content: the LDS security object. */
	public byte[] getContent() {
		return ((ASN1OctetString) signedData.getEncapContentInfo().getContent()).getOctets();
	}

	/** The hash that the signer signed: the content's, with the signer's digest algorithm. */
	public byte[] getDataToSign() throws SODException {
		try {
			return MessageDigest.getInstance(signer.getDigestAlgorithm().getAlgorithm().getId()).digest(getContent());
		} catch (GeneralSecurityException e) {
			throw new SODException(e.getMessage(), e);
		}
	}
}
