/*
 * Runs an identity check that pairs a scanned ID card with a live fingerprint and shows the
 * outcome on a vistaCompacta view. In nextStep, a PDF417 barcode starts the older-card path
 * (TOCMode 0): the barcode bytes and the fingerprint go to wsconsume.generateTransaction, and the
 * returned score is compared with minscore. A QR code starts the newer-card path (TOCMode 1): the
 * MRZ drives a chip read through calib, calib.performMach does the fingerprint match, and
 * toclognewci logs the result. The parsed card data, the attempt counter nIntento, lastMRZ,
 * threadedOperationType and finishVerification are kept in fields and shared by the callbacks.
 * checkRegistration must set operationStatus to true before either verification path does any
 * work, and outcomes reach the hosting page through ejecutarJavascript.
 */
package jtoc.v3;

import bew.toc.nci.CONST;
import bew.toc.nci.NewCIEvents;

import com.github.sarxos.webcam.WebcamPanel;
import com.manateeworks.CameraReader;
import com.manateeworks.ScannedEvent;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;

import jtoc.chileans.Chilenos;
import jtoc.chileans.EventsChilenos;
import jtoc.secugen.v2.EventsSecuGen;
import jtoc.secugen.v2.SecuGen_2;

import toc.registraPHP.TOCLoggerNewCI;

import wstoc3.TransactionOut;

import wstocnewci_pkg.ResponseNewCI;

/**
 * One object listens to the camera reader, the fingerprint reader, the name lookup and the card
 * library, so every device event lands in one of the overridden callbacks below and can read the
 * state the others left behind.
 */
public class Controller implements ScannedEvent,EventsSecuGen,EventsChilenos,NewCIEvents{

    wsConsume wsconsume;
    SecuGen_2 secugen;
    Main applet;
    /**
     * Stays null until a PDF417 barcode is read, and cleanFormularioTOC sets it back to null;
     * isReadyToVerify uses null to mean that no older card is loaded.
     */
    byte pdf417data[]=null;
    vistaCompacta vista;
    String rutGet="";
    /**
     * getscore and trxnumber are updated only when generateTransaction answers "OK"; after an
     * error they keep the values of the previous transaction.
     */
    public int getscore = 0;
    public String trxnumber = "";

    private boolean operationStatus = false;
    // Umbral de score
    int minscore=300;
    /**
     * Result code of verificarIdentidad: 1 is the reset value, 5 means registration is not valid,
     * and any other value is the numeric code parsed from a non-OK web service result.
     */
    private int codRespuesta;
    private boolean resultadoTRX;
    private CameraReader cameraReader;
    private Chilenos chilenos = new Chilenos();
    private String nombreCompleto = "";
    /**
     * Set to 0 by a PDF417 scan and to 1 by a QR scan; isTemplateReady uses it to pick which
     * verification path a finished fingerprint starts.
     */
    private int TOCMode = 0;
    
    /**
     * calib is created by its field initializer before this constructor body runs, even though its
     * declaration appears further down, so setEvent here already has a live object.
     */
    public Controller(){
        calib.setEvent(this);
    }
    
    public int getTOCMode(){
        return TOCMode;
    }
    
    public String getNombreCompleto(){
        return nombreCompleto;
    }
    
    public boolean getResultadoTRX(){
        return resultadoTRX;
    }
    
    /**
     * Besides storing the reader, this registers the controller as its listener; nextStep is not
     * called until this has run.
     */
    public void setCameraReader(CameraReader cr){
        this.cameraReader = cr;
        cameraReader.setListenerEvento(this);
    }
    
    public int getCodigoRespuesta(){
        return codRespuesta;
    }
    
    public wsConsume getWsconsume() {
        return wsconsume;
    }
    
    public void setWsconsume(wsConsume wsconsume) {
        this.wsconsume = wsconsume;
    }

    public void setApplet(Main app){
        applet = app;
    }
    
    public byte[] getPdf417data() {
        return pdf417data;
    }

    public void setPdf417data(byte[] pdf417data) {
        this.pdf417data = pdf417data;
    }
    
    /**
     * The MRZ is stored in calib; passing "" is how cleanFormularioTOC clears it.
     */
    public void setMRZdata(String MRZdata){
        calib.setMRZ(MRZdata);
    }

    public void setSecugen(SecuGen_2 secugen){
        this.secugen=secugen;
        this.secugen.setListenerEvento(this);
    }
    
    //recibe la vista
    public void setVista(vistaCompacta vista){
        this.vista=vista;
    }
    
    /**
     * Repeats the listener registration done in the constructor, for callers that recreate or
     * reset the card library.
     */
    public void initCardLib(){
       calib.setEvent(this); 
    }
    
    /**
     * The listener is registered even when URL is null or empty; in that case chilenos keeps
     * whatever web service address it already had.
     */
    public void setWsChilenos(String URL){
       chilenos.setListenerEvento(this);
       if(URL != null && !URL.isEmpty()){
            chilenos.setDireccionWS(URL);
       }
    }
    
    /**
     * With a null or empty URL the logger keeps its own default address.
     */
    public void setWsLogNuevaCI(String URL){
        if(URL != null && !URL.isEmpty()){
            toclognewci.setWebServiceUrl(URL);
        }
    }
    
    
    /**
     * Older-card overload: the view receives "-" for the fields this card type does not carry.
     * setImagenMano uses the codigoDedo field, so nextStep must set that field before calling this
     * method.
     */
    public void setDatos(String rut,String apepaterno,String fechaVenc,String nSerie,String nac,String dedo){
        rutGet=rut;
        this.vista.setDatosNewCI(rut, "-", apepaterno,nac,"-", "-", fechaVenc, nSerie,dedo);
        setImagenMano(codigoDedo);
    }
    
    //para nueva cedula
    public void setDatos(String run,String nombres,String apellidos,String nacionalidad,String fechaNacimiento,String genero,String fechaVencimiento,String nSerieCI,String dedos){
        // Newer-card overload: the finger codes for positions 1 and 2 are read again from calib
        // rather than from the fields filled by captureFinished, so calib must still hold the card
        // that was just read.
        rutGet=run;
        this.vista.setDatosNewCI(run,nombres,apellidos,nacionalidad,fechaNacimiento,genero,fechaVencimiento,nSerieCI,dedos);
        this.setImagenMano(calib.jcl.getFingerCode(1),calib.jcl.getFingerCode(2));
    }
    /**
     * Highlights one finger for older cards. Codes 1 to 5 replace the right-hand image and codes 6
     * to 10 replace the left-hand image. Any other code, including 0, shows both plain hands. For
     * example, code 7 shows mano_der.png together with dedo7.png.
     */
    private void setImagenMano(byte code){
        String manoDerecha="jtoc/v3/img/mano_der.png";
        String manoIzquierda="jtoc/v3/img/mano_izq.png";
        switch(code){
            case 1:
                manoDerecha="jtoc/v3/dedos/dedo1.png";
                break; 	
            case 2:
                manoDerecha="jtoc/v3/dedos/dedo2.png";
		break;
            case 3:
                manoDerecha="jtoc/v3/dedos/dedo3.png";
		break;
            case 4:
                manoDerecha="jtoc/v3/dedos/dedo4.png";
                break; 	
            case 5:
                manoDerecha="jtoc/v3/dedos/dedo5.png";
		break;
            case 6:
                manoIzquierda="jtoc/v3/dedos/dedo6.png";
		break;
            case 7:
                manoIzquierda="jtoc/v3/dedos/dedo7.png";
		break;
            case 8:
                manoIzquierda="jtoc/v3/dedos/dedo8.png";
		break;
            case 9:
                manoIzquierda="jtoc/v3/dedos/dedo9.png";
		break;
            case 10:
                manoIzquierda="jtoc/v3/dedos/dedo10.png";
		break;
            default:
                manoDerecha="jtoc/v3/img/mano_der.png";
                manoIzquierda="jtoc/v3/img/mano_izq.png";
		break;
	}
	this.vista.showDedoAVerificar(manoDerecha, manoIzquierda);
    }  
    
    /**
     * Newer-card version, which takes one code per hand. On the right, code1 values 5, 9, 13, 17
     * and 21 select dedo1 to dedo5. On the left, code2 values 6, 10, 14, 18 and 22 select dedo6 to
     * dedo10. Any other value keeps the plain image for that hand, so both hands can be
     * highlighted at once.
     */
    private void setImagenMano(byte code1,byte code2){
        String manoDerecha="jtoc/v3/img/mano_der.png";
        String manoIzquierda="jtoc/v3/img/mano_izq.png";
        switch(code1){
            case 5:
                manoDerecha="jtoc/v3/dedos/dedo1.png";
                break; 	
            case 9:
                manoDerecha="jtoc/v3/dedos/dedo2.png";
		break;
            case 13:
                manoDerecha="jtoc/v3/dedos/dedo3.png";
		break;
            case 17:
                manoDerecha="jtoc/v3/dedos/dedo4.png";
                break; 	
            case 21:
                manoDerecha="jtoc/v3/dedos/dedo5.png";
		break;
            default:
                manoDerecha="jtoc/v3/img/mano_der.png";
		break;
	}
        switch(code2){
            case 6:
                manoIzquierda="jtoc/v3/dedos/dedo6.png";
		break;
            case 10:
                manoIzquierda="jtoc/v3/dedos/dedo7.png";
		break;
            case 14:
                manoIzquierda="jtoc/v3/dedos/dedo8.png";
		break;
            case 18:
                manoIzquierda="jtoc/v3/dedos/dedo9.png";
		break;
            case 22:
                manoIzquierda="jtoc/v3/dedos/dedo10.png";
		break;
            default:
                manoIzquierda="jtoc/v3/img/mano_izq.png";
		break;
	}
	this.vista.showDedoAVerificar(manoDerecha, manoIzquierda);
    }  
    
    /**
     * Both waiting methods only pick the animated image that the view shows while work is in
     * progress.
     */
    public void esperandoVerificacion(){
        String img = "jtoc/v3/img/tocverificacion.gif";
        this.vista.showImagenEsperar(img);
    }
    public void esperandoDispositivos(){
        String img = "jtoc/v3/img/tocloading.gif";
        this.vista.showImagenEsperar(img);
    }
    
    /**
     * Older-card verification. It relies on pdf417data and on the current fingerprint buffers from
     * secugen, which is why isTemplateReady calls it only after isReadyToVerify returns true.
     */
    public void verificarIdentidad(){
        codRespuesta = 1; //volver código de respuesta a predeterminado
        resultadoTRX = false; //volver codigo de resultado transacción a predeterminado
        // Registration must have been validated by checkRegistration; otherwise the method stops
        // with code 5 and makes no service call.
        if(!getOperationStatus()){
            System.out.println("Ha habido un error con el registro, revise el log del sistema"); 
            codRespuesta = 5;
            return;
        }
        TransactionOut trxout=null;
        
            // The two trailing empty strings are sent as they are. The outcome comes back in
            // getResult(): "OK" means a score is available, and anything else is treated as an
            // error code.
            trxout = this.wsconsume.generateTransaction(this.wsconsume.getClientHard(), this.wsconsume.getNumEquipo(), this.pdf417data,this.secugen.getImageEnviar(),this.secugen.getMinutiaeBuffer(),"","");
            if(trxout.getResult().equals("OK")){
                getscore = trxout.getScore();
                trxnumber = trxout.getTransactionControlNumber();
                String img;
                // The threshold is inclusive. With minscore 300, a score of 300 is a positive
                // match and 299 is negative. A positive match resets nIntento to 1, and a negative
                // match adds one attempt.
                if(trxout.getScore()>=this.minscore){
                    img="jtoc/v3/img/positivo.png";
                    resultadoTRX = true;
                    nIntento = 1;
                }else{
                    //score bajo el umbral: verificacion negativa
                    img="jtoc/v3/img/negativo.png"; 
                    nIntento++;
                }
                this.vista.showImageAndResult(img,trxout.getTransactionControlNumber(),trxout.getScore());
            }else {
                //hubo error al ejecutar generateTransaction
                codRespuesta = Integer.parseInt(trxout.getResult());
                nIntento = 1;
                // Code 5 also clears operationStatus, so later calls return early until
                // checkRegistration succeeds again.
                if(codRespuesta == 5) setOperationStatus(false);
                this.cleanImagenVerificacion();
                this.setVistaStatus("("+trxout.getResult()+") Error al intentar Verificar Identidad...");
            }
        
    }
	
    /**
     * Scales the captured grayscale fingerprint to the current size of the image label, so the
     * picture always fills the label whatever the capture resolution.
     */
    public void setHuellaDibujo(BufferedImage img1gray){
            int imgX=this.vista.jLabelImage.getWidth();
            int imgY=this.vista.jLabelImage.getHeight();

            this.vista.jLabelImage.setIcon(new ImageIcon(img1gray.getScaledInstance(imgX, imgY, BufferedImage.SCALE_DEFAULT)));
        }
        
    public void cleanImagenVerificacion(){
            this.vista.lblResultados.setIcon(null);
        }
    public void cleanImagenHuella(){
        this.vista.jLabelImage.setIcon(null);
    }    
    
    /**
     * Both an older-card barcode and a usable fingerprint template are needed; newer-card scans do
     * not set pdf417data.
     */
    public boolean isReadyToVerify(){
        if((pdf417data!=null) && secugen.isTemplateOk())
            return true;
        else return false;
    }
    
    public int getVistaX(){
            return this.vista.jLabelImage.getWidth();
        }
        
    public int getVistaY(){
            return this.vista.jLabelImage.getHeight();
        }
    //Establece el texto de cabecera de la vista
    public void setTextoCabecera(String texto){
        if(vista== null) System.out.println("(setTextoCabecera) vista es null");
        else{
            if(texto != null && !texto.isEmpty()) vista.setCabecera(texto);
            else System.out.println("(setTextoCabecera) Texto de cabecera viene null");
        }
    }
    //Establece la visibilidad del boton cancelar
    public void setCancelarVisible(String estado){
        if(vista== null) System.out.println("(setCancelarVisible) vista es null");
        else{
            // Any text other than a case-insensitive "true" hides the button, while null or empty
            // shows it.
            if(estado != null && !estado.isEmpty()) vista.setCancelarVisible(Boolean.parseBoolean(estado));
            else vista.setCancelarVisible(true);
        }
    }
    
    public void setVistaStatus(String stat){
        this.vista.setStatusText(stat);
    }
    
    /**
     * Appends to the current status text instead of replacing it, so successive device reports
     * such as the fingerprint reader init pile up on one line.
     */
    public void setStatusDevices(String status) {
       this.setVistaStatus(this.vista.getLblStatus().getText()+" "+status);
    }
    
    /**
     * This flag gates both verificarIdentidad and performComp, and checkRegistration is the method
     * that sets it.
     */
    public void setOperationStatus(boolean stat){
    	this.operationStatus=stat;
    }

    public boolean getOperationStatus(){
    	return this.operationStatus;
    }
    
    //LLAMA A JAVASCRIPT
    public void ejecutarJavascript(String nombreFuncion){
            // Names passed here are JavaScript function names that the hosting page must define,
            // such as "cedulaLeida" and "verificacionIdentidadTOC".
            applet.javaScriptCall(nombreFuncion);
    }
    
    //chequeo de registro
    public void checkRegistration(){
        // Decides operationStatus from the locally stored registration. A failed client check
        // stops at once. With no stored registration, it registers the device through the web
        // service. With a stored registration, the checksum and then the client id must both pass.
        // A stored registration that fails a check is deleted, so the next call registers the
        // device again.
        String strrespuesta = "";
		//si la verificacion del cliente falla, no se hace nada.
		if(!wsconsume.verificarCliente()){
                    System.out.println("No se verifico el archivo cliente"); 
                    setOperationStatus(false);
                    return;
		}
    	//si no hay registro guardado, entonces se solicita registrar el equipo por Web Service
		if(!wsconsume.checkRegFileInPrefs()){	
    		// "NOREG" is the only reply treated as a refusal; any other reply, whatever its text,
    		// is taken as a successful registration.
    		System.out.println("Registrando un nuevo punto ..."); 
                        strrespuesta = wsconsume.registrarPunto();
			//si la respuesta del WS de registro es distinta a NOREG, se guarda el registro;
			//en caso contrario se elimina el registro guardado.
			if(!strrespuesta.equals("NOREG")){
                            // The registration file is written first, and its data is then read
                            // back into wsconsume before the status is set to true.
                            wsconsume.writeRegFileInPrefs();
                            wsconsume.readLocalDataFromPrefs();
                            setOperationStatus(true);
			}else{
                            System.out.println("Cliente no registrado o desactivado en la base de datos");
                            //elimino el registro guardado
                            wsconsume.deleteRegFileInPrefs();
                            setOperationStatus(false);
			}
		}else{
			//si el registro ya existe, entonces solamente chequeamos integridad del registro.
			if(!wsconsume.chksumLocalReg()){
                            // A checksum failure and a client id mismatch are handled the same
                            // way: the registration is dropped and the status is set to false.
                            System.out.println("Error: Reinicie la aplicacion..."); 
                            //elimino el registro guardado
                            wsconsume.deleteRegFileInPrefs();
                            setOperationStatus(false);
			}else{
				//con la integridad correcta, se revisa el id_cliente del registro
				if(!wsconsume.chkIDClienteInPrefs()){
                                    System.out.println("Error: Reinicie la aplicacion...");
                                    //elimino el registro guardado
                                    wsconsume.deleteRegFileInPrefs();
                                    setOperationStatus(false);
				}else{
                                    setOperationStatus(true);
				}
			}
		}
    }
    
    @Override
    public void nameFound(){
        // Called when the name lookup started by chilenos.buscarNombre finishes. The smaller
        // 9-point font fits the longer full name, while card reads use 11 points.
        nombreCompleto = chilenos.getNombreCompleto().trim();
        vista.getPaternoTxt1().setFont(new Font("Tahoma", Font.PLAIN, 9));
        vista.getPaternoTxt1().setText(nombreCompleto);
    }
    
    @Override
    public void isTemplateReady(boolean ready){
        
        //nuevas cedulas de identidad
        if(TOCMode == 1){
            // Marks the next card event as a match request, not an MRZ chip read, so CardTicking
            // runs performComp.
            threadedOperationType = 1;
            // While a match is in progress, finishVerification is false and new fingerprints are
            // ignored for the newer-card path, so a second comparison cannot start on top of the
            // first.
            if(finishVerification){
                setHuellaDibujo(secugen.getBufferedImage());
                cleanImagenVerificacion();
                esperandoVerificacion();
                calib.startCardCheck();
            }
        } else {
            // The older-card path verifies straight away on the fingerprint event, but only when a
            // barcode has already been read.
            if(isReadyToVerify()){
                setHuellaDibujo(secugen.getBufferedImage());
                cleanImagenVerificacion();
                esperandoVerificacion();
                verificarIdentidad();
                ejecutarJavascript("verificacionIdentidadTOC");
            }else{
                setVistaStatus("Mensaje: Escanee una Cedula y un dedo");
            }
        }
    }
    
    @Override
    public void statusInitSecuGen(boolean initOk){
    	// A failed init is both shown in the status line and reported to the page through
    	// errorInitSecuGen.
    	if(initOk) setStatusDevices("-OK init Lector Huellas Digitales-");
    	else{
            setStatusDevices("-ERR init Lector Huellas Digitales-");
            ejecutarJavascript("errorInitSecuGen");
    }
    }
    
    /**
     * These two objects exist as long as the controller does; calib holds the card chip session
     * and toclognewci sends the newer-card transaction log.
     */
    CardLibObj calib = new CardLibObj();
    TOCLoggerNewCI toclognewci = new TOCLoggerNewCI();
    
    /*** VARIABLES PARA METODO capturefinished ***/
    //contador de intentos de verificacion
    int nIntento = 1;
    /**
     * ciVencida holds 1 for an expired card and 0 otherwise; it is sent as text in the log call in
     * performComp, while ciVencidaBool holds the same fact for getCIVencidaNewCI.
     */
    int ciVencida = 0;
    String run = null;	
    String nSerieCI = null;
    String nombres = null;
    String apellidos = null;
    String fechaNacimiento = null;
    String fechaVencimiento = null;
    String nacionalidad = null;
    byte codigoDedo1 = 0;
    byte codigoDedo2 = 0;
    String mano1 = null;
    String mano2 = null;
    String gender = null;
    String tipoDocumento = null;
    String opcional = null;
    String nombreCompletofromDG11 = null;
    String profesion = null;
    String otrosNombres = null;
    String numDocsViaje = null;
    String fechaNacimientoCompleta = null;
    String titulo = null;
    String lugarNacimiento = null;
    String infoCustodia = null;
    String numeroPersonal = null;
    String fono = null;
    String perSummary = null;
    String direccionPermanente = null;
    String pCiudadania = null;
        
    //ID TRANSACCION TOC NUEVA CI
    private String numeroTransaccionNewCI = null;
    //Verificaciones respecto a la CI
    private boolean ciVencidaBool;
    /**
     * Holds its previous value when the applet gives no RUN to compare, because captureFinished
     * updates it only when getRunPorVerificar is non-empty.
     */
    private boolean runCorrespondeNuevaCI;
    /**
     * Newer-card result codes: 1 is the reset value (a normal outcome), 2 is another service code,
     * 3 is an inactive or missing device, 4 is no response, and 5 is an exception.
     */
    private int codRespuestaNewCI;
    
    public int getNIntentoVerificacion(){
        return nIntento;
    }
    //obtener código de respuesta de transacción NEW CI
    public int getCodigoRespuestaNewCI(){
        return codRespuestaNewCI;
    }
    //obtener número de transacción NEW CI
    public String getNTransaccionNewCI(){
        return numeroTransaccionNewCI;
    }
    //obtener resultado de verificacion 
    public boolean getResultadoVerificacionNewCI(){
        return resultadoTRX;
    }
    
    //obtener run de CI
    public String getRunNewCI(){
        return run;
    }
    //obtener nombres de CI
    public String getNombresNewCI(){
        return nombres;
    }
    //obtener apellidos de CI
    public String getApellidosNewCI(){
        return apellidos;
    }
    //obtener nacionalidad CI
    public String getNacionalidadNewCI(){
        return nacionalidad;
    }
    //obtener fecha nacimiento de CI
    public String getFechaNacimientoNewCI(){
        return fechaNacimiento;
    }
    //obtener genero de CI
    public String getGeneroNewCI(){
        return gender;
    }
    //obtener fecha vencimiento CI
    public String getFechaVencimientoNewCI(){
        return fechaVencimiento;
    }
    //obtener numero de serie CI
    public String getNSerieNewCI(){
        return nSerieCI;
    }
    //obtener si CI esta vencida o no
    public boolean getCIVencidaNewCI(){
        return ciVencidaBool;
    }
    //obtener si el run entregado corresponde al registrado en la CI.
    public boolean getRunCorrespondeNuevaCI(){
		return runCorrespondeNuevaCI;
    }
    //obtener dedos de CI
    public String getDedosNuevaCI(){
        // Joins the two finger names with a space, in the same form that captureFinished passes to
        // the view.
        return mano1+" "+mano2;
    }
    
    public void startNewCIProc(String mrz){
        // Each QR scan moves back to the chip-read phase. A card check is started only for an MRZ
        // different from the last one, so rescanning the same QR code does nothing until lastMRZ
        // is reset to "1st".
        threadedOperationType = 0;
        if(!this.lastMRZ.equals(mrz)){
            lastMRZ = mrz;
            calib.startCardCheck();
        }
    }
    
    public void performComp(byte[] minutiaeData){
        // ms starts at MOC_ERROR so that, if performMach throws, the value left behind is the
        // error case.
        int ms = CONST.MOC_ERROR;
        int resultado = 0;
        numeroTransaccionNewCI = "";
        resultadoTRX = false;
        String img = null;
        // rs starts as an empty response object; it is replaced by the value returned from
        // generateTRXNewCI, and the null check below applies to that returned value.
        ResponseNewCI rs = new ResponseNewCI();
        codRespuestaNewCI = 1; //volver código de respuesta a predeterminado
        // This return comes before the try, so codRespuestaNewCI stays 1; finishVerification is
        // set here as the finally below would, so the next finger starts a card check again.
        if(!getOperationStatus()){
            System.out.println("Ha habido un error con el registro, revise el log del sistema"); 
            finishVerification = true;
            return;
        }
        try{
            // The three checks below are independent ifs, not else-ifs. Only MOC_HIT sets
            // resultado to 1. MOC_ERROR leaves img null and shows a retry message.
            ms = calib.performMach(minutiaeData);
            if(ms == CONST.MOC_HIT){
                resultado = 1;
                img = "jtoc/v3/img/positivo.png";
            }if(ms == CONST.MOC_NO_HIT){
                resultado = 0;
                img = "jtoc/v3/img/negativo.png";
            }if(ms == CONST.MOC_ERROR){
                resultado = 0;
                cleanImagenVerificacion();
                setVistaStatus("Por favor, volver a intentar verificación.");
            }
            // The log call runs for hits, misses and match errors alike, sending the card fields
            // filled by captureFinished along with the current fingerprint buffers and the attempt
            // count before it is updated.
            rs = toclognewci.generateTRXNewCI("Applet", wsconsume.getClientHard(), wsconsume.getNumEquipo(), "", wsconsume.getNombreEquipo(), wsconsume.getNombreUsuario(), wsconsume.getIPEquipo(), "", "", resultado, mano1, mano2, calib.jcl.getFingerName(calib.jcl.getVerifiedFinger()), Integer.toString(nIntento), Integer.toString(ciVencida), secugen.getMinutiaeBuffer(),secugen.getImageEnviar(), nombres, apellidos, fechaNacimiento, nacionalidad, gender, fechaVencimiento, run, nSerieCI, tipoDocumento, opcional, nombreCompletofromDG11, profesion, otrosNombres, numDocsViaje, fechaNacimientoCompleta, titulo, lugarNacimiento, infoCustodia, numeroPersonal, fono, perSummary, direccionPermanente, pCiudadania);
            //actualizacion de la cuenta de intentos
            if(ms == CONST.MOC_HIT || ms == CONST.MOC_ERROR){
                // The counter counts consecutive misses: a hit or a match error resets it to 1,
                // and a miss adds one. For example, two misses in a row are logged with attempts 1
                // and 2, and the next try is logged with 3.
                nIntento = 1;
            }else if(ms == CONST.MOC_NO_HIT){
               nIntento++;
            }
            // After the counter update, the service reply decides codRespuestaNewCI and what the
            // view shows.
            if(rs != null){
                // Code "1" is compared after trimming and ignoring case. The transaction number
                // and the result image are shown only for a real hit or miss; a match error with
                // code "1" leaves codRespuestaNewCI at 1 and shows nothing.
                if(rs.getCode().trim().equalsIgnoreCase("1")){
                    if(ms == CONST.MOC_HIT || ms == CONST.MOC_NO_HIT){
                        // The number shown joins the control number and the id_dma with a dash,
                        // for example "123" and "45" give "123-45".
                        numeroTransaccionNewCI = rs.getTransactionControlNumber()+"-"+rs.getId_dma();
                        vista.showImageAndResult(img, numeroTransaccionNewCI, resultado);
                        if(resultado == 1) resultadoTRX = true;
                    }
                }else if(rs.getCode().trim().equalsIgnoreCase("0-EQUIPO INACTIVO/NO EXISTE")){
                    //Equipo con registro inactivo o eliminado de la bd
                    codRespuestaNewCI = 3;
                    nIntento = 1;
                    cleanImagenVerificacion();
                    setVistaStatus("("+rs.getCode()+") Error al intentar Verificar Identidad...");
                    // A device reported as inactive loses its stored registration, so the next
                    // checkRegistration has to register it again.
                    wsconsume.deleteRegFileInPrefs();
                }else{
                    //se obtuvo otro codigo de error
                    codRespuestaNewCI = 2;
                    nIntento = 1;
                    cleanImagenVerificacion();
                    setVistaStatus("("+rs.getCode()+") Error al intentar Verificar Identidad...");
                }
            }else{
                //no hubo respuesta del servicio
                codRespuestaNewCI = 4;
                nIntento = 1;
                cleanImagenVerificacion();
                System.out.println("Error en generateTRXNewCI: resp null");
                setVistaStatus("Por favor, volver a intentar verificación.");
            }
        }catch(Exception e){
            // Any exception thrown from the match, the log call or the view updates ends up here
            // with code 5.
            nIntento = 1;
            codRespuestaNewCI = 5;
            cleanImagenVerificacion();
            System.out.println("performCompErr: "+e.getMessage());
            setVistaStatus("Por favor, volver a intentar verificación.");
        }finally{
            // Runs on every exit from the try, so the fingerprint path can start a new card check
            // after both success and failure.
            finishVerification = true;
        }
    }
    /**
     * Resets the form between cards. Setting lastMRZ to "1st" lets startNewCIProc accept the same
     * QR code again.
     */
    public void cleanFormularioTOC(){
        this.setPdf417data(null);
        this.setMRZdata(""); //limpiar MRZ
        //se resetea el último MRZ
        this.lastMRZ = "1st";
        //se resetean todos los datos ingresados previamente.
        this.vista.setDatosNewCI("", "", "", "", "", "", "", "", "");
        // The hand images are reset separately, since clearing the data fields does not change
        // them.
        this.vista.resetManos();
        //finalmente se resetea el status text
        this.setVistaStatus("");
    }
    /**
     * Called before each newer-card parse so that no field from a previous card, nor a previous
     * expiry flag or attempt count, carries over.
     */
    private void cleanCardData(){
        nIntento = 1;
        ciVencida = 0; //se resetea cada vez que se vuelve a leer una cedula
        ciVencidaBool = false;
        run = "";
        nSerieCI = "";
        nombres = "";
        apellidos = "";
        fechaNacimiento = "";
        fechaVencimiento = "";
        nacionalidad = "";
        codigoDedo1 = 0;
        codigoDedo2 = 0;
        mano1 = "";
        mano2 = "";
        gender = "";
        tipoDocumento = "";
        opcional = "";
        nombreCompletofromDG11 = "";
        profesion = "";
        otrosNombres = "";
        numDocsViaje = "";
        fechaNacimientoCompleta = "";
        titulo = "";
        lugarNacimiento = "";
        infoCustodia = "";
        numeroPersonal = "";
        fono = "";
        perSummary = "";
        direccionPermanente = "";
        pCiudadania = "";
    }

    @Override
    public void captureFinished(int result){
        //captura de datos en fallo
        if(result == -1){
            // A result of -1 means the chip read failed; the form is cleared and the stored card
            // fields are left as they were.
            this.cleanFormularioTOC();
            this.setVistaStatus("Nueva CI no detectada en lector de tarjetas. Por favor, revisar.");
            return;
        }
        //limpieza de datos de cedula
        cleanCardData();
        //*****************************************************************************************************
        run = calib.jcl.getMRZInfo().getOptionalData2().replaceAll("<", " ").trim();
        // Spaces come from the '<' fillers of the MRZ and are all removed. For example,
        // "12345678<9" becomes "12345678 9" and then "123456789", which is the form compared with
        // the applet's RUN without its dash.
        run = run.replaceAll(" " , "");
        nSerieCI = calib.jcl.getMRZInfo().getDocumentNumber();
	nombres = calib.jcl.getMRZInfo().getSecondaryIdentifier().replaceAll("<", " ").trim();
	apellidos = calib.jcl.getMRZInfo().getPrimaryIdentifier().replaceAll("<", " ").trim();
	// Birth date keeps the two-digit year, so MRZ "850412" becomes "85-04-12".
	fechaNacimiento = calib.jcl.getMRZInfo().getDateOfBirth().substring(0, 2)+"-"+calib.jcl.getMRZInfo().getDateOfBirth().substring(2, 4)+"-"+calib.jcl.getMRZInfo().getDateOfBirth().substring(4, 6);
	// Expiry is always given the "20" century prefix, so MRZ "301231" becomes "2030-12-31". That
	// yyyy-MM-dd form is what the expiry check below parses.
	fechaVencimiento = "20"+calib.jcl.getMRZInfo().getDateOfExpiry().substring(0, 2)+"-"+calib.jcl.getMRZInfo().getDateOfExpiry().substring(2, 4)+"-"+calib.jcl.getMRZInfo().getDateOfExpiry().substring(4, 6);
        
        //revisar cédula vencida
        try{
            // Formatting today and parsing it back drops the time of day, so a card that expires
            // today is not counted as expired; only a strictly earlier date sets the flags.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date1 = sdf.parse(fechaVencimiento);
            Date date = new Date();
            String date2 = sdf.format(date);
            Date date3 = sdf.parse(date2);
            if(date1.before(date3)){
                ciVencida = 1;
                ciVencidaBool = true;
            }
        }catch(ParseException ex){
            ex.printStackTrace();
        }
        
        nacionalidad = calib.jcl.getMRZInfo().getNationality();
        codigoDedo1 = calib.jcl.getFingerCode(1);
        codigoDedo2 = calib.jcl.getFingerCode(2);
	mano1 = calib.jcl.getFingerName(codigoDedo1);
        mano2 = calib.jcl.getFingerName(codigoDedo2);
        String manos = mano1+" "+mano2;
	gender = "";
	// Only MALE and FEMALE are mapped; any other gender value leaves gender empty.
	if(calib.jcl.getMRZInfo().getGender().toString().equalsIgnoreCase("MALE")) gender = "MASCULINO";
	else if(calib.jcl.getMRZInfo().getGender().toString().equalsIgnoreCase("FEMALE")) gender = "FEMENINO";
        vista.getPaternoTxt1().setFont(new Font("Tahoma", Font.PLAIN, 11));
	this.setDatos(run,nombres,apellidos,nacionalidad,fechaNacimiento,gender,fechaVencimiento,nSerieCI,manos);
        
        // The match flag is updated only when the applet supplies a RUN, and dashes in that RUN
        // are removed before the exact comparison.
        if(applet.getRunPorVerificar() != null && !applet.getRunPorVerificar().isEmpty()){
            if(run.equals(applet.getRunPorVerificar().replace("-", ""))) runCorrespondeNuevaCI = true;
            else runCorrespondeNuevaCI = false;
        }
    	
        
        // The page is told the card was read before the DG11 fields below are filled, so those
        // fields may not be set yet when the page reacts.
        ejecutarJavascript("cedulaLeida");
        //datos de DG11
        StringBuilder sb = new StringBuilder();
        // The given names are joined with a tab after each one; the trailing tab is removed by the
        // trim below.
        for(String s : calib.jcl.getDG11Data().getFullNameSecondaryIdentifiers()) {
            sb.append(s);
            sb.append("\t");
        }
        // Replaces the '<' fillers with spaces and puts the primary identifier first, then the
        // secondary names.
        nombreCompletofromDG11 = calib.jcl.getDG11Data().getFullNamePrimaryIdentifier().replaceAll("<", " ")+" "+sb.toString().replaceAll("<", " ");
        nombreCompletofromDG11 = nombreCompletofromDG11.trim();
        profesion = calib.jcl.getDG11Data().getProfession();
        sb = new StringBuilder();
        for(String s : calib.jcl.getDG11Data().getPlaceOfBirth()){
            sb.append(s);
            sb.append("\t");
        }
        // Unlike the full name, the place of birth keeps its trailing tab, because it is not
        // trimmed.
        lugarNacimiento = sb.toString();
    }
    //ID de cliente para nueva cedula de identidad
    public String getIdCliente(){
        return wsconsume.getClientHard();
    }
    //Variables para manejar operaciones con newci
    int threadedOperationType = 0;
    /**
     * "1st" is a placeholder that no real MRZ matches; it makes startNewCIProc start a card check
     * on the first QR scan or after a reset.
     */
    String lastMRZ = "1st";
    /**
     * Starts as true so that the first newer-card fingerprint can start a card check.
     */
    boolean finishVerification = true;
    
    @Override
    public void CardTicking(boolean readie){
        // Only a ready card moves the flow forward; a false tick does nothing.
        if(readie){

        	// Polling stops before either phase runs, so the card is handled only once for each
        	// startCardCheck.
        	calib.stopCardCheck();
        	if(threadedOperationType == 0){
                try{
                    // The short pause comes before the chip read of the MRZ stored by
                    // startNewCIProc.
                    Thread.sleep(200);
                    calib.doBAC(lastMRZ);
                }catch(Exception ex){ 
                    ex.printStackTrace();
                    System.out.println("doBAC Exception: "+ex.getMessage());
                    // After a failed read, lastMRZ returns to "1st" so that scanning the same QR
                    // code again retries the read.
                    lastMRZ = "1st";
                    setVistaStatus("Error al leer documento. Intente Nuevamente.");
                }
            }
            if(threadedOperationType == 1){
            	// While false, isTemplateReady does not start another card check; performComp sets
            	// it back to true when it ends, on its early return too.
            	finishVerification = false;
                // Matches the current fingerprint minutiae against the card, then tells the page
                // the result is available, whatever the outcome.
                performComp(secugen.getMinutiaeBuffer());
                ejecutarJavascript("verificacionIdentidadTOC");
            }
        }
    }
    /************************************************************************************
     * 
     * 
     *         METODOS PARA LEER CEDULAS VIEJAS
     * 
     * 
     ************************************************************************************/
    
    private String apepaterno;
    private String rut;
    private String fechaVenc;
    private byte codigoDedo;
    private String dedo;
    private String nSerie;
    private String nac;
    private boolean CIVencida;
    private String mrz;
    private String runPorVerificar;
    private boolean runCorresponde;
    private String nSerieCIPorVerificar;
    private boolean nSerieCICorresponde;
    
    public String getApellidoPaterno(){
        return apepaterno;
    }
    
    public String getNacionalidad(){
        return nac;
    }
    
    public String getFechaVencimiento(){
        return fechaVenc;
    }
    
    public String getNSerie(){
        return nSerie;
    }
    
    public boolean getCIVencida(){
        return CIVencida;
    }
    
    public void setRunPorVerificar(String run){
        runPorVerificar = run;
    }
    
    public boolean getRunCorresponde(){
        return runCorresponde;
    }
    
    public String getDedo(){
        return dedo;
    }    
    
    public void setNSerieCIPorVerificar(String nSerieCI){
        nSerieCIPorVerificar = nSerieCI;
    }
    
    public boolean getNSerieCICorresponde(){
        return nSerieCICorresponde;
    }

    @Override
    public void nextStep(String type, String content, byte[] data){
        if(type.equals("START")){
            // Puts a live camera preview into the webcam panel that fills its area; cameraReader
            // must have been set, or this call fails.
            WebcamPanel panel = new WebcamPanel(cameraReader.getCam());
            panel.setFillArea(true);
            vista.getPanelWebcam().setLayout(new BorderLayout());
            vista.getPanelWebcam().add(panel);
            vista.getPanelWebcam().revalidate();
            vista.getPanelWebcam().repaint();
            vista.getPanelWebcam().setVisible(true);
            cleanImagenVerificacion();
        }else if(type.equals("CLEAN")){
            
        }else if(type.equals("PDF417")){
            Toolkit.getDefaultToolkit().beep();
            setVistaStatus("");
            // A barcode scan switches to the older-card path and clears newer-card state, so a
            // later QR scan of the same card starts a fresh chip read.
            TOCMode = 0;
            lastMRZ = "1st";
            nIntento = 1;
            nombreCompleto = "";
            byte[] pdfDataByte = data;
            setPdf417data(pdfDataByte);
            vista.getPaternoTxt1().setFont(new Font("Tahoma", Font.PLAIN, 11));
            // The barcode is read by fixed offsets and must be at least 71 bytes long. The RUN is
            // bytes 0 to 8, the surname bytes 19 to 48 in ISO-8859-1, the nationality bytes 49 to
            // 51, the expiry bytes 52 to 57, the serial bytes 58 to 67, and the finger code byte
            // 70. The strings made with getSubArray use the platform default charset.
            rut = new String(getSubArray(pdfDataByte,0,9)).trim();
            //checkear rut
            if(runPorVerificar != null && !runPorVerificar.isEmpty()){
                // Like the newer-card check, the match flag changes only when an expected RUN was
                // set; otherwise it keeps its last value.
                if(rut.equals(runPorVerificar.replace("-", ""))) runCorresponde = true;
                else runCorresponde = false;
            }
            apepaterno = new String(pdfDataByte,19,30,StandardCharsets.ISO_8859_1).trim();
            nac = new String(getSubArray(pdfDataByte,49,3));
            String fechaaux = new String(getSubArray(pdfDataByte,52,6));
            // The YYMMDD expiry is reordered to day-month-year with "20" added, so "301231"
            // becomes "31-12-2030"; this is the dd-MM-yyyy form parsed below.
            fechaVenc = fechaaux.substring(4, 6)+"-"+fechaaux.substring(2, 4)+"-20"+fechaaux.substring(0,2);
            nSerie = new String(getSubArray(pdfDataByte,58,10));
            //checkear nserie
            if(nSerieCIPorVerificar != null && !nSerieCIPorVerificar.isEmpty()){
                if(nSerie.equals(nSerieCIPorVerificar)) nSerieCICorresponde = true;
                else nSerieCICorresponde = false;
            }
            // The finger code must be stored in the field before setDatos, which reads it to pick
            // the hand image.
            codigoDedo = pdfDataByte[70];
            dedo = fingerFromCode(codigoDedo);
            setDatos(rut,apepaterno,fechaVenc,nSerie,nac,dedo);
            // Starts the name lookup; the result arrives later through nameFound.
            chilenos.buscarNombre(rut);
            //revisar cédula vencida
            try{
                // The same day-granularity check as the newer-card path, but CIVencida is also set
                // back to false here. A parse error leaves the previous value.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                Date date1 = sdf.parse(fechaVenc);
                Date date = new Date();
                String date2 = sdf.format(date);
                Date date3 = sdf.parse(date2);
                if(date1.before(date3)) CIVencida = true;
                else CIVencida = false;
            }catch(ParseException ex){
                ex.printStackTrace();
            }
            ejecutarJavascript("cedulaLeida");
        }else if(type.equals("QR")){
            Toolkit.getDefaultToolkit().beep();
            setVistaStatus("");
            TOCMode = 1;
            // The MRZ is taken to start four characters after the first "mrz", which skips the
            // marker plus one separator. If "mrz" is missing, index becomes 3. Any index below 15
            // aborts, so "mrz" must first appear at position 11 or later.
            int index = content.indexOf("mrz") + 4;
            if(index < 15) return;
            mrz = content.substring(index);
            // An empty remainder after the marker does not start a read.
            if(mrz != null && !mrz.isEmpty()){
                startNewCIProc(mrz);
            }
        }else{
            System.out.println("Error en el evento");
        }
    }
    
    /**
     * Turns each pair of hex digits into one byte, so "0AFF" becomes {0x0A, (byte)0xFF}. The
     * string must have even length, because each loop step reads the character at i+1.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    
    /**
     * Copies length bytes starting at offset; the range must lie inside the array, or
     * System.arraycopy throws.
     */
    public byte[] getSubArray(byte[] array, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(array, offset, result, 0, length);
        return result ;
    }
    
    /**
     * Maps the older-card finger codes 1 to 10 to Spanish finger names, right hand first. Any
     * other code, including 0, gives "UNKNOWN".
     */
    public String fingerFromCode(byte code){
        String result = "UNKNOWN";
        switch(code){
            case 1:
                result = "PULGAR DERECHO" ;
                break;
            case 2:
                result = "INDICE DERECHO" ;
		break;
            case 3:
                result = "MEDIO DERECHO" ;
		break;
            case 4:
                result = "ANULAR DERECHO" ;
                break;
            case 5:
                result = "MEÑIQUE DERECHO" ;
		break;
            case 6:
                result = "PULGAR IZQUIERDO" ;
		break;
            case 7:
                result = "INDICE IZQUIERDO" ;
		break;
            case 8:
                result = "MEDIO IZQUIERDO" ;
		break;
            case 9:
                result = "ANULAR IZQUIERDO" ;
		break;
            case 10:
                result = "MEÑIQUE IZQUIERDO" ;
		break;
        }
        return result;
    }
}
