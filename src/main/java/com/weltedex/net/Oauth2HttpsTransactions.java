package com.weltedex.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Builds OAuth2 token and metadata requests on one shared HttpsTransaction. Setter values persist
 * between calls, and responseJson holds only the body of the latest request.
 */
public class Oauth2HttpsTransactions {
	
	private HttpsTransaction httpsTransaction;

	private String clientId;
	private String clientSecret;
	private String username;
	private String password;
	private String scope;
	private String redirectUri;
	private String code;
	private String tokenUri;
	private String grantMethod;
	private String refreshToken;
	private byte[] responseJson;
	private Oauth2ResponseHandler responseHandler;
	
	/**
	 * Collects the response body, which can arrive in several fragments of any size.
	 */
	public final class Oauth2ResponseHandler implements HttpsTransaction.ResponseHandler {
		ByteArrayOutputStream os = new ByteArrayOutputStream(); //Dynamic sized response body
	    public byte[] getResponse() throws IOException {
		    os.flush();
		    return os.toByteArray().clone();
	    }
	    public final void processResponseFragment(byte[] buf, int response_length) throws IOException {
	    	// Only the first response_length bytes of buf are valid, so only those are written.
	    	os.write(buf, 0, response_length);
	    }
	}
	
	public Oauth2HttpsTransactions(HttpsTransaction _httpsTransaction)
	{
		httpsTransaction = _httpsTransaction;
	}
	
	//served on request basis
	public final void setClientId(String clientId)
	{
		this.clientId = clientId;
	}
	//served on request basis
	public final void setClientSecret(String clientSecret)
	{
		this.clientSecret = clientSecret;
	}
	//served on request basis
	public final void setUsername(String username)
	{
		this.username = username;
	}	
	//served on request basis
	public final void setPassword(String password)
	{
		this.password = password;
	}	
	//served on request basis
	public final void setScope(String scope)
	{
		this.scope = scope;
	}
	//served on request basis
	public final void setRedirectUri(String redirectUri)
	{
		this.redirectUri = redirectUri;
	}	
	//served on request basis
	public final void setCode(String code)
	{
		this.code = code;
	}
	//served on request basis
	public final void setTokenUri(String tokenUri)
	{
		this.tokenUri = tokenUri;
	}
	//served on request basis
	public final void setGrantMethod(String grantMethod)
	{
		this.grantMethod = grantMethod;
	}
	//served on request basis
	public final void setRefreshToken(String refreshToken)
	{
		this.refreshToken = refreshToken;
	}
	
	//served on request basis
	private final void prepareFreshResponseHandler()
	{
		// A new handler per request keeps a previous body from being appended to this one. It must
		// be installed before doHttp runs.
		responseHandler = new Oauth2ResponseHandler();
		httpsTransaction.setResponseHandler(responseHandler);
	}
	
	//served on request basis
	private final void populateJsonResponse() throws IOException
   {
		
		// If doHttp throws, this line is never reached, and getResponseJson keeps returning the
		// previous body.
		responseJson = responseHandler.getResponse();
		
		HttpsTransaction.DebugHandler debugHandler = httpsTransaction.getDebugHandler();
	    if (debugHandler != null)
	    	debugHandler.writeDebugResponseBody(responseJson, responseJson.length);	
   }

	
	//Grab a Oauth2 token using the specified Oauth2 type 
	//"password" - use a password type grant for the specified user; dependent upon member variables: username, password, clientid, client secret, scope, 
	//"code" - use a code type grant for the specified user; dependent upon member variables: code, redirectUri, clientid, client secret, scope, 
	//"refresh" - use a refresh type grant for the specified user; dependent upon member variables: refresh token, redirectUri, clientid, client secret, scope, 
	//other value - use a client credentials type grant; dependent upon member variables: clientid, client secret, scope
		public final int obtainToken(String oauth2GrantType) throws IOException, InterruptedException {

		  // The client id and secret also go to the transaction's own authentication, alongside
		  // the grant fields. This also replaces the empty credentials left by a metadata request.
		  initAuthentication("", clientId, clientSecret);
		
	      byte[] postBodyBytes = null;
	 
	      // grantMethod must be set first, or this throws NullPointerException. Only "post" in any
	      // case sends a POST; any other value sends a GET with every value in the query string.
	      if (grantMethod.equalsIgnoreCase("post"))
	      {
	    	 postBodyBytes = prepareOauthPostRequestConnection(oauth2GrantType);
	      }
	      else
	    	 prepareOauthGetRequestConnection(oauth2GrantType);
	 
	      //prepare for a fresh response to overwrite any previous one
	      prepareFreshResponseHandler();
	      
	      //transact
	      int httpResult = httpsTransaction.doHttp(postBodyBytes);
	      
	      //populate the json response from the endpoint, for optional parsing by clients
	      populateJsonResponse();
	      
	      // The HTTP status is returned as is, and the body is kept even for error statuses.
	      return httpResult;
	   }
		
		//Grab a Oauth2 metadata description
		public int obtainMetadataDescription(String URL) throws IOException, InterruptedException {

		  // metadata endpoint is requested without authentication credentials
		  initAuthentication("", "", "");
	
		  //forge the URL
		  httpsTransaction.setUrl(URL);
		  
		  httpsTransaction.setMethod("GET");
		  httpsTransaction.addRequestHeader("Accept", "application/json");
		     
		  //logging for debug header line
		  HttpsTransaction.DebugHandler debugHandler = httpsTransaction.getDebugHandler();
	      if (debugHandler != null)
	      {
    		 debugHandler.writeDebugRequestHeaderLine("> GET (OAUTH2 METADATA REQUEST) URI=" + URL);
	      }
 
	      //prepare for a fresh response to overwrite any previous one
	      prepareFreshResponseHandler();
	      
	      //transact
	      int httpResult = httpsTransaction.doHttp(null);
	      
	      //populate the json response from the endpoint, for optional parsing by clients
	      populateJsonResponse();
	      
	      return httpResult;
	}
	//fetch the HTTP Oauth2 response as a JSON byte array
	public byte[] getResponseJson()
    {
		// Returns the stored array itself. It is null until a request has completed.
		return responseJson;
    }
	/**
	 * Builds a multipart/form-data body. Each instance sets its own Content-Type header with a
	 * fresh boundary, so use one writer per request and add every field before
	 * endWritingFormFields.
	 */
	class FormFieldWriter {
		private static final String LINE = "\r\n";

		private final String boundary;
		private final String charset = "utf-8";
		private final Charset charsetCharset = Charset.forName(charset);

		private HttpsTransaction httpsTransaction;
		private StringWriter writer;

		public FormFieldWriter(HttpsTransaction _httpsTransaction) {
			//generate a boundary to separate the properties in the multipart form body
			boundary = UUID.randomUUID().toString();
			
			httpsTransaction = _httpsTransaction;
			httpsTransaction.addRequestHeader("Content-Type", "multipart/form-data; boundary="+boundary);  
			writer = new StringWriter();
		}

		//append a text string to the request
		public FormFieldWriter append(String s) {
			writer.append(s);
			return this;
		}

		//flush the underlying string writer
		public FormFieldWriter flush() {
			writer.flush();
			return this;
		}

		//adds a text field to the request
		public void addField(String name, String value) {
			// Each field becomes one part. For example, addField("scope","read") gives
			// "--<boundary>", the Content-Disposition line, the Content-Type line, a blank line
			// and "read", each ending in CRLF.
			append("--" + boundary).append(LINE);
			append("Content-Disposition: form-data; name=\"" + name+"\"")
					.append(LINE);
			append("Content-Type: text/plain; charset=" + charset).append(LINE);
			append(LINE);
			// A null value is written as the four characters "null", because StringWriter.append
			// does that with null.
			append(value).append(LINE);
			flush();

		}

		//end the form fields
		public byte[] endWritingFormFields() throws IOException {
			// The closing delimiter is the boundary with a trailing "--". No field may be added
			// after it.
			append("--" + boundary + "--").append(LINE);
			flush();

		    writer.close();
		    
		    // Length in bytes can exceed length in characters. For example, "é" is one char but
		    // two UTF-8 bytes.
		    byte[] in_bytes =  writer.toString().getBytes(charsetCharset);	
		    
			//dump request body to the debug handler to trace it back
		    HttpsTransaction.DebugHandler debugHandler = httpsTransaction.getDebugHandler();
			if (debugHandler != null)
		    	debugHandler.writeDebugRequestBody(in_bytes, in_bytes.length);
			
		    return in_bytes;
		}
	}
	
		
	//prepare the endpoint request using POST with multi-part form fields
	private byte[] prepareOauthPostRequestConnection(String oauth2GrantType) throws IOException {

		//set the token URI, then fill-out the multi-part form fields
		httpsTransaction.setUrl(tokenUri);
		httpsTransaction.setMethod("POST");	
		
		//we want back a JSON response
		httpsTransaction.addRequestHeader("Accept", "application/json");

		// Creating the writer adds the multipart Content-Type header to the transaction.
		FormFieldWriter ffw = new FormFieldWriter(httpsTransaction);

		//determine the grant type
		if (oauth2GrantType.equalsIgnoreCase("password"))
		{	
			//send the grant password and username/password
			ffw.addField("grant_type", "password");  
			ffw.addField("username", username);  
			ffw.addField("password", password);  
		}
		else if (oauth2GrantType.equalsIgnoreCase("code"))
		{	
			//send the grant code
			ffw.addField("grant_type", "authorization_code");  
			ffw.addField("code", code);  

		}	
		else if (oauth2GrantType.equalsIgnoreCase("refresh"))
		{	
			//send the refresh grant type w/token
			ffw.addField("grant_type", "refresh_token");  
			ffw.addField("refresh_token", refreshToken);  
		}		
		else
		{	
			//send a client credentials type grant in all other cases
			ffw.addField("grant_type", "client_credentials");  
		}

		//send the scope, redirect URI and client credentials
		ffw.addField("scope", scope);  
		// These four fields are sent for every grant type, even when unset.
		ffw.addField("redirect_uri", redirectUri);  
		ffw.addField("client_id", clientId);  
		ffw.addField("client_secret", clientSecret);	
		
	    //logging for debug header line
		HttpsTransaction.DebugHandler debugHandler = httpsTransaction.getDebugHandler();
	    if (debugHandler != null)
	    {
    		 debugHandler.writeDebugRequestHeaderLine("> POST (OAUTH2 GRANT REQUEST) URI=" + tokenUri);
	    }
		
		//finish the set of multi-part form and byte-encode them
		return ffw.endWritingFormFields();
	}
	
	//prepare the endpoint request as a GET request
	private void prepareOauthGetRequestConnection(String oauth2GrantType) throws IOException {
		//forge the URL with the query parameters
			  
		String URL = new String(tokenUri);
	    final String charset = "utf-8";
	    
		// The query starts with "?", so tokenUri must not already hold a query. URLEncoder.encode
		// throws NullPointerException on null, so every value used here must be set. Spaces become
		// "+", for example "read write" becomes "read+write".
		URL += "?redirect_uri=" + URLEncoder.encode(redirectUri, charset);
		URL += "&client_id=" + URLEncoder.encode(clientId, charset);
		URL += "&client_secret=" + URLEncoder.encode(clientSecret, charset);
		if (oauth2GrantType.equalsIgnoreCase("password"))
		{	
			URL += "&grant_type=password";
			URL += "&username=" + URLEncoder.encode(username, charset);
			URL += "&password=" + URLEncoder.encode(password, charset);
		}
		else if (oauth2GrantType.equalsIgnoreCase("code"))
		{	
			URL += "&grant_type=authorization_code";
			URL += "&code=" + URLEncoder.encode(code, charset);
		}	
		else if (oauth2GrantType.equalsIgnoreCase("refresh"))
		{	
			URL += "&grant_type=refresh_token";
			URL += "&refresh_token=" + URLEncoder.encode(refreshToken, charset);
		}		
		else
		{	
			//send as client credentials type grant
			URL += "&grant_type=client_credentials";
		}
		 
		URL += "&scope=" + URLEncoder.encode(scope, charset);

		httpsTransaction.setUrl(URL);
		httpsTransaction.setMethod("GET");
		httpsTransaction.addRequestHeader("Accept", "application/json");
		      
		//logging for debug header line; the query carries credentials, so only the token URI is logged
		HttpsTransaction.DebugHandler debugHandler = httpsTransaction.getDebugHandler();
		if (debugHandler != null)
		{
			debugHandler.writeDebugRequestHeaderLine("> GET (OAUTH2 GRANT REQUEST) URI=" + tokenUri);
		}
	}
	
	
	
	//authentication credentials for the underlying transaction
	private final void initAuthentication(String domain, String authUsername, String authPassword)
	{
		// Every request sets all three values, so nothing is left over from an earlier call.
		httpsTransaction.setAuthenticationDomain(domain);
		httpsTransaction.setAuthenticationUsername(authUsername);
		httpsTransaction.setAuthenticationPassword(authPassword);
	}
	
}
