// Stand-in for the webcam: a webcam-capture driver with one device whose frames are the image files
// of the folder named by the setting webcam.frames (default stubs/camara), in name order, each shown
// for webcam.frameMillis ms (default 1000) from opening, the last one staying. Files are listed anew
// for every frame, so a person can show a code by copying an image into the folder.
package stubs.webcam;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class ImageFilesDriver implements WebcamDriver, WebcamDevice {
	private static final Dimension TAMANO = new Dimension(640, 480);
	private long inicio;
	private boolean abierta;

	public static void install() {
		Webcam.setDriver(new ImageFilesDriver());
	}

	public List<WebcamDevice> getDevices() {
		return List.of(this);
	}

	public boolean isThreadSafe() {
		return true;
	}

	public String getName() {
		return "Image files " + new File(System.getProperty("webcam.frames", "stubs/camara")).getAbsolutePath();
	}

	public Dimension[] getResolutions() {
		return new Dimension[] {TAMANO};
	}

	public Dimension getResolution() {
		return TAMANO;
	}

	public void setResolution(Dimension d) {
	}

	public BufferedImage getImage() {
		File[] f = new File(System.getProperty("webcam.frames", "stubs/camara")).listFiles((d, n) -> n.matches("(?i).*\\.(png|jpe?g|gif|bmp)"));
		try {
			if (f == null || f.length == 0) return new BufferedImage(TAMANO.width, TAMANO.height, BufferedImage.TYPE_INT_RGB);
			Arrays.sort(f);
			long i = (System.currentTimeMillis() - inicio) / Long.getLong("webcam.frameMillis", 1000);
			return ImageIO.read(f[(int) Math.min(i, f.length - 1)]);
		} catch (Exception e) {
			return null; // a file still being copied
		}
	}

	public void open() {
		inicio = System.currentTimeMillis();
		abierta = true;
	}

	public void close() {
		abierta = false;
	}

	public void dispose() {
	}

	public boolean isOpen() {
		return abierta;
	}
}
