/*
 * Base activity for signed-in screens that ties logout, role switching, network error display and
 * unidentified-driver log processing together. Logout runs in stages: logoutRole asks for
 * confirmation, processLogout signs out of a connected J1939 or OBD2 device and then calls the
 * subclass through doBeforeNetworkLogout, and onPreProcessCompleted clears network, credential and
 * rule state before finishing. Network errors arrive through onError only between onStart and
 * onStop. The broadcast receiver registered in onCreate and removed in onDestroy starts
 * unidentified-log processing on the main thread.
 */
package com.syrabex.gorillatracks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.Role;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatracks.driverscreens.syncprogress.SyncDriverProgressFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.network.NetworkErrorListener;
import com.syrabex.gorillatracks.services.network.NetworkErrorType;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.unidentifieddriver.UnIdentifiedDriverTask;
import com.syrabex.gorillatracks.unidentifieddriver.UnIdentifiedLogsFragment;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.EnumTitleMatcher;
import com.syrabex.gorillatracks.utils.GorillaUtil;
import com.syrabex.gorillatracks.utils.LoginRolesObserver;
import com.syrabex.gorillatracks.utils.NetworkHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;

public abstract class BaseAuthActivity extends BaseLeftMenuActivity
    implements ILogoutFeature, NetworkErrorListener {

  /**
   * Created along with the activity, so it is bound to the main thread's looper; the receiver
   * posts through it to move log processing onto the UI thread.
   */
  private Handler mHandler = new Handler();
  private static final long TWO_MIN = 120000;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("GTDialog","onCreate called");
    EnumTitleMatcher.init(this);
    // Processes any partial unidentified-driver data that is already stored, without waiting for a
    // new broadcast.
    syncUnIdentifiedLogIfNeeded();
    // Paired with unregisterReceiver in onDestroy. The receiver field is already set at this point
    // because field initializers run before onCreate.
    EldService.registerReceiverForUnIdentifiedDriver(this, mOnUnIdentifiedLogReceiver);
  }

  /**
   * Reacts to unidentified-driver broadcasts. A partial_sync flag of true resets the progress
   * display at once, and the log processing itself is posted to the main-thread handler.
   */
  private BroadcastReceiver mOnUnIdentifiedLogReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean isPartialSync = false;
      Bundle extra = intent.getExtras();
      // The flag is read only when the intent has extras. Without them it stays false, the run
      // counts as a full sync, and the completion toast is shown.
      if (extra != null) {
        isPartialSync = intent.getBooleanExtra("partial_sync", false);
        if (isPartialSync) {
          resetUnIdentifiedProgress();
        }
      }
      // Copied into a final local because the anonymous Runnable can only capture effectively
      // final variables, and isPartialSync is reassigned above.
      boolean finalIsPartialSync = isPartialSync;
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          onReceiveUnIdentifiedLog(finalIsPartialSync);
        }
      });
    }
  };

  /**
   * Starts the PROCESS_PARTIAL_DATA_IF_ANY task on a new thread and delivers its results on the
   * main thread. Emitted items and completion are ignored and errors are only logged, so a failure
   * leaves the screen unchanged.
   */
  private void syncUnIdentifiedLogIfNeeded() {
    // AOBRD setups skip unidentified-driver processing entirely.
    if (new PreferencesHelper(this).getIsAOBRD()) {
      return;
    }
    UnIdentifiedDriverTask.createTask(BaseAuthActivity.this,
        UnIdentifiedDriverTask.UdTask.PROCESS_PARTIAL_DATA_IF_ANY)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Object>() {

          @Override
          public void onSubscribe(Disposable d) {

          }

          @Override
          public void onNext(Object aBoolean) {
          }

          @Override
          public void onError(Throwable e) {
            ConnectionLog.d("UNIDENTIFIED", "error" + e.getMessage());
          }

          @Override
          public void onComplete() {
          }
        });
  }

  /**
   * Runs the PROCESS_LOG task on a new thread. When a full sync completes, a short toast says an
   * unidentified log was found; a partial sync finishes silently, and errors are only logged.
   */
  private void onReceiveUnIdentifiedLog(boolean isPartialSync) {
    UnIdentifiedDriverTask.createTask(BaseAuthActivity.this,
        UnIdentifiedDriverTask.UdTask.PROCESS_LOG)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Object>() {

          @Override
          public void onSubscribe(Disposable d) {

          }

          @Override
          public void onNext(Object aBoolean) {
          }

          @Override
          public void onError(Throwable e) {
            ConnectionLog.d("UNIDENTIFIED", "error" + e.getMessage());
          }

          @Override
          public void onComplete() {
            if (!isPartialSync) {
              Toast.makeText(BaseAuthActivity.this,
                  getString(R.string.un_identified_log_found), Toast.LENGTH_SHORT).show();
            }
          }
        });
  }

  private void showLogNavigationAlert() {
    Handler mHandler = new Handler();
    final AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(getString(R.string.un_identified_log_info))
        .setMessage(getString(R.string.un_identified_log_found))
        .setPositiveButton(getString(R.string.view), null)
        .setNegativeButton(getString(R.string.btn_cancel), null)
        .setCancelable(false)
        .create();
    Runnable hideDialogTask = new Runnable() {
      @Override
      public void run() {
        if (dialog.isShowing()) {
          dialog.dismiss();
        }
      }
    };
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(final DialogInterface dialogInterface) {
        AlertDialog dlg = (AlertDialog) dialogInterface;

        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            if (BaseAuthActivity.this.isUIEnabled()) {
              dialogInterface.dismiss();
              startFragment(new UnIdentifiedLogsFragment());
            }
          }
        });

        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            if (BaseAuthActivity.this.isUIEnabled()) {
              dialogInterface.dismiss();
            }
          }
        });
      }
    });
    dialog.show();
    mHandler.postDelayed(hideDialogTask, TWO_MIN);
  }

  /**
   * Asks for confirmation first. Once the user confirms, logout goes ahead only with a network
   * connection; otherwise an offline alert with a no-op callback is shown and the user stays
   * signed in.
   */
  public void logoutRole(final boolean wipeForcefully) {
    // Holds the activity because inside the anonymous Runnable below, this refers to the Runnable.
    final BaseAuthActivity mCurrentContext = this;
    confirmExitLocal(new Runnable() {
      @Override
      public void run() {
        if (NetworkHelper.isNetworkAvailable(getApplicationContext())) {
          processLogout(wipeForcefully);
        } else {
          DialogHelper.showAlert(mCurrentContext, getString(R.string.dialog_title_network_is_unavailable),
              getString(R.string.dialog_message_offline_logout), new Runnable() {
                @Override
                public void run() {
                }
              });
        }
      }
    });
  }

  /**
   * First stage of the logout chain. It is also reached without confirmation from the error,
   * update and transition paths.
   */
  public void processLogout(final boolean wipeForcefully) {
    PreferencesHelper preferenceHelper = new PreferencesHelper(getApplicationContext());
    // The device-side logout runs only when all three conditions hold: the active protocol is
    // J1939 or OBD2, the last ELD status is CONNECTED, and the ELD application instance exists.
    // Otherwise the step is skipped and logout continues.
    if ((preferenceHelper.getActiveProtocol() == InterfaceProtocol.J1939 || preferenceHelper.getActiveProtocol() == InterfaceProtocol.OBD2
    ) &&
        EldService.getLastStatus(getApplicationContext()) == EldStatus.CONNECTED &&
        EldService.getEldApplicationInstance() != null) {
      EldService.logoutSimma(getApplicationContext());
    }

    // The subclass is called whether or not the device logout ran.
    doBeforeNetworkLogout(wipeForcefully);
  }

  /**
   * Subclass hook called at the end of processLogout with the same wipe flag.
   */
  public abstract void doBeforeNetworkLogout(boolean wipeForcefully);

  /**
   * Subclass hook called from onPreProcessCompleted, after the optional network logout and before
   * the credentials are marked logged out.
   */
  public abstract void doAfterNetworkLogout();

  public abstract boolean isUIEnabled();

  /**
   * Final logout stage. With wipeForcefully true, it logs out on the network provider, marks the
   * credentials logged out, clears stored subscriptions and finishes the activity. With false, it
   * only runs the subclass hook, marks the logout and clears the alert tracker, and the delayed
   * task does nothing.
   */
  public void onPreProcessCompleted(final boolean wipeForcefully) {
    if (wipeForcefully) {
      NetworkProvider.getProvider().logout(getApplicationContext());
    }
    doAfterNetworkLogout();

    new CredentialsHelper(getApplicationContext()).markLogout(wipeForcefully);

    if (wipeForcefully) {
      new PreferencesHelper(getApplicationContext()).setSubscriptions("");
    }

    RulesHolder.getInstance().clearAlertTracker();

    // CalAmpLMU3640 setups wait 800 ms before finishing. Every other protocol uses 0, which still
    // posts the finish to a later pass of the message loop rather than running it here.
    int delay = 0;
    PreferencesHelper preferencesHelper = new PreferencesHelper(getApplicationContext());
    if (preferencesHelper.getActiveProtocol() == InterfaceProtocol.CalAmpLMU3640) {
      delay = 800;
    }

    final Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (wipeForcefully) {
          immediateFinish();
        }
      }
    }, delay);
  }

  /**
   * Builds the logout confirmation text and runs onOk only if the user confirms. With ELD use on,
   * the message starts with the required or the not-required notice, chosen by the ELD exemption
   * flag; with ELD off, only the base question is shown.
   */
  protected void confirmExitLocal(final Runnable onOk) {
    PreferencesHelper preferencesHelper = new PreferencesHelper(this);
    String message;
    if (preferencesHelper.getUseEld()) {
      if(!preferencesHelper.isExemptFromEld()) {
        message = getString(R.string.settings_required_use_eld) + ". " + getString(
            R.string.activity_driving_confir_logout_dialog_message);
      } else {
        message = getString(R.string.settings_not_required_use_eld) + ". " + getString(
            R.string.activity_driving_confir_logout_dialog_message);
      }
    } else {
      message = getString(R.string.activity_driving_confir_logout_dialog_message);
    }

    DialogHelper.askConfirm(this,
        getString(R.string.activity_driving_confir_logout_dialog_title),
        message,
        getString(R.string.activity_driving_confir_logout_dialog_ok_btn),
        onOk);
  }

  /**
   * Shows the message as an error. On OK, a device with network does a full wipe logout, while an
   * offline device just finishes the activity without contacting the server.
   */
  protected void showErrorAndLogout(String message) {
    DialogHelper.showError(this, getString(R.string.error),
        message,
        getString(android.R.string.ok),
        new Runnable() {
          @Override
          public void run() {
            if (NetworkHelper.isNetworkAvailable(getApplicationContext())) {
              processLogout(true);
            } else {
              immediateFinish();
            }
          }
        });
  }

  /**
   * Logs in again with the given role.
   *
   * @param role which was selected
   */
  protected void processRoleSwitch(Role role) {
    CredentialsHelper credentialsHelper = new CredentialsHelper(this);
    User storedUser;
    try {
      // The stored user is loaded before the progress indicator appears. A SQLException therefore
      // leaves the screen without progress and skips the login.
      storedUser = DatabaseProvider.getInstance().getUserDao()
          .queryForId(credentialsHelper.getUserId());
      showProgress();
      // Logs in again on a new thread and delivers the result on the main thread to
      // LoginRolesObserver, which gets the chosen role along with the credentials and the stored
      // user.
      NetworkProvider.getProvider().
          login().
          subscribeOn(Schedulers.newThread()).
          observeOn(AndroidSchedulers.mainThread())
          .subscribe(new LoginRolesObserver(credentialsHelper, storedUser,
              BaseAuthActivity.this, role));
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Called by the network provider while this activity is registered as its listener. Progress is
   * always hidden first, and error types not listed here get no further feedback.
   */
  @Override
  public void onError(NetworkErrorType error) {
    hideProgress();
    switch (error) {
      case SERVER_ERROR:
        // A server error during driver sync is treated as fatal: the dialog's exit button runs
        // mOnNotAuthorised and ends the session. Elsewhere the same error only produces an
        // informational alert.
        if (getCurrentFragment() instanceof SyncDriverProgressFragment) {
          DialogHelper.showError(this, getString(R.string.activity_driving_error_dialog_title),
              getString(R.string.activity_driving_error_dialog_server_error),
              getString(R.string.activity_driving_error_dialog_exit_button),
              mOnNotAuthorised);
        } else {
          DialogHelper.showAlert(this, getString(R.string.activity_driving_error_dialog_title),
              getString(R.string.fragment_login_fail_server_is_not_responding));
        }
        break;
      case CONNECTION_ERROR:
        // Tells apart a reachable network whose server does not answer from having no connection
        // at all.
        if (NetworkUtils.isOnline(this)) {
          Toast.makeText(this, getString(R.string.activity_driving_error_dialog_no_server_message),
              Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(this, getString(R.string.activity_driving_error_dialog_no_internet_message),
              Toast.LENGTH_LONG).show();
        }
        break;
      case NOT_AUTHORIZED:
        DialogHelper.showError(this, getString(R.string.activity_driving_session_in_use),
            getString(R.string.activity_driving_error_dialog_not_authorized_message),
            getString(R.string.activity_driving_error_dialog_exit_button),
            mOnNotAuthorised);
        break;
      case BAD_REQUEST_ERROR:
        Toast.makeText(this,
            getString(R.string.activity_driving_error_dialog_bad_request_message),
            Toast.LENGTH_LONG).show();
        break;
      case CONFLICT:
        Toast.makeText(this,
            getString(R.string.conflict_error_message),
            Toast.LENGTH_LONG).show();
        break;
      case MOVED_PERMANENTLY:
        DialogHelper.showAppMovedAlert(this);
        break;
    }
  }

  /**
   * Ends the session locally without a server call. Credentials are reset and marked logged out,
   * the auth token is cleared so later requests carry none, and the activity finishes.
   */
  private Runnable mOnNotAuthorised = new Runnable() {
    @Override
    public void run() {

      new CredentialsHelper(getApplicationContext()).resetApply();
      new CredentialsHelper(getApplicationContext()).markLogout();
      NetworkProvider.getProvider().setAuthToken(null);
      immediateFinish();
    }
  };

  @Override
  public void onUnknownError(Throwable t) {
    DialogHelper.showError(this, t, null);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Paired with onStop, so network errors only reach this activity while it is visible.
    NetworkProvider.getProvider().registerOnErrorListener(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    NetworkProvider.getProvider().unregisterOnErrorListener(this);
  }

  @Override
  protected void onDestroy() {
    // Removes the receiver registered in onCreate before the superclass teardown runs.
    unregisterReceiver(mOnUnIdentifiedLogReceiver);
    Log.i("GTDialog","onDestroy called");
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();

  }

  /**
   * Always returns true. Recognised network errors go through showError, and a throwable the
   * provider cannot classify falls back to the generic error dialog.
   */
  public boolean handleError(Throwable t) {
    NetworkErrorType error = NetworkProvider.getErrorType(t);
    if (error != null) {
      showError(error);
    } else {
      onUnknownError(t);
    }
    return true;
  }

  /**
   * Unlike the one-argument version, the callback runs right after the message for every
   * recognised error type. Unrecognised throwables hand the callback to the error dialog instead.
   */
  public boolean handleError(Throwable t, final Runnable onNotAuthorised) {
    NetworkErrorType error = NetworkProvider.getErrorType(t);
    if (error != null) {
      showError(error);
      onNotAuthorised.run();
    } else {
      DialogHelper.showError(this, t, onNotAuthorised);
    }
    return true;
  }

  /**
   * Lighter than onError: SERVER_ERROR is only a toast, and CONFLICT and MOVED_PERMANENTLY are not
   * handled, so those types only hide progress.
   */
  public void showError(NetworkErrorType error) {
    hideProgress();
    switch (error) {
      case SERVER_ERROR:
        Toast.makeText(this, getString(R.string.activity_driving_error_dialog_server_error),
            Toast.LENGTH_LONG).show();
        break;
      case CONNECTION_ERROR:
        if (NetworkUtils.isOnline(this)) {
          Toast.makeText(this, getString(R.string.activity_driving_error_dialog_no_server_message),
              Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(this, getString(R.string.activity_driving_error_dialog_no_internet_message),
              Toast.LENGTH_LONG).show();
        }
        break;
      case NOT_AUTHORIZED:
        DialogHelper.showError(this, getString(R.string.activity_driving_session_in_use),
            getString(R.string.activity_driving_error_dialog_not_authorized_message),
            getString(R.string.activity_driving_error_dialog_exit_button),
            mOnNotAuthorised);
        break;
      case BAD_REQUEST_ERROR:
        Toast.makeText(this,
            getString(R.string.activity_driving_error_dialog_bad_request_message),
            Toast.LENGTH_LONG).show();
        break;
    }
  }

  @Override
  protected void updateApp() {
    // Updating needs a network logout first, and the store redirect follows 2000 ms later. When
    // offline, the user only sees an alert and stays signed in.
    if (NetworkHelper.isNetworkAvailable(this)) {
      processLogout(true);
      final Context context = this;
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          GorillaUtil.redirectToPlayStore(context);
        }
      }, 2000);
    } else {
      DialogHelper.showAlert(this, getString(R.string.dialog_title_network_is_unavailable),
          getString(R.string.dialog_message_offline_logout), new Runnable() {
            @Override
            public void run() {
            }
          });
    }
  }


  @Override
  protected void logoutForTransition() {
        /*
          for Online Transition,
          if device online, need to do logout, else no
        */
    if (NetworkHelper.isNetworkAvailable(BaseAuthActivity.this)) {
      // Always a full wipe logout, the same as the update path.
      processLogout(true);
    } else {
      DialogHelper.showAlert(this, getString(R.string.dialog_title_network_is_unavailable),
          getString(R.string.dialog_message_offline_logout), new Runnable() {
            @Override
            public void run() {
            }
          });
    }
  }


}
