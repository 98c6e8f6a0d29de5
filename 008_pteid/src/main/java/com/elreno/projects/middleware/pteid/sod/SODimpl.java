/*
 * Checks an eID SOD in steps. Each public method is one step, and the caller chains them and
 * passes the results along, since the class keeps no state. The SOD's data-group hashes are
 * compared by position with hashes over the card's groups. The security object is rebuilt and
 * hashed, and that hash is compared with the SOD's and with the RSA signature. Then the signer
 * certificate's validity, issuer signature and OCSP status are checked.
 */
package com.elreno.projects.middleware.pteid.sod;

import com.elreno.project.cc.common.sod.exceptions.SODException;
import com.elreno.project.cc.common.sod.impl.SODSignedData;
import com.elreno.projects.middleware.pteid.enums.Errors;
import com.elreno.projects.middleware.pteid.exceptions.PteidOcspException;
import com.elreno.projects.middleware.pteid.exceptions.SODExceptions;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.icao.DataGroupHash;
import org.bouncycastle.asn1.icao.LDSSecurityObject;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** The steps of a SOD (EF.SOD: CMS signed data over an LDS security object) check. */
public class SODimpl {
	/** The OCSP responder's URL. */
	public static final String OCSP_URL = "pteid.ocsp.url";
	/**
	 * Common prefix of the codes: "ERR" + "04" + "03" + "-" gives ERR0403-, so a failed LDS
	 * comparison reads ERR0403-1000.
	 */
	private static final String CERROR = Errors.ID.toString() + Errors.P_SOD + Errors.C_SODIMPL + "-";

	public SODSignedData decodeSODfile(byte[] sodFile) throws SODExceptions {
		try {
			return new SODSignedData(sodFile);
		} catch (SODException e) {
			// A decoding failure in the library becomes ERR0403-0700, with the cause kept.
			throw new SODExceptions(e.getMessage(), CERROR + Errors.M_DECODESOD + Errors.R_00, e);
		}
	}

	/** The data-group hashes that the SOD holds, in its order. */
	public List<byte[]> getDGroupsSOD(SODSignedData sodData) throws SODExceptions {
		List<byte[]> hashes = new ArrayList<byte[]>();
		try {
			// Parses the content as an LDS security object and keeps only the hash bytes; the
			// group numbers are dropped, so the later comparison is by position.
			for (DataGroupHash h : LDSSecurityObject.getInstance(ASN1Primitive.fromByteArray(sodData.getContent())).getDatagroupHash())
				hashes.add(h.getDataGroupHashValue().getOctets());
		} catch (IOException | RuntimeException e) {
			// Parse errors and malformed structures both give ERR0403-0710.
			throw new SODExceptions(e.getMessage(), CERROR + Errors.M_DECODESOD + Errors.R_10, e);
		}
		return hashes;
	}

	public List<byte[]> hashDGroups(AlgorithmIdentifier digestAlg, List<byte[]> dataGroups) throws SODExceptions {
		List<byte[]> hashes = new ArrayList<byte[]>();
		// A new digest is looked up by the algorithm's OID string for each group; an unknown
		// algorithm gives ERR0403-0800.
		for (byte[] dg : dataGroups)
			hashes.add(digest(digestAlg).digest(dg));
		return hashes;
	}

	private MessageDigest digest(AlgorithmIdentifier digestAlg) throws SODExceptions {
		try {
			return MessageDigest.getInstance(digestAlg.getAlgorithm().getId());
		} catch (GeneralSecurityException e) {
			throw new SODExceptions(e.getMessage(), CERROR + Errors.M_HASHDGROUPS + Errors.R_00, e);
		}
	}

	public void validateDGroups(List<byte[]> hashesSOD, List<byte[]> hashes) throws SODExceptions {
		String mError = CERROR + Errors.M_VALIDATEDGROUPS;
		// The counts must agree first: lists of 3 and 2 give "The SOD holds 3 data groups, the
		// card 2" with ERR0403-0900.
		if (hashesSOD.size() != hashes.size())
			throw new SODExceptions("The SOD holds " + hashesSOD.size() + " data groups, the card " + hashes.size(), mError + Errors.R_00);
		// Compared by index, and the message counts from 1, so index 0 is reported as data group
		// 1; a mismatch gives ERR0403-0910.
		for (int i = 0; i < hashes.size(); i++)
			if (!Arrays.equals(hashesSOD.get(i), hashes.get(i)))
				throw new SODExceptions("Data group " + (i + 1) + " differs from the SOD", mError + Errors.R_10);
	}

	/** The hash of the LDS security object rebuilt from the data-group hashes, numbered from 1. */
	public byte[] buildHashLDS(AlgorithmIdentifier digestAlg, List<byte[]> hashes) throws SODExceptions {
		DataGroupHash[] groups = new DataGroupHash[hashes.size()];
		// Numbers the groups 1 to n in list order, so the rebuilt object matches the SOD's only
		// when the SOD numbers its groups the same way.
		for (int i = 0; i < groups.length; i++)
			groups[i] = new DataGroupHash(i + 1, new DEROctetString(hashes.get(i)));
		try {
			// Hashes the encoded object with the same algorithm; an encoding failure gives
			// ERR0403-0810.
			return digest(digestAlg).digest(new LDSSecurityObject(digestAlg, groups).getEncoded());
		} catch (IOException e) {
			throw new SODExceptions(e.getMessage(), CERROR + Errors.M_HASHDGROUPS + Errors.R_10, e);
		}
	}

	public void validateLDS(byte[] hashLDS, byte[] sodHashLDS) throws SODExceptions {
		if (!Arrays.equals(hashLDS, sodHashLDS))
			throw new SODExceptions("The LDS hash differs from the SOD", CERROR + Errors.M_VALIDATELDS + Errors.R_00);
	}

	/** Checks that sign is the certificate's RSA signature of hashLDS. */
	public void validateSignature(AlgorithmIdentifier signAlg, byte[] hashLDS, byte[] sign, Certificate cert) throws SODExceptions {
		String mError = CERROR + Errors.M_VALIDATESIGNATURE;
		// Only the rsaEncryption OID is accepted; any other algorithm gives ERR0403-1100.
		if (!PKCSObjectIdentifiers.rsaEncryption.equals(signAlg.getAlgorithm()))
			throw new SODExceptions("Unsupported signature algorithm " + signAlg.getAlgorithm(), mError + Errors.R_00);
		try {
			// Decrypting the signature with the public key under PKCS#1 v1.5 padding yields a
			// DigestInfo. Its digest must equal hashLDS, or the code is ERR0403-1110.
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
			if (!Arrays.equals(DigestInfo.getInstance(rsa.doFinal(sign)).getDigest(), hashLDS))
				throw new SODExceptions("Invalid SOD signature", mError + Errors.R_10);
		} catch (GeneralSecurityException | RuntimeException e) {
			// Crypto and parsing errors give ERR0403-1120. The SODExceptions thrown above is a
			// checked type that is not caught here, so it keeps code 1110.
			throw new SODExceptions(e.getMessage(), mError + Errors.R_20, e);
		}
	}

	public void validateCertificateChain(Certificate cert, Certificate issuer) throws SODExceptions {
		// Checks the certificate's dates against the current time, then its signature with the
		// issuer's key; either failure gives ERR0403-1200.
		try {
			((X509Certificate) cert).checkValidity();
			cert.verify(issuer.getPublicKey());
		} catch (GeneralSecurityException e) {
			throw new SODExceptions(e.getMessage(), CERROR + Errors.M_VALIDATECHAIN + Errors.R_00, e);
		}
	}

	/** Asks the OCSP responder at the URL that the setting pteid.ocsp.url gives; only "good", signed by the issuer, passes. */
	public void validateCertificateOCSP(Certificate cert, Certificate issuer) throws PteidOcspException {
		String mError = CERROR + Errors.M_VALIDATEOCSP;
		try {
			// The request names the certificate by SHA-1 hashes of the issuer's name and key plus
			// the certificate's serial number.
			CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
					new JcaX509CertificateHolder((X509Certificate) issuer), ((X509Certificate) cert).getSerialNumber());
			// The responder URL comes from the system property pteid.ocsp.url, which must be set
			// before the call.
			HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty(OCSP_URL)).openConnection();
			// Enabling output makes the connection send the encoded request as a POST body.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/ocsp-request");
			try (OutputStream out = con.getOutputStream()) {
				out.write(new OCSPReqBuilder().addRequest(id).build().getEncoded());
			}
			OCSPResp resp = new OCSPResp(con.getInputStream());
			// A response status other than successful gives ERR0403-1300.
			if (resp.getStatus() != OCSPResp.SUCCESSFUL)
				throw new PteidOcspException("OCSP response status " + resp.getStatus(), mError + Errors.R_00);
			BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
			// The response must be signed with the issuer's own key; otherwise the code is
			// ERR0403-1310.
			if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer.getPublicKey())))
				throw new PteidOcspException("Invalid OCSP response signature", mError + Errors.R_10);
			// Only an entry for this certificate counts, and the first such entry decides. Good
			// returns, revoked or unknown gives ERR0403-1320, and no matching entry gives
			// ERR0403-1330.
			for (SingleResp r : basic.getResponses()) {
				if (!r.getCertID().equals(id))
					continue;
				if (r.getCertStatus() == CertificateStatus.GOOD)
					return;
				throw new PteidOcspException(r.getCertStatus() instanceof RevokedStatus ? "Certificate revoked" : "Certificate status unknown", mError + Errors.R_20);
			}
			throw new PteidOcspException("No OCSP answer for the certificate", mError + Errors.R_30);
		} catch (IOException | OCSPException | OperatorCreationException | GeneralSecurityException e) {
			// Network, parsing and key errors give ERR0403-1340. The PteidOcspException thrown
			// above is not one of these types, so it keeps its own code.
			throw new PteidOcspException(e.getMessage(), mError + Errors.R_40, e);
		}
	}
}
