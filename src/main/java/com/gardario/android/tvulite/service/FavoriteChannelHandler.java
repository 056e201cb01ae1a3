package com.gardario.android.tvulite.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.gardario.android.tvulite.provider.DataProvider;

public class FavoriteChannelHandler {

	public static boolean addFavorite(ContentResolver cr, long channelId) {
		boolean add = false;

		ContentValues values = new ContentValues();
		values.put("_id", channelId);
		values.put("fav",
				Long.valueOf(System.currentTimeMillis()));

		int count = cr.bulkInsert(
				Uri.withAppendedPath(DataProvider.CONTENT_URI,
						"tvudb/i/favorites"), new ContentValues[] { values });

		add = (count > 0);

		return add;
	}

	public static boolean removeFavorite(ContentResolver cr, long channelId) {
		boolean remove = false;

		String selection = "_id = ?";
		String[] selectionArgs = new String[] { channelId + "" };
		int count = cr.delete(Uri.withAppendedPath(DataProvider.CONTENT_URI,
				"tvudb/d/favorites"), selection, selectionArgs);

		remove = (count > 0);

		return remove;
	}
}
