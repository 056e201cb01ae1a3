/*
 * Adds and removes favourite channels through the app's content provider, choosing insert or
 * delete by the path segments appended to the provider URI. Each method returns true when at least
 * one row was affected.
 */
package com.gardario.android.tvulite.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.gardario.android.tvulite.provider.DataProvider;

public class FavoriteChannelHandler {

	public static boolean addFavorite(ContentResolver cr, long channelId) {
		ContentValues values = new ContentValues();
		values.put("_id", channelId);
		// The current time in milliseconds is stored as the favourite value, recording when the
		// channel was added.
		values.put("fav", System.currentTimeMillis());

		int count = cr.bulkInsert(
				Uri.withAppendedPath(DataProvider.CONTENT_URI,
						"tvudb/i/favorites"), new ContentValues[] { values });

		return count > 0;
	}

	public static boolean removeFavorite(ContentResolver cr, long channelId) {
		String selection = "_id = ?";
		String[] selectionArgs = new String[] { channelId + "" };
		int count = cr.delete(Uri.withAppendedPath(DataProvider.CONTENT_URI,
				"tvudb/d/favorites"), selection, selectionArgs);

		return count > 0;
	}
}
