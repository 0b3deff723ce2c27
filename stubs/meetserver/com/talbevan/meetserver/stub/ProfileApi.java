/*
 * Stand-in for the Meet server, which cannot be had: it keeps its data in memory and answers the
 * endpoints the client calls in the shapes the client parses. This file holds the user's own
 * profile: reading and saving it, and uploading, choosing the main one of and removing photos.
 */
package com.talbevan.meetserver.stub;

import static com.talbevan.meetserver.stub.MeetStubServer.WRONG_PARAMS;
import static com.talbevan.meetserver.stub.MeetStubServer.error;
import static com.talbevan.meetserver.stub.MeetStubServer.ok;

import com.talbevan.meetserver.stub.Json.Raw;
import com.talbevan.meetserver.stub.MeetStubServer.Reply;
import com.talbevan.meetserver.stub.MeetStubServer.Request;
import com.talbevan.meetserver.stub.MeetStubServer.User;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ProfileApi {

    // BussinessError codes of uploads.
    private static final int UPLOAD_NO_FILE = 302, UPLOAD_IMAGE_DUPLICATE = 306, UPLOAD_NOT_IMAGE = 307;

    /** The extended profile's fields: id, type, caption, then each value's id and text. */
    private static final String[][] FIELDS = {
        {"smoking", "combo", "Smoking", "no", "No", "sometimes", "Sometimes", "yes", "Yes"},
        {"languages", "check", "Languages", "en", "English", "fr", "French", "es", "Spanish"},
        {"job", "text", "Job", "job", ""},
        {"weight", "number", "Weight, kg", "weight", ""},
    };

    /** An uploaded photo, served from its address; small and large are the same bytes. */
    record Photo(long id, String url, byte[] bytes) {
        Raw json(User owner) {
            return Json.obj("@id", id, "@smallUrl", url, "@largeUrl", url,
                    "@numComments", owner.comments.getOrDefault(id, List.of()).size(), "@notModerated", false);
        }
    }

    private final MeetStubServer server;
    private long nextPhotoId = 1;

    ProfileApi(MeetStubServer server) {
        this.server = server;
        server.on("/app/rest/users/getMyProfile", this::myProfile);
        server.on("/app/rest/users/saveProfile", this::save);
        server.on("/app/upload/image", this::upload);
        server.on("/app/rest/images/remove", this::remove);
    }

    /**
     * The user's extended profile: for the owner every field with each value and whether it is on,
     * for the others only the values that are on.
     */
    static Raw extendedProfile(User u, boolean own) {
        List<Raw> fields = new ArrayList<>();
        for (String[] f : FIELDS) {
            List<Raw> values = new ArrayList<>();
            boolean fieldOn = false;
            for (int i = 3; i < f.length; i += 2) {
                String text = u.values.get(f[0] + "/" + f[i]);
                fieldOn |= text != null;
                if (own || text != null) {
                    values.add(Json.obj("@id", f[i], "@on", text != null,
                            "@value", f[i + 1].isEmpty() && text != null ? text : f[i + 1]));
                }
            }
            if (own || fieldOn) {
                fields.add(Json.obj("@id", f[0], "@on", fieldOn, "@caption", f[2], "@type", f[1],
                        "value", Json.arr(values)));
            }
        }
        return Json.obj("@version", "1", "field", Json.arr(fields));
    }

    /** The user as everyone sees it, with every field of the extended profile. */
    private Reply myProfile(Request r) {
        return ok("user", server.user(r.me(), true));
    }

    /** Saves the fields sent, each as it is given; defaultImageId makes that photo the first. */
    private Reply save(Request r) {
        User me = r.me();
        Map<String, String> form = r.form();
        LocalDate birthday = me.birthday;
        int height = me.height;
        try {
            if (form.containsKey("birthday")) {
                birthday = LocalDate.parse(form.get("birthday"));
            }
            if (form.containsKey("height")) {
                height = Integer.parseInt(form.get("height"));
            }
        } catch (DateTimeParseException | NumberFormatException e) {
            return error(WRONG_PARAMS, "Wrong birthday or height");
        }
        Photo main = null;
        if (form.containsKey("defaultImageId")) {
            main = find(me, form.get("defaultImageId"));
            if (main == null) {
                return error(WRONG_PARAMS, "No such photo");
            }
        }
        Map<String, String> values = new HashMap<>(me.values);
        if (form.containsKey("extendedProfile") && !changeValues(values, form.get("extendedProfile"))) {
            return error(WRONG_PARAMS, "Wrong extended profile");
        }
        me.name = form.getOrDefault("name", me.name);
        me.birthday = birthday;
        me.height = height;
        if (form.containsKey("statusText") && !form.get("statusText").equals(me.status)) {
            NewsApi.record(server, me, NewsApi.CHANGE_STATUS, NewsApi.attr("status", form.get("statusText")), "");
        }
        me.status = form.getOrDefault("statusText", me.status);
        me.values.clear();
        me.values.putAll(values);
        if (main != null) {
            me.photos.remove(main);
            me.photos.add(0, main);
        }
        return ok();
    }

    /**
     * Applies {"fields":[{"name","state","on"?,"value"?}]}: a combo's state becomes its one value,
     * a check's state is set on or off, a text or number takes the value (empty clears it).
     */
    @SuppressWarnings("unchecked")
    private static boolean changeValues(Map<String, String> values, String json) {
        Map<String, Object> changes = MeetStubServer.parseJson(json);
        if (changes == null || !(changes.get("fields") instanceof List<?> list)) {
            return false;
        }
        for (Object item : list) {
            if (!(item instanceof Map<?, ?>)) {
                return false;
            }
            Map<String, Object> change = (Map<String, Object>) item;
            String[] field = field(Json.str(change, "name"));
            String state = Json.str(change, "state");
            if (field == null || !Arrays.asList(field).subList(3, field.length).contains(state)) {
                return false;
            }
            String key = field[0] + "/" + state;
            if (field[1].equals("combo")) {
                values.keySet().removeIf(k -> k.startsWith(field[0] + "/"));
                values.put(key, "");
            } else if (field[1].equals("check")) {
                if (Boolean.TRUE.equals(change.get("on"))) {
                    values.put(key, "");
                } else {
                    values.remove(key);
                }
            } else if (Json.str(change, "value") != null) {
                values.put(key, Json.str(change, "value"));
            } else {
                values.remove(key);
            }
        }
        return true;
    }

    private static String[] field(String id) {
        for (String[] f : FIELDS) {
            if (f[0].equals(id)) {
                return f;
            }
        }
        return null;
    }

    private static Photo find(User u, String id) {
        for (Photo photo : u.photos) {
            if (Long.toString(photo.id()).equals(id)) {
                return photo;
            }
        }
        return null;
    }

    /** Keeps the picture sent as "image" and answers with its addresses; the same bytes twice are refused. */
    private Reply upload(Request r) {
        byte[] bytes = MeetStubServer.multipart(r).get("image");
        if (bytes == null || bytes.length == 0) {
            return error(UPLOAD_NO_FILE, "No picture was sent");
        }
        String type;
        try {
            type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            type = null;
        }
        if (type == null || !type.startsWith("image/")) {
            return error(UPLOAD_NOT_IMAGE, "This is not a picture");
        }
        for (Photo photo : r.me().photos) {
            if (Arrays.equals(photo.bytes(), bytes)) {
                return error(UPLOAD_IMAGE_DUPLICATE, "You already have this photo");
            }
        }
        Photo photo = new Photo(nextPhotoId++, server.storeFile(bytes, type), bytes);
        r.me().photos.add(photo);
        NewsApi.record(server, r.me(), NewsApi.ADD_PHOTO, "", NewsApi.photoXml(photo.id(), photo.url(), photo.url()));
        return ok("photo", photo.json(r.me()));
    }

    private Reply remove(Request r) {
        Photo photo = find(r.me(), r.form().get("imageId"));
        if (photo == null) {
            return error(WRONG_PARAMS, "No such photo");
        }
        r.me().photos.remove(photo);
        return ok();
    }
}
