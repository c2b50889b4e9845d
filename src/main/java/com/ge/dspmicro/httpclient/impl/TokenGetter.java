/*
 * Fetches an OAuth2 access token by the client-credentials grant every time getAccessToken is
 * called, using the id, secret and token URL from the optional client identity service and posting
 * through the injected IHttpClient. getAccessToken checks enrollment and then runs requestToken
 * inside a privileged block. requestToken builds the Basic authorization header and form body,
 * parseStringResponse rejects any non-200 reply, and extractToken pulls access_token out of the
 * JSON body. No token is cached here, so each call makes a new request.
 */
package com.ge.dspmicro.httpclient.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.ClientConfigurationException;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.ITokenGetter;
import com.prosyst.util.encode.Base64;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With configurationPolicy ignore, the component activates without any configuration.
 */
@Component(configurationPolicy=ConfigurationPolicy.ignore)
public class TokenGetter implements ITokenGetter {

	private static final HttpClientResources _resources = HttpClientResources.getInstance();
	private static final Logger _logger = LoggerFactory.getLogger(TokenGetter.class);
	private static final int AUTHORIZATION_HEADER_LINE_LENGTH = 230;
	private static final ObjectMapper _mapper = new ObjectMapper();
	/**
	 * The optional reference binding below sets and clears this field; null means no identity
	 * service is bound, and getAccessToken reports that as a configuration error.
	 */
	private IClientIdentity clientIdentityService;

	@Override
	public String getAccessToken() throws HttpException, ClientConfigurationException {
		// A missing service and an unenrolled device both lead to the ClientConfigurationException
		// in the else branch, before any network call is made.
		if ((clientIdentityService != null) && (clientIdentityService.isEnrolled())) {
			try {
				// doPrivileged wraps checked exceptions thrown by run in
				// PrivilegedActionException, so the catch below unwraps the cause and rethrows the
				// two declared types unchanged; unchecked exceptions are not wrapped and pass
				// straight through.
				return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
					public String run() throws Exception {
						return requestToken();
					}
				});
			}
			catch (PrivilegedActionException e) {
				if (e.getCause() instanceof HttpException) {
					throw (HttpException)e.getCause();
				}
				else if (e.getCause() instanceof ClientConfigurationException) {
					throw (ClientConfigurationException)e.getCause();
				}
				else {
					// Any other checked cause becomes an HttpException whose text carries the
					// wrapper's message.
					throw new HttpException(_resources.getString("TokenGetter.unknown_error", e.getMessage()));
				}
			}
		}
		else {
			throw new ClientConfigurationException(_resources.getString("TokenGetter.no_client_config"));
		}		
	}
	
	@Activate
    public void activate() {
		// This only logs a warning; activation still succeeds, and getAccessToken keeps failing
		// with a configuration error until a service is bound.
		if (clientIdentityService == null) {
			_logger.warn(_resources.getString("TokenGetter.no_client_identity_warning"));
		}
    }
	
	  private IHttpClient	httpClient;
	  
	  @Reference
	  public void setHttpClient(IHttpClient service) {
	    this.httpClient = service;
	  }
	  
	  public void unsetHttpClient(IHttpClient service) {
	    this.httpClient = null;
	  }
	  
	  /**
	   * This reference is optional, so the component can run without an identity service.
	   */
	  @Reference(type='?')	  
	  public void setClientIdentityService(IClientIdentity service) {
	    this.clientIdentityService = service;
	  }

	  public void unsetClientIdentityService(IClientIdentity service) {
	    this.clientIdentityService = null;
	  }	
	
	
	/**
	 * Called only after getAccessToken has confirmed that the identity service is bound and
	 * enrolled.
	 */
	private String requestToken() throws HttpException {
		if (clientIdentityService.getOAuthTokenURL() == null) {
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.token_url_not_configured"));
		}		

		String clientSecret = new String(clientIdentityService.getClientSecret());
		String toEncode = clientIdentityService.getClientId() + ":" + clientSecret;
		// For example, id "abc" and secret "xyz" give "abc:xyz", which encodes to "YWJjOnh5eg==",
		// so the header becomes "Basic YWJjOnh5eg==". getBytes uses the platform default charset,
		// and trim drops any whitespace around the encoded text.
		String basicHeader = new String(Base64.encode(toEncode.getBytes(), AUTHORIZATION_HEADER_LINE_LENGTH)).trim();

		Header authHeader = new BasicHeader("Authorization", "Basic " + basicHeader);
		Header contentTypeHeader = new BasicHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());
		Header[] headers = { authHeader, contentTypeHeader };
		HttpEntity grantTypeParams = EntityBuilder.create().setParameters(new BasicNameValuePair("grant_type", "client_credentials")).build();
		
		HttpResponseWrapper response;	
		try {
			// toURI can throw URISyntaxException; both that and an interrupted post are reported
			// as HttpException with the cause attached.
			response = this.httpClient.post(clientIdentityService.getOAuthTokenURL().toURI(), grantTypeParams, headers);
		} catch (InterruptedException | URISyntaxException e) {
			throw new HttpException(_resources.getString("TokenGetter.token_request_error"), e);
		}
		
		String tokenResponse = parseStringResponse(response);

		return extractToken(tokenResponse);
	}

	private String extractToken(String tokenResponse) throws HttpException {
		
		TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {};
		try {
			Map<String, String> tokenResponseMap = _mapper.readValue(tokenResponse, typeRef);
			// When the JSON object has no access_token key, this returns null rather than failing.
			return tokenResponseMap.get("access_token");
		} catch (IOException e) {
			throw new HttpException(_resources.getString("TokenGetter.token_extraction_error"), e);
		}
	}

	private String parseStringResponse(HttpResponseWrapper response) throws HttpException {
		// Only exactly 200 is accepted; a 401 reply, for example, throws with 401 in the message,
		// and the body is not read.
		if (response.getStatusCode() != HttpStatus.SC_OK) {
			throw new HttpException(_resources.getString("TokenGetter.authentication_failed", response.getStatusCode()));	
		}
		
		return response.getContent();
	}	

}
