/*
 * Immutable, serializable holder of the nine address fields, each read once from the given
 * Properties in the constructor. A missing key is stored as an empty string, so no field is null.
 * Only street, door, floor and the two postal fields have getters; the other fields show only in
 * toString.
 */
package com.elreno.projects.middleware.pteid.beans;

import java.io.Serializable;
import java.util.Properties;

/** The citizen's address, filled from the card's fields (keys as the field names). */
public class PteidAddress implements Serializable {
	private final String district, municipality, parish, street, door, floor, locality, postalCode, postalLocality;

	public PteidAddress(Properties p) {
		district = p.getProperty("district", "");
		municipality = p.getProperty("municipality", "");
		parish = p.getProperty("parish", "");
		street = p.getProperty("street", "");
		door = p.getProperty("door", "");
		floor = p.getProperty("floor", "");
		locality = p.getProperty("locality", "");
		postalCode = p.getProperty("postalCode", "");
		postalLocality = p.getProperty("postalLocality", "");
	}

	public String getStreet() {
		return street;
	}

	public String getDoor() {
		return door;
	}

	public String getFloor() {
		return floor;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getPostalLocality() {
		return postalLocality;
	}

	/** One field a line, in the card's order. */
	@Override
	public String toString() {
		// Gives nine key=value lines joined by newlines, with no newline after the last one.
		return "district=" + district + "\n"
				+ "municipality=" + municipality + "\n"
				+ "parish=" + parish + "\n"
				+ "street=" + street + "\n"
				+ "door=" + door + "\n"
				+ "floor=" + floor + "\n"
				+ "locality=" + locality + "\n"
				+ "postalCode=" + postalCode + "\n"
				+ "postalLocality=" + postalLocality;
	}
}
