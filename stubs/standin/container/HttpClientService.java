/*
 * Stand-in for the HTTP client service of the host container: sends each request with Apache HttpClient.
 */
package standin.container;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientService implements IHttpClient {

	@Override
	public HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers) throws HttpException {
		HttpPost post = new HttpPost(uri);
		post.setHeaders(headers);
		post.setEntity(entity);
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
			return new HttpResponseWrapper(response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity()));
		}
		catch (IOException e) {
			throw new HttpException(e.getMessage(), e);
		}
	}
}
