/*
 * Checked exception that carries a response code; its message reads, for example, "Invalid
 * response code: 404", and getResponseCode returns the number.
 */
package com.ixtenix.funnetworks.util;

public class InvalidResponseCodeException extends Exception {

	private final int responseCode;

	public InvalidResponseCodeException(int responseCode) {
		super("Invalid response code: " + responseCode);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
