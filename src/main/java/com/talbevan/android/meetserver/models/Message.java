/*
 * Holds one chat message and fills itself from a server payload, either a JSON object through
 * fromJson or a DOM element through fromXml. Both parsers read the same names into the same
 * fields, with JSON keys for attributes carrying an "@" prefix. The Type enum turns the wire type
 * string into a constant, and the is* checks read type, readStatus and direction. Three
 * constructors build local messages: plain text, a gift proposal, or a sent gift whose picture
 * becomes the attached Image.
 */
package com.talbevan.android.meetserver.models;

import android.text.TextUtils;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.models.responses.GiftsResponse;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.util.Date;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class Message implements JSONable, XMLable {
    /**
     * Read status is kept as the raw server string, and these are the three values the checks and
     * setters know. Checks ignore case, so "READ" counts as read. Any other value makes isRead,
     * isUnread and isCheckingReadStatus all false.
     */
    private static final String RS_READ = "read";
    private static final String RS_CHECK = "check";
    private static final String RS_UNREAD = "unread";
    private long id;
    /**
     * Compared with "income" by isIncomming. Any other value, including the empty string a missing
     * attribute gives, means not incoming.
     */
    private String direction;
    /**
     * Null for messages built with the no-arg or text constructors, and after parsing an unknown
     * type string.
     */
    private Type type;
    private Date date;
    private String text;
    private GiftsResponse.Gift proposeGift;
    private Image attachedFile;
    private String readStatus;
    private Date readDate;
    private String link;

    private Audio attachedAudio;

    private Video attachedVideo;

    /**
     * Local flag changed only through setError; neither parser touches it.
     */
    private boolean error;

    public Message() {
    }

    public Message(String text) {
        this.text = text;
    }

    public Message(GiftsResponse.Gift proposeGift) {
        this.type = Type.PROPOSE_GIFT;
        this.proposeGift = proposeGift;
    }

    /**
     * Only the two gift image URLs are copied into a new Image and proposeGift stays null, so the
     * result reads as a gift with an attachment rather than a proposal.
     */
    public Message(GiftsResponse.Gift gift, Date time) {
        this.type = Type.GIFT;
        Image image = new Image();
        image.setSmallUrl(gift.getSmallUrl());
        image.setLargeUrl(gift.getLargeUrl());
        this.attachedFile = image;
        this.date = time;
    }

    public Audio getAttachedAudio() {
        return attachedAudio;
    }

    public Image getAttachedFile() {
        return attachedFile;
    }

    public Video getAttachedVideo() {
        return attachedVideo;
    }

    public Date getDate() {
        return date;
    }

    public long getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public GiftsResponse.Gift getProposeGift() {
        return proposeGift;
    }

    public Date getReadDate() {
        return readDate;
    }

    public String getText() {
        return text;
    }

    public Type getType() {
        return type;
    }

    /**
     * A missing link is parsed as an empty string, which counts as no link here, the same as null.
     */
    public boolean hasLink() {
        return link != null && !link.isEmpty();
    }

    public boolean isAudio() {
        return Type.AUDIO == type;
    }

    public boolean isCheckingReadStatus() {
        return RS_CHECK.equalsIgnoreCase(readStatus);
    }

    public boolean isError() {
        return error;
    }

    public boolean isGift() {
        return Type.GIFT == type;
    }

    public boolean isGiphy() {
        return Type.GIPHY == type;
    }

    public boolean isIncomming() {
        return "income".equals(direction);
    }

    public boolean isProposeGift() {
        return Type.PROPOSE_GIFT == type;
    }

    public boolean isRead() {
        return RS_READ.equalsIgnoreCase(readStatus);
    }

    /**
     * True only when the type is none of the listed kinds (a null type passes), there is no
     * attached Image and there is no link. The audio and video attachment fields are not looked
     * at, only the type.
     */
    public boolean isSimpleText() {
        return !isAudio() && !isVideo() && !isWink() &&
                !isGift() && !isProposeGift() && !isWishEat() && !isWishMusic() &&
                !isWishMovie() && !isWishDrink() && !isWishWalk()
                && !isGiphy() && getAttachedFile() == null
                && !hasLink();
    }

    public boolean isUnread() {
        return RS_UNREAD.equalsIgnoreCase(readStatus);
    }

    public boolean isVideo() {
        return Type.VIDEO == type;
    }

    public boolean isWink() {
        return Type.WINK == type;
    }

    public boolean isWishDrink() {
        return Type.WISH_DRINK == type;
    }

    public boolean isWishEat() {
        return Type.WISH_EAT == type;
    }

    public boolean isWishMovie() {
        return Type.WISH_MOVIE == type;
    }

    public boolean isWishMusic() {
        return Type.WISH_MUSIC == type;
    }

    public boolean isWishWalk() {
        return Type.WISH_WALK == type;
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        // optLong and optString return 0 and "" for absent keys, so a bare object still parses
        // without throwing.
        id = jsonObject.optLong("@id");
        direction = jsonObject.optString("@direction");

        String typeString = jsonObject.optString("@type");
        // An empty or missing type keeps whatever type was already set. An unknown non-empty
        // string sets it to null via fromString.
        if (!TextUtils.isEmpty(typeString)) {
            type = Type.fromString(typeString);
        }

        date = JSONUtils.fromJsonDate(jsonObject, "@date", Backend.DATE_TIME_FORMATTER);

        text = jsonObject.optString("text");

        readStatus = jsonObject.optString("@readStatus");
        readDate = JSONUtils.fromJsonDate(jsonObject, "@readDate", Backend.DATE_TIME_FORMATTER);
        link = jsonObject.optString("@link");

        // isNull is true both for a missing key and for an explicit JSON null. An attachment is
        // created only when its key holds a value; otherwise the field keeps its previous value.
        if (!jsonObject.isNull("attachedFile")) {
            attachedFile = new Image();
            JSONUtils.fillJSONable(jsonObject, "attachedFile", attachedFile);
        }

        if (!jsonObject.isNull("attachedAudio")) {
            attachedAudio = new Audio();
            JSONUtils.fillJSONable(jsonObject, "attachedAudio", attachedAudio);
        }

        if (!jsonObject.isNull("attachedVideo")) {
            attachedVideo = new Video();
            JSONUtils.fillJSONable(jsonObject, "attachedVideo", attachedVideo);
        }
    }

    public void setAttachedFile(Image image) {
        attachedFile = image;
    }

    /**
     * Marks the message as waiting on a read check; setReadStatus later replaces this with read or
     * unread.
     */
    public void setCheckingReadStatus() {
        this.readStatus = RS_CHECK;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setReadDate(Date readDate) {
        this.readDate = readDate;
    }

    public void setReadStatus(boolean isRead) {
        if (isRead) {
            this.readStatus = RS_READ;
        } else {
            this.readStatus = RS_UNREAD;
        }
    }

    public void setType(Message.Type type) {
        this.type = type;
    }

    @Override
    public Message create() {
        return new Message();
    }

    @Override
    public void fromXml(Element element) {
        // getAttribute yields "" for an absent attribute, so direction, readStatus and link end up
        // empty rather than null, matching the JSON path.
        id = XMLUtils.attributeLong(element, "id");
        direction = element.getAttribute("direction");

        String typeString = element.getAttribute("type");
        if (!TextUtils.isEmpty(typeString)) {
            type = Type.fromString(typeString);
        }

        date = XMLUtils.attributeDate(element, "date", Backend.DATE_TIME_FORMATTER);

        text = XMLUtils.elementString(element, "text");

        readStatus = element.getAttribute("readStatus");
        readDate = XMLUtils.attributeDate(element, "readDate", Backend.DATE_TIME_FORMATTER);
        link = element.getAttribute("link");

        // Each attachment is built only when its child element exists; otherwise the field is left
        // as it was.
        Element attachedFileElement = XMLUtils.element(element, "attachedFile");
        if (attachedFileElement != null) {
            attachedFile = new Image();
            attachedFile.fromXml(attachedFileElement);
        }

        Element attachedAudioElement = XMLUtils.element(element, "attachedAudio");
        if (attachedAudioElement != null) {
            attachedAudio = new Audio();
            attachedAudio.fromXml(attachedAudioElement);
        }

        Element attachedVideoElement = XMLUtils.element(element, "attachedVideo");
        if (attachedVideoElement != null) {
            attachedVideo = new Video();
            attachedVideo.fromXml(attachedVideoElement);
        }
    }

    public enum Type {
        WINK("wink"), GIFT("gift"), PROPOSE_GIFT("proposeGift"), AUDIO("audio"),
        VIDEO("video"), WISH_EAT("wishEat"), WISH_MUSIC("wishMusic"),
        WISH_MOVIE("wishMovie"), WISH_DRINK("wishDrink"), WISH_WALK("wishWalk"),
        GIPHY("giphy");
        final private String lowName;

        private Type(String lowName) {
            this.lowName = lowName;
        }

        /**
         * Linear, case-sensitive match on the wire name: "proposeGift" gives PROPOSE_GIFT, while
         * "ProposeGift" gives null, so callers must handle a null type.
         */
        public static Type fromString(String string) {
            for (Type type : values()) {
                if (type.lowName.equals(string)) {
                    return type;
                }
            }

            return null;
        }
    }
}
