/*
 * Plays a video in an external player, downloading it first when no cached copy exists. On its
 * first resume the dialog reads the Video from its arguments. If a session-state file named after
 * the video id exists, it hands that file to a viewer app. Otherwise it shows a byte counter while
 * a DownloadTask copies the URL into a private app file, then plays the file or shows the replay
 * layout. The "played" argument stops later resumes from starting playback again. The replay
 * button runs the same path, and dismissing the dialog cancels the current download task.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.talbevan.android.FindView;
import com.talbevan.android.Utils;
import com.talbevan.android.bundleparams.BooleanBundleParam;
import com.talbevan.android.bundleparams.SerializableBundleParam;
import com.talbevan.android.meetserver.models.Video;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoPlayerDialog extends MeetDialog {
    /**
     * Size of both the buffered input stream and the copy buffer, so each read moves at most 4096
     * bytes.
     */
    private static final int BUF_SIZE = 4 * 1024;
    private static final String LOG_TAG = VideoPlayerDialog.class.getSimpleName();

    private static final SerializableBundleParam<Video> FP_VIDEO = new SerializableBundleParam<Video>("video");
    /**
     * Set to false by show() and to true after the first onResume(). Coming back to the dialog,
     * for example after the external player closes, then does not start playback a second time.
     */
    private static final BooleanBundleParam FP_PLAYED = new BooleanBundleParam("played");

    private DownloadTask downloadTask;
    private TextView downloadView;
    private View playView;
    /**
     * Written on the main thread in play(Video) and read on the download worker thread. Being
     * volatile makes the new name visible to the worker.
     */
    private volatile String fileName;
    /**
     * Expected total size in bytes, used only as the denominator in the progress text.
     */
    private int videoSize;
    private int videoDurationAtSec;
    private String videoPreviewUrl;
    private ImageButton replayButton;
    private ImageView preview;

    private void initDownloadLayout() {
        // Resets the counter to 0 so a repeated download does not start from the previous count.
        updateProgress(0);
        downloadView.setVisibility(View.VISIBLE);
        this.playView.setVisibility(View.GONE);
    }

    private void initPlayLayout() {
        General.tryDownloadImage(preview, videoPreviewUrl);

        this.downloadView.setVisibility(View.GONE);
        this.playView.setVisibility(View.VISIBLE);
    }

    /**
     * A null or empty URL returns here and leaves the layout as it was. The size, duration and
     * preview fields are only set for a usable video.
     */
    private void play(Video video) {
        final String url = video.getUrl();
        if (url == null || url.length() == 0) return;
        videoSize = video.getSizeBytes();
        videoDurationAtSec = video.getDurationSec();
        videoPreviewUrl = video.getPreviewUrl();
        // Derived from the id, for example id 42 gives "videoIn_42". A finished download is
        // therefore reused by later plays of the same video.
        fileName = "videoIn_" + video.getId();
        final File file = MeetApp.getInstance().getSessionStateFile(fileName);
        if (file.exists()) {
            play(fileName);
        } else {
            initDownloadLayout();
            // A new task is created on each download, and the field keeps only the latest one, so
            // onDismiss() cancels only that one.
            downloadTask = new DownloadTask();
            Utils.executeAsyncTask(downloadTask, url);
        }
    }

    public static void show(FragmentActivity activity, Video video) {
        final VideoPlayerDialog dlg = new VideoPlayerDialog();

        final Bundle args = new Bundle();
        FP_VIDEO.put(args, video);
        // Starts as not played, so the first onResume() triggers playback.
        FP_PLAYED.put(args, false);
        dlg.setArguments(args);

        dlg.show(activity.getSupportFragmentManager(), "videoPlayer");
    }

    /**
     * doInBackground runs the copy on a worker thread. Progress and completion callbacks come back
     * on the main thread, where they touch the views.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Void> {
        protected void publishProgressValue(Integer... values) {
            Integer downloadedBytes = values[0];
            updateProgress(downloadedBytes);
        }

        /**
         * Opens an HTTP connection with the app user agent and every backend cookie as a separate
         * Cookie header. It copies the body into a private file named by fileName and publishes
         * the running byte count after each chunk.
         */
        protected Void downloadFile(String... params) {
            final String url = params[0];
            HttpURLConnection urlConnection = null;
            FileOutputStream fileOutput = null;
            InputStream inputStream;
            InputStream in = null;
            try {
                final URL contentUrl = new URL(url);
                urlConnection = (HttpURLConnection) contentUrl.openConnection();
                urlConnection.setRequestProperty("User-Agent", MeetApp.userAgent());
                // Asks for an uncompressed body, so the counted bytes are the stored file bytes
                // and compare directly with the video size.
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
                final String[] cookies = MeetApp.getBackend().getAllCookies();
                for (String cookie :cookies) {
                    urlConnection.addRequestProperty("Cookie", cookie);
                }

                // An HTTP error status surfaces here as an IOException and goes to the catch,
                // which deletes the file.
                inputStream = urlConnection.getInputStream();
                in = new BufferedInputStream(inputStream, BUF_SIZE);
                fileOutput = MeetApp.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);

                byte[] buf = new byte[BUF_SIZE];
                int totalBytes = 0;
                while (true) {
                    int bytes = in.read(buf);
                    if (bytes == -1) {
                        // we finished download
                        break;
                    }
                    fileOutput.write(buf, 0, bytes);
                    totalBytes += bytes;
                    // The count is cumulative. Chunks of 4096, 4096 and 1000 bytes publish 4096,
                    // 8192 and 9192, and the last shows as 8 KB.
                    publishProgress(totalBytes);
                }

                in.close();
                in = null;
            } catch (IOException e) {
                // download failed: the partial file is removed, and the stream and connection are
                // released below
                MeetApp.getInstance().deleteFile(fileName);
            } finally {
                if (fileOutput != null) {
                    try {
                        fileOutput.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // The result is always null. Success is judged afterwards by whether the file exists.
            return null;
        }

        @Override
        protected Void doInBackground(String... params) {
            return downloadFile(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            // AsyncTask skips onPostExecute once the task is cancelled, so a dismissed dialog
            // never starts the player.
            onDownloadFinished(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            publishProgressValue(values);
        }

        protected void onDownloadFinished(Void result) {
            playDownloadedVideo();
        }

        /**
         * A failed download leaves no file: the dialog then shows its replay button instead of
         * starting the player.
         */
        protected void playDownloadedVideo() {
            if (MeetApp.getInstance().getSessionStateFile(fileName).exists()) {
                play(fileName);
            } else {
                initPlayLayout();
            }
        }
    }

    /**
     * Returns when the fragment is detached, because getResources() needs a context. Both numbers
     * are whole KB, for example 5000 of 1048576 bytes shows 4 of 1024.
     */
    private void updateProgress(int totalBytes) {
        if (getContext() == null) return;
        final Resources res = this.getResources();
        final String progress = res.getString(R.string.loading_progress, totalBytes / 1024, videoSize / 1024);
        downloadView.setText(progress);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only finds the views and wires the buttons. Playback starts in onResume() once the
        // dialog is shown.
        final Dialog dialog = onCreateMeetDialog(savedInstanceState, R.layout.video_play_dialog);

        downloadView = FindView.id(dialog, R.id.loading_progress);
        playView = FindView.id(dialog, R.id.play_layout);
        replayButton = FindView.id(dialog, R.id.replay_btn);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the Video from the arguments, so replay rechecks the cached file and
                // downloads again if it is missing.
                final Video video = FP_VIDEO.get(getArguments());
                play(video);
            }
        });
        preview =  playView.findViewById(R.id.preview);

        final Button closeButton = dialog.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // cancel(false) does not interrupt the read loop. The copy may keep running, but playback
        // is not started when it ends.
        if (downloadTask != null)
            downloadTask.cancel(false);
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is flipped after play(), so only the first resume starts playback.
        if (!FP_PLAYED.get(getArguments())) {
            final Video video = FP_VIDEO.get(getArguments());
            play(video);
            FP_PLAYED.put(getArguments(), true);
        }
    }

    /**
     * Switches to the play layout and then sends an ACTION_VIEW intent for the file as
     * "video/mp4". The intent carries a content URI from provideUri and a read grant, so the
     * viewer app can open a private file. When no app handles it, a snackbar is shown instead.
     */
    private void play(String fileName) {
        initPlayLayout();

        final File file = MeetApp.getInstance().getSessionStateFile(fileName);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final Uri videoUri = MeetApp.getInstance().provideUri(file);
        intent.setDataAndType(videoUri, "video/mp4");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Snackbar.make(FindView.id(getActivity(), android.R.id.content), R.string.no_video_player, Snackbar.LENGTH_LONG).show();
        }
    }
}
