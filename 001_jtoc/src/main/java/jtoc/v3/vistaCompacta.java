/*
 * Builds a compact Swing panel with no layout manager for checking a fingerprint against identity
 * card data. The card fields are created hidden, while the finger text, two hand images, the
 * capture label, a result label and a status line are shown. Callers fill the card data through
 * setDatos or setDatosNewCI, which also clear earlier capture and result images. They then show
 * hand and result images loaded from the classpath and scaled to each label's bounds. The cancel
 * button stays hidden until setCancelarVisible(true) and passes clicks to the Controller, so
 * setCtrl has to run first. showImageAndResult also records the transaction id and a verified flag
 * in package-visible fields.
 */
package jtoc.v3;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

public class vistaCompacta extends JPanel {

    private static final long serialVersionUID = 5498832387634852926L;
    private JTextField runTxt1;
    private JTextField paternoTxt1;
    public JLabel jLabelImage;
    private JTextField nacTxt1;
    private JTextField fechaTxt1;
    private JTextField serieTxt1;
    private JTextField dedoTxt;
    public JLabel lblResultados;
    private Controller ctrl;
    private JLabel lblStatus;
    private JLabel lblCabecera;
    private JButton btnCancelar;
    JFrame frame;
    private JTextField txtNombres;
    private JTextField txtFechaNacimiento;
    private JTextField txtGenero;
    private JLabel lblManoIzquierda;
    private JLabel lblManoDerecha;

    /**
     * Create the panel.
     */
    public vistaCompacta() {
	// With a null layout, each child is placed only by its own setBounds call, and the show
	// methods scale their images to those same bounds, so resizing a label changes the size of the
	// images drawn in it.
	setBorder(new LineBorder(new Color(0, 0, 0)));
	setBackground(Color.WHITE);
	setLayout(null);

	btnCancelar = new JButton("");
	// Hidden from the start, so cancellation is offered in this view only after a caller calls
	// setCancelarVisible(true).
	btnCancelar.setVisible(false);
	btnCancelar.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		cancelarTOC();
	    }
	});

	// Created empty and hidden; nothing in this class fills or shows it, so callers reach it
	// through getPanelWebcam.
	panelWebcam = new JPanel();
	panelWebcam.setBorder(new LineBorder(new Color(0, 0, 0)));
	panelWebcam.setVisible(false);
	panelWebcam.setBounds(10, 11, 150, 100);
	add(panelWebcam);

	// The left-hand and right-hand labels are 62 by 100 each, and showDedoAVerificar scales its
	// images to exactly that size.
	lblManoIzquierda = new JLabel("");
	lblManoIzquierda.setBounds(178, 11, 62, 100);
	add(lblManoIzquierda);

	lblManoDerecha = new JLabel("");
	lblManoDerecha.setBounds(250, 11, 62, 100);
	add(lblManoDerecha);

	runTxt1 = new JTextField();
	// runTxt1 and the other card fields built below are all hidden and read-only, so they keep the
	// card data for callers such as getPaternoTxt1 without displaying it; dedoTxt is the only
	// visible text field.
	runTxt1.setVisible(false);

	dedoTxt = new JTextField();
	dedoTxt.setBounds(178, 122, 244, 20);
	add(dedoTxt);
	dedoTxt.setEditable(false);
	dedoTxt.setForeground(Color.GRAY);
	dedoTxt.setColumns(10);

	jLabelImage = new JLabel("Capture Huella");
	jLabelImage.setBounds(322, 11, 100, 100);
	add(jLabelImage);
	jLabelImage.setHorizontalAlignment(SwingConstants.CENTER);
	jLabelImage.setBorder(new EtchedBorder(EtchedBorder.RAISED, new Color(0, 84, 227), new Color(122, 150, 223)));
	jLabelImage.setBackground(new Color(51, 0, 102));

	// Result images are scaled to this 100 by 100 box.
	lblResultados = new JLabel("");
	lblResultados.setBounds(432, 11, 100, 100);
	add(lblResultados);
	lblResultados.setHorizontalAlignment(SwingConstants.CENTER);
	lblResultados.setBorder(new LineBorder(Color.BLACK, 1, true));
	lblResultados.setBackground(new Color(51, 0, 102));
	runTxt1.setBounds(21, 373, 50, 20);
	add(runTxt1);
	runTxt1.setForeground(Color.GRAY);
	runTxt1.setBackground(new Color(255, 255, 255));
	runTxt1.setEditable(false);
	runTxt1.setColumns(10);

	txtNombres = new JTextField();
	txtNombres.setVisible(false);
	txtNombres.setBackground(new Color(255, 255, 255));
	txtNombres.setForeground(Color.GRAY);
	txtNombres.setEditable(false);
	txtNombres.setBounds(21, 404, 50, 20);
	add(txtNombres);
	txtNombres.setColumns(10);

	paternoTxt1 = new JTextField();
	paternoTxt1.setVisible(false);
	paternoTxt1.setBounds(21, 435, 50, 20);
	add(paternoTxt1);
	paternoTxt1.setForeground(Color.GRAY);
	paternoTxt1.setBackground(new Color(255, 255, 255));
	paternoTxt1.setEditable(false);
	paternoTxt1.setColumns(10);

	nacTxt1 = new JTextField();
	nacTxt1.setVisible(false);
	nacTxt1.setBounds(81, 373, 50, 20);
	add(nacTxt1);
	nacTxt1.setForeground(Color.GRAY);
	nacTxt1.setBackground(new Color(255, 255, 255));
	nacTxt1.setEditable(false);
	nacTxt1.setColumns(10);

	txtFechaNacimiento = new JTextField();
	txtFechaNacimiento.setVisible(false);
	txtFechaNacimiento.setBackground(Color.WHITE);
	txtFechaNacimiento.setForeground(Color.GRAY);
	txtFechaNacimiento.setEditable(false);
	txtFechaNacimiento.setBounds(81, 404, 50, 20);
	add(txtFechaNacimiento);
	txtFechaNacimiento.setColumns(10);

	txtGenero = new JTextField();
	txtGenero.setVisible(false);
	txtGenero.setForeground(Color.GRAY);
	txtGenero.setEditable(false);
	txtGenero.setBackground(Color.WHITE);
	txtGenero.setBounds(81, 435, 50, 20);
	add(txtGenero);
	txtGenero.setColumns(10);

	fechaTxt1 = new JTextField();
	fechaTxt1.setVisible(false);
	fechaTxt1.setBounds(141, 373, 50, 20);
	add(fechaTxt1);
	fechaTxt1.setForeground(Color.GRAY);
	fechaTxt1.setBackground(new Color(255, 255, 255));
	fechaTxt1.setEditable(false);
	fechaTxt1.setColumns(10);

	serieTxt1 = new JTextField();
	serieTxt1.setVisible(false);
	serieTxt1.setBounds(141, 404, 50, 20);
	add(serieTxt1);
	serieTxt1.setForeground(Color.GRAY);
	serieTxt1.setBackground(new Color(255, 255, 255));
	serieTxt1.setEditable(false);
	serieTxt1.setColumns(10);
	// Class.getResource with a leading slash resolves from the classpath root, whereas the show
	// methods use ClassLoader.getResource, which takes the same kind of path without the leading
	// slash.
	btnCancelar.setIcon(new ImageIcon(vistaCompacta.class.getResource("/jtoc/v3/img/48px-Crystal_Clear_action_exit.png")));
	btnCancelar.setBounds(215, 373, 50, 50);
	add(btnCancelar);

	lblStatus = new JLabel("Status");
	lblStatus.setBounds(10, 153, 412, 21);
	add(lblStatus);
	lblStatus.setForeground(Color.GRAY);

	lblCabecera = new JLabel("");
	lblCabecera.setBackground(Color.LIGHT_GRAY);
	lblCabecera.setForeground(Color.LIGHT_GRAY);
	lblCabecera.setFont(new Font("Arial", Font.BOLD, 16));
	lblCabecera.setHorizontalAlignment(SwingConstants.CENTER);
	lblCabecera.setBounds(21, 242, 770, 22);
	add(lblCabecera);
    }

    /**
     * cancelarTOC calls this controller directly, so it has to be set before the cancel button can
     * be clicked.
     */
    public void setCtrl(Controller ctrl) {
	this.ctrl = ctrl;
    }

    /**
     * For a null or empty header, the method logs to standard output and keeps the previous text,
     * so an empty string cannot blank the header.
     */
    public void setCabecera(String header) {
	if (lblCabecera == null) {
	    System.out.println("(setCabecera) lblCabecera es null!!!");
	} else if ((header == null) || (header.isEmpty())) {
	    System.out.println("(setCabecera) Texto de cabecera viene null!!!");
	} else {
	    lblCabecera.setText(header);
	}
    }

    public void setCancelarVisible(boolean status) {
	btnCancelar.setVisible(status);
    }

    public void setStatusText(String msg) {
	lblStatus.setText(msg);
    }

    /**
     * Writes only the older set of card fields; txtNombres, txtFechaNacimiento and txtGenero are
     * not touched and keep whatever setDatosNewCI last put in them. Clearing both icons stops an
     * earlier capture or result from showing next to the new card data.
     */
    public void setDatos(String rut, String apepaterno, String fechaVenc, String nSerie, String nac, String dedo) {

	runTxt1.setText(rut);
	paternoTxt1.setText(apepaterno);
	nacTxt1.setText(nac);
	fechaTxt1.setText(fechaVenc);
	serieTxt1.setText(nSerie);
	dedoTxt.setText(dedo);
	lblStatus.setText("Obtenido: Datos de Cédula");
	jLabelImage.setIcon(null);
	lblResultados.setIcon(null);
    }
    
    /**
     * Clears the status, the capture, result and hand images and the finger text. It leaves the
     * hidden card fields, didVerify and traxid as they are.
     */
    public void limpiarVista() {
	setStatusText("");
	jLabelImage.setIcon(null);
	lblResultados.setIcon(null);
	resetManos();
	dedoTxt.setText("");
    }

    /**
     * Covers the card form that also carries names, birth date and gender, so all eight hidden
     * fields and the finger text are overwritten, then the status is set and both icons are
     * cleared as in setDatos.
     */
    public void setDatosNewCI(String run, String nombres, String apellidos, String nacionalidad, String fechaNacimiento, String genero,
	    String fechaVencimiento, String nSerieCI, String dedos) {

	runTxt1.setText(run);
	txtNombres.setText(nombres);
	paternoTxt1.setText(apellidos);
	nacTxt1.setText(nacionalidad);
	txtFechaNacimiento.setText(fechaNacimiento);
	txtGenero.setText(genero);
	fechaTxt1.setText(fechaVencimiento);
	serieTxt1.setText(nSerieCI);
	dedoTxt.setText(dedos);
	lblStatus.setText("Obtenido: Datos de Cédula");
	jLabelImage.setIcon(null);
	lblResultados.setIcon(null);
    }
    
    public void resetManos() {
	lblManoDerecha.setIcon(null);
	lblManoIzquierda.setIcon(null);
    }
    
    /**
     * Loads img from the classpath, scales it to the result label's 100 by 100 bounds and shows
     * it. The status then reads, for example, "Numero de Transaccion: 42 Score: 87" for trxid 42
     * and score 87.
     */
    public void showImageAndResult(String img, String trxid, int score) {
	ClassLoader cldr = this.getClass().getClassLoader();
	URL imageURL = cldr.getResource(img);
	ImageIcon icon = new ImageIcon(imageURL);
	Image resc = icon.getImage().getScaledInstance(lblResultados.getWidth(), lblResultados.getHeight(), Image.SCALE_DEFAULT);
	lblResultados.setIcon(new ImageIcon(resc));
	lblStatus.setText("Numero de Transaccion: " + trxid + " Score: " + score);
	// These values are kept for other code in the package; limpiarVista does not reset either one.
	this.traxid = trxid;
	this.didVerify = true;
    }

    /**
     * Uses the same lookup and 100 by 100 scaling as showImageAndResult, but only the result image
     * changes; the status text, traxid and didVerify stay as they were.
     */
    public void showImagenEsperar(String img) {
	ClassLoader cldr = this.getClass().getClassLoader();
	URL imageURL = cldr.getResource(img);
	ImageIcon icon = new ImageIcon(imageURL);
	Image resc = icon.getImage().getScaledInstance(lblResultados.getWidth(), lblResultados.getHeight(), Image.SCALE_DEFAULT);
	lblResultados.setIcon(new ImageIcon(resc));
    }
    
    /**
     * The first argument goes to the right-hand label and the second to the left-hand label, so
     * swapping the arguments swaps the hands on screen.
     */
    public void showDedoAVerificar(String manoDerecha, String manoIzquierda) {
	ClassLoader cldr = this.getClass().getClassLoader();
	URL imageURL = cldr.getResource(manoDerecha);
	URL imageURL2 = cldr.getResource(manoIzquierda);
	ImageIcon icon = new ImageIcon(imageURL);
	ImageIcon icon2 = new ImageIcon(imageURL2);
	Image resc = icon.getImage().getScaledInstance(lblManoDerecha.getWidth(), lblManoDerecha.getHeight(), Image.SCALE_DEFAULT);
	Image resc2 = icon2.getImage().getScaledInstance(lblManoIzquierda.getWidth(), lblManoIzquierda.getHeight(), Image.SCALE_DEFAULT);
	lblManoDerecha.setIcon(new ImageIcon(resc));
	lblManoIzquierda.setIcon(new ImageIcon(resc2));
    }

    /**
     * Sends the fixed name "cancelarTOC" to the controller set by setCtrl.
     */
    private void cancelarTOC() {
	ctrl.ejecutarJavascript("cancelarTOC");
    }

    public JLabel getLblStatus() {
	return lblStatus;
    }

    public JTextField getPaternoTxt1() {
	return paternoTxt1;
    }

    public JLabel getLblManoIzquierda() {
        return lblManoIzquierda;
    }

    public JLabel getLblManoDerecha() {
        return lblManoDerecha;
    }
    
    /**
     * Set to true only by showImageAndResult and never cleared in this class.
     */
    boolean didVerify = false;
    String traxid = "";
    private JPanel panelWebcam;

    public JPanel getPanelWebcam() {
        return panelWebcam;
    }

}
