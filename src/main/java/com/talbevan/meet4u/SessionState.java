/*
 * Holds the client's view of one logged-in session: the session id and lifetime, the user,
 * counters, balance, prices, search settings and the offset between the device clock and the
 * server clock. fillFromLoginResponse fills most of it from a login reply and creates fresh offer
 * and private managers, while fillFromPaymentResponse and updateBalanace add payment data
 * afterwards. clear resets the session fields for a new login but leaves user, counters,
 * subscriptions, lookAtMeRules, alternate prices, search params and both managers as they were.
 * isSessionValid also needs lastSessionTime, which only setLastSessionTime sets, so callers must
 * set it after login.
 */
package com.talbevan.meet4u;

import com.talbevan.android.meetserver.SearchParams;
import com.talbevan.android.meetserver.models.Config;
import com.talbevan.android.meetserver.models.Counters;
import com.talbevan.android.meetserver.models.Freepoints;
import com.talbevan.android.meetserver.models.PointsPrice;
import com.talbevan.android.meetserver.models.Price;
import com.talbevan.android.meetserver.models.SearchLocation;
import com.talbevan.android.meetserver.models.Subscription;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.Wish;
import com.talbevan.android.meetserver.models.responses.LoginResponse;
import com.talbevan.android.meetserver.models.responses.MoneyResponse;
import com.talbevan.android.meetserver.models.responses.PaymentResponse;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class SessionState implements Serializable {

    private long lastSessionTime;
    private long sessionDuration;
    /**
     * Device time minus server time in milliseconds, positive when the device clock is ahead; for
     * example a device time of 1000 and a server time of 400 store 600.
     */
    private long serverTimeDiff;
    /**
     * Starts true, so a new or cleared instance reports an invalid session until
     * fillFromLoginResponse sets it to false.
     */
    private boolean notValid = true;
    /**
     * Transient, so it is not serialized and reads false after deserialization until setRestored
     * is called.
     */
    private transient boolean restored;
    private String sessionId;
    private User user;
    private Freepoints freepoints;
    private Config config;
    /**
     * Starts as an empty Counters so the counter getters can be called before any login; a login
     * replaces it with the response's object.
     */
    private Counters counters = new Counters();
    private int numUnreadMessages;
    private int numUnreadBuzzEvents;
    private int numWishesAround;

    private List<Price> prices;
    private List<PointsPrice> pointsPrices;
    private List<PointsPrice> alternatePointsPrices;
    private List<Subscription> subscriptions;

    private boolean balanceAvailable;
    private int points;
    private SearchLocation searchLocation;
    private SearchParams searchParams;
    private Wish wish;

    private String lookAtMeRules;
    private boolean newWishAroundPushesEnabled = true;

    private OffersManager offersManager;
    private PrivateManager privateManager;

    private void setServerTimeDiff(Date serverTime) {
        // The device time is read when the response is processed, so the network delay ends up
        // inside the stored offset.
        long timeLocal = new Date().getTime();
        serverTimeDiff = timeLocal - serverTime.getTime();
    }

    public void clear() {
        lastSessionTime = 0;
        sessionDuration = 0;
        sessionId = null;
        notValid = true;
        serverTimeDiff = 0;

        balanceAvailable = false;
        points = 0;
        prices = null;
        pointsPrices = null;

        config = null;
        searchLocation = null;
        freepoints = null;
        numUnreadMessages = 0;
        numUnreadBuzzEvents = 0;
        wish = null;
        numWishesAround = 0;
        newWishAroundPushesEnabled = true;
    }

    public void fillFromLoginResponse(LoginResponse response) {
        setUser(response.getUser());

        // When the reply has no balance, the earlier flag and points stay as they were rather than
        // being reset.
        if (response.isBalanceAvailable()) {
            balanceAvailable = true;
            points = response.getPoints();
        }

        numUnreadMessages = response.getNumUnreadMessages();
        numUnreadBuzzEvents = response.getNumUnreadBuzzEvents();

        Date serverTime = response.getServerTime();
        // Without a server time, the previous offset is kept, which is 0 on a new or cleared
        // instance.
        if (serverTime != null) {
            setServerTimeDiff(serverTime);
        }
        sessionDuration = response.getSessionDuration();
        sessionId = response.getSessionId();
        notValid = false;

        freepoints = response.getFreepoints();
        config = response.getConfig();

        searchLocation = response.getSearchLocation();
        // The location is stamped with the cities version of the config from this same reply.
        if (searchLocation != null)
            searchLocation.setVersion(config.getCitiesVersion());

        counters = response.getCounters();
        wish = response.getWish();
        numWishesAround = response.getNumWishesAround();
        // The config stores a "disabled" flag, so it is inverted here;
        // setNewWishAroundPushesEnabled can override it later.
        newWishAroundPushesEnabled = !config.isNewWishAroundPushesDisabled();

        // Each login builds a new OffersManager and PrivateManager, replacing the ones from any
        // earlier login.
        offersManager = new OffersManager();
        offersManager.findOfferProvider(config);

        privateManager = new PrivateManager(getUser().getId());
    }

    /**
     * pointsPrices are not filled here; they arrive separately through setPointsPrices.
     */
    public void fillFromPaymentResponse(PaymentResponse response) {
        prices = response.getPrices();
        subscriptions = response.getSubscriptions();
        lookAtMeRules = response.getLookAtMeRules();
    }

    public List<PointsPrice> getAlternatePointsPrices() {
        return alternatePointsPrices;
    }

    public Config getConfig() {
        return config;
    }

    public Counters getCounters() {
        return counters;
    }

    public Freepoints getFreepoints() {
        return freepoints;
    }

    public String getLookAtMeRules() {
        return lookAtMeRules;
    }

    public int getNumEncLikes() {
        return counters.getNumEncLikes();
    }

    public int getNumEncLikesNew() {
        return counters.getNumEncLikesNew();
    }

    public int getNumEncMatches() {
        return counters.getNumEncMatches();
    }

    public int getNumEncMatchesNew() {
        return counters.getNumEncMatchesNew();
    }

    public int getNumFavoritesMe() {
        return counters.getNumFavoritesMe();
    }

    public int getNumFavoritesMeNew() {
        return counters.getNumFavoritesMeNew();
    }

    public int getNumGifts() {
        return counters.getNumGifts();
    }

    public int getNumGiftsNew() {
        return counters.getNumGiftsNew();
    }

    public int getNumGuests() {
        return counters.getNumGuests();
    }

    public int getNumGuestsNew() {
        return counters.getNumGuestsNew();
    }

    public int getNumLikers() {
        return counters.getNumLikers();
    }

    public int getNumLikersNew() {
        return counters.getNumLikersNew();
    }

    public int getNumUnreadBuzzEvents() {
        return numUnreadBuzzEvents;
    }

    public int getNumUnreadMessages() {
        return numUnreadMessages;
    }

    public int getNumWishesAround() {
        return numWishesAround;
    }

    public OffersManager getOffersManager() {
        return offersManager;
    }

    public int getPoints() {
        return points;
    }

    public List<PointsPrice> getPointsPrices() {
        return pointsPrices;
    }

    public List<Price> getPrices() {
        return prices;
    }

    public PrivateManager getPrivateManager() {
        return privateManager;
    }

    public SearchLocation getSearchLocation() {
        return searchLocation;
    }

    public SearchParams getSearchParams() {
        return searchParams;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Throws instead of returning null; isUserNull lets callers check first without catching.
     */
    public User getUser() {
        if (user == null)
            throw new IllegalStateException("User is null!");
        return user;
    }

    /**
     * Returns the same counter as getNumEncLikesNew.
     */
    public int getWantDateNewLikes() {
        return counters.getNumEncLikesNew();
    }

    public Wish getWish() {
        return wish;
    }

    /**
     * Adds the value to the count, so a negative value lowers it.
     */
    public void incrementNumUnreadBuzzEvents(int value) {
        numUnreadBuzzEvents += value;
    }

    public boolean isNewWishAroundPushesEnabled() {
        return newWishAroundPushesEnabled;
    }

    public boolean isRestored() {
        return restored;
    }

    /**
     * Both conditions must hold and the comparison uses the device clock, not serverTimeNow; with
     * lastSessionTime 10000 and sessionDuration 5000 the session is valid up to 14999 ms and
     * invalid from 15000.
     */
    public boolean isSessionValid() {
        return (!notValid) && (System.currentTimeMillis() < lastSessionTime + sessionDuration);
    }

    public boolean isUserNull() {
        return (user == null);
    }

    /**
     * calculate local time
     *
     * @param timestamp - time from server
     */
    public long localTime(long timestamp) {
        // Shifts a server timestamp by the stored offset: with an offset of 600, server time 400
        // becomes local time 1000.
        return timestamp + serverTimeDiff;
    }

    public long serverTimeNow() {
        // Inverse of localTime: with an offset of 600, a device time of 1000 gives a server time
        // of 400.
        return System.currentTimeMillis() - serverTimeDiff;
    }

    public void setAlternatePointsPrices(List<PointsPrice> alternatePointsPrices) {
        this.alternatePointsPrices = alternatePointsPrices;
    }

    public void setFreepoints(Freepoints freepoints) {
        this.freepoints = freepoints;
    }

    public void setLastSessionTime(long lastSessionTime) {
        this.lastSessionTime = lastSessionTime;
    }

    public void setNewWishAroundPushesEnabled(boolean newWishAroundPushesEnabled) {
        this.newWishAroundPushesEnabled = newWishAroundPushesEnabled;
    }

    public void setNumUnreadBuzzEvents(int numUnreadBuzzEvents) {
        this.numUnreadBuzzEvents = numUnreadBuzzEvents;
    }

    public void setNumUnreadMessages(int numUnreadMessages) {
        this.numUnreadMessages = numUnreadMessages;
    }

    public void setNumWishesAround(int numWishesAround) {
        this.numWishesAround = numWishesAround;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setPointsPrices(List<PointsPrice> pointsPrices) {
        this.pointsPrices = pointsPrices;
    }

    public void setRestored(boolean restored) {
        this.restored = restored;
    }

    public void setSearchParams(SearchParams searchParams) {
        this.searchParams = searchParams;
    }

    public void setUser(User user) {
        if (user == null)
            throw new IllegalArgumentException("User can't be null!");
        this.user = user;
    }

    public void setWish(Wish wish) {
        this.wish = wish;
    }

    /**
     * Same rule as at login: a reply without a balance leaves the flag and points unchanged.
     */
    public void updateBalanace(MoneyResponse response) {
        if (response.isBalanceAvailable()) {
            balanceAvailable = true;
            points = response.getPoints();
        }
    }
}
