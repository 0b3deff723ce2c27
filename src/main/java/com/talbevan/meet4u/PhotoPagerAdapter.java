/*
 * Provides one PhotoFragment page per photo of a user. It uses a copy of the user's photo list,
 * taken when the adapter is built, so later changes to that list do not change the page count.
 */
package com.talbevan.meet4u;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.User;

import java.util.ArrayList;
import java.util.List;

public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    private List<Image> photos;
    private final User user;

    public PhotoPagerAdapter(FragmentManager fragmentManager, User user) {
        super(fragmentManager);
        this.user = user;
        photos = new ArrayList<Image>(user.getPhotos());
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Fragment getItem(int i) {
        return PhotoFragment.newInstance(user, photos.get(i));
    }

}
