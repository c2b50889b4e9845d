/*
 * Stand-in for the device identity service of the host container: a fixed client id, secret and token URL.
 */
package standin.container;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.net.URL;

public class ClientIdentity implements IClientIdentity {

	private final String clientId;
	private final char[] clientSecret;
	private final URL tokenURL;

	public ClientIdentity(String clientId, char[] clientSecret, URL tokenURL) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.tokenURL = tokenURL;
	}

	/** The device counts as enrolled when it has a client id. */
	@Override
	public boolean isEnrolled() {
		return clientId != null && !clientId.isEmpty();
	}

	@Override
	public URL getOAuthTokenURL() {
		return tokenURL;
	}

	@Override
	public String getClientId() {
		return clientId;
	}

	@Override
	public char[] getClientSecret() {
		return clientSecret;
	}
}
