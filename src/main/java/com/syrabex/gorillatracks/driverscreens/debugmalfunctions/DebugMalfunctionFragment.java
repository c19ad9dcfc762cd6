/*
 * Debug screen that lets a tester raise or clear each ELD malfunction and data diagnostic code.
 * Each code has an add button and a clear button. Both pass that code to
 * DrivingFragmentHelper.logMalfunctionEvent, with true for add and false for clear, along with the
 * hosting activity. The listeners are wired in onViewCreated, after the layout from onCreateView
 * exists.
 */
package com.syrabex.gorillatracks.driverscreens.debugmalfunctions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.helpers.DrivingFragmentHelper;

public class DebugMalfunctionFragment extends ContentFragment {
    @Override
    public int getTitle() {
        return R.string.menu_debug_malfunction_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_malfunction_debug, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The listeners are attached here because findViewById needs the view that onCreateView
        // inflated.
        super.onViewCreated(view, savedInstanceState);

        // The first five pairs cover compliance malfunction codes. getActivity() is read at tap
        // time, so the event uses whichever activity hosts the fragment at that moment.
        view.findViewById(R.id.btn_add_drcm).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.DATA_RECORDING_COMPLIANCE_MALFUNCTION,
                    true, getActivity());
        });
        // Same code as the add button above, with false as the flag.
        view.findViewById(R.id.btn_clear_drcm).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.DATA_RECORDING_COMPLIANCE_MALFUNCTION,
                    false, getActivity());
        });

        // Power compliance pair, wired like the pair above: true on add, false on clear.
        view.findViewById(R.id.btn_add_pcm).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.POWER_COMPLIANCE_MALFUNCTION,
                    true, getActivity());
        });
        // Clears what the add button above sets, by passing false for the same code.
        view.findViewById(R.id.btn_clear_pcm).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.POWER_COMPLIANCE_MALFUNCTION,
                    false, getActivity());
        });

        // Engine synchronization compliance pair, with true on add and false on clear.
        view.findViewById(R.id.btn_add_escm).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION,
                    true, getActivity());
        });
        // False flag for the same engine synchronization code.
        view.findViewById(R.id.btn_clear_escm).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION,
                    false, getActivity());
        });

        // Positioning compliance pair, with true on add and false on clear.
        view.findViewById(R.id.btn_add_poscm).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.POSITIONING_COMPLIANCE_MALFUNCTION,
                    true, getActivity());
        });
        // False flag for the same positioning code.
        view.findViewById(R.id.btn_clear_poscm).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.POSITIONING_COMPLIANCE_MALFUNCTION,
                    false, getActivity());
        });

        // Data transfer compliance pair, the last of the five malfunction codes.
        view.findViewById(R.id.btn_add_dtcm).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.DATA_TRANSFER_COMPLIANCE_MALFUNCTION,
                    true, getActivity());
        });
        // False flag for the same data transfer malfunction code.
        view.findViewById(R.id.btn_clear_dtcm).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.DATA_TRANSFER_COMPLIANCE_MALFUNCTION,
                    false, getActivity());
        });

        // The next five pairs cover data diagnostic codes and follow the same add-true,
        // clear-false pattern.
        view.findViewById(R.id.btn_add_pdd).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.POWER_DATA_DIAGNOSTIC,
                    true, getActivity());
        });
        // False flag for the same power data diagnostic code.
        view.findViewById(R.id.btn_clear_pdd).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.POWER_DATA_DIAGNOSTIC,
                    false, getActivity());
        });

        // Engine synchronization data diagnostic pair.
        view.findViewById(R.id.btn_add_esdd).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.ENGINE_SYNCHRONIZATION_DATA_DIAGNOSTIC,
                    true, getActivity());
        });
        // False flag for the same engine synchronization diagnostic code.
        view.findViewById(R.id.btn_clear_esdd).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.ENGINE_SYNCHRONIZATION_DATA_DIAGNOSTIC,
                    false, getActivity());
        });

        // Missing required data diagnostic pair.
        view.findViewById(R.id.btn_add_mrdd).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC,
                    true, getActivity());
        });
        // False flag for the same missing data diagnostic code.
        view.findViewById(R.id.btn_clear_mrdd).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC,
                    false, getActivity());
        });

        // Data transfer data diagnostic pair.
        view.findViewById(R.id.btn_add_dtdd).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.DATA_TRANSFER_DATA_DIAGNOSTIC,
                    true, getActivity());
        });
        // False flag for the same data transfer diagnostic code.
        view.findViewById(R.id.btn_clear_dtdd).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.DATA_TRANSFER_DATA_DIAGNOSTIC,
                    false, getActivity());
        });

        // Unidentified driving record diagnostic pair, the last one wired.
        view.findViewById(R.id.btn_add_udrdd).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.UNIDENTIFIED_DRIVING_RECORD_DATA_DIAGNOSTIC,
                    true, getActivity());
        });
        // False flag for the same unidentified driving record code.
        view.findViewById(R.id.btn_clear_udrdd).setOnClickListener(v -> {
            DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.UNIDENTIFIED_DRIVING_RECORD_DATA_DIAGNOSTIC,
                    false, getActivity());
        });

    }
}
