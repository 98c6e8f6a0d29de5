package jtoc.v3;

import bew.toc.nci.CardLib;
import bew.toc.nci.NewCIEvents;

public class CardLibObj implements Runnable {
	public CardLib jcl = new CardLib();
	private NewCIEvents evento;
	private volatile Thread chequeo;

	public void setEvent(NewCIEvents evento) {
		this.evento = evento;
	}

	//la clave del MRZ llega con doBAC; no hace falta guardarla
	public void setMRZ(String mrz) {
	}

	//consulta en un hilo si hay tarjeta en el lector; con tarjeta avisa CardTicking(true)
	public void startCardCheck() {
		chequeo = new Thread(this, "CardCheck");
		chequeo.setDaemon(true);
		chequeo.start();
	}

	public void stopCardCheck() {
		chequeo = null;
	}

	public void run() {
		while (chequeo == Thread.currentThread()) {
			if (jcl.isCardPresent()) {
				evento.CardTicking(true);
				return;
			}
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	//acceso BAC con la clave del MRZ y lectura de los datos de la cedula
	public void doBAC(String mrz) throws Exception {
		jcl.doBAC(mrz);
		evento.captureFinished(jcl.readCard());
	}

	public int performMach(byte[] minutiae) {
		return jcl.performMatch(minutiae);
	}
}
