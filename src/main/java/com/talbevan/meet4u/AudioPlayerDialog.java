/*
 * Shows a dialog that plays one audio clip, downloading it first when no local copy exists.
 * onResume reads the clip from the arguments and either starts a background DownloadTask, whose
 * progress feeds a kilobyte counter and whose completion calls play, or plays the stored file at
 * once. play prepares a MediaPlayer asynchronously; onPrepared starts it together with a
 * chronometer that drives the progress bar, and onCompletion releases the player and enables
 * replay. onPause and onDismiss both call stop, which cancels a pending download and releases the
 * player, so each resume begins again from play(Audio).
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.talbevan.android.FindView;
import com.talbevan.android.Utils;
import com.talbevan.android.bundleparams.SerializableBundleParam;
import com.talbevan.android.meetserver.models.Audio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AudioPlayerDialog extends MeetDialog
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, Chronometer.OnChronometerTickListener {

    /**
     * Key under which show stores the clip in the fragment arguments and onResume reads it back,
     * so the clip is still there when the fragment is recreated.
     */
    private static final SerializableBundleParam<Audio> FP_AUDIO = new SerializableBundleParam<Audio>("audio");

    private static final int BUF_SIZE = 4096;
    private static final String LOG_TAG = AudioPlayerDialog.class.getSimpleName();
    /**
     * Written on the main thread by play(Audio) and read by the download thread, hence volatile;
     * it names the local copy, so clip id 42 gives audioIn_42.
     */
    private volatile String fileName;
    /**
     * Set by play(String) and reused by the replay button, which plays the same local file without
     * downloading again.
     */
    private String lastPlayedFileName;
    /**
     * audioSize is in bytes and only feeds the download counter; audioDurationAtSec starts from
     * the clip's metadata and is replaced by the player's own duration once prepared.
     */
    private int audioSize, audioDurationAtSec;
    private TextView downloadView, durationView;
    private Chronometer playTimer;
    private View playView;
    private ProgressBar progressBar;
    /**
     * Created for each play, released on completion or stop, and null in between.
     */
    private volatile MediaPlayer player;
    private DownloadTask downloadTask;
    private ImageButton replayButton;
    private boolean successfullyPlayed;

    /**
     * Streams the clip URL into an app-private file in 4096-byte chunks, publishing the running
     * byte total after each chunk; onPostExecute then plays the file on the main thread.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String urlString = params[0];
            HttpURLConnection urlConnection = null;
            FileOutputStream fileOutput = null;

            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();

                // The request carries the app's user agent and every backend cookie, and identity
                // encoding asks for an uncompressed body, so the counted bytes are the file's own
                // bytes.
                urlConnection.setRequestProperty("User-Agent", MeetApp.userAgent());
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
                for (String cookie : MeetApp.getBackend().getAllCookies()) {
                    urlConnection.addRequestProperty("Cookie", cookie);
                }

                InputStream inputStream = urlConnection.getInputStream();
                BufferedInputStream inputBuffer = new BufferedInputStream(inputStream, BUF_SIZE);
                fileOutput = MeetApp.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
                byte[] data = new byte[BUF_SIZE];
                int charCount;
                int readedBytes = 0;
                while ((charCount = inputBuffer.read(data)) != -1) {
                    fileOutput.write(data, 0, charCount);
                    readedBytes += charCount;
                    // Progress is the cumulative total, not the chunk size: chunks of 4096 and
                    // 1000 bytes report 4096, then 5096.
                    publishProgress(readedBytes);
                }
                inputBuffer.close();
            } catch (IOException mue) {
                // A failed download leaves no file, so the next open downloads it again; playback
                // is attempted anyway.
                MeetApp.getInstance().deleteFile(fileName);
            } finally {
                if (fileOutput != null) {
                    try {
                        fileOutput.close();
                    } catch (IOException e) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Not reached when stop cancelled the task; AsyncTask then calls onCancelled instead,
            // so play never starts after a pause.
            onDownloaded(result);
        }

        protected void  onDownloaded(Void result) {
            play(fileName);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        protected void updateProgress(Integer... values) {
            // values[0] is the running byte total published by doInBackground.
            int downloaded = values[0];
            updateDownloadProgress(downloaded);
        }


    }

    public static void show(FragmentActivity activity, Audio audio) {
        AudioPlayerDialog audioPlayerDialog = new AudioPlayerDialog();
        Bundle arguments = new Bundle();
        FP_AUDIO.put(arguments, audio);
        audioPlayerDialog.setArguments(arguments);
        audioPlayerDialog.show(activity.getSupportFragmentManager(), "audioPlayer");
    }

    private void updateDownloadProgress(int downloaded) {
        // Both numbers are whole kilobytes by integer division: 5096 bytes of a 20480-byte clip
        // shows 4 and 20.
        String progress = getResources().getString(R.string.loading_progress, downloaded / 1024, audioSize / 1024);
        downloadView.setText(progress);
    }

    /**
     * Switches to the play layout, then prepares a fresh MediaPlayer asynchronously with the
     * dialog as its completion, error and prepared listener, so playback actually begins in
     * onPrepared. Setup exceptions are logged here.
     */
    private void play(String fileName) {
        initPlayLayout();
        File audioFile = MeetApp.getInstance().getSessionStateFile(fileName);

        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);
        // Plays through the media volume stream.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            player.setDataSource(audioFile.getAbsolutePath());
            player.prepareAsync();
        } catch (IllegalArgumentException iae) {
            Log.e(LOG_TAG, "", iae);
        } catch (SecurityException se) {
            Log.e(LOG_TAG, "", se);
        } catch (IllegalStateException ise) {
            Log.e(LOG_TAG, "", ise);
        } catch (IOException ioe) {
            Log.e(LOG_TAG, "", ioe);
        }
        lastPlayedFileName = fileName;
    }

    private void initDownloadLayout() {
        updateDownloadProgress(0);
        playView.setVisibility(View.GONE);
    }

    private void initPlayLayout() {
        replayButton.setEnabled(false);
        downloadView.setVisibility(View.GONE);
        playView.setVisibility(View.VISIBLE);
    }

    /**
     * Derives the position from time elapsed since the chronometer base rather than asking the
     * player: 12.7 s after onPrepared set the base gives 12, and the timer stops once the count
     * reaches the duration in seconds.
     */
    @Override
    public void onChronometerTick(Chronometer chronometer) {
        long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
        long currentPosition = elapsedMillis / 1000;
        progressBar.setProgress((int)currentPosition);
        if (currentPosition >= audioDurationAtSec) {
            chronometer.stop();
        }
    }

    /**
     * Entry point from onResume. A clip without a URL leaves the dialog unchanged; otherwise
     * whether the file named after the clip id exists decides between downloading and playing
     * straight away.
     */
    private void play(Audio audio) {
        String audioUrl = audio.getUrl();
        if (audioUrl == null || audioUrl.length() == 0) {
            return;
        }
        audioSize = audio.getSize();
        audioDurationAtSec = audio.getDuration();

        fileName = "audioIn_" + audio.getId();
        boolean audioSaved = MeetApp.getInstance().getSessionStateFile(fileName).exists();
        successfullyPlayed = false;
        if (!audioSaved) {
            initDownloadLayout();
            downloadTask = new DownloadTask();
            Log.d("Audio", "downloadTask created: " + downloadTask);
            Utils.executeAsyncTask(downloadTask, audioUrl);
        } else {
            play(fileName);
        }
    }

    /**
     * Called from both onPause and onDismiss. cancel(false) lets a running read loop continue but
     * prevents onPostExecute, so the downloaded file is not played after the dialog is paused.
     */
    private void stop() {
        if (!successfullyPlayed) {
            if (downloadTask != null) {
                downloadTask.cancel(false);
            }
            // A live player is released here, whether it plays or still prepares.
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
                player = null;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Also reached after a playback error, because onError returns false; the player is
        // released here and the replay button creates a new one.
        replayButton.setEnabled(true);
        playTimer.stop();

        if (player != null) {
            player.release();
            player = null;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only wires views and buttons; loading starts later in onResume, once these views exist.
        Dialog view = onCreateMeetDialog(savedInstanceState, R.layout.audio_play_dialog);
        downloadView = FindView.id(view, R.id.loading_progress);
        playTimer = FindView.id(view, R.id.time);
        playTimer.setOnChronometerTickListener(this);
        durationView = FindView.id(view, R.id.duration);
        progressBar = FindView.id(view, R.id.progress_bar);
        playView = FindView.id(view, R.id.play_layout);
        replayButton = FindView.id(view, R.id.replay_btn);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replays lastPlayedFileName, which play(String) set on the previous run.
                play(lastPlayedFileName);
            }
        });
        Button close = FindView.id(view, R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing leads to onDismiss, which stops the download and the player.
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        stop();
        super.onDismiss(dialog);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(LOG_TAG, "audio playing error: " + what + " extra: " + extra);
        // Returning false tells MediaPlayer the error was not handled, so it calls onCompletion
        // next, which releases the player and enables replay.
        return false;
    }

    @Override
    public void onPause() {
        // Pausing drops the download and the player; onResume then starts over from the arguments,
        // playing the saved file if it exists.
        stop();
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        // The callback can arrive after the fragment is detached, where getResources would throw;
        // the prepared player is then left unstarted.
        if (getContext() == null) {
            return;
        }

        // Duration from the player in ms, truncated to seconds: 65432 ms gives 65, and the
        // duration text is built from 65000 ms.
        audioDurationAtSec = mediaPlayer.getDuration() / 1000;
        String duration = getResources().getString(R.string.play_progress, (long) (audioDurationAtSec * 1000));
        durationView.setText(duration);
        progressBar.setProgress(0);
        progressBar.setMax(audioDurationAtSec);
        mediaPlayer.start();
        // The base is set right after start so the elapsed time in onChronometerTick tracks the
        // playback position.
        playTimer.setBase(SystemClock.elapsedRealtime());
        playTimer.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle arguments = getArguments();
        Audio audio = FP_AUDIO.get(arguments);
        play(audio);
    }
}
