package com.elreno.projects.middleware.pteid;

import com.elreno.components.cap.CAPInterface;
import com.elreno.components.cap.exceptions.CAPException;
import com.elreno.components.cap.exceptions.CAPPinException;
import com.elreno.components.cap.identify.IdentifyCAP;
import com.elreno.components.scardinspector.CardInterface;
import com.elreno.components.scardinspector.exceptions.CardTerminalUtilsException;
import com.elreno.components.scardinspector.exceptions.GenericCardException;
import com.elreno.components.scardinspector.identify.GenericCardFactory;
import com.elreno.components.scardinspector.utils.CardTerminalUtils;
import com.elreno.components.smartcard.CardException;
import com.elreno.components.smartcard.CardTerminal;
import com.elreno.projects.middleware.pteid.beans.PteidAddress;
import com.elreno.projects.middleware.pteid.beans.PteidBean;
import com.elreno.projects.middleware.pteid.enums.Errors;
import com.elreno.projects.middleware.pteid.exceptions.CardDataException;
import com.elreno.projects.middleware.pteid.exceptions.CertificatesException;
import com.elreno.projects.middleware.pteid.exceptions.CitizenDataException;
import com.elreno.projects.middleware.pteid.exceptions.CryptException;
import com.elreno.projects.middleware.pteid.exceptions.NotepadException;
import com.elreno.projects.middleware.pteid.exceptions.PTAPIException;
import com.elreno.projects.middleware.pteid.exceptions.PinException;
import com.elreno.projects.middleware.pteid.exceptions.WrongPinException;
import com.elreno.projects.middleware.pteid.interfaces.PTeidInterface;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Public interface for Portuguese electronic IDentity. Identify and control
 * specific card implementation.
 * 
 * Public implementation of all features:<br/>
 * - Get information of the card<br/>
 * - Digital authentication<br/>
 * - Digital signature<br/>
 * - Access to the PIN and PUK<br/>
 * - Control of the auto notepad PIN<br/>
 * - Control of the auto address PIN<br/>
 * Lock and Unlock. 
 * 
 */
public class PTAPI {

	private static final Log LOG = LogFactory.getLog(PTAPI.class);
	/**
	 * Common error-code prefix. Each method appends its own M_ code and an R_ code, for example
	 * CERROR + M_PTAPI + R_00 when the constructor cannot list terminals.
	 */
	private static final String CERROR=Errors.ID.toString() + Errors.P_PTEID + Errors.C_PTAPI +"-";
	/**
	 * Returned by getVersion() and not tied to the card or applet version; see getAppletVersion
	 * for that.
	 */
	private static final String VERSION="20121016.1630";
	
	/* Specific interfaces */
	private transient PTeidInterface pteidInterface;
	/**
	 * Also used as the "card already detected" marker. A null value makes the next reDetectCard
	 * run detection.
	 */
	private transient CardInterface cardID;
	private transient CAPInterface capInterface;
	
	// Card terminals used for card detection
	private List<CardTerminal> listReaders;

	public static final String ALG_SHA1 = "SHA1";
	public static final String ALG_SHA256 = "SHA256";
	
	/**
	 * Constructor for PTAPI (auto-detect reader and card)
	 * @throws PTAPIException
	 */
	public PTAPI() throws PTAPIException {
		String mError= CERROR + Errors.M_PTAPI;
		try {
			//Get List of Card Terminals installed
			LOG.debug("Get List of Card Terminals installed");
			// Only the reader list is read here. Card detection is deferred to the first call that
			// needs the card, so construction succeeds with no card inserted.
			listReaders = CardTerminalUtils.listTerminals();
		} catch (CardTerminalUtilsException e) {
			LOG.error(e.getMessage(), e);
			// The message from the terminal listing is kept and tagged with this constructor's
			// error code.
			throw new PTAPIException(e.getMessage(), mError+Errors.R_00, e);
		}
	}
	
	public void setDigestAlgorithm(String digestAlgorithm) {
		// Passes the setting straight to the card implementation without running detection first.
		// With the no-argument constructor it needs a prior call that detected a card.
		pteidInterface.setDigestAlgorithm(digestAlgorithm);
	}

	/**
	 * Constructor (inject mocks to static)
	 * 
	 * @param pteidInterface
	 * @param capInterface
	 * @param cardInterface
	 */
	public PTAPI(PTeidInterface pteidInterface, CAPInterface capInterface, CardInterface cardInterface) {
		// No reader list is set here. As long as cardInterface reports its card present, no
		// detection runs and the injected interfaces are used as given.
		this.pteidInterface = pteidInterface;
		this.capInterface = capInterface;
		this.cardID = cardInterface;
	}

	public static String getVersion() {
		return VERSION;
	}
	
	/**
	 * Identify the card by its ATR
	 * @return String return the ATR
	 * @throws PTAPIException
	 */
	public String getATR() throws PTAPIException{
		// Like every public card operation below, this first makes sure a card is detected, so a
		// card inserted or reinserted since the last call is picked up.
		reDetectCard();
		return this.pteidInterface.getATR();
	}
	
	/**
	 * Force detection of the smart card
	 * 
	 * @return true or flase
	 */
	public boolean freshData() {
		// Only PTAPIException is turned into false. Runtime exceptions from detection still
		// propagate.
		try {
			reDetectCard();
			LOG.debug("Refreshing Card Status");
			return true;
		} catch (PTAPIException e) {
			LOG.debug("Card not present");
			return false;
		}
	}

	/**
	 * Listing all card terminals
	 * @return
	 */
	public List<CardTerminal> getListCardTerminals() throws CardTerminalUtilsException{
		 // Lists the installed readers again on every call. It does not change listReaders; pass a
		 // returned name to setCardTerminal to use that reader.
		 return CardTerminalUtils.listTerminals();
	}
	
	/**
	 * Set the card terminal to be used in the process.<br/>
	 * Use the method getListCardTerminals to obtain the full list of available 
	 * reader names.
	 * 
	 * @param readerName specifies name of the card terminal that must be used
	 */
	public void setCardTerminal(String readerName) throws CardTerminalUtilsException{
		// "AUTO" is matched case-insensitively and restores the full list of installed readers.
		if (readerName.equalsIgnoreCase("AUTO")){
			//Get List of Card Terminals installed
			listReaders=CardTerminalUtils.listTerminals();
		}
		// A name match, also case-insensitive, replaces listReaders with a one-element list. If
		// several readers share the name, the last one wins. If nothing matches and the name is
		// not "AUTO", listReaders is left unchanged.
		for(CardTerminal cterminal : CardTerminalUtils.listTerminals()){
			if(cterminal.getName().equalsIgnoreCase(readerName)){
				listReaders=new ArrayList<CardTerminal>();
				listReaders.add(cterminal);
			}
		}
		// Dropping the held card forces the next reDetectCard to run detection against the new
		// reader list, even if the old card is still present.
		cardID=null;
	}
	
	/**
	 * Detect if a card is present on the reader
	 * @param listCardTerminals list of card terminal installed
	 * @throws CardTerminalUtilsException
	 * @throws GenericCardException
	 * @throws CAPException
	 * @throws PTAPIException
	 */
	private void initDetectCard(List<CardTerminal> listCardTerminals) throws CardTerminalUtilsException, GenericCardException, CAPException, PTAPIException {
		String mError=CERROR + Errors.M_INITDETECTCARD;
		//Detect Smart Card
		LOG.debug("Detect specific card eID");
		// Only a card recognised as "PT" is returned. A null result means no such card was found
		// in any listed reader and is turned into the exception below.
		cardID = CardTerminalUtils.detectCard(listCardTerminals, "PT");//Get specific card eID (if you have more than 1 reader: *AUTO*)
		if (cardID!=null)	{
			LOG.debug("Detect IAS specific Implementation");
			// The factory picks the implementation class identified for this card, which must
			// implement PTeidInterface. init() has to run before any other call on the new
			// instance.
			pteidInterface = (PTeidInterface) GenericCardFactory.getInstance(cardID.getIdentifiedClass(), cardID.getCardChannel());
			pteidInterface.init();
			
			LOG.debug("Detect CAP specific Implementation");
			// The CAP implementation is identified on the same terminal as the detected card, with
			// an error-code prefix built from the CAP component ids.
			capInterface = IdentifyCAP.identifyCardCAP( cardID.getTerminal(), Errors.ID.toString()+Errors.P_CAP.toString());
		}
		else{
			// Reached when no "PT" card was found in the given readers.
			throw new PTAPIException("Cannot identify the card", mError+Errors.R_00);
		}
	}
	
	/**
	 * Try to obtain a new card reference
	 * 
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	private void reDetectCard() throws PTAPIException {
		String mError=CERROR + Errors.M_REDETECTCARD;
		try {
			// Detection runs only when no card is held yet or the held card's terminal reports no
			// card, so consecutive calls with the card left in reuse the same pteidInterface and
			// capInterface. The no-argument constructor leaves cardID null, so the first public
			// call always runs detection.
			if ( (cardID==null) || (!cardID.getTerminal().isCardPresent()) ){
				// Detection is limited to listReaders: every reader found at construction, or the
				// one chosen with setCardTerminal.
				initDetectCard(listReaders);	
			}
		} catch(CardException e){
			throw new PTAPIException("Error in cardTerminal", mError+Errors.R_00, e);
		} catch (CardTerminalUtilsException e) {
			throw new PTAPIException(e.getMessage(), e.getErrorCode(), e);
		} catch (GenericCardException e) {
			throw new PTAPIException(e.getMessage(), e.getErrorCode(), e);
		} catch (CAPException e) {
			throw new PTAPIException(e.getMessage(), e.getErrorCode(), e);
		}
	}

	/**
	 * Get number of tries left to unblock a PIN
	 * 
	 * @param pinId - 0 Authentication, 1 Signature, 2 Address
	 * @return number of tries
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public int getPINtries(int pinId) throws PinException, PTAPIException {
		reDetectCard();
		return pteidInterface.getPINtries(pinId);
	}

	/**
	 * Get number of tries left to unblock a PUK
	 * 
	 * @param pinId - 0 Authentication, 1 Signature, 2 Address
	 * @return number of tries
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 */
	public int getPUKtries(int pinId) throws PTAPIException, PinException {
		reDetectCard();
		return pteidInterface.getPUKtries(pinId);
	}

	/**
	 * Change a PIN
	 * 
	 * @param pinId - 0 Authentication, 1 Signature, 2 Address
	 * @param currentPIN
	 * @param newPIN
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.WrongPinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public void setPIN(int pinId, String currentPIN, String newPIN) throws PinException, WrongPinException, PTAPIException {
		reDetectCard();
		pteidInterface.setPIN(pinId, currentPIN, newPIN);
	}

	/**
	 * Change a PUK
	 * 
	 * @param pinId - 0 Authentication, 1 Signature, 2 Address
	 * @param currentPUK
	 * @param newPUK
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.WrongPinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public void setPUK(int pinId, String currentPUK, String newPUK) throws PinException, WrongPinException, PTAPIException {
		reDetectCard();
		pteidInterface.setPUK(pinId, currentPUK, newPUK);
	}

	/**
	 * Enter PIN
	 * @param pinId - 0 Authentication, 1 Signature, 2 Address
	 * @param pin
	 * @throws PinException
	 * @throws WrongPinException
	 * @throws PTAPIException
	 */
	public void insertPIN(int pinId, String pin) throws PinException, WrongPinException, PTAPIException {
		reDetectCard();
		pteidInterface.insertPIN(pinId, pin);
	}

	/**
	 * Enter PUK
	 * @param pukId - 0 Authentication, 1 Signature, 2 Address
	 * @param puk
	 * @throws PinException
	 * @throws WrongPinException
	 * @throws PTAPIException
	 */
	public void insertPUK(int pukId, String puk) throws PinException, WrongPinException, PTAPIException {
		reDetectCard();
		pteidInterface.insertPUK(pukId, puk);
	}

	/**
	 * Number of tries left for the authentication PIN
	 * 
	 * @return number of tries
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public int getAuthPINtries() throws PinException, PTAPIException {
		reDetectCard();
		return pteidInterface.getAuthPINtries();
	}

	/**
	 * Change the authentication PIN, without changing the CAP PIN or using the
	 * CAP technology.
	 * The CAP PIN must be given on the CAP reader.
	 * 
	 * @param currentPIN
	 * @param newPIN
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.WrongPinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public void setAuthPIN_noCAP(String currentPIN, String newPIN)
			throws PinException, WrongPinException, PTAPIException {
		reDetectCard();
		pteidInterface.setAuthPIN_noCAP(currentPIN, newPIN);
	}

	/**
	 * Change the authentication PIN and the CAP PIN
	 * 
	 * @param currentPIN
	 * @param newPIN
	 * @throws com.elreno.projects.middleware.pteid.exceptions.WrongPinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 * @throws com.elreno.components.cap.exceptions.CAPException
	 * @throws com.elreno.components.cap.exceptions.CAPPinException
	 */
	public void setAuthPIN(String currentPIN, String newPIN)
			throws WrongPinException, PTAPIException, PinException, CAPException, CAPPinException {
		// The order matters. The current PIN is first verified on the card, so a wrong PIN fails
		// here with WrongPinException and neither PIN changes. Only then is the CAP PIN set, and
		// the card PIN is changed last.
		reDetectCard();
		this.pteidInterface.insertAuthPIN(currentPIN);
		// From here on the CAP PIN is already newPIN, so a failure in the next step has to restore
		// it before the failure is passed on.
		this.capInterface.setPINcap(newPIN);
		try{
			this.pteidInterface.setAuthPIN(currentPIN, newPIN);
		}catch(PinException e){
			this.capInterface.setPINcap(currentPIN);
			throw e;
		}
	}

	/**
	 * Enter authentication PIN
	 * 
	 * @param pin
	 * @throws PinException
	 * @throws WrongPinException
	 * @throws PTAPIException
	 */
	public void insertAuthPIN(String pin) throws PinException, WrongPinException, PTAPIException {
		reDetectCard();
		pteidInterface.insertAuthPIN(pin);
	}

	/**
	 * Number of tries left for the authentication PUK
	 * 
	 * @return number of tries
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public int getAuthPUKtries() throws PinException, PTAPIException {
		reDetectCard();
		return pteidInterface.getAuthPUKtries();
	}

	/**
	 * Set authentication PUK
	 * 
	 * @param currentPUK
	 * @param newPUK
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.WrongPinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public void setAuthPUK(String currentPUK, String newPUK)
			throws PinException, WrongPinException, PTAPIException {
		reDetectCard();
		pteidInterface.setAuthPUK(currentPUK, newPUK);
	}

	/**
	 * Enter authentication PUK
	 * 
	 * @param puk
	 * @throws PinException
	 * @throws WrongPinException
	 * @throws PTAPIException
	 */
	public void insertAuthPUK(String puk) throws PinException, WrongPinException, PTAPIException {
		reDetectCard();
		pteidInterface.insertAuthPUK(puk);
	}

	/**
	 * Number of tries left for the signature PIN
	 * 
	 * @return number of tries
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public int getSignPINtries() throws PinException, PTAPIException {
		reDetectCard();
		return pteidInterface.getSignPINtries();
	}

	/**
	 * Change the signature PIN
	 * 
	 * @param currentPIN
	 * @param newPIN
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.WrongPinException
	 */
	public void setSignPIN(String currentPIN, String newPIN)
			throws PinException, WrongPinException, PTAPIException {
		reDetectCard();
		pteidInterface.setSignPIN(currentPIN, newPIN);
	}

	/**
	 * Enter signature PIN
	 * 
	 * @param pin
	 * @throws PinException
	 * @throws WrongPinException
	 * @throws PTAPIException
	 */
	public void insertSignPIN(String pin) throws PinException, WrongPinException, PTAPIException {
		reDetectCard();
		pteidInterface.insertSignPIN(pin);
	}

	/**
	 * Number of tries left for the signature PUK
	 * 
	 * @return number of tries
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public int getSignPUKtries() throws PinException, PTAPIException {
		reDetectCard();
		return pteidInterface.getSignPUKtries();
	}

	/**
	 * Change the signature PUK
	 * 
	 * @param currentPUK
	 * @param newPUK
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.WrongPinException
	 */
	public void setSignPUK(String currentPUK, String newPUK)
			throws PinException, WrongPinException, PTAPIException {
		reDetectCard();
		pteidInterface.setSignPUK(currentPUK, newPUK);
	}

	/**
	 * Enter signature PUK
	 * 
	 * @param puk
	 * @throws PinException
	 * @throws WrongPinException
	 * @throws PTAPIException
	 */
	public void insertSignPUK(String puk) throws PinException, WrongPinException, PTAPIException {
		reDetectCard();
		pteidInterface.insertSignPUK(puk);
	}

	/**
	 * Number of tries left for the address PIN
	 * 
	 * @return number of tries
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public int getAddressPINtries() throws PinException, PTAPIException {
		reDetectCard();
		return pteidInterface.getAddressPINtries();
	}

	/**
	 * Change the address PIN
	 * 
	 * @param currentPIN
	 * @param newPIN
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.WrongPinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public void setAddressPIN(String currentPIN, String newPIN)
			throws PinException, WrongPinException, PTAPIException {
		reDetectCard();
		pteidInterface.setAddressPIN(currentPIN, newPIN);
	}

	/**
	 * Enter address PIN
	 * 
	 * @param pin
	 * @throws PinException
	 * @throws WrongPinException
	 * @throws PTAPIException
	 */
	public void insertAddressPIN(String pin) throws PinException, WrongPinException, PTAPIException {
		reDetectCard();
		pteidInterface.insertAddressPIN(pin);
	}

	/**
	 * Number of tries left for the address PUK
	 * 
	 * @return number of tries
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public int getAddressPUKtries() throws PinException, PTAPIException {
		reDetectCard();
		return pteidInterface.getAddressPUKtries();
	}

	/**
	 * Change the address PUK
	 * 
	 * @param currentPUK
	 * @param newPUK
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.WrongPinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public void setAddressPUK(String currentPUK, String newPUK)
			throws PinException, WrongPinException, PTAPIException {
		reDetectCard();
		pteidInterface.setAddressPUK(currentPUK, newPUK);
	}

	/**
	 * Enter address PUK
	 * 
	 * @param puk
	 * @throws PinException
	 * @throws WrongPinException
	 * @throws PTAPIException
	 */
	public void insertAddressPUK(String puk) throws PinException, WrongPinException, PTAPIException {
		reDetectCard();
		this.pteidInterface.insertAddressPUK(puk);
	}


	/**
	 * Enter CAP PIN (the authentication PIN is entered first)
	 * 
	 * @param pin	the CAP PIN value
	 * @return the value returned by the CAP reader for the entered PIN
	 * @throws com.elreno.projects.middleware.pteid.exceptions.WrongPinException
	 * @throws com.elreno.components.cap.exceptions.CAPException
	 * @throws com.elreno.components.cap.exceptions.CAPPinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PinException
	 */
	public int insertPINcap(String pin)	throws WrongPinException, PinException, PTAPIException, CAPException, CAPPinException {
		// The authentication PIN is verified on the card before the CAP reader sees it. A wrong
		// PIN throws here and the CAP reader is never called. The same value is used as both the
		// card PIN and the CAP PIN.
		reDetectCard();
		this.pteidInterface.insertAuthPIN(pin);
		// Returns the CAP reader's own result value, unchanged.
		return(this.capInterface.insertPINcap(pin));
	}

	/**
	 * Get card data
	 * 
	 * @return information of the card
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CardDataException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public String getCIAinfo() throws CardDataException, PTAPIException {
		reDetectCard();
		return pteidInterface.getCIAinfo();
	}

	/**
	 * Get the Security Object data from the card
	 * @return byte[] containing the Security Object data
	 * @throws CardDataException
	 * @throws PTAPIException
	 */
	public byte[] getSOD() throws CardDataException, PTAPIException {
		reDetectCard();
		return pteidInterface.getSOD();
	}

	/**
	 * Get the public key of the card
	 * @return byte[] containing the public key of the card
	 * @throws CardDataException
	 * @throws PTAPIException
	 */
	public byte[] getPK_ICC_AA() throws CardDataException, PTAPIException {
		reDetectCard();
		return pteidInterface.getPK_ICC_AA();
	}

	/**
	 * Get activated state
	 * @return a boolean with activated state
	 * @throws CardDataException
	 * @throws PTAPIException
	 */
	public boolean getActivatedState() throws CardDataException, PTAPIException {
		reDetectCard();
		return pteidInterface.getActivatedState();
	}

	/**
	 * Get certificate root authority
	 * 
	 * @return certificate root authority
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CertificatesException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public byte[] getCertRoot() throws CertificatesException, PTAPIException {
		reDetectCard();
		return pteidInterface.getCertRoot();
	}

	/**
	 * Get certificate signature
	 * 
	 * @return certificate token from signature
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CertificatesException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public byte[] getCertSign() throws CertificatesException, PTAPIException {
		reDetectCard();
		return pteidInterface.getCertSign();
	}

	/**
	 * Get certificate authentication
	 * 
	 * @return certificate token from authentication
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CertificatesException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public byte[] getCertAuth() throws CertificatesException, PTAPIException {
		reDetectCard();
		return pteidInterface.getCertAuth();
	}

	/**
	 * Get authentication certificate subordinate authority
	 * 
	 * @return authentication cert. subordinate authority
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CertificatesException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public byte[] getCertAuthSubCA() throws CertificatesException, PTAPIException {
		reDetectCard();
		return pteidInterface.getCertAuthSubCA();
	}

	/**
	 * Get signature certificate subordinate authority
	 * 
	 * @return signature cert. subordinate authority
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CertificatesException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public byte[] getCertSignSubCA() throws CertificatesException, PTAPIException {
		reDetectCard();
		return pteidInterface.getCertSignSubCA();
	}

	/**
	 * Get certification chain of the certificate
	 * 
	 * @param certName
	 *            name of the requested certificate. Can be "SIGN" or "AUTH"
	 * @return certification chain of the certificate
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CertificatesException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public List<Certificate> getCertChain(String certName)throws CertificatesException, PTAPIException {
		reDetectCard();
		return pteidInterface.getCertChain(certName);
	}

	/**
	 * Get personal data from the card
	 * 
	 * @return personal data from the card
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CitizenDataException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public PteidBean getPersonalData() throws CitizenDataException, PTAPIException {
		reDetectCard();
		return pteidInterface.getPersonalData();
	}

	/**
	 * Get personal address from the card
	 * 
	 * @param pin
	 * @return personal address from the card
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CitizenDataException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.WrongPinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public PteidAddress getPersonalAddress(String pin) throws CitizenDataException, WrongPinException, PTAPIException {
		reDetectCard();
		// The PIN goes to the card implementation together with the read request. This method does
		// not verify it itself.
		return pteidInterface.getPersonalAddress(pin);
	}

	/**
	 * Get personal photo from the card
	 * @return byte array containing the image of the photo
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CitizenDataException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public byte[] getPhoto() throws CitizenDataException, PTAPIException {
		reDetectCard();
		return pteidInterface.getPhoto();
	}

	/**
	 * Get notepad contents from the card
	 * @return notepad contents from the card
	 * @throws com.elreno.projects.middleware.pteid.exceptions.NotepadException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public String getNotepad() throws NotepadException, PTAPIException {
		reDetectCard();
		return pteidInterface.getNotepad();
	}

	/**
	 * Set notepad contents on the card
	 * @param pin PIN required to write the notepad
	 * @param data	byte array containing the data to store in notepad
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.NotepadException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.WrongPinException
	 */
	public void setNotepad(String pin, byte[] data)	throws NotepadException, WrongPinException, PTAPIException {
		reDetectCard();
		// The PIN goes to the card implementation along with the data. No separate PIN
		// verification is done here.
		this.pteidInterface.setNotepad(pin, data);
	}

	/**
	 * Perform digital signature using the SIGN key in the card.
	 * @param pin signature PIN
	 * @param data data to be signed
	 * @return byte array with the signed data
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CryptException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.WrongPinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CertificatesException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public byte[] performDigitalSignature(String pin, byte[] data) throws CryptException, WrongPinException, CertificatesException, PTAPIException{
		reDetectCard();
		// Uses the key on the card. The overload below takes an explicit key and certificate
		// instead.
		return pteidInterface.performDigitalSignature(pin,  data);
	}

	/**
	 * Perform digital signature using the given key and certificate.
	 * @param pin signature PIN
	 * @param privatekey
	 * @param certSign
	 * @param data data to be signed
	 * @return  byte array with the signed data
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CryptException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.WrongPinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CertificatesException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public byte[] performDigitalSignature(String pin, Key privatekey, Certificate certSign, byte[] data)throws CryptException, WrongPinException, CertificatesException, PTAPIException {
		reDetectCard();
		return pteidInterface.performDigitalSignature(pin, privatekey, certSign, data);
	}

	/**
	 * Perform a PKCS7 digital signature
	 * @param pin Digit pin
	 * @param data byte[] to be signed
	 * @return  byte array with the signed data
	 * @throws CryptException
	 * @throws WrongPinException
	 * @throws CertificatesException
	 * @throws PTAPIException
	 */
	public byte[] performPKCS7(String pin, byte[] data) throws CryptException, WrongPinException, CertificatesException, PTAPIException {
		reDetectCard();
		return pteidInterface.performPKCS7(pin, data);
	}

	/**
	 * Digital Authentication with the AUTH key in the card
	 * @param pin authentication PIN
	 * @param data	data to be authenticated
	 * @return  byte array with the authenticated data
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CryptException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.WrongPinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CertificatesException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public byte[] performDigitalAuthentication(String pin, byte[] data)	throws CryptException, WrongPinException, CertificatesException, PTAPIException{
		reDetectCard();
		return pteidInterface.performDigitalAuthentication(pin, data);
	}

	/**
	 * Digital Authentication with the given key and certificate
	 * @param pin authentication PIN
	 * @param privatekey	private authentication key
	 * @param certAuth	authentication certificate
	 * @param data	data to be authenticated
	 * @return  byte array with the authenticated data
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CryptException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.WrongPinException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CertificatesException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public byte[] performDigitalAuthentication(
			String pin, Key privatekey, Certificate certAuth, byte[] data)
			throws CryptException, WrongPinException, CertificatesException, PTAPIException {
		reDetectCard();
		return pteidInterface.performDigitalAuthentication(pin, privatekey, certAuth, data);
	}

	/**
	 * Digital CVC Authentication
	 * @param cvc	card verifiable certificate data
	 * @return  byte array with the authentication result
	 * @throws CryptException
	 * @throws PTAPIException
	 */
	public byte[] performCVCAuthentication(byte[] cvc)throws CryptException, PTAPIException {
		reDetectCard();
		return pteidInterface.performCVCAuthentication(cvc);
	}
	
	
	
	/**
	 * Returns the applet version information of the card.
	 * 
	 * @return byte array with the applet version information
	 * @throws com.elreno.projects.middleware.pteid.exceptions.CardDataException
	 * @throws com.elreno.projects.middleware.pteid.exceptions.PTAPIException
	 */
	public byte[] getAppletVersion() throws CardDataException, PTAPIException {
		reDetectCard();
		return pteidInterface.getAppletVersion();
	}

	/**
	 * Performs the SOD validation onto the smart card
	 * 
	 * @param checkSod	whether the SOD is checked
	 * @param pin	digit pin
	 * @throws PTAPIException
	 */
	public void validateSOD(boolean checkSod, String pin) throws PTAPIException {
		reDetectCard();
		// checkSod and pin are passed through unchanged; this method adds no check of its own.
		pteidInterface.validateSOD(checkSod, pin);
	}
	
}
