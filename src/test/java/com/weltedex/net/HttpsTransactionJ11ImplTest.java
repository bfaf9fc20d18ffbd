/*
 * Exercises HttpsTransactionJ11Impl against a LocalServer on loopback, and checks both what the
 * server received and what the transaction reports. JUnit Jupiter makes a new test instance for
 * each test by default, so every test gets a fresh transaction, body buffer and fragment count.
 * The constructor wires the response handler into that buffer before any request. The tests cover
 * building the request, Basic credentials answering 401 and 407 challenges, bearer tokens, debug
 * tracing with redaction, and failures reported as -1 with a message.
 */
package com.weltedex.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

class HttpsTransactionJ11ImplTest
{
	private final HttpsTransactionJ11Impl transaction = new HttpsTransactionJ11Impl();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	/**
	 * Counts handler calls, so a test can see that the body arrived in more than one piece.
	 */
	private int fragments;

	HttpsTransactionJ11ImplTest()
	{
		transaction.setResponseHandler((fragment, length) -> {
			fragments++;
			// Only the first length bytes are taken, because the handler is told how many bytes of
			// the fragment hold data.
			body.write(fragment, 0, length);
		});
	}

	private static String basicCredentials(String header)
	{
		// Strips the "Basic " prefix and Base64-decodes the rest; for example "Basic Ym9iOnB3"
		// gives "bob:pw".
		return new String(Base64.getDecoder().decode(header.substring("Basic ".length())), StandardCharsets.UTF_8);
	}

	// Answers 401 (or 407 as a proxy) until the request carries the credentials header
	private static LocalServer challengingServer(int status, String challenge, String credentials) throws Exception
	{
		// The server keeps only the last request, so after a challenge and retry the recorded
		// headers are those of the retry that carried the credentials.
		return new LocalServer(exchange -> {
			if (exchange.getRequestHeaders().containsKey(credentials)) {
				LocalServer.send(exchange, 200, "in");
			} else {
				exchange.getResponseHeaders().add(challenge, "Basic realm=\"r\"");
				LocalServer.send(exchange, status, "");
			}
		});
	}

	@Test
	void doHttpSendsTheRequestAndReadsTheResponse() throws Exception
	{
		String reply = "x".repeat(3000);
		try (LocalServer server = new LocalServer(exchange -> {
			exchange.getResponseHeaders().add("X-Reply", "r");
			LocalServer.send(exchange, 201, reply);
		})) {
			transaction.setUrl(server.url("/items"));
			transaction.setMethod("post");
			transaction.setContentType("application/json");
			transaction.setUserAgent("agent/1");
			transaction.addRequestHeader("X-Test", "yes");

			assertEquals(201, transaction.doHttp("{\"a\":1}".getBytes(StandardCharsets.UTF_8)));
			assertEquals("Created", transaction.getResponseMessage());
			// Response header names come back lower-cased and joined to their values by ':' with
			// no space.
			assertTrue(transaction.getResponseHeader().contains("x-reply:r"), transaction.getResponseHeader().toString());
			assertEquals(reply, body.toString(StandardCharsets.UTF_8));
			assertTrue(fragments > 1);

			assertEquals("POST /items", server.requestLine);
			assertEquals("{\"a\":1}", server.requestBody);
			assertEquals("application/json", server.requestHeaders.getFirst("Content-Type"));
			assertEquals("agent/1", server.requestHeaders.getFirst("User-Agent"));
			assertEquals("yes", server.requestHeaders.getFirst("X-Test"));
		}
	}

	@Test
	void userCredentialsAnswerAChallengeWithTheDomainAsPrefix() throws Exception
	{
		try (LocalServer server = challengingServer(401, "WWW-Authenticate", "Authorization")) {
			transaction.setUrl(server.url("/secret"));
			transaction.setAuthenticationUsername("bob");
			// With only a username set, the credentials are "bob:", with an empty password after
			// the colon.
			assertEquals(200, transaction.doHttp(null), transaction.getResponseMessage());
			assertEquals("bob:", basicCredentials(server.requestHeaders.getFirst("Authorization")));

			transaction.setAuthenticationPassword("pw");
			assertEquals(200, transaction.doHttp(null), transaction.getResponseMessage());
			assertEquals("bob:pw", basicCredentials(server.requestHeaders.getFirst("Authorization")));

			transaction.setAuthenticationDomain("CORP");
			assertEquals(200, transaction.doHttp(null), transaction.getResponseMessage());
			// The domain goes before the username, joined by a backslash.
			assertEquals("CORP\\bob:pw", basicCredentials(server.requestHeaders.getFirst("Authorization")));
		}
	}

	@Test
	void proxyCredentialsAnswerA407() throws Exception
	{
		try (LocalServer proxy = challengingServer(407, "Proxy-Authenticate", "Proxy-Authorization")) {
			// The .invalid top-level domain is reserved and never resolves, so the request can
			// only succeed through the proxy, which sees the absolute URI in its request line.
			transaction.setUrl("http://origin.invalid/page");
			transaction.setProxyHost("127.0.0.1");
			transaction.setProxyPort(proxy.port());
			transaction.setProxyUsername("pu");
			transaction.setProxyPassword("pp");

			assertEquals(200, transaction.doHttp(null), transaction.getResponseMessage());
			assertEquals("GET http://origin.invalid/page", proxy.requestLine);
			assertEquals("pu:pp", basicCredentials(proxy.requestHeaders.getFirst("Proxy-Authorization")));
		}
	}

	@Test
	void bearerTokenReachesTheServer() throws Exception
	{
		try (LocalServer server = new LocalServer(exchange -> LocalServer.send(exchange, 200, ""))) {
			transaction.setUrl(server.url("/"));
			transaction.setOAuthBearerToken("tok");
			assertEquals(200, transaction.doHttp(null), transaction.getResponseMessage());
			assertEquals("Bearer tok", server.requestHeaders.getFirst("Authorization"));
		}
	}

	@Test
	void debugHandlerTracesTheRequestAndResponseHeaders() throws Exception
	{
		List<String> trace = new ArrayList<>();
		transaction.setDebugHandler(new HttpsTransaction.DebugHandler() {
			public void writeDebugRequestHeaderLine(String line) { trace.add(line); }
			public void writeDebugResponseHeaderLine(String line) { trace.add(line); }
			public void writeDebugRequestBody(byte[] fragment, int length) {}
			public void writeDebugResponseBody(byte[] fragment, int length) {}
		});
		try (LocalServer server = new LocalServer(exchange -> {
			exchange.getResponseHeaders().add("X-Reply", "r");
			LocalServer.send(exchange, 200, "");
		})) {
			transaction.setUrl(server.url("/trace?q=1"));
			transaction.setHttp("2");
			transaction.setOAuthBearerToken("secret");
			assertEquals(200, transaction.doHttp(null), transaction.getResponseMessage());

			// The first trace line is the request line, and it keeps the query string.
			assertEquals("> GET /trace?q=1 HTTP/2", trace.get(0));
			assertTrue(trace.contains("> Authorization:<redacted>"), trace.toString());
			assertTrue(trace.contains("< x-reply:r"), trace.toString());
			// The token must appear nowhere in the trace, not only be missing from the
			// Authorization line.
			assertFalse(trace.toString().contains("secret"));
			assertEquals("h2c", server.requestHeaders.getFirst("Upgrade"));
		}
	}

	@Test
	void failuresGiveMinusOneAndTheirMessage() throws Exception
	{
		// The space in the host makes the URL malformed, so no connection is tried.
		transaction.setUrl("http://bad host/");
		assertEquals(-1, transaction.doHttp(null));
		assertTrue(transaction.getResponseMessage().startsWith("Malformed URL - "), transaction.getResponseMessage());

		int closedPort;
		// Binding to port 0 and then closing leaves a port number that most likely has no
		// listener, so connecting to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		transaction.setUrl("http://127.0.0.1:" + closedPort + "/");
		assertEquals(-1, transaction.doHttp(null));
		assertEquals("Unable to create HTTP connection", transaction.getResponseMessage());

		// The connection closes after 10 of the 100 bytes promised
		try (LocalServer server = new LocalServer(exchange -> {
			exchange.sendResponseHeaders(200, 100);
			exchange.getResponseBody().write(new byte[10]);
		})) {
			transaction.setUrl(server.url("/cut"));
			// A body cut short counts as a failure, so the result is -1 even though a 200 status
			// arrived.
			assertEquals(-1, transaction.doHttp(null));
			assertTrue(transaction.getResponseMessage().startsWith("IO exception - "), transaction.getResponseMessage());
		}
	}
}
