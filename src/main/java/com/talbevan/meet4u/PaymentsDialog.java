/*
 * Lets the user buy a paid service, chosen by the PaymentService in the fragment arguments, from
 * that service's prices and subscriptions as built by PaymentAdapter. onCreateDialog fills in the
 * title, the header text and an optional premium footer. For the four list-viewing services it
 * also adds an avatar strip loaded from the server. Row clicks reach onClick(View): subscriptions
 * start a store purchase, while point prices are kept in the price field and confirmed in an
 * alert. The alert's Yes button calls onClick(DialogInterface, int), which sends the order; on
 * success, serviceOrdered updates the cached user and app state for that service.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.SerializableBundleParam;
import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.LikeUser;
import com.talbevan.android.meetserver.models.Price;
import com.talbevan.android.meetserver.models.Subscription;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.responses.FavouritesResponse;
import com.talbevan.android.meetserver.models.responses.GuestsResponse;
import com.talbevan.android.meetserver.models.responses.LikersResponse;
import com.talbevan.android.meetserver.models.responses.WantDateLikesResponse;

import java.util.List;

public class PaymentsDialog extends MeetDialog implements View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * Argument under which show stores the service and onCreateDialog reads it back, so a
     * recreated dialog still knows its service from its arguments.
     */
    public static final SerializableBundleParam<PaymentService> FP_SERVICE = new SerializableBundleParam<PaymentService>("service");

    public PaymentsDialog() {
        // An empty Bundle is set up front so FP_SERVICE.put in show has a Bundle to write into.
        setArguments(new Bundle());
    }

    public static void show(FragmentActivity activity, PaymentService service) {
        SessionState sessionState = MeetApp.getInstance().getSessionState();
        // Nothing is shown until the session holds a price list.
        if (sessionState.getPrices() == null) {
            return;
        }
        PaymentsDialog dialog = new PaymentsDialog();
        PaymentsDialog.FP_SERVICE.put(dialog.getArguments(), service);
        try {
            dialog.show(activity.getSupportFragmentManager(), "payments");
        } catch (IllegalStateException e) {
            Log.e(MeetApp.LOG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Subscription rows go straight to the store purchase with the product id and the current
        // user's id, with no confirmation step.
        if (tag instanceof Subscription) {
            Subscription subscription = (Subscription) tag;
            MeetApp.getInstance().getBilling().meetPurchase(getActivity(), subscription.getProductId(), MeetApp.getInstance().getSessionState().getUser().getId());
        } else {
            // The chosen price is kept in a field because the confirmation's Yes button is handled
            // later by onClick(DialogInterface, int), which orders this price. serviceOrdered also
            // reads it for the look-at-me bid.
            price = (Price) v.getTag();
            int cost = price.getCostInPoints();
            // The confirmation appears only when toMoneyIfNotEnoughMoney returns false for this
            // point cost.
            if (!General.toMoneyIfNotEnoughMoney(getActivity(), cost)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(serviceType.getIconId());
                if (serviceType == PaymentService.LOOK_AT_ME) {
                    builder.setTitle(getResources().getString(R.string.buy_service_feature_me));
                } else {
                    builder.setTitle(getResources().getString(R.string.buy_service));
                }
                // A plain-price row's button is a Button, so the alert repeats the exact price
                // text the user tapped.
                builder.setMessage(((TextView) v).getText());
                // Yes routes to this dialog's own DialogInterface listener. No has no listener and
                // only closes the alert.
                builder.setPositiveButton(R.string.yes, this);
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        serviceType = FP_SERVICE.get(getArguments());
        // The same four list-viewing services get the avatar strip here and the premium footer
        // below.
        boolean avatars = serviceType == PaymentService.VIEW_FAV_ME
                || serviceType == PaymentService.VIEW_LIKERS
                || serviceType == PaymentService.VIEW_GUESTS
                || serviceType == PaymentService.VIEW_LIKES_ME_WANT_DATE;
        Dialog dialog = onCreateMeetDialog(savedInstanceState, R.layout.payments_dialog, avatars, Gravity.CENTER);
        if (avatars) {
            ViewGroup content = FindView.id(dialog, R.id.content);
            // Clipping is turned off so the avatar views may draw past the content area's padding
            // and bounds.
            content.setClipToPadding(false);
            content.setClipChildren(false);
        }

        SessionState sessionState = MeetApp.getInstance().getSessionState();
        AppState appState = MeetApp.getInstance().getAppState();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        List<Price> prices = sessionState.getPrices();
        List<Subscription> subscriptions = sessionState.getSubscriptions();
        PaymentAdapter adapter = new PaymentAdapter(this, inflater);
        adapter.init(prices, subscriptions, serviceType);

        TextView title = FindView.id(dialog, R.id.title);
        avatarsHeader = FindView.id(dialog, R.id.avatars_header);
        avatarsContainer = FindView.id(dialog, R.id.avatars_container);
        // The number of image slots in the layout caps both how many placeholders are revealed and
        // how many users each request asks for.
        maxAvatars = avatarsContainer.getChildCount();
        User user = sessionState.getUser();
        if (serviceType == PaymentService.VIEW_LIKES_ME_WANT_DATE) {
            // Only the who-likes-me service picks its title by the user's gender; the others use
            // the enum's title id.
            if (user.isMan()) {
                title.setText(R.string.who_likes_me);
            } else {
                title.setText(R.string.who_likes_me_she);
            }
        } else {
            title.setText(serviceType.getTitleId());
        }

        Backend backend = MeetApp.getBackend();
        MeetActivity activity = (MeetActivity) getActivity();
        if (serviceType == PaymentService.VIEW_FAV_ME) {
            initAvatars(sessionState.getNumFavoritesMe(), R.string.dialog_followers_format);
            activity.disableWaitForNextCommand();
            // Each branch first reveals placeholders from the cached count, then requests page 1
            // with maxAvatars items. The success callback fills the slots with real pictures.
            backend.sendWhoFavoriteMeCommand(1, maxAvatars, new BaseHttpCommandListener(activity) {
                @Override
                protected void onSuccessfullResponse(HttpCommand command, Response response) {
                    FavouritesResponse r = (FavouritesResponse) response;
                    loadAvatars(r.getItems());
                }
            });
        } else if (serviceType == PaymentService.VIEW_LIKERS) {
            initAvatars(sessionState.getNumLikers(), R.string.dialog_likers_format);
            activity.disableWaitForNextCommand();
            backend.sendLikersCommand(1, maxAvatars, new BaseHttpCommandListener(activity) {
                @Override
                protected void onSuccessfullResponse(HttpCommand command, Response response) {
                    LikersResponse r = (LikersResponse) response;
                    loadAvatars(r.getItems());
                }
            });
        } else if (serviceType == PaymentService.VIEW_GUESTS) {
            initAvatars(sessionState.getNumGuests(), R.string.dialog_guests_format);
            activity.disableWaitForNextCommand();
            backend.sendGuestsCommand(1, maxAvatars, new BaseHttpCommandListener(activity) {
                @Override
                protected void onSuccessfullResponse(HttpCommand command, Response response) {
                    GuestsResponse r = (GuestsResponse) response;
                    // Guest and want-date responses wrap each user in an item, hence their own
                    // loaders that unwrap it with getUser.
                    loadGuestAvatars(r.getItems());
                }
            });
        } else if (serviceType == PaymentService.VIEW_LIKES_ME_WANT_DATE) {
            initAvatars(sessionState.getNumEncLikes(), R.string.dialog_likers_format);
            activity.disableWaitForNextCommand();
            backend.sendWhoLikesMeWantDateCommand(1, maxAvatars, new BaseHttpCommandListener(activity) {
                @Override
                protected void onSuccessfullResponse(HttpCommand command, Response response) {
                    WantDateLikesResponse r = (WantDateLikesResponse) response;
                    loadWantDateLikeAvatars(r.getItems());
                }
            });
        }

        paymentList = FindView.id(dialog, R.id.list);

        View header = inflater.inflate(R.layout.payment_header, paymentList, false);
        TextView headerText = header.findViewById(R.id.text);
        if (serviceType == PaymentService.LOOK_AT_ME) {
            String rules = sessionState.getLookAtMeRules();
            // The session's rules text comes first, followed by the formatted text carrying the
            // app's top rating.
            headerText.setText(rules + getResources().getString(R.string.look_at_me_text, appState.getLookAtMeTopRating()));
        } else if (serviceType == PaymentService.VIEW_LIKES_ME_WANT_DATE) {
            int numLikes = sessionState.getWantDateNewLikes();
            // With zero new likes, a fixed message replaces the counted one.
            if (numLikes > 0) {
                headerText.setText(getResources().getString(R.string.view_likes_me_text, numLikes));
            } else {
                headerText.setText(getResources().getString(R.string.view_likes_me_empty_text));
            }
        } else {
            headerText.setText(serviceType.getTextId());
        }

        // The header and footer are added before setAdapter, which older ListView versions
        // require.
        paymentList.addHeaderView(header);

        // Users who already have premium get no upsell footer.
        if (!user.isPremium() && (serviceType == PaymentService.VIEW_FAV_ME
                || serviceType == PaymentService.VIEW_LIKERS
                || serviceType == PaymentService.VIEW_GUESTS
                || serviceType == PaymentService.VIEW_LIKES_ME_WANT_DATE)) {
            View footer = inflater.inflate(R.layout.payment_premium_footer, paymentList, false);
            footer.findViewById(R.id.premium_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PremiumActivity.show(getActivity(), false, 0);
                }
            });
            paymentList.addFooterView(footer);
        }

        paymentList.setAdapter(adapter);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Orders the price stored by the last row click. The service is switched on once the
        // server took the points.
        final MeetActivity activity = (MeetActivity) getActivity();
        // The activity is captured before dismiss() because the reply is handled after the dialog
        // has closed. serviceOrdered runs only on a successful response.
        MeetApp.getBackend().sendOrderServiceCommand(price.getId(), new BaseHttpCommandListener(activity) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                serviceOrdered(activity);
            }
        });
        // The dialog closes at once, without waiting for the order's reply.
        dismiss();
    }

    /**
     * Brings the cached user and app state in line with the purchase. Services without a branch
     * here, such as WINK_BOMB, change nothing locally.
     */
    private void serviceOrdered(MeetActivity activity) {
        SessionState sessionState = MeetApp.getInstance().getSessionState();
        AppState appState = MeetApp.getInstance().getAppState();
        User user = sessionState.getUser();
        if (serviceType == PaymentService.VIEW_GUESTS) {
            user.setViewGuests(true);
            // A notification refresh is flagged for the two services that unlock a visitor or
            // follower list.
            appState.setRefreshNotifications(true);
        } else if (serviceType == PaymentService.VIEW_FAV_ME) {
            user.setViewWhoFavouriteMe(true);
            appState.setRefreshNotifications(true);
        } else if (serviceType == PaymentService.LOOK_AT_ME) {
            user.setVip();
            // The bid total grows by the cost of the ordered price; for example, a 50-point price
            // raises it by 50.
            user.incrementLookAtMeSumBid(price.getCostInPoints());
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment lookAtMeFragment = fragmentManager.findFragmentById(R.id.look_at_me_fragment);
            // If the look-at-me fragment is present it is refreshed now; otherwise a flag in the
            // app state records that a refresh is needed.
            if (lookAtMeFragment instanceof LookAtMeFragment) {
                ((LookAtMeFragment) lookAtMeFragment).refresh(user);
            } else {
                appState.setRefreshLookAtMe(true);
            }
        } else if (serviceType == PaymentService.VIEW_LIKES_ME_WANT_DATE) {
            user.setViewWhoLikesMeWantDate(true);
        } else if (serviceType == PaymentService.VIEW_LIKERS) {
            user.setViewLikers(true);
        }
    }

    /**
     * Reveals min(numAvatars, maxAvatars) placeholders. With 12 followers and 5 slots the first 5
     * show; with 2 followers only 2 show, and the header states the full count either way.
     */
    private void initAvatars(int numAvatars, @StringRes int formatRes) {
        avatarsHeader.setText(getResources().getString(formatRes, numAvatars));
        avatarsHeader.setVisibility(View.VISIBLE);
        for (int i = 0; i < numAvatars && i < maxAvatars; i++) {
            avatarsContainer.getChildAt(i).setVisibility(View.VISIBLE);
        }
        avatarsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Fills at most maxAvatars slots in list order. Each slot gets the gender's default picture
     * before the download of the user's avatar is started.
     */
    private void loadAvatars(List<User> users) {
        for (int i = 0; i < users.size() && i < maxAvatars; i++) {
            ImageView avatar = (ImageView) avatarsContainer.getChildAt(i);
            User u = users.get(i);
            u.getGender().setAvatar(avatar);
            General.tryDownloadImage(avatar, u.getAvatarUrl());
        }
    }

    /**
     * Same as loadAvatars, but each guest item wraps its user.
     */
    private void loadGuestAvatars(List<GuestsResponse.Guest> users) {
        for (int i = 0; i < users.size() && i < maxAvatars; i++) {
            ImageView avatar = (ImageView) avatarsContainer.getChildAt(i);
            User u = users.get(i).getUser();
            u.getGender().setAvatar(avatar);
            General.tryDownloadImage(avatar, u.getAvatarUrl());
        }
    }

    /**
     * Same as loadAvatars, but each like item wraps its user.
     */
    private void loadWantDateLikeAvatars(List<LikeUser> users) {
        for (int i = 0; i < users.size() && i < maxAvatars; i++) {
            ImageView avatar = (ImageView) avatarsContainer.getChildAt(i);
            User u = users.get(i).getUser();
            u.getGender().setAvatar(avatar);
            General.tryDownloadImage(avatar, u.getAvatarUrl());
        }
    }

    private ListView paymentList;
    /**
     * Set in onCreateDialog and read by every later click and callback.
     */
    private PaymentService serviceType;
    private TextView avatarsHeader;
    private ViewGroup avatarsContainer;
    /**
     * Child count of avatarsContainer, taken in onCreateDialog before any loader runs.
     */
    private int maxAvatars;
    /**
     * Last price confirmed by a row click; it is null until a plain-price row is tapped.
     */
    private Price price;
}
