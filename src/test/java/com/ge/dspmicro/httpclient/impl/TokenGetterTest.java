/*
 * Tests TokenGetter against a local OAuth2 token endpoint that knows one client, "device" with
 * secret "s3cret". Each case wires a fresh TokenGetter with an HTTP client and a ClientIdentity,
 * activates it, and calls getAccessToken. A returned token counts as good only if the endpoint's
 * protected resource answers 200 to it. The failure cases expect ClientConfigurationException for
 * an identity that is not enrolled, and HttpException for a null token URL, a wrong secret or a
 * body that is not JSON.
 */
package com.ge.dspmicro.httpclient.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.httpclient.api.ClientConfigurationException;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.container.ClientIdentity;
import standin.container.HttpClientService;
import standin.endpoint.TokenEndpoint;

public class TokenGetterTest {

	/**
	 * All cases share one endpoint, which is started before the first case and stopped after the
	 * last.
	 */
	private static TokenEndpoint _endpoint;

	@BeforeClass
	public static void startEndpoint() throws Exception {
		// Tokens issued here live 3600 seconds, so none expires while these cases run.
		_endpoint = new TokenEndpoint("device", "s3cret", 3600);
	}

	@AfterClass
	public static void stopEndpoint() {
		_endpoint.stop();
	}

	/** A TokenGetter wired as SCR wires it. */
	private static TokenGetter tokenGetter(IHttpClient httpClient, String clientId, String clientSecret, URL tokenURL) {
		TokenGetter tokenGetter = new TokenGetter();
		tokenGetter.setHttpClient(httpClient);
		tokenGetter.setClientIdentityService(new ClientIdentity(clientId, clientSecret.toCharArray(), tokenURL));
		// activate comes after both setters, so the getter has its client and identity before it
		// is used.
		tokenGetter.activate();
		return tokenGetter;
	}

	@Test
	public void getAccessTokenReturnsTheIssuedToken() throws Exception {
		String token = tokenGetter(new HttpClientService(), "device", "s3cret", _endpoint.getTokenURL()).getAccessToken();
		// The token is checked by use rather than by its value, because the endpoint issues a
		// random UUID each time and its resource answers 200 only to a Bearer token it issued that
		// has not expired.
		HttpURLConnection connection = (HttpURLConnection)_endpoint.getResourceURL().openConnection();
		connection.setRequestProperty("Authorization", "Bearer " + token);
		assertEquals(200, connection.getResponseCode());
	}

	@Test
	public void configurationErrors() throws Exception {
		// An empty client id makes ClientIdentity report not enrolled, and that must come out as
		// ClientConfigurationException, not as an HTTP error.
		assertThrows(ClientConfigurationException.class, () -> tokenGetter(new HttpClientService(), "", "s3cret", _endpoint.getTokenURL()).getAccessToken());
		// The identity here is enrolled but has no token URL, and that failure is expected as
		// HttpException.
		assertThrows(HttpException.class, () -> tokenGetter(new HttpClientService(), "device", "s3cret", null).getAccessToken());
	}

	@Test
	public void endpointErrors() throws Exception {
		// The endpoint answers 401 to a wrong secret, and the exception message must carry that
		// status code.
		HttpException e = assertThrows(HttpException.class, () -> tokenGetter(new HttpClientService(), "device", "wrong", _endpoint.getTokenURL()).getAccessToken());
		assertTrue(e.getMessage().contains("401"));
		// This client never touches the network and answers 200 with a body that is not JSON, so
		// the HttpException expected next can only come from reading the body.
		IHttpClient notJson = (uri, entity, headers) -> new HttpResponseWrapper(200, "not json");
		assertThrows(HttpException.class, () -> tokenGetter(notJson, "device", "s3cret", _endpoint.getTokenURL()).getAccessToken());
	}
}
