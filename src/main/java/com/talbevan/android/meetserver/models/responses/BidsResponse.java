/*
 * Reads a list of bids from an XML reply: the base Response parses the element first, then each
 * element child of the "bids" element becomes one Bid.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.Bid;
import com.talbevan.android.meetserver.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BidsResponse extends Response {

	private List<Bid> bids;

	@Override
	public void fromXml(Element xmlElement) {
		super.fromXml(xmlElement);
		Node bidsNode = XMLUtils.element(xmlElement, "bids");
		// Without a "bids" element the list is left null rather than empty.
		if (bidsNode != null) {
			bids = new ArrayList<Bid>();
			NodeList list = bidsNode.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				// getChildNodes also yields text and whitespace nodes between tags; only element
				// nodes are parsed, so formatting in the XML adds no empty bids.
				if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) node;
					Bid bid = new Bid();
					bid.fromXml(e);
					bids.add(bid);
				}
			}
		}
	}

	public List<Bid> getBids() {
		return bids;
	}

}
