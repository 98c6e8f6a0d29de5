// Stands in for the maker's SOD library (com.elreno.project.cc.common.sod): algorithm identifiers.
package com.elreno.project.cc.common.sod.util;

import com.elreno.project.cc.common.sod.exceptions.SODException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public final class AlgorithmUtil {
	private AlgorithmUtil() {
	}

	/** The algorithm identifier of a signature algorithm OID (dotted form). */
	public static AlgorithmIdentifier createSignatureAlgorithmFromOID(String oid) throws SODException {
		try {
			return new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid));
		} catch (RuntimeException e) {
			throw new SODException("Bad signature algorithm " + oid, e);
		}
	}
}
