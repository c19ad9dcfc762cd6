/*
 * Builds and shows the app's AlertDialogs: plain alerts, confirmations, single-choice pickers, a
 * trailer-entry prompt, rating, update and app-moved notices, and an odometer-entry prompt. Most
 * methods configure an AlertDialog.Builder, and those that cast the context to Activity show the
 * dialog only when that activity is not finishing, printing any exception instead of throwing. A
 * few methods return the dialog unshown, so the caller decides when to show it. The odometer path
 * runs from the prompt through validation, rounding and saving an offset, then a write through
 * EldApplication whose success callback posts a debug log and closes the prompt on the UI thread.
 */
package com.syrabex.gorillatracks.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.network.AppRatingDetails;
import com.syrabex.gorillatrack.model.network.GSDebug;
import com.syrabex.gorillatracks.AppRatingHelper;
import com.syrabex.gorillatracks.BaseProgressContentFragmentHolderActivity;
import com.syrabex.gorillatracks.ContentFragmentHolder;
import com.syrabex.gorillatracks.services.DoublesHelper;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.application.EldApplication;
import com.syrabex.hodinv.eldlib.application.PT30Hardware.PT30OdometerWriteSuccessListener;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Map;

public class DialogHelper {
    /**
     * Shows a dismiss-only OK alert and returns it whether or not it was shown, so the caller
     * keeps a handle even when the context is finishing or is not an Activity.
     */
    public static AlertDialog showAlert(Context context, final String title, final String message) {
        AlertDialog.Builder dlgBuilder;

        // On API 21 and above the builder uses R.style.CustomDialogTheme; older devices get the
        // context's default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dlgBuilder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
        } else {
            dlgBuilder = new AlertDialog.Builder(context);
        }
        dlgBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true);
        final AlertDialog alertDialog = dlgBuilder.create();

        // The dialog is created first and shown only inside the try, so a context that is not an
        // Activity (ClassCastException) or one that is finishing leaves an unshown dialog and no
        // crash.
        try {
            // Showing a dialog for a finishing activity can fail because its window is going away,
            // so the check skips show in that case.
            if (!((Activity) context).isFinishing()) {
                alertDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return alertDialog;
    }

    public static void showAlert(Context context, final String title, final String message, @NonNull final Runnable onOk) {
        AlertDialog.Builder dlgBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dlgBuilder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
        } else {
            dlgBuilder = new AlertDialog.Builder(context);
        }
        dlgBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onOk.run();
                    }
                })
                .setCancelable(true);
        final AlertDialog alertDialog = dlgBuilder.create();
        try {
            if (!((Activity) context).isFinishing()) {
                alertDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable alert with a caller-chosen button label, so back presses and outside taps
     * cannot close it; the only exit is the button, which dismisses and then runs onOk if it is
     * non-null.
     */
    public static void showError(Context context, final String errorTitle, final String message, final String btnTitle, final Runnable onOk) {
        AlertDialog.Builder dlgBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dlgBuilder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
        } else {
            dlgBuilder = new AlertDialog.Builder(context);
        }

        dlgBuilder.setTitle(errorTitle)
                .setMessage(message)
                .setPositiveButton(btnTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onOk != null) {
                            onOk.run();
                        }
                    }
                })
                .setCancelable(false);
        final AlertDialog alertDialog = dlgBuilder.create();

        try {
            if (!((Activity) context).isFinishing()) {
                alertDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-button, non-cancelable alert using the default builder theme; positive dismisses then
     * runs onOk if non-null, negative only dismisses.
     */
    public static void showAlert(final Context context, final String title, final String message, final String positiveBtnLabel, final String negativeBtnLabel, final Runnable onOk) {
        // No Activity cast or isFinishing check here; any exception thrown while building or
        // showing is printed and swallowed.
        try {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveBtnLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (onOk != null) {
                                onOk.run();
                            }
                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton(negativeBtnLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-button, non-cancelable variant with a custom label; onOk may be null.
     */
    public static void showAlert(final Context context, final String title, final String message, final String positiveBtnLabel, final Runnable onOk) {
        try {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveBtnLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (onOk != null) {
                                onOk.run();
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows no dialog: when both context and trh are non-null it prints the stack trace and runs
     * onOk, and with either one null it does neither.
     */
    public static void showError(Context context, Throwable trh, @Nullable Runnable onOk) {
        NetworkProvider.getProvider().getLastMessages();

        if (context != null && trh != null) {
            trh.printStackTrace();
            if (onOk != null) {
                onOk.run();
            }
        }
    }

    /**
     * Presents the map's values as a single-choice list and reports the key of the tapped row
     * through callback; tapping a row both selects and closes.
     */
    public static <T> void showSelect(Context context, String title, Map<T, String> items, T selectedKey, final OnSelect<T> callback) {

        // Row order follows the map's key-set iteration order, so a LinkedHashMap keeps insertion
        // order while a HashMap gives no fixed order.
        final ArrayList<T> keys = new ArrayList<>(items.keySet());
        String[] labels = new String[keys.size()];
        // Stays -1 when selectedKey matches no key, which leaves no row pre-checked; for
        // {A:"Alpha", B:"Beta"} in insertion order and selectedKey B, labels become
        // ["Alpha","Beta"] and selectedItem becomes 1.
        int selectedItem = -1;
        for (int i = 0; i < keys.size(); i++) {
            labels[i] = items.get(keys.get(i));
            // Compares with equals on each key, so a key in the map must not be null for this loop
            // to run.
            if (keys.get(i).equals(selectedKey)) {
                selectedItem = i;
            }
        }
        try {
            new AlertDialog.Builder(context)
                    .setSingleChoiceItems(labels, selectedItem, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The bounds check keeps the callback to real row indexes; the
                                    // Cancel button is a separate listener and never reaches
                                    // onSelect.
                                    if (which >= 0 && which < keys.size()) {
                                        callback.onSelect(keys.get(which));
                                    }
                                }
                            }
                    )
                    .setTitle(title)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelable confirmation: returns at once with no dialog for a null context, and back or an
     * outside tap closes it without running onOk.
     */
    public static void askConfirm(Context context, final String title, final String body, final String positiveBtnTitle, final Runnable onOk) {
        if (context == null) {
            return;
        }
        try {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(body)
                    .setPositiveButton(positiveBtnTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // onOk is run unconditionally, so callers must pass a non-null
                            // Runnable.
                            onOk.run();
                        }
                    })
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable confirmation with custom labels on both buttons, so the user must choose one;
     * both onOk and onCanel are run without null checks.
     */
    public static void askConfirm(Context context, final String title, final String body, final String positiveBtnTitle, final String negativeBtnTitle, final Runnable onOk,final Runnable onCanel) {
        if (context == null) {
            return;
        }
        try {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(body)
                    .setPositiveButton(positiveBtnTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onOk.run();
                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton(negativeBtnTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onCanel.run();
                        }
                    })
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable two-button alert whose callbacks are both optional; each button dismisses
     * first and then runs its Runnable if it is non-null.
     */
    public static void showAlert(Context context, String title, String message, String positive, String negative, final Runnable onOk,Runnable cancel) {
        try {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (onOk != null) {
                                onOk.run();
                            }
                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (cancel != null) {
                                cancel.run();
                            }
                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same OK-only alert as the first showAlert but styled with the AppCompat light dialog theme
     * from com.pt.sdk.R; it is returned even when the guarded show is skipped.
     */
    public static AlertDialog showAlertWithAppCompactTheme(Context context, final String title, final String message) {

        final AlertDialog dialog = new AlertDialog.Builder(context, com.pt.sdk.R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .create();
        try {
            if (!((Activity) context).isFinishing()) {
                dialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;

    }

    /**
     * Returns a non-cancelable dialog built from R.layout.dialog_force_update without showing it;
     * the caller must call show.
     */
    public static Dialog showForceUpdateDialog(Context context, View.OnClickListener onClickListener) {
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_force_update, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogLayout)
                .create();
        // The layout's update_button is the only way out of this dialog: it dismisses it and then
        // forwards the click view to onClickListener.
        View updateButton = dialogLayout.findViewById(R.id.update_button);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onClickListener.onClick(view);
            }
        });
        // Both outside taps and back presses are blocked, so the dialog stays until the update
        // button is pressed.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        // When the dialog appears, any progress indicator of the host activity is hidden so it
        // does not stay visible behind the dialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The cast throws ClassCastException if context is not an Activity; that would
                // happen inside the show listener, not here.
                Activity activity = (Activity) context;
                if (!(activity instanceof BaseProgressContentFragmentHolderActivity)) {
                    return;
                }
                // Only a BaseProgressContentFragmentHolderActivity gets past the check, and this
                // cast relies on that class being a ContentFragmentHolder.
                ContentFragmentHolder holder = (ContentFragmentHolder) activity;
                holder.hideProgress();
            }
        });
        return dialog;
    }

    /**
     * Shows a non-cancelable text-entry prompt and passes the entered text to cartItems when the
     * positive button is tapped; Cancel just closes it.
     */
    public static void showAddTrailerDialog(Context context, String hint, String label, String btnTitle, final onPostiveButtonClick cartItems) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View promptView = layoutInflater.inflate(R.layout.default_dialog, null);
        ((TextView) promptView.findViewById(R.id.header)).setText(label);
        ((EditText) promptView.findViewById(R.id.traler_txt)).setHint(hint);
        // A non-null, non-empty btnTitle is put into the text field as its initial text rather
        // than onto a button.
        if (btnTitle != null && !btnTitle.isEmpty()) {
            ((EditText) promptView.findViewById(R.id.traler_txt)).setText(btnTitle);
        }
        // Create an alert dialog
        final AlertDialog alert = new AlertDialog.Builder(context)
                .setView(promptView)
                .setPositiveButton(R.string.btn_add_title, (DialogInterface.OnClickListener) null)
                .setNegativeButton(R.string.cancel_btn_title, (DialogInterface.OnClickListener) null)
                .setCancelable(false)
                .create();
        // Positive and negative are created with null listeners, and the positive button gets its
        // own listener once shown, replacing the handler that would close the dialog
        // automatically.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                // getButton only returns the button after the dialog has been shown, which is why
                // this runs inside onShow.
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText et = promptView.findViewById(R.id.traler_txt);
                        String title = et.getText().toString();
                        // The text is passed as typed, including an empty string, and the dialog
                        // is dismissed after the callback returns.
                        cartItems.onClick(title);
                        dialog.dismiss();
                    }
                });
            }
        });

        try {
            if (!((Activity) context).isFinishing()) {
                alert.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read-only variant: shows title and msgBody in R.layout.default_dialog_textview with one OK
     * button; non-cancelable, so OK is the only way out.
     */
    public static void showTrailerDetailsDialog(Context context, String title, String msgBody) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View promptView = layoutInflater.inflate(R.layout.default_dialog_textview, null);
        ((TextView) promptView.findViewById(R.id.header)).setText(title);
        ((TextView) promptView.findViewById(R.id.traler_txt)).setText(msgBody);
        // Create an alert dialog
        final AlertDialog alert = new AlertDialog.Builder(context)
                .setView(promptView)
                .setPositiveButton(R.string.activity_driving_error_dialog_ok_button, (DialogInterface.OnClickListener) null)
                .setCancelable(false)
                .create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                // The OK listener is replaced after show, but it only dismisses, matching the
                // default behaviour.
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        try {
            if (!((Activity) context).isFinishing()) {
                alert.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for showAddTrailerDialog; receives the raw text from the field.
     */
    public interface onPostiveButtonClick {
        void onClick(String s);
    }

    /**
     * Shows the list immediately and returns the dialog; tapping a row calls listener and does not
     * close the dialog unless listener dismisses it, while Cancel always dismisses.
     */
    public static AlertDialog showSelect(Context context,String title,String[] items,int selection,DialogInterface.OnClickListener listener){
            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setSingleChoiceItems(items,selection, listener)
                    .setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true).show();
    }

    /**
     * Returns an unshown, non-cancelable rating dialog; rate-later records a dismissal preference,
     * and submit records, reports and routes the rating.
     */
    public static Dialog showRatingDialog(final Context context) {
        final View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_app_rating, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogLayout)
                .create();

        // Read when submit is tapped, so the value used is whatever the bar shows at that moment.
        final RatingBar ratingBar = (RatingBar) dialogLayout.findViewById(R.id.ratingBar);

        // Rate later button OnClickListener
        View rateLaterButton = dialogLayout.findViewById(R.id.btn_rate_later);
        rateLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rate later saves setAppRatingDismissed(true) before closing.
                PreferencesHelper preferencesHelper = new PreferencesHelper(context);
                preferencesHelper.setAppRatingDismissed(true);
                dialog.dismiss();
            }
        });

        // Submit button onClickListener
        View submitButton = dialogLayout.findViewById(R.id.btn_submit);
        // A rating below 1 shows an error Toast and returns early, leaving the dialog open so the
        // user can pick a rating.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Show an error message if no rating is selected
                if (ratingBar.getRating() < 1) {
                    try {
                        Toast.makeText(context, R.string.no_rating_error_message, Toast.LENGTH_SHORT).show();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Save the current app version
                PreferencesHelper preferencesHelper = new PreferencesHelper(context);
                // The stored value is the fixed string "48", not a value read from the package.
                preferencesHelper.setLastRatedVersion(Integer.toString(48));

                // Send the rating to server if network is available
                if (NetworkHelper.isNetworkAvailable(context)) {
                    // Float.valueOf(rating).intValue() truncates toward zero, so 3.5 stars is sent
                    // as 3 while the check below still takes the above-3 branch; nothing is sent
                    // when no network is available.
                    AppRatingDetails appRatingDetails =
                            new AppRatingDetails(String.valueOf(48), Float.valueOf(ratingBar.getRating()).intValue(), context.getString(R.string.app_type));
                    AppRatingHelper.sendRatingToServer(appRatingDetails);
                }

                // If rating is 3 or less, send feedback and give a success message
                if (ratingBar.getRating() <= 3) {
                    // Ratings up to 3 go to the feedback flow and close the dialog whatever the
                    // network state; for example 2.5 or 3.0 land here.
                    GorillaUtil.sendFeedback(context);
                    dialog.dismiss();
                    try {
                        Toast.makeText(context, R.string.rating_success_message, Toast.LENGTH_LONG).show();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // If rating is more than 3, redirect to Play Store
                    if (NetworkHelper.isNetworkAvailable(context)) {
                        // Ratings above 3 redirect to the Play Store only when the network is
                        // available.
                        GorillaUtil.redirectToPlayStore(context);
                        try {
                            Toast.makeText(context, R.string.playstore_redirect_message, Toast.LENGTH_LONG).show();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Offline above-3 ratings get the no-network alert instead; the dialog is
                        // dismissed either way.
                        showNoNetworkAlert(context);
                    }
                    dialog.dismiss();
                }
            }
        });

        // Non-cancelable, so only the rate-later and submit buttons close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        // Same progress-hiding show listener as the force-update dialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Activity activity = (Activity) context;
                if (!(activity instanceof BaseProgressContentFragmentHolderActivity)) {
                    return;
                }
                ContentFragmentHolder holder = (ContentFragmentHolder) activity;
                holder.hideProgress();
            }
        });
        return dialog;
    }

    /**
     * OK-only, cancelable alert whose title and message come from the network-unavailable string
     * resources.
     */
    public static void showNoNetworkAlert(Context context) {
        AlertDialog.Builder dlgBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dlgBuilder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
        } else {
            dlgBuilder = new AlertDialog.Builder(context);
        }
        dlgBuilder.setTitle(context.getString(R.string.dialog_title_network_is_unavailable))
                .setMessage(context.getString(R.string.dialog_message_offline_action))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true);
        final AlertDialog alertDialog = dlgBuilder.create();
        try {
            if (!((Activity) context).isFinishing()) {
                alertDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable alert whose OK button dismisses and then runs onOk, which must be non-null.
     */
    public static void showInvalideCharacterAlert(Context context, final String title, final String message, @NonNull final Runnable onOk) {
        AlertDialog.Builder dlgBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dlgBuilder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
        } else {
            dlgBuilder = new AlertDialog.Builder(context);
        }
        dlgBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onOk.run();
                    }
                })
                .setCancelable(false);
        final AlertDialog alertDialog = dlgBuilder.create();
        try {
            if (!((Activity) context).isFinishing()) {
                alertDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable app-moved alert and returns it; the positive button leads to the Play
     * Store link saved in preferences.
     */
    public static AlertDialog showAppMovedAlert(Context context) {
        // A final copy of context for use inside the listeners.
        final Context mContext = context;
        AlertDialog.Builder dlgBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dlgBuilder = new AlertDialog.Builder(mContext, R.style.CustomDialogTheme);
        } else {
            dlgBuilder = new AlertDialog.Builder(mContext);
        }
        dlgBuilder.setTitle(R.string.application_unavailable)
                .setMessage(R.string.gorilla_fleet_intelligence_redirect_msg)
                .setPositiveButton(R.string.btn_dwld_gorilla_fleet_intelligence, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The Runnable is built and run at once inside the click handler.
                        Runnable onOk = new Runnable() {
                            @Override
                            public void run() {
                                PreferencesHelper preferencesHelper = new PreferencesHelper(mContext);
                                String newPlayStoreLink = preferencesHelper.getNewPlaystoreLink();
                                // With no saved link a short Toast is shown instead; if the Toast
                                // string resource is missing, the NotFoundException is printed and
                                // ignored.
                                if (null != newPlayStoreLink)
                                    GorillaUtil.redirectToPlayStore(mContext, newPlayStoreLink);
                                else
                                    try {
                                        Toast.makeText(mContext, R.string.playstore_redirect_fail_msg, Toast.LENGTH_SHORT).show();
                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }
                            }
                        };
                        onOk.run();
                    }
                })
                .setNegativeButton(R.string.cancel_btn_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        final AlertDialog alertDialog = dlgBuilder.create();

        try {
            if (!((Activity) context).isFinishing()) {
                alertDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return alertDialog;
    }

    /**
     * Like showForceUpdateDialog, but from R.layout.dialog_app_alert with message placed in
     * app_alert_message; returned unshown and non-cancelable.
     */
    public static Dialog showAppTransitionDialog(Context context, String message, View.OnClickListener onClickListener) {
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_app_alert, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogLayout).create();
        // The message is set when the dialog is built, so it is already in place when the dialog
        // is shown.
        TextView typeSelectedMsg = (TextView) dialogLayout.findViewById(R.id.app_alert_message);
        typeSelectedMsg.setText(message);
        View updateButton = dialogLayout.findViewById(R.id.update_button);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onClickListener.onClick(view);
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Activity activity = (Activity) context;
                if (!(activity instanceof BaseProgressContentFragmentHolderActivity)) {
                    return;
                }
                ContentFragmentHolder holder = (ContentFragmentHolder) activity;
                holder.hideProgress();
            }
        });
        return dialog;
    }



    /**
     * Offers the odometer prompt prefilled with the rounded offset plus the obd2 reading; it is
     * shown at most once while the RulesHolder flag stays set.
     */
    public static void showOdometerSuggestionDialog(final FragmentActivity activity, double odometer) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        final View promptView = layoutInflater.inflate(R.layout.dialog_odometer, null);
        // Final copy so the listeners can capture the reading.
        final double obd2Odometer = odometer;
        final AlertDialog alert = new AlertDialog.Builder(activity)
                .setView(promptView)
                .setPositiveButton(R.string.btn_ok, (DialogInterface.OnClickListener) null)
                .setCancelable(false)
                .create();

        // Field setup and the positive handler run in onShow, because the button exists only once
        // the dialog has been shown.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                TextView header = (TextView) promptView.findViewById(R.id.odometer_prompt_title);
                final EditText Odometertext = (EditText) promptView.findViewById(R.id.odometer_prompt_text);
                header.setText(R.string.odometer_prompt_title);
                // Preferences are read when the dialog appears, so an offset saved after this call
                // but before the dialog appears is still used.
                double offset = new PreferencesHelper(activity).getOBD2OdometerOffset();
                // Each part is rounded to two decimals before adding; for example offset 1000.5
                // and reading 234.256 give 1000.5 + 234.26 = 1234.76.
                double total = getFormattedOdometer(offset) + getFormattedOdometer(obd2Odometer);
                // The sum is rounded again because adding two rounded doubles can leave binary
                // leftovers such as 0.30000000000000004.
                Odometertext.setText(String.valueOf(getFormattedOdometer(total)));
                // Places the cursor after the last character so the user can edit from the end.
                Odometertext.setSelection(Odometertext.getText().length());
                Odometertext.requestFocus();
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        validateAndSaveOdometer(activity, Odometertext, obd2Odometer, dialog);
                    }
                });
            }
        });
        // The flag is checked before show and set to true afterwards, even when show was skipped,
        // so every later call through this overload shows nothing.
        if (!RulesHolder.getInstance().isOBD2OdometerSuggestionShown()) {
            alert.show();
        }
        RulesHolder.getInstance().setOBD2OdometerSuggestionShown(true);
    }

    /**
     * Same prompt with an empty field; showDialog set to true forces it to show even after the
     * flag is set, and the positive button passes 0.0 as the reading.
     */
    public static void showOdometerSuggestionDialog(final FragmentActivity activity, boolean showDialog) {

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        final View promptView = layoutInflater.inflate(R.layout.dialog_odometer, null);

        final AlertDialog alert = new AlertDialog.Builder(activity)
                .setView(promptView)
                .setPositiveButton(R.string.btn_ok, (DialogInterface.OnClickListener) null)
                .setCancelable(false)
                .create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                TextView header = (TextView) promptView.findViewById(R.id.odometer_prompt_title);
                final EditText Odometertext = (EditText) promptView.findViewById(R.id.odometer_prompt_text);
                header.setText(R.string.odometer_prompt_title);
                // Moves the cursor to the end of whatever text the field holds and gives it focus.
                Odometertext.setSelection(Odometertext.getText().length());
                Odometertext.requestFocus();
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        validateAndSaveOdometer(activity, Odometertext, 0.0, dialog);
                    }
                });
            }
        });
        // The flag is still set after this check, whether or not the dialog was shown.
        if (!RulesHolder.getInstance().isOBD2OdometerSuggestionShown() || showDialog) {
            alert.show();
        }
        RulesHolder.getInstance().setOBD2OdometerSuggestionShown(true);
    }

    /**
     * Runs on each OK tap; invalid input shows a Toast and leaves the dialog open, and only a
     * successful write closes it.
     */
    private static void validateAndSaveOdometer(final FragmentActivity activity, EditText editText, double obd2Odometer, final DialogInterface dialog) {
        Editable odometerVal = editText.getText();
        // Null, empty and whitespace-only text all produce the no-odometer Toast.
        if (null == odometerVal || "".equals(odometerVal.toString()) || odometerVal.toString().trim().length() == 0) {
            Toast.makeText(activity, R.string.fragment_inspection_dialog_error_no_odometer_message, Toast.LENGTH_SHORT).show();
        } else {
            // Text that is not a number, or outside 1 to 9999999 after truncation, produces the
            // invalid-odometer Toast.
            if (!isValidOdometerValue(odometerVal.toString())) {
                Toast.makeText(activity, R.string.fragment_inspection_dialog_error_invalid_odometer_message, Toast.LENGTH_SHORT).show();
            } else {
                ConnectionLog.d("ATLAS", "OdometerEnteredByUser: " + odometerVal.toString());
                // The typed value is rounded to two decimals; for example 123456.789 becomes
                // 123456.79.
                Double pt30Odometer = getFormattedOdometer((Double.valueOf(odometerVal.toString())));
                // The offset is saved and the updated flag raised before the write is attempted,
                // so they stay changed even if the write later fails.
                saveOffset(activity, pt30Odometer);

                // The write's outcome comes back through the listener; only success closes the
                // dialog.
                EldApplication.setOverrideOdometerToPacificTrack(pt30Odometer, new PT30OdometerWriteSuccessListener() {
                    @Override
                    public void onWriteSuccess(String logMsg) {
                        sendDebugLogToServer(logMsg);
                        // The dismiss is posted to the UI thread so it runs there whichever thread
                        // calls onWriteSuccess.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                    }

                    // On failure nothing happens, so the dialog stays open and the user can press
                    // OK again.
                    @Override
                    public void onWriteFailed() {
                    }
                });
            }
        }
    }

    /**
     * Posts logMsg as a GSDebug entry tagged with the user id and vehicle id last saved by
     * NetworkProvider as logged in; the call does not block and nothing waits for its result.
     */
    private static void sendDebugLogToServer(String logMsg) {
        GSDebug debug = GSDebug.create(NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserId(), NetworkProvider.getProvider().getLastSuccsessfulyLoginedUsersVehicleId(), logMsg);
        // observeOn(Schedulers.io()) moves the logging callbacks onto an IO thread; errors and
        // completion are only logged under the "ATLAS" tag.
        NetworkProvider.getProvider().getVehicleService().sendDebugLog(debug)
                .observeOn(Schedulers.io())
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.d("ATLAS", "OnError: " + Log.getStackTraceString(throwable));
                    }
                })
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        Log.d("ATLAS", "OnCompleted");
                    }
                }).subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object response) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    // The empty error consumer keeps a failed send from reaching RxJava's global
                    // error handler, which could otherwise crash the app.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    /**
     * Rounds to at most two fraction digits by formatting with the pattern and parsing the string
     * back; for example 42.0 becomes 42.0 and 7.005 becomes about 7.0 or 7.01 depending on the
     * formatter's rounding.
     */
    private static Double getFormattedOdometer(Double odometer) {
        String decimalFormat = "#######.##";
        // The parse back assumes the formatter writes a decimal point that Double.valueOf can
        // read.
        return Double.valueOf(DoublesHelper.getDecimalFormatter(decimalFormat).format(odometer));
    }

    /**
     * Stores the odometer entered by the user as the OBD2 offset and raises the RulesHolder flag
     * so code checking that flag can see the offset changed.
     */
    private static void saveOffset(Context context, double odometer) {
        new PreferencesHelper(context).setOBD2OdometerOffset(odometer);
        RulesHolder.getInstance().setOBD2OffsetUpdated(true);
    }

    /**
     * Accepts any text Float.parseFloat can read whose value truncated to a long falls in 1 to
     * 9999999.
     */
    private static boolean isValidOdometerValue(String odometerVal) {
        float odometer;
        try {
            // Float.parseFloat also accepts forms such as "1e3" (1000) and a trailing "f", which
            // then pass if in range.
            odometer = Float.parseFloat(odometerVal);
        } catch (NumberFormatException e) {
            return false;
        }
        long distanceThreshold = 9999999;
        // Truncation decides the range: "0.5" becomes 0 and is rejected, "12.9" becomes 12 and
        // passes, and "-5" and "10000000" are rejected.
        return ((long) odometer > 0) && ((long) odometer <= distanceThreshold);
    }

    /**
     * Three-button, non-cancelable confirmation; returns without showing for a null context.
     */
    public static void askConfirm(Context context, final String title, final String body, final String positiveButton, final String negativeButton, final String neutralButton, final Runnable onOk, final Runnable onNegative, final Runnable onNeutral) {
        if (context == null) {
            return;
        }
        try {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(body)
                    .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // All three Runnables are run without null checks, so callers must
                            // pass non-null ones.
                            onOk.run();
                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onNegative.run();
                        }
                    })
                    .setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onNeutral.run();
                        }
                    }).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for the map-based showSelect; receives the key of the tapped row.
     */
    public interface OnSelect<T> {
        public void onSelect(T item);
    }
}
