/*
 * Runs one HTTP request on a background AsyncTask and reports the result to a listener on the main
 * thread. Callers add params, then call one send method, which fixes the body and Accept type,
 * calls beforeSend and starts the task with the URL. doInBackground POSTs, or sends a body-less
 * request for long polls, through the backend's clients and records the status code and reason. On
 * a 200 it fills the Response from JSON or XML. onPostExecute or onCancelled then notifies the
 * listener and clear() drops the request state, so an instance serves a single request.
 */
package com.talbevan.android.meetserver;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;
import com.talbevan.android.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public abstract class AsyncHttpCommand extends AsyncTask<String, Integer, Void> implements HttpCommand {
    private static final String LOG_TAG = "AsyncHttpCommand";

    protected HttpCommandListener listener;
    /**
     * Written on the background thread and read in onPostExecute on the main thread; an I/O
     * failure stores IO_ERROR_CODE and the exception message.
     */
    protected volatile int responseCode;
    protected volatile String responseReason;
    /**
     * Filled by fromJson or fromXml during doInBackground and handed to onResponse.
     */
    protected Response response;

    protected final Backend backend;
    private Map<String, String> params;
    private RequestBody requestBody;

    protected String acceptType;
    /**
     * Makes doInBackground use executeLongPoll, which sends no body and ignores params.
     */
    private boolean longPoll;

    public AsyncHttpCommand(Backend backend, HttpCommandListener listener, Response response) {
        this.backend = backend;
        this.listener = listener;
        this.response = response;

        this.params = new HashMap<String, String>();
    }

    @Override
    public void addParam(String name, String value) {
        // Null or empty names and values are dropped silently, and a repeated name replaces the
        // earlier value because params is a map.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            this.params.put(name, value);
        }
    }

    @Override
    public void addParam(String name, int value) {
        addParam(name, Integer.toString(value));
    }

    @Override
    public final void addParam(String name, long value) {
        addParam(name, Long.toString(value));
    }

    @Override
    public final void addParam(String name, double value) {
        addParam(name, Double.toString(value));
    }

    @Override
    public final void addParam(String name, boolean value) {
        addParam(name, Boolean.toString(value));
    }

    @Override
    public void sendAsForm(String url) {
        sendAsForm(url, "application/json");
    }

    @Override
    public void sendAsForm(String url, String acceptType) {
        this.acceptType = acceptType;
        // Only params added before this call go into the form body. With an Accept type other than
        // JSON or XML the 200 body is never parsed, yet onResponse still gets the unfilled
        // response.
        final FormEncodingBuilder builder = new FormEncodingBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.add(param.getKey(), param.getValue());
        }
        requestBody = builder.build();
        listener.beforeSend(this);
        // The URL arrives as params[0] in doInBackground.
        Utils.executeAsyncTask(this, url);
    }

    @Override
    public void sendAsJson(String url, String json) {
        this.acceptType = "application/json";
        // The JSON string is sent as is; params added with addParam are not included.
        this.requestBody = RequestBody.create(MediaType.parse("application/json"), json);
        listener.beforeSend(this);
        Utils.executeAsyncTask(this, url);
    }

    @Override
    public void sendAsLongPoll(String url) {
        this.longPoll = true;
        this.acceptType = "application/xml";
        listener.beforeSend(this);
        Utils.executeAsyncTask(this, url);
    }

    @Override
    public void cancel() {
        // Passing false does not interrupt a request in progress; once cancelled, AsyncTask calls
        // onCancelled instead of onPostExecute.
        cancel(false);
    }

    /**
     * A parse failure goes to exception() and leaves the response unfilled, but the 200 status
     * still leads to onResponse.
     */
    protected final void parseXml(String result) {
        Element root = null;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            root = builder.parse(new InputSource(new StringReader(result))).getDocumentElement();
        }
        catch (Exception e) {
            exception(e);
        }
        if (root != null)
            response.fromXml(root);
    }

    protected final void parseXml(InputStream stream) {
        Element root = null;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            root = builder.parse(stream).getDocumentElement();
        }
        catch (Exception e) {
            exception(e);
        }
        if (root != null)
            response.fromXml(root);
    }

    /**
     * Same failure rule as parseXml: bad JSON is reported to exception() only, and onResponse
     * still follows.
     */
    protected final void parseJson(String json) {
        JSONObject jobj = null;
        try {
            jobj = new JSONObject(json);
        }
        catch (JSONException e) {
            exception(e);
        }
        if (jobj != null)
            response.fromJson(jobj);
    }

    /**
     * Empty hook that subclasses may override; it is called on the background thread from
     * doInBackground and the parse helpers.
     */
    protected void exception(Exception e) {
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * The Accept type chosen by the send method picks the parser; any other type leaves the body
     * unread.
     */
    protected void readResponse(InputStream stream) {
        if ("application/json".equals(acceptType))
            parseJson(toString(stream));
        else if ("application/xml".equals(acceptType))
            parseXml(stream);
    }

    @Override
    protected Void doInBackground(String... params) {
        com.squareup.okhttp.Response response = null;
        try {
            if (longPoll)
                response = executeLongPoll(params[0], acceptType);
            else
                response = executePost(params[0], acceptType, requestBody);
        }
        catch (IOException e) {
            exception(e);
            // The response stays null, so the block below is skipped and onPostExecute reports
            // onError with this code.
            responseCode = IO_ERROR_CODE;
            responseReason = e.getMessage();
        }

        if (response != null) {
            responseCode = response.code();
            responseReason = response.message();
            // Only a 200 reply has its body read. Any other status reaches onError with the
            // server's code and message, its body closed unread.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final ResponseBody body = response.body();
                try {
                    readResponse(body.byteStream());
                }
                catch (IOException e) {
                    exception(e);
                }
                finally {
                    // The body is closed even if reading it threw.
                    try { body.close(); } catch (IOException e) {}
                }
            } else {
                try { response.body().close(); } catch (IOException e) {}
            }
        }

        return null;
    }

    public com.squareup.okhttp.Response executePost(String url, String accept, RequestBody body)
            throws IOException {
        // The Accept header tells the server which format readResponse will later parse.
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .header("User-Agent", backend.getUserAgent())
                .header("Accept", accept)
                .build();
        return backend.getHttpClient().newCall(request).execute();
    }

    public com.squareup.okhttp.Response executeLongPoll(String url, String accept)
            throws IOException {
        final Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", backend.getUserAgent())
                .header("Accept", accept)
                .build();
        // The long poll goes through a separate client from the backend, not the one used for
        // POSTs.
        return backend.getLongPollClient().newCall(request).execute();
    }

    @Override
    protected void onPostExecute(Void result) {
        // afterReceive follows either callback, after the listener has seen the result.
        if (responseCode == HttpURLConnection.HTTP_OK)
            listener.onResponse(this, response);
        else
            listener.onError(this, responseCode, responseReason);
        listener.afterReceive(this);
        clear();
    }

    @Override
    protected void onCancelled() {
        // A cancelled task reports CANCELED_CODE with a null reason and, unlike onPostExecute,
        // does not call afterReceive.
        listener.onError(this, CANCELED_CODE, null);
        clear();
    }

    private void clear() {
        // Releases the listener and response once reported. Params becomes null, so the instance
        // cannot be reused.
        this.listener = null;
        this.response = null;
        this.params  = null;
        this.requestBody = null;
        this.acceptType = null;
    }

    protected final String toString(InputStream is) {
        final StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            // Reads as UTF-8 with a 32 KB buffer. readLine strips CR LF or LF, and each line is
            // rejoined with '\n', so the text always ends with a newline when non-empty.
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"), 32*1024);
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
        }
        catch (IOException e) {
            // A read error is only logged, and whatever text was read so far is returned.
            Log.e(LOG_TAG, "", e);
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, "", e);
                }
            }
        }
        return sb.toString();
    }
}
