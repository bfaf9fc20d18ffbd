/*
 * Sends SOAP requests over the wrapped HttpsTransaction and turns the buffered reply back into
 * XML. doSoap parses the caller's XML and handles it by its root element: a bare payload is
 * wrapped in a SOAP 1.1 envelope, and a full Envelope is rebuilt as SOAP 1.1 or 1.2 according to
 * its namespace. It can add a WS-Security UsernameToken header, then posts the serialized message.
 * The response handler is installed once by the constructor and collects the reply bytes, which
 * getResponse and getResponseString reparse. The setters and the encoding must be set before
 * doSoap, because the same encoding is used to encode the request and to re-serialize the
 * response.
 */
package com.weltedex.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public final class SoapTransaction {	
	private HttpsTransaction httpsTransaction;
	/**
	 * When false, getResponse returns only the SOAP body content instead of the whole envelope.
	 */
	private boolean envelope;
    /**
     * Applied to the Security header only, so it has an effect only when a WSS username is set.
     */
    private boolean mustUnderstand;
	private String encoding;
	/**
	 * Holds the value wrapped in double quotes once setSoapAction is called; doSoap sends it in
	 * the SOAPAction header for 1.1 or in the content type's action parameter for 1.2.
	 */
	private String soapAction;
	private String wssPassword;
	private String wssUsername;

	private SoapResponseHandler responseHandler;

	// collects the SOAP response 
	public final class SoapResponseHandler implements HttpsTransaction.ResponseHandler {

		/**
		 * Emptied at the start of each send in doSoap, so the fragments of one reply are never
		 * appended to an earlier reply.
		 */
		ByteArrayOutputStream os = new ByteArrayOutputStream(); //Dynamic sized response body
		public SoapResponseHandler() {
		}
	    /**
	     * Returns a copy, so callers cannot change the buffered bytes.
	     */
	    public byte[] getResponse() throws IOException {
		    os.flush();
		    return os.toByteArray().clone();
	    }
	    public final void processResponseFragment(byte[] buf, int response_length) throws IOException {
	    	os.write(buf, 0, response_length);
	    }
	}
	
	/**
	 * Installs the single response handler shared by every doSoap call. Empty strings instead of
	 * null let doSoap test wssUsername with isEmpty.
	 */
	public SoapTransaction(HttpsTransaction _httpsTransaction) {
		httpsTransaction = _httpsTransaction;
		
		//transaction
		responseHandler = new SoapResponseHandler();
		httpsTransaction.setResponseHandler(responseHandler);
		encoding = "UTF-8";
		soapAction = new String();
		wssPassword = new String();
		wssUsername = new String();
		
	}
	public final String getWSSPassword() {return wssPassword;}
	public final void setWSSPassword(String val) {wssPassword = val;}
	public final String getWSSUsername() {return wssUsername;}
	public final void setWSSUsername(String val) {wssUsername = val;}
	public final boolean getEnvelope() {return envelope;}
	public final void setEnvelope(boolean val) {envelope = val;}

	public final boolean getMustUnderstand() {return mustUnderstand;}
	public final void setMustUnderstand(boolean val) {mustUnderstand = val;}
	public final String getEncoding() {return encoding;}
	public final void setEncoding(String val) {encoding = val;}
	public final String getSoapAction() {return soapAction;}
	/**
	 * For example, setSoapAction("urn:Get") stores "urn:Get" with quotes added on both sides.
	 */
	public final void setSoapAction(String val) {soapAction = "\""+val+"\"";}
	public final void setContentType(String val) {httpsTransaction.setContentType(val);}
	
	//----------------------------------------------------------
	// Plumbing to the underlying HTTP transaction object
	//----------------------------------------------------------
	public final void setMethod(String val) {httpsTransaction.setMethod(val);}
	public final void setUrl(String val) {httpsTransaction.setUrl(val);}
	public final String getResponseMessage() {
		return httpsTransaction.getResponseMessage();
	}
	public final void setAuthenticationDomain(String val) {
		httpsTransaction.setAuthenticationDomain(val);
	}
	public final void setAuthenticationUsername(String val) {
		httpsTransaction.setAuthenticationUsername(val);
	}
	public final void setAuthenticationPassword(String val) {
		httpsTransaction.setAuthenticationPassword(val);
	}
	/**
	 * Returns the status from doHttp. If any step throws, the exception is caught and the call
	 * returns the initial 500.
	 */
	public int doSoap(String soapdata) {	
		int httpResponse = 500;
		//SOAP 1.1 or SOAP 1.2
		String protocol = "SOAP 1.1 Protocol";
		try {
			// Encode the SOAP data
			byte[] buf = soapdata.getBytes(encoding);
			
			// Determine the version SOAP document
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// SOAP documents carry no DTD; refuse it to block external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(buf));
			document.normalizeDocument();

			SOAPMessage message;
			
			// Create SOAP Message if only SOAP body
			if (!(document.getDocumentElement().getLocalName().equals("Envelope")))
			{
				
				// The default MessageFactory makes SOAP 1.1, so a wrapped body is sent as 1.1 with
				// the SOAPAction header.
				message = MessageFactory.newInstance().createMessage();
				message.getSOAPBody().addDocument(document);
								
				message.setProperty(SOAPMessage.WRITE_XML_DECLARATION, "true");
				message.setProperty(SOAPMessage.CHARACTER_SET_ENCODING, encoding);
				httpsTransaction.addRequestHeaders("SOAPAction:"+soapAction);
			}		
			else {
				DOMImplementationLS impl = (DOMImplementationLS)document.getImplementation();
				LSSerializer ser = impl.createLSSerializer();
				
				// The SOAP 1.2 envelope namespace selects 1.2; any other namespace is treated as
				// 1.1.
				if (document.getDocumentElement().getNamespaceURI().equalsIgnoreCase("http://www.w3.org/2003/05/soap-envelope"))
				{
					//SOAP 1.2 so must set content-type
					protocol = "SOAP 1.2 Protocol";
					// SOAP 1.2 carries the action in the content type, so no SOAPAction header is
					// added in this branch.
					httpsTransaction.setContentType("application/soap+xml;charset=utf-8;action="+soapAction);
					MessageFactory messageFactory = MessageFactory.newInstance(protocol);
					LSOutput dom_output = impl.createLSOutput();
					dom_output.setEncoding("UTF-8");
					
					StringWriter strWriter = new StringWriter();
					dom_output.setCharacterStream(strWriter);
					ser.write(document, dom_output);
					// The bytes are encoded as UTF-8 to match the encoding set on the LSOutput
					// above.
					message = messageFactory.createMessage(null, new ByteArrayInputStream(strWriter.toString().getBytes("UTF-8")));
				}//SOAP 1.1 otherwise
				else
				{
					//SOAP 1.1 so must add SOAPAction header
					MessageFactory messageFactory = MessageFactory.newInstance(protocol);
					// writeToString declares UTF-16 in its XML declaration, so the string is
					// encoded as UTF-16 to keep the bytes consistent with that declaration.
					message = messageFactory.createMessage(null,
							new ByteArrayInputStream(
									ser.writeToString(document).getBytes("UTF-16")));
				
					httpsTransaction.addRequestHeaders("SOAPAction:"+soapAction);
				}
			}

			// Add wss security headers
			if (!wssUsername.isEmpty()) {
				
				String wss = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
				SOAPHeaderElement header = message.getSOAPHeader().addHeaderElement(new QName(wss, "Security", "wsse"));
		        SOAPElement tokenElement = header.addChildElement(new QName(wss, "UsernameToken", "wsse"));
		        SOAPElement usernameElement = tokenElement.addChildElement(new QName(wss, "Username", "wsse"));
		        SOAPElement passwordElement = tokenElement.addChildElement(new QName(wss, "Password", "wsse"));
		        
           	    usernameElement.addTextNode(wssUsername);
				passwordElement.addTextNode(wssPassword);
				header.setMustUnderstand(mustUnderstand);
			}
			
			// Send SOAP message, and read output
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Serializes the complete envelope, with any added headers, into the request body.
			message.writeTo(out);
			
			// A body kept from an earlier doSoap() is dropped before this one is read
			responseHandler.os.reset();
			// The client sends Content-Length for the byte array itself
			httpResponse = httpsTransaction.doHttp(out.toByteArray());
		} catch (Exception soape) {}
		
		return httpResponse;
	}
	/**
	 * Reparses the buffered reply and re-serializes it with the configured encoding. If the reply
	 * is empty, the empty array is returned as is. If reading or parsing fails, the catch returns
	 * whatever out holds by then: the raw reply bytes, or the initial one-byte array if reading
	 * the buffer itself failed.
	 */
	public byte[] getResponse() {
		byte [] out = new byte[1];
		try {
			// Get SOAP Envelope
			out = responseHandler.getResponse();
			if (out.length == 0)
				return out;
		
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// SOAP documents carry no DTD; refuse it to block external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(out));
			document.normalizeDocument();

			String protocol = "SOAP 1.1 Protocol";
			// The protocol is chosen the same way as in doSoap, so the MessageFactory can parse
			// both 1.1 and 1.2 replies.
			if (document.getDocumentElement().getNamespaceURI().equalsIgnoreCase("http://www.w3.org/2003/05/soap-envelope"))
			{
				protocol = "SOAP 1.2 Protocol";
			}		
			DOMImplementationLS impl = (DOMImplementationLS)document.getImplementation();
			LSSerializer ser = impl.createLSSerializer();
			LSOutput dom_output = impl.createLSOutput();
			dom_output.setEncoding(encoding);
			StringWriter strWriter = new StringWriter();
			dom_output.setCharacterStream(strWriter);
			ser.write(document, dom_output);
			
			MessageFactory messageFactory = MessageFactory.newInstance(protocol);
			SOAPMessage message = messageFactory.createMessage(null, new ByteArrayInputStream(strWriter.toString().getBytes(encoding)));
		    		
			if (!envelope) {
				
				// extractContentAsDocument needs exactly one child element in the body; other
				// bodies throw here, and the raw reply bytes are returned.
				Document body = message.getSOAPBody().extractContentAsDocument();
				body.normalizeDocument();
				dom_output = ((DOMImplementationLS)body.getImplementation()).createLSOutput();
				dom_output.setEncoding(encoding);
				strWriter = new StringWriter();
				dom_output.setCharacterStream(strWriter);
				// Writes into a new StringWriter, so the return below holds only the extracted
				// body, not the envelope written earlier.
				ser.write(body, dom_output);
			}
			
			return strWriter.toString().getBytes(encoding);
		}
		catch (Exception soape)
		{
			return out;
		}
	}
	public String getResponseString() {
		try {
			// Decodes with the same encoding that getResponse used to encode; if decoding fails,
			// the result is an empty string.
			return new String(getResponse(), encoding);
		}
		catch (Exception soape)
		{
			return new String();
		}
	}
}
