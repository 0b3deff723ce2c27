/*
 * Covers the money features against the local stub server: the balance, buying point packages
 * through the billing library's test purchases, the server's crediting of those purchases, paid
 * services, the wink bomb, SMS and offer-wall payments, the no-ads tariff and premium. Each test
 * logs in a fresh user through loggedInHome, which waits for the price lists, then opens
 * MoneyActivity or clicks through the home menu and polls with waitFor until the server's answer
 * shows on screen or in the session state. Test purchases are cleared after each test.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.responses.AddPointsResponse;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The balance, buying points, the paid services, the wink bomb and premium, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest extends MeetServerTestBase {

    @After
    public void forgetPurchases() {
        // Purchases added with addTestPurchase would otherwise still be owned in the next test.
        BillingClient.clearTestPurchases();
    }

    private static SessionState state() {
        return MeetApp.getInstance().getSessionState();
    }

    /** Logs a new user in and waits for the price lists. */
    private static FlirtsActivity loggedInHome() {
        // A unique login per call, so tests can keep adding users to the same server.
        String login = "money" + System.nanoTime() + "@mail.test";
        addUser(login, "pw", "Money", 1, "1990-01-01");
        logIn(login, "pw");
        // The ordering dialogs list these prices, so they must have arrived first.
        waitFor(() -> state().getPrices() != null);
        // logIn only waited for the home screen's start intent; the screen itself is built here.
        return Robolectric.buildActivity(FlirtsActivity.class).setup().get();
    }

    /** The store's purchase of the package, as the test itself makes it. */
    private static Purchase purchase(String productId, String token) throws Exception {
        return purchase(productId, token, state().getUser().getId());
    }

    /** The purchase, made for the user with the id. */
    private static Purchase purchase(String productId, String token, long userId) throws Exception {
        // The purchase JSON carries the order id o-<token> and the user id in hex as the account
        // id, so id 255 becomes ff; the server reads from it whose account to credit.
        return new Purchase("{\"orderId\":\"o-" + token + "\",\"productId\":\"" + productId + "\",\"purchaseToken\":\""
                + token + "\",\"obfuscatedAccountId\":\"" + Long.toHexString(userId) + "\"}", "");
    }

    /** Buys the package in the store, and waits until the server has given its points. */
    private static void buy(String productId, int points) throws Exception {
        // A fresh token per call, so the server sees a new purchase each time.
        BillingClient.addTestPurchase(BillingClient.ProductType.INAPP, purchase(productId, "t" + System.nanoTime()));
        // points is the whole balance expected afterwards, not the amount added.
        waitFor(() -> state().getPoints() == points);
    }

    private static AddPointsResponse addPoints(String productId, String token) {
        AtomicReference<Response> answer = new AtomicReference<>();
        // Sends the add-points command straight to the server, with no purchase made by the app
        // behind it; the server's verdict comes back through onResponse.
        MeetApp.getBackend().sendAddPointsCommand(productId, "o-" + token, -1, token, "{}", new EmptyHttpCommandListener() {
            @Override
            public void onResponse(HttpCommand command, Response response) {
                answer.set(response);
            }
        });
        waitFor(() -> answer.get() != null);
        return (AddPointsResponse) answer.get();
    }

    private static String snackbar(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null when no snackbar is shown, so an equals check against an expected string stays
        // false while waiting.
        return text == null ? null : text.getText().toString();
    }

    private static MoneyActivity money() {
        return Robolectric.buildActivity(MoneyActivity.class).setup().get();
    }

    /** Orders the first price of the payments dialog that shows, and confirms. */
    private static void orderFirstPrice() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Position 1 is taken as the first price, after one header row.
        list.getAdapter().getView(1, null, list).findViewById(R.id.button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theBalanceShowsTheServersPoints() throws Exception {
        loggedInHome();
        buy("points_100", 100);
        // With the local balance set to 7, the screen shows 100 only if it takes the balance from
        // the server.
        state().setPoints(7);
        MoneyActivity money = money();
        waitFor(() -> text(money, R.id.balance).equals(money.getString(R.string.points, 100)));
    }

    @Test
    public void thePlayPackagesShowAndNothingUnpaidIsBought() {
        loggedInHome();
        MoneyActivity money = money();
        ViewGroup products = money.findViewById(R.id.products);
        waitFor(() -> products.getChildCount() == 3);
        assertEquals("550 points for 4.99 USD", ((Button) products.getChildAt(1)).getText().toString());
        products.getChildAt(1).performClick();
        // The store can't take this purchase in the test, so the app says billing isn't supported
        // and buys nothing.
        waitFor(() -> money.getString(R.string.billing_not_supported).equals(snackbar(money)));

        // A token the store never issued is rejected, and the balance stays 0.
        AddPointsResponse forged = addPoints("points_550", "forged");
        assertTrue(forged.isError());
        assertEquals(0, state().getPoints());
    }

    @Test
    public void aPurchaseTheTestAddsIsCreditedOnce() throws Exception {
        loggedInHome();
        MoneyActivity money = money();
        waitFor(() -> ((ViewGroup) money.findViewById(R.id.products)).getChildCount() == 3);
        // The balance the screen asked for is in before the purchase changes it.
        waitFor(() -> money.findViewById(R.id.wait).getVisibility() == View.GONE);
        BillingClient.addTestPurchase(BillingClient.ProductType.INAPP, purchase("points_550", "once"));
        waitFor(() -> text(money, R.id.balance).equals(money.getString(R.string.points, 550)));
        // The store's purchase was consumed once the server took it.
        waitFor(() -> BillingClient.ownedPurchase("once") == null);

        // Sending the consumed purchase again is accepted but still reports 550, not 1100, so the
        // points were credited once.
        AddPointsResponse again = addPoints("points_550", "once");
        assertEquals("accepted", again.getStatus());
        assertEquals(550, again.getPoints());
    }

    @Test
    public void pointsBoughtForAnotherUserGoToThem() throws Exception {
        String login = "friend" + System.nanoTime() + "@mail.test";
        long friendId = addUser(login, "pw", "Friend", 0, "1991-01-01");
        FlirtsActivity home = loggedInHome();
        User friend = new User();
        friend.fromJson(new JSONObject("{\"@userId\":" + friendId + ",\"@name\":\"Friend\"}"));
        // Opens the money screen for the friend; the started intent is then used to build it,
        // carrying the friend along.
        MoneyActivity.show(home, friend);
        MoneyActivity money = Robolectric.buildActivity(MoneyActivity.class, waitForStart(MoneyActivity.class)).setup().get();
        assertEquals(money.getString(R.string.points_for, "Friend"), text(money, R.id.hint));
        waitFor(() -> ((ViewGroup) money.findViewById(R.id.products)).getChildCount() == 3);
        // The purchase names the friend's id, so the server credits the friend, not the logged-in
        // buyer.
        BillingClient.addTestPurchase(BillingClient.ProductType.INAPP, purchase("points_100", "friend", friendId));
        waitFor(() -> BillingClient.ownedPurchase("friend") == null);
        assertEquals(0, state().getPoints());

        // Logging in as the friend loads the friend's balance from the server.
        logIn(login, "pw");
        assertEquals(100, state().getPoints());
    }

    @Test
    public void orderingViewGuestsWithEnoughPointsSpendsThemAndSwitchesItOn() throws Exception {
        FlirtsActivity home = loggedInHome();
        buy("points_100", 100);
        ((View) home.findViewById(R.id.menu_guests).getParent()).performClick();
        orderFirstPrice();
        // 100 points down to 90: the first guests price costs 10 points, and the user's
        // view-guests flag turns on.
        waitFor(() -> state().getPoints() == 90 && state().getUser().isViewGuests());
    }

    @Test
    public void orderingWithTooFewPointsShowsThePaymentError() {
        FlirtsActivity home = loggedInHome();
        // The app thinks it has the points; the server knows better.
        state().setPoints(100);
        ((View) home.findViewById(R.id.menu_guests).getParent()).performClick();
        orderFirstPrice();
        // The error comes from the server's answer and shows in a snackbar; the service stays off.
        waitFor(() -> "Not enough points".equals(snackbar(home)));
        assertFalse(state().getUser().isViewGuests());
    }

    @Test
    public void aWinkBombSpendsPoints() throws Exception {
        // Ten other users for the wink bomb to reach.
        for (int i = 0; i < 10; i++) {
            addUser("wink" + i + "." + System.nanoTime() + "@mail.test", "pw", "Wink", 0, "1992-02-02");
        }
        loggedInHome();
        buy("points_100", 100);
        MoneyActivity money = money();
        money.findViewById(R.id.wink_bomb_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.send_btn) != null);
        // The first choice: 10 winks at 2 points each.
        ShadowDialog.getLatestDialog().findViewById(R.id.send_btn).performClick();
        // 10 winks at 2 points each: 100 - 20 = 80.
        waitFor(() -> state().getPoints() == 80);
        waitFor(() -> text(money, R.id.balance).equals(money.getString(R.string.points, 80)));
        waitFor(() -> money.getString(R.string.result_wink_bomb, 10).equals(snackbar(money)));
    }

    @Test
    public void anSmsPaymentAsksForThePhoneAndShowsTheInstruction() {
        loggedInHome();
        MoneyActivity money = money();
        ViewGroup other = money.findViewById(R.id.other_products);
        // The first SMS package; the other ways to pay list theirs too, in the order they came.
        View[] sms = new View[1];
        // Assigning inside the condition keeps the button found on the poll that succeeds; button
        // returns null until it is listed.
        waitFor(() -> (sms[0] = button(other, "SMS: 100 points for 75 RUB")) != null);
        sms[0].performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        // Five digits aren't a valid phone, so the dialog stays open with the error.
        type(input, "12345");
        assertTrue(input.isShowing());
        assertEquals(money.getString(R.string.not_valid_phone), ((TextView) input.findViewById(R.id.error)).getText().toString());

        // Ten digits pass, the dialog closes and the instruction names the phone.
        type(input, "9161234567");
        assertFalse(input.isShowing());
        waitFor(() -> text(money, R.id.instruction).contains("9161234567"));
        assertEquals("Send an SMS with the text POINTS alt_100 to 7132 from 9161234567: 100 points come once it is paid.",
                text(money, R.id.instruction));
    }

    @Test
    public void theNoAdsTariffListsItsSubscription() {
        loggedInHome();
        MoneyActivity money = money();
        money.findViewById(R.id.no_ads_btn).performClick();
        ViewGroup container = ShadowDialog.getLatestDialog().findViewById(R.id.container);
        // The tariff lists a single subscription.
        assertEquals(1, container.getChildCount());
        assertEquals("1.99 USD", ((TextView) container.getChildAt(0).findViewById(R.id.price)).getText().toString());
        container.getChildAt(0).findViewById(R.id.button).performClick();
        // As with the point packages, the store flow isn't available in the test.
        waitFor(() -> money.getString(R.string.billing_not_supported).equals(snackbar(money)));
    }

    @Test
    public void theOfferWallOpensAnOffer() {
        loggedInHome();
        MoneyActivity money = money();
        View[] offer = new View[1];
        waitFor(() -> (offer[0] = button(money.findViewById(R.id.offers), "Word Quest: Reach level 5 (+60 points)")) != null);
        offer[0].performClick();
        // The offer opens as a VIEW intent whose link ends with the offer's path.
        Intent intent = shadowOf(money).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().endsWith("/offer/1"));
    }

    @Test
    public void freePointsShowsTheWallEachTime() {
        loggedInHome();
        View freePoints = money().findViewById(R.id.free_points);
        freePoints.performClick();
        // Each showing of the wall is counted by the log lines under the Tapjoy tag.
        waitFor(() -> ShadowLog.getLogsForTag("Tapjoy").size() == 1);
        // Its dismissal asked for new content, so it shows again.
        freePoints.performClick();
        waitFor(() -> ShadowLog.getLogsForTag("Tapjoy").size() == 2);
    }

    /**
     * Every child must be a Button; returns the first whose text matches exactly, or null when
     * none does, so waitFor keeps polling.
     */
    private static View button(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (text.equals(((Button) group.getChildAt(i)).getText().toString())) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Fills the phone field and presses yes, which either closes the dialog or shows an error.
     */
    private static void type(Dialog input, String number) {
        ((TextView) input.findViewById(R.id.number_edit)).setText(number);
        input.findViewById(R.id.yes).performClick();
    }

    @Test
    public void premiumListsItsSubscriptions() {
        FlirtsActivity home = loggedInHome();
        // The premium menu entry is found by its link tag.
        home.findViewById(R.id.menu).findViewWithTag("meet24://premium").performClick();
        waitForStart(PremiumActivity.class);
        // The screen is built fresh rather than from the started intent.
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        ListView list = premium.findViewById(R.id.list);
        // A single subscription: 30 days at 4.99 USD.
        assertEquals(1, list.getAdapter().getCount());
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("30 days", ((TextView) item.findViewById(R.id.duration)).getText().toString());
        assertEquals("4.99 USD", ((TextView) item.findViewById(R.id.price)).getText().toString());
        item.findViewById(R.id.button).performClick();
        waitFor(() -> premium.getString(R.string.billing_not_supported).equals(snackbar(premium)));
    }
}
