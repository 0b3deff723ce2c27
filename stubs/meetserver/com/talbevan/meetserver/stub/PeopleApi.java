/*
 * Part of the stand-in for the Meet server (see MeetStubServer): people and what passes between
 * them. A user's extended profile (a view records a guest), likes, favourites, the blacklist,
 * reports, photo comments, the gift catalogue, ordering a gift and a user's received gifts. Each
 * like, favourite, gift and profile view queues a live notification for its receiver, and counts
 * as new until the receiver looks at that list.
 */
package com.talbevan.meetserver.stub;

import static com.talbevan.meetserver.stub.MeetStubServer.DATE_TIME;
import static com.talbevan.meetserver.stub.MeetStubServer.WRONG_PARAMS;
import static com.talbevan.meetserver.stub.MeetStubServer.error;
import static com.talbevan.meetserver.stub.MeetStubServer.ok;

import com.talbevan.meetserver.stub.Json.Raw;
import com.talbevan.meetserver.stub.MeetStubServer.Reply;
import com.talbevan.meetserver.stub.MeetStubServer.Request;
import com.talbevan.meetserver.stub.MeetStubServer.User;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class PeopleApi {

    private static final int CANNOT_COMMENT = 252, NO_MONEY = 451;
    /** The gift catalogue: id, cost in points. */
    private static final int[][] GIFTS = {{1, 5}, {2, 10}, {3, 25}, {4, 50}, {5, 100}};

    record Comment(long id, User author, String text, Instant time) {
    }

    record Given(User from, int gift, Instant date) {
    }

    private final MeetStubServer server;
    /** By user id: the ids of the users who viewed, liked, favourited or blocked that user. */
    private final Map<Long, Set<Long>> guests = new HashMap<>();
    private final Map<Long, Set<Long>> likers = new HashMap<>();
    private final Map<Long, Set<Long>> favourites = new HashMap<>();
    private final Map<Long, Set<Long>> blocked = new HashMap<>();
    private long nextCommentId = 1;
    /** By user id: the gifts received, the latest first. */
    private final Map<Long, List<Given>> gifts = new HashMap<>();
    private final Map<Integer, String> giftUrls = new HashMap<>();
    /** By "user id/list": the entries of the list when the user last looked at it; the others are new. */
    private final Map<String, Set<Object>> seen = new HashMap<>();

    PeopleApi(MeetStubServer server) {
        this.server = server;
        server.on("/app/rest/users/getProfile", this::profile);
        server.on("/app/rest/userlike/like", r -> relate(r, likers, true, "userLikeMe"));
        server.on("/app/rest/userlike/unlike", r -> relate(r, likers, false, null));
        server.on("/app/rest/favourites/add", r -> relate(r, favourites, true, "userFavMe"));
        server.on("/app/rest/favourites/remove", r -> relate(r, favourites, false, null));
        server.on("/app/rest/blacklist/add", r -> relate(r, blocked, true, null));
        server.on("/app/rest/blacklist/remove", r -> relate(r, blocked, false, null));
        server.on("/app/rest/misc/reportUser", this::report);
        server.on("/app/rest/userlike/getLikers", r -> {
            see(r.me(), "likers");
            return list(r, "likers", ids(likers, r.me().id));
        });
        server.on("/app/rest/favourites/getList", r -> list(r, "favourites", mine(favourites, r.me().id)));
        server.on("/app/rest/favourites/getWhoFavMe", r -> {
            see(r.me(), "favsMe");
            return list(r, "favourites", ids(favourites, r.me().id));
        });
        server.on("/app/rest/images/getCommentsDesc", this::comments);
        server.on("/app/rest/images/writeComment", this::writeComment);
        server.on("/app/rest/images/deleteComment", this::deleteComment);
        server.on("/app/rest/gifts/getList", this::giftList);
        server.on("/app/rest/gifts/getUserGifts", this::userGifts);
        server.on("/app/rest/money/orderGift", this::orderGift);
    }

    /** The causes of the reports about the user, as "reporter id: cause". */
    public static List<String> reports(MeetStubServer server, long userId) {
        synchronized (server) {
            return new ArrayList<>(server.users.get(userId).reports);
        }
    }

    private static Set<Long> ids(Map<Long, Set<Long>> relation, long id) {
        return relation.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    /** The ids the relation holds the user in, in the order they were added. */
    private static List<Long> mine(Map<Long, Set<Long>> relation, long id) {
        List<Long> found = new ArrayList<>();
        relation.forEach((other, set) -> {
            if (set.contains(id)) {
                found.add(other);
            }
        });
        return found;
    }

    private Reply profile(Request r) {
        User u = server.userOf(r, "userId");
        if (u == null) {
            return error(WRONG_PARAMS, "No such user");
        } else if (u != r.me()) {
            server.money.addGuest(u, r.me());
            if (ids(guests, u.id).add(r.me().id)) {
                notify(u, "userWatchMe", r.me());
            }
        }
        return ok("user", extended(r.me(), u, MeetStubServer.number(r, "lastGifts", 0)));
    }

    /** The entries of the user's list: guests, favsMe, likers or presents. */
    private Collection<?> entries(User u, String list) {
        return switch (list) {
            case "guests" -> ids(guests, u.id);
            case "favsMe" -> ids(favourites, u.id);
            case "likers" -> ids(likers, u.id);
            default -> gifts.getOrDefault(u.id, List.of());
        };
    }

    /** The user's counters of each list and of its new entries, as keys and values. */
    Object[] counts(User u) {
        List<Object> counts = new ArrayList<>();
        for (String list : new String[] {"guests", "favsMe", "likers", "presents"}) {
            Set<Object> old = seen.getOrDefault(u.id + "/" + list, Set.of());
            Collection<?> entries = entries(u, list);
            counts.addAll(List.of("@" + list, entries.size(),
                    "@" + list + "New", entries.stream().filter(e -> !old.contains(e)).count()));
        }
        return counts.toArray();
    }

    /** The user looks at the list: its entries are no longer new. */
    void see(User u, String list) {
        seen.put(u.id + "/" + list, new HashSet<>(entries(u, list)));
        server.notifications.pushCounters(u);
    }

    /** The user as the search shows it, with what holds between the viewer and the user. */
    Raw extended(User me, User u, int lastGifts) {
        List<Raw> last = new ArrayList<>();
        List<Given> received = gifts.getOrDefault(u.id, List.of());
        for (Given given : received.subList(0, Math.min(lastGifts, received.size()))) {
            last.add(gift(given));
        }
        Raw more = Json.obj("@giftsCount", received.size(), "gifts", Json.obj("gift", Json.arr(last)),
                "@myFavourite", ids(favourites, u.id).contains(me.id),
                "@inBlackList", ids(blocked, u.id).contains(me.id),
                "likes", Json.obj("@count", ids(likers, u.id).size(), "@liked", ids(likers, u.id).contains(me.id)),
                "counters", Json.obj("@guests", ids(guests, u.id).size(),
                        "@favsMe", ids(favourites, u.id).size(), "@likers", ids(likers, u.id).size()));
        String base = server.user(u).text();
        return new Raw(base.substring(0, base.length() - 1) + "," + more.text().substring(1));
    }

    /** Adds the viewer to, or removes the viewer from, the relation of the user named. */
    private Reply relate(Request r, Map<Long, Set<Long>> relation, boolean add, String event) {
        User u = server.userOf(r, "userId");
        if (u == null || u == r.me()) {
            return error(WRONG_PARAMS, "No such user");
        }
        Set<Long> set = ids(relation, u.id);
        if (add ? set.add(r.me().id) : set.remove(r.me().id)) {
            if (event != null) {
                notify(u, event, r.me());
            } else {
                server.notifications.pushCounters(u);
            }
        }
        return ok();
    }

    private Reply report(Request r) {
        User u = server.userOf(r, "userId");
        if (u == null) {
            return error(WRONG_PARAMS, "No such user");
        }
        u.reports.add(r.me().id + ": " + r.form().getOrDefault("cause", ""));
        return ok();
    }

    /** The page of the items that the form's page and perPage name, as the client reads it. */
    private static Raw page(Request r, String item, List<Raw> all) {
        int perPage = Math.max(MeetStubServer.number(r, "perPage", 20), 1);
        int from = Math.min(Math.max(MeetStubServer.number(r, "page", 1) - 1, 0) * perPage, all.size());
        List<Raw> items = all.subList(from, Math.min(from + perPage, all.size()));
        return Json.obj("@count", items.size(), "@totalCount", all.size(), item, Json.arr(items));
    }

    /** A page of the users with the ids, in the wrapper the client reads. */
    private Reply list(Request r, String wrapper, java.util.Collection<Long> ids) {
        List<Raw> users = new ArrayList<>();
        for (long id : ids) {
            users.add(extended(r.me(), server.users.get(id), 0));
        }
        return ok(wrapper, page(r, "user", users));
    }

    /**
     * The owner of the photo named by userId and imageId: one the user uploaded, or while there is
     * none the generated one, which has the user's id.
     */
    private User photoOwner(Request r) {
        User u = server.userOf(r, "userId");
        String id = r.form().get("imageId");
        return u != null && (u.photos.isEmpty() ? Long.toString(u.id).equals(id)
                : u.photos.stream().anyMatch(p -> Long.toString(p.id()).equals(id))) ? u : null;
    }

    /** The comments on the photo that the owner and the form's imageId name, oldest first. */
    private static List<Comment> comments(User owner, Request r) {
        return owner.comments.computeIfAbsent(Long.valueOf(r.form().get("imageId")), id -> new ArrayList<>());
    }

    private Raw comment(Comment c) {
        return Json.obj("@id", c.id(), "@time", DATE_TIME.format(c.time()), "user", server.user(c.author()),
                "text", c.text());
    }

    private Reply comments(Request r) {
        User owner = photoOwner(r);
        if (owner == null) {
            return error(WRONG_PARAMS, "No such photo");
        }
        List<Comment> all = comments(owner, r);
        int from = Math.min(Math.max(MeetStubServer.number(r, "fromIndex", 0), 0), all.size());
        int count = Math.max(MeetStubServer.number(r, "count", 20), 0);
        List<Raw> items = new ArrayList<>();
        // The latest first.
        for (int i = all.size() - 1 - from; i >= 0 && items.size() < count; i--) {
            items.add(comment(all.get(i)));
        }
        return ok("comments", Json.obj("@count", items.size(), "@totalCount", all.size(), "comment", Json.arr(items)));
    }

    private Reply writeComment(Request r) {
        User owner = photoOwner(r);
        String text = r.form().get("text");
        if (owner == null) {
            return error(WRONG_PARAMS, "No such photo");
        } else if (text == null || text.isBlank() || ids(blocked, r.me().id).contains(owner.id)) {
            return error(CANNOT_COMMENT, "You cannot comment on this photo");
        }
        Comment c = new Comment(nextCommentId++, r.me(), text, Instant.now());
        comments(owner, r).add(c);
        return ok("comment", comment(c));
    }

    /** Only the comment's author or the photo's owner deletes a comment. */
    private Reply deleteComment(Request r) {
        User owner = photoOwner(r);
        List<Comment> list = owner == null ? List.of() : comments(owner, r);
        for (Comment c : list) {
            if (Long.toString(c.id()).equals(r.form().get("commentId"))) {
                if (c.author() != r.me() && owner != r.me()) {
                    return error(WRONG_PARAMS, "Not your comment");
                }
                list.remove(c);
                return ok();
            }
        }
        return error(WRONG_PARAMS, "No such comment");
    }

    /** A catalogue gift's picture, made and stored the first time it is asked for. */
    private String giftUrl(int gift) {
        return giftUrls.computeIfAbsent(gift, id -> {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64 * 64; i++) {
                img.setRGB(i % 64, i / 64, Color.HSBtoRGB(id * 0.2f, 0.7f, 0.95f));
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", png);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return server.storeFile(png.toByteArray(), "image/png");
        });
    }

    private Reply giftList(Request r) {
        List<Raw> all = new ArrayList<>();
        for (int[] gift : GIFTS) {
            all.add(Json.obj("@id", gift[0], "@costInPoints", gift[1], "@smallUrl", giftUrl(gift[0]),
                    "@largeUrl", giftUrl(gift[0])));
        }
        return ok("gifts", page(r, "gift", all));
    }

    private Raw gift(Given given) {
        return Json.obj("@sendDate", DATE_TIME.format(given.date()), "user", server.user(given.from()),
                "image", Json.obj("@id", given.gift(), "@smallUrl", giftUrl(given.gift()),
                        "@largeUrl", giftUrl(given.gift())));
    }

    private Reply userGifts(Request r) {
        User u = server.userOf(r, "userId");
        if (u == null) {
            return error(WRONG_PARAMS, "No such user");
        } else if (u == r.me()) {
            see(u, "presents");
        }
        List<Raw> all = new ArrayList<>();
        for (Given given : gifts.getOrDefault(u.id, List.of())) {
            all.add(gift(given));
        }
        return ok("userGifts", page(r, "gift", all));
    }

    /** The gift's price moves from the giver's points; with too few, nothing moves. */
    private Reply orderGift(Request r) {
        User u = server.userOf(r, "userId");
        int giftId = MeetStubServer.number(r, "giftId", 0);
        int[] gift = null;
        for (int[] g : GIFTS) {
            if (g[0] == giftId) {
                gift = g;
            }
        }
        if (u == null || u == r.me() || gift == null) {
            return error(WRONG_PARAMS, "No such user or gift");
        } else if (r.me().points < gift[1]) {
            return error(NO_MONEY, "Not enough points");
        }
        r.me().points -= gift[1];
        Given given = new Given(r.me(), giftId, Instant.now());
        gifts.computeIfAbsent(u.id, id -> new ArrayList<>()).add(0, given);
        String image = "<image id=\"" + giftId + "\" smallUrl=\"" + Xml.escape(giftUrl(giftId)) + "\" largeUrl=\""
                + Xml.escape(giftUrl(giftId)) + "\"/></gift>";
        String sendDate = "<gift sendDate=\"" + DATE_TIME.format(given.date()) + "\">";
        server.notifications.record(u, "<sentGift date=\"" + DATE_TIME.format(given.date()) + "\">" + sendDate
                + xmlUser(r.me()) + image + "</sentGift>");
        // The giver's news names the receiver.
        NewsApi.record(server, r.me(), NewsApi.SENT_GIFT, "", sendDate + xmlUser(u) + image);
        return ok("balance", Json.obj("@points", r.me().points, "@unavailable", false));
    }

    /** Records a notification of the type (userWatchMe, userLikeMe, userFavMe) from the user. */
    private void notify(User to, String type, User from) {
        server.notifications.record(to, "<" + type + " date=\"" + DATE_TIME.format(Instant.now()) + "\">" + xmlUser(from)
                + "<avatar avatarUrl=\"" + attr(server.image(from), "@smallUrl") + "\"/></" + type + ">");
    }

    /** The user as a long-poll element, with the attributes of the JSON form. */
    String xmlUser(User u) {
        return Xml.of("user", server.user(u));
    }

    private static String attr(Raw json, String key) {
        return Xml.escape(Json.str(MeetStubServer.parseJson(json.text()), key));
    }
}
