/*
 * Drives PTAPI on a virtual card, with a local OCSP responder started once for the class. It
 * covers card detection, PIN and PUK counters, certificates and chains, citizen data, signatures,
 * SOD checks and the secure-messaging APDU builders, then the error codes behind each. The
 * pteid.card.* and pteid.ocsp.revoked properties steer the card and the responder and are cleared
 * after every test. Failures are asserted through fails. It demands the exact exception class and,
 * when a code is given, the value that getErrorCode returns.
 */
package com.elreno.projects.middleware.pteid;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.elreno.components.cap.exceptions.CAPPinException;
import com.elreno.project.cc.common.sod.impl.SODSignedData;
import com.elreno.projects.middleware.pteid.apdus.SMAPDU;
import com.elreno.projects.middleware.pteid.exceptions.*;
import com.elreno.projects.middleware.pteid.interfaces.PTeidInterface;
import com.elreno.projects.middleware.pteid.managers.CryptManager;
import com.elreno.projects.middleware.pteid.managers.MyContentSigner;
import com.elreno.projects.middleware.pteid.sod.SodManager;
import com.elreno.projects.middleware.pteid.utils.CertificatesUtils;
import com.elreno.projects.middleware.pteid.validations.PTeidValidator;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pki.Issuer;
import pki.OcspResponder;

/** What PTAPI, PTeidValidator and SMAPDU offer, on the virtual card of stubs/, then the rules and error paths they rest on. */
public class PTAPITest {
	/**
	 * Data signed in the signing tests; its text is also located inside the decoded PKCS#7 to pick
	 * the byte to corrupt.
	 */
	private static final byte[] DOC = "Documento".getBytes(StandardCharsets.UTF_8);
	private static HttpServer ocsp;

	@BeforeClass
	public static void startOcsp() throws Exception {
		ocsp = OcspResponder.start();
	}

	@AfterClass
	public static void stopOcsp() {
		// Stops the server at once, with no delay for open exchanges.
		ocsp.stop(0);
	}

	@After
	public void clearSettings() {
		// Clears every card setting a test may have set, so each test starts from the default
		// card.
		for (String k : new String[] {"present", "reader", "atr", "surname", "file"})
			System.clearProperty("pteid.card." + k);
		System.clearProperty("pteid.ocsp.revoked");
	}

	/**
	 * Unlike Runnable, run may throw checked exceptions, so constructor references and API calls
	 * fit directly.
	 */
	interface Call {
		void run() throws Exception;
	}

	/** The call fails with that exception type, and with that error code when one is given. */
	static void fails(Class<? extends Exception> type, String code, Call call) throws Exception {
		try {
			call.run();
			// fail throws an AssertionError, which is not an Exception, so the catch below cannot
			// swallow a call that did not fail.
			fail("expected " + type.getSimpleName());
		} catch (Exception e) {
			// Class equality, not instanceof: a subclass such as WrongPinException does not
			// satisfy an expected PinException; the caught exception's text becomes the failure
			// message.
			assertEquals(e.toString(), type, e.getClass());
			// The code is read by reflection, so the thrown class needs a public getErrorCode, or
			// the test errors with NoSuchMethodException.
			if (code != null)
				assertEquals(code, e.getClass().getMethod("getErrorCode").invoke(e));
		}
	}

	static X509Certificate cert(byte[] der) throws Exception {
		return CertificatesUtils.createX509certificate(der, "");
	}

	/**
	 * A fresh 2048-bit RSA pair on every call, used for a self-issued signing key and for a key
	 * that matches no card certificate.
	 */
	static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	@Test
	public void job14DetectionReaderAtrVersion() throws Exception {
		PTAPI api = new PTAPI();
		assertEquals("20121016.1630", PTAPI.getVersion());
		assertEquals("3B7D95000080318065B08311C0A983009000", api.getATR());
		assertEquals("Virtual PC/SC Reader 0", api.getListCardTerminals().get(0).getName());
		// A lower-case name still selects the listed reader, since freshData stays true.
		api.setCardTerminal("virtual pc/sc reader 0");
		assertTrue(api.freshData());
		api.setCardTerminal("auto");
		assertTrue(api.freshData());
		// Once the card reports itself absent, freshData turns false and reading the ATR fails
		// with ERR0101-0200.
		System.setProperty("pteid.card.present", "false");
		assertFalse(api.freshData());
		fails(PTAPIException.class, "ERR0101-0200", api::getATR);
	}

	@Test
	public void job15PinPukAndCapPin() throws Exception {
		PTAPI api = new PTAPI();
		fails(WrongPinException.class, "ERR0504-1420", () -> api.insertAuthPIN("0000"));
		// The one wrong PIN left two tries, so the counter starts at three.
		assertEquals(2, api.getAuthPINtries());
		api.insertAuthPIN("1111");
		// After the right PIN, the counter read through index 0 is back at three.
		assertEquals(3, api.getPINtries(0));
		for (int i = 0; i < 3; i++)
			fails(WrongPinException.class, null, () -> api.insertSignPIN("0000"));
		// After three wrong sign PINs even the right one is refused, now as a PinException rather
		// than a WrongPinException.
		fails(PinException.class, "ERR0504-1410", () -> api.insertSignPIN("2222"));
		// The PUK unblocks the sign PIN and restores three tries.
		api.insertSignPUK("22222222");
		assertEquals(3, api.getSignPINtries());
		api.setSignPIN("2222", "2468");
		// The new sign PIN is accepted through index 1.
		api.insertPIN(1, "2468");
		api.setAddressPUK("33333333", "87654321");
		api.setPUK(2, "87654321", "12345678");
		// The address PUK was changed twice, and the last value is the one accepted.
		api.insertAddressPUK("12345678");
		assertEquals(3, api.getAddressPUKtries());
		api.setAuthPIN("1111", "5555");
		api.insertAuthPIN("5555");
		// After setAuthPIN, the CAP side accepts the new PIN and returns 3.
		assertEquals(3, api.insertPINcap("5555"));
	}

	@Test
	public void job16CardDataCertificatesChains() throws Exception {
		PTAPI api = new PTAPI();
		assertTrue(api.getCIAinfo().startsWith("CIA"));
		assertTrue(api.getActivatedState());
		assertEquals("4.4.1", new String(api.getAppletVersion(), StandardCharsets.UTF_8));
		assertEquals("RSA", KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(api.getPK_ICC_AA())).getAlgorithm());
		X509Certificate root = cert(api.getCertRoot());
		// The root verifies with its own key, so it is self-signed.
		root.verify(root.getPublicKey());
		for (String name : new String[] {"SIGN", "AUTH"}) {
			// Chains run leaf, sub-CA, root, and each link is verified with the key of the next.
			List<Certificate> chain = api.getCertChain(name);
			assertEquals(cert(name.equals("SIGN") ? api.getCertSign() : api.getCertAuth()), chain.get(0));
			assertEquals(cert(name.equals("SIGN") ? api.getCertSignSubCA() : api.getCertAuthSubCA()), chain.get(1));
			assertEquals(root, chain.get(2));
			chain.get(0).verify(chain.get(1).getPublicKey());
			chain.get(1).verify(root.getPublicKey());
		}
	}

	@Test
	public void job17PersonalDataAddressPhotoNotepad() throws Exception {
		PTAPI api = new PTAPI();
		assertEquals("Exemplo Santos", api.getPersonalData().getSurname());
		assertEquals("12345678", api.getPersonalData().getDocumentNumber());
		fails(WrongPinException.class, null, () -> api.getPersonalAddress("0000"));
		assertEquals("Rua Augusta", api.getPersonalAddress("3333").getStreet());
		// Compared byte for byte with the stub image file.
		assertArrayEquals(Files.readAllBytes(new File("stubs/pteid-photo.png").toPath()), api.getPhoto());
		// Written under the PIN that job15 uses as the authentication PIN, then read back as text.
		api.setNotepad("1111", "Notas".getBytes(StandardCharsets.UTF_8));
		assertEquals("Notas", api.getNotepad());
	}

	@Test
	public void job18SignaturesPkcs7AuthenticationCvc() throws Exception {
		PTAPI api = new PTAPI();
		// Before setDigestAlgorithm is called, the signature is checked as SHA-1.
		PTeidValidator.validateCryptOperation(DOC, api.performDigitalSignature("2222", DOC), PTAPI.ALG_SHA1, api.getCertSign());
		api.setDigestAlgorithm(PTAPI.ALG_SHA256);
		PTeidValidator.validateCryptOperation(DOC, api.performDigitalSignature("2222", DOC), PTAPI.ALG_SHA256, api.getCertSign());
		PTeidValidator.validateCryptOperation(DOC, api.performDigitalAuthentication("1111", DOC), PTAPI.ALG_SHA256, api.getCertAuth());
		KeyPair own = keys();
		X509Certificate ownCert = Issuer.issue("Own", own.getPublic());
		// With an external key and certificate the digest is named by a plain string, not a PTAPI
		// constant, and the card PIN is still passed.
		PTeidValidator.validateCryptOperation(DOC, api.performDigitalSignature("2222", own.getPrivate(), ownCert, DOC), "SHA256", ownCert);
		PTeidValidator.validateCryptOperation(DOC, api.performDigitalAuthentication("1111", own.getPrivate(), ownCert, DOC), "SHA256", ownCert);
		byte[] p7 = api.performPKCS7("2222", DOC);
		// Validation then runs with no provider named BC registered.
		Security.removeProvider("BC");
		PTeidValidator.validatePKCS7(p7);
		byte[] tampered = Base64.decode(p7);
		// ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the content.
		// Flipping that byte's lowest bit changes the signed data and must fail with ERR0202-0620.
		tampered[new String(tampered, StandardCharsets.ISO_8859_1).indexOf("Documento")] ^= 1;
		fails(CryptException.class, "ERR0202-0620", () -> PTeidValidator.validatePKCS7(Base64.encode(tampered)));
		Signature aa = Signature.getInstance("SHA1withRSA");
		aa.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(api.getPK_ICC_AA())));
		aa.update(DOC);
		// CVC authentication yields a SHA1withRSA signature that verifies with the AA public key
		// read from the card.
		assertTrue(aa.verify(api.performCVCAuthentication(DOC)));
	}

	@Test
	public void job19SodWithOcsp() throws Exception {
		PTAPI api = new PTAPI();
		api.validateSOD(true, "3333");
		File revoked = File.createTempFile("revoked", ".txt");
		revoked.deleteOnExit();
		// Listing the SOD signer's serial number in this file makes the responder report it
		// revoked.
		Files.write(revoked.toPath(), Issuer.SOD_SIGNER.getSerialNumber().toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("pteid.ocsp.revoked", revoked.getPath());
		fails(PTAPIException.class, "ERR0403-1320", () -> api.validateSOD(true, "3333"));
		System.clearProperty("pteid.ocsp.revoked");
		System.setProperty("pteid.card.surname", "Outro");
		// A new PTAPI is built after the surname setting; its SOD check fails with ERR0403-0910.
		fails(PTAPIException.class, "ERR0403-0910", () -> new PTAPI().validateSOD(true, "3333"));
	}

	@Test
	public void job20SmApduBuilders() {
		assertArrayEquals(new byte[] {0, (byte) 0xCB, 0, (byte) 0xFF, 0x0A, (byte) 0xB6, 3, (byte) 0x83, 1, 0x44, 0x7F, 0x49, 2, (byte) 0x81, 0},
				SMAPDU.getDataPkIccAutMod());
		// The given bytes come after a fixed header: here {1, 2} ends the result.
		assertArrayEquals(new byte[] {0, 0x2A, 0, (byte) 0xBE, (byte) 0xD1, 1, 2}, SMAPDU.getPsoVerifyCert(new byte[] {1, 2}));
		// Here the single data byte 9 likewise ends the command.
		assertArrayEquals(new byte[] {0, 0x22, 0x41, (byte) 0xA6, (byte) 0x86, (byte) 0x83, 1, 0x32, (byte) 0x91, (byte) 0x81, (byte) 0x80, 9},
				SMAPDU.getMseSetSendKIFD(new byte[] {9}));
		assertArrayEquals(new byte[] {0, 0x22, 0x41, (byte) 0xA4, 0x0A, (byte) 0x83, 8, 7}, SMAPDU.getMseSetExternalAuth(new byte[] {7}));
		// Each call returns a fresh array: writing into one result leaves the next one still
		// starting with 0x80.
		SMAPDU.getGetChalange()[0] = 0;
		assertEquals((byte) 0x80, SMAPDU.getGetChalange()[0]);
	}

	// Rules and error paths

	@Test
	public void readerAndCardErrors() throws Exception {
		System.setProperty("pteid.card.reader", "");
		// With no reader, construction itself fails.
		fails(PTAPIException.class, "ERR0101-0100", PTAPI::new);
		System.clearProperty("pteid.card.reader");
		PTAPI api = new PTAPI();
		// An unknown terminal name still leaves fresh data readable.
		api.setCardTerminal("Outro leitor");
		assertTrue(api.freshData());
		System.setProperty("pteid.card.atr", "3B00");
		api.setCardTerminal("AUTO");
		// With this two-byte ATR set, the card is not accepted and getATR fails with ERR0101-0200.
		fails(PTAPIException.class, "ERR0101-0200", api::getATR);
		System.setProperty("pteid.card.file", "stubs/missing.properties");
		// A card file that does not exist gives the SCI-02 code rather than a PTAPI one.
		fails(PTAPIException.class, "SCI-02", api::getATR);
	}

	@Test
	public void pinAndPukRules() throws Exception {
		PTAPI api = new PTAPI();
		// Index 3 is outside the range that getPINtries accepts.
		fails(PinException.class, "ERR0504-1400", () -> api.getPINtries(3));
		// A two-digit new PIN is refused with ERR0504-1430.
		fails(PinException.class, "ERR0504-1430", () -> api.setAddressPIN("3333", "12"));
		api.insertAddressPIN("3333");
		fails(WrongPinException.class, null, () -> api.setAuthPUK("0", "12345678"));
		// The failed setAuthPUK already counted as one wrong PUK, leaving two tries. Two more
		// wrong ones block it, so even the right PUK then gets ERR0504-1410.
		assertEquals(2, api.getAuthPUKtries());
		fails(WrongPinException.class, null, () -> api.insertAuthPUK("0"));
		fails(WrongPinException.class, null, () -> api.insertAuthPUK("0"));
		fails(PinException.class, "ERR0504-1410", () -> api.insertAuthPUK("11111111"));
		for (int i = 0; i < 3; i++)
			fails(WrongPinException.class, null, () -> api.insertAddressPIN("0"));
		// A blocked address PIN gives the same code from both calls, each wrapped in its own
		// exception type.
		fails(CitizenDataException.class, "ERR0504-1410", () -> api.getPersonalAddress("3333"));
		fails(PTAPIException.class, "ERR0504-1410", () -> api.validateSOD(true, "3333"));
		// With false, the SOD check passes even while the address PIN is blocked.
		api.validateSOD(false, "3333");
		// A notepad of 1001 bytes is refused.
		fails(NotepadException.class, "ERR0504-1800", () -> api.setNotepad("1111", new byte[1001]));
		fails(WrongPinException.class, null, () -> api.setNotepad("0", new byte[1]));
	}

	@Test
	public void capPinFollowsOnlySetAuthPin() throws Exception {
		PTAPI api = new PTAPI();
		fails(WrongPinException.class, null, () -> api.setAuthPIN("0000", "5555"));
		fails(PinException.class, "ERR0504-1430", () -> api.setAuthPIN("1111", "12"));
		// While the card and CAP PINs agree, insertPINcap returns 3.
		assertEquals(3, api.insertPINcap("1111"));
		api.setAuthPIN_noCAP("1111", "5555");
		// setAuthPIN_noCAP leaves the CAP side unchanged: the CAP check refuses the new value, and
		// the old value now gives WrongPinException.
		fails(CAPPinException.class, null, () -> api.insertPINcap("5555"));
		fails(WrongPinException.class, null, () -> api.insertPINcap("1111"));
	}

	@Test
	public void cryptErrors() throws Exception {
		PTAPI api = new PTAPI();
		byte[] sig = api.performDigitalSignature("2222", DOC);
		// A signature made with the sign key fails against the auth certificate with ERR0202-0410.
		fails(CryptException.class, "ERR0202-0410", () -> PTeidValidator.validateCryptOperation(DOC, sig, "SHA1", api.getCertAuth()));
		fails(CryptException.class, "ERR0202-0420", () -> PTeidValidator.validateCryptOperation(DOC, sig, "NOSUCH", api.getCertSign()));
		// Three zero bytes are not a certificate, giving the conversion code ERR0202-040.
		fails(CertificatesException.class, "ERR0202-040", () -> PTeidValidator.validateCryptOperation(DOC, sig, "SHA1", new byte[3]));
		// A fresh private key that does not match the sign certificate is refused with
		// ERR0504-1620.
		fails(CertificatesException.class, "ERR0504-1620",
				() -> api.performDigitalSignature("2222", keys().getPrivate(), cert(api.getCertSign()), DOC));
		fails(CertificatesException.class, "ERR0504-1610", () -> api.getCertChain("OTHER"));
		// performPKCS7 checks the sign PIN: three wrong tries there block the plain signature,
		// even with the right PIN.
		for (int i = 0; i < 3; i++)
			fails(WrongPinException.class, null, () -> api.performPKCS7("0", DOC));
		fails(CryptException.class, "ERR0504-1410", () -> api.performDigitalSignature("2222", DOC));
		PTeidInterface refusing = mock(PTeidInterface.class);
		// The mocked card refuses PIN "0" with a WrongPinException.
		when(refusing.performDigitalSignature(eq("0"), any())).thenThrow(new WrongPinException("Wrong PIN", null));
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new MyContentSigner(new CryptManager(refusing), "0", "ERR"), cert(api.getCertSign())));
		try {
			// BouncyCastle wraps the content signer's exception in a RuntimeOperatorException,
			// keeping the WrongPinException as its cause.
			gen.generate(new CMSProcessableByteArray(DOC), true);
			fail();
		} catch (RuntimeOperatorException e) {
			assertEquals(WrongPinException.class, e.getCause().getClass());
		}
	}

	@Test
	public void sodChecks() throws Exception {
		PTAPI api = new PTAPI();
		byte[] sod = api.getSOD();
		// Data groups in the SOD's order: personal data, address, photo, AA key. The first two are
		// taken as their toString text in UTF-8.
		List<byte[]> groups = new ArrayList<byte[]>(Arrays.asList(api.getPersonalData().toString().getBytes(StandardCharsets.UTF_8),
				api.getPersonalAddress("3333").toString().getBytes(StandardCharsets.UTF_8), api.getPhoto(), api.getPK_ICC_AA()));
		X509Certificate root = cert(api.getCertRoot());
		PTeidValidator.validateSOD(sod, new SodManager(groups, root));
		fails(SODExceptions.class, "ERR0403-0700", () -> PTeidValidator.validateSOD(new byte[] {1, 2}, new SodManager(groups, root)));
		// Leaving out the last group gives ERR0403-0900.
		fails(SODExceptions.class, "ERR0403-0900", () -> PTeidValidator.validateSOD(sod, new SodManager(groups.subList(0, 3), root)));
		// The sign sub-CA is not the SOD signer's issuer, giving ERR0403-1200.
		fails(SODExceptions.class, "ERR0403-1200", () -> PTeidValidator.validateSOD(sod, new SodManager(groups, cert(api.getCertSignSubCA()))));
		byte[] badSignature = sod.clone();
		byte[] signature = new SODSignedData(sod).getSignature();
		// Finds the signature inside the SOD by its ISO-8859-1 text and flips one bit nine bytes
		// into it; any code in the ERR0403-11 range is accepted.
		badSignature[new String(sod, StandardCharsets.ISO_8859_1).indexOf(new String(signature, StandardCharsets.ISO_8859_1)) + 9] ^= 1;
		try {
			PTeidValidator.validateSOD(badSignature, new SodManager(groups, root));
			fail();
		} catch (SODExceptions e) {
			assertTrue(e.getErrorCode(), e.getErrorCode().startsWith("ERR0403-11"));
		}
		String url = System.getProperty("pteid.ocsp.url");
		// Port 1 on localhost serves as an unreachable OCSP address, so the check fails with
		// ERR0403-1340; the previous address is put back afterward.
		System.setProperty("pteid.ocsp.url", "http://localhost:1/ocsp");
		try {
			fails(PteidOcspException.class, "ERR0403-1340", () -> PTeidValidator.validateSOD(sod, new SodManager(groups, root)));
		} finally {
			System.setProperty("pteid.ocsp.url", url);
		}
	}
}
