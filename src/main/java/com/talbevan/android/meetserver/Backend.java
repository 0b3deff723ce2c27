/*
 * Client-side gateway to the meet server's HTTP API. Each public send method builds a command
 * object that is bound to this Backend, a caller's listener and a typed response object, adds form
 * fields under the key constants declared below, and sends it to a MeetUrl resolved against the
 * configured domain. Plain calls use OkHttpCommand. Chat media and photos go through
 * HttpUploadCommand, whose file name, size and MIME type come from the private content-resolver
 * helper at the end. Location lists and price lists use HttpVersionCommand, which also receives
 * the request cache manager, so setRequestCacheManager must run before those calls. Both OkHttp
 * clients share one CookieManager, and the cookie helpers read, restore or wipe that single store.
 */
package com.talbevan.android.meetserver;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.talbevan.android.meetserver.models.MatchUser;
import com.talbevan.android.meetserver.models.Message;
import com.talbevan.android.meetserver.models.PhotoComment;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.Wish;
import com.talbevan.android.meetserver.models.requests.LoginRequest;
import com.talbevan.android.meetserver.models.responses.AddPointsResponse;
import com.talbevan.android.meetserver.models.responses.AutoCompleteLocationResponse;
import com.talbevan.android.meetserver.models.responses.BidsResponse;
import com.talbevan.android.meetserver.models.responses.BuzzResponse;
import com.talbevan.android.meetserver.models.responses.ChatContactsResponse;
import com.talbevan.android.meetserver.models.responses.ChatResponse;
import com.talbevan.android.meetserver.models.responses.CheckMessageReadResponse;
import com.talbevan.android.meetserver.models.responses.FavouritesResponse;
import com.talbevan.android.meetserver.models.responses.FlirtsResponse;
import com.talbevan.android.meetserver.models.responses.GiftsResponse;
import com.talbevan.android.meetserver.models.responses.GuestsResponse;
import com.talbevan.android.meetserver.models.responses.LikersResponse;
import com.talbevan.android.meetserver.models.responses.LocationResponse;
import com.talbevan.android.meetserver.models.responses.LoginPhotosResponse;
import com.talbevan.android.meetserver.models.responses.LoginResponse;
import com.talbevan.android.meetserver.models.responses.LongPollResponse;
import com.talbevan.android.meetserver.models.responses.LookAtMeResponse;
import com.talbevan.android.meetserver.models.responses.McPointsPriceResponse;
import com.talbevan.android.meetserver.models.responses.MeetOfferWallResponse;
import com.talbevan.android.meetserver.models.responses.MessageResponse;
import com.talbevan.android.meetserver.models.responses.MoneyResponse;
import com.talbevan.android.meetserver.models.responses.NotificationsResponse;
import com.talbevan.android.meetserver.models.responses.PaymentInstructionResponse;
import com.talbevan.android.meetserver.models.responses.PaymentResponse;
import com.talbevan.android.meetserver.models.responses.PhotoCommentResponse;
import com.talbevan.android.meetserver.models.responses.PhotoCommentsResponse;
import com.talbevan.android.meetserver.models.responses.PhotoResponse;
import com.talbevan.android.meetserver.models.responses.PointsPriceResponse;
import com.talbevan.android.meetserver.models.responses.QiwiPointsPriceResponse;
import com.talbevan.android.meetserver.models.responses.SmsPointsPriceResponse;
import com.talbevan.android.meetserver.models.responses.UserLocationResponse;
import com.talbevan.android.meetserver.models.responses.UserProfileResponse;
import com.talbevan.android.meetserver.models.responses.ViewGiftsResponse;
import com.talbevan.android.meetserver.models.responses.WantDateLikesResponse;
import com.talbevan.android.meetserver.models.responses.WantDateMatchesResponse;
import com.talbevan.android.meetserver.models.responses.WantDateOpenMatchResponse;
import com.talbevan.android.meetserver.models.responses.WantDateUsersResponse;
import com.talbevan.android.meetserver.models.responses.WantDateVoteResponse;
import com.talbevan.android.meetserver.models.responses.WinkBombResponse;
import com.talbevan.android.meetserver.models.responses.WishesResponse;
import com.talbevan.android.meetserver.models.responses.WmPointsPriceResponse;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only connection-level state: the domain every URL is built from, two configured HTTP
 * clients with their shared cookie store, and the cache manager handed to versioned requests.
 * Every other value a request needs comes in through the send method's arguments.
 */
public class Backend {
    private static final String LOG_TAG = "Backend";

    public static final boolean DEBUG = false;

    /**
     * Static, so one instance is shared by every Backend and every caller; sendEditProfileCommand
     * uses it to turn a birthday Date into the year-month-day text the server receives.
     */
    public static final ThreadSafeDateFormat DATE_FORMATTER = new ThreadSafeDateFormat(
            "yyyy-MM-dd");
    /**
     * Same pattern style as DATE_FORMATTER, but the date and the time are joined by a literal T
     * and followed by a zone field. It is public and static for use outside this class, since no
     * send method here formats with it.
     */
    public static final ThreadSafeDateFormat DATE_TIME_FORMATTER = new ThreadSafeDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * The constants from here down to ID_PARAM are the form field names the server reads. Changing
     * a value changes the request sent on the wire for every method that uses it. The public ones
     * can also be referenced from other classes.
     */
    private static final String APP_PACKAGE_PARAM = "appPackage";
    /**
     * SENDFP_PARAM, TEXTFP_PARAM and PASTEFP_PARAM are attached by sendChatSendCommand, and only
     * when the matching count is greater than zero.
     */
    public static final String SENDFP_PARAM = "sfp";
    private static final String APP_LOCALE_PARAM = "appLocale";
    private static final String PARTNER_PARAM = "partner";
    private static final String USER_PARAM = "userId";
    private static final String COMMENT_PARAM = "commentId";
    public static final String TEXTFP_PARAM = "tfp";
    public static final String PASTEFP_PARAM = "pfp";
    /**
     * TOKEN_PARAM, ATTACHMENT_PARAM, AUDIO_META_PARAM and VIDEO_META_PARAM are the optional fields
     * of sendRecaptchaChatTokenCommand.
     */
    public static final String TOKEN_PARAM = "token";
    public static final String ATTACHMENT_PARAM = "attachmentId";
    private static final String FILE_PARAM = "fileId";
    public static final String AUDIO_META_PARAM = "audioMeta";
    public static final String VIDEO_META_PARAM = "videoMeta";
    private static final String GIPHY_PARAM = "giphyId";
    private static final String IMEI_PARAM = "imei";
    private static final String MESSAGE_PARAM = "message";
    private static final String TEXT_PARAM = "text";
    private static final String CONTACT_PARAM = "contactId";
    private static final String PHONE_PARAM = "phone";
    private static final String LOCALE_PARAM = "locale";
    private static final String FORCE_PARAM = "force";
    private static final String UID_PARAM = "uid";
    private static final String IMAGE_PARAM = "imageId";
    private static final String DEFAULT_IMAGE_PARAM = "defaultImageId";
    private static final String INTERESTED_PARAM = "interestedIn";
    private static final String GENDER_PARAM = "gender";
    private static final String AGE_FROM_PARAM = "ageFrom";
    private static final String AGE_TO_PARAM = "ageTo";
    private static final String BIRTHDAY_PARAM = "birthday";
    private static final String HEIGHT_PARAM = "height";
    /**
     * Sent by sendSearchCommand as the text "true" or "false", built with Boolean.toString rather
     * than a boolean overload.
     */
    private static final String ONLINE = "online";
    private static final String COUNTRY_PARAM = "countryId";
    private static final String STATE_PARAM = "regionId";
    private static final String CITY_PARAM = "cityId";
    private static final String EXTENDED_PROFILE_PARAM = "extendedProfile";
    private static final String ETHNICITY_PARAM = "ethnicity";
    private static final String LATITUDE_PARAM = "latitude";
    private static final String LONGITUDE_PARAM = "longitude";
    private static final String FROM_PARAM = "fromIndex";
    private static final String COUNT_PARAM = "count";
    private static final String OFFSET_PARAM = "offset";
    private static final String MATCH_PARAM = "matchId";
    private static final String GIFT_PARAM = "giftId";
    private static final String SEARCH_TYPE_PARAM = "searchType";
    private static final String DISTANCE_UNIT = "distanceUnit";
    private static final String FILTER_PARAM = "filter";
    private static final String PRODUCT_PARAM = "productId";
    private static final String ORDER_NUMBER_PARAM = "orderNumber";
    private static final String RAW_JSON_PARAM = "rawJson";
    private static final String LOCATION_PARAM = "location";
    private static final String RADIUS_PARAM = "radius";
    private static final String DISABLED_PARAM = "disabled";
    private static final String PAGE_PARAM = "page";
    private static final String GROUP_PARAM = "group";
    private static final String GROUP_SIZE_PARAM = "groupSize";
    private static final String PER_PAGE_PARAM = "perPage";
    /**
     * Field carrying the vote string in sendVoteCommand; the caller chooses the value.
     */
    private static final String WANT_DATE_PARAM = "wantDate";
    private static final String WISH_TYPE_PARAM = "wishType";
    private static final String WISH_PARAM = "wishId";
    private static final String VOTE_RATING_PARAM = "points";
    private static final String LOGIN_PARAM = "login";
    private static final String PROVIDER_PARAM = "provider";
    private static final String PURSE_PARAM = "purse";
    private static final String STATUS_PARAM = "statusText";
    private static final String CAUSE_PARAM = "cause";
    private static final String NAME_PARAM = "name";
    private static final String LIST_PHOTOS_PARAM = "listPhotos";
    /**
     * Like ONLINE, the with-photo flag is sent as the text "true" or "false".
     */
    private static final String WITH_PHOTO = "withPhoto";

    private static final String PURCHASE_TOKEN_PARAM = "purchaseToken";

    private static final String LAST_GIFTS_PARAM = "lastGifts";
    private static final String FULL_EXTENDED_PROFILE_PARAM = "fullExtendedProfile";
    private static final String DEVICE_PARAM = "deviceId";
    private static final String ID_PARAM = "id";

    /**
     * Stored only so getUserAgent can return it. No request in this class sets it directly, and
     * sendErrorCommand and sendInstallRegistrationCommand send their own userAgent argument.
     */
    private final String userAgent;
    /**
     * Base host passed to MeetUrl.toString for every endpoint, so one Backend always talks to a
     * single server.
     */
    private final String domain;
    /**
     * Kept only for getStrippedDomain; no request built here reads it.
     */
    private final String strippedDomain;
    /**
     * Client for ordinary requests, with short timeouts and a connection pool shared by all the
     * command objects that reach it through getHttpClient.
     */
    private final OkHttpClient httpClient;
    /**
     * Separate client for the long-poll request, so that a reply held open for minutes neither
     * hits the short read timeout nor occupies the pool used by ordinary calls.
     */
    private final OkHttpClient longPollClient;
    /**
     * Not final and null until setRequestCacheManager runs. Versioned commands copy whatever it
     * holds at the moment they are built, so a later change affects only later calls.
     */
    private RequestCacheManager requestCacheManager;
    /**
     * Public so other classes can build queries with the same field name sendAutocompleteCommand
     * uses.
     */
    public static final String QUERY_PARAM = "query";

    /**
     * Builds both clients and does no network work. The domain is fixed for the life of the
     * object. The user agent and stripped domain are only stored for the getters.
     */
    public Backend(String domain, String userAgent, String strippedDomain) {
        this.domain = domain;
        this.strippedDomain = strippedDomain;
        this.userAgent = userAgent;

        httpClient = new OkHttpClient();
        // Keeps up to 3 idle connections for 5 minutes each: TimeUnit.MILLISECONDS.convert(5,
        // MINUTES) yields 300000, the keep-alive time in milliseconds this ConnectionPool
        // constructor expects.
        httpClient.setConnectionPool(new ConnectionPool(3, TimeUnit.MILLISECONDS
                .convert(5, TimeUnit.MINUTES)));
        // Requests that take longer than 20 seconds to connect or to deliver data fail, which
        // bounds how long a listener waits on a stalled server.
        httpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        httpClient.setReadTimeout(20, TimeUnit.SECONDS);
        // Restricting the protocol list to HTTP/1.1 keeps OkHttp from negotiating SPDY or HTTP/2
        // with the server.
        httpClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        // ACCEPT_ALL stores cookies from any host, so the session cookie the server sets after
        // login is kept and sent on every later request.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        httpClient.setCookieHandler(cookieManager);

        // Long-poll client: one idle connection is enough, because the server holds a single
        // outstanding poll open.
        longPollClient = new OkHttpClient();
        longPollClient.setConnectionPool(new ConnectionPool(1, TimeUnit.MILLISECONDS
                .convert(5, TimeUnit.MINUTES)));
        longPollClient.setConnectTimeout(20, TimeUnit.SECONDS);
        // A 30-minute read timeout lets the server hold the poll open until it has an event to
        // push, without the client giving up after 20 seconds.
        longPollClient.setReadTimeout(30, TimeUnit.MINUTES);
        longPollClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        // Shares the very same CookieManager instance as httpClient, so the poll carries the
        // logged-in session, and clearCookies or setCookies on httpClient's handler affects both
        // clients.
        longPollClient.setCookieHandler(cookieManager);
    }

    /**
     * Wipes every cookie in the shared store, which also logs the long-poll client out because it
     * uses the same manager. The cast holds because the constructor installed a CookieManager.
     */
    public void clearCookies() {
        CookieManager cookieManager = (CookieManager) httpClient.getCookieHandler();
        cookieManager.getCookieStore().removeAll();
    }

    /**
     * Returns one "name=value" string per stored cookie, in the order the store lists them. With
     * no cookies the array is empty. Domain, path and expiry are dropped, so the result suits
     * headers or logging, not persistence.
     */
    public String[] getAllCookies() {
        final CookieManager cookieManager = (CookieManager) httpClient.getCookieHandler();
        final List<HttpCookie> storedCookies = cookieManager.getCookieStore().getCookies();
        // The array length is taken from the snapshot list, so the loop below only indexes that
        // same list.
        final String[] cookies = new String[storedCookies.size()];

        for (int i = 0; i < cookies.length; i++) {
            HttpCookie cookie = storedCookies.get(i);
            cookies[i] = cookie.getName() + "=" + cookie.getValue();
        }
        return cookies;
    }

    /**
     * Exposes the configured client so command objects built with this Backend can execute through
     * it and share its pool and cookies.
     */
    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Counterpart of getHttpClient for the long-running poll, with the 30-minute read timeout set
     * in the constructor.
     */
    public OkHttpClient getLongPollClient() {
        return longPollClient;
    }

    /**
     * Converts each stored cookie through SerializableCookie.create so the session can be saved
     * and later restored with setCookies. The list is pre-sized to the cookie count, and an empty
     * store gives an empty list.
     */
    public List<SerializableCookie> getSerializableCookies() {
        final CookieManager cookieManager = (CookieManager) httpClient.getCookieHandler();
        final List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
        final List<SerializableCookie> serializableCookies = new ArrayList<SerializableCookie>(
                cookies.size());
        for (HttpCookie cookie : cookies) {
            serializableCookies.add(SerializableCookie.create(cookie));
        }
        return serializableCookies;
    }

    public String getStrippedDomain() {
        return strippedDomain;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * The PhotoComment object is handed to the response so the reply can be tied to the comment
     * the user just wrote. Only its text is sent, together with the photo owner's user id and the
     * photo id.
     */
    public void sendAddCommentCommand(long userId, long photoId, PhotoComment comment,
            HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new PhotoCommentResponse(comment));
        command.addParam(USER_PARAM, userId);
        command.addParam(IMAGE_PARAM, photoId);
        command.addParam(TEXT_PARAM, comment.getText());
        command.sendAsForm(MeetUrl.ADD_PHOTO_COMMENT_URL.toString(domain));
    }

    public void sendAddFavouriteCommand(long userId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(USER_PARAM, userId);
        command.sendAsForm(MeetUrl.FAVOURITES_ADD_URL.toString(domain));
    }

    /**
     * Reports a completed purchase to the V3 points endpoint. All five values are added
     * unconditionally, so a null token or raw JSON is passed to addParam as it is.
     */
    public void sendAddPointsCommand(String productId, String orderNumber, long userId,
            String purchaseToken, String rawJson, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new AddPointsResponse());
        command.addParam(PRODUCT_PARAM, productId);
        command.addParam(ORDER_NUMBER_PARAM, orderNumber);
        command.addParam(USER_PARAM, userId);
        command.addParam(PURCHASE_TOKEN_PARAM, purchaseToken);
        command.addParam(RAW_JSON_PARAM, rawJson);
        command.sendAsForm(MeetUrl.ADD_POINTS_PURCHASED_V3_URL.toString(domain));
    }

    /**
     * Sends the wish type as its numeric code from Wish.Type.getCode, not as the enum name.
     */
    public void sendAddWishCommand(Wish.Type type, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(WISH_TYPE_PARAM, type.getCode());
        command.sendAsForm(MeetUrl.ADD_WISH_URL.toString(domain));
    }

    /**
     * Carries no fields. The server tells the user apart through the session cookie in the shared
     * store, as it does for the other field-less calls here.
     */
    public void sendAppPauseCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.sendAsForm(MeetUrl.APP_PAUSE_URL.toString(domain));
    }

    public void sendAppResumeCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.sendAsForm(MeetUrl.APP_RESUME_URL.toString(domain));
    }

    public void sendAutocompleteCommand(String text, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new AutoCompleteLocationResponse());
        command.addParam(QUERY_PARAM, text);
        command.sendAsForm(MeetUrl.LOC_AUTOCOMPLETE_URL.toString(domain));
    }

    /**
     * Like sendMatchesCommand, sendNewsfeedCommand, sendNotificationsCommand and
     * sendWhoLikesMeWantDateCommand, this passes "application/xml" as an extra argument to
     * sendAsForm, which the other form calls leave out.
     */
    public void sendBidsCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new BidsResponse());
        command.sendAsForm(MeetUrl.BIDS_URL.toString(domain), "application/xml");
    }

    public void sendCaptchaCommand(String text, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(TEXT_PARAM, text);
        command.sendAsForm(MeetUrl.SUBMIT_CAPTCHA_URL.toString(domain));
    }

    /**
     * Adds the contact id first, then lets the private upload helper look up the image's name,
     * size and type and start the upload. Throws PhotoPathException when the resolver rejects the
     * URI.
     */
    public void sendChatAttachPhotoCommand(long contactId, Uri uri, ContentResolver resolver,
            Message message, HttpCommandListener listener) throws PhotoPathException {
        HttpUploadCommand command = new HttpUploadCommand(this, listener, new MessageResponse(
                message));
        command.addParam(CONTACT_PARAM, contactId);
        sendPhotoUploadCommand(command, uri, MeetUrl.ATTACH_PHOTO.toString(domain), resolver);
    }

    /**
     * Unlike photo uploads, the caller supplies the file name and size, so the content resolver is
     * not queried. The MIME type is always audio/mp4.
     */
    public void sendChatAudioMessageCommand(long contactId, Message message,
            ContentResolver resolver, Uri uri, String fileName, int fileSize,
            HttpCommandListener listener) {
        HttpUploadCommand command = new HttpUploadCommand(this, listener, new MessageResponse(
                message));
        // The multipart field name has to be set before sendUpload, because the upload is started
        // by that call.
        command.setUploadFieldName("audio");
        command.addParam(CONTACT_PARAM, contactId);
        command.sendUpload(resolver, uri, fileName, fileSize, "audio/mp4",
                MeetUrl.CHAT_SEND_AUDIO_URL.toString(domain), "application/json");
    }

    public void sendChatBlockCommand(long userId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(USER_PARAM, userId);
        command.sendAsForm(MeetUrl.BLOCK_URL.toString(domain));
    }

    /**
     * The reply is parsed as a CheckMessageReadResponse, so the listener receives the read state
     * for this contact's conversation rather than a bare success result.
     */
    public void sendChatCheckMessageCommand(long contactId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new CheckMessageReadResponse());
        command.addParam(CONTACT_PARAM, contactId);
        command.sendAsForm(MeetUrl.CHAT_CHECK_READ.toString(domain));
    }

    public void sendChatClearCommand(long contactId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(CONTACT_PARAM, contactId);
        command.sendAsForm(MeetUrl.CHAT_DELETE_CONTACT_URL.toString(domain));
    }

    public void sendChatGiphyMessageCommand(long contactId, String giphyId, Message message,
            HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new MessageResponse(message));
        command.addParam(CONTACT_PARAM, contactId);
        command.addParam(GIPHY_PARAM, giphyId);
        command.sendAsForm(MeetUrl.CHAT_SEND_GIPHY_URL.toString(domain));
    }

    /**
     * fromIndex and count are passed through unchanged. This endpoint pages by start index and
     * size, not by page number.
     */
    public void sendChatMessagesCommand(long contactId, int fromIndex, int count,
            HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new ChatResponse());
        command.addParam(CONTACT_PARAM, contactId);
        command.addParam(FROM_PARAM, fromIndex);
        command.addParam(COUNT_PARAM, count);
        command.sendAsForm(MeetUrl.CHAT_MESSAGES_URL.toString(domain));
    }

    public void sendChatReadCommand(long contactId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(CONTACT_PARAM, contactId);
        command.sendAsForm(MeetUrl.CHAT_READED_URL.toString(domain));
    }

    /**
     * Optional values are left out rather than sent as sentinels. A fileId of -1 or less means no
     * file, while 0 is sent because the test is greater than -1. Each of pfp, tfp and sfp is sent
     * only when positive. For example, fileId -1, pfp 2, tfp 0, sfp 1 sends the contact id, the
     * message text, pfp=2 and sfp=1.
     */
    public void sendChatSendCommand(long contactId, Message message, long fileId, int pfp, int tfp,
            int sfp, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new MessageResponse(message));
        command.addParam(CONTACT_PARAM, contactId);
        command.addParam(MESSAGE_PARAM, message.getText());
        if (fileId > -1) {
            command.addParam(FILE_PARAM, fileId);
        }
        if (pfp > 0) {
            command.addParam(PASTEFP_PARAM, pfp);
        }
        if (tfp > 0) {
            command.addParam(TEXTFP_PARAM, tfp);
        }
        if (sfp > 0) {
            command.addParam(SENDFP_PARAM, sfp);
        }
        command.sendAsForm(MeetUrl.CHAT_SEND_URL.toString(domain));
    }

    public void sendChatUnblockCommand(long userId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(USER_PARAM, userId);
        command.sendAsForm(MeetUrl.UNBLOCK_URL.toString(domain));
    }

    /**
     * Video twin of sendChatAudioMessageCommand: same flow, but with the "video" field name, the
     * video/mp4 type and the video endpoint.
     */
    public void sendChatVideoMessageCommand(long contactId, Message message,
            ContentResolver resolver, Uri uri, String fileName, int fileSize,
            HttpCommandListener listener) {
        HttpUploadCommand command = new HttpUploadCommand(this, listener, new MessageResponse(
                message));
        command.setUploadFieldName("video");
        command.addParam(CONTACT_PARAM, contactId);
        command.sendUpload(resolver, uri, fileName, fileSize, "video/mp4",
                MeetUrl.CHAT_SEND_VIDEO_URL.toString(domain), "application/json");
    }

    /**
     * Contacts are paged by page number and page size, passed through unchanged.
     */
    public void sendChatsCommand(int page, int perPage, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new ChatContactsResponse());
        command.addParam(PAGE_PARAM, page);
        command.addParam(PER_PAGE_PARAM, perPage);
        command.sendAsForm(MeetUrl.CHAT_CONTACTS_URL.toString(domain));
    }

    /**
     * Versioned location lookup. The cache manager, the server version string and the cache file
     * name are set on the command before sendAsForm, so they are in place when the request runs.
     * The state id narrows the city list.
     */
    public void sendCityCommand(long stateId, String serverVersion, String cacheFile,
            HttpCommandListener listener) {
        HttpVersionCommand command = new HttpVersionCommand(this, listener, new LocationResponse());
        command.setCacheManager(requestCacheManager);
        command.setServerVersion(serverVersion);
        command.setCacheFileName(cacheFile);
        command.addParam(STATE_PARAM, stateId);
        command.sendAsForm(MeetUrl.LOC_CITIES_URL.toString(domain));
    }

    /**
     * Page size is fixed at 20. A caller pages by passing the next start index: 0, then 20, then
     * 40.
     */
    public void sendCommentsCommand(long userId, long photoId, int fromIndex,
            HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new PhotoCommentsResponse());
        command.addParam(USER_PARAM, userId);
        command.addParam(IMAGE_PARAM, photoId);
        command.addParam(FROM_PARAM, fromIndex);
        command.addParam(COUNT_PARAM, 20);
        command.sendAsForm(MeetUrl.PHOTO_COMMENTS_URL.toString(domain));
    }

    /**
     * Same versioned pattern as sendCityCommand, with no parent id because countries are the top
     * level.
     */
    public void sendCountryCommand(String serverVersion, String cacheFile,
            HttpCommandListener listener) {
        HttpVersionCommand command = new HttpVersionCommand(this, listener, new LocationResponse());
        command.setCacheManager(requestCacheManager);
        command.setServerVersion(serverVersion);
        command.setCacheFileName(cacheFile);
        command.sendAsForm(MeetUrl.LOC_COUNTRIES_URL.toString(domain));
    }

    public void sendDialogConfirmCommand(String id, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(ID_PARAM, id);
        command.sendAsForm(MeetUrl.DIALOG_CONFIRM_URL.toString(domain));
    }

    /**
     * Every argument is optional, and a null leaves its field out, so only the values the caller
     * wants to change reach the save-profile endpoint. The birthday goes through the shared
     * year-month-day formatter, and the height is unboxed to an int.
     */
    public void sendEditProfileCommand(String name, Date birthday, Integer height,
            String statusText, String extendedProfile, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        if (name != null) {
            command.addParam(NAME_PARAM, name);
        }
        if (birthday != null) {
            command.addParam(BIRTHDAY_PARAM, DATE_FORMATTER.format(birthday));
        }
        if (height != null) {
            command.addParam(HEIGHT_PARAM, height.intValue());
        }
        if (statusText != null) {
            command.addParam(STATUS_PARAM, statusText);
        }
        if (extendedProfile != null) {
            command.addParam(EXTENDED_PROFILE_PARAM, extendedProfile);
        }
        command.sendAsForm(MeetUrl.SAVE_PROFILE_URL.toString(domain));
    }

    /**
     * Error report. The platform field is always "Android". The user agent and build id come from
     * the arguments, not from the userAgent field of this object.
     */
    public void sendErrorCommand(String uid, String imei, String buildId, String userAgent,
            String errType, String errMessage, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam("platform", "Android");
        command.addParam("buildId", buildId);
        command.addParam("userAgent", userAgent);
        command.addParam(IMEI_PARAM, imei);
        command.addParam(UID_PARAM, uid);
        command.addParam("errType", errType);
        command.addParam("errMessage", errMessage);
        command.sendAsForm(MeetUrl.LOG_ERROR_URL.toString(domain));
    }

    /**
     * The User is passed to the response so the profile data in the reply can be tied to this
     * user. extendedProfile=true requests the full profile along with the given number of recent
     * gifts.
     */
    public void sendExtendedProfileCommand(User user, int lastGifts, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new UserProfileResponse(user));
        command.addParam(USER_PARAM, user.getId());
        command.addParam(LAST_GIFTS_PARAM, lastGifts);
        command.addParam(EXTENDED_PROFILE_PARAM, true);
        command.sendAsForm(MeetUrl.PROFILE_URL.toString(domain));
    }

    public void sendFavoritesListCommand(int page, int perPage, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new FavouritesResponse());
        command.addParam(PAGE_PARAM, page);
        command.addParam(PER_PAGE_PARAM, perPage);
        command.sendAsForm(MeetUrl.FAVOURITES_URL.toString(domain));
    }

    /**
     * Turns an item offset into a one-based page number: offset 0 with perPage 10 gives page 1,
     * and offset 25 gives 25/10+1 = 3, because integer division drops the remainder. perPage must
     * not be zero, or the division throws ArithmeticException.
     */
    public void sendGiftListCommand(int offset, int perPage, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new GiftsResponse());
        command.addParam(PAGE_PARAM, offset / perPage + 1);
        command.addParam(PER_PAGE_PARAM, perPage);
        command.sendAsForm(MeetUrl.GIFTS_URL.toString(domain));
    }

    /**
     * Despite the name, the reply is parsed as a PointsPriceResponse, so the listener receives
     * prices for giving points to this user.
     */
    public void sendGivePointsCommand(long userId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new PointsPriceResponse());
        command.addParam(USER_PARAM, userId);
        command.sendAsForm(MeetUrl.GIVE_POINTS_PRICE_URL.toString(domain));
    }

    public void sendGuestsCommand(int page, int perPage, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new GuestsResponse());
        command.addParam(PAGE_PARAM, page);
        command.addParam(PER_PAGE_PARAM, perPage);
        command.sendAsForm(MeetUrl.GUESTS_URL.toString(domain));
    }

    /**
     * registrationId is optional and left out when null. Every other argument is sent as given,
     * plus gcm=true.
     */
    public void sendInstallRegistrationCommand(String registrationId, String deviceId, String imei,
            String uid, String partner, String appLocale, String appPackage, String userAgent,
            String buildId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        if (registrationId != null) {
            command.addParam(ID_PARAM, registrationId);
        }
        command.addParam(IMEI_PARAM, imei);
        command.addParam(UID_PARAM, uid);
        command.addParam(DEVICE_PARAM, deviceId);
        command.addParam(PARTNER_PARAM, partner);
        command.addParam(APP_LOCALE_PARAM, appLocale);
        command.addParam("gcm", "true");
        command.addParam(APP_PACKAGE_PARAM, appPackage);
        command.addParam("userAgent", userAgent);
        command.addParam("buildId", buildId);
        command.sendAsForm(MeetUrl.C2DM_INSTALL_URL.toString(domain));
    }

    public void sendLikeCommand(long userId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(USER_PARAM, userId);
        command.sendAsForm(MeetUrl.LIKE_URL.toString(domain));
    }

    public void sendLikersCommand(int page, int perPage, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new LikersResponse());
        command.addParam(PAGE_PARAM, page);
        command.addParam(PER_PAGE_PARAM, perPage);
        command.sendAsForm(MeetUrl.LIKERS_URL.toString(domain));
    }

    /**
     * Returns the command so the caller can keep a handle to it. force=true is sent with every
     * coordinate update from this method, while sendUpdateLocationCommand sets the location by
     * city id instead.
     */
    public HttpCommand sendLocation(HttpCommandListener listener, double latitude, double longitude) {
        HttpCommand command = new OkHttpCommand(this, listener, new UserLocationResponse());
        command.addParam(LATITUDE_PARAM, latitude);
        command.addParam(LONGITUDE_PARAM, longitude);
        command.addParam(FORCE_PARAM, true);
        command.sendAsForm(MeetUrl.LOC_UPDATE_URL.toString(domain));
        return command;
    }

    /**
     * The caller provides both the endpoint and the ready-made JSON body, so one method serves
     * every login variant. The body goes through sendAsJson instead of being sent as form fields.
     */
    public HttpCommand sendLoginCommand(String commandJson, MeetUrl url,
            HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new LoginResponse());
        command.sendAsJson(url.toString(domain), commandJson);
        return command;
    }

    public void sendLoginPhotosCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new LoginPhotosResponse());
        command.sendAsForm(MeetUrl.LOGIN_PHOTOS_URL.toString(domain));
    }

    public void sendLogoutCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.sendAsForm(MeetUrl.LOGOUT_URL.toString(domain));
    }

    /**
     * Uses sendAsLongPoll instead of sendAsForm and returns the command so the caller can keep
     * track of the open poll.
     */
    public HttpCommand sendLongPollCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new LongPollResponse());
        command.sendAsLongPoll(MeetUrl.LONG_POLL_URL.toString(domain));
        return command;
    }

    /**
     * Uses fromIndex/count paging like the chat history, not the offset or page fields other lists
     * use.
     */
    public void sendLookAtMeListCommand(int offset, int count, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new LookAtMeResponse());
        command.addParam(FROM_PARAM, offset);
        command.addParam(COUNT_PARAM, count);
        command.sendAsForm(MeetUrl.LOOK_AT_ME_URL.toString(domain));
    }

    /**
     * Offset/count paging under the "offset" field, like sendWhoLikesMeWantDateCommand.
     */
    public void sendMatchesCommand(int offset, int count, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new WantDateMatchesResponse());
        command.addParam(OFFSET_PARAM, offset);
        command.addParam(COUNT_PARAM, count);
        command.sendAsForm(MeetUrl.WANT_DATE_MATCHES_URL.toString(domain),
                "application/xml");
    }

    /**
     * Sends the same request and parses the same response type as sendPointsPricesMCCommand.
     */
    public void sendMcPointsPricesCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new McPointsPriceResponse());
        command.sendAsForm(MeetUrl.MC_PRICE_URL.toString(domain));
    }

    public void sendMcPurchaseCommand(String phone, String productId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new PaymentInstructionResponse());
        command.addParam(PHONE_PARAM, phone);
        command.addParam(PRODUCT_PARAM, productId);
        command.sendAsForm(MeetUrl.MC_PURCHASE_URL.toString(domain));
    }

    public void sendMoneyCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new MoneyResponse());
        command.sendAsForm(MeetUrl.BALANCE_URL.toString(domain));
    }

    /**
     * The server field holds the opposite flag, so enabled=true sends disabled=false and
     * enabled=false sends disabled=true.
     */
    public void sendNewWishAroundPushesCommand(boolean enabled, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(DISABLED_PARAM, !enabled);
        command.sendAsForm(MeetUrl.NEW_WISH_AROUND_PUSHES_URL.toString(domain));
    }

    /**
     * The gender filter is sent only when the interest is not BOTH, so "both" is expressed by
     * leaving the field out. Results are requested grouped, with a group size of 3. filter=photos
     * is added only when filterPhotos is true. Ages, offset and count are always sent.
     */
    public void sendNewsfeedCommand(SearchParams searchParams, int offset, int count,
            boolean filterPhotos, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new BuzzResponse());
        final Gender interested = searchParams.getInterested();
        if (interested != Gender.BOTH) {
            command.addParam(GENDER_PARAM, interested.getCode());
        }
        command.addParam(AGE_FROM_PARAM, searchParams.getAgeFrom());
        command.addParam(AGE_TO_PARAM, searchParams.getAgeTo());
        command.addParam(OFFSET_PARAM, offset);
        command.addParam(COUNT_PARAM, count);
        command.addParam(GROUP_PARAM, true);
        command.addParam(GROUP_SIZE_PARAM, 3);
        if (filterPhotos) {
            command.addParam(FILTER_PARAM, "photos");
        }
        command.sendAsForm(MeetUrl.FLIRTBUZZ_URL.toString(domain), "application/xml");
    }

    public void sendNotificationConfirmCommand(String id, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(ID_PARAM, id);
        command.sendAsForm(MeetUrl.NOTIFICATION_CONFIRM_URL.toString(domain));
    }

    /**
     * Like sendCommentsCommand, the page size is fixed at 20 and the caller passes the start
     * index.
     */
    public void sendNotificationsCommand(int fromIndex, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new NotificationsResponse());
        command.addParam(FROM_PARAM, fromIndex);
        command.addParam(COUNT_PARAM, 20);
        command.sendAsForm(MeetUrl.NOTIFICATIONS_URL.toString(domain), "application/xml");
    }

    public void sendNotificationsReadCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.sendAsForm(MeetUrl.NOTIFICATIONS_READED_URL.toString(domain));
    }

    public void sendNumOffersCommand(String provider, int count, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(PROVIDER_PARAM, provider);
        command.addParam(COUNT_PARAM, count);
        command.sendAsForm(MeetUrl.SET_NUM_OFFERS_URL.toString(domain));
    }

    public void sendOfferWallCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new MeetOfferWallResponse());
        command.sendAsForm(MeetUrl.MEET_OFFER_WALL_URL.toString(domain));
    }

    /**
     * Only the match id from the MatchUser is sent, while the whole MatchUser is handed to the
     * response for use when the reply arrives.
     */
    public void sendOpenMatchCommand(MatchUser user, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new WantDateOpenMatchResponse(user));
        command.addParam(MATCH_PARAM, user.getMatchId());
        command.sendAsForm(MeetUrl.OPEN_MATCH_URL.toString(domain));
    }

    /**
     * Gift orders and service orders both parse the reply as a MoneyResponse, so the listener gets
     * the account balance data after the charge.
     */
    public void sendOrderGiftCommand(long userId, long giftId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new MoneyResponse());
        command.addParam(USER_PARAM, userId);
        command.addParam(GIFT_PARAM, giftId);
        command.sendAsForm(MeetUrl.ORDER_GIFT_URL.toString(domain));
    }

    public void sendOrderServiceCommand(long serviceId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new MoneyResponse());
        command.addParam(ID_PARAM, serviceId);
        command.sendAsForm(MeetUrl.PAYMENT_ORDER_SERVICE_URL.toString(domain));
    }

    public void sendOwnProfileCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new UserProfileResponse());
        command.sendAsForm(MeetUrl.OWN_PROFILE_URL.toString(domain));
    }

    /**
     * Public entry for profile photo uploads. It delegates to the private helper for the file
     * metadata and returns the upload command to the caller. Throws PhotoPathException when the
     * resolver rejects the URI.
     */
    public HttpUploadCommand sendPhotoUploadCommand(Uri location, ContentResolver contentResolver,
            HttpCommandListener listener) throws PhotoPathException {
        HttpUploadCommand command = new HttpUploadCommand(this, listener, new PhotoResponse());
        sendPhotoUploadCommand(command, location, MeetUrl.UPLOAD_PHOTO.toString(domain),
                contentResolver);
        return command;
    }

    /**
     * Versioned price list, built like the location lookups with the cache manager, version and
     * cache file set before sending. The command is returned to the caller.
     */
    public HttpVersionCommand sendPointsPricesCommand(String serverVersion, String cacheFile,
            HttpCommandListener listener) {
        HttpVersionCommand command = new HttpVersionCommand(this, listener,
                new PointsPriceResponse());
        command.setCacheManager(requestCacheManager);
        command.setServerVersion(serverVersion);
        command.setCacheFileName(cacheFile);
        command.sendAsForm(MeetUrl.POINTS_PRICE_URL.toString(domain));
        return command;
    }

    public void sendPointsPricesMCCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new McPointsPriceResponse());
        command.sendAsForm(MeetUrl.MC_PRICE_URL.toString(domain));
    }

    public void sendPointsPricesQiwiCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new QiwiPointsPriceResponse());
        command.sendAsForm(MeetUrl.QIWI_PRICE_URL.toString(domain));
    }

    public void sendPointsPricesSMSCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new SmsPointsPriceResponse());
        command.sendAsForm(MeetUrl.SMS_PRICE_URL.toString(domain));
    }

    public void sendPointsPricesWMCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new WmPointsPriceResponse());
        command.sendAsForm(MeetUrl.WM_PRICE_URL.toString(domain));
    }

    /**
     * Sends the same fields to the same endpoint as sendMcPurchaseCommand.
     */
    public void sendPurchaseMCCommand(String phone, String productId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new PaymentInstructionResponse());
        command.addParam(PHONE_PARAM, phone);
        command.addParam(PRODUCT_PARAM, productId);
        command.sendAsForm(MeetUrl.MC_PURCHASE_URL.toString(domain));
    }

    public void sendPurchaseQiwiCommand(String phone, String productId,
            HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new PaymentInstructionResponse());
        command.addParam(PHONE_PARAM, phone);
        command.addParam(PRODUCT_PARAM, productId);
        command.sendAsForm(MeetUrl.QIWI_PURCHASE_URL.toString(domain));
    }

    /**
     * Unlike the other purchase methods, the product id goes out under the "text" field, not
     * "productId".
     */
    public void sendPurchaseSMSCommand(String phone, String productId,
            HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new PaymentInstructionResponse());
        command.addParam(PHONE_PARAM, phone);
        command.addParam(TEXT_PARAM, productId);
        command.sendAsForm(MeetUrl.SMS_PURCHASE_URL.toString(domain));
    }

    /**
     * WebMoney-style purchase: the wallet identifier goes under "purse" instead of a phone number.
     */
    public void sendPurchaseWMCommand(String purse, String productId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new PaymentInstructionResponse());
        command.addParam(PURSE_PARAM, purse);
        command.addParam(PRODUCT_PARAM, productId);
        command.sendAsForm(MeetUrl.WM_PURCHASE_URL.toString(domain));
    }

    public void sendQiwiPointsPricesCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new QiwiPointsPriceResponse());
        command.sendAsForm(MeetUrl.QIWI_PRICE_URL.toString(domain));
    }

    public void sendQiwiPurchaseCommand(String phone, String productId,
            HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new PaymentInstructionResponse());
        command.addParam(PHONE_PARAM, phone);
        command.addParam(PRODUCT_PARAM, productId);
        command.sendAsForm(MeetUrl.QIWI_PURCHASE_URL.toString(domain));
    }

    /**
     * Sends a captcha token obtained for a chat send. The user id goes out under the contact
     * field. attachmentId is sent only when positive, so 0 means none, unlike fileId in
     * sendChatSendCommand. TextUtils.isEmpty treats both null and "" as absent for the three
     * string extras.
     */
    public HttpCommand sendRecaptchaChatTokenCommand(String serverToken, long userId,
            long attachmentId, String giphyId, String audioMeta, String videoMeta,
            HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(TOKEN_PARAM, serverToken);
        command.addParam(CONTACT_PARAM, userId);
        if (attachmentId > 0) {
            command.addParam(ATTACHMENT_PARAM, attachmentId);
        }
        if (!TextUtils.isEmpty(giphyId)) {
            command.addParam(GIPHY_PARAM, giphyId);
        }
        if (!TextUtils.isEmpty(audioMeta)) {
            command.addParam(AUDIO_META_PARAM, audioMeta);
        }
        if (!TextUtils.isEmpty(videoMeta)) {
            command.addParam(VIDEO_META_PARAM, videoMeta);
        }
        command.sendAsForm(MeetUrl.RECAPTCHA_CHAT_URL.toString(domain));
        return command;
    }

    /**
     * Builds the JSON body before creating the command, so a JSONException from toJson reaches the
     * caller and no request is sent.
     */
    public void sendRegistrationCommand(final LoginRequest request,
            final HttpCommandListener listener) throws JSONException {
        final JSONObject json = request.toJson();
        HttpCommand command = new OkHttpCommand(this, listener, new LoginResponse());
        command.sendAsJson(MeetUrl.REGISTRATION_URL.toString(domain), json.toString());
    }

    /**
     * Removes a single photo by id; the overload without a photo id below deletes the whole
     * account.
     */
    public void sendRemoveCommand(long photoId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(IMAGE_PARAM, photoId);
        command.sendAsForm(MeetUrl.REMOVE_PHOTO.toString(domain));
    }

    public void sendRemoveCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.sendAsForm(MeetUrl.REMOVE_ACCOUNT_URL.toString(domain));
    }

    public void sendRemoveCommentCommand(long userId, long photoId, long commentId,
            HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(USER_PARAM, userId);
        command.addParam(IMAGE_PARAM, photoId);
        command.addParam(COMMENT_PARAM, commentId);
        command.sendAsForm(MeetUrl.REMOVE_PHOTO_COMMENT_URL.toString(domain));
    }

    public void sendRemoveFavouriteCommand(long userId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(USER_PARAM, userId);
        command.sendAsForm(MeetUrl.FAVOURITES_DEL_URL.toString(domain));
    }

    public void sendRemoveWishCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.sendAsForm(MeetUrl.REMOVE_WISH_URL.toString(domain));
    }

    public void sendReportCommand(long userId, String cause, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(USER_PARAM, userId);
        command.addParam(CAUSE_PARAM, cause);
        command.sendAsForm(MeetUrl.REPORT_URL.toString(domain));
    }

    /**
     * A JSONException from toJson is caught here, which means no request is sent and this method
     * never calls the listener on that path.
     */
    public void sendRestorePasswordCommand(LoginRequest request, HttpCommandListener listener) {
        try {
            final JSONObject json = request.toJson();
            HttpCommand command = new OkHttpCommand(this, listener, new Response());
            command.sendAsJson(MeetUrl.RESTORE_PASSW_URL.toString(domain), json.toString());
        } catch (JSONException e) {
        }
    }

    /**
     * Search request. The interest code goes under the "gender" field, and the gender filter goes
     * under "interestedIn" as its string code. Either is left out when it equals BOTH. The item
     * offset becomes a one-based page: offset 40 with count 20 gives page 3. count must be
     * non-zero or the division throws ArithmeticException. A null cityId leaves the city out, and
     * a null searchType falls back to the type stored in the filters.
     */
    public HttpCommand sendSearchCommand(SearchParams filters, String searchType, int offset,
            int count, HttpCommandListener listener) {
        int interested = filters.getInterested().getCode();
        int gender = filters.getGender().getCode();
        int ageFrom = filters.getAgeFrom();
        int ageTo = filters.getAgeTo();
        boolean onlyOnline = filters.isOnlyOnline();
        boolean withPhoto = filters.isWithPhoto();
        HttpCommand command = new OkHttpCommand(this, listener, new FlirtsResponse());
        if (interested != Gender.BOTH.getCode()) {
            command.addParam(GENDER_PARAM, interested);
        }
        if (gender != Gender.BOTH.getCode()) {
            // The integer code is turned back into a Gender through fromCode only to get its
            // string form for this field.
            command.addParam(INTERESTED_PARAM, Gender.fromCode(gender).getStrCode());
        }
        command.addParam(AGE_FROM_PARAM, ageFrom);
        command.addParam(AGE_TO_PARAM, ageTo);
        command.addParam(ONLINE, Boolean.toString(onlyOnline));
        command.addParam(WITH_PHOTO, Boolean.toString(withPhoto));
        int page = offset / count + 1;
        command.addParam(PAGE_PARAM, page);
        command.addParam(PER_PAGE_PARAM, count);
        final Long cityId = filters.getCityId();
        if (cityId != null) {
            command.addParam(CITY_PARAM, cityId.longValue());
        }
        if (searchType == null) {
            searchType = filters.getType();
        }
        command.addParam(SEARCH_TYPE_PARAM, searchType);
        command.addParam(DISTANCE_UNIT, filters.getDistanceUnit());
        command.sendAsForm(MeetUrl.SEARCH_URL.toString(domain));
        return command;
    }

    /**
     * Versioned service price list using the same cache setup as sendPointsPricesCommand, parsed
     * as a PaymentResponse and returned to the caller.
     */
    public HttpVersionCommand sendServicesPricesCommand(String serverVersion, String cacheFile,
            HttpCommandListener listener) {
        HttpVersionCommand command = new HttpVersionCommand(this, listener, new PaymentResponse());
        command.setCacheManager(requestCacheManager);
        command.setServerVersion(serverVersion);
        command.setCacheFileName(cacheFile);
        command.sendAsForm(MeetUrl.PAYMENT_SERVICE_PRICES_URL.toString(domain));
        return command;
    }

    /**
     * Setting the main photo reuses the save-profile endpoint, with only the default image field
     * set.
     */
    public void sendSetMainCommand(long photoId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(DEFAULT_IMAGE_PARAM, photoId);
        command.sendAsForm(MeetUrl.SAVE_PROFILE_URL.toString(domain));
    }

    public void sendSmsInviteConfirmCommand(int count, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(COUNT_PARAM, count);
        command.sendAsForm(MeetUrl.SMS_CONFIRM_URL.toString(domain));
    }

    public void sendSmsPointsPricesCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new SmsPointsPriceResponse());
        command.sendAsForm(MeetUrl.SMS_PRICE_URL.toString(domain));
    }

    public void sendSmsPurchaseCommand(String phone, String productId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new PaymentInstructionResponse());
        command.addParam(PHONE_PARAM, phone);
        command.addParam(TEXT_PARAM, productId);
        command.sendAsForm(MeetUrl.SMS_PURCHASE_URL.toString(domain));
    }

    /**
     * Middle level of the location hierarchy: the country id selects which states are returned.
     * The cache setup matches the country and city calls.
     */
    public void sendStateCommand(long countryId, String serverVersion, String cacheFile,
            HttpCommandListener listener) {
        HttpVersionCommand command = new HttpVersionCommand(this, listener, new LocationResponse());
        command.setCacheManager(requestCacheManager);
        command.setServerVersion(serverVersion);
        command.setCacheFileName(cacheFile);
        command.addParam(COUNTRY_PARAM, countryId);
        command.sendAsForm(MeetUrl.LOC_STATES_URL.toString(domain));
    }

    public void sendUnlikeCommand(long userId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(USER_PARAM, userId);
        command.sendAsForm(MeetUrl.UNLIKE_URL.toString(domain));
    }

    public void sendUpdateLocationCommand(long cityId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new UserLocationResponse());
        command.addParam(CITY_PARAM, cityId);
        command.sendAsForm(MeetUrl.LOC_UPDATE_URL.toString(domain));
    }

    /**
     * Re-registers the push id. The same gcm=true flag as the install call is sent, but none of
     * the device fields.
     */
    public void sendUpdateRegistrationCommand(String registrationId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(ID_PARAM, registrationId);
        command.addParam("gcm", "true");
        command.sendAsForm(MeetUrl.C2DM_UPDATE_URL.toString(domain));
    }

    public void sendUsersCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new WantDateUsersResponse());
        command.sendAsForm(MeetUrl.WANT_DATE_LIST_URL.toString(domain));
    }

    public void sendViewGiftsCommand(long userId, int page, int perPage,
            HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new ViewGiftsResponse());
        command.addParam(USER_PARAM, userId);
        command.addParam(PAGE_PARAM, page);
        command.addParam(PER_PAGE_PARAM, perPage);
        command.sendAsForm(MeetUrl.USER_GIFTS_URL.toString(domain));
    }

    /**
     * The vote string is sent as the caller passes it, and the reply is parsed as a
     * WantDateVoteResponse.
     */
    public void sendVoteCommand(long userId, String vote, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new WantDateVoteResponse());
        command.addParam(USER_PARAM, userId);
        command.addParam(WANT_DATE_PARAM, vote);
        command.sendAsForm(MeetUrl.WANT_DATE_VOTE_URL.toString(domain));
    }

    public void sendWhoFavoriteMeCommand(int page, int perPage, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new FavouritesResponse());
        command.addParam(PAGE_PARAM, page);
        command.addParam(PER_PAGE_PARAM, perPage);
        command.sendAsForm(MeetUrl.FAVOURITES_WHO_ME.toString(domain));
    }

    public void sendWhoLikesMeWantDateCommand(int offset, int count, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new WantDateLikesResponse());
        command.addParam(OFFSET_PARAM, offset);
        command.addParam(COUNT_PARAM, count);
        command.sendAsForm(MeetUrl.WANT_DATE_LIKES_URL.toString(domain),
                "application/xml");
    }

    /**
     * The count sets how many winks are ordered, and the reply is parsed as a WinkBombResponse.
     */
    public void sendWinkBombCommand(int count, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new WinkBombResponse());
        command.addParam(COUNT_PARAM, count);
        command.sendAsForm(MeetUrl.ORDER_WINK_BOMB_URL.toString(domain));
    }

    /**
     * Like sendRecaptchaChatTokenCommand, the user id is sent under the contact field here.
     */
    public void sendWinkCommand(long userId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(CONTACT_PARAM, userId);
        command.sendAsForm(MeetUrl.WINK_URL.toString(domain));
    }

    public void sendWishesAroundCommand(HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new WishesResponse());
        command.sendAsForm(MeetUrl.WISHES_AROUND_URL.toString(domain));
    }

    public void sendWishJoinCommand(long wishId, HttpCommandListener listener) {
        HttpCommand command = new OkHttpCommand(this, listener, new Response());
        command.addParam(WISH_PARAM, wishId);
        command.sendAsForm(MeetUrl.JOIN_WISH_URL.toString(domain));
    }

    /**
     * Restores cookies saved with getSerializableCookies into the shared store, so both clients
     * send them. It adds rather than replaces, so call clearCookies first to end up with exactly
     * the saved set. A null URI adds each cookie without tying it to a request URL.
     */
    public void setCookies(List<SerializableCookie> serializableCookies) {
        final CookieManager cookieManager = (CookieManager) httpClient.getCookieHandler();
        final CookieStore store = cookieManager.getCookieStore();
        for (SerializableCookie serializableCookie : serializableCookies) {
            store.add(null, serializableCookie.toCookie());
        }
    }

    /**
     * Must be called before any versioned request (cities, states, countries, point prices,
     * service prices), because each of those reads this field when it is built.
     */
    public void setRequestCacheManager(RequestCacheManager requestCacheManager) {
        this.requestCacheManager = requestCacheManager;
    }

    /**
     * Works out the upload metadata from the content URI, then starts the upload. When a query
     * fails in any way other than an IllegalArgumentException, the defaults apply: file name
     * "image", type "image/jpeg", and size 0.
     */
    private void sendPhotoUploadCommand(HttpUploadCommand command, Uri location,
            String requestUrl, ContentResolver contentResolver) throws PhotoPathException {
        String fileName = null;
        String mimeType = null;
        // Only these three columns are requested. Each is read only when the provider actually
        // returns it.
        String[] proj = {
                MediaColumns.DISPLAY_NAME, MediaColumns.SIZE, MediaColumns.MIME_TYPE
        };
        int fileSize = 0;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(location, proj, null, null, null);
        } catch (IllegalArgumentException e) {
            throw new PhotoPathException();
        }

        // A null cursor is possible from ContentResolver.query, and it skips straight to the
        // defaults.
        if (cursor != null) {
            final int nameColumnIndex = cursor.getColumnIndex(MediaColumns.DISPLAY_NAME);
            final int sizeColumnIndex = cursor.getColumnIndex(MediaColumns.SIZE);
            final int mimeTypeColumnIndex = cursor.getColumnIndex(MediaColumns.MIME_TYPE);
            try {
                // An empty result leaves all three values at their defaults, so a URI with no rows
                // still uploads, but with a size of 0.
                if (cursor.moveToFirst()) {
                    if (nameColumnIndex != -1) {
                        fileName = cursor.getString(nameColumnIndex);
                    }
                    if (sizeColumnIndex != -1) {
                        fileSize = cursor.getInt(sizeColumnIndex);
                    }
                    if (mimeTypeColumnIndex != -1) {
                        mimeType = cursor.getString(mimeTypeColumnIndex);
                    }
                }
            } catch (IllegalStateException e) {
                Log.e("Exception", e.getMessage(), e);
            } finally {
                // Closed in finally so the cursor is released even after the exception above.
                cursor.close();
            }
        }
        if (fileName == null) {
            fileName = "image";
        }
        if (mimeType == null) {
            mimeType = "image/jpeg";
        }
        // The reply to every upload through this helper is requested as application/json, and the
        // caller's command decides the endpoint and the response type.
        command.sendUpload(contentResolver, location, fileName, fileSize, mimeType, requestUrl,
                "application/json");
    }
}
