/*
 * Opens the database through DatabaseProvider.init under a plain Robolectric Application and
 * checks it two ways. The first test compares, for each class in DatabaseConfigUtil.classes, the
 * columns ORMLite derives from that class's annotations with the columns SQLite reports for its
 * table. The second writes a vehicle with two trailers, a user, a daily log and two entries
 * through the provider's DAOs, reads each back, and compares every @DatabaseField with
 * assertSameColumns, foreign fields by the id of the object they point to. setUp opens the
 * provider before each test and tearDown releases the ORMLite helper after it.
 */
package com.syrabex.gorillatracks.services.database;

import android.app.Application;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.Trailer;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.utils.DatabaseConfigUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Local storage as GorillaApplication opens it: DatabaseProvider.init builds the tables from
 * res/raw/ormlite_config, and rows written through its DAOs read back with every column.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // only the database step of the app's start
public class DatabaseProviderTest {

    private DatabaseProvider mProvider;

    @Before
    public void setUp() {
        DatabaseProvider.init(RuntimeEnvironment.getApplication(), false); // GorillaApplication.onCreate
        mProvider = DatabaseProvider.getInstance();
    }

    @After
    public void tearDown() {
        // OpenHelperManager keeps one shared helper with a use count; releasing it here keeps one
        // test's helper from carrying into the next test's init.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void everyEntityGetsATableWithTheColumnsItDeclares() throws Exception {
        // Any DAO's connection source reaches every table, so the user DAO serves for all
        // entities.
        ConnectionSource source = mProvider.getUserDao().getConnectionSource();
        for (Class<?> entity : DatabaseConfigUtil.classes) {
            // Read from the class's annotations rather than from the generated config, so a table
            // built from an out-of-date config shows up as a mismatch.
            DatabaseTableConfig<?> declared = DatabaseTableConfig.fromClass(source, entity);
            declared.extractFieldTypes(source);
            Set<String> expected = new HashSet<>();
            for (FieldType field : declared.getFieldTypes(source.getDatabaseType())) {
                // Foreign collections are read from the other table and have no column of their
                // own.
                if (!field.isForeignCollection()) {
                    expected.add(field.getColumnName());
                }
            }
            Set<String> actual = new HashSet<>();
            for (String[] row : mProvider.getUserDao().queryRaw(
                    "SELECT name FROM pragma_table_info(?)", declared.getTableName())) {
                actual.add(row[0]);
            }
            // Set equality catches both a missing and an extra column; the entity's simple name
            // labels the failure.
            assertEquals(entity.getSimpleName(), expected, actual);
        }
    }

    @Test
    public void userWithVehicleAndTrailersAndDailyLogWithEntriesReadBackEqual() throws Exception {
        Gson gson = new Gson();
        // Built from JSON through Gson, as the network DTOs are, with two trailers linked to
        // vehicle 10.
        com.syrabex.gorillatrack.model.network.Vehicle vehicleDto = gson.fromJson(
                "{\"vehicleId\":10,\"name\":\"Truck 10\",\"type\":\"VAN\",\"vin\":\"1FTNE2\",\"year\":2020,"
                        + "\"make\":\"Ford\",\"model\":\"E\",\"hardwareDeviceKey\":1939,\"deviceType\":\"SIMMA\","
                        + "\"trailers\":[{\"trailerId\":20,\"name\":\"T20\",\"type\":\"REEFER\",\"vin\":\"TV20\","
                        + "\"year\":2018,\"make\":\"Utility\",\"model\":\"3000R\",\"vehicleIdPub\":10},"
                        + "{\"trailerId\":21,\"name\":\"T21\",\"type\":\"FLATBED\",\"vin\":\"TV21\",\"year\":2019,"
                        + "\"make\":\"Great Dane\",\"model\":\"FL\",\"vehicleIdPub\":10}]}",
                com.syrabex.gorillatrack.model.network.Vehicle.class);
        com.syrabex.gorillatrack.model.network.User userDto = gson.fromJson(
                "{\"id\":1,\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"unidentifiedUserId\":99}",
                com.syrabex.gorillatrack.model.network.User.class);

        // as SyncDataUtils.syncVehicle / syncTrailers / syncUsers store them
        Vehicle vehicle = Vehicle.createFromNetwork(vehicleDto, RuntimeEnvironment.getApplication());
        mProvider.getVehicleDao().createOrUpdate(vehicle);
        List<Trailer> trailers = new ArrayList<>();
        for (com.syrabex.gorillatrack.model.network.Trailer trailerDto : vehicleDto.getTrailers()) {
            Trailer trailer = Trailer.createFromNetwork(trailerDto, vehicle);
            // Only the first trailer, id 20, is marked in use; the check below expects exactly
            // that one.
            trailer.setInUse(trailers.isEmpty() ? 1 : 0);
            mProvider.getTrailerDao().createOrUpdate(trailer);
            trailers.add(trailer);
        }
        User user = User.createFromNetwork(userDto, null, vehicle, null);
        // Each timezone field gets a different value, so a column read back into the wrong field
        // fails the comparison.
        user.setCurrentUserTimezone("America/Chicago");
        user.setmLatestTimezone("America/Denver");
        user.setmCompanyTimezone("America/New_York");
        user.setmExistingTimezone("America/Phoenix");
        mProvider.getUserDao().createOrUpdate(user);

        // as RulesHolder creates a day's log and its entries
        DailyLog log = new DailyLog("Main office", "Terminal", user, vehicle, "2024-01-31",
                CycleRule.USA_70_8, "-06:00", "ELD", "America/Chicago");
        log.setPending(false);
        // createIfNotExists returns the row as stored; keeping it gives log its generated id for
        // the lookup below.
        log = mProvider.getDailyLogDao().createIfNotExists(log);
        List<DailyLogEntry> entries = new ArrayList<>();
        // Two entries: i = 0 is off duty from 0 to 600 with distance 0, and i = 1 is driving from
        // 600 to 1440 with distance 12.5; the booleans differ between them so both values are
        // written.
        for (int i = 0; i < 2; i++) {
            DailyLogEntry entry = new DailyLogEntry(log);
            entry.setDriverStatus(i == 0 ? DriverState.OffDuty : DriverState.Driving);
            entry.setStartTime(i * 600L);
            entry.setEndTime(i == 0 ? 600L : 1440L);
            entry.setLocation("Dallas, TX");
            entry.setNote("note " + i);
            entry.setDistance(i * 12.5);
            entry.setOdometer(1000d + i);
            entry.setEngineHours(50d + i);
            entry.setYardMoves(i == 1);
            entry.setmVehicleId(vehicle.getId());
            entry.setmNonDotTripEnabled(false);
            entry.setAdverseDrivingCondition(i == 1);
            entry.setAGExemption(false);
            entry.setLocationEntryType("AUTO");
            entry.setmAssignerRole("DRIVER");
            mProvider.getDailyLogEntryDao().createIfNotExists(entry);
            entries.add(entry);
        }

        User readUser = mProvider.getUserDao().queryForId(1L);
        assertSameColumns(user, readUser);
        // The vehicle is found through the user's foreign reference, so that link is exercised
        // too.
        Vehicle readVehicle = mProvider.getVehicleDao().queryForId(readUser.getVehicle().getId());
        assertSameColumns(vehicle, readVehicle);
        assertEquals(2, readVehicle.getTrailers().size());
        for (Trailer trailer : trailers) {
            assertSameColumns(trailer, mProvider.getTrailerDao().queryForId(trailer.getId()));
        }
        assertEquals(1, readVehicle.getTrailersInUse().size());
        // Id 20 is the trailer marked in use when the trailers were created.
        assertEquals(Long.valueOf(20), readVehicle.getTrailersInUse().iterator().next().getId());

        DailyLog readLog = mProvider.getDailyLogDao().queryForId(log.getId());
        assertSameColumns(log, readLog);
        assertEquals(2, readLog.getEntries().size());
        for (DailyLogEntry entry : entries) {
            DailyLogEntry readEntry = null;
            // Entries are matched by id, so the order of the foreign collection is not relied on.
            for (DailyLogEntry candidate : readLog.getEntries()) {
                if (candidate.getId().equals(entry.getId())) {
                    readEntry = candidate;
                }
            }
            assertNotNull(readEntry);
            assertSameColumns(entry, readEntry);
        }
    }

    /**
     * Compares every field annotated as a column; foreign objects by their id.
     */
    private static void assertSameColumns(Object written, Object read) throws Exception {
        // A row that is not found reads back as null and fails here before the field loop.
        assertNotNull(read);
        // getDeclaredFields covers the class's own fields only, not inherited ones.
        for (Field field : written.getClass().getDeclaredFields()) {
            DatabaseField column = field.getAnnotation(DatabaseField.class);
            if (column == null) {
                continue;
            }
            field.setAccessible(true);
            Object expected = field.get(written);
            Object actual = field.get(read);
            // The read side holds a different object for a foreign field, so both sides are
            // reduced to the id it carries.
            if (column.foreign()) {
                expected = idOf(expected);
                actual = idOf(actual);
            }
            // deepEquals also matches two nulls and compares arrays by content.
            if (!Objects.deepEquals(expected, actual)) {
                fail(written.getClass().getSimpleName() + "." + field.getName() + ": wrote " + expected
                        + ", read " + actual);
            }
        }
    }

    private static Object idOf(Object entity) throws Exception {
        // An unset foreign field gives null, which matches a null on the other side.
        if (entity == null) {
            return null;
        }
        for (Field field : entity.getClass().getDeclaredFields()) {
            DatabaseField column = field.getAnnotation(DatabaseField.class);
            // The first field marked id or generatedId is taken as the key.
            if (column != null && (column.id() || column.generatedId())) {
                field.setAccessible(true);
                return field.get(entity);
            }
        }
        // With no key field both sides give null here, and two such references compare equal.
        return null;
    }
}
