/*
 * Immutable, serializable holder of fourteen personal fields, each read once from the given
 * Properties in the constructor. Any missing key becomes an empty string, so no field is null.
 * Only surname, given name, document number and card number have getters. Sex, height,
 * nationality, the two dates, nif, sns, niss and the parents' names show only in toString.
 */
package com.elreno.projects.middleware.pteid.beans;

import java.io.Serializable;
import java.util.Properties;

/** The citizen's personal data, filled from the card's fields (keys as the field names). */
public class PteidBean implements Serializable {
	private final String surname, givenName, sex, height, nationality, birthDate, documentNumber, cardNumber, validityDate, nif, sns, niss, father, mother;

	public PteidBean(Properties p) {
		surname = p.getProperty("surname", "");
		givenName = p.getProperty("givenName", "");
		sex = p.getProperty("sex", "");
		height = p.getProperty("height", "");
		nationality = p.getProperty("nationality", "");
		birthDate = p.getProperty("birthDate", "");
		documentNumber = p.getProperty("documentNumber", "");
		cardNumber = p.getProperty("cardNumber", "");
		validityDate = p.getProperty("validityDate", "");
		nif = p.getProperty("nif", "");
		sns = p.getProperty("sns", "");
		niss = p.getProperty("niss", "");
		father = p.getProperty("father", "");
		mother = p.getProperty("mother", "");
	}

	public String getSurname() {
		return surname;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getDocumentNumber() {
		return documentNumber;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	/** One field a line, in the card's order. */
	@Override
	public String toString() {
		// Gives fourteen key=value lines joined by newlines, with none after the last one; an
		// absent field prints as its key followed by "=" and nothing else.
		return "surname=" + surname + "\n"
				+ "givenName=" + givenName + "\n"
				+ "sex=" + sex + "\n"
				+ "height=" + height + "\n"
				+ "nationality=" + nationality + "\n"
				+ "birthDate=" + birthDate + "\n"
				+ "documentNumber=" + documentNumber + "\n"
				+ "cardNumber=" + cardNumber + "\n"
				+ "validityDate=" + validityDate + "\n"
				+ "nif=" + nif + "\n"
				+ "sns=" + sns + "\n"
				+ "niss=" + niss + "\n"
				+ "father=" + father + "\n"
				+ "mother=" + mother;
	}
}
