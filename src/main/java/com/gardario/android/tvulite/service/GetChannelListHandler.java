/*
 * Parses a channel-list XML response with SAX and writes the result into the app's content
 * provider. The parser calls startElement, characters and endElement on this handler. Start tags
 * set the in* flags and open a fresh channel or group. Text is gathered in charactersBuffer, and
 * end tags copy it into the open object; on CH, GC or G they turn that object into a ContentValues
 * row kept in one of three lists. After parsing, parseGetChannelList bulk-inserts the channel
 * rows, then by the response type either stamps every channel with the new version time or removes
 * stale channels and rebuilds groups and group links.
 */
package com.gardario.android.tvulite.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.gardario.android.tvulite.model.Channel;
import com.gardario.android.tvulite.model.Group;
import com.gardario.android.tvulite.model.GroupChannel;
import com.gardario.android.tvulite.provider.DataProvider;
import com.gardario.android.tvulite.utility.Constants;
import com.gardario.android.tvulite.utility.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance holds all parse state in fields; only the three row lists are emptied by
 * parseGetChannelList, so flags, version and country values carry over to a later call.
 */
public class GetChannelListHandler extends DefaultHandler {
	
	private final static String TAG = GetChannelListHandler.class.getSimpleName();
	
	// Format of the version date in the channel list XML (GMT):
	// "yyyy-MM-dd HH:mm:ss"
	private boolean inCOUNTRY = false;
	/**
	 * Each in* flag is set by the start tag of the element of the same name and cleared by its end
	 * tag; endElement checks them in order to decide which field receives the buffered text, and
	 * child flags are set only while inCH or inG is true.
	 */
	private boolean inCH = false;
	private boolean inN = false;
	private boolean inD = false;
	private boolean inNUM = false;
	private boolean inT = false;
	private boolean inB = false;
	private boolean inC = false;
	private boolean inPL = false;
	private boolean inBP = false;
	private boolean inOAP = false;
	private boolean inVP = false;
	private boolean inG = false;
	private boolean inGC = false;
	
	/**
	 * Attributes of the root X_GET_CHANNEL_LIST_RESPONSE element; they stay null until that
	 * element is seen, and the getters expose them after a parse.
	 */
	private String currResult = null;
	private String currType = null;
	private String currVersion = null;
	private String currCountry = null;
	/**
	 * Version parsed to milliseconds since the epoch and written to every channel row as vt; a
	 * failed parse leaves the previous value, which is null on a new handler.
	 */
	private Long currVersionLong = null;
	private SimpleDateFormat versionDateFormat = null;
	
	/**
	 * Each CH and G start gives a new channel or group, so a field that an element omits stays
	 * empty. The link object is reused. Their values are copied into a new ContentValues when
	 * each element closes, so every stored row is a snapshot taken at that moment.
	 */
	private Channel currChannel = new Channel();
	private Group currGroup = new Group();
	private GroupChannel currGroupChannel = new GroupChannel();
	
	/**
	 * Rows gathered during parsing, only while cr is non-null; parseGetChannelList writes them out
	 * and empties them.
	 */
	private List<ContentValues> channelList = new ArrayList<ContentValues>();
	private List<ContentValues> groupList = new ArrayList<ContentValues>();
	private List<ContentValues> groupChannelList = new ArrayList<ContentValues>();
	
	/**
	 * Target of every insert, update and delete; when it is null, endElement collects no rows.
	 */
	private ContentResolver cr = null;
	
	/**
	 * SAX may deliver one text node in several characters calls, so the pieces are joined here
	 * until the end tag.
	 */
	private StringBuilder charactersBuffer = new StringBuilder();
	
	public GetChannelListHandler(ContentResolver cr) {
		this.cr = cr;
		
		versionDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The version string carries no zone, so it is read as GMT; without this the device's zone
		// would shift the stored millisecond value.
		versionDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (null != ch ) {
			charactersBuffer.append(ch, start, length);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		String elementName = localName.trim();
		
		// Only text gathered since the last start tag is here, so only leaf elements assign a
		// value; an element with empty text leaves its field as set at the CH or G start.
		if (charactersBuffer.length() > 0) {
			String chars = charactersBuffer.toString();
			
			// CH is checked first, then G, then COUNTRY; the child flags are cleared only further
			// down, so the flag of the element being closed is still set at this point.
			if (inCH) {
				if (inN) {
					currChannel.xN = chars;
				} else if (inD) {
					currChannel.xD = chars;
				} else if (inNUM) {
					currChannel.xNUM = chars;
				} else if (inT) {
					currChannel.xT = chars;
				} else if (inB) {
					// B, BP, OAP and VP text must be a plain decimal integer, with no surrounding
					// spaces; any other text makes Integer.valueOf throw NumberFormatException,
					// which stops the parse.
					currChannel.xB = Integer.valueOf(chars);
				} else if (inC) {
					currChannel.xC = chars;
				} else if (inPL) {
					currChannel.xPL = chars;
				} else if (inBP) {
					currChannel.xBP = Integer.valueOf(chars);
				} else if (inOAP) {
					currChannel.xOAP = Integer.valueOf(chars);
				} else if (inVP) {
					currChannel.xVP = Integer.valueOf(chars);
				}
			} else if (inG) {
				if (inGC) {
					// Each link row takes its group id from the enclosing G, read from that
					// element's ID attribute at its start tag.
					currGroupChannel.xG$ID = currGroup.xG$ID;
					currGroupChannel.xGC = Long.valueOf(chars);
				}
			} else if (inCOUNTRY) {
				currCountry = chars;
			}
			
			// A fresh builder after each use, so the next element starts with empty text.
			charactersBuffer = new StringBuilder();
		}
		
		// Flags are cleared only after the value above is stored, because the assignment chain
		// relies on them.
		if (inCH) {
			if ("N".equals(elementName)) {
				inN = false;
			} else if ("D".equals(elementName)) {
				inD = false;
			} else if ("NUM".equals(elementName)) {
				inNUM = false;
			} else if ("T".equals(elementName)) {
				inT = false;
			} else if ("B".equals(elementName)) {
				inB = false;
			} else if ("C".equals(elementName)) {
				inC = false;
			} else if ("PL".equals(elementName)) {
				inPL = false;
			} else if ("BP".equals(elementName)) {
				inBP = false;
			} else if ("OAP".equals(elementName)) {
				inOAP = false;
			} else if ("VP".equals(elementName)) {
				inVP = false;
			} else if ("CH".equals(elementName)) {
				inCH = false;
				if (null != cr) {
					ContentValues values = new ContentValues();
					// _id is FCHID shifted right by 12 bits while fchid keeps the full value; for
					// example FCHID 8192 gives _id 2, and FCHIDs that differ only in their low 12
					// bits share one _id.
					values.put("_id", currChannel.xFCHID >> 12);
					values.put("af", currChannel.xAF);
					values.put("fchid", currChannel.xFCHID);
					values.put("n_l", currChannel.xN$L);
					values.put("n", currChannel.xN);
					values.put("d_l", currChannel.xD$L);
					values.put("d", currChannel.xD);
					values.put("num", currChannel.xNUM);
					values.put("t", currChannel.xT);
					values.put("b", currChannel.xB);
					values.put("c", currChannel.xC);
					values.put("pl", currChannel.xPL);
					values.put("bp", currChannel.xBP);
					values.put("oap", currChannel.xOAP);
					values.put("vp", currChannel.xVP);
					// vt stamps the row with this response's version, which the update and delete
					// in parseGetChannelList compare against.
					values.put("vt", currVersionLong);
					
					channelList.add(values);
				}
			}
		} else if (inG) {
			if ("GC".equals(elementName)) {
				inGC = false;
				if (null != cr) {
					ContentValues values = new ContentValues();
					// g_id refers to a group row's _id, and gc holds the number read from the GC
					// text.
					values.put("g_id", currGroupChannel.xG$ID);
					values.put("gc",currGroupChannel.xGC);
					
					groupChannelList.add(values);
				}
			} else if ("G".equals(elementName)) {
				inG = false;
				if (null != cr) {
					ContentValues values = new ContentValues();
					values.put("_id", currGroup.xG$ID);
					values.put("g_n", currGroup.xG$N);
					values.put("g_s", currGroup.xG$S);
					
					groupList.add(values);
				}
			}
		} else if ("COUNTRY".equals(elementName)) {
			inCOUNTRY = false;
		}
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Text before a start tag, such as indentation, belongs to no element.
		charactersBuffer.setLength(0);
		
		// A CH start replaces currChannel, so fields from the previous channel cannot carry over;
		// AF and FCHID are optional and keep the Channel defaults when absent.
		if ("CH".equals(localName.trim())) {
			inCH = true;
			currChannel = new Channel();
			if (null != attributes.getValue("AF"))
				currChannel.xAF = Integer.valueOf(attributes.getValue("AF"));
			if (null != attributes.getValue("FCHID"))
				currChannel.xFCHID = Long.valueOf(attributes.getValue("FCHID"));
		} else if ("G".equals(localName.trim())) {
			inG = true;
			// A G start likewise opens a new Group; ID and S are parsed as integers only when
			// present, while N is stored as given, null if absent.
			currGroup = new Group();
			if (null != attributes.getValue("ID"))
				currGroup.xG$ID = Integer.valueOf(attributes.getValue("ID"));
			currGroup.xG$N = attributes.getValue("N");
			if (null != attributes.getValue("S"))
				currGroup.xG$S = Integer.valueOf(attributes.getValue("S"));
		} else if (inCH) {
			if ("N".equals(localName.trim())) {
				inN = true;
				// The L attribute of N and D is stored as n_l and d_l.
				currChannel.xN$L = attributes.getValue("L");
			} else if ("D".equals(localName.trim())) {
				inD = true;
				currChannel.xD$L = attributes.getValue("L");
			} else if ("NUM".equals(localName.trim())) {
				inNUM = true;
			} else if ("T".equals(localName.trim())) {
				inT = true;
			} else if ("B".equals(localName.trim())) {
				inB = true;
			} else if ("C".equals(localName.trim())) {
				inC = true;
			} else if ("PL".equals(localName.trim())) {
				inPL = true;
			} else if ("BP".equals(localName.trim())) {
				inBP = true;
			} else if ("OAP".equals(localName.trim())) {
				inOAP = true;
			} else if ("VP".equals(localName.trim())) {
				inVP = true;
			}
		} else if (inG) {
			if ("GC".equals(localName.trim())) {
				inGC = true;
			}
		} else if ("COUNTRY".equals(localName.trim())) {
			inCOUNTRY = true;
		} else if ("X_GET_CHANNEL_LIST_RESPONSE".equals(localName)) {
			currResult = attributes.getValue("result");
			currType = attributes.getValue("type");
			currVersion = attributes.getValue("version");
			// A version that does not match the pattern is only logged; currVersionLong then keeps
			// its earlier value.
			try {
				Date date = versionDateFormat.parse(currVersion);
				currVersionLong = date.getTime();
			} catch (ParseException e) {
				Log.e(TAG, "failed to parse version time in channel list " + currVersion);
			}
		}
	}
	
	/**
	 * Parses the stream with this object as content handler, then writes the collected rows; cr
	 * must be non-null, since it is used here without a check.
	 */
	public void parseGetChannelList(InputStream is) {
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
			
			// Parsing finishes before any provider call, so a malformed document ends in a
			// SAXException and nothing is written.
			xr.parse(new InputSource(new BufferedInputStream(is, 65536)));
			
			ContentValues[] channelContentArray = new ContentValues[channelList.size()];
			Log.d(TAG, "channel list to insert:" + channelList.size());
			// Channels are inserted before the type check, so the new rows already carry vt equal
			// to currVersionLong and are left alone by the update or delete that follows.
			int channelInserted = cr.bulkInsert(
					Uri.withAppendedPath(DataProvider.CONTENT_URI,
							"tvudb/i/channels"),
							channelList.toArray(channelContentArray));
			Log.d(TAG, "channel list insert done:" + channelInserted);
			channelList.clear();
			
			Log.d(TAG, "type:" + currType);
			// Increment: each channel row whose vt differs is set to this version, so rows absent
			// from this list are kept and stamped current; groups and links from an increment are
			// not written and are dropped in finally.
			if (Constants.XML_CHANNEL_LIST_TYPE_INCREMENT.equals(currType)) {
				ContentValues updateContent = new ContentValues();
				updateContent.put("vt", currVersionLong);
				int channelUpdated = cr.update(
						Uri.withAppendedPath(DataProvider.CONTENT_URI,
								"tvudb/u/channels"),
								updateContent,
								"vt <> ?",
								new String[] {
									currVersionLong.toString()
								});
				Log.d(TAG, "channel list update done:" + channelUpdated);
			} else if (Constants.XML_CHANNEL_LIST_TYPE_FULL.equals(currType)) {
				int channelDeleted = cr.delete(
						Uri.withAppendedPath(DataProvider.CONTENT_URI,
								"tvudb/d/channels"),
								"vt <> ?",
								new String[] {
									currVersionLong.toString()
								});
				Log.d(TAG, "channel list delete done:" + channelDeleted);
				
				int groupChannelDeleted = cr.delete(
						Uri.withAppendedPath(DataProvider.CONTENT_URI,
								"tvudb/d/groupchannels"),
								null,
								null);
				Log.d(TAG, "group channel delete done:" + groupChannelDeleted);
				
				int groupDeleted = cr.delete(
						Uri.withAppendedPath(DataProvider.CONTENT_URI,
								"tvudb/d/groups"),
								null,
								null);
				Log.d(TAG, "groups delete done:" + groupDeleted);
				
				// The "All" group, with the id of the default group filter and g_s -1, is put first
				// in the insert, ahead of the parsed groups.
				ContentValues values = new ContentValues();
				values.put("_id", Constants.DEF_FILTER_GRP);
				values.put("g_n", "All");
				values.put("g_s", -1);
				groupList.add(0, values);
				ContentValues[] groupContentArray = new ContentValues[groupList.size()];
				int groupInserted = cr.bulkInsert(
						Uri.withAppendedPath(DataProvider.CONTENT_URI,
								"tvudb/i/groups"),
								groupList.toArray(groupContentArray));
				Log.d(TAG, "groups insert done:" + groupInserted);
				groupList.clear();
				
				// Links are inserted after their groups, and were deleted before them above.
				ContentValues[] groupChannelContentArray = new ContentValues[groupChannelList.size()];
				int groupChannelInserted = cr.bulkInsert(
						Uri.withAppendedPath(DataProvider.CONTENT_URI,
								"tvudb/i/groupchannels"),
								groupChannelList.toArray(groupChannelContentArray));
				Log.d(TAG, "group channel insert done:" + groupChannelInserted);
				groupChannelList.clear();
			}
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		} catch (SAXException e) {
			Log.e(TAG, e.toString());
		} catch (ParserConfigurationException e) {
			Log.e(TAG, e.toString());
		} finally {
			// The lists are emptied on every exit, so a later call on the same handler starts
			// without leftover rows.
			channelList.clear();
			groupList.clear();
			groupChannelList.clear();
		}
	}

	/**
	 * Value of the root's result attribute from the last parse, null if the attribute or the root
	 * was absent.
	 */
	public String getCurrResult() {
		return currResult;
	}

	public String getCurrType() {
		return currType;
	}

	public String getCurrVersion() {
		return currVersion;
	}

	/**
	 * Text of the last COUNTRY element seen, null if there was none.
	 */
	public String getCurrCountry() {
		return currCountry;
	}
}
