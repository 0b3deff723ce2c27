/*
 * Wraps Facebook login. init sets up the SDK and registers this object as the login callback.
 * login either reports a still-valid cached token at once or starts the SDK login flow. The host
 * must forward onActivityResult here so the SDK can deliver the result. The outcome goes to the
 * one stored Listener, which is cleared after the first success, cancel or error, so each listener
 * gets at most one reply.
 */
package com.talbevan.meet4u;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FacebookWrapper implements FacebookCallback<LoginResult> {

    /**
     * Read permissions requested whenever a new login flow is started.
     */
    public static final String[] FB_PERMISSIONS = new String[] {
            "public_profile",
            "user_birthday",
            "email",
            "user_gender"
    };

    public interface Listener {

        void onSuccess(String accessToken);

        void onCancel();

        void onError(FacebookException e);
    }

    public static final String TAG = "Facebook";

    private CallbackManager callbackManager;

    private Listener listener;

    /**
     * Protected, so instances come from subclasses or from this package.
     */
    protected FacebookWrapper() {
    }

    /**
     * Passes the token string on, then drops the listener so a later SDK callback cannot reach the
     * same caller again. Does nothing when no listener is waiting.
     */
    private void loginSuccess(AccessToken accessToken) {
        if (listener != null) {
            listener.onSuccess(accessToken.getToken());
            listener = null;
        }
    }

    /**
     * Returns the SDK's current token string, or null when there is none or it has expired. It
     * never starts a login.
     */
    @Nullable
    public String getAccessToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired())
            return null;

        return accessToken.getToken();
    }

    /**
     * Must run before login or onActivityResult, because onActivityResult uses callbackManager,
     * which is null until this runs.
     */
    public void init(Context context) {
        callbackManager = CallbackManager.Factory.create();
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    /**
     * A new call replaces any listener still waiting. A token that is present, not expired and not
     * empty succeeds at once without showing the login UI.
     */
    public void login(Activity activity, Listener listener) {
        this.listener = listener;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken == null || accessToken.isExpired() || TextUtils.isEmpty(accessToken.getToken())) {
            LoginManager.getInstance().logInWithReadPermissions(activity,
                    Arrays.asList(FB_PERMISSIONS));
        } else {
            loginSuccess(accessToken);
        }
    }

    /**
     * Same as the Activity version, but the SDK login result comes back through the fragment.
     */
    public void login(Fragment fragment, Listener listener) {
        this.listener = listener;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken == null || accessToken.isExpired() || TextUtils.isEmpty(accessToken.getToken())) {
            LoginManager.getInstance().logInWithReadPermissions(fragment,
                    Arrays.asList(FB_PERMISSIONS));
        } else {
            loginSuccess(accessToken);
        }
    }

    /**
     * Requires init to have run; the SDK then calls onSuccess, onCancel or onError on this object.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCancel() {
        if (listener != null) {
            listener.onCancel();
            listener = null;
        }
    }

    @Override
    public void onError(FacebookException exception) {
        Log.e(TAG, "Facebook login error!", exception);
        if (listener != null) {
            listener.onError(exception);
            listener = null;
        }
    }

    /**
     * Clears the SDK's current token, so the next login call always starts the full login flow.
     */
    public void resetAccessToken() {
        AccessToken.setCurrentAccessToken(null);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        loginSuccess(loginResult.getAccessToken());
    }
}
