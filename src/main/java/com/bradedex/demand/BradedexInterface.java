package com.bradedex.demand;

/**
 * What the Jinke user centre hands to the game: its app id, the user's openId, the end of its
 * start and the notch data.
 */
public interface BradedexInterface {

	/**
	 * Each value comes as one string from the user centre, and no method returns anything.
	 */
	void AppId(String data);

	void OpenId(String data);

	void InitComplete(boolean complete);

	void PhoneBang(String data);
}
