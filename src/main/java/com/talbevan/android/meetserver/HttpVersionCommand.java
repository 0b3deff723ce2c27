package com.talbevan.android.meetserver;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;

/**
 * This class extends {@link AsyncHttpCommand} with version checking
 * ability. It uses the version of the resource to determine whether the local
 * cached copy of the resource is up-to-date. If it is, the data for the
 * resource is taken from the file system instead of the server. Otherwise the
 * resource is requested from the server, and the answer is stored in the file
 * system together with its version.
 * 
 */
public class HttpVersionCommand extends AsyncHttpCommand {
	private static final String LOG_TAG = HttpVersionCommand.class.getSimpleName();
	
	/** Name of the resource from the internal cache. */
	private String cacheFileName;
	
	/** Version of the resource from a server. */
	private String serverVersion;
	
	/** Internal cache manager. */
	private RequestCacheManager cacheManager;

	public HttpVersionCommand(Backend backend, HttpCommandListener listener,
                              Response response) {
		super(backend, listener, response);
	}

	/**
	 * Stores data to a file.
	 * 
	 * @param data data to be stored
	 * @param file file for storring data
	 * @return true if data is stored successfully and false otherwise
	 */
	private boolean save(String data, File file) {
		// Overwrites the file. Failures, on close too, are logged and give false.
		Writer writer = null;
		try {
			writer = new FileWriter(file);
			writer.append(data);
			writer.close();
			return true;
		} catch (IOException ex) {
			Log.e(LOG_TAG, "", ex);
			return false;
		} finally {
			if(writer != null) {
				try {
					writer.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Overrides the base method with ability to cache data that has been read.
	 * 
	 * @param is data that has been read
	 */
	@Override
	protected void readResponse(InputStream is) {
		// The body is read fully into a string, because it is both written to the cache file and
		// parsed.
		String data = toString(is);
		File saveDir = cacheManager.getSaveDir();
		// A null save directory disables caching, but the data is still parsed.
		if (saveDir != null) {
			// The version is recorded only after the file was written. A failed write never marks
			// the old file as current.
			if (save(data, new File(saveDir, cacheFileName))) {
				// the item is cached
				cacheManager.put(cacheFileName, serverVersion);
			}
		}
		// Accept types other than JSON and XML are cached but not parsed.
		if ("application/json".equals(acceptType)) {
			parseJson(data);
		} else if ("application/xml".equals(acceptType)) {
			parseXml(data);
		}
	}

	public void setCacheFileName(String cacheFileName) {
		this.cacheFileName = cacheFileName;
	}

	public void setCacheManager(RequestCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	@Override
	protected Void doInBackground(String... values) {
		// The cache manager must be set before execution. The cached path needs both a version
		// match and an existing file.
		if(cacheManager.isCached(cacheFileName, serverVersion)) {
			// get data from the file system
			File saveDir = cacheManager.getSaveDir();
			if(saveDir != null) {
				File file = new File(saveDir, cacheFileName);
				if(file.exists()) {
					InputStream is = null;
					try {
						is = new FileInputStream(file);
						// Calls the base reader, so the file just read is not written back to the
						// cache.
						super.readResponse(is);
						// Makes a cache hit look like a successful server response.
						responseCode = HttpURLConnection.HTTP_OK;
						return null;
					} catch(IOException ex) {
						exception(ex);
					} finally {
						if(is != null) {
							try {
								is.close();
							} catch(IOException ex) { }
						}
					}
				}
			}
		}
		// Falls back to the network when the data is not cached, the file is missing, or the read
		// failed.
		return super.doInBackground(values);
	}
}
