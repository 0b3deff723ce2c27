package com.talbevan.meetserver.stub;

/** What the tests read and set in the stand-in's users: points, and the captcha code to type. */
public final class ChatStubAccess {

    private ChatStubAccess() {
    }

    public static void setPoints(MeetStubServer server, long userId, int points) {
        synchronized (server) {
            server.users.get(userId).points = points;
        }
    }

    public static String captcha(MeetStubServer server, long userId) {
        synchronized (server) {
            return server.users.get(userId).captcha;
        }
    }
}
