/*
 * SAX handler that fills one RdLogin while parsing a sign-in answer. The root element's attributes
 * set the success flag, and the text of each USER_ID, ALIAS or ERROR element is stored as that
 * element closes. The text buffer is reset at every element start and end, so only the text
 * directly inside the closing element is used.
 */
package com.gardario.android.tvulite.service;

import com.gardario.android.tvulite.model.RdLogin;
import com.gardario.android.tvulite.utility.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads the sign-in answer: X_RD_LOGIN_RESPONSE with USER_ID (hex) and ALIAS on success, or ERROR
 * with the server's message on failure.
 */
public class RdLoginHandler extends DefaultTvuXmlHandler {
	static final String TAG = RdLoginHandler.class.getSimpleName();

	private static final String X_RD_LOGIN_RESPONSE = "X_RD_LOGIN_RESPONSE";
	private static final String X_USER_ID = "USER_ID";
	private static final String X_ALIAS = "ALIAS";
	private static final String X_ERROR = "ERROR";

	/**
	 * One result per handler: parseRdLogin returns this object, so a second parse on the same
	 * handler writes over and adds to the first one's values.
	 */
	private RdLogin rdLogin = new RdLogin();
	private StringBuilder charactersBuffer = new StringBuilder();

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (ch != null) {
			charactersBuffer.append(ch, start, length);
		}
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
			throws SAXException {
		if (X_RD_LOGIN_RESPONSE.equals(localName.trim())) {
			rdLogin.setSuccess(isSuccess(attributes));
		}
		charactersBuffer = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		String elementName = localName.trim();
		String chars = charactersBuffer.toString().trim();
		if (X_USER_ID.equals(elementName)) {
			// The id is hex text, for example "1f" gives 31; text that is not hex throws
			// NumberFormatException, which parseRdLogin catches and turns into null.
			rdLogin.setUserId(Long.valueOf(chars, 16));
		} else if (X_ALIAS.equals(elementName)) {
			rdLogin.setAlias(chars);
		} else if (X_ERROR.equals(elementName)) {
			rdLogin.setErrorMessage(chars);
		}
		charactersBuffer = new StringBuilder();
	}

	/**
	 * Null when the answer cannot be parsed.
	 */
	public RdLogin parseRdLogin(InputStream is) {
		try {
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			xr.setContentHandler(this);
			// Any failure while building the parser or parsing lands in the catch below.
			xr.parse(new InputSource(new BufferedInputStream(is, 65536)));
			return rdLogin;
		} catch (Exception e) {
			Log.e(TAG, "failed to parse sign-in answer", e);
			return null;
		}
	}
}
