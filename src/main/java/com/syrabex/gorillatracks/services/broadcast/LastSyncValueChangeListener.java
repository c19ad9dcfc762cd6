/*
 * Callback that LastSyncValueChangeManager invokes whenever its valueUpdated is called.
 */
package com.syrabex.gorillatracks.services.broadcast;

public interface LastSyncValueChangeListener {

    void valueUpdated();

}
