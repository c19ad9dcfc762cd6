/*
 * Screen for entering the details of a captured document image and saving them as an EldDocument
 * row. create packs the category and file name into arguments. onCreate unpacks them, finds the
 * image thumbnail and takes the current calendar. onCreateView shows the date, shows or hides the
 * customer fields by category, and starts a geo lookup whose result fills the location field. The
 * save listener reads the fields, inserts the row, broadcasts a force-send action and goes back.
 * The side menu stays disabled while the screen is started.
 */
package com.syrabex.gorillatracks.driverscreens.documents;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatrack.model.network.DocumentCategory;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GetGeoInfoTask;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.CustomEditText;

import io.reactivex.observers.ResourceObserver;

import java.sql.SQLException;
import java.util.Calendar;

public class DocumentCreateFragment extends ContentFragment {

    /**
     * Argument keys written by create and read back in onCreate.
     */
    private static final String FILENAME = "filename";
    private static final String CATEGORY = "category";
    private Uri mThumbUri;
    private String mFileName;
    private DocumentCategory mCategory;
    /**
     * Captured once in onCreate, so the saved date and minutes match what the screen shows, not
     * the moment of saving.
     */
    private Calendar mDate;

    private CustomEditText mLocation;

    /**
     * Both fields are set only for DELIVERY_RECEIPT. For other categories they stay null and save
     * stores null for them.
     */
    private EditText mCustomerName;
    private EditText mCustomerJob;

    /**
     * back() runs only after the insert succeeds. If create throws SQLException, the screen
     * stays open and the user is told that the document was not saved.
     */
    private View.OnClickListener mSave = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String location = getStringFromEditText(mLocation);
                String customerName = getStringFromEditText(mCustomerName);
                String customerJob = getStringFromEditText(mCustomerJob);

                // The date string and the minute of day both come from mDate. The time zone is the
                // last one kept in preferences.
                EldDocument eldDocument = new EldDocument(mCategory, mFileName,
                        DateFormatter.getFormattedDate(mDate),
                        RulesHolder.getMinutes(mDate),
                        new PreferencesHelper(getActivity()).getLastTimeZone(),
                        location,
                        RulesHolder.getInstance().getCurrentUser(),
                        customerName,
                        customerJob);

                DatabaseProvider.getInstance().getEldDocumentDao().create(eldDocument);

                // The force-send broadcast goes out only after the insert has returned without an
                // exception.
                getActivity().sendBroadcast(new Intent(DriverActivity.ACTION_FORCE_SEND_DATA));
                back();

            } catch (SQLException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "The document could not be saved.", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Returns null when the field was never bound, so the document can be built for every
     * category.
     */
    private String getStringFromEditText(EditText editText){
        return editText == null ? null : editText.getText().toString();
    }

    public static DocumentCreateFragment create(DocumentCategory doc, String fileName) {
        DocumentCreateFragment result = new DocumentCreateFragment();
        Bundle args = new Bundle();
        // The category travels as its enum name. onCreate turns it back with valueOf, which throws
        // IllegalArgumentException for a name with no matching constant.
        args.putString(CATEGORY, doc.name());
        args.putString(FILENAME, fileName);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mCategory = DocumentCategory.valueOf(getArguments().getString(CATEGORY));
        // The thumbnail is looked up from the same file name that is later stored in the document.
        this.mThumbUri = FilesHelper.getImageThumb(getActivity(), getArguments().getString(FILENAME));
        this.mFileName = getArguments().getString(FILENAME);
        this.mDate = RulesHolder.getInstance().getCalendar();
    }

    @Override
    public int getTitle() {
        return R.string.fragment_documents_create_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_create_document, container, false);
        ImageView imgDocument = (ImageView) result.findViewById(R.id.img_document);
        imgDocument.setImageURI(mThumbUri);

        // Minute of day for the time label, e.g. 14:35 gives 14 * 60 + 35 = 875.
        int currentMin = mDate.get(Calendar.HOUR_OF_DAY) * 60 + mDate.get(Calendar.MINUTE);

        String formattedDate = String.format("%s %s, %s", mDate.get(Calendar.YEAR),
                DateFormatter.getFormattedDate(mDate, getContext()),
                DateFormatter.getFormattedTime(currentMin));
        ((TextView)result.findViewById(R.id.txt_date)).setText(formattedDate);
        mLocation = (CustomEditText) result.findViewById(R.id.edit_location);

        // Only delivery receipts keep the customer name and job inputs. Other categories hide both
        // rows.
        if (mCategory.equals(DocumentCategory.DELIVERY_RECEIPT)) {
            mCustomerName = (EditText) result.findViewById(R.id.edit_customer_name);
            mCustomerJob = (EditText) result.findViewById(R.id.edit_job_name);
        } else {
            result.findViewById(R.id.layout_customer_name).setVisibility(View.GONE);
            result.findViewById(R.id.layout_customer_job).setVisibility(View.GONE);
        }

        result.findViewById(R.id.btn_save_doc).setOnClickListener(mSave);

        // The progress indicator stays until the geo observer receives a value, an error or
        // completion, and each of these hides it.
        showProgress();

        addSubscription(GetGeoInfoTask.createTask(getActivity()), getOnLocationObserver());
        return result;
    }

    private ResourceObserver<? super GetGeoInfoTask.GeoAddress> getOnLocationObserver() {
        return new ResourceObserver<GetGeoInfoTask.GeoAddress>() {
            @Override
            public void onNext(GetGeoInfoTask.GeoAddress geoAddress) {
                hideProgress();

                // The address is turned into a location string and put in the location field.
                String currentLocation = RulesHolder.getLocationFromAddress(geoAddress.value);
                mLocation.setText(currentLocation);
            }

            @Override
            public void onError(Throwable e) {
                // On failure the location field keeps whatever it held.
                hideProgress();
            }

            @Override
            public void onComplete() {
                hideProgress();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // The menu is disabled from onStart until onStop turns it back on.
        setMenuEnabled(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuEnabled(true);
    }
}
