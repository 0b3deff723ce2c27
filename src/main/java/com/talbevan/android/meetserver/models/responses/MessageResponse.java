/*
 * Parses a reply carrying one chat message from the "message" entry into a Message, which is
 * either supplied through the constructor or created during parsing.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.Message;

import org.json.JSONObject;

public class MessageResponse extends Response {
    private Message message;

    public MessageResponse() {
    }

    public MessageResponse(Message message) {
        this.message = message;
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        // A message passed to the constructor is filled in place. A new one is created only when
        // none was given, so getChatMessage is non-null after any fromJson call.
        if (message == null) {
            message = new Message();
        }
        JSONUtils.fillJSONable(jsonObject, "message", message);
    }

    public Message getChatMessage() {
        return message;
    }
}
