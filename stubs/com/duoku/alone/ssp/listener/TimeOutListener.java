package com.duoku.alone.ssp.listener;

/**
 * Stand-in for the Duoku SSP ad SDK's banner and block-view listener (onClick type 1 is the
 * close, 2 a click on the ad); the SDK is not served.
 */
public interface TimeOutListener {

	void onSuccess(String placeId);

	void onFailed(int errorCode);

	void onClick(int type);
}
