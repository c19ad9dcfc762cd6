/*
 * Uploads each unsigned inspection with its local files, then removes older synced inspections and
 * refreshes documents. For each unsigned inspection, the database row is converted to the network
 * model, files that exist on disk are attached, a missing location is filled in, and the result is
 * sent. When an id comes back, the row is marked through singAndSend, saved, and its files are
 * deleted. One Boolean per unsigned inspection reports whether an id came back, and onComplete
 * follows the cleanup. The two create overloads differ only in that one wraps a single inspection
 * as a one-element list.
 */
package com.syrabex.gorillatracks.driverscreens.inspections.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionType;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.SyncDataUtils;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncInspectionsTask implements ObservableOnSubscribe<Boolean> {

    private Context                 mContext;
    private List<Inspection> mInspectionsToSync;
    private final String mLocation;

    public SyncInspectionsTask(Context context, List<Inspection> inspections, String location) {
        mInspectionsToSync = inspections;
        mContext = context;
        mLocation = location;
    }

    public static Observable<Boolean> create(Context context, List<Inspection> inspections, String location){
        return Observable.create(new SyncInspectionsTask(context, inspections, location));
    }
    public static Observable<Boolean> create(Context context, Inspection inspections, String location){
        return Observable.create(new SyncInspectionsTask(context, Collections.singletonList(inspections), location));
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
        syncInspections(e, mLocation);
    }

    /**
     * Signed inspections are skipped with no emission, so an empty or all-signed list yields only
     * onComplete after the cleanup runs.
     */
    private void syncInspections(Emitter<? super Boolean> emitter, String location) {
        for(Inspection inspection: mInspectionsToSync){
            if(!inspection.isSigned()){
                com.syrabex.gorillatrack.model.network.Inspection inspectionToSend =
                        com.syrabex.gorillatrack.model.network.Inspection.createFromDB(inspection, new PreferencesHelper(mContext).getLastTimeZone());
                Set<String> fileNames = com.syrabex.gorillatrack.model.network.Inspection.getAllFilesList(inspection);
                Map<String, File> fileList = new HashMap<>();
                for(String file:fileNames){
                    File f = FilesHelper.getFileByName(mContext, file);
                    // Names with no file on disk are left out, so the upload carries only files
                    // that exist.
                    if(f.exists()) {
                        fileList.put(file, f);
                    }
                }
                String inspectionLoc = inspectionToSend.getmGeocodedLocation();
                // Only a null or empty geocoded location is replaced by the caller's location; an
                // existing one is kept.
                boolean needLocation = (inspectionLoc == null || inspectionLoc.equals(""));
                if(needLocation) inspectionToSend.setmGeocodedLocation(location);
                String id = NetworkProvider.getProvider().getInspectionService()
                        .sendInspection(inspectionToSend, fileList);
                // A null id leaves the row unsigned and its files on disk, so it stays in the set
                // of unsigned inspections for a later run.
                if (id != null) {
                    inspection.singAndSend(id);
                    try {
                        // The files below are deleted whether or not this update succeeds.
                        DatabaseProvider.getInstance().getInspectionDao().update(inspection);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    for(String f: Inspection.getAllFilesList(inspection)) {
                        FilesHelper.deleteFile(mContext, f);
                    }
                }
                emitter.onNext(id != null);
            }
        }
        try {
            // Fetches DOT inspections that already have an externalId; no ordering is requested,
            // so the query decides which rows come last.
            List<Inspection> dotInspections = DatabaseProvider.getInstance().getInspectionDao().queryBuilder().where()
                    .eq(
                            "type",
                            InspectionType.DOT.ordinal()).and().isNotNull(
                    "externalId").query();
            // When more than two exist, the last two in the returned list are taken out of it and
            // the rest are deleted; with five rows, three are deleted and two remain.
            if (dotInspections.size() > 2) {
                dotInspections.remove(dotInspections.size() - 1 );
                dotInspections.remove(dotInspections.size() - 1 );
                DatabaseProvider.getInstance().getInspectionDao().delete(dotInspections);
            }
            Calendar calendar = RulesHolder.getInstance().getCalendar();
            // The cutoff is seven days before the calendar's date. DVIRs that have an externalId
            // and whose day is less than the formatted cutoff string are deleted.
            calendar.add(Calendar.DAY_OF_YEAR, -7);
            String weekAgo = DateFormatter.getFormattedDate(calendar);
            List<Inspection> dvirs = DatabaseProvider.getInstance().getInspectionDao().queryBuilder().where().eq(
                    "type",
                    InspectionType.DVIR.ordinal()).and().lt("day", weekAgo).and().isNotNull("externalId").query();
            DatabaseProvider.getInstance().getInspectionDao().delete(dvirs);
            // Documents are re-synced after the pruning; a SQLException anywhere in this block
            // only prints a trace, and onComplete still follows.
            SyncDataUtils.syncDocuments(mContext);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        emitter.onComplete();
    }
}
