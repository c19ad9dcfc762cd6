/*
 * Opens the app's SQLite database through ORMLite, building every table from the entity classes on
 * first install and migrating older schemas when the version rises. onCreate makes one table per
 * class in DatabaseConfigUtil.classes. onUpgrade either drops and rebuilds everything for versions
 * below 30, losing stored rows, or, from 30 upward, runs a fall-through switch that applies the
 * step for the stored version and then every later step in order. addColumnIfMissing guards ALTER
 * TABLE where an earlier step of the same run may already have created the table with that column.
 * Failures from TableUtils are logged rather than rethrown.
 */
package com.syrabex.gorillatracks.services.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.syrabex.gorillatrack.model.database.DailyLogHistory;
import com.syrabex.gorillatrack.model.database.DailyLogNote;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.database.EldBatchData;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLog;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLogEntry;
import com.syrabex.gorillatrack.model.database.UnIdentifiedSyncedDailyLogEntry;
import com.syrabex.gorillatrack.model.database.UnIdentifiedSyncedLog;
import com.syrabex.gorillatrack.model.utils.DatabaseConfigUtil;
import com.syrabex.gorillatracks.services.R;

import java.sql.SQLException;

/**
 * As an OrmLiteSqliteOpenHelper, Android's SQLiteOpenHelper decides whether onCreate or onUpgrade
 * runs by comparing the version stored in the file with DATABASE_VERSION.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * The database name and version
     */
    private final static String DATABASE_NAME = "FleetLocate.db";
    /**
     * Must stay one above the last case in onUpgrade: raising it to 69 needs a case 68 appended
     * after case 67, or databases at 68 are stamped 69 with no schema change.
     */
    private final static int DATABASE_VERSION = 68;
    /**
     * When true, the database file is placed in the app's external files directory.
     **/
    public static boolean sExternal = false;

    /**
     * The file location is fixed when the helper is built: with sExternal true the name is the
     * external files directory plus "/FleetLocate.db", otherwise the bare name, which Android
     * resolves inside the app's private databases directory. Changing sExternal later does not
     * move an existing helper. R.raw.ormlite_config hands ORMLite its prebuilt table
     * configuration.
     */
    public DatabaseHelper(final Context context) {
        super(context, (sExternal ? context.getExternalFilesDir(null)
                + "/" : "") + DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    /**
     * Called by SQLiteOpenHelper when the file has no schema yet, and by onUpgrade after the
     * pre-30 tables are dropped.
     */
    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase,
                         final ConnectionSource connectionSource) {
        try {
            // Tables are created in the array order of DatabaseConfigUtil.classes; if one
            // createTable throws, the loop stops, tables made before it remain, and the caller
            // sees no failure.
            for (Class clazz : DatabaseConfigUtil.classes) {
                Log.d(DatabaseHelper.class.getSimpleName(), "creating " + clazz.getSimpleName());
                TableUtils.createTable(connectionSource, clazz);
            }
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getSimpleName(), "Can't create database", e);
        }
    }

    /**
     * Runs when the stored version is below DATABASE_VERSION; SQLiteOpenHelper wraps it in a
     * transaction and records newVersion once it returns normally.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase,
                          final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
        // Only java.sql.SQLException, thrown by TableUtils, is caught below; execSQL raises
        // android.database.SQLException, which is unchecked and propagates out of onUpgrade.
        try {
            if (oldVersion < 30) {
                for (Class clazz : DatabaseConfigUtil.classes) {
                    Log.d(DatabaseHelper.class.getSimpleName(), "dropping " + clazz.getSimpleName());
                    // ignoreErrors true lets the drop continue when a class has no table in the
                    // old file.
                    TableUtils.dropTable(connectionSource, clazz, true);
                }
                // The full current schema is rebuilt, so a database at version 29, for example,
                // ends with empty tables rather than migrated ones.
                onCreate(sqLiteDatabase, connectionSource);
            } else {
                // The cases have no break: control enters at oldVersion and falls through every
                // later case down to 67. From 65, for example, it adds dailyLogEntry.metadata,
                // then position.heading and source, then workOrder.inspectionPdfLink and
                // fuel.jurisdictionCode. New steps therefore go at the end in version order, and
                // an oldVersion with no matching case changes nothing.
                switch (oldVersion) {
                    case 30:
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN cycleRule INTEGER;");
                        // ADD COLUMN leaves existing rows NULL, so this gives every existing daily
                        // log cycleRule 0.
                        sqLiteDatabase.execSQL("UPDATE `dailyLog` SET cycleRule = 0");
                    case 31:
                        // Built from the current configuration, so the table may already hold
                        // columns that later steps add; those additions go through
                        // addColumnIfMissing.
                        TableUtils.createTable(connectionSource, EldDocument.class);
                    case 32:
                        sqLiteDatabase.execSQL("ALTER TABLE `position` ADD COLUMN eldStatus INTEGER;");
                    case 33:
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN personalUse SMALLINT;");
                        sqLiteDatabase.execSQL("UPDATE `dailyLogEntry` SET personalUse = 0");
                        // When upgrading from 33 or lower, these two tables are made here with
                        // today's columns, so the later addColumnIfMissing calls on them find the
                        // columns and do nothing; from 34 onward the tables already exist in their
                        // older shape and those calls add the columns.
                        TableUtils.createTable(connectionSource, DailyLogValue.class);
                        TableUtils.createTable(connectionSource, DailyLogNote.class);
                    case 34:
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN fromEld SMALLINT;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN readOnly SMALLINT;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN eldAuthValue VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN invalidated SMALLINT;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN annotation VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN pending SMALLINT;");
                        // Existing logs become not pending (0); the other columns added in this
                        // step stay NULL on old rows.
                        sqLiteDatabase.execSQL("UPDATE `dailyLog` SET pending = 0;");
                    case 35:
                        // Guarded because an upgrade from 31 or lower has just built eldDocument
                        // with its current columns in case 31.
                        addColumnIfMissing(sqLiteDatabase, "eldDocument", "customerName", "VARCHAR");
                        addColumnIfMissing(sqLiteDatabase, "eldDocument", "customerJob", "VARCHAR");
                    case 36:
                        // DOUBLEPRECISION is not a SQLite keyword, but its name contains DOUB, so
                        // SQLite gives these columns REAL affinity.
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN engineHours DOUBLEPRECISION;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN odometer DOUBLEPRECISION;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN eventId VARCHAR;");
                        addColumnIfMissing(sqLiteDatabase, "dailyLogValue", "engineHours", "DOUBLEPRECISION");
                        addColumnIfMissing(sqLiteDatabase, "dailyLogValue", "odometer", "DOUBLEPRECISION");
                        addColumnIfMissing(sqLiteDatabase, "dailyLogValue", "eventId", "VARCHAR");
                        addColumnIfMissing(sqLiteDatabase, "dailyLogNote", "engineHours", "DOUBLEPRECISION");
                        addColumnIfMissing(sqLiteDatabase, "dailyLogNote", "odometer", "DOUBLEPRECISION");
                    case 37:
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN yardMoves SMALLINT;");
                        sqLiteDatabase.execSQL("UPDATE `dailyLogEntry` SET yardMoves = 0;");
                    case 38:
                        addColumnIfMissing(sqLiteDatabase, "dailyLogNote", "eventId", "VARCHAR");
                    // Cases 39 and 40 have no step of their own and fall into 41.
                    case 39:
                    case 40:
                    case 41:
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN diagnosticEventOccurred SMALLINT;");
                        // These UPDATEs leave the diagnostic and malfunction flags NULL on every
                        // existing entry, unlike the flags elsewhere that are set to 0.
                        sqLiteDatabase.execSQL("UPDATE `dailyLogEntry` SET diagnosticEventOccurred = null;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN malfunctionEventOccurred SMALLINT;");
                        sqLiteDatabase.execSQL("UPDATE `dailyLogEntry` SET malfunctionEventOccurred = null;");
                    case 42:
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN coDriverLastName VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN coDriverFirstName VARCHAR;");
                    case 43:
                        sqLiteDatabase.execSQL("ALTER TABLE `trailer` ADD COLUMN vehiclePublicId VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `trailer` ADD COLUMN inUse SMALLINT;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN oilFieldWaiting boolean;");
                        sqLiteDatabase.execSQL("UPDATE `dailyLogEntry` SET oilFieldWaiting = 0;");
                    case 44:
                        // The history table is made first; on dailyLogNote and dailyLogValue the
                        // idDailyLogHistory column may already exist if case 33 created those
                        // tables in this same run.
                        TableUtils.createTable(connectionSource, DailyLogHistory.class);
                        // Добавляем к dailyLog записям idDailyLogHistory
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN idDailyLogHistory  INTEGER;");
                        addColumnIfMissing(sqLiteDatabase, "dailyLogNote", "idDailyLogHistory", "INTEGER");
                        addColumnIfMissing(sqLiteDatabase, "dailyLogValue", "idDailyLogHistory", "INTEGER");

                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN city VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN state VARCHAR;");

                        sqLiteDatabase.execSQL("ALTER TABLE `company` ADD COLUMN city VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `company` ADD COLUMN state VARCHAR;");

                        sqLiteDatabase.execSQL("ALTER TABLE `workOrder` ADD COLUMN reporterName VARCHAR;");
                        //Add odometer & engine hours for position
                        sqLiteDatabase.execSQL("ALTER TABLE `position` ADD COLUMN odometer DOUBLEPRECISION;");
                        sqLiteDatabase.execSQL("ALTER TABLE `position` ADD COLUMN engineHours DOUBLEPRECISION;");
                        // Add assigner name and assignerRole in daily log
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN assignerName VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN assignerRole VARCHAR;");
                    case 45:
                        // These tables come from the current configuration, which is why case 52
                        // guards the columns it adds to the unidentified tables.
                        TableUtils.createTable(connectionSource, EldBatchData.class);
                        TableUtils.createTable(connectionSource, UnIdentifiedDailyLog.class);
                        TableUtils.createTable(connectionSource, UnIdentifiedDailyLogEntry.class);

                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN locationEntryType  VARCHAR;");
                        addColumnIfMissing(sqLiteDatabase, "dailyLogValue", "locationEntryType", "VARCHAR");

                        sqLiteDatabase.execSQL("ALTER TABLE `user` ADD COLUMN unidentifiedUserId INTEGER;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN timezoneOffsetFromUtc VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `workOrder` ADD COLUMN resend boolean;");

                        // Add assignerRole param in daily log entry
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN assignerRole  VARCHAR;");

                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN status VARCHAR;");
                    case 46:
                        TableUtils.createTable(connectionSource, UnIdentifiedSyncedLog.class);
                        TableUtils.createTable(connectionSource, UnIdentifiedSyncedDailyLogEntry.class);
                    case 47:
                        Log.i("2772", "Updating database");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN vehicleIdsList VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN vehicleNamesList VARCHAR;");
                    case 48:
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN deviceType VARCHAR;");
                    case 49:
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN logSigningLocation VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN editedMiles DOUBLEPRECISION;");
                    case 50:
                        sqLiteDatabase.execSQL("ALTER TABLE `vehicle` ADD COLUMN hardwareDeviceKey  INTEGER;");
                        // Guarded so this step passes when batchData already has eventId.
                        addColumnIfMissing(sqLiteDatabase, "batchData", "eventId", "INTEGER");
                    case 51:

                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN coDriverNames  VARCHAR;");
                        // SERIALIZABLE matches none of SQLite's type-name rules (INT,
                        // CHAR/CLOB/TEXT, BLOB, REAL/FLOA/DOUB), so this column gets NUMERIC
                        // affinity.
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN coDriverIds  SERIALIZABLE;");
                        sqLiteDatabase.execSQL("ALTER TABLE `accidentWitness` ADD COLUMN zipCode  VARCHAR;");
                    case 52:
                        // A table created in case 45 or 46 of this run may already have these
                        // columns, so each is added only when absent.
                        addColumnIfMissing(sqLiteDatabase, "unIdentifiedSyncedDailyLogEntry", "location", "VARCHAR");
                        addColumnIfMissing(sqLiteDatabase, "unIdentifiedDailyLogEntry", "location", "VARCHAR");

                        addColumnIfMissing(sqLiteDatabase, "unIdentifiedDailyLog", "fromLocation", "VARCHAR");
                        addColumnIfMissing(sqLiteDatabase, "unIdentifiedDailyLog", "toLocation", "VARCHAR");

                        addColumnIfMissing(sqLiteDatabase, "unIdentifiedSyncedDailyLog", "fromLocation", "VARCHAR");
                        addColumnIfMissing(sqLiteDatabase, "unIdentifiedSyncedDailyLog", "toLocation", "VARCHAR");

                    case 53:
                        sqLiteDatabase.execSQL("ALTER TABLE `vehicle` ADD COLUMN deviceType VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN VIN VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN logVersion INTEGER;");
                    case 54:
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN isAOBRDEdit boolean;");
                    case 55:
                        sqLiteDatabase.execSQL("ALTER TABLE `company` ADD COLUMN terminal_address VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `company` ADD COLUMN terminal_state VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `company` ADD COLUMN terminal_city VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `company` ADD COLUMN latestTimeZone VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `company` ADD COLUMN existingTimeZone VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `company` ADD COLUMN companyTimeZone VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `company` ADD COLUMN exisitingTerminal VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN timeZone VARCHAR;");
                    case 56:
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN trailerIds VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN additionalTrailers VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLog` ADD COLUMN trailerNames VARCHAR;");
                    case 57:
                        sqLiteDatabase.execSQL("ALTER TABLE `position` ADD COLUMN day VARCHAR;");
                    case 58:
                        sqLiteDatabase.execSQL("ALTER TABLE `user` ADD COLUMN currentUserTimezone VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `user` ADD COLUMN latestTimezone VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `user` ADD COLUMN companyTimezone VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `user` ADD COLUMN existingTimeZone VARCHAR;");
                    case 59:
                        sqLiteDatabase.execSQL("ALTER TABLE `inspection` ADD COLUMN dvirType VARCHAR;");
                    case 60:
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN vehicleId INTEGER;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN endEngineHours DOUBLEPRECISION;");
                    case 61:
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN adverseDrivingCondition boolean;");
                        sqLiteDatabase.execSQL("ALTER TABLE `user` ADD COLUMN idDummyVehicle INTEGER;");
                        //nonDotTrip
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN nonDotTrip boolean;");
                        sqLiteDatabase.execSQL("ALTER TABLE `vehicle` ADD COLUMN is_dummy_vehicle boolean;");
                        //inspectionVehicleCondition
                        sqLiteDatabase.execSQL("ALTER TABLE `inspectionVehicleCondition` ADD COLUMN categoryType VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `inspectionVehicleCondition` ADD COLUMN isAdvancedSection boolean;");
                    case 62:
                        TableUtils.createTable(connectionSource, PartDetails.class);
                        // SQLite accepts a REFERENCES clause in ADD COLUMN here because the new
                        // column's default is NULL; the link is enforced only when foreign-key
                        // checking is switched on.
                        sqLiteDatabase.execSQL("ALTER TABLE `parts` ADD COLUMN mParts INTEGER REFERENCES `workOrder`;");
                        sqLiteDatabase.execSQL("ALTER TABLE `workOrder` ADD COLUMN labourCost DOUBLEPRECISION;");
                        sqLiteDatabase.execSQL("ALTER TABLE `workOrder` ADD COLUMN partsCost DOUBLEPRECISION;");
                    case 63:
                        sqLiteDatabase.execSQL("ALTER TABLE `workOrder` ADD COLUMN concern VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `workOrder` ADD COLUMN cause VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `workOrder` ADD COLUMN correction VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `workOrder` ADD COLUMN mileage VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `workOrder` ADD COLUMN unitType VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `workOrder` ADD COLUMN trailerId INTEGER;");
                        sqLiteDatabase.execSQL("ALTER TABLE `workOrder` ADD COLUMN trailer INTEGER REFERENCES `trailer`;");
                        sqLiteDatabase.execSQL("ALTER TABLE `workOrder` ADD COLUMN vehicleId INTEGER;");
                        sqLiteDatabase.execSQL("ALTER TABLE `workOrder` ADD COLUMN vehicle INTEGER REFERENCES `vehicle`;");
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN aGExemption boolean;");
                    case 64:
                        sqLiteDatabase.execSQL("ALTER TABLE `position` ADD COLUMN vinHw VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `position` ADD COLUMN vinVeh VARCHAR;");
                    case 65:
                        sqLiteDatabase.execSQL("ALTER TABLE `dailyLogEntry` ADD COLUMN metadata VARCHAR;");
                    case 66:
                         //heading
                         sqLiteDatabase.execSQL("ALTER TABLE `position` ADD COLUMN heading VARCHAR;");
                         //Source
                         sqLiteDatabase.execSQL("ALTER TABLE `position` ADD COLUMN source VARCHAR;");
                    case 67:
                        // This is the last step, and every upgrade from 30 to 67 runs it; the next
                        // version's changes belong in a case 67 successor placed after it.
                        sqLiteDatabase.execSQL("ALTER TABLE `workOrder` ADD COLUMN inspectionPdfLink VARCHAR;");
                        sqLiteDatabase.execSQL("ALTER TABLE `fuel` ADD COLUMN jurisdictionCode VARCHAR;");
                }
            }
        } catch (SQLException e) {
            // The error is only logged, so SQLiteOpenHelper still stamps newVersion, and steps
            // after the failing one do not rerun on the next open.
            Log.e(DatabaseHelper.class.getSimpleName(), "Can't update database", e);
        }
    }

    /**
     * Adds the column unless the table already has it, as when the table was just created from
     * the current configuration earlier in the same upgrade.
     */
    private static void addColumnIfMissing(final SQLiteDatabase db, final String table,
                                           final String column, final String type) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(`" + table + "`)", null);
        try {
            while (cursor.moveToNext()) {
                // SQLite column names are case-insensitive, so eventId and EVENTID count as the
                // same column.
                if (column.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name")))) {
                    return;
                }
            }
        } finally {
            // The finally block releases the cursor both on the early return and before the ALTER
            // runs.
            cursor.close();
        }
        // Table, column and type are inserted into the statement as given; (dailyLogNote, eventId,
        // VARCHAR) runs ALTER TABLE `dailyLogNote` ADD COLUMN eventId VARCHAR;.
        db.execSQL("ALTER TABLE `" + table + "` ADD COLUMN " + column + " " + type + ";");
    }
}
