/*
 * The screen is opened through start, which puts the captcha URL into the intent, and onCreate
 * reads it back into captchaUrl before removing any cached copy and loading the image. Both the
 * send button and the keyboard's send action end up in onClick, which posts a non-empty code
 * through backend. A success finishes the activity. A failure drops the cached image, and only a
 * WRONG_PARAMS code reloads the captcha in place, while other codes go to the base listener's own
 * handling.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.android.bundleparams.StringBundleParam;
import com.talbevan.android.meetserver.BussinessError;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.Response;
import com.talbevan.dating.meet4u.R;

/**
 * Shows the captcha image for the URL given to start and sends the typed code; an accepted code
 * closes the screen, so the action that asked for it can be repeated.
 */
public class Captcha extends MeetActivity implements
		View.OnClickListener, TextView.OnEditorActionListener {


	private static final StringBundleParam captchaUrlKey = new StringBundleParam("captchaUrl");

	/**
	 * The URL travels under the "captchaUrl" key, which onCreate reads back with the same
	 * StringBundleParam.
	 */
	public static void start(Context context, String captchaUrl) {
		Intent intent = new Intent(context, Captcha.class);
		captchaUrlKey.put(intent, captchaUrl);
		context.startActivity(intent);
	}

	private EditText codeInput;
	private Button sendButton;
	private ImageView captchaView;

	@Override
	public void onClick(View v) {
		if (v == sendButton) {
			String code = codeInput.getText().toString();
			// An empty field is ignored, so no request is made and nothing on screen changes.
			if (code.length() > 0) {
				backend.sendCaptchaCommand(code, new BaseHttpCommandListener(this) {
					@Override
					protected final void onSuccessfullResponse(HttpCommand command, Response response) {
						Captcha.this.finish();
					}

					@Override
					protected final void onFailResponse(HttpCommand command, Response response) {
						// On any error response the cached image is discarded so the next load
						// fetches it again.
						MeetApp.getCacheManager().remove(Captcha.this.captchaUrl);
						BussinessError retCode = BussinessError
								.fromCode(response.getCode());
						if (retCode == BussinessError.WRONG_PARAMS) {
							// wrong code: load the captcha again
							Captcha.this.captchaView.setImageDrawable(null);
							CaptchaImageLoader.load(Captcha.this.captchaView,
									Captcha.this.captchaUrl);
						} else {
							super.onFailResponse(command, response);
						}
					}
				});
			}
		}
	}

	/**
	 * This is set once in onCreate, and the failure handler reads it both to clear the cache entry
	 * and to reload.
	 */
	private String captchaUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		captchaUrl = captchaUrlKey.get(getIntent());
		setContentView(R.layout.captcha);
		captchaView = findViewById(R.id.captcha);
		codeInput = findViewById(R.id.text);
		codeInput.setOnEditorActionListener(this);
		sendButton = findViewById(R.id.send_btn);
		sendButton.setOnClickListener(this);
		MeetApp.getCacheManager().remove(captchaUrl);
		CaptchaImageLoader.load(captchaView, captchaUrl);
		
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the send action is consumed, and returning false for other actions leaves them to
		// the editor's default handling.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			sendButton.performClick();
			return true;
		}
		return false;
	}

}
