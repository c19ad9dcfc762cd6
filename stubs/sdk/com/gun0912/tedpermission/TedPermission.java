// Stand-in for TedPermission 2.x's entry point com.gun0912.tedpermission.TedPermission (2.x is not
// served by any registry); it hands on to the served tedpermission 3.3.0 (PermissionBuilder,
// TedPermissionActivity). As 2.x did, it takes the context from with(), and a request whose
// permissions are all granted already reports granted without showing anything.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.gun0912.tedpermission.provider.TedPermissionProvider;

public class TedPermission {

    public static Builder with(Context context) {
        // 3.3.0's builder reads the context that its (manifest-declared) provider stores.
        TedPermissionProvider.context = context.getApplicationContext();
        return new Builder(context);
    }

    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static class Builder extends PermissionBuilder<Builder> {
        private final Context mContext;
        private PermissionListener mListener;
        private String[] mPermissions;

        Builder(Context context) {
            mContext = context;
        }

        @Override
        public Builder setPermissionListener(PermissionListener listener) {
            mListener = listener;
            return super.setPermissionListener(listener);
        }

        @Override
        public Builder setPermissions(String... permissions) {
            mPermissions = permissions;
            return super.setPermissions(permissions);
        }

        public void check() {
            if (mListener != null && mPermissions != null && mPermissions.length > 0 && isGranted(mContext, mPermissions)) {
                mListener.onPermissionGranted();
            } else {
                checkPermissions();
            }
        }
    }
}
