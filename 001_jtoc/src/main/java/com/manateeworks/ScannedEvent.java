/*
 * Callback that receives each scanner event: a type tag, the decoded text and the raw bytes.
 */
package com.manateeworks;

public interface ScannedEvent {
	void nextStep(String type, String data, byte[] rawData);
}
