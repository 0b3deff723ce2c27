/*
 * Runs one HTTP request per instance through OkHttp. Callers add form parameters and then pick a
 * send method, which builds the request with the backend's user agent and client and enqueues it.
 * When the reply arrives on an OkHttp thread, a 2xx body is parsed as XML or JSON into the
 * Response given to the constructor. The outcome goes to the listener, whose calls are reposted to
 * the main thread in order. Afterwards clear() drops the parameters, listener and Response, so
 * each instance serves a single request.
 */
package com.talbevan.android.meetserver;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class OkHttpCommand implements HttpCommand {
    private static final String LOG_TAG = "OkHttpCommand";

    /**
     * DocumentBuilder is not thread-safe, so each parsing thread gets its own, built on that
     * thread's first use and reset after every parse.
     */
    private static final ThreadLocal<DocumentBuilder> THREAD_LOCAL_XML_PARSER = new ThreadLocal<DocumentBuilder>() {
        @Override
        protected DocumentBuilder initialValue() {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Отключаем DOCTYPE (внешние сущности), если парсер это поддерживает
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // не поддерживается этой реализацией
            }
            // Entity references stay in the tree as reference nodes instead of being replaced by
            // their text.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder;

            try {
                builder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                builder = null;
            }

            return builder;
        }
    };

    private final Backend backend;
    /**
     * A repeated key replaces the earlier value, and because this is a HashMap the form fields
     * come out in no fixed order.
     */
    private Map<String, String> params;
    /**
     * Set in the constructor to a ListenerRelay around the caller's listener, so every callback
     * reaches the main thread; it is null after clear().
     */
    private HttpCommandListener listener;
    private Response businessResponse;
    /**
     * Written in execute() on the sending thread and read by cancel() and by the callbacks on
     * other threads; volatile makes the latest value visible to them.
     */
    private volatile Call call;

    public OkHttpCommand(Backend backend, HttpCommandListener listener, Response businessResponse) {
        this.backend = backend;
        this.businessResponse = businessResponse;
        this.params = new HashMap<String, String>();
        this.listener = new ListenerRelay(listener, this);
    }

    /**
     * Runs last on both the failure path and the response path. After it runs, addParam and
     * sendAsForm would dereference null params, so the instance must not be sent again.
     */
    private void clear() {
        listener = null;
        businessResponse = null;
        params = null;
        call = null;
    }

    public void addParam(String key, int value) {
        addParam(key, Integer.toString(value));
    }

    @Override
    public void cancel() {
        // Off the main thread, cancel is called directly. On the main thread it goes to a new
        // thread so the UI does not block while the call is torn down. The field is read once,
        // because clear() may null it at any time.
        final Call call = this.call;
        if (call != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        call.cancel();
                    }
                });
                thread.start();
            } else {
                call.cancel();
            }
        }
    }

    public void executeGet(String url, String accept) {
        Request.Builder requestBuilder = new Request.Builder().url(url);
        requestBuilder.get().header("User-Agent", backend.getUserAgent()).header("Accept", accept);
        execute(requestBuilder.build(), backend.getHttpClient());
    }

    public void executeLongPoll(String url, String accept) {
        Request.Builder requestBuilder = new Request.Builder().url(url);
        requestBuilder.header("User-Agent", backend.getUserAgent()).header("Accept", accept);
        execute(requestBuilder.build(), backend.getLongPollClient());
    }

    public void executePost(String url, String accept, RequestBody requestBody) {
        Request.Builder requestBuilder = new Request.Builder().url(url);
        requestBuilder.post(requestBody).header("User-Agent", backend.getUserAgent()).header("Accept",
                accept);
        execute(requestBuilder.build(), backend.getHttpClient());
    }

    /**
     * A malformed body goes to exception() and fromJson is skipped, but the Response stays set, so
     * a 200 reply still reaches onResponse with that Response unfilled.
     */
    protected final void parseJson(String jsonString) {
        JSONObject json = null;

        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            exception(e);
        }

        if (json != null) {
            businessResponse.fromJson(json);
        }
    }

    protected final void parseXml(InputStream stream) {
        Element root = null;
        DocumentBuilder builder = THREAD_LOCAL_XML_PARSER.get();

        try {
            Document doc = builder.parse(stream);
            root = doc.getDocumentElement();
        } catch (Exception e) {
            exception(e);
        } finally {
            // Resetting in finally returns this thread's shared builder to its initial state even
            // when parsing threw, so the next parse on the thread starts clean.
            builder.reset();
        }

        if (root != null) {
            businessResponse.fromXml(root);
        }
    }

    /**
     * The media type is lower-cased before the test. For example, "Application/XML; charset=UTF-8"
     * is parsed as XML, while "text/xml", any other type, or no Content-Type at all is parsed as
     * JSON.
     */
    protected void readResponse(ResponseBody body) throws IOException {
        MediaType contentType = body.contentType();
        String responseType = contentType == null ? "" : contentType.toString().toLowerCase();

        if (responseType.contains("application/xml")) {
            parseXml(body.byteStream());
        } else {
            parseJson(body.string());
        }
    }

    public void send(String url, String accept) {
        executeGet(url, accept);
    }

    public void sendAsForm(String url) {
        sendAsForm(url, "application/json");
    }

    @Override
    public void sendAsJson(String url, String json) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
        executePost(url, "application/json", requestBody);
    }

    @Override
    public void sendAsLongPoll(String url) {
        executeLongPoll(url, "application/xml");
    }

    public final void addParam(String key, long value) {
        addParam(key, Long.toString(value));
    }

    /**
     * Each collected parameter goes into a URL-encoded form body, and with none added the body is
     * an empty form. Parameters must be added before this call, because the map is read only here.
     */
    public void sendAsForm(String url, String accept) {
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();

        for (Map.Entry<String, String> pair : params.entrySet()) {
            formBuilder.add(pair.getKey(), pair.getValue());
        }

        RequestBody requestBody = formBuilder.build();
        executePost(url, accept, requestBody);
    }

    public final void addParam(String key, double value) {
        addParam(key, Double.toString(value));
    }

    public final void addParam(String key, boolean value) {
        addParam(key, Boolean.toString(value));
    }

    /**
     * Null or empty keys and values are dropped without notice, e.g. addParam("city", "") adds
     * nothing; a non-empty value for a key already present overwrites it. Every typed overload
     * ends here, so the same filtering applies to them.
     */
    public void addParam(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    protected final void parseXml(String body) {
        Element root = null;
        DocumentBuilder builder = THREAD_LOCAL_XML_PARSER.get();

        try {
            Document doc = builder.parse(new InputSource(new StringReader(body)));
            root = doc.getDocumentElement();
        } catch (Exception e) {
            exception(e);
        } finally {
            builder.reset();
        }

        if (root != null) {
            businessResponse.fromXml(root);
        }
    }

    /**
     * Receives every parse, read and transport exception. It does nothing here, so overriding it
     * is the only way to observe those exceptions, and it never stops the listener calls that
     * follow.
     */
    protected void exception(Exception e) {
    }

    /**
     * beforeSend is posted before the request is enqueued. call is assigned before enqueue so that
     * cancel() can reach it as soon as the request is in flight.
     */
    private void execute(Request request, OkHttpClient client) {
        listener.beforeSend(this);
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                exception(e);
                // A failure after cancel() is reported as CANCELED_CODE and any other failure as
                // IO_ERROR_CODE; unlike the response path, this path sends no afterReceive.
                int code = call.isCanceled() ? CANCELED_CODE : IO_ERROR_CODE;
                String message = e.getMessage();
                listener.onError(OkHttpCommand.this, code, message);
                clear();
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) {
                int code = response.code();
                String message = response.message();

                // The body is read and parsed only for 2xx responses; any other body is closed
                // unread.
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();

                    try {
                        readResponse(body);
                    } catch (IOException e) {
                        exception(e);
                    } finally {
                        try {
                            body.close();
                        } catch (IOException e) {
                            ;
                        }
                    }
                } else {
                    try {
                        response.body().close();
                    } catch (IOException e) {
                        ;
                    }
                }

                // Only an exact 200 counts as success. A 204 reply is 2xx, so its body is read and
                // parsed, but the listener then gets onError with code 204.
                if (code == HttpURLConnection.HTTP_OK && businessResponse != null) {
                    listener.onResponse(OkHttpCommand.this, businessResponse);
                } else {
                    listener.onError(OkHttpCommand.this, code, message);
                }

                listener.afterReceive(OkHttpCommand.this);
                clear();
            }
        });
    }

    /**
     * Передаёт вызовы слушателя в главный поток через Handler
     */
    private static class ListenerRelay implements HttpCommandListener, Handler.Callback {
        private final HttpCommandListener delegate;
        private final HttpCommand source;
        /**
         * Bound to the main looper with this object as its callback; messages run in the order
         * they were posted, which keeps beforeSend, the result and afterReceive in sequence.
         */
        private final Handler handler;

        public ListenerRelay(HttpCommandListener delegate, HttpCommand source) {
            this.delegate = delegate;
            this.source = source;
            this.handler = new Handler(Looper.getMainLooper(), this);
        }

        @Override
        public void afterReceive(HttpCommand command) {
            handler.obtainMessage(5).sendToTarget();
        }

        @Override
        public void beforeSend(HttpCommand command) {
            handler.obtainMessage(1).sendToTarget();
        }

        @Override
        public boolean handleMessage(Message msg) {
            // The what codes pair with the posting methods: 1 beforeSend, 2 onPartSent, 3
            // onResponse, 4 onError, 5 afterReceive. Each delegate call passes the stored source,
            // not the command given to the posting method.
            switch (msg.what) {
                case 1:
                    delegate.beforeSend(source);
                    break;
                case 2:
                    delegate.onPartSent(source, msg.arg1, msg.arg2);
                    break;
                case 3:
                    delegate.onResponse(source, (Response) msg.obj);
                    break;
                case 4:
                    delegate.onError(source, msg.arg1, (String) msg.obj);
                    break;
                case 5:
                    delegate.afterReceive(source);
                    break;
            }
            // Returning true marks every message as handled, so the handler's own handleMessage is
            // not called.
            return true;
        }

        @Override
        public void onError(HttpCommand command, int errCode, String errMessage) {
            handler.obtainMessage(4, errCode, errCode, errMessage).sendToTarget();
        }

        @Override
        public void onPartSent(HttpCommand command, int currentBytes, int allBytes) {
            // Progress counts travel in arg1 and arg2, and case 2 reads them back in that order.
            handler.obtainMessage(2, currentBytes, allBytes).sendToTarget();
        }

        @Override
        public void onResponse(HttpCommand command, Response response) {
            handler.obtainMessage(3, response).sendToTarget();
        }
    }
}
