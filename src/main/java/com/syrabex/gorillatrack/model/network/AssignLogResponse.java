/*
 * Holds an id, an action and an annotation string, readable through getters and settable by
 * nothing in the class.
 */
package com.syrabex.gorillatrack.model.network;

public class AssignLogResponse {
    private String action;
    private String annotation;
    private String id;

    public String getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public String getAnnotation() {
        return annotation;
    }
}
