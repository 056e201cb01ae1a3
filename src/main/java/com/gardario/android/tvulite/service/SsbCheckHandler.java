/*
 * SAX handler that reduces the purchase check answer to one boolean. Only the X_SSB_CHECK_RESPONSE
 * element is looked at, and its attributes decide the result through isSuccess.
 */
package com.gardario.android.tvulite.service;

import com.gardario.android.tvulite.utility.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads the purchase check answer: X_SSB_CHECK_RESPONSE result="success" when the user already
 * holds the item.
 */
public class SsbCheckHandler extends DefaultTvuXmlHandler {
	static final String TAG = SsbCheckHandler.class.getSimpleName();

	private static final String X_SSB_CHECK_RESPONSE = "X_SSB_CHECK_RESPONSE";

	/**
	 * Stays false unless that element is seen, so an answer without it reads as not held.
	 */
	private boolean held = false;

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
			throws SAXException {
		if (X_SSB_CHECK_RESPONSE.equals(localName.trim())) {
			held = isSuccess(attributes);
		}
	}

	public boolean parseSsbCheckResponse(InputStream is) {
		try {
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			xr.setContentHandler(this);
			xr.parse(new InputSource(new BufferedInputStream(is, 65536)));
		} catch (Exception e) {
			Log.e(TAG, "failed to parse check answer", e);
			// Any parse failure reports not held, even if the element was seen before the error.
			held = false;
		}
		return held;
	}
}
