/*
 * Adds a Bearer token to outgoing Apache HttpClient requests, fetching and caching an OAuth2
 * client-credentials token from the identity service's token URL. One shared instance comes from
 * getInstance, and process runs for each request, refetching only when the cached expiry time has
 * passed. requestToken posts through a private single-connection client that getHttpClient builds
 * lazily. parseStringResponse turns a non-200 reply into HttpWithStatusCodeException and otherwise
 * reads the body, and extractToken stores the token and its expiry in the shared fields. process
 * and getHttpClient are synchronized on the instance, so token refresh and client creation happen
 * one thread at a time.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpWithStatusCodeException;
import com.ge.dspmicro.httpclient.impl.HttpClientResources;
import com.prosyst.util.encode.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * The {@link OAuth2TokenInterceptor} implements the proactive token grant strategy using client credentials. 
 * Several assumptions exist:
 * 		1. The client ID and client secret are provided via the IClientIdentity service
 * 		2. The endpoint to request tokens is provided via IClientIdentity.getOAuthTokenURL()
 */
public class OAuth2TokenInterceptor implements HttpRequestInterceptor {

	/**
	 * Line length passed to the Base64 encoder when building the Basic header.
	 */
	private static final int AUTHORIZATION_HEADER_LINE_LENGTH = 230;
	private static final HttpClientResources _resources = HttpClientResources.getInstance();
	private static final ObjectMapper _mapper = new ObjectMapper();
	/**
	 * getInstance creates this once, and it is kept for the life of the class.
	 */
	private static OAuth2TokenInterceptor INSTANCE = null;
	private HttpClientBuilderFactory clientBuilderFactory;
	private CloseableHttpClient client;
	private SSLContext sslContext;
	/**
	 * Null until the first successful fetch; this is the value sent after "Bearer".
	 */
	private String oAuth2Token;
	/**
	 * Starts at construction time, so the first process call finds it not in the future and
	 * fetches a token.
	 */
	private Date expirationDate = new Date();
	private IClientIdentity clientIdentityService;	
	
	/**
	 * Enforce singleton pattern.
	 */
	public synchronized static OAuth2TokenInterceptor getInstance(IClientIdentity clientIdentity, 
																  HttpClientBuilderFactory clientBuilderFactory, 
																  SSLContext sslContext) {
		// Only the first call's arguments are used; later calls get the same instance even when
		// they pass a different identity service, factory or SSL context.
		if (INSTANCE == null) {
			INSTANCE = new OAuth2TokenInterceptor(clientIdentity, clientBuilderFactory, sslContext);
		}
		return INSTANCE;
	}
	
	/**
	 * Private constructor protects singleton pattern. 
	 */
	private OAuth2TokenInterceptor(IClientIdentity clientIdentity, 
								   HttpClientBuilderFactory clientBuilderFactory,
								   SSLContext sslContext) {
		this.sslContext = sslContext;
		this.clientIdentityService = clientIdentity;	
		this.clientBuilderFactory = clientBuilderFactory;
	}
	

	/*
	 * (non-Javadoc)
	 * @see org.apache.http.HttpRequestInterceptor#process(org.apache.http.HttpRequest, org.apache.http.protocol.HttpContext)
	 */
	@Override
	public synchronized void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		// When the service is missing or not enrolled, the request passes on without any
		// Authorization header from this interceptor.
		if ((clientIdentityService != null) && (clientIdentityService.isEnrolled())) {
			//if oauth token has expired, get new token
			if (expirationDate.getTime() <= System.currentTimeMillis()) {
				// Refresh happens exactly at expiry with no early margin. A failed refresh throws
				// out of process before the header is set.
				requestToken();
			}
			// setHeader replaces an existing Authorization header rather than adding a second one.
			request.setHeader(new BasicHeader("Authorization", "Bearer " + oAuth2Token));
		}
		
	}

	/**
	 * Attempts to get a new oauth2 token using the client ID and client secret provided by the IClientIdentity service.
	 * @throws HttpException
	 */
	private void requestToken() throws HttpException {
		if (clientIdentityService.getOAuthTokenURL() == null) {
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.token_url_not_configured"));
		}		

		// The token request uses the URL's string form and is sent through the private client from
		// getHttpClient.
		HttpPost postRequest = new HttpPost(clientIdentityService.getOAuthTokenURL().toString());
		String clientSecret = new String(clientIdentityService.getClientSecret());
		// The credentials are encoded as id:secret; for example, "abc" and "xyz" give "Basic
		// YWJjOnh5eg==".
		String basicHeader = new String(Base64.encode((clientIdentityService.getClientId() + ":" + clientSecret).getBytes(), 
													  AUTHORIZATION_HEADER_LINE_LENGTH)).trim();
		
		postRequest.setHeader(new BasicHeader("Authorization", "Basic " + basicHeader));
		postRequest.setHeader(new BasicHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType()));
		HttpEntity grantTypeParams = EntityBuilder.create().setParameters(new BasicNameValuePair("grant_type", "client_credentials")).build();
		postRequest.setEntity(grantTypeParams);
		
		HttpClient httpClient = getHttpClient();
		
		
		HttpResponse response;	
		try {
			// A network failure becomes an HttpException with the IOException as its cause.
			response = httpClient.execute(postRequest);
		} catch (IOException e) {
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.token_request_error"), e);
		}
		
		String tokenResponse = parseStringResponse(response);

		// This updates oAuth2Token and expirationDate as a side effect; nothing is returned.
		extractToken(tokenResponse);
		
	}

	private void extractToken(String tokenResponse) throws HttpException {
		
		TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {};
		try {
			Map<String, String> tokenResponseMap = _mapper.readValue(tokenResponse, typeRef);
			oAuth2Token = tokenResponseMap.get("access_token");
			// set time that oauth token is valid for
			Integer expiration = Integer.valueOf(tokenResponseMap.get("expires_in"));
			// expires_in is in seconds, so "3600" sets the expiry to now plus 3,600,000 ms. The
			// existing Date object is changed in place, not replaced.
			expirationDate.setTime(System.currentTimeMillis() + expiration * 1000);
		} catch (IOException e) {
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.token_extraction_error"), e);
		}
	}

	private String parseStringResponse(HttpResponse response) throws HttpException {
		int httpStatusCode = response.getStatusLine().getStatusCode();
		if (httpStatusCode != HttpStatus.SC_OK) {
			// The status code is carried in the exception so callers can react to particular codes
			// such as 401.
			// The body is consumed first, which returns the single pooled connection for reuse.
			EntityUtils.consumeQuietly(response.getEntity());
			throw new HttpWithStatusCodeException(_resources.getString("OAuth2TokenInterceptor.authentication_failed", httpStatusCode), httpStatusCode);
		}
		
		String tokenResponse = null;
		
		// try-with-resources closes the content stream, which also frees the one pooled connection
		// for the next token request.
		try (InputStream contentStream = response.getEntity().getContent()) {
			StringWriter writer = new StringWriter();
			IOUtils.copy(contentStream, writer);
			tokenResponse = writer.toString();
		} catch (IOException e) {
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.bad_token_response"), e);
		}
		
		return tokenResponse;
	}

	/**
	 * Call this to get the CloseableHttpClient.
	 */
    protected synchronized HttpClient getHttpClient() {

    	// Built once and reused for every token request; it is capped at one connection in total
    	// and uses the supplied SSL context with the default hostname verifier.
    	if (client == null) {
            client  = this.clientBuilderFactory.newBuilder()
            		.setSslcontext(sslContext)
					.setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier())
            		.setMaxConnTotal(1)
            		.build();
    	}
    	
        return client;
    }	

}
