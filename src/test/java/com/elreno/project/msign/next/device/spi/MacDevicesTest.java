/*
 * Checks that each macOS PKCS#11 device class finds its library under a temporary root and reads
 * the key store of a software token linked there; the msign.device.root property names that root.
 * open loads the store with the shared PIN handler, logs out, then checks the library path in the
 * provider info, the signer entry and its subject. The handler counts its calls in a static
 * counter. Tests therefore compare values taken before and after, not absolute counts, which keeps
 * them independent of test order.
 */
package com.elreno.project.msign.next.device.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elreno.project.msign.next.common.device.device.DeviceLibraryFinder;
import com.elreno.project.msign.next.common.device.device.GeneralCertificateDevicePKCS11;
import com.elreno.project.msign.next.common.device.device.MacDeviceLibraryFinder;

import java.io.File;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.junit.BeforeClass;
import org.junit.Test;

import softhsm.SoftHsmToken;

public class MacDevicesTest {
	static final String ROOT = "msign.device.root";
	static File root;
	static final AtomicInteger asked = new AtomicInteger();
	static final CallbackHandler PIN = callbacks -> {
		asked.incrementAndGet();
		((PasswordCallback) callbacks[0]).setPassword(SoftHsmToken.pin().toCharArray());
	};

	@BeforeClass
	public static void token() throws Exception {
		root = Files.createTempDirectory("msign").toFile();
		System.setProperty(ROOT, root.getPath());
		SoftHsmToken.setUp();
	}

	static KeyStore open(GeneralCertificateDevicePKCS11 device, String library) throws Exception {
		// Loads through the counting handler, then logs the token out right away, so no logged-in
		// session carries over into the next open.
		KeyStore ks = device.loadKeyStore(PIN);
		((AuthProvider) ks.getProvider()).logout();
		// The provider info must end with the path that the token link returned for this device.
		assertTrue(ks.getProvider().getInfo().endsWith(" using library " + library));
		assertTrue(ks.isKeyEntry("signer"));
		assertEquals("CN=msign token",
				((X509Certificate) ks.getCertificate("signer")).getSubjectX500Principal().getName());
		return ks;
	}

	@Test
	public void pkcs11DevicesFindTheirLibraryAndReadTheKeyStoreWithThePin() throws Exception {
		int before = asked.get();
		open(new Bit4idCertificateDeviceMac(), SoftHsmToken.link("usr/lib", "bit4id"));
		open(new Bit4idTouchSignCertificateDeviceMac(), SoftHsmToken.link("Volumes", "touchsign"));
		open(new GemaltoCertificateDeviceMac(), SoftHsmToken.link("usr/local/lib", "gemalto"));
		open(new SafenetCertificateDeviceMac(), SoftHsmToken.link("Volumes", "safenet"));
		// One counted prompt for each of the four devices opened above.
		assertEquals(before + 4, asked.get());
	}

	@Test
	public void citizenCardReadsTheKeyStoreWithoutAskingTheHostForAPin() throws Exception {
		int before = asked.get();
		open(new CitizenCardCertificateDeviceMac(), SoftHsmToken.link("Volumes", "citizencard"));
		// The count is unchanged: this device loads its key store without calling the handler.
		assertEquals(before, asked.get());
	}

	@Test
	public void bit4idLooksUpWhitespaceAsSpacesUnderItsOwnMountPoints() throws Exception {
		File lib = new File(root, "usr/lib/bit4id key.dylib");
		lib.getParentFile().mkdirs();
		lib.createNewFile();
		DeviceLibraryFinder bit4id = new Bit4idCertificateDeviceMac().getDeviceLibraryFinder();
		// A tab in the requested name matches the space in the file name, and the full path under
		// the root comes back.
		assertEquals(lib.getPath(), bit4id.findLibrary("bit4id\tkey.dylib"));
		// The generic finder does not find the same file, so the lookup depends on this device's
		// own search places.
		assertNull(MacDeviceLibraryFinder.getInstance().findLibrary("bit4id key.dylib"));
	}
}
