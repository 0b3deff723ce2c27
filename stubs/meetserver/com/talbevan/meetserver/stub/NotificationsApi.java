/*
 * Stand-in for the Meet server, which cannot be had: it keeps its data in memory and answers the
 * endpoints the client calls in the shapes the client parses. This file holds the notifications:
 * each is a long-poll event that is also kept in the user's list.
 */
package com.talbevan.meetserver.stub;

import com.talbevan.meetserver.stub.Json.Raw;
import com.talbevan.meetserver.stub.MeetStubServer.Reply;
import com.talbevan.meetserver.stub.MeetStubServer.Request;
import com.talbevan.meetserver.stub.MeetStubServer.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NotificationsApi {

    static final int RESOURCE_NOT_FOUND = 5;

    private static final class Note {
        final int id;
        final String xml;
        boolean read;

        Note(int id, String xml) {
            this.id = id;
            this.xml = xml;
        }
    }

    private final MeetStubServer server;
    /** Each user's notifications, newest first. */
    private final Map<Long, List<Note>> notes = new HashMap<>();
    private int nextId = 1;

    NotificationsApi(MeetStubServer server) {
        this.server = server;
        server.on("/app/rest/notifications/getList", this::list);
        server.on("/app/rest/notifications/onRead", this::read);
        server.on("/app/rest/misc/onNotificationConfirm", this::confirm);
    }

    /**
     * Records a notification for the user and sends it through the long poll, with the counters
     * that change. xml is the event's element as the client reads it (gaps-meetserver 3.2), e.g.
     * {@code <userLikeMe date="..."><user .../></userLikeMe>}; it is given an id here.
     */
    void record(User to, String xml) {
        int id = nextId++;
        String event = xml.replaceFirst("^<(\\w+)", "<$1 id=\"" + id + "\"");
        notes.computeIfAbsent(to.id, k -> new ArrayList<>()).add(0, new Note(id, event));
        server.pushEvent(to, event);
        pushCounters(to);
    }

    /** The user's counters, as the login and the long poll carry them: the notifications' and PeopleApi's. */
    Raw counters(User u) {
        List<Note> mine = notes.getOrDefault(u.id, List.of());
        List<Object> counters = new ArrayList<>(List.of("@ts", System.currentTimeMillis(),
                "@notifications", mine.size(), "@notificationsNew", mine.stream().filter(n -> !n.read).count()));
        counters.addAll(Arrays.asList(server.people.counts(u)));
        return Json.obj(counters.toArray());
    }

    void pushCounters(User u) {
        server.pushEvent(u, Xml.of("counters", counters(u)));
    }

    private Reply list(Request r) {
        return Xml.page(r, notes.getOrDefault(r.me().id, List.of()), "fromIndex", "notifications", "", n -> n.xml);
    }

    private Reply read(Request r) {
        notes.getOrDefault(r.me().id, List.of()).forEach(n -> n.read = true);
        pushCounters(r.me());
        return MeetStubServer.ok();
    }

    private Reply confirm(Request r) {
        for (Note n : notes.getOrDefault(r.me().id, List.of())) {
            if (String.valueOf(n.id).equals(r.form().get("id"))) {
                n.read = true;
                pushCounters(r.me());
                return MeetStubServer.ok();
            }
        }
        return MeetStubServer.error(RESOURCE_NOT_FOUND, "No such notification");
    }
}
