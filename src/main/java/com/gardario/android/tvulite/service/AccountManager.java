/*
 * Keeps a single signed-in user's identity, channel map and feature set in static fields, all
 * guarded by one ReentrantLock that callers can also take through getUserLock. createAccount and
 * signin post XML to remote services, making up to two connection attempts, and hand the replies
 * to handler classes for parsing. A successful signin writes the account to SharedPreferences and
 * then fetches subscriptions. autoSignin replays remembered credentials, and when the service
 * can't be reached it calls localSignin, which restores the identity from preferences instead.
 * signin, autoSignin and syncUserSubscription call each other while holding the lock, so the lock
 * has to stay reentrant.
 */
package com.gardario.android.tvulite.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardario.android.tvulite.model.RdLogin;
import com.gardario.android.tvulite.model.Subscribes;
import com.gardario.android.tvulite.utility.Constants;
import com.gardario.android.tvulite.utility.HttpHelper;
import com.gardario.android.tvulite.utility.Log;
import com.gardario.android.tvulite.utility.SecurityUtil;
import com.gardario.tvukeys.KeyMgr;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringEscapeUtils;

public class AccountManager {
	static final String TAG = AccountManager.class.getSimpleName();
	
	// share preference related
	static final String PREFS_ACCOUNT_MANAGER = "PREFS_ACCOUNT_MANAGER";
	static final String PREF_REMEMBER         = "PREF_REMEMBER";
	static final String PREF_USER_STATE       = "PREF_USER_STATE";
	static final String PREF_USERID           = "PREF_USERID";
	static final String PREF_USERNAME         = "PREF_USERNAME";
	static final String PREF_PASSWORD         = "PREF_PASSWORD";
	static final String PREF_NICKNAME         = "PREF_NICKNAME";
	/**
	 * Erased by the same clear() calls; syncUserSubscription writes it again whenever the server
	 * reports feature 201.
	 */
	static final String PREF_FE_FULLVERSION    = "PREF_FE_FULLVERSION";
	
	// service user state
	public static final int USER_STATE_SIGNED_OUT = 0;
	public static final int USER_STATE_SIGNED_IN  = 1;

	// synchronization related
	private static ReentrantLock userLock           = new ReentrantLock();
	// user info
	private static int userState                          = USER_STATE_SIGNED_OUT;
	/**
	 * Null while signed out; localSignin sets it to -1 when no ID was stored.
	 */
	private static Long userId                            = null;
	private static String userEmail                       = null;
	private static String userNick                        = null;
	/**
	 * Full channel ID mapped to the string hasChannel returns; null until a subscription sync
	 * succeeds, and reset to null by signout.
	 */
	private static HashMap<Long, String> userChannels     = null;
	// user permission, corresponding to feature ID
	private static HashSet<Long> userFeatures             = null;
			
	
	// create new account
	public static synchronized HashMap<String, String> createAccount(String username, String nickname, String password, String repassword, boolean receivemail, String gender, String year) throws IOException {
		// Taken before the try so the finally block releases it exactly once, even when the
		// request fails.
		userLock.lock();
		
		HttpURLConnection conn = null;
		InputStream is         = null;
		HashMap<String, String> ret = null;
		try {
			// The username is lowercased, and the user-typed fields are XML-escaped so characters
			// such as < or & cannot break the template.
			String xmlText = String.format(Constants.XML_TPL_CREATE_ACCOUNT,
					StringEscapeUtils.escapeXml(username.toLowerCase()),
					StringEscapeUtils.escapeXml(nickname),
					StringEscapeUtils.escapeXml(password),
					StringEscapeUtils.escapeXml(repassword),
					gender, year, receivemail);
			String encryptedXml = null;
			
			// If encryption throws, the error is only logged and encryptedXml is still null when
			// the request below is sent.
			try {
				encryptedXml = SecurityUtil.aes256Encrypt(xmlText, KeyMgr.GetKeyByTag('N'));				
			} catch (Exception e) {
				Log.e(TAG, "Failed to get aes enc key!");
			}
			
			// A null connection counts as a failed attempt; after two nulls the method gives up.
			for (int reps = 0; reps < 2; reps++) {
				conn = HttpHelper.openHttpConnection("https://subscribe.vendor.example/svc/ssb/TransferServlet", Constants.HTTP_POST, 5000, Constants.HTTP_PARAM_XML, encryptedXml);		
				if (conn != null) break;
			}
			if (conn == null) {
				throw new IOException("No answer from the account service");
			}
			
			is = conn.getInputStream();
			
			if (is != null) {
				CreateAccountHandler creaccHandler = new CreateAccountHandler();
				// ret stays null if the connection gives no stream.
				ret = creaccHandler.parseCreateAccountResponse(is);
				is.close();
			}
		}
		catch (IOException ioe) {
			Log.e(TAG, "Failed do create account:" + ioe.getMessage());
			// Rethrown unchanged after logging, so callers receive the original IOException.
			throw ioe;
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
			
			userLock.unlock();
		}
		
		return ret;
	}

	// sign on user
	public static synchronized void signin(Context ctx, String userEmail, String userPassword, boolean remember) throws AccountLoginException {
		userLock.lock();
		
		// The outer finally runs the save-and-sync step and the unlock whether sign-in succeeded
		// or threw.
		try {
			HttpURLConnection conn = null;
			InputStream is         = null;
			RdLogin rdLogin        = null;
			try {
				for (int reps = 0; reps < 2; reps++) {
					String xmlStr = String.format(Constants.XML_TPL_RD_LOGIN,
							StringEscapeUtils.escapeXml(userEmail.toLowerCase()), StringEscapeUtils.escapeXml(userPassword));

					conn = HttpHelper.openHttpConnection("https://channel1.vendor.example/app/transferservlet", Constants.HTTP_POST, 5000, Constants.HTTP_PARAM_XML, xmlStr);
					if (conn != null) break;
				}
				// No answer on either attempt counts as an unreachable service.
				if (conn == null) {
					throw new IOException("No answer from the sign-in service");
				}
						
				is = conn.getInputStream();
				
				if (is != null) {
					// parse xml arg
					RdLoginHandler loginHandler = new RdLoginHandler();
					rdLogin = loginHandler.parseRdLogin(is);
					is.close();
				}
			}
			catch (IOException ioe) {
				Log.e(TAG, "Failed do login:" + ioe.getMessage());
				// The IOException is kept as the cause; autoSignin checks it to tell an
				// unreachable service apart from rejected credentials.
				throw new AccountLoginException("Failed to connect to service", ioe);
			}
			finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			
			// Both a missing reply and a server-side failure leave the user signed out; the
			// server's message is used when there is one.
			if (rdLogin == null || !rdLogin.isSuccess()) {
				userState = USER_STATE_SIGNED_OUT;
				throw new AccountLoginException(rdLogin != null ? rdLogin.getErrorMessage() : "Error opening service connection");
			}
			
			userId = rdLogin.getUserId();
			// Qualified because the parameter shadows the static field.
			AccountManager.userEmail = userEmail;
			userNick = rdLogin.getAlias();
			userState = USER_STATE_SIGNED_IN;
		}
		finally {
			// Only a signed-in state triggers saving and syncing; syncUserSubscription takes
			// userLock again, which is allowed because it is reentrant.
			if (userState == USER_STATE_SIGNED_IN) {
				signinSave(ctx, remember, userPassword);
				syncUserSubscription(ctx);
			}

			userLock.unlock();
		}		
	}	
	
	public static void signout(Context ctx) {
		userLock.lock();
		userId = null;
		userEmail = null;
		userNick = null;
		userState = USER_STATE_SIGNED_OUT;
		userChannels = null;
		userFeatures = null;
		// userState is already signed out here, so signoutSave stores that value and later calls
		// to autoSignin skip the stored account.
		signoutSave(ctx);
		userLock.unlock();
	}
	
	// sign in again with the remembered account
	public static synchronized void autoSignin(Context ctx) {
		userLock.lock();
		try {
			Log.d(TAG, "autoSignin");
			SharedPreferences prefs = ctx.getSharedPreferences(PREFS_ACCOUNT_MANAGER, 0);
			boolean prefRemember = prefs.getBoolean(PREF_REMEMBER, false);
			int wasInSignin = prefs.getInt(PREF_USER_STATE, USER_STATE_SIGNED_OUT);
			
			Log.d(TAG, "is signed in: " + userState + ", remember: " + prefRemember + ", was signed in: " + wasInSignin);		
			
			// Runs only when memory says signed out and the preferences hold both the remember
			// flag and a signed-in state.
			if (userState == USER_STATE_SIGNED_OUT && prefRemember && USER_STATE_SIGNED_IN == wasInSignin) {
				String _userEmail = prefs.getString(PREF_USERNAME, "");
				// Decrypted with the same null key argument that signinSave passed when it
				// encrypted the password.
				String _userPassword = SecurityUtil.aes256Decrypt(prefs.getString(PREF_PASSWORD, ""), null);
				// try to sign in again, fall back to local sign in when the service is unreachable
				try {
					signin(ctx, _userEmail, _userPassword, prefRemember);
				}
				catch (AccountLoginException e) {
					// Only network failures fall back to local data; rejected credentials leave
					// the user signed out with no further action.
					if (e.getCause() instanceof IOException) {
						Log.d(TAG, "Failed to connect signin while connecting");
						localSignin(ctx);
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Failed auto signin", e);
		}
		finally {
			userLock.unlock();
		}
	}
	
	// signed in with local stored sign-in information
	public static synchronized void localSignin(Context ctx) {
		userLock.lock();
		try {
			Log.d(TAG, "localSignin");
			SharedPreferences prefs = ctx.getSharedPreferences(PREFS_ACCOUNT_MANAGER, 0);
			boolean prefRemember = prefs.getBoolean(PREF_REMEMBER, false);
			int wasInSignin = prefs.getInt(PREF_USER_STATE, USER_STATE_SIGNED_OUT);
			
			// The same gate as autoSignin, so nothing is restored after an unremembered sign-in or
			// an explicit signout.
			if (prefRemember && USER_STATE_SIGNED_IN == wasInSignin) {
				userState = wasInSignin;
				userId    = prefs.getLong(PREF_USERID, -1);
				userEmail = prefs.getString(PREF_USERNAME, "");
				userNick  = prefs.getString(PREF_NICKNAME, "");
				
				// get subscriptions
				syncUserSubscription(ctx);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Failed local signin", e);
		}
		finally {
			userLock.unlock();
		}
	}
	
	// persist sign in information to local storage
	public static synchronized void signinSave(Context ctx, boolean remember, String password) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_ACCOUNT_MANAGER, 0);
		SharedPreferences.Editor editor = prefs.edit();
		
		// save only when remember account is checked
		editor.clear();
		// With remember off, only the flag is stored, so PREF_USER_STATE falls back to signed out
		// on the next read.
		if (!remember) {
			editor.putBoolean(PREF_REMEMBER, remember);
		} else {
			editor.putBoolean(PREF_REMEMBER, remember);
			// putLong unboxes userId, so it must be non-null; this holds after a successful
			// signin.
			editor.putLong(PREF_USERID, userId);
			editor.putString(PREF_USERNAME, userEmail);
			editor.putString(PREF_PASSWORD, SecurityUtil.aes256Encrypt(password, null));
			editor.putString(PREF_NICKNAME, userNick);
			editor.putInt(PREF_USER_STATE, userState);
		}
		editor.commit();
	}
	
	// remove sign in information from local storage
	public static synchronized void signoutSave(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_ACCOUNT_MANAGER, 0);
		SharedPreferences.Editor editor = prefs.edit();
		// remove all sign-in information from storage
		editor.clear();		
		// Written after clear() so the stored state matches the in-memory state.
		editor.putInt(PREF_USER_STATE, userState);
		editor.commit();
	}
	
	// load persistent locally saved subscriptions
	public static void loadLocalUserSubscription(Context ctx) {
		Log.d(TAG, "load local persistent subscriptions");
		SharedPreferences prefs = ctx.getSharedPreferences(AccountManager.PREFS_ACCOUNT_MANAGER, 0);
		if (prefs.contains(PREF_FE_FULLVERSION)) {
			// 201 is the full version feature
			Log.d(TAG, "load local feature 201");
			// Only feature 201 is added; the set is created if needed and other entries are left
			// as they are.
			if (userFeatures == null) {
				userFeatures = new HashSet<Long>();
			}
			userFeatures.add(201L);
		}
	}
	
	// synchronize service subscriptions
	public static void syncUserSubscription(Context ctx) {
		userLock.lock();
		Log.d(TAG, "synchronize user subscriptions");
		
		// When the user is signed out, nothing is fetched and the method only takes and releases
		// the lock.
		if (USER_STATE_SIGNED_IN == userState) {
			HttpURLConnection conn = null;
			InputStream is = null;
			
			try {
				String xmlText = String.format("<X_GET_SUBSCRIBED_CHANNELS event=\"getSubscribedChannels\" docver=\"2.0\"><USERID>%1$s</USERID></X_GET_SUBSCRIBED_CHANNELS>",
						Long.toHexString(userId));

				conn = HttpHelper.openHttpConnection("https://channel1.vendor.example/list/all", "POST", 5000, "xmltext", xmlText);
				
				// With no connection, is stays null, so the current maps are kept and no local
				// fallback happens.
				if (conn != null) {
					is = conn.getInputStream();
				}
				if (is != null) {
					// parse xml arg
					GetSubscribedChannelsHandler ssbListHandler = new GetSubscribedChannelsHandler();
					Subscribes subscribes = ssbListHandler.parseGetSubscribedChannels(is);
					
					if (subscribes != null) {
						// Both collections are replaced as a whole by the server's view.
						userChannels   = subscribes.getChannels();
						userFeatures   = subscribes.getFeatures();
						
						// save full version feature (201) to preference
						if (hasFeature(201L)) {
							SharedPreferences prefs = ctx.getSharedPreferences(AccountManager.PREFS_ACCOUNT_MANAGER, 0);
							// Written only once; readers check only that the key exists, so the
							// stored value 201 is never read back.
							if (!prefs.contains(PREF_FE_FULLVERSION)) {
								SharedPreferences.Editor edt = prefs.edit();
								edt.putInt(PREF_FE_FULLVERSION, 201);
								edt.commit();
							}
						}
					} else {
						loadLocalUserSubscription(ctx);
					}
				}
			}
			catch (IOException ioe) {
				Log.e(TAG, "Failed do subscription synchronize:" + ioe.getMessage());
				// A network failure still grants the full version if it was recorded earlier.
				loadLocalUserSubscription(ctx);
			}
			finally {
				if(is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		
		userLock.unlock();
	}
		
	// reentrant lock
	public static ReentrantLock getUserLock() {
		// Callers that read several user fields together can hold this lock to see them all from
		// one sign-in.
		return userLock;
	}
	
	public static int getUserState() {
		return userState;
	}
	
	public static Long getUserId() {
		return userId;
	}
	
	public static String getUserEmail() {
		return userEmail;
	}
	
	public static String getUserNick() {
		return userNick;
	}
	
	public static String hasChannel(Long fullChId) {
		String preFixId = null;
		userLock.lock();
		if (userChannels != null) {
			// Returns null both before any sync and for channels the user lacks.
			preFixId = userChannels.get(fullChId);
		}
		userLock.unlock();
		return preFixId;
	}
	
	public static boolean hasFeature(Long feId) {
		Log.v(TAG, "check feature");
		boolean has = false;
		userLock.lock();
		// Answers false until syncUserSubscription or loadLocalUserSubscription has filled the
		// set.
		if (userFeatures == null) {
			Log.w(TAG, "feature not synchronized from server");
		} else {
			has = userFeatures.contains(feId);
			Log.d(TAG, "feature " + feId + " [" + has + "]");
		}
		userLock.unlock();
		
		return has;
	}
}
