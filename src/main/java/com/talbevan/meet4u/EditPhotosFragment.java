/*
 * Lets the signed-in user manage their photos. refreshPhotos reads the session user and the upload
 * manager's pending Uris. With no photos, uploads or deleted photos it shows the empty group with
 * camera and gallery buttons. Otherwise it rebuilds a header of moderation and upload tiles, and a
 * list of moderated then deleted photos. The upload manager reports progress through
 * photoPartUploaded, photoFullUploaded and photoDuplicate, which find tiles by their Uri tag.
 * onResume registers this fragment with the manager and onPause unregisters it. onCreateView must
 * run before refreshPhotos because it creates the views and the adapter.
 */
package com.talbevan.meet4u;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talbevan.ClickLockListener;
import com.talbevan.ClickTimeLockListener;
import com.talbevan.ImageInfo;
import com.talbevan.android.FindView;
import com.talbevan.android.Utils;
import com.talbevan.android.bundleparams.BooleanBundleParam;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.list.ListHandler;
import com.talbevan.list.ListItemsFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Класс редактирование фоток.
 */

public class EditPhotosFragment extends Fragment implements ContactUpdatable {

    /**
     * Shared by the add, camera and gallery buttons through ClickLockListener. onResume sets it
     * back to false.
     */
    private AtomicBoolean clickLock = new AtomicBoolean(false);

    private static final BooleanBundleParam FP_SHOW_FULL = new BooleanBundleParam("showFull");

    /**
     * Its factory's createMoreItems does nothing, so items reach the list only through
     * takeMoreItems in the fill methods.
     */
    private PhotosAdapter listHandler;

    private View fullGroup;
    private View emptyGroup;
    /**
     * List header holding tiles for photos under moderation and for uploads in progress. Upload
     * tiles carry their Uri as the view tag.
     */
    private ViewGroup loadContainer;

    /**
     * Builds a tile for a photo awaiting moderation. The gender placeholder is set first, then the
     * small image is downloaded into the same view, and the bar is shown full with the moderation
     * text. The tile is appended at the end of the header.
     */
    private void addOnModeration(Image fullImage) {
        View loadingItem = getLayoutInflater().inflate(R.layout.photo_loading_item, loadContainer, false);

        ImageView photoView = FindView.id(loadingItem, R.id.photo);
        TextView progressText = FindView.id(loadingItem, R.id.progress_text);
        ProgressBar progressBar = FindView.id(loadingItem, R.id.progress_bar);

        MeetApp.getInstance().getSessionState().getUser().getGender().setAvatar(photoView);

        General.tryDownloadImage(photoView, fullImage.getSmallUrl());
        onModeration(progressText, progressBar);
        loadContainer.addView(loadingItem);
    }

    /**
     * Builds a tile for a local Uri being uploaded. The Uri is stored as the tag so
     * findLoadingItem can locate the tile later. The preview is a bitmap sampled to at most 120 dp
     * square. Because each tile goes in at index 0, upload tiles sit before the moderation tiles,
     * and the last Uri iterated comes first.
     */
    private void addUploading(Uri uri) {
        View loadingItem = getLayoutInflater().inflate(R.layout.photo_loading_item, loadContainer, false);
        loadingItem.setTag(uri);

        ImageView photoView = FindView.id(loadingItem, R.id.photo);
        TextView progressText = FindView.id(loadingItem, R.id.progress_text);
        ProgressBar progressBar = FindView.id(loadingItem, R.id.progress_bar);

        MeetApp.getInstance().getSessionState().getUser().getGender().setAvatar(photoView);
        int max = Utils.dpToPx(getResources(), 120);
        photoView.setImageBitmap(General.createSampledBitmap(getActivity(), uri,
                max, max));

        progressText.setText(getString(R.string.loading_percent_format, 0));

        loadContainer.addView(loadingItem, 0);
    }

    /**
     * Deleted photos are added after the moderated ones; a null or empty list adds nothing.
     */
    private void fillDeletedPhotos(List<Image> deletedPhotos) {
        if (deletedPhotos == null || deletedPhotos.isEmpty())
            return;

        listHandler.takeMoreItems(deletedPhotos.size(), deletedPhotos);
    }

    /**
     * The list is never null here, because refreshPhotos always creates it.
     */
    private void fillModeratedPhotos(List<Image> moderatedPhotos) {
        listHandler.takeMoreItems(moderatedPhotos.size(), moderatedPhotos);
    }

    private void fillOnModerationPhotos(List<Image> onModerationPhotos) {
        for (Image photo : onModerationPhotos) {
            addOnModeration(photo);
        }
    }

    private void fillUploadingPhotos(Collection<Uri> loadingUris) {
        for (Uri uri : loadingUris) {
            addUploading(uri);
        }
    }

    /**
     * Sorts each photo into one of the two output lists using isNotModerated. A null or empty
     * allPhotos leaves both lists as they were.
     */
    private void filterPhotos(
            List<Image> allPhotos, List<Image> moderatedPhotos, List<Image> onModerationPhotos) {
        if (allPhotos != null && allPhotos.size() > 0) {
            for (Image photo : allPhotos) {
                if (photo.isNotModerated())
                    onModerationPhotos.add(photo);
                else
                    moderatedPhotos.add(photo);
            }
        }
    }

    /**
     * Linear scan of the header's children for the tile tagged with this Uri. Returns null when
     * there is none, for example when the tile was never added. equals is called on uri, so uri
     * must not be null.
     */
    private View findLoadingItem(Uri uri) {
        for (int i = 0; i < loadContainer.getChildCount(); i++) {
            View item = loadContainer.getChildAt(i);
            if (uri.equals(item.getTag())) {
                return item;
            }
        }

        return null;
    }

    public static EditPhotosFragment newInstance(boolean showFull) {
        Bundle args = new Bundle();
        FP_SHOW_FULL.put(args, showFull);

        EditPhotosFragment fragment = new EditPhotosFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Marks a tile as finished. A max of 1 with progress 1 fills the bar, which is then tinted
     * with a fixed colour. It differs from onModeration only in the text.
     */
    private void onDuplicate(TextView progressText, ProgressBar progressBar) {
        progressText.setText(R.string.on_duplicate);
        progressBar.setMax(1);
        progressBar.setProgress(1);
        progressBar.getProgressDrawable().setColorFilter(0xfff84f90, PorterDuff.Mode.SRC_IN);
    }

    private void onModeration(TextView progressText, ProgressBar progressBar) {
        progressText.setText(R.string.on_moderation);
        progressBar.setMax(1);
        progressBar.setProgress(1);
        progressBar.getProgressDrawable().setColorFilter(0xfff84f90, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The photo chooser turns the result into ImageInfo. When that is null nothing is uploaded.
     * The upload goes through the host activity, so this fragment must live in a MeetActivity or
     * the cast fails.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ImageInfo info = MeetApp.getPhotoChooser()
                .handleActivityResult(getActivity(), requestCode, resultCode, data);
        if (info != null) {
            ((MeetActivity)getActivity()).uploadPhoto(info.getUri());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.edit_photos_fragment, container, false);

        fullGroup = FindView.id(content, R.id.full);
        emptyGroup = FindView.id(content, R.id.empty);

        // This button lives in fullGroup, while the camera and gallery buttons live in emptyGroup.
        // So which buttons the user sees follows the group choice in refreshPhotos.
        Button addPhotoBtn = FindView.id(fullGroup, R.id.add_photo_btn);
        addPhotoBtn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {
                AddPhotoDialog.show(getActivity());
            }
        });

        // Inflated without a parent so that it can be handed to the adapter as the list header.
        loadContainer = (ViewGroup) getLayoutInflater().inflate(R.layout.photo_grid_header, null, false);

        User user = MeetApp.getInstance().getSessionState().getUser();
        listHandler = new PhotosAdapter(new ListItemsFactory() {
            @Override
            public void createMoreItems(ListHandler handler, int offset) {
            }
        }, user);
        // The list starts empty; refreshPhotos fills it once the fragment resumes.
        listHandler.create(fullGroup, loadContainer, 0, new ArrayList<Image>());
        // Opens the edit dialog for the tapped photo. Tags that are not an Image are ignored. This
        // listener uses a time-based lock instead of the shared clickLock.
        listHandler.setOnEditClickListener(new ClickTimeLockListener() {
            @Override
            public void onLockedClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof Image) {
                    EditPhotoDialog.show(getActivity(), (Image) tag);
                }
            }
        });

        Button cameraBtn = FindView.id(emptyGroup, R.id.camera_btn);
        cameraBtn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {
                MeetApp.getPhotoChooser().toTakePhoto(EditPhotosFragment.this);
            }
        });

        Button libraryBtn = FindView.id(emptyGroup, R.id.gallery_btn);
        libraryBtn.setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View v) {
                MeetApp.getPhotoChooser().toPickPhoto(EditPhotosFragment.this);
            }
        });

        return content;
    }

    @Override
    public void onPause() {
        // Unregistering stops upload callbacks from reaching a paused fragment. The callbacks also
        // return early when isAdded is false.
        MeetApp.getPhotoUploadManager().setFragment(null);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The take-photo flow starts only for request code 124, and only when the first permission
        // in the result was granted.
        if (requestCode == 124 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            MeetApp.getPhotoChooser().toTakePhoto(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the shared click lock so the buttons respond again when the fragment returns to
        // the foreground.
        clickLock.set(false);
        MeetApp.getPhotoUploadManager().setFragment(this);

        refreshPhotos();
    }

    @Override
    public void updateContact(User user) {
        refreshPhotos();
    }

    /**
     * Like the other upload callbacks, it does nothing if the fragment is detached or no tile has
     * this Uri.
     */
    protected void photoDuplicate(Uri uri) {
        if (!isAdded())
            return;

        View loadingItem = findLoadingItem(uri);
        if (loadingItem == null)
            return;

        TextView progressText = FindView.id(loadingItem, R.id.progress_text);
        ProgressBar progressBar = FindView.id(loadingItem, R.id.progress_bar);
        onDuplicate(progressText, progressBar);
    }

    /**
     * After the full upload, the tile switches to the same full-bar moderation state used for
     * photos already under moderation.
     */
    protected void photoFullUploaded(Uri uri) {
        if (!isAdded())
            return;

        View loadingItem = findLoadingItem(uri);
        if (loadingItem == null)
            return;

        TextView progressText = FindView.id(loadingItem, R.id.progress_text);
        ProgressBar progressBar = FindView.id(loadingItem, R.id.progress_bar);
        onModeration(progressText, progressBar);
    }

    /**
     * Worked example: with loaded 512 and total 2048, the bar is set to 512 of 2048 and the text
     * shows 100*512/2048 = 25 percent. When total is 0, the text is left unchanged so the division
     * never runs.
     */
    public void photoPartUploaded(Uri uri, int loaded, int total) {
        if (!isAdded())
            return;

        View loadingItem = findLoadingItem(uri);
        if (loadingItem == null)
            return;

        TextView progressText = FindView.id(loadingItem, R.id.progress_text);
        ProgressBar progressBar = FindView.id(loadingItem, R.id.progress_bar);

        progressBar.setMax(total);
        progressBar.setProgress(loaded);

        if (total != 0)
            progressText.setText(getString(R.string.loading_percent_format, 100 * loaded / total));
    }

    /**
     * The empty state is chosen only when all three sources are empty. For example, a user with
     * zero photos but one upload in progress sees the full group, holding just that upload tile.
     */
    protected void refreshPhotos() {
        User user = MeetApp.getInstance().getSessionState().getUser();

        if (user.getPhotosCount() <= 0 && MeetApp.getPhotoUploadManager().getUris().size() <= 0
                && (user.getDeletedPhotos() == null || user.getDeletedPhotos().size() <= 0)) {
            fullGroup.setVisibility(View.GONE);
            emptyGroup.setVisibility(View.VISIBLE);
        } else {
            fullGroup.setVisibility(View.VISIBLE);
            emptyGroup.setVisibility(View.GONE);
            refreshPhotos(user.getPhotos(), user.getDeletedPhotos());
        }
    }

    /**
     * The header and the list are both cleared before refilling, so repeated refreshes do not
     * duplicate tiles. Rebuilt upload tiles show 0 percent until the next progress callback
     * arrives.
     */
    private void refreshPhotos(List<Image> allPhotos, List<Image> deletedPhotos) {
        List<Image> moderatedPhotos = new ArrayList<>();
        List<Image> onModerationPhotos = new ArrayList<>();

        Collection<Uri> loadingUris = MeetApp.getPhotoUploadManager().getUris();

        filterPhotos(allPhotos, moderatedPhotos, onModerationPhotos);
        loadContainer.removeAllViews();
        listHandler.clearItems();
        fillModeratedPhotos(moderatedPhotos);
        fillOnModerationPhotos(onModerationPhotos);
        fillUploadingPhotos(loadingUris);
        fillDeletedPhotos(deletedPhotos);
    }

    /**
     * Turns Image items into PhotoListItem views. The contact and the edit listener are applied
     * only when a view is first inflated. So setOnEditClickListener must be called before the
     * first getView to reach every row, which onCreateView does right after create.
     */
    public static class PhotosAdapter extends ListHandler<Image> {
        private final User contact;
        private View.OnClickListener onEditClickListener;

        public PhotosAdapter(ListItemsFactory<Image> factory, @Nullable User contact) {
            super(factory);

            this.contact = contact;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Image value = getItem(position);

            PhotoListItem item = (PhotoListItem) convertView;
            if (convertView == null) {
                item = (PhotoListItem) inflater.inflate(R.layout.photo_list_item, parent, false);
                item.findViews();
                item.setContact(contact);
                item.setOnClickListener(null);
                if (onEditClickListener != null) {
                    item.setOnEditClickListener(onEditClickListener);
                }
            }
            // Recycled views keep their listeners and only get fresh content and position here.
            item.setViews(value, position);

            return item;
        }

        public void setOnEditClickListener(View.OnClickListener onEditClickListener) {
            this.onEditClickListener = onEditClickListener;
        }
    }
}
