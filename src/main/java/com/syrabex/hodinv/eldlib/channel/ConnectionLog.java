package com.syrabex.hodinv.eldlib.channel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionLog {
    public static final String J1587_TAG = "j1587_tag";
    private static final String NEW_LINE = System.getProperty("line.separator");
    private static final Logger logger2 = LoggerFactory.getLogger(ConnectionLog.class);
    /**
     * Null until setAppVersion runs. HARDWARE_DEVICE_KEY likewise stays 0, and both appear that
     * way in log output.
     */
    private static String BUILD_TYPE;
    private static int HARDWARE_DEVICE_KEY;
    private static String ELD_AUTH_VALUE;
    private static String SERIAL_KEY;
    public static boolean mLogcatAppender = true;
    /**
     * This default is shown in logs until setAppVersion replaces it.
     */
    private static String APP_VERSION = "2.8.0";

    /**
     * Sets application version
     *
     * @param mAppVersion set application version
     */

    public static void setAppVersion(String mAppVersion, String buildType, int hardwareDeviceKey, String authValue,
                                     String serialKey) {
        APP_VERSION = mAppVersion;
        BUILD_TYPE = buildType;
        HARDWARE_DEVICE_KEY = hardwareDeviceKey;
        ELD_AUTH_VALUE = authValue;
        SERIAL_KEY = serialKey;
    }

    /**
     * Information Logging Function
     *
     * @param tag  Log Tag
     * @param text Log text
     */
    public static void i(String tag, String text) {
        // Only i swallows exceptions from either logger; d, e, v and w let them reach the caller.
        try {
            logger2.info(tag + " : " + text);
            Log.i(tag, text);
        } catch (Exception e) {
        }
    }

    /**
     * Debug Logging Function
     *
     * @param tag  Log Tag
     * @param text Log text
     */
    public static void d(String tag, String text) {
        // Every level writes to slf4j at info, so the file log keeps no level while Logcat does.
        logger2.info(tag + " : " + text);
        Log.d(tag, text);
    }

    /**
     * Error Logging Function
     *
     * @param tag  Log Tag
     * @param text Log text
     */
    public static void e(String tag, String text) {
        logger2.info(tag + " : " + text);
        Log.e(tag, text);
    }

    /**
     * Verbose Logging Function
     *
     * @param tag  Log Tag
     * @param text Log text
     */
    public static void v(String tag, String text) {
        logger2.info(tag + " : " + text);
        Log.v(tag, text);
    }

    /**
     * Warning Logging Function
     *
     * @param tag  Log Tag
     * @param text Log text
     */
    public static void w(String tag, String text) {
        logger2.info(tag + " : " + text);
        Log.w(tag, text);
    }

    /**
     * Returns information about the app and the device
     *
     * @return Application information and Device information
     */
    private static String getLogInfo() {
        // The mail body built from this carries the hardware key and whether an ELD auth value is set.
        String appInfo = "Model : " + Build.MODEL + "\n" + "Brand : " + Build.BRAND
                + "\n" + "Product : " + Build.PRODUCT + "\n" + "Device : " + Build.DEVICE
                + "\n" + "Codename : " + Build.VERSION.CODENAME + "\n" + "Release : "
                + Build.VERSION.RELEASE + "\n" + "App Version : " + APP_VERSION
                + "\n" + "Build Type : " + BUILD_TYPE
                + "\n" + "Hardware Device : " + HARDWARE_DEVICE_KEY
                + "\n" + "ELD authValue " + (ELD_AUTH_VALUE != null ? "set" : "not set")
                + "\n" + "\n" + "PFA";
        return appInfo;
    }

    public static void logDeviceInfo() {
        logger2.info("Model : " + Build.MODEL);
        logger2.info("Brand : " + Build.BRAND);
        logger2.info("Product : " + Build.PRODUCT);
        logger2.info("Device : " + Build.DEVICE);
        logger2.info("Codename : " + Build.VERSION.CODENAME);
        logger2.info("Release : " + Build.VERSION.RELEASE);
        logger2.info("App Version : " + APP_VERSION);
        logger2.info("Build Type : " + BUILD_TYPE);
        logger2.info("Hardware Device : " + HARDWARE_DEVICE_KEY);
        logger2.info("ELD authValue " + (ELD_AUTH_VALUE != null ? "set" : "not set"));

    }

    /**
     * Mail Log Function
     *
     * @param mContext Current Context
     */
    public static void mailLog(final Context mContext) {
        // Path depends on the packagename system property. If it is unset, the path contains
        // "null" and the log is not found.
        File logFile = new File(Environment.getExternalStorageDirectory(),
                "/Android/data/" + System.getProperty("packagename") + "/files/connection-log.log");
        File logFile2 = new File(Environment.getExternalStorageDirectory(),
                "/Android/data/" + System.getProperty("packagename") + "/files/connection-log-1.log.zip");
        ArrayList<Uri> fileUris = new ArrayList<Uri>();
        // Built before the existence check. FileProvider throws IllegalArgumentException if the
        // file lies outside its configured paths, and the authority must match a provider declared
        // as package name plus ".fileprovider".
        fileUris.add(FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", logFile));
        // The zipped log is attached only when present.
        if (logFile2.exists()) {
            fileUris.add(FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", logFile2));
        }
        // Without the main log nothing is sent and no chooser appears.
        if (logFile.exists()) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "GorillaTracks Connectivity Log");
            emailIntent.putExtra(Intent.EXTRA_TEXT, getLogInfo());
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            emailIntent.setType("text/plain");
            mContext.startActivity(Intent.createChooser(emailIntent, "Select App"));
        }
    }

    /**
     * Debug Log Function
     *
     * @param str LOg text
     */
    public static void writeLog(String str) {
        // Goes to Logcat twice, at info here and at debug through d, plus once to slf4j.
        Log.i("WQ_GEOMETRIS", str);
        d("WQ_GEOMETRIS", str);
    }

    /**
     * Function to write Byte Array to Logcat
     *
     * @param mBuffer byte[] to be printed
     */
    public static void printByteArray(byte[] mBuffer) {
        try {
            // Bytes that are not valid UTF-8 become replacement characters. Output goes to Logcat
            // only, not to slf4j.
            String readMessage = new String(mBuffer, "UTF-8");
            Log.i("IOSIX", "Raw data -->" + readMessage + System.getProperty("line.separator"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * J1587 Logging Function
     *
     * @param text Log text
     */
    public static void writeJ1587Log(String text) {
        d(J1587_TAG, text);
    }
}
