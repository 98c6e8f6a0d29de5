/*
 * Contract for one Portuguese eID card. It covers setup, PIN and PUK handling, reads of card data,
 * certificates and citizen data, the notepad, signing and authentication, and the SOD check. Each
 * area reports failure through its own checked exception. Calls that take a PIN or PUK to check
 * also declare WrongPinException, apart from the general PinException. CryptManager calls
 * performDigitalSignature(pin, data) and turns a CertificatesException into a CryptException.
 */
package com.elreno.projects.middleware.pteid.interfaces;

import com.elreno.projects.middleware.pteid.beans.PteidAddress;
import com.elreno.projects.middleware.pteid.beans.PteidBean;
import com.elreno.projects.middleware.pteid.exceptions.CardDataException;
import com.elreno.projects.middleware.pteid.exceptions.CertificatesException;
import com.elreno.projects.middleware.pteid.exceptions.CitizenDataException;
import com.elreno.projects.middleware.pteid.exceptions.CryptException;
import com.elreno.projects.middleware.pteid.exceptions.NotepadException;
import com.elreno.projects.middleware.pteid.exceptions.PTAPIException;
import com.elreno.projects.middleware.pteid.exceptions.PinException;
import com.elreno.projects.middleware.pteid.exceptions.WrongPinException;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.List;

/**
 * A card implementation of the Portuguese eID. PIN ids: 0 authentication, 1 signature, 2 address.
 */
public interface PTeidInterface {

	void init() throws PTAPIException;

	void setDigestAlgorithm(String digestAlgorithm);

	String getATR();

	/**
	 * pinId takes the ids listed in the type comment: 0 authentication, 1 signature, 2 address.
	 */
	int getPINtries(int pinId) throws PinException;

	int getPUKtries(int pinId) throws PinException;

	void setPIN(int pinId, String currentPIN, String newPIN) throws PinException, WrongPinException;

	void setPUK(int pinId, String currentPUK, String newPUK) throws PinException, WrongPinException;

	void insertPIN(int pinId, String pin) throws PinException, WrongPinException;

	void insertPUK(int pukId, String puk) throws PinException, WrongPinException;

	/**
	 * From here on, the PIN and PUK methods come in three groups, Auth, Sign and Address, and none
	 * of them takes an id argument.
	 */
	int getAuthPINtries() throws PinException;

	void setAuthPIN_noCAP(String currentPIN, String newPIN) throws PinException, WrongPinException;

	void setAuthPIN(String currentPIN, String newPIN) throws PinException, WrongPinException;

	void insertAuthPIN(String pin) throws PinException, WrongPinException;

	int getAuthPUKtries() throws PinException;

	void setAuthPUK(String currentPUK, String newPUK) throws PinException, WrongPinException;

	void insertAuthPUK(String puk) throws PinException, WrongPinException;

	int getSignPINtries() throws PinException;

	void setSignPIN(String currentPIN, String newPIN) throws PinException, WrongPinException;

	void insertSignPIN(String pin) throws PinException, WrongPinException;

	int getSignPUKtries() throws PinException;

	void setSignPUK(String currentPUK, String newPUK) throws PinException, WrongPinException;

	void insertSignPUK(String puk) throws PinException, WrongPinException;

	int getAddressPINtries() throws PinException;

	void setAddressPIN(String currentPIN, String newPIN) throws PinException, WrongPinException;

	void insertAddressPIN(String pin) throws PinException, WrongPinException;

	int getAddressPUKtries() throws PinException;

	void setAddressPUK(String currentPUK, String newPUK) throws PinException, WrongPinException;

	void insertAddressPUK(String puk) throws PinException, WrongPinException;

	/**
	 * The card-data reads take no PIN and declare only CardDataException.
	 */
	String getCIAinfo() throws CardDataException;

	byte[] getSOD() throws CardDataException;

	byte[] getPK_ICC_AA() throws CardDataException;

	boolean getActivatedState() throws CardDataException;

	byte[] getAppletVersion() throws CardDataException;

	/**
	 * Certificates come back as raw byte arrays, except from getCertChain, which returns a parsed
	 * list for a certificate named by a string.
	 */
	byte[] getCertRoot() throws CertificatesException;

	byte[] getCertSign() throws CertificatesException;

	byte[] getCertAuth() throws CertificatesException;

	byte[] getCertAuthSubCA() throws CertificatesException;

	byte[] getCertSignSubCA() throws CertificatesException;

	List<Certificate> getCertChain(String certName) throws CertificatesException;

	PteidBean getPersonalData() throws CitizenDataException;

	/**
	 * Unlike getPersonalData and getPhoto, the address read takes a PIN and may throw
	 * WrongPinException.
	 */
	PteidAddress getPersonalAddress(String pin) throws CitizenDataException, WrongPinException;

	byte[] getPhoto() throws CitizenDataException;

	/**
	 * Reading the notepad takes no PIN, but writing it does.
	 */
	String getNotepad() throws NotepadException;

	void setNotepad(String pin, byte[] data) throws NotepadException, WrongPinException;

	/**
	 * Each signing and authentication call takes a PIN and may fail with CryptException,
	 * WrongPinException or CertificatesException. The four-argument overloads also take a key and
	 * a certificate from the caller.
	 */
	byte[] performDigitalSignature(String pin, byte[] data) throws CryptException, WrongPinException, CertificatesException;

	byte[] performDigitalSignature(String pin, Key privatekey, Certificate certSign, byte[] data)
			throws CryptException, WrongPinException, CertificatesException;

	byte[] performPKCS7(String pin, byte[] data) throws CryptException, WrongPinException, CertificatesException;

	byte[] performDigitalAuthentication(String pin, byte[] data) throws CryptException, WrongPinException, CertificatesException;

	byte[] performDigitalAuthentication(String pin, Key privatekey, Certificate certAuth, byte[] data)
			throws CryptException, WrongPinException, CertificatesException;

	/**
	 * This is the one crypto call without a PIN, and it declares only CryptException.
	 */
	byte[] performCVCAuthentication(byte[] cvc) throws CryptException;

	/**
	 * Takes checkSod and a PIN; its one declared failure is PTAPIException.
	 */
	void validateSOD(boolean checkSod, String pin) throws PTAPIException;
}
