// Stands in for the system's PC/SC service (javax.smartcardio "PC/SC"): the reader and card of the
// part-008 card settings (reader, empty = none; atr; present).
package smartcardio;

import java.security.Provider;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.*;

public class VirtualPcsc extends Provider {
	public VirtualPcsc() {
		super("VirtualPcsc", "1.0", "Virtual PC/SC reader");
		put("TerminalFactory.PC/SC", Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {
		public Factory(Object params) {
		}

		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				public List<CardTerminal> list(State state) throws CardException {
					try {
						Reader r = new Reader(com.elreno.components.smartcard.CardTerminal.card());
						boolean listed = state == State.ALL || r.isCardPresent() == (state == State.CARD_PRESENT);
						return r.name.isEmpty() || !listed ? List.of() : List.of(r);
					} catch (com.elreno.components.smartcard.CardException e) {
						throw new CardException(e.getMessage(), e);
					}
				}

				// Throws, where javax.smartcardio waits until a card is inserted or removed or the
				// timeout passes.
				public boolean waitForChange(long timeout) {
					throw new UnsupportedOperationException();
				}
			};
		}
	}

	static class Reader extends CardTerminal {
		final String name;
		final VirtualCard card;

		Reader(Properties p) {
			name = p.getProperty("reader", "");
			card = Boolean.parseBoolean(p.getProperty("present", "true"))
					? new VirtualCard(new ATR(HexFormat.of().parseHex(p.getProperty("atr", "")))) : null;
		}

		public String getName() {
			return name;
		}

		public boolean isCardPresent() {
			return card != null;
		}

		/**
		 * The protocol argument is ignored and each connect returns this reader's one card object,
		 * whose getProtocol always reports T=1.
		 */
		public Card connect(String protocol) throws CardException {
			if (card == null)
				throw new CardNotPresentException("No card in " + name);
			return card;
		}

		public boolean waitForCardPresent(long timeout) {
			throw new UnsupportedOperationException();
		}

		public boolean waitForCardAbsent(long timeout) {
			throw new UnsupportedOperationException();
		}
	}

	static class VirtualCard extends Card {
		final ATR atr;

		VirtualCard(ATR atr) {
			this.atr = atr;
		}

		public ATR getATR() {
			return atr;
		}

		public String getProtocol() {
			return "T=1";
		}

		public CardChannel getBasicChannel() {
			throw new UnsupportedOperationException();
		}

		public CardChannel openLogicalChannel() {
			throw new UnsupportedOperationException();
		}

		public void beginExclusive() {
		}

		public void endExclusive() {
		}

		public byte[] transmitControlCommand(int code, byte[] command) {
			throw new UnsupportedOperationException();
		}

		public void disconnect(boolean reset) {
		}
	}
}
