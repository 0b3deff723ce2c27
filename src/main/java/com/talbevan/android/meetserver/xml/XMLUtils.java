/*
 * Static readers for the server's XML replies: child lookup, text and attribute conversion with
 * fixed defaults, and filling XMLable objects from child elements. Missing or malformed numbers
 * give 0 or the given default, and missing dates give null. Child elements are looked up only
 * among direct children.
 */
package com.talbevan.android.meetserver.xml;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads direct children, their text and attributes of the server's XML replies.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * The first direct child element with the tag, or null.
     */
    public static Element element(Element parent, String tag) {
        // Walks siblings instead of using getElementsByTagName, so nested elements with the same
        // tag are not matched.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && tag.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    public static String elementString(Element parent, String tag) {
        Element element = element(parent, tag);
        // getTextContent joins the text of all descendants, not just the element's own text.
        return element == null ? null : element.getTextContent();
    }

    public static int elementInt(Element parent, String tag) {
        // The long is cast down, so a value past int range wraps: 4294967297 gives 1.
        return (int) parseLong(elementString(parent, tag), 0);
    }

    public static long elementLong(Element parent, String tag) {
        return parseLong(elementString(parent, tag), 0);
    }

    public static int attributeInt(Element element, String name) {
        return attributeInt(element, name, 0);
    }

    /**
     * The attribute as an int, or the default when it is missing or not a number.
     */
    public static int attributeInt(Element element, String name, int def) {
        // getAttribute gives an empty string for a missing attribute, which fails to parse and so
        // gives def.
        return (int) parseLong(element.getAttribute(name), def);
    }

    public static long attributeLong(Element element, String name) {
        return parseLong(element.getAttribute(name), 0);
    }

    public static double attributeDouble(Element element, String name) {
        try {
            return Double.parseDouble(element.getAttribute(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean attributeBoolean(Element element, String name) {
        // Only "true" in any case, ignoring surrounding spaces, gives true; "1" gives false.
        return "true".equalsIgnoreCase(element.getAttribute(name).trim());
    }

    public static Date attributeDate(Element element, String name, DateFormat format) {
        String value = element.getAttribute(name);
        // An empty value stands for a missing date; a present value is parsed untrimmed.
        if (value.length() == 0) {
            return null;
        }
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public static void fillXMLable(Element parent, String tag, XMLable target) {
        Element element = element(parent, tag);
        if (element != null) {
            target.fromXml(element);
        }
    }

    /**
     * Appends one new item per direct child element with the tag.
     */
    public static <T extends XMLable> void fillXMLableList(Element parent, String tag, List<? super T> list, T prototype) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && tag.equals(node.getNodeName())) {
                // A new item from the prototype for each matching child; the prototype itself is
                // never filled.
                T item = prototype.create();
                item.fromXml((Element) node);
                list.add(item);
            }
        }
    }

    private static long parseLong(String value, long def) {
        // Null comes from elementString when the child is missing; " 42 " parses as 42 after
        // trimming.
        if (value == null) {
            return def;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
