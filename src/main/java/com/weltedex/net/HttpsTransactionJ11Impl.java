package com.weltedex.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.SSLContext;

public class HttpsTransactionJ11Impl extends HttpsTransaction
{
	// Maps HTTP status codes to to reason phrases as per RFC's 9110 and 7231. The user agent SHOULD
	// ignore any why-phrase and depend instead on the 3-digit numeric status code. Nonetheless,
	// this method is provided so that we can return a convential reason phrase if our client
	// searches for one.
	private static String getReasonPhrase(int statusCode) {
		// The phrase comes from this table and never from the server. Codes not listed map to "".
		switch(statusCode) {
			case 200: 	return "OK";
			case 201: 	return "Created";
			case 202: 	return "Accepted";
			case 203: 	return "Non Authoritative Information";
			case 204: 	return "No Content";
			case 205: 	return "Reset Content";
			case 206: 	return "Partial Content";
			case 207: 	return "Partial Update OK";
			case 208: 	return "Already Reported";
			case 226:	return "IM Used";
			case 300: 	return "Multiple Choices";
			case 301: 	return "Moved Permanently";
			case 302: 	return "Found";
			case 303: 	return "See Other";
			case 304: 	return "Not Modified";
			case 305: 	return "Use Proxy";
			case 307: 	return "Temporary Redirect";
			case 308:	return "Permanent Redirect";
			case 400: 	return "Bad Request";
			case 401: 	return "Unauthorized";
			case 402: 	return "Payment Required";
			case 403: 	return "Forbidden";
			case 404: 	return "Not Found";
			case 405: 	return "Method Not Allowed";
			case 406: 	return "Not Acceptable";
			case 407: 	return "Proxy Authentication Required";
			case 408 : 	return "Request Timeout";
			case 409: 	return "Conflict";
			case 410: 	return "Gone";
			case 411: 	return "Length Required";
			case 412: 	return "Precondition Failed";
			case 413: 	return "Request Entity Too Large";
			case 414: 	return "URI Too Long";
			case 415: 	return "Unsupported Media Type";
			case 416: 	return "Range Not Satisfiable";
			case 417: 	return "Expectation Failed";
			case 418: 	return "I'm a teapot";
			case 421: 	return "Misdirected Request";
			case 422: 	return "Unprocessable Content";
			case 423: 	return "Locked";
			case 424: 	return "Failed Dependency";
			case 425: 	return "Too Early";
			case 426: 	return "Upgrade Required";
			case 428: 	return "Precondition Required";
			case 429: 	return "Too Many Requests";
			case 431: 	return "Request Header Fields Too Large"; 
			case 451: 	return "Unavailable For Legal Reasons";
			case 500: 	return "Server Error";
			case 501: 	return "Not Implemented";
			case 502: 	return "Bad Gateway";
			case 503: 	return "Service Unavailable";
			case 504: 	return "Gateway Timeout";
			case 505: 	return "HTTP Version Not Supported";
			case 506: 	return "Variant Also Negotiates";
			case 507: 	return "Insufficient Storage";
			case 508: 	return "Loop Detected";
			case 510: 	return "Not Extended (OBSOLETED)";
			case 511: 	return "Network Authentication Required";
		}

		// We could not find a reason phrase for the specified status code, so return an empty string
		// per RFC 9110.
		return "";
	}

	// Iterates over the set of HTTP headers returned from Java's http client and adds them to the member
	// variable Vector<String> 'responseHeaders'. In addition, the debug handler is passed the same lines but
	// prefixed with "<".
	protected final void populateResponseHeaders(HttpResponse<InputStream> response) throws IOException {

		// Cleared so that headers from an earlier doHttp() call do not mix with this response.
		responseHeaders.clear();

		for (Map.Entry<String, List<String>> headersEntry : response.headers().map().entrySet()) {
			for (String value : headersEntry.getValue()) {
				String headerLine;
				if (headersEntry.getKey() != null) {
					// There was a name and a value so we return them in a 'name:value' format
					headerLine = headersEntry.getKey() + ":" + value;
				} else {
					// There was not a name passed so we return just the value.
					headerLine = value;
				}

				responseHeaders.addElement(headerLine);

				if (debugHandler != null) {
					debugHandler.writeDebugResponseHeaderLine("< " + headerLine);
				}
			}
		}
	}

	// Reads all the contents of the HttpResponse and sends them to the member variable responseHander, if set, for processing.
	protected final void populateResponse(HttpResponse<InputStream> response) throws IOException
	{
		// The same 1024-byte buffer is reused for every read. A handler must copy or consume the
		// fragment before returning, because the next read overwrites it. A read returning 0
		// simply loops again.
		InputStream responseStream = response.body();

	    int bufferSize = 1024;
	    byte[] buffer = new byte[bufferSize];

	    // A read failure, like a failure of the handler, is passed on
	    while (true) {
	    	int bytesRead = responseStream.read(buffer, 0, bufferSize);

			if (bytesRead > 0 && responseHandler != null) {
				// Put a response fragment the size of which is determined by the read()
				responseHandler.processResponseFragment(buffer, bytesRead);
			} else if (bytesRead == -1) {
				// We have reached the end of the stream
				break;
			}
		}
	}

	@Override
	public int doHttp(byte[] data) throws InterruptedException {

		int responseCode = -1;

		// Every path below but an interruption, which is thrown, overwrites this message, on success
		// with the reason phrase and on failure in the catch blocks.
		responseMessage = "HTTP Transaction Failed";

		try {

			// Create a Builder for the HttpRequest, then add/set all the various elements as per the member variables
			HttpRequest.Builder requestBuilder = HttpRequest.newBuilder();
			requestBuilder.uri(new URI(url));
			
			HttpRequest.BodyPublisher requestPublisher;
			
			// The method is compared without regard to case and sent upper-cased. POST always
			// sends a body, which is empty when data is null. Other methods send a body only when
			// data has bytes.
			if(method.equalsIgnoreCase("post")) {
				if(data == null) {
					data = new byte[0];
				}

				requestPublisher = HttpRequest.BodyPublishers.ofByteArray(data);
			}else {			
				if(data == null || data.length == 0) {
					requestPublisher = HttpRequest.BodyPublishers.noBody();
				}else {
					requestPublisher = HttpRequest.BodyPublishers.ofByteArray(data);
				}
			}

			requestBuilder.method(method.toUpperCase(), requestPublisher);
	
			// Set the basic HTTP headers
			if (userAgent.length() != 0) {
				requestBuilder.header("User-Agent", userAgent);
			}

			if (oAuthBearerToken.length() != 0) {
				requestBuilder.header("Authorization", "Bearer " + oAuthBearerToken);
			}

			// Juno has different behavior in regards to the 'Content-Type' header. If specifed, a Juno
			// request that has a content body will 'swallow' any 'Content-Type' header added via
			// HttpMessage.addRequestHeader(), and instead swap that value with the one specified via
			// ContentTypeheader. So, if they differ, that will actually prevent repeated 'Content-Type'
			// headers in the underlying request.
            //
            // If specified, a 'Content-Type'-header is added in front of the existing headers.
            String allHeaders = contentType.length() != 0 ? "Content-Type:" + contentType + "\n" + requestHeaders : requestHeaders;

			Map<String, String> headerMap = new HashMap<String, String>();

	  		// A run of CR and LF characters counts as one separator, so blank lines are dropped.
	  		// Lines with no ':' are ignored. The value is everything after the first colon,
	  		// including a leading space. For example, "Accept: x" gives key "Accept" and value "
	  		// x".
	  		String[] headersArray = allHeaders.split("[\r\n]+");

	  		for(String s : headersArray) {
	  			int iDiv = s.indexOf(':');
	  			if(iDiv != -1) {
	  				String key = s.substring(0, iDiv);
	  				String val = s.substring(iDiv + 1);
	  				// Keys are case-sensitive and a later line replaces an earlier one. The
	  				// Content-Type line is put first, so a "Content-Type" line in requestHeaders
	  				// overrides it.
	  				headerMap.put(key, val);
	  			}
	  		}

			// HashMap order applies, so headers are not sent in the order they were added. A name
			// the builder refuses makes header() throw IllegalArgumentException, which ends as -1.
			for(Map.Entry<String, String> entry : headerMap.entrySet())
			{
                requestBuilder.header(entry.getKey(), entry.getValue());
			}

			// Now that we have programmatically created the 'HttpRequest.Builder', we use it to instantiate the 'HttpRequest.'
			HttpRequest request = requestBuilder.build();

			// Create the HttpClient that is able to make HTTP requests
			HttpClient.Builder clientBuilder = HttpClient.newBuilder();
	
			// Set if we'll use HTTP 1.1. or 2.0
			if (getHttp().equals("2")) {
				clientBuilder.version(HttpClient.Version.HTTP_2);
			} else {
				clientBuilder.version(HttpClient.Version.HTTP_1_1);
			}

			// Use the JDK's default SSLContext, which validates server certificates
			// against the platform's trust store
			clientBuilder.sslContext(SSLContext.getDefault());

			// Provides the Authenticator. Note that the Authenticator will either get one username/password
			// combination for user authentication, or another for proxy authentication, depending on the value
			// of getRequestorType(). It is left out with a bearer token, since the client drops a request's
			// own Authorization header whenever an authenticator is set.
			if (oAuthBearerToken.length() == 0) {
				clientBuilder.authenticator(new Authenticator(authenticationDomain, authenticationUsername, authenticationPassword, proxyUsername, proxyPassword));
			}

			// A proxy is used only when a host is set. The port is passed on as given.
			if (proxyHost.length() != 0) {
				clientBuilder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
			}

			// Create the HttpClient from the Builder
			HttpClient client = clientBuilder.build();

			// Debug info of the request method line is written first, before the request headers.
			// The request version, if any, and the client version are appended to the method line.
			if(debugHandler != null)
			{
				StringBuilder debugBuilder = new StringBuilder();

				URI requestUri = request.uri();

				// Getting the URI's path and query portion is sufficient to create
				// the method line. That is, we need the path followed by the query.
				
				debugBuilder.append(method);
				debugBuilder.append(" ");
				debugBuilder.append(requestUri.getPath());

				String sQuery = requestUri.getQuery();
				if(sQuery != null && !sQuery.isEmpty())
				{
					debugBuilder.append("?");
					debugBuilder.append(sQuery);
				}

				String sRef = requestUri.getFragment();
				if(sRef != null && !sRef.isEmpty())
				{
					debugBuilder.append("#");
					debugBuilder.append(sRef);
				}

				Optional<HttpClient.Version> reqVersion = request.version();
				if(reqVersion != null && reqVersion.isPresent()) {
					debugBuilder.append(" ");
					debugBuilder.append(httpVersionToString(reqVersion.get()));	
				}

				HttpClient.Version clientVersion = client.version();
				if (clientVersion != null) {
					debugBuilder.append(" ");
					debugBuilder.append(httpVersionToString(clientVersion));
				}

				// Write the Request Method Line to the debug handler
				debugHandler.writeDebugRequestHeaderLine("> " + debugBuilder.toString());

				// Debug handler writing the Request Headers
				for (Map.Entry<String, List<String>> reqHeaders : request.headers().map().entrySet()) {
					for (String value : reqHeaders.getValue()) {
						// Keep credentials out of the debug output
						String shownValue = reqHeaders.getKey().equalsIgnoreCase("Authorization") ? "<redacted>" : value;
						debugHandler.writeDebugRequestHeaderLine("> " + reqHeaders.getKey() + ":" + shownValue);
					}
				}
			}

			// Make the HTTP Request and capture the response
			HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());

			// Get our return codes
			responseCode = response.statusCode();

			// Set the member variable that holds Juno's equivalent of HTTP Reason Phrases
			responseMessage = getReasonPhrase(responseCode);

			// Populate the response headers
			populateResponseHeaders(response);
	
			// Process the response
			populateResponse(response);

		} catch (ConnectException e) {
			responseCode = -1;
			responseMessage = "Unable to create HTTP connection";
		} catch (URISyntaxException e) {
			responseCode = -1;
			responseMessage = "Malformed URL - " + e.getMessage();
		} catch (GeneralSecurityException e) {
			responseCode = -1;
			responseMessage = "Security exception - " + e.getMessage();
		} catch (IOException e) {
			responseCode = -1;
			responseMessage = "IO exception - " + e.getMessage();
		} catch (InterruptedException e) {
			throw e;
		} catch (Throwable e) {
			responseCode = -1;
			responseMessage = "HTTP transaction failed - " + e.getMessage();
		}

		return responseCode;
	}

	// Just a helper function that turns the Enum 'Version' into
	// a string that Juno expects.
	private String httpVersionToString(HttpClient.Version version) {
		// Any version other than these two gives "UNKNOWN".
		if (version == HttpClient.Version.HTTP_1_1) {
			return "HTTP/1.1";
		} else if (version == HttpClient.Version.HTTP_2) {
			return "HTTP/2";
		}

		return "UNKNOWN";
	}
}
