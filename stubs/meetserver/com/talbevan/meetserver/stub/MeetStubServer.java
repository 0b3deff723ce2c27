/*
 * Stand-in for the Meet server, which cannot be had: it keeps its data in memory and answers the
 * endpoints the client calls in the shapes the client parses. It runs on the JDK's HttpServer at
 * 127.0.0.1 and a free port; every answer is computed from the requests it got.
 */
package com.talbevan.meetserver.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talbevan.meetserver.stub.Json.Raw;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MeetStubServer {

    private static final String COOKIE = "sid";
    private static final long SESSION_MILLIS = 30 * 60 * 1000L;
    static final String JSON_TYPE = "application/json; charset=utf-8";
    static final String XML_TYPE = "application/xml; charset=utf-8";
    static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    private static final Pattern IMAGE_PATH = Pattern.compile("/img/(\\d+)(-s)?\\.png");

    // BussinessError codes.
    static final int EMPTY_CLIENT_INFO = 1, NO_SESSION = 2, WRONG_PARAMS = 3,
            EMPTY_LOGIN_DATA = 7, EMPTY_FB_DATA = 9, WRONG_FB_DATA = 10, AUTH_NO_LOGIN = 100,
            AUTH_PASSWORD_FAIL = 101, REG_NO_LOGIN = 120, REG_NO_PASSWORD = 121, REG_NO_NAME = 122,
            REG_NO_GENDER = 123, REG_LOGIN_EXISTS = 130, REG_NO_BIRTHDAY = 135, UNDER_MAINTENANCE = 150;

    /** Service prices: serviceName, durationUnits, duration, costInPoints. */
    static final Object[][] SERVICES = {
        {"ViewGuests", "day", 1, 10}, {"ViewGuests", "day", 7, 50}, {"ViewGuests", "day", 30, 150},
        {"ViewWhoFavMe", "day", 1, 10}, {"ViewWhoFavMe", "day", 7, 50},
        {"ViewWhoLikesMe", "day", 7, 50}, {"ViewLikers", "day", 7, 50},
        {"LookAtMe", "point", 1, 10}, {"WinkBomb", "point", 1, 2},
        {"EncounterOpenMatch", "point", 1, 20}, {"CheckMessageStatus", "point", 1, 5},
    };
    /** Subscriptions: serviceName, durationUnits, duration, cost, costPerDay, productId, plan. */
    private static final Object[][] SUBSCRIPTIONS = {
        {"premium", "day", 30, "4.99 USD", "0.17 USD", "premium_month", "month"},
        {"admobTariff", "day", 30, "1.99 USD", "0.07 USD", "no_ads_month", "month"},
    };
    /** Points packages for the Play products: productId, plan, cost, points, bonus. */
    static final Object[][] PRODUCTS = {
        {"points_100", "basic", "0.99 USD", 100, null},
        {"points_550", "popular", "4.99 USD", 550, "10% extra"},
        {"points_1200", "best", "9.99 USD", 1200, "20% extra"},
    };
    private static final String PRICES_VERSION = version(SERVICES, SUBSCRIPTIONS);
    private static final String PRODUCTS_VERSION = version(PRODUCTS);

    static final class User {
        long id;
        String login;
        String password;
        String name;
        int gender;
        LocalDate birthday;
        String onlineStatus = "online";
        Instant lastVisit = Instant.now();
        int points;
        /** Uploaded photos, the main one first (ProfileApi); while none, the generated one stands in. */
        final List<ProfileApi.Photo> photos = new ArrayList<>();
        /** The comments on each of the user's photos by the photo's id, oldest first (PeopleApi). */
        final Map<Long, List<PeopleApi.Comment>> comments = new HashMap<>();
        /** What the user saved on the profile (ProfileApi); values holds each extended value that is on. */
        int height;
        String status;
        /** "field/value" for each value that is on, to its text (empty for a combo or check). */
        final Map<String, String> values = new HashMap<>();
        /** The place the user set (LocationApi), or null. */
        String location;
        /** The captcha code the user must type, its image's address, and whether one was typed right. */
        String captcha;
        String captchaUrl;
        boolean captchaEntered;
        /** Reports about the user, as "reporter id: cause" (PeopleApi). */
        final List<String> reports = new ArrayList<>();
        final List<NewsApi.Event> news = new ArrayList<>();
        final List<LookAtMeApi.Bid> bids = new ArrayList<>();
        WishApi.Wish wish;
        boolean wishPushesOff;
        Instant buzzRead = Instant.now();
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, User> byLogin = new HashMap<>();
    private final Map<String, Long> facebookTokens = new HashMap<>();
    /** Session id from the cookie to the user it was opened for. */
    final Map<String, User> sessions = new HashMap<>();
    private long nextUserId = 1;
    private String lastRestoreLogin;
    private boolean maintenance;
    /** Sessions ended by throwUser whose poll has not yet been told. */
    private final Set<String> thrown = new HashSet<>();
    private long pollHoldMillis = 200;
    private HttpServer server;
    /** Records notifications: see NotificationsApi.record. */
    final NotificationsApi notifications;
    final MoneyApi money;
    final PeopleApi people;
    final ChatApi chat;
    private ExecutorService executor;

    public MeetStubServer() {
        notifications = new NotificationsApi(this);
        new WantDateApi(this);
        new LocationApi(this);
        new MiscApi(this);
        money = new MoneyApi(this);
        new ProfileApi(this);
        people = new PeopleApi(this);
        new NewsApi(this);
        new LookAtMeApi(this);
        new WishApi(this);
        chat = new ChatApi(this);
        new EventsApi(this);
    }

    /** Binds 127.0.0.1 on a free port, starts serving and returns the port. */
    public synchronized int start() throws IOException {
        InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        server = HttpServer.create(new InetSocketAddress(local, 0), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "meet-stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Registers a user as the registration endpoint would; gender 0 female, 1 male. */
    public synchronized long addUser(String login, String password, String name, int gender,
            String birthday) {
        if (byLogin.containsKey(login.toLowerCase())) {
            throw new IllegalArgumentException("login exists: " + login);
        }
        return add(login, password, name, gender,
                birthday == null ? null : LocalDate.parse(birthday)).id;
    }

    /** Makes a Facebook access token name a user; Facebook itself is never asked. */
    public synchronized void setFacebookToken(String token, long userId) {
        facebookTokens.put(token, userId);
    }

    /** Ends every session, so each later request that needs one answers NO_SESSION. */
    public synchronized void dropSessions() {
        sessions.clear();
        notifyAll();
    }

    /** While on, every command answers UNDER_MAINTENANCE and every long poll serverUnderMaintenance. */
    public synchronized void setUnderMaintenance(boolean on) {
        maintenance = on;
        notifyAll();
    }

    /** Ends the user's sessions; the poll of each, open now or sent next, answers throwUser. */
    public synchronized void throwUser(long userId) {
        sessions.entrySet().removeIf(s -> s.getValue().id == userId && thrown.add(s.getKey()));
        notifyAll();
    }

    /** The login named by the last password-recovery request, or null. */
    public synchronized String lastRestoreLogin() {
        return lastRestoreLogin;
    }

    /** How long a long poll is held open before it is answered empty. */
    public synchronized void setPollHoldMillis(long millis) {
        pollHoldMillis = millis;
    }

    private User add(String login, String password, String name, int gender, LocalDate birthday) {
        User u = new User();
        u.id = nextUserId++;
        u.login = login;
        u.password = password;
        u.name = name;
        u.gender = gender;
        u.birthday = birthday;
        users.put(u.id, u);
        byLogin.put(login.toLowerCase(), u);
        NewsApi.record(this, u, NewsApi.REG, "", "");
        return u;
    }

    record Reply(int status, String type, String body, String cookie) {
    }

    /** A request to an endpoint that needs a session: its user, the body and the form's fields. */
    record Request(User me, String path, String contentType, byte[] bytes, Map<String, String> form) {
        String body() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    interface Endpoint {
        Reply answer(Request request);
    }

    /** Endpoints of the other areas (see their files), by path; each needs a session. */
    final Map<String, Endpoint> endpoints = new HashMap<>();
    /** Stored uploads, served under /file/ by their index. */
    final List<byte[]> files = new ArrayList<>();
    private final List<String> fileTypes = new ArrayList<>();

    /** Long-poll events waiting for their user, as XML elements (gaps-meetserver 3.2). */
    private final Map<Long, List<String>> events = new HashMap<>();
    private final AtomicInteger openPolls = new AtomicInteger();
    /** Set by closePolls: every poll is answered clientClosed until the next login. */
    private boolean pollsClosed;

    /** Answers each waiting and later long poll clientClosed, which stops it, until the next login. */
    public synchronized void closePolls() {
        pollsClosed = true;
        notifyAll();
    }

    /** How many long polls are being answered now. */
    public int openPolls() {
        return openPolls.get();
    }

    /** Queues a long-poll event for the user and wakes the user's poll. */
    synchronized void pushEvent(User to, String xml) {
        events.computeIfAbsent(to.id, id -> new ArrayList<>()).add(xml);
        notifyAll();
    }

    /** The user whose id the form's field holds, or null. */
    User userOf(Request r, String field) {
        try {
            return users.get(Long.valueOf(r.form().get(field)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The form's field as a number; otherwise when it is missing or no number. */
    static int number(Request r, String field, int otherwise) {
        try {
            return Integer.parseInt(r.form().getOrDefault(field, Integer.toString(otherwise)));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Keeps the bytes and returns the address they are served at. */
    synchronized String storeFile(byte[] bytes, String type) {
        files.add(bytes);
        fileTypes.add(type);
        return url() + "/file/" + (files.size() - 1);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] bytes = ex.getRequestBody().readAllBytes();
            String body = new String(bytes, StandardCharsets.UTF_8);
            String sid = sessionCookie(ex);
            Matcher image = IMAGE_PATH.matcher(path);
            if (image.matches()) {
                serveImage(ex, Long.parseLong(image.group(1)), image.group(2) != null);
                return;
            } else if (path.startsWith("/file/")) {
                serveFile(ex, Integer.parseInt(path.substring("/file/".length())));
                return;
            }
            Reply r;
            if (path.equals("/app/poll")) {
                openPolls.incrementAndGet();
                r = poll(sid);
            } else {
                synchronized (this) {
                    r = route(path, body, sid, bytes, ex.getRequestHeaders().getFirst("Content-Type"));
                }
            }
            if (r == null) {
                System.err.println("MeetStubServer: no endpoint " + path);
                r = new Reply(404, "text/plain; charset=utf-8", "no endpoint " + path, null);
            }
            send(ex, r);
        } catch (InterruptedException e) {
            // The server is stopping.
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, new Reply(500, "text/plain; charset=utf-8", String.valueOf(e), null));
        } finally {
            ex.close();
            if (ex.getRequestURI().getPath().equals("/app/poll")) {
                openPolls.decrementAndGet();
            }
        }
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        byte[] bytes = r.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", r.cookie);
        }
        ex.sendResponseHeaders(r.status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String sessionCookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(COOKIE + "=")) {
                    return p.substring(COOKIE.length() + 1);
                }
            }
        }
        return null;
    }

    private Reply route(String path, String body, String sid, byte[] bytes, String contentType) {
        if (maintenance) {
            return error(UNDER_MAINTENANCE, "The service is down for maintenance");
        }
        User me = sessions.get(sid);
        switch (path) {
            case "/app/rest/users/registration":
                return register(body);
            case "/app/rest/users/login":
                return login(body, false);
            case "/app/rest/users/loginWithFacebook":
                return login(body, true);
            case "/app/rest/users/recoveryPassword2":
                return restore(body);
            case "/app/rest/misc/loginPhotos":
                return loginPhotos();
            case "/app/rest/users/logout":
                return logout(sid);
            case "/app/rest/application/pause":
            case "/app/rest/application/resume":
            case "/app/rest/search":
            case "/app/rest/money/getPriceList":
            case "/app/rest/money/getAndroidProducts":
                break;
            default:
                if (!endpoints.containsKey(path)) {
                    return null;
                }
        }
        if (me == null) {
            return error(NO_SESSION, "No session");
        }
        me.lastVisit = Instant.now();
        // A multipart upload's bytes are not read as a form.
        Map<String, String> form = contentType != null && contentType.startsWith("multipart/")
                ? Map.of() : form(body);
        if (endpoints.containsKey(path)) {
            return endpoints.get(path).answer(new Request(me, path, contentType, bytes, form));
        }
        return switch (path) {
            case "/app/rest/application/pause" -> status(me, "recently");
            case "/app/rest/application/resume" -> status(me, "online");
            case "/app/rest/search" -> search(me, form);
            case "/app/rest/money/getPriceList" -> ok(priceList());
            default -> ok(products());
        };
    }

    private Reply register(String body) {
        Map<String, Object> reg = Json.map(parseJson(body), "reg");
        if (reg == null) {
            return error(WRONG_PARAMS, "No registration data");
        }
        String login = Json.str(reg, "login");
        String password = Json.str(reg, "password");
        String name = Json.str(reg, "name");
        String gender = Json.str(reg, "gender");
        String birthday = Json.str(reg, "birthday");
        if (login == null) {
            return error(REG_NO_LOGIN, "Enter your e-mail");
        } else if (password == null) {
            return error(REG_NO_PASSWORD, "Enter a password");
        } else if (name == null) {
            return error(REG_NO_NAME, "Enter your name");
        } else if (!"0".equals(gender) && !"1".equals(gender)) {
            return error(REG_NO_GENDER, "Choose your gender");
        } else if (birthday == null) {
            return error(REG_NO_BIRTHDAY, "Enter your birthday");
        } else if (byLogin.containsKey(login.toLowerCase())) {
            return error(REG_LOGIN_EXISTS, "This e-mail is already registered");
        }
        LocalDate date;
        try {
            date = LocalDate.parse(birthday);
        } catch (DateTimeParseException e) {
            return error(WRONG_PARAMS, "Wrong birthday");
        }
        return openSession(add(login, password, name, Integer.parseInt(gender), date));
    }

    private Reply login(String body, boolean facebook) {
        Map<String, Object> request = parseJson(body);
        if (request == null) {
            return error(WRONG_PARAMS, "Unreadable request");
        } else if (Json.map(request, "client") == null) {
            return error(EMPTY_CLIENT_INFO, "No client info");
        }
        User u;
        if (facebook) {
            String token = Json.str(request, "fbAccessToken");
            if (token == null) {
                token = Json.str(request, "fbCode");
            }
            if (token == null) {
                return error(EMPTY_FB_DATA, "No Facebook data");
            }
            u = users.get(facebookTokens.get(token));
            if (u == null) {
                return error(WRONG_FB_DATA, "Facebook login failed");
            }
        } else {
            Map<String, Object> user = Json.map(request, "user");
            String login = Json.str(user, "login");
            String password = Json.str(user, "password");
            if (login == null || password == null) {
                return error(EMPTY_LOGIN_DATA, "Enter login and password");
            }
            u = byLogin.get(login.toLowerCase());
            if (u == null) {
                return error(AUTH_NO_LOGIN, "No such login");
            } else if (!password.equals(u.password)) {
                return error(AUTH_PASSWORD_FAIL, "Wrong password");
            }
        }
        return openSession(u);
    }

    private Reply openSession(User u) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u);
        // A login starts the user's events afresh: its answer holds what they would tell.
        events.remove(u.id);
        pollsClosed = false;
        u.onlineStatus = "online";
        u.lastVisit = Instant.now();
        Raw reply = Json.obj("@status", "ok",
                "session", Json.obj("@id", sid, "@durationMillis", SESSION_MILLIS),
                "user", user(u),
                "balance", Json.obj("@points", u.points, "@unavailable", false),
                "unreadMessages", Json.obj("@count", 0),
                "unreadFlirtBuzz", Json.obj("@count", NewsApi.unread(this, u)),
                "serverTime", Json.obj("@time", DATE_TIME.format(Instant.now())),
                "config", Json.obj("@productsVersion", PRODUCTS_VERSION,
                        "@priceListVersion", PRICES_VERSION, "@offerProviders", "Tapjoy",
                        "@citiesVersion", LocationApi.VERSION,
                        "@alternatePaymentMethods", "sms|qiwi|mc|webmoney",
                        "@wishesEnabled", true, "@wishDuration", WishApi.HOURS,
                        "@newWishAroundPushesDisabled", u.wishPushesOff,
                        "@recordAudioEnabled", true, "@recordVideoEnabled", true),
                "wish", u.wish != null && u.wish.validThru().isAfter(Instant.now()) ? WishApi.json(this, u.wish) : null,
                "numWishesAround", Json.obj("@count", WishApi.around(this, u).size()),
                "counters", notifications.counters(u));
        return new Reply(200, JSON_TYPE, reply.text(), COOKIE + "=" + sid + "; Path=/; HttpOnly");
    }

    private Reply restore(String body) {
        Map<String, Object> request = parseJson(body);
        if (request == null) {
            return error(WRONG_PARAMS, "Unreadable request");
        }
        Map<String, Object> user = Json.map(request, "user");
        String login = Json.str(user != null ? user : Json.map(request, "reg"), "login");
        if (login == null) {
            return error(EMPTY_LOGIN_DATA, "Enter your e-mail");
        }
        lastRestoreLogin = login;
        if (!byLogin.containsKey(login.toLowerCase())) {
            return error(AUTH_NO_LOGIN, "No such login");
        }
        return ok();
    }

    private Reply loginPhotos() {
        List<Raw> photos = new ArrayList<>();
        for (User u : users.values()) {
            photos.add(image(u));
        }
        return ok("photos", Json.obj("profileImage", Json.arr(photos)));
    }

    private Reply logout(String sid) {
        User me = sid == null ? null : sessions.remove(sid);
        if (me != null) {
            me.onlineStatus = "offline";
        }
        notifyAll();
        return new Reply(200, JSON_TYPE, Json.obj("@status", "ok").text(),
                COOKIE + "=; Max-Age=0; Path=/");
    }

    private Reply status(User me, String onlineStatus) {
        me.onlineStatus = onlineStatus;
        return ok();
    }

    /**
     * gender is the gender sought, interestedIn the one the found users must be interested in;
     * each is left out for both. Ages are whole years today. Every user has a photo, so withPhoto
     * leaves no one out; cityId is not applied. Each found user carries what holds between the
     * viewer and the user, as the profile does.
     */
    private Reply search(User me, Map<String, String> p) {
        int page, perPage, ageFrom, ageTo;
        Integer gender;
        try {
            page = Integer.parseInt(p.getOrDefault("page", "1"));
            perPage = Integer.parseInt(p.getOrDefault("perPage", "20"));
            ageFrom = Integer.parseInt(p.getOrDefault("ageFrom", "-1"));
            ageTo = Integer.parseInt(p.getOrDefault("ageTo", "1000"));
            gender = p.containsKey("gender") ? Integer.valueOf(p.get("gender")) : null;
        } catch (NumberFormatException e) {
            return error(WRONG_PARAMS, "Wrong search parameters");
        }
        if (page < 1 || perPage < 1) {
            return error(WRONG_PARAMS, "Wrong page");
        }
        String interestedIn = p.get("interestedIn");
        boolean onlineOnly = "true".equals(p.get("online"));
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            int age = u.birthday == null ? -1 : Period.between(u.birthday, today).getYears();
            if (u != me && (gender == null || u.gender == gender)
                    && (interestedIn == null || interestedIn.equalsIgnoreCase(interest(u)))
                    && age >= ageFrom && age <= ageTo
                    && (!onlineOnly || u.onlineStatus.equals("online"))) {
                found.add(u);
            }
        }
        if ("new".equals(p.get("searchType"))) {
            found.sort(Comparator.comparingLong((User u) -> u.id).reversed());
        }
        int from = Math.min((page - 1) * perPage, found.size());
        List<Raw> items = new ArrayList<>();
        for (User u : found.subList(from, Math.min(from + perPage, found.size()))) {
            items.add(people.extended(me, u, 0));
        }
        return ok("users", Json.obj("@count", items.size(), "@totalCount", found.size(),
                "user", Json.arr(items)));
    }

    /**
     * Holds the poll open until an event is queued for its user, then answers with the queued
     * events; empty when none came in time, noSession once the session is gone (throwUser when
     * throwUser ended it), serverUnderMaintenance while under maintenance.
     */
    private Reply poll(String sid) throws InterruptedException {
        synchronized (this) {
            long end = System.currentTimeMillis() + pollHoldMillis;
            long left;
            User me;
            while ((me = sessions.get(sid)) != null && events.getOrDefault(me.id, List.of()).isEmpty()
                    && !pollsClosed && !maintenance && (left = end - System.currentTimeMillis()) > 0) {
                wait(left);
            }
            List<String> queued = me == null || maintenance ? null : events.remove(me.id);
            String xml = maintenance ? "<poll><serverUnderMaintenance/></poll>"
                    : me == null ? (thrown.remove(sid) ? "<poll><throwUser/></poll>" : "<poll><noSession/></poll>")
                    : pollsClosed ? "<poll><clientClosed/></poll>"
                    : queued == null ? "<poll/>" : "<poll>" + String.join("", queued) + "</poll>";
            return new Reply(200, XML_TYPE, xml, null);
        }
    }

    private Object[] priceList() {
        List<Raw> prices = new ArrayList<>();
        for (int i = 0; i < SERVICES.length; i++) {
            Object[] s = SERVICES[i];
            prices.add(Json.obj("@id", i + 1, "@serviceName", s[0], "@durationUnits", s[1],
                    "@duration", s[2], "@costInPoints", s[3], "@sortKey", i));
        }
        List<Raw> subscriptions = new ArrayList<>();
        for (int i = 0; i < SUBSCRIPTIONS.length; i++) {
            Object[] s = SUBSCRIPTIONS[i];
            subscriptions.add(Json.obj("@id", SERVICES.length + i + 1, "@serviceName", s[0],
                    "@durationUnits", s[1], "@duration", s[2], "@sortKey", SERVICES.length + i,
                    "@cost", s[3], "@costPerDay", s[4], "@productId", s[5], "@plan", s[6]));
        }
        return new Object[] {"priceList", Json.obj("@version", PRICES_VERSION,
                "price", Json.arr(prices),
                "lookAtMeRules", "The more points you bid, the higher you are shown."),
            "subscriptions", Json.obj("subscription", Json.arr(subscriptions))};
    }

    static Object[] products() {
        List<Raw> items = new ArrayList<>();
        for (Object[] p : PRODUCTS) {
            items.add(Json.obj("@productId", p[0], "@plan", p[1], "@cost", p[2], "@points", p[3],
                    "bonus", p[4]));
        }
        return new Object[] {"Buy",
            Json.obj("@version", PRODUCTS_VERSION, "BuyPoints", Json.arr(items))};
    }

    Raw user(User u) {
        return user(u, false);
    }

    /** The user with what the user saved; own is for the user's own profile, with every extended field. */
    Raw user(User u, boolean own) {
        Raw image = image(u);
        List<Raw> photos = new ArrayList<>();
        u.photos.forEach(photo -> photos.add(photo.json(u)));
        String main = u.photos.isEmpty() ? null : u.photos.get(0).url();
        return Json.obj("@userId", u.id, "@name", u.name, "@gender", u.gender,
                "@interestedIn", interest(u),
                "@birthday", u.birthday == null ? null : u.birthday.toString(),
                "@avatarUrl", main != null ? main : imageUrl(u, true),
                "@bigAvatarUrl", main != null ? main : imageUrl(u, false),
                "@location", u.location,
                "@onlineStatus", u.onlineStatus, "@lastVisit", DATE_TIME.format(u.lastVisit),
                "@photosCount", Math.max(1, photos.size()), "@height", u.height,
                "status", u.status == null ? null : Json.obj("$", u.status),
                "extendedProfile", ProfileApi.extendedProfile(u, own),
                "photos", Json.obj("photo", Json.arr(photos.isEmpty() ? List.of(image) : photos)));
    }

    /** A user's one photo is the generated square served under /img; it shares the user's id. */
    Raw image(User u) {
        return Json.obj("@id", u.id, "@smallUrl", imageUrl(u, true),
                "@largeUrl", imageUrl(u, false), "@numComments", u.comments.getOrDefault(u.id, List.of()).size(),
                "@notModerated", false);
    }

    String imageUrl(User u, boolean small) {
        return url() + "/img/" + u.id + (small ? "-s" : "") + ".png";
    }

    private static String interest(User u) {
        return u.gender == 1 ? "female" : "male";
    }

    private void serveImage(HttpExchange ex, long userId, boolean small) throws IOException {
        synchronized (this) {
            if (!users.containsKey(userId)) {
                send(ex, new Reply(404, "text/plain; charset=utf-8", "no image", null));
                return;
            }
        }
        int size = small ? 96 : 320;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, Color.HSBtoRGB(userId * 0.618f % 1, 0.45f, 0.9f));
        img.setRGB(0, 0, size, size, pixels, 0, size);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        png.writeTo(ex.getResponseBody());
    }

    private void serveFile(HttpExchange ex, int index) throws IOException {
        byte[] bytes;
        String type;
        synchronized (this) {
            if (index < 0 || index >= files.size()) {
                send(ex, new Reply(404, "text/plain; charset=utf-8", "no file", null));
                return;
            }
            bytes = files.get(index);
            type = fileTypes.get(index);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseJson(String body) {
        try {
            Object request = Json.parse(body);
            return request instanceof Map<?, ?> ? (Map<String, Object>) request : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static Reply ok(Object... keysAndValues) {
        Object[] all = new Object[keysAndValues.length + 2];
        all[0] = "@status";
        all[1] = "ok";
        System.arraycopy(keysAndValues, 0, all, 2, keysAndValues.length);
        return new Reply(200, JSON_TYPE, Json.obj(all).text(), null);
    }

    static Reply error(int code, String message) {
        return new Reply(200, JSON_TYPE,
                Json.obj("@status", "error", "code", code, "message", message).text(), null);
    }

    /** The parts of a multipart/form-data body by field name: a file's bytes, or a field's text as bytes. */
    static Map<String, byte[]> multipart(Request r) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = r.contentType() == null ? -1 : r.contentType().indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String delimiter = "--" + r.contentType().substring(b + 9).replace("\"", "");
        String text = new String(r.bytes(), StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(delimiter))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headEnd < 0 || !name.find() || name.start() > headEnd) {
                continue;
            }
            String value = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2));
            parts.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** A version that changes whenever the listed rows change. */
    private static String version(Object[][]... tables) {
        return Integer.toString(Arrays.deepHashCode(tables) & 0x7fffffff, 36);
    }
}
