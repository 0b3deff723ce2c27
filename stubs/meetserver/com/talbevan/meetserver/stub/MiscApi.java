/*
 * Stand-in for the Meet server, which cannot be had: it keeps its data in memory and answers the
 * endpoints the client calls in the shapes the client parses. This file holds the calls of no
 * screen: a giphy or a wink sent to a contact (a chat message, so it reaches the contact through
 * the long poll), the
 * recaptcha token for an attachment, the SMS invitations and offers counts, the client's error
 * log, and removing one's account.
 */
package com.talbevan.meetserver.stub;

import com.talbevan.meetserver.stub.MeetStubServer.Reply;
import com.talbevan.meetserver.stub.MeetStubServer.Request;
import com.talbevan.meetserver.stub.MeetStubServer.User;

import java.util.HashSet;
import java.util.Set;

final class MiscApi {

    static final int CANT_SEND_WINK = 251;

    private final MeetStubServer server;
    /** "from>to" for each wink sent. */
    private final Set<String> winks = new HashSet<>();
    private final Set<String> usedTokens = new HashSet<>();

    MiscApi(MeetStubServer server) {
        this.server = server;
        server.on("/app/rest/contacts/sendGiphy", r -> send(r, "giphy", r.form().get("giphyId")));
        server.on("/app/rest/contacts/sendWink", r -> send(r, "wink", null));
        server.on("/app/rest/recaptcha/verifyAttached", this::recaptcha);
        server.on("/app/rest/misc/onInvitationsSent", r -> count(r, "invitations"));
        server.on("/app/rest/misc/offersCount", r -> r.form().get("provider") == null
                ? MeetStubServer.error(MeetStubServer.WRONG_PARAMS, "No provider") : count(r, "offers"));
        server.on("/app/rest/misc/logError", this::logError);
        server.on("/app/rest/users/removeAccount", this::removeAccount);
    }

    /**
     * A chat message of the type to the contact; a giphy needs its id, and a wink goes once to each
     * contact. The contact gets it as a newMessage event.
     */
    private Reply send(Request r, String type, String giphyId) {
        User to = server.userOf(r, "contactId");
        if (to == null) {
            return MeetStubServer.error(WantDateApi.USER_NOT_FOUND, "No such user");
        } else if (type.equals("giphy") && giphyId == null) {
            return MeetStubServer.error(MeetStubServer.WRONG_PARAMS, "No giphy");
        } else if (type.equals("wink") && (to == r.me() || !winks.add(r.me().id + ">" + to.id))) {
            return MeetStubServer.error(CANT_SEND_WINK, "You cannot wink at " + to.name);
        }
        ChatApi.Msg m = server.chat.add(r.me(), to, type, null, giphyId);
        return MeetStubServer.ok("message", server.chat.message(m, r.me()));
    }

    /** A token is good once, for a known contact; with a giphy id it sends the giphy. */
    private Reply recaptcha(Request r) {
        String token = r.form().get("token");
        if (token == null || server.userOf(r, "contactId") == null || !usedTokens.add(token)) {
            return MeetStubServer.error(MeetStubServer.WRONG_PARAMS, "Wrong token");
        }
        String giphyId = r.form().get("giphyId");
        return giphyId == null ? MeetStubServer.ok() : send(r, "giphy", giphyId);
    }

    private static Reply count(Request r, String what) {
        try {
            if (Integer.parseInt(r.form().get("count")) >= 0) {
                return MeetStubServer.ok();
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        return MeetStubServer.error(MeetStubServer.WRONG_PARAMS, "Wrong number of " + what);
    }

    private Reply logError(Request r) {
        if (r.form().get("errType") == null) {
            return MeetStubServer.error(MeetStubServer.WRONG_PARAMS, "No error type");
        }
        System.err.println("MeetStubServer: client error from user " + r.me().id + " (" + r.form().get("platform")
                + " " + r.form().get("buildId") + "): " + r.form().get("errType") + ": " + r.form().get("errMessage"));
        return MeetStubServer.ok();
    }

    /** The user, the login and every session of the user are gone; a waiting poll ends. */
    private Reply removeAccount(Request r) {
        server.users.remove(r.me().id);
        server.byLogin.remove(r.me().login.toLowerCase());
        server.sessions.values().removeIf(u -> u == r.me());
        server.notifyAll();
        return MeetStubServer.ok();
    }
}
