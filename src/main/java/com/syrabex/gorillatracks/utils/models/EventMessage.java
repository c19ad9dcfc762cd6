package com.syrabex.gorillatracks.utils.models;

/**
 * EventBus event naming an action, such as "UPDATE_ELD_STATUS".
 */
public class EventMessage {

    private final String mAction;

    public EventMessage(String action) {
        mAction = action;
    }

    public String getAction() {
        return mAction;
    }
}
