package com.elreno.projects.middleware.pteid.sod;

import java.security.cert.Certificate;
import java.util.List;

/** What a SOD is checked against: the card's data groups, in SOD order, and the SOD signer's issuer. */
public class SodManager {
	private final List<byte[]> dataGroups;
	private final Certificate rootCertificate;

	public SodManager(List<byte[]> dataGroups, Certificate rootCertificate) {
		this.dataGroups = dataGroups;
		this.rootCertificate = rootCertificate;
	}

	public List<byte[]> getListDataGroups() {
		return dataGroups;
	}

	public Certificate getRootCertificate() {
		return rootCertificate;
	}
}
