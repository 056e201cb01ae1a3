/*
 * Asks an update service whether a newer build exists and reads its XML reply into an
 * UpdateResponse. parseUpdateResponse posts the app version as an XML order, then streams the
 * reply through a SAX reader that uses this object as its content handler. startElement sets one
 * flag per recognised element and reads its attributes, and characters buffers text. endElement
 * stores that text for whichever flag is set and clears the flag. Each FILE element adds an
 * UpdateFile entry, and its FILE_URL children add URLs to it. None of these fields is reset
 * between calls, so a second call on one instance builds on the first reply's data.
 */
package com.gardario.android.tvulite.service;

import com.gardario.android.tvulite.model.UpdateResponse;
import com.gardario.android.tvulite.utility.Constants;
import com.gardario.android.tvulite.utility.HttpHelper;
import com.gardario.android.tvulite.utility.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CheckUpdateHandler extends DefaultHandler {
    static final String TAG = CheckUpdateHandler.class.getSimpleName();

    /**
     * Text seen since the last tag. It is cleared at each start tag and replaced after each end
     * tag.
     */
    private StringBuilder charactersBuffer = new StringBuilder();
    /**
     * One flag per recognised element. endElement tests them in a fixed order and acts only on the
     * first one set.
     */
    private boolean inPRODUCTLATESTVERSION;
    private boolean inPRODUCTFORCEUPGRADE;
    private boolean inPRODUCTFEATURE;
    private boolean inFILE;
    private boolean inFILEURL;

    private UpdateResponse updateResponse = new UpdateResponse();
    /**
     * The entry for the FILE being read. It is null between FILE elements, which makes the next
     * FILE start a new entry.
     */
    private UpdateResponse.UpdateFile currentUpdateFile;

    private static final String X_PRODUCT_LATEST_VERSION = "PRODUCT_LATEST_VERSION";
    private static final String X_PRODUCT_FORCE_UPGRADE = "PRODUCT_FORCE_UPGRADE";
    private static final String X_PRODUCT_FEATURE = "PRODUCT_FEATURE";
    private static final String X_FILE = "FILE";
    private static final String X_FILE_URL = "FILE_URL";
    private static final String X_ATT_BUILD = "build";
    private static final String X_ATT_FILE_NAME = "name";
    private static final String X_ATT_FILE_SIZE = "size";
    private static final String X_ATT_FILE_CHECKSUM = "checksum";

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (null != ch) {
            charactersBuffer.append(ch, start, length);
        }
    }

    @Override
    public void startElement(final String uri, final String localName, final String name,
                             final Attributes attributes) throws SAXException {
        // Text before a start tag, such as indentation, belongs to no element.
        charactersBuffer.setLength(0);
        String elementName = localName.trim();

        if (X_PRODUCT_LATEST_VERSION.equals(elementName)) {
            inPRODUCTLATESTVERSION = true;
            String attBuild = attributes.getValue(X_ATT_BUILD);
            updateResponse.setBuild(attBuild);
        } else if (X_PRODUCT_FORCE_UPGRADE.equals(elementName)) {
            inPRODUCTFORCEUPGRADE = true;
        } else if (X_PRODUCT_FEATURE.equals(elementName)) {
            inPRODUCTFEATURE = true;
        } else if (X_FILE.equals(elementName)) {
            String attName = attributes.getValue(X_ATT_FILE_NAME);
            String attSize = attributes.getValue(X_ATT_FILE_SIZE);
            String attChecksum = attributes.getValue(X_ATT_FILE_CHECKSUM);

            if (null == currentUpdateFile) {
                // The new entry joins the response list before its fields are set, so the setters
                // below fill the listed object.
                currentUpdateFile = new UpdateResponse.UpdateFile();
                updateResponse.getFiles().add(currentUpdateFile);
            }
            currentUpdateFile.setName(attName);
            // The size attribute is read as a decimal long, so size="1048576" gives 1048576L.
            currentUpdateFile.setSize(Long.valueOf(attSize));
            currentUpdateFile.setChecksum(attChecksum);
            inFILE = true;
        } else if (X_FILE_URL.equals(elementName)) {
            inFILEURL = true;
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String name) throws SAXException {
        // Text that is absent or empty becomes null, so an element without text stores null.
        String chars = null;
        if (charactersBuffer.length() > 0) {
            chars = charactersBuffer.toString();
        }
        // Flags are tested instead of the closing tag's name. For
        // <FILE><FILE_URL>a</FILE_URL><FILE_URL>b</FILE_URL></FILE>, each FILE_URL end adds one
        // URL, giving a and b, and the FILE end then clears the entry.
        if (inPRODUCTLATESTVERSION) {
            updateResponse.setLatestVersion(chars);
            inPRODUCTLATESTVERSION = false;
        } else if (inPRODUCTFORCEUPGRADE) {
            // True only when the trimmed text parses to the same int as the constant; missing text
            // gives false.
            updateResponse.setForceUpgrade(null != chars && Constants.UPDATE_FORCE_UPGRADE_TRUE == Integer.valueOf(chars.trim()));
            inPRODUCTFORCEUPGRADE = false;
        } else if (inPRODUCTFEATURE) {
            updateResponse.setFeature(chars);
            inPRODUCTFEATURE = false;
        } else if (inFILE) {
            if (inFILEURL) {
                currentUpdateFile.getUrls().add(chars);
                inFILEURL = false;
            } else {
                currentUpdateFile = null;
                inFILE = false;
            }
        }

        charactersBuffer = new StringBuilder();
    }

    public UpdateResponse parseUpdateResponse(String appVersion) {
        HttpURLConnection conn = null;
        try {
            InputStream is = null;
            // The order body is the check-update template filled with appVersion.
            String orderXml = String.format(Constants.XML_TPL_CHECK_UPDATE, appVersion);
            // try to open the connection up to two times
            for (int i = 0; i < 2; i++) {
                // Each attempt has a 5-second timeout, and the loop stops at the first non-null
                // connection. An IOException from an attempt skips any further attempt and reaches
                // the outer catch.
                conn = HttpHelper.openHttpConnection("https://update.streamco.example/updateservice/checkupdate",
                        Constants.HTTP_POST, 5000,
                        Constants.HTTP_PARAM_XML, orderXml);
                if (null != conn) {
                    break;
                }
            }
            if (null != conn) {
                is = conn.getInputStream();
            }

            // With no stream nothing is parsed, and the response built so far is returned.
            if (null != is) {
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    try {
                        // Turning off external entities keeps the reader from loading outside
                        // documents named in the reply.
                        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (SAXException e) {
                        // parser does not support these features
                    }

                    xr.setContentHandler(this);

                    xr.parse(new InputSource(new BufferedInputStream(is, 65536)));
                } catch (ParserConfigurationException e) {
                    // A parser configuration failure keeps the response as built. SAX and I/O
                    // failures below set it to null, so callers must handle a null result.
                    Log.e(TAG, e.toString());
                } catch (SAXException e) {
                    Log.e(TAG, e.toString());
                    updateResponse = null;
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                    updateResponse = null;
                } finally {
                    if (null != is) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to check for update:" + e.getMessage());
            updateResponse = null;
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
        return updateResponse;
    }
}
