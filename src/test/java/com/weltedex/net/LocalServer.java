package com.weltedex.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on 127.0.0.1 that keeps the last request it got and answers with the test's reply.
 */
public final class LocalServer implements AutoCloseable
{
	public interface Reply
	{
		void answer(HttpExchange exchange) throws IOException;
	}

	/**
	 * These are volatile because the server thread writes them and the test thread reads them;
	 * each request overwrites them all.
	 */
	public volatile String requestLine;
	public volatile Headers requestHeaders;
	public volatile byte[] requestBytes;
	public volatile String requestBody;

	private final HttpServer server;

	public LocalServer(Reply reply) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requestLine = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			requestHeaders = exchange.getRequestHeaders();
			// The body is read in full before the reply, so requestBody is set even when the reply
			// ignores it.
			requestBytes = exchange.getRequestBody().readAllBytes();
			requestBody = new String(requestBytes, StandardCharsets.UTF_8);
			reply.answer(exchange);
			exchange.close();
		});
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + port() + path;
	}

	public static void send(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// In HttpServer a length of -1 means no body, while 0 would mean chunked, so an empty
		// string sends no body at all.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	@Override
	public void close()
	{
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		server.stop(0);
	}
}
