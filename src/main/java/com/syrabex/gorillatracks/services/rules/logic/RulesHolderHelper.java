/*
 * Static ORMLite query helpers that select or count a driver's DailyLog rows by pending flag,
 * externalId, invalidated flag and how day compares with the caller's now string. Callers pass in
 * a Where or QueryBuilder from the DailyLog DAO, and each method adds its conditions and runs the
 * query at once.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.syrabex.gorillatrack.model.database.DailyLog;

import java.sql.SQLException;
import java.util.List;

public class RulesHolderHelper {
    /**
     * Joins five conditions with AND: not pending, this driver, day before now, no externalId yet,
     * and invalidated either null or false.
     */
    public static List<DailyLog> getIncompleteDailyLogs(Where<DailyLog, Long> where, Long idDriver, String now) throws SQLException{
        return where
                .and(where.ne("pending", true)
                , where.eq("idDriver", idDriver),
                where.lt("day", now),
                where.isNull("externalId"),
                where.or(where.isNull("invalidated"),
                        where.eq("invalidated", false))
        ).query();
    }

    public void addAll(List<DailyLog> adaDs, List<DailyLog> finalDailyLogs) {

    }

    public static long getTotalLogsCount(QueryBuilder<DailyLog, Long> qb, Long idDriver, String now) throws SQLException {
        return  qb.orderBy("day", false)
                .where().eq("idDriver", idDriver).countOf();
    }

    /**
     * Counts rows that have an externalId and whose day is on or before now, whereas
     * getSignedDailyLogs below keeps days on or after now.
     */
    public static long getSignedDailyLogsCount(QueryBuilder<DailyLog, Long> qb, String now, Long idDriver) throws SQLException {
       return qb.orderBy("day", false)
                .where().ne("pending", true).and().
                        eq("idDriver", idDriver).and().
                        isNotNull("externalId").and().
                        le("day", now).countOf();
    }

    /**
     * Returns the driver's non-pending logs flagged invalidated with day before now, newest day
     * first.
     */
    public static List<DailyLog> getInvalidatedDailyLogs(QueryBuilder<DailyLog, Long> qb, Long idDriver, String now) throws SQLException {
        return qb.orderBy("day", false)
                .where()
                .ne("pending", true).and().
                        eq("idDriver", idDriver).and().
                        eq("invalidated",true).and().
                        lt("day",now).query();
    }

    public static List<DailyLog> getSignedDailyLogs(QueryBuilder<DailyLog, Long> qb, String now, Long idDriver) throws SQLException {
        return qb.orderBy("day", false)
                .where().ne("pending", true).and().
                        eq("idDriver", idDriver).and().
                        isNotNull("externalId").and().
                        ge("day", now).query();
    }

    /**
     * Returns pending logs before now for the driver, newest day first; unlike the other queries,
     * no externalId or invalidated condition applies.
     */
    public static List<DailyLog> getPendingDailyLogs(QueryBuilder<DailyLog, Long> qb, Long idDriver, String now) throws SQLException {
        return qb.orderBy("day", false)
                .where().eq("pending", true).and().
                        lt("day",now).and().
                        eq("idDriver", idDriver).query();
    }
}
