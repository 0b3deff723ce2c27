/*
 * Stand-in for the Meet server, which cannot be had: this file is its look-at-me rating. A bid
 * costs points and ranks the user by the sum of the bids that have not expired.
 */
package com.talbevan.meetserver.stub;

import com.talbevan.meetserver.stub.Json.Raw;
import com.talbevan.meetserver.stub.MeetStubServer.Reply;
import com.talbevan.meetserver.stub.MeetStubServer.Request;
import com.talbevan.meetserver.stub.MeetStubServer.User;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LookAtMeApi {

    static final Duration BID_TIME = Duration.ofDays(1);

    record Bid(int points, Instant expires) {
    }

    private final MeetStubServer server;

    LookAtMeApi(MeetStubServer server) {
        this.server = server;
        server.on("/app/rest/lookatme/getList", this::list);
        server.on("/app/rest/lookatme/getMyBids", this::bids);
    }

    static int sum(User u) {
        int sum = 0;
        for (Bid bid : u.bids) {
            sum += bid.expires().isAfter(Instant.now()) ? bid.points() : 0;
        }
        return sum;
    }

    private static List<User> rating(MeetStubServer server) {
        List<User> rated = new ArrayList<>();
        for (User u : server.users.values()) {
            if (sum(u) > 0) {
                rated.add(u);
            }
        }
        rated.sort(Comparator.comparingInt(LookAtMeApi::sum).reversed());
        return rated;
    }

    /**
     * Adds a bid the user paid for (the money area's order of the LookAtMe service calls this);
     * taking the first place goes into the news feed.
     */
    static void bid(MeetStubServer server, User u, int points) {
        List<User> before = rating(server);
        u.bids.add(new Bid(points, Instant.now().plus(BID_TIME)));
        if ((before.isEmpty() || before.get(0) != u) && rating(server).get(0) == u) {
            NewsApi.record(server, u, NewsApi.LOOK_AT_ME_LEADER, "", "");
        }
    }

    private Reply list(Request r) {
        int from, count;
        try {
            from = Integer.parseInt(r.form().getOrDefault("fromIndex", "0"));
            count = Integer.parseInt(r.form().getOrDefault("count", "20"));
        } catch (NumberFormatException e) {
            return MeetStubServer.error(MeetStubServer.WRONG_PARAMS, "Wrong page");
        }
        List<User> rated = rating(server);
        from = Math.max(0, Math.min(from, rated.size()));
        List<Raw> users = new ArrayList<>();
        for (User u : rated.subList(from, Math.min(from + Math.max(count, 0), rated.size()))) {
            users.add(server.user(u));
        }
        return MeetStubServer.ok("ratingList", Json.obj("@count", users.size(), "@totalCount", rated.size(),
                "@firstPlacePoints", rated.isEmpty() ? 0 : sum(rated.get(0)), "@myBidsSum", sum(r.me()),
                "user", Json.arr(users)));
    }

    private Reply bids(Request r) {
        StringBuilder xml = new StringBuilder("<response status=\"ok\"><bids>");
        for (Bid bid : r.me().bids) {
            if (bid.expires().isAfter(Instant.now())) {
                xml.append("<bid").append(NewsApi.attr("points", bid.points()))
                        .append(NewsApi.attr("expireDate", MeetStubServer.DATE_TIME.format(bid.expires()))).append("/>");
            }
        }
        return new Reply(200, MeetStubServer.XML_TYPE, xml.append("</bids></response>").toString(), null);
    }
}
