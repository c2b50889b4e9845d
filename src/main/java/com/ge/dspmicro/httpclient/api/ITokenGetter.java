package com.ge.dspmicro.httpclient.api;

import org.apache.http.HttpException;

/**
 * Gets an OAuth2 access token for this device with the client-credentials grant.
 */
public interface ITokenGetter {

	/**
	 * @return the access token that the token endpoint issued
	 * @throws HttpException when the token can't be requested or read
	 * @throws ClientConfigurationException when the device has no enrolled client identity
	 */
	String getAccessToken() throws HttpException, ClientConfigurationException;
}
