/*
 * Base activity that every screen extends: onCreate takes the shared backend, and setContentView
 * wraps the screen's layout in a drawer whose menu items all share one click lock. onResume
 * releases that lock, registers the screen as the app's current one and, for a valid session,
 * restores the long poll and handles its queued events. beforeSend and afterReceive count the
 * commands in flight to show or hide a wait view inside the drawer. The long poll handlers change
 * counters in MeetApp's SessionState and then refresh the menu, which reads those same counters
 * back.
 */
package com.talbevan.meet4u;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.talbevan.ClickLockListener;
import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.models.LongPollEvent;
import com.talbevan.android.meetserver.models.PopupDialogMessage;
import com.talbevan.android.meetserver.models.PopupNotificationMessage;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.Wish;
import com.talbevan.widget.ClickableToast;
import com.talbevan.widget.MessagePopup;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of every screen: the backend, a click lock, a wait indicator around commands, the side menu
 * with the points and the counters, and the live events of the long poll.
 */
public class MeetActivity extends FragmentActivity {

    /**
     * How long each popup banner and toast stays on screen, in milliseconds.
     */
    private static final int POPUP_MILLIS = 4000;
    private static final String USER_PROFILE_LINK = "meet24://userProfile";
    private static final String GIFTS_LINK = "meet24://gifts";

    /**
     * Set in onCreate, so a subclass can use it only after calling super.onCreate.
     */
    protected Backend backend;
    /**
     * Shared by every ClickLockListener of the menu; onResume sets it back to false each time the
     * screen returns.
     */
    protected final AtomicBoolean clickLock = new AtomicBoolean(false);

    /**
     * Set in onDestroy so that callbacks arriving later can check isCustomDestroyed before they
     * touch the screen.
     */
    private boolean customDestroyed;
    /**
     * One-shot flag: beforeSend clears it on the next command instead of counting that command.
     */
    private boolean noWaitForNextCommand;
    /**
     * Counted commands in flight; the wait view is visible while this is above zero.
     */
    private int waitingCommands;
    /**
     * Null when hasMenu is false, and every method that reads it outside setContentView checks for
     * that.
     */
    private DrawerLayout drawer;
    /**
     * Created only together with the drawer, so it is null on screens without the menu.
     */
    private MoneyInfo moneyInfo;

    public static void setLimitedNumberText(TextView view, int number) {
        General.setLimitedNumberText(view, number, 99, View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MoneyActivity and the other subclasses call super.onCreate first, so backend is ready
        // before they send their own commands.
        backend = MeetApp.getBackend();
    }

    /**
     * Whether the screen has the side menu; the screens before login have none.
     */
    protected boolean hasMenu() {
        return true;
    }

    /**
     * Places the screen's layout inside the side menu's drawer.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Without the menu the layout is set directly, and drawer and moneyInfo stay null.
        if (!hasMenu()) {
            super.setContentView(layoutResID);
            return;
        }
        // Inflated with no parent because the drawer becomes the root view itself in the
        // super.setContentView call below.
        drawer = (DrawerLayout) getLayoutInflater().inflate(R.layout.menu_drawer, null);
        // With attachToRoot true the screen's layout is added inside content_frame, so subclasses
        // still find their views through the activity.
        getLayoutInflater().inflate(layoutResID, (ViewGroup) drawer.findViewById(R.id.content_frame), true);
        super.setContentView(drawer);
        FindView.id(drawer, R.id.menu_btn).setOnClickListener(v -> drawer.openDrawer(Gravity.START));
        FindView.id(drawer, R.id.menu_flirts).setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View view) {
                // A true result from hideIfCurrent stops a second FlirtsActivity from being
                // started.
                if (!moneyInfo.hideIfCurrent(FlirtsActivity.class)) {
                    FlirtsActivity.show(MeetActivity.this, true);
                }
            }
        });
        // Who liked me has no app link: its counter opens the service as the links of the others do.
        ((View) FindView.id(drawer, R.id.menu_likers).getParent()).setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View view) {
                hideMenuDrawer();
                PaymentsDialog.show(MeetActivity.this, PaymentService.VIEW_LIKERS);
            }
        });
        FindView.id(drawer, R.id.menu_logout).setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View view) {
                logout();
            }
        });
        FindView.id(drawer, R.id.menu_wishes).setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View view) {
                if (!moneyInfo.hideIfCurrent(WishesActivity.class)) {
                    WishesActivity.show(MeetActivity.this);
                }
            }
        });
        // Created after the drawer is inflated because findViews looks its views up inside it; it
        // shares the click lock with the menu items.
        moneyInfo = new MoneyInfo(clickLock);
        moneyInfo.findViews(drawer);
        ViewGroup menu = FindView.id(drawer, R.id.menu);
        // Only the direct children of the menu view are scanned, and only those with a String tag
        // get a listener here.
        for (int i = 0; i < menu.getChildCount(); i++) {
            final Object href = menu.getChildAt(i).getTag();
            if (href instanceof String) {
                // A menu link whose tag is an app link opens it as HrefAction does.
                menu.getChildAt(i).setOnClickListener(new ClickLockListener(clickLock) {
                    @Override
                    public void onLockedClick(View view) {
                        hideMenuDrawer();
                        HrefAction.action(MeetActivity.this, (String) href, null);
                    }
                });
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counted by MeetApp, which treats the first start and the last stop as the app coming to
        // the front and going to the back.
        MeetApp.getInstance().activityStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Released on every return to the screen, so the menu works again after a click has opened
        // something else.
        unlockClicks();
        MeetApp app = MeetApp.getInstance();
        // From here until onPause, MeetApp reports this screen through getCurrentActivity.
        app.setCurrentActivity(this);
        // Counters may have changed while another screen was in front.
        updateMenuFragment();
        // The long poll and the ads are touched only with a valid session; before login they are
        // left alone.
        if (app.getSessionState().isSessionValid()) {
            // The poll is restored first and then its queued events are handled, now that this
            // screen is the current one.
            app.getLongPollManager().restore();
            app.getLongPollManager().processEventQueue();
            initializeAds();
        }
    }

    /**
     * Appodeal starts with a valid session; the first home screen already asks it for an interstitial.
     */
    private void initializeAds() {
        MeetApp app = MeetApp.getInstance();
        // Only when the server config turns these ads on.
        if (app.getSessionState().getConfig().isAppodealAdsEnabled()) {
            app.getAppodealManager().initialize(this);
        }
    }

    @Override
    protected void onPause() {
        MeetApp app = MeetApp.getInstance();
        // The check leaves the reference alone if another screen has already registered itself.
        if (app.getCurrentActivity() == this) {
            app.setCurrentActivity(null);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Called before super.onStop; when this is the last started screen, MeetApp sends the
        // pause and saves the session.
        MeetApp.getInstance().activityStopped();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so the flag is already true for the rest of destruction.
        customDestroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also handed to the Facebook wrapper, whatever the request code.
        MeetApp.getInstance().getFacebook().onActivityResult(requestCode, resultCode, data);
    }

    public boolean isCustomDestroyed() {
        return customDestroyed;
    }

    public void unlockClicks() {
        clickLock.set(false);
    }

    /**
     * The next command runs without the wait indicator.
     */
    public void disableWaitForNextCommand() {
        noWaitForNextCommand = true;
    }

    /**
     * Called for each command before it is sent. Example: with the flag clear, two sends take
     * waitingCommands from 0 to 1, which shows the wait view because the old value was 0, and then
     * to 2. With the flag set, the send is not counted and the flag is cleared.
     */
    public void beforeSend(HttpCommand command) {
        if (noWaitForNextCommand) {
            noWaitForNextCommand = false;
        } else if (waitingCommands++ == 0 && drawer != null) {
            drawer.findViewById(R.id.wait).setVisibility(View.VISIBLE);
        }
    }

    public void afterReceive(HttpCommand command) {
        // The greater-than-zero check keeps the counter from going below zero when nothing is
        // counted. The view hides only when the count reaches zero: 2 to 1 keeps it, 1 to 0 hides
        // it.
        if (waitingCommands > 0 && --waitingCommands == 0 && drawer != null) {
            drawer.findViewById(R.id.wait).setVisibility(View.GONE);
        }
    }

    public boolean checkInternetConnection() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // True only when an active network exists and reports CONNECTED; a connecting network or
        // no network counts as offline.
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * @param finish whether closing the dialog also closes this screen
     */
    public void showConnectionDialog(final boolean finish) {
        new AlertDialog.Builder(this).setMessage(R.string.no_connection)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // finish is read only when OK is tapped; dismissing the dialog in another way,
                    // such as with back, leaves the screen open.
                    if (finish) {
                        finish();
                    }
                }).show();
    }

    /**
     * Shows the points and the counters of the session in the side menu.
     */
    public void updateMenuFragment() {
        // Screens without the menu have nothing to update.
        if (drawer == null) {
            return;
        }
        SessionState state = MeetApp.getInstance().getSessionState();
        moneyInfo.updateState();
        setLimitedNumberText(FindView.id(drawer, R.id.menu_messages), state.getNumUnreadMessages());
        setLimitedNumberText(FindView.id(drawer, R.id.menu_guests), state.getNumGuestsNew());
        setLimitedNumberText(FindView.id(drawer, R.id.menu_favorites_me), state.getNumFavoritesMeNew());
        setLimitedNumberText(FindView.id(drawer, R.id.menu_likers), state.getNumLikersNew());
        setLimitedNumberText(FindView.id(drawer, R.id.menu_gifts), state.getNumGiftsNew());
        setLimitedNumberText(FindView.id(drawer, R.id.menu_buzz), state.getNumUnreadBuzzEvents());
        setLimitedNumberText(FindView.id(drawer, R.id.menu_wishes_around), state.getNumWishesAround());
        // The wishes item shows only when a config exists and turns wishes on; a null config hides
        // it.
        FindView.id(drawer, R.id.menu_wishes).setVisibility(state.getConfig() != null && state.getConfig().isWishesEnabled()
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Whether a screen's banner shows: the server turns banners and the screen's banner on, and
     * the user has no active ad-free tariff.
     */
    public boolean isBannerShown(boolean screenBannerEnabled) {
        SessionState state = MeetApp.getInstance().getSessionState();
        User.TariffPlan tariff = state.getUser().getTariffPlan();
        // Example: with banners on in the config and on the screen, an active ad-free tariff gives
        // false, while no tariff or an inactive one gives true.
        return state.getConfig().isBannerAdsEnabled() && screenBannerEnabled
                && !(tariff != null && tariff.isAdmobTariff() && tariff.isActive());
    }

    public void hideMenuDrawer() {
        if (drawer != null) {
            drawer.closeDrawer(Gravity.START);
        }
    }

    /**
     * Ends the session on the server and here, forgets the stored credentials and opens the login
     * screen.
     */
    private void logout() {
        MeetApp app = MeetApp.getInstance();
        // Sent first, while the session state is still in place; its reply goes to
        // EmptyHttpCommandListener.
        backend.sendLogoutCommand(EmptyHttpCommandListener.getInstance());
        app.getLongPollManager().stop();
        app.getFacebook().resetAccessToken();
        MeetApp.getPhotoUploadManager().clear();
        app.getSessionState().clear();
        // Nulls and false overwrite the stored login, password and Facebook flag.
        app.saveLogin(null, null, false);
        // Writes the cleared session to disk now rather than waiting for the last screen to stop.
        app.saveSessionState();
        LogRegActivity.show(this, false, true, true);
        finish();
    }

    public void uploadPhoto(Uri uri) {
        MeetApp.getPhotoUploadManager().upload(backend, uri);
    }

    public void showComplainDialog(final User user) {
        final EditText cause = new EditText(this);
        new AlertDialog.Builder(this).setTitle(R.string.complain_title).setView(cause)
                .setPositiveButton(R.string.complain_send, (dialog, which) -> backend.sendReportCommand(
                        user.getId(), cause.getText().toString(), new BaseHttpCommandListener(this)))
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * A banner over the screen with the message and, if given, the image at imageUrl.
     */
    public void showClientMessagePopup(String imageUrl, String message) {
        MessagePopup popup = new MessagePopup(this);
        General.tryDownloadImage(popup.getIconView(), imageUrl);
        popup.setText(message);
        popup.setDuration(POPUP_MILLIS);
        popup.show(FindView.id(this, android.R.id.content));
    }

    private String storeLink() {
        // The app's store page, built from this package's name and used by both sharing methods.
        return "https://play.google.com/store/apps/details?id=" + getPackageName();
    }

    public void showFacebookLike() {
        // The store link is encoded because it is itself a query value of the sharer address.
        Uri uri = Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(storeLink()));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // No browser: nothing to show it in.
        }
    }

    public void showShare() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, storeLink()));
        // The chooser lets the user pick an app to share with each time.
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Called once a login or a registration succeeded: the home screen opens in place of this one.
     */
    protected void onLogin() {
        // Ads are set up here as well as in onResume, because onResume skips them while the
        // session is not yet valid.
        initializeAds();
        FlirtsActivity.show(this, false);
        finish();
    }

    // Live events of the long poll; the screens that show them add to these.

    public void onNewMessage(LongPollEvent event) {
        // The server's count replaces the local one; onNewBuzzEventsCount adds to its count
        // instead.
        MeetApp.getInstance().getSessionState().setNumUnreadMessages(event.getNumUnreadMessages());
        updateMenuFragment();
    }

    /**
     * A toast with what happened; a tap on it opens what it is about.
     */
    public void onNewNotification(LongPollEvent event) {
        User contact = event.getContact();
        // Defaults to the contact's profile; gifts switch to the gifts link, and events of no
        // known kind use their own link and text.
        String href = USER_PROFILE_LINK;
        String text;
        if (event.isGiftReceived()) {
            // For a gift, the toast's tap target is the gift's user rather than the event's
            // contact.
            contact = event.getGift().getUser();
            href = GIFTS_LINK;
            text = getString(R.string.notification_gift, event.getGift().getPresenterName());
        } else if (event.isFavoriteMe()) {
            text = getString(R.string.notification_fav_me, contact.getName());
        } else if (event.isWatchMe()) {
            text = getString(R.string.notification_watch_me, contact.getName());
        } else if (event.isLikeMe()) {
            text = getString(R.string.notification_like_me, contact.getName());
        } else {
            href = event.getHref();
            text = event.getMessageText();
        }
        // Copied into final locals because the lambda below captures them.
        final String target = href;
        final User user = contact;
        ClickableToast toast = new ClickableToast(this);
        toast.setText(text);
        toast.setDuration(POPUP_MILLIS);
        toast.setOnClickListener(v -> HrefAction.action(this, target, user));
        View content = FindView.id(this, android.R.id.content);
        // The toast is given the content area's size and placed at its bottom centre.
        toast.show(content, content.getWidth(), content.getHeight(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public void showPopupDialog(PopupDialogMessage message) {
        PopupMessageDialog.show(this, message);
    }

    /**
     * A banner with the message, in the free points or premium colours when it links there, else
     * with the avatar of the user it is about; a tap on it opens its link.
     */
    public void showPopupNotification(final PopupNotificationMessage message) {
        final MessagePopup popup = new MessagePopup(this);
        // The theme checks come first, so a link to free points or premium never shows a contact
        // avatar, even when the message has a contact.
        if (HrefAction.isFreepoints(message.getHref())) {
            popup.applyFreepointsTheme();
        } else if (HrefAction.isPremium(message.getHref())) {
            popup.applyPremiumTheme();
        } else if (message.getContact() != null) {
            General.tryDownloadImage(popup.getIconView(), message.getContact().getAvatarUrl());
        }
        popup.setText(message.getMessage());
        popup.setDuration(POPUP_MILLIS);
        popup.setOnClickListener(v -> {
            // The banner is dismissed before its link is followed.
            popup.dismiss();
            HrefAction.action(this, message.getHref(), message.getContact());
        });
        popup.show(FindView.id(this, android.R.id.content));
    }

    public void onNewBuzzEventsCount(int count) {
        // Adds count to the stored total rather than replacing it.
        MeetApp.getInstance().getSessionState().incrementNumUnreadBuzzEvents(count);
        updateMenuFragment();
    }

    /**
     * Does nothing here; screens that show a chat can override it.
     */
    public void onContactReadChat(long contactId) {
    }

    /**
     * A wish around: counted in the menu, and offered to join.
     */
    public void onNewWish(Wish wish) {
        SessionState state = MeetApp.getInstance().getSessionState();
        // Each wish event moves the count up by one; onRemoveWish takes one back off.
        state.setNumWishesAround(state.getNumWishesAround() + 1);
        updateMenuFragment();
        WishJoinDialog.show(this, wish);
    }

    public void onRemoveWish(Wish wish) {
        SessionState state = MeetApp.getInstance().getSessionState();
        state.setNumWishesAround(state.getNumWishesAround() - 1);
        updateMenuFragment();
    }
}
