/*
 * Decides whether a Portuguese citizen card device is available by connecting to each PC/SC card
 * terminal and comparing the card's answer-to-reset bytes with a configured list, and records the
 * result as device presence. The remaining methods look up services of keystore type "CC" on a
 * supplied provider to read personal and address data, and build a CitizenCardProvider for a slot
 * inside a privileged block.
 */
package com.elreno.project.msign.next.device.spi;

import com.elreno.project.msign.next.common.device.device.GeneralCertificatePCSCDevice;
import com.elreno.project.msign.next.security.CitizenCardAddressInfoService;
import com.elreno.project.msign.next.security.CitizenCardPersonalInfoService;
import com.elreno.project.msign.next.security.CitizenCardProvider;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.ProviderException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CitizenCardDevicePTeid extends GeneralCertificatePCSCDevice {
    private static final Logger LOGGER = LoggerFactory.getLogger(CitizenCardDevicePTeid.class.getName());
    public static final String KEYSTORE_TYPE = "CC";

    @Override
    public void initialize() throws IOException {
        // The superclass initialisation runs first, and the configuration read by
        // isDeviceWithCCPresent is expected to be available after it.
        super.initialize();
        try {
            LOGGER.info("Check if at least one CC presents. If not, device is not avalible");
            // Any failure, including a missing "atr.regexp.list" property or a terminal listing
            // error, lands in the catch below and leaves the device marked absent.
            setDevicePresent(isDeviceWithCCPresent());
        } catch (Exception e) {
            LOGGER.error("Can't init CitizenCardDevicePTeid device", e);
            setDevicePresent(false);
        }
    }

    private boolean isDeviceWithCCPresent() throws CardException {
        // Entries are split on commas only, so spaces around a comma stay in the entry and stop it
        // from matching.
        List<String> Atrs = Arrays.asList(getConfiguration().getProperty("atr.regexp.list").split(","));

        TerminalFactory f = TerminalFactory.getDefault();
        CardTerminals cardTerminals = f.terminals();
        List<CardTerminal> cterm = cardTerminals.list();

        for (CardTerminal cardTerminal : cterm) {
            try {
                // The wildcard accepts any protocol, and a terminal with no card or a failed
                // connection throws and is skipped by the catch.
                Card t = cardTerminal.connect("*");
                ATR atr = t.getATR();
                // Passing false disconnects without resetting the card, because only the already
                // captured ATR is needed.
                t.disconnect(false);
                Iterator<String> iter = Atrs.iterator();
                while (iter.hasNext()) {
                    String s = iter.next();

                    // Matching is exact string equality against lower-case hex, so ATR bytes 0x3B
                    // 0x65 become "3b65" and an entry "3B65" does not match.
                    if (s.equals(Hex.encodeHexString(atr.getBytes()))) {
                        return true;
                    }
                }

            } catch (Exception e) {
                // terminals without a readable card are skipped
            }
        }
        return false;
    }

    public String getConfigurationFilename() {
        return "/citizencard-pteid.properties";
    }


    public Principal getPersonalInfo(final Provider p, final KeyStore.CallbackHandlerProtection chp)
            throws GeneralSecurityException {
        // If the provider has no such service, getService returns null and the cast call below
        // throws.
        Provider.Service service =
                            p.getService("PersonalInfo", KEYSTORE_TYPE);
        ((CitizenCardProvider.CitizenCardService)service).setCallbackHandler(
                    chp.getCallbackHandler());
        // The callback handler is set on the service before newInstance creates the object that
        // reads the data.
        CitizenCardPersonalInfoService pis =
                                    (CitizenCardPersonalInfoService)service.newInstance(null);
        return pis.getPersonalInfo();
    }

    public Principal getAddressInfo(final Provider p, final KeyStore.CallbackHandlerProtection chp)
            throws GeneralSecurityException {
        Provider.Service service =
                            p.getService("AddressInfo", KEYSTORE_TYPE);
        ((CitizenCardProvider.CitizenCardService)service).setCallbackHandler(
                    chp.getCallbackHandler());
        CitizenCardAddressInfoService ais =
                                    (CitizenCardAddressInfoService)service.newInstance(null);
        return ais.getAddressInfo();
    }

    public String getKeystoreType() {
        return KEYSTORE_TYPE;
    }

    public Provider loadProvider(InputStream pis, final Integer slot) throws ProviderException {
        try {
            // Checked exceptions from the constructor arrive wrapped in PrivilegedActionException,
            // while unchecked ones pass straight through.
            return AccessController.doPrivileged(
                            new PrivilegedExceptionAction<Provider>() {
                public Provider run() throws Exception {
                        return new CitizenCardProvider(slot);
                    }
                });
        } catch (PrivilegedActionException pae) {
            // The wrapped cause is unwrapped, logged, and rethrown as a ProviderException.
            Exception e = pae.getException();
            LOGGER.warn(e.getMessage());
            throw new ProviderException(e);
        }
    }
}
