/*
 * Uploads one stored fuel record, with the image file found by its stored name, when the returned
 * Observable is subscribed. The push runs on the subscribing thread, so the caller picks the
 * scheduler. A false result flags the record for resend and saves it; either way the same record
 * is emitted and the stream completes.
 */
package com.syrabex.gorillatracks.driverscreens.fuel.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.FuelInfo;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;

public class SendFuelRequestTask implements ObservableOnSubscribe<FuelInfo> {

  private FuelInfo mFuelInfo;
  private Context mContext;

  public SendFuelRequestTask(FuelInfo fuelInfo, Context context) {
    mFuelInfo = fuelInfo;
    mContext = context;
  }

  public static Observable<FuelInfo> create(FuelInfo fuelInfo, Context context) {
    return Observable.create(new SendFuelRequestTask(fuelInfo, context));
  }

  @Override
  public void subscribe(ObservableEmitter<FuelInfo> emitter) throws Exception {
    try {
      File file = FilesHelper.getFileByName(mContext, mFuelInfo.getRecipeImage());
      boolean success = NetworkProvider.getProvider().getFuelService()
          .pushFuelInfo(com.syrabex.gorillatrack.model.network.FuelInfo.createFromDB(mFuelInfo), mFuelInfo.getRecipeImage(), file);

      // A successful push leaves the stored record and its resend flag unchanged.
      if (!success) {
        mFuelInfo.setResend(true);
        DatabaseProvider.getInstance().getFuelInfoDao().update(mFuelInfo);
      }

      emitter.onNext(mFuelInfo);

    } catch (Throwable throwable) {
      // Any throw, including one from the database update, ends the stream here without onNext or
      // onComplete.
      emitter.onError(throwable);
      return;
    }
    emitter.onComplete();
  }
}
