/*
 * Stand-in for the Meet server, which cannot be had: this file holds its chat. It keeps the
 * messages in memory and answers the contacts list, the messages (newest first), sending text,
 * audio, video and photos, deleting a conversation, marking it read, the paid read check, the
 * proposed gift and the captcha, in the shapes the client parses.
 */
package com.talbevan.meetserver.stub;

import com.talbevan.meetserver.stub.Json.Raw;
import com.talbevan.meetserver.stub.MeetStubServer.Reply;
import com.talbevan.meetserver.stub.MeetStubServer.Request;
import com.talbevan.meetserver.stub.MeetStubServer.User;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import static com.talbevan.meetserver.stub.MeetStubServer.DATE_TIME;
import static com.talbevan.meetserver.stub.MeetStubServer.WRONG_PARAMS;
import static com.talbevan.meetserver.stub.MeetStubServer.error;
import static com.talbevan.meetserver.stub.MeetStubServer.ok;

class ChatApi {

    private static final int USER_NOT_FOUND = 200, CAPTCHA_NEED = 301, UPLOAD_NO_FILE = 302,
            PAYMENT_NO_MONEY = 451;
    /** Messages a user writes to a contact before a gift is proposed for that contact. */
    private static final int GIFT_AFTER = 3;

    static final class Msg {
        long id;
        User from, to;
        String type, text, link;
        Instant date = Instant.now(), readDate;
        /** Whether the sender paid to see the read status. */
        boolean checked;
        /** The attachment and its key: attachedFile, attachedAudio or attachedVideo. */
        Raw attached;
        String attachedKey;
    }

    private final MeetStubServer server;
    private final List<Msg> messages = new ArrayList<>();
    /** "user:contact" to the last message id the user had when deleting the conversation. */
    private final Map<String, Long> cleared = new HashMap<>();
    /** "user:contact" for each conversation whose gift was proposed to the user. */
    private final Set<String> proposed = new HashSet<>();
    private final Random random = new Random();
    private long nextId = 1;
    private String giftUrl;

    ChatApi(MeetStubServer server) {
        this.server = server;
        server.on("/app/rest/contacts/getList", this::contacts);
        server.on("/app/rest/contacts/getMessagesDesc", this::messages);
        server.on("/app/rest/contacts/sendMessage", this::send);
        server.on("/app/rest/contacts/deleteContact", this::delete);
        server.on("/app/rest/contacts/onReadChat", this::read);
        server.on("/app/rest/money/checkMessageStatus", this::check);
        server.on("/app/rest/captcha/submit", this::captcha);
        server.on("/app/upload/attached", r -> upload(r, "image", null, "attachedFile"));
        server.on("/app/upload/audio", r -> upload(r, "audio", "audio", "attachedAudio"));
        server.on("/app/upload/video", r -> upload(r, "video", "video", "attachedVideo"));
    }

    /** The messages between me and the contact that I have not deleted, newest first. */
    private List<Msg> conversation(User me, User contact) {
        long after = cleared.getOrDefault(me.id + ":" + contact.id, 0L);
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages) {
            if (m.id > after && (m.from == me && m.to == contact || m.from == contact && m.to == me)) {
                list.add(0, m);
            }
        }
        return list;
    }

    private static int unread(User me, List<Msg> conversation) {
        int n = 0;
        for (Msg m : conversation) {
            n += m.to == me && m.readDate == null ? 1 : 0;
        }
        return n;
    }

    /** The user's unread messages in every conversation but the one with except. */
    private int unreadBut(User me, User except) {
        int n = 0;
        for (User u : server.users.values()) {
            n += u == except ? 0 : unread(me, conversation(me, u));
        }
        return n;
    }

    private Reply contacts(Request r) {
        Map<String, String> p = r.form();
        int page = Integer.parseInt(p.getOrDefault("page", "1"));
        int perPage = Integer.parseInt(p.getOrDefault("perPage", "20"));
        Map<User, List<Msg>> byContact = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            User contact = m.from == r.me() ? m.to : m.to == r.me() ? m.from : null;
            if (contact != null && !byContact.containsKey(contact)) {
                List<Msg> conversation = conversation(r.me(), contact);
                if (!conversation.isEmpty()) {
                    byContact.put(contact, conversation);
                }
            }
        }
        List<Raw> items = new ArrayList<>();
        List<User> contacts = new ArrayList<>(byContact.keySet());
        int from = Math.min((page - 1) * perPage, contacts.size());
        for (User u : contacts.subList(from, Math.min(from + perPage, contacts.size()))) {
            List<Msg> conversation = byContact.get(u);
            String user = server.user(u).text();
            items.add(new Raw(user.substring(0, user.length() - 1) + ","
                    + Json.obj("@newMessagesCount", unread(r.me(), conversation),
                            "@lastMessage", DATE_TIME.format(conversation.get(0).date),
                            "@totalMessages", conversation.size()).text().substring(1)));
        }
        return ok("contacts", Json.obj("@count", items.size(), "@totalCount", contacts.size(),
                "contact", Json.arr(items)));
    }

    /**
     * A page of the conversation, newest first. The unread count is that of the other
     * conversations, as the client reads this one now. A gift is proposed once for a
     * conversation: on its first page after the user wrote GIFT_AFTER messages to the contact.
     */
    private Reply messages(Request r) {
        User contact = contact(r);
        if (contact == null) {
            return error(USER_NOT_FOUND, "No such user");
        }
        int fromIndex = Integer.parseInt(r.form().getOrDefault("fromIndex", "0"));
        int count = Integer.parseInt(r.form().getOrDefault("count", "20"));
        List<Msg> conversation = conversation(r.me(), contact);
        List<Raw> items = new ArrayList<>();
        int written = 0;
        for (int i = 0; i < conversation.size(); i++) {
            written += conversation.get(i).from == r.me() ? 1 : 0;
            if (i >= fromIndex && i < fromIndex + count) {
                items.add(message(conversation.get(i), r.me()));
            }
        }
        return ok("messages", Json.obj("@count", items.size(), "@totalCount", conversation.size(),
                "message", Json.arr(items)),
                "unreadMessages", Json.obj("@count", unreadBut(r.me(), contact)),
                // The first gift of the catalogue (PeopleApi).
                "proposeSendGift", written < GIFT_AFTER || fromIndex > 0
                        || !proposed.add(r.me().id + ":" + contact.id) ? null : Json.obj("gift", Json.obj("@id", 1,
                        "@costInPoints", 5, "@smallUrl", giftUrl(), "@largeUrl", giftUrl())));
    }

    Raw message(Msg m, User me) {
        String readStatus = m.from != me || !m.checked ? null : m.readDate != null ? "read" : "unread";
        return Json.obj("@id", m.id, "@direction", m.from == me ? "outcome" : "income",
                "@type", m.type, "@date", DATE_TIME.format(m.date), "text", m.text,
                "@readStatus", readStatus,
                "@readDate", "read".equals(readStatus) ? DATE_TIME.format(m.readDate) : null, "@link", m.link,
                // A message with no attachment has no key for it: a null value leaves its key out.
                m.attachedKey == null ? "attachedFile" : m.attachedKey, m.attached);
    }

    private User contact(Request r) {
        User contact = server.userOf(r, "contactId");
        return contact == r.me() ? null : contact;
    }

    /**
     * A text with a link asks for a captcha until the user has typed one right; the error
     * carries the captcha image's address.
     */
    private Reply send(Request r) {
        User contact = contact(r);
        String text = r.form().get("message");
        if (contact == null) {
            return error(USER_NOT_FOUND, "No such user");
        } else if (text == null) {
            return error(WRONG_PARAMS, "Empty message");
        } else if (!r.me().captchaEntered && (text.contains("http") || text.contains("www."))) {
            if (r.me().captchaUrl == null) {
                r.me().captchaUrl = server.storeFile(captchaImage(r.me()), "image/png");
            }
            return new Reply(200, MeetStubServer.JSON_TYPE, Json.obj("@status", "error",
                    "code", CAPTCHA_NEED, "message", "Type the code from the picture",
                    "captchaUrl", r.me().captchaUrl).text(), null);
        }
        return ok("message", message(add(r.me(), contact, null, text, null), r.me()));
    }

    /** Stores the message and queues its newMessage event for the receiver. */
    Msg add(User from, User to, String type, String text, String link) {
        Msg m = new Msg();
        m.id = nextId++;
        m.from = from;
        m.to = to;
        m.type = type;
        m.text = text;
        m.link = link;
        messages.add(m);
        server.pushEvent(to, "<newMessage><contactId>" + from.id + "</contactId><message id=\""
                + m.id + "\" direction=\"income\"" + (type == null ? "" : " type=\"" + type + "\"")
                + (link == null ? "" : " link=\"" + Xml.escape(link) + "\"")
                + " date=\"" + DATE_TIME.format(m.date) + "\"><text>" + Xml.escape(text == null ? "" : text)
                + "</text></message><contact userId=\"" + from.id + "\" name=\"" + Xml.escape(from.name)
                + "\" gender=\"" + from.gender + "\"/><unreadMessages count=\"" + unreadBut(to, null)
                + "\"/><contactUnreadMessages count=\"" + unread(to, conversation(to, from))
                + "\"/></newMessage>");
        return m;
    }

    private Reply upload(Request r, String field, String type, String key) {
        Map<String, byte[]> parts = MeetStubServer.multipart(r);
        byte[] file = parts.get(field);
        User contact = parts.containsKey("contactId") ? server.users.get(
                Long.valueOf(new String(parts.get("contactId")))) : null;
        if (contact == null || contact == r.me()) {
            return error(USER_NOT_FOUND, "No such user");
        } else if (file == null || file.length == 0) {
            return error(UPLOAD_NO_FILE, "No file");
        }
        String url = server.storeFile(file, type == null ? "image/jpeg" : type + "/mp4");
        Msg m = add(r.me(), contact, type, null, null);
        m.attachedKey = key;
        m.attached = type == null ? Json.obj("@id", m.id, "@smallUrl", url, "@largeUrl", url)
                : Json.obj("@id", m.id, "@url", url, "@sizeBytes", file.length);
        return ok("message", message(m, r.me()));
    }

    private Reply delete(Request r) {
        User contact = contact(r);
        if (contact == null) {
            return error(USER_NOT_FOUND, "No such user");
        }
        cleared.put(r.me().id + ":" + contact.id, nextId - 1);
        return ok();
    }

    /** Marks the contact's messages read and tells the contact when there were unread ones. */
    private Reply read(Request r) {
        User contact = contact(r);
        if (contact == null) {
            return error(USER_NOT_FOUND, "No such user");
        }
        boolean read = false;
        for (Msg m : conversation(r.me(), contact)) {
            if (m.to == r.me() && m.readDate == null) {
                m.readDate = Instant.now();
                read = true;
            }
        }
        if (read) {
            server.pushEvent(contact, "<contactReadChat contactId=\"" + r.me().id + "\"/>");
        }
        return ok();
    }

    /** The read status of the user's messages to the contact, for the service's points. */
    private Reply check(Request r) {
        User contact = contact(r);
        int cost = 0;
        for (Object[] s : MeetStubServer.SERVICES) {
            cost = "CheckMessageStatus".equals(s[0]) ? (Integer) s[3] : cost;
        }
        if (contact == null) {
            return error(USER_NOT_FOUND, "No such user");
        } else if (r.me().points < cost) {
            return error(PAYMENT_NO_MONEY, "Not enough points");
        }
        r.me().points -= cost;
        List<Raw> statuses = new ArrayList<>();
        for (Msg m : conversation(r.me(), contact)) {
            if (m.from == r.me()) {
                m.checked = true;
                statuses.add(Json.obj("@messageId", m.id, "@read", m.readDate != null,
                        "@readDate", m.readDate == null ? null : DATE_TIME.format(m.readDate)));
            }
        }
        return ok("balance", Json.obj("@points", r.me().points, "@unavailable", false),
                "checkStatusResponse", Json.obj("status", Json.arr(statuses)));
    }

    /** The right code lets the user's messages through; a wrong one draws a new code. */
    private Reply captcha(Request r) {
        User me = r.me();
        if (me.captcha != null && me.captcha.equals(r.form().get("text"))) {
            me.captchaEntered = true;
            return ok();
        } else if (me.captchaUrl != null) {
            int index = Integer.parseInt(me.captchaUrl.substring(me.captchaUrl.lastIndexOf('/') + 1));
            server.files.set(index, captchaImage(me));
        }
        return error(WRONG_PARAMS, "Wrong code");
    }

    /** Segments a to g of the digits 0 to 9, as bits 0 to 6. */
    private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    /** Each segment's x, y, width and height in a digit's 20 by 30 cell. */
    private static final int[][] SEGMENTS = {{4, 2, 12, 3}, {15, 4, 3, 11}, {15, 16, 3, 11},
        {4, 26, 12, 3}, {2, 16, 3, 11}, {2, 4, 3, 11}, {4, 14, 12, 3}};

    /** Draws a new code for the user: its four digits in segments, black on white. */
    private byte[] captchaImage(User me) {
        me.captcha = String.format("%04d", random.nextInt(10000));
        BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.fillRect(0, 0, 80, 30);
        g.setColor(Color.BLACK);
        for (int i = 0; i < 4; i++) {
            for (int s = 0; s < 7; s++) {
                if ((DIGITS[me.captcha.charAt(i) - '0'] >> s & 1) != 0) {
                    g.fillRect(i * 20 + SEGMENTS[s][0], SEGMENTS[s][1], SEGMENTS[s][2], SEGMENTS[s][3]);
                }
            }
        }
        return png(img);
    }

    private String giftUrl() {
        if (giftUrl == null) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            img.getGraphics().fillRect(16, 16, 32, 32);
            giftUrl = server.storeFile(png(img), "image/png");
        }
        return giftUrl;
    }

    private static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
