/*
 * Links one stored vehicle condition to the info EditText and defect toggle rendered for it, so
 * saveToInspection can copy the text and the toggle's selected state back into that condition.
 */
package com.syrabex.gorillatracks.utils.inspections;

import android.widget.EditText;
import android.widget.TextView;

import com.syrabex.gorillatrack.model.database.InspectionVehicleCondition;

public class SectionRenderResult {
	private final InspectionVehicleCondition mCondition;
	private final EditText mInfoEdit;
	private final TextView mDefectBtn;

	public SectionRenderResult(InspectionVehicleCondition condition, EditText info,
			TextView defectBtn) {
		mCondition = condition;
		mInfoEdit = info;
		mDefectBtn = defectBtn;
	}

	public InspectionVehicleCondition getCondition() {
		return mCondition;
	}

	public EditText getInfoEdit() {
		return mInfoEdit;
	}

	public TextView getDefectBtn() {
		return mDefectBtn;
	}
}
