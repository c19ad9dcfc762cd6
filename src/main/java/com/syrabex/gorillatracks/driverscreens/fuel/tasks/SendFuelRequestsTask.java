/*
 * Uploads each fuel record in the list in order, saving each one with its resend flag set from
 * that record's push result. After the loop a single empty BaseResponse is emitted, so subscribers
 * learn only that the batch finished, not which records failed; an empty list emits it at once.
 */
package com.syrabex.gorillatracks.driverscreens.fuel.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.FuelInfo;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.util.List;

public class SendFuelRequestsTask implements ObservableOnSubscribe<BaseResponse> {

  private List<FuelInfo> mFuelInfoList;
  private Context mContext;

  public SendFuelRequestsTask(List<FuelInfo> fuelInfo, Context context) {
    mFuelInfoList = fuelInfo;
    mContext = context;
  }

  public static Observable<BaseResponse> create(List<FuelInfo> fuelInfo, Context context) {
    return Observable.create(new SendFuelRequestsTask(fuelInfo, context));
  }

  @Override
  public void subscribe(ObservableEmitter<BaseResponse> emitter) throws Exception {
    try {

      for (FuelInfo fuelInfo : mFuelInfoList) {
      File file = FilesHelper.getFileByName(mContext, fuelInfo.getRecipeImage());

        boolean success = NetworkProvider.getProvider().getFuelService()
            .pushFuelInfo(com.syrabex.gorillatrack.model.network.FuelInfo.createFromDB(fuelInfo), fuelInfo.getRecipeImage(), file);
        // A success clears the flag, so a record that is later sent successfully is no longer
        // marked for resend.
        fuelInfo.setResend(!success);
        DatabaseProvider.getInstance().getFuelInfoDao().update(fuelInfo);
      }
      emitter.onNext(new BaseResponse());

    } catch (Throwable throwable) {
      // A throw stops the loop: earlier records keep their saved flags and later ones are not
      // sent.
      emitter.onError(throwable);
      return;
    }
    emitter.onComplete();
  }
}
