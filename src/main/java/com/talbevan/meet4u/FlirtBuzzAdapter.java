/*
 * List adapter for buzz events that wraps some rows in native ad views. It also drives a floating
 * TimeView that shows the elapsed time of the row beside it while the list scrolls. Scroll
 * position is estimated in units of 100 per item, turned into a ratio of the total range, and
 * mapped to a pixel offset inside the list. The visible row at that offset supplies the date.
 * create must run before setTimeView, because setTimeView attaches listeners to listView.
 * setAdsFormula decides which positions get the ad wrapper.
 */
package com.talbevan.meet4u;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import com.talbevan.android.list.ViewHolder;
import com.talbevan.android.meetserver.models.BuzzEvent;
import com.talbevan.list.LoadingListHandler;
import com.talbevan.list.LoadingListLayout;
import com.talbevan.list.ViewHolderLoadingListHandler;
import com.talbevan.widget.TimeView;

import java.util.Date;
import java.util.List;

public class FlirtBuzzAdapter extends ViewHolderLoadingListHandler<BuzzEvent>
        implements AbsListView.OnScrollListener, View.OnTouchListener {

    /**
     * Set in create from the layout's list.
     */
    private ListView listView;
    private TimeView timeView;
    private Animation fadeOutAnimation;
    /**
     * With both at -1 no position equals adOffset and repetition is off, so no ads appear until
     * setAdsFormula is called.
     */
    private int adOffset = -1;
    private int adRepeat = -1;

    private static final int TYPE_AD = 2;

    public FlirtBuzzAdapter(LoadingListHandler.ListItemsProvider<BuzzEvent> listItemsProvider) {
        super(listItemsProvider, R.layout.buzz_item);
    }

    /**
     * Returns the index among the visible children whose top and bottom contain the pixel offset,
     * or -1 if none does. childIndex starts at 0, so adding i makes it equal to i. Example:
     * children spanning 0–100 and 100–200 with offset 150 give 1. Offset 100 gives 0, because the
     * bounds are inclusive and the first match wins.
     */
    private int scrollHooverOffset(int offset) {
        int childIndex = 0;
        boolean found = false;
        for (int i = childIndex; i < listView.getChildCount(); i++) {
            View view = listView.getChildAt(i);
            if (view.getTop() <= offset && offset <= view.getBottom()) {
                found = true;
                childIndex += i;
                break;
            }
        }

        if (found) {
            return childIndex;
        } else {
            return -1;
        }
    }

    /**
     * Worked example: 10 items, first visible 4 with its top at 0 and scrollY 0 give offset 400
     * and range 1000, so the ratio is 0.4. A 1000 px list with a 100 px time view gives maxOffset
     * 900 and timeOffset 360. The child under y 360 then picks the item. The count check also
     * guarantees a range of at least 100, so the ratio never divides by zero.
     */
    private void updateTimeView(int firstVisibleItem) {
        int count = getCount();
        if (firstVisibleItem < count) {
            int offsetRange = computeVerticalScrollRange();
            int offset = computeVerticalScrollOffset(firstVisibleItem);
            float scrollRatio = ((float) offset) / offsetRange;
            int maxOffset = listView.getHeight() - timeView.getHeight();
            int timeOffset = (int) (scrollRatio * maxOffset);
            int childIndex = scrollHooverOffset(timeOffset);
            if (childIndex > -1) {
                int position = firstVisibleItem + childIndex;
                if (position < count) {
                    Date date = getItem(position).getDate();
                    // A null date keeps the previous text, but the view is still moved to the new
                    // offset.
                    if (date != null) {
                        timeView.setText(MeetApp.getInstance().formatElapsed(date));
                    }
                    timeView.setOffset(timeOffset);
                }
            }
        }
    }

    /**
     * Offset in hundredths of an item: the first visible index times 100, minus the part of the
     * first child scrolled above the top. Example: first visible 3 with top -25 and height 100
     * gives 300 + 25 = 325. A term from the list's own scrollY, scaled by count*100, is added, and
     * the result is clamped at 0. It returns 0 with no children or a zero-height child, so the
     * division is never by zero.
     */
    protected int computeVerticalScrollOffset(int firstVisibleItem) {

        int childCount = listView.getChildCount();

        if (firstVisibleItem < 0 || childCount <= 0)
            return 0;

        View child = listView.getChildAt(0);
        int top = child.getTop();
        int childHeight = child.getHeight();
        if (childHeight <= 0)
            return 0;

        // Статический фактор
        int staticFactor = firstVisibleItem * 100 - top * 100 / childHeight;
        // Скрролирование
        int extent = (int) ((float) listView.getScrollY() / listView.getHeight() * getCount() * 100);


        return Math.max(staticFactor + extent, 0);
    }

    /**
     * Range of count*100 plus the absolute value of the same scrollY term, so offset and range
     * grow together when the list view itself is scrolled.
     */
    protected int computeVerticalScrollRange() {
        // Макисмально возможный отступ
        int rawScrollRange = Math.max(getCount() * 100, 0);
        if (listView.getScrollY() == 0) {
            return rawScrollRange;
        } else {
            int viewOffset = Math.abs((int) ((float) listView.getScrollY() / listView.getHeight() * getCount() * 100));
            return rawScrollRange + viewOffset;
        }
    }

    @Override
    public void create(LoadingListLayout listLayout, View footerView, List<BuzzEvent> newItems) {
        super.create(listLayout, footerView, newItems);
        listView = listLayout.getListView();
    }

    /**
     * Example: adOffset 2 with adRepeat 10 makes positions 2, 12, 22 and so on ad rows. When
     * adRepeat is zero or negative, only position adOffset is an ad.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == adOffset || (adRepeat > 0 && (position % adRepeat) == adOffset)) {
            return TYPE_AD;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * For ad rows, the normal item view is wrapped in a NativeAdRowView. A recycled ad view is
     * unwrapped with getContent so its inner holder can be reused. This works because the list
     * recycles views per type, and getViewTypeCount reserves the extra type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BuzzEvent value = getItem(position);
        int viewType = getItemViewType(position);

        ViewHolder<BuzzEvent> holder;
        NativeAdRowView adRowView = null;

        if (convertView == null) {
            convertView = inflater.inflate(itemLayoutId, parent, false);
            //noinspection unchecked
            holder = (ViewHolder<BuzzEvent>) convertView;
            holder.findViews();
            if (viewType == TYPE_AD) {
                adRowView = (NativeAdRowView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.native_ad_row, parent, false);
                adRowView.init();
                adRowView.addContent(convertView);
            }
        } else {
            if (viewType == TYPE_AD) {
                adRowView = (NativeAdRowView) convertView;
                convertView = adRowView.getContent();
            }
            //noinspection unchecked
            holder = (ViewHolder<BuzzEvent>) convertView;
        }
        holder.setViews(value, position);

        if (viewType == TYPE_AD) {
            // Picks which loaded ad to show: position 12 with adRepeat 10 uses ad 1, and without
            // repetition the ad is always 0.
            int adIndex = adRepeat > 0 ? position / adRepeat : 0;
            adRowView.applyAd(MeetApp.getInstance().getAppodealManager()
                    .getNativeAd(adIndex));

            return adRowView;
        }
        return convertView;
    }

    /**
     * One extra type so ad-wrapped rows are recycled apart from plain rows.
     */
    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateTimeView(firstVisibleItem);
    }

    /**
     * When scrolling stops, the time view is hidden with a fade-out. Any other state shows it,
     * stops a running fade and moves it to the current position.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            timeView.setVisibility(View.INVISIBLE);
            timeView.startAnimation(fadeOutAnimation);
        } else {
            if (timeView.getVisibility() != View.VISIBLE) {
                timeView.setVisibility(View.VISIBLE);
                timeView.clearAnimation();
            }

            updateTimeView(listView.getFirstVisiblePosition());
        }
    }

    /**
     * Returns false so the list still handles the touch itself. Move events keep the time view in
     * step during a drag.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            updateTimeView(listView.getFirstVisiblePosition());
        }
        return false;
    }

    /**
     * Ads are shown at position adOffset and at every position whose remainder
     * modulo adRepeat equals adOffset. A non-positive adRepeat disables repetition.
     */
    public void setAdsFormula(int adOffset, int adRepeat) {
        this.adOffset = adOffset;
        this.adRepeat = adRepeat;
    }

    /**
     * Needs create to have set listView, and replaces any scroll or touch listener already on the
     * list. The time view starts hidden until scrolling begins.
     */
    public void setTimeView(TimeView timeView) {
        this.timeView = timeView;
        timeView.setVisibility(View.INVISIBLE);

        listView.setOnScrollListener(this);
        listView.setOnTouchListener(this);
        fadeOutAnimation = AnimationUtils.loadAnimation(timeView.getContext(), R.anim.fade_out);

    }
}
