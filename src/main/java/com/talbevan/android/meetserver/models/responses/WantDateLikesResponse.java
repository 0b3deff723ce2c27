/*
 * Parses a paged XML list of users who liked the caller from the "likesList" element, recording
 * whether more pages exist and the offset to request next.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.PagedResponse;
import com.talbevan.android.meetserver.models.LikeUser;
import com.talbevan.android.meetserver.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WantDateLikesResponse extends PagedResponse<LikeUser> {
    private boolean hasNext;
    private int offset;

    @Override
    public void fromXml(Element node) {
        // The PagedResponse helper returns the "likesList" element; when it is null, the flags,
        // offset and items all keep their earlier values.
        Element main = super.fromXml(node, "likesList");
        if (main != null) {
            // Both values come from attributes of the list element itself, not from its children.
            hasNext = XMLUtils.attributeBoolean(main, "hasNext");
            offset = XMLUtils.attributeInt(main, "offset");
            items = new ArrayList<LikeUser>();
            NodeList childNodes = main.getChildNodes();
            // Every element child becomes a LikeUser in document order; text and comment nodes are
            // skipped.
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node item = childNodes.item(i);
                if (item != null && item.getNodeType() == Node.ELEMENT_NODE) {
                    LikeUser likeUser = new LikeUser();
                    likeUser.fromXml((Element) item);
                    items.add(likeUser);
                }
            }
        }
    }

    public int getOffset() {
        return offset;
    }

    public boolean hasNext() {
        return hasNext;
    }
}
