/*
 * Callback contract that reports either a grant or the list of denied permissions.
 */
package com.syrabex.gorillatracks;

import java.util.ArrayList;

public interface GorillaPermissionListener {
    public void onPermissionGranted();
    public void onPermissionDenied(ArrayList<String> deniedPermissions);
}
