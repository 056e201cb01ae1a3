/*
 * Reads a binary channel-status stream, turns each record into a row and stores the batch through
 * the content provider. An 8-byte header comes first: one byte of document version, three bytes of
 * content length and four bytes of version time in seconds. Six-byte records follow, each holding
 * a four-byte full channel id, a qc byte and a status byte. At end of stream the rows are
 * bulk-inserted, and rows stamped with a different version time are deleted, so the table keeps
 * only the latest snapshot.
 */
package com.gardario.android.tvulite.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.gardario.android.tvulite.provider.DataProvider;
import com.gardario.android.tvulite.utility.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class GetChannelDynamicListHandler {
	public static final String TAG = GetChannelDynamicListHandler.class
			.getSimpleName();

	private List<ContentValues> dChannelList = new ArrayList<ContentValues>();
	private ContentResolver cr = null;

	/**
	 * Formats the version time as a GMT date string for getCurrVersion; the value stays empty
	 * until a header has been read.
	 */
	private SimpleDateFormat versionDateFormat = null;
	private String currVersion = "";

	public GetChannelDynamicListHandler(ContentResolver cr) {
		this.cr = cr;
		versionDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		versionDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public String getCurrVersion() {
		return currVersion;
	}

	public void parseGetChannelDynamicList(InputStream is) {

		BufferedInputStream bufis = new BufferedInputStream(is, 64 * 1024);

		int round = 0;
		long versionTime = 0;
		byte[] b8 = new byte[8];
		byte[] b1 = new byte[1];
		byte[] b3 = new byte[3];
		byte[] b4 = new byte[4];

		try {
			int bytesRead = 0;
			// offlen is how many bytes the current header or record still needs, and bytesRead is
			// how many are already in b8. For example, a read that returns 5 of the 8 header bytes
			// sets offlen to 3, and the next read fills b8 from offset 5.
			int offlen = 8;
			while (true) {
				bytesRead += bufis.read(b8, bytesRead, offlen);

				// End of stream at a record boundary leaves bytesRead at -1, which triggers the
				// final store.
				if (bytesRead == -1) {
					if (dChannelList.size() > 0) {
						ContentValues[] contentValues = new ContentValues[dChannelList
								.size()];
						cr.bulkInsert(
								Uri.withAppendedPath(
										DataProvider.CONTENT_URI,
										"tvudb/i/dchannels"),
								dChannelList.toArray(contentValues));
						dChannelList.clear();

						// Deleting rows whose vt differs from this stream's version removes
						// channels that are absent from the new snapshot.
						int cntDynaDel = cr.delete(
								Uri.withAppendedPath(DataProvider.CONTENT_URI,
										"tvudb/d/dchannels"),
								"vt <> ?",
								new String[] { versionTime + "" });
						Log.d(TAG, "channel dynamic data deleted : "
								+ cntDynaDel);
					}
					break;
				}

				switch (round) {
				case 0: {
					if (bytesRead < 8) {
						offlen = 8 - bytesRead;
						continue;
					}

					System.arraycopy(b8, 0, b1, 0, 1);
					// BigInteger reads a byte array as signed big-endian, so a byte of 0xFF gives
					// -1 and a four-byte value above 0x7FFFFFFF comes out negative.
					int docVer = (new BigInteger(b1)).intValue();
					Log.d(TAG, "doc version : " + docVer);

					System.arraycopy(b8, 1, b3, 0, 3);
					long length = (new BigInteger(b3)).longValue();
					Log.d(TAG, "content length : " + length);

					// A content length of 4 or less means there is no version time, and the method
					// returns without storing anything.
					if (length > 4) {
						System.arraycopy(b8, 4, b4, 0, 4);
						versionTime = (new BigInteger(b4)).longValue();

						// Seconds are multiplied by 1000 for the millisecond formatter, so 86400
						// formats as "1970-01-02 00:00:00".
						currVersion = versionDateFormat.format(versionTime
								* 1000);
						bytesRead = 0;
						offlen = 6;
					} else {
						return;
					}
					break;
				}
				default: {

					if (bytesRead < 6) {
						offlen = 6 - bytesRead;
						continue;
					}

					System.arraycopy(b8, 0, b4, 0, 4);
					long fullChannelId = (new BigInteger(b4)).longValue();

					System.arraycopy(b8, 4, b1, 0, 1);
					int qc = b1[0];

					System.arraycopy(b8, 5, b1, 0, 1);
					int status = b1[0];

					ContentValues values = new ContentValues();
					// The row id is the full channel id shifted right by 12 bits, so 0x5003 gives
					// 5, while fchid keeps the full value.
					values.put("_id", fullChannelId >> 12);
					values.put("fchid", fullChannelId);
					values.put("qc", qc);
					values.put("vt", versionTime);
					values.put("status", status);

					dChannelList.add(values);

					bytesRead = 0;
					offlen = 6;
					break;
				}
				}

				round++;
			}
		} catch (IOException e) {
			Log.e(TAG, "error getting dynamic channel list : " + e.getMessage());
			e.printStackTrace();
		}
	}
}
