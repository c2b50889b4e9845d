/*
 * The start, standing in for the host container: Apache Felix with this bundle, and the token endpoint stand-in.
 * Arguments: the client registered at the endpoint, then the client that the device presents, each as id:secret.
 */
package standin.launcher;

import com.ge.dspmicro.httpclient.api.ITokenGetter;
import com.ge.dspmicro.httpclient.impl.predixcloud.OAuth2TokenInterceptor;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.net.ssl.SSLContext;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import standin.container.ClientIdentity;
import standin.endpoint.TokenEndpoint;

public class Launcher {

	public static void main(String[] args) {
		// The framework and the endpoint would keep the JVM up after a failure.
		try {
			System.exit(run(args) ? 1 : 0);
		}
		catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * @return whether a job failed
	 */
	private static boolean run(String[] args) throws Exception {
		String[] registered = args[0].split(":", 2);
		String[] device = args[1].split(":", 2);
		TokenEndpoint endpoint = new TokenEndpoint(registered[0], registered[1], 3600);
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("standin.clientId", device[0]);
		config.put("standin.clientSecret", device[1]);
		config.put("standin.tokenURL", endpoint.getTokenURL().toString());
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<>();
		for (String folder : new String[] { "target/bundles", "target" }) {
			for (File jar : new File(folder).listFiles((dir, name) -> name.endsWith(".jar"))) {
				bundles.add(context.installBundle(jar.toURI().toString()));
			}
		}
		for (Bundle bundle : bundles) {
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
		}
		boolean failed = false;
		// This class path holds a second copy of the API, so getServiceReference would filter the service out.
		ServiceReference<?>[] references = context.getAllServiceReferences(ITokenGetter.class.getName(), null);
		try {
			Object tokenGetter = context.getService(references[0]);
			System.out.println("ITokenGetter.getAccessToken: " + tokenGetter.getClass().getMethod("getAccessToken").invoke(tokenGetter));
		}
		catch (InvocationTargetException e) {
			failed = true;
			System.out.println("ITokenGetter.getAccessToken failed: " + e.getCause().getMessage());
		}
		ClientIdentity identity = new ClientIdentity(device[0], device[1].toCharArray(), endpoint.getTokenURL());
		OAuth2TokenInterceptor interceptor = OAuth2TokenInterceptor.getInstance(identity, HttpClientBuilder::create, SSLContext.getDefault());
		try (CloseableHttpClient client = HttpClientBuilder.create().addInterceptorLast(interceptor).build();
				CloseableHttpResponse response = client.execute(new HttpGet(endpoint.getResourceURL().toURI()))) {
			int status = response.getStatusLine().getStatusCode();
			failed |= status != 200;
			System.out.println("GET resource with OAuth2TokenInterceptor: " + status + " " + EntityUtils.toString(response.getEntity()));
		}
		catch (ClientProtocolException e) {
			failed = true;
			System.out.println("GET resource with OAuth2TokenInterceptor failed: " + e.getCause().getMessage());
		}
		framework.stop();
		framework.waitForStop(10000);
		endpoint.stop();
		return failed;
	}
}
