/*
 * Runs the program's entry point against image-file camera frames and checks in the captured
 * console output that capture starts and that a PDF417 code and a QR code are both reported.
 */
package telnorio;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;
import stubs.webcam.ImageFilesDriver;

public class MainTest {

	/** The console reader prints START, the old card's PDF417 and the new card's QR seen by the camera. */
	@Test
	public void printsStartPdf417AndQr() throws Exception {
		System.setProperty("webcam.frames", "stubs/camara");
		System.setProperty("webcam.frameMillis", "300");
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		PrintStream original = System.out;
		// Output is encoded in ISO-8859-1 and decoded below with the same charset, so every byte
		// maps back to one char.
		System.setOut(new PrintStream(salida, true, "ISO-8859-1"));
		try {
			ImageFilesDriver.install();
			Main.main(new String[0]);
			// Polls every 100 ms for at most 150 rounds (about 15 s), because the QR line can
			// appear after main returns.
			for (int i = 0; i < 150 && !salida.toString("ISO-8859-1").contains("QR recibido"); i++) Thread.sleep(100);
			Main.cameraReader.getCam().close();
		} finally {
			// Restoring System.out in finally keeps later output on the console even when a step
			// throws.
			System.setOut(original);
		}
		String s = salida.toString("ISO-8859-1");
		// The whole output is the assertion message, so a failure shows what was printed.
		assertTrue(s, s.contains("Start Capturing\n"));
		assertTrue(s, s.contains("PDF417 recivido: 123456785          GONZALEZ                      CHL280315A001234567"));
		assertTrue(s, s.contains("QR recibido: https://portal.sidiv.registrocivil.cl/docstatus?RUN=12345678-5&type=CEDULA&serial=100123456&mrz=100123456280010143001019\n"));
	}
}
