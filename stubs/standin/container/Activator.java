/*
 * Stand-in for the services of the host container: registers the device identity, read from the framework
 * properties standin.clientId, standin.clientSecret and standin.tokenURL, and the HTTP client service.
 */
package standin.container;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.net.URL;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		String secret = context.getProperty("standin.clientSecret");
		String tokenURL = context.getProperty("standin.tokenURL");
		context.registerService(IClientIdentity.class, new ClientIdentity(context.getProperty("standin.clientId"),
				secret == null ? null : secret.toCharArray(), tokenURL == null ? null : new URL(tokenURL)), null);
		context.registerService(IHttpClient.class, new HttpClientService(), null);
	}

	@Override
	public void stop(BundleContext context) {
	}
}
