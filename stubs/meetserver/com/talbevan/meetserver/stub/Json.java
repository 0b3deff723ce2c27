/*
 * Stand-in for the Meet server, which cannot be had: it keeps its data in memory and answers the
 * endpoints the client calls in the shapes the client parses. This file holds its JSON: a small
 * reader for request bodies and a writer that builds replies with proper escaping.
 */
package com.talbevan.meetserver.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    /** JSON text that is already written and goes into a reply as it is. */
    record Raw(String text) {
        @Override
        public String toString() {
            return text;
        }
    }

    private final String s;
    private int pos;

    private Json(String s) {
        this.s = s;
    }

    /** An object from alternating keys and values; a null value leaves its key out. */
    static Raw obj(Object... keysAndValues) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] == null) {
                continue;
            }
            if (b.length() > 1) {
                b.append(',');
            }
            quote(b, (String) keysAndValues[i]);
            b.append(':');
            value(b, keysAndValues[i + 1]);
        }
        return new Raw(b.append('}').toString());
    }

    static Raw arr(List<?> items) {
        StringBuilder b = new StringBuilder("[");
        for (Object item : items) {
            if (b.length() > 1) {
                b.append(',');
            }
            value(b, item);
        }
        return new Raw(b.append(']').toString());
    }

    private static void value(StringBuilder b, Object v) {
        if (v instanceof Raw || v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            quote(b, v.toString());
        }
    }

    private static void quote(StringBuilder b, String v) {
        b.append('"');
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '"' -> b.append("\\\"");
                case '\\' -> b.append("\\\\");
                case '\n' -> b.append("\\n");
                case '\r' -> b.append("\\r");
                case '\t' -> b.append("\\t");
                default -> {
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
            }
        }
        b.append('"');
    }

    /**
     * Reads a JSON text: objects become maps, arrays lists, numbers Long or Double, and true,
     * false and null their Java values. Throws IllegalArgumentException on malformed input.
     */
    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.read();
        p.skipSpace();
        if (p.pos != text.length()) {
            throw p.fail();
        }
        return v;
    }

    /** The object under key, or null when it is missing or not an object. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object parent, String key) {
        Object v = parent instanceof Map<?, ?> m ? m.get(key) : null;
        return v instanceof Map<?, ?> ? (Map<String, Object>) v : null;
    }

    /** The value under key as text, or null when it is missing, null or empty. */
    static String str(Map<String, Object> parent, String key) {
        Object v = parent == null ? null : parent.get(key);
        return v == null || v.toString().isEmpty() ? null : v.toString();
    }

    private Object read() {
        skipSpace();
        if (pos >= s.length()) {
            throw fail();
        }
        char c = s.charAt(pos);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            pos++;
            if (!next('}')) {
                do {
                    skipSpace();
                    String key = string();
                    expect(':');
                    m.put(key, read());
                } while (next(','));
                expect('}');
            }
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            pos++;
            if (!next(']')) {
                do {
                    l.add(read());
                } while (next(','));
                expect(']');
            }
            return l;
        }
        if (c == '"') {
            return string();
        }
        for (String word : new String[] {"true", "false", "null"}) {
            if (s.startsWith(word, pos)) {
                pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos;
        while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
            pos++;
        }
        String n = s.substring(start, pos);
        try {
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        } catch (NumberFormatException e) {
            throw fail();
        }
    }

    private String string() {
        if (pos >= s.length() || s.charAt(pos) != '"') {
            throw fail();
        }
        StringBuilder b = new StringBuilder();
        pos++;
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == '"') {
                return b.toString();
            }
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (pos >= s.length()) {
                break;
            }
            char e = s.charAt(pos++);
            switch (e) {
                case 'b' -> b.append('\b');
                case 'f' -> b.append('\f');
                case 'n' -> b.append('\n');
                case 'r' -> b.append('\r');
                case 't' -> b.append('\t');
                case 'u' -> {
                    if (pos + 4 > s.length()) {
                        throw fail();
                    }
                    b.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                    pos += 4;
                }
                default -> b.append(e);
            }
        }
        throw fail();
    }

    private boolean next(char c) {
        skipSpace();
        if (pos < s.length() && s.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!next(c)) {
            throw fail();
        }
    }

    private void skipSpace() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException fail() {
        return new IllegalArgumentException("bad JSON at " + pos);
    }
}
