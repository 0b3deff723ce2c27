package com.talbevan.meet4u;

import android.os.Bundle;
import android.text.TextUtils;

import com.talbevan.android.bundleparams.LongBundleParam;
import com.talbevan.android.bundleparams.StringBundleParam;
import com.talbevan.android.meetserver.models.User;

/**
 * The launcher: goes on with a kept session, or logs in with the stored credentials, or opens the
 * login screen. A push can name a target href and the user it is about.
 */
public class LogoActivity extends MeetActivity {

    public static final StringBundleParam targetHref = new StringBundleParam("target");
    public static final LongBundleParam userId = new LongBundleParam("targetUserId");
    /** A push's target naming the chat with its user; other targets are app links. */
    private static final String CHAT_TARGET = "chat";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logo_activity);
        MeetApp app = MeetApp.getInstance();
        SessionState state = app.getSessionState();
        if (state.isSessionValid()) {
            onLogin();
        } else if (app.loadLoginWithFacebook()
                || !TextUtils.isEmpty(app.loadLogin()) && !TextUtils.isEmpty(app.loadPassword())) {
            General.smartSilentLogin(this, true, true, false);
        } else {
            LogRegActivity.show(this);
            finish();
        }
    }

    @Override
    protected boolean hasMenu() {
        return false;
    }

    @Override
    protected void onLogin() {
        super.onLogin();
        String target = targetHref.get(getIntent());
        if (CHAT_TARGET.equals(target)) {
            UserActivity.show(this, new User(userId.get(getIntent())), UserActivity.Tab.CHAT, false);
        } else if (!TextUtils.isEmpty(target)) {
            HrefAction.action(this, target, MeetApp.getInstance().getAppState().getContactById(userId.get(getIntent())));
        }
    }
}
