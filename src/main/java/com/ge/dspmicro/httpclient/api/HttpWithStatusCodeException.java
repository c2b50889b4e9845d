package com.ge.dspmicro.httpclient.api;

import org.apache.http.HttpException;

/**
 * An {@link HttpException} that carries the HTTP status code, so that callers can react to
 * particular codes such as 401.
 */
public class HttpWithStatusCodeException extends HttpException {

	private static final long serialVersionUID = 1L;
	private final int statusCode;

	/**
	 * The code is kept apart from the message, so callers test it without parsing text.
	 */
	public HttpWithStatusCodeException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
