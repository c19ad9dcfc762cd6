/*
 * Checks one start of the app as Robolectric creates it from the manifest: first the Application
 * type and the singletons and helpers its start sets up, then the login form of the launcher
 * activity.
 */
package com.syrabex.gorillatracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.loginscreens.login.LoginFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.position.CoordinatesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.testing.AppTest;
import com.syrabex.gorillatracks.utils.EnumTitleMatcher;
import com.syrabex.gorillatracks.utils.inspections.InspectionPagesHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The program's start: the Application from the manifest, then the launcher activity. */
public class StartTest extends AppTest {

    @Test
    public void applicationStartsWholeAndLoginActivityShowsTheLoginForm() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GorillaApplication);
        // Reading the user count throws unless the database was opened and its tables exist, so
        // the call alone checks that.
        DatabaseProvider.getInstance().getUserDao().countOf();
        // Inspection pages built with true must outnumber those built with false, so both variants
        // were loaded.
        assertTrue(InspectionPagesHelper.getInfo(true).getPages().length
                > InspectionPagesHelper.getInfo(false).getPages().length);
        assertNotNull(RulesHolder.getInstance());
        assertNotNull(CoordinatesHelper.getInstance());
        // The OnDuty title must be the string "On duty", so the title matcher has its texts when
        // the start ends.
        assertEquals("On duty", EnumTitleMatcher.getInstance().getDriverModeText(DriverState.OnDuty));

        LoginActivity activity = startLoginActivity();
        assertTrue(activity.getCurrentFragment() instanceof LoginFragment);
        assertNotNull(activity.findViewById(R.id.edit_login));
        assertNotNull(activity.findViewById(R.id.edit_password));
        assertNotNull(activity.findViewById(R.id.btn_login));
    }
}
