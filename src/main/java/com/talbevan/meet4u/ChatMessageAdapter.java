/*
 * Binds chat messages to list rows and keeps the read-status labels tied to particular rows.
 * ChatFragment hosts the list and handles message taps, check-read taps and gift taps. addMessage
 * and its guarded form insert at index 0, while the read-state, date and removal methods act on
 * the message at the highest index. getView records where the read and unread labels were last
 * drawn, as distances from the end of the list, so each label keeps to a chosen row; clear resets
 * those marks.
 */
package com.talbevan.meet4u;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talbevan.android.meetserver.models.Message;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.responses.CheckMessageReadResponse;
import com.talbevan.android.meetserver.models.responses.GiftsResponse;
import com.talbevan.list.LoadingListHandler;

import java.util.Date;
import java.util.List;

public class ChatMessageAdapter extends LoadingListHandler<Message> {
	/**
	 * Shown beside incoming rows and opened by avatar taps; it is given to each row only when that
	 * row is first inflated.
	 */
	private final User contact;
	private ChatFragment chat;
	/**
	 * Text placed on the check-read button.
	 */
	private String checkMessageReadStr;
	// positions counted from the end of the list, -1 when not yet shown
	private int lastReadPos = -1;
	private int lastUnreadPos = -1;
	
	/**
	 * Opens this chat's contact profile from the left avatar of any row.
	 */
	private View.OnClickListener contactAvatarListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			General.toContactProfile(chat.getActivity(), contact);
		}
	};
	
	/**
	 * The button's tag is the message's proposed gift, set in getView; any tag that is not a Gift,
	 * null included, is ignored.
	 */
	private View.OnClickListener sendGiftListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if(tag instanceof GiftsResponse.Gift){
				GiftsResponse.Gift gift = (GiftsResponse.Gift) tag;
				chat.showOrderGiftDialog(gift);
			}
		}
	};

	public ChatMessageAdapter(ChatFragment chatFragment, User contact, String checkMessageReadStr) {
		super(chatFragment);
		this.chat = chatFragment;
		this.contact = contact;
		this.checkMessageReadStr = checkMessageReadStr;
	}
	
	/**
	 * A recorded read-label position is raised by one before each insert; the unread mark is not
	 * touched here.
	 */
	public void addMessage(Message message){
		if(lastReadPos != -1){
			++lastReadPos;
		}
			insertItem(0, message);
	}
	
	/**
	 * Adds nothing and returns false when the list is non-empty and the message id equals the id
	 * of the item at the highest index, e.g. the same message delivered twice in a row; otherwise
	 * adds it and returns true.
	 */
	public boolean addMessageSafe(Message message) {
		if(getCount() == 0 || (message.getId() != getItem(getCount() - 1).getId())){
			addMessage(message);
			return true;
		}
		return false;
	}

	/**
	 * Both marks go back to -1 so the next binds choose fresh rows for the labels.
	 */
	@Override
	public void clear() {
		lastReadPos = -1;
		lastUnreadPos = -1;
		super.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message msg = getItem(position);
		ChatMessageItem v;
		// Only newly inflated rows get findViews, setUser and setContact; a reused ChatMessageItem
		// keeps what it got when it was created, while setViews runs on every bind.
		if(convertView instanceof ChatMessageItem){
			v = (ChatMessageItem) convertView;
		} else {
			v = (ChatMessageItem) inflater.inflate(R.layout.chat_message_item, parent, false);
			v.findViews();
			v.setUser(MeetApp.getInstance().getSessionState().getUser());
			v.setContact(contact);
		}
		v.setViews(msg, position);
		
		// The tag and listeners are set on every bind because a reused row may have shown another
		// message; ChatFragment reads the message from the tag.
		View messageGroup = v.getMessageGroup();
		messageGroup.setTag(msg);
		messageGroup.setOnClickListener(chat);
		messageGroup.setLongClickable(true);
		
		Button checkReadButton = v.getCheckReadButton();
		checkReadButton.setOnClickListener(chat);
		
		View avatarLeft = v.getAvatarLeft();
		avatarLeft.setOnClickListener(contactAvatarListener);
		avatarLeft.setLongClickable(true);
		
		TextView checkReadStatus = v.getCheckReadStatus();
		
		View sendGiftButton = v.getSendGiftButton();
		sendGiftButton.setTag(msg.getProposeGift());
		sendGiftButton.setOnClickListener(sendGiftListener);
		
		// Incoming messages and gift or wish messages show neither the status label nor the check
		// button.
		if(msg.isIncomming() || msg.isGift() || msg.isProposeGift() || msg.isWishEat() || msg.isWishMusic() || msg.isWishMovie() || msg.isWishDrink() || msg.isWishWalk()) {
			checkReadStatus.setVisibility(View.GONE);
			checkReadButton.setVisibility(View.GONE);
		} else if(msg.isCheckingReadStatus()) {
			checkReadStatus.setText(R.string.sending);
			checkReadStatus.setVisibility(View.VISIBLE);
			checkReadButton.setVisibility(View.GONE);
		} else if(msg.isRead()) {
			// The read label is drawn when no mark is recorded yet, when this is the recorded row,
			// or when this is the highest-index row; the row is then recorded. E.g. with 10 items
			// and lastReadPos 3, row 7 shows the label, and binding row 9 also shows it and moves
			// the mark to 1.
			if((lastReadPos == -1) || (position == getCount() - lastReadPos) || (position == getCount() - 1)) {
				lastReadPos = getCount() - position;
				if(msg.getReadDate() != null) {
					checkReadStatus.setText(checkReadButton.getResources().getString(R.string.message_read_format, msg.getReadDate()));
				} else {
					checkReadStatus.setText(R.string.message_read);
				}
				checkReadStatus.setVisibility(View.VISIBLE);
				checkReadButton.setVisibility(View.GONE);
			} else {
				checkReadStatus.setVisibility(View.GONE);
				checkReadButton.setVisibility(View.GONE);
			}
		} else if(msg.isUnread()) {
			// Same scheme for the unread label, but without the highest-index case.
			if((lastUnreadPos == -1) || (position == getCount() - lastUnreadPos)) {
				lastUnreadPos = getCount() - position;
				checkReadStatus.setText(R.string.message_unread);
				checkReadStatus.setVisibility(View.VISIBLE);
				checkReadButton.setVisibility(View.GONE);
			} else {
				checkReadStatus.setVisibility(View.GONE);
				checkReadButton.setVisibility(View.GONE);
			}
		} else if(position == getCount() - 1){
			checkReadButton.setText(checkMessageReadStr);
			checkReadStatus.setVisibility(View.GONE);
			checkReadButton.setVisibility(View.VISIBLE);
		} else {
			checkReadStatus.setVisibility(View.GONE);
			checkReadButton.setVisibility(View.GONE);
		}
		return v;
	}

	/**
	 * Marks only an outgoing message as read, dated by the session's server clock; an empty list
	 * is left alone.
	 */
	public void readLastMessage() {
		if(getCount() > 0){
			Message lastMessage = getItem(getCount() - 1);
			if(!lastMessage.isIncomming()){
				lastMessage.setReadStatus(true);
				SessionState sessionState = MeetApp.getInstance().getSessionState();
				lastMessage.setReadDate(new Date(sessionState.serverTimeNow()));
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Removes the item at the highest index; does nothing on an empty list.
	 */
	public void removeFirstMessage() {
		int count = getCount();
		if(count > 0){
			removeItem(count - 1);
		}
	}

	/**
	 * Scrolls to the item at the highest index, using the parent's count.
	 */
	public void showOrigin() {
		listLayout.getListView().setSelection(super.getCount() - 1);
	}

	/**
	 * Puts the highest-index outgoing message into the checking state, which getView draws as the
	 * sending label.
	 */
	public void showSendCheckStatus() {
		Message item = getItem(getCount() - 1);
		if(!item.isIncomming()){
			item.setCheckingReadStatus();
			notifyDataSetChanged();
		}
	}

	/**
	 * Stamps the highest-index outgoing message with the server's current time; skipped when there
	 * is no session state.
	 */
	public void updateLastMessageDate() {
		if(getCount() > 0){
			Message lastMessage = getItem(getCount() - 1);
			if(lastMessage != null && !lastMessage.isIncomming()){
				SessionState sessionState = MeetApp.getInstance().getSessionState();
				if(sessionState != null){
					lastMessage.setDate(new Date(sessionState.serverTimeNow()));
					notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies each status whose message id matches the highest-index item, copying the read flag
	 * and read date and redrawing; statuses for other ids are ignored.
	 */
	public void updateReadStatus(List<CheckMessageReadResponse.ReadStatus> readStatuses) {
		Message message = getItem(getCount() - 1);
		for (CheckMessageReadResponse.ReadStatus readStatus : readStatuses) {
			if(readStatus.getMessageId() == message.getId()){
				message.setReadStatus(readStatus.isRead());
				message.setReadDate(readStatus.getReadDate());
				notifyDataSetChanged();
			}
		}
	}

}
