/*
 * Builds an item-plan lookup request, encrypts it, posts it to the subscription service and parses
 * the XML reply into an SsbFindPlanResponse. parseSsbFindPlanResponse drives the exchange and
 * hands this object to a SAX reader, which then calls startDocument, startElement, characters and
 * endElement in document order. The start callbacks create Asset, Item and Plan objects, attach
 * them to their parent lists at once and raise flags for the open element. The end callbacks copy
 * the buffered text into the current object and lower the flags. The flags, the three current
 * objects and the text buffer are instance state shared by all callbacks and are not reset between
 * calls.
 */
package com.gardario.android.tvulite.service;

import com.gardario.android.tvulite.model.SsbFindPlanResponse;
import com.gardario.android.tvulite.model.SsbFindPlanResponse.Assets;
import com.gardario.android.tvulite.model.SsbFindPlanResponse.Assets.Asset.Items;
import com.gardario.android.tvulite.model.SsbFindPlanResponse.Assets.Asset.Plans;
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

public class SsbFindPlanHandler extends DefaultTvuXmlHandler {
	static final String TAG = SsbFindPlanHandler.class.getSimpleName();
	
	private static final String X_SSB_FIND_PLAN_RESPONSE = "X_SSB_FIND_PLAN_RESPONSE";
	private static final String X_ASSETS = "ASSETS";
	private static final String X_MODE = "MODE";
	private static final String X_ASSET = "ASSET";
	private static final String X_ASSET_DESC = "DESC";
	private static final String X_ASSET_NAME = "NAME";
	private static final String X_ASSET_ITEMS = "ITEMS";
	private static final String X_ITEM = "ITEM";
	
	private static final String X_ITEM_CODE = "ITEM_CODE";
	private static final String X_ITEM_ID = "ITEM_ID";
	private static final String X_ITEM_NAME = "NAME";
	private static final String X_ASSET_PLANS = "PLANS";
	private static final String X_PLAN = "PLAN";
	
	private static final String X_PLAN_NAME = "NAME";
	private static final String X_PLAN_ST = "ST";	// start time
	private static final String X_PLAN_ET = "ET"; // end time
	private static final String X_PLAN_D = "D";	// duration
	private static final String X_PLAN_DU = "DU";	// duration unit, month/year
	private static final String X_PLAN_DP = "DP";
	private static final String X_PLAN_P = "P";
	private static final String X_PLAN_PD = "PD";	// price for prorata increase
	private static final String X_PLAN_PDU = "PDU";
	private static final String X_PLAN_PDP = "PDP";
	private static final String X_PLAN_AR = "AR";	// auto-renewal, 0/1
	
	private static final String XATT_ASSET_ID = "id";
	private static final String XATT_PLAN_ID = "id";
	
	/**
	 * Null until startDocument runs. It is what parseSsbFindPlanResponse returns, so it stays null
	 * when no reply was ever parsed on this instance.
	 */
	private SsbFindPlanResponse findPlan;
	
	/**
	 * NAME is a child of ASSET, ITEM and PLAN alike, so the outer flags inASSET, inITEM and inPLAN
	 * decide which object a NAME element fills.
	 */
	private boolean inASSET = false;
	private boolean inMODE = false;
	private boolean inASSETNAME = false;
	private boolean inASSETDESC = false;
	private boolean inITEM = false;
	private boolean inITEMCODE = false;
	private boolean inITEMID = false;
	private boolean inITEMNAME = false;
	private boolean inPLAN = false;
	private boolean inPLANNAME = false;
	private boolean inPLANST = false;
	private boolean inPLANET = false;
	private boolean inPLAND = false;
	private boolean inPLANDU = false;
	private boolean inPLANDP = false;
	private boolean inPLANP = false;
	private boolean inPLANPD = false;
	private boolean inPLANPDU = false;
	private boolean inPLANPDP = false;
	private boolean inPLANAR = false;
	
	/**
	 * These are the most recently started asset, item and plan. Each is added to its parent list
	 * when its start tag is seen, so the end callbacks only set fields on it.
	 */
	private Items.Item tempItem;
	private Assets.Asset tempAsset;
	private Plans.Plan tempPlan;
	
	
	/**
	 * Collects element text across calls, because a SAX parser may deliver the text of one element
	 * in several characters calls.
	 */
	private StringBuilder charactersBuffer = new StringBuilder();
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if(ch != null) {
			charactersBuffer.append(ch, start, length);
		}
	}
	
	@Override
	public void startDocument() throws SAXException {
		// The asset list is set up front so startElement can append to it, and a new response
		// replaces any left from an earlier parse.
		findPlan = new SsbFindPlanResponse();
		findPlan.setASSETS(new Assets());
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Text before a start tag, such as indentation, belongs to no element.
		charactersBuffer.setLength(0);
		localName = localName.trim();
		// Inside an asset, an open ITEM or PLAN routes field tags to that object. Otherwise the
		// tag either opens an item or plan or is an asset field.
		if (inASSET) {
			if (inITEM) {
				if (X_ITEM_CODE.equals(localName)) {
					inITEMCODE = true;
				}
				else if (X_ITEM_ID.equals(localName)) {
					inITEMID = true;
				}
				else if (X_ITEM_NAME.equals(localName)) {
					inITEMNAME = true;
				}
			} else if (inPLAN) {
				if (X_PLAN_NAME.equals(localName)) {
					inPLANNAME = true;
				}
				else if (X_PLAN_ST.equals(localName)) {
					inPLANST = true;
				}
				else if (X_PLAN_ET.equals(localName)) {
					inPLANET = true;
				}
				else if (X_PLAN_D.equals(localName)) {
					inPLAND = true;
				}
				else if (X_PLAN_DU.equals(localName)) {
					inPLANDU = true;
				}
				else if (X_PLAN_DP.equals(localName)) {
					inPLANDP = true;
				}
				else if (X_PLAN_P.equals(localName)) {
					inPLANP = true;
				}
				else if (X_PLAN_PD.equals(localName)) {
					inPLANPD = true;
				}
				else if (X_PLAN_PDU.equals(localName)) {
					inPLANPDU = true;
				}
				else if (X_PLAN_PDP.equals(localName)) {
					inPLANPDP = true;
				}
				else if (X_PLAN_AR.equals(localName)) {
					inPLANAR = true;
				}
			} else {
				if (X_ITEM.equals(localName)) {
					inITEM = true;
					// Items and plans are appended as they open, so the lists keep document order.
					// The Items and Plans containers are created on the first child.
					tempItem = new SsbFindPlanResponse.Assets.Asset.Items.Item();
					if (tempAsset.getItems() == null) {
						tempAsset.setItems(new Items());
					}
					tempAsset.getItems().getItem().add(tempItem);
				}
				else if (X_PLAN.equals(localName)) {
					inPLAN = true;
					tempPlan = new SsbFindPlanResponse.Assets.Asset.Plans.Plan();
					if (tempAsset.getPlans() == null) {
						tempAsset.setPlans(new Plans());
					}
					tempAsset.getPlans().getPlan().add(tempPlan);
					// The plan id is kept as the raw attribute string, which is null when the
					// attribute is absent.
					tempPlan.setId(attributes.getValue(XATT_PLAN_ID));
				}
				else if (X_ASSET_NAME.equals(localName)) {
					inASSETNAME = true;
				}
				else if (X_ASSET_DESC.equals(localName)) {
					inASSETDESC = true;
				}
			}
		} else {
			// Outside an asset, only ASSET and MODE are acted on; wrapper tags such as the root
			// and ASSETS pass through.
			if (X_ASSET.equals(localName)) {
				inASSET = true;
				tempAsset = new Assets.Asset();
				
				if (findPlan.getASSETS() == null) {
					findPlan.setASSETS(new Assets());
				}
				findPlan.getASSETS().getASSET().add(tempAsset);
				
				// A missing or non-numeric asset id makes Long.valueOf throw
				// NumberFormatException. That is not one of the exceptions caught around the
				// parse, so it propagates out of parseSsbFindPlanResponse.
				tempAsset.setId(Long.valueOf(attributes.getValue(XATT_ASSET_ID)));
			}
			else if (X_MODE.equals(localName)) {
				inMODE = true;
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		localName = localName.trim();
		// Stays null for an element with no text, so empty string fields are stored as null and
		// empty numeric fields are left unset.
		String characters = null;
		
		if(charactersBuffer.length() > 0) {
			characters = charactersBuffer.toString();
		}
		
		if (inASSET) {
			if (inITEM) {
				// A field flag is cleared on the next end tag without checking its name, which
				// works because field elements hold only text. In <ITEM><NAME>x</NAME></ITEM>, the
				// end of NAME clears inITEMNAME, and the end of ITEM then reaches the X_ITEM
				// branch.
				if (inITEMCODE) {
					inITEMCODE = false;
					tempItem.setItemCode(characters);
				}
				else if (inITEMID) {
					inITEMID = false;
					// Numeric fields parse the text as a decimal number without trimming: "12"
					// gives 12, but "12 " throws NumberFormatException.
					if (characters != null) {
						tempItem.setItemId(Long.valueOf(characters));
					}
				}
				else if (inITEMNAME) {
					inITEMNAME = false;
					tempItem.setName(characters);
				}
				else if (X_ITEM.equals(localName)) {
					inITEM = false;
				}
			} else if (inPLAN) {
				if (inPLANNAME) {
					inPLANNAME = false;
					tempPlan.setName(characters);
				}
				else if (inPLANST) {
					inPLANST = false;
					tempPlan.setST(characters);
				}
				else if (inPLANET) {
					inPLANET = false;
					tempPlan.setET(characters);
				}
				else if (inPLAND) {
					inPLAND = false;
					if (characters != null) {
						tempPlan.setD(Integer.valueOf(characters));
					}
				}
				else if (inPLANDU) {
					inPLANDU = false;
					if (characters != null) {
						tempPlan.setDU(Integer.valueOf(characters));
					}
				}
				else if (inPLANDP) {
					inPLANDP = false;
					tempPlan.setDP(characters);
				}
				else if (inPLANP) {
					inPLANP = false;
					if (characters != null) {
						tempPlan.setP(Integer.valueOf(characters));
					}
				}
				else if (inPLANPD) {
					inPLANPD = false;
					if (characters != null) {
						tempPlan.setPD(Integer.valueOf(characters));
					}
				}
				else if (inPLANPDU) {
					inPLANPDU = false;
					if (characters != null) {
						tempPlan.setPDU(Integer.valueOf(characters));
					}
				}
				else if (inPLANPDP) {
					inPLANPDP = false;
					tempPlan.setPDP(characters);
				}
				else if (inPLANAR) {
					inPLANAR = false;
					if (characters != null) {
						tempPlan.setAR(Integer.valueOf(characters));
					}
				}
				else if (X_PLAN.equals(localName)) {
					inPLAN = false;
				}
			} else if (inASSETNAME) {
				inASSETNAME = false;
				tempAsset.setName(characters);
			}
			else if (inASSETDESC) {
				inASSETDESC = false;
				tempAsset.setDesc(characters);
			}
			else if (X_ASSET.equals(localName)) {
				inASSET = false;
			}
		} else if (inMODE) {
			inMODE = false;
			// MODE text is parsed with no null check, so an empty or non-numeric MODE element
			// throws NumberFormatException.
			findPlan.setMODE(Integer.valueOf(characters));
		}
		
		// Clearing after every end tag keeps a closed element's text from prefixing the next
		// element's text.
		charactersBuffer = new StringBuilder();
	}

	public SsbFindPlanResponse parseSsbFindPlanResponse(String itemCode, long itemId, int mode) {

		String SERVICE_URL = "https://subscribe.service.example/svc/ssb/TransferServlet";
		HttpURLConnection conn = null;
		try {
			InputStream is = null;
			
			// itemId and mode are turned into decimal strings before they fill the request
			// template.
			String buffer = String.format(Constants.XML_TPL_SSB_FIND_PLAN, itemCode, itemId+"", mode+"");
			
			String enc = null;
			// If encryption fails, the error is only logged, and enc stays null and is still
			// passed to HttpHelper.
			try {
				enc = SecurityUtil.aes256Encrypt(buffer, KeyMgr.GetKeyByTag('N'));
			} catch (Exception e) {
				Log.e(TAG, "Failed to get aes enc key!");
			}
			// At most two connection attempts are made. The second runs only when the first
			// returns null, and conn can still be null afterwards.
			for (int i = 0; i < 2; i++) {
				conn = HttpHelper
						.openHttpConnection(SERVICE_URL, Constants.HTTP_POST, 5000, Constants.HTTP_PARAM_XML, enc);
				if (conn == null && i < 1) {
					continue;
				} else {
					break;
				}
			}

			// HttpURLConnection.getInputStream throws IOException for an error HTTP status, and
			// the outer catch logs it.
			if (conn != null) {
				is = conn.getInputStream();
			}

			// With no stream, nothing is parsed and findPlan keeps its previous value.
			if (is != null) {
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
							// Any external entity or DTD reference resolves to empty input, so
							// nothing outside the response is read.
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
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to find plans:" + e.getMessage());
		} finally {
			// The connection is released on every path, including after a caught error.
			if (conn != null)
				conn.disconnect();
		}
			
		return findPlan;
	}
	
}
