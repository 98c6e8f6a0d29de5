// Stand-in for the SecuGen FDx SDK Pro: a fingerprint reader whose finger is an image file.
// The setting secugen.finger names the file (default <java.io.tmpdir>/dedo.png); a finger is placed
// when that file appears or changes (copy an image over it) and then stays unchanged for one poll.
// The reader is found when the file's folder exists. The template is the image's ridge orientation
// field (one byte per block, 0-179 degrees, 255 where no ridges); the score compares two such fields
// (0-199, 199 for identical).
package SecuGen.FDxSDKPro.jni;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import javax.imageio.ImageIO;

public class JSGFPLib {
	public static final long SGFDX_ERROR_NONE = 0, SGFDX_ERROR_INVALID_PARAM = 3, SGFDX_ERROR_DEVICE_NOT_FOUND = 55,
			SGFDX_ERROR_NO_FINGER = 57, SGFDX_ERROR_FEAT_NUMBER = 101;
	private static final int ANCHO = 260, ALTO = 300, BLOQUE = 20, BX = ANCHO / BLOQUE, BY = ALTO / BLOQUE;
	private File dedo;
	private long visto, previo;

	public long OpenDevice(long puerto) {
		dedo = new File(System.getProperty("secugen.finger", System.getProperty("java.io.tmpdir") + "/dedo.png")).getAbsoluteFile();
		return dedo.getParentFile().isDirectory() ? SGFDX_ERROR_NONE : SGFDX_ERROR_DEVICE_NOT_FOUND;
	}

	public long GetDeviceInfo(SGDeviceInfoParam info) {
		info.ImageWidth = ANCHO;
		info.ImageHeight = ALTO;
		return SGFDX_ERROR_NONE;
	}

	public long GetMaxTemplateSize(int[] tam) {
		tam[0] = BX * BY;
		return SGFDX_ERROR_NONE;
	}

	/** Fills the buffer with the finger placed since the last call, or answers no finger. */
	public long GetImage(byte[] imagen) {
		long m = dedo.lastModified() ^ dedo.length(), antes = previo;
		previo = m; // a file still being written is taken once it stops changing
		if (!dedo.isFile() || m == visto || m != antes) return SGFDX_ERROR_NO_FINGER;
		try {
			System.arraycopy(scanFile(dedo), 0, imagen, 0, ANCHO * ALTO);
		} catch (Exception e) {
			return SGFDX_ERROR_NO_FINGER;
		}
		visto = m;
		return SGFDX_ERROR_NONE;
	}

	/** The reader's gray image (ANCHO x ALTO, one byte a pixel) of an image file. */
	public static byte[] scanFile(File f) throws Exception {
		BufferedImage g = new BufferedImage(ANCHO, ALTO, BufferedImage.TYPE_BYTE_GRAY);
		g.getGraphics().drawImage(ImageIO.read(f), 0, 0, ANCHO, ALTO, null);
		return ((DataBufferByte) g.getRaster().getDataBuffer()).getData();
	}

	public long CreateTemplate(byte[] imagen, byte[] template) {
		if (imagen == null || imagen.length < ANCHO * ALTO || template == null || template.length < BX * BY)
			return SGFDX_ERROR_INVALID_PARAM;
		int validos = 0;
		for (int by = 0; by < BY; by++)
			for (int bx = 0; bx < BX; bx++) {
				double gxx = 0, gxy = 0, gt = 0;
				for (int y = by * BLOQUE; y < (by + 1) * BLOQUE; y++)
					for (int x = bx * BLOQUE; x < (bx + 1) * BLOQUE; x++) {
						int gx = pixel(imagen, x + 1, y) - pixel(imagen, x - 1, y);
						int gy = pixel(imagen, x, y + 1) - pixel(imagen, x, y - 1);
						gxx += gx * gx - gy * gy;
						gxy += 2 * gx * gy;
						gt += gx * gx + gy * gy;
					}
				boolean crestas = gt > 400.0 * BLOQUE * BLOQUE && Math.hypot(gxx, gxy) > 0.3 * gt;
				int angulo = (int) Math.floor(Math.toDegrees(Math.atan2(gxy, gxx) / 2) + 180) % 180;
				template[by * BX + bx] = (byte) (crestas ? angulo : 255);
				if (crestas) validos++;
			}
		return validos < 20 ? SGFDX_ERROR_FEAT_NUMBER : SGFDX_ERROR_NONE;
	}

	private static int pixel(byte[] imagen, int x, int y) {
		return imagen[Math.min(ALTO - 1, Math.max(0, y)) * ANCHO + Math.min(ANCHO - 1, Math.max(0, x))] & 0xff;
	}

	/** Orientation agreement over the blocks with ridges in either template: 199 when identical. */
	public long GetMatchingScore(byte[] t1, byte[] t2, int[] score) {
		if (t1 == null || t2 == null || t1.length < BX * BY || t2.length < BX * BY) return SGFDX_ERROR_INVALID_PARAM;
		double suma = 0;
		int union = 0;
		for (int i = 0; i < BX * BY; i++) {
			int a = t1[i] & 0xff, b = t2[i] & 0xff;
			if (a == 255 && b == 255) continue;
			union++;
			if (a != 255 && b != 255) suma += Math.cos(Math.toRadians(2 * (a - b)));
		}
		double s = union == 0 ? 0 : Math.max(0, suma / union);
		score[0] = (int) Math.round(199 * s * s);
		return SGFDX_ERROR_NONE;
	}
}
