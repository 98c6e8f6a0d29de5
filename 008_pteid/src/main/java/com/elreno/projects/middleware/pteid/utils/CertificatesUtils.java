package com.elreno.projects.middleware.pteid.utils;

import com.elreno.projects.middleware.pteid.exceptions.CertificatesException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class CertificatesUtils {

	private CertificatesUtils() {
	}

	/** The X.509 certificate in the given DER bytes; code is the error code when they hold none. */
	public static X509Certificate createX509certificate(byte[] certificate, String code) throws CertificatesException {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
		} catch (CertificateException e) {
			throw new CertificatesException(e.getMessage(), code, e);
		}
	}
}
