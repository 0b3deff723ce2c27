/*
 * Holds what ImagePicker and PhotoCapturer learn about a chosen image. The uri is fixed at
 * construction. Path, orientation, width and height are set afterwards and stay null or 0 until
 * then.
 */
package com.talbevan;

import android.net.Uri;

/**
 * A chosen image: its uri, its file path where known, its size and its rotation in degrees.
 */
public class ImageInfo {

    private final Uri uri;
    private String path;
    private int orientation;
    private int width;
    private int height;

    public ImageInfo(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Package-private, so only classes in this package set the rotation.
     */
    void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
