/*
 * Holder, filled through setters, for one HTTP exchange: status code and message, selected
 * headers, the full header map, content length, and the normal and error body streams, together
 * with the HttpURLConnection they come from. closeConnection releases it all in a fixed order: the
 * response stream, then the error stream, then disconnect. Null fields are skipped, so it also
 * works on a partly filled object.
 */
package com.ixtenix.funnetworks.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * One answer of {@link RESTClient}: status, headers and the body stream, with the connection
 * that carries them. Whoever holds it closes the connection.
 */
public class MyHttpResponse {

	private HttpURLConnection urlConnection;
	private int responseCode;
	private String responseMessage;
	private String headerContentEncoding;
	private String headerLocation;
	private Map<String, List<String>> headerFieldList;
	private String statusLine;
	private int contentLength;
	/**
	 * Body stream for an error status, kept apart from the normal body in response; either or both
	 * may be null.
	 */
	private InputStream error;
	private InputStream response;

	/**
	 * Fields are not cleared, so after this call getResponse and getError still return the
	 * now-closed streams.
	 */
	public void closeConnection() {
		close(response);
		close(error);
		if (urlConnection != null) {
			urlConnection.disconnect();
		}
	}

	/**
	 * An IOException on close is ignored so that one failing stream does not stop the other stream
	 * and the connection from being released.
	 */
	private static void close(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	public HttpURLConnection getUrlConnection() {
		return urlConnection;
	}

	public void setUrlConnection(HttpURLConnection urlConnection) {
		this.urlConnection = urlConnection;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getHeaderContentEncoding() {
		return headerContentEncoding;
	}

	public void setHeaderContentEncoding(String headerContentEncoding) {
		this.headerContentEncoding = headerContentEncoding;
	}

	public String getHeaderLocation() {
		return headerLocation;
	}

	public void setHeaderLocation(String headerLocation) {
		this.headerLocation = headerLocation;
	}

	public Map<String, List<String>> getHeaderFieldList() {
		return headerFieldList;
	}

	public void setHeaderFieldList(Map<String, List<String>> headerFieldList) {
		this.headerFieldList = headerFieldList;
	}

	public String getStatusLine() {
		return statusLine;
	}

	public void setStatusLine(String statusLine) {
		this.statusLine = statusLine;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public InputStream getError() {
		return error;
	}

	public void setError(InputStream error) {
		this.error = error;
	}

	public InputStream getResponse() {
		return response;
	}

	public void setResponse(InputStream response) {
		this.response = response;
	}
}
