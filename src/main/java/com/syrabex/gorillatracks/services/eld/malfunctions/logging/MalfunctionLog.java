/*
 * Writes timestamped text lines to one plain-text file per compliance malfunction category in a
 * logs folder on external storage, and can share a file through a send intent. Callers pass either
 * a MalfunctionLogType or a ViolationType, and a ViolationType is translated through
 * mMalfnTypeMap. getLogFile keeps one File per category in a static field. It calls createLogFile
 * only when that field is null or the file is gone; createLogFile makes the file, writes a device
 * header and empties an oversized file. setAppVersion should run before any file is created,
 * because the header prints the static fields it sets.
 */
package com.syrabex.gorillatracks.services.eld.malfunctions.logging;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MalfunctionLog {

    private static final String EXTENSION = ".txt";
    public static final String FOLDER_LOGS = "logs";

    /**
     * Saves build and device values in static fields that logDeviceInfo writes into each new
     * file's header.
     */
    public static void setAppVersion(String version, String buildType, int hardwareDeviceKey, String eldAuthValue, String serialKey) {
        BUILD_TYPE = buildType;
        HARDWARE_DEVICE_KEY = hardwareDeviceKey;
        ELD_AUTH_VALUE = eldAuthValue;
        SERIAL_KEY = serialKey;
    }

    public static String getBuildType() {
        return BUILD_TYPE;
    }

    private static String BUILD_TYPE;
    private static String ELD_AUTH_VALUE;
    private static int HARDWARE_DEVICE_KEY;
    private static String SERIAL_KEY;
    private static final String NEW_LINE = System.getProperty("line.separator");
    /**
     * Path relative to the external storage root; createLogFile adds the type's log name and
     * EXTENSION, giving for example …/logs/power-malfn.txt.
     */
    private static final String mLogFilePath = "/Android/data/" + System.getProperty("packagename") + "/files/" + FOLDER_LOGS + "/";
    private static File mDataRecMalFnLog;
    private static File mPowerMalFnLog;
    private static File mEngSyncMalFnLog;
    private static File mPositionMalFnLog;
    private static File mDataTransferMalFnLog;

    /**
     * Maps each of the five malfunction ViolationTypes to its log category; the ViolationType
     * overloads ignore any type that is not a key here.
     */
    private static final Map<ViolationType, MalfunctionLogType> mMalfnTypeMap = new HashMap<>();

    static {
        mMalfnTypeMap
                .put(ViolationType.DATA_RECORDING_COMPLIANCE_MALFUNCTION, MalfunctionLogType.DATA_RECORDING_COMPLIANCE_MALFUNCTION);
        mMalfnTypeMap.put(ViolationType.POWER_COMPLIANCE_MALFUNCTION,
                MalfunctionLogType.POWER_COMPLIANCE_MALFUNCTION);
        mMalfnTypeMap.put(ViolationType.ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION,
                MalfunctionLogType.ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION);
        mMalfnTypeMap.put(ViolationType.POSITIONING_COMPLIANCE_MALFUNCTION,
                MalfunctionLogType.POSITIONING_COMPLIANCE_MALFUNCTION);
        mMalfnTypeMap.put(ViolationType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION,
                MalfunctionLogType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION);
    }

    /**
     * Only a file that did not exist gets a header. If mkdirs or createNewFile fails, the
     * IOException is printed, the file stays missing and the header appends are skipped. The size
     * check runs either way, so a file left from an earlier run is checked once per process, on
     * the first request for its category.
     */
    private static File createLogFile(MalfunctionLogType logType) {
        String fileName = mLogFilePath + logType.getLogName() + EXTENSION;
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
                logDeviceInfo(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        validateFileSize(file);

        return file;
    }

    private static void validateFileSize(File file) {
        // Integer division floors to whole MiB, so the file is emptied only from 6 MiB (6291456
        // bytes) up; a 5.9 MiB file is kept.
        long fileSizeMB = file.length() / 1024 / 1024;
        if (fileSizeMB > 5) {
            clearLogFile(file);
        }
    }

    private static void clearLogFile(File file) {
        try {
            // Opening a PrintWriter on the file truncates it to zero length, so the file and the
            // cached reference both stay valid.
            PrintWriter pw = new PrintWriter(file);
            pw.print("");
            pw.close();
        } catch (FileNotFoundException e) {
            Log.e(MalfunctionLog.class.getSimpleName(), e.getMessage());
        }
    }

    public static void d(MalfunctionLogType logType, String tag, String message) {
        appendLog(MalfunctionLog.getLogFile(logType), tag + " : " + message);
        Log.d(tag, message);
    }

    public static void d(ViolationType violationType, String tag, String message) {
        // Unmapped violation types return here, so nothing is written to the file or to logcat.
        if (!mMalfnTypeMap.containsKey(violationType)) {
            return;
        }

        MalfunctionLog.d(mMalfnTypeMap.get(violationType), tag, message);
    }

    /**
     * Each header line goes through appendLog, so each is timestamped. The auth value and serial
     * key are passed through maskValue, and the extra newline leaves a blank line before the
     * serial key.
     */
    private static void logDeviceInfo(File file) {
        appendLog(file, "Model : " + Build.MODEL);
        appendLog(file, "Brand : " + Build.BRAND);
        appendLog(file, "Product : " + Build.PRODUCT);
        appendLog(file, "Device : " + Build.DEVICE);
        appendLog(file, "Codename : " + Build.VERSION.CODENAME);
        appendLog(file, "Release : " + Build.VERSION.RELEASE);
        appendLog(file, "App Version : 2.8.0");
        appendLog(file, "Build Type : " + BUILD_TYPE);
        appendLog(file, "Hardware Device : " + HARDWARE_DEVICE_KEY);
        appendLog(file, "Eld authValue : " + maskValue(ELD_AUTH_VALUE) + "\n");
        appendLog(file, "Hardware Serial Key : " + maskValue(SERIAL_KEY));

    }

    private static String maskValue(String value) {
        if (value == null) {
            return null;
        }
        // Keeps the last four characters only for values longer than eight. A 10-character value
        // becomes six asterisks plus its last four, an 8-character value becomes eight asterisks,
        // and an empty value stays empty.
        int shown = value.length() > 8 ? 4 : 0;
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < value.length() - shown; i++) {
            masked.append('*');
        }
        masked.append(value.substring(value.length() - shown));
        return masked.toString();
    }

    /**
     * Synchronized on the class so concurrent lines do not interleave. Each call opens the file in
     * append mode, writes "time : text" plus the platform line separator, then closes it. A null
     * or missing file is skipped, not created.
     */
    private static synchronized void appendLog(File file, String text) {
        if (file == null || !file.exists()) {
            return;
        }
        try {
            FileWriter fileWriter = new FileWriter(file, true);
            fileWriter.append(String.format("%s : %s%s", getLogTime(), text, NEW_LINE));
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * getLogFile recreates a missing file first, so this usually deletes a file it just made and
     * returns false only if creation or deletion fails. The next lookup then builds a fresh file
     * with a new header.
     */
    public static synchronized boolean deleteLogFile(MalfunctionLogType logType) {
        File file = getLogFile(logType);
        if (file != null && file.exists()) {
            return file.delete();
        }

        return false;
    }

    public static File getLogFile(MalfunctionLogType logType) {
        // Each case reuses the cached field while its file exists, otherwise creates the file and
        // caches the result.
        switch (logType) {
            case DATA_RECORDING_COMPLIANCE_MALFUNCTION:
                if (isValidFile(mDataRecMalFnLog)) {
                    return mDataRecMalFnLog;
                } else {
                    mDataRecMalFnLog = MalfunctionLog.createLogFile(logType);
                    return mDataRecMalFnLog;
                }

            case POWER_COMPLIANCE_MALFUNCTION:
                if (isValidFile(mPowerMalFnLog)) {
                    return mPowerMalFnLog;
                } else {
                    mPowerMalFnLog = MalfunctionLog.createLogFile(logType);
                    return mPowerMalFnLog;
                }

            case ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION:
                if (isValidFile(mEngSyncMalFnLog)) {
                    return mEngSyncMalFnLog;
                } else {
                    mEngSyncMalFnLog = MalfunctionLog.createLogFile(logType);
                    return mEngSyncMalFnLog;
                }
            case POSITIONING_COMPLIANCE_MALFUNCTION:
                if (isValidFile(mPositionMalFnLog)) {
                    return mPositionMalFnLog;
                } else {
                    mPositionMalFnLog = MalfunctionLog.createLogFile(logType);
                    return mPositionMalFnLog;
                }

            case DATA_TRANSFER_COMPLIANCE_MALFUNCTION:
                if (isValidFile(mDataTransferMalFnLog)) {
                    return mDataTransferMalFnLog;
                } else {
                    mDataTransferMalFnLog = MalfunctionLog.createLogFile(logType);
                    return mDataTransferMalFnLog;
                }

            default:
                return null;
        }
    }

    private static boolean isValidFile(File file) {
        return file != null && file.exists();
    }

    /**
     * Appends the device header again on every call, so each lookup through a ViolationType adds a
     * header block. An unmapped type returns null and writes nothing.
     */
    public static File getLogFile(ViolationType violationType) {
        if (!mMalfnTypeMap.containsKey(violationType)) {
            return null;
        }
        File result = MalfunctionLog.getLogFile(mMalfnTypeMap.get(violationType));
        logDeviceInfo(result);
        return result;
    }

    /**
     * Returns silently when no file can be obtained; otherwise offers the file as a text/plain
     * attachment, by file URI, through the system chooser.
     */
    public static void mailLog(Context ctx, MalfunctionLogType logType) {
        File file = MalfunctionLog.getLogFile(logType);
        if (file == null || !file.exists()) {
            return;
        }
        Intent intentShareFile = new Intent(Intent.ACTION_SEND);
        intentShareFile.putExtra(Intent.EXTRA_SUBJECT, "GorillaTracks Malfunction Log");
        intentShareFile.putExtra(Intent.EXTRA_TEXT, "PFA");
        intentShareFile.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example.com"});
        intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

        intentShareFile.setType("text/plain");
        ctx.startActivity(Intent.createChooser(intentShareFile, "Select App"));
    }

    private static String getLogTime() {
        // Timestamps come from RulesHolder's calendar, not the device clock, formatted in 24-hour
        // time with an English locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(RulesHolder.getInstance().getCalendar().getTime());
    }
}
