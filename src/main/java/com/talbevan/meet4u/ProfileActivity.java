/*
 * Adds the two fragments only on a first start, since the fragment manager restores them after
 * recreation. The own profile is requested from the server every time. Each successful reply marks
 * the user fully loaded, stores it in the session and passes it to each attached fragment that
 * implements ContactUpdatable. Setting the main photo or removing one sends that command and, once
 * it succeeds, reloads the profile in the same way.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.responses.UserProfileResponse;

/**
 * The user's own profile: the fields in EditFragment and the photos in EditPhotosFragment, both
 * filled from the server's own-profile reply, which is loaded again after a photo changed.
 */
public class ProfileActivity extends MeetActivity implements EditPhotoDialog.OnChangeListener {

    public static void show(Context context) {
        context.startActivity(new Intent(context, ProfileActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.edit_frame, new EditFragment())
                    .add(R.id.photos_frame, EditPhotosFragment.newInstance(true)).commit();
        }
        loadProfile();
    }

    private void loadProfile() {
        backend.sendOwnProfileCommand(new BaseHttpCommandListener(this) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                User user = ((UserProfileResponse) response).getUser();
                // The user is marked fully loaded before it becomes the session user, so the
                // session holds it as the complete profile.
                user.setFullyLoaded(true);
                MeetApp.getInstance().getSessionState().setUser(user);
                // All attached fragments are walked, so any fragment implementing ContactUpdatable
                // gets the user, not only the two added here.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof ContactUpdatable) {
                        ((ContactUpdatable) fragment).updateContact(user);
                    }
                }
            }
        });
    }

    /**
     * Each command gets a new listener. When set-main or remove succeeds, a fresh own-profile
     * request follows.
     */
    private BaseHttpCommandListener reloadListener() {
        return new BaseHttpCommandListener(this) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                loadProfile();
            }
        };
    }

    /**
     * The photos show the new upload with its progress at once.
     */
    @Override
    public void uploadPhoto(Uri uri) {
        // The cast below needs the photos frame to hold an EditPhotosFragment, which onCreate or
        // restoration puts there.
        super.uploadPhoto(uri);
        ((EditPhotosFragment) getSupportFragmentManager().findFragmentById(R.id.photos_frame)).refreshPhotos();
    }

    @Override
    public void onSetAsMainPhoto(Image photo) {
        backend.sendSetMainCommand(photo.getId(), reloadListener());
    }

    @Override
    public void onRemovePhoto(Image photo) {
        backend.sendRemoveCommand(photo.getId(), reloadListener());
    }
}
