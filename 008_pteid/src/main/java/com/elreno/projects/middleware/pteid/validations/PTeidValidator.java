/*
 * Checks signatures and signed card data and turns every failure into an exception that carries an
 * error code. Each code is CERROR, then a per-method code, then a result code.
 * validateCryptOperation verifies a raw signature with a certificate's public key. validateSOD
 * rebuilds the data group hashes and the LDS hash from the manager's data and compares them with
 * the decoded SOD file. It then checks the SOD signature, the chain to the manager's root
 * certificate, and OCSP status. validatePKCS7 checks every signer of a Base64 CMS structure
 * against its embedded certificate.
 */
package com.elreno.projects.middleware.pteid.validations;

import com.elreno.project.cc.common.sod.exceptions.SODException;
import com.elreno.project.cc.common.sod.impl.SODSignedData;
import com.elreno.project.cc.common.sod.util.AlgorithmUtil;
import com.elreno.projects.middleware.pteid.enums.Errors;
import com.elreno.projects.middleware.pteid.exceptions.CertificatesException;
import com.elreno.projects.middleware.pteid.exceptions.CryptException;
import com.elreno.projects.middleware.pteid.exceptions.PteidOcspException;
import com.elreno.projects.middleware.pteid.exceptions.SODExceptions;
import com.elreno.projects.middleware.pteid.sod.SODimpl;
import com.elreno.projects.middleware.pteid.sod.SodManager;
import com.elreno.projects.middleware.pteid.utils.CertificatesUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

/**
 * Holds only static methods; the private constructor blocks instantiation.
 */
public final class PTeidValidator {

	private static final Log LOG = LogFactory.getLog(PTeidValidator.class);
	
	/**
	 * Shared prefix for error codes; each method adds its own method code and then a result code
	 * such as R_10.
	 */
	private final static String CERROR=Errors.ID.toString() +Errors.P_VALIDATIONS + Errors.C_PTVALIDATOR +"-";
	
	private PTeidValidator(){
		
	}

	/**
	 * 
	 * @param originalData original data
	 * @param encryptedData encrypted data
	 * @param algorithm algorithm
	 * @param certificate Certificate in byte[]
	 * @throws CryptException Error in Cryptographic operation
	 */	
	public static final void validateCryptOperation(byte[] originalData,byte[] encryptedData,String algorithm,byte[] certificate) throws CryptException, CertificatesException {
		String mError = CERROR + Errors.M_VALIDATECRYPTOPERATION;
		
		// Parses the bytes as an X.509 certificate, passing mError plus SR_0 as the code to report
		// if parsing fails, then delegates to the Certificate overload.
		Certificate x509cert = CertificatesUtils.createX509certificate(certificate, mError + Errors.SR_0);

		validateCryptOperation(originalData, encryptedData, algorithm, x509cert);
	}
	
	/**
	 * 
	 * @param originalData Original DATA
	 * @param encryptedData Encrypted DATA
	 * @param algorithm Algorithm
	 * @param certificate Certificate
	 * @throws CryptException Error in Cryptographic operation
	 */
	public static final void validateCryptOperation(byte[] originalData,byte[] encryptedData,String algorithm,Certificate certificate) throws CryptException, CertificatesException {
		String mError = CERROR + Errors.M_VALIDATECRYPTOPERATION;
		try {
			// Set up signature verification
			LOG.debug("Get algorithm for Signature");
			PublicKey publicKey = certificate.getPublicKey();
			// The JCA name is built from the digest name and the key's algorithm, so "SHA256" with
			// an RSA key gives "SHA256withRSA". Despite the variable name, any key algorithm the
			// providers support works here.
			Signature rsa = Signature.getInstance(algorithm + "with" + publicKey.getAlgorithm());
			rsa.initVerify(publicKey);

			// Update data to verify
			LOG.debug("internally perform hash in originalData");
			// Signature hashes the input itself, so originalData must be the raw signed bytes, not
			// a precomputed digest.
			rsa.update(originalData);
			
			// Verify signature
			LOG.debug("Perform verify");
			boolean result = rsa.verify(encryptedData);
			
			// A signature that does not match returns false rather than throwing, so it is mapped
			// to R_10 here; the thrown failures below map to R_20, R_30 and R_40.
			if (!result)
				throw new CryptException("Invalid digital signature",mError+Errors.R_10);
			LOG.debug("Digital Signature is valid");
		} catch (NoSuchAlgorithmException e) {
			throw new CryptException(e.getMessage(),mError + Errors.R_20,e);
		} catch (InvalidKeyException e) {
			throw new CryptException(e.getMessage(),mError + Errors.R_30,e);
		} catch (SignatureException e) {
			throw new CryptException(e.getMessage(),mError + Errors.R_40,e);
		}
	}

	/**
	 * 
	 * @param sodFile byte[] SOD file (full)
	 * @param sodManager SODManager
	 * @throws SODExceptions SOD check unsuccessfully
	 * @throws PteidOcspException OCSP failed
	 */
	public static void validateSOD(byte[] sodFile, SodManager sodManager) throws SODExceptions, PteidOcspException{
		String mError = CERROR + Errors.M_VALIDATESOD;
		
		SODimpl sodimpl = new SODimpl();
		// Decoding happens outside the try block, so anything it throws is not wrapped into
		// SODExceptions by this method.
		SODSignedData sodData = sodimpl.decodeSODfile(sodFile);
		try {
			// digest algorithm to be used on the hash
			AlgorithmIdentifier digestAlgOID = new AlgorithmIdentifier((ASN1Sequence) sodData.getDigestAlgorithms().getObjectAt(0).toASN1Primitive());
			
			// signature(digital signature) algorithm
			AlgorithmIdentifier signAlgOID = AlgorithmUtil.createSignatureAlgorithmFromOID(sodData.getSignatureAlgorithm());
			
			List<byte[]> listDGsod = sodimpl.getDGroupsSOD(sodData);			
			// The manager's data groups are hashed fresh, and validateDGroups then compares these
			// hashes with the ones stored in the SOD.
			List<byte[]> listHashDG = sodimpl.hashDGroups(digestAlgOID, sodManager.getListDataGroups());
			
			sodimpl.validateDGroups(listDGsod,listHashDG);
			
			// The LDS hash is built from the computed data group hashes, not from the SOD's, then
			// compared with the signed content.
			byte[] hashLDS = sodimpl.buildHashLDS(digestAlgOID, listHashDG);
			
			byte[] sodHashLDS = sodData.getDataToSign();
			
			sodimpl.validateLDS(hashLDS, sodHashLDS);
			
			// SOD certificate
			byte[] sodCertbytes = sodData.getCertificates().getObjectAt(0).toASN1Primitive().getEncoded();
			Certificate sodCert = CertificatesUtils.createX509certificate(sodCertbytes,mError+Errors.SR_0);
	
			byte[] sodSign = sodData.getSignature();
			
			// The signature is checked over the locally built hashLDS, which the previous step has
			// already matched to the SOD content.
			sodimpl.validateSignature(signAlgOID, hashLDS, sodSign, sodCert);
			
			// Validate chain
			Certificate issuerCert = sodManager.getRootCertificate();
		
			// The chain and OCSP checks both use the manager's root certificate as the issuer of
			// the SOD certificate.
			sodimpl.validateCertificateChain(sodCert, issuerCert);
			
			sodimpl.validateCertificateOCSP(sodCert, issuerCert);
						
		} catch (SODException e) {
			throw new SODExceptions(e.getMessage(),mError+Errors.R_10,e);
		} catch (IOException e) {
			throw new SODExceptions(e.getMessage(),mError+Errors.R_20,e);
		} catch (CertificatesException e) {
			// Certificate errors keep their own error code instead of getting a code from this
			// method.
			throw new SODExceptions(e.getMessage(),e.getErrorCode(),e);
		} 
		
	}
	
	/**
	 * Method to validate PKCS7 signature
	 * @param p7 Pkcs7 signature
	 * @throws CryptException
	 * @throws CertificatesException
	 */
	public static void validatePKCS7(byte[] p7) throws CryptException, CertificatesException{
		String mError = CERROR + Errors.M_VALIDATEPKCS7;
		// Registers Bouncy Castle only when it is absent, because the verifier below asks for
		// provider "BC" by name.
		if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());

		try {
			// The input is expected as Base64 text, not raw DER.
			byte[] decodeP7 = Base64.decode(p7);
			CMSSignedData cmsignedData = new CMSSignedData(decodeP7);
			Store certs = cmsignedData.getCertificates();
			SignerInformationStore signers = cmsignedData.getSignerInfos();
			Collection<?> collectionSigners = signers.getSigners();
			// A structure with no signers is rejected rather than passing vacuously.
			if (collectionSigners.isEmpty()){
				LOG.error("Invalid PKCS7");
				throw new CryptException("Invalid PKCS7",mError+Errors.R_00);
			}
			Iterator<?> it = collectionSigners.iterator();
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				// The certificate is looked up by the signer's identifier, and only the first
				// match is used.
				Collection<?> certCollection = certs.getMatches(signer.getSID());
				if (certCollection.isEmpty()){
					LOG.error("Invalid PKCS7");
					throw new CryptException("Invalid PKCS7",mError+Errors.R_00);
				}
				Iterator<?> certIt = certCollection.iterator();
				X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
				// Every signer must verify. Missing signers, missing certificates and bad
				// signatures all report the same R_00 code.
				if(!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certHolder))){
					LOG.error("Invalid PKCS7");
					throw new CryptException("Invalid PKCS7",mError+Errors.R_00);
				}
			}
			LOG.info("Valid PKCS7");
		} catch (OperatorCreationException e) {
			throw new CryptException(e.getMessage(),mError + Errors.R_10,e); 
		} catch (CMSException e) {
			throw new CryptException(e.getMessage(),mError + Errors.R_20,e); 
		} catch (CertificateException e) {
			throw new CryptException(e.getMessage(),mError + Errors.R_30,e); 
		}
	}

}
