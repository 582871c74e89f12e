/*
 * Robolectric tests of adding funds, card management, web payment and transaction history against
 * a portal server started per test. Three helpers sign a user in and open the starting screen:
 * addFundsScreen and webPaymentScreen go through the Jobs tab's Add funds button, and
 * paymentsScreen goes through the Me tab. Each helper waits for the balance the portal holds for
 * that user before returning. Charges are refused unless a test calls setPaymentsAccepted, so most
 * tests end by checking that the balance did not change. For the web payment, browse and fetch do
 * over HTTP what a real WebView would do, offering each followed link to the page's client.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hosts.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Balance, add funds, card, web payment and transaction history. Billing answers unpaid: the
 * Stripe stand-in refuses card tokens and the portal declines charges, except in the one test that
 * accepts payments.
 */
@RunWith(AppTestRunner.class)
public class PaymentsJobsTest {

    /**
     * Created anew in setUp and stopped in tearDown, so balances and cards start from the portal's
     * initial data in every test.
     */
    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    @Test
    public void addFundsFromTheBalanceBarIsDeclined() throws Exception {
        Activity funds = addFundsScreen("alice", "alice-secret");
        // The label order follows the ids as listed; the third button, btnMoney15, shows $20.00,
        // and it is the one clicked below.
        assertEquals(List.of("$5.00", "$10.00", "$20.00", "$50.00"), texts(funds, R.id.btnMoney5, R.id.btnMoney10, R.id.btnMoney15, R.id.btnMoney50));
        assertEquals("Funds are charged to your card ending in 4242", text(funds, R.id.tvAddFunds));

        funds.findViewById(R.id.btnMoney15).performClick();
        // Choosing an amount only asks for confirmation; no charge is made until the positive
        // button is pressed.
        assertEquals("Add $20.00 to your balance?", dialogMessage());
        AppStart.press(DialogInterface.BUTTON_POSITIVE);
        AppStart.waitFor(() -> "$20.00 could not be added to your balance.".equals(dialogMessage()));
        // The balance is still 12.5, the amount addFundsScreen waited for, so the refused charge
        // changed nothing.
        assertEquals(12.5, portal.balance("alice"), 0);
    }

    @Test
    public void freeAmountIsCheckedBeforeItIsOffered() throws Exception {
        Activity funds = addFundsScreen("alice", "alice-secret");
        EditText amount = funds.findViewById(R.id.etAmountMoney);
        // Each pair is an input and the error it should put on the field: empty, three decimals, a
        // comma as separator, and one cent under the minimum.
        String[][] refused = {{"", "Enter an amount."}, {"12.345", "Enter a valid amount, for example 10 or 10.50."},
                {"1,50", "Enter a valid amount, for example 10 or 10.50."}, {"4.99", "The minimum amount is $5.00."}};
        for (String[] entry : refused) {
            amount.setText(entry[0]);
            funds.findViewById(R.id.btnAddMoney).performClick();
            // The input is used as the assertion message, so a failure names the entry that broke.
            assertEquals(entry[0], entry[1], String.valueOf(amount.getError()));
        }
        // "5.5" passes every check and is formatted with two decimals as $5.50.
        amount.setText("5.5");
        funds.findViewById(R.id.btnAddMoney).performClick();
        assertEquals("Add $5.50 to your balance?", dialogMessage());
        // The negative button cancels, and the unchanged balance shows that no charge was made.
        AppStart.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(12.5, portal.balance("alice"), 0);
    }

    @Test
    public void addFundsPaidOnceRaisesTheBalance() throws Exception {
        // Only this test lets the portal accept charges.
        portal.setPaymentsAccepted(true);
        Activity main = paymentsScreen("alice", "alice-secret");
        main.findViewById(R.id.add_funds_text_view).performClick();
        // The add funds screen opens inside the same activity, so the button may be missing or
        // hidden until it is shown.
        AppStart.waitFor(() -> main.findViewById(R.id.btnAddMoney) != null && main.findViewById(R.id.btnAddMoney).isShown());
        ((EditText) main.findViewById(R.id.etAmountMoney)).setText("7.50");
        main.findViewById(R.id.btnAddMoney).performClick();
        AppStart.press(DialogInterface.BUTTON_POSITIVE);
        AppStart.waitFor(() -> String.valueOf(dialogMessage()).startsWith("$7.50 was added to your balance. Transaction number: TR-"));
        // 12.5 plus the 7.50 added gives 20.0 on the portal.
        assertEquals(20.0, portal.balance("alice"), 0);
        // The screen fetches the user again after the charge; going back shows the stored one.
        AppStart.waitFor(() -> "$20.00".equals(text(main, R.id.tvBalance)));
        // Dismisses the success dialog, after which the previous screen shows the stored user's
        // balance.
        AppStart.press(DialogInterface.BUTTON_POSITIVE);
        AppStart.waitFor(() -> main.findViewById(R.id.account_balance_text_view) != null
                && "$20.00".equals(text(main, R.id.account_balance_text_view)));
    }

    @Test
    public void withoutACardAddFundsAsksForOne() throws Exception {
        AppStart.signedIn("bob", "bob-secret", "acme");
        Activity main = AppStart.fromLauncher();
        AppStart.waitFor(() -> main.findViewById(R.id.btn_jobs_fragment_AddFunds).isShown());
        main.findViewById(R.id.btn_jobs_fragment_AddFunds).performClick();
        // Returns the activity that main started from Add funds.
        Activity funds = AppStart.next(main);
        AppStart.waitFor(() -> funds.findViewById(R.id.layoutAddFundsNoCard).isShown());
        // For a user without a card, only the no-card layout shows.
        assertEquals(View.GONE, funds.findViewById(R.id.layoutAddFundsWithCard).getVisibility());
        funds.findViewById(R.id.btnAddCard).performClick();
        AppStart.waitFor(() -> funds.findViewById(R.id.card_multiline_widget) != null);
        // With no card yet there is nothing to remove, so the remove link stays hidden.
        assertEquals(View.GONE, funds.findViewById(R.id.remove_cad_text_view).getVisibility());
    }

    @Test
    public void cardShowsIsRefusedByBillingAndIsRemoved() throws Exception {
        Activity main = paymentsScreen("alice", "alice-secret");
        main.findViewById(R.id.manage_credit_main_Layout).performClick();
        AppStart.waitFor(() -> main.findViewById(R.id.remove_cad_text_view) != null
                && "Remove the card ending in 4242".equals(text(main, R.id.remove_cad_text_view)));

        // The widget's first three children take the number, the expiry and the CVC, in that
        // order.
        ViewGroup widget = main.findViewById(R.id.card_multiline_widget);
        ((EditText) widget.getChildAt(0)).setText("4000 0566 5566 5556");
        ((EditText) widget.getChildAt(1)).setText("12/34");
        ((EditText) widget.getChildAt(2)).setText("123");
        main.findViewById(R.id.update_card_text_view).performClick();
        // The Me tab's document cloud may toast its own refusal first.
        AppStart.waitFor(() -> ShadowToast.showedToast("Card payments are not available in this build"));
        // Billing refused the new card, so the portal still has the old one ending in 4242.
        assertEquals("4242", portal.card("alice"));

        main.findViewById(R.id.remove_cad_text_view).performClick();
        AppStart.waitFor(() -> main.findViewById(R.id.tvCardUpdateOrRemoved).isShown());
        assertEquals("Your card was removed.", text(main, R.id.tvCardUpdateOrRemoved));
        // After removal the remove link hides and the portal has no card for alice.
        assertEquals(View.GONE, main.findViewById(R.id.remove_cad_text_view).getVisibility());
        assertNull(portal.card("alice"));
    }

    /** The payments screen shown when the system recreates the activity (rotation) is made again. */
    @Test
    public void thePaymentsScreenOutlivesARecreation() throws Exception {
        // The test passes when recreating the activity on the payments screen throws nothing.
        AppStart.recreate(paymentsScreen("alice", "alice-secret"));
    }

    /** So is the card screen. */
    @Test
    public void theCardScreenOutlivesARecreation() throws Exception {
        Activity main = paymentsScreen("alice", "alice-secret");
        main.findViewById(R.id.manage_credit_main_Layout).performClick();
        // btnAddFunds exists only once the card screen has replaced the payments screen.
        AppStart.waitFor(() -> main.findViewById(R.id.btnAddFunds) != null);
        AppStart.recreate(main);
    }

    @Test
    public void webPaymentIsDeclined() throws Exception {
        Activity pay = webPaymentScreen();
        String page = fetch(loadedUrl(pay));
        // Without DOTALL, "." does not match a line break, so the form action and the userId field
        // must be on one line of the page.
        Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"userId\" value=\"(\\d+)\"").matcher(page);
        assertTrue(page, form.find());
        // The action is resolved against the loaded page's address, and the form is posted with
        // that userId and an amount of 10.
        browse(pay, new URL(new URL(loadedUrl(pay)), form.group(1)).toString(), "userId=" + form.group(2) + "&amount=10");
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertEquals("Payment declined", shadowOf(pay).getResultIntent().getStringExtra("ERROR"));
        // webPaymentScreen waited for $3.00, and the declined payment left frank's balance at 3.
        assertEquals(3, portal.balance("frank"), 0);
    }

    @Test
    public void webPaymentCancelledByTheCustomerEndsWithoutError() throws Exception {
        Activity pay = webPaymentScreen();
        Matcher cancel = Pattern.compile("href=\"([^\"]+)\">Cancel").matcher(fetch(loadedUrl(pay)));
        assertTrue(cancel.find());
        // The link comes from an HTML attribute, so the escaped "&amp;" is turned back into "&"
        // before the address is used.
        browse(pay, new URL(new URL(loadedUrl(pay)), cancel.group(1).replace("&amp;", "&")).toString(), null);
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        // Cancelling sets no result intent, unlike the decline, which carries an ERROR extra.
        assertNull(shadowOf(pay).getResultIntent());
    }

    @Test
    public void transactionHistoryFiltersByDates() throws Exception {
        Activity main = paymentsScreen("alice", "alice-secret");
        main.findViewById(R.id.account_transaction_main_Layout).performClick();
        AppStart.waitFor(() -> main.findViewById(R.id.recyclerTransaction) != null);
        RecyclerView list = main.findViewById(R.id.recyclerTransaction);
        // The newer transaction, 5002, is listed first.
        AppStart.waitFor(() -> ids(list).equals(List.of("5002", "5001")));

        // Both ends on the day of the later payment: that whole day, and only it.
        String shown = ((TextView) list.getChildAt(0).findViewById(R.id.tvTime)).getText().toString();
        Calendar day = Calendar.getInstance();
        // The row's date must use the MM/dd/yyyy format for this parse to work.
        day.setTime(new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(shown));
        for (int layout : new int[]{R.id.layoutFrom, R.id.layoutTo}) {
            main.findViewById(layout).performClick();
            AppStart.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog);
            ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            AppStart.press(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(List.of(shown, shown), texts(main, R.id.tvFromDate, R.id.tvToDate));
        // Only 5002 is left, so 5001 falls on another day.
        AppStart.waitFor(() -> ids(list).equals(List.of("5002")));
    }

    /** Signed in, the Jobs tab's Add funds: the add funds screen of an organization that charges a card. */
    private static Activity addFundsScreen(String user, String password) throws Exception {
        AppStart.signedIn(user, password, "acme");
        Activity main = AppStart.fromLauncher();
        // Waits for alice's balance in the Jobs tab before tapping Add funds, so the screen has
        // its user.
        AppStart.waitFor(() -> "$12.50".equals(text(main, R.id.tv_jobs_fragment_Balance)));
        main.findViewById(R.id.btn_jobs_fragment_AddFunds).performClick();
        Activity funds = AppStart.next(main);
        // Returns only once the with-card layout is showing, so this helper fits only users who
        // have a card.
        AppStart.waitFor(() -> funds.findViewById(R.id.layoutAddFundsWithCard).isShown());
        return funds;
    }

    /** Signed in, Me, Payments and transactions. */
    private static Activity paymentsScreen(String user, String password) throws Exception {
        AppStart.signedIn(user, password, "acme");
        Activity main = AppStart.fromLauncher();
        main.findViewById(R.id.navigation_me).performClick();
        AppStart.waitFor(() -> main.findViewById(R.id.blockPayments).isShown());
        main.findViewById(R.id.blockPayments).performClick();
        AppStart.waitFor(() -> main.findViewById(R.id.account_balance_text_view) != null);
        // Every caller starts from a shown balance of $12.50.
        assertEquals("$12.50", text(main, R.id.account_balance_text_view));
        return main;
    }

    /** Signed in to the organization whose payments go through its web page: the Jobs tab's Add funds. */
    private static Activity webPaymentScreen() throws Exception {
        AppStart.signedIn("frank", "frank-secret", "FHDA");
        Activity main = AppStart.fromLauncher();
        // The $3.00 balance shows that frank's user has loaded before Add funds is tapped.
        AppStart.waitFor(() -> "$3.00".equals(text(main, R.id.tv_jobs_fragment_Balance)));
        main.findViewById(R.id.btn_jobs_fragment_AddFunds).performClick();
        return AppStart.next(main);
    }

    private static String loadedUrl(Activity pay) {
        // The shadow records only addresses passed to loadUrl, not the ones browse visits, so this
        // stays the page first loaded.
        return shadowOf((WebView) pay.findViewById(R.id.add_account_oauth_authorization_webview)).getLastLoadedUrl();
    }

    /**
     * What the WebView does, which Robolectric's does not: hands a followed link or redirect to
     * the page's client first (a form post goes straight), sends the request and follows the
     * redirect.
     */
    private static void browse(Activity pay, String url, String form) throws Exception {
        WebView web = pay.findViewById(R.id.add_account_oauth_authorization_webview);
        // Only links and redirects are offered to the page's client, not form posts; true means
        // the client handled the address, so nothing is requested.
        if (form == null && shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are followed by hand so that each hop goes through the client check above.
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            connection.setDoOutput(true);
            // setDoOutput turns the request into a POST with the url-encoded body.
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading a header sends the request; getInputStream then throws for an error status,
        // which fails the test.
        String location = connection.getHeaderField("Location");
        connection.getInputStream().close();
        if (location != null) {
            // A relative Location is resolved against the current address and followed with no
            // form, so the client sees it first.
            browse(pay, new URL(new URL(url), location).toString(), null);
        }
    }

    private static String fetch(String url) throws Exception {
        // Reads the whole response body as UTF-8.
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The date picker dialog has no android.R.id.message view, so this returns null rather
        // than failing.
        return message == null ? null : message.getText().toString();
    }

    /**
     * Reads only the rows currently laid out as children, not every item in the adapter.
     */
    private static List<String> ids(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ids.add(((TextView) list.getChildAt(i).findViewById(R.id.tvId)).getText().toString());
        }
        return ids;
    }

    private static List<String> texts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        // The texts come back in the order the ids are given.
        for (int id : ids) {
            texts.add(text(activity, id));
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
