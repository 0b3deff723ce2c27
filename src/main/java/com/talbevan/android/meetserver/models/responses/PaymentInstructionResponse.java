/*
 * Reads an instruction string from the "@message" key of a "paymentResult" object after the base
 * part; it stays null without that object and is empty when only the key is missing.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;

import org.json.JSONObject;

public class PaymentInstructionResponse extends Response {
    private String instruction;

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        JSONObject paymentResultNode = jsonObject.optJSONObject("paymentResult");
        if (paymentResultNode != null) {
            instruction = paymentResultNode.optString("@message");
        }
    }

    public String getInstruction() {
        return instruction;
    }
}
