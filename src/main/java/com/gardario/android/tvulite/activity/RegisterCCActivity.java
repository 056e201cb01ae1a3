/*
 * Collects credit card and billing details from a form and sends them for registration, returning
 * RESULT_SUCCESS, RESULT_FAILED or RESULT_CANCELED to the caller. Tapping OK starts a worker
 * thread that validates the form, calls SsbRegisterCcHandler with the current AccountManager user
 * id, and maps any returned errors onto the global error line. Because that work runs off the main
 * thread, every view change is posted back to the UI thread, either through processHandler for the
 * progress dialog or through View.post for error hints and trimming. The shared validateError flag
 * links validateForm and the setError methods to registerCc's decision to submit.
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.service.AccountManager;
import com.gardario.android.tvulite.service.SsbRegisterCcHandler;
import com.gardario.android.tvulite.utility.Log;
import com.gardario.android.tvulite.utility.SsbErrorCode;
import com.gardario.android.tvulite.utility.ValidateUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;


/**
 * Activity that handle Register Credit Card.
 */
public class RegisterCCActivity extends Activity {

    static final String TAG = RegisterCCActivity.class.getSimpleName();

    /**
     * Finish the activity with user registered Credit Card.
     */
    public static final int RESULT_SUCCESS = 1;

    /**
     * Occur server or client error. The error reason is shown to the user.
     */
    public static final int RESULT_FAILED = 2;

    /**
     * User cancel credit card registration.
     */
    public static final int RESULT_CANCELED = 0;

    /**
     * Dialog ID (and message type) for the processing dialog shown during credit card registration.
     */
    static final int DIALOG_PROCESSING = 99;

    /**
     * Message type for dismissing processing dialog.
     */
    static final int MSG_DISMISS_PROCESSING = 100;

    /**
     * Card type labels from resources, shown in the card type spinner and sent unchanged as the
     * selected item.
     */
    private String[] CARD_TYPES;

    /**
     * ISO two-letter codes read by spinner position, so this array must keep the same length and
     * order as COUNTRY_NAMES; a mismatch sends the wrong country or throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] COUNTRY_2ALPHA;

    /**
     * Country names shown in the country spinner; only the selected position is used, to look up
     * the code that is sent.
     */
    private String[] COUNTRY_NAMES;

    /**
     * Entry 0 is blank and the rest are "1" to "12"; the blank entry is the spinner's initial
     * selection, so the user has to pick a month.
     */
    private String[] MONTHS;

    /**
     * Entry 0 is blank, followed by 50 consecutive years starting with the calendar year at the
     * time the screen was created.
     */
    private String[] YEARS;

    private EditText mFirstname;

    private EditText mLastname;

    private Spinner mCardType;

    private EditText mCardNum;

    private Spinner mExpMth;

    private Spinner mExpYr;

    private EditText mCvv;

    private EditText mBillingAddress;

    private Spinner mCountry;

    private EditText mCity;

    private EditText mState;

    private EditText mZip;

    private EditText mPhone;

    private TextView mErrGlobal;

    private TextView mErrFirstname;

    private TextView mErrLastname;

    private TextView mErrCardType;

    private TextView mErrCardNum;

    private TextView mErrExpDate;

    private TextView mErrCvv;

    private TextView mErrBillingAddress;

    private TextView mErrCountry;

    private TextView mErrCity;

    private TextView mErrState;

    private TextView mErrZip;

    private TextView mErrPhone;

    private Button mOk;

    private Button mCancel;

    /**
     * Set to true by either setError overload and reset only at the start of validateForm;
     * registerCc reads it right after validation to decide whether to submit, all on the worker
     * thread.
     */
    private boolean validateError = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_cc);

        mFirstname = (EditText) findViewById(R.id.regcc_first_name);
        mLastname = (EditText) findViewById(R.id.regcc_last_name);
        mCardType = (Spinner) findViewById(R.id.regcc_card_type);
        mCardNum = (EditText) findViewById(R.id.regcc_card_number);
        mExpMth = (Spinner) findViewById(R.id.regcc_exp_mth);
        mExpYr = (Spinner) findViewById(R.id.regcc_exp_yr);
        mCvv = (EditText) findViewById(R.id.regcc_cvv);
        mBillingAddress = (EditText) findViewById(R.id.regcc_billing_address);
        mCountry = (Spinner) findViewById(R.id.regcc_country);
        mCity = (EditText) findViewById(R.id.regcc_city);
        mState = (EditText) findViewById(R.id.regcc_state);
        mZip = (EditText) findViewById(R.id.regcc_zip);
        mPhone = (EditText) findViewById(R.id.regcc_phone);
        mErrGlobal = (TextView) findViewById(R.id.regcc_err_global);
        mErrFirstname = (TextView) findViewById(R.id.regcc_err_first_name);
        mErrLastname = (TextView) findViewById(R.id.regcc_err_last_name);
        mErrCardType = (TextView) findViewById(R.id.regcc_err_card_type);
        mErrCardNum = (TextView) findViewById(R.id.regcc_err_card_number);
        mErrExpDate = (TextView) findViewById(R.id.regcc_err_expiration_date);
        mErrCvv = (TextView) findViewById(R.id.regcc_err_cvv);
        mErrBillingAddress = (TextView) findViewById(R.id.regcc_err_billing_address);
        mErrCountry = (TextView) findViewById(R.id.regcc_err_country);
        mErrCity = (TextView) findViewById(R.id.regcc_err_city);
        mErrState = (TextView) findViewById(R.id.regcc_err_state);
        mErrZip = (TextView) findViewById(R.id.regcc_err_zip);
        mErrPhone = (TextView) findViewById(R.id.regcc_err_phone);

        mOk = (Button) findViewById(R.id.regcc_ok);
        mCancel = (Button) findViewById(R.id.regcc_cancel);

        // Loaded before initControls because the adapters built there wrap these arrays.
        CARD_TYPES = getResources().getStringArray(R.array.cardtypes);
        COUNTRY_NAMES = getResources().getStringArray(R.array.iso_country_name);
        COUNTRY_2ALPHA = getResources().getStringArray(R.array.iso_country_2alpha);

        // Index 0 holds an empty string and the loop fills indexes 1 to 12, so the selected
        // position equals the month number.
        MONTHS = new String[13];
        MONTHS[0] = "";
        for (int i = 0; i < 12; i++) {
            MONTHS[i + 1] = "" + (i + 1);
        }

        YEARS = new String[51];
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        YEARS[0] = "";
        // i runs from 0 to 49, giving YEARS[1] = thisYear through YEARS[50] = thisYear + 49.
        for (int i = 0; i < 50; i++) {
            YEARS[i + 1] = "" + (thisYear + i);
        }

        initControls();

    }

    private void initControls() {
        // Each spinner gets its own adapter over a fixed array; the country adapter's position is
        // what registerCc later uses to index COUNTRY_2ALPHA.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, CARD_TYPES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCardType.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, MONTHS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mExpMth.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, YEARS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mExpYr.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, COUNTRY_NAMES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountry.setAdapter(adapter);

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                /*
                 * We don't want to block UI thread to do server call, so
                 * start a thread to do real work. OK stays disabled meanwhile, so a second tap
                 * cannot send the card twice.
                 */
                v.setEnabled(false);
                // The worker runs the dialog messages, validation and server call in order; OK is
                // re-enabled through v.post because views may only be touched on the UI thread,
                // and this happens even after a successful finish().
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Show is queued before registerCc and dismiss after it, both on
                        // processHandler, so the main thread handles them in that order.
                        showProgressDialog();
                        registerCc();
                        dismissProgressDialog();
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                v.setEnabled(true);
                            }
                        });
                    }
                }).start();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }

    /**
     * Call Web Service to register a credit card.
     */
    private void registerCc() {
        // Runs on the worker thread; its hint updates and trims are only posted, but validateError
        // is set synchronously, so the check below sees the result of this pass.
        validateForm();

        if (!validateError) {
            // Fields are passed trimmed, as validateForm's posted trim may not have run yet;
            // SsbRegisterCcHandler XML-escapes each one once when it builds the request.
            String firstname = mFirstname.getText().toString().trim();
            String lastname = mLastname.getText().toString().trim();
            String cardType = (String) mCardType.getSelectedItem();
            String cardNum = mCardNum.getText().toString().trim();
            String expMth = (String) mExpMth.getSelectedItem();
            // Pads a one-digit month, e.g. "3" becomes "03", while "11" is sent as is.
            if (expMth.length() == 1) {
                expMth = "0" + expMth;
            }
            String expYr = (String) mExpYr.getSelectedItem();
            String cvv = mCvv.getText().toString().trim();
            String address = mBillingAddress.getText().toString().trim();
            // Uses the spinner position rather than the displayed name, relying on the two country
            // arrays being parallel.
            String country = COUNTRY_2ALPHA[mCountry.getSelectedItemPosition()];
            String city = mCity.getText().toString().trim();
            String state = mState.getText().toString().trim();
            String zip = mZip.getText().toString().trim();
            String phone = mPhone.getText().toString().trim();

            try {
                SsbRegisterCcHandler regccHandler = new SsbRegisterCcHandler();
                // Blocking network call on this worker thread; an empty map is treated as a
                // successful registration.
                HashMap<String, String> errors = regccHandler.parseRegisterCcResponse(AccountManager.getUserId(), firstname,
                        lastname, cardType, cardNum, expYr, expMth, cvv, address, country, city, state, zip, phone);
                if (errors.size() == 0) {
                    setResult(RESULT_SUCCESS);
                    finish();
                } else {
                    // Every entry writes to the same mErrGlobal line, so when several errors come
                    // back the one whose post runs last is what the user sees; three known codes
                    // map to string resources and any other key shows the server's text verbatim.
                    for (Map.Entry<String, String> error : errors.entrySet()) {
                        String errorKey = error.getKey();
                        String errorValue = error.getValue();
                        // Each known code is matched against element 0 of its SsbErrorCode array.
                        if (SsbErrorCode.RegisterCreditCard.E10001[0].equals(errorKey)) {
                            setError(mErrGlobal, R.string.err_regcc_E10001);
                        } else if (SsbErrorCode.RegisterCreditCard.E10002[0].equals(errorKey)) {
                            setError(mErrGlobal, R.string.err_regcc_E10002);
                        } else if (SsbErrorCode.RegisterCreditCard.E10003[0].equals(errorKey)) {
                            setError(mErrGlobal, R.string.err_regcc_E10003);
                        } else {
                            setError(mErrGlobal, errorValue);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from the request or parsing is shown as a connection error;
                // RESULT_FAILED is set but the activity stays open so the user can retry or
                // cancel, and a later cancel replaces that result.
                setError(mErrGlobal, R.string.err_connection);
                setResult(RESULT_FAILED);
            }
        }

    }

    /**
     * Create dialog for user to wait the process.
     *
     * @param id Dialog type ID
     * @return Dialog
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Only DIALOG_PROCESSING is handled; any other id returns null.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PROCESSING:
                // Indeterminate and not cancelable, so the user cannot close it while the worker
                // runs; it goes away only on MSG_DISMISS_PROCESSING.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getResources().getString(R.string.common_processing));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setCancelable(false);
                break;
        }
        return dialog;
    }

    /**
     * Used for worker thread to send processing message to main thread.
     */
    protected Handler processHandler = new Handler() {
        // The no-argument Handler is created while the activity object is constructed, so it is
        // bound to the main thread's looper and this method runs where dialogs may be shown.
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case DIALOG_PROCESSING:
                    showDialog(DIALOG_PROCESSING);
                    break;
                case MSG_DISMISS_PROCESSING:
                    try {
                        // dismissDialog throws IllegalArgumentException when no dialog with this
                        // id was shown; that case is logged as a warning instead of crashing.
                        dismissDialog(DIALOG_PROCESSING);
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, e);
                    }
                    break;
            }
        }
    };

    protected void showProgressDialog() {
        // Callable from any thread, since it only enqueues a message for processHandler.
        processHandler.sendEmptyMessage(DIALOG_PROCESSING);
    }

    protected void dismissProgressDialog() {
        processHandler.sendEmptyMessage(MSG_DISMISS_PROCESSING);
    }

    private void validateForm() {
        // Reset first so an earlier failure, from validation or from a server error reported
        // through setError, does not block this attempt.
        validateError = false;

        // Hides the previous server or connection error before fields are rechecked.
        clearError(mErrGlobal);

        // The trim is posted to the UI thread, so the getText call below still reads the untrimmed
        // value; registerCc therefore trims again.
        trimTextView(mFirstname);
        String firstname = mFirstname.getText().toString();
        if (!ValidateUtil.isRequiredValid(firstname)) {
            setError(mErrFirstname, R.string.err_required);
        } else {
            clearError(mErrFirstname);
        }

        trimTextView(mLastname);
        String lastname = mLastname.getText().toString();
        if (!ValidateUtil.isRequiredValid(lastname)) {
            setError(mErrLastname, R.string.err_required);
        } else {
            clearError(mErrLastname);
        }

        // Spinner values are not trimmed; a blank spinner entry goes through the same required
        // check as an empty text field.
        String cardType = (String) mCardType.getSelectedItem();
        if (!ValidateUtil.isRequiredValid(cardType)) {
            setError(mErrCardType, R.string.err_required);
        } else {
            clearError(mErrCardType);
        }
        trimTextView(mCardNum);
        String cardNum = mCardNum.getText().toString();
        if (!ValidateUtil.isRequiredValid(cardNum)) {
            setError(mErrCardNum, R.string.err_required);
        } else {
            clearError(mErrCardNum);
        }

        String expMth = (String) mExpMth.getSelectedItem();
        String expYr = (String) mExpYr.getSelectedItem();
        // One hint covers both spinners, so a missing month or a missing year shows the same
        // message.
        if (!ValidateUtil.isRequiredValid(expMth) || !ValidateUtil.isRequiredValid(expYr)) {
            setError(mErrExpDate, R.string.err_required);
        } else {
            clearError(mErrExpDate);
        }

        trimTextView(mCvv);
        String cvv = mCvv.getText().toString();
        if (!ValidateUtil.isRequiredValid(cvv)) {
            setError(mErrCvv, R.string.err_required);
        } else {
            clearError(mErrCvv);
        }

        trimTextView(mBillingAddress);
        String billingAddress = mBillingAddress.getText().toString();
        if (!ValidateUtil.isRequiredValid(billingAddress)) {
            setError(mErrBillingAddress, R.string.err_required);
        } else {
            clearError(mErrBillingAddress);
        }

        String country = (String) mCountry.getSelectedItem();
        if (!ValidateUtil.isRequiredValid(country)) {
            setError(mErrCountry, R.string.err_required);
        } else {
            clearError(mErrCountry);
        }

        trimTextView(mCity);
        String city = mCity.getText().toString();
        if (!ValidateUtil.isRequiredValid(city)) {
            setError(mErrCity, R.string.err_required);
        } else {
            clearError(mErrCity);
        }

        trimTextView(mState);
        String state = mState.getText().toString();
        if (!ValidateUtil.isRequiredValid(state)) {
            setError(mErrState, R.string.err_required);
        } else {
            clearError(mErrState);
        }

        trimTextView(mZip);
        String zip = mZip.getText().toString();
        if (!ValidateUtil.isRequiredValid(zip)) {
            setError(mErrZip, R.string.err_required);
        } else {
            clearError(mErrZip);
        }

        trimTextView(mPhone);
        String phone = mPhone.getText().toString();
        if (!ValidateUtil.isRequiredValid(phone)) {
            setError(mErrPhone, R.string.err_required);
        } else {
            clearError(mErrPhone);
        }
    }

    /**
     * Replaces the text with its trimmed form on the UI thread at some later point; the caller
     * does not wait for it.
     */
    private static void trimTextView(final TextView textView) {
        textView.post(new Runnable() {
            @Override
            public void run() {
                String trimedValue = textView.getText().toString().trim();
                textView.setText(trimedValue);
            }
        });
    }

    private void setError(final TextView errHint, final int errResId, final String... fmtArgs) {
        // The flag is set on the calling thread at once while the text and visibility change are
        // posted, so callers can test validateError before the hint appears.
        validateError = true;
        errHint.post(new Runnable() {
            @Override
            public void run() {
                // Formats the string resource with any fmtArgs; with none, the plain resource
                // string is shown.
                String errStr = getResources().getString(errResId, (Object[]) fmtArgs);
                errHint.setText(errStr);
                errHint.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setError(final TextView errHint, final String value) {
        // Shows server-supplied text as given and still marks validateError, which the next
        // validateForm resets.
        validateError = true;
        errHint.post(new Runnable() {
            @Override
            public void run() {
                errHint.setText(value);
                errHint.setVisibility(View.VISIBLE);
            }
        });
    }

    private void clearError(final TextView errHint) {
        errHint.post(new Runnable() {
            @Override
            public void run() {
                // GONE rather than INVISIBLE, so a cleared hint takes no space in the layout.
                errHint.setVisibility(View.GONE);
            }
        });
    }
}
