/*
 * Binds images by id to views, serving from the drawable cache or queueing download commands, at
 * most maxRunningCommands running at once. setBitmapTo records each waiting view with the position
 * tag it had when requested. downloaded, called by each finished command, frees a running slot,
 * starts the next queued command, and either requeues the id or hands the drawable to the waiting
 * views whose position tag still matches. The request maps and running count are plain fields
 * changed from setBitmapTo and from command callbacks.
 */
package com.talbevan.android.meetserver;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talbevan.android.Utils;
import com.talbevan.android.imagecache.CacheManager;
import com.talbevan.android.imagecache.CachedBitmapDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ImageDownloader {
    private static final Drawable FADE_BACK_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);

    private final Context appContext;
    private final CacheManager cache;

    private final ConcurrentLinkedQueue<ImageDownloadCommand> pendingCommands = new ConcurrentLinkedQueue<ImageDownloadCommand>();

    /**
     * Commands started and not yet reported back through downloaded.
     */
    private int numRunningCommands;

    /**
     * Parallel lists keyed by image id: the views waiting on it and, at the same index, the
     * position tag each had when added.
     */
    private final Map<String, List<View>> requestedMap = new HashMap<String, List<View>>();
    private final Map<String, List<Integer>> requestedPositionMap = new HashMap<String, List<Integer>>();
    private final int maxRunningCommands;
    private final long maxImageSquare;
    private final int positionTagId;
    private final int waitTagId;
    private Backend backend;

	public ImageDownloader(Context context, CacheManager cache, int maxRunningCommands,
						   long maxImageSquare, int positionTagId, int waitTagId) {
        this.appContext = context.getApplicationContext();
        this.cache = cache;
        this.maxRunningCommands = maxRunningCommands;
        this.maxImageSquare = maxImageSquare;
        this.positionTagId = positionTagId;
        this.waitTagId = waitTagId;
	}

    /**
     * Starts at most one command per call, so each finished download frees one slot for one queued
     * command.
     */
    private void checkPendingCommands() {
        if (numRunningCommands < maxRunningCommands) {
            ImageDownloadCommand command = pendingCommands.poll();
            if (command != null) {
                Utils.executeAsyncTask(command);
                numRunningCommands++;
            }
        }
    }

    private void download(String imageId, boolean isCrossFade) {
        ImageDownloadCommand command = new ImageDownloadCommand(backend, this, imageId);
        command.setCrossFade(isCrossFade);
        pendingCommands.add(command);
        checkPendingCommands();
    }

	/**
	 * Fades from transparent into the image over 600 ms.
	 */
	private static void startCrossFade(ImageView imageView, Drawable bitmap) {
		TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
				                                                               FADE_BACK_DRAWABLE, bitmap });
		transitionDrawable.setCrossFadeEnabled(true);
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(600);
	}

    /**
     * Views without an Integer tag count as position -1, so untagged views still match their own
     * stored -1.
     */
    private Integer taggedPosition(View view) {
        Object idTag = view.getTag(positionTagId);
        return idTag instanceof Integer ? (Integer)idTag : -1;
    }

    protected CachedBitmapDrawable createCachedBitmapDrawable(byte[] data) {
        return CachedBitmapDrawable.create(appContext.getResources(), data, maxImageSquare);
    }

    public void downloaded(ImageDownloadCommand command, CachedBitmapDrawable drawable,
                           boolean checkLimit) {
        String imageId = command.getImageId();
		numRunningCommands--;
        checkPendingCommands();
		// A 200 response with no valid drawable queues a new command for the same id, keeping its
		// waiting views in the maps.
		if (drawable == null && checkLimit) {
			download(imageId, command.isCrossFade());
		} else {
			// A failed download lets its waiting views go with their progress bars hidden, so a
			// later request for the id downloads it again.
			if (drawable != null) {
				cache.putDrawable(imageId, drawable);
			}
			List<View> views = requestedMap.remove(imageId);
			List<Integer> positions = requestedPositionMap.remove(imageId);
			if (views != null) {
				for (int i = 0; i < views.size(); i++) {
					View view = views.get(i);
                    // A view recycled to another row carries a new position tag; requested at 5
                    // and now tagged 9, it is skipped and keeps whatever was bound since.
                    Integer position = positions != null ? positions.get(i) : -1;
					if (position.equals(taggedPosition(view))) {
						setBitmap(view, drawable, command.isCrossFade());
					}
				}
			}
		}
    }

	public CacheManager getCache() {
		return cache;
	}

	public void setBackend(Backend backend) {
		this.backend = backend;
	}

	public void setBitmap(View view, CachedBitmapDrawable drawable, boolean isCrossFade) {
		// hide progress bar
		Object waitTag = view.getTag(waitTagId);
		if (waitTag instanceof ProgressBar) {
			ProgressBar progressBar = (ProgressBar) waitTag;
			progressBar.setVisibility(View.INVISIBLE);
			// Clearing the wait tag means a later setBitmap on this view finds no bar to hide.
			view.setTag(waitTagId, null);
		}

		if (drawable == null) {
			return;
		}
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			if (isCrossFade) {
				startCrossFade(imageView, drawable);
			} else {
				imageView.setImageDrawable(drawable);
			}
		} else {
            // Views other than ImageView take the drawable as their background.
            view.setBackground(drawable);
        }
	}

    public void setBitmapTo(String imageId, View view, boolean isCrossFade) {
        CachedBitmapDrawable drawable = cache.getDrawable(imageId);
        if (drawable != null) {
            // Cache hits never cross-fade.
            setBitmap(view, drawable, false);
        } else {
            boolean download = false;
            List<View> views = requestedMap.get(imageId);
            List<Integer> positions = requestedPositionMap.get(imageId);
            boolean contains = false;
            // The first request for an id creates both lists and starts the download; later
            // requests only join the wait.
            if (views == null) {
                views = new ArrayList<View>(2);
                requestedMap.put(imageId, views);
                positions = new ArrayList<Integer>(2);
                requestedPositionMap.put(imageId, positions);
                download = true;
            } else {
                contains = views.contains(view);
            }
            // A view already waiting is not added again; its stored position becomes its current one.
            if (!contains) {
                views.add(view);
                positions.add(taggedPosition(view));
            } else {
                positions.set(views.indexOf(view), taggedPosition(view));
            }
            if (download) {
                download(imageId, isCrossFade);
            }
        }
    }
}
