/*
 * Callbacks for an HttpCommand: a Response on success, a status and body on error, sending
 * progress in bytes, and hooks around send and receive.
 */
package com.talbevan.android.meetserver;

public interface HttpCommandListener
{
	public void onResponse(HttpCommand command, Response response);

	public void onError(HttpCommand command, int status, String responseString);
	
	public void onPartSent(HttpCommand command, int currentBytes, int allBytes);
	
	public void beforeSend(HttpCommand command);
	
	public void afterReceive(HttpCommand command);
	
	
}
