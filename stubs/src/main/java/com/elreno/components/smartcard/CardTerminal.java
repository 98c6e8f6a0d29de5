// Stands in for the maker's smart-card library (com.elreno.components.smartcard): one virtual PC/SC reader.
// The reader and its card are described by the file that the setting pteid.card.file names (default
// stubs/pteid-card.properties); a system property pteid.card.KEY overrides the file's KEY, e.g.
// pteid.card.reader (reader name), pteid.card.atr (card ATR, hex), pteid.card.present (true/false).
package com.elreno.components.smartcard;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class CardTerminal {
	public static final String PREFIX = "pteid.card.";
	private final String name;

	public CardTerminal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isCardPresent() throws CardException {
		Properties card = card();
		return name.equals(card.getProperty("reader")) && Boolean.parseBoolean(card.getProperty("present", "true"));
	}

	/** The reader and card description: the data file with the pteid.card.* settings laid over it. */
	public static Properties card() throws CardException {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(System.getProperty(PREFIX + "file", "stubs/pteid-card.properties")), StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (IOException e) {
			throw new CardException("Cannot read the card data: " + e.getMessage(), e);
		}
		for (String k : System.getProperties().stringPropertyNames())
			if (k.startsWith(PREFIX))
				p.setProperty(k.substring(PREFIX.length()), System.getProperty(k));
		return p;
	}
}
