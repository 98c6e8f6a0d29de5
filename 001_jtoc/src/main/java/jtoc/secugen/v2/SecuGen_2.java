/*
 * Runs a fingerprint reader on a daemon thread, which does not keep the JVM alive. The thread
 * opens device 0 and reports through statusInitSecuGen whether opening and both device queries
 * succeeded. It then grabs an image about every 300 ms and builds a template from it. Each capture
 * that yields a template replaces the stored image and template, sets templateOk and calls
 * isTemplateReady(true); the getters read that latest capture.
 */
package jtoc.secugen.v2;

import SecuGen.FDxSDKPro.jni.JSGFPLib;
import SecuGen.FDxSDKPro.jni.SGDeviceInfoParam;
import java.awt.image.BufferedImage;

public class SecuGen_2 implements Runnable {
	private EventsSecuGen listener;
	private int ancho, alto;
	private byte[] imagen, minutiae;
	private boolean templateOk = false;

	public void setListenerEvento(EventsSecuGen listener) {
		this.listener = listener;
	}

	//abre el lector en su propio hilo y captura cada dedo puesto
	public void start() {
		Thread t = new Thread(this, "SecuGen");
		t.setDaemon(true);
		t.start();
	}

	public void run() {
		JSGFPLib sgfplib = new JSGFPLib();
		SGDeviceInfoParam info = new SGDeviceInfoParam();
		int[] tam = new int[1];
		// The && stops at the first call that fails; when the result is false, the thread ends
		// right after the report.
		boolean ok = sgfplib.OpenDevice(0) == JSGFPLib.SGFDX_ERROR_NONE && sgfplib.GetDeviceInfo(info) == JSGFPLib.SGFDX_ERROR_NONE
				&& sgfplib.GetMaxTemplateSize(tam) == JSGFPLib.SGFDX_ERROR_NONE;
		listener.statusInitSecuGen(ok);
		if (!ok) return;
		ancho = info.ImageWidth;
		alto = info.ImageHeight;
		while (true) {
			// New arrays are made for each frame, so arrays already handed out by the getters are
			// not overwritten.
			byte[] img = new byte[ancho * alto];
			if (sgfplib.GetImage(img) == JSGFPLib.SGFDX_ERROR_NONE) {
				byte[] min = new byte[tam[0]];
				if (sgfplib.CreateTemplate(img, min) == JSGFPLib.SGFDX_ERROR_NONE) {
					imagen = img;
					minutiae = min;
					templateOk = true;
					listener.isTemplateReady(true);
				} else System.out.println("SecuGen: huella sin calidad suficiente");
			}
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public byte[] getImageEnviar() {
		return imagen;
	}

	public byte[] getMinutiaeBuffer() {
		return minutiae;
	}

	public boolean isTemplateOk() {
		return templateOk;
	}

	public BufferedImage getBufferedImage() {
		BufferedImage b = new BufferedImage(ancho, alto, BufferedImage.TYPE_BYTE_GRAY);
		b.getRaster().setDataElements(0, 0, ancho, alto, imagen);
		return b;
	}
}
