// Stands in for the msign host application's finder of a device's PKCS#11 library.
package com.elreno.project.msign.next.common.device.device;

public interface DeviceLibraryFinder {

	/** The path of the library file with this name, or null when it is not there. */
	String findLibrary(String libName);
}
