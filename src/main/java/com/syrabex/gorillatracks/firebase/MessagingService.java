/*
 * Receives Firebase Cloud Messaging callbacks. A new push token is stored in RulesHolder and, when
 * NetworkProvider holds an auth token, sent to the server inside a DeviceInfo activity log
 * together with the Firebase instance id. An incoming message's notificationType data value is
 * mapped to a MessageEvent and posted on the default EventBus; type 3001 starts a connectivity log
 * sync instead. The static getFirebaseInstanceId reports the instance id through a callback,
 * either at once or after an asynchronous request.
 */
package com.syrabex.gorillatracks.firebase;

import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.syrabex.gorillatrack.model.network.DeviceInfo;
import com.syrabex.gorillatracks.ActivityType;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.helpers.ApplicationHelper;
import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.remote.ActivityLogService;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Gets firebase id and tracks firebase messages
 */
public class MessagingService extends FirebaseMessagingService {

    /**
     * Log tag used when a refreshed token is reported.
     */
    public static String PUSH_NOTIFICATION_TAG = "firebase_notification_service";

    /**
     * Data key that processMessage reads to choose the event type.
     */
    public final static String KEY = "notificationType";

    public MessagingService(){
        Log.d("er","sfszd");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is stored before sendId runs, so it is kept even when sendId returns early
        // because no one is logged in.
        RulesHolder.getInstance().savePushNotificationId(token);
        Log.d(PUSH_NOTIFICATION_TAG,"Refreshed token: "+token);
        sendId(token);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("Fcm_MessageReceived", new Gson().toJson(remoteMessage.getData()));
        processMessage(remoteMessage);
    }

    // maps the server notification type to a local event type
    private void processMessage(RemoteMessage message) {
        if (message != null && message.getData() != null) {
            // A message without the key is treated as type "0", which reaches the default branch.
            String st = message.getData().get(KEY) != null ? message.getData().get(KEY) : "0";

            // A non-numeric value makes parseInt throw NumberFormatException, which this method
            // does not catch.
            int status = Integer.parseInt(st);
            int statusToSend = 0;
            switch (status) {
                // For example, 2001 maps to ACTION_PENDING_LOGS_FOUND (6) and is posted sticky; an
                // unknown value such as 42 posts a plain event with type 0.
                case 2000:
                    statusToSend = MessageEvent.ACTION_SUBCRIPTION_CHANGE;
                    break;
                case 2003:
                    statusToSend = MessageEvent.ACTION_REASSIGNED_LOGS_FOUND;
                    break;
                case 2002:
                    statusToSend = MessageEvent.ACTION_CODRIVER_REQUEST_FOUND;
                    break;
                case 2001:
                    statusToSend = MessageEvent.ACTION_PENDING_LOGS_FOUND;
                    break;
                case 3000:
                    statusToSend = MessageEvent.ACTION_LOGOUT;
                    break;
                // This case leaves statusToSend at 0, so after the sync starts a non-sticky type 0
                // event is still posted.
                case 3001:
                    ConnectionLog.v("REMOTE_LOGS", "Connection log pull request received");
                    SyncHelper.syncConnectivityLogs(this, true);
                    break;
                default:
                    statusToSend = 0;
            }

            // An event is posted for every message, including type 0. Mapped types are sticky, so a
            // subscriber that registers later still gets them. Type 0 is posted without sticking, so
            // it does not replace a pending mapped event.
            if (statusToSend != 0) {
                EventBus.getDefault().postSticky(new MessageEvent(statusToSend));
            } else {
                EventBus.getDefault().post(new MessageEvent(statusToSend));
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String messageId) {
        super.onMessageSent(messageId);
    }

    @Override
    public void onSendError(String messageId, Exception e) {
        super.onSendError(messageId, e);
    }


    /**
     * In the code shown, the second argument of onSuccess is always null.
     */
    public interface FirebaseTokenIdCallback {
        void onSuccess(String id, String str);

        void onFailure();
    }

    /**
     * When the synchronous getId returns a non-empty id, the callback runs immediately; otherwise
     * it runs later from the Task listeners.
     */
    public static void getFirebaseInstanceId(FirebaseTokenIdCallback callback) {
        String id = FirebaseInstanceId.getInstance().getId();
        if (!id.isEmpty()) {
            Log.d("MessagingService", "FirebaseId: " + id);
            callback.onSuccess(id, null);
        } else {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            // A successful task with a null result counts as a failure here.
                            if (task.isSuccessful() && task.getResult() != null) {
                                Log.d("MessagingService", "FirebaseId: " + task.getResult().getId());
                                callback.onSuccess(task.getResult().getId(), null);
                            } else if (task.getException() == null) {
                                callback.onFailure();
                                ConnectionLog.e("MessagingService", "Unable to get FirebaseId");
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            callback.onFailure();
                            ConnectionLog.e("MessagingService", "Unable to get FirebaseId, e: " + e.getMessage());
                        }
                    });
        }
    }


    private void sendId(final String token) {
        // With no auth token nothing is sent; the token was already saved locally by onNewToken.
        if (NetworkProvider.getProvider().getAuthToken() == null) {
            return;
        }
        getFirebaseInstanceId(new FirebaseTokenIdCallback() {
            @Override
            public void onSuccess(String id, String s) {
                // Packs the platform name, OS release, instance id, app version, the push activity
                // type and the new token into one DeviceInfo.
                DeviceInfo deviceInfo = new DeviceInfo("ANDROID", Build.VERSION.RELEASE, id, ApplicationHelper.getApplicationVersion(MessagingService.this), ActivityType.TYPE_PUSH.getValue(),token);
                ActivityLogService activityLogService = NetworkProvider.getProvider().getActivityLogService();
                // When no service is available the upload is skipped; success and failure of the
                // call are only logged.
                if (activityLogService != null) {
                    NetworkProvider.getProvider().enqueueCall(activityLogService.syncActivityLog(deviceInfo), new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            Log.d("LOGIN", "ACTIVITY LOG SYNC SUCCESS");
                        }

                        @Override
                        public void onFailure(ApiError apiError) {
                            Log.d("LOGIN", "ACTIVITY LOG SYNC FAILED");
                        }
                    });
                }
            }

            // If the instance id cannot be obtained, the token is not sent.
            @Override
            public void onFailure() {
            }
        });

    }
}
