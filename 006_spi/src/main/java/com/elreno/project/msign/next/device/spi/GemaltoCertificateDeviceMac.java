/*
 * Specializes the generic PKCS11 certificate device by supplying a fixed configuration file name
 * and the Mac library finder.
 */
package com.elreno.project.msign.next.device.spi;

import com.elreno.project.msign.next.common.device.device.DeviceLibraryFinder;
import com.elreno.project.msign.next.common.device.device.GeneralCertificateDevicePKCS11;
import com.elreno.project.msign.next.common.device.device.MacDeviceLibraryFinder;

public class GemaltoCertificateDeviceMac extends GeneralCertificateDevicePKCS11
{
	@Override
	public String getConfigurationFilename ()
	{
		return "/gemalto.properties";
	}

	@Override
	public DeviceLibraryFinder getDeviceLibraryFinder ()
	{
		// Library lookup comes entirely from what MacDeviceLibraryFinder.getInstance returns.
		return MacDeviceLibraryFinder.getInstance ();
	}
}
