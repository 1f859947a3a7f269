package com.ixtenix.funnetworks.exceptions;

/**
 * The main thread stopped answering (application not responding); reported as the cause of the
 * exception handed to {@link TopExceptionHandler}.
 */
public class ANRException extends Exception {

	/**
	 * Takes only a message describing the stall, no cause.
	 */
	public ANRException(String message) {
		super(message);
	}
}
