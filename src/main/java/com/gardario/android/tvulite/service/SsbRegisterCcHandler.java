/*
 * Sends a credit card registration for a user and reads the verdict from the reply.
 * parseRegisterCcResponse XML-escapes the text fields, fills the request template, encrypts it,
 * posts it with up to two connection attempts and lets a SAX reader drive the callbacks on this
 * object. startElement records the success flag from the root element's attributes and the id of
 * each ERROR, and endElement stores each ERROR's text under that id. The method returns the error
 * map and throws IOException when the reply gave neither success nor errors.
 */
package com.gardario.android.tvulite.service;

import com.gardario.android.tvulite.utility.Constants;
import com.gardario.android.tvulite.utility.HttpHelper;
import com.gardario.android.tvulite.utility.Log;
import com.gardario.android.tvulite.utility.SecurityUtil;
import com.gardario.tvukeys.KeyMgr;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SsbRegisterCcHandler extends DefaultTvuXmlHandler {
	static final String TAG = SsbRegisterCcHandler.class.getSimpleName();
	
	private static final String X_REGISTER_CC_RESPONSE = "X_REGISTER_CC_RESPONSE";
	private static final String X_ERRORS = "ERRORS";
	private static final String XATT_ERROR_ID = "id";
	private static final String X_ERROR = "ERROR";
	
	private boolean isSuccess = false;
	
	private boolean inERROR = false;
	
	/**
	 * Error texts are keyed by the ERROR id attribute. A repeated id keeps only the last text, and
	 * a missing id gives a null key, which HashMap accepts. The map is never cleared, so a reused
	 * instance keeps earlier errors.
	 */
	private final HashMap<String,String> errors = new HashMap<String,String>();
	private String currentErrorId = null;
	
	private StringBuilder charactersBuffer = new StringBuilder();
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if(ch != null) {
			charactersBuffer.append(ch, start, length);
		}
	}
	

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Text before a start tag, such as indentation, belongs to no element.
		charactersBuffer.setLength(0);
		
		localName = localName.trim();
		if(X_REGISTER_CC_RESPONSE.equals(localName)) {
			isSuccess = isSuccess(attributes);
		} else if(X_ERROR.equals(localName)) {
			inERROR = true;
			// The id is taken at the start tag because attributes are only available there.
			currentErrorId = attributes.getValue(XATT_ERROR_ID);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		
		localName = localName.trim();
		String characters = null;
		
		// The buffer is only replaced when it holds text, and an ERROR with no text is stored with
		// a null value.
		if(charactersBuffer.length() > 0) {
			characters = charactersBuffer.toString();
			charactersBuffer = new StringBuilder();
		}

		if(X_ERROR.equals(localName)) {
			errors.put(currentErrorId, characters);
			currentErrorId = null;
			inERROR = false;
		}
	}
	
	// escapes XML markup characters so field values cannot alter the request document
	private static String escapeXml(String value) {
		// Null passes through unchanged, so a null field reaches String.format as null.
		if (value == null) {
			return null;
		}
		// The ampersand must be replaced first, or the entities added by later replacements would
		// be escaped again. For example, "<" would become "&amp;lt;" instead of "&lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	public HashMap<String,String> parseRegisterCcResponse(long userId,
			String firstname,
			String lastname,
			String cardType,	// Visa/MasterCard/AmericanExpress
			String cardNum,
			String expYr,	// length: 4
			String expMth,	// length: 2
			String cvv,
			String address,
			String country,
			String city,
			String state,
			String zip,
			String phone) throws IOException {
		
		String SERVICE_URL = "https://subscribe.service.example/svc/ssb/TransferServlet";
		HttpURLConnection conn = null;
		try {
			InputStream is = null;
			
			// The user id is sent in hexadecimal; for example, 255 becomes "ff".
			String buffer = String.format(Constants.XML_TPL_REGISTER_CC, Long.toHexString(userId),
					escapeXml(firstname),
					escapeXml(lastname),
					escapeXml(cardType),	// Visa/MasterCard/AmericanExpress
					escapeXml(cardNum),
					escapeXml(expYr),	// length: 4
					escapeXml(expMth),	// length: 2
					escapeXml(cvv),
					escapeXml(address),
					escapeXml(country),
					escapeXml(city),
					escapeXml(state),
					escapeXml(zip),
					escapeXml(phone));
			
			String enc = null;
			try {
				// On failure the error is only logged, and enc stays null and is still sent.
				enc = SecurityUtil.aes256Encrypt(buffer, KeyMgr.GetKeyByTag('N'));
			} catch (Exception e) {
				Log.e(TAG, "Failed to get aes enc key!");
			}
			// Up to two attempts are made, the second only when the first returned null.
			for (int i = 0; i < 2; i++) {
				conn = HttpHelper
						.openHttpConnection(SERVICE_URL, Constants.HTTP_POST, 5000, Constants.HTTP_PARAM_XML, enc);
				if (conn == null && i < 1) {
					continue;
				} else {
					break;
				}
			}
			
			if(conn != null) {
				is = conn.getInputStream();
			}
			
			// Parsing is attempted whether or not a stream was obtained; only the close in finally
			// checks is for null.
			try {
				// get SAXParser instance
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setContentHandler(this);
				// never resolve external entities from the response
				xr.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				xr.parse(new InputSource(new BufferedInputStream(is,
						65536)));
			} catch (ParserConfigurationException e) {
				Log.e(TAG, e.toString());
			} catch (SAXException e) {
				Log.e(TAG, e.toString());
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			// A failed request or an error HTTP status from getInputStream ends up here, and the
			// check below then decides the outcome.
			Log.e(TAG, "Failed to subscribe:" + e.getMessage());
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		
		// Empty only when the server reported success. No reply, or one that could not be read,
		// throws.
		if (!isSuccess && errors.isEmpty()) {
			throw new IOException("No card registration result in the reply");
		}
		// The returned map is the instance field itself, so later calls on this instance add to
		// the same map.
		return errors;
	}
	
}
