/*
 * Shows the user's current signature, lets them draw a new one on an ink view and uploads the
 * result. onCreateView loads the stored signature, either a local file URI or a server path under
 * the backend host, and wires the edit, clear and save buttons. Save writes the drawing to a fixed
 * file, stores its URI in preferences and on the user, and uploads it on a new thread. On success
 * it broadcasts ACTION_NEW_SIGNATURE, whose receiver (registered between onStart and onStop) hides
 * the progress indicator, and the fragment then navigates to the first fragment. mDrawnBitmap
 * keeps the last stroke snapshot so it can be redrawn after a configuration change.
 */
package com.syrabex.gorillatracks.commonscreens.signature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.fleetlocate.R;
import com.simplify.ink.InkView;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.utils.RoleActivityHelper;
import com.syrabex.gorillatracks.utils.SyncDataUtils;
import com.squareup.picasso.Picasso;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SignatureFragment extends ContentFragment {

    /**
     * Both sent and received inside this fragment: the upload success path broadcasts it, and
     * mOnDone reacts.
     */
    private static final String ACTION_NEW_SIGNATURE = "com.app.fleetlocate.SignatureFragment.ACTION_NEW_SIGNATURE";

    private FrameLayout mSignatureView;
    private InkView mInkView;
    private View mEditButton;
    private View mClearButton;

    private Handler mHandler;

    @Override
    public void onStart() {
        super.onStart();
        if(getActivity() != null) {
            // The registration is paired with the unregister in onStop, so the receiver is only
            // live while the fragment is started.
            getActivity().registerReceiver(mOnDone, new IntentFilter(ACTION_NEW_SIGNATURE));
        }
    }

    private BroadcastReceiver mOnDone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is the only place that ends the progress indicator on a successful upload.
            hideProgress();
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        if(getActivity() != null) {
            getActivity().unregisterReceiver(mOnDone);
        }
    }

    /**
     * Null means nothing to restore. It is set on every finger lift and cleared by the clear
     * button.
     */
    private Bitmap mDrawnBitmap = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater i = LayoutInflater.from(getActivity());
        View v = i.inflate(R.layout.fragment_signature, container, false);

        ImageView currentSignature = (ImageView)v.findViewById(R.id.view_current_signature);
        PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());
        String url = preferencesHelper.getCurrentSignature();
        if (url != null) {
            if (url.startsWith("file://")) {
                // Save always writes to the same file name, so Picasso's cache would otherwise
                // show the previous image for this URI.
                Picasso.get().invalidate(url);
                Picasso.get().load(url).into(currentSignature);
            } else {
                Log.d("SIGN", "https://api.fleet.example" + url);
                // Any non-file value is treated as a path relative to the backend host. The
                // backend.host system property overrides the default host.
                SyncDataUtils.loadWithPicasso(getActivity(), currentSignature, System.getProperty("backend.host", "https://api.fleet.example") + url);
            }
        }
        mSignatureView = (FrameLayout)v.findViewById(R.id.signatureView);
        mInkView = (InkView)v.findViewById(R.id.view_signature);
        mClearButton = v.findViewById(R.id.btn_clear);
        v.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset with the canvas so that a later configuration change does not redraw
                // erased strokes.
                mDrawnBitmap = null;
                mInkView.clear();
            }
        });
        mEditButton = v.findViewById(R.id.btn_edit);
        setEditSignatureClickListener(v, currentSignature, mInkView);
        setSaveSignatureClickListener(v, mInkView);

        setInkViewListeners();

        return v;
    }

    private void setInkViewListeners() {
        mInkView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                Log.d("ONDRAW", "ontouch" + motionEvent.toString());
                // A snapshot is taken only when a finger lifts, so there is one copy per stroke
                // rather than per move event.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mDrawnBitmap = mInkView.getBitmap();
                }
                // Returning false leaves the event unconsumed, so the InkView still gets to draw
                // it.
                return false;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The size comes from the shorter side of the display, so it is the same in portrait and
        // landscape.
        int width = getDeviceWidth();

        if (width > 0){
            // Content padding is applied on both sides. Example: shorter side 1080 px and padding
            // 16 px give 1080 − 32 = 1048 px.
            int padding = (int)getResources().getDimension(R.dimen.main_content_padding) * 2;
            int dimen = width - padding;
            int height = (int)getResources().getDimension(R.dimen.signature_height);
            // The views get LinearLayout params, so their parent in the layout has to be a
            // LinearLayout.
            mSignatureView.setLayoutParams(new LinearLayout.LayoutParams(dimen, height));

            int buttonsHeight = (int)getResources().getDimension(R.dimen.signature_clear_height);
            mClearButton.setLayoutParams(new LinearLayout.LayoutParams(dimen, buttonsHeight));
            mEditButton.setLayoutParams(new LinearLayout.LayoutParams(dimen, buttonsHeight));
        }

        super.onViewCreated(view, savedInstanceState);
    }

    private int getDeviceWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Example: a 1080×1920 display returns 1080 in either orientation.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        if (width < height){
            return width;
        }
        return height;
    }

    private void setSaveSignatureClickListener(View v, final InkView inkView){
        v.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                showProgress();
                final Handler handler = new Handler();
                Bitmap bitmap = inkView.getBitmap();
                // A fresh bitmap of the same size and config is blank. sameAs compares the pixels,
                // so a match means nothing was drawn.
                Bitmap bitmapEmpty = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

                final Context context = getActivity();

                if (!bitmap.sameAs(bitmapEmpty)){
                    // The file name is fixed, so each save replaces the previous file. The content
                    // is PNG-encoded whatever the extension.
                    File sigFile = FilesHelper.getFileByName(getActivity(), "signature..jpg");
                    if (sigFile.exists()){
                        sigFile.delete();
                    }
                    OutputStream outputStream;
                    try {
                        outputStream = new FileOutputStream(sigFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.close();

                        // The Handler was created on the UI thread during the click, so the posted
                        // callbacks run on the UI thread even though the upload runs on a new
                        // thread. On error the progress indicator is only hidden; there is no
                        // navigation.
                        NetworkProvider.getProvider().getSignatureService().sendSignature(sigFile).subscribeOn(Schedulers.newThread()).subscribe(new Consumer<BaseResponse>() {
                            @Override
                            public void accept(BaseResponse baseResponse) throws Exception {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(ACTION_NEW_SIGNATURE);
                                        context.sendBroadcast(intent);
                                        RoleActivityHelper.goToFirstFragment(getActivity());
                                    }
                                });
                            }
                        }, error -> handler.post(() -> hideProgress()));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the write fails, the method returns before the preferences or the
                        // user are touched.
                        hideProgress();
                        return;
                    }

                    // Once the file is written, the stored signature and the logged-in user are
                    // updated at once, without waiting for the upload.
                    PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());
                    preferencesHelper.setCurrentSignature(FilesHelper.getFileURI(sigFile).toString());

                    User user = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();

                    // There may be no logged-in user, in which case only the preference is
                    // updated.
                    if (user != null)
                        user.setSignature(FilesHelper.getFileURI(sigFile).toString());

                } else {
                    // Nothing was drawn, so whatever file already exists under the fixed name is
                    // uploaded unchanged, with the same success and error handling as above.
                    File sigFile = FilesHelper.getFileByName(getActivity(), "signature..jpg");
                    NetworkProvider.getProvider().getSignatureService().sendSignature(sigFile).subscribeOn(Schedulers.newThread()).subscribe(new Consumer<BaseResponse>() {
                        @Override
                        public void accept(BaseResponse baseResponse) throws Exception {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(ACTION_NEW_SIGNATURE);
                                    context.sendBroadcast(intent);
                                    RoleActivityHelper.goToFirstFragment(getActivity());
                                }
                            });
                        }
                    }, error -> handler.post(() -> hideProgress()));
                }
            }
        });
    }

    private void setEditSignatureClickListener(final View v, final ImageView signatureImg, final InkView inkView){
        v.findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                // Editing swaps the static image for the ink view and shows clear and save in
                // place of edit.
                inkView.setVisibility(View.VISIBLE);
                v.findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
                signatureImg.setVisibility(View.GONE);
                v.findViewById(R.id.btn_edit).setVisibility(View.GONE);
                v.findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public int getTitle() {
        return R.string.fragment_signature_title;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Without a stroke snapshot there is nothing to restore after the change.
        if (mDrawnBitmap == null) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The last snapshot is redrawn at the top-left corner, 200 ms after the
                // configuration change.
                mInkView.drawBitmap(mDrawnBitmap, 0, 0, null);
            }
        }, 200);
    }
}
