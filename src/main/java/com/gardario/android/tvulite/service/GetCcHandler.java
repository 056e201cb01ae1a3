/*
 * Fetches the user's stored card number from the subscription service and extracts it from the XML
 * reply. parseGetCcResponse fills a request template with the user id, encrypts it with AES-256
 * under a key looked up by tag, posts it, and runs a SAX parse with this object as the content
 * handler. The SAX callbacks collect element text in a shared buffer and store the text of CC_NUM,
 * which the method then returns. The fields are never reset between calls.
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

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GetCcHandler extends DefaultTvuXmlHandler {

	static final String TAG = GetCcHandler.class.getSimpleName();

	private static final String X_GET_CC_RESPONSE = "X_GET_CC_RESPONSE";

	private static final String X_CC_NUM = "CC_NUM";

	private String creditCardNumber;

	/**
	 * Holds the text of the current element; it is cleared at each start tag and read at each end
	 * tag.
	 */
	private StringBuilder charactersBuffer = new StringBuilder();

	/**
	 * Records whether the response root reported success.
	 */
	private boolean hasCreditCard;

	private boolean inCCNUM;

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one element's text in several chunks, so they are appended rather than
		// replaced.
		if (ch != null) {
			charactersBuffer.append(ch, start, length);
		}
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Text before a start tag, such as indentation, belongs to no element.
		charactersBuffer.setLength(0);
		localName = localName.trim();

		if (X_GET_CC_RESPONSE.equals(localName)) {
			hasCreditCard = isSuccess(attributes);

		} else if (X_CC_NUM.equals(localName)) {
			inCCNUM = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		localName = localName.trim();

		String chars = null;
		if (charactersBuffer.length() > 0) {
			chars = charactersBuffer.toString();
		}

		if (X_CC_NUM.equalsIgnoreCase(localName)) {
			inCCNUM = false;
			// An empty element leaves chars null, so the stored number becomes null rather than an
			// empty string.
			creditCardNumber = chars;
		}
	}

	public String parseGetCcResponse() {
		HttpURLConnection conn = null;
		try {
			// logic about <get_cc> request/response
			String url = "https://subscribe.streamco.example/svc/ssb/TransferServlet";
			String method = Constants.HTTP_POST;
			int timeOut = 5000;
			String issueXml = String
					.format(Constants.XML_TPL_GET_CC,
							Long.toHexString(AccountManager.getUserId()));
			String cipherXml = null;
			try {
				cipherXml = SecurityUtil.aes256Encrypt(issueXml,
						KeyMgr.GetKeyByTag('N'));
			} catch (Exception e) {
				Log.e(TAG, "Failed to get aes enc key!");
			}

			// Up to two attempts are made to open the connection, stopping at the first one that
			// returns a connection.
			for (int i = 0; i < 2; i++) {
				conn = HttpHelper.openHttpConnection(url, method, timeOut,
						Constants.HTTP_PARAM_XML, cipherXml);

				if (conn != null) {
					break;
				}
			}

			InputStream is = null;
			if (conn != null) {
				is = conn.getInputStream();
			}
			if (is != null) {
				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();

					XMLReader xr = sp.getXMLReader();
					xr.setContentHandler(this);
					// never resolve external entities from the response
					xr.setEntityResolver(new EntityResolver() {
						public InputSource resolveEntity(String publicId,
								String systemId) {
							return new InputSource(new StringReader(""));
						}
					});

					InputSource input = new InputSource(
							new BufferedInputStream(is,
									65536));

					// Parsing drives the callbacks above on this thread, so creditCardNumber is
					// set by the time parse returns.
					xr.parse(input);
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
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to get credit card:" + e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Returns the parsed number, or null when the request or the parse supplied none.
		return creditCardNumber;
	}

}
