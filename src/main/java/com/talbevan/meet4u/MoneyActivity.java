/*
 * Screen for the point balance and buying points. onCreate decides who receives the points and
 * shows the balance from the session. It then sends one command for each enabled payment source,
 * and each listener adds buttons to its own container as its answer arrives. Store packages go
 * through PlayBilling, while packages paid another way either go out at once with a purse or wait
 * for a phone number from PhoneInputDialog, which returns through inputSubmited using the command
 * and product saved in fields. Payment instructions from both paths land in the instruction text.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.IntBundleParam;
import com.talbevan.android.bundleparams.SerializableBundleParam;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.HttpCommandListener;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.Config;
import com.talbevan.android.meetserver.models.PointsPrice;
import com.talbevan.android.meetserver.models.Subscription;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.responses.McPointsPriceResponse;
import com.talbevan.android.meetserver.models.responses.MeetOfferWallResponse;
import com.talbevan.android.meetserver.models.responses.MoneyResponse;
import com.talbevan.android.meetserver.models.responses.PaymentInstructionResponse;
import com.talbevan.android.meetserver.models.responses.PointsPriceResponse;
import com.talbevan.android.meetserver.models.responses.QiwiPointsPriceResponse;
import com.talbevan.android.meetserver.models.responses.SmsPointsPriceResponse;
import com.talbevan.android.meetserver.models.responses.WmPointsPriceResponse;

import java.util.List;

/**
 * The balance and buying points: the store's packages, for oneself or for the user passed; the
 * other ways to pay that the config turns on; free points from the offer walls; and the paid things
 * that no other screen offers, the wink bomb and the no-ads tariff.
 */
public class MoneyActivity extends MeetActivity implements InputSubmitedListener {

    private static final SerializableBundleParam<User> FP_USER = new SerializableBundleParam<User>("user");
    /**
     * Points the user is short of; 0, which the shorter show passes, shows no hint.
     */
    private static final IntBundleParam FP_NEED_POINTS = new IntBundleParam("needPoints");
    /**
     * Passed with the config's price version to the points prices command.
     */
    private static final String POINTS_PRICES_FILE = "pointsPrices";

    /** A purchase outside the store: the payer (a phone number or a purse) and the package. */
    private interface PurchaseCommand {
        void send(String payer, String productId, HttpCommandListener listener);
    }

    private TextView balance;
    /**
     * This field and phoneProductId hold the choice made before the phone dialog opened;
     * inputSubmited reads them.
     */
    private PurchaseCommand phonePurchase;
    private String phoneProductId;
    /**
     * The last number entered, offered again the next time the phone dialog opens.
     */
    private String lastPhone;

    public static void show(Context context, User user) {
        show(context, user, 0);
    }

    public static void show(Context context, User user, int needPoints) {
        Intent intent = new Intent(context, MoneyActivity.class);
        FP_USER.put(intent, user);
        FP_NEED_POINTS.put(intent, needPoints);
        context.startActivity(intent);
    }

    /**
     * Registers the session's subscriptions with the billing and asks their details.
     */
    static void requestSubscriptions(PlayBilling billing) {
        // A null list adds nothing, but the details are still asked for.
        List<Subscription> subscriptions = MeetApp.getInstance().getSessionState().getSubscriptions();
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                billing.addSubscription(subscription.getProductId());
            }
        }
        billing.requestSubsDetails();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.money_activity);
        SessionState state = MeetApp.getInstance().getSessionState();
        final User self = state.getUser();
        User passed = FP_USER.get(getIntent());
        // Points go to the user passed; none, or oneself, buys for oneself.
        final User user = passed != null ? passed : self;
        balance = FindView.id(this, R.id.balance);
        updateAccount(state.getPoints());
        TextView hint = FindView.id(this, R.id.hint);
        int needPoints = FP_NEED_POINTS.get(getIntent());
        // Buying for someone else names them in the hint and ignores needPoints; buying for
        // oneself shows the needed points only when they are above zero.
        if (user.getId() != self.getId()) {
            hint.setText(getString(R.string.points_for, user.getName()));
        } else if (needPoints > 0) {
            hint.setText(getString(R.string.need_points, needPoints));
        }

        // The balance first shows the session's points and is replaced by the server's value once
        // this answer arrives.
        backend.sendMoneyCommand(new BaseHttpCommandListener(this) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                updateAccount(((MoneyResponse) response).getPoints());
            }
        });
        BaseHttpCommandListener products = new BaseHttpCommandListener(this) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                showProducts(((PointsPriceResponse) response).getPrices(), user);
            }
        };
        Config config = state.getConfig();
        // One's own packages come from the versioned price list and packages for another user from
        // the give-points command; both answers fill the same list through showProducts.
        if (user.getId() == self.getId()) {
            backend.sendPointsPricesCommand(config.getPointsPriceVersion(), POINTS_PRICES_FILE, products);
        } else {
            backend.sendGivePointsCommand(user.getId(), products);
        }

        if (config.isSmsPaymentEnabled()) {
            backend.sendSmsPointsPricesCommand(new BaseHttpCommandListener(this) {
                @Override
                protected void onSuccessfullResponse(HttpCommand command, Response response) {
                    // Every country's prices are added to the same container with no purse, so
                    // each of these buttons asks for a phone number.
                    for (SmsPointsPriceResponse.SmsCountryPrice country : ((SmsPointsPriceResponse) response).getCountryPrices()) {
                        showOtherProducts(R.string.pay_sms, country.getPrices(), null, backend::sendSmsPurchaseCommand);
                    }
                }
            });
        }
        if (config.isQiwiPaymentEnabled()) {
            backend.sendQiwiPointsPricesCommand(new BaseHttpCommandListener(this) {
                @Override
                protected void onSuccessfullResponse(HttpCommand command, Response response) {
                    showOtherProducts(R.string.pay_qiwi, ((QiwiPointsPriceResponse) response).getPrices(), null, backend::sendQiwiPurchaseCommand);
                }
            });
        }
        if (config.isMcPaymentEnabled()) {
            backend.sendMcPointsPricesCommand(new BaseHttpCommandListener(this) {
                @Override
                protected void onSuccessfullResponse(HttpCommand command, Response response) {
                    showOtherProducts(R.string.pay_mc, ((McPointsPriceResponse) response).getPrices(), null, backend::sendMcPurchaseCommand);
                }
            });
        }
        if (config.isWmPaymentEanbled()) {
            backend.sendPointsPricesWMCommand(new BaseHttpCommandListener(this) {
                @Override
                protected void onSuccessfullResponse(HttpCommand command, Response response) {
                    for (WmPointsPriceResponse.WmPursePointsPrice purse : ((WmPointsPriceResponse) response).getPursePointsPrices()) {
                        // Each purse's prefix is passed as the purse, so these buttons send the
                        // purchase at once without the phone dialog.
                        showOtherProducts(R.string.pay_wm, purse.getPrices(), purse.getPrefix(), backend::sendPurchaseWMCommand);
                    }
                }
            });
        }

        FindView.id(this, R.id.free_points).setOnClickListener(v -> General.toOfferWall(this));
        backend.sendOfferWallCommand(new BaseHttpCommandListener(this) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                ViewGroup offers = FindView.id(MoneyActivity.this, R.id.offers);
                for (final MeetOfferWallResponse.MeetAdOffer offer : ((MeetOfferWallResponse) response).getAdOffers()) {
                    // Each offer opens its URL as an app link.
                    addButton(offers, getString(R.string.offer_format, offer.getName(), offer.getDescription(), offer.getReward()),
                            v -> HrefAction.action(MoneyActivity.this, offer.getUrl(), null));
                }
            }
        });
        FindView.id(this, R.id.wink_bomb_btn).setOnClickListener(v -> WinkBombDialog.show(this));
        FindView.id(this, R.id.no_ads_btn).setOnClickListener(v -> {
            SubscribeDialog dialog = new SubscribeDialog(this);
            // The no-ads subscription is always for oneself, even when the screen buys points for
            // someone else.
            dialog.setUser(self);
            dialog.show();
        });
        requestSubscriptions(MeetApp.getInstance().getBilling());
    }

    private void addButton(ViewGroup container, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        container.addView(button);
    }

    /**
     * The store's packages; a purchase is made for the user, and purchases still owned are sent
     * to the server again.
     */
    private void showProducts(List<PointsPrice> prices, final User user) {
        final PlayBilling billing = MeetApp.getInstance().getBilling();
        ViewGroup products = FindView.id(this, R.id.products);
        for (final PointsPrice price : prices) {
            // Each product is registered before its local price is read; when getFormattedPrice
            // returns null, the server's cost is shown instead.
            billing.addInapp(price.getProductId());
            String cost = billing.getFormattedPrice(price.getProductId());
            addButton(products, getString(R.string.store_price_format, price.getPoints(), cost != null ? cost : price.getCost()),
                    v -> billing.meetPurchase(this, price.getProductId(), user.getId()));
        }
        // Details are asked for after all packages are registered, and owned purchases are checked
        // last.
        billing.requestInappsDetails();
        billing.checkPurchases();
    }

    /**
     * Packages paid outside the store. With a purse the purchase goes at once; without one the
     * phone number is asked first.
     */
    private void showOtherProducts(int methodId, List<? extends PointsPrice> prices, final String purse, final PurchaseCommand purchase) {
        ViewGroup products = FindView.id(this, R.id.other_products);
        for (final PointsPrice price : prices) {
            addButton(products, getString(R.string.pay_format, getString(methodId), price.getPoints(), price.getCost()), v -> {
                // Only the purse-based answers pass a non-null purse; the others pass null and go
                // through the phone dialog.
                if (purse != null) {
                    purchase.send(purse, price.getProductId(), new InstructionListener());
                } else {
                    // Saved for inputSubmited, since the dialog answers through the activity
                    // rather than through this lambda.
                    phonePurchase = purchase;
                    phoneProductId = price.getProductId();
                    new PhoneInputDialog(this).show(this, lastPhone);
                }
            });
        }
    }

    @Override
    public void inputSubmited(String phone) {
        lastPhone = phone;
        // Uses the command and product chosen before the dialog opened, and the same listener type
        // as the purse path.
        phonePurchase.send(phone, phoneProductId, new InstructionListener());
    }

    public void updateAccount(int points) {
        // Calls the super version, so the menu refresh does not come back into this class's
        // override and loop.
        balance.setText(getString(R.string.points, points));
        super.updateMenuFragment();
    }

    /**
     * The balance follows the session's points with the menu.
     */
    @Override
    public void updateMenuFragment() {
        // Runs on every resume through MeetActivity.onResume and after long poll counter events,
        // showing the session's points.
        updateAccount(MeetApp.getInstance().getSessionState().getPoints());
    }

    /**
     * Shows the server's payment instructions in the instruction view, for both purse and phone
     * purchases.
     */
    private class InstructionListener extends BaseHttpCommandListener {

        InstructionListener() {
            super(MoneyActivity.this);
        }

        @Override
        protected void onSuccessfullResponse(HttpCommand command, Response response) {
            TextView instruction = FindView.id(MoneyActivity.this, R.id.instruction);
            instruction.setText(((PaymentInstructionResponse) response).getInstruction());
        }
    }
}
