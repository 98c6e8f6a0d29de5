// Stands in for the tokens the msign devices open (USB keys, cards and their middleware): one
// SoftHSM2 token in the folder the setting "msign.device.root" names (SOFTHSM2_CONF names its
// configuration file), PIN from the setting "msign.pin", with an RSA key and a self-signed
// certificate; its library linked under the library name of each device plugged in. PinPad stands
// in for a middleware that asks for the PIN itself (SoftHSM2 has no protected authentication path).
package softhsm;

import examples.MsignHost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SoftHsmToken {

	public static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";

	public static String pin() {
		return System.getProperty("msign.pin", "1234");
	}

	static File root() {
		return new File(System.getProperty("msign.device.root"));
	}

	/** Initialises the token and stores the key and certificate; once per JVM, before any device opens. */
	public static void setUp() throws Exception {
		File tokens = new File(root(), "tokens");
		tokens.mkdirs();
		Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + tokens
				+ "\nobjectstore.backend = file\nlog.level = ERROR\n");
		if (new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "msign", "--so-pin",
				pin(), "--pin", pin()).inheritIO().start().waitFor() != 0) {
			throw new IOException("softhsm2-util --init-token failed");
		}
		Provider provider = Security.getProvider("SunPKCS11").configure("--name=softhsm\nlibrary=" + LIBRARY);
		KeyStore ks = KeyStore.getInstance("PKCS11", provider);
		ks.load(null, pin().toCharArray());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=msign token");
		Date now = new Date();
		Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				name, BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 365L * 86400000),
				name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		ks.setKeyEntry("signer", pair.getPrivate(), null, new Certificate[] {cert});
		((AuthProvider) provider).logout();
		Security.setProperty("auth.login.defaultCallbackHandler", PinPad.class.getName());
	}

	/** Plugs a device in: links the token's library under the device's library name in the mount point. */
	public static String link(String mountPoint, String device) throws IOException {
		Properties conf = new Properties();
		try (InputStream in = SoftHsmToken.class.getResourceAsStream("/" + device + ".properties")) {
			conf.load(in);
		}
		File lib = new File(new File(root(), mountPoint), conf.getProperty("library"));
		lib.getParentFile().mkdirs();
		Files.createSymbolicLink(lib.toPath(), Path.of(LIBRARY));
		return lib.getPath();
	}

	public static class PinPad implements CallbackHandler {
		@Override
		public void handle(Callback[] callbacks) {
			((PasswordCallback) callbacks[0]).setPassword(pin().toCharArray());
		}
	}

	/** Plugs in the devices named (configuration names) under /Volumes, then runs the host example. */
	public static void main(String[] args) throws Exception {
		for (String device : args) {
			link("Volumes", device);
		}
		setUp();
		MsignHost.main(args);
	}
}
