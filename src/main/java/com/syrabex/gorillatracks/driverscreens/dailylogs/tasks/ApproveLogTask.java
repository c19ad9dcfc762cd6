/*
 * Approves a pending daily log on the server and then brings the local database in line with the
 * approved version. When subscribed, it sends a blocking approve request and starts the PDF
 * download from the returned link. It then deletes the stored non-pending log for the same driver
 * and day, keeping that log's co-driver fields. The approved log is reloaded, marked not pending,
 * given merged co-driver data, and assigned to the last logged-in user. Finally it is signed or
 * invalidated depending on the assigner role and saved, an event is posted on EventBus, and one
 * BaseResponse is emitted.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs.tasks;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.syrabex.gorillatrack.model.database.AssignerRole;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.network.ApproveRequest;
import com.syrabex.gorillatrack.model.network.ApproveResponse;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.utils.SyncDataUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ApproveLogTask implements ObservableOnSubscribe<BaseResponse> {

    private DailyLog mDailyLog;
    private List<DailyLog> mDailyLogList;
    private Context mContext;

    public ApproveLogTask(Context context, DailyLog dailyLog) {
        mDailyLog = dailyLog;
        mContext = context;
    }

    public static Observable<BaseResponse> create(Context context, DailyLog dailyLog) {
        return Observable.create(new ApproveLogTask(context, dailyLog));
    }

    @Override
    public void subscribe(ObservableEmitter<BaseResponse> emitter) throws Exception {
        // The approve call runs on the subscribing thread and passes true together with the log's
        // external id, annotation and signing location.
        ApproveResponse result = NetworkProvider.getProvider().getDailyLogService().approvePendingDailyLogs
                (new ApproveRequest(true, mDailyLog.getExternalId(), mDailyLog.getAnnotation(), mDailyLog.getLogSigningLocation()));
        if (result != null) {

            mDailyLogList = new ArrayList<>();
            Dao<DailyLog, Long> dailyLogDao = DatabaseProvider.getInstance().getDailyLogDao();

            // The PDF download is started before any database change, so it still happens if the
            // later queries fail.
            SyncDataUtils.downloadPdf(mContext, result.getLink());

            try {

                // This finds the log that is not pending for the same driver id and day, which is
                // the one the approved log replaces. It returns null when no such log exists.
                DailyLog pendingLog = dailyLogDao.queryBuilder().where().ne("pending", true).and().eq("idDriver",mDailyLog.getDriver().getId()).and().eq("day", mDailyLog.getDay()).queryForFirst();

                // The co-driver fields are copied before the delete so they can still be carried
                // over to the approved log afterwards.
                String oldLogCoDriverFirstname = null;
                String oldLogCoDriverLastname = null;
                String oldLogCoDriverNames = null;
                Integer[] oldLogCoDriverIds = null;
                if (pendingLog != null){
                    oldLogCoDriverFirstname = pendingLog.getCoDriverFirstName();
                    oldLogCoDriverLastname = pendingLog.getCoDriverLastName();
                    oldLogCoDriverNames = pendingLog.getCoDriverNames();
                    oldLogCoDriverIds = pendingLog.getCoDriverIds();
                    dailyLogDao.delete(pendingLog);
                }

                // Refresh reloads the log's stored columns from the database, overwriting any
                // in-memory values before the changes below.
                dailyLogDao.refresh(mDailyLog);

                mDailyLog.setPending(false);

                User user = DatabaseProvider.getInstance().getUserDao().queryForId(NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserId());

                if (user != null) {

                    // For a log assigned by a driver, the assigning driver's name becomes the
                    // co-driver. It is appended to the old names only when they do not already
                    // contain it. For example, old names "Ann" and driver "Bob" give "Ann,Bob",
                    // while "Ann,Bob" stays unchanged.
                    if (mDailyLog.getAssignerRole().equals(AssignerRole.DRIVER.toString())){
                        mDailyLog.setCoDriverFirstName(mDailyLog.getDriverName()!=null?mDailyLog.getDriverName():"");
                        if (oldLogCoDriverFirstname != null && !oldLogCoDriverFirstname.equals("")){
                            if (mDailyLog.getDriverName() != null){
                                // The full names list is preferred, and the old first name is used
                                // when that list is null or empty.
                                String oldNames = oldLogCoDriverNames != null && !oldLogCoDriverNames.equals("") ? oldLogCoDriverNames : oldLogCoDriverFirstname;
                                if (!oldNames.contains(mDailyLog.getDriverName()))
                                    mDailyLog.setCoDriverNames(oldNames + "," + mDailyLog.getDriverName());
                            }
                        }else{
                            if (mDailyLog.getDriverName() != null){
                                mDailyLog.setCoDriverNames(mDailyLog.getDriverName());
                            }
                        }
                    }else{
                        // preserve the old co-driver names only if none are set yet
                        if (pendingLog != null && mDailyLog.getCoDriverFirstName() == null) {
                            // For other roles, the old co-driver data is copied only when the
                            // approved log has no co-driver first name of its own.
                            mDailyLog.setCoDriverFirstName(oldLogCoDriverFirstname);
                            mDailyLog.setCoDriverLastName(oldLogCoDriverLastname);
                            mDailyLog.setCoDriverNames(oldLogCoDriverNames);
                            mDailyLog.setCoDriverIds(oldLogCoDriverIds);
                        }
                    }

                    // The log is reassigned to the logged-in user after the co-driver handling,
                    // because that handling reads the previous driver name.
                    mDailyLog.setDriver(user);
                    mDailyLog.setDriverName(user.getFirstName() + " " + user.getLastName());
                }

                // The string comparison is written so that it is null-safe. Logs assigned by a
                // fleet manager are signed with their external id, and all others are invalidated.
                if (AssignerRole.FLMANAGER.toString().equals(mDailyLog.getAssignerRole()))
                    mDailyLog.applySign(mDailyLog.getExternalId());
                else mDailyLog.invalidate();


                // A failed update is only printed, so the event and the success emission below
                // still happen.
                try {
                    dailyLogDao.update(mDailyLog);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }

                EventBus.getDefault().post(new MessageEvent(16));

                // A new empty BaseResponse is emitted instead of the server's ApproveResponse.
                emitter.onNext(new BaseResponse());
            } catch (SQLException e) {
                e.printStackTrace();
                emitter.onError(e);
                return;
            }
            emitter.onComplete();
        } else {
            // A null response from the service is reported as an error, and the local data is left
            // untouched.
            emitter.onError(new RuntimeException("No response for approve"));
        }
    }
}
