/*
 * Shows the channel list in a cursor-backed ListView and plays a chosen channel after network,
 * subscription and feature checks. resetListSource rebuilds the query from the filter fields
 * (favorites, category, language, search text) and also refreshes the filter buttons, the summary
 * text and the empty-view text, and every filter change in this class ends by calling it. The
 * filters and the first visible row are read from the activity's preferences in onResume and
 * written back in onPause. A bound channel service reports list loading through a callback that
 * touches no views and only posts messages to mHandler, which requeries the current cursor on the
 * main thread. Dialogs are built by id in onCreateDialog, and AccountManager state drives the
 * account bar, the ad view and whether playback starts directly.
 */
package com.gardario.android.tvulite.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.provider.DataProvider;
import com.gardario.android.tvulite.service.AccountManager;
import com.gardario.android.tvulite.service.FavoriteChannelHandler;
import com.gardario.android.tvulite.service.IChannelService;
import com.gardario.android.tvulite.service.IChannelServiceCallback;
import com.gardario.android.tvulite.service.UpdateService;
import com.gardario.android.tvulite.utility.ChannelUtil;
import com.gardario.android.tvulite.utility.Constants;
import com.gardario.android.tvulite.utility.ImageLoader;
import com.gardario.android.tvulite.utility.Log;
import com.gardario.android.tvulite.utility.NetworkUtility;
import com.gardario.android.tvulite.utility.SelectionBuilder;
import com.gardario.android.tvulite.utility.StringUtil;

public class ChannelActivity extends ListActivity {
	private static final String TAG = ChannelActivity.class.getSimpleName();

	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog; the framework builds each
	 * id's dialog once and reuses it on later showDialog calls.
	 */
	private static final int DIALOG_QUIT				= 0;
	private static final int DIALOG_CATEGORY			= 1;
	private static final int DIALOG_LANGUAGE			= 2;
	private static final int DIALOG_SEARCH				= 3;
	private static final int DIALOG_PLAY				= 4;
	private static final int DIALOG_RESET_FILTER		= 5;
	private static final int DIALOG_SUB_CHANNEL			= 6;
	private static final int DIALOG_SIGNOUT				= 7;

	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on the two login codes,
	 * so results for ACTIVITY_REQ_BUY are ignored.
	 */
	private static final int ACTIVITY_REQ_LOGIN			= 0;
	private static final int ACTIVITY_REQ_LOGIN_BUY_FULL= 1;
	private static final int ACTIVITY_REQ_BUY			= 2;

	/**
	 * The value 9999 means no category filter.
	 */
	public static final int DEF_FILTER_GRP				= 9999;
	/**
	 * These defaults also mean "no filter": resetListSource adds a condition only for values that
	 * differ from them, and updateFilterState highlights a button on the same test.
	 * DEF_FILTER_GRP_IDX is the position preselected in the category dialog.
	 */
	public static final String DEF_FILTER_GRP_NAME		= "";
	public static final int DEF_FILTER_GRP_IDX			= 0;
	public static final int DEF_FILTER_LANG				= 0;
	public static final String DEF_FILTER_SEARCH		= "";
	public static final boolean DEF_FILTER_FAV			= false;

	/**
	 * Keys in getPreferences(0), the activity's own preference file; onPause writes all seven and
	 * onResume reads them back, with the DEF_ values as fallback.
	 */
	private static final String PREFKEY_FILTER_GRP_NAME	= "PREFKEY_FILTER_GRP_NAME";
	private static final String PREFKEY_FILTER_GRP_IDX	= "PREFKEY_FILTER_GRP_IDX";
	private static final String PREFKEY_FILTER_GRP		= "PREFKEY_FILTER_GRP";
	private static final String PREFKEY_FILTER_LANG		= "PREFKEY_FILTER_LANG";
	private static final String PREFKEY_FILTER_SEARCH	= "PREFKEY_FILTER_SEARCH";
	private static final String PREFKEY_FILTER_FAV		= "PREFKEY_FILTER_FAV";
	private static final String PREFKEY_SELECT_POSITION	= "PREFKEY_SELECT_POSITION";

	/**
	 * Codes for mHandler: the service callback sends MSG_UPDATE_CHLIST when loading starts and
	 * MSG_UPDATED_CHLIST when it ends, the favorite checkbox sends MSG_UPDATED_FAV, and the scroll
	 * listener sends MSG_INVALIDATE_LIST.
	 */
	static final int MSG_UPDATED_CHLIST				= 0;
	static final int MSG_UPDATE_CHLIST				= 2;
	static final int MSG_UPDATED_SCHLIST			= 3;
	static final int MSG_UPDATED_DCHLIST			= 4;
	static final int MSG_INVALIDATE_LIST			= 5;
	static final int MSG_RESET_LIST					= 6;
	static final int MSG_UPDATED_FAV				= 7;

	/**
	 * DIALOG_PROCESSING is both a dialog id and a processHandler message that shows that dialog;
	 * any other message, such as MSG_DISMISS_PROCESSING, dismisses it.
	 */
	static final int DIALOG_PROCESSING				= 99;
	static final int MSG_DISMISS_PROCESSING			= 100;

	/**
	 * Filter bar buttons; updateFilterState gives each one the shape_filter_on background while
	 * its filter is active.
	 */
	private ImageButton mBtnCatFilter;
	private ImageButton mBtnLangFilter;
	private ImageButton mBtnSchFilter;
	private ImageButton mBtnFavFilter;
	/**
	 * mFilterInfo holds the summary text built by resetListSource; mFilterClose is visible only
	 * while filterOn is true.
	 */
	private TextView mFilterInfo;
	private ImageView mFilterClose;

	ListView mChannelList;
	private ViewGroup mFilterBar;
	private TextView mEmptyView;
	private ViewGroup mAccountBar;
	private TextView mAccountTxt;
	private Button mAccountBtn;

	/**
	 * Set by the list's scroll listener: both are false while flinging, so row binding shows only
	 * cached snapshots and queued invalidate messages are dropped.
	 */
	boolean goodToInvalidate = true;
	boolean goodToDownload = true;

	/**
	 * Cursor behind the current adapter; resetListSource replaces it, and mHandler requeries
	 * whichever cursor it holds when a message arrives.
	 */
	Cursor c;

	/**
	 * True when resetListSource produced a selection; the filter header then offers to clear the
	 * filters.
	 */
	private boolean filterOn;
	private int filterGroup = DEF_FILTER_GRP;
	private String filterGroupName = DEF_FILTER_GRP_NAME;
	private int filterGroupIdx = DEF_FILTER_GRP_IDX;
	private String filterSearch = DEF_FILTER_SEARCH;
	private int filterLang = DEF_FILTER_LANG;
	private boolean filterFav = DEF_FILTER_FAV;
	/**
	 * Set by the service's loading messages, it decides the empty-view text in resetEmptyView.
	 */
	private boolean isChlistLoading;
	/**
	 * Channel id chosen by playChannel and read by play(), so the Try button of the play dialog
	 * starts the channel tapped just before; -1 until a channel is chosen.
	 */
	private long channelToPlay = -1;

	IChannelService mChannelService;
	/**
	 * The callback is registered as soon as the service connects so loading events reach mHandler;
	 * clearing mChannelService on disconnect makes onDestroy skip unregistering.
	 */
	private ServiceConnection mChannelServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mChannelService = IChannelService.Stub.asInterface(service);
			try {
				mChannelService.registerCallback(mChannelServiceCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mChannelService = null;
		}
	};

	/**
	 * These methods run on binder threads, so they post messages to mHandler, whose handling runs
	 * on the main thread; the static and dynamic list notices are ignored.
	 */
	private IChannelServiceCallback mChannelServiceCallback = new IChannelServiceCallback.Stub() {
		@Override
		public void channelStaticListUpdated(String version)
				throws RemoteException {
		}

		@Override
		public void channelDynamicListUpdated(String version)
				throws RemoteException {
		}

		@Override
		public void channelListUpdated(boolean success) throws RemoteException {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATED_CHLIST));
		}

		@Override
		public void channelListUpdate() throws RemoteException {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CHLIST));
		}
	};

	/**
	 * Returns true for every column, so the adapter never applies its own binding, and dispatches
	 * on the column index. Both views mapped to "_id" arrive with the same index, which is why the
	 * channel-id case tells them apart by view type.
	 */
	private SimpleCursorAdapter.ViewBinder mRowViewBinder = new SimpleCursorAdapter.ViewBinder() {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			String chNum, url;
			Long chid;
			TextView chTxt;
			ImageView snapshot, flagImg;
			switch (columnIndex) {
			case DataProvider.IDX_VCHANNEL_CHID:
				// The TextView shows the channel number and keeps the channel id as its tag;
				// onListItemClick reads that tag to choose what to play.
				chNum = cursor.getString(DataProvider.IDX_VCHANNEL_NUM);
				chid = cursor.getLong(columnIndex);
				if (view instanceof TextView) {
					chTxt = (TextView) view;
					chTxt.setText(chNum);
					view.setTag(chid);
				} else if (view instanceof ImageView) {
					// The image name embeds the id, e.g. id 42 gives 42_s.jpg; during a fling only
					// a cached copy is shown, and the invalidate after scrolling stops rebinds the
					// row so it can be downloaded.
					url = String.format("http://images.vendor.example/cs/s/%1$d_s.jpg",
							chid);
					snapshot = (ImageView) view;
					if (goodToDownload) {
						ImageLoader.start(url, snapshot);
					} else {
						ImageLoader.startCacheOnly(url, snapshot);
					}
				}
				break;
			case DataProvider.IDX_VCHANNEL_T:
				// onListItemClick reads this tag back: rows tagged "S" open the subscription hint
				// instead of playing.
				if ("F".equals(cursor.getString(columnIndex))) {
					view.setVisibility(View.GONE);
					view.setTag("F");
				} else {
					view.setVisibility(View.VISIBLE);
					view.setTag("S");
				}
				break;
			case DataProvider.IDX_VCHANNEL_C:
				flagImg = (ImageView) view;
				// The drawable is looked up by reflection on R.drawable, e.g. the value "US" looks
				// up the field flag_us; a missing field is only logged.
				String fieldName = "flag_"
						+ cursor.getString(columnIndex).toLowerCase();
				try {
					flagImg.setImageResource(R.drawable.class.getField(
							fieldName).getInt(null));
				} catch (NoSuchFieldException e) {
					Log.w(TAG, e.getMessage() + " | " + fieldName);
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DataProvider.IDX_VCHANNEL_QC:
				// ChannelUtil.toSignal turns the value into a level n, and the image is the
				// drawable field named ch_sig followed by n; any lookup failure is only logged.
				int qc = cursor.getInt(columnIndex);
				int nSignal = ChannelUtil.toSignal(qc);
				int imgRes;
				try {
					imgRes = R.drawable.class.getField("ch_sig" + nSignal).getInt(null);
					ImageView signal = (ImageView) view;
					signal.setImageResource(imgRes);
				} catch (Exception e) {
					Log.e(TAG, "error getting channel's signal image: " + e);
				}
				break;
			case DataProvider.IDX_VCHANNEL_FAV:
				CheckBox favChk = (CheckBox) view;
				// The channel id rides on the checkbox's tag so the listener knows which favorite
				// to add or remove.
				favChk.setTag(cursor.getLong(DataProvider.IDX_VCHANNEL_CHID));
				// Rows are recycled, so the listener is detached while the checked state is
				// restored; otherwise setChecked would fire add or remove calls for the row's new
				// channel.
				favChk.setOnCheckedChangeListener(null);
				Long fav = cursor.getLong(columnIndex);
				if (fav != null && fav > 0) {
					favChk.setChecked(true);
				} else {
					favChk.setChecked(false);
				}
				favChk.setOnCheckedChangeListener(onChkLsn);
				break;
			default:
				TextView otherView = (TextView) view;
				otherView.setText(cursor.getString(columnIndex));
				break;
			}
			return true;
		}

		// Updates the favorite through FavoriteChannelHandler, then asks mHandler to requery so
		// the list shows the new favorite state.
		CompoundButton.OnCheckedChangeListener onChkLsn = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					FavoriteChannelHandler.addFavorite(getContentResolver(),
							(Long) buttonView.getTag());
				} else {
					FavoriteChannelHandler.removeFavorite(getContentResolver(),
							(Long) buttonView.getTag());
				}
				mHandler.sendEmptyMessage(MSG_UPDATED_FAV);
			}
		};
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATED_CHLIST:
				// Loading finished: the requery picks up the new rows in the current cursor, and
				// the empty view leaves the loading text.
				isChlistLoading = false;
				Log.d(TAG, "Channel list is loaded!");
				c.requery();
				resetEmptyView();
				break;
			case MSG_UPDATED_FAV:
				c.requery();
				Log.d(TAG, "channel list size : " + c.getCount());
				break;
			case MSG_UPDATE_CHLIST:
				isChlistLoading = true;
				Log.d(TAG, "Channel list is loading...");
				resetEmptyView();
				break;
			case MSG_INVALIDATE_LIST:
				// goodToInvalidate is false during a fling, so an invalidate queued 1500 ms
				// earlier by an idle scroll is skipped if a new fling has started.
				if (goodToInvalidate) {
					Log.v(TAG, "invalidate list");
					getListView().invalidateViews();
				}
				break;
			case MSG_RESET_LIST:
				resetListSource();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Lets showProgressDialog and dismissProgressDialog be called from any thread, since
	 * showDialog and dismissDialog then run on the thread that owns this handler. The progress
	 * dialog cannot be cancelled by the user, so only a dismiss message closes it.
	 */
	protected Handler processHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DIALOG_PROCESSING:
				showDialog(DIALOG_PROCESSING);
				break;
			default:
				dismissDialog(DIALOG_PROCESSING);
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");

		// Must come before any row is bound, because the row binder calls ImageLoader.
		ImageLoader.initialize(getApplicationContext());

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel);

		mAccountBar = (ViewGroup) findViewById(R.id.account_bar);
		mAccountTxt = (TextView) findViewById(R.id.account_txt);
		mAccountBtn = (Button) findViewById(R.id.account_btn);
		initAccountBar();

		mFilterBar = (ViewGroup) findViewById(R.id.filter_header);
		mFilterClose = (ImageView) findViewById(R.id.filter_close);
		initFilterHead();
		mFilterInfo = (TextView) findViewById(R.id.txtFilterInfo);

		mBtnCatFilter = (ImageButton) findViewById(R.id.channel_filter_category);
		mBtnLangFilter = (ImageButton) findViewById(R.id.channel_filter_language);
		mBtnSchFilter = (ImageButton) findViewById(R.id.channel_filter_search);
		mBtnFavFilter = (ImageButton) findViewById(R.id.channel_filter_favorite);
		initFilterBar();

		mChannelList = getListView();
		mEmptyView = (TextView) findViewById(R.id.channel_no_matching);
		initChannelList();

		// The account bar is filled once from the stored state and refreshed after autoSignin, so
		// it shows the state that call leaves.
		AccountManager.autoSignin(getApplicationContext());
		initAccountBar();

		/** Bind to the channel service of this app */
		bindService(new Intent(IChannelService.class.getName()).setPackage(getPackageName()),
				mChannelServiceConn, Context.BIND_AUTO_CREATE);

		/** The automatic update check */
		startService(new Intent(this, UpdateService.class));
	}

	/**
	 * Changes are posted to mAccountBar so they run on its next UI pass. A signed-in user sees the
	 * nick, or the email when the nick is null, and a sign-out button that asks for confirmation;
	 * otherwise a sign-in button opens the login screen with ACTIVITY_REQ_LOGIN.
	 */
	private void initAccountBar() {
		if (AccountManager.USER_STATE_SIGNED_IN == AccountManager.getUserState()) {
			final String userDisplay = AccountManager.getUserNick() == null ? AccountManager
					.getUserEmail() : AccountManager.getUserNick();
			mAccountBar.post(new Runnable() {
				@Override
				public void run() {
					mAccountTxt.setText(userDisplay);
					mAccountTxt.setVisibility(View.VISIBLE);
					mAccountBtn.setText(R.string.account_signout);
					mAccountBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showDialog(DIALOG_SIGNOUT);
						}
					});
				}
			});
		} else {
			mAccountBar.post(new Runnable() {
				@Override
				public void run() {
					mAccountTxt.setText("");
					mAccountTxt.setVisibility(View.GONE);
					mAccountBtn.setText(R.string.account_signin);
					mAccountBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							toActivityLogin(ACTIVITY_REQ_LOGIN);
						}
					});
				}
			});
		}
	}

	private void initFilterHead() {
		// Tapping the filter header offers to clear all filters, but only while a filter is
		// active.
		mFilterBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (filterOn) {
					showDialog(DIALOG_RESET_FILTER);
				}
			}
		});
	}

	private void initFilterBar() {
		// Category, language and search open their dialogs; the favorite button toggles filterFav
		// and rebuilds the list at once, and while it is on, resetListSource ignores the other
		// filters.
		View.OnClickListener fltBarClkLsn = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.channel_filter_category:
					showDialog(DIALOG_CATEGORY);
					break;
				case R.id.channel_filter_language:
					showDialog(DIALOG_LANGUAGE);
					break;
				case R.id.channel_filter_search:
					showDialog(DIALOG_SEARCH);
					break;
				case R.id.channel_filter_favorite:
					filterFav = !filterFav;
					resetListSource();
					break;
				}
			}
		};

		mBtnCatFilter.setOnClickListener(fltBarClkLsn);
		mBtnLangFilter.setOnClickListener(fltBarClkLsn);
		mBtnSchFilter.setOnClickListener(fltBarClkLsn);
		mBtnFavFilter.setOnClickListener(fltBarClkLsn);
	}

	private void initChannelList() {
		mChannelList.setEmptyView(mEmptyView);

		// A fling turns off downloads and invalidation; a touch scroll turns them on and rebinds
		// the visible rows now; coming to rest turns them on and rebinds after 1500 ms, so rows
		// shown during a fling get their snapshots once the list settles.
		mChannelList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					Log.d(TAG, "SCROLL_STATE_FLING");
					goodToDownload = false;
					goodToInvalidate = false;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					Log.d(TAG, "SCROLL_STATE_TOUCH_SCROLL");
					goodToDownload = true;
					goodToInvalidate = true;
					mHandler.sendEmptyMessage(MSG_INVALIDATE_LIST);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					Log.d(TAG, "SCROLL_STATE_IDLE");
					goodToDownload = true;
					goodToInvalidate = true;
					mHandler.sendEmptyMessageDelayed(MSG_INVALIDATE_LIST, 1500);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// The footer is added here, before resetListSource sets the adapter, an order that older
		// Android versions require for addFooterView.
		View footer = LayoutInflater.from(this).inflate(
				R.layout.channel_list_footer, null);
		mChannelList.addFooterView(footer);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		checkNetworkAvailability();
		// Stays 0, the top of the list, when nothing was saved or reading fails.
		int position = 0;
		try {
			SharedPreferences prefs = getPreferences(0);
			filterGroup = prefs.getInt(PREFKEY_FILTER_GRP, DEF_FILTER_GRP);
			filterGroupName = prefs.getString(PREFKEY_FILTER_GRP_NAME,
					DEF_FILTER_GRP_NAME);
			filterGroupIdx = prefs.getInt(PREFKEY_FILTER_GRP_IDX,
					DEF_FILTER_GRP_IDX);
			filterLang = prefs.getInt(PREFKEY_FILTER_LANG, DEF_FILTER_LANG);
			filterSearch = prefs.getString(PREFKEY_FILTER_SEARCH,
					DEF_FILTER_SEARCH);
			filterFav = prefs.getBoolean(PREFKEY_FILTER_FAV, DEF_FILTER_FAV);
			position = prefs.getInt(PREFKEY_SELECT_POSITION, 0);

			Log.v(TAG, "load preferences: group " + filterGroup + ", language "
					+ filterLang + ", search " + filterSearch);
		} catch (Exception e) {
			// The method returns, but the finally block still rebuilds the list with the fields
			// restored so far and selects position.
			Log.e(TAG, "failed to restore channel list filters", e);
			return;
		} finally {
			// setSelection follows resetListSource because it needs the new adapter in place.
			resetListSource();
			getListView().setSelection(position);
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// Saving here keeps the filters and the first visible row across restarts.
		SharedPreferences.Editor editor = getPreferences(0).edit();
		editor.putInt(PREFKEY_FILTER_GRP, filterGroup);
		editor.putString(PREFKEY_FILTER_GRP_NAME, filterGroupName);
		editor.putInt(PREFKEY_FILTER_GRP_IDX, filterGroupIdx);
		editor.putInt(PREFKEY_FILTER_LANG, filterLang);
		editor.putString(PREFKEY_FILTER_SEARCH, filterSearch);
		editor.putBoolean(PREFKEY_FILTER_FAV, filterFav);
		editor.putInt(PREFKEY_SELECT_POSITION, getListView()
				.getFirstVisiblePosition());
		editor.commit();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestory");
		try {
			// Unregistering before unbinding stops the service calling into a destroyed activity;
			// it is skipped when the service never connected or was disconnected.
			if (mChannelService != null)
				mChannelService.unregisterCallback(mChannelServiceCallback);
		} catch (RemoteException e) {
			Log.e(TAG, "onDestory:" + e.getMessage());
		}
		unbindService(mChannelServiceConn);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ACTIVITY_REQ_LOGIN refreshes the account bar whatever the result code.
		switch (requestCode) {
		case ACTIVITY_REQ_LOGIN:
			initAccountBar();
			break;
		case ACTIVITY_REQ_LOGIN_BUY_FULL:
			// A successful login started from a purchase continues straight to the subscription
			// screen.
			if (LoginActivity.RESULT_SUCCESS == resultCode) {
				initAccountBar();
				toActivitySubscribe("FE", 201);
			}
			break;
		}
	}

	/**
	 * The request code tells onActivityResult whether to continue to the subscription screen after
	 * signing in.
	 */
	private void toActivityLogin(int loginRequestFrom) {
		startActivityForResult(
				new Intent(getApplicationContext(), LoginActivity.class),
				loginRequestFrom);
	}

	/**
	 * Only the USER_STATE_SIGNED_OUT state is sent to login first, with
	 * ACTIVITY_REQ_LOGIN_BUY_FULL; any other state opens SubscribeActivity with the item code and
	 * id as extras.
	 */
	private void toActivitySubscribe(String itemCode, int itemId) {
		if (AccountManager.getUserState() == AccountManager.USER_STATE_SIGNED_OUT)
			toActivityLogin(ACTIVITY_REQ_LOGIN_BUY_FULL);
		else {
			Intent ssbIntent = new Intent(getApplicationContext(),
					SubscribeActivity.class);
			ssbIntent.putExtra(SubscribeActivity.INTENT_KEY_ITEM_CODE, itemCode);
			ssbIntent.putExtra(SubscribeActivity.INTENT_KEY_ITEM_ID, itemId);
			startActivityForResult(ssbIntent, ACTIVITY_REQ_BUY);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks to quit instead of leaving at once, and the search key opens the search
		// dialog; other keys get the default handling.
		boolean processed = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			processed = true;
			showDialog(DIALOG_QUIT);
		} else if (KeyEvent.KEYCODE_SEARCH == keyCode) {
			processed = true;
			showDialog(DIALOG_SEARCH);
		} else {
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Shown for rows tagged "S"; its OK button only closes it.
		case DIALOG_SUB_CHANNEL:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.subscribe_hint_channel_sub)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_PLAY:
			// Shown when the account lacks feature 201: Try plays channelToPlay, and Buy takes the
			// subscription path, through login if signed out.
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.play)
					.setMessage(R.string.common_promo)
					.setPositiveButton(R.string.alert_try,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									play();
								}
							})
					.setNeutralButton(R.string.alert_buy,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									toActivitySubscribe("FE", 201);
								}
							}).create();
			break;
		case DIALOG_QUIT:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_alert)
					.setTitle(R.string.channel_alert_title_quit_app)
					.setPositiveButton(R.string.alert_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// onPause runs after finish, so clearing the search here
									// stores an empty search while the other filters are kept.
									filterSearch = DEF_FILTER_SEARCH;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel */
								}
							}).create();
			break;
		case DIALOG_RESET_FILTER:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_alert)
					.setTitle(R.string.channel_alert_title_clear_filters)
					.setPositiveButton(R.string.alert_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									clearFilters();
								}
							})
					.setNegativeButton(R.string.alert_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_SEARCH:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The field is filled from filterSearch when the dialog is first built. OK and Clear
			// share one listener: Clear empties the field first, so the same code then applies an
			// empty search, and any search turns the favorites filter off because favorites would
			// otherwise override it.
			View textEntryView = inflater.inflate(
					R.layout.search_channels_dialog, null);
			final EditText txtView = (EditText) textEntryView
					.findViewById(R.id.search_channels_edit);
			txtView.setText(filterSearch);
			DialogInterface.OnClickListener searchDiaLsn = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
					case DialogInterface.BUTTON_NEUTRAL:
						txtView.setText("");
					}
					filterSearch = txtView.getText().toString();
					filterFav = false;
					resetListSource();
				}
			};
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_search)
					.setTitle(R.string.channel_search)
					.setView(textEntryView)
					.setPositiveButton(R.string.alert_ok, searchDiaLsn)
					.setNeutralButton(R.string.alert_clear, searchDiaLsn)
					.create();
			break;
		case DIALOG_LANGUAGE:
			// A tapped language row applies at once: row clicks pass positions from 0 up, while
			// buttons pass negative constants, so OK only closes the dialog. The position becomes
			// filterLang, an index into Constants.LANG_CODE and LANG_TITLE.
			DialogInterface.OnClickListener langDiaLsn = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					default:
						if (whichButton >= 0) {
							filterLang = whichButton;
							filterFav = false;
							resetListSource();
						}
						break;
					}
				}
			};
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_language)
					.setTitle(R.string.language_title)
					.setSingleChoiceItems(Constants.LANG_TITLE, filterLang,
							langDiaLsn)
					.setPositiveButton(R.string.alert_ok, langDiaLsn).create();
			break;
		case DIALOG_CATEGORY:
			// Groups come from the provider sorted by "g_s"; startManagingCursor ties the cursor
			// to the activity's lifecycle, and the click listener below reads it again by
			// position.
			final Cursor categoryCursor = getContentResolver().query(
					Uri.withAppendedPath(DataProvider.CONTENT_URI,
							"tvudb/q/groups"), null, null, null, "g_s");
			startManagingCursor(categoryCursor);
			String[] from = new String[] { "g_n" };
			int[] to = new int[] { android.R.id.text1 };
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
					android.R.layout.select_dialog_singlechoice,
					categoryCursor, from, to);
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor,
						int columnIndex) {
					switch (columnIndex) {
					case DataProvider.IDX_GROUP_G_N:
						// The group id is stored as the row's tag next to its name.
						int g_id = cursor.getInt(DataProvider.IDX_GROUP_G_ID);
						CheckedTextView txtView = (CheckedTextView) view;
						if (filterGroup == g_id) {
							txtView.setChecked(false);
						}
						txtView.setText(cursor.getString(columnIndex));
						txtView.setTag(Integer.valueOf(g_id));
						break;
					default:
						Log.w(TAG, "unexpected column index: " + columnIndex);
					}
					return true;
				}
			});
			DialogInterface.OnClickListener catDiaLsn = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
					case DialogInterface.BUTTON_NEUTRAL:
					case DialogInterface.BUTTON_POSITIVE:
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					default:
						// The cursor is moved to the clicked position to take that group's id and
						// name; the position is kept as filterGroupIdx so the dialog preselects it
						// next time.
						categoryCursor.moveToPosition(whichButton);
						filterGroup = categoryCursor.getInt(DataProvider.IDX_GROUP_G_ID);
						filterGroupName = categoryCursor.getString(DataProvider.IDX_GROUP_G_N);
						filterGroupIdx = whichButton;
						filterFav = false;
						resetListSource();
						break;
					}
				}
			};

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_categories)
					.setTitle(R.string.category_title)
					.setSingleChoiceItems(adapter, filterGroupIdx, catDiaLsn)
					.setPositiveButton(R.string.alert_ok, catDiaLsn).create();
			break;
		case DIALOG_SIGNOUT:
			// After AccountManager.signout the account bar is refreshed from the new state.
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_alert)
					.setTitle(R.string.channel_signout_title)
					.setMessage(R.string.channel_signout_message)
					.setPositiveButton(R.string.alert_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									AccountManager
											.signout(getApplicationContext());
									initAccountBar();
								}
							})
					.setNegativeButton(R.string.alert_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel */
								}
							}).create();
			break;
		case DIALOG_PROCESSING:
			ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setMessage(getResources().getString(
					R.string.common_processing));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			dialog = pDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only rows with a chid view are played, so the footer does nothing when tapped; the chid
		// tag holds the channel id and the sub tag holds the "F" or "S" set by the row binder.
		View rowView = v.findViewById(R.id.chid);
		View subView = v.findViewById(R.id.sub);
		if (rowView != null) {
			Long chid = (Long) rowView.getTag();
			String subTag = (String) subView.getTag();
			playChannel(chid, subTag);
		}
	}

	/**
	 * Without a network only a toast appears. Rows tagged "S" get the subscription hint; otherwise
	 * the channel is remembered and played directly when the account has feature 201, else the
	 * play dialog offers a trial or a purchase.
	 */
	private void playChannel(Long chId, String subTag) {
		if (checkNetworkAvailability()) {
			if ("S".equals(subTag)) {
				showDialog(DIALOG_SUB_CHANNEL);
			} else {
				channelToPlay = chId;
				if (AccountManager.hasFeature(201L))
					play();
				else
					showDialog(DIALOG_PLAY);
			}
		}
	}

	private void play() {
		// Playback starts in PrerollAdActivity, which gets the channel id and the stream address
		// under PlayerActivity's keys; e.g. channel 42 yields an address ending in /42.0.0.0.
		Intent playIntent = new Intent();
		playIntent.setClass(getApplicationContext(), PrerollAdActivity.class);
		playIntent.putExtra(PlayerActivity.INTENT_KEY_CHID, channelToPlay);
		playIntent.putExtra(PlayerActivity.INTENT_KEY_URL, String.format(
				"tvup://ps1.vendor.example:3940/%1$d.0.0.0", channelToPlay));
		startActivity(playIntent);
	}

	/**
	 * Shows a long toast when no network is available and returns the result, so callers can just
	 * stop.
	 */
	private boolean checkNetworkAvailability() {
		boolean networkAvailable = NetworkUtility
				.isNetworkAvailable(getApplicationContext());
		if (!networkAvailable)
			Toast.makeText(getApplicationContext(),
					R.string.common_networks_unavailable, Toast.LENGTH_LONG)
					.show();
		return networkAvailable;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.channel, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Two items open web pages and one starts UpdateService with START_MANUAL_CHECK; any other
		// item only toasts its title.
		switch (item.getItemId()) {
		case R.id.channel_about_tvu:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.vendor.example")));
			break;
		case R.id.channel_dmca_notice:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://pages.vendor.example/doc/DMCA_Notice.html")));
			break;
		case R.id.channel_chkudt:
			Intent updtSvcIntent = new Intent(this, UpdateService.class);
			updtSvcIntent.putExtra(UpdateService.INTENT_KEY_START_TYPE, UpdateService.START_MANUAL_CHECK);
			startService(updtSvcIntent);
			break;
		default:
			Toast.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	private void updateAdMobState() {
		// Called on every list rebuild, so the ad view follows the account's feature 201 as soon
		// as the filters or account change.
		if (AccountManager.hasFeature(201L)) {
			findViewById(R.id.admob).setVisibility(View.GONE);
		} else {
			findViewById(R.id.admob).setVisibility(View.VISIBLE);
		}
	}

	private void updateFilterState() {
		// With favorites on, only that button is highlighted, matching resetListSource, which then
		// ignores the other filters. Otherwise each of the other three is highlighted when its
		// value differs from the default, and search counts only if it is non-blank after
		// trimming.
		if (filterFav) {
			mBtnFavFilter.setBackgroundResource(R.drawable.shape_filter_on);
			mBtnCatFilter.setBackgroundDrawable(null);
			mBtnLangFilter.setBackgroundDrawable(null);
			mBtnSchFilter.setBackgroundDrawable(null);
		} else {
			mBtnFavFilter.setBackgroundDrawable(null);
			if (filterGroup != DEF_FILTER_GRP) {
				mBtnCatFilter.setBackgroundResource(R.drawable.shape_filter_on);
			} else {
				mBtnCatFilter.setBackgroundDrawable(null);
			}
			if (filterLang != DEF_FILTER_LANG) {
				mBtnLangFilter
						.setBackgroundResource(R.drawable.shape_filter_on);
			} else {
				mBtnLangFilter.setBackgroundDrawable(null);
			}
			if (filterSearch != null && filterSearch.trim().length() > 0) {
				mBtnSchFilter.setBackgroundResource(R.drawable.shape_filter_on);
			} else {
				mBtnSchFilter.setBackgroundDrawable(null);
			}
		}
	}

	public void resetEmptyView() {
		// While the service is loading, the loading text shows; after that, the text depends on
		// filterFav: no favorites or no matching channels.
		if (isChlistLoading) {
			Log.v(TAG, "channel list is loading");
			mEmptyView.setText(R.string.channel_loading);
		} else {
			Log.v(TAG, "channel list is ready");
			if (filterFav) {
				mEmptyView.setText(R.string.channel_nofavorite);
			} else {
				mEmptyView.setText(R.string.channel_nomatching);
			}
		}
	}

	/**
	 * Resets every filter to its default and rebuilds, which also turns filterOn off and hides
	 * mFilterClose.
	 */
	private void clearFilters() {
		filterFav = DEF_FILTER_FAV;
		filterGroup = DEF_FILTER_GRP;
		filterGroupIdx = DEF_FILTER_GRP_IDX;
		filterGroupName = DEF_FILTER_GRP_NAME;
		filterLang = DEF_FILTER_LANG;
		filterSearch = DEF_FILTER_SEARCH;
		resetListSource();
	}

	private void resetListSource() {
		updateAdMobState();
		updateFilterState();
		String queryUri = "tvudb/q/vchannels";
		SelectionBuilder sb = new SelectionBuilder();

		resetEmptyView();
		// Favorites replace every other filter: only a "fav" condition with argument "0" is added,
		// on the plain channel view.
		if (filterFav) {
			sb.append(0, "fav", 2, "0");
		} else {
			if (filterGroup != DEF_FILTER_GRP) {
				// A category filter switches to the vgroupchannels view, where the g_id condition
				// below is applied.
				queryUri = "tvudb/q/vgroupchannels";
			}
			if (filterGroup != DEF_FILTER_GRP) {
				sb.append(0, "g_id", 0, String.valueOf(filterGroup));
			}
			if (filterLang != DEF_FILTER_LANG) {
				// filterLang indexes LANG_CODE, so it must stay within that array's range.
				sb.append(0, "pl", 0, Constants.LANG_CODE[filterLang]);
			}
			if (!StringUtil.isNullEmpTrim(filterSearch)) {
				// Each space-separated keyword gets its own sub-selection of "%keyword%" patterns,
				// e.g. "news 12" yields one with two patterns for "news" and one with three for
				// "12". Consecutive spaces yield an empty keyword, whose pattern is "%%".
				String[] keywords = filterSearch.split(" ");
				SelectionBuilder sub;
				for (int i = 0; i < keywords.length; i++) {
					sub = new SelectionBuilder();
					try {
						// numeric keywords also match the channel number
						Long.valueOf(keywords[i]);
						sub.append(1, "num", 6, "%" + keywords[i] + "%");
					} catch (NumberFormatException e) {
					}
					sub.append(1, "n", 6, "%" + keywords[i] + "%");
					sub.append(1, "d", 6, "%" + keywords[i] + "%");
					sb.append(0, sub);
				}
			}
		}
		// filterOn follows whether any selection was produced, which decides whether the filter
		// header offers to clear.
		if (sb.getSelects() == null) {
			filterOn = false;
			mFilterClose.setVisibility(View.GONE);
		} else {
			filterOn = true;
			mFilterClose.setVisibility(View.VISIBLE);
		}

		// Set filter info
		StringBuilder filterSb = new StringBuilder();
		// E.g. with a language, a group named Sports and the search cup, the text is the language
		// title, Sports, the channels word, then the contain word and 'cup'. With neither language
		// nor group, the all word leads instead.
		if (filterFav) {
			filterSb.append(
					getResources().getString(R.string.channel_filter_strfavorite))
					.append(" ");
			filterSb.append(getResources().getString(
					R.string.channel_filter_strchannels));
		} else {
			if (filterLang == DEF_FILTER_LANG && filterGroup == DEF_FILTER_GRP) {
				filterSb.append(
						getResources().getString(R.string.channel_filter_strall))
						.append(" ");
			} else {
				if (filterLang != DEF_FILTER_LANG) {
					filterSb.append(Constants.LANG_TITLE[filterLang].trim())
							.append(" ");
				}
				if (filterGroup != DEF_FILTER_GRP) {
					filterSb.append(filterGroupName).append(" ");
				}
			}
			filterSb.append(getResources().getString(
					R.string.channel_filter_strchannels));
			if (!StringUtil.isNullEmpTrim(filterSearch)) {
				filterSb.append(" ")
						.append(getResources().getString(
								R.string.channel_filter_strcontain))
						.append(" '").append(filterSearch).append("'");
			}
		}
		mFilterInfo.setText(filterSb.toString());

		// managedQuery leaves the cursor's lifecycle to the activity. Each call replaces c, so
		// later requeries act on the newest list; the one it replaces is released once the new
		// adapter is set.
		Cursor old = c;
		c = managedQuery(
				Uri.withAppendedPath(DataProvider.CONTENT_URI, queryUri),
				null, sb.getSelects(), sb.getSelectArgs(), null);

		// The two "_id" entries feed both the snapshot and the channel-number views, and the row
		// binder tells them apart by view type.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				getApplicationContext(), R.layout.channelrow, c, new String[] {
						"_id", "_id", "fav", "n", "t", "c", "b", "qc" },
				new int[] { R.id.snapshot, R.id.chid, R.id.favChk,
						R.id.chname, R.id.sub, R.id.flag, R.id.bitrate,
						R.id.signal });
		Log.d(TAG, "channel list size :" + c.getCount());
		adapter.setViewBinder(mRowViewBinder);
		setListAdapter(adapter);
		// stopManagingCursor comes before close, so the activity's lifecycle no longer deactivates
		// or requeries the old cursor once it is closed.
		if (old != null) {
			stopManagingCursor(old);
			old.close();
		}
	}

	protected void showProgressDialog() {
		processHandler.sendEmptyMessage(DIALOG_PROCESSING);
	}

	protected void dismissProgressDialog() {
		processHandler.sendEmptyMessage(MSG_DISMISS_PROCESSING);
	}
}
