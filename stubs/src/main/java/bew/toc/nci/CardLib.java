// Stand-in for the maker's new-ID-card library and a virtual new Chilean ID card in its reader.
// The card is present while the data file named by the setting nci.card exists
// (default stubs/nuevaci/tarjeta.properties): dg1 = its MRZ (TD1), dedo1/dedo2 = finger codes
// ((finger 1-5) << 2 | hand, 1 right, 2 left), huella1/huella2 = the holder's finger images
// (relative to the file), dg11.* = DG11. Reference templates are made with the SecuGen SDK.
package bew.toc.nci;

import SecuGen.FDxSDKPro.jni.JSGFPLib;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import org.jmrtd.lds.MRZInfo;

public class CardLib {
	static final int UMBRAL = 100;
	private static final String[] DEDOS = {"PULGAR", "INDICE", "MEDIO", "ANULAR", "MEÑIQUE"};
	private String sesion;
	private MRZInfo mrzInfo;
	private DG11Data dg11;
	private byte[] codigos = new byte[3];
	private byte[][] referencias = new byte[3][];
	private byte verificado;

	private File archivo() {
		return new File(System.getProperty("nci.card", "stubs/nuevaci/tarjeta.properties"));
	}

	private Properties leer() throws Exception {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(archivo()), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	private static String clave(MRZInfo m) {
		return m.getDocumentNumber() + MRZInfo.checkDigit(m.getDocumentNumber()) + m.getDateOfBirth()
				+ MRZInfo.checkDigit(m.getDateOfBirth()) + m.getDateOfExpiry() + MRZInfo.checkDigit(m.getDateOfExpiry());
	}

	public boolean isCardPresent() {
		return archivo().isFile();
	}

	/** Basic access with the MRZ key (document number, birth and expiry dates, each with its check digit). */
	public void doBAC(String claveMRZ) throws Exception {
		sesion = null;
		if (!clave(new MRZInfo(leer().getProperty("dg1"))).equals(claveMRZ.trim()))
			throw new Exception("BAC rechazado: la clave MRZ no corresponde a la tarjeta");
		sesion = claveMRZ.trim();
	}

	/** Reads DG1, DG11 and the finger references: 0, or -1 when the read fails. */
	public int readCard() {
		mrzInfo = null;
		try {
			Properties p = leer();
			MRZInfo m = new MRZInfo(p.getProperty("dg1"));
			if (!clave(m).equals(sesion)) return -1;
			JSGFPLib sdk = new JSGFPLib();
			int[] tam = new int[1];
			sdk.GetMaxTemplateSize(tam);
			for (int i = 1; i <= 2; i++) {
				codigos[i] = Byte.parseByte(p.getProperty("dedo" + i, "0"));
				String h = p.getProperty("huella" + i);
				referencias[i] = null;
				if (h == null) continue;
				referencias[i] = new byte[tam[0]];
				if (sdk.CreateTemplate(JSGFPLib.scanFile(new File(archivo().getParentFile(), h)), referencias[i]) != 0) return -1;
			}
			mrzInfo = m;
			dg11 = new DG11Data(p);
			return 0;
		} catch (Exception e) {
			System.out.println("Lectura de tarjeta fallida: " + e);
			return -1;
		}
	}

	/** Match on card of the minutiae against the card's references. */
	public int performMatch(byte[] minutiae) {
		verificado = 0;
		if (sesion == null || mrzInfo == null || !isCardPresent()) return CONST.MOC_ERROR;
		JSGFPLib sdk = new JSGFPLib();
		int[] score = new int[1];
		for (int i = 1; i <= 2; i++) {
			if (referencias[i] == null) continue;
			if (sdk.GetMatchingScore(minutiae, referencias[i], score) != 0) return CONST.MOC_ERROR;
			if (score[0] >= UMBRAL) {
				verificado = codigos[i];
				return CONST.MOC_HIT;
			}
		}
		return CONST.MOC_NO_HIT;
	}

	public byte getFingerCode(int n) {
		return codigos[n];
	}

	public String getFingerName(byte codigo) {
		int dedo = (codigo >> 2) - 1, mano = codigo & 3;
		if (dedo < 0 || dedo > 4 || mano < 1 || mano > 2) return "DESCONOCIDO";
		return DEDOS[dedo] + (mano == 1 ? " DERECHO" : " IZQUIERDO");
	}

	public byte getVerifiedFinger() {
		return verificado;
	}

	public MRZInfo getMRZInfo() {
		return mrzInfo;
	}

	public DG11Data getDG11Data() {
		return dg11;
	}
}
