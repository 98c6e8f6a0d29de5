/*
 * Reads PDF417 and QR codes from the default webcam on its own thread and passes each new code to
 * a ScannedEvent listener. The listener gets "START" once the camera is open, then a type tag, the
 * decoded text and the raw bytes for each code. The loop takes a frame about every 100 ms and runs
 * until the camera is closed, for example through getCam, or until the thread is interrupted.
 */
package com.manateeworks;

import com.github.sarxos.webcam.Webcam;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Map;

public class CameraReader implements Runnable {
	private Webcam cam;
	private ScannedEvent listener;

	public void setListenerEvento(ScannedEvent listener) {
		this.listener = listener;
	}

	public Webcam getCam() {
		return cam;
	}

	//abre la camara en su propio hilo y lee codigos de cada cuadro
	public void start() {
		new Thread(this, "CameraReader").start();
	}

	public void run() {
		cam = Webcam.getDefault();
		cam.open();
		// The listener must be set before start, since it is called here without a null check.
		listener.nextStep("START", null, null);
		MultiFormatReader lector = new MultiFormatReader();
		lector.setHints(Map.of(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE),
				DecodeHintType.TRY_HARDER, Boolean.TRUE));
		String ultimo = null;
		while (cam.isOpen()) {
			BufferedImage cuadro = cam.getImage();
			Result r = null;
			if (cuadro != null) {
				try {
					r = lector.decodeWithState(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(cuadro))));
				} catch (NotFoundException e) {
				}
			}
			String texto = r == null ? null : r.getText();
			//el mismo codigo en cuadros seguidos se envia una sola vez
			//si el listener falla con un codigo, se informa y se sigue leyendo
			if (texto != null && !texto.equals(ultimo)) {
				try {
					if (r.getBarcodeFormat() == BarcodeFormat.PDF_417)
						listener.nextStep("PDF417", texto, texto.getBytes(StandardCharsets.ISO_8859_1));
					else listener.nextStep("QR", texto, r.getRawBytes());
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			// This is stored even when it is null, so a code that leaves view for one frame is
			// sent again: frames A, A, none, A send A twice.
			ultimo = texto;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
