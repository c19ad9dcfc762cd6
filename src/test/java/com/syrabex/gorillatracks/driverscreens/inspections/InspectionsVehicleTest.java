/*
 * Drives a new DOT inspection through the driver's screens under Robolectric, from the photo and
 * voice note on the vehicle screen to playback and photo use in postprocessing. The photo is
 * checked as an Image row with a non-empty file and a thumbnail beside it. The voice note's row
 * exists as soon as record is clicked, but the sound service is never started by the framework, so
 * runSoundService delivers each queued sound command to one service instance kept in mSound across
 * all calls. The finished note must then show as the first track in the player, and picking the
 * photo for the first section must give the photo row a condition.
 */
package com.syrabex.gorillatracks.driverscreens.inspections;

import android.content.Intent;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.InspectionFile;
import com.syrabex.gorillatrack.model.database.InspectionFileType;
import com.syrabex.gorillatracks.driverscreens.DriverJobTest;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.sound.SoundService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, job 4: vehicle photos and voice notes of a DOT inspection, and playing them back. */
public class InspectionsVehicleTest extends DriverJobTest {
    /**
     * Null until runSoundService sees its first sound command, then reused, so the recorder made
     * by the record command is the one that receives stop and finish.
     */
    private ServiceController<SoundService> mSound;

    @Test
    public void photoAndVoiceNoteAreStoredAndPlayedAtTheRoadside() throws Exception {
        startAtDashboard();
        installCamera();
        menu(R.id.menu_inspections_dot);
        click(R.id.btn_add_new);
        waitFor(InspectionsDOTEditFragment.class);
        click(R.id.btn_inspect_vehicle);
        waitFor(InspectionsVehicleFragment.class);

        click(R.id.btn_photo);
        takePhoto(activity);
        // The photo is saved after the camera returns, so the test polls until the count reaches 1
        // before reading the row.
        waitUntil(() -> DatabaseProvider.getInstance().getInspectionFileDao().countOf() == 1);
        InspectionFile photo = DatabaseProvider.getInstance().getInspectionFileDao().queryForAll().get(0);
        assertEquals(InspectionFileType.Image, photo.getFileType());
        assertTrue(FilesHelper.getFileByName(app(), photo.getFilename()).length() > 0);
        // The thumbnail is expected at the image's own path with THUMB_JPG appended.
        assertTrue(new File(FilesHelper.getFileByName(app(), photo.getFilename()) + FilesHelper.THUMB_JPG).exists());

        // a voice note: the sound row, then the service records from the microphone
        click(R.id.btn_record);
        // The Sound row is created by the click itself, before the service has run, and is found
        // by the enum's ordinal.
        List<InspectionFile> sounds = DatabaseProvider.getInstance().getInspectionFileDao().queryForEq("fileType", InspectionFileType.Sound.ordinal());
        assertEquals(1, sounds.size());
        // Until the record command is delivered here, the service and its mRecorder do not exist.
        runSoundService();
        // The recorder is a private field of the service, read by reflection to check its output
        // path and source.
        MediaRecorder recorder = ReflectionHelpers.getField(mSound.get(), "mRecorder");
        File audio = FilesHelper.getFileByName(app(), sounds.get(0).getFilename());
        assertEquals(audio.getAbsolutePath(), shadowOf(recorder).getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        waitUntil(() -> activity.findViewById(R.id.btn_stop_record).getVisibility() == View.VISIBLE);
        // Writes 4096 bytes into the output file by hand, so the note has content when recording
        // stops.
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(new byte[4096]); // what the microphone gave
        }
        click(R.id.btn_stop_record);
        runSoundService();
        waitUntil(() -> activity.findViewById(R.id.btn_record).getVisibility() == View.VISIBLE);
        click(R.id.btn_finish);
        runSoundService();

        // the roadside hub plays the inspection's voice notes in the wizard
        waitFor(InspectionsDOTEditFragment.class);
        // Registers the note's data source with a 3000 ms duration and no preparation delay, so
        // the shadow player can prepare it when postprocessing plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), FilesHelper.getFileURI(audio)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        click(R.id.btn_start_postprocess);
        runSoundService();
        waitFor(InspectionsEditFragment.class);
        waitUntil(() -> activity.findViewById(R.id.lyt_player).getVisibility() == View.VISIBLE);
        // The label is the track string followed by " 1", the first and only voice note of this
        // inspection.
        assertEquals(app().getString(R.string.fragment_inspection_logbook_track) + " 1",
                ((TextView) activity.findViewById(R.id.txt_track)).getText().toString());

        // the photo is offered for a section through the pick dialog
        ViewGroup section = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.lyt_page)).getChildAt(0);
        // The section is the first child of lyt_page; its add-photo button opens the pick dialog.
        section.findViewById(R.id.btn_add_photo).performClick();
        GridView grid = (GridView) dialog().findViewById(R.id.lyt_images);
        assertEquals(1, grid.getAdapter().getCount());
        // The grid's only cell is built through its adapter and clicked, as if the user picked the
        // photo.
        grid.getAdapter().getView(0, null, grid).performClick();
        // The in-memory photo was read before the assignment, so it is refreshed from the database
        // on each poll.
        waitUntil(() -> { DatabaseProvider.getInstance().getInspectionFileDao().refresh(photo); return photo.getCondition() != null; });
    }

    /** Hands the commands the app sent to the sound service to it, as the system would. */
    private void runSoundService() {
        Intent command;
        // Takes every queued service start until none remain; starts meant for other services are
        // skipped.
        while ((command = shadowOf(app()).getNextStartedService()) != null) {
            if (!"com.app.fleetlocate.services.sound.SoundService.ACTION_COMMAND".equals(command.getAction())) {
                continue;
            }
            if (mSound == null) {
                // The service is built and created only once, from the first command's intent.
                mSound = Robolectric.buildService(SoundService.class, command).create();
            }
            // Every command goes to the same instance, with flags 0 and start id 1.
            mSound.withIntent(command).startCommand(0, 1);
        }
        waitUntil(() -> true);
    }
}
