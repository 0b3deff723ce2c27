/*
 * Models a user profile received from the server as JSON or XML, with nested types for a tariff
 * plan and for extended profile fields and their choices. fromJson and fromXml read the same set
 * of values from the two formats, so a value added to one usually needs matching code in the
 * other; the JSON side expects attribute names with an '@' prefix and element text under '$'. Both
 * parsers overwrite scalar fields every time but replace lists and nested objects only when their
 * source is present, so reparsing into an existing User keeps earlier lists the new data omits.
 * Age and the name-with-age label are computed lazily and cached. equals and hashCode depend on
 * the numeric id alone.
 */
package com.talbevan.android.meetserver.models;

import android.text.TextUtils;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.Ethnicity;
import com.talbevan.android.meetserver.Gender;
import com.talbevan.android.meetserver.OnlineStatus;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements JSONable and XMLable through fromJson, fromXml and create; lookAtMeSumBid is the one
 * field that Java serialization skips, because it is transient.
 */
public class User implements JSONable, XMLable, Serializable {

    /**
     * Plan state taken from the tariffPlan child; only a name and an active flag are kept, and the
     * name is consulted solely by isAdmobTariff.
     */
    public static class TariffPlan implements JSONable, XMLable, Serializable {

        private static final String ADMOB = "admobTariff";

        private String name;
        private boolean active;

        @Override
        public void fromJson(JSONObject json) {
            // Missing keys give optString's empty string and optBoolean's false, so an absent plan
            // name never matches ADMOB.
            name = json.optString("@name");
            active = json.optBoolean("@active");
        }

        @Override
        public void fromXml(Element element) {
            // DOM getAttribute returns an empty string, not null, when the attribute is absent.
            name = element.getAttribute("name");
            active = XMLUtils.attributeBoolean(element, "active");

        }

        public boolean isActive() {
            return active;
        }

        /**
         * The comparison ignores case, so any capitalisation of the constant matches; a null name
         * yields false.
         */
        public boolean isAdmobTariff() {
            return ADMOB.equalsIgnoreCase(name);
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        /**
         * Gives a fresh, unfilled TariffPlan on each call, so one instance can act as a factory
         * for the type.
         */
        @Override
        public TariffPlan create() {
            return new TariffPlan();
        }

    }

    /**
     * One configurable profile field: an id, a caption, an on flag, a type string tested by the
     * is* methods and an optional list of choices.
     */
    public static class ExtendedField implements XMLable, JSONable, Serializable {

        private static final String COMBO = "combo";
        private static final String CHECK = "check";
        private static final String NUMBER = "number";
        private static final String TEXT = "text";

        private String id;
        private boolean on;
        private String caption;
        private String type;
        private List<ExtendedValue> values;

        @Override
        public void fromJson(JSONObject json) {
            id = json.optString("@id");
            on = json.optBoolean("@on");
            caption = json.optString("@caption");
            type = json.optString("@type");
            // values stays null when the JSON has no value array, whereas fromXml always leaves a
            // list, empty if there are no value children; callers of getValues must handle both.
            JSONArray valuesArray = JSONUtils.array(json, "value");
            if (valuesArray != null) {
                values = new ArrayList<ExtendedValue>();
                // The blank ExtendedValue given here is of the element type, and its create()
                // makes fresh instances of it.
                JSONUtils.fillJSONableList(valuesArray, values, new ExtendedValue());
            }
        }


        @Override
        public void fromXml(Element element) {
            id = element.getAttribute("id");
            on = XMLUtils.attributeBoolean(element, "on");
            caption = element.getAttribute("caption");
            type = element.getAttribute("type");
            // Always replaces the list, even when there are no value children, so a reparsed field
            // drops earlier choices.
            values = new ArrayList<ExtendedValue>();
            XMLUtils.fillXMLableList(element, "value", values, new ExtendedValue());
        }


        public String getCaption() {
            return caption;
        }

        public String getId() {
            return id;
        }

        public List<ExtendedValue> getValues() {
            return values;
        }

        /**
         * The four type tests compare exactly and case-sensitively; a type matching none of them,
         * or the empty string from a missing attribute, makes all four false.
         */
        public boolean isCheck() {
            return CHECK.equals(type);
        }

        public boolean isCombo() {
            return COMBO.equals(type);
        }

        public boolean isNumber() {
            return NUMBER.equals(type);
        }

        public boolean isOn() {
            return on;
        }

        public boolean isText() {
            return TEXT.equals(type);
        }

        @Override
        public ExtendedField create() {
            return new ExtendedField();
        }

    }

    /**
     * A single choice of an ExtendedField with its own id, an on flag and a text value; setOn and
     * setValue change the choice locally.
     */
    public static class ExtendedValue implements XMLable, JSONable, Serializable {

        private String id;
        private boolean on;
        private String value;

        @Override
        public void fromJson(JSONObject json) {
            // Missing keys leave an empty id and value and a false flag.
            id = json.optString("@id");
            on = json.optBoolean("@on");
            value = json.optString("@value");
        }

        @Override
        public void fromXml(Element element) {
            id = element.getAttribute("id");
            on = XMLUtils.attributeBoolean(element, "on");
            value = element.getAttribute("value");
        }


        public String getId() {
            return id;
        }

        public String getValue() {
            return value;
        }

        public boolean isOn() {
            return on;
        }

        public void setOn(boolean on) {
            this.on = on;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public ExtendedValue create() {
            return new ExtendedValue();
        }

    }

    /**
     * Skipped by Java serialization, so a deserialized User starts at 0; neither parser reads it,
     * and it changes only through setLookAtMeSumBid and incrementLookAtMeSumBid.
     */
    private transient int lookAtMeSumBid;

    private int currentVote;
    private int voteCount;
    /**
     * Filled from the voteRating text; when that text fails to parse, the previous value stays.
     */
    private float voteRating;
    private int rating;
    private int giftsCount;
    private int photosCount;
    /**
     * Any value above zero counts as VIP in isVip; setVip only raises it to at least 1.
     */
    private int lookAtMeBadge;
    private boolean inBlackList;
    private Ethnicity ethnicity;
    private TariffPlan tariffPlan;
    private String extendedVersion;
    /**
     * Null until an extendedProfile carrying fields is parsed, so getExtendedFields can return
     * null.
     */
    private List<ExtendedField> extendedFields;
    private int numLikes;
    private boolean liked;
    private int numGuests;
    private int numFavoritesMe;
    private int numLikers;
    /**
     * Index 0 holds the entry added most recently by addDeletedPhoto or listed last by the server;
     * the list is created lazily.
     */
    private List<Image> deletedPhotos;

    /**
     * Whole units only: fromJson truncates the parsed double toward zero.
     */
    private long distance;

    private int totalMessages;
    private Date lastMessageDate;
    private boolean premium;
    private String status;
    private Date statusDate;

    /**
     * Null until parsed, until addPhoto is called, or until getPhotos creates an empty list.
     */
    private List<Image> photos;
    private List<Gift> gifts;

    /**
     * Unread count; both parsers prefer newMessagesCount and fall back to newMessages.
     */
    private int newMessages;
    /**
     * Never set by parsing; only setNewMark changes it.
     */
    private boolean newMark;

    /**
     * Cached label built once by getAgedName; null until then.
     */
    private String agedName;
    private boolean viewGuests;

    private boolean viewWhoLikesMeWantDate;
    private boolean viewWhoFavouriteMe;
    private boolean viewLikers;
    private boolean myFavourite;
    private Date addTime;

    private long id;
    private String name;
    private String avatarUrl;
    private String bigAvatarUrl;
    private String location;
    private Date birthday;
    private int height;

    private String aboutMe;
    /**
     * -1 means not yet computed; getAge fills it from birthday on the first call and never
     * recomputes it.
     */
    private int age = -1;

    /**
     * Defaults for a User that was never parsed; both parsers overwrite onlineStatus, gender and
     * interestedIn unconditionally.
     */
    private OnlineStatus onlineStatus = OnlineStatus.OFFLINE;
    private Date lastVisit;

    /**
     * true if info is fully loaded
     */
    private boolean fullyLoaded;

    private Gender gender = Gender.WOMAN;
    private Gender interestedIn = Gender.BOTH;


    /**
     * optInt yields 0 for a missing or non-numeric key, so the code passed to Gender.fromCode is 0
     * in that case.
     */
    private Gender fromJsonGenderInt(JSONObject json, String tag) {
        return Gender.fromCode(json.optInt(tag));
    }

    private Gender fromXmlGenderInt(Element element, String tag) {
        return Gender.fromCode(XMLUtils.attributeInt(element, tag));
    }

    /**
     * Blank user with id 0, equal to every other User whose id is still 0.
     */
    public User() {}

    /**
     * A placeholder that already compares equal to any parsed User with the same id.
     */
    public User(long id) {
        this.id = id;
    }

    /**
     * Inserts at the front, keeping the newest deleted photo at index 0; the list is created on
     * first use.
     */
    public void addDeletedPhoto(Image image) {
        if (deletedPhotos == null) {
            deletedPhotos = new ArrayList<Image>();
        }
        deletedPhotos.add(0, image);
    }

    /**
     * Appends at the end; the first photo is also the source of getBestAvatarUrl.
     */
    public void addPhoto(Image image) {
        if (photos == null) {
            photos = new ArrayList<Image>();
        }
        photos.add(image);
    }

    /**
     * Equality rests on id alone, so two objects with different loaded details but the same id are
     * equal and collapse into one entry in sets or as map keys.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;

        User user = (User) o;

        if (id != user.id) return false;

        return true;
    }

    /**
     * Scalars are overwritten on every call, using org.json defaults (empty string, 0, false) for
     * missing keys, while photos, gifts, tariffPlan, extended fields and deleted photos are
     * replaced only when their key is present.
     */
    @Override
    public void fromJson(JSONObject json) {
        id = json.optLong("@userId");
        name = json.optString("@name");
        gender = fromJsonGenderInt(json, "@gender");

        // The code may arrive as the attribute '@interestedIn' or as a plain 'interestedIn' key;
        // the null default makes the second lookup run only when the first key is absent.
        String str = json.optString("@interestedIn", null);
        if (str == null) {
            str = json.optString("interestedIn", null);
        }
        interestedIn = Gender.fromStrCode(str);
        // Without a usable code, interest is inferred from gender: MAN gives WOMAN, WOMAN gives
        // MAN, and anything else gives BOTH.
        if (interestedIn == null) {
            if (gender == Gender.MAN) {
                interestedIn = Gender.WOMAN;
            } else if (gender == Gender.WOMAN){
                interestedIn = Gender.MAN;
            } else {
                interestedIn = Gender.BOTH;
            }
        }
        avatarUrl = json.optString("@avatarUrl");
        bigAvatarUrl = json.optString("@bigAvatarUrl");
        location = json.optString("@location");
        // optDouble returns NaN for a missing key and (long) NaN is 0; a distance of 12.9 becomes
        // 12.
        distance = (long) json.optDouble("@distance");
        // Birthday uses the date-only formatter; every other timestamp in this method uses
        // DATE_TIME_FORMATTER.
        birthday = JSONUtils.fromJsonDate(json, "@birthday", Backend.DATE_FORMATTER);
        height = json.optInt("@height");
        aboutMe = json.optString("@aboutMe");

        onlineStatus = OnlineStatus.fromCode(json.optString("@onlineStatus"));
        lastVisit = JSONUtils.fromJsonDate(json, "@lastVisit", Backend.DATE_TIME_FORMATTER);

        viewGuests = json.optBoolean("@viewGuests");
        viewWhoFavouriteMe = json.optBoolean("@viewWhoFavMe");
        viewWhoLikesMeWantDate = json.optBoolean("@viewWhoLikesMe");
        viewLikers = json.optBoolean("@viewLikers");
        myFavourite = json.optBoolean("@myFavourite");
        addTime = JSONUtils.fromJsonDate(json, "@addTime", Backend.DATE_TIME_FORMATTER);

        totalMessages = json.optInt("@totalMessages");

        // A missing or zero newMessagesCount falls through to newMessages: with newMessagesCount
        // absent and newMessages 3, the result is 3. A real count of zero under newMessagesCount
        // also takes the second value.
        newMessages = json.optInt("@newMessagesCount");
        if (newMessages == 0) {
            newMessages = json.optInt("@newMessages");
        }
        lastMessageDate = JSONUtils.fromJsonDate(json, "@lastMessage",
                Backend.DATE_TIME_FORMATTER);

        premium = json.optBoolean("@premium");

        // status is an object with its text under '$' and its date under '@date'; without it, the
        // previous status and statusDate stay.
        JSONObject statusObject = json.optJSONObject("status");
        if (statusObject != null) {
            status = statusObject.optString("$");
            statusDate = JSONUtils.fromJsonDate(statusObject, "@date",
                    Backend.DATE_TIME_FORMATTER);
        }

        // Photos arrive wrapped as photos/photo; a missing wrapper leaves the current list as it
        // is.
        JSONArray photosArray = JSONUtils.wrappedArray(json, "photos", "photo");
        if (photosArray != null) {
            photos = new ArrayList<Image>();
            JSONUtils.fillJSONableList(photosArray, photos, new Image());
        }

        JSONArray giftsArray = JSONUtils.wrappedArray(json, "gifts", "gift");
        if (giftsArray != null) {
            gifts = new ArrayList<Gift>();
            JSONUtils.fillJSONableList(giftsArray, gifts, new Gift());
        }

        photosCount = json.optInt("@photosCount");
        giftsCount = json.optInt("@giftsCount");
        rating = json.optInt("@rating");
        inBlackList = json.optBoolean("@inBlackList");
        ethnicity = Ethnicity.fromCode(json.optInt("@ethnicity"));
        lookAtMeBadge = json.optInt("@lookAtMeBadge");

        // Rating attributes
        String voteRatingStr = json.optString("@voteRating", null);
        // A missing key yields null and is skipped; text that does not parse as a float is
        // swallowed, leaving the earlier voteRating.
        if (voteRatingStr != null) {
            try {
                voteRating = Float.parseFloat(voteRatingStr);
            } catch (NumberFormatException e) {}
        }
        voteCount = json.optInt("@voteCount");
        currentVote = json.optInt("@currentVote");

        JSONObject tariffPlanObject = json.optJSONObject("tariffPlan");
        if (tariffPlanObject != null) {
            tariffPlan = new TariffPlan();
            tariffPlan.fromJson(tariffPlanObject);
        }

        // The version is updated whenever extendedProfile exists, but the field list is replaced
        // only when a field array is also present.
        JSONObject extendedProfile = json.optJSONObject("extendedProfile");
        if (extendedProfile != null) {
            extendedVersion = extendedProfile.optString("@version");
            JSONArray fieldsArray = JSONUtils.array(extendedProfile, "field");
            if (fieldsArray != null) {
                extendedFields = new ArrayList<ExtendedField>();
                JSONUtils.fillJSONableList(fieldsArray, extendedFields, new ExtendedField());
            }
        }

        // likes and counters are optional objects; when one is absent, its counts keep their
        // previous values.
        JSONObject likes = json.optJSONObject("likes");
        if (likes != null) {
            numLikes = likes.optInt("@count");
            liked = likes.optBoolean("@liked");
        }

        JSONObject counters = json.optJSONObject("counters");
        if (counters != null) {
            numGuests = counters.optInt("@guests");
            numFavoritesMe = counters.optInt("@favsMe");
            numLikers = counters.optInt("@likers");
        }

        // Reversal puts the last entry in the JSON first, the same front-first order that
        // addDeletedPhoto keeps; lists of size 0 or 1 skip the call because reversing them changes
        // nothing.
        JSONArray deletedPhotosArray = JSONUtils.wrappedArray(json, "deletedPhotos", "deletedPhoto");
        if (deletedPhotosArray != null) {
            deletedPhotos = new ArrayList<Image>();
            JSONUtils.fillJSONableList(deletedPhotosArray, deletedPhotos, new Image());
            if (deletedPhotos.size() > 1) {
                Collections.reverse(deletedPhotos);
            }
        }
    }

    /**
     * Mirrors fromJson over DOM attributes and child elements. getAttribute returns an empty
     * string for an absent attribute, so string fields become empty rather than null, and lists
     * are again replaced only when their element exists.
     */
    @Override
    public void fromXml(Element element) {

        id = XMLUtils.attributeLong(element, "userId");
        name = element.getAttribute("name");
        gender = fromXmlGenderInt(element, "gender");

        // The attribute wins; an empty or missing attribute sends the lookup to a child element of
        // the same name.
        String str = element.getAttribute("interestedIn");
        if (str == null || str.length() == 0) {
            str = XMLUtils.elementString(element, "interestedIn");
        }
        // Here the gender-based fallback depends only on whether any code text was found, not on
        // what Gender.fromStrCode returns for it.
        if (str != null && str.length() > 0) {
            interestedIn = Gender.fromStrCode(str);
        } else {
            if (gender == Gender.MAN) {
                interestedIn = Gender.WOMAN;
            } else if (gender == Gender.WOMAN){
                interestedIn = Gender.MAN;
            } else {
                interestedIn = Gender.BOTH;
            }
        }

        avatarUrl = element.getAttribute("avatarUrl");
        bigAvatarUrl = element.getAttribute("bigAvatarUrl");
        location = element.getAttribute("location");
        distance = (long) XMLUtils.attributeDouble(element, "distance");
        birthday = XMLUtils.attributeDate(element, "birthday", Backend.DATE_FORMATTER);
        height = XMLUtils.attributeInt(element, "height");
        aboutMe = element.getAttribute("aboutMe");


        onlineStatus = OnlineStatus.fromCode(element.getAttribute("onlineStatus"));
        lastVisit = XMLUtils.attributeDate(element, "lastVisit",
                Backend.DATE_TIME_FORMATTER);

        viewGuests = XMLUtils.attributeBoolean(element, "viewGuests");
        viewWhoFavouriteMe = XMLUtils.attributeBoolean(element, "viewWhoFavMe");
        viewWhoLikesMeWantDate = XMLUtils.attributeBoolean(element, "viewWhoLikesMe");
        viewLikers = XMLUtils.attributeBoolean(element, "viewLikers");
        myFavourite = XMLUtils.attributeBoolean(element, "myFavourite");
        addTime = XMLUtils.attributeDate(element, "addTime", Backend.DATE_TIME_FORMATTER);

        totalMessages = XMLUtils.attributeInt(element, "totalMessages");

        // Same fallback as fromJson: a 0 from newMessagesCount defers to newMessages.
        newMessages = XMLUtils.attributeInt(element, "newMessagesCount");
        if (newMessages == 0) {
            newMessages = XMLUtils.attributeInt(element, "newMessages");
        }
        lastMessageDate = XMLUtils.attributeDate(element, "lastMessage",
                Backend.DATE_TIME_FORMATTER);

        premium = XMLUtils.attributeBoolean(element, "premium");

        Element statusElement = XMLUtils.element(element, "status");
        // The status text must be the element's first child, because getNodeValue returns null
        // when that child is an element; an empty status element leaves both status fields
        // unchanged.
        if (statusElement != null && statusElement.hasChildNodes()) {
            status = statusElement.getFirstChild().getNodeValue();
            statusDate = XMLUtils.attributeDate(statusElement, "date",
                    Backend.DATE_TIME_FORMATTER);
        }

        // Every element child of photos becomes an Image, whatever its tag; the node-type check
        // skips text nodes such as the whitespace between tags.
        Node photosNode = XMLUtils.element(element, "photos");
        if (photosNode != null) {
            photos = new ArrayList<Image>();
            NodeList nodes = photosNode.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element imageElement = (Element)node;
                    Image image = new Image();
                    image.fromXml(imageElement);
                    photos.add(image);
                }
            }
        }

        photosCount = XMLUtils.attributeInt(element, "photosCount");
        giftsCount = XMLUtils.attributeInt(element, "giftsCount");
        rating = XMLUtils.attributeInt(element, "rating");
        inBlackList = XMLUtils.attributeBoolean(element, "inBlackList");
        ethnicity = Ethnicity.fromCode(XMLUtils.attributeInt(element, "ethnicity"));
        lookAtMeBadge = XMLUtils.attributeInt(element, "lookAtMeBadge");

        // Rating attributes
        String voteRatingStr = element.getAttribute("voteRating");
        // getAttribute gives an empty string, never null, when voteRating is absent; parseFloat
        // rejects that string and the catch keeps the old rating.
        if (voteRatingStr != null) {
            try {
                voteRating = Float.parseFloat(voteRatingStr);
            } catch (NumberFormatException e) {}
        }
        voteCount = XMLUtils.attributeInt(element, "voteCount");
        currentVote = XMLUtils.attributeInt(element, "currentVote");

        Element tariffPlanElement = XMLUtils.element(element, "tariffPlan");
        if (tariffPlanElement != null) {
            tariffPlan = new TariffPlan();
            tariffPlan.fromXml(tariffPlanElement);
        }

        Element extendedProfileElement = XMLUtils.element(element, "extendedProfile");
        if (extendedProfileElement != null) {
            extendedVersion = extendedProfileElement.getAttribute("version");
            // A new list is created before filling, so an extendedProfile element without field
            // children still leaves an empty list rather than null.
            extendedFields = new ArrayList<ExtendedField>();
            XMLUtils.fillXMLableList(extendedProfileElement, "field",
                    extendedFields, new ExtendedField());
        }

        Element likes = XMLUtils.element(element, "likes");
        if (likes != null) {
            numLikes = XMLUtils.attributeInt(likes, "count");
            liked = XMLUtils.attributeBoolean(likes, "liked");
        }

        Element counters = XMLUtils.element(element, "counters");
        if (counters != null) {
            numGuests = XMLUtils.attributeInt(counters, "guests");
            numFavoritesMe = XMLUtils.attributeInt(counters, "favsMe");
            numLikers = XMLUtils.attributeInt(counters, "likers");
        }

        // Any element child counts as a deleted photo, and the list is reversed as in fromJson so
        // the last listed child comes first.
        Node deletedPhotosNode = XMLUtils.element(element, "deletedPhotos");
        if (deletedPhotosNode != null) {
            deletedPhotos = new ArrayList<Image>();
            NodeList nodes = deletedPhotosNode.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element imageElement = (Element)node;
                    Image image = new Image();
                    image.fromXml(imageElement);
                    deletedPhotos.add(image);
                }
            }
            if (deletedPhotos.size() > 1) {
                Collections.reverse(deletedPhotos);
            }
        }
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public Date getAddTime() {
        return addTime;
    }

    /**
     * Computes whole years by subtracting the birth day, month and year fields from today's date
     * with Calendar arithmetic, letting borrows across months and years leave the completed age in
     * the year field. Example: born on day 20 of month index 7 in year Y, today day 10 of month
     * index 5 in Y+24: minus 20 days lands in month 4, minus 7 months lands in month 9 of Y+23,
     * and minus Y leaves 23. Without a birthday it returns -1, and setBirthday never clears the
     * cached value.
     */
    public int getAge() {
        if (age == -1 && birthday != null) {
            int day, mounth, year;
            // The same Calendar, in the default time zone, reads the birthday fields and then is
            // reset to now for the subtraction.
            Calendar c = Calendar.getInstance();
            c.setTime(birthday);
            day = c.get(Calendar.DAY_OF_MONTH);
            mounth = c.get(Calendar.MONTH);
            year = c.get(Calendar.YEAR);
            c.setTimeInMillis(System.currentTimeMillis());
            c.add(Calendar.DAY_OF_MONTH, -day);
            c.add(Calendar.MONTH, -mounth);
            c.add(Calendar.YEAR, -year);
            age = c.get(Calendar.YEAR);
        }
        return age;
    }

    /**
     * Built once from the name, a comma and a space, then getAge(): age 23 gives the name followed
     * by ", 23", and with no birthday the suffix is -1. The label stays null while the name is
     * empty, and later setName calls do not rebuild it.
     */
    public String getAgedName() {
        if (agedName == null && !TextUtils.isEmpty(name)) {
            agedName = name + ", " + getAge();
        }
        return agedName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * Prefers the large URL of the first photo and falls back to avatarUrl only when no photos are
     * loaded.
     */
    public String getBestAvatarUrl() {
        String avatar;
        if (photos != null && photos.size() > 0) {
            avatar = photos.get(0).getLargeUrl();
        } else {
            avatar = getAvatarUrl();
        }
        return avatar;
    }

    public String getBigAvatarUrl() {
        return bigAvatarUrl;
    }

    public Date getBirthday() {
        return birthday;
    }

    public int getCurrentVote() {
        return currentVote;
    }

    public List<Image> getDeletedPhotos() {
        return deletedPhotos;
    }

    public long getDistance() {
        return distance;
    }

    public Ethnicity getEthnicity() {
        return ethnicity;
    }

    public List<ExtendedField> getExtendedFields() {
        return extendedFields;
    }

    public String getExtendedVersion() {
        return extendedVersion;
    }

    public Gender getGender() {
        return gender;
    }

    public List<Gift> getGifts() {
        return gifts;
    }

    public int getGiftsCount() {
        return giftsCount;
    }

    public int getHeight() {
        return height;
    }

    public long getId() {
        return id;
    }

    public Gender getInterestedIn() {
        return interestedIn;
    }

    public Date getLastMessageDate() {
        return lastMessageDate;
    }

    public Date getLastVisit() {
        return lastVisit;
    }

    public String getLocation() {
        return location;
    }

    public int getLookAtMeSumBid() {
        return lookAtMeSumBid;
    }

    public String getName() {
        return name;
    }

    public int getNewMessages() {
        return newMessages;
    }

    public int getNumFavoritesMe() {
        return numFavoritesMe;
    }

    public int getNumGuests() {
        return numGuests;
    }

    public int getNumLikers() {
        return numLikers;
    }
    public int getNumLikes() {
        return numLikes;
    }

    public OnlineStatus getOnlineStatus() {
        return onlineStatus;
    }

    /**
     * Returns the field itself, so changes made by the caller alter this User; once this call
     * creates the list, getPhotosCount still reports photosCount while the list is empty.
     */
    public List<Image> getPhotos() {
        if (photos == null) {
            /*
             * Make an empty list for the following operations.
             */
            photos = new ArrayList<Image>();
        }
        return photos;
    }

    /**
     * The loaded list's size wins when it is non-empty, otherwise the server-sent photosCount is
     * used: 3 loaded photos give 3 even if photosCount is 7, and an empty list gives 7.
     */
    public int getPhotosCount() {
        if (photos != null) {
            int size = photos.size();
            if (size > 0) {
                return size;
            }
        }
        return photosCount;
    }

    public int getRating() {
        return rating;
    }

    public String getStatus() {
        return status;
    }

    public Date getStatusDate() {
        return statusDate;
    }

    public TariffPlan getTariffPlan() {
        return tariffPlan;
    }

    public int getTotalMessages() {
        return totalMessages;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public float getVoteRating() {
        return voteRating;
    }

    /**
     * Folds the 64-bit id into 32 bits by XOR of its high and low halves, consistent with equals
     * comparing only id.
     */
    @Override
    public int hashCode() {
        return (int)(id ^ (id >>> 32));
    }

    /**
     * Only the counter moves; the gifts list is untouched.
     */
    public void incrementGiftsCount() {
        giftsCount++;
    }

    public void incrementLookAtMeSumBid(int increment) {
        lookAtMeSumBid += increment;
    }

    /**
     * Only null and the literal "<N/A>" count as empty; an empty string, which both parsers store
     * when location is missing, does not.
     */
    public boolean isEmptyLocation() {
        return location == null || "<N/A>".equals(location);
    }

    /**
     * Set only through setFullyLoaded; neither parser changes it.
     */
    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public boolean isInBlackList() {
        return inBlackList;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isMan() {
        return gender == Gender.MAN;
    }

    public boolean isMyFavourite() {
        return myFavourite;
    }

    public boolean isNewMark() {
        return newMark;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isViewGuests() {
        return viewGuests;
    }

    public boolean isViewLikers() {
        return viewLikers;
    }

    public boolean isViewWhoFavouriteMe() {
        return viewWhoFavouriteMe;
    }

    public boolean isViewWhoLikesMeWantDate() {
        return viewWhoLikesMeWantDate;
    }

    /**
     * Derived from lookAtMeBadge rather than stored as a flag.
     */
    public boolean isVip() {
        return lookAtMeBadge > 0;
    }

    public void resetNewMessages() {
        newMessages = 0;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setCurrentVote(int currentVote) {
        this.currentVote = currentVote;
    }

    public void setEthnicity(Ethnicity ethnicity) {
        this.ethnicity = ethnicity;
    }

    public void setFullyLoaded(boolean fullyLoaded) {
        this.fullyLoaded = fullyLoaded;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setInterestedIn(Gender interestedIn) {
        this.interestedIn = interestedIn;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLookAtMeSumBid(int lookAtMeSumBid) {
        this.lookAtMeSumBid = lookAtMeSumBid;
    }

    public void setMyFavourite(boolean myFavourite) {
        this.myFavourite = myFavourite;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNewMark(boolean newMark) {
        this.newMark = newMark;
    }

    public void setNewMessages(int newMessages) {
        this.newMessages = newMessages;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setViewGuests(boolean viewGuests) {
        this.viewGuests = viewGuests;
    }

    public void setViewLikers(boolean viewLikers) {
        this.viewLikers = viewLikers;
    }

    public void setViewWhoFavouriteMe(boolean viewWhoFavouriteMe) {
        this.viewWhoFavouriteMe = viewWhoFavouriteMe;
    }

    public void setViewWhoLikesMeWantDate(boolean viewWhoLikesMeWantDate) {
        this.viewWhoLikesMeWantDate = viewWhoLikesMeWantDate;
    }

    /**
     * Raises the badge to at least 1 without lowering a larger value: 0 becomes 1 and 3 stays 3.
     */
    public void setVip() {
        lookAtMeBadge = Math.max(1, lookAtMeBadge);
    }

    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    public void setVoteRating(float voteRating) {
        this.voteRating = voteRating;
    }

    /**
     * Flips the local flag only; nothing else in the object changes.
     */
    public void toggleInBlackList() {
        inBlackList = !inBlackList;
    }

    /**
     * Flips liked and leaves numLikes as it was.
     */
    public void toggleLiked() {
        liked = !liked;
    }

    /**
     * Supplies a blank User with id 0, in the same way as the nested types' create methods.
     */
    @Override
    public User create() {
        return new User();
    }

}
