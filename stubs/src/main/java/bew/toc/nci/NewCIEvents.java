// Stand-in for the maker's new-ID-card library: events of a card read.
package bew.toc.nci;

public interface NewCIEvents {
	void CardTicking(boolean ready);
	void captureFinished(int result);
}
