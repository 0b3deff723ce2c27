/*
 * Holds offer-wall settings and one Tapjoy placement. findOfferProvider sets the provider to
 * "Tapjoy" with one offer whatever config it is given. prepareTapjoy sets the user id and creates
 * the "OfferwallPlacement" placement, requesting content at once only if Tapjoy is connected.
 * After each dismissal the placement requests content again, so the next show has something ready.
 * showTapjoyOffers shows the placement only when it exists and its content is ready; otherwise it
 * does nothing.
 */
package com.talbevan.meet4u;

import android.app.Activity;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.talbevan.android.meetserver.models.Config;

import java.io.Serializable;

public class OffersManager implements Serializable {

	private String offerProvider;
    private int numOffers;
    /**
     * Transient, so it is not serialized; after deserialization it stays null until prepareTapjoy
     * runs again, and until then showTapjoyOffers does nothing.
     */
    private transient TJPlacement tapjoyPlacement;
    
    /**
     * The config argument is not read.
     */
    public void findOfferProvider(Config config) {
    	offerProvider = "Tapjoy";
    	numOffers = 1;
    }
    
    public int getNumOffers() {
        return numOffers;
    }
    
    public String getOfferProvider() {
        return offerProvider;
    }
    
    public void prepareTapjoy(long userId) {
        Tapjoy.setUserID(Long.toString(userId));
        tapjoyPlacement = Tapjoy.getPlacement("OfferwallPlacement", new TJPlacementListener() {
			@Override
			public void onRequestSuccess(TJPlacement placement) {
			}

			@Override
			public void onRequestFailure(TJPlacement placement, TJError error) {
			}

			@Override
			public void onContentReady(TJPlacement placement) {
			}

			@Override
			public void onContentShow(TJPlacement placement) {
			}

			@Override
			public void onContentDismiss(TJPlacement placement) {
				// Requests fresh content after each dismissal, so that a later showTapjoyOffers
				// finds content ready.
				tapjoyPlacement.requestContent();
			}

			@Override
			public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
			}

			@Override
			public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
			}

			@Override
			public void onClick(TJPlacement placement) {
			}
        });
        if (Tapjoy.isConnected()) {
        	tapjoyPlacement.requestContent();
        } 
    }
    
    public void showTapjoyOffers(Activity activity) {
    	if (tapjoyPlacement != null) {
    		if (tapjoyPlacement.isContentReady()) {
    			tapjoyPlacement.showContent();
    		}
	    }
    }
	
}
