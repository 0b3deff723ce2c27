package com.talbevan.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.LayoutRes;

import com.talbevan.android.Utils;
import com.talbevan.meet4u.R;

/**
 * A ListView with a loading view shown while items remain to load and an empty view shown when
 * there are none. With android:stackFromBottom the list starts at its end and older pages load at
 * its top, keeping the rows in view where they were.
 */
public class LoadingListLayout extends FrameLayout {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final ListView listView;
    private final View emptyView;
    private View loadingView;
    private int scrollPosition = -1;
    private int scrollTop;

    public LoadingListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        listView.setStackFromBottom(attrs != null && attrs.getAttributeBooleanValue(ANDROID_NS, "stackFromBottom", false));
        addView(listView);
        emptyView = LayoutInflater.from(context).inflate(R.layout.list_empty, this, false);
        emptyView.setVisibility(GONE);
        addView(emptyView);
    }

    public ListView getListView() {
        return listView;
    }

    public View getEmptyView() {
        return emptyView;
    }

    public boolean isStackFromBottom() {
        return listView.isStackFromBottom();
    }

    public void addHeaderView(View view) {
        listView.addHeaderView(view);
    }

    /**
     * The loading view stays over the list's loading end, not among its rows.
     */
    public void inflateLoadingFixedInfo(LayoutInflater inflater, @LayoutRes int layoutId) {
        loadingView = inflater.inflate(layoutId, this, false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                isStackFromBottom() ? Gravity.TOP : Gravity.BOTTOM);
        addView(loadingView, params);
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /**
     * The first page is being loaded.
     */
    public void start() {
        emptyView.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
    }

    public void reset() {
        scrollPosition = -1;
        start();
    }

    /**
     * Called before added items grow the adapter; at the list's top they would move its rows down.
     */
    public void saveScrollingState(int added) {
        if (isStackFromBottom() && listView.getChildCount() > 0) {
            scrollPosition = listView.getFirstVisiblePosition() + added;
            scrollTop = listView.getChildAt(0).getTop();
        }
    }

    public void update(int loaded, int total) {
        loadingView.setVisibility(loaded < total ? VISIBLE : GONE);
        emptyView.setVisibility(total == 0 ? VISIBLE : GONE);
        if (scrollPosition >= 0) {
            listView.setSelectionFromTop(scrollPosition, scrollTop);
            scrollPosition = -1;
        }
    }

    public void clear() {
        Utils.unbindDrawables(loadingView);
        Utils.unbindDrawables(emptyView);
    }
}
