// Library example of part 008: a caller of PTAPI reading the virtual card in the virtual reader (stand-ins
// in stubs/), with the OCSP stand-in. The PINs are taken from the card data, as from the holder's PIN letter.
package examples;

import com.elreno.components.smartcard.CardTerminal;
import com.elreno.projects.middleware.pteid.PTAPI;
import com.elreno.projects.middleware.pteid.apdus.SMAPDU;
import com.elreno.projects.middleware.pteid.utils.CertificatesUtils;
import com.elreno.projects.middleware.pteid.validations.PTeidValidator;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import pki.Issuer;
import pki.OcspResponder;

/**
 * Each step prints one line, and steps that should fail go through refused. An unexpected
 * acceptance therefore shows as NOT refused instead of stopping the run, while a failure in any
 * unguarded step ends main.
 */
public final class PteidExample {
	private PteidExample() {
	}

	interface Call {
		Object run() throws Exception;
	}

	static void show(String what, Object value) {
		System.out.println(what + ": " + value);
	}

	/** Runs a call that must be refused and shows how. */
	static void refused(String what, Call call) {
		try {
			call.run();
			show(what, "NOT refused");
		} catch (Exception e) {
			Object code;
			try {
				// The error code is fetched by reflection because the thrown types share no common
				// supertype that declares getErrorCode. An exception without a public method of
				// that name, or one whose call fails, shows "-".
				code = e.getClass().getMethod("getErrorCode").invoke(e);
			} catch (ReflectiveOperationException r) {
				code = "-";
			}
			show(what, "refused, " + e.getClass().getSimpleName() + " \"" + e.getMessage() + "\" [" + code + "]");
		}
	}

	static String subject(byte[] cert) throws Exception {
		return CertificatesUtils.createX509certificate(cert, "").getSubjectX500Principal().getName();
	}

	public static void main(String[] args) throws Exception {
		HttpServer ocsp = OcspResponder.start();
		try {
			run();
		} finally {
			ocsp.stop(0);
		}
	}

	static void run() throws Exception {
		Properties letter = CardTerminal.card();
		// The PINs come from the same card data the virtual reader uses. Their indices 0, 1 and 2
		// match the numbers passed later to getPINtries, setPIN and getPUKtries.
		String auth = letter.getProperty("pin.0"), sign = letter.getProperty("pin.1"), address = letter.getProperty("pin.2");
		PTAPI api = new PTAPI();

		show("PTAPI version", PTAPI.getVersion());
		show("ATR", api.getATR());
		String reader = api.getListCardTerminals().get(0).getName();
		show("Readers", api.getListCardTerminals().size() + ", first " + reader);
		api.setCardTerminal("AUTO");
		show("Reader AUTO, card found", api.freshData());
		api.setCardTerminal(reader);
		show("Reader " + reader + ", card found", api.freshData());
		// CardTerminal.card lays every pteid.card.* system property over the card file, so this
		// makes isCardPresent false. Clearing the property afterwards brings the card back for all
		// later steps.
		System.setProperty("pteid.card.present", "false");
		show("Card removed, card found", api.freshData());
		refused("ATR with no card", api::getATR);
		System.clearProperty("pteid.card.present");

		show("PIN tries auth/sign/address", api.getAuthPINtries() + "/" + api.getSignPINtries() + "/" + api.getAddressPINtries());
		show("PUK tries auth/sign/address", api.getAuthPUKtries() + "/" + api.getSignPUKtries() + "/" + api.getAddressPUKtries());
		refused("Wrong authentication PIN", () -> { api.insertAuthPIN("0000"); return null; });
		show("Authentication PIN tries", api.getPINtries(0));
		api.insertAuthPIN(auth);
		show("Right PIN, tries", api.getAuthPINtries());
		// Four wrong tries come first so that the next step can show the right PIN refused while
		// blocked, before the PUK unblocks it.
		for (int i = 1; i <= 4; i++)
			refused("Wrong signature PIN, try " + i, () -> { api.insertSignPIN("0000"); return null; });
		refused("Right signature PIN while blocked", () -> { api.insertSignPIN(sign); return null; });
		api.insertSignPUK(letter.getProperty("puk.1"));
		show("Unblocked with the PUK, signature PIN tries", api.getSignPINtries());
		api.setSignPIN(sign, "2468");
		refused("Old signature PIN after the change", () -> { api.insertSignPIN(sign); return null; });
		// The signature PIN is set back to its letter value because every later signature passes
		// sign.
		api.setPIN(1, "2468", sign);
		api.setAddressPUK(letter.getProperty("puk.2"), "87654321");
		api.insertAddressPUK("87654321");
		show("Address PUK changed, PUK tries", api.getPUKtries(2));
		api.setAuthPIN(auth, "1357");
		show("Authentication PIN 1357 with the CAP reader, CAP tries left", api.insertPINcap("1357"));
		refused("CAP with the old PIN", () -> api.insertPINcap(auth));
		// The authentication PIN is restored as well, since the notepad and authentication steps
		// below pass auth.
		api.setAuthPIN("1357", auth);

		show("CIA", api.getCIAinfo());
		show("Activated", api.getActivatedState());
		show("Applet version", new String(api.getAppletVersion(), StandardCharsets.UTF_8));
		show("PK_ICC_AA", api.getPK_ICC_AA().length + " bytes");
		show("Root", subject(api.getCertRoot()));
		show("Authentication sub-CA", subject(api.getCertAuthSubCA()));
		show("Signature sub-CA", subject(api.getCertSignSubCA()));
		show("Authentication", subject(api.getCertAuth()));
		show("Signature", subject(api.getCertSign()));
		for (String chain : new String[] {"SIGN", "AUTH"})
			for (Certificate c : api.getCertChain(chain))
				show("Chain " + chain, ((X509Certificate) c).getSubjectX500Principal().getName());

		show("Personal data", "\n" + api.getPersonalData());
		refused("Address with a wrong PIN", () -> api.getPersonalAddress("0000"));
		show("Address", "\n" + api.getPersonalAddress(address));
		show("Photo", api.getPhoto().length + " bytes");
		api.setNotepad(auth, "Notas do titular".getBytes(StandardCharsets.UTF_8));
		show("Notepad", api.getNotepad());

		byte[] doc = "Documento a assinar".getBytes(StandardCharsets.UTF_8);
		// This first signature is checked with SHA-1. After setDigestAlgorithm, each check passes
		// ALG_SHA256 to match.
		PTeidValidator.validateCryptOperation(doc, api.performDigitalSignature(sign, doc), PTAPI.ALG_SHA1, api.getCertSign());
		show("Signature SHA1", "valid");
		api.setDigestAlgorithm(PTAPI.ALG_SHA256);
		PTeidValidator.validateCryptOperation(doc, api.performDigitalSignature(sign, doc), PTAPI.ALG_SHA256, api.getCertSign());
		show("Signature SHA256", "valid");
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair own = g.generateKeyPair();
		X509Certificate ownCert = Issuer.issue("Own key", own.getPublic());
		PTeidValidator.validateCryptOperation(doc, api.performDigitalSignature(sign, own.getPrivate(), ownCert, doc), PTAPI.ALG_SHA256, ownCert);
		show("Signature with a given key", "valid");
		PTeidValidator.validateCryptOperation(doc, api.performDigitalAuthentication(auth, doc), PTAPI.ALG_SHA256, api.getCertAuth());
		PTeidValidator.validateCryptOperation(doc, api.performDigitalAuthentication(auth, own.getPrivate(), ownCert, doc), PTAPI.ALG_SHA256, ownCert);
		show("Authentication with the card key and with a given key", "valid");
		byte[] p7 = api.performPKCS7(sign, doc);
		PTeidValidator.validatePKCS7(p7);
		show("PKCS#7", "valid, " + p7.length + " bytes base64");
		byte[] tampered = Base64.decode(p7);
		// ISO-8859-1 maps each byte to exactly one char, so indexOf gives the byte offset of the
		// signed text. Flipping its lowest bit alters the content without changing any length. The
		// text must appear in the decoded bytes, or the index is -1.
		tampered[new String(tampered, StandardCharsets.ISO_8859_1).indexOf("Documento")] ^= 1;
		refused("Tampered PKCS#7", () -> { PTeidValidator.validatePKCS7(Base64.encode(tampered)); return null; });
		// One fixed byte string serves as the CVC both for the PSO VERIFY CERTIFICATE command and
		// for the authentication below.
		byte[] cvc = Hex.decode("7F2181C87F4E8180");
		show("SMAPDU PSO VERIFY CERTIFICATE", new String(Hex.encode(SMAPDU.getPsoVerifyCert(cvc)), StandardCharsets.US_ASCII));
		Signature aa = Signature.getInstance("SHA1withRSA");
		// PK_ICC_AA is decoded as an X.509 SubjectPublicKeyInfo RSA key. The check prints true
		// only if the card's answer is a SHA1withRSA signature over these same cvc bytes.
		aa.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(api.getPK_ICC_AA())));
		aa.update(cvc);
		show("CVC authentication, answer checked with PK_ICC_AA", aa.verify(api.performCVCAuthentication(cvc)));

		api.validateSOD(true, address);
		show("SOD", "valid (data groups, signature, chain, OCSP good)");
		File revoked = File.createTempFile("revoked", ".txt");
		// The file named by pteid.ocsp.revoked holds the SOD signer's serial in decimal. The
		// property is cleared and the file deleted afterwards, so the next check no longer lists
		// that signer.
		Files.write(revoked.toPath(), Issuer.SOD_SIGNER.getSerialNumber().toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("pteid.ocsp.revoked", revoked.getPath());
		refused("SOD with its signer revoked", () -> { api.validateSOD(true, address); return null; });
		System.clearProperty("pteid.ocsp.revoked");
		revoked.delete();
		// Overriding surname changes the data that CardTerminal.card returns, so this card no
		// longer matches the one the SOD covers. The property is cleared once the refusal is
		// shown.
		System.setProperty("pteid.card.surname", "Outro Apelido");
		api.setCardTerminal("AUTO");
		refused("SOD of a card whose surname differs", () -> { api.validateSOD(true, address); return null; });
		System.clearProperty("pteid.card.surname");
	}
}
