/*
 * Drives the accident report through the app's screens and checks what reaches the test backend
 * and the local database. Each test starts at the dashboard, opens the accident item of the
 * driver's menu and steps through the confirm, injury and wizard screens by button IDs, waiting
 * for each fragment before touching its views. Results are read from the request bodies the
 * backend recorded, parsed as JSON, and from the accident, witness and image DAOs. The offline
 * test swaps the active network in the shadow connectivity manager and broadcasts the connectivity
 * action, so the app sees the network drop and come back.
 */
package com.syrabex.gorillatracks.driverscreens.accident;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Accident;
import com.syrabex.gorillatrack.model.database.AccidentWitness;
import com.syrabex.gorillatracks.driverscreens.DriverJobTest;
import com.syrabex.gorillatracks.driverscreens.driving.BaseDrivingFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, job 6: an accident reported from the driver's menu. */
public class AccidentTest extends DriverJobTest {

    @Test
    public void accidentIsReportedWithPhotosAWitnessAndThePoliceReport() throws Exception {
        startAtDashboard();
        // Installed before the flow opens, since both photo steps later rely on takePhoto.
        installCamera();
        menu(R.id.menu_accident);
        waitFor(AccidentFragment.class);
        click(R.id.btn_confirm);
        waitFor(AccidentInjuryFragment.class);
        // Confirming the accident already sends one POST to accident, before the 911 button on the
        // injury screen is tried.
        waitUntil(() -> backend.received("POST", "accident").size() == 1);
        click(R.id.btn_911);
        waitUntil(() -> backend.received("POST", "accident911").size() == 1);
        // The 911 button both notifies the backend and starts a dial intent; the shadow activity
        // records the intent instead of launching a dialer, so its action and number can be
        // checked.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:911", dial.getDataString());
        click(R.id.btn_confirm);

        // photos: the scene
        waitFor(AccidentWizardFragment.class);
        ((ViewGroup) activity.findViewById(R.id.lyt_photos)).getChildAt(1).findViewById(R.id.btn_add_photo).performClick();
        // The add button pressed above sits in the second child of the photo list, the scene slot;
        // the photo must be stored as an accident image row, hence the count of 1, before the
        // wizard moves on.
        takePhoto(activity);
        waitUntil(() -> DatabaseProvider.getInstance().getAccidentImageDao().countOf() == 1);
        click(R.id.btn_confirm);
        // a witness with a recorded statement
        click(R.id.btn_add);
        ((EditText) activity.findViewById(R.id.edit_name)).setText("Wanda Witness");
        ((EditText) activity.findViewById(R.id.edit_phone)).setText("555-0199");
        // Starting the sound recording creates the fragment's MediaRecorder, which is then read
        // from its mRecorder field by reflection.
        click(R.id.btn_sound);
        Fragment recording = activity.getSupportFragmentManager().findFragmentByTag(AccidentWizardFragment.class.getName());
        MediaRecorder recorder = ReflectionHelpers.getField(recording, "mRecorder");
        // 2048 bytes are written to the output path the recorder's shadow reports, so the witness
        // has a non-empty audio file to upload.
        try (FileOutputStream out = new FileOutputStream(shadowOf(recorder).getOutputPath())) {
            out.write(new byte[2048]); // what the microphone gave
        }
        // button1 is the dialog's positive button, which confirms the recording.
        press(android.R.id.button1);
        click(R.id.btn_confirm);
        // Two confirms lead on from the witness to the police report fields filled next.
        click(R.id.btn_confirm);
        // the police report with its photo
        ((EditText) activity.findViewById(R.id.edit_report_number)).setText("R-77");
        ((EditText) activity.findViewById(R.id.edit_report_officer_name)).setText("Officer Ortiz");
        click(R.id.btn_add_photo);
        takePhoto(activity);
        // A count of 2 shows the report photo was stored beside the scene photo.
        waitUntil(() -> DatabaseProvider.getInstance().getAccidentImageDao().countOf() == 2);
        click(R.id.btn_confirm);

        // The last confirm uploads the whole report; its body holds the accident under accident
        // and the attachments under files.
        waitUntil(() -> backend.received("POST", "uploadAccident").size() == 1);
        JSONObject sent = json(backend.received("POST", "uploadAccident").get(0));
        JSONObject accident = sent.getJSONObject("accident");
        assertEquals("R-77", accident.getString("reportNumber"));
        assertEquals("Officer Ortiz", accident.getString("reportOfficerName"));
        assertEquals(1, accident.getJSONArray("images").length());
        JSONObject witness = accident.getJSONArray("witnesses").getJSONObject(0);
        assertEquals("Wanda Witness", witness.getString("name"));
        JSONArray files = sent.getJSONArray("files");
        // Three files: scene photo, witness audio and report photo, while images held only one, so
        // the report photo is linked only through reportImage; contentType looks up each name
        // given by the accident inside this array.
        assertEquals(3, files.length());
        assertEquals("audio/aac", contentType(files, witness.getString("audio")));
        assertEquals("image/jpeg", contentType(files, accident.getString("reportImage")));
        waitFor(BaseDrivingFragment.class);
        // After a successful upload the stored accident is no longer marked for resend, and the
        // witness keeps the phone typed earlier.
        Accident row = DatabaseProvider.getInstance().getAccidentDao().queryForAll().get(0);
        assertFalse(row.getResend());
        AccidentWitness stored = DatabaseProvider.getInstance().getAccidentWitnessDao().queryForAll().get(0);
        assertEquals("555-0199", stored.getPhone());
    }

    /** A witness opened again from the list and saved keeps the zip code it was saved with. */
    @Test
    public void witnessOpenedAgainFromTheListKeepsItsZipCode() throws Exception {
        startAtDashboard();
        menu(R.id.menu_accident);
        // tapShown fails on a hidden button, so each step only clicks what is on screen.
        tapShown(R.id.btn_confirm);
        waitFor(AccidentInjuryFragment.class);
        tapShown(R.id.btn_confirm);
        waitFor(AccidentWizardFragment.class);
        tapShown(R.id.btn_confirm);
        tapShown(R.id.btn_add);
        ((EditText) activity.findViewById(R.id.edit_name)).setText("Wanda Witness");
        ((EditText) activity.findViewById(R.id.edit_zipcode)).setText("75201");
        tapShown(R.id.btn_confirm);
        // The saved witness is the first row of the list; clicking it opens the form again with
        // its stored values.
        View row = ((ViewGroup) activity.findViewById(R.id.lyt_list)).getChildAt(0);
        assertTrue(row.isShown());
        row.performClick();
        // A condition that is already true, used only to let the reopened form settle before its
        // confirm is tapped.
        waitUntil(() -> true);
        tapShown(R.id.btn_confirm);
        // The form is saved again without typing, and the single witness row must still hold the
        // zip code from the first save.
        assertEquals("75201", DatabaseProvider.getInstance().getAccidentWitnessDao().queryForAll().get(0).getmZipCode());
    }

    /**
     * Asserts the view is shown before clicking it, so a step never passes by clicking a view the
     * user could not see.
     */
    private void tapShown(int id) {
        assertTrue(activity.findViewById(id).isShown());
        click(id);
    }

    /** Sent offline, the report is resent once the network is back, and only once. */
    @Test
    public void accidentReportedOfflineIsSentOnceTheNetworkIsBack() throws Exception {
        startAtDashboard();
        menu(R.id.menu_accident);
        click(R.id.btn_confirm);
        waitFor(AccidentInjuryFragment.class);
        click(R.id.btn_confirm);
        waitFor(AccidentWizardFragment.class);
        click(R.id.btn_confirm);
        // Two confirms skip the photo and witness pages, reaching the report number field.
        click(R.id.btn_confirm);
        ((EditText) activity.findViewById(R.id.edit_report_number)).setText("R-78");
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network and broadcasting the change makes the app treat itself as
        // offline before the last confirm.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        click(R.id.btn_confirm);
        waitFor(BaseDrivingFragment.class);
        Accident row = DatabaseProvider.getInstance().getAccidentDao().queryForAll().get(0);
        // Offline, the accident is stored with resend set and nothing is uploaded.
        assertTrue(row.getResend());
        assertEquals(0, backend.received("POST", "uploadAccident").size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // refresh reloads the row in place; the wait ends only when the stored row has resend
        // cleared by the upload after reconnecting.
        waitUntil(() -> DatabaseProvider.getInstance().getAccidentDao().refresh(row) == 1 && !row.getResend());
        assertEquals("R-78", json(backend.received("POST", "uploadAccident").get(0)).getJSONObject("accident").getString("reportNumber"));
        // A forced send after that upload must not send the report again, so the count stays at 1.
        app().sendBroadcast(new Intent(com.syrabex.gorillatracks.DriverActivity.ACTION_FORCE_SEND_DATA));
        waitUntil(() -> true);
        assertEquals(1, backend.received("POST", "uploadAccident").size());
    }
}
