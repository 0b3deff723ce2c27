package com.talbevan.android;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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

    public static int dpToPx(Resources resources, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /**
     * Drops the drawables of the view and all views under it, so that they no longer hold it.
     */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
        }
    }
}
