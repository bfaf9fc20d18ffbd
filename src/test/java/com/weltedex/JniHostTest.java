/*
 * Runs a native executable that loads the compiled classes and fetches a URL, then checks what it
 * printed to stdout and stderr. runHost waits for the process and requires exit status 0. The test
 * fetches a body from a local server, then a malformed URL that fails before any connection.
 */
package com.weltedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.weltedex.net.LocalServer;

/**
 * Runs the stand-in C host, built to target/jnihost, through the native handlers and OutputStreamJniProxy.
 */
class JniHostTest
{
	private static String[] runHost(String url) throws Exception
	{
		// Stderr goes to a file, so only stdout has to be drained; reading two pipes one after the
		// other could stall if the unread one filled.
		File err = File.createTempFile("jnihost", ".err");
		err.deleteOnExit();
		Process host = new ProcessBuilder("target/jnihost", "target/classes", url).redirectError(err).start();
		String out = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Stdout is the failure message, so a nonzero exit shows what the host printed.
		assertEquals(0, host.waitFor(), out);
		return new String[] { out, Files.readString(err.toPath()) };
	}

	@Test
	void nativeHandlersAndOutputStreamReachTheHostStreams() throws Exception
	{
		String body = "native body ".repeat(100);
		try (LocalServer server = new LocalServer(exchange -> LocalServer.send(exchange, 200, body))) {
			String[] output = runHost(server.url("/native"));
			assertTrue(output[0].startsWith(body + "\nstatus: 200\nmessage: OK\n"), output[0]);
			assertTrue(output[0].endsWith("written through OutputStreamJniProxy\n"), output[0]);
			assertTrue(output[1].startsWith("> GET /native HTTP/1.1\n"), output[1]);
			assertTrue(output[1].contains("\n< content-length:1200\n"), output[1]);
		}

		String[] output = runHost("http://bad host/");
		// With no body, the output opens with an empty line before the status -1.
		assertTrue(output[0].startsWith("\nstatus: -1\nmessage: Malformed URL - "), output[0]);
	}
}
