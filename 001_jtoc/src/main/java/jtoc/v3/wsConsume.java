package jtoc.v3;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.prefs.Preferences;

import javax.xml.rpc.ServiceException;

import wstoc3.InfoEquipo;
import wstoc3.RegExtEquipo;
import wstoc3.TransactionIn;
import wstoc3.TransactionOut;
import wstoc3.Websvtoc3BindingStub;
import wstoc3.Websvtoc3Locator;
import wstoc3.Websvtoc3PortType;

public class wsConsume {
           
    String wsurl = "";
    static final String NOMBRE_USUARIO_TOC_WS = "TOCWS";
    static final String PASS_USUARIO_TOC_WS = "YOUR_TOC_WS_PASSWORD";
    static final String clientHard = "YOUR_CLIENT_ID";                         // AQUI VA EL ID DEL CIENTE ASIGNADO POR TOC
    static final String clientHash = "YOUR_CLIENT_HASH";                       // AQUI VA EL MD5 DEL CIENTE ASIGNADO POR TOC  
       
    /* PROXY */
    String dirProxy;
    String portProxy;
    
    /* REGISTRO */
    private Preferences prefs;
    String clientId, numEquipo, cpuid, md5hash;
    /**
     * These are the pending values for writeRegFileInPrefs. registrarPunto overwrites them only
     * when registration succeeds.
     */
    String clientIdWr = "5", numeEquipoWr = "6", cpuidWr = "7", md5hashWr = "8";
    
    /* VERIFICACION */
    byte[] pdf417;                  // Contenido pdf417 como array de bytes
    byte[] minutiae;                // Contenido minutiae extended
    
    /* CONFIGURACION */
    boolean saveDataTgl = true;     // Si es false NO se guardaran datos en la bd pero si se sigue comparando
    
    /* VARIABLES ADICIONALES */
    private String computerName;
    private String userName;
    
    // Setea la direccion del ws
    public void setWebServiceUrl(String url){
        wsurl = url;
    }
    
    // Establece las credenciales del proxy si es q son necesarias
    public void setProxyCredentials(String user, String pass) {
        if (user != null && !user.isEmpty() && pass != null && !pass.isEmpty()){
            System.out.println("User: " + user + "\nPass: ****");
            final String authUser = user;
            final String authPassword = pass;

            // Authenticator.setDefault applies to the whole JVM. It answers authentication
            // requests for every connection in the process, not just this web service.
            Authenticator.setDefault(new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(authUser, authPassword.toCharArray());
                }
            });

            // These system properties are process-wide, so they affect every HTTP client in the
            // JVM that reads them.
            System.setProperty("http.proxyUser", authUser);
            System.setProperty("http.proxyPassword", authPassword);
        } else {
            System.out.println("Credenciales proxy no configurada...");
        }
   }
    
    // Fija el directorio del proxy
    public void setDirProxy(String dir) {
         dirProxy = dir;
         if (dirProxy != null && !dirProxy.isEmpty()){
            // http.proxyHost is a JVM-wide property. A null or empty argument leaves any
            // previously set host in place rather than clearing it.
            System.setProperty("http.proxyHost", dirProxy);
            System.out.println("Direccion proxy: " + dirProxy);
         }else{
            System.out.println("Direccion proxy no configurada...");
         }
    }
    
    // Fija el puerto del proxy
    public void setPortProxy(String port) {
         portProxy = port;
         if (portProxy != null && !portProxy.isEmpty()){
            // A null or empty port leaves any earlier http.proxyPort value in place.
            System.setProperty("http.proxyPort", portProxy);
            System.out.println("Puerto proxy: " + portProxy);
         }else{
             System.out.println("Puerto proxy no configurado...");
         }
    }
    
    // Obtiene el id del puesto
    public String getNumEquipo() {
        return numEquipo;
    }
        
    // Verifica que concuerde el cliente indicado por TOC
    public boolean verificarCliente(){
        String salt = "BEW_DOT_TOC_DOT_CL";
        String salt2 = "OWE_NO_OFU_MM_ACHE";
        // clientHash must equal generateHash of exactly salt + clientHard + salt2, in that order.
        // Any change to either salt or to the order makes verification fail for an existing client
        // hash.
        String hsh2 = generateHash(new StringBuilder(salt).append(clientHard).append(salt2).toString());
        
        if (clientHash.equals(hsh2)){
            System.out.println(new StringBuilder("Cliente Verificado: ").append(clientHard).toString());
            return true;
        } else {
            return false;
        }
    }  
 
    // Funcion que verifica si los datos locales son validos para la operacion
    public boolean chksumLocalReg(){
        /* Comprobacion de existencia de archivo de registro local */
        if (!checkRegFileInPrefs()){
            System.out.println("No se encontro datos de registro");
            return false;
        }
        /* Comprobacion de md5 de registro local */
        readLocalDataFromPrefs();
        // The concatenation order cpuid + numEquipo + clientId must match the order used when
        // md5hashWr is built in registrarPunto. Changing either order invalidates every
        // registration already stored.
        String chhash = generateHash(new StringBuilder(cpuid).append(numEquipo).append(clientId).toString());
        if (!chhash.equals(md5hash)){
            System.out.println("Configuración de registro corrupta");
            return false;
        }
        /* Si pasa las pruebas anteriores el registro es valido */
        return true;
    }
    
    // Verifica si el ID de cliente coincide con el registrado
    public boolean chkIDClienteInPrefs(){
        String cli = clientHard;
        // Returns false when clientId is null, for example when the stored registration has not
        // been read yet.
        if (cli.equals(clientId)) return true;
        else {
            System.out.println("Configuración de cliente corrupta");
            return false;
        }
    }
    
    // Funcion para calcular hash MD5 en hexadecimal (sin ceros a la izquierda por byte)
    public String generateHash(String str){
        // getBytes uses the platform default charset. Input with non-ASCII characters can
        // therefore hash differently on machines with different default encodings.
        byte defaultBytes[] = str.getBytes();
	MessageDigest algorithm;
	StringBuffer hexString = new StringBuffer();
	try
        {
            algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(defaultBytes);
            byte messageDigest[] = algorithm.digest();
		
            for (int i=0;i<messageDigest.length;i++) 
            {  
                // Integer.toHexString drops the leading zero of each byte, so 0x0A gives "a" and
                // 0xAB gives "ab". A 16-byte MD5 digest therefore yields 16 to 32 characters. Any
                // stored hash compared with this output, such as clientHash or md5hash, must have
                // been produced the same way.
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            }
        } 
        catch (NoSuchAlgorithmException e1)
        {
            
	}
	return hexString.toString();
    }
    
    // Funcion que genera el UUID para el pc seteado
    private String generateUUID(){
        byte[] result = null;
        SecureRandom prng;
        try {
            prng = SecureRandom.getInstance("SHA1PRNG");
            
            // The digest input is the decimal text of a single 32-bit random int, so there are at
            // most 2^32 distinct ids. The SHA-1 result is 20 bytes, which hexEncode turns into 40
            // hex characters.
            String randomNum = new Integer(prng.nextInt()).toString();
            
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            
            result = sha.digest(randomNum.getBytes());
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return hexEncode(result);
    }
    
    // Verifica existencia de archivo local de preferencias con datos de registro
    public boolean checkRegFileInPrefs(){
        // The node path is the fully qualified class name, jtoc.v3.wsConsume. Renaming the class
        // or package makes previously stored registration data unreachable.
        prefs = Preferences.userRoot().node(this.getClass().getName());
        final String ID1 = "clientId", ID2 = "numEquipo", ID3 = "cpuid", ID4 = "md5hash";
        
        // A missing key reads as null. A key stored with an empty string still counts as present.
        if (prefs.get(ID1, null) == null) return false;
        if (prefs.get(ID2, null) == null) return false;
        if (prefs.get(ID3, null) == null) return false;
        if (prefs.get(ID4, null) == null) return false;
        return true;
    }
    
    // Lee los datos de registro local desde el archivo de preferencias
    public void readLocalDataFromPrefs(){
        prefs = Preferences.userRoot().node(this.getClass().getName());
        final String ID1 = "clientId", ID2 = "numEquipo", ID3 = "cpuid", ID4 = "md5hash";
        
        clientId = prefs.get(ID1, null);
        numEquipo = prefs.get(ID2, null);
        cpuid = prefs.get(ID3, null);
        md5hash = prefs.get(ID4, null);
        
        if (clientId != null && numEquipo != null && cpuid != null && md5hash != null){
            System.out.println(new StringBuilder("DataReg obtenida desde Prefs:\nID: ").append(clientId).append("\nEquipo: ").append(numEquipo).append("\nUUID: ").append(cpuid).append("\nMD5: ").append(md5hash).toString());
        }
        
    }
    
    // Funcion que guarda en el archivo de preferencias en texto plano los datos de registro local
    public void writeRegFileInPrefs(){
        prefs = Preferences.userRoot().node(this.getClass().getName());
        final String ID1 = "clientId", ID2 = "numEquipo", ID3 = "cpuid", ID4 = "md5hash";
        // This stores whatever the *Wr fields currently hold. They receive real values only after
        // a registrarPunto call whose result is not "NOREG"; until then they keep their initial
        // values.
        prefs.put(ID1, clientIdWr);
        prefs.put(ID2, numeEquipoWr);
        prefs.put(ID3, cpuidWr);
        prefs.put(ID4, md5hashWr);
        System.out.println(new StringBuilder("DataReg guardada en Prefs:\nID: ").append(clientIdWr).append("\nEquipo: ").append(numeEquipoWr).append("\nUUID: ").append(cpuidWr).append("\nMD5: ").append(md5hashWr).toString());
    }
    
    // Elimina todas las entradas en archivo de preferencias de datos de registro
    public void deleteRegFileInPrefs(){
        prefs = Preferences.userRoot().node(this.getClass().getName());
        final String ID1 = "clientId", ID2 = "numEquipo", ID3 = "cpuid", ID4 = "md5hash";
        prefs.remove(ID1);
        prefs.remove(ID2);
        prefs.remove(ID3);
        prefs.remove(ID4);
        System.out.println("DataReg eliminada...");
    }
    
    // Funcion que obtiene el ID de cliente local
    public String getClientHard(){
        return clientHard;
    }
    
    // Funcion que obtiene el nombre de la maquina actual
    public String getComputerName(){
        return computerName;
    }
    
    // Funcion que obtiene el nombre de usuario
    public String getUserName(){
        return userName;
    }
    
    // Funcion que obtiene el nombre de la maquina actual
    public String getNombreEquipo(){
        // On UnknownHostException the name is an empty string, never null.
        computerName = "";
        try {
            computerName = InetAddress.getLocalHost().getHostName(); 
        } catch (UnknownHostException ex) {
            computerName = "";
        }
        return computerName;
    }
    
    // Funcion que obtiene el nombre de usuario
    public String getNombreUsuario(){
        userName = System.getProperty("user.name");
        return userName;
    }
    
    // Funcion que obtiene el IP de la estacion
    public String getIPEquipo(){
        // FALTA AGREGAR CODIGO APROPIADO PARA OBTENER IP
        String ip = "";
        return ip;
    }
    
    // Funcion que llama al ws para registrar un puesto
    public String registrarPunto(){
        String computerName = getNombreEquipo();
        String userName = getNombreUsuario();
        
        String ret = registraEquipo(clientHard, new StringBuilder("jTOC").append(" - ").append(computerName).append(" - ").append(userName).toString());
        System.out.println(new StringBuilder("Registar punto resultado: ").append(ret).toString());
        /* Datos a escribir para puesto */
        if (!ret.equals("NOREG")){
            numeEquipoWr = ret;   
            clientIdWr = clientHard;
            cpuidWr = generateUUID();
            md5hashWr = generateHash(new StringBuilder(cpuidWr).append(numeEquipoWr).append(clientIdWr).toString());
        }
        return ret;
    }
    
    // Un webservice que verifica si un equipo esta activo o no
    public String chkExtEquipo(){
        URL TOCAddress = null;
        
        /* Inicializando direccion webservice */
            try{
                // wsurl starts as an empty string, so setWebServiceUrl must be called first.
                // Otherwise new URL throws MalformedURLException and this method returns "ERROR".
                TOCAddress = new URL(wsurl);
            }
            catch (MalformedURLException e1){
                System.out.println("chkExtEquipo: Error al intentar configurar la direccion del ws TOC!");
                e1.printStackTrace();
                return "ERROR";
            }
            
        /* Inicializando WS */
        Websvtoc3Locator webservice = new Websvtoc3Locator();
        Websvtoc3PortType port = null;
        
            try {
                // The cast sets a 15000 ms (15 s) call timeout. It assumes the locator returns a
                // Websvtoc3BindingStub; any other implementation would throw ClassCastException.
                port = webservice.getwebsvtoc3Port(TOCAddress);
                
                
                ((Websvtoc3BindingStub) port).setTimeout(15000);
                
            }
            catch (ServiceException e1){
                System.out.println("chkExtEquipo: Error al intentar configurar el ws TOC!");
                e1.printStackTrace();
                return "ERROR";
            }
        /* Mapeo de tipos de entrada a tipos de SOAP */
        RegExtEquipo entrada = new RegExtEquipo();

        entrada.setIdCliente(clientHard);            
        // numEquipo stays null unless readLocalDataFromPrefs has run on this instance.
        entrada.setIdEquipo(numEquipo);
        entrada.setNombreUsuario(NOMBRE_USUARIO_TOC_WS);
        entrada.setPassUsuario(PASS_USUARIO_TOC_WS);
        
        /* Llamada e intercambio con el ws */
        String rs = "";
        try {
            rs = port.chkExtEquipo(entrada);
            System.out.println("chkExtEquipo: Ok");
        }
        catch (RemoteException e){
            System.out.println("chkExtEquipo: Error en conexion a TOC!");
            e.printStackTrace();
            return "ERROR";
        }
        
        /* No hay respuesta */
        if (rs == null || rs.isEmpty()){ 
            System.out.println("Error en chkExtEquipo: resp null"); 
            return "ERROR";
        }
        
        return rs;
    }
    
    // Un webservice que registra un equipo
    public String registraEquipo(String idCliente, String descripcion){
        URL TOCAddress = null;
        
        /* Inicializando direccion webservice */
        try{
            TOCAddress = new URL(wsurl);
        }
        catch (MalformedURLException e1){
            System.out.println("registraEquipo: Error al intentar configurar la direccion del ws TOC!");
            e1.printStackTrace();
            return "NOREG";
        }

        /* Inicializando WS */
        Websvtoc3Locator webservice = new Websvtoc3Locator();
        Websvtoc3PortType port = null;
        
        try {
            port = webservice.getwebsvtoc3Port(TOCAddress);
            ((Websvtoc3BindingStub)port).setTimeout(15000);
        }
        catch (ServiceException e1) {
            System.out.println("registraEquipo: Error al intentar configurar el ws TOC!");
            e1.printStackTrace();
            return "NOREG";
        }
        
        /* Mapeo de tipos de entrada a tipos de SOAP */
        InfoEquipo entrada = new InfoEquipo();
        entrada.setIdCliente(idCliente);
        entrada.setDescripcion(descripcion);
        entrada.setNombreUsuario(NOMBRE_USUARIO_TOC_WS);
        entrada.setPassUsuario(PASS_USUARIO_TOC_WS);
        /* Llamada e intercambio con el ws */
        String result = null;
        
        try {
            result = port.registraEquipo(entrada);
        }
        catch (RemoteException e){
            System.out.println("registraEquipo: Error en conexion a TOC!");
            e.printStackTrace();
            // A connection failure maps to "NOREG", the same value as a bad URL or setup error.
            result = "NOREG";
        }
        return result;
    }
        
    // GENERATE TRANSACTION - Verifcacion Activa
    // Devuelve un objeto TransactionOut procesado del web service
    public TransactionOut generateTransaction(String idCliente,                             // ID del cliente o banco
                                              String idEquipo,                              // ID del equipo o puesto
                                              byte[] pdf417,                                // Lector pdf417   
                                              byte[] huella,                                // Huella entera
                                              byte[] minutiae,                              // Minutias (378)
                                              String serialHuellero,                        // Serial huellero
                                              String serialLectorBarra)                     // Serial lector barra
    {
        
        // This instance carries only locally generated error results. A successful service call
        // replaces it.
        TransactionOut trxout = new TransactionOut();
        URL TOCAddress = null;
        
        /* Inicializando direccion webservice */
        try{
            TOCAddress = new URL(wsurl);
        }
        catch (MalformedURLException e1){
            System.out.println("generateTransaction: (MalformedURLException)Error configurar direccion ws TOC");
            e1.printStackTrace();
            // Local result codes used by this method: "2" bad URL, "4" setup, connection or header
            // error, "3" DMA or save error, "5" client or credential error. Each error case also
            // sets control number "0" and score 0.
            trxout.setTransactionControlNumber("0");
            trxout.setScore(0);
            trxout.setResult("2");
            return trxout;
        }

        /* Inicializando WS */
        Websvtoc3Locator webservice = new Websvtoc3Locator();
        Websvtoc3PortType port = null;
        
        try {
            port = webservice.getwebsvtoc3Port(TOCAddress);
            ((Websvtoc3BindingStub)port).setTimeout(15000);
        }
        catch (ServiceException e1) {
            System.out.println("generateTransaction: (ServiceException)Error configurar ws TOC");
            e1.printStackTrace();
            trxout.setTransactionControlNumber("0");
            trxout.setScore(0);
            trxout.setResult("4");
            return trxout;
        }

        /* Mapeo de tipos de entrada a tipos de SOAP */
        TransactionIn entrada = new TransactionIn();
        entrada.setIdCliente(idCliente);        
        entrada.setIdEquipo(idEquipo);
        entrada.setPdf417(pdf417);
        entrada.setMin378(minutiae);
        entrada.setHuella(huella);
        entrada.setNombreUsuario(NOMBRE_USUARIO_TOC_WS);
        entrada.setPassUsuario(PASS_USUARIO_TOC_WS);
        entrada.setPcName(getNombreEquipo());
        entrada.setPcUser(getNombreUsuario());
        entrada.setPcIP(getIPEquipo());
        entrada.setSerieHuellero(serialHuellero);
        entrada.setSerieLectorBarra(serialLectorBarra);
        
        /* Llamada e intercambio con el ws */
        try {
            System.out.println("Almost There!");
            // On success the object from the service replaces the locally built trxout. The local
            // object is used only for errors raised before the call.
            trxout = port.generateTransaction(entrada);
            System.out.println("Ended");
        }
        catch (RemoteException e){
            System.out.println("generateTransaction: (RemoteException)Error Conexion a TOC");
            e.printStackTrace();
            trxout.setTransactionControlNumber("0");
            trxout.setScore(0);
            trxout.setResult("4");
            return trxout;
        }
        
        /* Ajustes finos y procesado de resultados por errores de cliente */
        /* ERROR DE VALIDEZ DE CLIENTE O CREDENCIALES */
        if (trxout.getResult().equals("EX")){
            System.out.println("generateTransaction: ERROR VALIDEZ CLIENTE O CREDENCIAL");
            trxout.setTransactionControlNumber("0");
            trxout.setScore(0);
            trxout.setResult("5");
            // Se elimina el registro local
            deleteRegFileInPrefs();
        }
        
        /* ERROR EN EL HEADER DEL CLIENTE */
        if (trxout.getResult().equals("EX4") || trxout.getResult().equals("EX5")){
            System.out.println("generateTransaction: ERROR HEADER");
            trxout.setTransactionControlNumber("0");
            trxout.setScore(0);
            trxout.setResult("4");
        }
        
        /* ERROR DMA */
        if (trxout.getResult().equals("EX1")){
            System.out.println("generateTransaction: ERROR DMA");
            trxout.setTransactionControlNumber("0");
            trxout.setScore(0);
            trxout.setResult("3");
        }
        
        /* ERROR AL GUARDAR DATOS */
        if (trxout.getResult().equals("EX2") || trxout.getResult().equals("EX3")){
            System.out.println("generateTransaction: ERROR SAVE DATA");
            trxout.setTransactionControlNumber("0");
            trxout.setScore(0);
            trxout.setResult("3");
        }
                
        return trxout;
    }
    
    // Funciones para codificar bytes en hexadecimal
    private static String hexEncode(byte[] aInput) {
        StringBuffer result = new StringBuffer();
        // Unlike generateHash, this always emits two characters per byte. For example, 0x0F gives
        // "0f" and -1 (0xFF) gives "ff". The mask applied before the shift keeps negative bytes in
        // the range 0 to 15.
        char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        for (int idx = 0; idx < aInput.length; ++idx) {
            byte b = aInput[idx];
            result.append(digits[ (b & 0xf0) >> 4 ]);
            result.append(digits[ b & 0x0f]);
        }
        return result.toString();
    }
    
}
