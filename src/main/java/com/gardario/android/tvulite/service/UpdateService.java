/*
 * Checks the server for a newer app version and downloads its package, reusing a local copy whose
 * SHA-512 matches. It then opens UpdateControlActivity with the package path. onStartCommand
 * records whether the check is manual and which version the user chose to ignore, then posts
 * MSG_CHECK to the handler. The handler, under the lock, moves state out of idle and starts an
 * UpdateChecker or UpdateDownloader thread. The checker calls onUpdateCheckComplete, which posts
 * MSG_DOWNLOAD with the first file's details. The downloader calls onUpdateDownloadComplete, which
 * resets state and stops the foreground notification and the service. Bound clients can register
 * callbacks in a RemoteCallbackList.
 */
package com.gardario.android.tvulite.service;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.activity.UpdateControlActivity;
import com.gardario.android.tvulite.model.UpdateResponse;
import com.gardario.android.tvulite.utility.AppUtil;
import com.gardario.android.tvulite.utility.Constants;
import com.gardario.android.tvulite.utility.HttpHelper;
import com.gardario.android.tvulite.utility.Log;
import com.gardario.android.tvulite.utility.SecurityUtil;
import com.gardario.android.tvulite.utility.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Entry point to check/download update.
 * */
public class UpdateService extends Service
{
	static final String TAG = UpdateService.class.getSimpleName();

	// start types
	public static final int START_AUTO_CHECK = 0;
	/**
	 * A manual check shows the update screen even for a version the user chose to ignore.
	 */
	public static final int START_MANUAL_CHECK = 1;

	public static final String INTENT_KEY_START_TYPE = "INTENT_KEY_START_TYPE";
	/**
	 * Holds the version name that automatic checks must not offer again.
	 */
	public static final String PREF_KEY_IGNORE_VERSION = "PREF_KEY_IGNORE_VERSION";

	private boolean manualCheck;
	private String mIgnoreVer;

	/**
	 * Only STATE_IDLE accepts a new check or download message; the completion methods set state
	 * back to idle.
	 */
	static final int STATE_IDLE = 0;
	static final int STATE_CHECK = 1;
	static final int STATE_DOWNLOAD = 2;

	UpdateServiceHandler handler = new UpdateServiceHandler();
	/**
	 * RemoteCallbackList tracks remote binder callbacks and drops those whose process has died.
	 */
	private final RemoteCallbackList<IUpdateServiceCallback> mCallbacks = new RemoteCallbackList<IUpdateServiceCallback>();

	/**
	 * Serializes the handler's test of state and its change, so two queued messages cannot both
	 * start a worker.
	 */
	private ReentrantLock lock = new ReentrantLock();

	private int state = STATE_IDLE;

	/**
	 * Details of the pending download, copied from the MSG_DOWNLOAD bundle.
	 */
	private String fileUrl;
	private String fileName;
	private long fileSize;
	private String fileChecksum;
	/**
	 * fileFeature and fileVersion are set when a newer version is found and read later when the
	 * update screen is opened.
	 */
	private String fileFeature;

	private String fileVersion;

	private final UpdateServiceStub updateServiceBinder = new UpdateServiceStub();

	private class UpdateServiceStub extends IUpdateService.Stub
	{

		@Override
		public void registerCallback(IUpdateServiceCallback cb) throws RemoteException
		{
			if (cb != null)
			{
				mCallbacks.register(cb);
			}

		}

		@Override
		public void unregisterCallback(IUpdateServiceCallback cb) throws RemoteException
		{
			if (cb != null)
			{
				mCallbacks.unregister(cb);
			}

		}
	}

	private class UpdateServiceHandler extends Handler
	{
		public static final int MSG_CHECK = 1;
		public static final int MSG_DOWNLOAD = 2;

		public static final String FILE_URL = "FILE_URL";
		public static final String FILE_NAME = "FILE_NAME";
		public static final String FILE_SIZE = "FILE_SIZE";
		public static final String FILE_CHECKSUM = "FILE_CHECKSUM";

		@Override
		public void handleMessage(Message msg)
		{
			lock.lock();
			try
			{
				switch (msg.what)
				{
				case MSG_CHECK:
					// A check requested while another check or a download runs is dropped, not
					// queued.
					if (state == STATE_IDLE)
					{
						state = STATE_CHECK;
						Thread chkT = new Thread(new UpdateChecker());
						chkT.start();
					}
					else
					{
						Log.d(TAG, "MSG_CHECK ignored, state is: " + state);
					}
					break;
				case MSG_DOWNLOAD:
					if (state == STATE_IDLE)
					{
						state = STATE_DOWNLOAD;

						fileUrl = msg.getData().getString(FILE_URL);
						fileName = msg.getData().getString(FILE_NAME);
						fileSize = msg.getData().getLong(FILE_SIZE);
						fileChecksum = msg.getData().getString(FILE_CHECKSUM);

						Thread dldT = new Thread(new UpdateDownloader(fileUrl, fileName, fileSize, fileChecksum));
						dldT.start();
					}
					else
					{
						Log.d(TAG, "MSG_DOWNLOAD ignored, state is: " + state);
					}
					break;
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
			finally
			{
				lock.unlock();
			}
		}
	}

	private class UpdateChecker implements Runnable
	{
		public UpdateChecker()
		{
		};

		@Override
		public void run()
		{
			// startForeground keeps the service running while the network check and download run.
			showNotification();

			UpdateResponse resp = null;

			try
			{
				CheckUpdateHandler chkUpdtHandler = new CheckUpdateHandler();
				resp = chkUpdtHandler.parseUpdateResponse(AppUtil.getVersionName(getApplicationContext()));
			}
			catch (Exception e)
			{
				Log.w(TAG, "failed to do update check", e);
			}
			finally
			{
				// Runs even when the check throws, with resp still null, so state returns to idle
				// and the service stops.
				onUpdateCheckComplete(resp);
			}

		}
	}

	/**
	 * Async downloader.
	 * */
	private class UpdateDownloader implements Runnable
	{
		private String url;
		private String fileName;
		private long size;
		private String checksum;

		public UpdateDownloader(String url, String fileName, long size, String checksum)
		{
			this.url = url;
			this.fileName = fileName;
			this.size = size;
			this.checksum = checksum;
		}

		@Override
		public void run()
		{
			// download package or check local directories first.
			String filePath = null;

			File foundFile = null;

			// If a plain file occupies the package directory path, it is deleted and replaced by a
			// directory.
			File dir = new File("/sdcard/tvuplayer/udpate/");
			if (dir.exists())
			{
				if (dir.isDirectory() == false)
				{
					dir.delete();
					dir.mkdirs();
				}
			}
			else
			{
				dir.mkdirs();
			}

			String downloadUrl = url;

			// Only a file whose name equals the expected package name is considered.
			File[] packageFiles = dir.listFiles(new FilenameFilter()
			{

				@Override
				public boolean accept(File dir, String filename)
				{
					if (filename.equals(fileName))
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			});

			if (packageFiles != null)
			{
				for (int i = 0; i < packageFiles.length; i++)
				{
					try
					{
						// Hex SHA-512 digests are compared case-insensitively; a copy that does
						// not match is deleted so a partial or stale file is never reused.
						String fileHash = SecurityUtil.encrypt2HexStr(packageFiles[i], "SHA-512");
						if (checksum.equalsIgnoreCase(fileHash))
						{
							// found, just use this file.
							foundFile = packageFiles[i];
						}
						else
						{
							// checksum failed, delete this file
							packageFiles[i].delete();
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "error process downloaded package", e);
					}
				}
			}

			// A verified local copy skips the network entirely.
			if (foundFile != null)
			{
				Log.d(TAG, "found, update file already exists.");
				filePath = foundFile.getAbsolutePath();
				// just call onUpdate
				onUpdateDownloadComplete(filePath);
			}
			else
			{
				File df = null;
				HttpURLConnection conn = null;
				try
				{
					Log.d(TAG, "download start...");
					// Any existing file is removed and recreated so the download starts from an
					// empty file.
					df = new File(dir, fileName);
					if (df.exists())
					{
						df.delete();
					}
					df.createNewFile();

					// download
					ByteBuffer bb = ByteBuffer.allocate(64 * 1024);
					FileOutputStream fos = new FileOutputStream(df);
					conn = HttpHelper.openHttpConnection(downloadUrl, Constants.HTTP_GET, 5000);
					FileChannel och = fos.getChannel();
					ReadableByteChannel ich = Channels.newChannel(conn.getInputStream());
					// read returns -1 at end of stream; flip prepares the buffer for writing out
					// its bytes, and clear readies it for the next read.
					while (ich.read(bb) > 0)
					{
						bb.flip();
						och.write(bb);
						bb.clear();
					}

					och.close();
					ich.close();

					// A digest mismatch leaves filePath null, which later stops the service
					// without showing the update screen.
					String fileHash = SecurityUtil.encrypt2HexStr(df, "SHA-512");
					if (checksum.equalsIgnoreCase(fileHash))
					{
						Log.d(TAG, "download completed!");
						filePath = df.getAbsolutePath();
					}
					else
					{
						Log.e(TAG, "checksum mismatch for downloaded package");
						df.delete();
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "error downloading", e);
					df.delete();
				}
				finally
				{
					// Called with null on any failure, so state still resets and the service still
					// stops.
					onUpdateDownloadComplete(filePath);
					if (conn != null)
					{
						conn.disconnect();
					}
				}

			}
		}
	}

	/**
	 * Called on the checker thread; only a latest version that compares strictly greater than the
	 * installed one starts a download.
	 */
	public final void onUpdateCheckComplete(UpdateResponse updateResponse)
	{
		// Resetting to idle first lets the handler accept the MSG_DOWNLOAD posted below.
		state = STATE_IDLE;
		try
		{
			if (updateResponse != null)
			{
				String latest = updateResponse.getLatestVersion();
				Version latestVer = new Version(latest);

				String current = AppUtil.getVersionName(getApplicationContext());
				Version currentVer = new Version(current);

				String feature = updateResponse.getFeature();
				
				if (latestVer.compareTo(currentVer) > 0)
				{
					Log.d(TAG, "newer version found: " + latest);
					fileVersion = latest;

					try
					{
						// Only the first file and its first URL are used; a missing entry throws
						// and falls to the catch, which stops the service.
						String url = updateResponse.getFiles().get(0).getUrls().get(0);
						String name = updateResponse.getFiles().get(0).getName();
						long size = updateResponse.getFiles().get(0).getSize();
						String checksum = updateResponse.getFiles().get(0).getChecksum();
						fileFeature = updateResponse.getFeature();

						Message m = handler.obtainMessage(UpdateServiceHandler.MSG_DOWNLOAD);
						m.getData().putString(UpdateServiceHandler.FILE_URL, url);
						m.getData().putString(UpdateServiceHandler.FILE_NAME, name);
						m.getData().putLong(UpdateServiceHandler.FILE_SIZE, size);
						m.getData().putString(UpdateServiceHandler.FILE_CHECKSUM, checksum);

						handler.sendMessage(m);
					}
					catch (Exception e)
					{
						Log.e(TAG, "failed to get update file informations", e);
						this.stopForeground(true);
						this.stopSelf();
					}
				}
				else
				{
					Log.d(TAG, "no new version, latest is " + latest);
					state = STATE_IDLE;
					this.stopForeground(true);
					this.stopSelf();
				}
			}
			else
			{
				Log.d(TAG, "Response is null");
				state = STATE_IDLE;
				this.stopForeground(true);
				this.stopSelf();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "failed to process update check response", e);
			this.stopForeground(true);
			this.stopSelf();
		}
	}

	/**
	 * Shows the update screen for a verified package unless the check was automatic and the
	 * version is ignored. Example: with "1.2" ignored and fileVersion "1.2", an automatic check
	 * shows nothing, while a manual check opens the activity.
	 */
	public final void onUpdateDownloadComplete(String filePath)
	{
		state = STATE_IDLE;
		if (filePath != null)
		{
			if(manualCheck || !mIgnoreVer.equals(fileVersion))
			{
				Intent updtCtlIntent = new Intent(this, UpdateControlActivity.class);
				updtCtlIntent.putExtra(UpdateControlActivity.INTENT_KEY_NEWVER, fileVersion);
				updtCtlIntent.putExtra(UpdateControlActivity.INTENT_KEY_PACKAGE_PATH, filePath);
				updtCtlIntent.putExtra(UpdateControlActivity.INTENT_KEY_FEATURE, fileFeature);
				// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
				updtCtlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(updtCtlIntent);
			}
		}
		this.stopForeground(true);
		this.stopSelf();
	}

	@Override
	public void onCreate()
	{
		Log.d(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null)
		{
			// only happen when restart this service which is killed by system
			this.stopForeground(true);
			this.stopSelf();
			// NOT_STICKY here keeps the system from restarting the service again after this
			// null-intent start.
			return START_NOT_STICKY;
		}
		else
		{
			if (intent.hasExtra(INTENT_KEY_START_TYPE))
			{
				manualCheck = (intent.getIntExtra(INTENT_KEY_START_TYPE, START_AUTO_CHECK) == START_MANUAL_CHECK);
			}
			else
			{
				manualCheck = false;
			}
			
			// Mode 0 is Context.MODE_PRIVATE; a missing ignore preference reads as an empty
			// string.
			SharedPreferences updtSettings = getSharedPreferences("TVUUPDATESETTING",0);
			mIgnoreVer = updtSettings.getString(PREF_KEY_IGNORE_VERSION, "");
			
			Log.d(TAG, "onStartCommand");
			handler.sendEmptyMessage(UpdateServiceHandler.MSG_CHECK);
			// STICKY lets the system restart a killed service, which then arrives with the null
			// intent handled above.
			return START_STICKY;
		}
	}

	@Override
	public void onDestroy()
	{
		this.stopForeground(true);
		this.stopSelf();
		super.onDestroy();
	}

	/***
	 * IBinder object implemented for UpdateService.
	 * */
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d(TAG, "onBind");
		// The binder only exposes callback registration.
		return updateServiceBinder;
	}

	/**
	 * Puts the service in the foreground under the started-text string resource id as the
	 * notification id; tapping the notification opens ChannelActivity.
	 */
	private void showNotification()
	{
		CharSequence text = getText(R.string.update_service_started);
		Notification notification = new Notification(R.drawable.logo_tvu, text, System.currentTimeMillis());
		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				com.gardario.android.tvulite.activity.ChannelActivity.class), 0);
		notification.setLatestEventInfo(this, getText(R.string.update_service_label), text, contentIntent);
		startForeground(R.string.update_service_started, notification);
	}

	public static class Controller extends Activity
	{
	}
}
