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

import com.talbevan.android.meetserver.ErrorCode;
import com.talbevan.android.meetserver.Request;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.util.IntentExtra;
import com.talbevan.dating.meet4u.R;

/**
 * Shows the captcha image for the URL given to start and sends the typed code; an accepted code
 * marks the session and closes the screen.
 */
public class Captcha extends MeetActivity implements
		View.OnClickListener, TextView.OnEditorActionListener {


	private static final IntentExtra captchaUrlKey = new IntentExtra("captchaUrl");

	public static void start(Context context, String captchaUrl) {
		Intent service = new Intent(context, Captcha.class);
		captchaUrlKey.put(service, captchaUrl);
		context.startActivity(service);
	}

	private EditText codeInput;
	private Button sendButton;
	private ImageView captchaView;

	@Override
	public void onClick(View v) {
		if (v == sendButton) {
			String code = codeInput.getText().toString();
			// Empty input sends nothing and shows no message.
			if (code.length() > 0) {
				meetServer.sendCaptcha(code, new RequestCallback(this) {
					@Override
					protected final void onSuccess(Response response) {
						Captcha.this.session.captchaEntered = true;
						Captcha.this.finish();
					}

					@Override
					protected final void onError(Request request, Response response) {
						ErrorCode retCode = ErrorCode
								.fromCode(response.errorCode);
						if (retCode == ErrorCode.WRONG_PARAMS) {
							// wrong code: drop the cached image and load the captcha again
							Captcha.this.captchaView.setImageDrawable(null);
							MeetApp.getImageCache().remove(Captcha.this.captchaUrl);
							CaptchaImageLoader.load(Captcha.this.captchaView,
									Captcha.this.captchaUrl);
						} else {
							super.onError(request, response);
						}
					}

					@Override
					protected final void onFinish(Response response) {
						if (response.isError()) {
							// On any error response the cached image is discarded so the next load
							// fetches it again; on success the session flag is set here as well as
							// in onSuccess.
							MeetApp.getImageCache().remove(Captcha.this.captchaUrl);
						} else {
							Captcha.this.session.captchaEntered = true;
						}
					}
				});
			}
		}
	}

	private String captchaUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent service = getIntent();
		captchaUrl = captchaUrlKey.get(service);
		setContentView(R.layout.captcha);
		captchaView = (ImageView) findViewById(R.id.captcha);
		codeInput = (EditText) findViewById(com.facebook.core.R.id.text);
		codeInput.setOnEditorActionListener(this);
		sendButton = (Button) findViewById(R.id.send_btn);
		sendButton.setOnClickListener(this);
		// Drop any cached copy before loading, so the image is fetched from the URL again instead
		// of reused from an earlier load.
		MeetApp.getImageCache().remove(captchaUrl);
		CaptchaImageLoader.load(captchaView, captchaUrl);
		
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			// The keyboard's Send action goes through the button's click path, so the same
			// empty-input check applies.
			sendButton.performClick();
			return true;
		}
		return false;
	}

}
