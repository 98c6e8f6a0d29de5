/*
 * Drives the controller through old-card PDF417 reads, new-card QR reads backed by a card
 * properties file named by nci.card, fingerprint matching from an image file, and the codes the
 * server answers. Before each test, preparar copies fresh server data and joins controller, view
 * and web client as Main.init does. It also registers the equipment in Preferences and turns the
 * operation on; the record is removed after the test. Reads and matches run on other threads. Page
 * notifications are therefore checked by verifying showDocument calls of javascript:name() with a
 * timeout, and view state by polling.
 */
package jtoc.v3;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.applet.AppletContext;
import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Writer;
import com.manateeworks.CameraReader;
import com.sun.net.httpserver.HttpServer;

import jtoc.secugen.v2.SecuGen_2;
import stubs.toc.ServidorTOC;
import stubs.webcam.ImageFilesDriver;

// Old and new ID card, full name and match on card, behind the client check.
public class CedulasTest {

    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static HttpServer srv;
    static String url;
    Path datos, dedo;
    Map<String, String> par = new HashMap<>();
    AppletContext pagina = mock(AppletContext.class);
    /**
     * JUnit makes a new instance for each test, so each test gets its own controller.
     */
    Controller c = new Controller();

    @BeforeClass public static void servidor() throws Exception {
        srv = ServidorTOC.iniciar(0);
        // The URL ends in a slash; each test appends the service path it needs.
        url = "http://localhost:" + srv.getAddress().getPort() + "/";
    }

    @AfterClass public static void fin() {
        srv.stop(0);
        // Clears the properties the tests set.
        for (String p : new String[] {"toc.datos", "nci.card", "secugen.finger"}) System.clearProperty(p);
    }

    // Fresh data, a registered equipment and the joins of Main.init, as if the client check had passed.
    @Before public void preparar() throws Exception {
        // Removes any record first, in case an earlier test class left one.
        sinRegistro();
        datos = tmp.newFolder().toPath();
        // Copies every stub data file, so tests may overwrite or replace them.
        for (File f : new File("stubs/toc").listFiles()) Files.copy(f.toPath(), datos.resolve(f.getName()));
        System.setProperty("toc.datos", datos.toString());
        System.setProperty("nci.card", "stubs/nuevaci/tarjeta.properties");
        dedo = tmp.newFolder().toPath().resolve("dedo.png");
        par.put("runPorVerificar", "12345678-5");
        Main m = mock(Main.class, CALLS_REAL_METHODS);
        doReturn(pagina).when(m).getAppletContext();
        doAnswer(i -> par.get(i.getArgument(0))).when(m).getParameter(anyString());
        vistaCompacta v = new vistaCompacta();
        c.setVista(v);
        v.setCtrl(c);
        c.setApplet(m);
        c.setWsconsume(AppletTest.ws(url + "websvtoc3"));
        c.setWsLogNuevaCI(url + "wstocnewci");
        // Registering, writing and reading back the record makes the equipment count as
        // registered. setOperationStatus(true) then acts as a passed client check.
        c.getWsconsume().registrarPunto();
        c.getWsconsume().writeRegFileInPrefs();
        c.getWsconsume().readLocalDataFromPrefs();
        c.setOperationStatus(true);
    }

    @After public void sinRegistro() throws Exception {
        Preferences.userRoot().node("jtoc.v3.wsConsume").removeNode();
    }

    // The text of a sample camera frame, as CameraReader decodes it.
    static String codigo(String frame) throws Exception {
        // Decodes with TRY_HARDER to get the text of the sample frame.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
            ImageIO.read(new File("stubs/camara/" + frame))))), Map.of(DecodeHintType.TRY_HARDER, true)).getText();
    }

    void pdf417(String t) {
        c.nextStep("PDF417", t, t.getBytes(ISO_8859_1));
    }

    void lector() {
        // The fingerprint reader takes its image from dedo; poner replaces that file to present
        // another finger.
        System.setProperty("secugen.finger", dedo.toString());
        SecuGen_2 s = new SecuGen_2();
        c.setSecugen(s);
        s.start();
    }

    void poner(String huella) throws Exception {
        Files.copy(Paths.get("stubs/huellas/" + huella + ".png"), dedo, StandardCopyOption.REPLACE_EXISTING);
    }

    void dicho(String funcion, int veces) {
        // times counts every matching call so far, so the expected counts grow through a test; the
        // wait lasts up to 15 seconds.
        verify(pagina, timeout(15000).times(veces)).showDocument(argThat(u -> u.toString().equals("javascript:" + funcion + "()")));
    }

    String vista() {
        String s = "";
        // The text of each text field in component order, each followed by |; nine empty fields
        // give nine bars.
        for (Component k : c.vista.getComponents()) if (k instanceof JTextField) s += ((JTextField) k).getText() + "|";
        return s;
    }

    String estado() {
        return c.vista.getLblStatus().getText();
    }

    // A copy of the virtual new card with its data changed.
    static void tarjeta(String... cambios) throws Exception {
        // The copy sits one folder deep with a huellas link beside that folder, the same layout as
        // stubs/nuevaci beside stubs/huellas.
        Path k = tmp.newFolder().toPath(), t = Files.createDirectory(k.resolve("n")).resolve("t.properties");
        Files.createSymbolicLink(k.resolve("huellas"), Paths.get("stubs/huellas").toAbsolutePath());
        String s = Files.readString(Paths.get("stubs/nuevaci/tarjeta.properties"));
        // cambios holds pairs of old and new text, and each replace changes every occurrence.
        for (int i = 0; i < cambios.length; i += 2) s = s.replace(cambios[i], cambios[i + 1]);
        Files.writeString(t, s);
        System.setProperty("nci.card", t.toString());
    }

    @Test public void cedulaAntiguaYHuella() throws Exception {
        poner("dedo_titular");
        lector();
        AppletTest.esperar(() -> estado().equals("Mensaje: Escanee una Cedula y un dedo"));
        c.setRunPorVerificar("12345678-5");
        c.setNSerieCIPorVerificar("A001234567");
        String t = codigo("1_ci_antigua_pdf417.png");
        pdf417(t);
        // A dash marks the fields the old card does not carry.
        assertEquals("INDICE DERECHO|123456785|-|GONZALEZ|CHL|-|-|15-03-2028|A001234567|", vista());
        assertNotNull(c.vista.getLblManoDerecha().getIcon());
        assertTrue(c.getRunCorresponde() && c.getNSerieCICorresponde() && !c.getCIVencida());
        // The card read is reported to the page once.
        dicho("cedulaLeida", 1);
        poner("dedo_titular");
        // Presenting the holder's finger produces the first verification notice.
        dicho("verificacionIdentidadTOC", 1);
        assertTrue(c.getResultadoTRX());
        assertTrue(c.getscore >= 300);
        assertNotNull(c.vista.jLabelImage.getIcon());
        // The status shows transaction 1 and the score.
        assertEquals("Numero de Transaccion: 1 Score: " + c.getscore, estado());
        poner("dedo_otro");
        dicho("verificacionIdentidadTOC", 2);
        assertFalse(c.getResultadoTRX());
        // The other finger fails, and the attempt counter reaches 2.
        assertEquals(2, c.getNIntentoVerificacion());
        c.setRunPorVerificar("1-9");
        c.setNSerieCIPorVerificar("B1");
        // Offsets 52 to 57 hold the expiry date, and this swaps in a date the controller treats as
        // past. With a different RUN and serial expected, all three checks flip.
        pdf417(t.substring(0, 52) + "100101" + t.substring(58));
        assertTrue(c.getCIVencida() && !c.getRunCorresponde() && !c.getNSerieCICorresponde());
    }

    // A code the applet cannot take (a short PDF417 of another document) does not stop the camera.
    @Test public void camaraSigueTrasUnCodigoErroneo() throws Exception {
        Path cuadros = tmp.newFolder().toPath();
        // The first frame is a short PDF417 of other text and the second the real card. Reaching
        // the card's surname shows the reader went on after the first frame.
        MatrixToImageWriter.writeToPath(new PDF417Writer().encode("OTRO DOCUMENTO", BarcodeFormat.PDF_417, 400, 200), "png", cuadros.resolve("1.png"));
        Files.copy(Paths.get("stubs/camara/1_ci_antigua_pdf417.png"), cuadros.resolve("2.png"));
        System.setProperty("webcam.frames", cuadros.toString());
        ImageFilesDriver.install();
        CameraReader r = new CameraReader();
        c.setCameraReader(r);
        r.start();
        try {
            AppletTest.esperar(() -> c.vista.getPaternoTxt1().getText().equals("GONZALEZ"));
        } finally {
            r.getCam().close();
            System.clearProperty("webcam.frames");
        }
    }

    @Test public void nombreCompletoPorRut() throws Exception {
        c.setWsChilenos(url + "chilenos");
        String t = codigo("1_ci_antigua_pdf417.png");
        // The RUN is swapped, and the surname is padded to eight characters like GONZALEZ, so the
        // fixed columns stay aligned.
        pdf417("111111111" + t.substring(9).replace("GONZALEZ", "MUÑOZ   "));
        // After a second the read surname remains, because the name service gives no full name for
        // this RUN.
        Thread.sleep(1000);
        assertEquals("MUÑOZ", c.vista.getPaternoTxt1().getText());
        pdf417(t);
        // For the original RUN, the name service puts the full name in the surname field.
        AppletTest.esperar(() -> c.vista.getPaternoTxt1().getText().equals("JUAN CARLOS GONZALEZ PEREZ"));
        assertEquals("JUAN CARLOS GONZALEZ PEREZ", c.getNombreCompleto());
    }

    @Test public void cedulaNuevaPorQR() throws Exception {
        c.nextStep("QR", codigo("2_ci_nueva_qr.png"), null);
        dicho("cedulaLeida", 1);
        String v = "INDICE DERECHO INDICE IZQUIERDO|123456785|JUAN CARLOS|GONZALEZ PEREZ|CHL|80-01-01|MASCULINO|2030-01-01|100123456|";
        assertEquals(v, vista());
        assertEquals(v, String.join("|", c.getDedosNuevaCI(), c.getRunNewCI(), c.getNombresNewCI(), c.getApellidosNewCI(), c.getNacionalidadNewCI(),
            c.getFechaNacimientoNewCI(), c.getGeneroNewCI(), c.getFechaVencimientoNewCI(), c.getNSerieNewCI()) + "|");
        assertNotNull(c.vista.getLblManoDerecha().getIcon());
        assertNotNull(c.vista.getLblManoIzquierda().getIcon());
        assertTrue(!c.getCIVencidaNewCI() && c.getRunCorrespondeNuevaCI());
        // Birthplace, DG11 name and profession arrive later, so the test waits for them.
        AppletTest.esperar(() -> "SANTIAGO\tCHILE\t".equals(c.lugarNacimiento));
        assertEquals("GONZALEZ PEREZ JUAN\tCARLOS", c.nombreCompletofromDG11);
        assertEquals("INGENIERO", c.profesion);
        tarjeta("3001019", "2001010");
        par.put("runPorVerificar", "1-9");
        // The QR text is given directly. The card data are already changed, so the card reads as
        // expired and the RUN from par no longer matches.
        c.nextStep("QR", "RUN=12345678-5&mrz=100123456280010142001012", null);
        dicho("cedulaLeida", 2);
        assertTrue(c.getCIVencidaNewCI() && !c.getRunCorrespondeNuevaCI());
    }

    // A QR that does not fit the card can be tried again; the same QR is not read twice; a failed read clears the form.
    @Test public void reglasDeLaLecturaNuevaCI() throws Exception {
        String qr = codigo("2_ci_nueva_qr.png");
        tarjeta("3001019", "2001010");
        c.nextStep("QR", qr, null);
        // With the changed card the read ends in the error status; restoring the original card
        // then lets the same QR succeed.
        AppletTest.esperar(() -> estado().equals("Error al leer documento. Intente Nuevamente."));
        System.setProperty("nci.card", "stubs/nuevaci/tarjeta.properties");
        c.nextStep("QR", qr, null);
        dicho("cedulaLeida", 1);
        c.nextStep("QR", qr, null);
        // Reading the same QR a second time triggers no further page call within a second.
        verify(pagina, after(1000).times(1)).showDocument(any());
        // Renaming a finger image the card refers to makes the card read fail, and the form is
        // then cleared.
        tarjeta("3001019", "2001010", "dedo_titular_izq", "falta");
        c.nextStep("QR", "RUN=12345678-5&mrz=100123456280010142001012", null);
        AppletTest.esperar(() -> estado().equals("Nueva CI no detectada en lector de tarjetas. Por favor, revisar."));
        assertEquals("|||||||||", vista());
    }

    @Test public void huellaEnCedulaNueva() throws Exception {
        lector();
        c.nextStep("QR", codigo("2_ci_nueva_qr.png"), null);
        dicho("cedulaLeida", 1);
        poner("dedo_titular");
        dicho("verificacionIdentidadTOC", 1);
        assertTrue(c.getResultadoVerificacionNewCI());
        String n = c.getNTransaccionNewCI();
        // The transaction number is 1- followed by eight lowercase hex digits; the log line starts
        // with the part after 1-.
        assertTrue(n, n.matches("1-[0-9a-f]{8}"));
        String log = Files.readString(datos.resolve("nuevaci.txt"));
        assertTrue(log, log.startsWith(n.substring(2) + ";1;") && log.contains(";INDICE DERECHO;") && log.contains(";INGENIERO;"));
        poner("dedo_otro");
        dicho("verificacionIdentidadTOC", 2);
        assertFalse(c.getResultadoVerificacionNewCI());
        assertEquals(2, c.getNIntentoVerificacion());
        // After the failed match the response code is 1.
        assertEquals(1, c.getCodigoRespuestaNewCI());
        c.setOperationStatus(false);
        // With the operation off a match is still reported but not counted: after one more attempt
        // the counter is 3, not 4.
        poner("dedo_titular");
        dicho("verificacionIdentidadTOC", 3);
        c.setOperationStatus(true);
        poner("dedo_otro");
        dicho("verificacionIdentidadTOC", 4);
        assertEquals(3, c.getNIntentoVerificacion());
    }

    // The log's answers: none (4), another code (2), equipment inactive (3, the stored record deleted).
    @Test public void codigosDelLogNuevaCI() throws Exception {
        c.setSecugen(new SecuGen_2());
        c.setWsLogNuevaCI(url + "nada");
        // A wrong service path gives 4.
        c.performComp(null);
        assertEquals(4, c.getCodigoRespuestaNewCI());
        c.setWsLogNuevaCI(url + "wstocnewci");
        // A folder where the log file should be makes the server's write fail, giving 2 while the
        // record stays.
        Files.createDirectory(datos.resolve("nuevaci.txt"));
        c.performComp(null);
        assertEquals(2, c.getCodigoRespuestaNewCI());
        assertTrue(c.getWsconsume().checkRegFileInPrefs());
        // An unknown equipment number gives 3 and deletes the stored record.
        c.getWsconsume().numEquipo = "2";
        c.performComp(null);
        assertEquals(3, c.getCodigoRespuestaNewCI());
        assertFalse(c.getWsconsume().checkRegFileInPrefs());
    }

    // generateTransaction's EX answers as wsConsume maps them: EX4 -> 4, EX2 and EX1 -> 3, EX -> 5 (record deleted, operations stop).
    @Test public void codigosDeGenerateTransaction() throws Exception {
        byte[] pdf = codigo("1_ci_antigua_pdf417.png").getBytes(ISO_8859_1);
        SecuGen_2 s = mock(SecuGen_2.class);
        // The card text is 71 bytes; the bytes after it are handed out as the finger data.
        when(s.getMinutiaeBuffer()).thenReturn(Arrays.copyOfRange(pdf, 71, pdf.length));
        c.setSecugen(s);
        // With only the card part and no finger data, the answer maps to 4.
        c.setPdf417data(Arrays.copyOf(pdf, 71));
        c.verificarIdentidad();
        assertEquals(4, c.getCodigoRespuesta());
        c.setPdf417data(pdf);
        // Blocking the transaction log gives 3 and the matching status text.
        Files.createDirectory(datos.resolve("transacciones.txt"));
        c.verificarIdentidad();
        assertEquals(3, c.getCodigoRespuesta());
        assertEquals("(3) Error al intentar Verificar Identidad...", estado());
        c.getWsconsume().numEquipo = "2";
        c.verificarIdentidad();
        assertEquals(3, c.getCodigoRespuesta());
        // An empty client list gives 5, deletes the record and turns the operation off.
        Files.writeString(datos.resolve("clientes.txt"), "");
        c.verificarIdentidad();
        assertEquals(5, c.getCodigoRespuesta());
        assertFalse(c.getWsconsume().checkRegFileInPrefs() || c.getOperationStatus());
    }
}
