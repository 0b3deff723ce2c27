/*
 * Feeds photo comments from a list provider into list rows and routes remove clicks to a
 * CommentsActivity. Pages arriving through takeMoreItems are rewritten so that comments by the
 * same user share one User object, and clearItems resets that sharing.
 */
package com.talbevan.meet4u;

import android.view.View;
import android.view.ViewGroup;

import com.talbevan.android.meetserver.models.PhotoComment;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.list.LoadingListHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoCommentAdapter extends LoadingListHandler<PhotoComment> implements View.OnClickListener {
	/**
	 * Must be set with setRemoveListener before any remove button is clicked, since onClick calls
	 * it without a check.
	 */
	private CommentsActivity removeListener;
    private final User contact;
    private final Map<Long, User> commentators = new HashMap<Long, User>();

    public PhotoCommentAdapter(LoadingListHandler.ListItemsProvider<PhotoComment> commentsProvider, User contact) {
        super(commentsProvider);
        this.contact = contact;
    }

    public void addComment(PhotoComment comment) {
        // New comments go to the top, and the list is scrolled there so the new one is visible.
        insertItem(0, comment);
        listLayout.getListView().setSelection(0);
    }

    @Override
    public void clearItems() {
        commentators.clear();
        super.clearItems();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PhotoComment comment = getItem(position);
        PhotoCommentItem item = null;
        // A recycled row keeps the user and photo owner it was given when inflated, so only fresh
        // rows get them.
        if (convertView instanceof PhotoCommentItem) {
            item = (PhotoCommentItem) convertView;
        } else {
            item = (PhotoCommentItem) inflater.inflate(R.layout.photo_comment_item, parent, false);
            item.findViews();
            item.setUser(MeetApp.getInstance().getSessionState().getUser());
            item.setPhotoOwner(contact);
        }
        item.setViews(comment, position);

        View btn = item.getRemoveButton();
        // The tag carries the row's comment, so the single listener here knows which comment to
        // remove.
        btn.setTag(comment);
        btn.setOnClickListener(this);

        return item;
    }

    @Override
    public void onClick(View v) {
        PhotoComment comment = (PhotoComment) v.getTag();
        removeListener.onRemoveClick(comment);
    }

    public void removeComment(PhotoComment c) {
        removeItem(c);
    }

    public void setRemoveListener(CommentsActivity removeListener) {
        this.removeListener = removeListener;
    }

    @Override
    public void takeMoreItems(int requestId, List<PhotoComment> comments) {
        // share one User instance per commentator
        for (int i = 0; i < comments.size(); i ++) {
            PhotoComment c = comments.get(i);
            // The first User object seen for an id is kept, and later comments with that id are
            // pointed at it.
            User user = commentators.get(c.getUser().getId());
            if (user == null) {
                user = c.getUser();
                commentators.put(user.getId(), user);
            } else {
                c.setUser(user);
            }
        }
        super.takeMoreItems(requestId, comments);
    }
}
