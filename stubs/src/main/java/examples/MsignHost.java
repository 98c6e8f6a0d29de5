// Host example: the msign application's part. Opens each Mac device as the host does and prints
// its library, its key store's entries, and each PIN the host is asked for; then the PC/SC card.
package examples;

import com.elreno.project.msign.next.common.device.device.GeneralCertificateDevicePKCS11;
import com.elreno.project.msign.next.device.spi.Bit4idCertificateDeviceMac;
import com.elreno.project.msign.next.device.spi.Bit4idTouchSignCertificateDeviceMac;
import com.elreno.project.msign.next.device.spi.CitizenCardCertificateDeviceMac;
import com.elreno.project.msign.next.device.spi.CitizenCardDevicePTeid;
import com.elreno.project.msign.next.device.spi.GemaltoCertificateDeviceMac;
import com.elreno.project.msign.next.device.spi.SafenetCertificateDeviceMac;

import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

/**
 * Runs with no arguments. The PINs come from the system properties msign.pin and
 * msign.address.pin, or else from the defaults 1234 and 3333.
 */
public class MsignHost {

	/**
	 * The handler answers only the first callback and casts it to PasswordCallback, so a request
	 * whose first callback is of another kind fails with ClassCastException. It prints each
	 * prompt, showing every time the host asks for a PIN.
	 */
	static CallbackHandler pinDialog(String setting, String defaultPin) {
		return callbacks -> {
			PasswordCallback pin = (PasswordCallback) callbacks[0];
			System.out.println("  host asked: " + pin.getPrompt());
			pin.setPassword(System.getProperty(setting, defaultPin).toCharArray());
		};
	}

	public static void main(String[] args) throws Exception {
		for (GeneralCertificateDevicePKCS11 device : new GeneralCertificateDevicePKCS11[] {
				new Bit4idCertificateDeviceMac(), new Bit4idTouchSignCertificateDeviceMac(),
				new GemaltoCertificateDeviceMac(), new SafenetCertificateDeviceMac(),
				new CitizenCardCertificateDeviceMac()}) {
			System.out.println(device.getClass().getSimpleName());
			// A null key store means the finder found no library file. The device is then reported
			// and skipped instead of ending the run.
			KeyStore ks = device.loadKeyStore(pinDialog("msign.pin", "1234"));
			if (ks == null) {
				System.out.println("  library absent");
				continue;
			}
			System.out.println("  " + ks.getProvider().getInfo());
			for (String alias : Collections.list(ks.aliases())) {
				// Each certificate is cast to X509Certificate to print its subject. Key entries
				// are marked so they stand apart from certificate-only entries.
				System.out.println("  " + alias + (ks.isKeyEntry(alias) ? " (key): " : ": ")
						+ ((X509Certificate) ks.getCertificate(alias)).getSubjectX500Principal());
			}
			((AuthProvider) ks.getProvider()).logout();
		}
		CitizenCardDevicePTeid cc = new CitizenCardDevicePTeid();
		cc.initialize();
		System.out.println("CitizenCardDevicePTeid present: " + cc.isDevicePresent());
		// Presence is only read here, never set, so the state left by initialize or the device
		// itself decides whether the card part runs.
		if (cc.isDevicePresent()) {
			Provider p = cc.loadProvider(null, 0);
			KeyStore.CallbackHandlerProtection dialog = new KeyStore.CallbackHandlerProtection(pinDialog("msign.address.pin", "3333"));
			System.out.println("  name: " + cc.getPersonalInfo(p, dialog).getName());
			// Only the address read is guarded, so a refused address PIN is printed and the run
			// ends normally. A failure reading the name just above ends main instead.
			try {
				System.out.println("  address: " + cc.getAddressInfo(p, dialog).getName());
			} catch (GeneralSecurityException e) {
				System.out.println("  address refused: " + e.getMessage());
			}
		}
	}
}
