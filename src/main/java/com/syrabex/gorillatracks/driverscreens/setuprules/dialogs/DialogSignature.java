/*
 * Dialog that captures a handwritten signature, saves it as an image file and uploads it. When the
 * user confirms, the ink bitmap is checked for blank, written to a fixed file and sent by the
 * signature service on a new thread. On a successful upload a broadcast goes to receivers added
 * through registerLIstener. Whether or not the upload finishes, the file's URI is stored in
 * preferences and on the last logged-in user right after the upload starts.
 */
package com.syrabex.gorillatracks.driverscreens.setuprules.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.fleetlocate.R;
import com.simplify.ink.InkView;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DialogSignature extends DialogFragment {

    /**
     * Intent action for the broadcast sent after a successful upload; registerLIstener filters on
     * this same string.
     */
    private static final String ACTION_NEW_SIGNATURE = "com.app.fleetlocate.driverscreens.setuprules.dialogs.DialogSignature.ACTION_NEW_SIGNATURE";
    private String mSignature;
    private Bitmap bmp;

    /**
     * Registers the receiver for new-signature broadcasts on the given context; the caller owns
     * the registration.
     */
    public static void registerLIstener(Context context, BroadcastReceiver broadcastReceiver) {

        context.registerReceiver(broadcastReceiver, new IntentFilter(ACTION_NEW_SIGNATURE));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_signature, null, false);
        builder.setView(view);
        AlertDialog dialog = builder.create();

        final InkView inkView = (InkView) view.findViewById(R.id.view_signature);

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Created on the click thread so the upload callback, which runs on the RxJava
                // thread, can post the broadcast back to this thread.
                final Handler handler = new Handler();

                Bitmap src = inkView.getBitmap();

                // A freshly created bitmap of the same width, height and config has every pixel
                // zeroed; if the ink bitmap equals it, nothing was drawn, so the dialog closes
                // without saving or uploading.
                Bitmap blankBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
                if (src.sameAs(blankBitmap)) {
                    dialog.dismiss();
                    return;
                }

                final Context context = getActivity();

                // Any existing file is deleted first so the previous signature is fully replaced.
                File f = FilesHelper.getFileByName(getActivity(), "signature..jpg");
                if (f.exists()) {
                    f.delete();
                }

                try {
                    OutputStream out = new FileOutputStream(f);
                    src.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    // The upload is asynchronous, so execution continues at once and the
                    // preferences below are updated before the server replies.
                    NetworkProvider.getProvider().getSignatureService()
                            .sendSignature(f)
                            .subscribeOn(Schedulers.newThread())
                            .subscribe(new Consumer<BaseResponse>() {
                                @Override
                                public void accept(BaseResponse baseResponse) throws Exception {
                                    // Only a successful response triggers the broadcast; upload
                                    // errors reach the second consumer, which does nothing here.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(ACTION_NEW_SIGNATURE);
                                            context.sendBroadcast(intent);
                                        }
                                    });
                                }
                            }, error -> {
                                // the network error listeners report a failed upload
                            });
                } catch (IOException e) {
                    // If writing the file fails, the method returns without updating preferences
                    // or the user and leaves the dialog open.
                    e.printStackTrace();
                    return;
                }

                // The stored value is the local file URI, so later reads point at this file rather
                // than a server copy.
                PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());
                preferencesHelper.setCurrentSignature(FilesHelper.getFileURI(f).toString());
                User user = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();
                if (user != null) {
                    user.setSignature(FilesHelper.getFileURI(f).toString());
                }

                dialog.dismiss();
            }
        });

        return dialog;
    }
}
