/*
 * Starts a camera reader that reports each scan back to this class, which prints a line for a
 * start event, PDF417 or QR data, or any other event type.
 */
package telnorio;

import com.manateeworks.CameraReader;
import com.manateeworks.ScannedEvent;

public class Main implements ScannedEvent{
	static CameraReader cameraReader;
		
	public static void main(String[] args){

		Main app = new Main();
		app.set();
		
	}
	
	private void set() {	
		cameraReader = new CameraReader();
		cameraReader.setListenerEvento(this);
		cameraReader.start();
	}
	
	/**
	 * Type is compared by calling equals on it, so a null Type throws NullPointerException.
	 */
	public void nextStep(String Type, String data, byte[] rawData) {
		if (Type.equals("START")){
			System.out.println("Start Capturing");
		}
		else if (Type.equals("PDF417")){
			System.out.println("PDF417 recivido: " + data);
		}
		else if (Type.equals("QR")){
			System.out.println("QR recibido: " + data);
		}
		else {
			System.out.println("Error en el evento: " + Type);
		}
		
	}

}
