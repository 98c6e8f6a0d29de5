// Stands in for the msign host application's address service: the card's address, with the PIN asked.
package com.elreno.project.msign.next.security;

import com.elreno.projects.middleware.pteid.PTAPI;
import com.elreno.projects.middleware.pteid.beans.PteidAddress;
import com.sun.security.auth.UserPrincipal;

import java.security.GeneralSecurityException;
import java.security.Principal;

import javax.security.auth.callback.*;

public class CitizenCardAddressInfoService {
	private final PTAPI api;
	private final CallbackHandler handler;

	CitizenCardAddressInfoService(PTAPI api, CallbackHandler handler) {
		this.api = api;
		this.handler = handler;
	}

	public Principal getAddressInfo() throws GeneralSecurityException {
		PasswordCallback pin = new PasswordCallback("Address PIN: ", false);
		try {
			handler.handle(new Callback[] {pin});
			PteidAddress a = api.getPersonalAddress(new String(pin.getPassword()));
			return new UserPrincipal(a.getStreet() + " " + a.getDoor() + " " + a.getFloor() + ", "
					+ a.getPostalCode() + " " + a.getPostalLocality());
		} catch (Exception e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}
}
