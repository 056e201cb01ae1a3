/*
 * Signs the user in through AccountManager.signin from an email-and-password form and reports
 * RESULT_SUCCESS or RESULT_FAILED to the caller. The OK click starts a worker thread that shows
 * the progress dialog through processHandler, validates, signs in with the buttons disabled, and
 * dismisses the dialog; UI changes from that thread are posted to the views. The create-account
 * button opens CreateAccountActivity for a result, and a successful return from it also closes
 * this screen with RESULT_SUCCESS. validateForm and setError share validateError, which signIn
 * checks before calling the server.
 */
package com.gardario.android.tvulite.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.service.AccountLoginException;
import com.gardario.android.tvulite.service.AccountManager;
import com.gardario.android.tvulite.utility.Log;
import com.gardario.android.tvulite.utility.ValidateUtil;

public class LoginActivity extends Activity {

	final static String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Request code for CreateAccountActivity, matched in onActivityResult.
	 */
	public final static int ACTIVITY_CREATE_ACCOUNT = 0;

	/**
	 * 0 equals the framework's Activity.RESULT_CANCELED; 1 is the same RESULT_SUCCESS value
	 * CreateAccountActivity sets, so onActivityResult can compare its result against this class's
	 * constant.
	 */
	public final static int RESULT_CANCELED = 0;
	public final static int RESULT_SUCCESS = 1;
	public final static int RESULT_FAILED = 2;

	private AutoCompleteTextView mUsername;
	private EditText mPassword;
	private CheckBox mRemember;

	private Button mOk;
	private Button mCancel;
	private Button mCreateAccount;

	private TextView mErrGlobal;
	private TextView mErrUsername;
	private TextView mErrPassword;
	/**
	 * Raised by any setError, reset at the start of validateForm, and read by signIn right after
	 * validation.
	 */
	private boolean validateError = false;

	static final int DIALOG_PROCESSING = 99;
	static final int MSG_DISMISS_PROCESSING = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		mUsername = (AutoCompleteTextView) findViewById(R.id.login_username);
		mPassword = (EditText) findViewById(R.id.login_password);
		mRemember = (CheckBox) findViewById(R.id.login_remember);
		mOk = (Button) findViewById(R.id.login_btn_ok);
		mCancel = (Button) findViewById(R.id.login_btn_cancel);
		mCreateAccount = (Button) findViewById(R.id.login_btn_create_account);
		mErrGlobal = (TextView) findViewById(R.id.account_err_global);
		mErrUsername = (TextView) findViewById(R.id.account_err_username);
		mErrPassword = (TextView) findViewById(R.id.account_err_password);

		initControls();
	}

	private void initControls() {
		mOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sign-in does network work, so it leaves the UI thread; the show and dismiss
				// messages are queued on processHandler in order around signIn.
				new Thread(new Runnable() {
					@Override
					public void run() {
						showProgressDialog();
						signIn();
						dismissProgressDialog();
					}
				}).start();
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		mCreateAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent creAccIntent = new Intent(getApplicationContext(),
						CreateAccountActivity.class);
				startActivityForResult(creAccIntent, ACTIVITY_CREATE_ACCOUNT);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case ACTIVITY_CREATE_ACCOUNT:
			// CreateAccountActivity has already tried to sign the new user in, so a success there
			// ends login as successful too; cancel or failure keeps this form open.
			if (RESULT_SUCCESS == resultCode) {
				setResult(RESULT_SUCCESS);
				finish();
			}
			break;
		}
	}

	/**
	 * Checks both fields: the username must be present, an email and at most 100 characters, and
	 * the password present and 6 to 32 characters. Unlike account creation, there is no
	 * character-set check here. Each failure posts a hint and raises validateError.
	 */
	private void validateForm() {
		validateError = false;
		clearError(mErrGlobal);

		trimTextView(mUsername);
		String username = mUsername.getText().toString().trim();
		if (!ValidateUtil.isRequiredValid(username)) {
			setError(mErrUsername, R.string.err_required);
		} else if (!ValidateUtil.isEmailValid(username)) {
			setError(mErrUsername, R.string.err_email);
		} else if (!ValidateUtil.isLengthValid(username, null, 100)) {
			setError(mErrUsername, R.string.err_too_long, "100");
		} else {
			clearError(mErrUsername);
		}

		String password = mPassword.getText().toString();
		if (!ValidateUtil.isRequiredValid(password)) {
			setError(mErrPassword, R.string.err_required);
		} else if (!ValidateUtil.isLengthValid(password, 6, 32)) {
			setError(mErrPassword, R.string.err_length, "6", "32");
		} else {
			clearError(mErrPassword);
		}
	}

	private void signIn() {
		validateForm();
		if (validateError) {
			return;
		}

		// The trim that validateForm posts may not have run yet.
		String username = mUsername.getText().toString().trim();
		String password = mPassword.getText().toString();
		boolean remember = mRemember.isChecked();
		
		try {
			// Buttons are disabled while the request runs and re-enabled in finally, whether
			// sign-in succeeds or throws; both calls are posted, so they reach the UI thread in
			// that order.
			enable(false);
			AccountManager.signin(getApplicationContext(), username, password,
					remember);
			// AccountManager.signin returns normally only on success; a failure arrives as
			// AccountLoginException.
			setResult(RESULT_SUCCESS);
			finish();
		} catch (AccountLoginException e) {
			// The exception message is shown as-is in the global hint; setError itself posts
			// again, so the text appears after two UI-thread hops. The form stays open with
			// RESULT_FAILED.
			final String message = e.getMessage();
			mErrGlobal.post(new Runnable() {
				@Override
				public void run() {
					setError(mErrGlobal, message);
				}
			});
			setResult(RESULT_FAILED);
		}
		finally {
			enable(true);
		}
	}

	/**
	 * The same processing dialog as account creation: indeterminate and not cancelable, so Back
	 * cannot dismiss it while the request thread runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_PROCESSING:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getResources().getString(
					R.string.common_processing));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(false);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	protected void showProgressDialog() {
		processHandler.sendEmptyMessage(DIALOG_PROCESSING);
	}

	protected void dismissProgressDialog() {
		processHandler.sendEmptyMessage(MSG_DISMISS_PROCESSING);
	}

	/**
	 * Bound to the UI thread's looper because it is built during activity construction; it turns
	 * the worker thread's messages into showDialog and dismissDialog calls.
	 */
	protected Handler processHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DIALOG_PROCESSING:
				showDialog(DIALOG_PROCESSING);
				break;
			case MSG_DISMISS_PROCESSING:
				try {
					// dismissDialog throws IllegalArgumentException when no dialog with this id
					// was shown; that is logged and ignored.
					dismissDialog(DIALOG_PROCESSING);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, e);
				}
				break;
			}

		}
	};

	/**
	 * Each button's state change is posted to that button, since this is called from the worker
	 * thread.
	 */
	private void enable(final boolean enabled) {
		mOk.post(new Runnable() {
			@Override
			public void run() {
				mOk.setEnabled(enabled);
			}
		});
		mCancel.post(new Runnable() {
			@Override
			public void run() {
				mCancel.setEnabled(enabled);
			}
		});
		mCreateAccount.post(new Runnable() {
			@Override
			public void run() {
				mCreateAccount.setEnabled(enabled);
			}
		});

	}

	/**
	 * Posts a trimmed copy of the text back into the view on the UI thread, so the field shows
	 * what was validated.
	 */
	private static void trimTextView(final TextView textView) {
		// writing back the trim string
		textView.post(new Runnable() {
			public void run() {
				String trimedValue = textView.getText().toString().trim();
				textView.setText(trimedValue);
			}
		});
	}

	/**
	 * Raises validateError immediately, then posts the formatted message; fmtArgs is already
	 * Object[] and passes straight to getString as its format arguments.
	 */
	private void setError(final TextView errHint, final int errResId,
			final Object... fmtArgs) {
		validateError = true;
		errHint.post(new Runnable() {
			public void run() {
				String errStr = getResources().getString(errResId, fmtArgs);
				errHint.setText(errStr);
				errHint.setVisibility(View.VISIBLE);
			}
		});
	}

	private void setError(final TextView errHint, final String value) {
		validateError = true;
		errHint.post(new Runnable() {
			public void run() {
				errHint.setText(value);
				errHint.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Hides the hint but leaves its text for the next setError to replace.
	 */
	private void clearError(final TextView errHint) {
		errHint.post(new Runnable() {
			public void run() {
				errHint.setVisibility(View.GONE);
			}
		});
	}

}
