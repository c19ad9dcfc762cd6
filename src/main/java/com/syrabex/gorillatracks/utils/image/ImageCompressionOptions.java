/*
 * Holds a single mutable float scale factor; the constructor assigns it through setScale, so both
 * ways of setting it write the same field.
 */
package com.syrabex.gorillatracks.utils.image;

/**
 * Class for configuring image compression.
 */
public class ImageCompressionOptions {
  private float mScale;

  public ImageCompressionOptions(float scale) {
    setScale(scale);
  }

  public void setScale(float scale) {
    mScale = scale;
  }

  public float getScale() {
    return mScale;
  }
}
