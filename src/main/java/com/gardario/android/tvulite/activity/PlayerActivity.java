/*
 * Plays one live channel. The activity binds to a streaming service inside this app and asks it to
 * stream the URL from the intent. It then points the player at the local port where the service
 * relays the stream. Service status reports, touches, favorite toggles and timers all become
 * messages on one Handler, which updates the buffering overlay and the channel-info box on the
 * main thread and starts the player only once. The shared started flag lets onResume restart
 * playback after a pause, but only once the Handler has started it. Without a certain account
 * feature, a countdown is shown and a delayed message closes the activity.
 */
package com.gardario.android.tvulite.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardario.android.jni.MediaPlayer;
import com.gardario.android.jni.NativeSprd;
import com.gardario.android.jni.PlayerGLSurfaceView;
import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.provider.DataProvider;
import com.gardario.android.tvulite.service.AccountManager;
import com.gardario.android.tvulite.service.FavoriteChannelHandler;
import com.gardario.android.tvulite.service.ISprdService;
import com.gardario.android.tvulite.service.ISprdServiceCallback;
import com.gardario.android.tvulite.utility.ChannelUtil;
import com.gardario.android.tvulite.utility.ImageLoader;
import com.gardario.android.tvulite.utility.Log;
import com.gardario.android.tvulite.utility.NetworkUtility;
import com.gardario.android.tvulite.utility.SelectionBuilder;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlayerActivity extends Activity {

	/**
	 * Extra holding the channel id; onCreate reads it with a default of -1 and uses it to look up
	 * the channel row.
	 */
	public static final String INTENT_KEY_CHID = "INTENT_KEY_CHID";
	/**
	 * Extra holding the stream URL that is passed to the service's startStreaming.
	 */
	public static final String INTENT_KEY_URL = "INTENT_KEY_URL";

	/**
	 * For MSG_STATE_CHANGED, arg1 carries the service status and arg2 carries its parameter, which
	 * is the percentage when buffering.
	 */
	static final int MSG_STATE_CHANGED = 0;
	static final int MSG_HIDE_STATUS = 1;
	static final int MSG_SHOW_STATUS = 2;
	static final int MSG_UPDATE_CHANNEL_INFO = 3;
	static final int MSG_SHOW_CHANNEL_INFO = 4;
	/**
	 * Sent with a delay when playback starts without the feature; handling it finishes the
	 * activity.
	 */
	static final int MSG_LITE_LIMIT_DUE = 9;
	static final String TAG = PlayerActivity.class.getSimpleName();

	private static final int DIALOG_QUIT = 0;

	private long chId;
	private String playUrl;
	private byte[] macAddress;
	private String userPath;

	private PlayerGLSurfaceView mGLPlayerSurface;
	private ProgressBar mProgressBar;
	private TextView mProgressInfo;
	private ViewGroup mChannelInfoBox;
	private TextView mStopCountDown;
	/**
	 * Counts down 120 seconds in one-second ticks; it is started only by the Handler and cancelled
	 * in onDestroy.
	 */
	private CountDownTimer cdt;

	private ISprdService mSprdService;
	private SprdServiceConnection mSprdServiceConn;
	private SprdServiceCallback mSprdServiceCallback = new SprdServiceCallback();
	/**
	 * Becomes true only after the first successful player start; the Handler changes it inside a
	 * synchronized block, and onResume and the touch-hide logic read it.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);

		mGLPlayerSurface = (PlayerGLSurfaceView) findViewById(R.id.playersurfaceview);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressInfo = (TextView) findViewById(R.id.progress_info);
		mChannelInfoBox = (ViewGroup) findViewById(R.id.channel_info_box);
		mStopCountDown = (TextView) findViewById(R.id.stop_count_down);
		cdt = new CountDownTimer(120 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division drops the fraction, so 119500 ms left shows as "119".
				mStopCountDown.setText(millisUntilFinished / 1000 + "");
			}

			@Override
			public void onFinish() {
				// The close message fires 123 s after start while this countdown ends at 120 s, so
				// "stopping..." stays visible for about three seconds before the activity
				// finishes.
				mStopCountDown.setText("stopping...");
				Toast.makeText(getApplicationContext(),
						R.string.player_stopping, Toast.LENGTH_SHORT).show();
			}
		};

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Drawing on the GL surface is prepared here and ended with mEndDraw in onDestroy.
		MediaPlayer.mInitDraw(mGLPlayerSurface);

		Intent intent = getIntent();
		chId = intent.getLongExtra(INTENT_KEY_CHID, -1);
		playUrl = intent.getStringExtra(INTENT_KEY_URL);
		userPath = getApplicationInfo().dataDir;
		macAddress = NetworkUtility.mac(this);
		mSprdServiceConn = new SprdServiceConnection();
		// The service is found by its interface name within this app. The MAC and the data
		// directory go along as extras.
		Intent sprdIntent = new Intent(ISprdService.class.getName()).setPackage(getPackageName());

		sprdIntent.putExtra("EXTRA_MACADDR", macAddress);
		sprdIntent.putExtra("EXTRA_USERPATH", userPath);
		Log.d(TAG, "binding to SPRD service...");
		// BIND_AUTO_CREATE creates the service if needed; everything else is driven by
		// onServiceConnected, and onDestroy undoes the bind.
		bindService(sprdIntent, mSprdServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// The first start comes from the Handler after the service connects, so a restart here
		// happens only if playback has already begun and was stopped by onPause.
		mHandler.sendEmptyMessage(MSG_SHOW_STATUS);
		mHandler.sendEmptyMessage(MSG_UPDATE_CHANNEL_INFO);
		if (this.started.get())
			startMediaPlayer();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		// Stops the player each time the activity leaves the foreground.
		MediaPlayer.mStop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Cancelling the countdown and setting it to null stops it from ticking into views after
		// destruction.
		MediaPlayer.mEndDraw();
		unbindService(mSprdServiceConn);
		if (cdt != null) {
			Log.v(TAG, "count down canceled");
			cdt.cancel();
			cdt = null;
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d(TAG, "Configuration changed: ORIENTATION_LANDSCAPE");
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d(TAG, "Configuration changed: ORIENTATION_PORTRAIT");
		}

		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			Log.d(TAG, "Configuration changed: HARDKEYBOARDHIDDEN_NO");
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			Log.d(TAG, "Configuration changed: HARDKEYBOARDHIDDEN_YES");
		}
	}

	/**
	 * Returns false when the service is unbound or not ready, or when a remote call fails. On
	 * success it schedules hiding the status after 3 s. The Handler sets started only when this
	 * returns true, so a later ready status can retry the start.
	 */
	private boolean startMediaPlayer() {
		String url = null;
		try {
			if (mSprdService == null || !mSprdService.isReady())
				return false;
			int port = mSprdService.getPlayPort();

			// the service relays the stream on a local port
			url = "http://127.0.0.1:" + port;
			Log.d(MediaPlayer.TAG, "play url: " + url);
			MediaPlayer.mStart(url, mGLPlayerSurface.getWidth(),
					mGLPlayerSurface.getHeight());
			mHandler.sendMessageDelayed(
					mHandler.obtainMessage(MSG_HIDE_STATUS), 3000);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "error start media : " + url, e);
			return false;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch-down shows the channel info, which is hidden again 3 s later once playing;
		// the event is still dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			mHandler.sendEmptyMessage(MSG_SHOW_CHANNEL_INFO);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean used = false;
		// Back is consumed and opens the quit confirmation instead of leaving at once.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			showDialog(DIALOG_QUIT);
			used = true;
		} else {
			used = super.onKeyDown(keyCode, event);
		}
		return used;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_QUIT:
			// Yes finishes the activity; No only lets the dialog close.
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_alert)
					.setTitle(R.string.player_alert_title_stop_channel)
					.setPositiveButton(
							R.string.alert_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									PlayerActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.alert_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Queries the vchannels view for the row whose _id equals chId and fills the info box: name,
	 * description, bitrate, flag, number, snapshot, signal icon and favorite state. If no row
	 * matches, the views keep their old contents.
	 */
	private void updateChannelInformation() {

		SelectionBuilder sb = new SelectionBuilder();
		sb.append(0, "_id", 0, "" + chId);
		Cursor c = getContentResolver().query(Uri.withAppendedPath(
				DataProvider.CONTENT_URI, "tvudb/q/vchannels/"),
				null, sb.getSelects(), sb.getSelectArgs(), null);

		if (c.moveToFirst()) {
			// column indexes of the vchannels view
			String chNum = c.getString(DataProvider.IDX_VCHANNEL_NUM);
			Long chid = c.getLong(DataProvider.IDX_VCHANNEL_CHID);
			Long fav = c.getLong(DataProvider.IDX_VCHANNEL_FAV);
			String chName = c.getString(DataProvider.IDX_VCHANNEL_N);
			String chDesc = c.getString(DataProvider.IDX_VCHANNEL_D);
			TextView txtChName = (TextView) findViewById(R.id.chname);
			TextView txtChDesc = (TextView) findViewById(R.id.chdesc);
			txtChName.setText(chName);
			txtChDesc.setText(chDesc);

			String bandwidth = c
					.getString(DataProvider.IDX_VCHANNEL_B);
			TextView txtBandwidth = (TextView) findViewById(R.id.bitrate);
			txtBandwidth.setText(bandwidth);

			ImageView imgFlag = (ImageView) findViewById(R.id.flag);
			// flag drawables are named after the lower-case country code
			String fieldName = "flag_"
					+ c.getString(DataProvider.IDX_VCHANNEL_C)
							.toLowerCase();
			try {
				imgFlag.setImageResource(R.drawable.class.getField(fieldName)
						.getInt(null));
			} catch (NoSuchFieldException e) {
				Log.w(TAG, e.getMessage() + " | " + fieldName);
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			TextView chTxt = (TextView) findViewById(R.id.chid);
			chTxt.setText(chNum);
			// The tag keeps the channel id alongside the displayed number.
			chTxt.setTag(chid);

			// The snapshot address is built by inserting the channel id into the template and
			// loaded into the view by ImageLoader.
			String screenShotUrl = String
					.format("http://images.media-cdn.example/cs/s/%1$d_s.jpg", chid);
			ImageView snapshot = (ImageView) findViewById(R.id.snapshot);
			ImageLoader.start(screenShotUrl, snapshot);

			int qc = c.getInt(DataProvider.IDX_VCHANNEL_QC);
			// The quality value is converted to a signal level that names the icon, so level 3
			// selects ch_sig3; a missing drawable is only logged.
			int nSignal = ChannelUtil.toSignal(qc);
			try {
				int imgRes = R.drawable.class.getField(
						"ch_sig" + nSignal).getInt(null);
				ImageView signal = (ImageView) findViewById(R.id.signal);
				signal.setImageResource(imgRes);
			} catch (Exception e) {
				Log.e(TAG, "error getting channel's signal image: " + e);
			}

			CheckBox favChk = (CheckBox) findViewById(R.id.favChk);
			favChk.setTag(chid);
			// The listener is detached while the stored state is applied, so setChecked does not
			// trigger an add or remove; it is reattached afterwards.
			favChk.setOnCheckedChangeListener(null);
			if (fav != null && fav > 0) {
				favChk.setChecked(true);
			} else {
				favChk.setChecked(false);
			}
			favChk.setOnCheckedChangeListener(onChkLsn);
		}

		c.close();
	}

	/**
	 * Writes favorites on a new thread, taking the channel id from the checkbox tag. It then asks
	 * the Handler to reload the box so the checkbox shows the stored state.
	 */
	CompoundButton.OnCheckedChangeListener onChkLsn = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView,
				final boolean isChecked) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (isChecked) {
						Log.v(TAG, "add fav channel " + buttonView.getTag());
						FavoriteChannelHandler.addFavorite(getContentResolver(),
								(Long) buttonView.getTag());
					} else {
						Log.v(TAG, "remove fav channel " + buttonView.getTag());
						FavoriteChannelHandler.removeFavorite(
								getContentResolver(), (Long) buttonView.getTag());
					}
					mHandler.sendEmptyMessage(MSG_UPDATE_CHANNEL_INFO);
				}
			}).start();
		}
	};

	/**
	 * Reached from the service callback on a binder thread; forwarding to the Handler moves the UI
	 * work onto the main thread.
	 */
	public void onStatusChange(int status, int param) {
		mHandler.sendMessage(mHandler
				.obtainMessage(MSG_STATE_CHANGED, status, param));
	}

	private class SprdServiceCallback extends ISprdServiceCallback.Stub {
		@Override
		public void onStreamStatusChange(int status, int param)
				throws RemoteException {
			PlayerActivity.this.onStatusChange(status, param);
		}
	}

	private class SprdServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected");
			// Streaming is requested before the callback is registered; a failure of either is
			// only logged.
			mSprdService = ISprdService.Stub.asInterface(service);
			try {
				mSprdService.startStreaming(playUrl);
				mSprdService.registerCallback(mSprdServiceCallback);
			} catch (RemoteException e) {
				Log.w(TAG, "error start streaming", e);
			}
			// report the ready state so the player gets started
			mHandler.sendMessage(mHandler.obtainMessage(MSG_STATE_CHANGED,
					NativeSprd.STATUS_CHANNEL_LAUNCHPLAYER, 0));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			try {
				// The service field is cleared in finally even if unregistering fails, so later
				// starts return false.
				mSprdService.unregisterCallback(mSprdServiceCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			} finally {
				mSprdService = null;
			}
		}
	};

	/**
	 * A no-argument Handler uses the looper of the thread that creates it, here the activity's
	 * main thread, so every case below runs on the UI thread.
	 */
	Handler mHandler = new Handler() {
		// True while the overlay is hidden; buffering updates are then ignored so they do not
		// change it.
		private boolean statusHiding = false;
		private Timer hideTimer = new Timer();

		private void setBufferStatusVisible(boolean visibility) {
			if (visibility) {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressInfo.setVisibility(View.VISIBLE);
				statusHiding = false;
			} else {
				mProgressBar.setVisibility(View.INVISIBLE);
				mProgressInfo.setVisibility(View.INVISIBLE);
				statusHiding = true;
			}
		}

		private void showChannelInfo(final boolean visibility) {
			// Posted to the view because the hide timer calls this from its own thread.
			mChannelInfoBox.post(new Runnable() {
				@Override
				public void run() {
					mChannelInfoBox.setVisibility(visibility ? View.VISIBLE
							: View.GONE);
				}
			});
		}

		// A positive percentage switches the bar to determinate and sets it; zero or null leaves
		// the bar as it is. With params, the text is the formatted buffering string whatever msgId
		// is, so arg2 45 sets progress 45 and formats 45 into the text.
		private void updateStatus(Integer percentage, Integer msgId,
				Object... params) {
			if (percentage != null && percentage > 0) {
				mProgressBar.setIndeterminate(false);
				mProgressBar.setProgress(percentage);
			}
			if (msgId != null) {
				if (params != null && params.length > 0)
					mProgressInfo.setText(String.format(
							getApplicationContext().getResources().getString(
									R.string.player_buffering), params));
				else
					mProgressInfo.setText(msgId);
			}
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STATE_CHANGED: {
				try {
					if (msg.arg1 == NativeSprd.STATUS_CHANNEL_LAUNCHPLAYER) { // ready
						// The lock plus the flag check make sure only the first successful launch
						// starts the player and schedules the limit.
						synchronized (started) {
							if (!started.get()) {
								boolean playerStarted = startMediaPlayer();
								if (playerStarted) {
									// without the no-limit feature playback is stopped after a fixed time
									if (!AccountManager
											.hasFeature(201L)) {
										// 123 s after start the activity closes; the countdown
										// below shows the remaining seconds.
										sendMessageDelayed(
												obtainMessage(MSG_LITE_LIMIT_DUE),
												123*1000);
										mStopCountDown.setVisibility(View.VISIBLE);
										cdt.start();
									} else {
										mStopCountDown.setVisibility(View.GONE);
									}
									// Set only after a successful start, so a failed attempt can
									// be retried by the next launch status.
									started.set(true);
								}
							}
						}
					} else if (msg.arg1 == NativeSprd.STATUS_CHANNEL_BUFFERING) {
						if (!statusHiding)
							updateStatus(msg.arg2,
									R.string.player_buffering,
									msg.arg2);
					} else if (msg.arg1 == NativeSprd.STATUS_CHANNEL_NONE) { // idle
						updateStatus(0, R.string.player_connecting);
					} else if (msg.arg1 == NativeSprd.STATUS_CHANNEL_QUIT) { // stopped
						updateStatus(0, R.string.player_stopped);
						finish();
					} else if (msg.arg1 == NativeSprd.STATUS_CHANNEL_RESTARTPLAYER) { // temporary error
						Log.v(TAG, "restart player");
						// Stops and restarts the player on the same port; started is left as it
						// was and the result is ignored.
						MediaPlayer.mStop();
						startMediaPlayer();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case MSG_SHOW_STATUS: {
				setBufferStatusVisible(true);
				showChannelInfo(true);
				break;
			}
			case MSG_HIDE_STATUS: {
				setBufferStatusVisible(false);
				showChannelInfo(false);
				break;
			}
			case MSG_SHOW_CHANNEL_INFO: {
				// A cancelled Timer cannot schedule again, so each touch replaces it, which also
				// drops any pending hide.
				hideTimer.cancel();
				hideTimer = new Timer();
				showChannelInfo(true);
				// Before playback starts, the box stays visible with no hide scheduled.
				if (PlayerActivity.this.started.get())
					hideTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							showChannelInfo(false);
						}
					}, 3000);
				break;
			}
			case MSG_UPDATE_CHANNEL_INFO: {
				// The query is posted to run later on the main thread, after this message is
				// handled.
				mChannelInfoBox.post(new Runnable() {
					@Override
					public void run() {
						updateChannelInformation();
					}
				});
				showChannelInfo(true);
				break;
			}
			case MSG_LITE_LIMIT_DUE: {
				PlayerActivity.this.finish();
			}
			}
		}
	};

}
