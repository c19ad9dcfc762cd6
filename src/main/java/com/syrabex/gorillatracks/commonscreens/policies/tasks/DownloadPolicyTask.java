/*
 * Wraps the download of a single policy PDF as an RxJava Observable. On subscribe it resolves the
 * policy folder for the current user, downloads the PDF and moves it into that folder. It then
 * emits true, or false if the document was not ready yet. Any other failure is forwarded to the
 * emitter as an error.
 */
package com.syrabex.gorillatracks.commonscreens.policies.tasks;

import android.content.Context;
import android.util.Log;

import com.syrabex.gorillatrack.model.network.Policy;
import com.syrabex.gorillatracks.commonscreens.policies.adapters.PoliciesAdapter;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.SyncDataUtils;
import com.syrabex.gorillatracks.utils.exceptions.DocumentNotReadyException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;

public class DownloadPolicyTask implements ObservableOnSubscribe<Boolean> {

    private Context mContext;
    private Policy mPolicy;

    public DownloadPolicyTask(Context context, Policy policy) {
        mContext = context;
        mPolicy = policy;
    }

    /**
     * Nothing runs until the returned Observable is subscribed; each subscription repeats the
     * download.
     */
    public static Observable<Boolean> createTask(Context context, Policy policy){
        return Observable.create(new DownloadPolicyTask(context, policy));
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
        try {
            // Any throwable from the folder lookup or the download reaches the catch below and
            // becomes onError instead of escaping subscribe.
            File folder = FilesHelper.getFolderForPolicies(mContext, RulesHolder.getInstance().getCurrentUserId());
            e.onNext(downloadPolicy(mPolicy, folder));

        } catch (Throwable throwable){
            e.onError(throwable);
        }
    }

    /**
     * Returns false only for DocumentNotReadyException. A failed rename is only logged, and the
     * method still returns true.
     */
    private boolean downloadPolicy(Policy policy, File folder){

        Log.d(PoliciesAdapter.class.getSimpleName(), "downloading PDF policy" + policy.getLink());
        File fileAndroid = null;

        try {

            String path = SyncDataUtils.downloadPdf(mContext, policy.getLink());
            fileAndroid = FilesHelper.getFileByName(mContext, path);

            // The downloaded file is moved to the folder under a name built from the policy, so
            // the next download of the same policy targets the same file.
            if (!fileAndroid.renameTo(FilesHelper.getFileNameInFolder(folder, FilesHelper.getPolicySimpleFileName(policy))))
                Log.d(PoliciesAdapter.class.getSimpleName(), "Unable to rename file: " + fileAndroid.getAbsolutePath());

        } catch (DocumentNotReadyException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


}
