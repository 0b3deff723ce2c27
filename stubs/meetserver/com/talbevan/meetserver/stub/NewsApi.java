/*
 * Stand-in for the Meet server, which cannot be had: this file is its news feed (flirt buzz),
 * built from what the users did, newest first. Other areas write to it through record(...).
 */
package com.talbevan.meetserver.stub;

import com.talbevan.meetserver.stub.MeetStubServer.Reply;
import com.talbevan.meetserver.stub.MeetStubServer.Request;
import com.talbevan.meetserver.stub.MeetStubServer.User;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class NewsApi {

    static final String REG = "buzzReg", ADD_PHOTO = "buzzAddPhoto", CHANGE_STATUS = "buzzChangeStatus",
            SENT_GIFT = "buzzSentGift", LOOK_AT_ME_LEADER = "buzzLookAtMeLeader";

    /**
     * One thing a user did: its kind (the element's name), when, and its extra attributes and child
     * elements as XML text (a status="..." attribute, photo or gift elements).
     */
    record Event(User user, String type, Instant date, String attributes, String children) {
    }

    private final MeetStubServer server;

    NewsApi(MeetStubServer server) {
        this.server = server;
        server.on("/app/rest/flirtbuzz/getList", this::list);
    }

    /**
     * Records what the user did, for the feed of the others. E.g. a status change:
     * record(server, u, CHANGE_STATUS, attr("status", text), ""); an added photo:
     * record(server, u, ADD_PHOTO, "", photoXml(id, smallUrl, largeUrl)); a sent gift:
     * record(server, giver, SENT_GIFT, "", giftXml).
     */
    static void record(MeetStubServer server, User u, String type, String attributes, String children) {
        u.news.add(new Event(u, type, Instant.now(), attributes, children));
        // Those who see it in their feed (see unread) count it among their unread events.
        for (User other : server.users.values()) {
            if (other.gender != u.gender) {
                server.pushEvent(other, "<newBuzz count=\"1\"/>");
            }
        }
    }

    static String attr(String name, Object value) {
        return " " + name + "=\"" + Xml.escape(String.valueOf(value)) + "\"";
    }

    static String photoXml(long id, String smallUrl, String largeUrl) {
        return "<photo" + attr("id", id) + attr("smallUrl", smallUrl) + attr("largeUrl", largeUrl) + "/>";
    }

    /** A user as the XML parser reads one, in an element of the tag. */
    static String userXml(MeetStubServer server, User u, String tag) {
        return Xml.of(tag, server.user(u));
    }

    /** The events, since the user last read the feed, of the users of the gender the user is interested in. */
    static int unread(MeetStubServer server, User me) {
        int unread = 0;
        for (User u : server.users.values()) {
            for (Event e : u.news) {
                unread += u.gender != me.gender && e.date().isAfter(me.buzzRead) ? 1 : 0;
            }
        }
        return unread;
    }

    /** The others' events matching the gender and ages sought, newest first; filter=photos keeps added photos. */
    private Reply list(Request r) {
        Map<String, String> p = r.form();
        int offset, count, ageFrom, ageTo;
        Integer gender;
        try {
            offset = Integer.parseInt(p.getOrDefault("offset", "0"));
            count = Integer.parseInt(p.getOrDefault("count", "20"));
            ageFrom = Integer.parseInt(p.getOrDefault("ageFrom", "-1"));
            ageTo = Integer.parseInt(p.getOrDefault("ageTo", "1000"));
            gender = p.containsKey("gender") ? Integer.valueOf(p.get("gender")) : null;
        } catch (NumberFormatException e) {
            return MeetStubServer.error(MeetStubServer.WRONG_PARAMS, "Wrong feed parameters");
        }
        boolean photos = "photos".equals(p.get("filter"));
        if (offset == 0) {
            r.me().buzzRead = Instant.now();
        }
        // Gathered newest first, so that the stable sort keeps events of the same instant so.
        List<Event> found = new ArrayList<>();
        List<User> users = new ArrayList<>(server.users.values());
        Collections.reverse(users);
        for (User u : users) {
            int age = u.birthday == null ? -1 : Period.between(u.birthday, LocalDate.now(ZoneOffset.UTC)).getYears();
            for (int i = u.news.size() - 1; i >= 0; i--) {
                Event e = u.news.get(i);
                if (u != r.me() && (gender == null || u.gender == gender) && age >= ageFrom && age <= ageTo
                        && (!photos || e.type().equals(ADD_PHOTO))) {
                    found.add(e);
                }
            }
        }
        found.sort(Comparator.comparing(Event::date).reversed());
        int from = Math.max(0, Math.min(offset, found.size()));
        int to = Math.min(from + Math.max(count, 0), found.size());
        StringBuilder xml = new StringBuilder("<response status=\"ok\"><buzzList" + attr("count", to - from)
                + attr("totalCount", found.size()) + attr("hasMore", to < found.size()) + ">");
        for (Event e : found.subList(from, to)) {
            xml.append('<').append(e.type()).append(attr("date", MeetStubServer.DATE_TIME.format(e.date())))
                    .append(attr("distance", 0)).append(attr("groupSize", 1)).append(e.attributes()).append('>')
                    .append(userXml(server, e.user(), "user")).append("<gotoLink>meet24://userProfile</gotoLink>")
                    .append(e.children()).append("</").append(e.type()).append('>');
        }
        return new Reply(200, MeetStubServer.XML_TYPE, xml.append("</buzzList></response>").toString(), null);
    }
}
