// Stands in for the msign host application's PC/SC device: configuration, presence, provider.
package com.elreno.project.msign.next.common.device.device;

import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.util.Properties;

public abstract class GeneralCertificatePCSCDevice {
	private final Properties configuration = new Properties();
	private boolean devicePresent;

	public abstract String getConfigurationFilename();

	public abstract String getKeystoreType();

	public abstract Provider loadProvider(InputStream pis, Integer slot);

	public void initialize() throws IOException {
		try (InputStream in = getClass().getResourceAsStream(getConfigurationFilename())) {
			configuration.load(in);
		}
	}

	public Properties getConfiguration() {
		return configuration;
	}

	public void setDevicePresent(boolean devicePresent) {
		this.devicePresent = devicePresent;
	}

	public boolean isDevicePresent() {
		return devicePresent;
	}
}
