/*
 * Merges server and on-device daily logs by their day string and decides, for each day, which logs
 * to store and which local ones to delete. process first groups logs per day (network logs first,
 * then local), then walks each day. A lone network log is stored. A day with any signed log is
 * left untouched. Otherwise a network log wins and the local logs are queued for deletion, and
 * with no network log the first local log is kept. Stores go through
 * SyncDataUtils.addDailyLogsWithEntriesToDb with the returned set, and deletions are sent in one
 * batch at the end. The static map is replaced on each call, so calls must not overlap.
 */
package com.syrabex.gorillatracks.utils;

import android.util.Log;

import com.syrabex.gorillatrack.model.common.AbstractDailyLog;
import com.syrabex.gorillatrack.model.network.DailyLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FilterLogs {
    /**
     * Day string to that day's logs; LinkedHashMap keeps the order days were first seen, so days
     * that have a network log are processed before days that only exist locally.
     */
    private static LinkedHashMap<String, ArrayList<AbstractDailyLog>> sAllLogs;
    private static final String FILTER_LOGS_TAG = "FILTER LOGS";

    private FilterLogs() {
    }

    public static Set<String> process(List<DailyLog> networkLogs,
                                      List<com.syrabex.gorillatrack.model.database.DailyLog> localLogs) throws SQLException {
        // Sized to the total input count; this method never adds to it itself, only SyncDataUtils
        // does, and the set is returned as is.
        Set<String> processedMap = new HashSet<>(networkLogs.size() + localLogs.size());
        sAllLogs = new LinkedHashMap<>(networkLogs.size() + localLogs.size());
        // Network logs must be grouped first: each day then holds at most one network log at index
        // 0, with local logs appended after it.
        fillDaysFromNetworkLogs(networkLogs);
        fillDaysFromLocalLogs(localLogs);

        List<com.syrabex.gorillatrack.model.database.DailyLog>
                logsToRemove = new LinkedList<>();
        for (Map.Entry<String, ArrayList<AbstractDailyLog>> entry : sAllLogs.entrySet()) {
            String day = entry.getKey();
            ArrayList<AbstractDailyLog> logs = entry.getValue();
            Log.d(FILTER_LOGS_TAG, "PROCESSING DAY: " + day + " HAS LOGS: " + logs.size());

            // Only a day with exactly one log, which is a network log, is handled here; nothing is
            // deleted for it.
            boolean insertedAloneNetworkLog = isAloneNetworkLogFound(logs, processedMap);
            if (insertedAloneNetworkLog) {
                continue;
            }
            // Checks every log of the day, network or local; one signed log means nothing is
            // stored or deleted for that day.
            boolean isLocalSignedLogFound = isLocalSignedLogFound(logs);
            if (isLocalSignedLogFound) {
                continue;
            }
            Log.d(FILTER_LOGS_TAG, "SIGNED LOG WAS NOT FOUND");

            // This loop only detects a network log; the loop below does the storing and queuing.
            boolean isNetworkLogFound = false;
            for (AbstractDailyLog log : logs) {
                if (log.isNetworkLog()) {
                    isNetworkLogFound = true;
                    Log.d(FILTER_LOGS_TAG,
                            "check if we have incomplete Network log, if found -> it is winner to be inserted: " + log.getDayString());
                    break;
                }
            }
            if (isNetworkLogFound) {
                // Grouping keeps one network log per day, so one log is stored and every other
                // entry, which came from localLogs, is queued for deletion.
                for (AbstractDailyLog log : logs) {
                    if (log.isNetworkLog()) {
                        Log.d(FILTER_LOGS_TAG, "Network log  -> insert to the DB, remove other local for this day: " + log.getDayString());
                        SyncDataUtils.addDailyLogsWithEntriesToDb(log, processedMap);
                    } else {
                        Log.d(FILTER_LOGS_TAG, "Network log  -> collect logs to delete: " + log.getDayString());
                        logsToRemove.add((com.syrabex.gorillatrack.model.database.DailyLog) log);
                    }
                }
            } else {
                // just keep first
                Log.d(FILTER_LOGS_TAG, " skip first, he is winner, other - to be removed: " + logs.get(0).getDayString());
                // Example: three local logs for a day keep index 0 and queue indices 1 and 2; a
                // single local log queues nothing.
                for (int i = 1; i < logs.size(); ++i) {
                    AbstractDailyLog log = logs.get(i);
                    Log.d(FILTER_LOGS_TAG, "to be removed: " + log.getDayString());
                    logsToRemove.add((com.syrabex.gorillatrack.model.database.DailyLog) log);
                }
            }
        }
        // Deletion is done once, after all days are walked, as a single batch call.
        if (logsToRemove.isEmpty() == false) {
            Log.d(FILTER_LOGS_TAG, "Remove all: " + logsToRemove.size());
            SyncDataUtils.removeDailyLogWithEntriesInDb(logsToRemove);
        }
        return processedMap;
    }

    @SuppressWarnings("all")
    private static boolean isLocalSignedLogFound(ArrayList<AbstractDailyLog> logs) {
        for (AbstractDailyLog log : logs) {
            if (log.isSigned()) {
                Log.d(FILTER_LOGS_TAG, "check local signed log, if found -> continue: " + log.getDayString());
                return true;
            }
        }
        return false;
    }

    /**
     * A lone local log returns false here and falls through, ending up kept as the first entry
     * since it is unsigned or already skipped as signed.
     */
    private static boolean isAloneNetworkLogFound(ArrayList<AbstractDailyLog> logs, Set<String> processedMap) throws SQLException {
        if (logs.size() == 1) {
            if (logs.get(0).isNetworkLog()) {
                Log.d(FILTER_LOGS_TAG,
                        "just insert alone network log, let alone database log to stay in database: " + logs.get(0).getDayString());
                SyncDataUtils.addDailyLogsWithEntriesToDb(logs.get(0), processedMap);
                return true;
            } else {
                Log.d(FILTER_LOGS_TAG, "just insert alone network log failed, it is local log! " + logs.get(0).getDayString());
            }
        }
        return false;
    }

    /**
     * Days not seen yet get a new list; otherwise the local log is appended to a list that already
     * holds a network log or other local logs.
     */
    private static void fillDaysFromLocalLogs(List<com.syrabex.gorillatrack.model.database.DailyLog> localLogs) {
        for (com.syrabex.gorillatrack.model.database.DailyLog log : localLogs) {
            String day = log.getDay();
            if (sAllLogs.containsKey(day) == false) {
                sAllLogs.put(day, new ArrayList<AbstractDailyLog>(3));
            } else {
                Log.d(FILTER_LOGS_TAG, "CONFLICTED DAY: " + day);
            }
            sAllLogs.get(day).add(log);
        }
    }

    /**
     * Only the first network log per day is kept; later ones with the same day are logged and
     * dropped.
     */
    private static void fillDaysFromNetworkLogs(List<DailyLog> networkLogs) {
        for (DailyLog log : networkLogs) {
            String day = log.getDay();
            if (sAllLogs.containsKey(day) == false) {
                sAllLogs.put(day, new ArrayList<AbstractDailyLog>(3));
                sAllLogs.get(day).add(log);
                continue;
            }
            Log.d(FILTER_LOGS_TAG, "DUPLICATED NETWORK LOG FOUND FOR A DAY: " + day);
        }
    }
}
