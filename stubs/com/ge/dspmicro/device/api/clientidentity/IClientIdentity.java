/*
 * Stand-in for the device identity service API of the host container, which no registry serves:
 * only the members that this bundle calls.
 */
package com.ge.dspmicro.device.api.clientidentity;

import java.net.URL;

/**
 * The identity of this device as an OAuth2 client.
 */
public interface IClientIdentity {

	boolean isEnrolled();

	URL getOAuthTokenURL();

	String getClientId();

	char[] getClientSecret();
}
