// Stand-in launcher: the console barcode reader telnorio.Main with the image-files webcam.
package stubs.webcam;

public class BarcodeReaderLauncher {
	public static void main(String[] args) {
		ImageFilesDriver.install();
		telnorio.Main.main(args);
	}
}
