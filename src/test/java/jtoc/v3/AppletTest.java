/*
 * Runs the applet's controller, compact view and web-service client against a local HTTP server on
 * a free port; its data files are copied into a temporary folder named by toc.datos. Main is a
 * Mockito partial mock that calls real methods. The page context, the page parameters (answered
 * from par) and the content pane are overridden, so no display is needed. The registration record
 * lives in the user Preferences node jtoc.v3.wsConsume and is removed before and after every test,
 * so each test starts unregistered. Background work is awaited by polling in esperar.
 */
package jtoc.v3;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.applet.AppletContext;
import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.github.sarxos.webcam.Webcam;
import com.sun.net.httpserver.HttpServer;

import stubs.toc.ServidorTOC;
import stubs.webcam.ImageFilesDriver;

// Applet start, equipment registration and active check, view controls and the full-size panel,
// against the TOC server stand-in on a free port.
public class AppletTest {

    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static HttpServer srv;
    static String url;
    Map<String, String> par = new HashMap<>();
    AppletContext pagina = mock(AppletContext.class);

    @BeforeClass public static void servidor() throws Exception {
        Path d = tmp.newFolder().toPath();
        // The server writes to these copies, which leaves stubs/toc unchanged.
        for (String f : new String[] {"clientes.txt", "equipos.txt"}) Files.copy(Paths.get("stubs/toc", f), d.resolve(f));
        System.setProperty("toc.datos", d.toString());
        // Port 0 lets the system choose a free port; the URL is built from the port actually
        // bound.
        srv = ServidorTOC.iniciar(0);
        url = "http://localhost:" + srv.getAddress().getPort() + "/websvtoc3";
    }

    @AfterClass public static void fin() {
        srv.stop(0);
    }

    @Before @After public void sinRegistro() throws Exception {
        Preferences.userRoot().node("jtoc.v3.wsConsume").removeNode();
    }

    // The applet without its constructor (JApplet needs a display); page parameters from par.
    Main applet() {
        // Uses CALLS_REAL_METHODS without running the constructor, so the fields start unset.
        Main m = mock(Main.class, CALLS_REAL_METHODS);
        doReturn(pagina).when(m).getAppletContext();
        // A parameter missing from par answers null.
        doAnswer(i -> par.get(i.getArgument(0))).when(m).getParameter(anyString());
        doReturn(new JPanel()).when(m).getContentPane();
        return m;
    }

    // Controller, view and web service joined as Main.init joins them, without the devices.
    Controller ctrl() {
        Controller c = new Controller();
        vistaCompacta v = new vistaCompacta();
        c.setVista(v);
        // The link is set in both directions, as the view calls back into the controller.
        v.setCtrl(c);
        c.setApplet(applet());
        c.setWsconsume(ws(url));
        return c;
    }

    static wsConsume ws(String u) {
        wsConsume ws = new wsConsume();
        ws.setWebServiceUrl(u);
        return ws;
    }

    static void esperar(BooleanSupplier b) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, then asserts once more, so a timeout
        // fails as an assertion.
        for (int i = 0; i < 200 && !b.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(b.getAsBoolean());
    }

    @Test public void arranqueDelApplet() throws Exception {
        System.setProperty("secugen.finger", tmp.newFolder() + "/dedo.png");
        System.setProperty("webcam.frames", tmp.newFolder().toString());
        ImageFilesDriver.install();
        par.put("wsTOC", url);
        Main m = applet();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Captures standard output to find the client-file message; the finally block restores it
        // as well.
        System.setOut(new PrintStream(log, true));
        try {
            m.init();
            System.setOut(out);
            assertTrue(log.toString().contains("No se verifico el archivo cliente"));
            vistaCompacta v = m.getCtrl().vista;
            assertSame(v, m.getContentPane().getComponent(0));
            assertNotNull(v.lblResultados.getIcon());
            esperar(() -> v.getPanelWebcam().isVisible() && v.getLblStatus().getText().endsWith(" -OK init Lector Huellas Digitales-"));
            assertFalse(m.getCtrl().getOperationStatus());
            // Without a registration the operation stays off and no record is written.
            assertFalse(m.getCtrl().getWsconsume().checkRegFileInPrefs());
        } finally {
            System.setOut(out);
            Webcam.getDefault().close();
            System.clearProperty("webcam.frames");
            System.clearProperty("secugen.finger");
        }
    }

    @Test public void registroDelEquipoYRegistroGuardado() {
        wsConsume ws = ws(url);
        String n = ws.registrarPunto();
        assertTrue(n.matches("\\d+"));
        ws.writeRegFileInPrefs();
        ws.readLocalDataFromPrefs();
        assertEquals(n, ws.getNumEquipo());
        assertTrue(ws.chksumLocalReg());
        assertTrue(ws.chkIDClienteInPrefs());
        // Changing the stored number breaks the checksum over the record.
        Preferences.userRoot().node("jtoc.v3.wsConsume").put("numEquipo", "1");
        assertFalse(ws.chksumLocalReg());
        ws.deleteRegFileInPrefs();
        assertFalse(ws.checkRegFileInPrefs());
        ws.clientIdWr = "OTRO";
        // The hash is recomputed over the CPU id, the equipment number and the new client id. The
        // checksum then holds while the client id no longer matches.
        ws.md5hashWr = ws.generateHash(ws.cpuidWr + ws.numeEquipoWr + "OTRO");
        ws.writeRegFileInPrefs();
        assertTrue(ws.chksumLocalReg());
        assertFalse(ws.chkIDClienteInPrefs());
    }

    @Test public void equipoActivo() {
        wsConsume ws = ws(url);
        ws.registrarPunto();
        ws.writeRegFileInPrefs();
        ws.readLocalDataFromPrefs();
        assertEquals("1", ws.chkExtEquipo());
        ws.numEquipo = "2";
        // A registered number answers "1" and an unknown one "0".
        assertEquals("0", ws.chkExtEquipo());
    }

    @Test public void controlesDeLaVista() throws Exception {
        Controller c = ctrl();
        vistaCompacta v = c.vista;
        c.setTextoCabecera("Banco Uno");
        // A null heading leaves the previous text in place.
        c.setTextoCabecera(null);
        JButton cancelar = null;
        boolean cabecera = false;
        for (Component k : v.getComponents()) {
            // The last button found is taken as the cancel button.
            if (k instanceof JButton) cancelar = (JButton) k;
            cabecera |= k instanceof JLabel && "Banco Uno".equals(((JLabel) k).getText());
        }
        assertTrue(cabecera);
        assertFalse(cancelar.isVisible());
        c.setCancelarVisible("TRUE");
        assertTrue(cancelar.isVisible());
        // An empty value does not hide the button again.
        c.setCancelarVisible("");
        assertTrue(cancelar.isVisible());
        cancelar.doClick();
        verify(pagina).showDocument(argThat(u -> u.toString().equals("javascript:cancelarTOC()")));
        // Fixed-width fields: RUN padded to 19, surname to 30, country 3, date 6, serial 10. The
        // surname therefore starts at offset 19 and the date at 52, and three bytes follow, 71 in
        // all.
        String pdf = String.format("%-19s%-30s%s%s%-10s", "123456785", "GONZALEZ", "CHL", "300101", "A012345678") + "\0\0\2";
        c.nextStep("PDF417", pdf, pdf.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("GONZALEZ", v.getPaternoTxt1().getText());
        c.cleanFormularioTOC();
        // Cleaning empties the fields and the status, and drops the stored PDF417 data.
        assertEquals("", v.getPaternoTxt1().getText());
        assertEquals("", v.getLblStatus().getText());
        assertNull(c.getPdf417data());
    }

    @Test public void panelPrincipalLleno() {
        vistaPrincipalPanel p = new vistaPrincipalPanel();
        p.setDatosNewCI("123456785", "JUAN CARLOS", "GONZALEZ PEREZ", "CHL", "80-01-01", "MASCULINO", "2030-01-01", "A1", "INDICE DERECHO");
        // Transaction 7 and score 398 appear in the status text.
        p.showImageAndResult("jtoc/v3/img/positivo.png", "7", 398);
        assertEquals("GONZALEZ PEREZ", p.getPaternoTxt1().getText());
        assertEquals("Numero de Transaccion: 7 Score: 398", p.getLblStatus().getText());
        assertNotNull(p.lblResultados.getIcon());
    }

    // No address, and a server that answers with an error.
    @Test public void erroresDelServicio() {
        for (String u : new String[] {"", url.replace("websvtoc3", "nada")}) {
            wsConsume ws = ws(u);
            // An empty address and a wrong path fail the same way for registration and for the
            // active check. Only generateTransaction tells them apart: 2 for no address, 4 for an
            // error answer.
            assertEquals("NOREG", ws.registrarPunto());
            assertEquals("5", ws.clientIdWr);
            assertEquals("ERROR", ws.chkExtEquipo());
            assertEquals(u.isEmpty() ? "2" : "4", ws.generateTransaction("a", "b", null, null, null, "", "").getResult());
        }
        // An unknown client id is not registered.
        assertEquals("NOREG", ws(url).registraEquipo("OTRO", "jTOC"));
    }
}
