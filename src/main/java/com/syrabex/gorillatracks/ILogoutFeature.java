/*
 * Contract for screens that can log out, with an optional message or by force.
 */
package com.syrabex.gorillatracks;

public interface ILogoutFeature
{
    void logout(boolean showMessage);
    void logoutForcefullyWithMessage(String message);
}
