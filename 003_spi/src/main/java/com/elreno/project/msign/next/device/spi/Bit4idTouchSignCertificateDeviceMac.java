/*
 * Adapts the generic PKCS#11 certificate device to one device on macOS by returning a fixed
 * configuration resource name and the shared Mac library finder in place of its own lookup logic.
 */
package com.elreno.project.msign.next.device.spi;

import com.elreno.project.msign.next.common.device.device.DeviceLibraryFinder;
import com.elreno.project.msign.next.common.device.device.GeneralCertificateDevicePKCS11;
import com.elreno.project.msign.next.common.device.device.MacDeviceLibraryFinder;

public class Bit4idTouchSignCertificateDeviceMac extends GeneralCertificateDevicePKCS11 {

	@Override
	public String getConfigurationFilename() {
		return "/touchsign.properties";
	}

	@Override
	public DeviceLibraryFinder getDeviceLibraryFinder() {
		return MacDeviceLibraryFinder.getInstance();
	}
}
