/*
 * Sends SOAP requests through SoapTransaction over HttpsTransactionJ11Impl to a LocalServer. The
 * soap helper builds a fresh transaction with the same URL, method and action for each request.
 * The first test covers three request forms: bare body content given a WS-Security username token,
 * a full SOAP 1.1 envelope, and a full SOAP 1.2 envelope. The second test covers reading the
 * response as the Body content or as the whole envelope.
 */
package com.weltedex.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SoapTransactionTest
{
	private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	/**
	 * The payload has its own namespace, so the tests can find it unchanged in the text that was
	 * sent.
	 */
	private static final String PING = "<m:ping xmlns:m=\"urn:m\">hi</m:ping>";

	private static String envelope(String namespace, String body)
	{
		// The smallest envelope these tests use: an env prefix bound to the given namespace, with
		// the body wrapped in env:Body.
		return "<env:Envelope xmlns:env=\"" + namespace + "\"><env:Body>" + body + "</env:Body></env:Envelope>";
	}

	private static SoapTransaction soap(LocalServer server)
	{
		SoapTransaction soap = new SoapTransaction(new HttpsTransactionJ11Impl());
		soap.setUrl(server.url("/service"));
		soap.setMethod("POST");
		soap.setSoapAction("urn:act");
		return soap;
	}

	@Test
	void requestsInEachFormCarryTheUsernameToken() throws Exception
	{
		try (LocalServer server = new LocalServer(exchange -> LocalServer.send(exchange, 200, envelope(SOAP11, "")))) {
			SoapTransaction bare = soap(server);
			bare.setWSSUsername("bob");
			bare.setWSSPassword("pw");
			bare.setMustUnderstand(true);
			assertEquals(200, bare.doSoap(PING), bare.getResponseMessage());
			String sent = server.requestBody;
			assertTrue(sent.contains(SOAP11) && sent.contains(PING), sent);
			assertTrue(sent.contains("<wsse:Username>bob</wsse:Username><wsse:Password>pw</wsse:Password>"), sent);
			assertTrue(sent.contains("mustUnderstand=\"1\""), sent);
			// For SOAP 1.1 the action goes in a SOAPAction header, wrapped in double quotes.
			assertEquals("\"urn:act\"", server.requestHeaders.getFirst("SOAPAction"));

			// A SOAP 1.1 envelope goes out in UTF-16, as its XML declaration says
			assertEquals(200, soap(server).doSoap(envelope(SOAP11, PING)));
			// StandardCharsets.UTF_16 reads a byte-order mark if there is one and otherwise
			// assumes big-endian.
			String sent11 = new String(server.requestBytes, StandardCharsets.UTF_16);
			assertTrue(sent11.contains("encoding=\"UTF-16\"") && sent11.contains(PING), sent11);
			assertEquals("\"urn:act\"", server.requestHeaders.getFirst("SOAPAction"));

			assertEquals(200, soap(server).doSoap(envelope(SOAP12, PING)), "SOAP 1.2 request refused");
			assertTrue(server.requestBody.contains(SOAP12) && server.requestBody.contains(PING), server.requestBody);
			// For SOAP 1.2 there is no SOAPAction check; the action goes as a parameter of the
			// Content-Type instead.
			assertEquals("application/soap+xml;charset=utf-8;action=\"urn:act\"", server.requestHeaders.getFirst("Content-Type"));
		}
	}

	@Test
	void responseIsTheBodyContentOrTheWholeEnvelope() throws Exception
	{
		String pong = "<r:pong xmlns:r=\"urn:r\">ok</r:pong>";
		try (LocalServer server = new LocalServer(exchange -> LocalServer.send(exchange, 200, envelope(SOAP12, pong)))) {
			SoapTransaction soap = soap(server);
			assertEquals(200, soap.doSoap(envelope(SOAP12, PING)));

			String content = soap.getResponseString();
			// By default the response string is what lies inside Body, without the Envelope
			// element.
			assertTrue(content.contains(pong) && !content.contains("Envelope"), content);
			assertEquals(200, soap.doSoap(envelope(SOAP12, PING)));
			// A second request on the same transaction gives the same content, so responses do not
			// pile up.
			assertEquals(content, soap.getResponseString());

			// The response is already in when setEnvelope is called, yet the result still changes,
			// so the whole response is kept and the choice is applied only when it is read.
			soap.setEnvelope(true);
			String whole = soap.getResponseString();
			assertTrue(whole.contains("<env:Envelope xmlns:env=\"" + SOAP12 + "\">") && whole.contains(pong), whole);
		}
	}
}
