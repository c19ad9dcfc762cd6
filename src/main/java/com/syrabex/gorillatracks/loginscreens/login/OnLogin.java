/*
 * Callback the hosting activity implements to receive the user's roles after login.
 */
package com.syrabex.gorillatracks.loginscreens.login;

public interface OnLogin {
    void onLoginDone(String [] roles);
}
