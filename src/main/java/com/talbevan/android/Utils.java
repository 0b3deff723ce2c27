package com.talbevan.android;

import android.content.SharedPreferences;
import android.os.AsyncTask;

public final class Utils {

    private Utils() {
    }

    /**
     * Runs the task on the thread pool, so that a slow command does not hold back the others.
     */
    @SafeVarargs
    public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static void commit(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
