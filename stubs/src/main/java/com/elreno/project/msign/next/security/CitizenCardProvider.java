// Stands in for the msign host application's citizen card provider: services "PersonalInfo" and
// "AddressInfo" (algorithm "CC") reading the card with PTAPI (any reader; slot unused).
package com.elreno.project.msign.next.security;

import com.elreno.projects.middleware.pteid.PTAPI;
import com.elreno.projects.middleware.pteid.exceptions.PTAPIException;

import java.security.Provider;

import javax.security.auth.callback.CallbackHandler;

public class CitizenCardProvider extends Provider {
	private final PTAPI api;

	public CitizenCardProvider(Integer slot) throws PTAPIException {
		super("CitizenCard", "1.0", "Portuguese citizen card");
		api = new PTAPI();
		putService(new CitizenCardService("PersonalInfo"));
		putService(new CitizenCardService("AddressInfo"));
	}

	public class CitizenCardService extends Provider.Service {
		private CallbackHandler handler;

		CitizenCardService(String type) {
			super(CitizenCardProvider.this, type, "CC", CitizenCardService.class.getName(), null, null);
		}

		public void setCallbackHandler(CallbackHandler handler) {
			this.handler = handler;
		}

		@Override
		public Object newInstance(Object parameter) {
			return getType().equals("PersonalInfo") ? new CitizenCardPersonalInfoService(api)
					: new CitizenCardAddressInfoService(api, handler);
		}
	}
}
