/*
 * Runs device checks each time the screen starts and either goes straight to SplashActivity or
 * shows one warning dialog. A CPU_ABI without "v7" is checked first, then an SDK level below
 * Constants.APP_MIN_SDK. Both dialogs let the user continue to the splash screen anyway or finish
 * this screen.
 */
package com.gardario.android.tvulite.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.utility.Constants;

public class HardwareCheckActivity extends Activity {

	private static final int DIALOG_HARDWARE_INCOMPATIBLE = 123;
	private static final int DIALOG_SDK_INCOMPATIBLE = 124;
	
	private boolean exit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	/**
	 * The check sits in onStart rather than onCreate, so returning to this screen while a dialog
	 * is up runs it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		checkHardwareCompatibility();
	}

	private void checkHardwareCompatibility(){
		// ARMv7 ABIs carry "v7" in their name, such as "armeabi-v7a"; any other ABI, including
		// plain "armeabi" or x86, gets the hardware warning before the SDK level is even looked
		// at.
		if(!Build.CPU_ABI.contains("v7")){
			showDialog(DIALOG_HARDWARE_INCOMPATIBLE);
		}
		else if(Build.VERSION.SDK_INT < Constants.APP_MIN_SDK){
			showDialog(DIALOG_SDK_INCOMPATIBLE);
		}
		else{
			toSplash();
		}
	}
	
	/**
	 * Opens the splash screen and finishes this one, so quitting the channel list leaves the app.
	 */
	private void toSplash(){
		Intent it = new Intent(this, SplashActivity.class);
		startActivity(it);
		finish();
	}
	
	
	/**
	 * The activity caches each dialog after first creation; the SDK message is formatted with the
	 * device release and Constants.APP_MIN_SDK_RELEASE. Unknown ids fall through to the default.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if(DIALOG_SDK_INCOMPATIBLE == id){
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon_alert)
					.setTitle(R.string.sdk_dialog_title)
					.setMessage(getResources().getString(R.string.sdk_dialog_text, Build.VERSION.RELEASE, Constants.APP_MIN_SDK_RELEASE))
					.setPositiveButton(R.string.alert_continue,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									toSplash();
								}
							})
					.setNegativeButton(R.string.alert_letmeout,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									finish();
								}
							}).create();
		}
		else if(DIALOG_HARDWARE_INCOMPATIBLE == id){
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon_alert)
					.setTitle(R.string.hardware_dialog_title)
					.setMessage(R.string.hardware_dialog_text)
					.setPositiveButton(R.string.alert_continue,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									toSplash();
								}
							})
					.setNegativeButton(R.string.alert_letmeout,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									finish();
								}
							}).create();
		}
		return super.onCreateDialog(id);
	}
}
