/*
 * Adapts the generic PKCS11 certificate device to Safenet on Mac by overriding two hooks, one
 * returning a fixed properties path and one returning the Mac library finder.
 */
package com.elreno.project.msign.next.device.spi;

import com.elreno.project.msign.next.common.device.device.DeviceLibraryFinder;
import com.elreno.project.msign.next.common.device.device.GeneralCertificateDevicePKCS11;
import com.elreno.project.msign.next.common.device.device.MacDeviceLibraryFinder;

public class SafenetCertificateDeviceMac extends GeneralCertificateDevicePKCS11 {

    @Override
    public String getConfigurationFilename() {
        return "/safenet.properties";
    }

    public DeviceLibraryFinder getDeviceLibraryFinder() {
        // Returns the finder obtained from getInstance, not a new finder created here.
        return MacDeviceLibraryFinder.getInstance();
    }

}
