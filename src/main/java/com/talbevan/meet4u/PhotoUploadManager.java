/*
 * Starts photo uploads through the Backend and follows each one by its HttpCommand. Progress is
 * passed to the fragment as parts go out. A successful response adds the returned photo to the
 * session user, and a duplicate-upload error is reported with the upload's Uri.
 */
package com.talbevan.meet4u;

import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.BussinessError;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.HttpCommandListener;
import com.talbevan.android.meetserver.HttpUploadCommand;
import com.talbevan.android.meetserver.PhotoPathException;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.responses.PhotoResponse;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks photo uploads by command. It keeps the Uri and the last progress for each command until
 * the response or an error arrives, and reports to the EditPhotosFragment if one is set.
 */
public class PhotoUploadManager implements HttpCommandListener {
	/**
	 * Insertion order is kept, so getUris lists active uploads in the order they were started.
	 */
	private final Map<HttpCommand, Uri> uriMap = new LinkedHashMap<HttpCommand, Uri>(1);
	private final Map<HttpCommand, Pair<Integer, Integer>> progressMap = new LinkedHashMap<HttpCommand, Pair<Integer, Integer>>(
			1);
	private EditPhotosFragment fragment;

	public void clear() {
		uriMap.clear();
		progressMap.clear();
	}

	public Collection<Uri> getUris() {
		// This is a live view of the map's values, so it shrinks as uploads finish.
		return uriMap.values();
	}

	protected void onFailResponse(HttpCommand cmd, Response response) {
		int errorCode = response.getCode();
		// Only a duplicate-image error reaches the fragment; for other error codes the command is
		// only removed from the maps in onResponse.
		if (BussinessError.fromCode(errorCode) == BussinessError.UPLOAD_IMAGE_DUPLICATE) {
			Uri uri = uriMap.get(cmd);
			if (fragment != null) {
				fragment.photoDuplicate(uri);
			}
		}
	}

	@Override
	public void onPartSent(HttpCommand cmd, int sent, int total) {
		Pair<Integer, Integer> progress = new Pair<Integer, Integer>(sent, total);
		progressMap.put(cmd, progress);

		Uri uri = uriMap.get(cmd);
		// The Uri check skips commands this manager is not tracking.
		if (fragment != null && uri != null) {
			fragment.photoPartUploaded(uri, sent, total);
		}
	}

	@Override
	public void onResponse(HttpCommand cmd, Response response) {
		if (response.isError()) {
			onFailResponse(cmd, response);
		} else {
			// The last session time is updated only for successful responses.
			MeetApp.getInstance().getSessionState().setLastSessionTime(System.currentTimeMillis());
			onSuccessfullResponse(cmd, response);
		}

		// Removal comes after the handlers because they look up the Uri by command.
		uriMap.remove(cmd);
		progressMap.remove(cmd);
	}

	protected void onSuccessfullResponse(HttpCommand cmd, Response response) {
		Uri uri = uriMap.get(cmd);

		// Assumes every successful upload response is a PhotoResponse.
		Image photo = ((PhotoResponse) response).getPhoto();
		MeetApp.getInstance().getSessionState().getUser().addPhoto(photo);

		if (fragment != null && uri != null) {
			fragment.photoFullUploaded(uri);
		}
	}

	public void setFragment(EditPhotosFragment fragment) {
		this.fragment = fragment;
	}

	public void upload(Backend backend, Uri uri) {
		try {
			HttpUploadCommand cmd = backend.sendPhotoUploadCommand(uri, MeetApp.getInstance().getContentResolver(),
					this);
			// The command is tracked only after sendPhotoUploadCommand returns. When it throws
			// PhotoPathException, the failure is only logged and nothing is tracked.
			uriMap.put(cmd, uri);
		} catch (PhotoPathException e) {
			Log.e(MeetApp.LOG_TAG, e.getMessage(), e);
		}
	}

	@Override
	public void beforeSend(HttpCommand cmd) {
	}

	/**
	 * No response came: the upload is dropped, and the fragment lists the uploads again without it.
	 */
	@Override
	public void onError(HttpCommand cmd, int errorCode, String err) {
		uriMap.remove(cmd);
		progressMap.remove(cmd);
		if (fragment != null) {
			fragment.refreshPhotos();
		}
	}

	@Override
	public void afterReceive(HttpCommand cmd) {
	}
}
