/*
 * Stand-in for the Meet server, which cannot be had: this file is its wishes. A user has at most
 * one wish, valid for HOURS; the others see it around and may join it, which sends its owner a
 * chat message.
 */
package com.talbevan.meetserver.stub;

import com.talbevan.meetserver.stub.Json.Raw;
import com.talbevan.meetserver.stub.MeetStubServer.Reply;
import com.talbevan.meetserver.stub.MeetStubServer.Request;
import com.talbevan.meetserver.stub.MeetStubServer.User;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

class WishApi {

    /** The hours a wish is valid, as the login's config tells the app. */
    static final int HOURS = 24;
    private static final String[] MESSAGE_TYPES = {"wishEat", "wishMusic", "wishMovie", "wishDrink", "wishWalk"};

    record Wish(long id, int type, Instant validThru, User owner) {
    }


    private final MeetStubServer server;
    private long nextId = 1;

    WishApi(MeetStubServer server) {
        this.server = server;
        server.on("/app/rest/wishes/create", this::create);
        server.on("/app/rest/wishes/remove", this::remove);
        server.on("/app/rest/wishes/getListAround", this::around);
        server.on("/app/rest/wishes/join", this::join);
        server.on("/app/rest/misc/setNewWishAroundPushes", this::pushes);
    }

    static Raw json(MeetStubServer server, Wish w) {
        return Json.obj("@id", w.id(), "@type", w.type(),
                "@validThru", MeetStubServer.DATE_TIME.format(w.validThru()), "owner", server.user(w.owner()));
    }

    /** Tells the other users, whose pushes of new wishes around are on, of the wish. */
    private void announce(String event, Wish w) {
        String xml = "<" + event + "><wish" + NewsApi.attr("id", w.id()) + NewsApi.attr("type", w.type())
                + NewsApi.attr("validThru", MeetStubServer.DATE_TIME.format(w.validThru())) + ">"
                + NewsApi.userXml(server, w.owner(), "owner") + "</wish></" + event + ">";
        for (User u : server.users.values()) {
            if (u != w.owner() && !u.wishPushesOff) {
                server.pushEvent(u, xml);
            }
        }
    }

    private Reply create(Request r) {
        int type = r.form().getOrDefault("wishType", "").matches("[1-5]") ? Integer.parseInt(r.form().get("wishType")) : 0;
        if (type == 0) {
            return MeetStubServer.error(MeetStubServer.WRONG_PARAMS, "No such wish");
        }
        Wish w = new Wish(nextId++, type, Instant.now().plus(Duration.ofHours(HOURS)), r.me());
        r.me().wish = w;
        announce("newWish", w);
        return MeetStubServer.ok();
    }

    private Reply remove(Request r) {
        Wish w = r.me().wish;
        r.me().wish = null;
        if (w != null) {
            announce("removeWish", w);
        }
        return MeetStubServer.ok();
    }

    /** The others' wishes that have not expired. */
    static List<Wish> around(MeetStubServer server, User me) {
        List<Wish> around = new ArrayList<>();
        for (User u : server.users.values()) {
            if (u != me && u.wish != null && u.wish.validThru().isAfter(Instant.now())) {
                around.add(u.wish);
            }
        }
        return around;
    }

    private Reply around(Request r) {
        List<Raw> list = new ArrayList<>();
        for (Wish w : around(server, r.me())) {
            list.add(json(server, w));
        }
        return MeetStubServer.ok("wishes", Json.obj("wish", Json.arr(list)));
    }

    private Reply join(Request r) {
        for (Wish w : around(server, r.me())) {
            if (String.valueOf(w.id()).equals(r.form().get("wishId"))) {
                // The owner gets the join as a chat message of the wish's type.
                server.chat.add(r.me(), w.owner(), MESSAGE_TYPES[w.type() - 1], null, null);
                return MeetStubServer.ok();
            }
        }
        return MeetStubServer.error(MeetStubServer.WRONG_PARAMS, "No such wish");
    }

    private Reply pushes(Request r) {
        r.me().wishPushesOff = "true".equals(r.form().get("disabled"));
        return MeetStubServer.ok();
    }

}
