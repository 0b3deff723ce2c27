/*
 * The chat creates it with a maximum length, initUI attaches it to the button, chronometer and
 * pulse image, and prepare must run before the first press because start does nothing without a
 * recorder. Each stop finishes the file, turns the start time into a duration, notifies the chat
 * and calls prepare again, so the next press finds a fresh recorder. Recording also ends when
 * MediaRecorder reports that the maximum duration was reached. MicAnimation pulses the image while
 * recording and hides it otherwise.
 */
package com.talbevan.meet4u;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.google.android.material.snackbar.Snackbar;
import com.talbevan.android.FindView;

import java.io.File;
import java.io.IOException;

/**
 * Push-to-talk recorder. Pressing the record button records into a numbered file, and releasing it
 * stops recording 500 ms later, unless the button is pressed again within them. The result is then
 * handed to the chat and the next file is prepared.
 */
public class AudioRecorder implements MediaRecorder.OnInfoListener, View.OnTouchListener {

    /**
     * Passed to setMaxDuration, so it is in milliseconds.
     */
    private final int maxAudioDuration;
    private MediaRecorder recorder;
    /**
     * Holds the start time in epoch milliseconds while recording and the recording's length in
     * milliseconds once stopped.
     */
    private long lastRecordDuration;
    private String fileName, lastRecordFileName;
    private volatile boolean started;
    /**
     * Numbers the output files, giving audioOut_0.mp4, then audioOut_1.mp4, and so on; it advances
     * even when prepare fails.
     */
    private int recordTimes;
    private Chronometer chronometer;
    private View recordButton;
    private MicAnimation micAnimation;
    private ChatFragment chat;
    /**
     * Bound to the looper of the thread that constructs this object; it runs the delayed stop.
     */
    private final Handler handler = new Handler();

    public AudioRecorder(ChatFragment chatFragment, int maxAudioDuration) {
        this.chat = chatFragment;
        this.maxAudioDuration = maxAudioDuration;
    }

    public long getLastRecordDuration() {
        return lastRecordDuration;
    }

    public String getLastRecordFileName() {
        return lastRecordFileName;
    }

    public void initUI(View view) {
        recordButton = view.findViewById(R.id.capture);
        recordButton.setOnTouchListener(this);
        chronometer = view.findViewById(R.id.chronometer);
        ImageView imageView = FindView.id(view, R.id.anim_view);
        micAnimation = new MicAnimation(imageView);
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        // Fires when the recording reaches maxAudioDuration, so the clip is handed to the chat
        // even while the button is still held; the later release then finds nothing started and
        // unpresses the button at once.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stop();
        }
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {

        // Touches on other views return false so they are passed on.
        if (v == recordButton) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // A press within the stop delay keeps the recording going.
                handler.removeCallbacksAndMessages(null);
                try {
                    start();
                } catch (Exception e) {
                    // Any failure to start shows a message instead of crashing. The button is
                    // still drawn pressed until it is released.
                    Snackbar.make(v, R.string.microphone_not_supported, Snackbar.LENGTH_LONG).show();
                }
                recordButton.setPressed(true);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // The 500 ms delay lets a quick re-press, which clears this callback on
                // ACTION_DOWN, continue the same recording; with nothing recording the button is
                // released at once.
                if (isStarted()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stop();
                            recordButton.setPressed(false);
                        }
                    }, 500);
                } else {
                    recordButton.setPressed(false);
                }
            }

            // Consuming ACTION_DOWN is what keeps the following ACTION_UP coming to this listener.
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("NewApi")
    public void prepare() {
        fileName = "audioOut_" + recordTimes + ".mp4";
        recordTimes++;
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setMaxDuration(maxAudioDuration);
            recorder.setOnInfoListener(this);
            recorder.setAudioChannels(1);
            recorder.setAudioEncodingBitRate(24000);
            recorder.setAudioSamplingRate(8000);
        } catch (RuntimeException e) {
            Log.e(MeetApp.LOG_TAG, e.getMessage(), e);
            recorder.release();
            recorder = null;
            return;
        }

        File outputFile = MeetApp.getInstance().getSessionStateFile(fileName);
        recorder.setOutputFile(outputFile.getAbsolutePath());
        try {
            recorder.prepare();
        } catch (IllegalStateException | IOException e) {
            Log.e(MeetApp.LOG_TAG, e.getMessage(), e);
            recorder.release();
            recorder = null;
            return;
        }

        // The pulse image is hidden and reset to white only once a recorder is ready.
        micAnimation.reset();
    }

    /**
     * Frees the recorder; prepare must run again before start can record.
     */
    public void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // A recording that the release cuts off is dropped, so the next press starts a new one.
        started = false;
    }

    @SuppressLint("NewApi")
    public void start() {
        if (isStarted()) {
            return;
        }
        if (recorder == null) {
            return;
        }
        recorder.start();
        lastRecordDuration = System.currentTimeMillis();
        started = true;

        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        micAnimation.startAnimating();
    }

    public void stop() {
        if (!started) {
            return;
        }
        if (recorder == null) {
            return;
        }

        try {
            // An IllegalStateException from stop is logged and the handoff to the chat still goes
            // ahead.
            recorder.stop();
        } catch (IllegalStateException ise) {
            Log.e(MeetApp.LOG_TAG, ise.getMessage(), ise);
        }

        // The start time becomes a length: started at 10000 ms and stopped at 13500 ms gives 3500.
        lastRecordDuration = System.currentTimeMillis() - lastRecordDuration;
        started = false;
        micAnimation.stopAnimation();

        // This recorder is finished and released before prepare replaces the field with a new one.
        recorder.reset();
        recorder.release();

        chronometer.stop();
        chronometer.setBase(SystemClock.elapsedRealtime());

        // Set before chat.audioRecorded so the getters return the file and length of this
        // recording.
        lastRecordFileName = fileName;
        chat.audioRecorded();

        prepare();
    }

    /**
     * Two 300 ms scale animations around the image centre: the grow from 1 to 1.3 shows the white
     * circle, and when it ends the image turns pink and shrinks back.
     */
    private static class MicAnimation {

        private final ScaleAnimation growAnimation;
        private final ScaleAnimation shrinkAnimation;
        private final ImageView imageView;

        public MicAnimation(ImageView imageView) {
            this.imageView = imageView;

            growAnimation = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            growAnimation.setDuration(300);

            // Scales back from the grown size to normal.
            shrinkAnimation = new ScaleAnimation(1.3f, 1f, 1.3f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            shrinkAnimation.setDuration(300);
        }

        public void startAnimating() {
            // The listener is attached on every start and chains one shrink after the grow, so
            // each recording shows a single pulse.
            growAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    imageView.setImageResource(R.drawable.white_circle_bg);
                    imageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    imageView.setImageResource(R.drawable.pink_circle_bg);
                    imageView.startAnimation(shrinkAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            imageView.startAnimation(growAnimation);
        }

        /**
         * Hides the image and restores the white circle for the next recording.
         */
        public void reset() {
            imageView.setVisibility(View.INVISIBLE);
            imageView.setImageResource(R.drawable.white_circle_bg);
        }

        public void stopAnimation() {
            // clearAnimation cancels a grow or shrink that is still running.
            imageView.clearAnimation();
            imageView.setVisibility(View.INVISIBLE);
        }
    }
}
