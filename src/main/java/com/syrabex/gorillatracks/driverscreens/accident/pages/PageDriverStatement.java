/*
 * Driver-statement step of the accident wizard: its view offers only a record button, and the
 * resulting audio clip is stored and linked to the current accident. Saving always succeeds
 * because the page has no fields to validate. Navigation goes back to the witnesses page and
 * forward to the police report.
 */
package com.syrabex.gorillatracks.driverscreens.accident.pages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.AccidentAudio;
import com.syrabex.gorillatracks.driverscreens.accident.RecordingDialog;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import java.sql.SQLException;

public class PageDriverStatement extends WizardPage {
    private View.OnClickListener mRecordAudio = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RecordingDialog dialog = new RecordingDialog();
            dialog.setDialogLayout(R.layout.dialog_recording_driver);
            dialog.setOnStopRecording(new RecordingDialog.OnStop() {
                @Override
                public void onStop(String fileName, Integer time) {
                    try {
                        // Wraps the length and file name reported by the dialog into an audio row;
                        // createIfNotExists returns the stored entity, and that entity is what
                        // gets attached to the accident.
                        AccidentAudio audio = new AccidentAudio(time, fileName);
                        audio = DatabaseProvider.getInstance().getAccidentAudioDao().createIfNotExists(audio);
                        getAccident().setAudioInfo(audio);
                        // Persist the new link first, then refresh, so the in-memory accident
                        // matches what the database now holds.
                        DatabaseProvider.getInstance().getAccidentDao().update(getAccident());
                        DatabaseProvider.getInstance().getAccidentDao().refresh(getAccident());
                    } catch (SQLException e) {
                        // A database failure is only logged here, and the accident keeps whatever
                        // link it had before.
                        e.printStackTrace();
                    }
                }
            });
            // The host displays the dialog, and the listener above runs when the dialog reports a
            // stopped recording.
            getOnSubItem().showDialog(dialog);
        }
    };

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_accident_wizard_page_driver_statement,parent,false);
        view.findViewById(R.id.btn_sound).setOnClickListener(mRecordAudio);
        return view;
    }

    @Override
    public Page getPrevPage() {
        return Page.WITNESSES;
    }

    @Override
    public boolean saveValues(boolean showErrors) {
        return true;
    }

    @Override
    public Page getNextPage() {
        return Page.POLICE_REPORT;
    }
}
