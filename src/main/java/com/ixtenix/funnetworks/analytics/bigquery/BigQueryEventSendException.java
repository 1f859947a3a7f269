package com.ixtenix.funnetworks.analytics.bigquery;

/**
 * A batch of events could not be sent to the backend.
 */
public class BigQueryEventSendException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it; the cause keeps the failure.
	 */
	public BigQueryEventSendException(Exception cause) {
		super(cause);
	}
}
