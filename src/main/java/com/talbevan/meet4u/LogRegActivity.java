/*
 * Each button press builds a LoginManager from the intent's flags, so the login, Facebook and
 * register buttons share one path into session setup, while restore goes straight to the backend.
 * The action buttons run under the shared click lock, which LoginManager releases on a failure or
 * a Facebook cancel. The birthday picked in the date picker is kept in a field and used both by
 * Facebook login and by registration. On creation the screen also fetches showcase photos and,
 * when the intent asks, starts a silent login.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.talbevan.ClickLockListener;
import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.BooleanBundleParam;
import com.talbevan.android.meetserver.Gender;
import com.talbevan.android.meetserver.Hash;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.requests.LoginRequest;
import com.talbevan.android.meetserver.models.responses.LoginPhotosResponse;

import java.util.Date;

/**
 * Log in, with a login and password or with Facebook, register, or have the password sent
 * again. Passwords go to the server as a hex digest.
 */
public class LogRegActivity extends MeetActivity implements DatePickerFragment.OnDateSetListener {

    /**
     * Intent extras written by show; onCreate reads REMEMBER_PASSWORD and SHOW_DIALOG_ON_FAIL into
     * fields and reads AUTOLOGIN only once.
     */
    private static final BooleanBundleParam AUTOLOGIN = new BooleanBundleParam("autologin");
    private static final BooleanBundleParam REMEMBER_PASSWORD = new BooleanBundleParam("rememberPassword");
    private static final BooleanBundleParam SHOW_DIALOG_ON_FAIL = new BooleanBundleParam("showDialogOnFail");

    private boolean rememberPassword;
    private boolean showDialogOnFail;
    private Date birthday;

    /**
     * The login screen for a lost session: it logs in again by itself with the stored credentials.
     */
    public static void show(Context context) {
        // All three flags are true: log in at once, keep the credentials, and show a dialog rather
        // than a new login screen on failure.
        show(context, true, true, true);
    }

    public static void show(Context context, boolean autologin, boolean rememberPassword,
                            boolean showDialogOnFail) {
        Intent intent = new Intent(context, LogRegActivity.class);
        AUTOLOGIN.put(intent, autologin);
        REMEMBER_PASSWORD.put(intent, rememberPassword);
        SHOW_DIALOG_ON_FAIL.put(intent, showDialogOnFail);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_reg_activity);
        rememberPassword = REMEMBER_PASSWORD.get(getIntent());
        showDialogOnFail = SHOW_DIALOG_ON_FAIL.get(getIntent());

        FindView.id(this, R.id.login_btn).setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View view) {
                // The login is trimmed but the password is hashed untrimmed, so spaces around the
                // password are part of its digest.
                loginManager().login(text(R.id.login_edit), password(R.id.password_edit));
            }
        });
        FindView.id(this, R.id.facebook_btn).setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View view) {
                // The birthday is null until a date has been picked, and the gender is null while
                // no button in the group is checked.
                loginManager().facebookLogin(gender(R.id.gender_group), birthday);
            }
        });
        FindView.id(this, R.id.restore_btn).setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View view) {
                // The restore request carries only the login plus the device fields that
                // createRequest fills; false marks it as not a registration.
                LoginRequest request = LoginManager.createRequest(false);
                request.setLogin(text(R.id.login_edit));
                backend.sendRestorePasswordCommand(request, new BaseHttpCommandListener(LogRegActivity.this) {
                    @Override
                    protected void onSuccessfullResponse(HttpCommand command, Response response) {
                        // Only success is handled here; failed replies are left to
                        // BaseHttpCommandListener, which supplies the activity field.
                        Snackbar.make(FindView.id(activity, android.R.id.content), R.string.password_sent,
                                Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        });
        // This button is not under the click lock; the picker opens at the current birthday, which
        // may still be null.
        FindView.id(this, R.id.birthday_btn).setOnClickListener(view -> {
            DatePickerFragment picker = new DatePickerFragment();
            picker.setDate(birthday);
            picker.setOnDateSetListener(this);
            picker.show(getSupportFragmentManager(), "birthday");
        });
        FindView.id(this, R.id.register_btn).setOnClickListener(new ClickLockListener(clickLock) {
            @Override
            public void onLockedClick(View view) {
                loginManager().register(text(R.id.name_edit), gender(R.id.gender_group),
                        gender(R.id.looking_for_group), birthday, text(R.id.reg_login_edit),
                        password(R.id.reg_password_edit));
            }
        });

        // The photo strip loads on its own, whatever becomes of any login.
        backend.sendLoginPhotosCommand(new BaseHttpCommandListener(this) {
            @Override
            protected void onSuccessfullResponse(HttpCommand command, Response response) {
                showPhotos((LoginPhotosResponse) response);
            }
        });
        if (AUTOLOGIN.get(getIntent())) {
            General.smartSilentLogin(this, false, rememberPassword, showDialogOnFail);
        }
    }

    @Override
    protected boolean hasMenu() {
        return false;
    }

    private LoginManager loginManager() {
        // A new manager for each press; the autologin argument is false here, and LoginManager
        // does not keep it anyway.
        return new LoginManager(this, false, rememberPassword, showDialogOnFail);
    }

    private String text(int id) {
        return ((EditText) FindView.id(this, id)).getText().toString().trim();
    }

    private String password(int id) {
        return new Hash(((EditText) FindView.id(this, id)).getText().toString()).asHex();
    }

    /**
     * The gender checked in the group, or null when none is.
     */
    private Gender gender(int groupId) {
        int checked = ((RadioGroup) FindView.id(this, groupId)).getCheckedRadioButtonId();
        // Each radio button's tag holds the gender's string code, which Gender.fromStrCode turns
        // into the value.
        return checked == View.NO_ID ? null : Gender.fromStrCode((String) FindView.id(this, checked).getTag());
    }

    private void showPhotos(LoginPhotosResponse response) {
        // A reply without photos leaves the strip empty.
        if (response.getPhotos() == null) {
            return;
        }
        LinearLayout photos = FindView.id(this, R.id.photos);
        for (Image image : response.getPhotos()) {
            // Inflating against the strip gives the view its layout parameters, and false keeps it
            // detached so that addView below attaches it once.
            ImageView view = (ImageView) getLayoutInflater().inflate(R.layout.login_photo, photos, false);
            photos.addView(view);
            General.tryDownloadImage(view, image.getSmallUrl());
        }
    }

    @Override
    public void onDateSet(Date date) {
        // The date is stored for the next login or registration, and the button shows it in the
        // device's date format.
        birthday = date;
        ((TextView) FindView.id(this, R.id.birthday_btn)).setText(DateFormat.getDateFormat(this).format(date));
    }
}
