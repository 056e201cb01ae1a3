/*
 * Holds the application's fixed settings as static final values: service endpoint URLs,
 * String.format templates for the XML requests sent to those services, codes placed into or
 * compared with those requests, filter defaults and the two language tables. The templates use
 * positional specifiers such as %1$s, so each argument lands where its number says whatever the
 * call order; XML_TPL_REGISTER_CC takes fourteen of them. String.format inserts arguments as they
 * are, with no XML escaping, so a value holding '<' or '&' changes the markup around it. LANG_CODE
 * and LANG_TITLE are parallel arrays, so an entry added to one must be added at the same index in
 * the other.
 */
package com.gardario.android.tvulite.utility;

import android.os.Build;

/**
 * Holds no instance state, and every field is public, static and final. Each int or String field
 * set from a compile-time constant expression is copied into the class files of the code that
 * reads it, so a changed value reaches a caller only once that caller is recompiled.
 * XML_TPL_CHECK_UPDATE and DEF_FILTER_LANG are not constant expressions, because they read
 * Build.VERSION.SDK_INT and an array element. They are set when this class is first initialized,
 * and XML_TPL_CHECK_UPDATE keeps the API level of the device it runs on, e.g. PRODUCT_PLATFORM
 * Android_8 on level 8.
 */
public class Constants
{
	/** Application min version */
	public static final int		APP_MIN_SDK				= 5;

	/**
	 * This is the release name that goes with APP_MIN_SDK, since API level 5 is the Android 2.0
	 * release. Change the two together, or they describe different minimums.
	 */
	public static final String	APP_MIN_SDK_RELEASE		= "2.0";

	/** Android App Package */
	public static final String	APP_PACKAGE				= "com.gardario.android.tvulite";

	/** Web Service of Updating */
	public static final String	URL_UPDATE_SERVICE		= "http://update.mediavendor.example/updateservice/checkupdate";

	/** Web Service of Channel/ */
	public static final String	URL_CHANNEL_SERVICE		= "http://channel1.mediavendor.example/list/all";

	/** Web Service of Front Transaction */
	public static final String	URL_FRONT_SERVICE		= "https://channel1.mediavendor.example/app/transferservlet";

	/** Web Service of SSB */
	public static final String	URL_SSB_SERVICE			= "https://subscribe.mediavendor.example/svc/ssb/TransferServlet";

	/** Web Service of Static Channel List */
	public static final String	URL_CHANNEL_LIST		= "http://channel1.mediavendor.example/list/all";

	/** Web Service of Dynamic Channel List */
	public static final String	URL_CHANNEL_DYNAMIC_LIST	= "http://channel1.mediavendor.example/list/live";

	/**
	 * These are values for the MODE element, which is the third placeholder of
	 * XML_TPL_SSB_FIND_PLAN. Formatted through %3$s, the int 1 becomes the text 1 and 0 becomes 0.
	 */
	public static final int		SSB_FIND_PLAN_MODE_DEFAULT		= 1;
	/**
	 * Zero also serves as SSB_PROMO_FALSE, SSB_AUTO_RENEW_FALSE and UPDATE_FORCE_UPGRADE_FALSE.
	 * One is shared by the default mode, SSB_PROMO_TRUE, SSB_AUTO_RENEW_TRUE and
	 * UPDATE_FORCE_UPGRADE_TRUE. A bare 0 or 1 therefore does not show which setting it belongs
	 * to, so compare against the named constant of the matching group.
	 */
	public static final int		SSB_FIND_PLAN_MODE_ALL			= 0;

	/** Language codes, index 0 means all languages */
	public static final String[]	LANG_CODE				=
																	{ "", "af", "sq", "am", "ar",
		                                                                    "hy", "az", "eu", "be",
		                                                                    "bh", "bn", "bs", "br",
		                                                                    "bg", "km", "ca", "zh",
		                                                                    "co", "hr", "cs", "da",
		                                                                    "nl", "en", "eo", "et",
		                                                                    "fo", "tl", "fi", "fr",
		                                                                    "fy", "gl", "ka", "de",
		                                                                    "el", "gn", "gu", "iw",
		                                                                    "hi", "hu", "is", "id",
		                                                                    "ia", "ga", "it", "ja",
		                                                                    "jw", "kn", "kk", "ko",
		                                                                    "ku", "ky", "lo", "la",
		                                                                    "lv", "ln", "lt", "mk",
		                                                                    "ms", "ml", "mt", "mr",
		                                                                    "mo", "mn", "ne", "no",
		                                                                    "oc", "or", "ps", "fa",
		                                                                    "pl", "pt", "pa", "qu",
		                                                                    "ro", "rm", "ru", "gd",
		                                                                    "sr", "sh", "st", "sn",
		                                                                    "sd", "si", "sk", "sl",
		                                                                    "so", "es", "su", "sw",
		                                                                    "sv", "tg", "ta", "tt",
		                                                                    "te", "th", "ti", "to",
		                                                                    "tr", "tk", "tw", "ug",
		                                                                    "uk", "ur", "uz", "vi",
		                                                                    "cy", "xh", "yi", "yo",
		                                                                    "zu"				};
	/** Language titles, matching LANG_CODE by index */
	public static final String[]	LANG_TITLE				=
																	{ "All Languages",
		                                                                    "Afrikaans        ",
		                                                                    "Albanian         ",
		                                                                    "Amharic          ",
		                                                                    "Arabic           ",
		                                                                    "Armenian         ",
		                                                                    "Azerbaijani      ",
		                                                                    "Basque           ",
		                                                                    "Belarusian       ",
		                                                                    "Bihari           ",
		                                                                    "Bengali          ",
		                                                                    "Bosnian          ",
		                                                                    "Breton           ",
		                                                                    "Bulgarian        ",
		                                                                    "Cambodian        ",
		                                                                    "Catalan          ",
		                                                                    "Chinese          ",
		                                                                    "Corsican         ",
		                                                                    "Croatian         ",
		                                                                    "Czech            ",
		                                                                    "Danish           ",
		                                                                    "Dutch            ",
		                                                                    "English          ",
		                                                                    "Esperanto        ",
		                                                                    "Estonian         ",
		                                                                    "Faroese          ",
		                                                                    "Filipino(Tagalog)",
		                                                                    "Finnish          ",
		                                                                    "French           ",
		                                                                    "Frisian          ",
		                                                                    "Galician         ",
		                                                                    "Georgian         ",
		                                                                    "German           ",
		                                                                    "Greek            ",
		                                                                    "Guarani          ",
		                                                                    "Gujarati         ",
		                                                                    "Hebrew           ",
		                                                                    "Hindi            ",
		                                                                    "Hungarian        ",
		                                                                    "Icelandic        ",
		                                                                    "Indonesian       ",
		                                                                    "Interlingua      ",
		                                                                    "Irish            ",
		                                                                    "Italian          ",
		                                                                    "Japanese         ",
		                                                                    "Javanese         ",
		                                                                    "Kannada          ",
		                                                                    "Kazakh           ",
		                                                                    "Korean           ",
		                                                                    "Kurdish          ",
		                                                                    "Kyrgyz           ",
		                                                                    "Laothian         ",
		                                                                    "Latin            ",
		                                                                    "Latvian          ",
		                                                                    "Lingala          ",
		                                                                    "Lithuanian       ",
		                                                                    "Macedonian       ",
		                                                                    "Malay            ",
		                                                                    "Malayalam        ",
		                                                                    "Maltese          ",
		                                                                    "Marathi          ",
		                                                                    "Moldavian        ",
		                                                                    "Mongolian        ",
		                                                                    "Nepali           ",
		                                                                    "Norwegian        ",
		                                                                    "Occitan          ",
		                                                                    "Oriya            ",
		                                                                    "Pashto           ",
		                                                                    "Persian          ",
		                                                                    "Polish           ",
		                                                                    "Portuguese       ",
		                                                                    "Punjabi          ",
		                                                                    "Quechua          ",
		                                                                    "Romanian         ",
		                                                                    "Romansh          ",
		                                                                    "Russian          ",
		                                                                    "Scots Gaelic     ",
		                                                                    "Serbian          ",
		                                                                    "Serbo-Croatian   ",
		                                                                    "Sesotho          ",
		                                                                    "Shona            ",
		                                                                    "Sindhi           ",
		                                                                    "Sinhalese        ",
		                                                                    "Slovak           ",
		                                                                    "Slovenian        ",
		                                                                    "Somali           ",
		                                                                    "Spanish          ",
		                                                                    "Sundanese        ",
		                                                                    "Swahili          ",
		                                                                    "Swedish          ",
		                                                                    "Tajik            ",
		                                                                    "Tamil            ",
		                                                                    "Tatar            ",
		                                                                    "Telugu           ",
		                                                                    "Thai             ",
		                                                                    "Tigrinya         ",
		                                                                    "Tonga            ",
		                                                                    "Turkish          ",
		                                                                    "Turkmen          ",
		                                                                    "Twi              ",
		                                                                    "Uighur           ",
		                                                                    "Ukrainian        ",
		                                                                    "Urdu             ",
		                                                                    "Uzbek            ",
		                                                                    "Vietnamese       ",
		                                                                    "Welsh            ",
		                                                                    "Xhosa            ",
		                                                                    "Yiddish          ",
		                                                                    "Yoruba           ",
		                                                                    "Zulu             ",
																	};

	/** Stream URI template */
	public static final String	URL_TPL_TVUP			= "tvup://ps1.mediavendor.example:3940/%1$d.0.0.0";

	/** Screenshot URL template */
	public static final String	URL_TPL_SCREENSHOT		= "http://images.mediavendor.example/cs/s/%1$d_s.jpg";

	/**
	 * This is the default for the group filter, the int member of the DEF_FILTER_ defaults. As a
	 * compile-time constant it is copied into every class that uses it, so changing it means
	 * recompiling those users.
	 */
	public static final int		DEF_FILTER_GRP			= 9999;							// 9999

	/**
	 * This is the default search filter text. Being a String literal, it is interned and shares
	 * one instance with other identical literals. Text built at run time is a different object, so
	 * compare such text with equals rather than ==.
	 */
	public static final String	DEF_FILTER_SEARCH		= "";								// ""

	/**
	 * This copies LANG_CODE[0], the entry whose title is LANG_TITLE[0], "All Languages". It is
	 * read during static initialization, which runs in declaration order, so LANG_CODE must stay
	 * declared above this line. Moved below, the array would still be null here and class
	 * initialization would fail.
	 */
	public static final String	DEF_FILTER_LANG			= Constants.LANG_CODE[0];			// ""

	/** Android Application Code */
	public static final String	APP_CODE				= "AndTVUP";

	/** Update Service request template */
	public static final String	XML_TPL_CHECK_UPDATE	= "<X_UPDATE version=\"1.0\"><PRODUCT_CODE>"
																+ APP_CODE
																+ "</PRODUCT_CODE><PRODUCT_PLATFORM>Android_"
																+ Build.VERSION.SDK_INT
																+ "</PRODUCT_PLATFORM><PRODUCT_VERSION>%1$s</PRODUCT_VERSION></X_UPDATE>";

	/** Channel List template */
	public static final String	XML_TPL_CHANNEL_LIST	= "<X_GET_CHANNEL_LIST docver=\"3.0\" version=\"%1$s\" language=\"en-us\" event=\"getChannelList\"><APP>TVUAndroid</APP><FULL_USER_ID></FULL_USER_ID><USERNAME></USERNAME><PASSWORD></PASSWORD></X_GET_CHANNEL_LIST>";

	/** Dynamic Channel List template */
	public static final String	XML_TPL_CHANNEL_DYNAMIC_LIST	= "<X_GET_CHANNEL_DYNAMIC_LIST event=\"getChannelDynamicList\" version=\"%1$s\" docver=\"2.0\"></X_GET_CHANNEL_DYNAMIC_LIST>";

	/** SSB feature item id of the full Android version */
	public static final int		SSB_ITEM_ID_FE_TVUANDROID_FULL	= 201;								// 201
	/** SSB Item Code, Subscription(feature) */
	public static final String	SSB_ITEM_CODE_FEATURE			= "FE";								// FE
	/** SSB Item Code, Subscription(channel) */
	public static final String	SSB_ITEM_CODE_CHANNEL			= "CH";
	/** SSB Subscription Type */
	public static final String	SSB_TYPE_SUB					= "S";								// S
	/** SSB Subscription Type */
	public static final String	SSB_TYPE_FREE					= "F";								// F
	/** SSB Subscription value of promo */
	public static final int		SSB_PROMO_TRUE					= 1;								// 1
	/** SSB Subscription value of promo */
	public static final int		SSB_PROMO_FALSE					= 0;								// 0

	/** SSB Subscription(checking) template */
	public static final String	XML_TPL_SSB_CHECK				= "<X_SSB_CHECK event=\"check\" docver=\"1.0\"><USER_ID>%1$s</USER_ID><ITEM_CODE>%2$s</ITEM_CODE><ITEM_ID>%3$s</ITEM_ID></X_SSB_CHECK>";

	/** SSB find the plans(findPlan) template */
	public static final String	XML_TPL_SSB_FIND_PLAN			= "<X_SSB_FIND_PLAN event=\"findPlan\" docver=\"1.0\"><ITEM_CODE>%1$s</ITEM_CODE><ITEM_ID>%2$s</ITEM_ID><MODE>%3$s</MODE></X_SSB_FIND_PLAN>";

	/** SSB Subscription(charging) template */
	public static final String	XML_TPL_SSB_SUBSCRIBE			= "<X_SSB_SUBSCRIBE event=\"subscribe\" docver=\"1.0\" ><USER_ID>%1$s</USER_ID><ASSET_ID>%2$s</ASSET_ID><PLAN_ID>%3$s</PLAN_ID><CC_NUM></CC_NUM></X_SSB_SUBSCRIBE>";

	/** SSB auto renew setting : TRUE */
	public static final int		SSB_AUTO_RENEW_TRUE				= 1;								// 1

	/** SSB auto renew setting : FALSE */
	public static final int		SSB_AUTO_RENEW_FALSE			= 0;								// 0

	// =========================[ Front Service Request Template
	// Areas]=========================================
	/** Front request : GET_SUBSCRIBED_CHANNELS template */
	public static final String	XML_TPL_GET_SUBSCRIBED_CHANNELS	= "<X_GET_SUBSCRIBED_CHANNELS event=\"getSubscribedChannels\" docver=\"2.0\"><USERID>%1$s</USERID></X_GET_SUBSCRIBED_CHANNELS>";

	/** Front request : GET_CC template */
	public static final String	XML_TPL_GET_CC					= "<X_GET_CC event=\"getCc\" docver=\"1.0\"><USER_ID>%1$s</USER_ID><PASSWORD></PASSWORD></X_GET_CC>";

	/** Front request : REGISTER_CC template */
	public static final String	XML_TPL_REGISTER_CC				= "<X_REGISTER_CC event=\"registerCc\" docver=\"1.0\">" + "<USER_ID>%1$s</USER_ID>"
																		+ "<FIRST_NAME>%2$s</FIRST_NAME>"
																		+ "<LAST_NAME>%3$s</LAST_NAME>"
																		+ "<CARD_TYPE>%4$s</CARD_TYPE>"
																		+ "<CARD_NUM>%5$s</CARD_NUM>"
																		+ "<EXP_YYYY>%6$s</EXP_YYYY>"
																		+ "<EXP_MM>%7$s</EXP_MM>" + "<CVV>%8$s</CVV>"
																		+ "<ADDRESS>%9$s</ADDRESS>"
																		+ "<COUNTRY>%10$s</COUNTRY>"
																		+ "<CITY>%11$s</CITY>"
																		+ "<STATE>%12$s</STATE>"
																		+ "<ZIPCODE>%13$s</ZIPCODE>"
																		+ "<PHONE>%14$s</PHONE>"
																		+ "</X_REGISTER_CC>";

	/** RD login request template */
	public static final String	XML_TPL_RD_LOGIN				= "<X_RD_LOGIN event=\"rdLoginRequest\" docver=\"2.0\">"
																		+ "<USERNAME>%1$s</USERNAME>"
																		+ "<PASSWORD>%2$s</PASSWORD>"
																		+ "</X_RD_LOGIN>";

	/** Create account request template */
	public static final String	XML_TPL_CREATE_ACCOUNT			= "<X_CREATE_ACCOUNT event=\"createAccount\" docver=\"1.0\">" +
																		"<USERNAME>%1$s</USERNAME>" +
																		"<NICKNAME>%2$s</NICKNAME>" +
																		"<PASSWORD>%3$s</PASSWORD>" +
																		"<RE_PASSWORD>%4$s</RE_PASSWORD>" +
																		"<GENDER>%5$s</GENDER>" +
																		"<YEAR_OF_BIRTH>%6$s</YEAR_OF_BIRTH>" +
																		"<RECEIVE_MAIL>%7$s</RECEIVE_MAIL>" +
																		"</X_CREATE_ACCOUNT>";

	/** message definition of service response result */
	public static final String	XML_RESULT_SUCCESS				= "success";

	/**
	 * The two channel list type values are plain lower-case strings. A String.equals comparison
	 * against them matches only exact case, so "Full" matches neither.
	 */
	public static final String	XML_CHANNEL_LIST_TYPE_FULL		= "full";

	public static final String	XML_CHANNEL_LIST_TYPE_INCREMENT	= "increment";

	/**
	 * HttpHelper compares the method with this value case-sensitively. Only this exact value
	 * appends the parameters to the URL.
	 */
	public static final String	HTTP_GET						= "GET";
	/**
	 * HttpHelper compares the method with this value case-sensitively. Only this exact value
	 * writes the parameters as the request body.
	 */
	public static final String	HTTP_POST						= "POST";
	/** HTTP parameter name carrying the XML request */
	public static final String	HTTP_PARAM_XML					= "xmltext";

	/**
	 * This is the default favourites filter, the boolean member of the DEF_FILTER_ defaults. Like
	 * them, it is a compile-time constant that is copied into callers.
	 */
	public static final boolean	DEF_FILTER_FAV					= false;

	/**
	 * The status values are written as bit masks: NONE has no bits set and INVISIBLE is bit 0. A
	 * status built with | is tested with (status & CHANNEL_STATUS_INVISIBLE) != 0. Masking with
	 * NONE always gives 0, so NONE can only be tested with ==, and a further flag would take the
	 * next free bit, 0x0002.
	 */
	public final static int		CHANNEL_STATUS_NONE				= 0x0000;
	public final static int		CHANNEL_STATUS_INVISIBLE		= 0x0001;

	/**
	 * The force-upgrade setting is coded as an int rather than a boolean. Test it with == against
	 * these names; a value such as 2 equals neither of them.
	 */
	public final static int		UPDATE_FORCE_UPGRADE_TRUE		= 1;									// TRUE
	public final static int		UPDATE_FORCE_UPGRADE_FALSE		= 0;									// FALSE

	/**
	 * This and the next URL are page links, not service endpoints. The tvu.server override in
	 * HttpHelper rewrites only URLs that pass through HttpHelper.httpConnection.
	 */
	public static final String	APP_URL_DMCA_NOTICE				= "http://pages.mediavendor.example/doc/DMCA_Notice.html";

	public static final String	APP_URL_ABOUT_TVU				= "http://www.mediavendor.example";

	/**
	 * The trial length is two minutes in milliseconds: 1000 * 60 * 2 = 120000, well inside the int
	 * range. Added to a long such as System.currentTimeMillis(), it is widened to long without
	 * loss.
	 */
	public final static int	APP_LITE_TRIAL_TIME_IN_MILLIS	= (1000 * 60 * 2);

}
