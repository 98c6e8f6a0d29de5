// Stands in for the Portuguese card issuer and its PKI: a root CA, the authentication and signature
// sub-CAs and the SOD signer, made with BouncyCastle at start; it personalises each card (by card number)
// once a run: its authentication, signature and active-authentication keys, its certificates and its SOD.
package pki;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.icao.DataGroupHash;
import org.bouncycastle.asn1.icao.ICAOObjectIdentifiers;
import org.bouncycastle.asn1.icao.LDSSecurityObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public final class Issuer {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}
	private static long serial = 1;
	public static final KeyPair ROOT_KEY = keys();
	public static final X509Certificate ROOT = cert("Virtual eID Root CA", ROOT_KEY.getPublic(), null, ROOT_KEY.getPrivate(), true);
	private static final KeyPair AUTH_CA_KEY = keys(), SIGN_CA_KEY = keys(), SOD_KEY = keys();
	public static final X509Certificate AUTH_CA = cert("Virtual eID Authentication CA", AUTH_CA_KEY.getPublic(), ROOT, ROOT_KEY.getPrivate(), true);
	public static final X509Certificate SIGN_CA = cert("Virtual eID Signature CA", SIGN_CA_KEY.getPublic(), ROOT, ROOT_KEY.getPrivate(), true);
	public static final X509Certificate SOD_SIGNER = cert("Virtual eID SOD Signer", SOD_KEY.getPublic(), ROOT, ROOT_KEY.getPrivate(), false);
	private static final Map<String, Card> CARDS = new HashMap<String, Card>();

	private Issuer() {
	}

	/** A personalised card. Its SOD covers the given data groups and, last, its AA public key. */
	public static final class Card {
		/**
		 * Each card's keys are fresh RSA-2048 pairs made in memory when the card is first
		 * personalised, so nothing signed with them verifies against certificates from a later
		 * run.
		 */
		public final KeyPair auth = keys(), sign = keys(), aa = keys();
		public final X509Certificate authCert, signCert;
		public final byte[] sod;

		Card(String holder, byte[]... dataGroups) throws Exception {
			authCert = cert(holder + " (authentication)", auth.getPublic(), AUTH_CA, AUTH_CA_KEY.getPrivate(), false);
			signCert = cert(holder + " (signature)", sign.getPublic(), SIGN_CA, SIGN_CA_KEY.getPrivate(), false);
			List<byte[]> groups = new ArrayList<byte[]>(Arrays.asList(dataGroups));
			groups.add(aa.getPublic().getEncoded());
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(SOD_KEY.getPrivate());
			AlgorithmIdentifier digest = new DefaultDigestAlgorithmIdentifierFinder().find(signer.getAlgorithmIdentifier());
			DataGroupHash[] hashes = new DataGroupHash[groups.size()];
			// Data groups are numbered by their place in the arguments, from 1, and the AA public
			// key takes the next number, unlike ICAO 9303, where each data group keeps its fixed
			// number and the AA key is DG15.
			for (int i = 0; i < hashes.length; i++)
				hashes[i] = new DataGroupHash(i + 1, new DEROctetString(MessageDigest.getInstance("SHA-256").digest(groups.get(i))));
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.setDirectSignature(true).build(signer, SOD_SIGNER));
			gen.addCertificates(new JcaCertStore(Arrays.asList(SOD_SIGNER)));
			sod = gen.generate(new CMSProcessableByteArray(ICAOObjectIdentifiers.id_icao_ldsSecurityObject,
					new LDSSecurityObject(digest, hashes).getEncoded()), true).getEncoded();
		}
	}

	/** The card with that number, personalised at the first call with the holder's name and data groups. */
	public static synchronized Card card(String number, String holder, byte[]... dataGroups) throws Exception {
		// A later call with a number already seen ignores holder and dataGroups and returns the
		// card made the first time, with the same keys, certificates and SOD.
		if (!CARDS.containsKey(number))
			CARDS.put(number, new Card(holder, dataGroups));
		return CARDS.get(number);
	}

	/** A certificate for a holder's own (software) key, from the root CA. */
	public static synchronized X509Certificate issue(String holder, PublicKey key) {
		return cert(holder, key, ROOT, ROOT_KEY.getPrivate(), false);
	}

	private static KeyPair keys() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static X509Certificate cert(String cn, PublicKey key, X509Certificate issuer, PrivateKey issuerKey, boolean ca) {
		try {
			X500Name subject = new X500Name("CN=" + cn + ",C=PT");
			long now = System.currentTimeMillis(), year = 365L * 24 * 3600 * 1000;
			JcaX509v3CertificateBuilder b = issuer == null
					? new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(serial++), new Date(now - year), new Date(now + 5 * year), subject, key)
					: new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial++), new Date(now - year), new Date(now + 5 * year), subject, key);
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
			return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
