package com.syrabex.gorillatracks.utils.xml;

/**
 * A driver state entry of res/xml/driver_state, which also carries a description.
 */
public class DriverStateInfo extends ItemInfo {
    private String mDescription;

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
