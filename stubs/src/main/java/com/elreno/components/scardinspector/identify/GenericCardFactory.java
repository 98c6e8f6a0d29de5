// Stands in for the maker's card-identification library (com.elreno.components.scardinspector): makes the
// implementation of an identified card on its channel.
package com.elreno.components.scardinspector.identify;

import com.elreno.components.scardinspector.exceptions.GenericCardException;

import java.util.Properties;

public final class GenericCardFactory {
	private GenericCardFactory() {
	}

	public static Object getInstance(String identifiedClass, Properties channel) throws GenericCardException {
		try {
			return Class.forName(identifiedClass).getConstructor(Properties.class).newInstance(channel);
		} catch (ReflectiveOperationException e) {
			throw new GenericCardException("Cannot create " + identifiedClass, "SCI-03", e);
		}
	}
}
