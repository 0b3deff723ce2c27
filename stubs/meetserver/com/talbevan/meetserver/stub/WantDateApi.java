/*
 * Stand-in for the Meet server, which cannot be had: it keeps its data in memory and answers the
 * endpoints the client calls in the shapes the client parses. This file holds want-date: votes on
 * the users of the other gender, a match for each mutual yes, who likes me, and opening a match
 * for the points the price list asks.
 */
package com.talbevan.meetserver.stub;

import com.talbevan.meetserver.stub.Json.Raw;
import com.talbevan.meetserver.stub.MeetStubServer.Reply;
import com.talbevan.meetserver.stub.MeetStubServer.Request;
import com.talbevan.meetserver.stub.MeetStubServer.User;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class WantDateApi {

    static final int USER_NOT_FOUND = 200, NO_MONEY = 451;

    private record Vote(User voter, User target, boolean yes, Instant date) {
    }

    private static final class Match {
        final int id;
        final User a, b;
        final Instant date = Instant.now();
        /** When each of the two opened the match, by user id. */
        final Map<Long, Instant> opened = new HashMap<>();

        Match(int id, User a, User b) {
            this.id = id;
            this.a = a;
            this.b = b;
        }

        User other(User me) {
            return me == a ? b : a;
        }
    }

    private final MeetStubServer server;
    /** Votes by voter and target, in the order they came. */
    private final Map<String, Vote> votes = new LinkedHashMap<>();
    /** Newest first. */
    private final List<Match> matches = new ArrayList<>();

    WantDateApi(MeetStubServer server) {
        this.server = server;
        server.on("/app/rest/encounter/getVoteList", this::voteList);
        server.on("/app/rest/encounter/vote", this::vote);
        server.on("/app/rest/encounter/getMatchList", this::matchList);
        server.on("/app/rest/encounter/getWhoLikesMe", this::whoLikesMe);
        server.on("/app/rest/money/encounterOpenMatch", this::openMatch);
    }

    /** The users of the other gender that I have not voted on. */
    private Reply voteList(Request r) {
        List<Raw> users = new ArrayList<>();
        for (User u : server.users.values()) {
            if (u.gender != r.me().gender && !votes.containsKey(r.me().id + ">" + u.id)) {
                users.add(server.user(u));
            }
        }
        return MeetStubServer.ok("voteList", Json.obj("user", Json.arr(users)));
    }

    private Reply vote(Request r) {
        User me = r.me();
        User target;
        try {
            target = server.users.get(Long.valueOf(r.form().get("userId")));
        } catch (NumberFormatException e) {
            return MeetStubServer.error(MeetStubServer.WRONG_PARAMS, "No user");
        }
        String vote = r.form().get("wantDate");
        if (target == null) {
            return MeetStubServer.error(USER_NOT_FOUND, "No such user");
        } else if (target == me || !"yes".equals(vote) && !"no".equals(vote)) {
            return MeetStubServer.error(MeetStubServer.WRONG_PARAMS, "Wrong vote");
        }
        votes.put(me.id + ">" + target.id, new Vote(me, target, vote.equals("yes"), Instant.now()));
        String message = target.name + (vote.equals("yes") ? " will know that you want a date." : " is skipped.");
        if (yes(me, target) && yes(target, me) && matchesOf(me).stream().noneMatch(m -> m.other(me) == target)) {
            Match match = new Match(matches.size() + 1, me, target);
            matches.add(0, match);
            server.notifications.record(me, Xml.of("encounterMatch", match(match, me)));
            server.notifications.record(target, Xml.of("encounterMatch", match(match, target)));
            message = "You and " + target.name + " want a date with each other.";
        }
        counters(me);
        counters(target);
        return MeetStubServer.ok("voteResult", Json.obj("message", message));
    }

    private boolean yes(User voter, User target) {
        Vote v = votes.get(voter.id + ">" + target.id);
        return v != null && v.yes();
    }

    private List<Match> matchesOf(User me) {
        return matches.stream().filter(m -> m.a == me || m.b == me).toList();
    }

    /** The users who want a date with me, newest first. */
    private List<Vote> likesOf(User me) {
        return votes.values().stream().filter(v -> v.target() == me && v.yes())
                .sorted(Comparator.comparing(Vote::date).reversed()).toList();
    }

    private Raw match(Match m, User me) {
        Instant opened = m.opened.get(me.id);
        return Json.obj("@date", MeetStubServer.DATE_TIME.format(m.date), "@gender", m.other(me).gender,
                "@matchId", m.id, "@openDate", opened == null ? null : MeetStubServer.DATE_TIME.format(opened),
                "user", server.user(m.other(me)));
    }

    /** Matches not opened yet are new, and so are likes not answered with a vote. */
    private String newCounts(User u, String matchesKey, String likesKey) {
        return " " + matchesKey + "=\"" + matchesOf(u).stream().filter(m -> !m.opened.containsKey(u.id)).count()
                + "\" " + likesKey + "=\"" + likesOf(u).stream()
                        .filter(v -> !votes.containsKey(u.id + ">" + v.voter().id)).count() + "\"";
    }

    private void counters(User u) {
        server.pushEvent(u, "<counters ts=\"" + System.currentTimeMillis() + "\" encMatches=\""
                + matchesOf(u).size() + "\" encLikes=\"" + likesOf(u).size() + "\""
                + newCounts(u, "encMatchesNew", "encLikesNew") + "/>");
    }

    private Reply matchList(Request r) {
        return Xml.page(r, matchesOf(r.me()), "offset", "matchList", newCounts(r.me(), "newMatches", "newLikes"),
                m -> Xml.of("match", match(m, r.me())));
    }

    private Reply whoLikesMe(Request r) {
        return Xml.page(r, likesOf(r.me()), "offset", "likesList", "", v -> Xml.of("like",
                Json.obj("@date", MeetStubServer.DATE_TIME.format(v.date()), "user", server.user(v.voter()))));
    }

    /** Opening a match costs the price list's EncounterOpenMatch points, once. */
    private Reply openMatch(Request r) {
        User me = r.me();
        Match match = matchesOf(me).stream()
                .filter(m -> String.valueOf(m.id).equals(r.form().get("matchId"))).findFirst().orElse(null);
        if (match == null) {
            return MeetStubServer.error(NotificationsApi.RESOURCE_NOT_FOUND, "No such match");
        }
        if (!match.opened.containsKey(me.id)) {
            int cost = 0;
            for (Object[] s : MeetStubServer.SERVICES) {
                cost = s[0].equals("EncounterOpenMatch") ? (Integer) s[3] : cost;
            }
            if (me.points < cost) {
                return MeetStubServer.error(NO_MONEY, "Not enough points");
            }
            me.points -= cost;
            match.opened.put(me.id, Instant.now());
            counters(me);
        }
        return MeetStubServer.ok("balance", Json.obj("@points", me.points, "@unavailable", false),
                "matchUser", match(match, me));
    }
}
