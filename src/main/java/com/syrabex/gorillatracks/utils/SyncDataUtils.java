/*
 * Pulls fleet data from the backend and reconciles it with the local ORMLite database: companies
 * and users, vehicles and trailers, mechanic work orders with inspections and parts, daily logs in
 * their signed, pending, reassigned, incomplete and history forms, inspection and ELD documents,
 * and driver settings. Most sync methods fetch network DTOs, turn each into a database entity
 * through its createFromNetwork factory, write it with createOrUpdate or createIfNotExists, and
 * delete local rows the server no longer returns. File downloads all pass through
 * writeFileFromLinkToTempFile, which fills one temp file that the caller then fetches again and
 * renames. Two static fields are shared across calls: the history-upload flag and a lazily built
 * Picasso instance.
 */
package com.syrabex.gorillatracks.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.app.fleetlocate.R;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.syrabex.gorillatrack.model.common.AbstractDailyLog;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DailyLogHistory;
import com.syrabex.gorillatrack.model.database.DailyLogNote;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatrack.model.database.InspectionType;
import com.syrabex.gorillatrack.model.database.Location;
import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatrack.model.database.Trailer;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatrack.model.network.Company;
import com.syrabex.gorillatrack.model.network.Document;
import com.syrabex.gorillatrack.model.network.DriverSettings;
import com.syrabex.gorillatrack.model.network.EldDocumentWithComplexType;
import com.syrabex.gorillatrack.model.network.Inspection;
import com.syrabex.gorillatrack.model.network.InspectionFile;
import com.syrabex.gorillatrack.model.network.InspectionVehicleCondition;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatrack.model.network.WorkOrder;
import com.syrabex.gorillatracks.GorillaApplication;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.remote.DailyLogPublicService;
import com.syrabex.gorillatracks.services.rules.AssetType;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.DistanceUnit;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.VehicleType;
import com.syrabex.gorillatracks.utils.exceptions.DocumentNotReadyException;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import io.reactivex.Emitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SyncDataUtils {

    /**
     * Set while a history upload thread is running so that syncHistory does not start a second
     * upload meanwhile. The upload thread clears it when it finishes, and syncHistory clears it
     * itself if reading the history records fails.
     */
    private static boolean isHistorySyncing = false;

    /**
     * Stores each co-driver DTO as a local user linked to the given vehicle. Only the map's values
     * are walked, so an empty map writes nothing. A company row is upserted only when the user has
     * a company, and the dummy vehicle is synced only inside that branch, so a user without a
     * company gets neither a company nor a dummy vehicle link.
     */
    public static void syncUsers(Map<Long, User> newCoDrivers, Vehicle vehicle) throws SQLException {
        for (User userDTO : newCoDrivers.values()) {
            Company companyDTO = userDTO.getCompany();
            Vehicle dummyVehicle = null;
            com.syrabex.gorillatrack.model.database.Company company = null;
            if (companyDTO != null) {
                if (userDTO.getmDummyVehicle() != null)
                    dummyVehicle = syncDummyVehicle(userDTO.getmDummyVehicle(), newCoDrivers);

                Company companyCopy = userDTO.getCompany();
                company = com.syrabex.gorillatrack.model.database.Company
                        .createFromNetwork(companyCopy);
                DatabaseProvider.getInstance().getCompanyDao().createOrUpdate(company);
                // Rereads the company after the upsert so the user is linked to the row as it is
                // stored rather than to the freshly built object.
                company = DatabaseProvider.getInstance().getCompanyDao().queryForId(company.getId());
            }
            com.syrabex.gorillatrack.model.database.User dbUser = com.syrabex.gorillatrack.model.database.User
                    .createFromNetwork(userDTO, company, vehicle, dummyVehicle);
            DatabaseProvider.getInstance().getUserDao().createOrUpdate(dbUser);
        }
    }

    /**
     * Makes the vehicle's stored trailers match the DTO's list: every DTO trailer is upserted and
     * its id recorded, then each stored trailer of the vehicle whose id is not in that set is
     * deleted. Example: DTO trailers 1 and 2 with stored trailers 1, 2 and 3 upserts 1 and 2 and
     * deletes 3. When the DTO has no trailer list the id set stays empty, so all the vehicle's
     * stored trailers are removed.
     */
    public static void syncTrailers(com.syrabex.gorillatrack.model.network.Vehicle vehicleDTO,
                                    Vehicle vehicle) throws SQLException {
        Set<Long> trailerIds = new HashSet<>();
        Dao<Trailer, Long> trailerDao = DatabaseProvider.getInstance().getTrailerDao();
        if (vehicleDTO.getTrailers() != null) {
            for (com.syrabex.gorillatrack.model.network.Trailer trailer : vehicleDTO.getTrailers()) {
                trailerIds.add(trailer.getId());
                Trailer trailerDB = Trailer.createFromNetwork(trailer, vehicle);
                trailerDao.createOrUpdate(trailerDB);
            }
        }

        // Reloads the vehicle so its trailer collection is read after the upserts above.
        // Reassigning the parameter only changes this local reference; the caller's object is
        // untouched.
        vehicle = DatabaseProvider.getInstance().getVehicleDao().queryForId(vehicle.getId());
        if (vehicle.getTrailers().size() > 0) {
            // Ids are gathered first and deleted in a second loop, so no row is removed while the
            // foreign collection is still being iterated.
            Set<Long> trailerIdsForDelete = new HashSet<>();
            for (Trailer trailer : vehicle.getTrailers().getWrappedIterable()) {
                if (!trailerIds.contains(trailer.getId())) {
                    trailerIdsForDelete.add(trailer.getId());
                }
            }

            for (Long trailerId : trailerIdsForDelete) {
                trailerDao.deleteById(trailerId);
            }
        }
    }

    /**
     * Saves the DTO's signature in preferences as the current signature; getSignature reads the
     * same preference back.
     */
    public static void syncUserSignature(User userDto, Context context) {
        PreferencesHelper helper = new PreferencesHelper(context);
        helper.setCurrentSignature(userDto.getSignature());
    }

    public static String getSignature(Context context) {
        PreferencesHelper helper = new PreferencesHelper(context);
        return helper.getCurrentSignature();
    }


    /**
     * Upserts the mechanic's company when present and then the mechanic user, refreshing each from
     * the database, and returns the stored user. The user is created with no vehicle and no dummy
     * vehicle; syncVehiclesOfMechanic links vehicles to it afterwards.
     */
    public static com.syrabex.gorillatrack.model.database.User syncMechanic(User userDTO) throws SQLException {
        com.syrabex.gorillatrack.model.database.Company currentCompanyDB = null;
        if (userDTO.getCompany() != null) {
            currentCompanyDB = com.syrabex.gorillatrack.model.database.Company.createFromNetwork(userDTO
                    .getCompany());
            DatabaseProvider.getInstance().getCompanyDao().createOrUpdate(currentCompanyDB);
            DatabaseProvider.getInstance().getCompanyDao().refresh(currentCompanyDB);
        }
        com.syrabex.gorillatrack.model.database.User current = com.syrabex.gorillatrack.model.database.User.createFromNetwork(userDTO, currentCompanyDB, null, null);
        DatabaseProvider.getInstance().getUserDao().createOrUpdate(current);
        DatabaseProvider.getInstance().getUserDao().refresh(current);
        return current;
    }

    /**
     * Upserts each vehicle the mechanic has, owned by the stored mechanic, reconciles its
     * trailers, then stores its co-drivers linked to that vehicle. A null vehicle array ends the
     * call at once. The co-driver map is new for each vehicle, so a co-driver listed under two
     * vehicles is written once per vehicle, the later write replacing the earlier one.
     */
    public static void syncVehiclesOfMechanic(User userDTO, com.syrabex.gorillatrack.model.database.User current) throws SQLException {
        com.syrabex.gorillatrack.model.network.Vehicle[] assets = userDTO.getMechanicVehicles();
        if (assets == null) {
            return;
        }
        for (com.syrabex.gorillatrack.model.network.Vehicle vehicleDTO : assets) {
            Map<Long, User> newCoDrivers = new HashMap<>();
            Vehicle vehicle = Vehicle.createFromNetwork(vehicleDTO, current);

            DatabaseProvider.getInstance().getVehicleDao().createOrUpdate(vehicle);
            syncTrailers(vehicleDTO, vehicle);

            if (vehicleDTO == null || vehicleDTO.getCoDrivers() == null) {
                continue;
            }
            // Deduplicates co-drivers by id; the first DTO seen for an id is the one kept.
            for (User coDriverDto : vehicleDTO.getCoDrivers()) {
                if (!newCoDrivers.containsKey(coDriverDto.getId())) {
                    newCoDrivers.put(coDriverDto.getId(), coDriverDto);
                }
            }

            syncUsers(newCoDrivers, vehicle);
        }
    }

    /**
     * Fetches the mechanic's current work orders, deletes stored orders (and their inspections)
     * the server no longer lists, then for each order with a service type either creates it with
     * its inspection and parts or updates the stored copy field by field. Each processed id is
     * pushed to the emitter so a subscriber can follow progress. Orders without a service type are
     * skipped and not emitted. A null response leaves the database untouched.
     */
    public static void syncWorkOrders(com.syrabex.gorillatrack.model.database.User user, Context context, Emitter<? super Long> emitter) throws SQLException {
        // Unlike syncWorkOrdersByStatus, this call is not wrapped in a try, so anything it throws
        // reaches the caller.
        WorkOrder[] workOrders = NetworkProvider.getProvider().getWorkOrderService().getNewWorkOrders();
        if (workOrders == null)
            return;
        // Runs before the create-or-update loop, so stale orders are gone before the remaining
        // ones are matched against the database.
        deleteExistedInspections(user, workOrders);
        for (WorkOrder workOrderDTO : workOrders) {
            if (workOrderDTO.getServiceType() != null) {
                com.syrabex.gorillatrack.model.database.WorkOrder workOrderDB = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(workOrderDTO.getId());
                if (isItNewWorkOrder(workOrderDB)) {
                    createNewInspection(user, context, workOrderDTO);
                } else {
                    checkFieldsUpdate(workOrderDB, workOrderDTO, context);
                }
                if (workOrderDTO.getId() != null) {
                    emitter.onNext(workOrderDTO.getId());
                }
            }
        }
    }

    /**
     * Same create-or-update pass as syncWorkOrders but limited to one state, fetched through
     * executeCall. Any exception from the call is swallowed and leaves the array null, which ends
     * the method. Stored orders missing from this single-state response are left in place, because
     * no deletion step runs here.
     */
    public static void syncWorkOrdersByStatus(com.syrabex.gorillatrack.model.database.User user, Context context, Emitter<? super Long> emitter, WorkOrderState state) throws SQLException {

        WorkOrder[] workOrders = null;
        try {
            workOrders = NetworkProvider.getProvider()
                    .executeCall(NetworkProvider.getProvider().getWorkOrderService().getWorkOrdersByStatus(state.name()));
        } catch (Exception ignored) {

        }

        if (workOrders == null)
            return;

        for (WorkOrder workOrderDTO : workOrders) {
            if (workOrderDTO.getServiceType() != null) {
                com.syrabex.gorillatrack.model.database.WorkOrder workOrderDB = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(workOrderDTO.getId());
                if (isItNewWorkOrder(workOrderDB)) {
                    createNewInspection(user, context, workOrderDTO);
                } else {
                    checkFieldsUpdate(workOrderDB, workOrderDTO, context);
                }
                if (workOrderDTO.getId() != null) {
                    emitter.onNext(workOrderDTO.getId());
                }
            }
        }
    }

    /**
     * Copies changed values from the DTO onto the stored work order and writes it, then reconciles
     * parts separately. Returns early when there is no stored row or the ids differ. The cost and
     * text helpers also return true when the stored value is null or differs from a null DTO
     * value, so such fields can be overwritten with null, while dates and the state follow their
     * own rules below.
     */
    private static void checkFieldsUpdate(com.syrabex.gorillatrack.model.database.WorkOrder workOrderDB, WorkOrder workOrderDTO, Context context) {
        if (workOrderDB == null) {
            return;
        }

        if (!workOrderDB.getId().equals(workOrderDTO.getId())) {
            return;
        }

        Double cost = workOrderDTO.getCost();

        // Example: stored cost 12.5 and DTO cost 15.0 updates to 15.0; stored 5.0 and DTO null
        // also updates, clearing the cost.
        if (shouldUpdateCost(cost, workOrderDB.getCost())) {
            workOrderDB.setCost(cost);
        }

        Double laborCost = workOrderDTO.getLabourCost();

        if (shouldUpdateCost(laborCost, workOrderDB.getLabourCost())) {
            workOrderDB.setLabourCost(laborCost);
        }

        Double partsCost = workOrderDTO.getPartsCost();
        if (shouldUpdateCost(partsCost, workOrderDB.getPartsCost())) {
            workOrderDB.setPartsCost(partsCost);
        }

        // Enum constants compare by identity, so the state is written only when fromString yields
        // a different constant from the stored one.
        WorkOrderState newState = WorkOrderState.fromString(workOrderDTO.getState());
        if (workOrderDB.getState() != newState) {
            workOrderDB.setState(newState);
        }

        // if dates are set
        String beginDate = workOrderDTO.getBeginDate();
        String endDate = workOrderDTO.getEndDate();

        // Dates compare ignoring case and a null DTO date is skipped, so, unlike the text fields
        // further down, a missing date never clears the stored one.
        if (beginDate != null && !beginDate.equalsIgnoreCase(workOrderDB.getBeginDate())) {
            workOrderDB.setBeginDate(beginDate);
        }

        if (endDate != null && !endDate.equalsIgnoreCase(workOrderDB.getEndDate())) {
            workOrderDB.setEndDate(endDate);
        }

        // Note, concern, cause, correction and mileage all go through shouldUpdateText, so a null
        // DTO value replaces stored text.
        if (shouldUpdateText(workOrderDTO.getNote(), workOrderDB.getNote())) {
            workOrderDB.setNote(workOrderDTO.getNote());
        }

        if (shouldUpdateText(workOrderDTO.getConcern(), workOrderDB.getConcern())) {
            workOrderDB.setConcern(workOrderDTO.getConcern());
        }

        if (shouldUpdateText(workOrderDTO.getCause(), workOrderDB.getCause())) {
            workOrderDB.setCause(workOrderDTO.getCause());
        }

        if (shouldUpdateText(workOrderDTO.getCorrection(), workOrderDB.getCorrection())) {
            workOrderDB.setCorrection(workOrderDTO.getCorrection());
        }

        if (shouldUpdateText(workOrderDTO.getMileage(), workOrderDB.getMileage())) {
            workOrderDB.setMileage(workOrderDTO.getMileage());
        }
        // When the inspection report link differs from the stored one, the previously downloaded
        // PDF is deleted and the stored file name cleared, so no local file stays attached to the
        // new link.
        if (workOrderDTO.getInspection() != null && shouldUpdateReportPDFLink(workOrderDTO.getInspection().getLink(), workOrderDB.getInspectionPdfLink())) {
            File oldPdf = FilesHelper.getFileByName(context, workOrderDB.getInspectionPdf());
            if (oldPdf.exists()) {
                oldPdf.delete();
            }
            workOrderDB.setInspectionPdfLink(workOrderDTO.getInspection().getLink());
            workOrderDB.setInspectionPdf(null);
        }


        // The order row is written before the parts step; a SQL failure here is only logged and
        // parts are still processed.
        try {
            DatabaseProvider.getInstance().getWorkOrderDao().update(workOrderDB);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Parts are replaced as a whole: every stored part of this order is deleted by its
        // idWorkOrder column, each DTO part is recreated and linked to the stored order, and the
        // order is refreshed so its parts collection shows the new rows. Nothing runs when the DTO
        // has no parts, so an empty DTO list never clears stored parts.
        if (shouldUpdateParts(workOrderDTO.getParts(), workOrderDB.getParts())) {
            if (workOrderDTO.getParts() != null && workOrderDTO
                    .getParts().length > 0) {
                try {
                    QueryBuilder<PartDetails, Long> builderParts = DatabaseProvider.getInstance().getPartsDao().queryBuilder();
                    // The DTO id equals the stored id here, because checkFieldsUpdate returned
                    // earlier when they differed.
                    List<PartDetails> dbParts = builderParts.where().eq("idWorkOrder", workOrderDTO.getId()).query();
                    for (PartDetails part : dbParts) {
                        DatabaseProvider.getInstance().getPartsDao().delete(part);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                for (com.syrabex.gorillatrack.model.network.PartDetails part : workOrderDTO
                        .getParts()) {
                    try {
                        PartDetails partDB = PartDetails.createFromNetwork(part);
                        partDB.setWorkorder(workOrderDB);
                        DatabaseProvider.getInstance().getPartsDao().createIfNotExists(partDB);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    DatabaseProvider.getInstance().getWorkOrderDao().refresh(workOrderDB);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty DTO array and true when no stored collection exists.
     * Otherwise it returns true as soon as a DTO part has no stored part with the same part id, or
     * has one with a different quantity. Example: DTO parts A with quantity 2 and B with quantity
     * 1 against stored A with quantity 2 gives true because B is missing. Stored parts the DTO no
     * longer lists do not by themselves trigger an update.
     */
    private static boolean shouldUpdateParts(com.syrabex.gorillatrack.model.network.PartDetails[] partsDTO,
                                             ForeignCollection<PartDetails> partsDB) {
        if (partsDTO == null || (partsDTO != null && partsDTO.length == 0)) {
            return false;
        }

        if (partsDB == null || (partsDTO != null && partsDTO.length == 0)) {
            return true;
        }

        boolean isUpdate = false;
        for (com.syrabex.gorillatrack.model.network.PartDetails partDTO : partsDTO) {
            boolean isExistsInDb = false;
            for (PartDetails partDB : partsDB) {
                if (partDTO.getId() != null && partDTO.getId().equals(partDB.getPartId())) {
                    if (partDTO.getPartQuantity() != partDB.getPartQuantity()) {
                        isUpdate = true;
                    }
                    isExistsInDb = true;
                }
            }
            if (!isExistsInDb) {
                isUpdate = true;
            }
            if (isUpdate) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the stored cost is null or not equal to the DTO value. Double.equals compares
     * exact values, so 10.0 against 10.0 gives false while 10.0 against 10.00001 gives true.
     */
    private static boolean shouldUpdateCost(Double dto, Double db) {
        if (db == null || !db.equals(dto)) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as shouldUpdateCost applied to the report link: a null stored link or any
     * difference, including a null DTO link, counts as a change.
     */
    private static boolean shouldUpdateReportPDFLink(String dto, String db) {
        if (db == null || !db.equals(dto)) {
            return true;
        }
        return false;
    }

    /**
     * Same rule for text fields: a null stored value or any difference returns true, and the
     * comparison is case-sensitive, unlike the date check above.
     */
    private static boolean shouldUpdateText(String dto, String db) {
        if (db == null || !db.equals(dto)) {
            return true;
        }
        return false;
    }

    private static boolean isItNewWorkOrder(com.syrabex.gorillatrack.model.database.WorkOrder workOrderDB, WorkOrder workOrderDTO) {
        return workOrderDB == null && (workOrderDTO.getInspection() != null && (workOrderDTO.getInspection().getIdVehicle() != null || workOrderDTO.getIdVehicle() != null));
    }

    /**
     * Builds local records for a work order not yet stored. It resolves the asset — a vehicle when
     * the unit type matches the vehicle asset type ignoring case, otherwise a trailer when a
     * trailer id is present — creating the asset row if missing, then stores the inspection with
     * its conditions and files, the work order and its parts. A vehicle order returns early when
     * it has no inspection or no vehicle id on either the order or its inspection.
     */
    private static void createNewInspection(com.syrabex.gorillatrack.model.database.User user, Context context, WorkOrder workOrderDTO) throws SQLException {

        Inspection inspectionDTO = workOrderDTO.getInspection();
        com.syrabex.gorillatrack.model.database.Vehicle asset = null;
        Trailer trailer = null;
        //If asset of work order is vehicle
        if (workOrderDTO.getUnitType() != null && !"".equals(workOrderDTO.getUnitType()) && workOrderDTO.getUnitType().equalsIgnoreCase(AssetType.VEHICLE.getValue())) {
            if (workOrderDTO.getInspection() == null) {
                return;
            }
            if (workOrderDTO.getIdVehicle() == null && workOrderDTO.getInspection().getIdVehicle() == null) {
                return;
            }

            // The order's own vehicle id takes precedence; the inspection's vehicle id is the
            // fallback.
            Long vehicleId = workOrderDTO.getIdVehicle() != null ? workOrderDTO.getIdVehicle() : workOrderDTO.getInspection().getIdVehicle();
            asset = DatabaseProvider.getInstance().getVehicleDao().queryForId(vehicleId);
            if (asset == null) {
                // A missing vehicle is built from the vehicle embedded in the work order DTO and
                // upserted before the inspection refers to it.
                asset = Vehicle.createFromNetwork(workOrderDTO.getVehicle(), context);
                DatabaseProvider.getInstance().getVehicleDao().createOrUpdate(asset);
            }
        } else if (workOrderDTO.getTrailerId() != null) {
            //If asset of work order is trailer
            trailer = DatabaseProvider.getInstance().getTrailerDao().queryForId(workOrderDTO.getTrailerId());
            if (trailer == null) {
                // A trailer created here has no owning vehicle, since null is passed as the
                // vehicle.
                trailer = Trailer.createFromNetwork(workOrderDTO.getTrailer(), null);
                DatabaseProvider.getInstance().getTrailerDao().createOrUpdate(trailer);
            }
        }
        // Checked after the asset step, so a trailer order without an inspection still has its
        // trailer stored before returning.
        if (inspectionDTO == null) {
            return;
        }
        // Inspections arriving without a type default to ADHOC; the DTO itself is changed, so the
        // default is also what createFromNetwork sees.
        if (inspectionDTO.getType() == null) {
            inspectionDTO.setType(InspectionType.ADHOC.name());
        }

        com.syrabex.gorillatrack.model.database.Inspection inspection = com.syrabex.gorillatrack.model.database.Inspection
                .createFromNetwork(inspectionDTO, asset, user);
        // The argument is the work order id with a leading minus sign, so order 42 gives "-42"; it
        // is called before the insert so whatever it sets on the inspection is saved with the row.
        inspection.singAndSend("-" + workOrderDTO.getId());
        // createIfNotExists returns the already stored row when one with the same id exists, and
        // the refresh loads the stored state before conditions are linked to it.
        inspection = DatabaseProvider.getInstance().getInspectionDao().createIfNotExists(inspection);
        DatabaseProvider.getInstance().getInspectionDao().refresh(inspection);

        if (inspectionDTO.getConditions() != null) {
            for (InspectionVehicleCondition vehicleConditionDTO : inspectionDTO.getConditions()) {
                com.syrabex.gorillatrack.model.database.InspectionVehicleCondition condition = com.syrabex.gorillatrack.model.database.InspectionVehicleCondition.createFromNetwork(vehicleConditionDTO, inspection);
                com.syrabex.gorillatrack.model.database.InspectionVehicleCondition conditionCreated = DatabaseProvider.getInstance().getInspectionVehicleConditionDao().createIfNotExists(condition);
                DatabaseProvider.getInstance().getInspectionVehicleConditionDao().refresh(conditionCreated);
                // Condition files are saved against the condition only; the inspection argument to
                // saveInspectionFiles is null.
                if (vehicleConditionDTO.getFiles() != null) {
                    saveInspectionFiles(vehicleConditionDTO.getFiles(), null, conditionCreated, context);
                }
            }
        }

        // The order is created with the stored inspection, trailer and vehicle; for a vehicle
        // order the trailer is null, and for a trailer order the vehicle is null.
        com.syrabex.gorillatrack.model.database.WorkOrder workOrder = com.syrabex.gorillatrack.model
                .database.WorkOrder.createFromNetwork(workOrderDTO, user, inspection, trailer, asset);
        // The report link is stored on the new order so checkFieldsUpdate can later tell when it
        // changes.
        if (inspectionDTO.getLink() != null)
            workOrder.setInspectionPdfLink(inspectionDTO.getLink());
        workOrder = DatabaseProvider.getInstance().getWorkOrderDao().createIfNotExists(workOrder);
        DatabaseProvider.getInstance().getWorkOrderDao().refresh(workOrder);
        // Each part is inserted in its own try, so one failing part is logged and the rest are
        // still stored; the refresh afterwards loads the parts collection.
        if (workOrderDTO.getParts() != null && workOrderDTO
                .getParts().length > 0) {
            for (com.syrabex.gorillatrack.model.network.PartDetails part : workOrderDTO
                    .getParts()) {
                try {
                    PartDetails partDB = PartDetails.createFromNetwork(part);
                    partDB.setWorkorder(workOrder);
                    DatabaseProvider.getInstance().getPartsDao().createIfNotExists(partDB);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            try {
                DatabaseProvider.getInstance().getWorkOrderDao().refresh(workOrder);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes every stored work order of this mechanic whose id is missing from the server list,
     * together with each one's linked inspection. Example: stored orders 1, 2 and 3 with server
     * orders 2 and 3 deletes order 1 and its inspection. An empty server array selects all the
     * mechanic's stored orders for deletion.
     */
    private static void deleteExistedInspections(com.syrabex.gorillatrack.model.database.User user, WorkOrder[] workOrders) throws SQLException {
        List<com.syrabex.gorillatrack.model.database.WorkOrder> workOrdersDBList = DatabaseProvider.getInstance().getWorkOrderDao().queryForEq("idMechanic", user.getId());
        List<com.syrabex.gorillatrack.model.database.WorkOrder> workOrdersToRemove = new LinkedList<>();
        for (com.syrabex.gorillatrack.model.database.WorkOrder workOrderDB : workOrdersDBList) {
            boolean workOrderNotRemoved = false;
            for (WorkOrder workOrderDTO : workOrders) {
                // Each DTO must carry an id, because equals is called on it; a stored order is
                // kept when any DTO id matches.
                if (workOrderDTO.getId().equals(workOrderDB.getId())) {
                    workOrderNotRemoved = true;
                }
            }
            if (!workOrderNotRemoved) {
                workOrdersToRemove.add(workOrderDB);
            }

        }

        List<com.syrabex.gorillatrack.model.database.Inspection> inspectionsToRemove = new LinkedList<>();
        for (com.syrabex.gorillatrack.model.database.WorkOrder workOrderToRemove : workOrdersToRemove) {
            com.syrabex.gorillatrack.model.database.Inspection inspection = workOrderToRemove.getInspection();
            if (inspection != null) {
                inspectionsToRemove.add(inspection);
            }
        }

        // Work orders are deleted before the inspections they reference.
        DatabaseProvider.getInstance().getWorkOrderDao().delete(workOrdersToRemove);
        DatabaseProvider.getInstance().getInspectionDao().delete(inspectionsToRemove);
    }

    /**
     * For each file: rebuilds the download URL against the configured backend host, downloads it
     * into the temp file, renames that to the DTO's file name, makes a thumbnail and stores a file
     * row linked to the given inspection or condition. A download returning false stores no row,
     * and a not-ready document is logged before the loop moves on to the next file.
     */
    private static void saveInspectionFiles(InspectionFile[] filesDTO, com.syrabex.gorillatrack.model.database.Inspection inspection, com.syrabex.gorillatrack.model.database.InspectionVehicleCondition vehicleCondition, Context context) {
        for (InspectionFile fileDTO : filesDTO) {
            try {
                // The host comes from the backend.host system property, with a fixed default when
                // unset; known host prefixes are stripped from the link first, so absolute and
                // relative links both end up as that host plus the path.
                String url = System.getProperty("backend.host", "https://fleet-eld.example") + fileDTO.getLink().replace(System.getProperty("backend.host", "https://fleet-eld.example"), "").replace("https://fleet-eld.example", "").replace("https://fleet-eld.example".substring(8), "");

                if (writeFileFromLinkToTempFile(url, context)) {
                    FilesHelper.renameFile(context, FilesHelper.getFullImageTempFile(context), fileDTO.getFileName());
                    FilesHelper.saveThumb(context, fileDTO.getFileName());

                    com.syrabex.gorillatrack.model.database.InspectionFile inspectionFile = com.syrabex.gorillatrack.model.database.InspectionFile.createFromNetwork(fileDTO, inspection, vehicleCondition);
                    try {
                        DatabaseProvider.getInstance().getInspectionFileDao().createIfNotExists(inspectionFile);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } catch (DocumentNotReadyException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads a PDF and returns the local name it was renamed to, or null when the link is null
     * or the download does not succeed. A link starting with "http" (which includes "https") is
     * used as is; any other is prefixed with the backend host. A 202 response surfaces as
     * DocumentNotReadyException for the caller to handle.
     */
    public static String downloadPdf(Context context, String link) throws DocumentNotReadyException {
        if (link == null) {
            return null;
        }

        String fileName = null;
        String url = link.startsWith("http") ? link : System.getProperty("backend.host", "https://fleet-eld.example") + link;

        if (writeFileFromLinkToTempFile(url, context)) {
            File pdfTemp = FilesHelper.getFullImageTempFile(context);
            fileName = FilesHelper.getPdfFileName();
            FilesHelper.renameFile(context, pdfTemp, fileName);
        }

        return fileName;
    }

    /**
     * Same flow as downloadPdf, but the temp file is renamed to FilesHelper's general file name
     * instead of a PDF name.
     */
    public static String downloaImage(Context context, String link) throws DocumentNotReadyException {
        if (link == null) {
            return null;
        }

        String fileName = null;

        String url = link.startsWith("http") ? link : System.getProperty("backend.host", "https://fleet-eld.example") + link;

        if (writeFileFromLinkToTempFile(url, context)) {
            File tempImageFile = FilesHelper.getFullImageTempFile(context);
            fileName = FilesHelper.getFileName();
            FilesHelper.renameFile(context, tempImageFile, fileName);
        }

        return fileName;
    }

    /**
     * Sends an authorized GET and streams the body into the shared temp file. Returns true only
     * for a 200 response with a body that was written completely; other statuses give false except
     * 202, which throws DocumentNotReadyException. IOExceptions are logged and also give false.
     * Without a stored auth token it throws IllegalStateException before any request is made.
     */
    private static boolean writeFileFromLinkToTempFile(String url, Context context) throws DocumentNotReadyException {
        boolean writtenToDisk = false;

        // A new client is built per call and has no interceptor, so the auth and version headers
        // are added to the request directly below.
        OkHttpClient client = new OkHttpClient();
        try {
            CredentialsHelper credentialsHelper = new CredentialsHelper(context);
            String authToken = credentialsHelper.getAuthToken();

            if (authToken == null)
                throw new IllegalStateException(String.format(Locale.US, "Header: '%s' must be set before performing requests to the backend, which require authorization",
                        "FleetmgRestToken"));

            final Request request =
                    new Request.Builder()
                            .addHeader("FleetmgRestToken", authToken)
                            .addHeader("FleetmgVersion", "1")
                            .url(url)
                            .method("GET", null)
                            .build();
            // try-with-resources closes the response on every path, including non-200 statuses and
            // the 202 exception.
            try (Response response = client.newCall(request).execute()) {
                Log.d(SyncDataUtils.class.getSimpleName(), "Executing pdf download request: " + url
                        + " response status: " + response.code());

                if (response.code() == 200) {
                    if (response.body() == null)
                        return false;

                    InputStream inputStream = response.body().byteStream();

                    File tempPDFFile = FilesHelper.getFullImageTempFile(context);
                    try (FileOutputStream fileOutputStream = new FileOutputStream(tempPDFFile)) {

                        int read = 0;
                        byte[] bytes = new byte[1024];

                        // read returns -1 at end of stream; only the bytes actually read are
                        // written, so a final chunk of, say, 300 bytes writes 300 bytes and not
                        // 1024.
                        while ((read = inputStream.read(bytes)) != -1) {
                            fileOutputStream.write(bytes, 0, read);
                        }
                        inputStream.close();
                    }
                    // Reached only after the output stream closed without error; an IOException
                    // while copying skips this and the method returns false.
                    writtenToDisk = true;
                } else {
                    Log.d(SyncDataUtils.class.getSimpleName(), "status code: " + response.code());
                    if (response.code() == 202) {
                        throw new DocumentNotReadyException(url);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writtenToDisk;
    }

    /**
     * Synchronized on the class, so it never runs alongside another static synchronized method
     * here, such as syncPendingLogs. Sends today's daily log, receives the latest documents,
     * records DVIR ones as inspections, drops local-radius cycle documents, then makes the user's
     * stored documents match: stored ones with no match are deleted with their files, and
     * unmatched server ones are downloaded and stored. Returns early when the user has no vehicle,
     * today has no log, or the call fails.
     */
    public static synchronized void syncDocuments(Context context) throws SQLException {
        com.syrabex.gorillatrack.model.database.User user = RulesHolder.getInstance().getCurrentUser();
        // The current user must be non-null; a user with no vehicle gets no document sync at all.
        if (user.getVehicle() == null)
            return;
        DailyLog dailyLog = RulesHolder.getInstance().getDailyLogForToday();
        if (dailyLog == null || dailyLog.getEntries().isEmpty()) {
            dailyLog = RulesHolder.getInstance().getDailyLogForToday();
            if (dailyLog == null) {
                return;
            }
        }
        // The cycle rule from RulesHolder is filled in only when the log has none, before the log
        // is converted for the request.
        dailyLog.setCurrentCycleRuleIfNull(RulesHolder.getInstance().getCycleType());
        PreferencesHelper ph = new PreferencesHelper(context);
        // The request log is built with the last time zone and cycle type kept in preferences.
        com.syrabex.gorillatrack.model.network.DailyLog networkDailyLog = com.syrabex.gorillatrack.model.network.DailyLog.createFromDB(dailyLog, ph.getLastTimeZone(), ph.getLastCycleType());

        Document[] documentsArray = null;
        try {
            documentsArray = NetworkProvider.getProvider()
                    .executeCall(NetworkProvider.getProvider().getLastDocumentsService().getLastDocuments(networkDailyLog));
        } catch (Exception ignored) {

        }
        if (documentsArray == null) {
            return;
        }
        // Runs on the unfiltered array, so DVIR documents under local-radius cycles still become
        // inspections.
        saveInspectionDocsToDB(documentsArray);
        List<Document> documents = new LinkedList<>();

        Document[] filteredDocuments = filterCycleRule(documentsArray);
        List<com.syrabex.gorillatrack.model.database.Document> documentsDB = new LinkedList<>();
        if (user.getLastDocuments() != null) {
            documentsDB.addAll(user.getLastDocuments());
        }

        List<com.syrabex.gorillatrack.model.database.Document> documentsToRemoveDB = new LinkedList<>();
        // Both passes use Document.matches: a stored document matched by any server document is
        // kept, and a server document matching any stored one is not downloaded again.
        for (com.syrabex.gorillatrack.model.database.Document docDB : documentsDB) {
            boolean isExist = false;
            for (Document docDTO : filteredDocuments) {
                if (docDB.matches(docDTO)) {
                    isExist = true;
                }
            }
            if (!isExist) {
                documentsToRemoveDB.add(docDB);
            }
        }

        for (Document documentDTO : filteredDocuments) {
            boolean isNotExist = true;
            for (com.syrabex.gorillatrack.model.database.Document docDB : documentsDB) {
                if (docDB.matches(documentDTO)) {
                    isNotExist = false;
                }
            }
            if (isNotExist) {
                documents.add(documentDTO);
            }
        }

        // Files are deleted before their rows; the result of each file delete is not checked.
        for (com.syrabex.gorillatrack.model.database.Document docDB : documentsToRemoveDB) {
            FilesHelper.getFileByName(context, docDB.getFileName()).delete();
        }
        DatabaseProvider.getInstance().getDocumentDao().delete(documentsToRemoveDB);

        for (Document document : documents) {
            try {
                // Each download is independent: a not-ready document is logged and skipped, and a
                // null file name stores nothing, so the document stays unmatched and is tried
                // again on the next call.
                String fileName = downloadPdf(context, document.getLink());
                if (fileName != null) {
                    com.syrabex.gorillatrack.model.database.Document document1 = com.syrabex.gorillatrack.model.database.Document.createFromNetwork(document, user);
                    document1.setFileName(fileName);
                    DatabaseProvider.getInstance().getDocumentDao().createIfNotExists(document1);
                }
            } catch (DocumentNotReadyException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a local DVIR inspection for each DVIR document whose time no stored inspection
     * already has, owned by the current user and their vehicle, passing the document id as a
     * string. Documents of any other type are ignored, and SQL errors are logged per document.
     */
    private static void saveInspectionDocsToDB(Document[] documentsList) {
        if (documentsList != null) {
            QueryBuilder<com.syrabex.gorillatrack.model.database.Inspection, Long> builder = DatabaseProvider.getInstance().getInspectionDao().queryBuilder();
            for (Document documentDTO : documentsList) {
                if (documentDTO.getType().equalsIgnoreCase(InspectionType.DVIR.toString())) {
                    try {
                        // The same QueryBuilder is reused for every document; each where() call
                        // replaces the previous where clause, so conditions do not pile up between
                        // documents.
                        long count = builder.where().eq("time", documentDTO.getTime()).query().size();
                        if (count == 0) {
                            // Only types equal to DVIR ignoring case reach here, and
                            // getInspectionType also returns DVIR for other casings via its
                            // default, so the new inspection is always DVIR.
                            com.syrabex.gorillatrack.model.database.Inspection inspectionCreated = new com.syrabex.gorillatrack.model.database.Inspection(getInspectionType(documentDTO.getType()), documentDTO.getDay(), documentDTO.getTime(), RulesHolder.getInstance().getCurrentUser(), RulesHolder.getInstance().getCurrentUser().getVehicle(), String.valueOf(documentDTO.getId()));
                            com.syrabex.gorillatrack.model.database.Inspection inspection = DatabaseProvider.getInstance().getInspectionDao().createIfNotExists(inspectionCreated);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Maps an exact upper-case name to its InspectionType; any other string, including a different
     * casing, falls back to DVIR. A null type throws NullPointerException, since a switch on a
     * String calls hashCode.
     */
    private static InspectionType getInspectionType(String type) {
        InspectionType inspectionType = InspectionType.DVIR;
        switch (type) {
            case "DVIR":
                inspectionType = InspectionType.DVIR;
                break;
            case "DOT":
                inspectionType = InspectionType.DOT;
                break;
            case "ADHOC":
                inspectionType = InspectionType.ADHOC;
                break;
        }
        return inspectionType;
    }

    /**
     * Retries server deletes of ELD documents whose earlier deletion was postponed. Each id goes
     * through requestDeleteDocumentSync, which removes it from the postponed set on success and
     * keeps it there on failure. A null set from preferences ends the call.
     */
    public static void deletePendingDocumentsIfExist(Context context) {
        PreferencesHelper ph = new PreferencesHelper(context);
        Set<String> idSet = ph.getPostponedEldDocumentIds();
        if (idSet == null)
            return;

        // The ids are copied into a concurrent sorted set first, so the loop walks a stable copy
        // while each call changes the stored preference set.
        ConcurrentSkipListSet<String> pendingDeleteIds = new ConcurrentSkipListSet<>(idSet);

        for (String idToDelete : pendingDeleteIds) {
            requestDeleteDocumentSync(idToDelete, context);
        }
    }

    /**
     * Keeps documents with no cycle rule or with a rule that is not local-radius. A non-null rule
     * must be the exact name of a CycleRule constant, because valueOf throws
     * IllegalArgumentException otherwise and the whole sync call fails.
     */
    private static Document[] filterCycleRule(Document[] documents) {
        List<Document> list = new ArrayList<>();
        for (Document doc : documents) {
            if (doc.getCycleRule() == null || !CycleRule.valueOf(doc.getCycleRule()).isLocalRadius()) {
                list.add(doc);
            }
        }

        return list.toArray(new Document[list.size()]);
    }

    /**
     * Replaces non-pending local logs with signed logs from the server. It first removes every
     * non-pending log with an external id, then any remaining non-pending log of this driver on
     * one of the incoming days, then inserts all incoming logs and stores their office and
     * terminal addresses as locations. Pending logs are not touched by either query.
     */
    public static void syncLogs(Long userId, com.syrabex.gorillatrack.model.network.DailyLog[] dailyLogsDTO) throws SQLException {
        Dao<DailyLog, Long> dailyLogDao = DatabaseProvider.getInstance().getDailyLogDao();
        List<String> daysList = new LinkedList<>();
        for (com.syrabex.gorillatrack.model.network.DailyLog dailyLogDTO : dailyLogsDTO) {
            daysList.add(dailyLogDTO.getDay());
        }

        Log.d("DL", "processing signed logs from network, remove signed");
        // Removal runs before insertion, so the logs inserted below are not caught by these delete
        // queries.
        removeDailyLogWithEntriesInDb(dailyLogDao.queryBuilder().where().ne("pending", true).and().isNotNull("externalId").query());

        Log.d("DL", "processing signed logs from network, remove signed dubs");
        // Example: incoming days D1 and D2 for driver 7; a local non-pending log of driver 7 on D1
        // without an external id survived the first removal and is deleted here, leaving room for
        // the server copy.
        removeDailyLogWithEntriesInDb(dailyLogDao.queryBuilder().where().ne("pending", true).and().eq("idDriver", userId).and().in("day", daysList).query());

        Set<String> addressSet = new HashSet<>();
        Log.d("DL", "processing signed logs from network, add all logs from network to db");
        addDailyLogsWithEntriesToDb(Arrays.asList(dailyLogsDTO), addressSet);
        syncLocationNames(addressSet);
    }

    /**
     * Wraps one network log in a list and delegates. A null log, or one that reports itself as a
     * database log, throws IllegalStateException instead of being inserted.
     */
    public static void addDailyLogsWithEntriesToDb(AbstractDailyLog logs, Set<String> addressSet) throws SQLException {
        if (logs == null || !logs.isNetworkLog())
            throw new IllegalStateException("trying to insert database log, instead of network log");
        LinkedList<com.syrabex.gorillatrack.model.network.DailyLog> toInsert = new LinkedList<>();
        toInsert.add((com.syrabex.gorillatrack.model.network.DailyLog) logs);
        addDailyLogsWithEntriesToDb(toInsert, addressSet);
    }

    /**
     * For each log, looks up the owning user and vehicle, creates a bare vehicle row holding only
     * the id when none exists, stores the log and then every entry, value and note linked to it.
     * The entry, value and note arrays must be non-null, since they are iterated directly. Office
     * and terminal addresses go into addressSet for the caller to pass to syncLocationNames.
     */
    public static void addDailyLogsWithEntriesToDb(List<com.syrabex.gorillatrack.model.network.DailyLog> items, Set<String> addressSet) throws SQLException {

        if (items == null) {
            Log.w("DL", "going to add logs: null");
            return;
        }

        Log.d("DL", "going to add logs: " + items.size());

        Dao<com.syrabex.gorillatrack.model.database.User, Long> userDao = DatabaseProvider.getInstance().getUserDao();
        Dao<Vehicle, Long> vehicleDao = DatabaseProvider.getInstance().getVehicleDao();
        for (com.syrabex.gorillatrack.model.network.DailyLog dailyLogDTO : items) {
            // queryForId returns null when the driver is not stored; the log is still created,
            // with a null owner.
            com.syrabex.gorillatrack.model.database.User userOwner = userDao.queryForId(dailyLogDTO.getDriverId());
            Vehicle vehicle = vehicleDao.queryForId(dailyLogDTO.getVehicleId());
            if (dailyLogDTO.getMainOffice() != null)
                addressSet.add(dailyLogDTO.getMainOffice());
            if (dailyLogDTO.getTerminalLocation() != null)
                addressSet.add(dailyLogDTO.getTerminalLocation());

            if (vehicle == null) {
                vehicle = new Vehicle();
                vehicle.setmId(dailyLogDTO.getVehicleId());
                DatabaseProvider.getInstance().getVehicleDao().create(vehicle);
            }
            // Today's log takes the terminal address from RulesHolder and other days keep the
            // server's; addressSet above still receives the server's terminal value.
            String terminalLocation = DateFormatter.isToday(dailyLogDTO.getDayString()) ? RulesHolder
                    .getInstance().getTerminalAddress() : dailyLogDTO.getTerminalLocation();
            DailyLog dailyLog = DailyLog.createFromNetwork(dailyLogDTO, userOwner, vehicle, terminalLocation);
            // createIfNotExists returns the already stored row when a log with the same id exists,
            // and the children below are attached to that returned row.
            dailyLog = DatabaseProvider.getInstance().getDailyLogDao().createIfNotExists(dailyLog);
            Dao<DailyLogEntry, Long> dailyLogEntryDao = DatabaseProvider.getInstance().getDailyLogEntryDao();
            com.syrabex.gorillatrack.model.network.DailyLogEntry[] entriesDTO = dailyLogDTO.getDailyLogEntries();
            for (com.syrabex.gorillatrack.model.network.DailyLogEntry entryDTO : entriesDTO) {
                DailyLogEntry entry = DailyLogEntry.createFromNetwork(entryDTO, dailyLog);
                dailyLogEntryDao.create(entry);
            }

            Dao<DailyLogValue, Long> dailyLogValueDao = DatabaseProvider.getInstance().getDailyLogValueDao();
            com.syrabex.gorillatrack.model.network.DailyLogValue[] valuesDTO = dailyLogDTO.getDailyLogValues();
            for (com.syrabex.gorillatrack.model.network.DailyLogValue valueDTO : valuesDTO) {
                DailyLogValue value = DailyLogValue.createFromNetwork(valueDTO, dailyLog);
                dailyLogValueDao.create(value);
            }

            Dao<DailyLogNote, Long> dailyLogNoteDao = DatabaseProvider.getInstance().getDailyLogNoteDao();
            com.syrabex.gorillatrack.model.network.DailyLogNote[] notesDTO = dailyLogDTO.getDailyLogNotes();
            for (com.syrabex.gorillatrack.model.network.DailyLogNote noteDTO : notesDTO) {
                DailyLogNote note = DailyLogNote.createFromNetwork(noteDTO, dailyLog);
                dailyLogNoteDao.create(note);
            }
        }
    }

    /**
     * Adds a Location for each address not yet stored, matching on the exact address text. The
     * SelectArg binds the address as a query parameter, so quotes in an address do not break the
     * SQL. The first SQL error is logged and stops the loop, leaving the remaining addresses
     * unsynced.
     */
    public static void syncLocationNames(Set<String> addressSet) {
        try {
            Dao<Location, Long> dao = DatabaseProvider.getInstance().getLocationDao();
            for (String address : addressSet) {
                QueryBuilder<Location, Long> queryBuilder = dao.queryBuilder();
                SelectArg arg = new SelectArg(address);
                queryBuilder.where().eq("address", arg);
                long size = queryBuilder.query().size();
                if (size == 0) {
                    dao.create(Location.createFromNetwork(address));
                }
            }
        } catch (SQLException e) {
            Log.e("LOCATION_SYNC", e.getMessage());
        }
    }

    /**
     * Deletes the given logs with all their entries, values and notes, children first so no child
     * row is left pointing at a deleted log. Values are deleted one at a time inside
     * callBatchTasks, which runs them as one batch; a failure there is only logged, and notes and
     * logs are still deleted. A null list is logged and ignored.
     */
    public static void removeDailyLogWithEntriesInDb(List<DailyLog> items) throws SQLException {

        if (items == null) {
            Log.w("DL", "going to remove logs: null");
            return;
        }

        Log.d("DL", "going to remove logs: " + items.size());

        List<DailyLogEntry> entries = new LinkedList<>();
        final List<DailyLogValue> valuesToDelete = new LinkedList<>();
        List<DailyLogNote> notes = new LinkedList<>();
        for (DailyLog dailyLog : items) {
            entries.addAll(dailyLog.getEntries());
            valuesToDelete.addAll(dailyLog.getValues());
            notes.addAll(dailyLog.getLogNotes());
        }

        // Empty lists are skipped instead of being passed to delete.
        if (!entries.isEmpty())
            DatabaseProvider.getInstance().getDailyLogEntryDao().delete(entries);

        if (!valuesToDelete.isEmpty()) {
            try {
                DatabaseProvider.getInstance().getDailyLogValueDao().callBatchTasks(
                        new Callable<Void>() {
                            public Void call() throws Exception {
                                for (DailyLogValue value : valuesToDelete) {
                                    DatabaseProvider.getInstance().getDailyLogValueDao().delete(value);
                                }
                                return null;
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!notes.isEmpty())
            DatabaseProvider.getInstance().getDailyLogNoteDao().delete(notes);

        if (!items.isEmpty())
            DatabaseProvider.getInstance().getDailyLogDao().delete(items);
    }


    /**
     * Upserts the driver's vehicle, saves its hardware device key in preferences, reconciles its
     * trailers, reloads it from the database and adds its co-drivers to newCoDrivers, skipping
     * null entries and keeping the first DTO for each id. Co-drivers are only collected here, for
     * syncUsers to store. Returns the reloaded vehicle.
     */
    public static Vehicle syncVehicle(com.syrabex.gorillatrack.model.network.Vehicle vehicleDTO, Map<Long, User> newCoDrivers) throws SQLException {
        Context context = GorillaApplication.getmInstance();
        Vehicle vehicle = Vehicle.createFromNetwork(vehicleDTO, context);
        Vehicle.saveHardwareKeyInPreference(GorillaApplication.getmInstance(), vehicleDTO.getmHardwareDeviceKey()); //Save hardware device key

        DatabaseProvider.getInstance().getVehicleDao().createOrUpdate(vehicle);
        syncTrailers(vehicleDTO, vehicle);

        vehicle = DatabaseProvider.getInstance().getVehicleDao().queryForId(vehicle.getId());
        if (vehicleDTO != null && vehicleDTO.getCoDrivers() != null) {
            for (User coDriverDto : vehicleDTO.getCoDrivers()) {
                if (coDriverDto != null) {
                    if (!newCoDrivers.containsKey(coDriverDto.getId())) {
                        newCoDrivers.put(coDriverDto.getId(), coDriverDto);
                    }
                }
            }
        }
        return vehicle;
    }

    /**
     * Upserts the vehicle and returns it reloaded by id. Unlike syncVehicle it leaves trailers,
     * co-drivers and the hardware key alone, and newCoDrivers is not used.
     */
    public static Vehicle syncDummyVehicle(com.syrabex.gorillatrack.model.network.Vehicle vehicleDTO, Map<Long, User> newCoDrivers) throws SQLException {
        Vehicle scannedVehicle = Vehicle.createFromNetwork(vehicleDTO, GorillaApplication.getmInstance());
        DatabaseProvider.getInstance().getVehicleDao().createOrUpdate(scannedVehicle);
        return DatabaseProvider.getInstance().getVehicleDao().queryForId(scannedVehicle.getId());
    }

    /**
     * Uses one shared Picasso instance whose client adds the auth and version headers to every
     * request. The token is read when each request is sent.
     */
    public static void loadWithPicasso(Context context, ImageView imageView, String url) {
        Picasso picasso = getAuthorizedPicasso(context);
        picasso.load(url).into(imageView);
    }

    /**
     * Loads the image scaled down to fit within the square inspection image size while keeping its
     * aspect ratio, never enlarging a smaller image. The progress bar is hidden only on success;
     * on error it stays visible.
     */
    public static void loadWithPicasso(Context context, ImageView imageView, ProgressBar progressBar, String url) {
        Picasso picasso = getAuthorizedPicasso(context);
        picasso.load(url).resizeDimen(R.dimen.size_inspection_image, R.dimen.size_inspection_image).onlyScaleDown().centerInside().into(imageView,
                new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
    }

    /**
     * Built on the first call to getAuthorizedPicasso and returned by every later call.
     */
    private static Picasso authorizedPicasso;

    /**
     * Synchronized so two first callers cannot each build an instance. The application context is
     * kept rather than the caller's, so the long-lived instance does not hold on to an activity.
     */
    private static synchronized Picasso getAuthorizedPicasso(Context context) {
        if (authorizedPicasso == null) {
            final Context appContext = context.getApplicationContext();
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request original = chain.request();
                            Request request = original.newBuilder()
                                    .addHeader("FleetmgRestToken", new CredentialsHelper(appContext).getAuthToken())
                                    .addHeader("FleetmgVersion", "1")
                                    .build();
                            return chain.proceed(request);
                        }
                    }).build();
            // OkHttp3Downloader sends Picasso's image requests through this client, which is how
            // the interceptor reaches every image load.
            authorizedPicasso = new Picasso.Builder(appContext).downloader(new OkHttp3Downloader(okHttpClient)).build();
        }
        return authorizedPicasso;
    }

    /**
     * Fetches the driver's incomplete logs, writes their count and days to the connection log,
     * replaces today's timezone fields with the latest local timezone, then passes them with the
     * driver's stored non-pending logs to FilterLogs.process. The addresses it returns are stored
     * as locations. Errors from the database queries propagate to the caller.
     */
    public static void downloadIncompleteDailyLogs(Long userId, Context context) throws SQLException {
        Log.v("UPSYNC", "Incomplete Get");
        DailyLogPublicService dailyLogService = NetworkProvider
                .getProvider().getDailyLogService();

        // Wrapped in an ArrayList so a resizable list is passed on; Arrays.asList alone gives a
        // fixed-size view of the array.
        List<com.syrabex.gorillatrack.model.network.DailyLog> incompleteDailyLogs = new ArrayList<>(Arrays
                .asList(dailyLogService.downloadIncompleteDailyLogs()));
        ConnectionLog.d("CONNECTION", "Incomplete logs : Size-" + incompleteDailyLogs.size());
        // Example: logs for days D1 and D2 produce "D1,D2," with a trailing comma.
        StringBuilder days = new StringBuilder();
        for (com.syrabex.gorillatrack.model.network.DailyLog dl : incompleteDailyLogs) {
            days.append(dl.getDay() + ",");
        }

        ConnectionLog.d("CONNECTION", "Incomplete logs : Days-" + days);

        overideTimezoneParameters(context, incompleteDailyLogs);

        // Only non-pending logs of this driver are handed over for comparison with the incomplete
        // ones.
        List<DailyLog> dailyLogs = DatabaseProvider.getInstance()
                .getDailyLogDao().queryBuilder().where().ne("pending", true).and()
                .eq("idDriver", userId).query();

        Set<String> addressSet = FilterLogs.process(incompleteDailyLogs, new ArrayList<>(dailyLogs));

        SyncDataUtils.syncLocationNames(addressSet);
    }

    /**
     * Only today's log is changed: its UTC offset and its time zone are both set from the latest
     * timezone kept in preferences, replacing the server's values before filtering. Logs for
     * earlier days keep what the server sent.
     */
    private static void overideTimezoneParameters(Context context, List<com.syrabex.gorillatrack.model.network.DailyLog> incompleteDailyLogs) {
        PreferencesHelper ph = new PreferencesHelper(context);
        for (com.syrabex.gorillatrack.model.network.DailyLog log : incompleteDailyLogs) {
            if (DateFormatter.isToday(log.getDayString())) {
                log.setTimezoneOffsetFromUtc(ph.getLatestTimezone());
                log.setmTimeZone(ph.getLatestTimezone());
            }
        }
    }

    /**
     * Downloads the driver settings and writes each recognized key into preferences; unknown keys
     * are ignored. A failed download is logged and leaves preferences unchanged. Each entry has
     * its own try, so a bad enum name or non-numeric value skips only that entry, since
     * NumberFormatException is a subclass of IllegalArgumentException.
     */
    public static void syncSettings(PreferencesHelper ph) {
        List<DriverSettings.DriverSettingEntry> settings = null;
        try {
            settings = NetworkProvider.getProvider().executeCall(NetworkProvider.getProvider().getSettingsSyncService().downloadSettings());
        } catch (Exception e) {
            Log.e("Log_SyncSettings", e.getLocalizedMessage());
        }

        if (settings != null) {
            for (DriverSettings.DriverSettingEntry entry : settings) {
                try {
                    // The switch needs a non-null key; a null key throws NullPointerException,
                    // which the IllegalArgumentException catch below does not handle.
                    switch (entry.key) {
                        case "SETTING_KEY_VEHICLE_RULE":
                            ph.setLastVehicleType(VehicleType.valueOf(entry.value));
                            break;
                        case "SETTING_KEY_CYCLE_RULE":
                            ph.setLastCycleType(CycleRule.valueOf(entry.value));
                            break;
                        case "SETTING_KEY_EXCEPTION_TYPES":
                            String exceptionTypesStr = entry.value;
                            // The value is a comma-separated list of ExceptionTypes names; an
                            // empty value or the text "null" leaves the stored set unchanged. Two
                            // valid names separated by a comma give an EnumSet of those two
                            // constants, saved in preferences and RulesHolder. Names are not
                            // trimmed, so a space after a comma makes valueOf throw and nothing is
                            // saved for this entry.
                            if (exceptionTypesStr != null && !TextUtils.isEmpty(exceptionTypesStr) && !"null".equalsIgnoreCase(exceptionTypesStr)) {
                                String[] enumsArr = exceptionTypesStr.split(",");
                                EnumSet<ExceptionTypes> set = EnumSet.noneOf(ExceptionTypes.class);
                                for (String name : enumsArr)
                                    set.add(ExceptionTypes.valueOf(name));
                                ph.setLastExceptions(set);
                                RulesHolder.getInstance().setExceptionTypes(set);

                            }
                            break;
                        case "SETTING_KM_OR_MILE":
                            ph.setDistanceUnit(DistanceUnit.fromString(entry.value));
                            break;
                        case "SETTING_MAP_MODE":
                            // Integer.valueOf throws NumberFormatException for non-numeric text,
                            // which the catch below handles.
                            ph.setMapMode(Integer.valueOf(entry.value));
                            break;
                        case "SETTING_KEY_DARK_MODE":
                            ph.setDarkMode(Integer.valueOf(entry.value));
                            break;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps the current user's ELD documents in step with the server for the date window starting
     * at DateFormatter.getEightDaysWindowCalendar. It reads stored documents dated from the window
     * start, filters server documents to the same window, deletes stored server-backed documents
     * dated before the start, then downloads and stores each server document whose id is not
     * stored yet. Stored documents the server no longer lists are not removed here.
     */
    public static void syncEldDocuments(Context context) {

        EldDocumentWithComplexType[] eldDocs = NetworkProvider
                .getProvider().getEldDocumentService().getDocuments();

        Calendar start = DateFormatter.getEightDaysWindowCalendar();
        String dateStr = DateFormatter.getFormattedDate(start);

        List<EldDocument> documentsFromDB;
        try {
            documentsFromDB = DatabaseProvider
                    .getInstance().getEldDocumentDao().queryBuilder().where()
                    .eq("idOwner", RulesHolder.getInstance()
                            .getCurrentUserId()).and().ge("day", dateStr)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        List<EldDocumentWithComplexType> documentsFromNet = null;
        if (eldDocs != null) {

            documentsFromNet = filterNetworkDocuments(eldDocs, dateStr);
        }

        // Moving back one day makes the delete bound fall just before the window: with a start of
        // day 10, documents dated day 9 or earlier are deleted while day 10 is kept. This relies
        // on the formatted day strings comparing in date order in the query.
        start.add(Calendar.DAY_OF_YEAR, -1);
        dateStr = DateFormatter.getFormattedDate(start);
        // Runs before the early return below, so old documents are cleared even when the server
        // list is null or empty.
        deleteNotActualDocuments(context, dateStr);

        if (documentsFromNet == null || documentsFromNet.isEmpty())
            return;

        List<EldDocumentWithComplexType> eldDocsToInsert = new LinkedList<>();
        for (EldDocumentWithComplexType docNet : documentsFromNet) {
            boolean found = false;
            for (EldDocument docLocal : documentsFromDB) {
                // Matches stored external id against the server id; stored documents without an
                // external id never match.
                if (docLocal.getExternalId() != null && docLocal.getExternalId().equals(docNet.getId())) {
                    found = true;
                }
            }
            if (!found) {
                eldDocsToInsert.add(docNet);
            }
        }

        for (EldDocumentWithComplexType newDocumentNet : eldDocsToInsert) {
            try {

                String url = newDocumentNet.getLink();
                // A link starting with "http" is used as is; any other is prefixed with the
                // backend host.
                if (!newDocumentNet.getLink().startsWith("http")) {
                    url = System.getProperty("backend.host", "https://fleet-eld.example")
                            + newDocumentNet.getLink();
                }
                if (writeFileFromLinkToTempFile(url, context)) {

                    File tempFile = FilesHelper.getFullImageTempFile(context);
                    String fileName = FilesHelper.getFileName();
                    FilesHelper.renameFile(context, tempFile, fileName);
                    FilesHelper.saveThumb(context, fileName);

                    // The row is built with the renamed file name so it points at the downloaded
                    // copy.
                    EldDocument oldDoc = EldDocument.fromNetwork(newDocumentNet,
                            RulesHolder.getInstance().getCurrentUser(), fileName);

                    try {
                        DatabaseProvider.getInstance().getEldDocumentDao()
                                .create(oldDoc);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                }
            } catch (DocumentNotReadyException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Keeps server documents whose day is on or after the window start. Example: with a start of
     * day 10, days 10 and 11 are kept and day 9 is dropped.
     */
    private static LinkedList<EldDocumentWithComplexType> filterNetworkDocuments(
            EldDocumentWithComplexType[] networkDocuments, String startDateStr) {

        LinkedList<EldDocumentWithComplexType> docsWithinWindow = new LinkedList<>();
        Calendar start = DateFormatter.getDateFromDateStr(startDateStr);

        for (EldDocumentWithComplexType doc : networkDocuments) {
            Calendar current = DateFormatter.getDateFromDateStr(doc.getDay());
            if (current.equals(start) || current.after(start)) {
                docsWithinWindow.add(doc);
            }
        }

        return docsWithinWindow;
    }

    /**
     * Deletes the local files of the given documents, skipping files that are already gone, and
     * then their rows. Returns false without touching anything for an empty list and true
     * otherwise; removeEldDocumentAsync uses that result to decide whether to ask the server to
     * delete.
     */
    private static boolean deleteNotActualDocuments(Context context,
                                                    List<EldDocument> notActualDocuments) throws SQLException {

        if (notActualDocuments.isEmpty())
            return false;

        File removingFile;

        for (EldDocument docToRemove : notActualDocuments) {
            removingFile = FilesHelper.getFileByName(context,
                    docToRemove.getFileName());
            if (!removingFile.exists())
                continue;
            removingFile.delete();
        }

        DatabaseProvider.getInstance().getEldDocumentDao()
                .delete(notActualDocuments);

        return true;
    }

    /**
     * Deletes the current user's server-backed documents dated on or before startDateStr; SQL
     * errors are logged and swallowed.
     */
    private static void deleteNotActualDocuments(Context context, String startDateStr) {
        try {
            List<EldDocument> notActualDocuments = queryDocumentsByDayLimiter(startDateStr);
            deleteNotActualDocuments(context, notActualDocuments);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The externalId condition limits the result to documents that came from the server, so
     * documents created locally without one survive this cleanup.
     */
    private static List<EldDocument> queryDocumentsByDayLimiter(String limiterDay) throws SQLException {
        List<EldDocument> notActualDocuments = DatabaseProvider.getInstance()
                .getEldDocumentDao()
                .queryBuilder()
                .where()
                .eq("idOwner", RulesHolder.getInstance().getCurrentUserId())
                .and()
                .le("day", limiterDay)
                .and()
                .isNotNull("externalId")
                .query();
        return notActualDocuments;
    }

    /**
     * Deletes a document removed by the user. Without an external id it exists only locally, and
     * its row is deleted by primary key while its file is left as is. With an external id every
     * matching local row and file is deleted, and the server delete is requested only when at
     * least one row was found.
     */
    public static void removeEldDocumentAsync(Context context, EldDocument deletionDoc) {
        try {
            String id = deletionDoc.getExternalId();
            if (id == null) {
                EldDocument toRemove = queryDocumentByPrivateId(deletionDoc.getId());
                DatabaseProvider.getInstance().getEldDocumentDao().delete(toRemove);
            } else {
                List<EldDocument> toRemove = queryDocumentById(id);
                if (deleteNotActualDocuments(context, toRemove))
                    requestDeleteDocumentAsync(id, context);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking server delete: on success the id is removed from the postponed set, on failure it
     * is added, so deletePendingDocumentsIfExist retries it later.
     */
    public static void requestDeleteDocumentSync(String id, Context context) {
        boolean success = NetworkProvider.getProvider().getEldDocumentService().deleteDocument(id);

        if (success)
            new PreferencesHelper(context).resetPostponeEldDocumentDelete(id);
        else
            new PreferencesHelper(context).postponeEldDocumentDelete(id);
    }

    /**
     * Callback form of the same bookkeeping; the preference update happens when the callback
     * fires, not when this method returns.
     */
    public static void requestDeleteDocumentAsync(final String id, final Context context) {
        NetworkProvider.getProvider().getEldDocumentService().deleteDocument(id, new ApiCallback<retrofit2.Response<Void>>() {
            @Override
            public void onSuccess(retrofit2.Response<Void> voidResponse) {
                new PreferencesHelper(context).resetPostponeEldDocumentDelete(id);
            }

            @Override
            public void onFailure(ApiError error) {
                new PreferencesHelper(context).postponeEldDocumentDelete(id);
            }
        });
    }

    private static List<EldDocument> queryDocumentById(String id) throws SQLException {
        List<EldDocument> result = DatabaseProvider.getInstance()
                .getEldDocumentDao()
                .queryBuilder()
                .where()
                .eq("idOwner", RulesHolder.getInstance().getCurrentUserId())
                .and()
                .eq("externalId", id)
                .query();
        return result;
    }

    /**
     * Looks up by local primary key; queryForId returns null when no such row exists.
     */
    private static EldDocument queryDocumentByPrivateId(long id) throws SQLException {
        return DatabaseProvider.getInstance().getEldDocumentDao().queryForId(id);
    }

    /**
     * Replaces the driver's pending logs with the server's: every stored pending log of the driver
     * is removed with its children, then each DTO is stored as a pending log with its entries,
     * values and notes. Returns without changes when the driver is not stored. Unlike
     * addDailyLogsWithEntriesToDb, every log takes the current terminal address from RulesHolder
     * whatever its day, and no addresses are collected.
     */
    public static synchronized void syncPendingLogs(Long userId, com.syrabex.gorillatrack.model.network.DailyLog[] dailyLogsDTO) throws SQLException {
        com.syrabex.gorillatrack.model.database.User userDB = DatabaseProvider
                .getInstance().getUserDao().queryForId(userId);
        if (userDB == null)
            return;
        List<DailyLog> items = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder().where().eq("pending", true).and().eq("idDriver", userId).query();
        removeDailyLogWithEntriesInDb(items);

        Dao<DailyLogEntry, Long> dailyLogEntryDao = DatabaseProvider.getInstance().getDailyLogEntryDao();
        Dao<DailyLogValue, Long> dailyLogValueDao = DatabaseProvider.getInstance().getDailyLogValueDao();
        Dao<DailyLogNote, Long> dailyLogNoteDao = DatabaseProvider.getInstance().getDailyLogNoteDao();

        for (com.syrabex.gorillatrack.model.network.DailyLog dailylogDTO : dailyLogsDTO) {
            Vehicle vehicle = DatabaseProvider.getInstance().getVehicleDao().queryForId(dailylogDTO.getVehicleId());
            if (vehicle == null) {
                vehicle = new Vehicle();
                vehicle.setmId(dailylogDTO.getVehicleId());
                DatabaseProvider.getInstance().getVehicleDao().create(vehicle);
            }
            DailyLog dailyLog = DailyLog.createFromNetwork(dailylogDTO, userDB, vehicle, RulesHolder
                    .getInstance().getTerminalAddress());
            // Marked pending before the insert, so the next call's pending query selects it for
            // replacement.
            dailyLog.setPending(true);
            dailyLog = DatabaseProvider.getInstance().getDailyLogDao().createIfNotExists(dailyLog);
            com.syrabex.gorillatrack.model.network.DailyLogEntry[] entriesDTO = dailylogDTO.getDailyLogEntries();
            for (com.syrabex.gorillatrack.model.network.DailyLogEntry entryDTO : entriesDTO) {
                DailyLogEntry entry = DailyLogEntry.createFromNetwork(entryDTO, dailyLog);
                dailyLogEntryDao.create(entry);
            }
            com.syrabex.gorillatrack.model.network.DailyLogValue[] valuesDTO = dailylogDTO.getDailyLogValues();
            for (com.syrabex.gorillatrack.model.network.DailyLogValue valueDTO : valuesDTO) {
                DailyLogValue value = DailyLogValue.createFromNetwork(valueDTO, dailyLog);
                dailyLogValueDao.create(value);
            }

            com.syrabex.gorillatrack.model.network.DailyLogNote[] notesDTO = dailylogDTO.getDailyLogNotes();
            for (com.syrabex.gorillatrack.model.network.DailyLogNote noteDTO : notesDTO) {
                DailyLogNote note = DailyLogNote.createFromNetwork(noteDTO, dailyLog);
                dailyLogNoteDao.create(note);
            }
        }
    }

    /**
     * Copies each given log into a history record with the log's cycle rule, moves its entries,
     * values and notes onto that record and writes them with create. Then, when the network is up
     * and no upload is running, uploads all stored history records on a new thread and deletes
     * each one the server returns. Nothing happens in AOBRD mode.
     */
    public static void syncHistory(Context context, final List<DailyLog> dailyLogs) throws SQLException {

        PreferencesHelper ph = new PreferencesHelper(context);
        if (ph.getIsAOBRD()) {
            return;
        }

        List<DailyLogEntry> entries = null;
        List<DailyLogValue> values = null;
        List<DailyLogNote> notes = null;
        for (DailyLog dailyLog : dailyLogs) {
            DailyLogHistory dailyLogHistory = DailyLogHistory.createFromDailyLog(dailyLog, dailyLog.getCycleRule());
            DailyLogHistory dailyHistory = DatabaseProvider.getInstance().getDailyLogHistoryDao().createIfNotExists(dailyLogHistory);

            if (dailyLog.getEntries() != null) {
                // Children are copied into plain lists before their parent fields are changed, so
                // iteration does not run over the live foreign collection being altered.
                entries = new ArrayList<>(dailyLog.getEntries());
            }

            if (dailyLog.getValues() != null) {
                values = new ArrayList<>(dailyLog.getValues());
            }

            if (dailyLog.getLogNotes() != null) {
                notes = new ArrayList<>(dailyLog.getLogNotes());
            }

            try {
                if (entries != null) {
                    for (DailyLogEntry entry : entries) {
                        entry.setDailyLogHistory(dailyHistory);
                        // Each child is detached from its daily log and attached to the history
                        // record before being written.
                        entry.setmDailyLog(null);
                        DatabaseProvider.getInstance().getDailyLogEntryDao().create(entry);
                    }
                }
                if (values != null) {
                    for (DailyLogValue value : values) {
                        value.setmDailyLogHistory(dailyHistory);
                        value.setmDailyLog(null);
                        DatabaseProvider.getInstance().getDailyLogValueDao().create(value);
                    }
                }
                if (notes != null) {
                    for (DailyLogNote note : notes) {
                        note.setmDailyLogHistory(dailyHistory);
                        note.setmDailyLog(null);
                        DatabaseProvider.getInstance().getDailyLogNoteDao().create(note);
                    }
                }
            } catch (SQLException e) {
                // One failing insert ends the children of this log, but the outer loop continues
                // with the next log.
                e.printStackTrace();
            }
        }

        // The flag is set before the thread starts, so a call arriving while the upload runs skips
        // this block; the thread clears it at the end.
        if (NetworkHelper.isNetworkAvailable(context) && !isHistorySyncing) {
            isHistorySyncing = true;

            List<DailyLogHistory> dailyHistoryLogs;
            try {
                // Every stored history record is uploaded, not only those written by this call, so
                // records left after an earlier failed upload are sent again.
                dailyHistoryLogs = DatabaseProvider.getInstance().getDailyLogHistoryDao().queryForAll();
                final List<com.syrabex.gorillatrack.model.network.DailyLogHistory> dailyLogHistoriesNetwork = new ArrayList<>();
                for (DailyLogHistory dailyAOBRD : dailyHistoryLogs) {
                    dailyLogHistoriesNetwork.add(com.syrabex.gorillatrack.model.network.DailyLogHistory.createFromDB(dailyAOBRD, ph.getLastTimeZone(), ph.getLastCycleType()));
                }

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionLog.d("CONNECTION", "Incomplete logs : Size-" + dailyLogHistoriesNetwork.size());
                        StringBuilder days = new StringBuilder();
                        for (com.syrabex.gorillatrack.model.network.DailyLogHistory dl : dailyLogHistoriesNetwork) {
                            days.append(dl.getDay() + ",");
                        }

                        List<com.syrabex.gorillatrack.model.network.DailyLogHistory> uploadedLogs = new ArrayList<>();
                        uploadedLogs = NetworkProvider
                                .getProvider().getDailyLogService().uploadHistory(dailyLogHistoriesNetwork);
                        // Each returned record's version is used as the history primary key for
                        // deletion; records the server does not return stay for the next upload.
                        if (uploadedLogs != null && uploadedLogs.size() > 0) {
                            for (com.syrabex.gorillatrack.model.network.DailyLogHistory logHistory : uploadedLogs) {
                                try {
                                    SyncDataUtils.removeDailyLogWithEntriesInDbReferenceToHistory(logHistory.getVersion());
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        SyncDataUtils.isHistorySyncing = false;
                    }
                });
                thread.start();
            } catch (SQLException e) {
                e.printStackTrace();
                isHistorySyncing = false;
            }
        }
    }

    /**
     * Deletes one history record, looked up with its version as the id, together with its entries,
     * values and notes, children first and values in one batch as in
     * removeDailyLogWithEntriesInDb. An unknown version is logged and ignored.
     */
    public static void removeDailyLogWithEntriesInDbReferenceToHistory(Integer version) throws SQLException {

        DailyLogHistory dailyLog = DatabaseProvider.getInstance().getDailyLogHistoryDao().queryForId(version);

        if (dailyLog == null) {
            Log.w("DL", "going to remove logs: null");
            return;
        }

        Log.d("DL", "going to remove logs: " + dailyLog);

        List<DailyLogEntry> entries = new LinkedList<>();
        final List<DailyLogValue> valuesToDelete = new LinkedList<>();
        List<DailyLogNote> notes = new LinkedList<>();

        entries.addAll(dailyLog.getEntries());
        valuesToDelete.addAll(dailyLog.getValues());
        notes.addAll(dailyLog.getLogNotes());

        if (!entries.isEmpty())
            DatabaseProvider.getInstance().getDailyLogEntryDao().delete(entries);

        if (!valuesToDelete.isEmpty()) {
            try {
                DatabaseProvider.getInstance().getDailyLogValueDao().callBatchTasks(
                        new Callable<Void>() {
                            public Void call() throws Exception {
                                for (DailyLogValue value : valuesToDelete) {
                                    DatabaseProvider.getInstance().getDailyLogValueDao().delete(value);
                                }
                                return null;
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!notes.isEmpty())
            DatabaseProvider.getInstance().getDailyLogNoteDao().delete(notes);
        if (dailyLog != null)
            DatabaseProvider.getInstance().getDailyLogHistoryDao().delete(dailyLog);
    }

    /**
     * Applies co-driver reassignment from the server to the current user's non-pending logs. Local
     * logs marked CODRIVER_ASSIGNED that no server log matches by day and driver have their status
     * cleared. Then for each server log with a matching local day, a CODRIVER_ASSIGNED status is
     * just copied; any other replaces the local log with the server copy and its children, which
     * is also written to history. Server days with no local log are ignored.
     */
    public static void syncReassignedLogs(Long driverId, com.syrabex.gorillatrack.model.network.DailyLog[] drivers, Context context) throws SQLException {
        // The new log's owner comes from driverId, while the local logs below are selected by
        // RulesHolder's current user id.
        com.syrabex.gorillatrack.model.database.User currentDriver = DatabaseProvider.getInstance().getUserDao().queryForId(driverId);

        Dao<DailyLogEntry, Long> dailyLogEntryDao = DatabaseProvider.getInstance().getDailyLogEntryDao();
        Dao<DailyLogValue, Long> dailyLogValueDao = DatabaseProvider.getInstance().getDailyLogValueDao();
        Dao<DailyLogNote, Long> dailyLogNoteDao = DatabaseProvider.getInstance().getDailyLogNoteDao();

        List<DailyLog> items = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder().where().ne("pending", true).and().eq("status", "CODRIVER_ASSIGNED").and().eq("idDriver", RulesHolder.getInstance().getCurrentUserId()).query();
        for (DailyLog dailyLog : items) {
            boolean delete = true;
            for (com.syrabex.gorillatrack.model.network.DailyLog dailyLogNet : drivers) {
                // A local log is kept assigned only when some server log has the same day,
                // ignoring case, and the same driver id.
                if (dailyLog.getDay().equalsIgnoreCase(dailyLogNet.getDay()) && dailyLog.getDriver().getId().equals(dailyLogNet.getDriverId())) {
                    delete = false;
                }
            }
            if (delete) {
                // The status is cleared to the empty string rather than null.
                dailyLog.setStatus("");
                DatabaseProvider.getInstance().getDailyLogDao().createOrUpdate(dailyLog);
            }
        }

        for (com.syrabex.gorillatrack.model.network.DailyLog driver : drivers) {

            DailyLog dailyLog = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder().where().ne("pending", true).and().eq("day", driver.getDay()).and().eq("idDriver", RulesHolder.getInstance().getCurrentUserId()).queryForFirst();

            Vehicle vehicle = DatabaseProvider.getInstance().getVehicleDao().queryForId(driver.getVehicleId());
            if (dailyLog != null && "CODRIVER_ASSIGNED".equals(driver.getStatus())) {
                dailyLog.setStatus(driver.getStatus());
                DatabaseProvider.getInstance().getDailyLogDao().createOrUpdate(dailyLog);
            } else if (dailyLog != null) {
                // Only the log row itself is deleted here; the replacement's children are written
                // with createOrUpdate, which updates rows whose ids already exist and inserts the
                // rest.
                DatabaseProvider.getInstance().getDailyLogDao().delete(dailyLog);
                DailyLog dailyLogNew = DailyLog.createFromNetwork(driver, currentDriver, vehicle, RulesHolder.getInstance().getTerminalAddress());
                try {
                    DatabaseProvider.getInstance().getDailyLogDao().createOrUpdate(dailyLogNew);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                com.syrabex.gorillatrack.model.network.DailyLogEntry[] entriesDTO = driver.getDailyLogEntries();
                for (com.syrabex.gorillatrack.model.network.DailyLogEntry entryDTO : entriesDTO) {
                    DailyLogEntry entry = DailyLogEntry.createFromNetwork(entryDTO, dailyLogNew);
                    dailyLogEntryDao.createOrUpdate(entry);
                }

                com.syrabex.gorillatrack.model.network.DailyLogValue[] valuesDTO = driver.getDailyLogValues();
                for (com.syrabex.gorillatrack.model.network.DailyLogValue valueDTO : valuesDTO) {
                    DailyLogValue value = DailyLogValue.createFromNetwork(valueDTO, dailyLogNew);
                    dailyLogValueDao.createOrUpdate(value);
                }

                com.syrabex.gorillatrack.model.network.DailyLogNote[] notesDTO = driver.getDailyLogNotes();
                for (com.syrabex.gorillatrack.model.network.DailyLogNote noteDTO : notesDTO) {
                    DailyLogNote note = DailyLogNote.createFromNetwork(noteDTO, dailyLogNew);
                    dailyLogNoteDao.createOrUpdate(note);
                }
                // Refreshed so syncHistory reads the new log as stored, including the children
                // just written.
                DatabaseProvider.getInstance().getDailyLogDao().refresh(dailyLogNew);

                List<DailyLog> tempDailyLog = new ArrayList<>();
                tempDailyLog.add(dailyLogNew);
                SyncDataUtils.syncHistory(context, tempDailyLog);
            }
        }
    }

    /**
     * The check both work-order syncs use: an order counts as new only when no stored row has its
     * id.
     */
    private static boolean isItNewWorkOrder(com.syrabex.gorillatrack.model.database.WorkOrder workOrderDB) {
        return workOrderDB == null;
    }
}
