package jtoc.v3;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.swing.JApplet;

import com.manateeworks.CameraReader;

import jtoc.secugen.v2.SecuGen_2;

// Applet que la pagina carga: arma la vista, el controlador, el web service y los dispositivos
// segun los parametros del applet.
public class Main extends JApplet {

    private static final long serialVersionUID = 1L;
    private Controller ctrl;

    @Override
    public void init(){
        vistaCompacta vista = new vistaCompacta();
        ctrl = new Controller();
        ctrl.setVista(vista);
        vista.setCtrl(ctrl);
        ctrl.setApplet(this);
        getContentPane().add(vista);
        wsConsume ws = new wsConsume();
        ws.setWebServiceUrl(getParameter("wsTOC"));
        ws.setDirProxy(getParameter("dirProxy"));
        ws.setPortProxy(getParameter("portProxy"));
        ws.setProxyCredentials(getParameter("userProxy"), getParameter("passProxy"));
        ctrl.setWsconsume(ws);
        SecuGen_2 secugen = new SecuGen_2();
        ctrl.setSecugen(secugen);
        CameraReader camara = new CameraReader();
        ctrl.setCameraReader(camara);
        ctrl.setWsChilenos(getParameter("wsChilenos"));
        ctrl.setWsLogNuevaCI(getParameter("wsLogNuevaCI"));
        ctrl.setTextoCabecera(getParameter("textoCabecera"));
        ctrl.setCancelarVisible(getParameter("cancelarVisible"));
        ctrl.esperandoDispositivos();
        ctrl.checkRegistration();
        secugen.start();
        camara.start();
    }

    // La pagina lee los datos de la verificacion con los getters del controlador.
    public Controller getCtrl(){
        return ctrl;
    }

    public String getRunPorVerificar(){
        return getParameter("runPorVerificar");
    }

    // Llama a la funcion de la pagina abriendo un URL javascript: en el contexto del applet.
    public void javaScriptCall(String funcion){
        try {
            getAppletContext().showDocument(new URL(null, "javascript:" + funcion + "()", new URLStreamHandler(){
                protected URLConnection openConnection(URL u){
                    return null;
                }
            }));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
