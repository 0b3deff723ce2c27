/*
 * Shows a message sent by the server as a dialog whose layout depends on the message's skin. show
 * stores the PopupDialogMessage in the fragment arguments, and onCreateDialog reads it back, picks
 * a layout by testing the skin flags in a fixed order and wires one DialogMessageListener to the
 * buttons and to dismissal. On confirmation the listener sends a confirm command for messages with
 * an id and runs the message's link through HrefAction; a click on a button or ad item in a custom
 * layout also closes the dialog.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.SerializableBundleParam;
import com.talbevan.android.meetserver.models.PopupDialogMessage;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.responses.MeetOfferWallResponse.MeetAdOffer;

import java.util.List;

public class PopupMessageDialog extends MeetDialog {
    /**
     * Arguments key under which show stores the message and onCreateDialog reads it, so the
     * message stays with the fragment's arguments when the fragment is recreated.
     */
    private static final SerializableBundleParam<PopupDialogMessage> FP_MESSAGE = new SerializableBundleParam<PopupDialogMessage>("message");

    /**
     * Fills one ad view: the title from the ad's reward, the message from its name, and the icon
     * downloaded from its image URL. The view must contain ad_title, ad_icon and ad_message.
     */
    private void adaptAd(ViewGroup view, MeetAdOffer ad) {
        TextView titleView = view.findViewById(R.id.ad_title);
        titleView.setText(getResources().getString(R.string.ad_title_format, ad.getReward()));

        ImageView imageView = view.findViewById(R.id.ad_icon);
        General.tryDownloadImage(imageView, ad.getImageUrl());

        TextView messageView = view.findViewById(R.id.ad_message);
        messageView.setText(getResources().getString(R.string.ad_message_format, ad.getName()));
    }

    /**
     * Shared setup for the ask-rate and ad skins: message text, yes button text and listener, and
     * an underlined no button that is shown only when the no text is non-empty; with null or empty
     * no text the no button keeps the layout's visibility.
     */
    private void fillUnderlinedDialog(Dialog dialog, PopupDialogMessage msg, DialogMessageListener listener) {
        listener.setDialog(dialog);

        TextView message = dialog.findViewById(R.id.message);
        message.setText(msg.getMessage());

        Button yesBtn = dialog.findViewById(R.id.yes_btn);
        yesBtn.setText(msg.getYesText());
        yesBtn.setOnClickListener(listener);

        final String noText = msg.getNoText();
        if (noText != null && noText.length() > 0) {
            TextView noBtn = FindView.id(dialog, R.id.no_btn);
            noBtn.setOnClickListener(listener);
            noBtn.setVisibility(View.VISIBLE);
            noBtn.setPaintFlags(noBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            noBtn.setText(noText);
        }

        dialog.setOnDismissListener(listener);
    }

    /**
     * Creates the dialog fragment with the message in its arguments and shows it under the tag
     * "popupMessageDialog".
     */
    public static void show(FragmentActivity activity, PopupDialogMessage msg) {
        PopupMessageDialog dialog = new PopupMessageDialog();

        Bundle bundle = new Bundle();
        FP_MESSAGE.put(bundle, msg);

        dialog.setArguments(bundle);

        dialog.show(activity.getSupportFragmentManager(), "popupMessageDialog");
    }

    /**
     * The first skin flag that is true decides the layout, and a message with none set gets a
     * plain AlertDialog. Every custom branch hands the dialog to the listener, directly or through
     * fillUnderlinedDialog; the AlertDialog does not, since its buttons go through the
     * DialogInterface callback instead.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog;
        PopupDialogMessage msg = FP_MESSAGE.get(getArguments());
        // Created before the branch so every layout shares one instance holding the message's id,
        // contact and link.
        DialogMessageListener dialogMessageListener = new DialogMessageListener((MeetActivity)getActivity(), msg);

        if(msg.isOfferWallAdsSkin()) {
            dialog = onCreateMeetDialog(savedInstanceState, R.layout.offerwall_ads_dialog);

            dialogMessageListener.setDialog(dialog);

            ViewGroup content = dialog.findViewById(R.id.content);

            List<MeetAdOffer> ads = msg.getAds();

            for(MeetAdOffer ad : ads) {
                // Inflated with attachToRoot false so the returned view is the item itself, which
                // addView then places in content.
                ViewGroup view = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_offerwall_ad_item, content, false);
                // Every ad item gets the yes_btn id so that a tap counts as confirmation, and its
                // ad's URL as its tag, the link that the tap opens.
                view.setId(R.id.yes_btn);
                view.setTag(ad.getUrl());
                view.setOnClickListener(dialogMessageListener);

                adaptAd(view, ad);

                content.addView(view);
            }

            // Wired without checking the no text, so in this skin the no button is always active
            // and only dismisses.
            View noBtn = dialog.findViewById(R.id.no_btn);
            noBtn.setOnClickListener(dialogMessageListener);

            dialog.setOnDismissListener(dialogMessageListener);
        }
        else if(msg.isFreePointsAdSkin()) {
            dialog = onCreateMeetDialog(savedInstanceState, R.layout.free_points_ad_dialog);

            dialogMessageListener.setDialog(dialog);

            TextView messageView = dialog.findViewById(R.id.message);
            messageView.setText(msg.getMessage());

            MeetAdOffer ad = msg.getAd();

            ViewGroup yesBtn = dialog.findViewById(R.id.yes_btn);
            // The whole yes container shows the single ad; it has no tag, so a tap confirms with
            // the listener's href, which is the ad's URL when that is non-empty.
            adaptAd(yesBtn, ad);
            yesBtn.setOnClickListener(dialogMessageListener);

            final String noText = msg.getNoText();
            if (noText != null && noText.length() > 0) {
                Button noBtn = dialog.findViewById(R.id.no_btn);
                noBtn.setOnClickListener(dialogMessageListener);
                noBtn.setVisibility(View.VISIBLE);
                noBtn.setText(noText);
            }

            dialog.setOnDismissListener(dialogMessageListener);
        }
        else if(msg.isClickerWarsAdSkin()) {
            // Unlike the other skins, this one builds a plain Dialog with its own theme instead of
            // using onCreateMeetDialog.
            dialog = new Dialog(getActivity(), R.style.Theme_ClickerWarsAdDialog);

            dialog.setContentView(R.layout.clickerwars_ad_dialog);

            dialogMessageListener.setDialog(dialog);

            Button yesBtn = dialog.findViewById(R.id.yes_btn);
            yesBtn.setText(msg.getYesText());
            yesBtn.setOnClickListener(dialogMessageListener);

            View noBtn = dialog.findViewById(R.id.no_btn);
            noBtn.setOnClickListener(dialogMessageListener);

            dialog.setOnDismissListener(dialogMessageListener);
        }
        else if (msg.isFreePointsSkin()) {
            dialog = onCreateMeetDialog(savedInstanceState, R.layout.free_points_dialog);

            dialogMessageListener.setDialog(dialog);

            TextView message = dialog.findViewById(R.id.message);
            message.setText(msg.getMessage());

            Button yesBtn = dialog.findViewById(R.id.yes_btn);
            yesBtn.setText(msg.getYesText());
            yesBtn.setOnClickListener(dialogMessageListener);

            final String noText = msg.getNoText();
            // The no button appears only for a non-empty no text.
            if (noText != null && noText.length() > 0) {
                Button noBtn = dialog.findViewById(R.id.no_btn);
                noBtn.setOnClickListener(dialogMessageListener);
                noBtn.setVisibility(View.VISIBLE);
                noBtn.setText(noText);
            }

            dialog.setOnDismissListener(dialogMessageListener);
        } else if(msg.isAskRateSkin()) {
            dialog = onCreateMeetDialog(savedInstanceState, R.layout.ask_rate_dialog);

            fillUnderlinedDialog(dialog, msg, dialogMessageListener);
        }

        else if(msg.isAskRateRewardSkin()) {
            dialog = onCreateMeetDialog(savedInstanceState, R.layout.ask_rate_reward_dialog);

            fillUnderlinedDialog(dialog, msg, dialogMessageListener);
        }

        else if(msg.isFastmeetAdSkin()) {
            dialog = onCreateMeetDialog(savedInstanceState, R.layout.fastmeet_ad_dialog);

            fillUnderlinedDialog(dialog, msg, dialogMessageListener);
        }

        else if(msg.isLovefeedAdSkin()) {
            dialog = onCreateMeetDialog(savedInstanceState, R.layout.lovefeed_ad_dialog);

            fillUnderlinedDialog(dialog, msg, dialogMessageListener);
        }

        else if(msg.isMeet24AdSkin()) {
            dialog = onCreateMeetDialog(savedInstanceState, R.layout.meet24_ad_dialog);

            fillUnderlinedDialog(dialog, msg, dialogMessageListener);
        }

        else if(msg.isMeetEZAdSkin()) {
            dialog = onCreateMeetDialog(savedInstanceState, R.layout.meetez_ad_dialog);

            fillUnderlinedDialog(dialog, msg, dialogMessageListener);
        }

        else if(msg.isMeetLoveAdSkin()) {
            dialog = onCreateMeetDialog(savedInstanceState, R.layout.meetlove_ad_dialog);

            fillUnderlinedDialog(dialog, msg, dialogMessageListener);
        }

        else {
            // Fallback for messages with no recognised skin flag.
            AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
            alert.setMessage(msg.getMessage());

            alert.setPositiveButton(msg.getYesText(), dialogMessageListener);

            final String noText = msg.getNoText();
            if (noText != null && noText.length() > 0) {
                // A null listener means the negative button only closes the dialog without
                // confirming.
                alert.setNegativeButton(noText, null);
            }

            dialog = alert.create();
            // Dismissal clears the listener's activity reference.
            dialog.setOnDismissListener(dialogMessageListener);
        }

        return dialog;
    }

    /**
     * Handles clicks from the AlertDialog's positive button and from the views of custom layouts,
     * plus dismissal. It holds the activity only until the dialog is dismissed.
     */
    public static class DialogMessageListener implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, android.view.View.OnClickListener {

        private MeetActivity activity;
        private Dialog dialog;

        private final String id;
        private final User contact;
        private final String href;

        public DialogMessageListener(MeetActivity activity, PopupDialogMessage msg) {
            this.activity = activity;
            this.id = msg.getId();
            this.contact = msg.getContact();

            // A non-empty ad URL takes precedence over the message's own href as the link the yes
            // action opens.
            MeetAdOffer ad = msg.getAd();
            if(ad != null && !TextUtils.isEmpty(ad.getUrl())) {
                this.href = ad.getUrl();
            }
            else {
                this.href = msg.getHref();
            }
        }

        /**
         * The confirm command is sent only for messages with an id. The link's action runs either
         * way.
         */
        private void yesClicked(String link) {
            if(!TextUtils.isEmpty(id)) {
                activity.disableWaitForNextCommand();
                activity.backend.sendDialogConfirmCommand(id, new BaseHttpCommandListener(activity));
            }

            HrefAction.action(activity, link, contact);
        }

        /**
         * Reached only from the AlertDialog's positive button, since its negative button has no
         * listener; it always uses the stored href.
         */
        @Override
        public void onClick(DialogInterface dialog, int i) {
            yesClicked(href);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // After dismissal the listener no longer keeps the activity.
            activity = null;
        }

        /**
         * onClick(View) dismisses only through this reference; without it, clicks in a custom
         * layout would confirm but leave the dialog open.
         */
        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Only yes_btn confirms; any other clicked view just dismisses. yesClicked runs before
            // dismiss() because onDismiss clears the activity. An offer-wall ad item opens the URL
            // in its tag.
            if(v.getId() == R.id.yes_btn) {
                yesClicked(v.getTag() instanceof String ? (String) v.getTag() : href);
            }
            if(dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
    }
}
