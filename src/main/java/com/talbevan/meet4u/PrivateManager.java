/*
 * Keeps, for one user id, the photo ids and owner ids whose private photos may open. isAllowed is
 * true when either the photo or its owner was allowed. save writes both sets under keys ending in
 * that user id, so different accounts keep separate lists.
 */
package com.talbevan.meet4u;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The private photos, and the users whose private photos, that the user agreed to open.
 */
public class PrivateManager implements Serializable {

    private final long userId;
    /**
     * Ids are held as strings so the sets can be stored as SharedPreferences string sets.
     */
    private final Set<String> photos = new HashSet<String>();
    private final Set<String> users = new HashSet<String>();

    public PrivateManager(long userId) {
        this.userId = userId;
    }

    public void allowPhoto(long photoId) {
        photos.add(Long.toString(photoId));
    }

    public void allowUser(long userId) {
        users.add(Long.toString(userId));
    }

    public boolean isAllowed(long photoId, long userId) {
        return photos.contains(Long.toString(photoId)) || users.contains(Long.toString(userId));
    }

    public void save(SharedPreferences prefs) {
        prefs.edit().putStringSet("photos_" + userId, photos).putStringSet("users_" + userId, users).apply();
    }
}
