/*
 * Wraps a decline-vehicle server call as an Observable. On subscription it calls the vehicle
 * service. When a response arrives, it deletes local DVIR inspections that carry an externalId,
 * then emits a new empty BaseResponse and completes. Service errors go straight to the subscriber.
 */
package com.syrabex.gorillatracks.driverscreens.confirmcar.tasks;

import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionType;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import java.util.List;

public class DeclineVehicleTask implements ObservableOnSubscribe<BaseResponse> {

    public static Observable<BaseResponse> createTask() {
        return Observable.create(new DeclineVehicleTask());
    }
    @Override
    public void subscribe(final ObservableEmitter<BaseResponse> emitter) throws Exception {
        NetworkProvider.getProvider()
                .getVehicleService()
                .declineVehicle(null)
                .subscribe(new Consumer<BaseResponse>() {
                    @Override
                    public void accept(BaseResponse aBaseResponse) throws Exception {
                        // Inspection types are stored by enum ordinal, so the filter compares
                        // against DVIR's ordinal. Reordering InspectionType would change which
                        // rows match.
                        List<Inspection> inspections = DatabaseProvider.getInstance().getInspectionDao().queryBuilder().where().eq("type", InspectionType.DVIR.ordinal()).and().isNotNull("externalId").query();
						if (inspections.size() > 0) {
							// If the query or delete throws, RxJava's lambda observer passes the
							// exception to emitter::onError.
							DatabaseProvider.getInstance().getInspectionDao().delete(inspections);
						}
                        // A fresh response is emitted, not the server's, so subscribers get no
                        // data from the server reply.
                        emitter.onNext(new BaseResponse());
                        emitter.onComplete();
                    }
                }, emitter::onError);
    }
}
