// Stands in for the msign host application's macOS library finder: it looks for the library file
// under each mount point, each taken under the root folder that the setting "msign.device.root"
// names (default "/").
package com.elreno.project.msign.next.common.device.device;

import java.io.File;

public class MacDeviceLibraryFinder implements DeviceLibraryFinder {

	private static final DeviceLibraryFinder INSTANCE = new MacDeviceLibraryFinder();

	public static DeviceLibraryFinder getInstance() {
		return INSTANCE;
	}

	public String[] getMountPoints() {
		return new String[] {"/Volumes", "/usr/local/lib"};
	}

	@Override
	public String findLibrary(String libName) {
		for (String mountPoint : getMountPoints()) {
			File lib = new File(new File(System.getProperty("msign.device.root", "/"), mountPoint), libName);
			if (lib.isFile()) {
				return lib.getPath();
			}
		}
		return null;
	}
}
