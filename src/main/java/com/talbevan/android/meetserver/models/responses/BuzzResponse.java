/*
 * Parses a paged buzz list from XML: the inherited keyed fromXml locates the "buzzList" element,
 * then its hasMore attribute and each of its element children become the page's flag and BuzzEvent
 * items.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.PagedResponse;
import com.talbevan.android.meetserver.models.BuzzEvent;
import com.talbevan.android.meetserver.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BuzzResponse extends PagedResponse<BuzzEvent> {

	private boolean hasMore;

	@Override
	public void fromXml(Element element) {
		Element xmlElement = super.fromXml(element, "buzzList");
		// When no "buzzList" element comes back, hasMore keeps its prior value and items is not
		// replaced.
		if (xmlElement != null) {
			hasMore = XMLUtils.attributeBoolean(xmlElement, "hasMore");
			// getCount() only sets the initial capacity; the list still holds however many element
			// children occur.
			items = new ArrayList<BuzzEvent>(getCount());
			NodeList list = xmlElement.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element)node;
					BuzzEvent event = new BuzzEvent();
					event.fromXml(e);
					items.add(event);
				}
			}
		}
	}

	public boolean hasMore() {
		return hasMore;
	}
}
