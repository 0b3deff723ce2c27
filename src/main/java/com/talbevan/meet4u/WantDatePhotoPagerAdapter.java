/*
 * Pages through a user's photos, one page per Image from the user's photo list. instantiateItem()
 * inflates a page, starts its image load and returns the Image itself as the page key. The pages
 * map ties each key to its root view, so isViewFromObject() and destroyItem() can find the view.
 * clear() releases the drawables of every page still in the map.
 */
package com.talbevan.meet4u;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.talbevan.android.FindView;
import com.talbevan.android.imagecache.CachedBitmapDrawable;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WantDatePhotoPagerAdapter extends PagerAdapter {
    /**
     * Holds only pages the pager currently has instantiated: entries are added in
     * instantiateItem() and removed in destroyItem().
     */
    private Map<Image, View> pages = new HashMap<>(2);
    private final LayoutInflater inflater;
    private List<Image> photos;
    private final User user;

    public WantDatePhotoPagerAdapter(User user, LayoutInflater inflater) {
        this.user = user;
        this.photos = user.getPhotos();
        this.inflater = inflater;
    }

    /**
     * Detaches the callback of a cached bitmap drawable before dropping it from the ImageView,
     * then empties the page's children.
     */
    private void clearItem(ViewGroup container) {
        final ImageView imageView = FindView.id(container, R.id.photo);
        final Drawable drawable = imageView.getDrawable();
        if (drawable instanceof CachedBitmapDrawable) {
            ((CachedBitmapDrawable)drawable).setDrawableCallback(null);
        }
        imageView.setImageDrawable(null);
        container.removeAllViews();
    }

    private void initItem(View parentView, Image image, int position) {
        final ImageView imageView = FindView.id(parentView, R.id.photo);
        // Shows a gender placeholder avatar first, which stays if the download does not replace
        // it.
        user.getGender().setBigAvatar(imageView);

        final String imageUrl = image.getLargeUrl();
        if (imageUrl != null && imageUrl.length() != 0) {
            General.tryDownloadWaitableImage(imageView, parentView, imageUrl);
        } else {
            final View waitText = parentView.findViewById(R.id.wait);
            waitText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Releases the images only; the map entries and the pages in the pager stay.
     */
    public void clear() {
        for (View v : pages.values()) {
            clearItem((ViewGroup) v);
        }
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object object) {
        // The key is the Image returned by instantiateItem(). A key that is not in the map is
        // ignored.
        final ViewGroup v = (ViewGroup) pages.remove(object);
        if (v != null) {
            clearItem(v);
            collection.removeView(v);
        }
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // Inflated without a parent and attached by the addView below.
        final View root = inflater.inflate(R.layout.want_date_photo_item, null);

        final Image image = photos.get(position);
        pages.put(image, root);
        initItem(root, image, position);

        collection.addView(root);

        return image;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == pages.get(object);
    }
}
