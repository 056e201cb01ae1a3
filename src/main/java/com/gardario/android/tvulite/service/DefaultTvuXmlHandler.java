/*
 * Shared base for SAX handlers that parse service responses: it holds the root-attribute names and
 * the success test that subclasses call from their own start-element callbacks.
 */
package com.gardario.android.tvulite.service;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public abstract class DefaultTvuXmlHandler extends DefaultHandler {

	protected static final String XATT_ROOT_DOCVER = "docver";
	protected static final String XATT_ROOT_RESULT = "result";
	protected static final String XATT_ROOT_TVUCODE = "tvucode";

	protected static final String RESULT_SUCCESS = "success";
	protected static final String RESULT_FAILURE = "failure";

	/**
	 * Returns true only when the "result" attribute equals "success", ignoring case, so a null
	 * attribute set, a missing attribute or "failure" all count as unsuccessful.
	 */
	protected static boolean isSuccess(Attributes attributes) {
		boolean result = false;
		if (attributes != null) {
			String resultStr = attributes.getValue(XATT_ROOT_RESULT);
			result = RESULT_SUCCESS.equalsIgnoreCase(resultStr);
		}
		return result;
	}
}
