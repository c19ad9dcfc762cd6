/*
 * Builds one row per policy showing its type title and whether it is signed, and wires two
 * actions: tapping the row opens the policy's PDF, and the Sign button hands the policy to the
 * OnClick callback. A row tap first checks the current user's policy folder for the file by its
 * simple name. If the file is missing, it downloads it through DownloadPolicyTask with the
 * callback's progress shown, then opens it. mPolicy carries the tapped policy from the tap to
 * openPDF, which builds a FileProvider URI for the file and asks the system to show it as a PDF.
 */
package com.syrabex.gorillatracks.commonscreens.policies.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.PolicyType;
import com.syrabex.gorillatrack.model.network.Policy;
import com.syrabex.gorillatracks.commonscreens.policies.tasks.DownloadPolicyTask;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.EnumTitleMatcher;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;

public class PoliciesAdapter extends ArrayAdapter<Policy> {
	
	/**
	 * Host callbacks for signing and for showing progress during downloads.
	 */
	private final OnClick mCallback;

	private Context mContext;
	private LinearLayout mProgress;

	/**
	 * Caches a row's child views in the row tag so recycled rows skip repeated findViewById
	 * lookups.
	 */
	static private class LayoutHolder {
	    View mPolicySignBtn;
	    View mPolicyStateUnsigned; 
	    View mPolicyStateSigned; 
	    TextView mPolicyType; 

		public LayoutHolder(View v) {
			mPolicySignBtn = v.findViewById(R.id.btn_sign);
			mPolicyStateUnsigned = v.findViewById(R.id.lyt_sign);
			mPolicyStateSigned = v.findViewById(R.id.lyt_signed);
			mPolicyType = (TextView) v.findViewById(R.id.txt_title);
		}
	}
	
	/**
	 * Implemented by the hosting fragment: doSign starts signing, and the progress methods wrap a
	 * policy download.
	 */
	public interface OnClick {
        void doSign(Policy policy);
        void showProgress();
        void hideProgress();
	}
	
	/**
	 * The policy to open, read by openPDF. Each download sets it again just before opening,
	 * because later taps may have changed it meanwhile.
	 */
	private Policy mPolicy;

    /**
     * Shared end of every download: any result or error hides progress, and an error shows nothing
     * else.
     */
    Observer<Object> mOnDownloadDone = new Observer<Object>() {

        @Override
        public void onComplete() {
        }

        @Override
        public void onError(Throwable e) {
            mCallback.hideProgress();
        }

        @Override
        public void onNext(Object o) {
            mCallback.hideProgress();
            // A FALSE result means the download gave no file to open, so no viewer is launched.
            if (Boolean.FALSE.equals(o)) {
                return;
            }
            openPDF();
            // mPolicy is cleared once the viewer has been launched; the next tap sets it again.
            mPolicy = null;
        }

        @Override
        public void onSubscribe(Disposable d) {
        }
    };

	public PoliciesAdapter(Context context, Policy[] objects, OnClick callback) {
		super(context, 0, objects);
		mCallback = callback;
		mContext = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutHolder holder = null;
		mProgress = (LinearLayout) parent.getRootView().findViewById(R.id.lyt_progress);
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_policy, parent, false);
			holder = new LayoutHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (LayoutHolder) convertView.getTag();
		}
		
		final Policy policy = getItem(position);
		
		// Typed policies show the localized type name; PolicyType.valueOf throws
		// IllegalArgumentException unless the type name matches a PolicyType constant exactly.
		// Untyped ones fall back to the policy id.
		if (policy.getType() != null) {
            holder.mPolicyType.setText(EnumTitleMatcher.getInstance()
                    .getPolicyTypeName(PolicyType.valueOf(policy.getType().getName())));
		} else {
			holder.mPolicyType.setText(policy.getId());
		}
		// Exactly one of the unsigned and signed layouts is visible, so a recycled row never keeps
		// the previous policy's state.
		holder.mPolicyStateUnsigned.setVisibility(policy.isSigned() ? View.GONE : View.VISIBLE);
		holder.mPolicyStateSigned.setVisibility(policy.isSigned() ? View.VISIBLE : View.GONE);
		
		// Listeners are set again on every bind because a recycled view would otherwise act on the
		// policy it showed before.
		convertView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPolicy = policy;
				
				List<String> names = Arrays.asList(FilesHelper
						.getFolderForPolicies(mContext, RulesHolder.getInstance().getCurrentUserId()).list());
				
				// A file already in the folder opens at once; otherwise the download runs on a new
				// thread and its results come back on the main thread, where progress and the PDF
				// intent are handled.
				if (!names.contains(FilesHelper.getPolicySimpleFileName(mPolicy))){
					mCallback.showProgress();

                    DownloadPolicyTask.createTask(PoliciesAdapter.this.getContext(), policy)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Object>() {

                                @Override
                                public void onComplete() {
                                    mOnDownloadDone.onComplete();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    mOnDownloadDone.onError(e);
                                }

                                @Override
                                public void onNext(Object o) {
                                    mPolicy = policy;
                                    mOnDownloadDone.onNext(o);
                                }

                                @Override
                                public void onSubscribe(Disposable d) {
                                    mOnDownloadDone.onSubscribe(d);
                                }
                            });
				} else {
					openPDF();
				}
			}
		});
		
		holder.mPolicySignBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCallback.doSign(policy);
			}
		});

		return convertView;
	}
    /**
     * The authority must match the FileProvider declared in the app manifest, and the read-grant
     * flag lets the chosen viewer read the content URI. With no PDF viewer installed, starting the
     * chooser throws ActivityNotFoundException, which is shown as an alert.
     */
    private void openPDF() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = FileProvider.getUriForFile(getContext(),
                getContext().getApplicationContext().getPackageName() + ".fileprovider",
                FilesHelper.getFileNameInFolder(FilesHelper
                        .getFolderForPolicies(getContext(), RulesHolder.getInstance()
                                .getCurrentUserId()), FilesHelper
                        .getPolicySimpleFileName(mPolicy)));
        intent.setDataAndType(data, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent target = Intent.createChooser(intent, "Open File");
        try {
            getContext().startActivity(target);
        } catch (ActivityNotFoundException e) {
            DialogHelper.showAlert(getContext(), getContext().getString(R.string.workorder_dialog_nopdf_title),
                    getContext().getString(R.string.workorder_dialog_nopdf_message));
        }
    }
}
