/*
 * Part of the stand-in for the Meet server (see MeetStubServer): people and what passes between
 * them. A user's extended profile (a view records a guest), likes, favourites, the blacklist and
 * reports. Each like, favourite and profile view queues a live notification for its receiver.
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

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PeopleApi {

    private final MeetStubServer server;
    /** By user id: the ids of those who viewed, liked, favourited or were blocked by that user. */
    private final Map<Long, Set<Long>> guests = new HashMap<>();
    private final Map<Long, Set<Long>> likers = new HashMap<>();
    private final Map<Long, Set<Long>> favourites = new HashMap<>();
    private final Map<Long, Set<Long>> blocked = new HashMap<>();
    /** Reports as "reporter id -> reported id: cause". */
    final List<String> reports = new ArrayList<>();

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
        server.on("/app/rest/userlike/getLikers", r -> list(r, "likers", ids(likers, r.me().id)));
        server.on("/app/rest/favourites/getList", r -> list(r, "favourites", mine(favourites, r.me().id)));
        server.on("/app/rest/favourites/getWhoFavMe", r -> list(r, "favourites", ids(favourites, r.me().id)));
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

    private User target(Request r) {
        try {
            return server.users.get(Long.parseLong(r.form().getOrDefault("userId", "")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Reply profile(Request r) {
        User u = target(r);
        if (u == null) {
            return error(WRONG_PARAMS, "No such user");
        } else if (u != r.me() && ids(guests, u.id).add(r.me().id)) {
            notify(u, "userWatchMe", r.me());
        }
        return ok("user", extended(r.me(), u));
    }

    /** The user as the search shows it, with what holds between the viewer and the user. */
    Raw extended(User me, User u) {
        Raw more = Json.obj("@myFavourite", ids(favourites, u.id).contains(me.id),
                "@inBlackList", ids(blocked, u.id).contains(me.id),
                "likes", Json.obj("@count", ids(likers, u.id).size(), "@liked", ids(likers, u.id).contains(me.id)),
                "counters", Json.obj("@guests", ids(guests, u.id).size(),
                        "@favsMe", ids(favourites, u.id).size(), "@likers", ids(likers, u.id).size()));
        String base = server.user(u).text();
        return new Raw(base.substring(0, base.length() - 1) + "," + more.text().substring(1));
    }

    /** Adds the viewer to, or removes the viewer from, the relation of the user named. */
    private Reply relate(Request r, Map<Long, Set<Long>> relation, boolean add, String event) {
        User u = target(r);
        if (u == null || u == r.me()) {
            return error(WRONG_PARAMS, "No such user");
        }
        Set<Long> set = ids(relation, u.id);
        if (add ? set.add(r.me().id) : set.remove(r.me().id)) {
            if (event != null) {
                notify(u, event, r.me());
            }
        }
        return ok();
    }

    private Reply report(Request r) {
        User u = target(r);
        if (u == null) {
            return error(WRONG_PARAMS, "No such user");
        }
        reports.add(r.me().id + " -> " + u.id + ": " + r.form().getOrDefault("cause", ""));
        return ok();
    }

    /** A page of the users with the ids, in the wrapper the client reads. */
    Reply list(Request r, String wrapper, java.util.Collection<Long> ids) {
        int page, perPage;
        try {
            page = Integer.parseInt(r.form().getOrDefault("page", "1"));
            perPage = Integer.parseInt(r.form().getOrDefault("perPage", "20"));
        } catch (NumberFormatException e) {
            return error(WRONG_PARAMS, "Wrong page");
        }
        List<Long> all = new ArrayList<>(ids);
        int from = Math.min(Math.max(page - 1, 0) * perPage, all.size());
        List<Raw> items = new ArrayList<>();
        for (long id : all.subList(from, Math.min(from + Math.max(perPage, 0), all.size()))) {
            items.add(extended(r.me(), server.users.get(id)));
        }
        return ok(wrapper, Json.obj("@count", items.size(), "@totalCount", all.size(), "user", Json.arr(items)));
    }

    /** Queues a live notification of the type (userWatchMe, userLikeMe, userFavMe) from the user. */
    private void notify(User to, String type, User from) {
        server.pushEvent(to, "<" + type + " date=\"" + DATE_TIME.format(Instant.now()) + "\">" + xmlUser(from)
                + "<avatar avatarUrl=\"" + attr(server.image(from), "@smallUrl") + "\"/></" + type + ">");
    }

    /** The user as a long-poll element, with the attributes of the JSON form. */
    String xmlUser(User u) {
        return "<user userId=\"" + u.id + "\" name=\"" + escape(u.name) + "\" gender=\"" + u.gender
                + "\" avatarUrl=\"" + attr(server.image(u), "@smallUrl") + "\" bigAvatarUrl=\""
                + attr(server.image(u), "@largeUrl") + "\" onlineStatus=\"" + u.onlineStatus + "\"/>";
    }

    private static String attr(Raw json, String key) {
        return escape(Json.str(MeetStubServer.parseJson(json.text()), key));
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
