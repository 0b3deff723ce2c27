package com.talbevan.meet4u;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.talbevan.android.meetserver.models.User;

public final class HrefAction {
    
    private static final String MEET_SCHEME = "meet24://";
    
    // Activities
    private static final String CONTACTS = "contacts";
    private static final String GIFTS = "gifts";
    private static final String MONEY = "money";
    private static final String PROFILE = "profile";
    private static final String NOTIFICATIONS = "notifications";
    private static final String LOOK_AT_ME = "lookatme";
    private static final String FAVOURITES = "favourites";
    private static final String FLIRTS = "flirts";
    
    // Views
    private static final String ORDER_VIEW_GUESTS = "orderViewGuests";
    private static final String ORDER_VIEW_FAV_ME = "orderViewWhoFavMe";
    
    // Others
    private static final String USER_PROFILE = "userProfile";
    private static final String DOWNLOAD_APPS = "downloadApps";
    private static final String FLIRTBUZZ = "flirtbuzz";
    private static final String LIKE = "facebookLike";
    private static final String SHARE = "share";
    private static final String OFFER_WALL = "offerWall";
    private static final String PREMIUM = "premium";
    private static final String PREMIUM_B1 = "premium_b1";
    private static final String PREMIUM_B2 = "premium_b2";
    private static final String PREMIUM_B3 = "premium_b3";
    private static final String PREMIUM_B4 = "premium_b4";
    private static final String PREMIUM_B5 = "premium_b5";
    private static final String PREMIUM_B6 = "premium_b6";
    
    /**
     * Names every host isCorrectScheme accepts, including notifications, which action has no
     * branch for.
     */
    private static final String[] ACTIONS = new String[]{
            CONTACTS, GIFTS, MONEY, PROFILE, NOTIFICATIONS, LOOK_AT_ME, FAVOURITES, FLIRTS, 
            ORDER_VIEW_GUESTS, ORDER_VIEW_FAV_ME, USER_PROFILE, DOWNLOAD_APPS, FLIRTBUZZ, LIKE, SHARE, 
            OFFER_WALL, PREMIUM, PREMIUM_B1, PREMIUM_B2, PREMIUM_B3, PREMIUM_B4, PREMIUM_B5, PREMIUM_B6};
    
    /**
     * Position in this array is the banner id, from 0 for premium up to 6 for premium_b6.
     */
    private static final String[] PREMIUMS = new String[] {
        PREMIUM, PREMIUM_B1, PREMIUM_B2, PREMIUM_B3, PREMIUM_B4, PREMIUM_B5, PREMIUM_B6};
    
    
    private HrefAction() {
    }
    
    public static void action(MeetActivity activity, String linkUrl, User user) {
        if (linkUrl != null && linkUrl.length() > 0) {
            if (linkUrl.startsWith(MEET_SCHEME)) {
                String host = linkUrl.substring(MEET_SCHEME.length(), linkUrl.length());
                if (CONTACTS.equals(host)) {
                    ChatsListActivity.show(activity);
                } else if (GIFTS.equals(host)) {
                    ViewGiftsActivity.show(
                            activity, MeetApp.getInstance().getSessionState().getUser());
                } else if (MONEY.equals(host)) {
                    // Uses the user argument, which may be null here, unlike USER_PROFILE, which
                    // checks it.
                    MoneyActivity.show(activity, user);
                } else if (PROFILE.equals(host)) {
                    MeetApp.getInstance().getSessionState().getUser();
                    ProfileActivity.show(activity);
                } else if (LOOK_AT_ME.equals(host)) {
                    LookAtMeActivity.show(activity);
                } else if (FAVOURITES.equals(host)) {
                    FavoritesActivity.show(activity);
                } else if (FLIRTS.equals(host)) {
                    FlirtsActivity.show(activity, true);
                } else if (ORDER_VIEW_GUESTS.equals(host)) {
                    PaymentsDialog.show(activity, PaymentService.VIEW_GUESTS);
                } else if (ORDER_VIEW_FAV_ME.equals(host)) {
                    PaymentsDialog.show(activity, PaymentService.VIEW_FAV_ME);
                } else if (DOWNLOAD_APPS.equals(host)) {
                    General.toOfferWall(activity);
                } else if (USER_PROFILE.equals(host)) {
                    if (user != null) {
                        General.toContactProfile(activity, user);
                    }
                } else if (FLIRTBUZZ.equals(host)) {
                    NewsfeedActivity.show(activity);
                } else if (LIKE.equals(host)) {
                    activity.showFacebookLike();
                } else if (SHARE.equals(host)) {
                    activity.showShare();
                } else if (OFFER_WALL.equals(host)) {
                    General.toOfferWall(activity);
                } else 
                    if (host.startsWith(PREMIUM)) {
                    PremiumActivity.show(activity, false, 0);
                }
                // do nothing
            } else {
                // Non-app links go to whatever activity handles the URI; if none exists, the link
                // is silently dropped.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                
                }
            }
        }
    }
    
    public static int getPremiumBannerId(String linkUrl) {
        if (linkUrl != null && linkUrl.length() > 0 && linkUrl.startsWith(MEET_SCHEME)) {
            String host = linkUrl.substring(MEET_SCHEME.length(), linkUrl.length());
            for (int i = 0; i < PREMIUMS.length; ++i) {
                if (PREMIUMS[i].equals(host)) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    public static boolean isCorrectScheme(String linkUrl) {
        if (linkUrl != null) {
            if (linkUrl.startsWith(MEET_SCHEME)) {
                String host = linkUrl.substring(MEET_SCHEME.length(), linkUrl.length());
                for (String action : ACTIONS) {
                    if (action.equals(host)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }
    
    public static boolean isFreepoints(String linkUrl) {
        return (MEET_SCHEME + DOWNLOAD_APPS).equals(linkUrl);
    }
    
    public static boolean isPremium(String linkUrl) {
        return (MEET_SCHEME + PREMIUM).equals(linkUrl);
    }
}
