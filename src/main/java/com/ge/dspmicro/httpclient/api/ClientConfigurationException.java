package com.ge.dspmicro.httpclient.api;

/**
 * Thrown when the device's client identity is missing or not enrolled.
 */
public class ClientConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Takes no cause, so the message alone must say what is wrong.
	 */
	public ClientConfigurationException(String message) {
		super(message);
	}
}
