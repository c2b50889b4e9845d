/*
 * Tests OAuth2TokenInterceptor, which puts a Bearer token on outgoing requests, against a local
 * token endpoint whose tokens live one second. The interceptor is built once for the class, with a
 * dynamic proxy as its identity that forwards every call to the static _identity. Each case
 * changes credentials by reassigning that field before it processes a request. The cases check
 * that a token is reused until it expires and then replaced, that an unenrolled identity leaves
 * the request without a header, and that a 401 from the endpoint comes out with its status code.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpWithStatusCodeException;

import java.lang.reflect.Proxy;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.container.ClientIdentity;
import standin.endpoint.TokenEndpoint;

public class OAuth2TokenInterceptorTest {

	/**
	 * The endpoint counts lifetimes in whole seconds, so this value gives it 1 second. The waits
	 * of LIFETIME_MILLIS + 100 ms outlast any token issued before them.
	 */
	private static final int LIFETIME_MILLIS = 1000;
	private static TokenEndpoint _endpoint;
	/** What the one interceptor of this JVM sees as its identity; each case sets it. */
	private static IClientIdentity _identity;
	private static OAuth2TokenInterceptor _interceptor;

	@BeforeClass
	public static void start() throws Exception {
		_endpoint = new TokenEndpoint("device", "s3cret", LIFETIME_MILLIS / 1000);
		// The proxy looks up _identity at each call, so reassigning the field swaps the
		// credentials without building a new interceptor.
		IClientIdentity identity = (IClientIdentity)Proxy.newProxyInstance(IClientIdentity.class.getClassLoader(),
				new Class<?>[] { IClientIdentity.class }, (proxy, method, args) -> method.invoke(_identity, args));
		// One interceptor is shared by every case, so a token it holds can carry from one case
		// into the next.
		_interceptor = OAuth2TokenInterceptor.getInstance(identity, HttpClientBuilder::create, SSLContext.getDefault());
	}

	@AfterClass
	public static void stopEndpoint() {
		_endpoint.stop();
	}

	/** @return the Authorization header that the interceptor puts on a request, or null */
	private static String authorization(String clientId, String clientSecret) throws Exception {
		// _identity must be set before process runs, because the proxy reads it at call time.
		_identity = new ClientIdentity(clientId, clientSecret.toCharArray(), _endpoint.getTokenURL());
		HttpRequest request = new BasicHttpRequest("GET", "/resource");
		// The request is only processed, never sent, and the header is then read back from it.
		_interceptor.process(request, new BasicHttpContext());
		Header header = request.getFirstHeader("Authorization");
		return header == null ? null : header.getValue();
	}

	@Test
	public void bearerTokenIsKeptUntilItExpires() throws Exception {
		_identity = new ClientIdentity("device", "s3cret".toCharArray(), _endpoint.getTokenURL());
		// This sends a real request through the interceptor and shows that the header it adds is
		// accepted by the resource.
		try (CloseableHttpClient client = HttpClientBuilder.create().addInterceptorLast(_interceptor).build();
				CloseableHttpResponse response = client.execute(new HttpGet(_endpoint.getResourceURL().toURI()))) {
			assertEquals(200, response.getStatusLine().getStatusCode());
		}
		String first = authorization("device", "s3cret");
		assertTrue(first.startsWith("Bearer "));
		// A second request within the one-second lifetime must carry the same header, which shows
		// the token is kept rather than fetched for each request.
		assertEquals(first, authorization("device", "s3cret"));
		Thread.sleep(LIFETIME_MILLIS + 100);
		// After the sleep the old token has expired, so the next request must carry a newly issued
		// token, which differs because the endpoint issues random UUIDs.
		assertNotEquals(first, authorization("device", "s3cret"));
	}

	@Test
	public void notEnrolledLeavesTheRequestWithoutToken() throws Exception {
		// An empty client id makes the identity not enrolled, and the expected result is no
		// exception and no Authorization header.
		assertNull(authorization("", "s3cret"));
	}

	/**
	 * The timeout turns a hang into a failure, for example if the token request after the 401
	 * blocks waiting for a connection.
	 */
	@Test(timeout = 10000)
	public void unauthorizedCarriesTheStatusCode() throws Exception {
		// The sleep first lets any token held from an earlier case expire. Without it the
		// interceptor could reuse that token and never send the wrong secret to the endpoint.
		Thread.sleep(LIFETIME_MILLIS + 100);
		// The endpoint answers the wrong secret with 401, and that code must reach the caller
		// through getStatusCode.
		HttpWithStatusCodeException e = assertThrows(HttpWithStatusCodeException.class, () -> authorization("device", "wrong"));
		assertEquals(401, e.getStatusCode());
		// The token client has one connection, which the failed request must give back.
		assertTrue(authorization("device", "s3cret").startsWith("Bearer "));
	}
}
