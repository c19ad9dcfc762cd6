package com.syrabex.gorillatrack.model.network;

/**
 * Answer of POST chat/addMemeberToChannel; the app reads nothing from it.
 */
public class AddMemeberResponse {
}
