/*
 * Stand-in for the Meet server, which cannot be had: it keeps its data in memory and answers the
 * endpoints the client calls in the shapes the client parses. This file holds the push
 * registrations of each user and the popups that the server raises on its own rules, with their
 * confirmations; the popups reach the user through the long poll.
 */
package com.talbevan.meetserver.stub;

import static com.talbevan.meetserver.stub.MeetStubServer.WRONG_PARAMS;
import static com.talbevan.meetserver.stub.MeetStubServer.error;
import static com.talbevan.meetserver.stub.MeetStubServer.ok;

import com.talbevan.meetserver.stub.MeetStubServer.Reply;
import com.talbevan.meetserver.stub.MeetStubServer.Request;
import com.talbevan.meetserver.stub.MeetStubServer.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class EventsApi {

    /** The dialog offered to a user with no points, until the user confirms it. */
    private static final String NO_POINTS_DIALOG = "noPoints";

    private final MeetStubServer server;
    /** The push registration id of each user, by user id. */
    private final Map<Long, String> pushIds = new HashMap<>();
    /** The dialogs each user confirmed, by user id. */
    private final Map<Long, Set<String>> confirmed = new HashMap<>();

    EventsApi(MeetStubServer server) {
        this.server = server;
        server.on("/app/rest/pushid/installAndroid", r -> register(r, true));
        server.on("/app/rest/pushid/updateAndroid", r -> register(r, false));
        server.on("/app/rest/misc/onDialogConfirm", this::confirm);
    }

    /**
     * Keeps the user's push id; a new install is greeted with the number of people online. Then the
     * rules run: a user with no points is offered to get some.
     */
    private Reply register(Request r, boolean install) {
        String id = r.form().get("id");
        if (id == null) {
            return error(WRONG_PARAMS, "No push id");
        }
        pushIds.put(r.me().id, id);
        if (install) {
            long online = server.users.values().stream().filter(u -> u.onlineStatus.equals("online")).count();
            server.pushEvent(r.me(), "<popupNotification message=\"Online now: " + online
                    + "\" href=\"meet24://flirts\"/>");
        }
        if (r.me().points == 0 && !confirmed(r.me()).contains(NO_POINTS_DIALOG)) {
            server.pushEvent(r.me(), "<dialog id=\"" + NO_POINTS_DIALOG + "\" skin=\"freePoints\""
                    + " message=\"You have no points left. Get some?\" yesText=\"Get points\""
                    + " noText=\"Later\" href=\"meet24://money\"/>");
        }
        return ok();
    }

    private Reply confirm(Request r) {
        String id = r.form().get("id");
        if (!NO_POINTS_DIALOG.equals(id) || !confirmed(r.me()).add(id)) {
            return error(WRONG_PARAMS, "No such dialog");
        }
        return ok();
    }

    private Set<String> confirmed(User u) {
        return confirmed.computeIfAbsent(u.id, id -> new HashSet<>());
    }
}
