/*
 * Keeps one process-wide ORMLite helper and hands out a typed DAO for each stored model class,
 * plus a routine that wipes and rebuilds tables. Callers must call init with a Context before
 * getInstance, which throws until then; each later init call replaces the earlier instance. Every
 * DAO getter asks the shared helper for its DAO, and if that fails it logs the SQLException and
 * throws an unchecked RuntimeException instead, so callers never handle checked database errors.
 * dropAndCreateAllTables walks the class list from DatabaseConfigUtil, dropping and recreating
 * each table, and leaves the four unidentified-log tables alone unless asked.
 */
package com.syrabex.gorillatracks.services.database;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.syrabex.gorillatrack.model.database.Accident;
import com.syrabex.gorillatrack.model.database.AccidentAudio;
import com.syrabex.gorillatrack.model.database.AccidentImage;
import com.syrabex.gorillatrack.model.database.AccidentWitness;
import com.syrabex.gorillatrack.model.database.Company;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DailyLogHistory;
import com.syrabex.gorillatrack.model.database.DailyLogNote;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.database.Document;
import com.syrabex.gorillatrack.model.database.EldBatchData;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatrack.model.database.FuelInfo;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionFile;
import com.syrabex.gorillatrack.model.database.InspectionParameter;
import com.syrabex.gorillatrack.model.database.InspectionVehicleCondition;
import com.syrabex.gorillatrack.model.database.Location;
import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatrack.model.database.Position;
import com.syrabex.gorillatrack.model.database.Trailer;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLog;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLogEntry;
import com.syrabex.gorillatrack.model.database.UnIdentifiedSyncedDailyLogEntry;
import com.syrabex.gorillatrack.model.database.UnIdentifiedSyncedLog;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatrack.model.utils.DatabaseConfigUtil;

import java.sql.SQLException;

public class DatabaseProvider {

    /**
     * Stays null until init runs; getInstance only reads it and refuses to return null.
     */
    private static DatabaseProvider mInstance;

    /**
     * Obtained once in the constructor; every DAO getter and the table rebuild go through this
     * same helper and its connection source.
     */
    private final DatabaseHelper mHelper;

    /**
     * Builds a fresh provider on every call, so a second call swaps in a new instance while
     * earlier callers keep the old one. The external flag is forwarded to the helper class before
     * the helper is fetched.
     */
    public static void init(Context context, boolean external) {
        mInstance = new DatabaseProvider(context, external);
    }

    /**
     * Fails fast with a RuntimeException when init has not run yet, rather than returning null and
     * failing later at a DAO call.
     */
    public static DatabaseProvider getInstance() {
        if (mInstance == null) {
            throw new RuntimeException("Database provider should be initialize prior to use");
        }
        return mInstance;
    }

    private DatabaseProvider(Context context, boolean external) {
        // The flag is a static on DatabaseHelper, so it is shared by the whole class, and it is
        // assigned before getHelper runs so it is already set when the helper is obtained.
        DatabaseHelper.sExternal = external;
        // OpenHelperManager returns ORMLite's shared helper for this helper class rather than a
        // private copy, so every provider instance works against the same underlying helper.
        mHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            // The result is thrown away, and id 0 only serves as a probe. Running a real query
            // here makes the database open, and its tables get created or upgraded, during init
            // rather than at the first DAO call. A failure is only logged, so init still returns a
            // provider.
            mHelper.<Dao<User, Long>, User>getDao(User.class).idExists(0L);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "can't init database", e);
            e.printStackTrace();
        }
    }

    /**
     * The same pattern repeats in each getter below. ORMLite caches DAOs per class, so repeated
     * calls return the same object. The RuntimeException does not carry the SQLException as its
     * cause, so the original stack trace appears only in the log line written just before.
     */
    public Dao<User, Long> getUserDao() {
        Dao<User, Long> dao = null;
        try {
            dao = mHelper.getDao(User.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for UserService", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    /**
     * The key type Long is taken on trust from the assignment's generic types, because getDao
     * infers them; a mismatch with the entity's id field would only surface at runtime.
     */
    public Dao<Company, Long> getCompanyDao() {
        Dao<Company, Long> dao = null;
        try {
            dao = mHelper.getDao(Company.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for Company", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    public Dao<Vehicle, Long> getVehicleDao() {
        Dao<Vehicle, Long> dao = null;
        try {
            dao = mHelper.getDao(Vehicle.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for Vehicle", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    public Dao<Trailer, Long> getTrailerDao() {
        Dao<Trailer, Long> dao = null;
        try {
            dao = mHelper.getDao(Trailer.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for Trailer", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    public Dao<Location, Long> getLocationDao() {
        Dao<Location, Long> dao = null;
        try {
            dao = mHelper.getDao(Location.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for Location", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    /**
     * DailyLog, DailyLogEntry, DailyLogNote, DailyLogValue and DailyLogHistory each have their own
     * getter and their own table; fetching one DAO does not create or fetch the others.
     */
    public Dao<DailyLog, Long> getDailyLogDao() {
        Dao<DailyLog, Long> dao = null;
        try {
            dao = mHelper.getDao(DailyLog.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for DailyLog", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    public Dao<DailyLogEntry, Long> getDailyLogEntryDao() {
        Dao<DailyLogEntry, Long> dao = null;
        try {
            dao = mHelper.getDao(DailyLogEntry.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for DailyLogEntry", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    public Dao<Position, Long> getPositionDao() {
        Dao<Position, Long> dao = null;
        try {
            dao = mHelper.getDao(Position.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for Position", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    /**
     * The four inspection getters return directly from inside the try instead of going through a
     * local variable, but they behave the same way: a failure is logged and then a
     * RuntimeException is thrown.
     */
    public Dao<Inspection, Long> getInspectionDao() {
        try {
            return mHelper.getDao(Inspection.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for Inspection", e);
            throw new RuntimeException("Can't work without database");
        }
    }

    public Dao<InspectionParameter, Long> getInspectionParameterDao() {
        try {
            return mHelper.getDao(InspectionParameter.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for InspectionParameter", e);
            throw new RuntimeException("Can't work without database");
        }
    }

    public Dao<InspectionVehicleCondition, Long> getInspectionVehicleConditionDao() {
        try {
            return mHelper.getDao(InspectionVehicleCondition.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for InspectionVehicleCondition", e);
            throw new RuntimeException("Can't work without database");
        }
    }

    public Dao<InspectionFile, Long> getInspectionFileDao() {
        try {
            return mHelper.getDao(InspectionFile.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for InspectionFile", e);
            throw new RuntimeException("Can't work without database");
        }
    }

    public Dao<WorkOrder, Long> getWorkOrderDao() {
        Dao<WorkOrder, Long> dao = null;
        try {
            dao = mHelper.getDao(WorkOrder.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for WorkOrder", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    /**
     * The accident getters for the accident itself and its audio, image and witness records are
     * independent. Each creates only its own DAO, so callers must fetch every DAO they need.
     */
    public Dao<Accident, Long> getAccidentDao() {
        Dao<Accident, Long> dao = null;
        try {
            dao = mHelper.getDao(Accident.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for Accident", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    public Dao<AccidentAudio, Long> getAccidentAudioDao() {
        Dao<AccidentAudio, Long> dao = null;
        try {
            dao = mHelper.getDao(AccidentAudio.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for AccidentAudio", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    public Dao<AccidentImage, Long> getAccidentImageDao() {
        Dao<AccidentImage, Long> dao = null;
        try {
            dao = mHelper.getDao(AccidentImage.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for AccidentImage", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    public Dao<AccidentWitness, Long> getAccidentWitnessDao() {
        Dao<AccidentWitness, Long> dao = null;
        try {
            dao = mHelper.getDao(AccidentWitness.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for AccidentWitness", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    public Dao<Document, Long> getDocumentDao() {
        Dao<Document, Long> dao = null;
        try {
            dao = mHelper.getDao(Document.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for Document", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    public Dao<FuelInfo, Long> getFuelInfoDao() {
        Dao<FuelInfo, Long> dao = null;
        try {
            dao = mHelper.getDao(FuelInfo.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for FuelInfo", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    /**
     * EldDocument uses its own table and DAO, separate from the plain Document one above.
     */
    public Dao<EldDocument, Long> getEldDocumentDao() {
        Dao<EldDocument, Long> dao = null;
        try {
            dao = mHelper.getDao(EldDocument.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for EldDocument", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    public Dao<DailyLogNote, Long> getDailyLogNoteDao() {
        Dao<DailyLogNote, Long> dao = null;
        try {
            dao = mHelper.getDao(DailyLogNote.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for DailyLogNote", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    public Dao<DailyLogValue, Long> getDailyLogValueDao() {
        Dao<DailyLogValue, Long> dao = null;
        try {
            dao = mHelper.getDao(DailyLogValue.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for DailyLogValue", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    /**
     * This is the only getter here whose id type is Integer rather than Long, so lookups such as
     * queryForId must be given an Integer key.
     */
    public Dao<DailyLogHistory, Integer> getDailyLogHistoryDao() {
        Dao<DailyLogHistory, Integer> dao = null;
        try {
            dao = mHelper.getDao(DailyLogHistory.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for DailyLogHistory", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    public Dao<EldBatchData, Long> getEldBatchDataDao() {
        Dao<EldBatchData, Long> dao = null;
        try {
            dao = mHelper.getDao(EldBatchData.class);
        } catch (SQLException e) {
            // From here on, several getters log the text "DailyLogHistory" whatever class they
            // load. To tell which DAO failed, use the stack trace attached to the log entry rather
            // than the message.
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for DailyLogHistory", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    /**
     * The getter names spell "Indentified" while the entity classes spell "Identified"; callers
     * must use the method names exactly as written.
     */
    public Dao<UnIdentifiedDailyLog, Long> getUnIndentifiedDailyLogDao() {
        Dao<UnIdentifiedDailyLog, Long> dao = null;
        try {
            dao = mHelper.getDao(UnIdentifiedDailyLog.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for DailyLogHistory", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }
    /**
     * This getter returns the DAO for UnIdentifiedSyncedLog, one of the four classes that
     * dropAndCreateAllTables skips unless its flag is true.
     */
    public Dao<UnIdentifiedSyncedLog, Long> getUnIndentifiedSyncedDailyLogDao() {
        Dao<UnIdentifiedSyncedLog, Long> dao = null;
        try {
            dao = mHelper.getDao(UnIdentifiedSyncedLog.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for DailyLogHistory", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }
    public Dao<UnIdentifiedDailyLogEntry, Long> getUnIdentifiedDailyLogEntryDao() {
        Dao<UnIdentifiedDailyLogEntry, Long> dao = null;
        try {
            dao = mHelper.getDao(UnIdentifiedDailyLogEntry.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for DailyLogHistory", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    public Dao<UnIdentifiedSyncedDailyLogEntry, Long> getUnIdentifiedSyncedDailyLogEntryDao() {
        Dao<UnIdentifiedSyncedDailyLogEntry, Long> dao = null;
        try {
            dao = mHelper.getDao(UnIdentifiedSyncedDailyLogEntry.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for DailyLogHistory", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }

    /**
     * Every row in the affected tables is lost. Each class is handled on its own: an error is
     * logged and the loop moves on to the next class. So if dropTable succeeds but createTable
     * then fails, that table stays missing after the call returns.
     */
    public void dropAndCreateAllTables(boolean includeUnidentifiedLogs) {
        // Only classes listed in DatabaseConfigUtil.classes are touched, in that list's order. A
        // class that has a getter here but is missing from the list keeps its table and data.
        for (Class clazz : DatabaseConfigUtil.classes) {
            Log.d(DatabaseHelper.class.getSimpleName(), "dropping " + clazz.getSimpleName());
            // Because && binds tighter than ||, the test reads: includeUnidentifiedLogs, or the
            // class is none of the four unidentified types. With false, UnIdentifiedSyncedLog
            // fails the test and its rows are kept, while any other class passes and is rebuilt.
            // With true, every listed class is rebuilt.
            try {
                // Unidentified log tables are only recreated when explicitly requested
                if(includeUnidentifiedLogs || !clazz.equals(UnIdentifiedDailyLog.class)
                        && !clazz.equals(UnIdentifiedDailyLogEntry.class)
                        && !clazz.equals(UnIdentifiedSyncedDailyLogEntry.class)
                        && !clazz.equals(UnIdentifiedSyncedLog.class)) {
                    // Passing true to dropTable makes it ignore errors, so a table that does not
                    // exist yet does not abort the step. createTable then builds the table again
                    // from the entity's annotations through the helper's connection source.
                    TableUtils.dropTable(mHelper.getConnectionSource(), clazz, true);
                    TableUtils.createTable(mHelper.getConnectionSource(), clazz);
                }
            } catch (SQLException e) {
                // Only the message is logged, without the stack trace, and the exception is not
                // rethrown, so the caller cannot tell from the return that a class failed.
                Log.e(DatabaseHelper.class.getSimpleName(), e.getMessage());
            } catch (Exception e) {
                // Catches any other exception as well, so no single class can stop the loop over
                // the remaining classes.
                Log.e(DatabaseHelper.class.getSimpleName(), e.getMessage());
            }
        }
    }

    /**
     * Returns the DAO for PartDetails despite the shorter method name, and its log text names
     * DailyLogNote. When it fails, the thrown RuntimeException is the same one every other getter
     * throws.
     */
    public Dao<PartDetails, Long> getPartsDao() {
        Dao<PartDetails, Long> dao = null;
        try {
            dao = mHelper.getDao(PartDetails.class);
        } catch (SQLException e) {
            Log.e(DatabaseProvider.class.getSimpleName(), "Can't create dao for DailyLogNote", e);
            throw new RuntimeException("Can't work without database");
        }
        return dao;
    }
}
