/*
 * Enumerates the paid services. Each constant pairs a numeric code and a key string with the
 * string, icon and text resource ids that PaymentsDialog uses for its title, confirmation icon and
 * header text. PaymentAdapter.init compares the key, ignoring case, with each price's service name
 * to choose which prices a dialog lists. fromCode turns a numeric code back into a constant.
 */
package com.talbevan.meet4u;

public enum PaymentService {
    VIEW_GUESTS(1, "ViewGuests", R.string.view_guests_title, R.drawable.check_out_icon, R.string.view_guests_text),
    VIEW_FAV_ME(2, "ViewWhoFavMe", R.string.view_fav_me_title, R.drawable.favourites_icon, R.string.view_fav_me_text),
    LOOK_AT_ME(3, "LookAtMe", R.string.look_at_me_title, 0, R.string.look_at_me_text),
    WINK_BOMB(4, "WinkBomb", R.string.wink_bomb, R.drawable.wink_bomb_icon, R.string.wink_bomb),
    VIEW_LIKES_ME_WANT_DATE(5, "ViewWhoLikesMe", R.string.who_likes_me, R.drawable.favourites_icon, R.string.view_likes_me_empty_text),
    OPEN_WANT_DATE_MATCH(6, "EncounterOpenMatch", R.string.open_match_title, R.drawable.favourites_icon, R.string.open_match_text),
    /**
     * These three constants carry 0 in place of title, icon and text resource ids, unlike the ones
     * above.
     */
    CHECK_MESSAGE_READ(7, "CheckMessageStatus", 0, 0, 0),
    ADMOB_TARIFF(8, "admobTariff", 0, 0, 0),
    FEATURE_ME(9, "FeatureMe", 0, 0, 0),
    VIEW_LIKERS(10, "ViewLikers", R.string.who_likes_me, R.drawable.favourites_icon, R.string.view_likes_me_empty_text),
    PREMIUM(11, "premium", R.string.who_likes_me, R.drawable.ng_premium_icon, R.string.premium_header_off);

    /**
     * Only codes 1 to 6 resolve here. Any other value, including the codes 7 to 11 of the later
     * constants, returns null, so callers must check the result.
     */
    public static PaymentService fromCode(int paidType) {
        switch (paidType) {
            case 1:
                return VIEW_GUESTS;
            case 2:
                return VIEW_FAV_ME;
            case 3:
                return LOOK_AT_ME;
            case 4:
                return WINK_BOMB;
            case 5:
                return VIEW_LIKES_ME_WANT_DATE;
            case 6:
                return OPEN_WANT_DATE_MATCH;
            default:
                return null;
        }
    }

    private PaymentService(int code, String key, int titleId, int iconId, int textId) {
        this.code = code;
        this.key = key;
        this.titleId = titleId;
        this.iconId = iconId;
        this.textId = textId;
    }

    public int getCode() {
        return code;
    }

    public int getIconId() {
        return iconId;
    }

    public String getKey() {
        return key;
    }

    public int getTextId() {
        return textId;
    }

    public int getTitleId() {
        return titleId;
    }

    private final int code;
    private final String key;
    private final int titleId;
    private final int iconId;
    private final int textId;
}
