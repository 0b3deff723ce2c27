/*
 * Stand-in for the Meet server, which cannot be had: it keeps its data in memory and answers the
 * endpoints the client calls in the shapes the client parses. This file writes the XML replies
 * from the same objects that the JSON replies are built of.
 */
package com.talbevan.meetserver.stub;

import com.talbevan.meetserver.stub.Json.Raw;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class Xml {

    private Xml() {
    }

    /**
     * The JSON object as an XML element, as the client's XML parsers read the same model: keys
     * with "@" and plain scalar keys become attributes, "$" the text, an object a child element,
     * and each item of an array a child element named by its key.
     */
    static String of(String tag, Object json) {
        Map<?, ?> m = (Map<?, ?>) (json instanceof Raw r ? Json.parse(r.text()) : json);
        StringBuilder attributes = new StringBuilder();
        StringBuilder body = new StringBuilder();
        for (Map.Entry<?, ?> e : m.entrySet()) {
            String key = e.getKey().toString();
            if (e.getValue() instanceof Map<?, ?> child) {
                body.append(of(key, child));
            } else if (e.getValue() instanceof List<?> items) {
                items.forEach(item -> body.append(of(key, item)));
            } else if (key.equals("$")) {
                body.append(escape(e.getValue()));
            } else if (e.getValue() != null) {
                attributes.append(' ').append(key.replace("@", "")).append("=\"")
                        .append(escape(e.getValue())).append('"');
            }
        }
        return "<" + tag + attributes + (body.length() == 0 ? "/>" : ">" + body + "</" + tag + ">");
    }

    /** An XML reply: the status envelope around the elements. */
    static MeetStubServer.Reply ok(String... elements) {
        return new MeetStubServer.Reply(200, MeetStubServer.XML_TYPE,
                "<reply status=\"ok\">" + String.join("", elements) + "</reply>", null);
    }

    /**
     * An XML list reply: the page that the request's offset (under fromKey) and count name, each
     * item written by xml, in the element tag with the paging and the given attributes.
     */
    static <T> MeetStubServer.Reply page(MeetStubServer.Request r, List<T> all, String fromKey, String tag,
            String attributes, Function<T, String> xml) {
        int from;
        int count;
        try {
            from = Math.min(Math.max(Integer.parseInt(r.form().getOrDefault(fromKey, "0")), 0), all.size());
            count = Math.max(Integer.parseInt(r.form().getOrDefault("count", "20")), 0);
        } catch (NumberFormatException e) {
            return MeetStubServer.error(MeetStubServer.WRONG_PARAMS, "Wrong page");
        }
        List<T> page = all.subList(from, Math.min(from + count, all.size()));
        StringBuilder items = new StringBuilder();
        page.forEach(item -> items.append(xml.apply(item)));
        return ok("<" + tag + " offset=\"" + from + "\" count=\"" + page.size() + "\" totalCount=\"" + all.size()
                + "\" hasNext=\"" + (from + page.size() < all.size()) + "\"" + attributes + ">" + items
                + "</" + tag + ">");
    }

    static String escape(Object value) {
        return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
