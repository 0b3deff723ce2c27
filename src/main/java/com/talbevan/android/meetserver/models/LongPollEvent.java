/*
 * Holds one event from the long-poll channel and fills it from either a JSON object or an XML
 * element. The type string picks which fields get filled. Both parsers run the same if/else chain
 * over the is-predicates and fill only the fields for that type. Fields the chosen branch does not
 * touch keep their earlier value, which for a fresh instance is null, 0 or an empty type. Callers
 * read the result through the type predicates and the getters.
 */
package com.talbevan.android.meetserver.models;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class LongPollEvent implements JSONable, XMLable {
	
	/**
	 * Each constant is the name used on the wire: the single top-level key of a JSON event, or the
	 * node name of an XML event element.
	 */
	public static final String TYPE_ANOTHER_LONG_POLL = "anotherLongPoll";
	public static final String TYPE_CLIENT_CLOSED = "clientClosed";
	public static final String TYPE_NO_SESSION = "noSession";
	public static final String TYPE_THROW_USER = "throwUser";
	public static final String TYPE_TIME_OUT = "timeOut";
	public static final String TYPE_NEW_MESSAGE = "newMessage";
	public static final String TYPE_SERVICE_ORDERED = "serviceOrdered";
	public static final String TYPE_SERVICE_EXPIRED = "serviceExpired";
	public static final String TYPE_SYSTEM_MESSAGE = "systemMessage";
	public static final String TYPE_SENT_GIFT = "sentGift";
	public static final String TYPE_PURCHASE = "purchasePoints";
	public static final String TYPE_FAV_ME = "userFavMe";
	public static final String TYPE_WATCH_ME = "userWatchMe";
	public static final String TYPE_LIKE_ME = "userLikeMe";
	public static final String TYPE_UNDER_MAINTENANCE = "serverUnderMaintenance";
	public static final String TYPE_NEW_WISH = "newWish";
	public static final String TYPE_REMOVE_WISH = "removeWish";
	public static final String TYPE_RENEW_PUSH_TOKEN = "renewPushToken";
	public static final String TYPE_INFO_MESSAGE = "infoMessage";
	public static final String TYPE_POPUP_DIALOG = "dialog";
	public static final String TYPE_POPUP_NOTIFICATION = "popupNotification";
	public static final String TYPE_NEW_BUZZ = "newBuzz";
	public static final String TYPE_FREEPOINTS = "freepoints";
	public static final String TYPE_WANT_DATE_NEW_MATCH = "newEncounterMatch";
	public static final String TYPE_WANT_DATE_MATCH_NOTIFICATION = "encounterMatch";
	public static final String TYPE_CONTACT_READ_CHAT = "contactReadChat";
	public static final String TYPE_COUNTERS = "counters";
	public static final String TYPE_NO_PHOTOS = "noPhotos";
	
	/**
	 * Every entry here is also one of the TYPE_ constants declared above.
	 */
	public static final String[] TYPES = { TYPE_ANOTHER_LONG_POLL, TYPE_CLIENT_CLOSED,
		TYPE_NO_SESSION, TYPE_THROW_USER, TYPE_TIME_OUT, TYPE_NEW_MESSAGE, TYPE_SERVICE_ORDERED,
		TYPE_SERVICE_EXPIRED, TYPE_SYSTEM_MESSAGE, TYPE_SENT_GIFT, TYPE_PURCHASE, TYPE_FAV_ME,
		TYPE_WATCH_ME, TYPE_LIKE_ME, TYPE_UNDER_MAINTENANCE, TYPE_INFO_MESSAGE, TYPE_POPUP_NOTIFICATION, TYPE_NEW_BUZZ, TYPE_FREEPOINTS,
		TYPE_WANT_DATE_NEW_MATCH, TYPE_WANT_DATE_MATCH_NOTIFICATION, TYPE_CONTACT_READ_CHAT, 
		TYPE_COUNTERS, TYPE_NO_PHOTOS, TYPE_NEW_WISH, TYPE_REMOVE_WISH, TYPE_RENEW_PUSH_TOKEN };
	
	/**
	 * Each entry here also appears in TYPES.
	 */
	public static final String[] NOTIFICATION_TYPES = { TYPE_SYSTEM_MESSAGE, TYPE_SENT_GIFT,
		TYPE_PURCHASE, TYPE_FAV_ME, TYPE_WATCH_ME, TYPE_LIKE_ME, TYPE_INFO_MESSAGE,
		TYPE_WANT_DATE_MATCH_NOTIFICATION };
	
	/**
	 * Null until it is set by the one-argument constructor, by create(), or by parsing. While it
	 * is null, fromJson takes the type from the wrapper key.
	 */
	private String type;
	/**
	 * Filled only for newMessage events, from the payload's "contactId" key (XML: "contactId"
	 * child). contactReadChat events use contactId instead.
	 */
	private long messageFromId;
	private Message message;
	private User contact;
	private Date date;
	private Gift gift;
	/**
	 * Both counters stay 0 when the event has no matching wrapper object or element.
	 */
	private int numUnreadMessages;
	private int numContactUnreadMessages;
	private String serviceName;
	private int points;
	private String href;
	private String messageText;
	private String avatarUrl;
	private int buzzEventsCount;
	private Freepoints freepoints;
	private MatchUser matchUser;
	private long contactId;
	private Counters counters;
	private Wish wish;
	private PopupDialogMessage popupDialogMessage;
	private PopupNotificationMessage popupNotificationMessage;

	public LongPollEvent() {
	}
	
	/**
	 * A type given here makes fromJson treat its argument as the bare payload, with no unwrapping
	 * step.
	 */
	public LongPollEvent(String type) {
		this.type = type;
	}

	/**
	 * Every predicate calls equals on the constant, so a null type gives false instead of
	 * throwing.
	 */
	public boolean isAnotherLongPoll() {
		return TYPE_ANOTHER_LONG_POLL.equals(type);
	}

	public boolean isClientClosed() {
		return TYPE_CLIENT_CLOSED.equals(type);
	}

	public boolean isNewMessage() {
		return TYPE_NEW_MESSAGE.equals(type);
	}

	public boolean isNoSession() {
		return TYPE_NO_SESSION.equals(type);
	}

	public boolean isServiceOrdered() {
		return TYPE_SERVICE_ORDERED.equals(type);
	}

	public boolean isServiceExpired() {
		return TYPE_SERVICE_EXPIRED.equals(type);
	}

	public boolean isThrowUser() {
		return TYPE_THROW_USER.equals(type);
	}

	public boolean isTimeOut() {
		return TYPE_TIME_OUT.equals(type);
	}

	public boolean isUnderMaintenance() {
		return TYPE_UNDER_MAINTENANCE.equals(type);
	}
	
	public boolean isSystemMessage() {
		return TYPE_SYSTEM_MESSAGE.equals(type);
	}
	
	public boolean isGiftReceived() {
		return TYPE_SENT_GIFT.equals(type);
	}
	
	public long getMessageFromId() {
		return messageFromId;
	}
	
	public Message getMessage() {
		return message;
	}
	
	public User getContact() {
		return contact;
	}
	
	public Date getDate() {
		return date;
	}
	
	public Gift getGift() {
		return gift;
	}

	public boolean isPointPurchased() {
		return TYPE_PURCHASE.equals(type);
	}
	
	public boolean isFavoriteMe() {
		return TYPE_FAV_ME.equals(type);
	}

	public boolean isWatchMe() {
		return TYPE_WATCH_ME.equals(type);
	}

	public boolean isLikeMe() {
		return TYPE_LIKE_ME.equals(type);
	}

	public boolean isInfoMessage() {
		return TYPE_INFO_MESSAGE.equals(type);
	}
	
	public boolean isPopupDialog() {
		return TYPE_POPUP_DIALOG.equals(type);
	}

	public boolean isPopupNotifcation() {
		return TYPE_POPUP_NOTIFICATION.equals(type);
	}
	
	public boolean isNewBuzz() {
		return TYPE_NEW_BUZZ.equals(type);
	}
	
	public boolean isFreepoints() {
		return TYPE_FREEPOINTS.equals(type);
	}
	
	
	public boolean isWantDateNewMatch() {
		return TYPE_WANT_DATE_NEW_MATCH.equals(type);
	}

	public boolean isWantDateMatchNotification() {
		return TYPE_WANT_DATE_MATCH_NOTIFICATION.equals(type);
	}
	
	public boolean isNewWish() {
		return TYPE_NEW_WISH.equals(type);
	}
	
	public boolean isRemoveWish() {
		return TYPE_REMOVE_WISH.equals(type);
	}

	public boolean isRenewPushToken() {
		return TYPE_RENEW_PUSH_TOKEN.equals(type);
	}
	
	public boolean isNoPhotos() {
		return TYPE_NO_PHOTOS.equals(type);
	}
	
	public boolean isContactReadChat() {
		return TYPE_CONTACT_READ_CHAT.equals(type);
	}
	
	public boolean isCounters() {
		return TYPE_COUNTERS.equals(type);
	}
	
	public int getPoints() {
		return points;
	}

	public String getHref() {
		return href;
	}

	public String getMessageText() {
		return messageText;
	}

	public String getServiceName() {
		return serviceName;
	}
	
	public String getAvatarUrl() {
		return avatarUrl;
	}
	
	public int getBuzzEventsCount() {
		return buzzEventsCount;
	}
	
	public Freepoints getFreepoints() {
		return freepoints;
	}
	
	public MatchUser getMatchUser() {
		return matchUser;
	}
	
	public long getContactId() {
		return contactId;
	}
	
	public int getNumUnreadMessages() {
		return numUnreadMessages;
	}
	
	public int getNumContactUnreadMessages() {
		return numContactUnreadMessages;
	}

	public Counters getCounters() {
		return counters;
	}
	
	public Wish getWish() { return wish; }
	
	public PopupDialogMessage getPopupDialogMessage() { return popupDialogMessage; }
	
	public PopupNotificationMessage getPopupNotificationMessage() { return popupNotificationMessage; }

	@Override
	public void fromJson(JSONObject json) {
		if (type==null) {
			// the event type is the single top-level key wrapping the payload
			JSONArray names = json.names();
			// Only the first name is used, so the wrapper is expected to have exactly one key.
			type = names.optString(0);
			json = json.optJSONObject(type);
		}
		// Types with no branch, such as anotherLongPoll or timeOut, end up with only the type set.
		if (isNewMessage()) {
			messageFromId = json.optLong("contactId");
			// message is assigned before the fill call, so it is non-null for every newMessage
			// event, even when the "message" key is absent.
			JSONUtils.fillJSONable(json, "message", message = new Message());
			JSONObject contactObject = json.optJSONObject("contact");
			if (contactObject!=null) {
				contact = new User();
				contact.fromJson(contactObject);
			}
			JSONObject unreadMessagesObject = json.optJSONObject("unreadMessages");
			// The counter sits in a wrapper object, e.g. {"unreadMessages":{"@count":4}} gives
			// numUnreadMessages 4.
			if (unreadMessagesObject!=null) 
				numUnreadMessages = unreadMessagesObject.optInt("@count");
			// Reuses contactObject for the second counter's wrapper object.
			contactObject = json.optJSONObject("contactUnreadMessages");
			if (contactObject!=null) 
				numContactUnreadMessages = contactObject.optInt("@count");
		} else if (isServiceOrdered() || isServiceExpired()) {
			// Keys starting with "@" match the XML attributes that fromXml reads. optString
			// returns "" when the key is absent.
			serviceName = json.optString("@serviceName");
		} else if (isSystemMessage()) {
			messageText = json.optString("@message");
			date = JSONUtils.fromJsonDate(json, "@date", Backend.DATE_TIME_FORMATTER);
		} else if (isGiftReceived()) {
			date = JSONUtils.fromJsonDate(json, "@date", Backend.DATE_TIME_FORMATTER);
			JSONUtils.fillJSONable(json, "gift", gift = new Gift());
		} else if (isPointPurchased()) {
			date = JSONUtils.fromJsonDate(json, "@date", Backend.DATE_TIME_FORMATTER);
			points = json.optInt("points");
			messageText = json.optString("@message");
			href = json.optString("@href");
		} else if (isFavoriteMe()) {
			date = JSONUtils.fromJsonDate(json, "@date", Backend.DATE_TIME_FORMATTER);
			// isNull is true both for a missing key and for JSON null, so contact stays unset in
			// either case.
			if (!json.isNull("user")) {
				JSONUtils.fillJSONable(json, "user", contact = new User());
			}
			JSONObject avatarObject = json.optJSONObject("avatar");
			if (avatarObject!=null) {
				avatarUrl = avatarObject.optString("@avatarUrl");
			}
		} else if (isWatchMe()) {
			date = JSONUtils.fromJsonDate(json, "@date", Backend.DATE_TIME_FORMATTER);
			if (!json.isNull("user")) {
				JSONUtils.fillJSONable(json, "user", contact = new User());
			}
			JSONObject avatarObject = json.optJSONObject("avatar");
			if (avatarObject!=null) {
				avatarUrl = avatarObject.optString("@avatarUrl");
			}
		} else if (isLikeMe()) {
			date = JSONUtils.fromJsonDate(json, "@date", Backend.DATE_TIME_FORMATTER);
			if (!json.isNull("user")) {
				JSONUtils.fillJSONable(json, "user", contact = new User());
			}
			JSONObject avatarObject = json.optJSONObject("avatar");
			if (avatarObject!=null) {
				avatarUrl = avatarObject.optString("@avatarUrl");
			}
		} else if (isInfoMessage()) {
			messageText = json.optString("@message");
			date = JSONUtils.fromJsonDate(json, "@date", Backend.DATE_TIME_FORMATTER);
		} else if (isPopupDialog()) {
			// The popup reads the event payload itself, not a nested object.
			popupDialogMessage = new PopupDialogMessage();
			popupDialogMessage.fromJson(json);
		} else if (isPopupNotifcation()) {
			popupNotificationMessage = new PopupNotificationMessage();
			popupNotificationMessage.fromJson(json);
		} else if (isNewBuzz()) {
			buzzEventsCount = json.optInt("@count");
		} else if (isFreepoints()) {
			freepoints = new Freepoints();
			freepoints.fromJson(json);
		} else if (isWantDateMatchNotification()) {
			date = JSONUtils.fromJsonDate(json, "@date", Backend.DATE_TIME_FORMATTER);
			matchUser = new MatchUser();
			matchUser.fromJson(json);
			JSONObject avatarObject = json.optJSONObject("avatar");
			if (avatarObject!=null) {
				avatarUrl = avatarObject.optString("@avatarUrl");
			}
		} else if (isContactReadChat()) {
			// This fills contactId, not messageFromId, even though the key name is the same apart
			// from the "@".
			contactId = json.optLong("@contactId");
		} else if (isCounters()) {
			// Counters is built with -1 and then filled from the whole payload.
			counters = new Counters(-1);
			counters.fromJson(json);
		} else if (isNewWish() || isRemoveWish()) {
			// newWish and removeWish share one layout. wish stays null when there is no "wish"
			// object.
			JSONObject wishObject = json.optJSONObject("wish");
			if (wishObject!=null) {
				wish = new Wish();
				wish.fromJson(wishObject);
			}
		}
	}

	/**
	 * The type always comes from the element's node name and overwrites any earlier value. No
	 * unwrapping is done, so the element passed in must already be the event element.
	 */
	@Override
	public void fromXml(Element element) {
		type = element.getNodeName();
		if (isNewMessage()) {
			messageFromId = XMLUtils.elementLong(element, "contactId");
			XMLUtils.fillXMLable(element, "message", message = new Message());
			Element contactElement = XMLUtils.element(element, "contact");
			if (contactElement!=null) {
				contact = new User();
				contact.fromXml(contactElement);
			}
			Element unreadMessagesElement = XMLUtils.element(element, "unreadMessages");
			if (unreadMessagesElement!=null) 
				numUnreadMessages = XMLUtils.attributeInt(unreadMessagesElement, "count");
			contactElement = XMLUtils.element(element, "contactUnreadMessages");
			if (contactElement!=null) 
				numContactUnreadMessages = XMLUtils.attributeInt(contactElement, "count");
		} else if (isServiceOrdered() || isServiceExpired()) {
			serviceName = element.getAttribute("serviceName");
		} else if (isSystemMessage()) {
			messageText = element.getAttribute("message");
			date = XMLUtils.attributeDate(element, "date", Backend.DATE_TIME_FORMATTER);
		} else if (isGiftReceived()) {
			date = XMLUtils.attributeDate(element, "date", Backend.DATE_TIME_FORMATTER);
			XMLUtils.fillXMLable(element, "gift", gift = new Gift());
		} else if (isPointPurchased()) {
			date = XMLUtils.attributeDate(element, "date", Backend.DATE_TIME_FORMATTER);
			points = XMLUtils.attributeInt(element, "points");
			messageText = element.getAttribute("message");
			// A purchase element may carry a user child, which is parsed into contact.
			Element userElement = XMLUtils.element(element, "user");
			if (userElement!=null) {
				contact = new User();
				contact.fromXml(userElement);
			}
			href = element.getAttribute("href");
		} else if (isFavoriteMe()) {
			date = XMLUtils.attributeDate(element, "date", Backend.DATE_TIME_FORMATTER);
			Element userElement = XMLUtils.element(element, "user");
			if (userElement!=null) {
				contact = new User();
				contact.fromXml(userElement);
			}
			Element avatarElement = XMLUtils.element(element, "avatar");
			if (avatarElement!=null) {
				avatarUrl = avatarElement.getAttribute("avatarUrl");
			}
		} else if (isWatchMe()) {
			date = XMLUtils.attributeDate(element, "date", Backend.DATE_TIME_FORMATTER);
			Element userElement = XMLUtils.element(element, "user");
			if (userElement!=null) {
				contact = new User();
				contact.fromXml(userElement);
			}
			Element avatarElement = XMLUtils.element(element, "avatar");
			if (avatarElement!=null) {
				avatarUrl = avatarElement.getAttribute("avatarUrl");
			}
		} else if (isLikeMe()) {
			date = XMLUtils.attributeDate(element, "date", Backend.DATE_TIME_FORMATTER);
			Element userElement = XMLUtils.element(element, "user");
			if (userElement!=null) {
				contact = new User();
				contact.fromXml(userElement);
			}
			Element avatarElement = XMLUtils.element(element, "avatar");
			if (avatarElement!=null) {
				avatarUrl = avatarElement.getAttribute("avatarUrl");
			}
		} else if (isInfoMessage()) {
			messageText = element.getAttribute("message");
			date = XMLUtils.attributeDate(element, "date", Backend.DATE_TIME_FORMATTER);
		} else if (isPopupDialog()) {
			popupDialogMessage = new PopupDialogMessage();
			popupDialogMessage.fromXml(element);
		} else if (isPopupNotifcation()) {
			popupNotificationMessage = new PopupNotificationMessage();
			popupNotificationMessage.fromXml(element);
		} else if (isNewBuzz()) {
			buzzEventsCount = XMLUtils.attributeInt(element, "count");
		} else if (isFreepoints()) {
			freepoints = new Freepoints();
			freepoints.fromXml(element);
		} else if (isWantDateMatchNotification()) {
			date = XMLUtils.attributeDate(element, "date", Backend.DATE_TIME_FORMATTER);
			matchUser = new MatchUser();
			// The match is read from this same element, so its date, gender and user attributes
			// sit beside the event's own.
			matchUser.fromXml(element);
			Element avatarElement = XMLUtils.element(element, "avatar");
			if (avatarElement!=null) {
				avatarUrl = avatarElement.getAttribute("avatarUrl");
			}
		} else if (isContactReadChat()) {
			// Read as a long attribute, while newMessage reads contactId from a child element.
			contactId = XMLUtils.attributeLong(element, "contactId");
		} else if (isCounters()) {
			counters = new Counters(-1);
			counters.fromXml(element);
		} else if (isNewWish() || isRemoveWish()) {
			Element wishElement = XMLUtils.element(element, "wish");
			if (wishElement!=null) {
				wish = new Wish();
				wish.fromXml(wishElement);
			}
		}
	}

	/**
	 * The copy carries only the type, so a later fromJson on it skips the unwrapping step and
	 * reads its argument as the payload.
	 */
	@Override
	public LongPollEvent create() {
		LongPollEvent event = new LongPollEvent();
		event.type = type;
		return event;
	}
	
}
