/*
 * Fetches the policy list from the network service and emits it wrapped in a PoliciesData, which
 * works out whether signing is needed. On subscribe the fetch runs synchronously on the
 * subscribing thread, and any failure is forwarded as an error. A private helper downloads a list
 * of policy PDFs into a folder and collects the ones not ready yet for a retry.
 */
package com.syrabex.gorillatracks.commonscreens.policies.tasks;

import android.content.Context;
import android.util.Log;

import com.syrabex.gorillatrack.model.network.Policy;
import com.syrabex.gorillatracks.commonscreens.policies.objects.PoliciesData;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.utils.SyncDataUtils;
import com.syrabex.gorillatracks.utils.exceptions.DocumentNotReadyException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GetPoliciesTask implements ObservableOnSubscribe<PoliciesData> {

    private Context mContext;

    public GetPoliciesTask(Context context) {
        mContext = context;
    }

    public static Observable<PoliciesData> createTask(Context context){
        // Each subscription to the returned Observable triggers a fresh network fetch.
        return Observable.create(new GetPoliciesTask(context));
    }

    @Override
    public void subscribe(ObservableEmitter<PoliciesData> e) throws Exception {

        try {
            Policy[] policies = NetworkProvider.getProvider().getPoliciesService().getPolicies();

            // A null array from the service is accepted here; PoliciesData then reports no
            // policies to sign.
            e.onNext(new PoliciesData(policies));
        } catch (Throwable throwable){
            e.onError(throwable);
        }

        // Reached after both the success and the error path, since the catch does not return.
        e.onComplete();
    }

    /**
     * Works through every policy even when some fail. Each one that throws
     * DocumentNotReadyException is added to the caller's retry list and the loop goes on. The list
     * passed in is mutated and not cleared first.
     */
    private void downloadPolicies(List<Policy> policies, File folder, ArrayList<Policy> mPoliciesToRetry) {


        for (Policy policy : policies) {

            Log.d(GetPoliciesTask.class.getSimpleName(), "downloading PDF policy" + policy.getLink());
            File fileAndroid = null;

            try {

                String path = SyncDataUtils.downloadPdf(mContext, policy.getLink());
                fileAndroid = FilesHelper.getFileByName(mContext, path);

                // A failed rename only logs; that policy is not added to the retry list.
                if (!fileAndroid.renameTo(FilesHelper.getFileNameInFolder(folder, FilesHelper.getPolicySimpleFileName(policy))))
                    Log.d(GetPoliciesTask.class.getSimpleName(), "Unable to rename file: " + fileAndroid.getAbsolutePath());

            } catch (DocumentNotReadyException e) {
                e.printStackTrace();
                mPoliciesToRetry.add(policy);
            }
        }



    }
}
