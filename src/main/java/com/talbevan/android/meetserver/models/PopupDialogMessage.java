/*
 * A server-pushed dialog parsed from either its JSON or its XML form, with the same fields read
 * from each. The skin string picks the layout through the skin checks. The user and the single ad
 * are created only when their child is present, so null means absent, and the ads list is filled
 * from an "ads" wrapper.
 */
package com.talbevan.android.meetserver.models;

import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.models.responses.MeetOfferWallResponse.MeetAdOffer;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A dialog the server pushes through the long poll. Its skin names the layout it is shown in;
 * the ad skins carry one ad, the offer-wall skin a list of them.
 */
public class PopupDialogMessage implements JSONable, XMLable, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String message;
    private String yesText;
    private String noText;
    private String href;
    private String skin;
    private User contact;
    private MeetAdOffer ad;
    /**
     * Created empty and only appended to, so each parse call adds its ads to those already there;
     * getAds returns this same list.
     */
    private final List<MeetAdOffer> ads = new ArrayList<MeetAdOffer>();

    @Override
    public PopupDialogMessage create() {
        return new PopupDialogMessage();
    }

    @Override
    public void fromJson(JSONObject json) {
        id = json.optString("@id");
        message = json.optString("@message");
        yesText = json.optString("@yesText");
        noText = json.optString("@noText");
        href = json.optString("@href");
        skin = json.optString("@skin");
        // Checked first so that contact stays null, not an empty User, when the JSON has no user
        // object.
        if (json.optJSONObject("user") != null) {
            contact = new User();
            JSONUtils.fillJSONable(json, "user", contact);
        }
        if (json.optJSONObject("ad") != null) {
            ad = new MeetAdOffer();
            JSONUtils.fillJSONable(json, "ad", ad);
        }
        // A missing "ads" wrapper adds nothing; a wrapper holding a single "ad" object adds one
        // item, and one holding an array adds one per object.
        JSONUtils.fillJSONableList(JSONUtils.wrappedArray(json, "ads", "ad"), ads, new MeetAdOffer());
    }

    @Override
    public void fromXml(Element element) {
        id = element.getAttribute("id");
        message = element.getAttribute("message");
        yesText = element.getAttribute("yesText");
        noText = element.getAttribute("noText");
        href = element.getAttribute("href");
        skin = element.getAttribute("skin");
        // Mirrors the JSON branch, so both forms leave contact null when no user child exists.
        if (XMLUtils.element(element, "user") != null) {
            contact = new User();
            XMLUtils.fillXMLable(element, "user", contact);
        }
        // Only a direct "ad" child counts here, so ads inside the "ads" wrapper do not fill this
        // single ad.
        if (XMLUtils.element(element, "ad") != null) {
            ad = new MeetAdOffer();
            XMLUtils.fillXMLable(element, "ad", ad);
        }
        // Without an "ads" element the list stays as it was.
        Element adsElement = XMLUtils.element(element, "ads");
        if (adsElement != null) {
            XMLUtils.fillXMLableList(adsElement, "ad", ads, new MeetAdOffer());
        }
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getYesText() {
        return yesText;
    }

    public String getNoText() {
        return noText;
    }

    public String getHref() {
        return href;
    }

    public User getContact() {
        return contact;
    }

    public MeetAdOffer getAd() {
        return ad;
    }

    public List<MeetAdOffer> getAds() {
        return ads;
    }

    /**
     * Each skin check compares a literal against skin, so before any parse, while skin is null,
     * all of them give false.
     */
    public boolean isOfferWallAdsSkin() {
        return "offerWallAds".equals(skin);
    }

    public boolean isFreePointsAdSkin() {
        return "freePointsAd".equals(skin);
    }

    public boolean isClickerWarsAdSkin() {
        return "clickerWarsAd".equals(skin);
    }

    public boolean isFreePointsSkin() {
        return "freePoints".equals(skin);
    }

    public boolean isAskRateSkin() {
        return "askRate".equals(skin);
    }

    public boolean isAskRateRewardSkin() {
        return "askRateReward".equals(skin);
    }

    public boolean isFastmeetAdSkin() {
        return "fastmeetAd".equals(skin);
    }

    public boolean isLovefeedAdSkin() {
        return "lovefeedAd".equals(skin);
    }

    public boolean isMeet24AdSkin() {
        return "meet24Ad".equals(skin);
    }

    public boolean isMeetEZAdSkin() {
        return "meetEZAd".equals(skin);
    }

    public boolean isMeetLoveAdSkin() {
        return "meetLoveAd".equals(skin);
    }
}
