/*
 * Fetches one image's bytes on a background task, first from the manager's file cache and
 * otherwise over HTTP GET, and hands the result to its ImageDownloader. Downloaded bytes are
 * delivered through a progress update before being saved to the cache, and onPostExecute delivers
 * only if that has not happened. Timeouts are static, so all commands share them: a socket timeout
 * doubles both and the next download clamps them into range.
 */
package com.talbevan.android.meetserver;

import android.os.AsyncTask;

import com.talbevan.android.imagecache.CacheManager;
import com.talbevan.android.imagecache.CachedBitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Pattern;

public class ImageDownloadCommand extends AsyncTask<Void, byte[], byte[]> {
	private static final String LOG_TAG = ImageDownloadCommand.class.getSimpleName();

	static {
		// Set once when the class loads, asking the platform HTTP stack to reuse connections.
		System.setProperty("http.keepAlive", "true");
	}

	private static int connectTimeout;
	private static int readTimeout;

    private static final Pattern DOMAIN_PATTERN = Pattern.compile("service.example");
	private static final int DEFAULT_BUF_SIZE = 4096;

	private final Backend backend;
	private final String imageId;
	private final ImageDownloader manager;
	private boolean crossFade;
	private volatile int responseCode;
    private boolean downloadNotified;

    public ImageDownloadCommand(Backend backend, ImageDownloader manager,
                                String imageId) {
        this.backend = backend;
        this.manager = manager;
        this.imageId = imageId;
	}
	
	/**
	 * Clamps the shared timeouts, in milliseconds, to 3000–12000 connect and 6000–24000 read; the
	 * initial zero becomes the minimum, and a connect timeout doubled from 12000 to 24000 is cut
	 * back to 12000.
	 */
	private void checkTimeouts() {
		if (connectTimeout < 3000) {
			connectTimeout = 3000;
		} else if (connectTimeout > 12000) {
			connectTimeout = 12000;
		}
		if (readTimeout < 6000) {
			readTimeout = 6000;
		} else if (readTimeout > 24000) {
			readTimeout = 24000;
		}
	}
	
	private byte[] download(String url) {
		// Rewrites the first match of DOMAIN_PATTERN with the backend's domain before connecting.
		url = replaceDomain(url, backend.getStrippedDomain());
		
		HttpURLConnection httpConn = null;
		ByteArrayOutputStream imageOutput = null;
		InputStream in = null;
		try {
			// Open a HTTP connection to the URL
			URL uri = new URL(url);
			httpConn = (HttpURLConnection) uri.openConnection();
			checkTimeouts();
			httpConn.setConnectTimeout(connectTimeout);
			httpConn.setReadTimeout(readTimeout);
			httpConn.setDoOutput(false);
			httpConn.setRequestMethod("GET");
			httpConn.setAllowUserInteraction(false);
			httpConn.setUseCaches(false);
			httpConn.setRequestProperty("User-Agent", backend.getUserAgent());
			httpConn.setRequestProperty("Accept-Encoding", "identity");
			String[] cookies = backend.getAllCookies();
			if (cookies != null) {
				for (String cookie : cookies) {
					httpConn.addRequestProperty("Cookie", cookie);
				}
			}
			in = httpConn.getInputStream();
			
			// Read after getInputStream, so an error status that makes getInputStream throw leaves
			// responseCode at its previous value.
			responseCode = httpConn.getResponseCode();
			
			byte[] data;
			int expected = httpConn.getContentLength();
			// With a known length the array is sized exactly, and if the stream ends early its
			// tail stays zero; otherwise bytes gather in a growing buffer.
			if(expected > -1) {
				data = new byte[expected];
				int offset = 0;
				int left = expected;
				while(left > 0) {
					int len = in.read(data, offset, left);
					if(len == -1) {
						break;
					}
					offset += len;
					left -= len;
				}
			} else {
				imageOutput = new ByteArrayOutputStream(2 * DEFAULT_BUF_SIZE);
				byte[] buffer = new byte[DEFAULT_BUF_SIZE];
				int len;
				while ((len = in.read(buffer)) != -1) {
					imageOutput.write(buffer, 0, len);
				}
				data = imageOutput.toByteArray();
			}
			in.close();

			return data;
		} catch (SocketTimeoutException ex) {
			// Only a timeout grows the shared limits; any other IOException just yields null.
			connectTimeout *= 2;
			readTimeout *= 2;
		} catch (IOException ex) {
		} finally {
			if (imageOutput != null) {
				try {
					imageOutput.close();
				} catch (IOException ex) {
				}
			}
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}

		return null;
	}

	private String replaceDomain(String original, String replacement) {
        return DOMAIN_PATTERN.matcher(original).replaceFirst(replacement);
	}
	
	protected void downloadComplete(byte[] imageData) {
        CachedBitmapDrawable drawable = null;
        if (imageData != null) {
            CachedBitmapDrawable newBitmap = manager.createCachedBitmapDrawable(imageData);
            if (newBitmap.isValid()) {
                drawable = newBitmap;
            }
        }
        // A null drawable with a 200 response asks the manager to retry; bytes that do not decode
        // give null here too.
        manager.downloaded(this, drawable, responseCode == HttpURLConnection.HTTP_OK);
	}
	
	public String getImageId() {
		return imageId;
	}

	public boolean isCrossFade() {
		return crossFade;
	}

	public void setCrossFade(boolean crossFade) {
		this.crossFade = crossFade;
	}

	@Override
	protected byte[] doInBackground(Void... values) {
		byte[] imageData = null;
        CacheManager cache = manager != null ? manager.getCache() : null;
        if (cache != null) {
            imageData = cache.loadFromFileSystem(imageId);
        }

        if (imageData == null) {
            imageData = download(imageId);
            // Delivers the downloaded bytes, null included, before the cache write, so the UI does
            // not wait for the file save.
            publishProgress(imageData);
            if (imageData != null) {
                if (cache != null) {
                    cache.save(imageId, imageData);
                }
            }
        }

		return imageData;
	}

    @Override
    protected void onPostExecute(byte[] result) {
        // Only a cache hit reaches here unnotified, since every download publishes progress.
        if (!downloadNotified) {
            downloadComplete(result);
        }
    }

    @Override
    protected void onProgressUpdate(byte[]... values) {
        downloadComplete(values[0]);
        downloadNotified = true;
    }
}
