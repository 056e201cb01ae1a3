package com.gardario.android.tvulite.service;

import com.gardario.android.tvulite.utility.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads the XML reply to an account-creation request with SAX. It records whether the root element
 * reports success and collects each ERROR element's text keyed by its id attribute.
 * parseCreateAccountResponse runs the parse with this object as content handler, closes the stream
 * and returns the error map. Parse failures are only logged, and the method throws only when the
 * reply yielded neither success nor any error.
 */
public class CreateAccountHandler extends DefaultTvuXmlHandler {
    static final String TAG = CreateAccountHandler.class.getSimpleName();

    /**
     * Set from the root element's attributes by the inherited isSuccess check; it stays false if
     * that element never appears.
     */
    private boolean isSuccess = false;

    private boolean inERROR = false;
    /**
     * Error text by id. A repeated id keeps the last text, and an ERROR without an id is stored
     * under the null key, which HashMap allows.
     */
    private final HashMap<String,String> errors = new HashMap<String, String>();
    private String currentErrorId = null;

    private static final String X_CREATE_ACCOUNT_RESP = "X_CREATE_ACCOUNT_RESP";
    private static final String X_ERRORS = "ERRORS";
    private static final String X_ERROR = "ERROR";
    private static final String XATT_ERROR_ID = "id";
    private StringBuilder charactersBuffer = new StringBuilder();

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
        if(X_CREATE_ACCOUNT_RESP.equals(elementName)) {
            isSuccess = isSuccess(attributes);
        } else if (X_ERROR.equals(elementName)) {
            inERROR=true;
            currentErrorId = attributes.getValue(XATT_ERROR_ID);
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String name) throws SAXException {
        String elementName = localName.trim();
        String chars = null;
        // The buffer is taken only when non-empty. For <ERROR id="e1">Name taken</ERROR> the map
        // gains e1 with "Name taken", while an ERROR with no text maps its id to null.
        if (charactersBuffer.length() > 0) {
            chars = charactersBuffer.toString();
            charactersBuffer = new StringBuilder();
        }

        if (X_ERROR.equals(elementName)) {
            errors.put(currentErrorId, chars);
            currentErrorId = null;
            inERROR=false;
        }
    }

    /**
     * The server's errors by id; empty only when the server reported success. A reply that could
     * not be read throws.
     */
    public HashMap<String,String> parseCreateAccountResponse(InputStream is) throws IOException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // parser does not support these features
            }

            xr.setContentHandler(this);

            // Reads through a 64 KiB buffer; parse callbacks fill isSuccess and errors as the
            // stream is read.
            xr.parse(new InputSource(new BufferedInputStream(is, 65536)));
        } catch (ParserConfigurationException e) {
            Log.e(TAG, e.toString());
        } catch (SAXException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } finally {
            // The stream is closed here whether or not parsing worked, so the caller must not
            // reuse it.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A partial parse that recorded success or any error still returns normally, even when a
        // failure was logged above.
        if (!isSuccess && errors.isEmpty()) {
            throw new IOException("No account creation result in the reply");
        }
        return errors;
    }
}
