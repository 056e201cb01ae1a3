/*
 * Tests buying the full-version item 201 through SubscribeActivity and registering a credit card
 * through RegisterCCActivity against a StubServer. One account is added before each test, with
 * sign-out before and after. Screens are driven by typing and pressing. Started activities are
 * read from the shadows and their results are fed back by hand, and HostServices.idleUntil waits
 * for states that depend on server replies. The stub's markPaid, setSubscribeError and
 * brokenStatus choose how the subscribe and card calls answer. composePrice and composePromoPrice
 * are called by reflection to check price text without any server.
 */
package com.gardario.android.tvulite.activity;

import static com.gardario.android.tvulite.activity.Forms.press;
import static com.gardario.android.tvulite.activity.Forms.shown;
import static com.gardario.android.tvulite.activity.Forms.text;
import static com.gardario.android.tvulite.activity.Forms.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import com.gardario.android.tvulite.R;
import com.gardario.android.tvulite.model.SsbFindPlanResponse.Assets.Asset.Plans.Plan;
import com.gardario.android.tvulite.service.AccountManager;
import com.gardario.android.tvulite.testing.HostServices;
import com.gardario.android.tvulite.testing.StubServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Buying the full version and registering a credit card. */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {
    static final String USER = "ann@example.com";
    StubServer stub;
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AccountManager.signout(app);
        stub = StubServer.startForApp();
        stub.addAccount(USER, "secret1", "Ann");
    }

    @After
    public void tearDown() {
        stub.stop();
        AccountManager.signout(app);
    }

    SubscribeActivity subscribeScreen(Intent intent) throws InterruptedException {
        SubscribeActivity screen = Robolectric.buildActivity(SubscribeActivity.class, intent).setup().get();
        // A screen counts as ready once it has finished (the item is already owned) or once OK is
        // enabled after the plan loads. The assertion fails if neither happens within 10 s.
        assertTrue(HostServices.idleUntil(() -> screen.isFinishing() || screen.findViewById(R.id.subscribe_ok).isEnabled(), 10000));
        return screen;
    }

    static Intent subscribeIntent() {
        // Item code "FE" and id 201 name the same feature that hasFeature(201L) checks after a
        // purchase.
        return new Intent(RuntimeEnvironment.getApplication(), SubscribeActivity.class)
                .putExtra("INTENT_KEY_ITEM_CODE", "FE").putExtra("INTENT_KEY_ITEM_ID", 201);
    }

    /** Fills the card form; month and year are spinner positions. */
    static void fillCard(RegisterCCActivity form, String number) {
        type(form, R.id.regcc_first_name, "Ann");
        type(form, R.id.regcc_last_name, "Lee");
        ((Spinner) form.findViewById(R.id.regcc_card_type)).setSelection(1);
        // The card number is a parameter, so tests can send one the server rejects ("4111") or one
        // it accepts.
        type(form, R.id.regcc_card_number, number);
        ((Spinner) form.findViewById(R.id.regcc_exp_mth)).setSelection(3);
        ((Spinner) form.findViewById(R.id.regcc_exp_yr)).setSelection(2);
        type(form, R.id.regcc_cvv, "123");
        // The ampersand checks that the value is escaped as &amp; in the XML request.
        type(form, R.id.regcc_billing_address, "1 Rue & Co");
        ((Spinner) form.findViewById(R.id.regcc_country)).setSelection(4); // France
        type(form, R.id.regcc_city, "Paris");
        type(form, R.id.regcc_state, "IDF");
        type(form, R.id.regcc_zip, "75001");
        type(form, R.id.regcc_phone, "0102030405");
    }

    @Test
    public void buyFromThePlayDialogSignsInShowsThePlanAndPaysOnlyWhenPaid() throws Exception {
        ActivityController<ChannelActivity> channels = Robolectric.buildActivity(ChannelActivity.class).setup();
        ListView list = channels.get().getListView();
        // Waits up to 15 s until the list has at least one channel row besides its footer.
        assertTrue(HostServices.idleUntil(() -> list.getCount() > list.getFooterViewsCount(), 15000));
        // Clicking the first row opens the play dialog, whose neutral button starts the purchase.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Buy
        shadowOf(Looper.getMainLooper()).idle();
        // Nobody is signed in yet, so Buy first starts LoginActivity for a result.
        Intent toLogin = shadowOf(channels.get()).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // Signs in directly instead of through the form, then delivers the login result; the
        // channel screen then starts SubscribeActivity.
        AccountManager.signin(app, USER, "secret1", false);
        shadowOf(channels.get()).receiveResult(toLogin, LoginActivity.RESULT_SUCCESS, null);
        Intent toSubscribe = shadowOf(channels.get()).getNextStartedActivityForResult().intent;
        assertEquals(SubscribeActivity.class.getName(), toSubscribe.getComponent().getClassName());

        SubscribeActivity screen = subscribeScreen(toSubscribe);
        assertEquals("Full version", text(screen, R.id.subscribe_asset_name));
        assertEquals("No ads and no time limit on every channel.", text(screen, R.id.subscribe_asset_desc));
        assertEquals("Monthly", text(screen, R.id.subscribe_plan_name));
        assertEquals("$4.99 every 1 month(s), renewed automatically", text(screen, R.id.subscribe_plan_price));
        assertEquals("Promotion: $0.99 for the first 1 month(s)", text(screen, R.id.subscribe_plan_promo_price));

        // no card yet: the card form opens; after it the purchase is tried again
        press(screen, R.id.subscribe_ok);
        // With no card registered yet, OK starts the card form instead of buying.
        Intent toCard = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RegisterCCActivity.class.getName(), toCard.getComponent().getClassName());
        RegisterCCActivity card = Robolectric.buildActivity(RegisterCCActivity.class, toCard).setup().get();
        fillCard(card, "4111111111111111");
        press(card, R.id.regcc_ok);
        assertTrue(card.isFinishing());
        // Returning the card result makes the screen try the purchase again on its own. The stub
        // has not been marked paid, so it declines.
        shadowOf(screen).receiveResult(toCard, RegisterCCActivity.RESULT_SUCCESS, null);
        shadowOf(Looper.getMainLooper()).idle();
        // unpaid: the card is declined, and the error leads to the card form
        assertEquals("The credit card was declined. Tap here to register another.", text(screen, R.id.subscribe_err_global));
        assertFalse(screen.isFinishing());
        // A declined purchase grants nothing.
        assertFalse(AccountManager.hasFeature(201L));

        // After markPaid the next subscribe request succeeds, the screen finishes with a toast and
        // feature 201 is granted.
        stub.markPaid(USER);
        press(screen, R.id.subscribe_ok);
        assertTrue(screen.isFinishing());
        assertEquals("Thank you, your purchase is complete.", ShadowToast.getTextOfLatestToast());
        assertTrue(AccountManager.hasFeature(201L));

        SubscribeActivity again = subscribeScreen(subscribeIntent());
        // A second subscribe screen for an owned item finishes at once, without the OK button
        // being pressed.
        assertTrue(again.isFinishing());
        assertEquals("You already own this item.", ShadowToast.getTextOfLatestToast());
        channels.pause().stop().destroy();
    }

    @Test
    public void cardFormNeedsEveryFieldAndSendsMonthAndCountryCodes() throws Exception {
        AccountManager.signin(app, USER, "secret1", false);
        RegisterCCActivity form = Robolectric.setupActivity(RegisterCCActivity.class);
        press(form, R.id.regcc_ok);
        // All 12 fields report Required on an empty form, and nothing is sent.
        for (int id : new int[] {R.id.regcc_err_first_name, R.id.regcc_err_last_name, R.id.regcc_err_card_type,
                R.id.regcc_err_card_number, R.id.regcc_err_expiration_date, R.id.regcc_err_cvv,
                R.id.regcc_err_billing_address, R.id.regcc_err_country, R.id.regcc_err_city, R.id.regcc_err_state,
                R.id.regcc_err_zip, R.id.regcc_err_phone}) {
            assertEquals("Required.", text(form, id));
        }
        assertNull(stub.lastRequest("X_REGISTER_CC"));

        fillCard(form, "4111");
        press(form, R.id.regcc_ok);
        // "4111" passes the local checks and is sent, so the server's rejection appears as the
        // global error while the field errors stay hidden.
        assertEquals("The card number is not valid.", text(form, R.id.regcc_err_global));
        assertFalse(shown(form, R.id.regcc_err_phone));
        assertFalse(form.isFinishing());
        String sent = stub.lastRequest("X_REGISTER_CC");
        // Passing the whole request as the message shows it when the check fails. Spinner position
        // 3 is sent as month "03", country position 4 as "FR" and card type position 1 as "Visa".
        assertTrue(sent, sent.contains("<EXP_MM>03</EXP_MM>") && sent.contains("<COUNTRY>FR</COUNTRY>")
                && sent.contains("<CARD_TYPE>Visa</CARD_TYPE>") && sent.contains("<ADDRESS>1 Rue &amp; Co</ADDRESS>"));

        // a reply that can't be read is no registration
        stub.brokenStatus = 200;
        // With brokenStatus 200 even a valid card leaves the form open with the global error.
        fillCard(form, "4111111111111111");
        press(form, R.id.regcc_ok);
        assertEquals("Cannot reach the service, please try again.", text(form, R.id.regcc_err_global));
        assertFalse(form.isFinishing());
    }

    @Test
    public void cardErrorsLeadToTheCardFormOtherErrorsDoNot() throws Exception {
        AccountManager.signin(app, USER, "secret1", false);
        RegisterCCActivity card = Robolectric.setupActivity(RegisterCCActivity.class);
        fillCard(card, "4111111111111111");
        // Registers a card first, so that subscribe reaches the server and the stub can answer
        // with each chosen error id.
        press(card, R.id.regcc_ok);
        for (String code : new String[] {"E10006", "E10009", "E10001"}) {
            stub.setSubscribeError(code);
            SubscribeActivity screen = subscribeScreen(subscribeIntent());
            press(screen, R.id.subscribe_ok);
            assertTrue(code, shown(screen, R.id.subscribe_err_global));
            // Tapping the error text is what may start the card form, which shows up as a started
            // activity on the shadow.
            screen.findViewById(R.id.subscribe_err_global).performClick();
            boolean toCardForm = shadowOf(screen).getNextStartedActivityForResult() != null;
            // Only E10001 starts no card form. E10006 and E10009 both lead to it.
            assertEquals(code, !"E10001".equals(code), toCardForm);
        }
    }

    @Test
    public void planPricesAndPromotions() {
        // The activity is only constructed, never created, so the two price methods are called
        // without views, intent handling or a server.
        SubscribeActivity screen = Robolectric.buildActivity(SubscribeActivity.class, subscribeIntent()).get();
        Plan oneTime = plan(null, 0, 0);
        Plan event = plan("2027-01-31", 0, 0);
        Plan free = plan(null, 1, 1);
        free.setPDP("0");
        // D = 6 with DU = 1 gives "6 week(s)". A plan without AR and without an end date is priced
        // as a single period.
        assertEquals("$9.99 for 6 week(s)", price(screen, "composePrice", oneTime));
        // Setting an end date switches the text to the range from ST to ET.
        assertEquals("$9.99 from 2027-01-01 to 2027-01-31", price(screen, "composePrice", event));
        // PD = 2 with PDU = 0 gives "2 day(s)", and a promotion price of "0" is shown as free.
        assertEquals("Promotion: the first 2 day(s) free", price(screen, "composePromoPrice", free));
        // A plan with no promotion gives an empty string, not null.
        assertEquals("", price(screen, "composePromoPrice", oneTime));
    }

    /**
     * Fills every field the price texts read. Only the end date, auto-renew flag and promotion
     * flag vary between callers.
     */
    static Plan plan(String end, int renew, int promo) {
        Plan plan = new Plan();
        plan.setDP("$9.99");
        plan.setD(6);
        plan.setDU(1);
        plan.setST("2027-01-01");
        plan.setET(end);
        plan.setAR(renew);
        plan.setP(promo);
        plan.setPD(2);
        plan.setPDU(0);
        return plan;
    }

    static String price(SubscribeActivity screen, String method, Plan plan) {
        // Calls the method by name with one Plan argument, so renaming either price method breaks
        // this helper.
        return ReflectionHelpers.callInstanceMethod(screen, method, ClassParameter.from(Plan.class, plan));
    }
}
