/*
 * Adapts the shared PKCS#11 certificate device to Bit4id on Mac by naming its properties resource
 * and supplying a library finder. The finder is one shared instance that normalizes whitespace in
 * a library name before delegating to the Mac finder.
 */
package com.elreno.project.msign.next.device.spi;

import com.elreno.project.msign.next.common.device.device.DeviceLibraryFinder;
import com.elreno.project.msign.next.common.device.device.GeneralCertificateDevicePKCS11;
import com.elreno.project.msign.next.common.device.device.MacDeviceLibraryFinder;

public class Bit4idCertificateDeviceMac extends GeneralCertificateDevicePKCS11 {

    public Bit4idCertificateDeviceMac() {
        super();
    }

    /**
     * Get the resource name of the configuration.
     *
     * @return The resource name of the configuration.
     */
    public String getConfigurationFilename() {
        return "/bit4id.properties";
    }

    public DeviceLibraryFinder getDeviceLibraryFinder() {
        return Bit4idMacDeviceLibraryFinder.getInstance();
    }

    private static class Bit4idMacDeviceLibraryFinder extends
            MacDeviceLibraryFinder {
        /**
         * Created once at class initialization, so every device object shares this finder.
         */
        private static final DeviceLibraryFinder INSTANCE = new Bit4idMacDeviceLibraryFinder();
        private static final String[] MOUNT_POINTS = {"/Volumes", "/usr/lib","/usr/local/lib"};

        public static DeviceLibraryFinder getInstance() {
            return INSTANCE;
        }

        @Override
        public String findLibrary(String libName) {
            // The backslash in the replacement only quotes the space, so each whitespace character
            // becomes one plain space; "a\tb" becomes "a b". A null name throws
            // NullPointerException here.
            libName = libName.replaceAll("\\s", "\\ ");
            return super.findLibrary(libName);
        }

        public String[] getMountPoints() {
            // Returns the shared array itself, so changing an element affects all later callers.
            return MOUNT_POINTS;
        }
    }
}
