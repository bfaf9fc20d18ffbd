/*
 * Checks the token and metadata requests of Oauth2HttpsTransactions against a LocalServer. The
 * constructor sets every credential once, so each grant type can take the fields it needs and the
 * tests can check which ones it sent. POST grants must send a multipart form, GET grants a query
 * string, and every response body must come back unchanged from getResponseJson.
 */
package com.weltedex.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class Oauth2HttpsTransactionsTest
{
	/**
	 * Every server in these tests returns this canned body.
	 */
	private static final String JSON = "{\"access_token\":\"t1\"}";

	private final Oauth2HttpsTransactions oauth = new Oauth2HttpsTransactions(new HttpsTransactionJ11Impl());

	Oauth2HttpsTransactionsTest()
	{
		oauth.setClientId("client");
		oauth.setClientSecret("s3cret");
		oauth.setUsername("bob");
		oauth.setPassword("pw");
		oauth.setScope("read write");
		oauth.setRedirectUri("http://127.0.0.1/back");
		oauth.setCode("c0de");
		oauth.setRefreshToken("r1");
	}

	private static String field(String name, String value)
	{
		// Builds one multipart part as it follows a boundary line: its headers, a blank line, the
		// value, and CRLF. For example, field("scope", "read write") ends in "\r\n\r\nread
		// write\r\n".
		return "Content-Disposition: form-data; name=\"" + name + "\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n"
				+ value + "\r\n";
	}

	@Test
	void tokenByPostSendsTheFormFieldsOfEachGrantType() throws Exception
	{
		// Each row gives the name passed to obtainToken, the expected grant_type, one field that
		// grant must send, and that field's value. For example, "code" must send grant_type
		// authorization_code and code c0de.
		String[][] grants = {
			{ "password", "password", "username", "bob" },
			{ "code", "authorization_code", "code", "c0de" },
			{ "refresh", "refresh_token", "refresh_token", "r1" },
			{ "client", "client_credentials", "client_id", "client" },
		};
		try (LocalServer server = new LocalServer(exchange -> LocalServer.send(exchange, 200, JSON))) {
			oauth.setTokenUri(server.url("/token"));
			oauth.setGrantMethod("POST");
			for (String[] grant : grants) {
				assertEquals(200, oauth.obtainToken(grant[0]));
				assertEquals(JSON, new String(oauth.getResponseJson(), StandardCharsets.UTF_8));

				assertEquals("POST /token", server.requestLine);
				String contentType = server.requestHeaders.getFirst("Content-Type");
				assertTrue(contentType.startsWith("multipart/form-data; boundary="), contentType);
				// The boundary is everything after the first '=' in the Content-Type.
				String boundary = contentType.substring(contentType.indexOf('=') + 1);
				String form = server.requestBody;
				// grant_type must be the first part of the form, right after the opening boundary.
				assertTrue(form.startsWith("--" + boundary + "\r\n" + field("grant_type", grant[1])), form);
				assertTrue(form.contains(field(grant[2], grant[3])), form);
				assertTrue(form.contains(field("scope", "read write")), form);
				assertTrue(form.contains(field("client_secret", "s3cret")), form);
				// The form closes with the boundary followed by "--" and CRLF.
				assertTrue(form.endsWith("--" + boundary + "--\r\n"), form);
			}
		}
	}

	@Test
	void tokenByGetSendsTheFieldsInTheQueryString() throws Exception
	{
		try (LocalServer server = new LocalServer(exchange -> LocalServer.send(exchange, 200, JSON))) {
			oauth.setTokenUri(server.url("/token"));
			oauth.setGrantMethod("GET");
			assertEquals(200, oauth.obtainToken("password"));
			assertEquals(JSON, new String(oauth.getResponseJson(), StandardCharsets.UTF_8));
			// Values are form-encoded, so ':' and '/' become %3A and %2F and the space becomes
			// '+'. The order is fixed, and the password grant leaves out code and refresh_token.
			assertEquals("GET /token?redirect_uri=http%3A%2F%2F127.0.0.1%2Fback&client_id=client&client_secret=s3cret"
					+ "&grant_type=password&username=bob&password=pw&scope=read+write", server.requestLine);
		}
	}

	@Test
	void metadataIsFetchedAsJson() throws Exception
	{
		String metadata = "{\"issuer\":\"me\"}";
		try (LocalServer server = new LocalServer(exchange -> LocalServer.send(exchange, 200, metadata))) {
			// The metadata request uses the URL it is given, not the token URI, and sends a GET
			// asking for JSON.
			assertEquals(200, oauth.obtainMetadataDescription(server.url("/.well-known/openid-configuration")));
			assertEquals(metadata, new String(oauth.getResponseJson(), StandardCharsets.UTF_8));
			assertEquals("GET /.well-known/openid-configuration", server.requestLine);
			assertEquals("application/json", server.requestHeaders.getFirst("Accept"));
		}
	}
}
