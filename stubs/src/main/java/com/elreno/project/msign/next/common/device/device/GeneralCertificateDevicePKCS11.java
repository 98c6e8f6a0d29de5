// Stands in for the msign host application's PKCS#11 device: its configuration resource names the
// library file ("library") and the device ("name"); the host finds the library with the device's
// finder, configures SunPKCS11 with it and loads the key store through the device's builder.
package com.elreno.project.msign.next.common.device.device;

import com.elreno.project.msign.next.common.device.crypto.CertUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;

import javax.security.auth.callback.CallbackHandler;

public abstract class GeneralCertificateDevicePKCS11 {

	public abstract String getConfigurationFilename();

	public abstract DeviceLibraryFinder getDeviceLibraryFinder();

	public KeyStore.Builder loadKeystoreBuilder(Provider cryptoProvider,
			KeyStore.CallbackHandlerProtection cbh) throws GeneralSecurityException {
		return CertUtils.getInstance().createKeyStoreBuilder("PKCS11", cryptoProvider, cbh);
	}

	/** The device's key store, the PIN asked through the handler; null when its library is absent. */
	public KeyStore loadKeyStore(CallbackHandler handler) throws IOException, GeneralSecurityException {
		Properties conf = new Properties();
		try (InputStream in = getClass().getResourceAsStream(getConfigurationFilename())) {
			conf.load(in);
		}
		String library = getDeviceLibraryFinder().findLibrary(conf.getProperty("library"));
		if (library == null) {
			return null;
		}
		Provider provider = Security.getProvider("SunPKCS11")
				.configure("--name=" + conf.getProperty("name") + "\nlibrary=\"" + library + "\"");
		return loadKeystoreBuilder(provider, new KeyStore.CallbackHandlerProtection(handler)).getKeyStore();
	}
}
