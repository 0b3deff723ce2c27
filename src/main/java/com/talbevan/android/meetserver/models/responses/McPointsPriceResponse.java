/*
 * Reads the list of points packages priced for mobile payment from the "BuyPoints" array inside
 * "mobileCommercePaymentInfo", after the base Response parses its part.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.PointsPrice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class McPointsPriceResponse extends Response {

	private List<PointsPrice> prices;

	@Override
	public void fromJson(JSONObject object) {
		super.fromJson(object);
		JSONObject paymentInfo = object.optJSONObject("mobileCommercePaymentInfo");
		if (paymentInfo != null) {
			JSONArray array = JSONUtils.array(paymentInfo, "BuyPoints");
			if (array != null) {
				// 5 is only a starting capacity and the list grows to fit the array; prices stays
				// null unless both the payment info object and its array are present.
				prices = new ArrayList<PointsPrice>(5);
				JSONUtils.fillJSONableList(array, prices, new PointsPrice());
			}
		}
	}

	public List<PointsPrice> getPrices() {
		return prices;
	}
}
