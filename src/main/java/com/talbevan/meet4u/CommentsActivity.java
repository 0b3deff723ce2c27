/*
 * Shows and edits one photo's comments. show stores the user in AppState and puts the user's id
 * and the photo in the intent, and onCreate reads them back, so the activity must be started
 * through show. The adapter pulls pages through requestMoreItems by offset. A new comment is added
 * to the list only after the server accepts it, and the adapter's remove action calls
 * onRemoveClick, which drops the row on success.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.talbevan.ClickLockListener;
import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.LongBundleParam;
import com.talbevan.android.bundleparams.ParcelableBundleParam;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.PhotoComment;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.responses.PhotoCommentsResponse;
import com.talbevan.list.LoadingListHandler;
import com.talbevan.list.LoadingListLayout;

import java.util.ArrayList;

/**
 * A photo's comments, the latest first, older pages loading as the list scrolls; writing one, and
 * removing one's own or any on one's own photo.
 */
public class CommentsActivity extends MeetActivity implements LoadingListHandler.ListItemsProvider<PhotoComment> {

    /**
     * Only the id goes into the intent; the User object itself goes through AppState.
     */
    private static final LongBundleParam contactId = new LongBundleParam("contactId");
    private static final ParcelableBundleParam<Image> photoParam = new ParcelableBundleParam<Image>("photo");

    private User contact;
    private Image photo;
    private PhotoCommentAdapter adapter;

    public static void show(Context context, User user, Image image) {
        MeetApp.getInstance().getAppState().addContact(user);
        Intent intent = new Intent(context, CommentsActivity.class);
        contactId.put(intent, user.getId());
        photoParam.put(intent, image);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_activity);
        // Null unless show stored the user first.
        contact = MeetApp.getInstance().getAppState().getContactById(contactId.get(getIntent()));
        photo = photoParam.get(getIntent());
        adapter = new PhotoCommentAdapter(this, contact);
        // Makes onRemoveClick the callback for the adapter's remove action.
        adapter.setRemoveListener(this);
        adapter.create((LoadingListLayout) FindView.id(this, R.id.list), null, new ArrayList<PhotoComment>());
        final EditText edit = FindView.id(this, R.id.comment_edit);
        FindView.id(this, R.id.send_btn).setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View view) {
                String text = edit.getText().toString().trim();
                // An empty comment unlocks clicks before returning, so the send button can be
                // pressed again.
                if (TextUtils.isEmpty(text)) {
                    unlockClicks();
                    return;
                }
                // Built with the session's user as author, so the same object can be added to the
                // list as it is once the server accepts it.
                final PhotoComment comment = new PhotoComment(MeetApp.getInstance().getSessionState().getUser(), text);
                backend.sendAddCommentCommand(contact.getId(), photo.getId(), comment,
                        new BaseHttpCommandListener(CommentsActivity.this) {
                            @Override
                            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                                // The field is cleared only on success, so a failed send keeps the
                                // text.
                                edit.setText(null);
                                General.hideSoftInput(edit);
                                adapter.addComment(comment);
                            }
                        });
            }
        });
    }

    @Override
    protected void onDestroy() {
        adapter.clear();
        super.onDestroy();
    }

    @Override
    public void requestMoreItems(final LoadingListHandler<PhotoComment> handler, int offset) {
        disableWaitForNextCommand();
        // The raw item offset is sent here, not a page number as in the chats list.
        backend.sendCommentsCommand(contact.getId(), photo.getId(), offset, new BaseHttpCommandListener(this) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                PhotoCommentsResponse comments = (PhotoCommentsResponse) response;
                handler.takeMoreItems(comments.getTotalCount(), comments.getItems());
            }
        });
    }

    public void onRemoveClick(final PhotoComment comment) {
        backend.sendRemoveCommentCommand(contact.getId(), photo.getId(), comment.getId(),
                new BaseHttpCommandListener(this) {
                    @Override
                    protected void onSuccessfullResponse(HttpCommand command, Response response) {
                        // The row is removed only after the server has removed the comment.
                        adapter.removeComment(comment);
                    }
                });
    }
}
