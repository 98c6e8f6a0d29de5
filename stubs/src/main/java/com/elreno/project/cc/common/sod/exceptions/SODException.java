// Stands in for the maker's SOD library (com.elreno.project.cc.common.sod): its exception.
package com.elreno.project.cc.common.sod.exceptions;

public class SODException extends Exception {
	public SODException(String message, Throwable cause) {
		super(message, cause);
	}
}
