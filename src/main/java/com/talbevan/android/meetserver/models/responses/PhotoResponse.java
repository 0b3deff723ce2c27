/*
 * Parses an uploaded or fetched photo into an Image, accepting the data under either key.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.Image;

import org.json.JSONObject;

public class PhotoResponse extends Response {
    private Image photo;

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        JSONObject photo = jsonObject.optJSONObject("photo");
        // The "photo" key is tried first and "file" is used only when it is absent; with neither
        // key present, getPhoto stays null.
        if (photo == null) {
            photo = jsonObject.optJSONObject("file");
        }
        if (photo != null) {
            this.photo = new Image();
            this.photo.fromJson(photo);
        }
    }

    public Image getPhoto() {
        return photo;
    }
}
