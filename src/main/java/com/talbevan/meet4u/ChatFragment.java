/*
 * Shows one chat. The contact comes from AppState by the id in the arguments, so the fragment must
 * be created through newInstance. The adapter pulls pages through requestMoreItems, whose offset
 * is shifted by localMessages so the locally added gift row does not skew the server's paging;
 * reload resets both. Sending, uploads and gift orders go through activity().backend, and the list
 * changes only in the success callbacks. The recorder and the banner follow the fragment's resume
 * and pause.
 */
package com.talbevan.meet4u;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.talbevan.ImageInfo;
import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.LongBundleParam;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.PhotoPathException;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.Config;
import com.talbevan.android.meetserver.models.Message;
import com.talbevan.android.meetserver.models.Price;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.responses.ChatResponse;
import com.talbevan.android.meetserver.models.responses.CheckMessageReadResponse;
import com.talbevan.android.meetserver.models.responses.GiftsResponse;
import com.talbevan.list.LoadingListHandler;
import com.talbevan.list.LoadingListLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The chat tab: the conversation with the contact, newest at the bottom and older pages loaded as
 * it scrolls up; text with smiles, push-to-talk audio, video and photos to send; a tap on a
 * message plays its audio or video or opens its photo; the paid check of whether the last message
 * was read; the gift the server proposes.
 */
public class ChatFragment extends Fragment implements LoadingListHandler.ListItemsProvider<Message>, View.OnClickListener {

    /**
     * Carries only the id; the User object itself goes through AppState.
     */
    private static final LongBundleParam FP_CONTACT_ID = new LongBundleParam("contactId");
    /**
     * The number of messages asked for per request, sent together with the server-side offset.
     */
    private static final int PAGE_SIZE = 20;
    /** PhotoChooser asks with 3 and 4. */
    private static final int VIDEO_REQUEST = 5;

    private User contact;
    private ChatMessageAdapter adapter;
    private EditText messageEdit;
    private AudioRecorder audioRecorder;
    private AdViewController adViewController;
    /** Rows the server does not count: the proposed gift. */
    private int localMessages;

    public static ChatFragment newInstance(User contact) {
        MeetApp.getInstance().getAppState().addContact(contact);
        ChatFragment fragment = new ChatFragment();
        Bundle arguments = new Bundle();
        FP_CONTACT_ID.put(arguments, contact.getId());
        fragment.setArguments(arguments);
        return fragment;
    }

    private MeetActivity activity() {
        return (MeetActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        // This is null unless newInstance stored the contact first, and every later call uses the
        // contact's id.
        contact = MeetApp.getInstance().getAppState().getContactById(FP_CONTACT_ID.get(getArguments()));
        Config config = MeetApp.getInstance().getSessionState().getConfig();
        messageEdit = FindView.id(view, R.id.message_edit);
        new SmileChooser(messageEdit).init(view);
        final View smiles = FindView.id(view, R.id.smiles);
        FindView.id(view, R.id.smiles_btn).setOnClickListener(
                v -> smiles.setVisibility(smiles.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        FindView.id(view, R.id.send_btn).setOnClickListener(this);
        FindView.id(view, R.id.photo_btn).setOnClickListener(this);
        FindView.id(view, R.id.video_btn).setOnClickListener(this);
        // The button keeps its click listener but stays hidden while the config turns video off.
        FindView.id(view, R.id.video_btn).setVisibility(config.isRecordVideoEnabled() ? View.VISIBLE : View.GONE);
        // Without audio support or a microphone no recorder is made, and audioRecorder stays null;
        // onResume and onPause check for that.
        if (config.isRecordAudioEnabled() && General.isMicrophoneAvailable(getActivity())) {
            // Config gives seconds, the recorder takes milliseconds.
            audioRecorder = new AudioRecorder(this, config.getMaxAudioDuration() * 1000);
            audioRecorder.initUI(view);
        } else {
            FindView.id(view, R.id.audio_group).setVisibility(View.GONE);
            FindView.id(view, R.id.chronometer).setVisibility(View.GONE);
        }
        adViewController = new AdViewController((AdView) FindView.id(view, R.id.ad_view));
        // Whether the banner shows is left to the activity, which is given the config's chat
        // banner switch.
        adViewController.init(activity().isBannerShown(config.isChatBannerAdsEnabled()));
        // The check-read label is built once with the cost known now; checkReadCost gives 0 while
        // prices are not loaded.
        adapter = new ChatMessageAdapter(this, contact, getString(R.string.check_message_read, checkReadCost()));
        // Starts empty; the rows arrive through requestMoreItems.
        adapter.create((LoadingListLayout) FindView.id(view, R.id.list), null, new ArrayList<Message>());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A marked chat loads again from its first page before the recorder is prepared.
        reloadIfMarked();
        if (audioRecorder != null) {
            audioRecorder.prepare();
        }
        adViewController.resume();
    }

    /**
     * A tab shown again is not resumed: it loads again here when marked.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reloadIfMarked();
        }
    }

    /**
     * The flag is cleared before the reload, so one mark causes one reload even when both onResume
     * and onHiddenChanged run.
     */
    private void reloadIfMarked() {
        AppState appState = MeetApp.getInstance().getAppState();
        if (appState.isRefreshChat()) {
            appState.setRefreshChat(false);
            reload();
        }
    }

    @Override
    public void onPause() {
        // The recorder is released on every pause and prepared again in onResume, so it is held
        // only while the chat is in front.
        adViewController.pause();
        if (audioRecorder != null) {
            audioRecorder.release();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        adViewController.destroy();
        super.onDestroyView();
    }

    private void reload() {
        // Zeroed together with the list, because the first page that follows adds and counts the
        // proposed gift row again.
        localMessages = 0;
        adapter.reset();
    }

    /**
     * The first page also gives the unread count of the other chats, as this one is now read,
     * and the gift the server proposes.
     */
    @Override
    public void requestMoreItems(final LoadingListHandler<Message> handler, final int offset) {
        activity().disableWaitForNextCommand();
        // The adapter's offset counts the local gift row but the server's offset does not. With
        // one gift row and 21 rows shown, 21 - 1 asks the server from 20.
        activity().backend.sendChatMessagesCommand(contact.getId(), offset - localMessages, PAGE_SIZE,
                new BaseHttpCommandListener(activity()) {
                    @Override
                    protected void onSuccessfullResponse(HttpCommand command, Response response) {
                        ChatResponse chat = (ChatResponse) response;
                        handler.takeMoreItems(chat.getTotalCount(), chat.getItems());
                        // Only the first page updates the unread count, adds the proposed gift and
                        // marks the chat read, so each of these happens once per load.
                        if (offset == 0) {
                            MeetApp.getInstance().getSessionState().setNumUnreadMessages(chat.getNumUnreadMessages());
                            activity.updateMenuFragment();
                            if (chat.getProposeGift() != null) {
                                // Counted so that the next page's server offset leaves this row
                                // out.
                                localMessages++;
                                adapter.addMessage(new Message(chat.getProposeGift()));
                            }
                            activity.backend.sendChatReadCommand(contact.getId(), new BaseHttpCommandListener(activity));
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // A view tagged with a Message is handled as a tap on that message before any button id is
        // checked.
        if (v.getTag() instanceof Message) {
            openMessage((Message) v.getTag());
        } else if (v.getId() == R.id.send_btn) {
            String text = messageEdit.getText().toString().trim();
            // Blank or whitespace-only text sends nothing.
            if (text.isEmpty()) {
                return;
            } else if (!MeetApp.getInstance().loadChatMessageEverSent()) {
                MessageWarningDialog.show(getActivity(), text);
            } else {
                applySendMessage(text);
            }
        } else if (v.getId() == R.id.photo_btn) {
            MeetApp.getPhotoChooser().toPickPhoto(this);
        } else if (v.getId() == R.id.video_btn) {
            // The result comes back to onActivityResult under VIDEO_REQUEST.
            startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), VIDEO_REQUEST);
        } else if (v.getId() == R.id.check_read_btn) {
            checkLastMessageRead();
        }
    }

    public void applySendMessage(String text) {
        // Created before the request, so this same object is the one shown in the list once the
        // server accepts it.
        final Message message = new Message(text);
        activity().disableWaitForNextCommand();
        activity().backend.sendChatSendCommand(contact.getId(), message, -1, 0, 0, 0, new BaseHttpCommandListener(activity()) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                // The field is cleared only on success, so a failed send keeps what was typed.
                messageEdit.getText().clear();
                General.hideSoftInput(messageEdit);
                showSent(message);
            }
        });
    }

    /**
     * A message from the contact through the long poll: it shows at the bottom, and the open chat
     * reads it at once.
     */
    public void showReceived(Message message) {
        // The list scrolls to the newest row only when addMessageSafe returns true.
        if (adapter.addMessageSafe(message)) {
            adapter.showOrigin();
        }
        activity().disableWaitForNextCommand();
        // The read mark goes out whether or not the row was added.
        activity().backend.sendChatReadCommand(contact.getId(), new BaseHttpCommandListener(activity()));
    }

    /**
     * The contact read the chat: the last message sent shows as read.
     */
    public void contactRead() {
        adapter.readLastMessage();
    }

    private void showSent(Message message) {
        adapter.addMessage(message);
        adapter.showOrigin();
    }

    /**
     * The listener of an upload: the message it fills shows once the server took it.
     */
    private BaseHttpCommandListener uploadListener(final Message message) {
        return new BaseHttpCommandListener(activity()) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                showSent(message);
            }
        };
    }

    public void audioRecorded() {
        // Takes the recorder's last file from the session state folder; the file's byte length is
        // sent as its size.
        String fileName = audioRecorder.getLastRecordFileName();
        File file = MeetApp.getInstance().getSessionStateFile(fileName);
        Message message = new Message();
        activity().backend.sendChatAudioMessageCommand(contact.getId(), message, getActivity().getContentResolver(),
                Uri.fromFile(file), fileName, (int) file.length(), uploadListener(message));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ContentResolver resolver = getActivity().getContentResolver();
        Message message = new Message();
        // Only a successful video result is handled here and returns; every other request code
        // falls through to the photo chooser, and so does a cancelled video.
        if (requestCode == VIDEO_REQUEST && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            // The descriptor is opened only to read the video's length, and try-with-resources
            // closes it after the command call returns.
            try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r")) {
                activity().backend.sendChatVideoMessageCommand(contact.getId(), message, resolver, uri,
                        uri.getLastPathSegment(), (int) fd.getLength(), uploadListener(message));
            } catch (IOException e) {
                // A failed open is only logged, and nothing is sent.
                Log.e(MeetApp.LOG_TAG, e.getMessage(), e);
            }
            return;
        }
        // A null result means there is no photo to send.
        ImageInfo image = MeetApp.getPhotoChooser().handleActivityResult(getActivity(), requestCode, resultCode, data);
        if (image != null) {
            try {
                activity().backend.sendChatAttachPhotoCommand(contact.getId(), image.getUri(), resolver, message,
                        uploadListener(message));
            } catch (PhotoPathException e) {
                // A photo path that cannot be used is logged and the photo is not sent.
                Log.e(MeetApp.LOG_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * A photo from the contact opens behind the adult warning unless the user already agreed to
     * open it or all of the contact's.
     */
    private void openMessage(Message message) {
        // Audio is checked first, then video, then a photo; a gift's image never opens from here.
        if (message.getAttachedAudio() != null) {
            AudioPlayerDialog.show(getActivity(), message.getAttachedAudio());
        } else if (message.getAttachedVideo() != null) {
            VideoPlayerDialog.show(getActivity(), message.getAttachedVideo());
        } else if (message.getAttachedFile() != null && !message.isGift()) {
            PrivateManager privateManager = MeetApp.getInstance().getSessionState().getPrivateManager();
            // Only incoming photos are guarded by the warning; the user's own sent photos open at
            // once.
            if (message.isIncomming() && !privateManager.isAllowed(message.getAttachedFile().getId(), contact.getId())) {
                AdultWarningDialog.show(getActivity(), message.getAttachedFile(), contact);
            } else {
                PrivatePhotoActivity.show(getActivity(), message.getAttachedFile());
            }
        }
    }

    private int checkReadCost() {
        // Stays 0 when prices are not loaded or none matches; the service key is compared ignoring
        // case, and with several matches the last one wins.
        int cost = 0;
        if (MeetApp.getInstance().getSessionState().getPrices() != null) {
            for (Price price : MeetApp.getInstance().getSessionState().getPrices()) {
                if (PaymentService.CHECK_MESSAGE_READ.getKey().equalsIgnoreCase(price.getServiceName())) {
                    cost = price.getCostInPoints();
                }
            }
        }
        return cost;
    }

    /**
     * A paid service: with too few points the money screen opens instead.
     */
    private void checkLastMessageRead() {
        if (General.toMoneyIfNotEnoughMoney(getActivity(), checkReadCost())) {
            // Nothing is shown or sent in that case.
            return;
        }
        // The pending status shows before the request goes out; on success the statuses from the
        // response replace it.
        adapter.showSendCheckStatus();
        activity().backend.sendChatCheckMessageCommand(contact.getId(), new BaseHttpCommandListener(activity()) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                adapter.updateReadStatus(((CheckMessageReadResponse) response).getStatuses());
            }
        });
    }

    /**
     * Asks for confirmation, showing the contact's name and the gift's cost. The balance is
     * checked only after the user says yes, and a successful order reloads the chat from its first
     * page.
     */
    public void showOrderGiftDialog(final GiftsResponse.Gift gift) {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.order_gift_question, contact.getName(), gift.getCostInPoints()))
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    if (General.toMoneyIfNotEnoughMoney(getActivity(), gift.getCostInPoints())) {
                        return;
                    }
                    activity().backend.sendOrderGiftCommand(contact.getId(), gift.getId(), new BaseHttpCommandListener(activity()) {
                        @Override
                        protected void onSuccessfullResponse(HttpCommand command, Response response) {
                            reload();
                        }
                    });
                }).setNegativeButton(R.string.no, null).show();
    }
}
