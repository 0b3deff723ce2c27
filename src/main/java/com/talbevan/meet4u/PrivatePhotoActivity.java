/*
 * The Image travels serialized in the intent, and onCreate loads its large URL into the photo
 * view.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talbevan.android.bundleparams.SerializableBundleParam;
import com.talbevan.android.meetserver.models.Image;

/**
 * Shows one private photo of a chat, which the user agreed to open.
 */
public class PrivatePhotoActivity extends MeetActivity {

    private static final SerializableBundleParam<Image> PHOTO = new SerializableBundleParam<Image>("photo");

    public static void show(Context context, Image photo) {
        Intent intent = new Intent(context, PrivatePhotoActivity.class);
        PHOTO.put(intent, photo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_photo_activity);
        // The photo is read back from the intent on every creation, so a recreated activity loads
        // it again.
        General.tryDownloadImage(findViewById(R.id.photo), PHOTO.get(getIntent()).getLargeUrl());
    }
}
