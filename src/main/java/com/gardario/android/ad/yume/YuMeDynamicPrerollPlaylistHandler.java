/*
 * Parses an ad playlist XML stream with SAX and fills a YuMeDynamicPrerollPlaylistModel with the
 * URLs and tracker texts it finds. parse creates a fresh model, then uses this handler as the
 * content handler. startElement sets one flag per recognised element. characters gathers text, and
 * endElement stores the trimmed text under the first flag that is set, then clears that flag. The
 * model is returned only when the threegpp URL passes the StringUtil.isNullEmpTrim check.
 * Otherwise, and on any exception, parse returns null.
 */
package com.gardario.android.ad.yume;

import com.gardario.android.tvulite.utility.Log;
import com.gardario.android.tvulite.utility.StringUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class YuMeDynamicPrerollPlaylistHandler extends DefaultHandler {

	private static final String TAG = YuMeDynamicPrerollPlaylistHandler.class
			.getSimpleName();

	public static final String META_YUME_DYNAMIC_PREROLL_LIST = "YUME_DYNAMIC_PREROLL_LIST";

	/**
	 * Each flag is set at its element's start and cleared only when text is stored at an element
	 * end.
	 */
	private boolean inQuicktimeStreamingUrl = false;
	private boolean inThreegppStreamingUrl = false;
	private boolean inImpressiontrackerBegin0 = false;
	private boolean inImpressiontrackerBegin100 = false;
	private boolean inClicktag = false;

	private YuMeDynamicPrerollPlaylistModel adModel;
	/**
	 * Text seen since the last non-empty endElement, built up over the calls to characters.
	 */
	private StringBuilder characterBuffer = new StringBuilder();

	public YuMeDynamicPrerollPlaylistModel parse(InputStream is) {
		try {
			// A new model for each call, so values from an earlier parse never leak into this
			// result.
			adModel = new YuMeDynamicPrerollPlaylistModel();

			SAXParserFactory saxpf = SAXParserFactory.newInstance();
			SAXParser sp = saxpf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// External general and parameter entities are switched off where the parser allows it.
			// If it refuses, the SAXException is swallowed and parsing goes on with the parser's
			// defaults.
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not support turning off external entities
			}
			xr.setContentHandler(this);
			// The stream is wrapped with a 64 KiB buffer, and the parse drives the three callbacks
			// below.
			xr.parse(new InputSource(new BufferedInputStream(is, 65536)));

			// A playlist without a usable threegpp URL counts as no result, whatever else was
			// parsed.
			if (StringUtil.isNullEmpTrim(adModel.getThreegppStreamingUrl())) {
				adModel = null;
			}

		} catch (Exception e) {
			adModel = null;
			Log.e(TAG, e.toString());
		}

		return adModel;
	}

	@Override
	public void startElement(String uri, String localName, String raw_name,
			Attributes attrs) throws SAXException {

		localName = localName.trim();

		// The name is compared exactly, so case must match. An impressiontracker with no begin
		// attribute is stored as the plain tracker, one with begin "100%" in any case goes to
		// Begin100, and any other begin value sets no flag.
		if ("quicktime_streaming_url".equals(localName)) {
			inQuicktimeStreamingUrl = true;
		} else if ("threegpp_streaming_url".equals(localName)) {
			inThreegppStreamingUrl = true;
		} else if ("impressiontracker".equals(localName)) {
			String begin = attrs.getValue("begin");
			if (begin == null) {
				inImpressiontrackerBegin0 = true;
			} else if (begin.equalsIgnoreCase("100%")) {
				inImpressiontrackerBegin100 = true;
			}
		} else if ("clicktag".equals(localName)) {
			inClicktag = true;
		}

	}

	@Override
	public void endElement(String uri, String localName, String raw_name)
			throws SAXException {

		// Text is handled only when some has been collected. For example, "  abc  " under
		// threegpp_streaming_url is stored as "abc". The buffer is then reset even when no flag
		// was set, which drops text from unrecognised elements.
		if (characterBuffer.length() > 0) {
			String s = characterBuffer.toString().trim();

			if (inQuicktimeStreamingUrl) {
				adModel.setQuicktimeStreamingUrl(s);
				inQuicktimeStreamingUrl = false;
			} else if (inThreegppStreamingUrl) {
				adModel.setThreegppStreamingUrl(s);
				inThreegppStreamingUrl = false;
			} else if (inImpressiontrackerBegin0) {
				adModel.setImpressiontracker(s);
				inImpressiontrackerBegin0 = false;
			} else if (inImpressiontrackerBegin100) {
				adModel.setImpressiontrackerBegin100(s);
				inImpressiontrackerBegin100 = false;
			} else if (inClicktag) {
				adModel.setClicktag(s);
				inClicktag = false;
			}

			characterBuffer = new StringBuilder();
		}

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// SAX may split one element's text over several calls, so the chunks are appended, not
		// replaced.
		if (ch != null) {
			characterBuffer.append(ch, start, length);
		}
	}

}
