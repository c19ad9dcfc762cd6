/*
 * First wizard page, listing photo slots for the accident grouped into scene, truck, one group per
 * attached trailer, and other pictures. updateUI rebuilds the list from the accident's stored
 * images: filled slots show their image, and empty ones carry a Runnable that records the picked
 * slot (position plus vehicle or trailer id) in private SharedPreferences. When the camera result
 * reaches onActivityResult, the captured temp file is renamed and resized, a thumbnail is saved,
 * and a new AccidentImage is created for the remembered slot before the list is rebuilt. Because
 * the slot is kept in preferences rather than in fields, it persists outside this object between
 * the pick and the result.
 */
package com.syrabex.gorillatracks.driverscreens.accident.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.AccidentImage;
import com.syrabex.gorillatrack.model.database.Trailer;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.image.ImageModificationOptions;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.sql.SQLException;

public class PagePhotos extends WizardPage {
    /**
     * Keys for the pending slot in the preferences file named after this class; an id of 0 means
     * no vehicle or trailer.
     */
    private static final String KEY_VEHICLE = "vehicleId";
    private static final String KEY_TRAILER = "trailerId";
    private static final String KEY_POS = "pos";

    /**
     * Container that is emptied and refilled on each updateUI call.
     */
    private LinearLayout mList;

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_accident_wizard_page_photos, parent, false);
        mList = (LinearLayout) view.findViewById(R.id.lyt_photos);
        try {
            updateUI(inflater);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    protected void updateUI(LayoutInflater inflater) throws SQLException {
        // Clear the old rows first, since every section is added again below.
        mList.removeAllViews();
        // Refresh so images created since the last load, for example by onActivityResult, appear
        // in getImages().
        DatabaseProvider.getInstance().getAccidentDao().refresh(getAccident());
        // Truck slots are tied to the current user's vehicle.
        Vehicle vehicle = RulesHolder.getInstance().getCurrentUser().getVehicle();

        //Scene
        addSectionName(inflater, mList, getContext().getString(R.string.accident_group_broadview));
        addSceneItem(inflater, mList, getContext().getString(R.string.accident_field_broadview), 0);
        addSceneItem(inflater, mList, getContext().getString(R.string.accident_field_broadview_2), 1);

        //Truck
        addSectionName(inflater, mList, getContext().getString(R.string.accident_group_truck));
        addVehicleItem(inflater, mList, getContext().getString(R.string.accident_field_driver_front), 0, vehicle);
        addVehicleItem(inflater, mList, getContext().getString(R.string.accident_field_passenger_front), 1, vehicle);
        addVehicleItem(inflater, mList, getContext().getString(R.string.accident_field_driver_rear), 2, vehicle);
        addVehicleItem(inflater, mList, getContext().getString(R.string.accident_field_passenger_rear), 3, vehicle);

        //Trailer
        if (vehicle.getTrailers() != null && vehicle.getTrailers().size() > 0) {
            for (final Trailer trailer : vehicle.getTrailers()) {
                addSectionName(inflater, mList, getContext().getString(R.string.accident_group_trailer));
                addTrailerItem(inflater, mList, getContext().getString(R.string.accident_field_driver_front), 0, trailer);
                addTrailerItem(inflater, mList, getContext().getString(R.string.accident_field_passenger_front), 1, trailer);
                addTrailerItem(inflater, mList, getContext().getString(R.string.accident_field_driver_rear), 2, trailer);
                addTrailerItem(inflater, mList, getContext().getString(R.string.accident_field_passenger_rear), 3, trailer);
            }
        }

        //Other
        addSectionName(inflater, mList, getContext().getString(R.string.accident_group_other));
        addSubSectionName(inflater, mList, getContext().getString(R.string.accident_group_other_sub));
        // Other photos start at position 2 because unattached positions 0 and 1 are the two scene
        // slots. maxPos ends one past the highest other position: starting at 2, an image at 2
        // raises it to 3 and one at 5 raises it to 6, which the empty slot below then uses.
        int maxPos = 2;
        for (AccidentImage image : getAccident().getImages()) {
            // Unattached images at position 0 or 1 are scene shots and are skipped here.
            if (image.getPosition() > 1 && image.getTrailer() == null && image.getVehicle() == null) {
                addOtherPhoto(inflater, mList, getContext().getString(R.string.accident_field_photo), image);
                if (image.getPosition() >= maxPos) {
                    maxPos = image.getPosition() + 1;
                }
            }
        }
        // Exactly one empty slot is offered after the existing other photos.
        addOtherNewPhoto(inflater, mList, getContext().getString(R.string.accident_field_photo), maxPos);
    }

    /**
     * Records the next free other position with both ids 0, so the result is stored as an
     * unattached image.
     */
    private void addOtherNewPhoto(LayoutInflater inflater, LinearLayout list, String title, final int position) {
        createImageItem(inflater, list, title, null, new Runnable() {
            @Override
            public void run() {
                savePrefs(position, 0, 0);
            }
        });
    }

    /**
     * Existing other photos get no select action.
     */
    private void addOtherPhoto(LayoutInflater inflater, LinearLayout list, String title, AccidentImage image) {
        createImageItem(inflater, list, title, image, null);
    }

    private void addTrailerItem(LayoutInflater inflater, LinearLayout list, String title, final int position, final Trailer trailer) {
        AccidentImage image = null;
        // If several images match, the last one in iteration order is shown.
        for (AccidentImage img : getAccident().getImages()) {
            if (img.getTrailer() != null && img.getTrailer().getId().equals(trailer.getId())
                    && img.getPosition() == position) {
                image = img;
            }
        }
        // Only an empty slot gets a select action; a filled slot passes null.
        createImageItem(inflater, list, title, image, image == null ? new Runnable() {
            @Override
            public void run() {
                savePrefs(position, 0, trailer.getId());
            }
        } : null);
    }

    private void addVehicleItem(LayoutInflater inflater, LinearLayout list, String title, final int position, final Vehicle vehicle) {
        AccidentImage image = null;
        for (AccidentImage img : getAccident().getImages()) {
            // Matches on both vehicle id and slot position, so images of other vehicles or slots
            // are ignored.
            if (img.getVehicle() != null && img.getVehicle().getId().equals(vehicle.getId())
                    && img.getPosition() == position) {
                image = img;
            }
        }
        // Same rule as for trailers: a select action only when the slot is empty.
        createImageItem(inflater, list, title, image, image == null ? new Runnable() {
            @Override
            public void run() {
                savePrefs(position, vehicle.getId(), 0);
            }
        } : null);
    }

    private void addSceneItem(LayoutInflater inflater, LinearLayout list, String title, final int position) {
        AccidentImage image = null;
        for (AccidentImage img : getAccident().getImages()) {
            // Scene slots are images attached to neither vehicle nor trailer, at position 0 or 1.
            if (img.getTrailer() == null && img.getVehicle() == null
                    && img.getPosition() == position) {
                image = img;
            }
        }
        // Picking an empty scene slot stores both ids as 0.
        createImageItem(inflater, list, title, image, image == null ? new Runnable() {
            @Override
            public void run() {
                savePrefs(position, 0, 0);
            }
        } : null);
    }

    private void createImageItem(LayoutInflater inflater, LinearLayout list, String title, AccidentImage image, Runnable onSelect) {
        // Each row is a label plus an image area that setupImageRow configures from the image and
        // the select action.
        View item = LayoutInflater.from(getContext()).inflate(R.layout.pageitem_photo_item, list, false);
        ((TextView) item.findViewById(R.id.txt_label)).setText(title);
        setupImageRow(image, onSelect, item);
        list.addView(item);
    }

    private void savePrefs(int position, long vehicleId, long trailerId) {
        // apply() writes to disk in the background but updates the in-memory values at once, so
        // the getters below read the new slot.
        getContext().getSharedPreferences(PagePhotos.class.getName(), Context.MODE_PRIVATE).edit()
                .putInt(KEY_POS, position).putLong(KEY_VEHICLE, vehicleId).putLong(KEY_TRAILER, trailerId).apply();
    }

    private long getVehicleId() {
        // The default 0 means no vehicle was recorded, which onActivityResult treats as not
        // attached to a vehicle.
        return getContext().getSharedPreferences(PagePhotos.class.getName(), Context.MODE_PRIVATE).getLong(KEY_VEHICLE, 0l);
    }

    private long getTrailerId() {
        // The default 0 means no trailer was recorded.
        return getContext().getSharedPreferences(PagePhotos.class.getName(), Context.MODE_PRIVATE).getLong(KEY_TRAILER, 0l);
    }

    private int getPos() {
        // The default 0 matches the first scene slot.
        return getContext().getSharedPreferences(PagePhotos.class.getName(), Context.MODE_PRIVATE).getInt(KEY_POS, 0);
    }

    private void addSectionName(LayoutInflater inflater, LinearLayout list, String title) {
        TextView tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.pageitem_photo_group, list, false);
        tv.setText(title);
        list.addView(tv);
    }

    private void addSubSectionName(LayoutInflater inflater, LinearLayout list, String title) {
        TextView tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.pageitem_photo_group, list, false);
        // Same layout as a section header, but left-aligned to set the sub-heading apart.
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tv.setText(title);
        list.addView(tv);
    }

    @Override
    public boolean saveValues(boolean showErrors) {
        return true;
    }

    @Override
    public Page getPrevPage() {
        // No previous page; isFirst below marks this as the wizard's start.
        return null;
    }

    @Override
    public Page getNextPage() {
        return Page.WITNESSES;
    }

    @Override
    public boolean isFirst() {
        return true;
    }

    @Override
    public boolean isLast() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with a successful result is handled; a cancelled capture stores
        // nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The captured photo is read from this temp file and renamed to a newly generated name
            // while being resized.
            final File fullFile = FilesHelper.getFullImageTempFile(getContext());
            String newName = FilesHelper.getFileName();
            Observable<ImageModificationOptions> obs = FilesHelper.renameResizeImageFile(getContext(), fullFile, newName, new ImageModificationOptions());
            // A null observable means the resize could not be set up; no image row is created and
            // only a log entry remains.
            if (obs == null) {
                Log.e("Image resize", "failed to create image resize observable");
            } else {
                obs.subscribe(new Observer<ImageModificationOptions>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ImageModificationOptions imageModificationOptions) {
                        try {
                            FilesHelper.saveThumb(getContext(), imageModificationOptions.getImageFile().getName());
                            // Reads the slot saved when the empty row was picked. A nonzero
                            // vehicle id wins over the trailer id, and both 0 means an unattached
                            // scene or other photo.
                            int pos = getPos();
                            long vehicleId = getVehicleId();
                            long trailerId = getTrailerId();
                            if (vehicleId != 0) {
                                Vehicle vehicle = DatabaseProvider.getInstance().getVehicleDao().queryForId(vehicleId);
                                AccidentImage img = new AccidentImage(pos, getAccident(), vehicle, imageModificationOptions.getImageFile().getName());
                                // createIfNotExists inserts the image row under the remembered
                                // position.
                                DatabaseProvider.getInstance().getAccidentImageDao().createIfNotExists(img);
                            } else if (trailerId != 0) {
                                Trailer trailer = DatabaseProvider.getInstance().getTrailerDao().queryForId(trailerId);
                                AccidentImage img = new AccidentImage(pos, getAccident(), trailer, imageModificationOptions.getImageFile().getName());
                                DatabaseProvider.getInstance().getAccidentImageDao().createIfNotExists(img);
                            } else {
                                AccidentImage img = new AccidentImage(pos, getAccident(), imageModificationOptions.getImageFile().getName());
                                DatabaseProvider.getInstance().getAccidentImageDao().createIfNotExists(img);
                            }
                            // Refresh so updateUI, which runs in onComplete, sees the new image.
                            DatabaseProvider.getInstance().getAccidentDao().refresh(getAccident());

                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the list is not rebuilt, because onComplete is not called after
                        // onError.
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        try {
                            // Rebuild the list after all emissions so the filled slot shows its
                            // image and, for other photos, a new empty slot appears.
                            updateUI(LayoutInflater.from(getContext()));
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
