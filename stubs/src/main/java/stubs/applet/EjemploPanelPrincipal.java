/*
 * Example: shows the full-size panel jtoc.v3.vistaPrincipalPanel (which nothing in the applet uses)
 * filled with a card's data and a verification result, all from the arguments:
 * run nombres apellidos nacionalidad fechaNacimiento genero fechaVencimiento nSerie dedos transaccion score
 */
package stubs.applet;

import javax.swing.JFrame;

import jtoc.v3.vistaPrincipalPanel;

public class EjemploPanelPrincipal {

    public static void main(String[] a) {
        vistaPrincipalPanel panel = new vistaPrincipalPanel();
        panel.setCabecera("Verificacion de identidad");
        panel.setCancelarVisible(false); // no controller here to cancel
        panel.setDatosNewCI(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8]);
        panel.showDedoAVerificar("jtoc/v3/img/mano_der.png", "jtoc/v3/img/mano_izq.png");
        int score = Integer.parseInt(a[10]);
        panel.showImageAndResult(score >= 300 ? "jtoc/v3/img/positivo.png" : "jtoc/v3/img/negativo.png", a[9], score);
        JFrame frame = new JFrame("vistaPrincipalPanel");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(panel);
        frame.setSize(800, 510);
        frame.setVisible(true);
    }
}
