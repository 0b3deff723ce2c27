/*
 * Copies the name, value, version, domain and path of an HttpCookie into plain fields so they can
 * be Java-serialized, and rebuilds an HttpCookie from them. Other attributes such as max age,
 * secure and comment are not copied, so a round trip loses them.
 */
package com.talbevan.android.meetserver;

import java.io.Serializable;
import java.net.HttpCookie;

public class SerializableCookie implements Serializable {
	
    private String name;
    private String value;
    private int version;
    private String domain;
    private String path;
    
    /**
     * Captures the cookie's values at call time, so later changes to that cookie are not
     * reflected.
     */
    public static SerializableCookie create(final HttpCookie cookie) {
        SerializableCookie sc = new SerializableCookie();
        sc.name = cookie.getName();
        sc.value = cookie.getValue();
        sc.version = cookie.getVersion();
        sc.domain = cookie.getDomain();
        sc.path = cookie.getPath();
        return sc;
    }

    public String getDomain() {
        return domain;
    }
    
    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getValue() {
        return value;
    }
    
    public int getVersion() {
        return version;
    }
    
    /**
     * Builds a new HttpCookie on each call from the five stored fields only.
     */
    public HttpCookie toCookie() {
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setVersion(version);
        cookie.setDomain(domain);
        cookie.setPath(path);
        return cookie;
    }
    
}
