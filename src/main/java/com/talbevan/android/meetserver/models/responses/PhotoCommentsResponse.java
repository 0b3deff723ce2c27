/*
 * Parses a paged reply of photo comments: the PagedResponse helper returns the "comments" node,
 * then every "comment" entry under it is appended to a freshly created items list.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.PagedResponse;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.PhotoComment;

import java.util.ArrayList;

import org.json.JSONObject;

public class PhotoCommentsResponse extends PagedResponse<PhotoComment> {
    @Override
    public void fromJson(JSONObject jsonObject) {
        JSONObject commentsNode = fromJson(jsonObject, "comments");
        items = new ArrayList<PhotoComment>();
        JSONUtils.arrayToList(commentsNode, "comment", items, new PhotoComment());
    }
}
