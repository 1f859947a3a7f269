/*
 * Read-only holder with one getter per field and no logic. The class itself never assigns its
 * fields, so any of them, including the shared signatureMagic, can be null.
 */
package com.ixtenix.funnetworks.signature;

/**
 * The signature magics of assets/signature.json: one for all requests, or one per type.
 */
public class Signatures {

	private String signatureMagic;
	private String eventSignatureMagic;
	private String exceptionSignatureMagic;
	private String iapSignatureMagic;
	private String playerIdSignatureMagic;
	private String pushSignatureMagic;

	public String getSignatureMagic() {
		return signatureMagic;
	}

	public String getEventSignatureMagic() {
		return eventSignatureMagic;
	}

	public String getExceptionSignatureMagic() {
		return exceptionSignatureMagic;
	}

	public String getIapSignatureMagic() {
		return iapSignatureMagic;
	}

	public String getPlayerIdSignatureMagic() {
		return playerIdSignatureMagic;
	}

	public String getPushSignatureMagic() {
		return pushSignatureMagic;
	}
}
