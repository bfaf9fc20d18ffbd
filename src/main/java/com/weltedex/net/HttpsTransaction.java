package com.weltedex.net;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.util.Vector;

public abstract class HttpsTransaction
{
	public interface ResponseHandler
	{
		// Processes a fragment of the response body. Invoked 0 or more times
		// for each doHttp() call, depending on the size of the response body.
		void processResponseFragment(byte[] fragment, int fragmentLength) throws IOException;
	}

	// Native implementation of the ResponseHandler interface. This makes it
	// possible to create a C++ implementation of the interface, and pass it to
	// to doHttp().
	public final class NativeResponseHandler implements ResponseHandler
	{
		/**
		 * Stays 0 until setNativeObjPtr() is called; installNativeResponseHandler() sets it
		 * straight after construction.
		 */
		private long nativeObjPtr;

		public void setNativeObjPtr(long nativeObjPtr)
		{
			this.nativeObjPtr = nativeObjPtr;
		}

		public final void processResponseFragment(byte[] fragment, int fragmentLength)
		{
			nativeProcessResponseFragment(fragment, fragmentLength);
		}

		private native void nativeProcessResponseFragment(byte[] fragment, int fragmentLength);
	}

	//  DebugHandler class. This is used to debug information needed to reconstruct the HTTP
	// transaction: request header, request body, response header, response body
	public interface DebugHandler
	{
		void writeDebugRequestHeaderLine(String headerLine);
		void writeDebugResponseHeaderLine(String headerLine);
		void writeDebugRequestBody(byte[] requestFragment, int fragmentLength);
		void writeDebugResponseBody(byte[] responseFragment, int fragmentLength);
	}

	// Native implementation of the DebugHandler interface. This makes it
	// possible to create a C++ implementation of the interface, and pass it to
	// to doHttp().
	public final class NativeDebugHandler implements DebugHandler
	{
		private long nativeObjPtr;

		public void setNativeObjPtr(long nativeObjPtr)
		{
			this.nativeObjPtr = nativeObjPtr;
		}

		public void writeDebugRequestHeaderLine(String headerLine)
		{
			nativeWriteDebugRequestHeaderLine(headerLine);
		}
		public void writeDebugResponseHeaderLine(String headerLine)
		{
			nativeWriteDebugResponseHeaderLine(headerLine);
		}
		public void writeDebugRequestBody(byte[] requestFragment, int fragmentLength)
		{
			nativeWriteDebugRequestBody(requestFragment, fragmentLength);
		}

		public void writeDebugResponseBody(byte[] responseFragment, int fragmentLength)
		{
			nativeWriteDebugResponseBody(responseFragment, fragmentLength);
		}

		private native void nativeWriteDebugRequestHeaderLine(String headerLine);
		private native void nativeWriteDebugResponseHeaderLine(String headerLine);
		private native void nativeWriteDebugRequestBody(byte[] requestFragment, int fragmentLength);
		private native void nativeWriteDebugResponseBody(byte[] responseFragment, int fragmentLength);
	}

	public class Authenticator extends java.net.Authenticator
	{
		protected String authDomain;
		protected String authUser;
		protected String authPassword;

		protected String proxyUser;
		protected String proxyPassword;

		public Authenticator(String d, String u, String p, String pu, String pp)
		{
			authDomain = d;
			authUser = u;
			authPassword = p;

			proxyUser = pu;
			proxyPassword = pp;
		}

		public PasswordAuthentication getPasswordAuthentication()
		{
			PasswordAuthentication auth;
			if (getRequestorType() == java.net.Authenticator.RequestorType.PROXY) {
				auth = new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
			} else {
				// There is no proxy authentication, user authentication
				StringBuilder userW32 = new StringBuilder();
				if (!authDomain.isEmpty()) {
					// Send the domain as prefix to the username
					userW32.append(authDomain);
					userW32.append("\\");
				}
				userW32.append(authUser);
				auth = new PasswordAuthentication(userW32.toString(), authPassword.toCharArray());
			}
			return auth;
  		}
	}

	protected String method;
	protected String http;
	protected String authenticationDomain;
	protected String authenticationUsername;
	protected String authenticationPassword;
	protected String oAuthBearerToken;
	protected String proxyHost;
	protected int proxyPort;
	protected String url;
	protected String requestHeaders;
	protected String contentType;
	protected String proxyUsername;
	protected String proxyPassword;
	protected String userAgent;
	protected Vector<String> responseHeaders;
	protected String responseMessage;

	protected ResponseHandler responseHandler;
	protected DebugHandler debugHandler;

	/**
	 * Optional fields start as empty strings so that doHttp() can test their length without null
	 * checks; an empty authentication domain means no domain, and an empty authentication password
	 * is sent as such. url and the authentication username stay null until set.
	 */
	public HttpsTransaction()
	{
		method = "GET";
		http = "1.1";
		contentType = "text/plain";
		authenticationDomain = new String();
		authenticationPassword = new String();
		oAuthBearerToken = new String();
		requestHeaders = new String();
		proxyHost = new String();
		proxyPassword = new String();
		proxyUsername = new String();
		userAgent = new String();
		responseHeaders = new Vector<String>();
		responseMessage = new String();
	}

	public final String getMethod()
	{
		return method;
	}
	/**
	 * An empty method is ignored and the previous one is kept. A null method throws
	 * NullPointerException.
	 */
	public final void setMethod(String method)
	{
		if (!method.isEmpty()) {
			this.method = method;
		}
	}

	public final String getHttp()
	{
		return http;
	}
	/**
	 * An empty value is ignored. doHttp() picks HTTP/2 only for exactly "2"; every other value
	 * means HTTP/1.1.
	 */
	public final void setHttp(String http)
	{
		if (!http.isEmpty()) {
			this.http = http;
		}
	}

	public final void setResponseHandler(ResponseHandler handler)
	{
		this.responseHandler = handler;
	}

	public final void setDebugHandler(DebugHandler handler)
	{
		debugHandler = handler;
	}

	public final DebugHandler getDebugHandler()
	{
		return debugHandler;
	}

	// This can be invoked from C++ in order to install a native
	// (C++) response handler. Note - if doHttp() is invoked by Java
	// udner normal circumstances you should *not* invoke this method, but rather
	// use setResponseHandler() to install a Java-implemented response handler.
	// Invoking this (in combination with doHttp()) is simpler than writing your own
	// JNI wrapper. You should invoke doHttp() from C++, then separately install a
	// response handler via this method.
	public void installNativeResponseHandler(long handlerNativeObjectPtr)
	{
		// Each call wraps the pointer in a new handler that replaces any handler set earlier.
		NativeResponseHandler handlerWrapper = new NativeResponseHandler();
		handlerWrapper.setNativeObjPtr(handlerNativeObjectPtr);
		this.setResponseHandler(handlerWrapper);
	}

	// This can be invoked from C++ in order to install a native (C++) debug
	// handler. Note - if doHttp() is invoked by Java under normal circumstances
	// you should *not* invoke this method, but rather use setDebugHandler() to
	// install a Java-implemented debug handler. Invoking this (in combination
	// with doHttp()) is simpler than writing your own JNI wrapper. You should
	// invoke doHttp() from C++, then separately install a debug handler via this method.
	public void installNativeDebugHandler(long handlerNativeObjectPtr)
	{
		// Each call wraps the pointer in a new handler that replaces any handler set earlier.
		NativeDebugHandler handlerWrapper = new NativeDebugHandler();
		handlerWrapper.setNativeObjPtr(handlerNativeObjectPtr);
		this.setDebugHandler(handlerWrapper);
	}

	public final String getAuthenticationDomain()
	{
		return authenticationDomain;
	}

	public final void setAuthenticationDomain(String domain)
	{
		this.authenticationDomain = domain;
	}

	public final String getAuthenticationPassword()
	{
		return authenticationPassword;
	}

	public final void setAuthenticationPassword(String authenticationPassword)
	{
		this.authenticationPassword = authenticationPassword;
	}

	public final String getAuthenticationUsername()
	{
		return authenticationUsername;
	}

	public final void setAuthenticationUsername(String authenticationUsername)
	{
		this.authenticationUsername = authenticationUsername;
	}

	/**
	 * An empty token is ignored, so this setter cannot clear a token once it is set.
	 */
	public final void setOAuthBearerToken(String oAuthBearerToken)
	{
		if (!oAuthBearerToken.isEmpty()) {
			this.oAuthBearerToken = oAuthBearerToken;
		}
	}

	public final String getContentType()
	{
		return contentType;
	}

	/**
	 * An empty value is ignored and the previous content type stays.
	 */
	public final void setContentType(String contentType)
	{
		if (!contentType.isEmpty()) {
			this.contentType = contentType;
		}
	}

	public final String getProxyHost()
	{
		return proxyHost;
	}

	public final void setProxyHost(String proxyHost)
	{
		this.proxyHost = proxyHost;
	}

	public final String getUrl()
	{
		return url;
	}

	public final void setUrl(String url)
	{
		this.url = url;
	}

	public final String getRequestHeaders()
	{
		return requestHeaders;
	}

	/**
	 * No space is added after the colon. For example, ("Accept", "text/html") appends
	 * "Accept:text/html\n".
	 */
	public final void addRequestHeader(String name, String value)
	{
		addRequestHeaders(name + ":" + value);
	}

	/**
	 * Headers only accumulate and are never removed. The argument may hold several lines. It must
	 * be non-empty, because charAt(-1) throws StringIndexOutOfBoundsException.
	 */
	public final void addRequestHeaders(String headers)
	{
		requestHeaders += headers;
		if (headers.charAt(headers.length() - 1) != '\n') {
			requestHeaders += "\n";
		}
	}

	public final void setProxyPassword(String proxyPassword)
	{
		this.proxyPassword = proxyPassword;
	}

	public final String getProxyPassword()
	{
		return proxyPassword;
	}

	public final String getProxyUsername()
	{
		return proxyUsername;
	}

	public final void setProxyUsername(String proxyUsername)
	{
		this.proxyUsername = proxyUsername;
	}

	public final String getUserAgent()
	{
		return userAgent;
	}

	public final void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public final int getProxyPort()
	{
		return proxyPort;
	}

	public final void setProxyPort(int proxyPort)
	{
		this.proxyPort = proxyPort;
	}

	/**
	 * Returns the live Vector, which every response clears and refills.
	 */
	public final Vector<String> getResponseHeader()
	{
		return responseHeaders;
	}

	public final String getResponseMessage()
	{
		return responseMessage;
	}

	/**
	 * Returns the HTTP status code, or -1 on any failure but an interruption, which is thrown.
	 * getResponseMessage() then holds either the reason phrase or the error text.
	 */
	public abstract int doHttp(byte[] data) throws InterruptedException;
}
