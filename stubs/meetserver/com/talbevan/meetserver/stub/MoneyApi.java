/*
 * Part of the stand-in for the Meet server (see MeetStubServer): the money area. Balance, ordering
 * services and wink bombs with points, points for store purchases, the payments outside the store
 * and the offer wall. It reports no money that no test paid: points come only for a purchase that
 * the billing stand-in holds, and the other ways to pay only answer their instructions.
 */
package com.talbevan.meetserver.stub;

import static com.talbevan.meetserver.stub.MeetStubServer.error;
import static com.talbevan.meetserver.stub.MeetStubServer.ok;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.talbevan.meetserver.stub.Json.Raw;
import com.talbevan.meetserver.stub.MeetStubServer.Reply;
import com.talbevan.meetserver.stub.MeetStubServer.Request;
import com.talbevan.meetserver.stub.MeetStubServer.User;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MoneyApi {

    static final int PAYMENT_UNAVAILABLE = 450, PAYMENT_NO_MONEY = 451;

    /** Points packages paid outside the store (SMS, QIWI, mobile commerce, WebMoney): productId, cost, points. */
    private static final Object[][] ALT_PRODUCTS = {{"alt_100", "75 RUB", 100}, {"alt_550", "350 RUB", 550}};
    private static final String SMS_NUMBER = "7132";
    private static final String WM_PURSE = "R";
    /** The own offer wall: name, description, reward in points. */
    private static final Object[][] OFFERS = {
        {"Puzzle Town", "Install and open the game", 30}, {"Word Quest", "Reach level 5", 60},
    };

    /** A service bought with points; the ones priced in days are on until their end. */
    record Order(User user, String service, int points, Instant end) {
    }

    /** A guest of a user's profile: how often, and the last time. */
    record Visit(User guest, int count, Instant date) {
    }

    private final MeetStubServer server;
    /** Each user's guests by user id, the latest first (see addGuest). */
    final Map<Long, List<Visit>> guests = new HashMap<>();
    final List<Order> orders = new ArrayList<>();
    /** Purchase tokens that points were given for. */
    private final Set<String> credited = new HashSet<>();

    MoneyApi(MeetStubServer server) {
        this.server = server;
        server.on("/app/rest/money/getBalance", r -> ok("balance", balance(r.me())));
        server.on("/app/rest/money/order", this::order);
        server.on("/app/rest/money/orderWinkBomb", this::winkBomb);
        server.on("/app/rest/money/getGrantAndroidProducts", this::grantProducts);
        server.on("/app/rest/money/addAndroidV3", this::addPoints);
        server.on("/app/rest/money/payments/getSmsInfo", r -> ok("smsPaymentInfo", Json.obj("country",
                Json.arr(List.of(Json.obj("@name", "Russia", "@default", true, "sms", prices(SMS_NUMBER)))))));
        server.on("/app/rest/money/payments/getQiwiInfo", r -> ok("qiwiPaymentInfo", Json.obj("BuyPoints", prices(null))));
        server.on("/app/rest/money/payments/getMcInfo", r -> ok("mobileCommercePaymentInfo", Json.obj("BuyPoints", prices(null))));
        server.on("/app/rest/money/payments/getWebMoneyInfo", r -> ok("webMoneyPaymentInfo", Json.obj("purse",
                Json.arr(List.of(Json.obj("@prefix", WM_PURSE, "BuyPoints", prices(null)))))));
        server.on("/app/rest/money/payments/onSmsSent", r -> pay(r, "phone", "text",
                "Send an SMS with the text %3$s to %4$s from %1$s: %2$d points come once it is paid."));
        server.on("/app/rest/money/payments/addQiwi", r -> pay(r, "phone", "productId",
                "An invoice for %3$s was sent to the QIWI wallet %1$s: %2$d points come once it is paid."));
        server.on("/app/rest/money/payments/addMc", r -> pay(r, "phone", "productId",
                "A request to pay %3$s was sent to %1$s: answer its SMS, and %2$d points come once it is paid."));
        server.on("/app/rest/money/payments/addWebMoney", r -> pay(r, "purse", "productId",
                "Pay %3$s from your WebMoney %1$s purse: %2$d points come once it is paid."));
        server.on("/app/offerwall", this::offerWall);
        server.on("/app/rest/guests/getList", this::guestList);
    }

    /** For the profile view of another area: the guest looked at the host's profile. */
    void addGuest(User host, User guest) {
        List<Visit> visits = guests.computeIfAbsent(host.id, id -> new ArrayList<>());
        int count = 1;
        for (Iterator<Visit> it = visits.iterator(); it.hasNext(); ) {
            Visit v = it.next();
            if (v.guest() == guest) {
                count += v.count();
                it.remove();
            }
        }
        visits.add(0, new Visit(guest, count, Instant.now()));
    }

    static Raw balance(User u) {
        return Json.obj("@points", u.points, "@unavailable", false);
    }

    /** Orders the service price with the id (its place in SERVICES, from 1); the points go first. */
    private Reply order(Request r) {
        int id = MeetStubServer.number(r, "id", -1);
        if (id < 1 || id > MeetStubServer.SERVICES.length) {
            return error(MeetStubServer.WRONG_PARAMS, "No such service");
        }
        Object[] s = MeetStubServer.SERVICES[id - 1];
        int cost = (Integer) s[3];
        if (r.me().points < cost) {
            return error(PAYMENT_NO_MONEY, "Not enough points");
        }
        r.me().points -= cost;
        boolean days = "day".equals(s[1]);
        orders.add(new Order(r.me(), (String) s[0], cost, days ? Instant.now().plusSeconds(86400L * (Integer) s[2]) : null));
        if (days) {
            server.pushEvent(r.me(), "<serviceOrdered serviceName=\"" + s[0] + "\"/>");
        } else if ("LookAtMe".equals(s[0])) {
            LookAtMeApi.bid(server, r.me(), cost);
        }
        return ok("balance", balance(r.me()));
    }

    /** A wink to each of up to count other users, at the WinkBomb price a wink. */
    private Reply winkBomb(Request r) {
        int count = MeetStubServer.number(r, "count", -1);
        if (count < 1) {
            return error(MeetStubServer.WRONG_PARAMS, "Wrong count");
        }
        List<User> to = new ArrayList<>();
        for (User u : server.users.values()) {
            if (u != r.me() && to.size() < count) {
                to.add(u);
            }
        }
        int cost = 0;
        for (Object[] s : MeetStubServer.SERVICES) {
            if (s[0].equals("WinkBomb")) {
                cost = to.size() * (Integer) s[3];
            }
        }
        if (r.me().points < cost) {
            return error(PAYMENT_NO_MONEY, "Not enough points");
        }
        r.me().points -= cost;
        for (User u : to) {
            server.chat.add(r.me(), u, "wink", null, null);
        }
        orders.add(new Order(r.me(), "WinkBomb", cost, null));
        return ok("balance", balance(r.me()), "winkBombResult", Json.obj("@count", to.size(), "@points", cost));
    }

    /** The store's points packages, bought for the user named. */
    private Reply grantProducts(Request r) {
        int userId = MeetStubServer.number(r, "userId", -1);
        if (!server.users.containsKey((long) userId)) {
            return error(MeetStubServer.WRONG_PARAMS, "No such user");
        }
        return ok(MeetStubServer.products());
    }

    /**
     * Gives the package's points for a store purchase, once for its token: to the user it was made
     * for (userId; -1 for oneself). The billing stand-in must hold the purchase, as the store answers
     * a server's check; a token that already gave points is accepted again without points.
     */
    private Reply addPoints(Request r) {
        String token = r.form().get("purchaseToken");
        String productId = r.form().get("productId");
        if (!credited.contains(token)) {
            Purchase purchase = token == null ? null : BillingClient.ownedPurchase(token);
            Object[] product = null;
            for (Object[] p : MeetStubServer.PRODUCTS) {
                product = p[0].equals(productId) ? p : product;
            }
            if (product == null || purchase == null || !purchase.getProducts().contains(productId)
                    || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                return error(PAYMENT_UNAVAILABLE, "The store knows no such purchase");
            }
            User to = server.users.getOrDefault((long) MeetStubServer.number(r, "userId", -1), r.me());
            to.points += (Integer) product[3];
            credited.add(token);
        }
        return new Reply(200, MeetStubServer.JSON_TYPE, Json.obj("@status", "accepted", "balance", balance(r.me())).text(), null);
    }

    /** The packages paid outside the store; with an SMS number, each with the text to send. */
    private static Raw prices(String smsNumber) {
        List<Raw> items = new ArrayList<>();
        for (Object[] p : ALT_PRODUCTS) {
            items.add(Json.obj("@productId", p[0], "@cost", p[1], "@points", p[2],
                    "@smsNumber", smsNumber, "@smsText", smsNumber == null ? null : "POINTS " + p[0]));
        }
        return Json.arr(items);
    }

    /**
     * The instruction for paying a package outside the store, from the format with the phone or
     * purse, the points, the cost (for SMS, the text) and the SMS number. No points come here.
     */
    private Reply pay(Request r, String payerKey, String productKey, String format) {
        String payer = r.form().getOrDefault(payerKey, "");
        String productId = r.form().get(productKey);
        if (payerKey.equals("phone") ? !payer.matches("\\d{10}") : !payer.equals(WM_PURSE)) {
            return error(MeetStubServer.WRONG_PARAMS, "Wrong phone number or purse");
        }
        for (Object[] p : ALT_PRODUCTS) {
            if (p[0].equals(productId)) {
                Object third = productKey.equals("text") ? "POINTS " + p[0] : p[1];
                return ok("paymentResult", Json.obj("@message", String.format(format, payer, p[2], third, SMS_NUMBER)));
            }
        }
        return error(MeetStubServer.WRONG_PARAMS, "No such package");
    }

    /** The page of one's guests: the teaser of the paid ViewGuests service. */
    private Reply guestList(Request r) {
        int page = MeetStubServer.number(r, "page", -1);
        int perPage = MeetStubServer.number(r, "perPage", -1);
        if (page < 1 || perPage < 1) {
            return error(MeetStubServer.WRONG_PARAMS, "Wrong page");
        }
        server.people.see(r.me(), "guests");
        List<Visit> visits = guests.getOrDefault(r.me().id, List.of());
        List<Raw> items = new ArrayList<>();
        for (Visit v : visits.subList(Math.min((page - 1) * perPage, visits.size()), Math.min(page * perPage, visits.size()))) {
            items.add(Json.obj("user", server.user(v.guest()), "date", MeetStubServer.DATE_TIME.format(v.date()), "count", v.count()));
        }
        return ok("guests", Json.obj("@count", items.size(), "@totalCount", visits.size(), "guest", Json.arr(items)));
    }

    private Reply offerWall(Request r) {
        List<Raw> ads = new ArrayList<>();
        for (int i = 0; i < OFFERS.length; i++) {
            ads.add(Json.obj("@name", OFFERS[i][0], "@description", OFFERS[i][1], "@reward", OFFERS[i][2],
                    "@url", server.url() + "/offer/" + i));
        }
        return ok("offerWall", Json.obj("ad", Json.arr(ads)));
    }
}
