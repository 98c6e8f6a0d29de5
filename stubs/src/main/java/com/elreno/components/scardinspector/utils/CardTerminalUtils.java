// Stands in for the maker's card-identification library (com.elreno.components.scardinspector): lists the
// virtual reader (see CardTerminal) and identifies its card by the card's ATR.
package com.elreno.components.scardinspector.utils;

import com.elreno.components.scardinspector.CardInterface;
import com.elreno.components.scardinspector.exceptions.CardTerminalUtilsException;
import com.elreno.components.smartcard.CardException;
import com.elreno.components.smartcard.CardTerminal;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class CardTerminalUtils {
	/** Known cards: country, ATR pattern (hex), implementing class. */
	private static final String[][] CARDS = {
		{"PT", "3B7D95000080318065B083.*9000", "com.elreno.components.scardinspector.cards.PTeidCard"}};

	private CardTerminalUtils() {
	}

	public static List<CardTerminal> listTerminals() throws CardTerminalUtilsException {
		try {
			String reader = CardTerminal.card().getProperty("reader", "");
			if (reader.isEmpty())
				throw new CardTerminalUtilsException("No card terminals installed", "SCI-01", null);
			List<CardTerminal> list = new ArrayList<CardTerminal>();
			list.add(new CardTerminal(reader));
			return list;
		} catch (CardException e) {
			throw new CardTerminalUtilsException(e.getMessage(), "SCI-02", e);
		}
	}

	/** The first card of that country found in the readers, or null. */
	public static CardInterface detectCard(List<CardTerminal> terminals, String country) throws CardTerminalUtilsException {
		try {
			for (CardTerminal t : terminals) {
				if (!t.isCardPresent())
					continue;
				Properties card = CardTerminal.card();
				for (String[] known : CARDS)
					if (known[0].equals(country) && card.getProperty("atr", "").toUpperCase().matches(known[1]))
						return new CardInterface(known[2], card, t);
			}
			return null;
		} catch (CardException e) {
			throw new CardTerminalUtilsException(e.getMessage(), "SCI-02", e);
		}
	}
}
