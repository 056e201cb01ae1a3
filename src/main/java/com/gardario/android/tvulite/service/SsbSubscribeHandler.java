/*
 * Builds a subscribe request from a user id, asset id and plan id, encrypts it with AES-256 under
 * a key from KeyMgr, and posts it to the subscription servlet. The reply is streamed through this
 * same object, which acts as the SAX content handler. The SAX callbacks gather each element's
 * text, and each ERROR element's text is stored under its id attribute. parseSsbSubscribeResponse
 * returns that map once parsing ends. The map is never cleared, so a reused instance also returns
 * entries from earlier calls.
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
import java.net.HttpURLConnection;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SsbSubscribeHandler extends DefaultTvuXmlHandler 
{
	static final String TAG = SsbSubscribeHandler.class.getSimpleName();

	private boolean isSuccess = false;
	private boolean inERROR = false;
	/**
	 * Error text keyed by the ERROR id attribute; a repeated id overwrites the earlier text, and
	 * an ERROR without an id is stored under the null key, which HashMap allows.
	 */
	private final HashMap<String,String> errors = new HashMap<String,String>();
	private String currentErrorId = null;
	/**
	 * SAX may split one element's text across several characters() calls, so the pieces are
	 * appended here until endElement reads them.
	 */
	private StringBuilder charactersBuffer = new StringBuilder();

	private static final String X_SSB_SUBSCRIBE_RESPONSE = "X_SSB_SUBSCRIBE";
	private static final String X_ERRORS = "ERRORS";
	private static final String X_ERROR = "ERROR";

	private static final String XATT_ERROR_ID = "id";

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		if( ch != null)
		{
			charactersBuffer.append(ch,start,length);
		}
	}	

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		// Text before a start tag, such as indentation, belongs to no element.
		charactersBuffer.setLength(0);
		localName = localName.trim();
		if( X_SSB_SUBSCRIBE_RESPONSE.equals(localName) )
		{
			// Records the inherited success check on the root response element's attributes.
			isSuccess = isSuccess(attributes);
		}
		else if( X_ERROR.equals(localName) )
		{
			inERROR = true;
			// Attributes.getValue returns null when the id attribute is absent.
			currentErrorId = attributes.getValue(XATT_ERROR_ID);
		}		
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException 
	{
		localName = localName.trim();
		String chars = null;
		// An element with no text yields null rather than an empty string, so an empty ERROR maps
		// its id to null.
		if( charactersBuffer.length() > 0 )
		{
			chars = charactersBuffer.toString();
			// A fresh buffer keeps the text just read out of the next element's content.
			charactersBuffer = new StringBuilder();
		}

		if( X_ERROR.equals(localName) )
		{
			// Example: <ERROR id="5">Plan expired</ERROR> ends with errors holding "5" mapped to
			// "Plan expired".
			errors.put(currentErrorId, chars);
			currentErrorId = null;
			inERROR = false;
		}
	}

	/**
	 * Sends an encrypted subscribe request and parses the server's reply.
	 * Returns the errors reported by the server, keyed by error id.
	 * */
	public HashMap<String,String> parseSsbSubscribeResponse(long userId,Long assetId,String planId)
	{
		HttpURLConnection conn = null;

		try
		{
			InputStream is = null;

			// The user id is sent in hex, so a userId of 255 becomes "ff"; a null assetId becomes
			// the text "null" through string concatenation.
			String plainXml= String.format(Constants.XML_TPL_SSB_SUBSCRIBE,
						Long.toHexString(userId),
						assetId+"",
						planId);
			String encXml = null;
			try
			{
				encXml = SecurityUtil.aes256Encrypt(plainXml, KeyMgr.GetKeyByTag('N'));
			}
			catch(Exception e1)
			{
				Log.e(TAG,"Failed to get aes enc key!");
			}

			// At most two attempts; the loop stops at the first non-null connection.
			for( int i = 0; i < 2; i++ )
			{
				conn = HttpHelper.openHttpConnection(
						"https://subscribe.streamco.example/svc/ssb/TransferServlet", 
						Constants.HTTP_POST,
						5000,
						Constants.HTTP_PARAM_XML,
						encXml);
				if( conn == null)
				{
					continue;
				}
				else
				{
					break;
				}
			}
			
			if( conn != null )
			{
				is = conn.getInputStream();
			}

			try
			{

				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Turning off external general and parameter entities stops the parser from
				// fetching outside content named in the response.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xr.setContentHandler(this);
				xr.parse( new InputSource( new BufferedInputStream(is, 65536)) );
			} 
			catch (ParserConfigurationException e) 
			{
				Log.e(TAG, e.toString());
			} 
			catch (SAXException e) 
			{
				Log.e(TAG, e.toString());
			} 
			catch (IOException e) 
			{
				Log.e(TAG, e.toString());
			} 
			finally
			{
				if( is != null)
				{
					try
					{
						is.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch(IOException ioe)
		{
			Log.e(TAG,"Failed to subscribe:"+ioe.getMessage());
		}
		finally
		{
			if( conn != null)
			{
				conn.disconnect();
			}
		}

		// Parse and I/O failures are only logged, so the caller gets whatever errors were
		// collected before the failure.
		return errors;
	}

}
