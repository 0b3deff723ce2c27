/*
 * Adapter for a user's photo gallery strip. Each cell shows the gender placeholder avatar, then
 * either a spinner, when the photo has no small URL, or a download of the small image. The
 * highlighted position gets a focused frame. Both highlight and updatePhotos redraw the list
 * through notifyDataSetChanged.
 */
package com.talbevan.meet4u;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.User;

import java.util.List;

public class ImageGalleryAdapter extends BaseAdapter {

    private final User user;
    private final LayoutInflater inflater;
    private List<Image> photos;
    /**
     * Starts at 0, so the first photo is framed as focused until highlight is called.
     */
    private int highlightedPosition;

    public ImageGalleryAdapter(User user, LayoutInflater inflater) {
        super();
        this.user = user;
        // The list comes from the user at construction and is replaced only through updatePhotos.
        this.photos = user.getPhotos();
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Image getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Image photo = getItem(position);

        FrameLayout frameLayout = (FrameLayout)inflater
                .inflate(R.layout.image_gallery_item, parent, false);

        ImageView avatarView = frameLayout.findViewById(R.id.avatar);
        // The gender placeholder is set first, so the cell shows it until the download replaces
        // it.
        user.getGender().setAvatar(avatarView);

        String url = photo.getSmallUrl();
        if (url == null || url.length() == 0) {
            // With no small URL, the spinner stays visible and no download starts.
            frameLayout.findViewById(R.id.wait).setVisibility(View.VISIBLE);
        } else {
            General.tryDownloadWaitableImage(avatarView, frameLayout, url);
        }

        Resources resources = parent.getResources();
        int drawableId = (position == highlightedPosition) ?
                R.drawable.photo_gallery_item_focused_shape: R.drawable.photo_gallery_item_shape;
        // The foreground draws over the photo, so the frame stays visible above the image.
        frameLayout.setForeground(resources.getDrawable(drawableId));

        return frameLayout;
    }

    public void highlight(int position) {
        highlightedPosition = position;
        notifyDataSetChanged();
    }

    public void updatePhotos(List<Image> photos) {
        this.photos = photos;
        notifyDataSetChanged();
    }
}
