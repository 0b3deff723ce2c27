/*
 * Lets a screen take a user object and redraw itself from it.
 */
package com.talbevan.meet4u;

import com.talbevan.android.meetserver.models.User;

public interface ContactUpdatable {

    void updateContact(User contact);

}
