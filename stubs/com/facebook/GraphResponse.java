/*
 * Keeps only a JSON body and an error, unlike the SDK's response, which also carries its request.
 */
package com.facebook;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK's Graph response. */
public class GraphResponse {

	private final JSONObject jsonObject;
	private final FacebookRequestError error;

	GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
		this.jsonObject = jsonObject;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}
}
