/*
 * Collects long-poll events from JSON or XML. The JSON path tries three layouts in turn, and the
 * XML path turns every element child of the root into an event. Neither path calls the superclass
 * parser first.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.LongPollEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LongPollResponse extends Response {

	private List<LongPollEvent> events;

	@Override
	public void fromJson(JSONObject object) {
		events = new ArrayList<LongPollEvent>();
		JSONUtils.arrayToList(object, "events", events, new LongPollEvent());
		// Second layout: with nothing read from "events", each key in LongPollEvent.TYPES is read,
		// using a prototype constructed with that key.
		if (events.size() == 0) {
			for (String key : LongPollEvent.TYPES) {
				JSONUtils.arrayToList(object, key, events, new LongPollEvent(key));
			}
		}
		// Last resort: the whole object is parsed as one event, so the list has at least one entry
		// after fromJson.
		if (events.size() == 0) {
			LongPollEvent event = new LongPollEvent();
			event.fromJson(object);
			events.add(event);
		}
	}

	@Override
	public void fromXml(Element element) {
		events = new ArrayList<LongPollEvent>();
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				LongPollEvent event = new LongPollEvent();
				event.fromXml((Element) node);
				events.add(event);
			}
		}
	}

	public List<LongPollEvent> getEvents() {
		return events;
	}

}
