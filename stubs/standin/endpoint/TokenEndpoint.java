/*
 * Stand-in for the OAuth2 authorization server of the cloud: an HTTP server on 127.0.0.1 that knows one
 * client, issues random tokens with the client-credentials grant, and guards a resource with them.
 */
package standin.endpoint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

public class TokenEndpoint {

	private final HttpServer server;
	/** Each token issued, with the time in ms at which it expires. */
	private final Map<String, Long> tokens = new ConcurrentHashMap<>();

	/**
	 * Starts the endpoint at a free port, for the one client given; its tokens live lifetimeSeconds.
	 */
	public TokenEndpoint(String clientId, String clientSecret, int lifetimeSeconds) throws IOException {
		String credentials = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/oauth/token", exchange -> {
			String form = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			if ("POST".equals(exchange.getRequestMethod()) && Arrays.asList(form.split("&")).contains("grant_type=client_credentials")
					&& credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				String token = UUID.randomUUID().toString();
				tokens.put(token, System.currentTimeMillis() + lifetimeSeconds * 1000L);
				// No token_type is sent, though OAuth2 requires one in a token response.
				answer(exchange, 200, "{\"access_token\": \"" + token + "\", \"expires_in\": " + lifetimeSeconds + "}");
			}
			else {
				// Every failure gives 401 invalid_client, whereas OAuth2 answers a wrong grant
				// type with 400.
				answer(exchange, 401, "{\"error\": \"invalid_client\"}");
			}
		});
		server.createContext("/resource", exchange -> {
			String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			Long expiry = authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7)) : null;
			if (expiry != null && expiry > System.currentTimeMillis()) {
				answer(exchange, 200, "resource for a valid token");
			}
			else {
				answer(exchange, 401, "a valid Bearer token is required");
			}
		});
		server.start();
	}

	public URL getTokenURL() throws IOException {
		return url("/oauth/token");
	}

	public URL getResourceURL() throws IOException {
		return url("/resource");
	}

	public void stop() {
		server.stop(0);
	}

	private URL url(String path) throws IOException {
		return new URL("http", "127.0.0.1", server.getAddress().getPort(), path);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
