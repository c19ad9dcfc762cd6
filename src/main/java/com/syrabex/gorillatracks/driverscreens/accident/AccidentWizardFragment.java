/*
 * Runs the accident report wizard, with one fragment instance for each page. Each step is a new
 * fragment whose arguments carry the accident id, the Page ordinal and an optional sub-item id.
 * onCreate reloads the accident from the database and sets up a WizardPage, which supplies the
 * view, saves values and says which pages come before and after it. After the last page the report
 * is sent, but only when a signature is stored. Without one a signature dialog opens, and its
 * broadcast, received only between onStart and onStop, starts the send again. Offline or failed
 * sends mark the accident for resend before returning to the dashboard.
 */
package com.syrabex.gorillatracks.driverscreens.accident;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Accident;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.accident.pages.OnSubItemShow;
import com.syrabex.gorillatracks.driverscreens.accident.pages.Page;
import com.syrabex.gorillatracks.driverscreens.accident.pages.WizardPage;
import com.syrabex.gorillatracks.driverscreens.accident.tasks.SendAccidentTask;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.dialogs.DialogSignature;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.FirebaseUtils;

import io.reactivex.observers.ResourceObserver;

import java.sql.SQLException;

public class AccidentWizardFragment extends ContentFragment {

	/**
	 * Argument keys. The page is stored as its enum ordinal, so reordering the Page constants
	 * changes which page a given bundle opens.
	 */
	private static final String KEY_ACCIDENT_ID = "accidentId";
	private static final String KEY_PAGE_ORD = "pageOrd";
	private static final String KEY_SUB_ID = "subId";

	private WizardPage mWizardPage;
	private Accident mAccident;

	/**
	 * saveValues(true) gates Next: if it returns false nothing happens and the page stays. The
	 * next page always opens with no sub-item.
	 */
	private View.OnClickListener mOnNext = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mWizardPage.saveValues(true)) {
				if (mWizardPage.isLast()) {
					sendAccidentAndExit();
				} else {
					startFragment(AccidentWizardFragment.create(mAccident.getId(), mWizardPage.getNextPage(), null));
				}
			}
		}
	};

	/**
	 * Lets a page open nested sub-pages as new wizard fragments. It also routes activity requests
	 * through this fragment, so results come back to onActivityResult and on to the page, and it
	 * shows the page's dialogs.
	 */
	private OnSubItemShow mOnSubItem = new OnSubItemShow() {
		@Override
		public void showSubPage(Page page, Long subItemId) {
			startFragment(AccidentWizardFragment.create(mAccident.getId(), page, subItemId));
		}

		@Override
		public void startActivityForResult(Intent intent, int requestCode) {
			AccidentWizardFragment.this.startActivityForResult(intent, requestCode);
		}

		@Override
		public void showDialog(DialogFragment dlg) {
			dlg.show(getFragmentManager(), AccidentWizardFragment.class.getName());
		}
	};

	/**
	 * Fired by the signature dialog; runs the send again, which re-checks the stored signature.
	 */
	private BroadcastReceiver mOnSignature = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			sendAccidentAndExit();
		}
	};

	/**
	 * Handles the send result. True logs the report number and returns to the dashboard. False
	 * sets the resend flag and saves it first. If that save fails, the user stays here with the
	 * progress hidden. onError calls onNext(false), so an exception is handled like a failed send.
	 */
	private ResourceObserver<? super Boolean> getDoneSendResourceObserver() {
		return new ResourceObserver<Boolean>() {
			@Override
			public void onNext(Boolean aBoolean) {
				hideProgress();
				if (aBoolean) {
					FirebaseUtils.logEvent("AccidentWizardFragment",
							"Created accident, report number: " + mAccident.getReportNumber(),
							"created_accident_report");
					startFragment(DrivingFragment.getDashboard());
				} else {
					if (mAccident != null) {
						mAccident.setResend(true);
						try {
							DatabaseProvider.getInstance().getAccidentDao().update(mAccident);
							startFragment(DrivingFragment.getDashboard());
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onError(Throwable e) {
				onNext(false);
			}

			@Override
			public void onComplete() {

			}
		};
	}

	/**
	 * Every new report starts at the PHOTOS page with no sub-item.
	 */
	public static AccidentWizardFragment create(Long accidentId) {
		return create(accidentId, Page.PHOTOS, null);
	}

	public static AccidentWizardFragment create(Long accidentId, Page page, Long subId) {
		AccidentWizardFragment fragment = new AccidentWizardFragment();
		Bundle bundle = new Bundle();
		// putLong unboxes the Long, so accidentId must not be null.
		bundle.putLong(KEY_ACCIDENT_ID, accidentId);
		bundle.putInt(KEY_PAGE_ORD, page.ordinal());
		if (subId != null) {
			bundle.putLong(KEY_SUB_ID, subId);
		}
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The menu stays disabled through the wizard. Within these files it is turned back on only
		// by the cancel confirmation in onBackPress.
		setMenuEnabled(false);

		try {
			mAccident = DatabaseProvider.getInstance().getAccidentDao().queryForId(getArguments().getLong(KEY_ACCIDENT_ID, 0));
			int ord = getArguments().getInt(KEY_PAGE_ORD, 0);
			// The ordinal indexes Page.values(), so a missing argument falls back to the first
			// constant.
			mWizardPage = Page.getPage(Page.values()[ord]);
			mWizardPage.setSubItemHandler(mOnSubItem);
			mWizardPage.setAccident(mAccident);
			mWizardPage.setContext(getActivity());
			if (getArguments().containsKey(KEY_SUB_ID)) {
				mWizardPage.setSubId(getArguments().getLong(KEY_SUB_ID));
			}

			updateNavigation();
		} catch (SQLException e) {
			e.printStackTrace();
			DialogHelper.showError(getActivity(), e, null);
			startFragment(DrivingFragment.getDashboard());
		}
	}

	@Override
	public int getTitle() {
		return R.string.fragment_accident_title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mWizardPage == null) {
			return null;
		}
		View view = mWizardPage.getView(inflater, container);
		// Pages without a confirm button get no Next handler, so they move on only through their
		// own sub-page or dialog actions.
		View confirm = view.findViewById(R.id.btn_confirm);
		if (confirm != null) {
			confirm.setOnClickListener(mOnNext);
		}

		return view;
	}

	@Override
	public int getBackResource() {
		return R.drawable.main_bg;
	}

	@Override
	public boolean onBackPress(boolean currentResults) {
		// On the first page, or when currentResults is false, back asks to abandon the report.
		// Otherwise the page saves without validation (false), runs its back step and opens the
		// previous page. It always returns true, so back is consumed here.
		if (mWizardPage.isFirst() || !currentResults) {
			DialogHelper.askConfirm(getActivity(), getString(R.string.accident_cancel_dialog_title), getString(R.string.accident_cancel_dialog_message), getString(R.string.accident_cancel_dialog_ok),
					new Runnable() {
						@Override
						public void run() {
							setMenuEnabled(true);
							startFragment(DrivingFragment.getDashboard());
						}
					});
		} else {
			mWizardPage.saveValues(false);
			mWizardPage.backProcess();
			startFragment(AccidentWizardFragment.create(mAccident.getId(), mWizardPage.getPrevPage(), null));
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mWizardPage.onActivityResult(requestCode, resultCode, data);
	}

	private void sendAccidentAndExit() {
		try {
			// Reloads the accident so values saved by earlier pages are in the object that gets
			// sent.
			DatabaseProvider.getInstance().getAccidentDao().refresh(mAccident);
			PreferencesHelper ph = new PreferencesHelper(getActivity());
			String base64 = ph.getCurrentSignature();
			// A signature is required: a null or empty value opens DialogSignature instead of
			// sending.
			if (base64 != null && base64.length() > 0) {
				showProgress();
				if (NetworkUtils.isOnline(getActivity())) {
					addSubscription(SendAccidentTask.create(mAccident, getActivity()), getDoneSendResourceObserver());
				} else {
					if (mAccident != null) {
						mAccident.setResend(true);
						try {
							DatabaseProvider.getInstance().getAccidentDao().update(mAccident);
							startFragment(DrivingFragment.getDashboard());
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				DialogSignature dlg = new DialogSignature();
				dlg.show(getFragmentManager(), DialogSignature.class.getName());
			}
		} catch (SQLException | NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver is registered in onStart and removed in onStop, so only a visible wizard
		// reacts to a signature. The two calls must stay paired, because unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		if (getActivity() != null) {
			DialogSignature.registerLIstener(getActivity(), mOnSignature);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() != null) {
			getActivity().unregisterReceiver(mOnSignature);
		}
	}
}
