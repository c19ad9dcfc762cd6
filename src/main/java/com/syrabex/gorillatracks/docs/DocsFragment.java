/*
 * Shows the driver's documents menu and opens the chosen screen. onCreateView inflates the layout,
 * caches the icon, label and row views through initViews, then hides or wires rows based on the
 * current cycle rule from RulesHolder and the flex-user preference. Each click listener highlights
 * its row in orange and starts another fragment with stacking, or shows an upgrade alert when the
 * needed subscription is missing. The instruction manual button copies a bundled PDF from assets
 * to external storage and hands it to a PDF viewer through a FileProvider URI.
 */
package com.syrabex.gorillatracks.docs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DocumentType;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.InspectionsSendByEmailFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.LogbooksFragment;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.SubscriptionStatus;
import com.syrabex.gorillatracks.utils.DialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class DocsFragment extends ContentFragment {

    public static final String FOLDER_MANUAL = "manual";

    private ImageView mSendLogsImageView;
    private TextView mSendLogsTextView;

    private ImageView mDailyDocsImageView;
    private TextView mDailyDocsTextView;

    private ImageView mDvirsImageView;
    private TextView mDvirsTextView;

    private ImageView mDailyLogsImageView;
    private TextView mDailyLogsTextView;

    /**
     * The row containers receive the clicks, while the matching icon and label fields are only
     * recolored or hidden.
     */
    private View mSendLogsLyt;
    private View mDailyDocsLyt;
    private View mDvirsLyt;
    private View mDailyLogsLyt;

    /**
     * Back always goes to the driving dashboard rather than to whatever screen came before this
     * one.
     */
    @Override
    public boolean onBackPress(boolean backKeyPress) {
        startFragment(DrivingFragment.getDashboard());
        return false;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_docs_title;
    }

    /**
     * Pairs with onStart: the menu is disabled while this fragment is started and enabled again
     * once it stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        setMenuEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        setMenuEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_docs, container, false);
        initViews(view);

        // For a local-radius cycle, the daily log and send logs rows are removed with GONE and
        // never get click listeners, so they take no space and cannot be tapped.
        if (RulesHolder.getInstance().getCycleType().isLocalRadius()) {
            mDailyLogsLyt.setVisibility(View.GONE);
            mSendLogsLyt.setVisibility(View.GONE);
        } else {
            setSendLogsVisibility();
            mDailyLogsLyt.setOnClickListener(mOnLogs);
            mSendLogsLyt.setOnClickListener(mOnSendLogs);
        }
        mDvirsLyt.setOnClickListener(mOnDvirs);
        mDailyDocsLyt.setOnClickListener(mOnDocs);

        // Flex users see the email button retitled with the email_logs text, and the DVIR icon and
        // label are hidden.
        if (new PreferencesHelper(getActivity()).getIsFlexUser()) {
            TextView tittle = (TextView) view.findViewById(R.id.btn_email_logs);
            tittle.setText(getText(R.string.email_logs));
            mDvirsImageView.setVisibility(View.GONE);
            mDvirsTextView.setVisibility(View.GONE);
        }

        // Whatever its title, this button opens the email screen for DVIR documents.
        view.findViewById(R.id.btn_email_logs).setOnClickListener(mEmailLogs);
        view.findViewById(R.id.btn_instruction_manual).setVisibility(View.VISIBLE);
        view.findViewById(R.id.btn_instruction_manual).setOnClickListener(mShowInstructionManual);
        return view;
    }

    /**
     * Hides the send logs row for the Canadian and Mexican cycle rules. It uses INVISIBLE rather
     * than GONE, so the row keeps its place in the layout while it cannot be seen. The click
     * listener attached in onCreateView is still set on the row.
     */
    private void setSendLogsVisibility() {
        int visibility = View.VISIBLE;
        if (RulesHolder.getInstance().getCycleType() == CycleRule.CANADA_120_14_NORTH
                || RulesHolder.getInstance().getCycleType() == CycleRule.CANADA_120_14_SOUTH
                || RulesHolder.getInstance().getCycleType() == CycleRule.CANADA_70_7_NORTH
                || RulesHolder.getInstance().getCycleType() == CycleRule.CANADA_70_7_SOUTH
                || RulesHolder.getInstance().getCycleType() == CycleRule.MEXICO) {
            visibility = View.INVISIBLE;
        }

        mSendLogsImageView.setVisibility(visibility);
        mSendLogsTextView.setVisibility(visibility);
        mSendLogsLyt.setVisibility(visibility);
    }

    private void initViews(View view) {
        mSendLogsLyt = view.findViewById(R.id.lyt_sent_logs);
        mSendLogsTextView = (TextView) view.findViewById(R.id.tv_send_logs);
        mSendLogsImageView = (ImageView) view.findViewById(R.id.iv_sent_logs);

        mDailyDocsLyt = view.findViewById(R.id.lyt_daily_docs);
        mDailyDocsTextView = (TextView) view.findViewById(R.id.tv_daily_docs);
        mDailyDocsImageView = (ImageView) view.findViewById(R.id.iv_daily_docs);

        mDvirsLyt = view.findViewById(R.id.lyt_dvirs);
        mDvirsTextView = (TextView) view.findViewById(R.id.tv_dvirs);
        mDvirsImageView = (ImageView) view.findViewById(R.id.iv_dvirs);

        mDailyLogsLyt = view.findViewById(R.id.lyt_daily_logs);
        mDailyLogsTextView = (TextView) view.findViewById(R.id.tv_daily_logs);
        mDailyLogsImageView = (ImageView) view.findViewById(R.id.iv_daily_logs);

    }

    /**
     * Appended to the external storage root in copyReadAssets. The middle segment is read from the
     * system property named "packagename", not from the app Context.
     */
    private final static String mManualFolderPath = "/Android/data/" + System.getProperty("packagename") + "/files/manual";

    private OnClickListener mEmailLogs = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startFragmentWithStacking(InspectionsSendByEmailFragment.create(DocumentType.DVIR));
        }
    };

    /**
     * The row is highlighted before navigation, and nothing in this listener restores the colors
     * afterwards.
     */
    private OnClickListener mOnLogs = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mDailyLogsTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.main_orange));
            mDailyLogsImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.daily_log_hover));
            startFragmentWithStacking(LogbooksFragment.create(DocumentType.DAILY_LOG, DocumentType.INCOMPLETE_DAILY_LOG));
        }
    };
    /**
     * Subscriptions are matched by the ordinal of the SubscriptionStatus value. Without
     * DVIR_INSPECTIONS, the orange highlight is reverted to white and an upgrade alert is shown
     * instead of navigating.
     */
    private OnClickListener mOnDvirs = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mDvirsTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.main_orange));
            mDvirsImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dvirs_hover));
            if (RulesHolder.getInstance().getSubscriptions().contains(SubscriptionStatus.DVIR_INSPECTIONS.ordinal())) {
                startFragmentWithStacking(LogbooksFragment.create(DocumentType.DVIR));
            } else {
                mDvirsTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.main_white));
                mDvirsImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dvirs));
                DialogHelper.showAlert(getContext(), getString(R.string.dialog_upgrade_required_title), getString(R.string.dialog_upgrade_required_message));
            }

        }
    };
    /**
     * Same flow as the DVIR row, gated on the DAILY_DOCUMENTS ordinal. Here the alert is shown
     * before the highlight is reverted.
     */
    private OnClickListener mOnDocs = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mDailyDocsTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.main_orange));
            mDailyDocsImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.daily_docs_hover));
            if (RulesHolder.getInstance().getSubscriptions().contains(SubscriptionStatus.DAILY_DOCUMENTS.ordinal())) {
                startFragmentWithStacking(LogbooksFragment.create(DocumentType.DAILY_DOC));
            } else {
                DialogHelper.showAlert(getContext(), getString(R.string.dialog_upgrade_required_title), getString(R.string.dialog_upgrade_required_message));
                mDailyDocsTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.main_white));
                mDailyDocsImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.daily_docs));
            }
        }
    };
    /**
     * The icon is tinted with a color filter instead of being swapped for a hover drawable like
     * the other rows.
     */
    private OnClickListener mOnSendLogs = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mSendLogsTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.main_orange));
            mSendLogsImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_orange));
            startFragmentWithStacking(InspectionsSendByEmailFragment.create(DocumentType.DAILY_LOG));
        }
    };

    private OnClickListener mShowInstructionManual = new OnClickListener() {
        @Override
        public void onClick(View v) {
            copyReadAssets();
        }
    };

    /**
     * Writes the locale-specific manual PDF from the assets folder into the external manual
     * folder, then launches a viewer. Any exception during the copy logs an error and returns
     * before a viewer is started.
     */
    private void copyReadAssets() {
        AssetManager assetManager = getActivity().getAssets();

        InputStream in = null;
        OutputStream out = null;
        File fileManual = null;

        File manualFolderFiles = new File(Environment.getExternalStorageDirectory() + mManualFolderPath);

        try {
            // If mkdirs fails, the later createNewFile or FileOutputStream call throws, and the
            // catch below ends the method.
            if (!manualFolderFiles.exists()) {
                manualFolderFiles.mkdirs();
            }

            // Locale.toString gives language_COUNTRY, so es_MX selects the Spanish PDF. A plain
            // "es" locale, or es_AR, falls to the English file. The same test is repeated below so
            // that the asset name matches this file name.
            if (Locale.getDefault().toString().equalsIgnoreCase("es_ES") || Locale.getDefault().toString().equalsIgnoreCase("es_US") || Locale.getDefault().toString().equalsIgnoreCase("es_MX")) {
                fileManual = new File(manualFolderFiles, "Manual&CardSpanish.pdf");
            } else {
                fileManual = new File(manualFolderFiles, "Manual&Card.pdf");
            }


            // An existing file is left in place here and then overwritten by the stream below.
            if (!fileManual.exists()) {
                fileManual.createNewFile();
            }

            if (Locale.getDefault().toString().equalsIgnoreCase("es_ES") || Locale.getDefault().toString().equalsIgnoreCase("es_US") || Locale.getDefault().toString().equalsIgnoreCase("es_MX")) {
                in = assetManager.open("instruction_manual/Manual&CardSpanish.pdf");
            } else {
                in = assetManager.open("instruction_manual/Manual&Card.pdf");
            }


            // Append is false, so each tap replaces the previous copy with the full asset
            // contents.
            out = new FileOutputStream(fileManual, false);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            String TAG_TEMP = "tag";
            Log.e(TAG_TEMP, "Could not copy the instruction manual", e);
            return;
        }

        if (fileManual != null) {

            if (fileManual.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority is the package name plus ".fileprovider". getUriForFile throws if
                // no provider with that authority covers this path.
                Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", fileManual);
                intent.setDataAndType(uri, "application/pdf");
                // Without this flag, the receiving viewer app could not read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("tag", "No application available to view the instruction manual", e);
                }
            }
        }

    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1. Only the bytes actually read are
     * written, so for a 2500-byte asset the chunks are 1024, 1024 and 452. The caller owns and
     * closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
