/*
 * Collects the fields of a login or registration request and renders them as one JSON object for
 * the server. Setters on the outer class forward profile data to the nested User and device and
 * app data to the nested ClientInfo. Facebook values, timeprints and the hash secret stay on the
 * outer object. toJson nests the User under a key chosen by the registration flag, adds the client
 * block and any Facebook value, and ends with a userId hash built from fields of all three
 * objects, so everything that feeds the hash should be set before toJson is called.
 */
package com.talbevan.android.meetserver.models.requests;

import android.net.Uri;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.Ethnicity;
import com.talbevan.android.meetserver.Gender;
import com.talbevan.android.meetserver.Hash;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest implements Serializable {

    /**
     * Fixed at construction, this flag picks the layout in toJson. True sends the user under "reg"
     * together with the three timeprints; false sends it under "user" without them.
     */
    private final boolean registration;
    private String facebookCode;
    private String facebookAccessToken;
    private long emailTimeprint;
    private long passwTimeprint;
    private long nameTimeprint;
    /**
     * Transient, so Java serialization drops it and a deserialized request holds null here; toJson
     * then appends the text "null" to the hash phrase unless setHashSecret is called again.
     */
    private transient String hashSecret;

    /**
     * Both holders are created with the request and never replaced; the delegating getters and
     * setters read and write them directly.
     */
    private final User user = new User();
    private final ClientInfo client = new ClientInfo();

    public LoginRequest(boolean registration) {
        this.registration = registration;
    }

    public Date getBirthday() {
        return user.getBirthday();
    }

    public Ethnicity getEthnicity() {
        return user.getEthnicity();
    }

    public Gender getGender() {
        return user.getGender();
    }

    public Gender getInterested() {
        return user.getInterested();
    }

    public String getLogin() {
        return user.getLogin();
    }

    public String getName() {
        return user.getName();
    }

    public String getPassword() {
        return user.getPassword();
    }

    /**
     * User keeps the photo as a string; it is parsed back here, and a null string gives a null
     * Uri.
     */
    public Uri getPhotoUri() {
        String uriStr = user.getPhotoUriStr();
        return uriStr != null ? Uri.parse(uriStr) : null;
    }

    public boolean isRegistration() {
        return registration;
    }

    public void setAndroidId(String androidId) {
        client.setAndroidId(androidId);
    }

    public void setAppLocale(String appLocale) {
        client.setAppLocale(appLocale);
    }

    public void setAppPackage(String appPackage) {
        client.setAppPackage(appPackage);
    }

    public void setBirthday(Date birthday) {
        user.setBirthday(birthday);
    }

    public void setBuildCode(int buildCode) {
        client.setBuildCode(buildCode);
    }

    public void setBuildId(String buildId) {
        client.setBuildId(buildId);
    }

    public void setEmailTimeprint(long emailTimeprint) {
        this.emailTimeprint = emailTimeprint;
    }

    public void setEthnicity(Ethnicity ethnicity) {
        user.setEthnicity(ethnicity);
    }

    public void setFacebookAccessToken(String fbAccessToken) {
        this.facebookAccessToken = fbAccessToken;
    }

    public void setFacebookCode(String fbCode) {
        this.facebookCode = fbCode;
    }

    public void setGender(Gender gender) {
        user.setGender(gender);
    }

    public void setHashSecret(String secret) {
        hashSecret = secret;
    }

    public void setImei(String imei) {
        client.setImei(imei);
    }

    public void setInterested(Gender interested) {
        user.setInterested(interested);
    }

    public void setLocale(String locale) {
        client.setLocale(locale);
    }

    public void setLogin(String login) {
        user.setLogin(login);
    }

    public void setName(String name) {
        user.setName(name);
    }

    public void setNameTimeprint(long nameTimeprint) {
        this.nameTimeprint = nameTimeprint;
    }

    public void setNetworkOperator(String networkOperator) {
        client.setNetworkOperator(networkOperator);
    }

    public void setOSVersion(String osVersion) {
        client.setOsVersion(osVersion);
    }

    public void setPartner(String partner) {
        client.setPartner(partner);
    }

    public void setPasswTimeprint(long passwTimeprint) {
        this.passwTimeprint = passwTimeprint;
    }

    public void setPassword(String passwordHex) {
        user.setPassword(passwordHex);
    }

    public void setPhoneNumber(String number) {
        client.setPhone(number);
    }

    /**
     * A null Uri is stored as a null string. User.toJson never sends the photo; it is kept only
     * for getPhotoUri.
     */
    public void setPhotoUri(Uri photoUri) {
        String photoUriStr = photoUri != null ? photoUri.toString() : null;
        user.setPhotoUriStr(photoUriStr);
    }

    public void setPlatform(String platform) {
        client.setPlatform(platform);
    }

    public void setScreenHeight(int screenHeight) {
        client.setScreenHeight(screenHeight);
    }

    public void setScreenWidth(int screenWidth) {
        client.setScreenWidth(screenWidth);
    }

    public void setUid(String uid) {
        client.setUid(uid);
    }

    public void setUserAgent(String userAgent) {
        client.setUserAgent(userAgent);
    }

    public void setWifiSsid(String wifiSsid) {
        client.setWifiSsid(wifiSsid);
    }

    /**
     * Builds a new object on each call, so it can be called more than once. org.json drops a key
     * whose value is put as null, so unset string fields are left out rather than sent.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        if(registration) {
            root.put("reg", user.toJson());
            root.put("tp0", emailTimeprint);
            root.put("tp1", passwTimeprint);
            root.put("tp2", nameTimeprint);
        } else {
            root.put("user", user.toJson());
        }
        root.put("client", client.toJson());
        // Holds whichever Facebook value is sent, for the hash phrase, and stays null when neither
        // is set.
        String uidPart = null;
        // The access token wins over the code: if both are set, only fbAccessToken is sent and
        // hashed.
        if(facebookAccessToken != null) {
            root.put("fbAccessToken", facebookAccessToken);
            uidPart = facebookAccessToken;
        } else if(facebookCode != null) {
            root.put("fbCode", facebookCode);
            uidPart = facebookCode;
        }
        // Joins login, password, platform, buildId, userAgent, the Facebook value and hashSecret
        // in this order. Concatenation turns each null into the text "null", so with login "a",
        // password "b" and the rest unset, the phrase is "abnullnullnullnullnull". Changing the
        // order or any part changes the userId.
        String phrase = "" + user.getLogin() + user.getPassword() + client.getPlatform() + client.getBuildId() +
                client.getUserAgent() + uidPart + hashSecret;
        // The userId is the hex form of a Hash over the phrase, so it reflects every value in the
        // phrase as set at the time of the call.
        root.put("userId", new Hash(phrase).asHex());
        return root;
    }

    /**
     * Device and app details, reached only through the outer class's setters. Its only getters are
     * the three that toJson reads for the hash phrase.
     */
    private static class ClientInfo implements Serializable {

        private String partner;
        private String platform;
        private String userAgent;
        private String osVersion;
        private String uid;
        private String imei;
        private String phone;
        private String networkOperator;
        private int screenWidth;
        private int screenHeight;
        private String locale;
        private String appLocale;
        private String buildId;
        private int buildCode;
        private String androidId;
        private String appPackage;
        private String wifiSsid;

        public void setAndroidId(String androidId) {
            this.androidId = androidId;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }


        public void setAppPackage(String appPackage) {
            this.appPackage = appPackage;
        }

        public void setScreenWidth(int screenWidth) {
            this.screenWidth = screenWidth;
        }

        public void setBuildCode(int buildCode) {
            this.buildCode = buildCode;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setAppLocale(String appLocale) {
            this.appLocale = appLocale;
        }

        /**
         * Each field goes under its own key. org.json drops null strings, while the int fields are
         * always sent, as 0 when unset.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject root = new JSONObject();
            root.put("partner", partner);
            root.put("platform", platform);
            root.put("userAgent", userAgent);
            // The same userAgent value is sent under two keys.
            root.put("browserAgent", userAgent);
            root.put("osVersion", osVersion);
            root.put("uid", uid);
            root.put("imei", imei);
            root.put("phone", phone);
            root.put("networkOperator", networkOperator);
            root.put("screenWidth", screenWidth);
            root.put("screenHeight", screenHeight);
            root.put("locale", locale);
            root.put("buildId", buildId);
            root.put("buildCode", buildCode);
            // androidId is sent under the key "udid", not under its field name.
            root.put("udid", androidId);
            root.put("appLocale", appLocale);
            root.put("appPackage", appPackage);
            root.put("wifiSsid", wifiSsid);
            return root;
        }

        public void setBuildId(String buildId) {
            this.buildId = buildId;
        }

        public String getBuildId() {
            return buildId;
        }

        public void setNetworkOperator(String networkOperator) {
            this.networkOperator = networkOperator;
        }

        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }

        public void setPartner(String partner) {
            this.partner = partner;
        }

        public void setWifiSsid(String wifiSsid) {
            this.wifiSsid = wifiSsid;
        }

        public String getPlatform() {
            return platform;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public void setScreenHeight(int screenHeight) {
            this.screenHeight = screenHeight;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getUserAgent() {
            return userAgent;
        }
    }

    /**
     * Profile fields for the request. Only login, password, name, gender and birthday reach the
     * JSON; interested, ethnicity and photoUriStr are held only for the outer getters.
     */
    public static class User implements Serializable {

        private String login;
        private String password;
        private String name;
        private Gender gender;
        private Gender interested;
        private Date birthday;
        private Ethnicity ethnicity;

        private String photoUriStr;

        public Date getBirthday() {
            return birthday;
        }

        public Ethnicity getEthnicity() {
            return ethnicity;
        }

        public Gender getGender() {
            return gender;
        }

        public Gender getInterested() {
            return interested;
        }

        public String getLogin() {
            return login;
        }

        public String getName() {
            return name;
        }

        public String getPassword() {
            return password;
        }

        public String getPhotoUriStr() {
            return photoUriStr;
        }

        public void setBirthday(Date birthday) {
            this.birthday = birthday;
        }

        public void setEthnicity(Ethnicity ethnicity) {
            this.ethnicity = ethnicity;
        }

        public void setGender(Gender gender) {
            this.gender = gender;
        }

        public void setInterested(Gender interested) {
            this.interested = interested;
        }

        public void setLogin(String login) {
            this.login = login;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setPhotoUriStr(String photoUri) {
            this.photoUriStr = photoUri;
        }

        /**
         * login and password are put without a check, so a null value simply leaves that key out.
         * gender is sent as the value of its getCode, and birthday as text from
         * Backend.DATE_FORMATTER.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject root = new JSONObject();
            root.put("login", login);
            root.put("password", password);
            if(name != null) root.put("name", name);
            if(gender != null) root.put("gender", gender.getCode());
            if(birthday != null) root.put("birthday", Backend.DATE_FORMATTER.format(birthday));
            return root;
        }
    }
}
