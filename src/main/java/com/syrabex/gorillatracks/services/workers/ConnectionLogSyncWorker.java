/*
 * Zips the connection log files from the app's external files directory into one archive and
 * uploads it as a single multipart part. The result depends on the HTTP response. A flag kept in
 * preferences lets only one run go ahead at a time. A run sets the flag before zipping, and a
 * finally block clears it and deletes the archive however the run ends. Every exception is logged
 * and becomes Result.failure(), which WorkManager does not retry.
 */
package com.syrabex.gorillatracks.services.workers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.RetrofitMultipartHelper;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MultipartBody;

public class ConnectionLogSyncWorker extends Worker {

    public ConnectionLogSyncWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Worker.Result doWork() {
        final PreferencesHelper preferencesHelper = new PreferencesHelper(getApplicationContext());
        // A run that finds the flag already set returns failure without touching any file.
        if (!preferencesHelper.getIsConnectionLogSyncInProgress()) {
            preferencesHelper.setIsConnectionLogSyncInProgress(true);
            ConnectionLog.v("REMOTE_LOGS", "Start zipping logs");

            Worker.Result result;

            try {
                // This is the same directory compressFile reads from, so the archive is written
                // next to the logs it packs.
                final File zipFile = new File(Environment.getExternalStorageDirectory().getPath()
                        + "/Android/data/" + System.getProperty("packagename") + "/files/compressed_logs.zip");

                final FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
                final ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);

                // The zip stream must be closed before the upload, since closing writes the
                // archive's central directory; without it the uploaded file would be incomplete.
                try {
                    compressFile(zipOutputStream, "connection-log.log");
                    // The rotated log is already a zip and is stored as an entry inside the new
                    // archive. A missing file is skipped, so the archive can hold one entry or
                    // none.
                    compressFile(zipOutputStream, "connection-log-1.log.zip");
                } finally {
                    zipOutputStream.close();

                    fileOutputStream.close();
                }

                MultipartBody.Part[] filesPart = new MultipartBody.Part[1];
                // The upload always carries exactly one part, under the form field name "file".
                filesPart[0] = RetrofitMultipartHelper.prepareFilePart("file", zipFile, "multipart/form-data");

                // Only a successful (2xx) response counts. Any other status becomes failure, and
                // WorkManager does not retry it.
                if (NetworkProvider.getProvider()
                        .executeCallAndReturnResponse(NetworkProvider.getProvider().getConnectionLogService().syncConnectionLogs(filesPart))
                        .isSuccessful()) {
                    ConnectionLog.v("REMOTE_LOGS", "Result.success()");
                    result = Worker.Result.success();
                } else {
                    ConnectionLog.v("REMOTE_LOGS", "Result.failure()");
                    result = Worker.Result.failure();
                }
            } catch (FileNotFoundException e) {
                ConnectionLog.v("REMOTE_LOGS", "File not found exception while zipping logs: " + e.getMessage());
                e.printStackTrace();
                result = Worker.Result.failure();
            } catch (IOException e) {
                ConnectionLog.v("REMOTE_LOGS", "IO exception while zipping logs: " + e.getMessage());
                e.printStackTrace();
                result = Worker.Result.failure();
            } catch (Exception e) {
                ConnectionLog.v("REMOTE_LOGS", "Exception while syncing logs: " + e.getMessage());
                e.printStackTrace();
                result = Worker.Result.failure();
            } finally {
                preferencesHelper.setIsConnectionLogSyncInProgress(false);
                deleteTempCompressedFile();
            }

            return result;
        } else {
            ConnectionLog.v("REMOTE_LOGS", "Connection Log Sync in progress, skipping current request");
            // A skipped run is reported as failure, so WorkManager does not retry it.
            return Result.failure();
        }

    }

    /**
     * Copies one log file, when it exists, into a new zip entry named after the file, in 1 KB
     * chunks. A missing file adds nothing and throws nothing.
     */
    private void compressFile(ZipOutputStream zipOutputStream, String fileName) throws IOException {
        byte[] buffer = new byte[1024];

        Log.v("REMOTE_LOGS", "compressFile: " + fileName);

        File logFile = new File(Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/" + System.getProperty("packagename") + "/files/" + fileName);

        if (logFile.exists()) {
            Log.d("REMOTE_LOGS", "File " + fileName + " exists");
            FileInputStream fileInputStream = new FileInputStream(logFile);
            try {
                zipOutputStream.putNextEntry(new ZipEntry(logFile.getName()));

                int len;
                // read returns -1 at end of file and returns 0 only for an empty buffer, so "> 0"
                // ends the loop exactly at EOF.
                while ((len = fileInputStream.read(buffer)) > 0) {
                    zipOutputStream.write(buffer, 0, len);
                }

                // The entry must be closed before the next putNextEntry call starts another one.
                zipOutputStream.closeEntry();
            } finally {
                fileInputStream.close();
            }
        }
    }

    private void deleteTempCompressedFile() {
        Log.v("REMOTE_LOGS", "Deleting compressed_logs.zip...");
        FilesHelper.deleteTempCompressedLogFile("compressed_logs.zip");
    }
}
