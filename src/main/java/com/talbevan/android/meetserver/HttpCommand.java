/*
 * Declares an HTTP request contract: named parameters are added through addParam, then the request
 * is sent as JSON, as a form or as a long poll, and cancel stops it. MIME type strings are
 * included for the content types in use.
 */
package com.talbevan.android.meetserver;

public interface HttpCommand
{

	/**
	 * Negative, so it cannot be mistaken for an HTTP status code, which is always a positive
	 * number.
	 */
	public static final int CANCELED_CODE = -1;

	public static final int IO_ERROR_CODE = -2;
	
	//мимы
	
	public static final String MIME_FORM = "application/x-www-form-urlencoded";
	
	public static final String MIME_JSON = "application/json";
	
	public static final String MIME_XML = "application/xml";

	public static final String MIME_AMR = "audio/amr";

	public static final String MIME_AUDIO_3GP = "audio/3gpp";

	public static final String MIME_AUDIO_MP4 = "audio/mp4";

	public static final String MIME_VIDEO_3GP = "video/3gpp";

	public static final String MIME_VIDEO_MP4 = "video/mp4";
	
	//методы
	
	public void sendAsJson(String url, String json);

	public void sendAsForm(String url, String accept);
	
	public void sendAsForm(String url);
	
	public void sendAsLongPoll(String url);
	
	public void cancel();
	
	public void addParam(String name, double value);

	public void addParam(String name, int value);

	public void addParam(String name, long value);

	public void addParam(String name, String value);

	public void addParam(String name, boolean value);

	
}
