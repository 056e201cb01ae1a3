package com.gardario.android.tvulite.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.gardario.android.tvulite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads snapshot images in the background through HttpHelper, with a memory cache and a disk
 * cache under the app's cache dir. Each view carries the URL it waits for (key_imageloader_url)
 * and its pending task (key_imageloader_task), so a recycled row never shows another row's image.
 */
public class ImageLoader {
	static final String TAG = ImageLoader.class.getSimpleName();

	private static LruCache<String, Bitmap> memCache;
	private static File diskDir;
	private static ExecutorService executor;

	public static synchronized void initialize(Context ctx) {
		if (memCache == null) {
			memCache = new LruCache<String, Bitmap>(64);
			executor = Executors.newFixedThreadPool(2, new MyThreadFactory());
		}
		diskDir = new File(ctx.getCacheDir(), "images");
		diskDir.mkdirs();
	}

	public static void start(String url, ImageView view) {
		load(url, view, false);
	}

	/**
	 * Shows the image only when a cache has it; nothing is downloaded.
	 */
	public static void startCacheOnly(String url, ImageView view) {
		load(url, view, true);
	}

	private static void load(final String url, final ImageView view, final boolean cacheOnly) {
		Future<?> pending = (Future<?>) view.getTag(R.id.key_imageloader_task);
		if (pending != null) {
			pending.cancel(false);
		}
		view.setTag(R.id.key_imageloader_url, url);
		view.setTag(R.id.key_imageloader_task, null);
		Bitmap bitmap = memCache.get(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		view.setImageResource(R.drawable.img_snapshot_load);
		view.setTag(R.id.key_imageloader_task, executor.submit(new Runnable() {
			@Override
			public void run() {
				final File file = fetch(url, cacheOnly);
				view.post(new Runnable() {
					@Override
					public void run() {
						// the view may have been bound to another URL meanwhile
						if (!url.equals(view.getTag(R.id.key_imageloader_url))) {
							return;
						}
						view.setTag(R.id.key_imageloader_task, null);
						// decoded here on the UI thread; the snapshots are small
						Bitmap loaded = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
						if (loaded != null) {
							memCache.put(url, loaded);
							view.setImageBitmap(loaded);
						} else if (!cacheOnly) {
							view.setImageResource(R.drawable.img_snapshot_none);
						}
					}
				});
			}
		}));
	}

	/**
	 * The cached file of the URL, downloaded first unless cacheOnly; null when there is none.
	 */
	private static File fetch(String url, boolean cacheOnly) {
		File file = new File(diskDir, SecurityUtil.md5Encrypt(url));
		if (!file.exists() && !cacheOnly) {
			download(url, file);
		}
		return file.exists() ? file : null;
	}

	private static void download(String url, File file) {
		HttpURLConnection conn = null;
		File tmp = new File(file.getPath() + ".tmp");
		try {
			conn = HttpHelper.openHttpConnection(url, Constants.HTTP_GET, 5000);
			if (conn == null) {
				return;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			tmp.renameTo(file);
		} catch (IOException e) {
			Log.w(TAG, "failed to load image " + url);
			tmp.delete();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
