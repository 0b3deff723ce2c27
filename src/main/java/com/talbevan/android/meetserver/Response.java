/*
 * Holds the status, code and message of a server reply, read either from a JSON object or from an
 * XML element. Only the JSON path keeps the whole object as errorDto, and it does so only when the
 * status marks an error.
 */
package com.talbevan.android.meetserver;

import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class Response implements JSONable, XMLable {

    private JSONObject errorDto;
    private String status;
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public JSONObject getErrorDto() {
        return errorDto;
    }

    public String getMessage() {
        return message;
    }

    public String getVersion() {
        return null;
    }

    /**
     * A null status counts as an error; otherwise the match ignores case, so "ERROR" or "Error"
     * also qualify.
     */
    public boolean isError() {
        return status == null || "error".equals(status.toLowerCase());
    }

    @Override
    public final JSONable create() {
        return null;
    }

    @Override
    public void fromJson(JSONObject json) {
        // optString yields an empty string for a missing key, and an empty status is not null, so
        // a reply without @status is not treated as an error.
        status = json.optString("@status");
        code = json.optInt("code");
        message = json.optString("message");
        if (isError()) {
            errorDto = json;
        }
    }

    @Override
    public void fromXml(Element element) {
        // DOM getAttribute returns an empty string for a missing attribute, and errorDto is never
        // set on this path.
        status = element.getAttribute("status");
        code = XMLUtils.elementInt(element, "code");
        message = XMLUtils.elementString(element, "message");
    }

}
