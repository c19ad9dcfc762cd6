/*
 * Posts app rating details to the server through the shared network provider. The request comes
 * from the provider's app rating service and is handed to enqueueCall with a callback. Success and
 * failure are only written to the debug log under the APP_RATING tag.
 */
package com.syrabex.gorillatracks;

import android.util.Log;

import com.syrabex.gorillatrack.model.network.AppRatingDetails;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;

public class AppRatingHelper {


  /**
   * Sends the app rating information to the server and logs the result
   *
   * @param appRatingDetails app rating information to send
   */

  public static void sendRatingToServer(AppRatingDetails appRatingDetails) {
    // Nothing is returned to the caller, and a failed call is neither retried nor shown to the
    // user.
    NetworkProvider.getProvider().enqueueCall(
        NetworkProvider.getProvider().getAppRatingService().sendRatingToServer(appRatingDetails),
        new ApiCallback<Void>() {
          @Override
          public void onSuccess(Void result) {
            Log.d("APP_RATING", "Post rating to server successfully completed");
          }

          @Override
          public void onFailure(ApiError error) {
            Log.d("APP_RATING", "sendRatingToServer API failed");
          }
        });
  }
}
