/*
 * Stand-in for the Base64 utility of the host container, which no registry serves: it hands on
 * to the MIME encoder of java.util.Base64.
 */
package com.prosyst.util.encode;

import java.nio.charset.StandardCharsets;

public class Base64 {

	/**
	 * @return the Base64 of the data, broken into lines of at most lineLength characters
	 */
	public static byte[] encode(byte[] data, int lineLength) {
		return java.util.Base64.getMimeEncoder(lineLength, "\r\n".getBytes(StandardCharsets.US_ASCII)).encode(data);
	}
}
