package com.duoku.alone.ssp.listener;

/**
 * Stand-in for the Duoku SSP ad SDK's video listener (onClick 1 is the close, 2 a click on the
 * ad); the SDK is not served.
 */
public interface CallBackListener {

	void onReady();

	void onComplete();

	void onClick(int type);

	void onFailMsg(String msg);
}
