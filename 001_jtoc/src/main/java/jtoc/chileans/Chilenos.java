package jtoc.chileans;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

// Busca el nombre completo de una persona por su RUT en el servicio de nombres:
// GET <direccion>?rut=<rut> responde el nombre (texto UTF-8) o 404 si no lo conoce.
public class Chilenos {

    private EventsChilenos listener;
    private String direccionWS = "";
    private String nombreCompleto = "";

    public void setListenerEvento(EventsChilenos listener){
        this.listener = listener;
    }

    public void setDireccionWS(String url){
        direccionWS = url;
    }

    public String getNombreCompleto(){
        return nombreCompleto;
    }

    // La consulta corre en otro hilo; nameFound avisa solo cuando el servicio conoce el RUT.
    public void buscarNombre(String rut){
        new Thread(() -> {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(direccionWS + "?rut=" + URLEncoder.encode(rut, "UTF-8")).openConnection();
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                if (con.getResponseCode() != 200) return;
                try (InputStream in = con.getInputStream()) {
                    nombreCompleto = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                if (listener != null) listener.nameFound();
            } catch (IOException e) {
                System.out.println("Chilenos: no se obtuvo el nombre: " + e);
            }
        }).start();
    }
}
