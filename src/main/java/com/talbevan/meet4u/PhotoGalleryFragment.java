/*
 * Shows a contact's photos in a grid and opens PhotoFullActivity for the tapped photo. As in
 * PhotoFragment, only the contact's id is kept in the arguments, and the contact is looked up in
 * the app state when the view is created. The grid adapter is built on the first resume where the
 * contact has a photo list. updateContact replaces the adapter whenever a new contact object
 * arrives after the view exists.
 */
package com.talbevan.meet4u;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.LongBundleParam;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.User;

import java.util.List;

public class PhotoGalleryFragment extends Fragment implements ContactUpdatable {
    private static final LongBundleParam FP_CONTACT_ID = new LongBundleParam("contactId");
    private GridView gridView;
    private User contact;
    private PhotosAdapter adapter;

    public PhotoGalleryFragment() {
        super();
        setArguments(new Bundle());
    }

    public static PhotoGalleryFragment newInstance(final User contact) {
        MeetApp.getInstance().getAppState().addContact(contact);
        PhotoGalleryFragment fragment = new PhotoGalleryFragment();
        fragment.setArguments(contact);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_gallery_fragment, container, false);

        gridView = FindView.id(view, R.id.grid);
        gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                Image photo = (Image) adapterView.getAdapter().getItem(i);
                // The grid position is passed along with the photo itself.
                PhotoFullActivity.show(getActivity(), contact, photo, i);
            }
        });

        long contactId = FP_CONTACT_ID.get(getArguments());
        contact = MeetApp.getInstance().getAppState().getContactById(contactId);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is built only once. A contact without a photo list leaves the grid empty
        // until a later resume or an updateContact call.
        if (adapter == null && contact.getPhotos() != null) {
            adapter = new PhotosAdapter(contact, contact.getPhotos(), getActivity().getLayoutInflater());
            gridView.setAdapter(adapter);
        }
    }

    public void setArguments(User contact) {
        Bundle bundle = getArguments();
        FP_CONTACT_ID.put(bundle, contact.getId());
    }

    @Override
    public void updateContact(User contact) {
        this.contact = contact;
        if (gridView != null) {
            // A new adapter is made instead of changing the old one, so the grid shows the new
            // contact's photos and fresh items are given the new contact.
            adapter = new PhotosAdapter(contact, contact.getPhotos(), getActivity().getLayoutInflater());
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Lists the photos by position and uses the position as the item id. Each grid item is given
     * the contact once, when inflated, and its photo each time it is bound.
     */
    public static class PhotosAdapter extends BaseAdapter {
        private List<Image> photos;
        private final LayoutInflater inflater;
        private final User contact;

        public PhotosAdapter(User contact, List<Image> photos, LayoutInflater inflater) {
            this.contact = contact;
            this.photos = photos;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int i) {
            return photos.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Image photo = photos.get(i);
            PhotoGridItem item;
            // Any non-null recycled view is taken to be a PhotoGridItem, since this adapter
            // inflates only that layout.
            if (view == null) {
                item = (PhotoGridItem) inflater.inflate(R.layout.photo_grid_item, viewGroup, false);
                item.findViews();
                item.setContact(contact);
            } else {
                item = (PhotoGridItem) view;
            }
            item.setViews(photo, i);
            return item;
        }

        /**
         * Replaces the list the adapter reads from, and getCount and getView use the new list from
         * their next call on.
         */
        public void setPhotos(List<Image> photos) {
            this.photos = photos;
        }
    }
}
