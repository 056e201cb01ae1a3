/*
 * Reads a subscription XML response with SAX and collects its channels and features into one
 * Subscribes object. startElement looks only at start tags and their attributes: CH adds a channel
 * with its FCHID and PW, and FE adds a feature id. parseGetSubscribedChannels drives the parser,
 * closes the stream and returns the filled object, or null after any failure.
 */
package com.gardario.android.tvulite.service;

import com.gardario.android.tvulite.model.Subscribes;
import com.gardario.android.tvulite.utility.Log;
import com.gardario.android.tvulite.utility.StringUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GetSubscribedChannelsHandler extends DefaultTvuXmlHandler {
	
	private final static String X_CH = "CH";
	private final static String XATT_CH_FCHID = "FCHID";
	private final static String XATT_CH_PW = "PW";
	private final static String X_FE = "FE";
	private final static String XATT_FE_FEID = "FEID";
	
	final static String TAG = GetSubscribedChannelsHandler.class.getSimpleName();
	
	/**
	 * Shared by every call on this handler and set to null after a failed parse.
	 */
	private Subscribes subscribes = new Subscribes();
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String elementName = localName.trim();
		
		if (X_CH.equals(elementName)) {
			String fchidStr = attributes.getValue(XATT_CH_FCHID);
			String pw = attributes.getValue(XATT_CH_PW);
			// A CH for which isNullEmpTrim(pw) is false is added; its FCHID must then be a decimal
			// long, or Long.valueOf throws and the whole parse fails.
			if (!StringUtil.isNullEmpTrim(pw)) {
				Log.d(TAG, "on-line subscribed channel: " + fchidStr);
				subscribes.addChannel(Long.valueOf(fchidStr), pw);
			} else {	// no password: off-line channel, not added
				Log.d(TAG, "off-line subscribed channel: " + fchidStr);
			}
		} else if (X_FE.equals(elementName)){
			String feidStr = attributes.getValue(XATT_FE_FEID);
			Log.d(TAG, "subscribed feature: " + feidStr);
			// An FE with a missing or non-numeric FEID throws here, which ends the parse.
			subscribes.addFeature(Long.valueOf(feidStr));
		}
	}
	
	public Subscribes parseGetSubscribedChannels(InputStream is) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(this);
			// external entities are never fetched, they resolve to empty input
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			xr.parse(new InputSource(new BufferedInputStream(is, 65536)));
		} catch (Exception e) {
			Log.e(TAG, "failed get user subscriptions", e);
			subscribes = null;
		} finally {
			// The stream is closed on success and failure alike; an error while closing is only
			// printed.
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return subscribes;
	}
}
