/*
 * Shows an update offer: the installed version, plus the new version and feature text from the
 * intent. A checkbox records in SharedPreferences whether notices for this new version should be
 * ignored. OK opens the system package installer on the package file named by the intent. If
 * installs from unknown sources are off, a dialog offering the application settings is shown
 * first.
 */
package com.gardario.android.tvulite.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.service.UpdateService;
import com.gardario.android.tvulite.utility.AppUtil;
import com.gardario.android.tvulite.utility.StringUtil;

import java.io.File;

public class UpdateControlActivity extends Activity{

	/**
	 * newver must be non-null whenever an ignored version is stored, because init compares it with
	 * equals.
	 */
	public static final String INTENT_KEY_NEWVER="INTENT_KEY_NEWVER";
	public static final String INTENT_KEY_FEATURE="INTENT_KEY_FEATURE";
	public static final String INTENT_KEY_PACKAGE_PATH="INTENT_KEY_PACKAGE_PATH";
	/**
	 * Dialog id handled by onCreateDialog.
	 */
	static final int DIALOG_CONFIG_APPINSTALL = 0;
	private TextView mCurver;
	private TextView mNewver;
	private TextView mFeature;
	private Button mOk;
	private Button mCancel;
	private CheckBox mMuteNote;
	private String mPackagePath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_control);

		mCurver = (TextView)findViewById(R.id.update_currver);
		mNewver = (TextView)findViewById(R.id.update_newver);
		mFeature = (TextView)findViewById(R.id.update_newfeature);

		mMuteNote = (CheckBox)findViewById(R.id.update_mute_note);
		mOk = (Button)findViewById(R.id.update_ok);
		mCancel = (Button)findViewById(R.id.update_cancel);

		init();
	}

	private void init() {

		String curver = AppUtil.getVersionName(UpdateControlActivity.this);
		mCurver.setText(curver);
		
		final String newver = getIntent().getStringExtra(INTENT_KEY_NEWVER);
		mNewver.setText(newver);
		
		String newfeature = getIntent().getStringExtra(INTENT_KEY_FEATURE);
		mFeature.setText(newfeature);

		// Mode 0 is MODE_PRIVATE; the key comes from UpdateService, so both read the same stored
		// value.
		final SharedPreferences prefs = getSharedPreferences("TVUUPDATESETTING",0);

		String ignoredVer = prefs.getString(UpdateService.PREF_KEY_IGNORE_VERSION, "");
		// The box starts checked only when the stored version equals this new version. For
		// example, stored "2.1" with new "2.1" is checked, but new "2.2" is unchecked.
		if(StringUtil.isNullEmpTrim(ignoredVer) || !newver.equals(ignoredVer)) {
			mMuteNote.setChecked(false);
		}else {
			mMuteNote.setChecked(true);
		}
		mMuteNote.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking stores this version; unchecking stores an empty string, which init
				// treats as nothing ignored. commit writes synchronously.
				SharedPreferences.Editor editor = prefs.edit();
				if(isChecked) {
					editor.putString(UpdateService.PREF_KEY_IGNORE_VERSION, newver);
				}else {
					editor.putString(UpdateService.PREF_KEY_IGNORE_VERSION, "");
				}
				editor.commit();
			}
		});
		
		this.mPackagePath = getIntent().getStringExtra(INTENT_KEY_PACKAGE_PATH);
		mOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				install();
			}
		});
		
		mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	
	/**
	 * A setting value of 0 (also the default if unset) means unknown sources are off, so the
	 * settings dialog is shown instead of installing.
	 */
	public void install() {
		
		//First need to check Android's setting of "Unknown sources" which allow to install non-market applications
		int result = Settings.Secure.getInt(getContentResolver(),android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
		if( result == 0 ) {
			showDialog(DIALOG_CONFIG_APPINSTALL);
		}
		else { 
			Uri data=Uri.fromFile(new File(mPackagePath));
			Intent intent=new Intent(Intent.ACTION_VIEW);
			// The view intent is limited to the system installer package and opens the file with
			// the Android package MIME type, in a new task.
			intent.setPackage("com.android.packageinstaller");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(data,"application/vnd.android.package-archive");  
			startActivity(intent);
		}

	}


	/**
	 * Dialog asking the user to allow installing applications from unknown sources
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// Builds the unknown-sources dialog only for DIALOG_CONFIG_APPINSTALL; other ids go to the
		// superclass.
		return id == DIALOG_CONFIG_APPINSTALL?
				new AlertDialog.Builder(UpdateControlActivity.this)
				.setMessage(R.string.update_appconf_hint)
	                .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
	
	                	        public void onClick(DialogInterface dialog, int whichButton) {
	
	                	            /* User clicked Yes: open the application settings */
	                	        	 Intent intent = new Intent(Intent.ACTION_EDIT);
	                	        	 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                		         // Replaces ACTION_EDIT from the constructor, so the intent
	                		         // opens the application settings screen.
	                		         intent.setAction(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
	                		         startActivity(intent);
	                	        }
	
	                	    })
	                	    .setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
	
	                	        // "No" does nothing beyond the dialog closing on the button press.
	                	        public void onClick(DialogInterface dialog, int whichButton) {
	                	        }
	
	                	    })
	                	   .create():
				super.onCreateDialog(id);
	}


}
