/*
 * Stand-in for TOC's servers that part 001 calls: the SOAP web services websvtoc3 (registraEquipo,
 * chkExtEquipo, generateTransaction) at /websvtoc3 and wstocnewci (generateTRXNewCI, the new-ID log) at
 * /wstocnewci, and the name service that jtoc.chileans.Chilenos asks (GET /chilenos?rut=...).
 * Data: the folder named by the setting toc.datos (sample: stubs/toc), files of ';'-separated lines:
 * clientes.txt (idCliente;usuario;clave), equipos.txt (numero;idCliente;activo 1/0;descripcion, new
 * equipment is added), nombres.txt (rut;nombre completo), and the logs it writes: transacciones.txt
 * and nuevaci.txt. Usage: ServidorTOC [puerto] (default 18081, 0 = any free port).
 */
package stubs.toc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import SecuGen.FDxSDKPro.jni.JSGFPLib;

public class ServidorTOC {

    public static void main(String[] args) throws IOException {
        HttpServer s = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 18081);
        System.out.println("ServidorTOC en http://localhost:" + s.getAddress().getPort() + " datos: " + datos().getAbsolutePath());
    }

    public static HttpServer iniciar(int puerto) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
        // The ns argument only goes into the response; neither path checks the request's
        // namespace, SOAPAction header or HTTP method, so each path answers all four operations.
        s.createContext("/websvtoc3", x -> responder(x, "text/xml; charset=utf-8", soap(x, "urn:websvtoc3")));
        s.createContext("/wstocnewci", x -> responder(x, "text/xml; charset=utf-8", soap(x, "urn:wstocnewci")));
        s.createContext("/chilenos", x -> responder(x, "text/plain; charset=utf-8", nombre(x.getRequestURI().getQuery())));
        s.start();
        return s;
    }

    static File datos() {
        return new File(System.getProperty("toc.datos", "stubs/toc"));
    }

    static List<String[]> leer(String archivo) throws IOException {
        List<String[]> l = new ArrayList<>();
        File f = new File(datos(), archivo);
        if (f.exists()) for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            if (!s.isBlank() && !s.startsWith("#")) l.add(s.split(";", -1));
        return l;
    }

    static void agregar(String archivo, String linea) throws IOException {
        try (Writer w = new FileWriter(new File(datos(), archivo), StandardCharsets.UTF_8, true)) {
            w.write(linea.replaceAll("[\r\n]", " ") + "\n");
        }
    }

    static void responder(HttpExchange x, String tipo, String[] r) throws IOException {
        byte[] b = r[1].getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", tipo);
        x.sendResponseHeaders(Integer.parseInt(r[0]), b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    static String rut(String r) {
        return r.replaceAll("[.\\- ]", "").toUpperCase();
    }

    static String[] nombre(String q) throws IOException {
        String r = q == null ? "" : rut(q.replaceFirst("^rut=", ""));
        for (String[] l : leer("nombres.txt")) if (rut(l[0]).equals(r)) return new String[] {"200", l[1]};
        return new String[] {"404", ""};
    }

    static String[] soap(HttpExchange x, String ns) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Node body = f.newDocumentBuilder().parse(x.getRequestBody()).getElementsByTagNameNS("*", "Body").item(0);
            Element op = hijos(body).get(0);
            Map<String, String> p = new LinkedHashMap<>();
            // Parameters are flattened by local name: an element with children contributes its
            // children instead of itself, and a later field with the same name overwrites an
            // earlier one.
            for (Element e : hijos(op)) {
                List<Element> campos = hijos(e);
                if (campos.isEmpty()) p.put(e.getLocalName(), e.getTextContent());
                for (Element c : campos) p.put(c.getLocalName(), c.getTextContent());
            }
            String n = op.getLocalName(), r;
            if (n.equals("registraEquipo")) r = texto(registraEquipo(p));
            else if (n.equals("chkExtEquipo")) r = !cliente(p) ? "EX" : activo(p) ? "1" : "0";
            else if (n.equals("generateTransaction")) r = generateTransaction(p);
            else if (n.equals("generateTRXNewCI")) r = generateTRXNewCI(p);
            else throw new IllegalArgumentException("operacion desconocida: " + n);
            return new String[] {"200", sobre("<ns:" + n + "Response xmlns:ns=\"" + ns + "\"><return>" + r + "</return></ns:" + n + "Response>")};
        } catch (Exception e) {
            // Every failure, including a data file that cannot be read, comes back as HTTP 500
            // with faultcode Client.
            return new String[] {"500", sobre("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + texto(String.valueOf(e)) + "</faultstring></soapenv:Fault>")};
        }
    }

    static String sobre(String cuerpo) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
            + cuerpo + "</soapenv:Body></soapenv:Envelope>";
    }

    static List<Element> hijos(Node n) {
        List<Element> l = new ArrayList<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) l.add((Element) c);
        return l;
    }

    static String texto(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String v(Map<String, String> p, String k) {
        String s = p.get(k);
        return s == null ? "" : s.trim();
    }

    // Cliente conocido con el usuario y la clave que lista clientes.txt.
    static boolean cliente(Map<String, String> p) throws IOException {
        for (String[] l : leer("clientes.txt"))
            if (l[0].equals(v(p, "idCliente")) && l[1].equals(v(p, "nombreUsuario")) && l[2].equals(v(p, "passUsuario"))) return true;
        return false;
    }

    // Equipo registrado para ese cliente y marcado activo en equipos.txt.
    static boolean activo(Map<String, String> p) throws IOException {
        for (String[] l : leer("equipos.txt"))
            if (l[0].equals(v(p, "idEquipo")) && l[1].equals(v(p, "idCliente")) && l[2].equals("1")) return true;
        return false;
    }

    static String registraEquipo(Map<String, String> p) {
        try {
            if (!cliente(p)) return "NOREG";
            int n = 0;
            for (String[] l : leer("equipos.txt")) n = Math.max(n, Integer.parseInt(l[0]));
            agregar("equipos.txt", (n + 1) + ";" + v(p, "idCliente") + ";1;" + v(p, "descripcion"));
            return Integer.toString(n + 1);
        } catch (IOException | RuntimeException e) {
            return "NOREG";
        }
    }

    // Compara la plantilla en vivo (min378) con la que trae el PDF417 tras los campos que lee el
    // Controller (bytes 71 en adelante); el puntaje 0..199 del SDK se lleva a 0..398 (umbral 300).
    // EX: cliente o credenciales invalidos, EX1: equipo inactivo o desconocido, EX4: PDF417 sin
    // plantilla, EX5: sin plantilla en vivo o no comparable, EX2: no se pudo guardar.
    static String generateTransaction(Map<String, String> p) throws IOException {
        String control = "0", res;
        int score = 0;
        byte[] pdf = Base64.getMimeDecoder().decode(v(p, "pdf417")), min = Base64.getMimeDecoder().decode(v(p, "min378"));
        int[] puntaje = new int[1];
        if (!cliente(p)) res = "EX";
        else if (!activo(p)) res = "EX1";
        else if (pdf.length < 72) res = "EX4";
        else if (min.length == 0 || new JSGFPLib().GetMatchingScore(min, Arrays.copyOfRange(pdf, 71, pdf.length), puntaje) != 0) res = "EX5";
        else try {
            control = Integer.toString(leer("transacciones.txt").size() + 1);
            score = puntaje[0] * 2;
            agregar("transacciones.txt", control + ";" + v(p, "idCliente") + ";" + v(p, "idEquipo") + ";"
                + new String(pdf, 0, 9, StandardCharsets.ISO_8859_1).trim() + ";" + score + ";" + new java.util.Date());
            res = "OK";
        } catch (IOException e) {
            control = "0";
            score = 0;
            res = "EX2";
        }
        return "<transactionControlNumber>" + control + "</transactionControlNumber><score>" + score + "</score><result>" + res + "</result>";
    }

    // Guarda cada llamada del log de la nueva cedula (sin la huella ni las minucias).
    static String generateTRXNewCI(Map<String, String> p) throws IOException {
        String code = "0-EQUIPO INACTIVO/NO EXISTE", n = "", id = "";
        if (activo(p)) try {
            n = Integer.toString(leer("nuevaci.txt").size() + 1);
            p.remove("minutiae");
            p.remove("huella");
            String linea = n + ";" + new java.util.Date() + ";" + String.join(";", p.values());
            // The id_dma is this stub's own: the logged line's hashCode in eight hex digits,
            // negative values included through their two's-complement bits.
            id = String.format("%08x", linea.hashCode());
            agregar("nuevaci.txt", id + ";" + linea);
            code = "1";
        } catch (IOException e) {
            code = "2-ERROR AL GUARDAR";
            n = id = "";
        }
        return "<code>" + texto(code) + "</code><transactionControlNumber>" + n + "</transactionControlNumber><id_dma>" + id + "</id_dma>";
    }
}
