/*
 * Reads the profile images returned at login from either JSON or XML; both paths run the base
 * parser first and then fill photos from "profileImage" entries under "photos".
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class LoginPhotosResponse extends Response {

	private List<Image> photos;

	@Override
	public void fromJson(JSONObject object) {
		super.fromJson(object);
		JSONArray array = JSONUtils.wrappedArray(object, "photos", "profileImage");
		if (array != null) {
			// Initial capacity matches the number of entries in the array.
			photos = new ArrayList<Image>(array.length());
			JSONUtils.fillJSONableList(array, photos, new Image());
		}
	}

	@Override
	public void fromXml(Element element) {
		super.fromXml(element);
		Element photos = XMLUtils.element(element, "photos");
		// In both formats photos stays null when the "photos" container is missing.
		if (photos != null) {
			this.photos = new ArrayList<Image>();
			XMLUtils.fillXMLableList(photos, "profileImage", this.photos, new Image());
		}
	}

	public List<Image> getPhotos() {
		return photos;
	}
}
