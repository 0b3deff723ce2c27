/*
 * Parses an offer-wall reply, from either JSON or XML, into a list of ad offers. Each offer
 * carries a name, description, reward, target URL and image URL. Both parsers first let the base
 * Response read its common part. They then build adOffers only when the offer-wall container is
 * found, so getAdOffers returns null when it is missing. The nested offer type also acts as the
 * prototype handed to the JSON list filler, which is why it implements create().
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MeetOfferWallResponse extends Response {
    /**
     * Null until a parse finds the offer-wall container; a parse that finds it replaces the list
     * rather than appending to an earlier one.
     */
    private List<MeetAdOffer> adOffers;

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        JSONArray array = JSONUtils.wrappedArray(jsonObject, "offerWall", "ad");
        if (array != null) {
            // The new list is assigned to the field inside the call, so the filler writes into the
            // same instance the getter returns; the empty MeetAdOffer is passed as the template
            // object.
            JSONUtils.fillJSONableList(array, adOffers = new ArrayList<MeetAdOffer>(), new MeetAdOffer());
        }
    }

    @Override
    public void fromXml(Element node) {
        super.fromXml(node);
        Node offerWallNode = XMLUtils.element(node, "offerWall");
        if (offerWallNode != null) {
            adOffers = new ArrayList<MeetAdOffer>();
            NodeList childNodes = offerWallNode.getChildNodes();
            // Only element children become offers, so whitespace text and comment nodes between
            // offer elements are skipped by the node-type check below.
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node offerNode = childNodes.item(i);
                if (offerNode != null && offerNode.getNodeType() == Node.ELEMENT_NODE) {
                    MeetAdOffer offer = new MeetAdOffer();
                    offer.fromXml((Element) offerNode);
                    adOffers.add(offer);
                }
            }
        }
    }

    public List<MeetAdOffer> getAdOffers() {
        return adOffers;
    }

    public static class MeetAdOffer implements XMLable, JSONable, Serializable {
        private String name;
        private String description;
        private int reward;
        private String url;
        private String imageUrl;

        @Override
        public void fromJson(JSONObject object) {
            // Attribute values appear in the JSON under keys with an @ prefix; a missing key gives
            // an empty string from optString and 0 from optInt.
            name = object.optString("@name");
            description = object.optString("@description");
            reward = object.optInt("@reward");
            url = object.optString("@url");
            imageUrl = object.optString("@imageUrl");
        }

        @Override
        public void fromXml(Element node) {
            // DOM getAttribute returns an empty string for a missing attribute, which matches the
            // empty-string default of the JSON path.
            name = node.getAttribute("name");
            description = node.getAttribute("description");
            reward = XMLUtils.attributeInt(node, "reward");
            url = node.getAttribute("url");
            imageUrl = node.getAttribute("imageUrl");
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getName() {
            return name;
        }

        public int getReward() {
            return reward;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Returns a new empty offer, so a single instance can serve as a factory when list fillers
         * need fresh objects.
         */
        @Override
        public MeetAdOffer create() {
            return new MeetAdOffer();
        }
    }
}
