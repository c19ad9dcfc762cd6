/*
 * Holds the settings for one image resize: a scale factor, a target width and height, a JPEG
 * quality and the file to rewrite. ImageUtils reads them and emits the same object when the work
 * is done. Each constructor first sets scale, width and height to -1 and quality to 100, then
 * applies its own arguments, so any size it does not set stays at -1. processImage uses the scale
 * when it is above zero, otherwise width and height when both are above zero, and otherwise
 * throws.
 */
package com.syrabex.gorillatracks.services.image;

import java.io.File;

public class ImageModificationOptions {
    private float mScale;
    private File imageFile;
    private int compressionValue;
    private int newWidth;
    private int newHeight;

    /**
     * Width and height stay at -1 and quality at 100, so only the scale drives the resize. A scale
     * of zero or below leaves no usable size, and processImage throws.
     */
    public ImageModificationOptions(float scale) {
        this.mScale = -1;
        this.compressionValue = 100;
        this.newWidth = -1;
        this.newHeight = -1;
        setScale(scale);
    }

    public ImageModificationOptions(int newWidth, int newHeight, int compressionValue) {
        this.mScale = -1;
        this.compressionValue = 100;
        this.newWidth = -1;
        this.newHeight = -1;
        setNewWidth(newWidth);
        setNewHeight(newHeight);
        setCompressionValue(compressionValue);
    }

    public ImageModificationOptions(int newWidth, int newHeight, int compressionValue, File image) {
        this.mScale = -1;
        this.compressionValue = 100;
        this.newWidth = -1;
        this.newHeight = -1;
        setNewWidth(newWidth);
        setNewHeight(newHeight);
        setCompressionValue(compressionValue);
        setImageFile(image);
    }

    /**
     * Targets 1224x1632 at quality 60, the defaults from ImageUtils. The image file is still null
     * and must be set before subscribing, because subscribe reads it.
     */
    public ImageModificationOptions() {
        this.mScale = -1;
        this.compressionValue = 100;
        this.newWidth = -1;
        this.newHeight = -1;
        setNewWidth(ImageUtils.IMAGE_WIDTH);
        setNewHeight(ImageUtils.IMAGE_HEIGHT);
        setCompressionValue(ImageUtils.DEFAULT_COMPRESSION_VALUE);
    }

    public void setScale(float scale) {
        this.mScale = scale;
    }

    public float getScale() {
        return this.mScale;
    }

    public void setImageFile(File image) {
        this.imageFile = image;
    }

    public File getImageFile() {
        return this.imageFile;
    }

    public int getCompressionValue() {
        return this.compressionValue;
    }

    public void setCompressionValue(int compressionValue) {
        this.compressionValue = compressionValue;
    }

    public void setNewWidth(int newWidth) {
        this.newWidth = newWidth;
    }

    public int getNewWidth() {
        return this.newWidth;
    }

    public void setNewHeight(int newHeight) {
        this.newHeight = newHeight;
    }

    public int getNewHeight() {
        return this.newHeight;
    }
}
