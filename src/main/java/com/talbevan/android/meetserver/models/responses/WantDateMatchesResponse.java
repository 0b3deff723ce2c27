/*
 * Parses a paged XML match list from the "matchList" element. Besides paging state, the list
 * records counts of new matches and new likes.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.PagedResponse;
import com.talbevan.android.meetserver.models.MatchUser;
import com.talbevan.android.meetserver.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WantDateMatchesResponse extends PagedResponse<MatchUser> {
    private boolean hasNext;
    private int offset;
    private int newMatches;
    private int newLikes;

    @Override
    public void fromXml(Element node) {
        // The PagedResponse helper returns the list element, or null, in which case all fields and
        // items keep their earlier values.
        Element element = super.fromXml(node, "matchList");
        if (element != null) {
            hasNext = XMLUtils.attributeBoolean(element, "hasNext");
            // The two counts and the paging values are attributes of the list element itself;
            // getAttribute-style reads treat a missing attribute as empty, and what the XMLUtils
            // helpers return then is not decided here.
            newMatches = XMLUtils.attributeInt(element, "newMatches");
            offset = XMLUtils.attributeInt(element, "offset");
            newLikes = XMLUtils.attributeInt(element, "newLikes");
            items = new ArrayList<MatchUser>();
            NodeList childNodes = element.getChildNodes();
            // Every element child becomes a MatchUser in document order; whitespace text and
            // comment nodes between them are skipped.
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node item = childNodes.item(i);
                if (item != null && item.getNodeType() == Node.ELEMENT_NODE) {
                    MatchUser matchUser = new MatchUser();
                    matchUser.fromXml((Element) item);
                    items.add(matchUser);
                }
            }
        }
    }

    public int getNewLikes() {
        return newLikes;
    }

    public int getNewMatches() {
        return newMatches;
    }

    public int getOffset() {
        return offset;
    }

    public boolean hasNext() {
        return hasNext;
    }
}
