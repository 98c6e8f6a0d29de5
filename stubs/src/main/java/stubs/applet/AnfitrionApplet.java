/*
 * Stand-in for the web page and browser that host the applet jtoc.v3.Main: an AppletStub giving the
 * applet parameters (args: nombre=valor, e.g. wsTOC=http://localhost:18081/websvtoc3), an AppletContext
 * that prints each page function the applet calls (showDocument with a javascript: URL), a frame,
 * init() and start(). Installs the webcam driver whose frames are image files first.
 */
package stubs.applet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import jtoc.v3.Main;
import stubs.webcam.ImageFilesDriver;

public class AnfitrionApplet {

    public static void main(String[] args) {
        ImageFilesDriver.install();
        Map<String, String> parametros = new HashMap<>();
        for (String a : args) parametros.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        AppletContext pagina = (AppletContext) Proxy.newProxyInstance(AppletContext.class.getClassLoader(), new Class<?>[] {AppletContext.class},
            (p, m, a) -> {
                if (m.getName().equals("showDocument")) System.out.println("Pagina: " + a[0]);
                return null;
            });
        AppletStub stub = (AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(), new Class<?>[] {AppletStub.class},
            (p, m, a) -> m.getName().equals("getParameter") ? parametros.get(a[0])
                : m.getName().equals("getAppletContext") ? pagina : m.getName().equals("isActive") ? Boolean.TRUE : null);
        Main applet = new Main();
        applet.setStub(stub);
        JFrame frame = new JFrame("jTOC");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(applet);
        frame.setSize(820, 500);
        frame.setVisible(true);
        applet.init();
        applet.start();
        frame.validate();
    }
}
