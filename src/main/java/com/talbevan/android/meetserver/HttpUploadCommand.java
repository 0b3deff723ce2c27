/*
 * Sends one file from a content URI to a server as a multipart/form-data POST on a background
 * task, reporting bytes sent to the listener. sendUpload stores the resolver and accept type,
 * notifies the listener, then packs the request values into string arguments that doInBackground
 * unpacks by position. doInBackground writes each getParams entry as a form part, then the file
 * part, then the closing boundary, and reads the body only on HTTP 200. onPostExecute drops the
 * resolver after the base handling.
 */
package com.talbevan.android.meetserver;

import android.content.ContentResolver;
import android.net.Uri;

import com.talbevan.android.Utils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * This class extends {@link AsyncHttpCommand} with ability of sending
 * an image to a web server to the specific URI.
 * 
 */
public class HttpUploadCommand extends AsyncHttpCommand {
	private static final String LOG_TAG = HttpUploadCommand.class.getSimpleName();

	private static final byte[] CRLF = "\r\n".getBytes();
	private static final byte[] HYPHENS = "--".getBytes();
	
	private ContentResolver contentResolver;
	/**
	 * Form field name of the file part; doInBackground reads it, so a change must come before
	 * sendUpload starts the task.
	 */
	private String uploadFieldName = "image";
	
	public HttpUploadCommand(Backend backend, HttpCommandListener listener,
                             Response response) {
		super(backend, listener, response);
	}
	
	/**
	 * Sends an image to the web server using the specific URL.
	 */
	public void sendUpload(ContentResolver contentResolver, Uri imageUri,
								String imageFileName, int size, String mimeType,
								String url, String acceptType) {
		this.contentResolver = contentResolver;
		this.acceptType = acceptType;
		listener.beforeSend(this);

		// The order of this array is the contract with doInBackground, which reads index 0 to 4 as
		// url, URI, file name, size and MIME type; the URI and size travel as strings and are
		// parsed back there.
		Utils.executeAsyncTask(this, new String[] { url, imageUri.toString(),
				imageFileName, Integer.toString(size), mimeType });
	}

    public void setUploadFieldName(String uploadFieldName) {
        this.uploadFieldName = uploadFieldName;
    }

    @Override
	protected Void doInBackground(String... values) {
		String url = values[0];
		Uri imageUri = Uri.parse(values[1]);
		String imageFileName = values[2];
		// count is the byte total the copy loop aims for and the total in every progress update; a
		// non-numeric size throws NumberFormatException here, before the try block.
		int count = Integer.parseInt(values[3]);
		String mimeType = values[4];
		
		// Provide boundary for the multipart request.
		String boundary = "Asrf456BGe4h" + Long.toHexString(System.currentTimeMillis());
		
		HttpURLConnection httpConn = null;
		OutputStream outputStream = null;
		InputStream imageIn = null;
		try {
			// Open a HTTP connection to the URL
			URL uri = new URL(url);
			httpConn = (HttpURLConnection) uri.openConnection();
			// Allow both input and output, since we make POST request
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			// Zero asks for the default chunk length, so the body streams without a known
			// Content-Length instead of being buffered whole.
			httpConn.setChunkedStreamingMode(0);
			// Don't use a cached copy.
			httpConn.setUseCaches(false);
			// Use a post method.
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Accept", acceptType);
			httpConn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);
			httpConn.setRequestProperty("User-Agent", backend.getUserAgent());
			String[] cookies = backend.getAllCookies();
			if (cookies != null) {
				for(String cookie : cookies) {
					httpConn.addRequestProperty("Cookie", cookie);
				}
			}
			outputStream = new BufferedOutputStream(httpConn.getOutputStream());
			
			/*
			 * parameter parts
			 */
			byte[] boundaryBytes = boundary.getBytes();
			Map<String, String> params = getParams();
			// Each parameter becomes one part: boundary line, Content-Disposition with the name, a
			// blank line, the value, then CRLF; names and values go out as raw bytes.
			if(params != null && params.size() > 0) {
				for(Map.Entry<String, String> pair : params.entrySet()) {
					String name = pair.getKey();
					String value = pair.getValue();
					
					outputStream.write(HYPHENS);
					outputStream.write(boundaryBytes);
					outputStream.write(CRLF);
					outputStream.write("Content-Disposition: form-data; name=\"".getBytes());
					outputStream.write(name.getBytes());
					outputStream.write('\"');
					outputStream.write(CRLF);
					outputStream.write(CRLF);
					outputStream.write(value.getBytes());
					outputStream.write(CRLF);
				}
			}
			
			/*
			 * sending an image
			 */
			// Write a multipart header for the image body
			outputStream.write(HYPHENS);
			outputStream.write(boundaryBytes);
			outputStream.write(CRLF);
			outputStream.write(("Content-Disposition: form-data; name=\"").getBytes());
			outputStream.write(uploadFieldName.getBytes());
			outputStream.write("\"; filename=\"".getBytes());
			outputStream.write(imageFileName.getBytes());
			outputStream.write('\"');
			outputStream.write(CRLF);
			outputStream.write("Content-Type: ".getBytes());
			outputStream.write(mimeType.getBytes());
			outputStream.write(CRLF);
			outputStream.write(CRLF);
			
			// Open image file for sending.
			imageIn = contentResolver.openInputStream(imageUri);
			byte[] buffer = new byte[8192];
			publishProgress(new Integer[] {0, count});
			int totalWrite = 0;
			// Copies until count bytes are sent or the stream ends; a read that crosses count is
			// written in full, so with count 10000 and two full 8192-byte reads, 16384 bytes are
			// sent. Progress is published after each chunk.
			while(totalWrite < count) {
				int len = imageIn.read(buffer, 0, buffer.length);
				if(len == -1) {
					break;
				}
				totalWrite += len;
				outputStream.write(buffer, 0, len);
				publishProgress(new Integer[] {totalWrite, count});
			}
			
			// Append the closing boundary to the end.
			outputStream.write(CRLF);
			outputStream.write(HYPHENS);
			outputStream.write(boundaryBytes);
			outputStream.write(HYPHENS);
			outputStream.write(CRLF);
			outputStream.write(CRLF);
			outputStream.flush();
			
			/*
			 * getting response
			 */
			
			responseCode = httpConn.getResponseCode();
			responseReason = httpConn.getResponseMessage();
			// Only a 200 response body is passed to readResponse; otherwise only responseCode and
			// responseReason are set.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				readResponse(httpConn.getInputStream());
			}
			// Reports count of count even if fewer bytes were copied; skipped when an exception
			// was thrown.
			publishProgress(new Integer[] {count, count});
		} catch (IOException ex) {
			exception(ex);
		} catch (SecurityException ex) {
			exception(ex);
		} finally {
			// Resources close in reverse order of opening, and a close failure also goes to
			// exception without stopping the later steps.
			if (imageIn != null) {
				try {
					imageIn.close();
				} catch (IOException ex) {
					exception(ex);
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ex) {
					exception(ex);
				}
			}
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Cleared after the base handling so the finished command holds no resolver.
		contentResolver = null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		int sentBytes = values[0];
		int totalSize = values[1];
		listener.onPartSent(this, sentBytes, totalSize);
	}

}
