// Stands in for the maker's card-identification library (com.elreno.components.scardinspector): a card
// found in a reader, with the class that implements it and its channel (the card's contents).
package com.elreno.components.scardinspector;

import com.elreno.components.smartcard.CardTerminal;

import java.util.Properties;

public class CardInterface {
	private final String identifiedClass;
	private final Properties channel;
	private final CardTerminal terminal;

	public CardInterface(String identifiedClass, Properties channel, CardTerminal terminal) {
		this.identifiedClass = identifiedClass;
		this.channel = channel;
		this.terminal = terminal;
	}

	public String getIdentifiedClass() {
		return identifiedClass;
	}

	public Properties getCardChannel() {
		return channel;
	}

	public CardTerminal getTerminal() {
		return terminal;
	}
}
