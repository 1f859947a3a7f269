package com.duoku.alone.ssp.listener;

/**
 * Stand-in for the Duoku SSP ad SDK's init answer (code 0 is success); the SDK is not served.
 */
public interface InitListener {

	void onBack(int code, String msg);
}
