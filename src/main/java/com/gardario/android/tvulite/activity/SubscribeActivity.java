/*
 * Checks whether the user already holds the item named by the intent extras, and if not, shows the
 * first asset and plan from a plan lookup and lets the user subscribe to it. onStart does the
 * check and lookup on a worker thread, then posts MSG_SHOW_DEFAULT_PLAN to the main-thread
 * handler, which fills the views and sets mAssetId and mPlanId. The OK button runs subscribe() on
 * another thread. subscribe() needs both ids and a stored card. With no card, or after certain
 * error codes, it opens card registration and tries again once that returns success. Worker
 * threads show and dismiss the progress dialog by sending messages to processHandler.
 */
package com.gardario.android.tvulite.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.model.SsbFindPlanResponse;
import com.gardario.android.tvulite.service.AccountManager;
import com.gardario.android.tvulite.service.GetCcHandler;
import com.gardario.android.tvulite.service.SsbCheckHandler;
import com.gardario.android.tvulite.service.SsbFindPlanHandler;
import com.gardario.android.tvulite.service.SsbSubscribeHandler;
import com.gardario.android.tvulite.utility.Constants;
import com.gardario.android.tvulite.utility.HttpHelper;
import com.gardario.android.tvulite.utility.Log;
import com.gardario.android.tvulite.utility.SecurityUtil;
import com.gardario.android.tvulite.utility.SsbErrorCode;
import com.gardario.android.tvulite.utility.StringUtil;
import com.gardario.tvukeys.KeyMgr;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class SubscribeActivity extends Activity {
	
	static final String TAG = SubscribeActivity.class.getSimpleName();
	
	/**
	 * Extra keys read in onCreate; ssbCheck compares the item code with "CH" and "FE", and the
	 * item id falls back to -1 when the extra is absent.
	 */
	public final static String INTENT_KEY_ITEM_CODE = "INTENT_KEY_ITEM_CODE";
	public final static String INTENT_KEY_ITEM_ID = "INTENT_KEY_ITEM_ID";
	
	/**
	 * Request code for card registration, matched again in onActivityResult.
	 */
	private final static int ACTIVITY_REQ_REGISTERCC = 0;
	
	/**
	 * Used both as the dialog id for showDialog/onCreateDialog and as a message code for
	 * processHandler.
	 */
	static final int DIALOG_PROCESSING = 99;
	
	static final int MSG_DISMISS_PROCESSING = 100;
	
	static final int MSG_SHOW_DEFAULT_PLAN = 1;
	private String mItemCode;
	private int mItemId;
	/**
	 * Written by the onStart worker thread before it sends MSG_SHOW_DEFAULT_PLAN, and read by
	 * handler when that message arrives.
	 */
	private SsbFindPlanResponse findPlan;
	/**
	 * Set only by handler, and only when a plan lookup returns an asset; subscribe() does nothing
	 * while this or mPlanId is null.
	 */
	private Long mAssetId;
	private String mPlanId;
	private String mCardNumber;
	private TextView mErrGlobal;
	private ViewGroup mPlanContainer;
	private TextView mAssetName;
	private TextView mAssetDesc;
	private TextView mPlanName;
	private TextView mPlanPrice;
	private TextView mPlanPromoPrice;
	private String mUserIdHex;
	/**
	 * Created during activity construction, so it is bound to the main thread's looper; worker
	 * threads reach the dialog only through the messages it handles here.
	 */
	protected Handler processHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DIALOG_PROCESSING:
				showDialog(DIALOG_PROCESSING);
				break;
				
			case MSG_DISMISS_PROCESSING:
				try {
					// dismissDialog throws IllegalArgumentException if the dialog was never shown;
					// the exception is logged rather than crashing the activity.
					dismissDialog(DIALOG_PROCESSING);
				}catch(IllegalArgumentException ex) {
					Log.w(TAG, ex);
				}
				break;
        	}
		}
	};
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe);
        
        mItemCode = getIntent().getStringExtra(INTENT_KEY_ITEM_CODE);
        mItemId = getIntent().getIntExtra(INTENT_KEY_ITEM_ID, -1);
        
        mErrGlobal = (TextView)findViewById(R.id.subscribe_err_global);
        mPlanContainer = (ViewGroup)findViewById(R.id.subscribe_plan_container);
        mAssetName = (TextView)findViewById(R.id.subscribe_asset_name);
        mAssetDesc = (TextView)findViewById(R.id.subscribe_asset_desc);
        mPlanName = (TextView)findViewById(R.id.subscribe_plan_name);
        mPlanPrice = (TextView)findViewById(R.id.subscribe_plan_price);
        mPlanPromoPrice = (TextView)findViewById(R.id.subscribe_plan_promo_price);
        mOk = (Button)findViewById(R.id.subscribe_ok);
        mCancel = (Button)findViewById(R.id.subscribe_cancel);
        
        mUserIdHex = Long.toHexString(AccountManager.getUserId());
        
        // Must run after the findViewById calls, because it attaches listeners to mOk and mCancel.
        initControls();
    }
    private void initControls() {

    	mOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The subscribe call does network work, so it runs off the main thread. The show
				// and dismiss messages are queued in order, so the dialog is shown before it is
				// dismissed.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						showProgressDialog();
						subscribe();
						dismissProgressDialog();
					}
				}).start();
			}
		});
    	mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
    }
    private Button mOk;
	private Button mCancel;
    /** 
     * Check whether this feature/channel is purchased 
     */
    @Override
	protected void onStart() {
		super.onStart();
		
		// onStart runs each time the activity becomes visible, so the check and plan lookup run
		// again, for example after returning from card registration.
		Thread initTask = new Thread(new Runnable() {
			
			@Override
			public void run() {
				showProgressDialog();
				
				boolean isAlreadySubscribed = ssbCheck();
				if(isAlreadySubscribed) {
					// Toasts must be shown on the main thread, so the call is posted to
					// processHandler.
					processHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.subscribe_already_subscribed, Toast.LENGTH_LONG).show();
						}
					});
					finish();
				}
				else {
					//get subscribe plan
					SsbFindPlanHandler findPlanHandler = new SsbFindPlanHandler();
					
					// Assigned before the message is sent, so handler reads the finished response.
					findPlan = findPlanHandler.parseSsbFindPlanResponse(mItemCode, mItemId, Constants.SSB_FIND_PLAN_MODE_DEFAULT);
					
					handler.sendEmptyMessage(MSG_SHOW_DEFAULT_PLAN);
					
					dismissProgressDialog();
				}
			}
		});
		initTask.start();
	}
    
    /**
     * Main-thread handler. Only the first asset and its first plan are ever shown or subscribed
     * to.
     */
    private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_DEFAULT_PLAN:
				if(findPlan != null 
					&& findPlan.getASSETS() != null
					&& findPlan.getASSETS().getASSET() != null
					&& findPlan.getASSETS().getASSET().size() > 0) {
					SsbFindPlanResponse.Assets.Asset defaultAsset = findPlan.getASSETS().getASSET().get(0);
					mAssetId = defaultAsset.getId();
					mAssetName.setText(defaultAsset.getName());
					mAssetDesc.setText(Html.fromHtml(defaultAsset.getDesc()));
					
					if(defaultAsset.getPlans() != null 
						&& defaultAsset.getPlans().getPlan().size() > 0) {
						SsbFindPlanResponse.Assets.Asset.Plans.Plan defaultPlan = defaultAsset.getPlans().getPlan().get(0);
						mPlanId = defaultPlan.getId();
						mPlanName.setText(defaultPlan.getName());
						mPlanPrice.setText(composePrice(defaultPlan));
						mPlanPromoPrice.setText(composePromoPrice(defaultPlan));
					}
				}
				// OK is enabled only on this path. When no asset or plan was found, the error text
				// is shown and the plan area is hidden.
				if(mAssetId != null && mPlanId != null) {
					mErrGlobal.setVisibility(View.GONE);
					mOk.setEnabled(true);
				}
				else {
					mErrGlobal.setText(R.string.subscribe_err_noplan);
					mErrGlobal.setVisibility(View.VISIBLE);
					mPlanContainer.setVisibility(View.GONE);
				}
					
				break;
        	}
		}
	};
    /**
     * Returns true at once when AccountManager already lists the channel ("CH") or feature ("FE").
     * Otherwise it sends an encrypted check request to the server and parses the reply.
     */
    private boolean ssbCheck(){
    	boolean isAlreadySubscribed = false;
    	if( "CH".equals(mItemCode) && AccountManager.hasChannel((long) mItemId) != null ) {
    		isAlreadySubscribed = true;
    	}else if("FE".equals(mItemCode) && AccountManager.hasFeature((long) mItemId)) {
    		isAlreadySubscribed = true;
    	}else {
	        HttpURLConnection conn = null;
	        try{
	        	InputStream is = null;
	        	// Starts as true, so true is returned if no connection is obtained or an
	        	// IOException is thrown, and onStart then finishes the activity.
	        	isAlreadySubscribed = true;
	        	try {
	        		// The request carries the user id in hex, the item code and the item id.
	        		String xmlStr = String.format("<X_SSB_CHECK event=\"check\" docver=\"1.0\"><USER_ID>%1$s</USER_ID><ITEM_CODE>%2$s</ITEM_CODE><ITEM_ID>%3$s</ITEM_ID></X_SSB_CHECK>", Long.toHexString(AccountManager.getUserId()),mItemCode,mItemId);
	    			String encXmlStr = null;
	    			try {
	    				// If encryption throws, the failure is only logged and encXmlStr stays
	    				// null.
	    				encXmlStr = SecurityUtil.aes256Encrypt(xmlStr, KeyMgr.GetKeyByTag('N'));
	    			}catch(Exception e) {
	    				Log.e(TAG, "Failed to get aes enc key!");
	    			}
	    			int retry = 0;
	    			// At most two attempts; a null connection from HttpHelper counts as a failed
	    			// attempt.
	    			while(retry < 2 ) {
	    				conn = HttpHelper.openHttpConnection("https://subscribe.vendor.example/svc/ssb/TransferServlet", "POST", 5000, "xmltext", encXmlStr);
						if( conn != null ) {
							break;
						}
						retry++;
	    			}
					if( conn != null ) {
						is = conn.getInputStream();
					}
	        		if( is != null ) {
	        			SsbCheckHandler ssbCheckHandler = new SsbCheckHandler();
	        			// When the server reports a subscription, the local account data is synced
	        			// to match.
	        			isAlreadySubscribed = ssbCheckHandler.parseSsbCheckResponse(is);
	        			if(isAlreadySubscribed) {
	        				//Add to AccountManager
	        				AccountManager.syncUserSubscription(this.getApplicationContext());
	        			}
	        			is.close();
	        		}
				} catch (IOException e) {
					Log.e(TAG, "Failed do ssb check:" + e.getMessage());
				} 
	        }finally {
	        	// The connection is disconnected on every path, including after an IOException.
	        	if(conn!=null)
	        		conn.disconnect();
	        }
    	}
        return isAlreadySubscribed;
    	
    }
        /**
         * Stores the card number from GetCcHandler and returns it; subscribe() treats null as no
         * card on file.
         */
        private String getCc () {
		GetCcHandler getCcHandler = new GetCcHandler();
		mCardNumber = getCcHandler.parseGetCcResponse();
		return mCardNumber;
	}
    
    /**
     * Called from the OK worker thread, and from onActivityResult after a card is registered.
     */
    private void subscribe() {
    	
    	if(mAssetId == null 
			|| mPlanId == null )
    	{
    		
    	}
    	else {
    		if(getCc() == null) {
    			toRegisterCc();
    		}
    		else {
    			Log.d(TAG, "found credit card");
    			SsbSubscribeHandler ssbHandler = new SsbSubscribeHandler();
    			

    			// An empty map means the subscription succeeded; each entry maps an error code to
    			// its message.
    			HashMap<String,String> errors = ssbHandler.parseSsbSubscribeResponse(AccountManager.getUserId(), mAssetId, mPlanId);
    			if(errors.size() > 0) {
    				Log.d(TAG, "errors returned when doing subscribe");
    				// Declared outside the loop, so once E10006, E10008 or E10009 sets it, every
    				// later entry also makes the error text a link to card registration.
    				boolean toRegisterCc = false;
    				// Each entry posts a new text to mErrGlobal, so the last entry processed is
    				// the one left on screen; unknown codes show their raw message.
    				for(Map.Entry<String, String> error : errors.entrySet() ) {
    					String errorKey = error.getKey();
    					String errorValue = error.getValue();
    					
    	    			if( SsbErrorCode.SsbSubscribe.E10001[0].equals(errorKey) ) {
    	    				setError(mErrGlobal, R.string.err_sub_E10001);
    	    			}
    	    			else if( SsbErrorCode.SsbSubscribe.E10002[0].equals(errorKey) ) {
    	    				setError(mErrGlobal, R.string.err_sub_E10002);
    	    			}
    	    			else if( SsbErrorCode.SsbSubscribe.E10003[0].equals(errorKey) ) {
    	    				setError(mErrGlobal, R.string.err_sub_E10003);
    	    			}
    	    			else if( SsbErrorCode.SsbSubscribe.E10004[0].equals(errorKey) ) {
    	    				setError(mErrGlobal, R.string.err_sub_E10004);
    	    			}
    	    			else if( SsbErrorCode.SsbSubscribe.E10005[0].equals(errorKey) ) {
    	    				setError(mErrGlobal, R.string.err_sub_E10005);
    	    			}
    	    			else if( SsbErrorCode.SsbSubscribe.E10006[0].equals(errorKey) ) {
    	    				setError(mErrGlobal, R.string.err_sub_E10006);
    	    				toRegisterCc = true;
    	    			}
    	    			else if( SsbErrorCode.SsbSubscribe.E10007[0].equals(errorKey) ) {
    	    				setError(mErrGlobal, R.string.err_sub_E10007);
    	    			}
    	    			else if( SsbErrorCode.SsbSubscribe.E10008[0].equals(errorKey) ) {
    	    				setError(mErrGlobal, R.string.err_sub_E10008);
    	    				toRegisterCc = true;
    	    			}
    	    			else if( SsbErrorCode.SsbSubscribe.E10009[0].equals(errorKey) ) {
    	    				setError(mErrGlobal, R.string.err_sub_E10009);
    	    				toRegisterCc = true;
    	    			}
    	    			else {
    	    				setError(mErrGlobal, "Error:" + errorValue);
    	    			}
    	    			if( toRegisterCc ) {
        	    			mErrGlobal.setOnClickListener(new View.OnClickListener() {
        						
        						@Override
        						public void onClick(View arg0) {
        							toRegisterCc();
        						}
        					});
    	    			}
    	    			else {
    	    				mErrGlobal.setOnClickListener(null);
    	    			}
    				}
    			}else {
    				//Add to AccountManager
    				AccountManager.syncUserSubscription(this.getApplicationContext());
    				processHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.subscribe_success, Toast.LENGTH_LONG).show();
						}
					});
    				
    				// On success the toast is posted first, then the screen closes.
    				finish();
				}
    		}
    	}
    	
    }

	/**
     * Create the progress dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	
        // Returns null for any id other than DIALOG_PROCESSING.
        ProgressDialog dialog = null;
        switch(id) {
            case DIALOG_PROCESSING:
            	dialog = new ProgressDialog(SubscribeActivity.this);
            	dialog.setMessage(getResources().getString(R.string.common_processing));
            	dialog.setIndeterminate(true);
            	// Not cancelable, so the user cannot dismiss it while the worker thread is
            	// running.
            	dialog.setCancelable(false);
                break;
            default:
            	
        }
        return dialog;
    }
    
    /**
     * Safe to call from any thread, because it only sends a message to processHandler.
     */
    protected void showProgressDialog(){
    	processHandler.sendEmptyMessage(DIALOG_PROCESSING);
    }
    
    protected void dismissProgressDialog(){
    	processHandler.sendEmptyMessage(MSG_DISMISS_PROCESSING);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case ACTIVITY_REQ_REGISTERCC:
			// Any result other than RESULT_SUCCESS leaves the screen as it is.
			if(RegisterCCActivity.RESULT_SUCCESS == resultCode) {
				//Return Success ,so try subscribe again
				subscribe();
			}
			break;
		}
	}
    
    private void toRegisterCc() {
    	Intent intentRegisterCc = new Intent(this.getApplicationContext(),RegisterCCActivity.class);
		
		startActivityForResult(intentRegisterCc,ACTIVITY_REQ_REGISTERCC);
    }
    /**
     * With no end time (ET), it uses the auto-renew or one-time template with the price (DP),
     * duration (D) and unit name. With an end time, it uses the event template with the price,
     * start and end. DU indexes ssb_duration_unit, so it must be within that array's bounds.
     */
    private String 	composePrice(SsbFindPlanResponse.Assets.Asset.Plans.Plan plan) {
    	
    	String price = "";
    	String[] durationUnits = this.getResources().getStringArray(R.array.ssb_duration_unit);
    	if(StringUtil.isNullEmpTrim(plan.getET())){
    		if(Constants.SSB_AUTO_RENEW_TRUE == plan.getAR()) {
	    		String tpl = this.getResources().getString(R.string.subscribe_price_sub_renew);
				price = String.format(
						tpl,
						plan.getDP(),
						plan.getD()+"",
						durationUnits[plan.getDU()]);
	    	}
	    	else {
	    		String tpl = this.getResources().getString(R.string.subscribe_price_sub_onetime);
				price = String.format(
						tpl,
						plan.getDP(),
						plan.getD()+"",
						durationUnits[plan.getDU()]);
	    	}
    	}else{
    		String tpl = this.getResources().getString(R.string.subscribe_price_event);
			price = String.format(
					tpl,
					plan.getDP(),
					plan.getST(),
					plan.getET());
    	}
    	return price;
    }
    
/**
 * Only when P equals SSB_PROMO_TRUE is promo text built. A promo price of "0" or "$0" uses the
 * free template with the promo duration and unit. Any other promo price uses the discount
 * template, which adds that price. Otherwise the result is an empty string, which clears the promo
 * view.
 */
private String 	composePromoPrice(SsbFindPlanResponse.Assets.Asset.Plans.Plan plan) {
	    	
	    	String price = "";
	    	String[] durationUnits = this.getResources().getStringArray(R.array.ssb_duration_unit);
	    	
	    	if( Constants.SSB_PROMO_TRUE ==plan.getP() ){
	    		if( "0".equals(plan.getPDP()) || "$0".equals(plan.getPDP())  ) {
	    			//Free
					String tpl = this.getResources().getString(R.string.subscribe_promo_free);
					price = String.format(
							tpl,
							plan.getPD(),
							durationUnits[plan.getPDU()]);
	    		}
	    		else {
	    			//Discount
	    			String tpl = this.getResources().getString(R.string.subscribe_promo);
	    			price = String.format(
							tpl,
							plan.getPD(),
							durationUnits[plan.getPDU()],
							plan.getPDP());
	    		}
	    	}else{
	    		price = "";
	    	}
	    	return price;
	 }
    /**
     * Posts to the view so it can be called from worker threads; fmtArgs fill the placeholders of
     * the string resource.
     */
    private void setError (final TextView errHint, final int errResId, final String ... fmtArgs) {
    	errHint.post(new Runnable() {
			
			@Override
			public void run() {
				String errStr = SubscribeActivity.this.getResources().getString(
						errResId, fmtArgs);
				errHint.setText(errStr);
				errHint.setVisibility(View.VISIBLE);
			}
		});
		
    }
    
    private void setError (final TextView errHint, final String value ) {
    	errHint.post(new Runnable() {
			
			@Override
			public void run() {
				errHint.setText(value);
				errHint.setVisibility(View.VISIBLE);
			}
		});
		
    }
    
    private void clearError (final TextView errHint) {
    	errHint.post(new Runnable() {
			
			@Override
			public void run() {
				errHint.setVisibility(View.GONE);
			}
		});
		
    }
    
    
}
