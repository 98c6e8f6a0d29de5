// Stands in for the msign host application's certificate utilities: the key store builder.
package com.elreno.project.msign.next.common.device.crypto;

import java.security.KeyStore;
import java.security.Provider;

public class CertUtils {

	private static final CertUtils INSTANCE = new CertUtils();

	public static CertUtils getInstance() {
		return INSTANCE;
	}

	public KeyStore.Builder createKeyStoreBuilder(String type, Provider provider,
			KeyStore.ProtectionParameter protection) {
		return KeyStore.Builder.newInstance(type, provider, protection);
	}
}
