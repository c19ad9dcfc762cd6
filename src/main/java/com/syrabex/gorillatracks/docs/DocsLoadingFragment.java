/*
 * Acts as an interim loading screen that runs two network steps in a fixed order and then shows
 * the documents menu. It first uploads incomplete logs, then always moves on to fetching the
 * latest documents, whether or not the upload failed. Once the fetch completes or fails, it starts
 * DocsFragment. Progress messages are shown and hidden around each step.
 */
package com.syrabex.gorillatracks.docs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.UploadIncompleteLogTask;
import com.syrabex.gorillatracks.driverscreens.inspections.tasks.GetDocumentsTask;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import io.reactivex.observers.ResourceObserver;

public class DocsLoadingFragment extends ContentFragment {

    @Override
    public boolean onBackPress(boolean backKeyPress) {
        // Leaving during loading goes straight to the dashboard.
        startFragment(DrivingFragment.getDashboard());
        return true;
    }

    @Override
    public int getTitle() {
        return R.string.title_empty;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_loaging_docs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showProgress(getString(R.string.syncing_logs));
        syncIncompleteLogs();
    }

    private void syncIncompleteLogs() {
        // onNext ignores each response, because the next step is triggered only when the stream
        // terminates.
        addSubscription(UploadIncompleteLogTask.createTask(getActivity()), new ResourceObserver<BaseResponse>() {
            @Override
            public void onNext(BaseResponse baseResponse) {
            }

            @Override
            public void onError(Throwable e) {
                // An upload error does not stop the sequence; the document fetch still runs.
                hideProgress();
                syncLatestDocuments();
            }

            @Override
            public void onComplete() {
                hideProgress();
                syncLatestDocuments();
            }
        });
    }

    private void syncLatestDocuments() {
        // The stored flag for a scheduled document sync is set to false before this fetch starts.
        new PreferencesHelper(getContext()).setIsLastDocumentsSyncScheduled(false);
        showProgress(getString(R.string.fetching_docs_progress_msg));
        addSubscription(GetDocumentsTask.create(getActivity(), false), new ResourceObserver<Boolean>() {
            @Override
            public void onNext(Boolean result) {
                // Only the progress indicator is hidden here; navigation waits for onComplete.
                hideProgress();
            }

            // Even after an error is handled, the docs menu is still opened, so the user is not
            // left on this screen.
            @Override
            public void onError(Throwable e) {
                hideProgress();
                handleError(e);
                startFragmentWithStacking(new DocsFragment());
                Log.w(DocsLoadingFragment.class.getSimpleName(), "Error loading documents. " + e.getMessage());
            }

            @Override
            public void onComplete() {
                startFragmentWithStacking(new DocsFragment());
            }
        });
    }
}
