package com.ixtenix.funnetworks.exceptions;

/**
 * Called by {@link TopExceptionHandler} before it writes a crash report.
 */
public interface OnTopExceptionCallback {

	/**
	 * Runs before the report is written.
	 */
	void safelyCloseAndFinish();
}
