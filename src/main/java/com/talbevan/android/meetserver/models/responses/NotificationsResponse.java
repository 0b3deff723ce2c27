/*
 * Parses a paged notifications reply into a list of LongPollEvent items, from JSON or XML.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.PagedResponse;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.LongPollEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NotificationsResponse extends PagedResponse<LongPollEvent> {

    @Override
    public void fromJson(JSONObject jsonObject) {
        // The two-argument fromJson is the PagedResponse helper that returns the "notifications"
        // node.
        JSONObject notificationsNode = fromJson(jsonObject, "notifications");
        // The list is rebuilt on every parse.
        items = new ArrayList<LongPollEvent>();
        // Each type name in NOTIFICATION_TYPES names its own array under the node, and the
        // prototype event is built with that type name. For example, two types yield two
        // arrayToList passes appending into the same list in type order.
        for (String notification : LongPollEvent.NOTIFICATION_TYPES) {
            JSONUtils.arrayToList(notificationsNode, notification, items, new LongPollEvent(notification));
        }
    }

    @Override
    public void fromXml(Element node) {
        // Unlike the JSON path, items stays untouched when the notifications node is absent, and
        // element children are parsed without a type name.
        Node notificationsNode = fromXml(node, "notifications");
        if (notificationsNode != null) {
            items = new ArrayList<LongPollEvent>();
            NodeList nlNotifications = notificationsNode.getChildNodes();
            for (int i = 0; i < nlNotifications.getLength(); i++) {
                Node item = nlNotifications.item(i);
                if (item != null && item.getNodeType() == Node.ELEMENT_NODE) {
                    LongPollEvent notification = new LongPollEvent();
                    notification.fromXml((Element) item);
                    items.add(notification);
                }
            }
        }
    }

    @Override
    public List<LongPollEvent> getItems() {
        // Substitutes an empty list when no parse filled items, such as XML without a
        // notifications node, so callers never receive null.
        if (items == null) {
            items = new ArrayList<LongPollEvent>(0);
        }
        return items;
    }
}
