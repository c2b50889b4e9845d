package com.ge.dspmicro.httpclient.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of this bundle, read from its resource bundle.
 */
public class HttpClientResources {

	private static final HttpClientResources _instance = new HttpClientResources();
	private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.httpclient.impl.messages");

	public static HttpClientResources getInstance() {
		return _instance;
	}

	/**
	 * @return the message under the key, with {0}, {1}... filled from the arguments
	 */
	public String getString(String key, Object... args) {
		// An unknown key throws MissingResourceException. MessageFormat treats a single quote as
		// quoting, so a literal apostrophe must be doubled.
		return MessageFormat.format(bundle.getString(key), args);
	}
}
