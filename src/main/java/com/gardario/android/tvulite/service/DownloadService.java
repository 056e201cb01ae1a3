/*
 * Bound service that keeps files fetched by URL in a directory the caller names, and downloads
 * missing ones on a small thread pool. A client calls download: if a finished file for the URL is
 * already on disk it gets that path at once. Otherwise a background job is queued and the call
 * returns null, so the client must ask again later to find the finished file. A finished file is
 * named by the URL's digest followed by the digest of its byte length, which lets a lookup tell
 * finished files from partial ones.
 */
package com.gardario.android.tvulite.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.gardario.android.tvulite.utility.Constants;
import com.gardario.android.tvulite.utility.HttpHelper;
import com.gardario.android.tvulite.utility.Log;
import com.gardario.android.tvulite.utility.MyThreadFactory;
import com.gardario.android.tvulite.utility.SecurityUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloadService extends Service {

	static final String TAG = DownloadService.class.getSimpleName();

	/**
	 * Used as both the core and the maximum pool size, so at most two downloads run at once and
	 * any further ones wait in the executor's queue.
	 */
	private static final int DEFAULT_POOL_SIZE = 2;

	ThreadPoolExecutor executor;

	private final DownloadServiceStub downloadServiceBinder = new DownloadServiceStub();

	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate");
		super.onCreate();
		if (executor == null) {
			executor = (ThreadPoolExecutor) Executors
					.newFixedThreadPool(DEFAULT_POOL_SIZE, new MyThreadFactory());
			executor.setMaximumPoolSize(DEFAULT_POOL_SIZE);
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestory");
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "onBind");
		// A binder is returned only when the intent action equals the interface's class name; any
		// other action gets null and the bind fails.
		return (IDownloadService.class.getName().equals(intent.getAction())) ? downloadServiceBinder : null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	private class DownloadServiceStub extends IDownloadService.Stub {

		@Override
		public String download(String url, String path) throws RemoteException {
			Log.v(TAG, "download");
			/*
			 * File name is <digest><len_digest>: <digest> is the md5 of the url,
			 * <len_digest> is the md5 of the file size
			 */

			File dir = new File(path);
			// Makes sure the path is a directory, replacing a plain file of the same name.
			if (dir.exists()) {
				if (!dir.isDirectory()) {
					dir.delete();
					dir.mkdirs();
				}
			} else {
				dir.mkdirs();
			}
			final String urlHash = SecurityUtil.md5Encrypt(url);
			File[] adFiles = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					// Only 64-character names that start with the URL hash are candidates; the
					// temporary name used while downloading has a dot and a thread id in place of
					// the second digest.
					if (filename.length() == 64 && filename.startsWith(urlHash)) {
						return true;
					}

					return false;
				}
			});
			File foundFile=null;
			if (adFiles != null) {
				for (int i = 0; i < adFiles.length; i++) {
					String flenHash = SecurityUtil.md5Encrypt(adFiles[i]
							.length() + "");
					// A file counts as complete only if its name ends with the digest of its
					// current size; the first match is kept and any other complete copy for the
					// same URL is deleted.
					if (adFiles[i].getName().endsWith(flenHash)) {
						if(foundFile==null){
							foundFile=adFiles[i];
						}else{
							adFiles[i].delete();
						}
					}
				}
			}
			if (foundFile != null) {
				Log.d(TAG, "found, file already exists.");
				foundFile.setLastModified(System.currentTimeMillis());
				return foundFile.getAbsolutePath();
			}
			
			// download file
			final String downloadUrl=url;
			// The download runs on the pool, so this method returns null right away and the file
			// appears under its final name only after the job finishes.
			executor.execute(new Runnable() {

				@Override
				public void run() {
					File df = null;
					HttpURLConnection conn = null;
					try {
						Log.d(TAG, "download start...");
						// Each worker writes its own temporary file, so a second download of the
						// same URL cannot delete or mix into the first one's.
						df = new File(dir, urlHash + "." + Thread.currentThread().getId());
						if (df.exists()) {
							df.delete();
						}
						
						df.createNewFile();

						ByteBuffer buffer = ByteBuffer
								.allocate(65536);

						FileOutputStream fos = new FileOutputStream(df);
						conn = HttpHelper.openHttpConnection(downloadUrl, Constants.HTTP_GET, 5000);
						FileChannel och = fos.getChannel();
						ReadableByteChannel ich = Channels.newChannel(conn.getInputStream());

						// Each pass reads up to 64 KiB into the buffer, flips it so the write sees
						// just the bytes read, then clears it for the next read; a read of 0 or -1
						// ends the copy.
						while (ich.read(buffer) > 0) {
							buffer.flip();

							och.write(buffer);
							buffer.clear();
						}
						
						och.close();
						ich.close();
						
						// Renaming to the URL hash plus the hash of the written length gives the
						// name the lookup above accepts as complete; until then the lookup never
						// returns this file.
						df.renameTo(new File(dir,urlHash+SecurityUtil.md5Encrypt(df.length()+"")));
						// download OK
						Log.d(TAG, "download completed!");
					} catch (IOException e) {
						// On an I/O failure the partial temporary file is removed, so no
						// half-written file stays behind.
						Log.e(TAG, "error downloading", e);
						df.delete();
					}finally{
						if(conn!=null){
							// Releases the connection whether the copy succeeded or failed.
							conn.disconnect();
						}
					}
				}
			});
			return null;
		}

	}

}
