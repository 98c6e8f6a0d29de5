// Stands in for the Portuguese eID card and its card implementation (the PTeidInterface class that the
// inspector identifies): a virtual card whose contents are the card data (see CardTerminal): personal
// data and address fields, three PINs and PUKs (pin.N, puk.N; N = 0 authentication, 1 signature,
// 2 address; three tries each), a notepad, a photo file, and the keys, certificates and SOD that the
// issuer (pki.Issuer) made for it. Its state lasts until the card is
// detected anew (reinserted, or a reader chosen with setCardTerminal).
package com.elreno.components.scardinspector.cards;

import com.elreno.projects.middleware.pteid.beans.PteidAddress;
import com.elreno.projects.middleware.pteid.beans.PteidBean;
import com.elreno.projects.middleware.pteid.enums.Errors;
import com.elreno.projects.middleware.pteid.exceptions.CardDataException;
import com.elreno.projects.middleware.pteid.exceptions.CertificatesException;
import com.elreno.projects.middleware.pteid.exceptions.CitizenDataException;
import com.elreno.projects.middleware.pteid.exceptions.CryptException;
import com.elreno.projects.middleware.pteid.exceptions.NotepadException;
import com.elreno.projects.middleware.pteid.exceptions.PTAPIException;
import com.elreno.projects.middleware.pteid.exceptions.PinException;
import com.elreno.projects.middleware.pteid.exceptions.PteidOcspException;
import com.elreno.projects.middleware.pteid.exceptions.SODExceptions;
import com.elreno.projects.middleware.pteid.exceptions.WrongPinException;
import com.elreno.projects.middleware.pteid.interfaces.PTeidInterface;
import com.elreno.projects.middleware.pteid.managers.CryptManager;
import com.elreno.projects.middleware.pteid.managers.MyContentSigner;
import com.elreno.projects.middleware.pteid.sod.SodManager;
import com.elreno.projects.middleware.pteid.validations.PTeidValidator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

import pki.Issuer;

public class PTeidCard implements PTeidInterface {
	private static final int TRIES = 3, NOTEPAD_SIZE = 1000;
	private static final String CERROR = Errors.ID.toString() + Errors.P_IAS + Errors.C_CARD + "-";
	private final Properties data;
	private final String[] pins = new String[3], puks = new String[3];
	private final int[] pinTries = {TRIES, TRIES, TRIES}, pukTries = {TRIES, TRIES, TRIES};
	private String digest = "SHA1", notepad;
	private Issuer.Card card;

	public PTeidCard(Properties data) {
		this.data = data;
	}

	public void init() throws PTAPIException {
		for (int i = 0; i < 3; i++) {
			pins[i] = data.getProperty("pin." + i);
			puks[i] = data.getProperty("puk." + i);
		}
		notepad = data.getProperty("notepad", "");
		PteidBean id = new PteidBean(data);
		try {
			card = Issuer.card(id.getCardNumber(), id.getGivenName() + " " + id.getSurname(), dataGroups(new PteidAddress(data)).toArray(new byte[0][]));
		} catch (Exception e) {
			throw new PTAPIException("Cannot read the card: " + e.getMessage(), CERROR + Errors.M_CARDDATA + Errors.R_00, e);
		}
	}

	public void setDigestAlgorithm(String digestAlgorithm) {
		digest = digestAlgorithm;
	}

	public String getATR() {
		return data.getProperty("atr");
	}

	private static void checkId(int id) throws PinException {
		if (id < 0 || id > 2)
			throw new PinException("No PIN " + id, CERROR + Errors.M_PIN + Errors.R_00);
	}

	private static void check(int[] tries, String[] codes, int id, String value) throws PinException, WrongPinException {
		checkId(id);
		if (tries[id] == 0)
			throw new PinException("Blocked", CERROR + Errors.M_PIN + Errors.R_10);
		if (!codes[id].equals(value))
			throw new WrongPinException("Wrong code, tries left " + --tries[id], CERROR + Errors.M_PIN + Errors.R_20);
		tries[id] = TRIES;
	}

	private static void change(int[] tries, String[] codes, int id, String current, String value) throws PinException, WrongPinException {
		check(tries, codes, id, current);
		if (value == null || !value.matches("\\d{4,8}"))
			throw new PinException("A code has 4 to 8 digits", CERROR + Errors.M_PIN + Errors.R_30);
		codes[id] = value;
	}

	public int getPINtries(int pinId) throws PinException {
		checkId(pinId);
		return pinTries[pinId];
	}

	public int getPUKtries(int pinId) throws PinException {
		checkId(pinId);
		return pukTries[pinId];
	}

	public void setPIN(int pinId, String currentPIN, String newPIN) throws PinException, WrongPinException {
		change(pinTries, pins, pinId, currentPIN, newPIN);
	}

	public void setPUK(int pinId, String currentPUK, String newPUK) throws PinException, WrongPinException {
		change(pukTries, puks, pinId, currentPUK, newPUK);
	}

	public void insertPIN(int pinId, String pin) throws PinException, WrongPinException {
		check(pinTries, pins, pinId, pin);
	}

	/** The right PUK unblocks its PIN (all its tries back). */
	public void insertPUK(int pukId, String puk) throws PinException, WrongPinException {
		check(pukTries, puks, pukId, puk);
		pinTries[pukId] = TRIES;
	}

	public int getAuthPINtries() throws PinException {
		return getPINtries(0);
	}

	public void setAuthPIN_noCAP(String currentPIN, String newPIN) throws PinException, WrongPinException {
		setPIN(0, currentPIN, newPIN);
	}

	public void setAuthPIN(String currentPIN, String newPIN) throws PinException, WrongPinException {
		setPIN(0, currentPIN, newPIN);
	}

	public void insertAuthPIN(String pin) throws PinException, WrongPinException {
		insertPIN(0, pin);
	}

	public int getAuthPUKtries() throws PinException {
		return getPUKtries(0);
	}

	public void setAuthPUK(String currentPUK, String newPUK) throws PinException, WrongPinException {
		setPUK(0, currentPUK, newPUK);
	}

	public void insertAuthPUK(String puk) throws PinException, WrongPinException {
		insertPUK(0, puk);
	}

	public int getSignPINtries() throws PinException {
		return getPINtries(1);
	}

	public void setSignPIN(String currentPIN, String newPIN) throws PinException, WrongPinException {
		setPIN(1, currentPIN, newPIN);
	}

	public void insertSignPIN(String pin) throws PinException, WrongPinException {
		insertPIN(1, pin);
	}

	public int getSignPUKtries() throws PinException {
		return getPUKtries(1);
	}

	public void setSignPUK(String currentPUK, String newPUK) throws PinException, WrongPinException {
		setPUK(1, currentPUK, newPUK);
	}

	public void insertSignPUK(String puk) throws PinException, WrongPinException {
		insertPUK(1, puk);
	}

	public int getAddressPINtries() throws PinException {
		return getPINtries(2);
	}

	public void setAddressPIN(String currentPIN, String newPIN) throws PinException, WrongPinException {
		setPIN(2, currentPIN, newPIN);
	}

	public void insertAddressPIN(String pin) throws PinException, WrongPinException {
		insertPIN(2, pin);
	}

	public int getAddressPUKtries() throws PinException {
		return getPUKtries(2);
	}

	public void setAddressPUK(String currentPUK, String newPUK) throws PinException, WrongPinException {
		setPUK(2, currentPUK, newPUK);
	}

	public void insertAddressPUK(String puk) throws PinException, WrongPinException {
		insertPUK(2, puk);
	}

	public String getCIAinfo() {
		return data.getProperty("cia");
	}

	public byte[] getSOD() {
		return card.sod.clone();
	}

	public byte[] getPK_ICC_AA() {
		return card.aa.getPublic().getEncoded();
	}

	public boolean getActivatedState() {
		return Boolean.parseBoolean(data.getProperty("activated"));
	}

	public byte[] getAppletVersion() {
		return data.getProperty("applet", "").getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] encoded(X509Certificate cert) throws CertificatesException {
		try {
			return cert.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new CertificatesException(e.getMessage(), CERROR + Errors.M_CERTIFICATES + Errors.R_00, e);
		}
	}

	public byte[] getCertRoot() throws CertificatesException {
		return encoded(Issuer.ROOT);
	}

	public byte[] getCertSign() throws CertificatesException {
		return encoded(card.signCert);
	}

	public byte[] getCertAuth() throws CertificatesException {
		return encoded(card.authCert);
	}

	public byte[] getCertAuthSubCA() throws CertificatesException {
		return encoded(Issuer.AUTH_CA);
	}

	public byte[] getCertSignSubCA() throws CertificatesException {
		return encoded(Issuer.SIGN_CA);
	}

	/** The certificate, its sub-CA and the root; certName is "SIGN" or "AUTH". */
	public List<Certificate> getCertChain(String certName) throws CertificatesException {
		if ("SIGN".equals(certName))
			return Arrays.<Certificate>asList(card.signCert, Issuer.SIGN_CA, Issuer.ROOT);
		if ("AUTH".equals(certName))
			return Arrays.<Certificate>asList(card.authCert, Issuer.AUTH_CA, Issuer.ROOT);
		throw new CertificatesException("No certificate " + certName, CERROR + Errors.M_CERTIFICATES + Errors.R_10);
	}

	public PteidBean getPersonalData() {
		return new PteidBean(data);
	}

	public PteidAddress getPersonalAddress(String pin) throws CitizenDataException, WrongPinException {
		try {
			insertAddressPIN(pin);
		} catch (PinException e) {
			throw new CitizenDataException(e.getMessage(), e.getErrorCode(), e);
		}
		return new PteidAddress(data);
	}

	public byte[] getPhoto() throws CitizenDataException {
		try {
			return Files.readAllBytes(Paths.get(data.getProperty("photo", "")));
		} catch (IOException e) {
			throw new CitizenDataException("Cannot read the photo " + e.getMessage(), CERROR + Errors.M_CITIZENDATA + Errors.R_00, e);
		}
	}

	public String getNotepad() {
		return notepad;
	}

	/** Written with the authentication PIN, at most 1000 bytes (UTF-8). */
	public void setNotepad(String pin, byte[] text) throws NotepadException, WrongPinException {
		try {
			insertAuthPIN(pin);
		} catch (PinException e) {
			throw new NotepadException(e.getMessage(), e.getErrorCode(), e);
		}
		if (text.length > NOTEPAD_SIZE)
			throw new NotepadException("The notepad holds " + NOTEPAD_SIZE + " bytes", CERROR + Errors.M_NOTEPAD + Errors.R_00);
		notepad = new String(text, StandardCharsets.UTF_8);
	}

	private void pin(int pinId, String pin) throws CryptException, WrongPinException {
		try {
			insertPIN(pinId, pin);
		} catch (PinException e) {
			throw new CryptException(e.getMessage(), e.getErrorCode(), e);
		}
	}

	/** Signs data with key, digestAlg with RSA, and checks the signature against cert when given. */
	private static byte[] sign(Key key, Certificate cert, byte[] data, String digestAlg) throws CryptException, CertificatesException {
		try {
			Signature s = Signature.getInstance(digestAlg + "withRSA");
			s.initSign((PrivateKey) key);
			s.update(data);
			byte[] signature = s.sign();
			s.initVerify(cert);
			s.update(data);
			if (!s.verify(signature))
				throw new CertificatesException("The key does not match the certificate", CERROR + Errors.M_CERTIFICATES + Errors.R_20);
			return signature;
		} catch (GeneralSecurityException | ClassCastException e) {
			throw new CryptException(e.getMessage(), CERROR + Errors.M_CRYPT + Errors.R_00, e);
		}
	}

	public byte[] performDigitalSignature(String pin, byte[] data) throws CryptException, WrongPinException, CertificatesException {
		pin(1, pin);
		return sign(card.sign.getPrivate(), card.signCert, data, digest);
	}

	public byte[] performDigitalSignature(String pin, Key privatekey, Certificate certSign, byte[] data)
			throws CryptException, WrongPinException, CertificatesException {
		pin(1, pin);
		return sign(privatekey, certSign, data, digest);
	}

	/** SHA1 with RSA, as MyContentSigner names it; the result base64. */
	public byte[] performPKCS7(String pin, byte[] data) throws CryptException, WrongPinException, CertificatesException {
		pin(1, pin);
		String mError = CERROR + Errors.M_CRYPT, kept = digest;
		digest = "SHA1";
		try {
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new MyContentSigner(new CryptManager(this), pin, mError), card.signCert));
			gen.addCertificates(new JcaCertStore(getCertChain("SIGN")));
			return Base64.encode(gen.generate(new CMSProcessableByteArray(data), true).getEncoded());
		} catch (OperatorCreationException | CMSException | CertificateEncodingException | IOException e) {
			throw new CryptException(e.getMessage(), mError + Errors.R_10, e);
		} finally {
			digest = kept;
		}
	}

	public byte[] performDigitalAuthentication(String pin, byte[] data) throws CryptException, WrongPinException, CertificatesException {
		pin(0, pin);
		return sign(card.auth.getPrivate(), card.authCert, data, digest);
	}

	public byte[] performDigitalAuthentication(String pin, Key privatekey, Certificate certAuth, byte[] data)
			throws CryptException, WrongPinException, CertificatesException {
		pin(0, pin);
		return sign(privatekey, certAuth, data, digest);
	}

	/** The card's answer to a terminal's CVC: its SHA1-with-RSA signature with the active-authentication key. */
	public byte[] performCVCAuthentication(byte[] cvc) throws CryptException {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(card.aa.getPrivate());
			s.update(cvc);
			return s.sign();
		} catch (GeneralSecurityException e) {
			throw new CryptException(e.getMessage(), CERROR + Errors.M_CRYPT + Errors.R_20, e);
		}
	}

	/** Personal data, address, photo; the SOD adds the AA public key. */
	private List<byte[]> dataGroups(PteidAddress address) throws CitizenDataException {
		return new ArrayList<byte[]>(Arrays.asList(getPersonalData().toString().getBytes(StandardCharsets.UTF_8),
				address.toString().getBytes(StandardCharsets.UTF_8), getPhoto()));
	}

	/** Checks the SOD (when checkSod) against the data groups read now, the address with the address PIN. */
	public void validateSOD(boolean checkSod, String pin) throws PTAPIException {
		if (!checkSod)
			return;
		try {
			List<byte[]> groups = dataGroups(getPersonalAddress(pin));
			groups.add(getPK_ICC_AA());
			PTeidValidator.validateSOD(getSOD(), new SodManager(groups, Issuer.ROOT));
		} catch (SODExceptions e) {
			throw new PTAPIException(e.getMessage(), e.getErrorCode(), e);
		} catch (PteidOcspException e) {
			throw new PTAPIException(e.getMessage(), e.getErrorCode(), e);
		} catch (CitizenDataException e) {
			throw new PTAPIException(e.getMessage(), e.getErrorCode(), e);
		} catch (WrongPinException e) {
			throw new PTAPIException(e.getMessage(), e.getErrorCode(), e);
		}
	}
}
