/*
 * Shows one photo of a contact at full size, with its comment count and a button that opens
 * CommentsActivity. The contact is not stored in the arguments. newInstance registers it in the
 * app state and puts only its id in the bundle, so onCreateView looks it up again by id; the photo
 * itself is stored as a parcelable. A cached small image, or else the contact's gender avatar, is
 * shown first, and then the large image is requested.
 */
package com.talbevan.meet4u;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ortiz.touch.TouchImageView;
import com.talbevan.ClickLockListener;
import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.LongBundleParam;
import com.talbevan.android.bundleparams.ParcelableBundleParam;
import com.talbevan.android.imagecache.CachedBitmapDrawable;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.User;

import java.util.concurrent.atomic.AtomicBoolean;

public class PhotoFragment extends Fragment {
    private static final LongBundleParam FP_CONTACT_ID = new LongBundleParam("contactId");
    private static final ParcelableBundleParam<Image> FP_PHOTO = new ParcelableBundleParam<Image>("photo");

    private User contact;
    private TouchImageView photoView;
    private Image photo;
    private AtomicBoolean clickLock;

    /**
     * The arguments bundle is created here so setArguments(User, Image) always has a bundle to
     * write into.
     */
    public PhotoFragment() {
        super();
        setArguments(new Bundle());
    }

    public static PhotoFragment newInstance(final User contact, final Image photo) {
        MeetApp.getInstance().getAppState().addContact(contact);
        PhotoFragment fragment = new PhotoFragment();
        fragment.setArguments(contact, photo);
        return fragment;
    }

    public TouchImageView getPhotoView() {
        return photoView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared with the ClickLockListener on the comments button. It is cleared in onResume so
        // the button works again after returning to this screen.
        clickLock = new AtomicBoolean(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_fragment, container, false);
        photoView = FindView.id(view, R.id.photo);

        long contactId = FP_CONTACT_ID.get(getArguments());
        // Relies on newInstance having added the contact to the app state before this fragment was
        // built.
        contact = MeetApp.getInstance().getAppState().getContactById(contactId);

        photo = FP_PHOTO.get(getArguments());

        // show the cached thumbnail (or the default avatar) until the large image arrives
        CachedBitmapDrawable d = MeetApp.getCacheManager().getDrawable(photo.getSmallUrl());
        if (d != null) {
            General.setBitmap(photoView, d);
        } else {
            contact.getGender().setBigAvatar(photoView);
        }

        General.tryDownloadImage(photoView, photo.getLargeUrl());

        TextView numComments = FindView.id(view, R.id.num_comments);
        // Formats the photo's comment count into the string resource.
        numComments.setText(getResources().getString(R.string.num_comments_format, photo.getNumComments()));

        Button btn = FindView.id(view, R.id.comments_btn);
        btn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {
                CommentsActivity.show(getActivity(), contact, photo);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        clickLock.set(false);
    }

    public void setArguments(User contact, Image photo) {
        Bundle bundle = getArguments();
        FP_CONTACT_ID.put(bundle, contact.getId());
        FP_PHOTO.put(bundle, photo);
    }
}
