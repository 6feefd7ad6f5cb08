/*
 * Checked exception for a CRL fetch or parse that failed, carrying the cause.
 */
package com.brivotia.n;

public class DownLoadCRLException extends Exception {

	public DownLoadCRLException(String message, Throwable cause) {
		super(message, cause);
	}
}
