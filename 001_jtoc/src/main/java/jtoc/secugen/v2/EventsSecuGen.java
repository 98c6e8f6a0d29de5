/*
 * Callbacks from the fingerprint reader: whether the device started, and each captured template.
 */
package jtoc.secugen.v2;

public interface EventsSecuGen {
	void isTemplateReady(boolean ready);
	void statusInitSecuGen(boolean initOk);
}
