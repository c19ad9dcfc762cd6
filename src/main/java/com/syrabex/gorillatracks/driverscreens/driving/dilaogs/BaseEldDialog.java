/*
 * Base for dialogs that offer logout, scanning for new devices, retrying the current ELD
 * connection and an optional ignore action. A subclass supplies the view through createLayout.
 * Each button, as well as the dialog's cancel and dismiss events, is forwarded to a single
 * delegate with this dialog as the sender; with no delegate set, every action does nothing.
 * Whether the ignore button shows is kept in a field, so showIgnoreBtn works both before and after
 * the view exists.
 */
package com.syrabex.gorillatracks.driverscreens.driving.dilaogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.fleetlocate.R;

public abstract class BaseEldDialog extends DialogFragment {
    protected AlertDialog mDialog = null;
    protected BaseEldDialogDelegate mDelegate = null;
    /**
     * Default layout id, replaced through setLayoutId; this class only stores it.
     */
    protected int mLayoutId = R.layout.dialog_tampered;
    private View mIgnoreBtn;
    private boolean mShowIgnore;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout returned by createLayout must contain all four buttons looked up below, since
        // each lookup result is used without a null check.
        final View view = createLayout();
        view.findViewById(R.id.btn_logout).setOnClickListener(getLogoutAction(this));
        view.findViewById(R.id.btn_scan).setOnClickListener(getScanAction(this));
        view.findViewById(R.id.btn_force_connect).setOnClickListener(getConnectAction(this));
        mIgnoreBtn = view.findViewById(R.id.btn_ignore);
        mIgnoreBtn.setVisibility(mShowIgnore ? View.VISIBLE : View.GONE);
        mIgnoreBtn.setOnClickListener(getIgnoreAction(this));
        // The fragment is registered as its own cancel and dismiss listener, which routes those
        // events into onCancel and onDismiss below. A cancel by back press or outside touch is
        // followed by a dismiss, so the delegate receives canceled and then dismissed.
        mDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(true)
                .setOnCancelListener(this)
                .setOnDismissListener(this)
                .create();
        mDialog.setCanceledOnTouchOutside(true);
        return mDialog;
    }

    @NonNull
    private View.OnClickListener getIgnoreAction(final BaseEldDialog sender) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDelegate != null) {
                    mDelegate.onIgnoreEldDialog(sender);
                }
            }
        };
    }

    protected abstract View createLayout();

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(mDelegate != null) {
            mDelegate.canceled(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(mDelegate != null) {
            mDelegate.dismissed(this);
        }
    }

    public void setDelegate(BaseEldDialogDelegate delegate) {
        mDelegate = delegate;
    }

    protected View.OnClickListener getLogoutAction(final BaseEldDialog sender) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDelegate != null) {
                    mDelegate.logout(sender);
                }
            }
        };
    }

    protected View.OnClickListener getScanAction(final BaseEldDialog sender) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDelegate != null) {
                    mDelegate.scanNewDevices(sender);
                }
            }
        };
    }

    protected View.OnClickListener getConnectAction(final BaseEldDialog sender) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDelegate != null) {
                    mDelegate.retryCurrentEldConnection(sender);
                }
            }
        };
    }


    public void setLayoutId(int layoutId) {
        mLayoutId = layoutId;
    }

    /**
     * Before onCreateDialog runs, the button is null, so only the flag is stored; onCreateDialog
     * applies it when the view is built.
     */
    public void showIgnoreBtn(boolean showIgnore) {
        mShowIgnore = showIgnore;
        if(mIgnoreBtn != null) {
            mIgnoreBtn.setVisibility(mShowIgnore ? View.VISIBLE : View.GONE);
        }
    }

    public interface BaseEldDialogDelegate {
        void logout(BaseEldDialog sender);

        void scanNewDevices(BaseEldDialog sender);

        void retryCurrentEldConnection(BaseEldDialog sender);

        void canceled(BaseEldDialog sender);

        void dismissed(BaseEldDialog sender);

        void onIgnoreEldDialog(BaseEldDialog sender);
    }
}
