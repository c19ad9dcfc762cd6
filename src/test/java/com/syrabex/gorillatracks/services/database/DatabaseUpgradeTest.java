package com.syrabex.gorillatracks.services.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A device with the app's version 67 database gets the update as GorillaApplication opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // only the database step of the app's start
public class DatabaseUpgradeTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void version67GetsTheWorkOrdersInspectionLink() throws Exception {
        // the version 67 schema: today's, less the two columns version 68 brought
        DatabaseProvider.init(mApp, false);
        DatabaseProvider.getInstance().getWorkOrderDao(); // opens it
        OpenHelperManager.releaseHelper();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(mApp.getDatabasePath("FleetLocate.db").getPath(), null, 0);
        old.execSQL("ALTER TABLE `workOrder` DROP COLUMN inspectionPdfLink");
        old.execSQL("ALTER TABLE `fuel` DROP COLUMN jurisdictionCode");
        old.execSQL("INSERT INTO `workOrder` (id) VALUES (7)"); // a work order the device keeps
        old.setVersion(67);
        old.close();

        DatabaseProvider.init(mApp, false);

        assertEquals(Long.valueOf(7), DatabaseProvider.getInstance().getWorkOrderDao().queryForAll().get(0).getId());
    }
}
