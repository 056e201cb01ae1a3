/*
 * Drives the sign-in, create-account and sign-out screens under Robolectric against a StubServer
 * with one account, checking both the screens and the static state of AccountManager. Each test
 * starts and ends signed out. restartProcess stands in for a new process by resetting three static
 * fields through reflection while stored preferences stay, so autoSignin can be tested for
 * remembered and not remembered accounts. Clicks and delivered results are followed by idle,
 * because the screens update through work posted to the main looper.
 */
package com.gardario.android.tvulite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.gardario.android.tvulite.activity.Forms.press;
import static com.gardario.android.tvulite.activity.Forms.shown;
import static com.gardario.android.tvulite.activity.Forms.text;
import static com.gardario.android.tvulite.activity.Forms.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.service.AccountManager;
import com.gardario.android.tvulite.testing.StubServer;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Sign in, remembered sign-in, sign out, create account and subscription sync. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    StubServer stub;
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Signing out before the stub starts clears any account a previous test left remembered.
        AccountManager.signout(app);
        stub = StubServer.startForApp();
        // The only account these tests sign in with; "secret1" is 7 characters, inside the 6 to 32
        // rule the sign-in form enforces.
        stub.addAccount("ann@example.com", "secret1", "Ann");
    }

    @After
    public void tearDown() {
        stub.stop();
        AccountManager.signout(app);
    }

    /** The app is started again: the process' account state is gone, the preferences stay. */
    static void restartProcess() {
        // The strings must match the static field names in AccountManager exactly, so renaming
        // those fields breaks this reflection.
        ReflectionHelpers.setStaticField(AccountManager.class, "userState", AccountManager.USER_STATE_SIGNED_OUT);
        ReflectionHelpers.setStaticField(AccountManager.class, "userNick", null);
        ReflectionHelpers.setStaticField(AccountManager.class, "userFeatures", null);
    }

    static void idle() {
        // Runs everything already posted to the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setupActivity brings the screen to resumed, and pressing OK then runs validation and any
     * request. The activity is returned so the caller can read its errors, isFinishing and result
     * code.
     */
    LoginActivity login(String user, String password, boolean remember) throws InterruptedException {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.login_username, user);
        type(login, R.id.login_password, password);
        ((CheckBox) login.findViewById(R.id.login_remember)).setChecked(remember);
        press(login, R.id.login_btn_ok);
        return login;
    }

    @Test
    public void signInFromTheAccountBarThenSignOut() throws Exception {
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class).setup();
        ChannelActivity channels = controller.get();
        idle();
        assertEquals("Sign in", text(channels, R.id.account_btn));
        channels.findViewById(R.id.account_btn).performClick();
        // The account button starts LoginActivity for a result. The intent is kept so the result
        // can be delivered by hand later.
        Intent toLogin = shadowOf(channels).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity wrong = login("ann@example.com", "wrong12", false);
        assertFalse(wrong.isFinishing());
        assertEquals("Wrong user name or password", text(wrong, R.id.account_err_global));

        // Sign-in succeeds despite the surrounding spaces and the capital A, with "remember me"
        // ticked.
        LoginActivity right = login(" Ann@example.com ", "secret1", true);
        assertTrue(right.isFinishing());
        assertEquals(LoginActivity.RESULT_SUCCESS, shadowOf(right).getResultCode());
        // The test feeds the result back itself, after which the account bar shows the nick and
        // the button turns to sign out.
        shadowOf(channels).receiveResult(toLogin, LoginActivity.RESULT_SUCCESS, null);
        idle();
        assertEquals("Ann", text(channels, R.id.account_txt));
        assertEquals("Sign out", text(channels, R.id.account_btn));

        channels.findViewById(R.id.account_btn).performClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(AccountManager.USER_STATE_SIGNED_OUT, AccountManager.getUserState());
        assertEquals("Sign in", text(channels, R.id.account_btn));
        assertFalse(shown(channels, R.id.account_txt));
        // Clearing the in-memory state and then calling autoSignin shows that sign-out also
        // dropped the remembered credentials, not just the process state.
        restartProcess(); // the remembered account is gone too
        AccountManager.autoSignin(app);
        assertEquals(AccountManager.USER_STATE_SIGNED_OUT, AccountManager.getUserState());
        controller.pause().stop().destroy();
    }

    @Test
    public void signInFormChecksFieldsBeforeSending() throws Exception {
        LoginActivity empty = login("", "", false);
        assertEquals("Required.", text(empty, R.id.account_err_username));
        assertEquals("Required.", text(empty, R.id.account_err_password));
        // "ann.example.com" has no @, and "12345" is 5 characters, one short of the minimum of 6.
        LoginActivity malformed = login("ann.example.com", "12345", false);
        assertEquals("Not a valid e-mail address.", text(malformed, R.id.account_err_username));
        assertEquals("Between 6 and 32 characters.", text(malformed, R.id.account_err_password));
        assertFalse(malformed.isFinishing());
        // A null here means validation stopped the form before any sign-in request reached the
        // stub.
        assertNull(stub.lastRequest("X_RD_LOGIN"));
    }

    @Test
    public void rememberedAccountSignsInAgainOrLocallyWhenTheServerIsGone() throws Exception {
        login("ann@example.com", "secret1", true);
        restartProcess();
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class).setup();
        idle();
        assertEquals(AccountManager.USER_STATE_SIGNED_IN, AccountManager.getUserState());
        assertEquals("Ann", text(controller.get(), R.id.account_txt));
        controller.pause().stop().destroy();

        restartProcess();
        // Binding port 0 picks a free port, and closing the socket right away leaves an address
        // where nothing listens, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("tvu.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        // With the server unreachable, a remembered account is still signed in, with the nick kept
        // from the earlier sign-in.
        AccountManager.autoSignin(app);
        assertEquals(AccountManager.USER_STATE_SIGNED_IN, AccountManager.getUserState());
        assertEquals("Ann", AccountManager.getUserNick());
        // a server that answers with an error status counts as gone too
        System.setProperty("tvu.server", stub.url());
        // The stub now answers with status 503, and autoSignin still keeps the remembered nick.
        stub.brokenStatus = 503;
        restartProcess();
        AccountManager.autoSignin(app);
        assertEquals("Ann", AccountManager.getUserNick());
        stub.brokenStatus = 0;

        // without "remember me" nothing is signed in on the next start
        System.setProperty("tvu.server", stub.url());
        // Dropping the remembered account first makes the later SIGNED_OUT result depend only on
        // the unticked box.
        AccountManager.signout(app);
        login("ann@example.com", "secret1", false);
        restartProcess();
        AccountManager.autoSignin(app);
        assertEquals(AccountManager.USER_STATE_SIGNED_OUT, AccountManager.getUserState());
    }

    @Test
    public void createAccountChecksFieldsThenCreatesAndSignsIn() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.login_btn_create_account).performClick();
        Intent toCreate = shadowOf(login.get()).getNextStartedActivityForResult().intent;

        CreateAccountActivity form = Robolectric.buildActivity(CreateAccountActivity.class, toCreate).setup().get();
        // Each field fails a different rule. "bob@example" has no dot part, the nickname is empty,
        // the password contains a space, the retyped password differs and no birth value is
        // chosen.
        type(form, R.id.creacc_username, "bob@example");
        type(form, R.id.creacc_password, "pass word");
        type(form, R.id.creacc_repassword, "other");
        press(form, R.id.creacc_ok);
        assertEquals("Not a valid e-mail address.", text(form, R.id.creacc_err_username));
        assertEquals("Required.", text(form, R.id.creacc_err_nickname));
        // Only the start of the message is compared, since the rest of the text is not fixed here.
        assertTrue(text(form, R.id.creacc_err_password).startsWith("Only 'a' to 'z'"));
        assertEquals("Must be the same as Password.", text(form, R.id.creacc_err_repassword));
        assertEquals("Required.", text(form, R.id.creacc_err_birth));
        // None of the field errors let a create request through to the stub.
        assertNull(stub.lastRequest("X_CREATE_ACCOUNT"));

        type(form, R.id.creacc_username, "ann@example.com");
        type(form, R.id.creacc_nickname, "Bob");
        type(form, R.id.creacc_password, "bobpass1");
        type(form, R.id.creacc_repassword, "bobpass1");
        ((Spinner) form.findViewById(R.id.creacc_birth)).setSelection(30);
        press(form, R.id.creacc_ok);
        // The stub already holds this address. Its answer is shown on the user name field, and the
        // earlier password error is hidden again.
        assertEquals("This e-mail is already registered.", text(form, R.id.creacc_err_username));
        assertFalse(shown(form, R.id.creacc_err_password));
        assertFalse(form.isFinishing());

        // a reply that can't be read creates nothing
        type(form, R.id.creacc_username, " bob@example.com ");
        // A success status alone does not create the account: the reply cannot be read, so the
        // global error shows and the form stays open.
        stub.brokenStatus = 200;
        press(form, R.id.creacc_ok);
        assertEquals("Cannot reach the service, please try again.", text(form, R.id.creacc_err_global));
        assertFalse(form.isFinishing());

        stub.brokenStatus = 0;
        press(form, R.id.creacc_ok);
        // The request carries the name without the spaces typed before and after it.
        assertTrue(stub.lastRequest("X_CREATE_ACCOUNT").contains("<USERNAME>bob@example.com</USERNAME>"));
        assertTrue(form.isFinishing());
        assertEquals(CreateAccountActivity.RESULT_SUCCESS, shadowOf(form).getResultCode());
        // Creating the account also signs in as the new user, without a separate sign-in.
        assertEquals("Bob", AccountManager.getUserNick());
        // Once LoginActivity gets the create result, it finishes with its own RESULT_SUCCESS,
        // passing the success on to whatever screen opened it.
        shadowOf(login.get()).receiveResult(toCreate, CreateAccountActivity.RESULT_SUCCESS, null);
        assertTrue(login.get().isFinishing());
        assertEquals(LoginActivity.RESULT_SUCCESS, shadowOf(login.get()).getResultCode());
    }

    @Test
    public void subscriptionsSyncedAtSignInDecideTheFullVersion() throws Exception {
        login("ann@example.com", "secret1", false);
        // Before any grant, feature 201 is missing and hasChannel returns null, and the channel
        // screen shows its admob view.
        assertFalse(AccountManager.hasFeature(201L));
        assertNull(AccountManager.hasChannel(103L << 12));
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class).setup();
        assertTrue(shown(controller.get(), R.id.admob));

        stub.grant("ann@example.com");
        // The grant on the stub only takes effect after this sync, the same call made at sign-in.
        AccountManager.syncUserSubscription(app);
        assertTrue(AccountManager.hasFeature(201L));
        // After the sync hasChannel returns the value "pw103" for channel 103, while channel 101
        // still gives null.
        assertEquals("pw103", AccountManager.hasChannel(103L << 12));
        assertNull(AccountManager.hasChannel(101L << 12));
        // Pausing and resuming makes the screen check the feature again and hide the ad view.
        controller.pause().resume();
        assertFalse(shown(controller.get(), R.id.admob));
        controller.pause().stop().destroy();
    }
}
