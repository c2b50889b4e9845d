package com.ge.dspmicro.httpclient.api;

/**
 * The status code and body of an HTTP response.
 */
public class HttpResponseWrapper {

	private final int statusCode;
	private final String content;

	/**
	 * Both values are taken unchecked, so content may be null and statusCode any int.
	 */
	public HttpResponseWrapper(int statusCode, String content) {
		this.statusCode = statusCode;
		this.content = content;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getContent() {
		return content;
	}
}
