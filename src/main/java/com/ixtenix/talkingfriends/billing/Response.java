package com.ixtenix.talkingfriends.billing;

/**
 * The backend's answer to a verification request. Valid is any answer below 500: a verdict, as
 * opposed to a server that could not decide.
 */
public class Response {

	private final int code;
	private final String body;

	public Response(int code, String body) {
		this.code = code;
		this.body = body;
	}

	public boolean isValid() {
		// Codes of 0 or below count as no answer; for example, 404 is valid and 503 is not.
		return code > 0 && code < 500;
	}

	public int getCode() {
		return code;
	}

	public String getBody() {
		return body;
	}
}
