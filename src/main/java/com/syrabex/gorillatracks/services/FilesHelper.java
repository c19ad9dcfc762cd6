/*
 * Manages the app's image, PDF and audio files inside one pictures directory, along with their
 * thumbnails, per-driver policy folders and the wiping of app data. getDir is the shared root that
 * the file builders use. On each call it resolves the directory, creates it if needed and drops a
 * .nomedia marker into it. Files are addressed by bare name under that root. A thumbnail uses the
 * full name plus ".thumb.jpg", so saveThumb, saveBigThumb and deleteFile all work from the name
 * alone.
 */
package com.syrabex.gorillatracks.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.syrabex.gorillatrack.model.database.AccidentImage;
import com.syrabex.gorillatrack.model.database.InspectionFile;
import com.syrabex.gorillatrack.model.network.Policy;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.image.ImageModificationOptions;
import com.syrabex.gorillatracks.services.image.ImageUtils;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class FilesHelper {
    public final static String SIGNATURE_FILE = "signature..jpg";
    public static final String IMAGE_TEMP_JPG = "image_temp.jpg";
    public final static String JPG = ".jpg";
    /**
     * The extension appended by getAudioFileName.
     */
    public final static String TREE_GP = ".mp4";
    /**
     * The suffix is appended to the whole file name, so the thumbnail of "abc.jpg" is
     * "abc.jpg.thumb.jpg".
     */
    public static final String THUMB_JPG = ".thumb.jpg";
    private final static String PDF = ".pdf";
    /**
     * Concatenated with a driver id to name that driver's policy folder; for example, driver 42
     * gets "policies_42".
     */
    private final static Object POLICY_FOLDER = "policies_";

    /**
     * A path relative to the external storage root, used by deleteTempCompressedLogFile. Its
     * package segment is read from the "packagename" system property when the class loads.
     */
    private static final String LOG_FILE_PATH = "/Android/data/" + System.getProperty("packagename") + "/files/";

    /**
     * Only builds the URI; the thumbnail file may not exist yet.
     */
    public static Uri getImageThumb(Context ctx, InspectionFile file) {
        File fileCreated = new File(getDir(ctx) +  "/" +  file.getFilename() + THUMB_JPG);
        return Uri.fromFile(fileCreated);
    }

    public static Uri getImageThumb(Context ctx, String name) {
        File fileCreated = new File(getDir(ctx) +  "/" +  name + THUMB_JPG);
        return Uri.fromFile(fileCreated);
    }

    public static Uri getFileURI(File file){
        return Uri.fromFile(file);
    }
    public static Uri getImageThumb(Context ctx, AccidentImage file) {
        File fileCreated = new File(getDir(ctx) +  "/" +  file.getFileName() + THUMB_JPG);
        return Uri.fromFile(fileCreated);
    }

    /**
     * A fixed name, so each temporary capture overwrites the same file.
     */
    public static File getFullImageTempFile(Context ctx) {
        return new File(getDir(ctx) +  "/" +  IMAGE_TEMP_JPG);
    }

    /**
     * Prefers the app-specific ".Pictures" external directory and falls back to "_gorilla" on
     * shared external storage when that is unavailable. The result of mkdirs is not checked.
     */
    private static File getDir(Context ctx) {
        File dir = ctx.getExternalFilesDir(".Pictures");
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory() + "/_gorilla/");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File noMedia = new File(dir, ".nomedia");
        // createNewFile just returns false when the marker already exists. An IOException is
        // printed and the directory is still returned.
        try {
             noMedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return dir;
    }

    /**
     * A random UUID keeps names unique without any lookup of existing files.
     */
    public static String getFileName() {
        return UUID.randomUUID().toString() + JPG;
    }

    public static String getPdfFileName() {
        return UUID.randomUUID().toString() + PDF;
    }


    public static String getAudioFileName() {
        return UUID.randomUUID().toString() + TREE_GP;
    }

    public static void renameFile(Context ctx, File file, String inspectionId){
        File inspectionFile = new File(getDir(ctx) +  "/" +  inspectionId);
        // The boolean result of renameTo is discarded, so a failed move goes unnoticed here.
        file.renameTo(inspectionFile);
    }

    /**
     * Rename a file into the pictures folder, and resize it with the given options
     * @param context Application context
     * @param currentFile The file to be renamed and resized
     * @param newFileName The new file name
     * @param imageModificationOptions Options used to modify the image
     * @return The resize observable, or null if renaming or resizing failed
     */
    public static Observable<ImageModificationOptions> renameResizeImageFile(
            Context context,
            File currentFile,
            String newFileName,
            ImageModificationOptions imageModificationOptions) {
        Observable<ImageModificationOptions> op = null;
        File newFile = new File(getDir(context) +  "/" +  newFileName);
        // renameTo reports failure by returning false rather than throwing. That false is turned
        // into an exception below so one catch handles both failure cases.
        boolean renamed = currentFile.renameTo(newFile);

        try {
            if (renamed) {
                if (imageModificationOptions != null) {
                    imageModificationOptions.setImageFile(newFile);

                    op = resizeImage(imageModificationOptions);
                } else {
                    // The file has already been moved at this point, so null options still leave
                    // it renamed even though null is returned.
                    throw new NullPointerException("imageModificationOptions");
                }
            } else {
                throw new RuntimeException("unable to rename file");
            }
        } catch (RuntimeException e) {
            Log.e("Image resize", "failed to resize image due to RuntimeException, please check log");
            e.printStackTrace();

            // Callers get null rather than an error Observable and must check for it before
            // subscribing.
            return null;
        }

        return op;
    }

    /**
     * Returns null when no options are given; otherwise it returns ImageUtils' Observable, which
     * performs the modification on subscription.
     */
    public static Observable<ImageModificationOptions> resizeImage(ImageModificationOptions imageModificationOptions) {
        Observable<ImageModificationOptions> op = null;

        if (imageModificationOptions != null) {
            op = ImageUtils.modifyImage(imageModificationOptions);
        } else {
            Log.d("Image resize", "no image modification options were provided");
        }

        return op;
    }

    /**
     * Removes both the full file and its thumbnail. A null context returns early because getDir
     * needs one to locate the directory.
     */
    public static void deleteFile(Context context, String inspectionId){
        if (context == null) {
            return;
        }
        File inspectionFile = getFileByName(context, inspectionId);
        File thumb = new File(getDir(context) +  "/" +  inspectionId + THUMB_JPG);
        if (inspectionFile.exists()) {
            inspectionFile.delete();
        }
        if (thumb.exists()) {
            thumb.delete();
        }
    }

    /**
     * Writes a thumbnail downsampled for a 400x300 target. It reads the EXIF orientation, decodes
     * at a power-of-two sample size, rotates the image upright and saves it as JPEG next to the
     * source.
     */
    public static void saveThumb(Context context, String inspectionFileName){
        File thumbFile = new File(getDir(context) +  "/" + inspectionFileName + THUMB_JPG);
        File inspectionFile = getFileByName(context, inspectionFileName);
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(inspectionFile.toString());
            String angle = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing orientation tag yields null, which parseInt rejects with
            // NumberFormatException. That is caught, so the angle stays 0, as it also does for
            // normal or mirrored orientations.
            switch (Integer.parseInt(angle, 10)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }
        } catch (IOException | NumberFormatException | NullPointerException e) {

            e.printStackTrace();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(inspectionFile.getAbsolutePath(), options);
        // The loop below picks the smallest power of two not below this ratio. For example,
        // 4000x3000 gives a ratio of 10 and a scale of 16, so about 250x187 pixels are decoded. An
        // image at or under 400x300 keeps a scale of 1.
        float ratio = Math.min((float)options.outWidth / 400, (float)options.outHeight / 300);

        int scale = 1;
        while (scale < ratio){
            scale *= 2;
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(inspectionFile.getAbsolutePath(), options);
        // A file that cannot be decoded ends the method without writing a thumbnail.
        if (bitmap == null) {
            return;
        }
        if (orientation != 0){
            bitmap = rotate(bitmap, orientation);
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(thumbFile);
            // Quality 100 keeps compression loss minimal at the cost of larger thumbnail files.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Frees the pixel memory once the JPEG has been written; the bitmap must not be used after
        // this.
        bitmap.recycle();
    }

    /**
     * Same steps as saveThumb but with a 1000x1000 target. It writes to the same thumbnail path,
     * so whichever method runs last determines the stored thumbnail.
     */
    public static void saveBigThumb(Context context, String inspectionFileName){
        File thumbFile = new File(getDir(context) +  "/" + inspectionFileName + THUMB_JPG);
        File inspectionFile = getFileByName(context, inspectionFileName);
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(inspectionFile.toString());
            String angle = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            switch (Integer.parseInt(angle, 10)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }
        } catch (IOException | NumberFormatException | NullPointerException e) {

            e.printStackTrace();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(inspectionFile.getAbsolutePath(), options);
        // For example, 4000x3000 gives min(4, 3) = 3, which rounds up to a scale of 4 and a decode
        // of 1000x750.
        float ratio = Math.min((float)options.outWidth / 1000, (float)options.outHeight / 1000);

        int scale = 1;
        while (scale < ratio){
            scale *= 2;
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(inspectionFile.getAbsolutePath(), options);
        if (bitmap == null) {
            return;
        }
        if (orientation != 0){
            bitmap = rotate(bitmap, orientation);
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(thumbFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        bitmap.recycle();
    }

    /**
     * Returns a new bitmap with filtering enabled. A 90 or 270 degree turn swaps the dimensions,
     * so 400x300 becomes 300x400.
     */
    public static Bitmap rotate(Bitmap in, int angle) {
        int mWidth = in.getWidth();
        int mHeight = in.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(in, 0, 0, mWidth, mHeight, matrix, true);
    }

    /**
     * The name is used exactly as given, with no extension added.
     */
    public static File getFileByName(Context context, String inspectionId){
        return new File(getDir(context) +  "/" +  inspectionId);
    }

    /**
     * The boolean result of delete is discarded.
     */
    public static void deleteFile(String fileId, File dir) {
        File file = getFileNameInFolder(dir, fileId);
        file.delete();
    }

    /**
     * The signed flag is part of the name; for example, id 7 signed gives "7_true.pdf", so signed
     * and unsigned copies do not collide.
     */
    public static String getPolicySimpleFileName(Policy policy) {
        return policy.getId() + "_" + policy.isSigned() + PDF;
    }

    /**
     * mkdir is enough because getDir has already created the parent. A plain file sitting at the
     * folder's path is deleted and replaced by a directory.
     */
    public static File getFolderForPolicies(Context ctx, Long driverId) {
        File dir = new File(getDir(ctx) +  "/" +  POLICY_FOLDER + driverId + "/");
        if (!dir.exists()) {
            dir.mkdir();
        } else if (!dir.isDirectory()) {
            dir.delete();
            dir.mkdir();
        }

        return dir;

    }

    public static File getFileNameInFolder(File dir, String policyId) {
        return new File(dir +  "/" +   policyId);
    }

    /**
     * Runs on a new thread and returns immediately without any completion callback. It clears
     * three external directories and the preferences, then drops and recreates the database
     * tables. With a null context it does nothing and never completes.
     */
    public static void deleteAppData(final Context context) {
        Flowable.create((FlowableOnSubscribe<Object>) e -> {
            if (context != null) {
                // "." plus DIRECTORY_PICTURES resolves to ".Pictures", the same primary directory
                // that getDir uses.
                deleteAllFiles(context.getExternalFilesDir("." + Environment.DIRECTORY_PICTURES));
                deleteAllFiles(context.getExternalFilesDir("logs"));
                deleteAllFiles(context.getExternalFilesDir("_gorilla"));
                PreferencesHelper prefHelper = new PreferencesHelper(context);
                prefHelper.clearPrefs();
                DatabaseProvider.getInstance().dropAndCreateAllTables(false);
                e.onComplete();
            }
        }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.newThread()).subscribe();
    }

    /**
     * Deletes files depth-first, but a directory that still had children when visited is not
     * removed itself. For example, root/a.jpg and root/sub/b.jpg lose both files while root and
     * sub remain. Empty directories are deleted.
     */
    public static void deleteAllFiles(File root) {
        if (root == null || !root.exists()) {
            return;
        }
        if (root.isDirectory() && root.listFiles().length > 0) {
            for (File file : root.listFiles()) {
                deleteAllFiles(file);
            }
        } else {
            root.delete();
        }
    }

    /**
     * Resolves the name against the external storage root plus LOG_FILE_PATH. It returns true only
     * if the file existed and was deleted, and any exception is logged and yields false.
     */
    public static boolean deleteTempCompressedLogFile(final String fileName) {
        boolean result = false;
        try {
            File file = new File(Environment.getExternalStorageDirectory(),
                LOG_FILE_PATH + fileName);
            if (file.exists()) {
                if (file.delete())
                    result = true;
            }
        } catch (Exception e) {
            ConnectionLog.e("Error deleting old log file", e.getMessage());
        }
        return result;
    }
}
