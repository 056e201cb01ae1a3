/*
 * Shows a preroll video ad, or a countdown when no ad can be played, and then starts
 * PlayerActivity with the extras this activity was started with. The ad comes from a playlist URL
 * read from the app's meta-data and is downloaded into the cache directory before playback.
 * Network and download work runs on short-lived worker threads, and each stage reports back to the
 * main-thread PrerollHandler by message. The MediaPlayer, the ad model and the paused flag are
 * shared by the lifecycle methods, the worker threads and the player callbacks. A second bound
 * service is asked to start streaming the URL extra as soon as it connects.
 */
package com.gardario.android.tvulite.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.gardario.android.ad.yume.YuMeDynamicPrerollPlaylistHandler;
import com.gardario.android.ad.yume.YuMeDynamicPrerollPlaylistModel;
import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.service.AccountManager;
import com.gardario.android.tvulite.service.IDownloadService;
import com.gardario.android.tvulite.service.ISprdService;
import com.gardario.android.tvulite.utility.Constants;
import com.gardario.android.tvulite.utility.HttpHelper;
import com.gardario.android.tvulite.utility.Log;
import com.gardario.android.tvulite.utility.NetworkUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Plays one preroll ad before PlayerActivity. The flow is surfaceCreated, then MSG_AD_LOAD, then
 * loadAd on a worker thread, then MSG_AD_LOADED, then prepareAd on a worker thread. Playback
 * starts once onPrepared and onVideoSizeChanged have both fired. Completion or error sends
 * MSG_COMPLETE. With no ad, or one that cannot be prepared, MSG_AD_BREAK shows a 20 s countdown
 * before MSG_COMPLETE.
 */
public class PrerollAdActivity extends Activity implements
        SurfaceHolder.Callback, OnBufferingUpdateListener, OnPreparedListener,
        OnCompletionListener, OnErrorListener, OnVideoSizeChangedListener {

    private static final String TAG = PrerollAdActivity.class.getSimpleName();

    private SurfaceHolder mHolder;

    private MediaPlayer mPlayer;

    /**
     * Set by onVideoSizeChanged only for a non-zero size. Together with mIsVideoReadyToBePlayed it
     * gates playAd, so whichever of the two callbacks arrives last starts playback.
     */
    private boolean mIsVideoSizeKnown = false;

    private boolean mIsVideoReadyToBePlayed = false;

    /**
     * Written by the loadAd worker thread and read on the main thread. Once parsed, it is reused
     * on later loads, so the playlist is fetched at most once per activity instance.
     */
    private YuMeDynamicPrerollPlaylistModel mAdModel;

    private PrerollHandler mHandler;

    private DownloadServiceConnection mDownloadServiceConn;

    private IDownloadService mDownloadService;

    private ViewGroup mCountDownPane;

    private TextView mCountDown;

    /**
     * Non-null once an ad break has started. onResume uses this to tell that a break was
     * interrupted.
     */
    private CountDownTimer mCdt;

    private SprdServiceConnection mSprdServiceConn;
    
    private ISprdService mSprdService;

    private int mVideoWidth;

    private int mVideoHeight;

    private VideoView mPreroll;

    /**
     * True after onPause stopped a playing ad. On the reload that follows, loadAd skips the
     * download, prepareAd posts playAd instead of preparing again, and playAd clears the flag
     * without sending the impression tracker a second time.
     */
    private boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        mHandler = new PrerollHandler();

        // feature 201: accounts that skip the preroll ad
        if (!AccountManager.hasFeature(201L)) {
            setContentView(R.layout.prerollad);
            
            mCountDownPane = (ViewGroup) findViewById(R.id.preroll_countdown_pane);
            mCountDown = (TextView) findViewById(R.id.preroll_countdown);
            mPlayer = new MediaPlayer();
            mPreroll = (VideoView) findViewById(R.id.preroll);
            mHolder = mPreroll.getHolder();
            mHolder.addCallback(this);
            // No ad load is started here. It begins only when the surface exists, through
            // surfaceCreated.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            mDownloadServiceConn = new DownloadServiceConnection();
            // Both bindings name this app's own package explicitly.
            bindService(new Intent(IDownloadService.class.getName()).setPackage(getPackageName()),
                    mDownloadServiceConn, BIND_AUTO_CREATE);
            
            mSprdServiceConn = new SprdServiceConnection();
            // The sprd service gets the device MAC bytes and the app's data directory as extras.
            Intent sprd = new Intent(ISprdService.class.getName()).setPackage(getPackageName());
            final String userPath = getApplicationInfo().dataDir;
            byte[] mac = NetworkUtility.mac(this);    
            sprd.putExtra("EXTRA_MACADDR", mac);
            sprd.putExtra("EXTRA_USERPATH", userPath);
            bindService(sprd, mSprdServiceConn, BIND_AUTO_CREATE);
        } else {
            mHandler.sendEmptyMessage(PrerollHandler.MSG_COMPLETE);
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // An ad break that onPause interrupted starts again.
        if (mCdt != null) {
            mHandler.sendEmptyMessage(PrerollHandler.MSG_AD_BREAK);
        }
    }

    @Override
    protected void onPause() {
        // onPause can run with no player when the feature skipped the ad, so the null check is
        // needed.
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                paused = true;
            }
        }

        // Drops the pending end of the ad break and stops its countdown, so PlayerActivity is not
        // started while this activity is in the background. onResume starts the break again.
        mHandler.removeMessages(PrerollHandler.MSG_COMPLETE);
        if (mCdt != null) {
            mCdt.cancel();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Each resource is released only if onCreate created it, which depends on the feature
        // check.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if (mDownloadServiceConn != null) {
            unbindService(mDownloadServiceConn);
        }
        
        if (mSprdServiceConn != null) {
            unbindService(mSprdServiceConn);
        }

        super.onDestroy();
    }

    private void loadAd() {
        // get ad list model
        String yumeUrl = null;
        
        try {
            YuMeDynamicPrerollPlaylistHandler yumeHandler = new YuMeDynamicPrerollPlaylistHandler();
            
            // Reads the playlist URL from the meta-data of the package named by
            // Constants.APP_PACKAGE. A missing package lands in the NameNotFoundException branch
            // and leaves mAdModel null.
            yumeUrl = getPackageManager()
                    .getApplicationInfo(
                            Constants.APP_PACKAGE,
                            PackageManager.GET_META_DATA).metaData
                    .getString(YuMeDynamicPrerollPlaylistHandler.META_YUME_DYNAMIC_PREROLL_LIST);

            if (mAdModel == null) {
                // Uses a 5000 ms timeout. If no connection is returned, mAdModel stays null and
                // the flow ends in the ad break.
                HttpURLConnection conn = HttpHelper.openHttpConnection(yumeUrl,
                        Constants.HTTP_GET, 5000);

                if (conn != null) {
                    try {
                        InputStream is = conn.getInputStream();

                        mAdModel = yumeHandler.parse(is);
                        is.close();
                    } finally {
                        conn.disconnect();
                    }
                }
            }
        } catch (NameNotFoundException e) {
            Log.e(TAG, "meta-data not found : YUME_DYNAMIC_PREROLL_LIST", e);
        } catch (IOException e) {
            Log.w(TAG, "failed to open connection to YuMe", e);
        } catch (Exception e) {
            Log.e(TAG, "unknown exception when getting preroll ads", e);
        }

        // get video path
        if (mAdModel != null) {
            String downloadedPath = null;

            try {
                if (!paused) {
                    // Downloads the 3GPP file into the cache directory. On success the model's URL
                    // is replaced by the local path, so prepareAd plays the local file.
                    downloadedPath = mDownloadService.download(mAdModel.getThreegppStreamingUrl(),
                            getCacheDir().getAbsolutePath());
                    Log.d(TAG, "downloaded path:" + downloadedPath);

                    if (downloadedPath == null) {
                        mAdModel = null;
                    } else {
                        mAdModel.setThreegppStreamingUrl(downloadedPath);
                    }
                }
            } catch (Exception e) {
            	Log.w(TAG, e);
            }
        }

        mHandler.sendEmptyMessage(PrerollHandler.MSG_AD_LOADED);
    }

    /**
     * Runs on a worker thread, because prepare() blocks until the source is ready. onPrepared and
     * onVideoSizeChanged then decide when playAd runs.
     */
    private void prepareAd() {
        Log.v(TAG, "prepareAd");
        if (mAdModel != null) {
            String url = mAdModel.getThreegppStreamingUrl();
            Log.d(TAG, "start preroll ad " + url + " | " + mAdModel.getThreegppStreamingUrl());

            try {
                if (!paused) {
                    // Listeners are attached before the data source is set, so no callback from
                    // this preparation can be missed.
                    mPlayer.setOnBufferingUpdateListener(this);
                    mPlayer.setOnCompletionListener(this);
                    mPlayer.setOnPreparedListener(this);
                    mPlayer.setOnVideoSizeChangedListener(this);
                    mPlayer.setOnErrorListener(this);
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // The data source is the downloaded local path, or the remote URL if the
                    // download did not replace it.
                    mPlayer.setDataSource(url);
                    mPlayer.setDisplay(mHolder);
                    mPlayer.prepare();

                    Log.v(TAG, "ad preparing");
                } else {
                    // playAd changes views, so it runs on the main thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            playAd();
                        }
                    });
                }
            } catch (IllegalArgumentException e) {
                // An ad that cannot be played ends in the ad break, as a missing ad does.
                e.printStackTrace();
                mHandler.sendEmptyMessage(PrerollHandler.MSG_AD_BREAK);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(PrerollHandler.MSG_AD_BREAK);
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(PrerollHandler.MSG_AD_BREAK);
            }
        } else {
            Log.v(TAG, "no ad to prepare");

            mHandler.sendEmptyMessage(PrerollHandler.MSG_AD_BREAK);
        }
    }

    /**
     * Runs on the main thread, from the player callbacks or posted by prepareAd. The lock and the
     * isPlaying check keep start from running twice at once.
     */
    private synchronized void playAd() {
        Log.v(TAG, "start playback");

        if (!mPlayer.isPlaying()) {
            findViewById(R.id.preroll_placeholder).setVisibility(View.GONE);

            try {
                Log.v(TAG, "startVideoPlayback");

                Log.v(TAG, "video width:" + mPlayer.getVideoWidth() + " height : "
                        + mPlayer.getVideoHeight());

                if (mAdModel != null) {
                    if (mAdModel.getClicktag() != null) {
                        Log.d(TAG, "Preroll ad click handler added");

                        // Clicks are taken on the video view's parent layout. A click opens the
                        // ad's clicktag URI with ACTION_VIEW, unless it parses to an empty URI.
                        ViewGroup layout = (ViewGroup) mPreroll.getParent();
                        layout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d(TAG, "Preroll ad clicked.");

                                Uri uri = Uri.parse(mAdModel.getClicktag());
                                Log.d(TAG, "Preroll ad click uri : " + uri);
                                if (!Uri.EMPTY.equals(uri)) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                }
                            }
                        });
                    }

                    if (!paused) {
                        // The impression tracker is pinged with arg1 0 only on the first start,
                        // not when playback resumes after a pause.
                        String tracker = mAdModel.getImpressiontracker();

                        if (tracker != null) {
                            mHandler.sendMessage(mHandler.obtainMessage(
                                    PrerollHandler.MSG_TRACE, 0, 0, tracker));
                        }
                    } else {
                        paused = false;
                    }
                }

                // Start playing!
                mPlayer.setScreenOnWhilePlaying(true);
                mPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the download service binder for loadAd. The reference is cleared when the service
     * disconnects.
     */
    private class DownloadServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDownloadService = IDownloadService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDownloadService = null;
        }

    }

    /**
     * Lives on the main thread, because it is created in onCreate. UI-facing steps therefore run
     * there, and blocking work is moved to new threads.
     */
    private class PrerollHandler extends Handler {
        public static final int MSG_COMPLETE = 0;

        public static final int MSG_AD_LOAD = 1;

        public static final int MSG_AD_LOADED = 2;

        public static final int MSG_TRACE = 3;

        public static final int MSG_AD_BREAK = 4;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COMPLETE:
                    // All extras of the launching intent are forwarded to PlayerActivity. This
                    // activity then finishes, so back navigation does not return to the ad.
                    Intent intent = new Intent();
                    intent.setClass(PrerollAdActivity.this,
                            PlayerActivity.class);
                    intent.putExtras(PrerollAdActivity.this.getIntent()
                            .getExtras());
                    startActivity(intent);
                    finish();
                    break;

                case MSG_AD_LOAD:
                    new Thread() {
                        public void run() {
                            loadAd();
                        }
                    }.start();
                    break;

                case MSG_AD_LOADED:
                    new Thread() {
                        public void run() {
                            prepareAd();
                        }
                    }.start();
                    break;

                case MSG_TRACE: {
                    final String url = (String) msg.obj;
                    // arg1 is the playback percentage and is used only in the log. It is 0 for the
                    // impression and 100 for completion.
                    final int pct = msg.arg1;

                    new Thread() {
                        public void run() {
                            Log.v(TAG, "preroll trace " + pct + "% url : "
                                    + url);

                            // Each ping is a fire-and-forget GET with a 3000 ms timeout. The
                            // result is only logged.
                            boolean tr = HttpHelper.httpPing(url, Constants.HTTP_GET, 3000);

                            Log.v(TAG, "preroll trace " + pct + "% result : "
                                    + tr);
                        }
                    }.start();
                    break;
                }
                case MSG_AD_BREAK: {
                    mCountDownPane.post(new Runnable() {
                        @Override
                        public void run() {
                            mCountDownPane.setVisibility(View.VISIBLE);
                        }
                    });

                    // Updates the visible count once a second with whole seconds left, truncated:
                    // for example, 12500 ms left shows "12". onFinish does nothing, because the
                    // delayed MSG_COMPLETE below ends the break.
                    mCdt = new CountDownTimer(20000, 1000) {
                        @Override
                        public void onTick(final long millisUntilFinished) {
                            mCountDown.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCountDown.setText("" + millisUntilFinished
                                            / 1000);
                                }
                            });
                        }

                        @Override
                        public void onFinish() {
                        }
                    };

                    mCdt.start();
                    // onPause removes this pending message, and onResume sends MSG_AD_BREAK again.
                    // A break interrupted by the background therefore restarts from a full 20
                    // seconds.
                    sendEmptyMessageDelayed(MSG_COMPLETE, 20000);
                    break;
                }
            }
        }

    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		
        // A surface recreated while the ad is still playing does not trigger a new load. After a
        // pause the player is not playing, so the load runs again and takes the resume path that
        // the paused flag selects.
        if (mPlayer == null || !mPlayer.isPlaying()) {
            mHandler.sendEmptyMessage(PrerollHandler.MSG_AD_LOAD);
        }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.v(TAG, "buffer " + percent + "%");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion called");

        if (mAdModel != null) {
            // On completion the 100% tracker, if any, is pinged before moving on.
            String tracker = mAdModel.getImpressiontrackerBegin100();
            
            if (tracker != null) {
                mHandler.sendMessage(mHandler.obtainMessage(
                        PrerollHandler.MSG_TRACE, 100, 100, tracker));
            }
        }
        
		mHandler.sendEmptyMessage(PrerollHandler.MSG_COMPLETE);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(TAG, "error occurred while playing preroll!");
		
		// Any playback error skips the rest of the ad. Returning true marks the error as handled,
		// so MediaPlayer does not also call onCompletion, and MSG_COMPLETE is sent only once.
		mHandler.sendEmptyMessage(PrerollHandler.MSG_COMPLETE);
		
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "onPrepared called");

        mIsVideoReadyToBePlayed = true;

        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            playAd();
        }
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called");

        // A zero size leaves mIsVideoSizeKnown false, so playback waits for a later callback with
        // a valid size.
        if (width == 0 || height == 0) {
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");

            return;
        }

        mVideoWidth = width;
        mVideoHeight = height;

        int surfaceWidth = mPreroll.getWidth();
        int surfaceHeight = mPreroll.getHeight();

        int w, h;
        // Letterboxes the video inside the view. Example: a 640x360 video has a ratio of 1.78, and
        // a 1280x800 view has 1.6. The video is wider, so w=1280 and h=720, which gives vMargin=40
        // and hMargin=0.
        float videoRatio = (float) width / (float) height;
        float targetRatio = (float) surfaceWidth / (float) surfaceHeight;
        if (videoRatio > targetRatio) {
            w = surfaceWidth;
            h = (int) ((float) w / videoRatio);
        } else {
            h = surfaceHeight;
            w = (int) ((float) h * videoRatio);
        }

        Log.d(TAG, "adjusted ad video size: " + w + "x" + h);

        int vMargin = (surfaceHeight - h) / 2;
        int hMargin = (surfaceWidth - w) / 2;

        ViewGroup videoLayout = (ViewGroup) mPreroll.getParent();
        // Centering is done by padding the parent layout, not by resizing the video view.
        videoLayout.setPadding(hMargin, vMargin, hMargin, vMargin);

        mIsVideoSizeKnown = true;

        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            playAd();
        }
	}
	
	/**
	 * As soon as it connects, asks the sprd service to start streaming the URL extra that is also
	 * forwarded to PlayerActivity. A failed remote call is only logged.
	 */
	private class SprdServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSprdService = ISprdService.Stub.asInterface(service);

            try {
                mSprdService.startStreaming(getIntent().getStringExtra(PlayerActivity.INTENT_KEY_URL));
            } catch (RemoteException e) {
                Log.w(TAG, "error start streaming", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSprdService = null;
        }

    }

}
