// Stand-in for the maker's new-ID-card library: the card's DG11 (more personal details), from the card's data file.
package bew.toc.nci;

import java.util.List;
import java.util.Properties;

public class DG11Data {
	private final Properties p;

	DG11Data(Properties p) {
		this.p = p;
	}

	public String getFullNamePrimaryIdentifier() {
		return p.getProperty("dg11.apellidos", "");
	}

	public List<String> getFullNameSecondaryIdentifiers() {
		return lista("dg11.nombres");
	}

	public String getProfession() {
		return p.getProperty("dg11.profesion", "");
	}

	public List<String> getPlaceOfBirth() {
		return lista("dg11.lugarNacimiento");
	}

	private List<String> lista(String clave) {
		String v = p.getProperty(clave, "");
		return v.isEmpty() ? List.of() : List.of(v.split(","));
	}
}
