/*
 * Resizes, rotates and recompresses a JPEG file in place through an RxJava Observable. modifyImage
 * wraps an ImageResizingAction, which checks the options and the file, calls processImage on an
 * I/O thread and emits the options on the main thread once the file is rewritten. processImage
 * decodes a subsampled bitmap, works out the target size, reads the EXIF orientation, applies one
 * combined scale-and-rotate matrix when needed and writes the result back as JPEG.
 */
package com.syrabex.gorillatracks.services.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    /**
     * Default target size for the no-argument options. The sampling step in processImage always
     * uses these constants, whatever the options say.
     */
    public static final int IMAGE_WIDTH = 1224;
    public static final int IMAGE_HEIGHT = 1632;
    /**
     * JPEG quality on the 0 to 100 scale that Bitmap.compress takes.
     */
    public static final int DEFAULT_COMPRESSION_VALUE = 60;

    /**
     * Nothing runs until something subscribes. The work then runs on the io scheduler, and onNext,
     * onComplete or onError arrive on the Android main thread.
     */
    public static Observable<ImageModificationOptions> modifyImage(ImageModificationOptions options) {
        return Observable.<ImageModificationOptions>create(new ImageResizingAction(options))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Expects non-null options and a non-null file; subscribe has already checked that the file
     * exists.
     */
    private static void processImage(final ImageModificationOptions options) {
        File imageFile = options.getImageFile();

        // Getting Original Bitmap dimensions without loading it into memory
        BitmapFactory.Options optionsDecode = new BitmapFactory.Options();
        optionsDecode.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), optionsDecode);
        // Calculating sample size: so we will not load picture to the Heap picture
        // we don't need at all
        float widthRatio = (float) optionsDecode.outWidth / IMAGE_WIDTH;
        float heightRatio = (float) optionsDecode.outHeight / IMAGE_HEIGHT;
        // The ratios use the fixed 1224x1632 target, not the values in the options. The loop picks
        // the largest power of two at or below the smaller ratio. For example, 3000x4000 gives
        // ratios of about 2.45, so sampleSize is 2 and the decoded size is 1500x2000.
        float minRatio = Math.min(widthRatio, heightRatio);
        int sampleSize = 1;
        // If the image is smaller than about twice the target on either side, minRatio is below 2
        // and sampleSize stays 1, so no subsampling happens.
        while (sampleSize * 2 <= minRatio) {
            sampleSize *= 2;
        }
        // Decoding bitmap with inSampleSize set
        optionsDecode.inSampleSize = sampleSize;
        optionsDecode.inJustDecodeBounds = false;
        // Decoding again with bounds-only turned off returns real pixels, with each side reduced
        // by sampleSize.
        Bitmap original = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), optionsDecode);

        // Calculating new size
        float scale = options.getScale();
        int mResultWidth = original.getWidth(), mResultHeight = original.getHeight();

        // The scale applies to the subsampled size, not the file's own size. A 3000x4000 file
        // decoded at 1500x2000 with scale 0.5 gives 750x1000. The scale wins over width and height
        // when both are set.
        if (options.getScale() > 0) {
            mResultWidth = (int) (original.getWidth() * scale);
            mResultHeight = (int) (original.getHeight() * scale);
        }
        else if (options.getNewWidth() > 0 && options.getNewHeight() > 0) {
            mResultWidth = options.getNewWidth();
            mResultHeight = options.getNewHeight();
        } else {
            throw new IllegalStateException("No resize values are set: please set scale factor or new width and height");
        }

        Bitmap rotatedImage;

        // image rotation according to camera orientation
        // that was set when image was captured
        ExifInterface exifInterface;
        // Stays 0 when the tag is missing or unreadable, or when it holds a value other than the
        // four handled below, such as a mirrored orientation.
        int rotationDegree = 0;
        try {
            exifInterface = new ExifInterface(imageFile.toString());
            String orientString = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = Integer.parseInt(orientString, 10);


            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    rotationDegree = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationDegree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationDegree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationDegree = 270;
                    break;
            }
        } catch (IOException | NumberFormatException | NullPointerException mix) {
            mix.printStackTrace();
        }

        Log.d(ImageUtils.class.getSimpleName(), "rotation degree: " + rotationDegree);

        // When neither the size nor the rotation changes, the decoded bitmap is written back
        // unchanged apart from recompression.
        if (mResultWidth != original.getWidth() || mResultHeight != original.getHeight()
                || rotationDegree != 0) {

            // Creating transformation matrix using scale.
            // New image will be resized to the rectangle with
            // mResultWidth and mResultHeight sizes
            Matrix rectMatrix = new Matrix();
            // ScaleToFit.CENTER keeps the aspect ratio, so the output fits inside the target box
            // instead of being stretched. 1500x2000 into 1224x1632 scales by 0.816 on both axes.
            // 2000x1500 into the same box scales by 0.612, giving 1224x918.
            rectMatrix.setRectToRect(new RectF(0, 0,
                    original.getWidth(), original.getHeight()),
                    new RectF(0, 0, mResultWidth, mResultHeight), Matrix.ScaleToFit.CENTER);
            // The rotation is added after the scale. createBitmap sizes its result from the
            // transformed bounds, so a 90 or 270 degree turn swaps the output's width and height.
            rectMatrix.postRotate(rotationDegree);

            Log.d(ImageUtils.class.getSimpleName(), "applying matrix");
            // Transforming original image
            rotatedImage = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), rectMatrix, true);
        } else {
            // Both variables now refer to one bitmap.
            rotatedImage = original;
        }

        FileOutputStream fOut = null;
        try {
            // The source file is overwritten. If it cannot be opened, the error is passed on
            // and the Observable ends with onError.
            fOut = new FileOutputStream(imageFile);
            // A scale-only options object writes at quality 100, because that constructor never
            // changes the default.
            rotatedImage.compress(Bitmap.CompressFormat.JPEG, options.getCompressionValue(), fOut);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (fOut != null) {
                try {
                    // Closing in finally releases the file handle whether or not compress
                    // succeeds; close errors are only logged.
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Recycling frees the pixel memory at once, so neither bitmap may be used after this.
        rotatedImage.recycle();
        original.recycle();
    }


    public static class ImageResizingAction implements ObservableOnSubscribe<ImageModificationOptions> {
        private ImageModificationOptions mOptions;

        public ImageResizingAction(ImageModificationOptions options) {
            setOptions(options);
        }

        public ImageModificationOptions getOptions() {
            return mOptions;
        }

        public void setOptions(ImageModificationOptions options) {
            this.mOptions = options;
        }


        /**
         * Emits the options it was given and then completes. It signals onError with no item when
         * the options are null, when the file does not exist, or when decoding runs out of memory.
         * Other exceptions from processImage, such as the one for missing resize values, leave
         * subscribe, and Observable.create passes them to onError.
         */
        @Override
        public void subscribe(ObservableEmitter<ImageModificationOptions> emitter) throws Exception {
            if (getOptions() == null) {
                emitter.onError(new NullPointerException("getOptions()"));
            } else {
                File imageFile = getOptions().getImageFile();

                if (!imageFile.exists()) {
                    emitter.onError(new FileNotFoundException(imageFile.getAbsolutePath()));
                } else {
                    try {
                        processImage(getOptions());
                        if (mOptions != null) {
                            emitter.onNext(mOptions);
                        }

                        emitter.onComplete();
                    } catch (OutOfMemoryError mem) {
                        mem.printStackTrace();
                        emitter.onError(mem);
                    }
                }
            }
        }
    }

}
