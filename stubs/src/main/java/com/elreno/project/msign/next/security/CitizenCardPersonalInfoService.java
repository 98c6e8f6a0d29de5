// Stands in for the msign host application's personal information service: the name on the card.
package com.elreno.project.msign.next.security;

import com.elreno.projects.middleware.pteid.PTAPI;
import com.elreno.projects.middleware.pteid.beans.PteidBean;
import com.sun.security.auth.UserPrincipal;

import java.security.GeneralSecurityException;
import java.security.Principal;

public class CitizenCardPersonalInfoService {
	private final PTAPI api;

	CitizenCardPersonalInfoService(PTAPI api) {
		this.api = api;
	}

	public Principal getPersonalInfo() throws GeneralSecurityException {
		try {
			PteidBean id = api.getPersonalData();
			return new UserPrincipal(id.getGivenName() + " " + id.getSurname());
		} catch (Exception e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}
}
