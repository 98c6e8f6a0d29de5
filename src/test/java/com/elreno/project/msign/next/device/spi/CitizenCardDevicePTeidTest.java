/*
 * Checks the citizen-card device against a virtual PC/SC provider: detection by ATR and by reader,
 * loading its provider, and PIN-protected reads of the name and the address. Every test builds a
 * freshly initialized device through device(). The card settings a test changes are cleared after
 * it, so they cannot leak into the next test.
 */
package com.elreno.project.msign.next.device.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elreno.projects.middleware.pteid.exceptions.WrongPinException;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.security.auth.callback.PasswordCallback;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import smartcardio.VirtualPcsc;

/** The Portuguese card PC/SC device on the virtual reader and card (as stubs/smartcardio.security sets it up). */
public class CitizenCardDevicePTeidTest {

	@BeforeClass
	public static void virtualReader() {
		// Position 1 puts the virtual provider ahead of every installed one, so the default
		// terminal factory resolves to it.
		Security.insertProviderAt(new VirtualPcsc(), 1);
		Security.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "PC/SC");
	}

	@After
	public void clearSettings() {
		// Tests set these to change what the virtual card reports; clearing them restores the
		// default card for the next test.
		System.clearProperty("pteid.card.atr");
		System.clearProperty("pteid.card.reader");
	}

	static CitizenCardDevicePTeid device() throws Exception {
		CitizenCardDevicePTeid device = new CitizenCardDevicePTeid();
		device.initialize();
		return device;
	}

	/**
	 * The handler casts the first callback to PasswordCallback, so it only works where the device
	 * asks for exactly that first.
	 */
	static KeyStore.CallbackHandlerProtection pin(String pin) {
		return new KeyStore.CallbackHandlerProtection(
				callbacks -> ((PasswordCallback) callbacks[0]).setPassword(pin.toCharArray()));
	}

	@Test
	public void cardFoundByAtrGivesTheNameAndTheAddressReadWithThePin() throws Exception {
		CitizenCardDevicePTeid device = device();
		assertTrue(device.isDevicePresent());
		Provider p = device.loadProvider(null, 0);
		assertEquals("Maria José Exemplo Santos", device.getPersonalInfo(p, pin("3333")).getName());
		assertEquals("Rua Augusta 100 2 Esq, 1100-053 Lisboa", device.getAddressInfo(p, pin("3333")).getName());
	}

	@Test
	public void absentWhenTheAtrIsNotListedOrNoReaderAnswers() throws Exception {
		System.setProperty("pteid.card.atr", "3B7D95000080318065B08311C0A983009001");
		// This ATR differs from the one PTAPITest reads from the card only in its last character.
		assertFalse(device().isDevicePresent());
		System.clearProperty("pteid.card.atr");
		// With the ATR setting cleared, only the reader setting differs here, so this assertion
		// covers the reader case alone.
		System.setProperty("pteid.card.reader", "");
		assertFalse(device().isDevicePresent());
	}

	@Test
	public void wrongAddressPinIsRefused() throws Exception {
		CitizenCardDevicePTeid device = device();
		try {
			device.getAddressInfo(device.loadProvider(null, 0), pin("0000"));
			// fail throws an AssertionError, which the catch below does not take, so a call that
			// succeeds still fails the test.
			fail();
		} catch (GeneralSecurityException e) {
			assertTrue(e.getCause() instanceof WrongPinException);
		}
	}
}
