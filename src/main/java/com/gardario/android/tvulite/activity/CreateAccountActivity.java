/*
 * Collects sign-up details in a form, checks them locally, sends them to
 * AccountManager.createAccount on a worker thread and, when the server returns no errors, tries to
 * sign the new user in and finishes with RESULT_SUCCESS. The OK click starts a thread that shows a
 * progress dialog, runs createAccount and dismisses the dialog; every UI change from that thread
 * goes through processHandler or View.post. validateForm, setError and createAccount share the
 * validateError flag: validateForm resets it, any setError raises it, and createAccount reads it
 * to decide whether to call the server. Field errors go to per-field TextViews, and unmatched ones
 * go to the global hint.
 */
package com.gardario.android.tvulite.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.service.AccountLoginException;
import com.gardario.android.tvulite.service.AccountManager;
import com.gardario.android.tvulite.utility.Log;
import com.gardario.android.tvulite.utility.SsbErrorCode;
import com.gardario.android.tvulite.utility.ValidateUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CreateAccountActivity extends Activity {

	final static String TAG = CreateAccountActivity.class.getSimpleName();

	/**
	 * Result codes passed to setResult; 0 equals the framework's Activity.RESULT_CANCELED, so a
	 * screen that never called setResult reports the same as Cancel, while 1 and 2 are this
	 * screen's own outcomes.
	 */
	public final static int RESULT_CANCELED = 0;
	public final static int RESULT_SUCCESS = 1;
	public final static int RESULT_FAILED = 2;

	private EditText mUsername = null;
	private EditText mNickname = null;
	private EditText mPassword = null;
	private EditText mRePassword = null;
	private CheckBox mReceieveMail = null;
	private Spinner mGender = null;
	private Spinner mBirth = null;

	private Button mOk = null;
	private Button mCancel = null;

	/**
	 * Hidden until setError posts text into them; mErrGlobal takes server and connection errors
	 * that belong to no single field.
	 */
	private TextView mErrGlobal = null;
	private TextView mErrUsername = null;
	private TextView mErrNickname = null;
	private TextView mErrPassword = null;
	private TextView mErrRePassword = null;
	private TextView mErrBirth = null;
	/**
	 * Set by every setError call and reset only at the start of validateForm; createAccount checks
	 * it right after validation to skip the server call.
	 */
	private boolean validateError = false;

	/**
	 * DIALOG_PROCESSING is both the dialog id for showDialog and onCreateDialog and the
	 * Message.what that asks processHandler to show it; MSG_DISMISS_PROCESSING is a message code
	 * only.
	 */
	static final int DIALOG_PROCESSING = 99;
	static final int MSG_DISMISS_PROCESSING = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account);
		mUsername = (EditText) findViewById(R.id.creacc_username);
		mNickname = (EditText) findViewById(R.id.creacc_nickname);
		mPassword = (EditText) findViewById(R.id.creacc_password);
		mRePassword = (EditText) findViewById(R.id.creacc_repassword);
		mReceieveMail = (CheckBox) findViewById(R.id.creacc_receieve_mail);
		mGender = (Spinner) findViewById(R.id.creacc_gender);
		mBirth = (Spinner) findViewById(R.id.creacc_birth);
		mOk = (Button) findViewById(R.id.creacc_ok);
		mCancel = (Button) findViewById(R.id.creacc_cancel);
		mErrGlobal = (TextView) findViewById(R.id.creacc_err_global);
		mErrUsername = (TextView) findViewById(R.id.creacc_err_username);
		mErrNickname = (TextView) findViewById(R.id.creacc_err_nickname);
		mErrPassword = (TextView) findViewById(R.id.creacc_err_password);
		mErrRePassword = (TextView) findViewById(R.id.creacc_err_repassword);
		mErrBirth = (TextView) findViewById(R.id.creacc_err_birth);

		// Must run after all findViewById calls, since it installs adapters and listeners on these
		// views.
		initControls();
	}

	private void initControls() {
		ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.genders));
		genderAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mGender.setAdapter(genderAdapter);

		mOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account request does network I/O, so it runs off the UI thread;
				// showProgressDialog and dismissProgressDialog only queue messages, so the dialog
				// shows and hides on the UI thread in that order around createAccount.
				new Thread(new Runnable() {
					@Override
					public void run() {
						showProgressDialog();
						createAccount();
						dismissProgressDialog();
					}
				}).start();
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel reports RESULT_CANCELED without touching the form or the server.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Years run newest to oldest: index 0 is blank and index i holds thisYear - i, so the 101
		// entries cover thisYear-1 down to thisYear-100; the current year itself is not offered.
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		String[] birthArray = new String[101];
		birthArray[0] = "";
		for (int i = 1; i < birthArray.length; i++) {
			birthArray[i] = "" + (thisYear - i);
		}

		ArrayAdapter<String> birthAdapter = new ArrayAdapter<String>(
				CreateAccountActivity.this, android.R.layout.simple_spinner_item,
				birthArray);
		birthAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mBirth.setAdapter(birthAdapter);
	}

	private void createAccount() {
		// validateForm sets validateError on this same thread, so the flag is up to date here even
		// though its error messages appear on screen later.
		validateForm();
		if (validateError) {
			return;
		}

		// Username and nickname are trimmed again because the write-back queued by validateForm
		// may not have reached the EditText yet; passwords are sent untrimmed.
		String username = mUsername.getText().toString().trim();
		String nickname = mNickname.getText().toString().trim();
		String password = mPassword.getText().toString();
		String rePassword = mRePassword.getText().toString();
		boolean receieveMail = mReceieveMail.isChecked();
		String gender = (String) mGender.getSelectedItem();
		String birth = (String) mBirth.getSelectedItem();

		try {
			// An empty map means the account was created; otherwise each entry pairs a server
			// error code with its message. An IOException means no usable reply arrived.
			HashMap<String, String> errors = AccountManager.createAccount(
					username, nickname, password, rePassword, receieveMail,
					gender, birth);
			if (errors.size() == 0) {
				// The result is set before the sign-in attempt, so the caller sees success even
				// when the automatic sign-in fails and is only logged.
				setResult(RESULT_SUCCESS);
				// try login
				try {
					AccountManager.signin(getApplicationContext(), username,
							password, true);
				} catch (AccountLoginException e) {
					Log.w(TAG, "Signin failed after creating account!");
				}
				finish();
			} else {
				// Each code is matched against the first element of its SsbErrorCode.CreateAccount
				// array: E10001 goes to the global hint, E10002 to username, E10003 to nickname,
				// and any other code shows the server's own text in the global hint. Several
				// unmatched codes overwrite each other there, so only the last one posted stays
				// visible.
				for (Map.Entry<String, String> error : errors.entrySet()) {
					String errorKey = error.getKey();
					String errorValue = error.getValue();
					if (SsbErrorCode.CreateAccount.E10001[0].equals(errorKey)) {
						setError(mErrGlobal, R.string.err_creacc_E10001);
					} else if (SsbErrorCode.CreateAccount.E10002[0]
							.equals(errorKey)) {
						setError(mErrUsername, R.string.err_creacc_E10002);
					} else if (SsbErrorCode.CreateAccount.E10003[0]
							.equals(errorKey)) {
						setError(mErrNickname, R.string.err_creacc_E10003);
					} else {
						setError(mErrGlobal, errorValue);
					}
				}
			}
		} catch (IOException e) {
			// A connection failure keeps the screen open with RESULT_FAILED so the user can try
			// again.
			setError(mErrGlobal, R.string.err_connection);
			setResult(RESULT_FAILED);
		}
	}

	/**
	 * Builds the processing dialog on the first showDialog; setCancelable(false) keeps Back from
	 * closing it while the request thread runs. Any other id yields null.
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
	 * Created as a field, so it binds to the looper of the thread that constructs the activity,
	 * the UI thread; the worker thread's messages therefore run showDialog and dismissDialog
	 * there.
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
					// dismissDialog throws IllegalArgumentException when no dialog with that id
					// was shown; that case is only logged.
					dismissDialog(DIALOG_PROCESSING);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, e);
				}
				break;
			}

		}
	};

	/**
	 * Checks every field rather than stopping at the first failure, so all hints update in one
	 * pass. Username must be present, an email and at most 100 characters. Nickname must be
	 * present and at most 50. The password must be present, within the allowed character set and 6
	 * to 32 long. The repeat must be present and match, and a birth year must be selected.
	 */
	private void validateForm() {
		validateError = false;
		// The global hint is hidden first so a server error from an earlier attempt does not
		// linger.
		clearError(mErrGlobal);

		// The trimmed text is written back later on the UI thread, so the value is trimmed here.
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

		trimTextView(mNickname);
		String nickname = mNickname.getText().toString().trim();
		if (!ValidateUtil.isRequiredValid(nickname)) {
			setError(mErrNickname, R.string.err_required);
		} else if (!ValidateUtil.isLengthValid(nickname, null, 50)) {
			setError(mErrNickname, R.string.err_too_long, "50");
		} else {
			clearError(mErrNickname);
		}

		String password = mPassword.getText().toString();
		if (!ValidateUtil.isRequiredValid(password)) {
			setError(mErrPassword, R.string.err_required);
		} else if (!ValidateUtil.isPasswordValid(password)) {
			setError(mErrPassword, R.string.err_allow_set,
					"'a' to 'z', 'A' to 'Z' and '0' to '9'");
		} else if (!ValidateUtil.isLengthValid(password, 6, 32)) {
			setError(mErrPassword, R.string.err_length, "6", "32");
		} else {
			clearError(mErrPassword);
		}

		// The repeat is compared to the raw password even when the password failed its own checks.
		String rePassword = mRePassword.getText().toString();
		if (!ValidateUtil.isRequiredValid(rePassword)) {
			setError(mErrRePassword, R.string.err_required);
		} else if (!ValidateUtil.isSameValid(password, rePassword)) {
			setError(mErrRePassword, R.string.err_same, getResources()
					.getString(R.string.creacc_password));
		} else {
			clearError(mErrRePassword);
		}

		// Reads the spinner's current entry, which is the blank one at position 0 until the user
		// picks a year.
		String yearOfBirth = (String) mBirth.getSelectedItem();
		if (!ValidateUtil.isRequiredValid(yearOfBirth)) {
			setError(mErrBirth, R.string.err_required);
		} else {
			clearError(mErrBirth);
		}
	}

	/**
	 * Queues the trim on the view's UI thread because callers run on the worker thread; the text
	 * is not yet trimmed when this returns.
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
	 * Raises validateError at once on the calling thread, then posts the text change, since views
	 * may only be touched on the UI thread. The varargs are cast to Object[] so they reach
	 * getString as its format argument list; with no arguments the resource is formatted with
	 * none.
	 */
	private void setError(final TextView errHint, final int errResId,
			final String... fmtArgs) {
		validateError = true;
		errHint.post(new Runnable() {
			public void run() {
				String errStr = getResources().getString(errResId, (Object[]) fmtArgs);
				errHint.setText(errStr);
				errHint.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Shows raw text, such as a server message, in the hint; it also raises validateError.
	 */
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
	 * Only hides the hint; its old text stays until the next setError replaces it.
	 */
	private void clearError(final TextView errHint) {
		errHint.post(new Runnable() {
			public void run() {
				errHint.setVisibility(View.GONE);
			}
		});
	}

}
