/*
 * Sends one verification record to the TOC log SOAP service and returns its reply. It returns null
 * when building the port or the call throws, so callers must check for null. setWebServiceUrl must
 * be called first, since the URL is read on each call.
 */
package toc.registraPHP;

import java.net.URL;

import wstocnewci_pkg.ResponseNewCI;
import wstocnewci_pkg.WstocnewciBindingStub;
import wstocnewci_pkg.WstocnewciPortType;
import wstocnewci_pkg.WstocnewciLocator;

// Registra cada verificacion de la nueva cedula en el web service de log de TOC (wstocnewci).
public class TOCLoggerNewCI {

    private String webServiceUrl = "";

    public void setWebServiceUrl(String url){
        webServiceUrl = url;
    }

    // Devuelve la respuesta del servicio, o null cuando no se pudo llamar.
    public ResponseNewCI generateTRXNewCI(String origen, String idCliente, String idEquipo, String serieHuellero, String pcName,
            String pcUser, String pcIP, String serieLectorBarra, String serieLectorTarjeta, int resultado,
            String mano1, String mano2, String dedoVerificado, String intento, String ciVencida,
            byte[] minutiae, byte[] huella, String nombres, String apellidos, String fechaNacimiento,
            String nacionalidad, String genero, String fechaVencimiento, String run, String nSerie,
            String tipoDocumento, String opcional, String nombreCompleto, String profesion, String otrosNombres,
            String numDocsViaje, String fechaNacimientoCompleta, String titulo, String lugarNacimiento,
            String infoCustodia, String numeroPersonal, String fono, String perSummary,
            String direccionPermanente, String pCiudadania){
        try {
            // A fresh locator and port are built for each call, and nothing is kept between calls.
            WstocnewciPortType port = new WstocnewciLocator().getwstocnewciPort(new URL(webServiceUrl));
            ((WstocnewciBindingStub) port).setTimeout(15000);
            // Arguments go through unchanged and in this order, which must match the service
            // operation. All are strings except resultado and the byte arrays minutiae and huella.
            return port.generateTRXNewCI(origen, idCliente, idEquipo, serieHuellero, pcName, pcUser, pcIP, serieLectorBarra,
                serieLectorTarjeta, resultado, mano1, mano2, dedoVerificado, intento, ciVencida, minutiae, huella,
                nombres, apellidos, fechaNacimiento, nacionalidad, genero, fechaVencimiento, run, nSerie,
                tipoDocumento, opcional, nombreCompleto, profesion, otrosNombres, numDocsViaje,
                fechaNacimientoCompleta, titulo, lugarNacimiento, infoCustodia, numeroPersonal, fono, perSummary,
                direccionPermanente, pCiudadania);
        } catch (Exception e) {
            System.out.println("generateTRXNewCI: Error en conexion a TOC: " + e);
            return null;
        }
    }
}
