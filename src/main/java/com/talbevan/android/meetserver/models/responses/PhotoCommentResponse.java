/*
 * Parses a reply carrying one photo comment from the "comment" entry into a PhotoComment, which is
 * either supplied through the constructor or created during parsing.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.PhotoComment;

import org.json.JSONObject;

public class PhotoCommentResponse extends Response {
    private PhotoComment comment;

    public PhotoCommentResponse() {
    }

    public PhotoCommentResponse(PhotoComment comment) {
        this.comment = comment;
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        // A comment passed to the constructor is updated in place; otherwise a new one is made, so
        // the parse always has a target object.
        if (comment == null) {
            comment = new PhotoComment();
        }
        JSONUtils.fillJSONable(jsonObject, "comment", comment);
    }
}
