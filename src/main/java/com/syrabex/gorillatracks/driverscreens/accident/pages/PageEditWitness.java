/*
 * Edits one witness of the accident, identified by the page's sub-item id. getView loads the
 * stored witness into the form, saveValues checks the name and writes every field back, and
 * backProcess deletes the row if it is left without a name. The witness type is picked from a
 * dialog listing every AccidentWitnessType with its display text, and it is held in mCurrentType
 * until saving. A recorded audio clip is stored and linked to the witness at once, apart from
 * saveValues. Both navigation directions return to the witnesses page.
 */
package com.syrabex.gorillatracks.driverscreens.accident.pages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.AccidentAudio;
import com.syrabex.gorillatrack.model.database.AccidentWitness;
import com.syrabex.gorillatrack.model.database.AccidentWitnessType;
import com.syrabex.gorillatracks.driverscreens.accident.RecordingDialog;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.EnumTitleMatcher;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class PageEditWitness extends WizardPage {
    private EditText mName;
    private EditText mPhone;
    private EditText mAddress;
    private EditText mEmail;
    private EditText mLicense;
    private EditText mInsurance;
    private TextView mType;
    private TextView mZipCode;
    private EditText mState;
    private EditText mCity;
    /**
     * Type chosen in the dialog or loaded from the witness; it stays null until one of those
     * happens and is written to the witness as is on save.
     */
    private AccidentWitnessType mCurrentType;

    private DialogHelper.OnSelect<AccidentWitnessType> mOnNewType = new DialogHelper.OnSelect<AccidentWitnessType>() {
        @Override
        public void onSelect(AccidentWitnessType data) {
            mCurrentType = data;
            mType.setText(EnumTitleMatcher.getInstance().getWitnessTypeText(mCurrentType));
        }
    };

    private View.OnClickListener mOnSelectType = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds a type-to-label map over all enum values; a HashMap keeps no order of its
            // entries.
            Map<AccidentWitnessType, String> types = new HashMap<>();
            for (AccidentWitnessType accidentWitnessType : AccidentWitnessType.values()) {
                types.put(accidentWitnessType, EnumTitleMatcher.getInstance().getWitnessTypeText(accidentWitnessType));
            }
            // The choice is delivered to mOnNewType, which updates both mCurrentType and the
            // visible label.
            DialogHelper.showSelect(getContext(), getContext().getString(R.string.fragment_accident_page_witness_dialog_select_type_title), types, mCurrentType, mOnNewType);
        }
    };

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_accident_wizard_page_witnesse_edit,parent,false);

        mName = (EditText) view.findViewById(R.id.edit_name);
        mPhone = (EditText) view.findViewById(R.id.edit_phone);
        mAddress = (EditText) view.findViewById(R.id.edit_address);
        mState = (EditText) view.findViewById(R.id.edit_state);
        mCity = (EditText) view.findViewById(R.id.edit_city);
        mEmail = (EditText) view.findViewById(R.id.edit_email);
        mLicense = (EditText) view.findViewById(R.id.edit_license);
        mInsurance = (EditText) view.findViewById(R.id.edit_insurance);
        mType = (TextView) view.findViewById(R.id.txt_type);
        mZipCode = (TextView) view.findViewById(R.id.edit_zipcode);

        view.findViewById(R.id.btn_type).setOnClickListener(mOnSelectType);
        // mRecordAudio is declared further down, but field initializers run at construction,
        // before getView, so the listener is already set here.
        view.findViewById(R.id.btn_sound).setOnClickListener(mRecordAudio);

        try {
            // Looks up the witness by getSubId(); if no row matches, queryForId yields null and
            // the form stays empty.
            AccidentWitness witness = DatabaseProvider.getInstance().getAccidentWitnessDao().queryForId(getSubId());
            if (witness!=null){
                mName.setText(witness.getName());
                mPhone.setText(witness.getPhone());
                mAddress.setText(witness.getAddress());
                mEmail.setText(witness.getEmail());
                mLicense.setText(witness.getDriverLicense());
                mInsurance.setText(witness.getInsurance());
                mState.setText(witness.getState());
                mCity.setText(witness.getCity());
                mZipCode.setText(witness.getmZipCode());
                mType.setText(EnumTitleMatcher.getInstance().getWitnessTypeText(witness.getType()));
                // Keep the loaded type so that saving without reopening the type dialog does not
                // clear it.
                this.mCurrentType = witness.getType();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public Page getPrevPage() {
        return Page.WITNESSES;
    }

    @Override
    public boolean saveValues(boolean showErrors){
        // With showErrors false nothing is checked or written and the method reports success, so
        // edits are persisted only when the caller asks for errors to be shown.
        if (showErrors) {
            try {
                if (mName.getText().toString().trim().length()==0){
                    DialogHelper.showAlert(getContext()
                            ,getContext().getString(R.string.fragment_accident_dialog_error_no_witness_name_title)
                            ,getContext().getString(R.string.fragment_accident_dialog_error_no_witness_name_message));
                    // showErrors is true on this path, so this returns false to signal the blank
                    // name after the alert.
                    return !showErrors;
                }
                // The row is read again so fields not on this form keep their stored values. The
                // name is saved untrimmed, though only its trimmed form is checked above, while
                // the zip code is trimmed.
                AccidentWitness witness = DatabaseProvider.getInstance().getAccidentWitnessDao().queryForId(getSubId());
                witness.setName(mName.getText().toString());
                witness.setPhone(mPhone.getText().toString());
                witness.setAddress(mAddress.getText().toString());
                witness.setEmail(mEmail.getText().toString());
                witness.setInsurance(mInsurance.getText().toString());
                witness.setDriverLicense(mLicense.getText().toString());
                witness.setState(mState.getText().toString());
                witness.setCity(mCity.getText().toString());
                witness.setType(mCurrentType);
                witness.setmZipCode(mZipCode.getText().toString().trim());
                DatabaseProvider.getInstance().getAccidentWitnessDao().update(witness);
            } catch (SQLException e) {
                e.printStackTrace();
                // A database error reports failure without showing a message.
                return false;
            }
        }
        return true;
    }

    @Override
    public Page getNextPage() {
        // Forward also leads back to the list, the same as going back.
        return Page.WITNESSES;
    }

    @Override
    public void backProcess(){
        super.backProcess();
        // A witness whose name field is blank on leaving backward is deleted, so an unnamed
        // witness row does not stay stored.
        if (mName.getText().toString().trim().length()==0){
            try {
                DatabaseProvider.getInstance().getAccidentWitnessDao().deleteById(getSubId());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private View.OnClickListener mRecordAudio = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RecordingDialog dialog = new RecordingDialog();
            dialog.setOnStopRecording(new RecordingDialog.OnStop() {
                @Override
                public void onStop(String fileName, Integer time) {
                    try {
                        AccidentAudio audio = new AccidentAudio(time, fileName);
                        audio = DatabaseProvider.getInstance().getAccidentAudioDao().createIfNotExists(audio);
                        // The witness is read fresh before linking, so this update writes its
                        // stored fields plus the audio, not unsaved form edits.
                        AccidentWitness witness =  DatabaseProvider.getInstance().getAccidentWitnessDao().queryForId(getSubId());
                        witness.setAudioInfo(audio);
                        DatabaseProvider.getInstance().getAccidentWitnessDao().update(witness);
                        // Refreshes the accident, not the witness, so the accident's cached data
                        // reflects the new audio link.
                        DatabaseProvider.getInstance().getAccidentDao().refresh(getAccident());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
            getOnSubItem().showDialog(dialog);
        }
    };
}
