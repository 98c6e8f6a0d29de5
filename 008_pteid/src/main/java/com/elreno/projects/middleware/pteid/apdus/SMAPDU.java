/*
 * Builds the byte arrays for smart-card command APDUs in the ISO 7816-4 layout of CLA, INS, P1,
 * P2, a length byte and data, covering GET DATA, MSE SET, PSO VERIFY CERTIFICATE, GET CHALLENGE
 * and EXTERNAL/INTERNAL AUTHENTICATE. Fixed commands are private static arrays handed out as
 * clones. GET DATA requests join one shared five-byte header with a template and a sub-tag.
 * Commands that carry caller data join a fixed header, any prefix bytes and the argument, without
 * checking the argument's length.
 */
package com.elreno.projects.middleware.pteid.apdus;

public final class SMAPDU {
	
	/**
	 * Private so the class is never instantiated; every member is static.
	 */
	private SMAPDU() {}
	
	//GET
	// 	TAGS
	private static final byte[] GET_DATA_BER_TLV =    {(byte)0x00, // CLASS
			(byte)0xCB,(byte)0x00,(byte)0xFF,(byte)0x0A}; // GET DATA BER-TLV example
	
	//TAGs
	private static final byte[] DST_TEMPLATE_PK_ICC_AUT = {
		(byte)0xB6, (byte)0x03, (byte)0x83, (byte)0x01, (byte)0x44}; //PK.ICC.AUT
	/**
	 * Differs from the ICC template only in its last byte (0x45 rather than 0x44), the value that
	 * follows tag 0x83.
	 */
	private static final byte[] DST_TEMPLATE_PK_CA_AUT = {
		(byte)0xB6, (byte)0x03, (byte)0x83, (byte)0x01, (byte)0x45}; // PK.CA.AUT
	private static final byte[] KAT_TEMPLATE_DH_KEY = {(byte)0xA6, (byte)0x03,
		(byte)0x83, (byte)0x01, (byte)0x32};	//KAT_T1032 ('A603 8301 32') Dados da Chave Diffie Hellman (modulo, expoente e CVC)
	
	//Sub-Tags
	private static final byte[] PKT_MOD = {(byte)0x7F, (byte)0x49, (byte)0x02, (byte)0x81, (byte)0x00}; //PKT_MOD ('7F49 0281 00')
	/**
	 * Like PKT_MOD, each sub-tag is 7F49, length 02, a one-byte tag and 00, so only the fourth
	 * byte (0x81, 0x82, 0x86, 0x87 or 0x88) tells them apart.
	 */
	private static final byte[] PKT_EXP = {(byte)0x7F, (byte)0x49, (byte)0x02, (byte)0x82, (byte)0x00}; //PKT_EXP ('7F49 0282 00')
	private static final byte[] DH_G = {(byte)0x7F, (byte)0x49, (byte)0x02, (byte)0x88, (byte)0x00}; //DH_G ('7F49 0288 00')
	private static final byte[] DH_P = {(byte)0x7F, (byte)0x49, (byte)0x02, (byte)0x86, (byte)0x00}; //DH_P ('7F49 0286 00')
	private static final byte[] DH_Q = {(byte)0x7F, (byte)0x49, (byte)0x02, (byte)0x87, (byte)0x00}; //DH_Q ('7F49 0287 00')
	
	//MSE Set
	//KAT ('8301 32 918180 || kifd') KAT de envio do kifd
	private static final byte[] KAT_SEND_KIFD = { (byte)0x83, (byte)0x01,
		(byte)0x32, (byte)0x91, (byte)0x81, (byte)0x80 };  
	
	/**
	 * Header only; its last byte 0x86 (134) is the data length, 6 bytes of KAT_SEND_KIFD plus 128
	 * bytes of kIFD, matching the 0x81 0x80 length inside that KAT.
	 */
	private static final byte[] MSE_SET_SEND_KIFD = { (byte)0x00, (byte)0x22,
		(byte)0x41, (byte)0xA6, (byte)0x86 };   
	
	/**
	 * Builds a new array on each call instead of cloning a constant; the 0x04 after the header
	 * counts the four bytes A6 02 91 00 that follow.
	 */
	public static byte[] getGetDataKicc(){
		byte[] getDataKicc = {(byte)0x00, (byte)0xCB, (byte)0x00, (byte)0xFF,
            (byte)0x04, (byte)0xA6, (byte)0x02, (byte)0x91,(byte)0x00 };
        
		return getDataKicc;
	}

	//PSO Verify Certificate
	private static final byte[] PSO_VERIFY_CVC = { (byte)0x00, (byte)0x2A,
              ( byte)0x00, (byte)0xBE, (byte)0xD1};
	
	//MSE Set
	//	Tags
	private static final byte[] MSE_SET_SELECT_PKCAAUT = {(byte)0x00,
		(byte)0x22, (byte)0x41, (byte)0xB6, (byte)0x03, (byte)0x83,
		(byte)0x01, (byte)0x45};
	
	private static final byte[] MSE_SET_EXTERNAL_AUTH = {(byte)0x00,
		(byte)0x22, (byte)0x41, (byte)0xA4, (byte)0x0A};
	
	private static final byte[] AUTH_TEMPLATE_EXTERNAL = {(byte)0x83,
		(byte)0x08};

		
	//GetChallenger	
	private static final byte[] GET_CHALANGE = {(byte)0x80, (byte)0x84, 
		(byte)0x00, (byte)0x00, (byte)0x08};
	//ExternalAuth
	private static final byte[] EXTERNAL_AUTH= {(byte)0x80, (byte)0x82, 
		(byte)0x00, (byte)0x00, (byte)0x88};
	
	/**
	 * Returns a copy, so a caller that edits the result leaves the shared constant unchanged for
	 * later calls; the other clone getters work the same way.
	 */
	public static byte[] getMseSetSelectPkcaaut(){
		return MSE_SET_SELECT_PKCAAUT.clone();
	}

	/**
	 * Class 0x80 with a trailing 0x08, the number of bytes the card is asked to return.
	 */
	public static byte[] getGetChalange(){
		return GET_CHALANGE.clone();
	}
	
	/**
	 * Returned without data; the trailing 0x88 is a length byte, so whatever the caller appends
	 * has to match it.
	 */
	public static byte[] getExternalAuth(){
		return EXTERNAL_AUTH.clone();
	}
	
	//SECURE MESSAGING

	private static final byte[] SM_MSE_SET_INT_AUTH={ (byte)0x0C, (byte)0x22,
		(byte)0x41, (byte)0xA4, (byte)0x08};  
	
	/**
	 * Tag 0x84, length 1, value 0x77: a data-object fragment with no command header of its own.
	 */
	private static final byte[] SM_MSE_SET_AT_SKICCAUT={ (byte)0x84, (byte)0x01,
		(byte)0x77};
	
	/**
	 * Class 0x8C sets the secure-messaging bits on class 0x80, as 0x0C does on class 0x00 in the
	 * other two secure-messaging commands.
	 */
	private static final byte[] SM_INTERNAL_AUTHENTICATE= {(byte)0x8C,(byte)0x88,
	    (byte)0x00,(byte)0x00,(byte)0x08};
	
/**
 * Only CLA, INS, P1 and P2; the caller supplies the length byte and data.
 */
private static final byte[] SM_SELECT_FILE_HEADER = {(byte)0x0C,(byte)0xA4,
		(byte)0x00,(byte)0x00};

	
	public static byte[] getSmMseSetIntAuth(){
		return SM_MSE_SET_INT_AUTH.clone();
	}
	
	public static byte[] getSmMseSetAtSkiccaut(){
		return SM_MSE_SET_AT_SKICCAUT.clone();
	}
	
	public static byte[] getSmInternalAuthenticate(){
		return SM_INTERNAL_AUTHENTICATE.clone();
	}
	
	
	public static byte[] getSmSelectFileHeader() {
		return SM_SELECT_FILE_HEADER.clone();
	}

	// Funcoes de retorno das tags
	
	public static byte[] getDataDHG(){
		// The result is 15 bytes: header 00 CB 00 FF 0A, the 5-byte KAT template, then the 5-byte
		// sub-tag, and the header's 0x0A (10) equals the two appended parts.
		byte[] dhModulos = new byte[GET_DATA_BER_TLV.length
        		+ KAT_TEMPLATE_DH_KEY.length + DH_G.length];
        
        System.arraycopy(GET_DATA_BER_TLV, 0, dhModulos, 0, GET_DATA_BER_TLV.length);
        System.arraycopy(KAT_TEMPLATE_DH_KEY, 0,dhModulos, GET_DATA_BER_TLV.length,KAT_TEMPLATE_DH_KEY.length );
        System.arraycopy(DH_G, 0,dhModulos, GET_DATA_BER_TLV.length
        		+ KAT_TEMPLATE_DH_KEY.length,DH_G.length );

        return dhModulos; 
	}
	
	/**
	 * Same layout as getDataDHG; only the sub-tag byte changes, to 0x86.
	 */
	public static byte[] getDataDHP(){
		byte[] dhModulos = new byte[GET_DATA_BER_TLV.length
				+ KAT_TEMPLATE_DH_KEY.length + DH_P.length];
        
        System.arraycopy(GET_DATA_BER_TLV, 0, dhModulos, 0, GET_DATA_BER_TLV.length);
        System.arraycopy(KAT_TEMPLATE_DH_KEY, 0,dhModulos, GET_DATA_BER_TLV.length,KAT_TEMPLATE_DH_KEY.length );
        System.arraycopy(DH_P, 0,dhModulos, GET_DATA_BER_TLV.length
        		+ KAT_TEMPLATE_DH_KEY.length,DH_P.length );

        return dhModulos; 
	}
	
	/**
	 * Same layout again, with sub-tag byte 0x87.
	 */
	public static byte[] getDataDHQ(){
		byte[] dhModulos = new byte[GET_DATA_BER_TLV.length
				+ KAT_TEMPLATE_DH_KEY.length + DH_Q.length];
        
        System.arraycopy(GET_DATA_BER_TLV, 0, dhModulos, 0, GET_DATA_BER_TLV.length);
        System.arraycopy(KAT_TEMPLATE_DH_KEY, 0,dhModulos, GET_DATA_BER_TLV.length,KAT_TEMPLATE_DH_KEY.length );
        System.arraycopy(DH_Q, 0,dhModulos, GET_DATA_BER_TLV.length
        		+ KAT_TEMPLATE_DH_KEY.length,DH_Q.length );

        return dhModulos; 
	}
	
	
	//PK.ICC.AUT Module & Exponent
	public static byte[] getDataPkIccAutMod(){
		// Uses the DST template ending in 0x44 in place of the KAT template; still 15 bytes with
		// length byte 10.
		byte[] iccPKMod = new byte[GET_DATA_BER_TLV.length
          	+ DST_TEMPLATE_PK_ICC_AUT.length + PKT_MOD.length];

          // Copy origin arrays to destination array
          System.arraycopy(GET_DATA_BER_TLV, 0, iccPKMod, 0, GET_DATA_BER_TLV.length);
          System.arraycopy(DST_TEMPLATE_PK_ICC_AUT, 0,iccPKMod, GET_DATA_BER_TLV.length,
        	  DST_TEMPLATE_PK_ICC_AUT.length );
          
          System.arraycopy(PKT_MOD,0,iccPKMod,
        		  GET_DATA_BER_TLV.length + DST_TEMPLATE_PK_ICC_AUT.length,
        		  PKT_MOD.length);
          
          return iccPKMod;
	}
	
	/**
	 * Same as getDataPkIccAutMod except for the exponent sub-tag byte 0x82.
	 */
	public static byte[] getDataPkIccAutExp(){
		byte[] iccPKExp = new byte[GET_DATA_BER_TLV.length
          	+ DST_TEMPLATE_PK_ICC_AUT.length + PKT_EXP.length];
 
          // Copy origin arrays to destination array
          System.arraycopy(GET_DATA_BER_TLV, 0, iccPKExp, 0, GET_DATA_BER_TLV.length);
          System.arraycopy(DST_TEMPLATE_PK_ICC_AUT, 0,iccPKExp, GET_DATA_BER_TLV.length,
        	  DST_TEMPLATE_PK_ICC_AUT.length );
          
          System.arraycopy(PKT_EXP,0,iccPKExp,GET_DATA_BER_TLV.length + 
        		  DST_TEMPLATE_PK_ICC_AUT.length, PKT_EXP.length);
          
          return iccPKExp; 
	}
	
	//PK.CA.AUT Module & Exponent
	public static byte[] getDataPkCaAutMod(){
		// This and getDataPkCaAutExp repeat the two methods above with the template ending in
		// 0x45.
		byte[] cvcPKMod = new byte[GET_DATA_BER_TLV.length
          	+ DST_TEMPLATE_PK_CA_AUT.length + PKT_MOD.length];

          // Copy origin arrays to destination array
          System.arraycopy(GET_DATA_BER_TLV, 0, cvcPKMod, 0, GET_DATA_BER_TLV.length);
          System.arraycopy(DST_TEMPLATE_PK_CA_AUT, 0,cvcPKMod, GET_DATA_BER_TLV.length,
        	  DST_TEMPLATE_PK_CA_AUT.length );
          
          System.arraycopy(PKT_MOD,0,cvcPKMod,
        		  GET_DATA_BER_TLV.length + DST_TEMPLATE_PK_CA_AUT.length,
        		  PKT_MOD.length);
          
          return cvcPKMod; 
	}
	
	//PK.CA.AUT Module & Exponent
	public static byte[] getDataPkCaAutExp(){
		byte[] caPKExp = new byte[GET_DATA_BER_TLV.length
          	+ DST_TEMPLATE_PK_CA_AUT.length + PKT_EXP.length];

          // Copy origin arrays to destination array
          System.arraycopy(GET_DATA_BER_TLV, 0, caPKExp, 0, GET_DATA_BER_TLV.length);
          System.arraycopy(DST_TEMPLATE_PK_CA_AUT, 0,caPKExp, GET_DATA_BER_TLV.length,
        		  DST_TEMPLATE_PK_CA_AUT.length );

          System.arraycopy(PKT_EXP,0,caPKExp,GET_DATA_BER_TLV.length +
        		  DST_TEMPLATE_PK_CA_AUT.length, PKT_EXP.length);

          return caPKExp; 
	}
	
//Funcoes de envio de comandos
	
	public static byte[] getMseSetSendKIFD(byte[] kIFD){
		//KAT
		byte[] kat = new byte[KAT_SEND_KIFD.length + kIFD.length];
		 // The KAT is built first so its full length is known before the command is allocated;
		 // with a 128-byte kIFD the result is 5 + 6 + 128 = 139 bytes, and a null kIFD throws
		 // NullPointerException when its length is read.
		 System.arraycopy(KAT_SEND_KIFD, 0, kat, 0, KAT_SEND_KIFD.length);
		 System.arraycopy(kIFD, 0, kat, KAT_SEND_KIFD.length, kIFD.length);
		
		//MSE_SET_SEND_KIFD
		 byte[] mseSetSendKIFD = new byte[MSE_SET_SEND_KIFD.length + kat.length];
		 System.arraycopy(MSE_SET_SEND_KIFD, 0, mseSetSendKIFD, 0, MSE_SET_SEND_KIFD.length);
		 System.arraycopy(kat, 0, mseSetSendKIFD, MSE_SET_SEND_KIFD.length, kat.length);
				 
		return mseSetSendKIFD;
	}

	
	//Comando normal sem sm
	public static byte[] getPsoVerifyCert(byte[] cvc) {
		// The header's last byte 0xD1 (209) is fixed, so the command is only self-consistent when
		// cvc is exactly 209 bytes; cvc is copied as given.
		byte[] cmd = new byte[PSO_VERIFY_CVC.length + cvc.length];

		System.arraycopy(PSO_VERIFY_CVC, 0, cmd, 0, PSO_VERIFY_CVC.length);
		System.arraycopy(cvc, 0, cmd, PSO_VERIFY_CVC.length, cvc.length);

		return cmd;
	}
	
	public static byte[] getMseSetExternalAuth(byte[] pkIfdAut) {
		// For an 8-byte pkIfdAut the result is 5 + 2 + 8 = 15 bytes and the header's 0x0A matches
		// the 10 data bytes; the 0x08 in AUTH_TEMPLATE_EXTERNAL is that value's length.
		byte[] cmd = new byte[MSE_SET_EXTERNAL_AUTH.length
				+ AUTH_TEMPLATE_EXTERNAL.length + pkIfdAut.length];

		System.arraycopy(MSE_SET_EXTERNAL_AUTH, 0, cmd, 0,
				MSE_SET_EXTERNAL_AUTH.length);
		System.arraycopy(AUTH_TEMPLATE_EXTERNAL, 0, cmd,
				MSE_SET_EXTERNAL_AUTH.length, AUTH_TEMPLATE_EXTERNAL.length);
		System.arraycopy(pkIfdAut, 0, cmd, MSE_SET_EXTERNAL_AUTH.length
				+ AUTH_TEMPLATE_EXTERNAL.length, pkIfdAut.length);

		return cmd;
	}
	
}
