package com.talbevan.meet4u;

import com.talbevan.android.meetserver.models.User;

import java.util.HashMap;
import java.util.Map;

/**
 * What the screens share while the app runs: the users they show, by id, and which lists must
 * load again.
 */
public class AppState {

    private final Map<Long, User> contacts = new HashMap<Long, User>();
    private boolean refreshNotifications;
    private boolean refreshLookAtMe;
    private boolean refreshChat;
    private int lookAtMeTopRating;

    public void addContact(User user) {
        contacts.put(user.getId(), user);
    }

    public User getContactById(long id) {
        return contacts.get(id);
    }

    public void setRefreshNotifications(boolean refreshNotifications) {
        this.refreshNotifications = refreshNotifications;
    }

    public void setRefreshLookAtMe(boolean refreshLookAtMe) {
        this.refreshLookAtMe = refreshLookAtMe;
    }

    public boolean isRefreshChat() {
        return refreshChat;
    }

    public boolean isRefreshLookAtMe() {
        return refreshLookAtMe;
    }

    public void setRefreshChat(boolean refreshChat) {
        this.refreshChat = refreshChat;
    }

    public int getLookAtMeTopRating() {
        return lookAtMeTopRating;
    }

    public void setLookAtMeTopRating(int lookAtMeTopRating) {
        this.lookAtMeTopRating = lookAtMeTopRating;
    }
}
