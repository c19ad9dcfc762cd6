/*
 * Uploads the current driver's locally stored, not yet sent positions to the server together with
 * a driver status. sendCoordinates queries the rows and builds a CoordinateStatus for
 * processAndSendPositionsToServer. That method reverse-geocodes the newest position, fills in
 * address and odometer distance, and then calls callCoordinatesApi, which posts on a background
 * thread. Each row's send flag records upload progress and is reverted when the server does not
 * answer 200, and mIsSending keeps two uploads from overlapping. init must run before getInstance
 * returns an object; saveDummyLocationOnStateChange is a separate static entry that stores a
 * position when the driver state changes.
 */
package com.syrabex.gorillatracks.services.position;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.Position;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.network.CoordinateStatus;
import com.syrabex.gorillatrack.model.network.DriverStatus;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class CoordinatesHelper {

    private static final String TAG = "COORDINATES";
    /**
     * Null until init is called; each init call replaces any earlier instance.
     */
    private static CoordinatesHelper mInstance;

    /**
     * Set while an upload is in flight; it is volatile because the network callbacks clear it on a
     * worker thread.
     */
    private volatile boolean mIsSending = false;
    private Context mContext;

    private Dao<Position, Long> mPositionDao;

    private CoordinatesHelper(Context context) {
        mContext = context;
        mPositionDao = DatabaseProvider.getInstance().getPositionDao();
    }

    public static void init(Context context) {
        mInstance = new CoordinatesHelper(context);
    }

    public static CoordinatesHelper getInstance() {
        return mInstance;
    }


    /**
     * Writes nothing unless LastTrackingOptions holds positive user and vehicle ids and both rows
     * still exist in the database.
     */
    public static void saveDummyLocationOnStateChange(Context context, DriverState state) {
        try {
            LastTrackingOptions lastTrackingOptions = new LastTrackingOptions(context);
            final long userId = lastTrackingOptions.getUserId();
            final long vehicleId = lastTrackingOptions.getVehicleId();

            if (userId > 0 && vehicleId > 0) {
                User user = DatabaseProvider.getInstance().getUserDao().queryForId(userId);
                Vehicle vehicle = DatabaseProvider.getInstance().getVehicleDao().queryForId(vehicleId);

                // Reads the tracker's shared static location, which may be null.
                Location lastLocation = PositionTrackerService.sCurrentLocation;

                if (user != null && vehicle != null) {
                    double lat = 0, lng = 0;
                    // No current location, or either coordinate being exactly 0, leaves the
                    // position at 0,0, the same values as DUMMY_LAT and DUMMY_LNG.
                    if (lastLocation != null && lastLocation.getLatitude() != 0 && lastLocation.getLongitude() != 0) {
                        lat = lastLocation.getLatitude();
                        lng = lastLocation.getLongitude();
                    }

                    EldData lastEldData = EldService.getLastData(context);

                    // Odometer and engine hours of -1 from the last ELD data are stored as 0, and
                    // the position is tagged with source P.
                    Position dummyPosition = new Position(lat, lng, lat, lng, 0,
                            RulesHolder.getInstance().getPositionCalendar().getTime().getTime(), state, user, vehicle,
                            PositionTrackerService.sCurrentState,
                            EldService.getLastStatus(context), //truck state
                            lastEldData.getOdometer() != -1 ? lastEldData.getOdometer() : 0, //Engine odometer
                            lastEldData.getEngineHours() != -1 ? lastEldData.getEngineHours() : 0, //Engine hour meter
                            DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar()), //Timestamp VIN
                            EldService.getVIN(context),
                            RulesHolder.getInstance().getCurrentUser().getVehicle().getVIN(), //Entered VIN
                            "",
                            PositionSource.P.name());
                    DatabaseProvider.getInstance().getPositionDao().create(dummyPosition);

                    // Converted to the network form only so it can be logged as JSON; nothing is
                    // sent from here.
                    String s = new Gson().toJson(com.syrabex.gorillatrack.model.network.Position.createFromDB(dummyPosition));
                    Log.d("DUMMY_LOCATION", s);
                }
            }

        } catch (SQLException e) {
            Log.e(Tracker.class.getSimpleName(), e.toString(), e);
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when offline. With at least one position, it marks the rows sent before
     * geocoding starts, so a concurrent sendCoordinates query will not pick them up again. Both
     * the success path and the error path of the lookup end in callCoordinatesApi. With no
     * positions, only a forced call still posts the driver status.
     */
    private void processAndSendPositionsToServer(CoordinateStatus coordinateStatus, boolean force, List<Position> queryResult) {

        if (mContext == null || !NetworkUtils.isOnline(mContext)) {
            return;
        }

        List<com.syrabex.gorillatrack.model.network.Position> positions = coordinateStatus.getPositions();
        if (positions != null && positions.size() > 0) {
            // Only the newest position is geocoded; the others go out without address fields added
            // here.
            final com.syrabex.gorillatrack.model.network.Position lastPosition = positions.get(positions.size() - 1);
            setSend(true, queryResult);
            // Index 1 is passed as latitude and index 0 as longitude. The lookup runs on a new
            // thread, so callCoordinatesApi is reached from that thread.
            GetAddressTask.createTask(mContext, lastPosition.getLocationNew()[1], lastPosition.getLocationNew()[0])
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(new Observer<Address>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {

                        }

                        @Override
                        public void onNext(Address address) {
                            if (address != null) {
                                updateCoordinateData(coordinateStatus, positions, lastPosition, address);
                            } else {
                                updateCoordinateDataWhenAddressIsNotAvailable(coordinateStatus, positions, lastPosition);
                            }
                            callCoordinatesApi(coordinateStatus, queryResult);

                        }

                        @Override
                        public void onError(Throwable throwable) {
                            updateCoordinateDataWhenAddressIsNotAvailable(coordinateStatus, positions, lastPosition);
                            callCoordinatesApi(coordinateStatus, queryResult);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else if (force) {
            callCoordinatesApi(coordinateStatus, queryResult);
        }
    }

    /**
     * Marks the positions as sent, then sends them and resets the flag if the server did not accept them
     */
    private synchronized void callCoordinatesApi(CoordinateStatus coordinateStatus, final List<Position> queryResult) {
        // Another upload is already running, so the rows are reset to unsent and a later
        // sendCoordinates call can pick them up again.
        if (mIsSending) {
            setSend(false, queryResult);
            return;
        }
        mIsSending = true;
        setSend(true, queryResult);
        Observable
                .create(new ObservableOnSubscribe<Object>() {
                    @Override
                    public void subscribe(ObservableEmitter<Object> e) throws Exception {
                        Call call = NetworkProvider.getProvider().getPositionService().sendPosition(coordinateStatus);
                        // This call blocks, and it runs on the new thread chosen below rather than
                        // on the caller's thread.
                        Response result = NetworkProvider.getProvider().executeCallAndReturnResponse(call);
                        boolean accepted = result != null && result.code() == 200;
                        // Any response other than 200, or no response at all, flips the rows back
                        // to unsent.
                        setSend(accepted, queryResult);
                        List<com.syrabex.gorillatrack.model.network.Position> sent = coordinateStatus.getPositions();
                        if (accepted && sent != null && !sent.isEmpty()) {
                            com.syrabex.gorillatrack.model.network.Position last = sent.get(sent.size() - 1);
                            // Stores the odometer of the last sent position for the next batch's
                            // distance, or -1 when that position was not driving. With -1 stored,
                            // the next batch adds nothing for its first driving reading and starts
                            // counting from its second.
                            saveLastOdometer(isDriving(last) ? last.getOdometer() : -1);
                        }
                        e.onComplete();
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(Object o) {
                        mIsSending = false;
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // An exception thrown by the network call or the database ends up here;
                        // the rows are reverted and the flag is cleared so the next call can send.
                        ConnectionLog.d(TAG, throwable.getMessage());
                        setSend(false, queryResult);
                        mIsSending = false;
                    }

                    @Override
                    public void onComplete() {
                        mIsSending = false;
                    }
                });
    }

    /**
     * Updates each row separately; a SQL failure on one row is logged and the remaining rows are
     * still updated.
     */
    private void setSend(boolean isSent, List<Position> queryResult) {
        for (Position position : queryResult) {
            try {
                position.setSend(isSent);
                mPositionDao.update(position);
            } catch (SQLException e) {
                ConnectionLog.d(TAG, e.getMessage());
            }
        }

    }

    /**
     * Sets the newest position's geocoded location to locality plus admin area and its road name
     * to street number plus street, skipping null parts, then recomputes the batch odometer
     * distance.
     */
    private void updateCoordinateData(CoordinateStatus coordinateStatus,
                                      List<com.syrabex.gorillatrack.model.network.Position> positions,
                                      com.syrabex.gorillatrack.model.network.Position lastPosition, Address address) {
        StringBuilder finalAddress = new StringBuilder();
        // A null locality with an admin area present yields just the admin area once the result is
        // trimmed.
        finalAddress.append(address.getLocality() != null ? address.getLocality() : "")
                .append(" ")
                .append(address.getAdminArea() != null ? address.getAdminArea() : "");
        lastPosition.setGeocodedLocation(finalAddress.toString().trim());

        finalAddress = new StringBuilder();
        finalAddress.append(address.getSubThoroughfare() != null ? address.getSubThoroughfare() : "")
                .append(" ")
                .append(address.getThoroughfare() != null ? address.getThoroughfare() : "");

        final String roadName = finalAddress.toString().trim();
        lastPosition.setRoadName(roadName);

        final String addressLine = address.getAddressLine(0);
        if (roadName.isEmpty() && addressLine != null && !addressLine.isEmpty()) {
            lastPosition.setRoadName(address.getAddressLine(0));
        }
        Log.d(TAG, "address set");

        // Computed over the whole batch, not just over the geocoded position.
        double totalOdometerDiff = calculateDistanceOdometer(positions);
        coordinateStatus.setOdometerDistance(totalOdometerDiff);
        coordinateStatus.setPositions(positions);
    }

    /**
     * Keeps any existing geocoded location and falls back to the position's US state only when
     * that location is null or empty.
     */
    private void updateCoordinateDataWhenAddressIsNotAvailable(CoordinateStatus coordinateStatus,
                                                               List<com.syrabex.gorillatrack.model.network.Position> positions,
                                                               com.syrabex.gorillatrack.model.network.Position lastPosition) {
        ConnectionLog.d(TAG, "error while reverse geocoding");

        String geocodedLocation = lastPosition.getGeocodedLocation();
        if (geocodedLocation == null || geocodedLocation.isEmpty()) {
            lastPosition.setGeocodedLocation(lastPosition.getUsState());
        }

        double totalOdometerDiff = calculateDistanceOdometer(positions);
        coordinateStatus.setOdometerDistance(totalOdometerDiff);
        coordinateStatus.setPositions(positions);
    }


    /**
     * Sum of odometer increases between consecutive driving positions, starting from the last sent odometer
     */
    private double calculateDistanceOdometer(List<com.syrabex.gorillatrack.model.network.Position> positions) {
        // Example: with a last sent odometer of 100, the readings driving 105, driving 110, on
        // duty, driving 120 and driving 125 give 5 + 5 + 5 = 15. The 120 reading adds nothing
        // because the on-duty entry reset the previous value to -1.
        double totalDistanceOdometer = 0;
        double prevOdometer = getLastSentOdometer();
        for (com.syrabex.gorillatrack.model.network.Position position : positions) {
            boolean driving = isDriving(position);

            if (driving) {
                // A reading lower than or equal to the previous one adds nothing, but it still
                // becomes the new baseline.
                if (prevOdometer < position.getOdometer() && position.getOdometer() > 0 && prevOdometer > 0) {
                    final double calculatedOdometerDiff = Math.abs(position.getOdometer() - prevOdometer);
                    final double odometerDiff = getValidOdometerDiff(calculatedOdometerDiff);
                    totalDistanceOdometer += odometerDiff;
                }
                prevOdometer = position.getOdometer();
            } else {
                prevOdometer = -1;
            }
        }

        return totalDistanceOdometer;
    }

    private double getValidOdometerDiff(double odometerDiff) {
        // Returns the difference unchanged.
        return odometerDiff;
    }

    /**
     * Calculate odometer difference between first and last position
     */
    private double calcOdometerDifference(com.syrabex.gorillatrack.model.network.Position firstPosition, com.syrabex.gorillatrack.model.network.Position lastPosition) {

        long timeDiff = lastPosition.getDate() - firstPosition.getDate();

        double distanceDiff = 0;

        //maximum plausible speed in km per hour
        final double speedLimitKPH = 149.0;
        //distance reachable within timeDiff milliseconds at that speed
        double maxDistanceDiff = timeDiff * speedLimitKPH / (60.0 * 60.0 * 1000.0);

        double odometerDiff = lastPosition.getOdometer() - firstPosition.getOdometer();
        if (odometerDiff < maxDistanceDiff) {
            distanceDiff = odometerDiff;
        }

        return distanceDiff;
    }

    /**
     * True only when the position's state string equals the network name of Driving.
     */
    private boolean isDriving(com.syrabex.gorillatrack.model.network.Position position) {
        String drivingStateString = DriverState.Driving.getNetworkName();
        return drivingStateString != null && drivingStateString.equals(position.getDriverState());
    }

    /**
     * Reads the value persisted by saveLastOdometer, through a new PreferencesHelper on each call.
     */
    private double getLastSentOdometer() {
        final PreferencesHelper preferencesHelper = new PreferencesHelper(mContext);
        return preferencesHelper.getLastOdometerFromCoordinates();
    }

    private void saveLastOdometer(double lastSentOdometer) {
        final PreferencesHelper preferencesHelper = new PreferencesHelper(mContext);
        preferencesHelper.setLastOdometerFromCoordinates(lastSentOdometer);
    }

    private void removeDummyLocations(List<com.syrabex.gorillatrack.model.network.Position> positions) {
        List<com.syrabex.gorillatrack.model.network.Position> retain = new ArrayList<>();
        for (com.syrabex.gorillatrack.model.network.Position position : positions) {
            if (!(position.getLocationNew()[0] == CoordinateValidator.DUMMY_LNG && position.getLocationNew()[1] == CoordinateValidator.DUMMY_LAT)) {
                retain.add(position);
            }
        }
        positions.clear();
        positions.addAll(retain);
    }

    /**
     * Entry point for uploads. It returns without doing anything when there is no context, the
     * device is offline, an upload is in flight or no current user is known. Any exception is
     * logged here and not rethrown.
     */
    public synchronized void sendCoordinates(boolean force) {
        if (mContext == null
                || !NetworkUtils.isOnline(mContext)
                || mIsSending) {
            return;
        }
        if (RulesHolder.getInstance().getCurrentUserId() == null || RulesHolder.getInstance().getCurrentUser() == null) {
            return;
        }
        // The DAO is fetched again on each call instead of reusing the one taken at construction.
        mPositionDao = DatabaseProvider.getInstance().getPositionDao();
        try {
            QueryBuilder<Position, Long> queryBuilder = mPositionDao.queryBuilder();
            // Selects rows that belong to the current driver, are not yet sent, and have the
            // Driving, OffDuty or OnDuty state, matched by enum ordinal.
            Where<Position, Long> where = queryBuilder.where();
            where.and(
                    where.eq("idDriver", RulesHolder.getInstance().getCurrentUserId()),
                    where.eq("send", false),
                    where.or(
                            where.eq("driverState", DriverState.Driving.ordinal()),
                            where.eq("driverState", DriverState.OffDuty.ordinal()),
                            where.eq("driverState", DriverState.OnDuty.ordinal())
                    )
            );

            List<Position> queryResult = where.query();

            // With force set, an empty result still continues, so the driver status is posted
            // without positions.
            if (!force && (queryResult == null || queryResult.size() == 0)) {
                Log.d(PositionTrackerService.class.getSimpleName(), "NO POSITIONS!");
                ConnectionLog.d("COORDINATES API", "No positions in db");
                return;
            }

            Log.d(PositionTrackerService.class.getSimpleName(), "SENDING POSITIONS! " + queryResult.size());

            Position[] dbPositions = queryResult.toArray(new Position[queryResult.size()]);

            List<com.syrabex.gorillatrack.model.network.Position> sendPositions = new ArrayList<>();
            for (Position position : dbPositions) {
                sendPositions.add(com.syrabex.gorillatrack.model.network.Position.createFromDB(position));
            }

            final RulesFullResult rulesFullResult = RulesHolder.getInstance().getAllInfo();

            if (RulesHolder.getInstance().getCurrentUser() != null && RulesHolder.getInstance().getCurrentUser().getVehicle() != null) {
                Vehicle dbVehicle = DatabaseProvider.getInstance().getVehicleDao().queryForId(RulesHolder.getInstance().getCurrentUser().getVehicle().getId());
                // A vehicle id that is null or 0 stops the upload and leaves the rows unsent.
                if (dbVehicle.getId() == null || dbVehicle.getId() == 0) {
                    ConnectionLog.d("COORDINATES API", "invalid vehicle id");
                    return;
                }

                final DriverStatus driverStatus = new DriverStatus(rulesFullResult,
                        new PreferencesHelper(mContext).getEngineSpeed(), dbVehicle,
                        RulesHolder.getInstance().getCurrentUser().getId(), new PreferencesHelper(mContext).getLastCycleType().name());

                setDrivingLeftInDriverStatus(driverStatus, rulesFullResult);

                CoordinateStatus coordinateStatus = new CoordinateStatus(driverStatus, sendPositions);

                processAndSendPositionsToServer(coordinateStatus, force, queryResult);

            } else {
                ConnectionLog.d("COORDINATES API", "dbVehicle == null");
            }


        } catch (SQLException e) {
            Log.e(PositionTrackerService.class.getSimpleName(), e.toString(), e);
            ConnectionLog.d("COORDINATES API", e.getMessage());
        } catch (Throwable e) {
            Log.e(PositionTrackerService.class.getSimpleName(), e.toString(), e);
            ConnectionLog.d("COORDINATES API", e.getMessage());
        }

    }

    /**
     * Sends the smallest of the drive, on-duty and cycle time left, floored at 0. For 300, 200 and
     * 500 it sends "200", and a minimum of -5 sends "0".
     */
    private void setDrivingLeftInDriverStatus(DriverStatus driverStatus, RulesFullResult rulesFullResult) {
        final int val = Math.min(Math.min(rulesFullResult.getDriveLeftMain(), rulesFullResult.getOnDutyLeftMain()), rulesFullResult.getCycleLeftForToday());

        final String time = String.valueOf(Math.max(0, val));
        driverStatus.setDriveTimeRemaining(time);
    }

}
