/*
 * Lists the witnesses recorded for the accident and lets the user add one. getView picks an
 * empty-state layout or a list layout depending on whether the Accident has witnesses, adds one
 * clickable row per witness and wires the add button. Tapping a row and adding a witness both pass
 * that witness's id to the host's EDIT_WITNESS sub page.
 */
package com.syrabex.gorillatracks.driverscreens.accident.pages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.AccidentWitness;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.utils.EnumTitleMatcher;

import java.sql.SQLException;

public class PageWitnesses extends WizardPage {
    /**
     * Stores a blank witness tied to the accident before editing, so the sub page receives a real
     * id; the refresh makes the accident's witness collection include it. On a database error the
     * sub page is not opened.
     */
    private OnClickListener mOnAddNew = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AccidentWitness item = new AccidentWitness(getAccident());
            try {
                item = DatabaseProvider.getInstance().getAccidentWitnessDao().createIfNotExists(item);
                DatabaseProvider.getInstance().getAccidentDao().refresh(getAccident());
                getOnSubItem().showSubPage(Page.EDIT_WITNESS, item.getId());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public View getView(LayoutInflater inflater, ViewGroup container) {
        View view;
        // Both layouts must contain btn_add, because the listener is attached after either branch.
        if (getAccident().getWitnesses() == null || getAccident().getWitnesses().size() == 0) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_accident_wizard_page_witnesses_empty, container, false);
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_accident_wizard_page_witnesses_list, container, false);
            LinearLayout container_witnesses = view.findViewById(R.id.lyt_list);
            for (AccidentWitness w : getAccident().getWitnesses()) {
                addWitness(inflater, container_witnesses, w);
            }
        }
        view.findViewById(R.id.btn_add).setOnClickListener(mOnAddNew);
        return view;
    }

    private void addWitness(LayoutInflater inflater, LinearLayout container_witnesses, AccidentWitness w) {
        // Inflated without attaching, so the row can be filled and given its click listener before
        // addView places it.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.pageitem_witness, container_witnesses, false);
        ((TextView) view.findViewById(R.id.txt_name)).setText(w.getName());
        ((TextView) view.findViewById(R.id.txt_type)).setText(EnumTitleMatcher.getInstance().getWitnessTypeText(w.getType()));
        view.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                // The captured witness id selects which record the sub page edits.
                getOnSubItem().showSubPage(Page.EDIT_WITNESS, w.getId());
            }
        });
        container_witnesses.addView(view);

    }

    @Override
    public Page getPrevPage() {
        return Page.PHOTOS;
    }

    @Override
    public Page getNextPage() {
        return Page.POLICE_REPORT;
    }

    @Override
    public boolean saveValues(boolean kitMode) {
        // Nothing is written here: witnesses are stored as soon as they are added, and the page
        // has no fields of its own.
        return true;
    }
}
