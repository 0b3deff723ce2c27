/*
 * HTTP command listener whose five callbacks all do nothing, for callers that must pass a listener
 * but need no notifications. A single instance is created when the class loads, and getInstance
 * also creates one if the field is null.
 */
package com.talbevan.meet4u;

import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.HttpCommandListener;
import com.talbevan.android.meetserver.Response;

public class EmptyHttpCommandListener implements HttpCommandListener {

	private static EmptyHttpCommandListener instance = new EmptyHttpCommandListener();

	public static EmptyHttpCommandListener getInstance() {
		if (instance == null) {
			instance = new EmptyHttpCommandListener();
		}

		return instance;
	}

	@Override
	public void afterReceive(HttpCommand httpCommand) {
	}

	@Override
	public void beforeSend(HttpCommand httpCommand) {
	}

	@Override
	public void onError(HttpCommand httpCommand, int errorCode, String errorMessage) {
	}

	@Override
	public void onPartSent(HttpCommand httpCommand, int currentBytes, int allBytes) {
	}

	@Override
	public void onResponse(HttpCommand request, Response response) {
	}
}
