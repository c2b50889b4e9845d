package com.ge.dspmicro.httpclient.api;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;

/**
 * The HTTP client service that sends requests for this bundle.
 */
public interface IHttpClient {

	/**
	 * Sends a POST request and hands back its status and body.
	 */
	HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers) throws HttpException, InterruptedException;
}
