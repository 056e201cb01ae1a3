/*
 * Runs a bound background service that keeps a local channel database current and tells registered
 * clients about each refresh. Two message codes start two jobs on a fixed thread pool, and each
 * job reposts its own message when it ends, so each forms a loop. The channel job broadcasts a
 * start notice, then fetches the static list and then the dynamic list over HTTP. Each request
 * sends the last known version of that list and hands the reply to a parser built on the content
 * resolver. It broadcasts each new version, reschedules itself and broadcasts completion. The two
 * versions are loaded from private preferences in onCreate and saved in onDestroy, so a new
 * service instance resumes from them.
 */
package com.gardario.android.tvulite.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.gardario.android.tvulite.utility.Constants;
import com.gardario.android.tvulite.utility.HttpHelper;
import com.gardario.android.tvulite.utility.Log;
import com.gardario.android.tvulite.utility.MyThreadFactory;
import com.gardario.android.tvulite.utility.NetworkUtility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

public class ChannelService extends Service {
    private static final String TAG = ChannelService.class.getSimpleName();

    /**
     * Created along with the service, so its no-argument Handler constructor binds it to the
     * looper of the thread that builds the service; handleMessage only hands work to the pool and
     * never does network work itself.
     */
    private final MyServiceHandler mHandler = new MyServiceHandler();

    /**
     * Clients registered through the binder, whose dead processes RemoteCallbackList drops. Every
     * beginBroadcast below is closed by finishBroadcast before the next begins, because a second
     * begin before the matching finish throws.
     */
    final RemoteCallbackList<IChannelServiceCallback> mCallbacks = new RemoteCallbackList<>();

    /**
     * Keys under which the two list versions outlive a service instance, in the preferences file
     * named after TAG.
     */
    private static final String PREF_CHANNEL_LIST_VERSION = "PREF_CHANNEL_LIST_VERSION";
    private static final String PREF_CHANNEL_DLIST_VERSION = "PREF_CHANNEL_DLIST_VERSION";
    // version of the static channel list
    private volatile String channelListVersion = "";
    // version of the dynamic channel list
    private volatile String channelDynamicListVersion = "";
    private ReentrantLock userLock = new ReentrantLock();
    private int userState = USER_STATE_SIGNED_OUT;
    private String username = null;
    private Long userId = null;
    private boolean timeLimitUnlocked = false;

    /**
     * Turns the two message codes into pool jobs. One queued message per code keeps a 55-second
     * loop going until the messages are removed or the pool is shut down.
     */
    private class MyServiceHandler extends Handler {
        private static final int DEFAULT_POOL_SIZE = 5;
        static final int MSG_UPDATE_CHLIST = 1;
        static final int MSG_UPDATE_USER_SSBLIST = 2;
        private GetChannelListHandler parseHandler = null;
        private GetChannelDynamicListHandler parseDynamicHandler = null;
        private ThreadPoolExecutor executor;

        public MyServiceHandler() {
            if (executor == null) {
                // Five fixed threads. newFixedThreadPool already caps the pool at that size, and
                // jobs beyond five wait in its queue.
                executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_POOL_SIZE,
                        new MyThreadFactory());
                // Pools will only grow to this size
                executor.setMaximumPoolSize(DEFAULT_POOL_SIZE);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // After onDestroy the pool is shut down: a reload that a running task scheduled late
            // is dropped here.
            if (executor.isShutdown()) {
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_CHLIST:
                    // The refresh runs in fixed order: static list, dynamic list, then the finally
                    // block. An IOException from either fetch is swallowed when there is no
                    // network, so the next stage still runs. With a network it is rethrown, which
                    // skips any remaining fetch and goes to the outer catch.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "MSG_UPDATE_CHLIST");
                            Log.d(TAG, "handleMessage (Thread:" + Thread.currentThread().getId() + ")");
                            try {
                                // Broadcast to all clients static list is going to get updated
                                final int N =
                                        mCallbacks.beginBroadcast();
                                for (int i = 0; i < N; i++) {
                                    try {
                                        mCallbacks.getBroadcastItem(i).channelListUpdate();
                                    } catch (RemoteException e) {
                                        // The RemoteCallbackList will take care of removing
                                        // the dead object for us.
                                    }
                                }
                                mCallbacks.finishBroadcast();

                                HttpURLConnection conn = null;
                                try {
                                    // update channel static list
                                    Log.d(TAG, "start getting static channel list");
                                    // Posts the XML template filled with the static version from
                                    // the last successful parse, or from preferences, with a
                                    // 10-second timeout.
                                    conn = HttpHelper.openHttpConnection("http://channel1.streamco.example/list/all",
                                            Constants.HTTP_POST,
                                            10 * 1000, Constants.HTTP_PARAM_XML, String.format(Constants.XML_TPL_CHANNEL_LIST,
                                                    channelListVersion));

                                    // Built lazily on the first run and reused by later runs;
                                    // getCurrVersion is read from it after each parse.
                                    if (parseHandler == null) {
                                        parseHandler = new GetChannelListHandler(getContentResolver());
                                    }
                                    parseHandler.parseGetChannelList(conn.getInputStream());
                                    // update to current version
                                    channelListVersion = parseHandler.getCurrVersion();
                                    Log.v(TAG, "static channel list version: " + channelListVersion);

                                    final int N1 =
                                            mCallbacks.beginBroadcast();
                                    for (int i = 0; i < N1; i++) {
                                        try {
                                            // A version is broadcast only after its parse returns
                                            // normally.
                                            mCallbacks.getBroadcastItem(i).channelStaticListUpdated(channelListVersion);
                                        } catch (RemoteException e) {
                                            // The RemoteCallbackList will take care of removing
                                            // the dead object for us.
                                        }
                                    }
                                    mCallbacks.finishBroadcast();
                                } catch (IOException e) {
                                    // Offline, the failure is only logged and the dynamic fetch is
                                    // still tried.
                                    Log.e(TAG, "Failed getting static channel list:" + e.getMessage());
                                    if (NetworkUtility.isNetworkAvailable(getApplicationContext())) {
                                        // Only throw out exception when network is available
                                        throw e;
                                    }
                                } finally {
                                    if (conn != null) {
                                        conn.disconnect();
                                        // Nulled so that if the dynamic stage's openHttpConnection
                                        // throws, its finally does not disconnect this connection
                                        // a second time.
                                        conn = null;
                                    }
                                }

                                try {
                                    Log.d(TAG, "start getting dynamic channel list");
                                    // Same request shape as the static stage, carrying the dynamic
                                    // list's own version and template.
                                    conn = HttpHelper.openHttpConnection("http://channel1.streamco.example/list/live",
                                            Constants.HTTP_POST,
                                            10 * 1000, Constants.HTTP_PARAM_XML, String.format(Constants.XML_TPL_CHANNEL_DYNAMIC_LIST,
                                                    channelDynamicListVersion));

                                    if (parseDynamicHandler == null) {
                                        parseDynamicHandler = new GetChannelDynamicListHandler(getContentResolver());
                                    }
                                    parseDynamicHandler.parseGetChannelDynamicList(conn.getInputStream());
                                    // update to current version
                                    channelDynamicListVersion = parseDynamicHandler.getCurrVersion();
                                    Log.v(TAG, "dynamic channel list version: " + channelDynamicListVersion);

                                    final int N2 =
                                            mCallbacks.beginBroadcast();
                                    for (int i = 0; i < N2; i++) {
                                        try {
                                            mCallbacks.getBroadcastItem(i).channelDynamicListUpdated(channelDynamicListVersion);
                                        } catch (RemoteException e) {
                                            // The RemoteCallbackList will take care of removing
                                            // the dead object for us.
                                        }
                                    }
                                    mCallbacks.finishBroadcast();
                                } catch (IOException e) {
                                    Log.e(TAG, "Failed getting dynamic channel list:" + e.getMessage());
                                    if (NetworkUtility.isNetworkAvailable(getApplicationContext())) {
                                        // Only throw out exception when network is available
                                        throw e;
                                    }
                                } finally {
                                    if (conn != null) {
                                        conn.disconnect();
                                    }
                                }
                            } catch (Exception e) {
                                // Parser and other runtime failures from either stage also land
                                // here, so the finally block still reschedules.
                                Log.e(TAG, "error getting channel list", e);
                            } finally {
                                // Schedule the next update and tell all clients the update is done
                                sendMessageDelayed(obtainMessage(MSG_UPDATE_CHLIST), 55000L);
                                // The delay counts from the end of this run, so refreshes start 55
                                // seconds plus the run time apart. Completion is reported as true
                                // whether or not either stage succeeded.
                                final int N3 =
                                        mCallbacks.beginBroadcast();
                                for (int i = 0; i < N3; i++) {
                                    try {
                                        mCallbacks.getBroadcastItem(i).channelListUpdated(true);
                                    } catch (RemoteException e) {
                                        // The RemoteCallbackList will take care of removing
                                        // the dead object for us.
                                    }
                                }
                                mCallbacks.finishBroadcast();
                            }
                        }
                    });
                    break;
                case MSG_UPDATE_USER_SSBLIST:
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Subscriptions sync only while the account manager reports state
                                // 1. Any other state, or a failed sync, still reschedules the
                                // check 55 seconds later.
                                if (1 == AccountManager.getUserState()) {
                                    AccountManager.syncUserSubscription(getApplicationContext());
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "error update user subscription", e);
                            } finally {
                                sendMessageDelayed(MyServiceHandler.this.obtainMessage(MSG_UPDATE_USER_SSBLIST), 55000L);
                            }
                        }
                    });
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        // Private preferences named after the class, the same file that onDestroy writes.
        SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
        channelListVersion = prefs.getString(PREF_CHANNEL_LIST_VERSION, "");
        channelDynamicListVersion = prefs.getString(PREF_CHANNEL_DLIST_VERSION, "");

        // Both loops start at once; after that, each keeps itself going through its own delayed
        // message.
        mHandler.sendEmptyMessage(MyServiceHandler.MSG_UPDATE_CHLIST);
        mHandler.sendEmptyMessage(MyServiceHandler.MSG_UPDATE_USER_SSBLIST);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Removing queued messages stops both loops. shutdown lets running jobs finish but accepts
        // no new ones.
        mHandler.removeMessages(MyServiceHandler.MSG_UPDATE_CHLIST);
        mHandler.removeMessages(MyServiceHandler.MSG_UPDATE_USER_SSBLIST);
        mHandler.executor.shutdown();

        SharedPreferences.Editor prefsE = this.getSharedPreferences(TAG, MODE_PRIVATE).edit();
        prefsE.putString(PREF_CHANNEL_LIST_VERSION, channelListVersion);
        prefsE.putString(PREF_CHANNEL_DLIST_VERSION, channelDynamicListVersion);
        // commit writes synchronously, so both versions are stored before the service goes away.
        prefsE.commit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Binds only when the intent's action is the interface's class name; any other intent gets
        // no binder.
        return IChannelService.class.getName().equals(intent.getAction()) ? channelServiceBinder : null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        // Called once all clients have unbound: both loops stop and the service stops itself.
        // Returning true asks for onRebind if clients bind again before it is destroyed.
        mHandler.removeMessages(MyServiceHandler.MSG_UPDATE_CHLIST);
        mHandler.removeMessages(MyServiceHandler.MSG_UPDATE_USER_SSBLIST);
        stopSelf();
        return true;
    }

    private final IChannelService.Stub channelServiceBinder = new IChannelService.Stub() {
        @Override
        public void registerCallback(IChannelServiceCallback cb) throws RemoteException {
            // Runs on a binder thread; null callbacks are ignored.
            if (cb != null) mCallbacks.register(cb);
        }

        @Override
        public void unregisterCallback(IChannelServiceCallback cb) throws RemoteException {
            if (cb != null) mCallbacks.unregister(cb);
        }
    };

    private static final int USER_STATE_SIGNED_OUT = 0;
    private static final int USER_STATE_SIGNING_IN = 1;
    private static final int USER_STATE_SIGNED_IN = 2;
}
