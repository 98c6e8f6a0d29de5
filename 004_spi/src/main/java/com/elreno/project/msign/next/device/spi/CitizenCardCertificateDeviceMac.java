/*
 * Adapts the generic PKCS#11 certificate device to the citizen card middleware on Mac. It names a
 * configuration properties resource, supplies the Mac library finder and builds a "PKCS11" key
 * store builder through CertUtils.
 */
package com.elreno.project.msign.next.device.spi;

import com.elreno.project.msign.next.common.device.crypto.CertUtils;
import com.elreno.project.msign.next.common.device.device.DeviceLibraryFinder;
import com.elreno.project.msign.next.common.device.device.GeneralCertificateDevicePKCS11;
import com.elreno.project.msign.next.common.device.device.MacDeviceLibraryFinder;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;

/**
 * 
 * Class to manage the Smart Card middleware for Mac.
 * 
 */
public class CitizenCardCertificateDeviceMac extends GeneralCertificateDevicePKCS11 {

    @Override
    public String getConfigurationFilename() {
        return "/citizencard.properties";
    }

    
    /**
     * Returns the device library finder for Mac environments.
     * 
     * @return the Mac device library finder
     */
    public DeviceLibraryFinder getDeviceLibraryFinder() {
        return MacDeviceLibraryFinder.getInstance();
    }
    
    
    @Override
    public KeyStore.Builder loadKeystoreBuilder(Provider cryptoProvider,
    		KeyStore.CallbackHandlerProtection cbh) throws GeneralSecurityException {
    	// The cbh argument is not used here; the builder gets a PasswordProtection holding a null
    	// password, so no PIN is passed in at this point.
    	return CertUtils.getInstance().createKeyStoreBuilder("PKCS11", cryptoProvider,
    			new KeyStore.PasswordProtection(null));
    }
}
