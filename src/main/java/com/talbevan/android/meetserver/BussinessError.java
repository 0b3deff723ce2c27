/*
 * Maps integer error codes to named constants. fromCode looks a code up and turns any code it does
 * not know into UNKNOWN_ERROR.
 */
package com.talbevan.android.meetserver;

public enum BussinessError {
    INTERNAL_ERROR(0),
    EMPTY_CLIENT_INFO(1),
    NO_SESSION(2),
    WRONG_PARAMS(3),
    TEMPORARY_UNAVAILABLE(4),
    RESOURCE_NOT_FOUND(5),
    TOO_OLD_CLIENT(6),
    EMPTY_LOGIN_DATA(7),
    EMPTY_REG_DATA(8),
    EMPTY_FB_DATA(9),
    WRONG_FB_DATA(10),
    CANT_LOGIN_WITH_FB(11),

    SERVICE_NOT_PAID(50),

    AUTH_NO_LOGIN(100),
    AUTH_PASSWORD_FAIL(101),
    AUTH_SIMILAR_LOGIN(102),
    AUTH_TOO_MANY_ATTEMPTS(103),
    AUTH_WRONG_SYMBOLS(104),
    AUTH_UNKNOWN_ERROR(105),
    AUTH_USER_BLOCKED(106),

    REG_NO_LOGIN(120),
    REG_NO_PASSWORD(121),
    REG_NO_NAME(122),
    REG_NO_GENDER(123),
    REG_NAME_WRONG_CHARS(124),
    REG_ILLEGAL_NAME(125),
    REG_WRONG_CHARS(126),
    REG_TOO_LONG_FIELD(127),
    REG_EMPTY_FIELD(128),
    REG_BLOCKED_BY_IMEI(129),
    REG_LOGIN_EXISTS(130),
    REG_UNEXPECTED_ERROR(131),
    REG_LOGIN_FORMAT(132),
    REG_NO_BIRTHDAY(135),

    UNDER_MAINTENANCE(150),

    USER_DELETED_OR_NOT_FOUND(200),
    USER_LOCKED(201),
    PROFILE_EMPTY_NAME(202),
    PROFILE_NAME_WRONG_CHARS(203),
    PROFILE_PHOTO_NOT_MODERATED(204),

    CANT_SEND_MESSAGE(250),
    CANT_SEND_WINK(251),
    CANT_SEND_COMMENT(252),

    CAPTCHA_NEED(301),
    UPLOAD_NO_FILE(302),
    UPLOAD_TOO_BIG_FILE(303),
    UPLOAD_TOO_MANY_IMAGES(304),
    UPLOAD_TOO_SMALL_IMAGE(305),
    UPLOAD_IMAGE_DUPLICATE(306),
    UPLOAD_NOT_IMAGE(307),
    UPLOAD_PHOTO_ERROR(308),
    UPLOAD_ATTACHED_ERROR(309),

    TOO_BIG_FAV_LIST(401),
    TOO_BIG_BLACK_LIST(402),

    PAYMENT_UNAVAILABLE(450),
    PAYMENT_NO_MONEY(451),

    ACTION_NO_PERMISSION(500),

    // Fallback for codes not listed above
    UNKNOWN_ERROR(-1)
    ;

    /**
     * There is no getter, so only fromCode reads this value.
     */
    private final int code;

    private BussinessError(int code) {
        this.code = code;
    }

    /**
     * Scans values() in order. Listed codes map to their constant, for example 135 gives
     * REG_NO_BIRTHDAY. Gaps such as 133 or 134, and -1 itself, all yield UNKNOWN_ERROR.
     */
    public static BussinessError fromCode(int code) {
        for (BussinessError error : BussinessError.values())
        {
            if (code == error.code)
                return error;
        }
        return UNKNOWN_ERROR;
    }

}
