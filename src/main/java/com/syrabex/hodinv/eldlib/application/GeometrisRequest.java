/*
 * Plain data object for one request against a service, characteristic or descriptor, identified by
 * requestId and tagged with a RequestType. It carries a Handler and an optional byte payload.
 * Every field is public and mutable, so anyone holding the object can change it after
 * construction.
 */
package com.syrabex.hodinv.eldlib.application;

import android.os.Handler;

import java.util.UUID;

public class GeometrisRequest {

    /**
     * Differs from the seven-argument form only in leaving value null.
     */
    public GeometrisRequest(RequestType type, int requestId, UUID serviceUuid, UUID characteristicUuid, UUID
            descriptorUuid, Handler notifyHandler) {
        this.type = type;
        this.requestId = requestId;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.descriptorUuid = descriptorUuid;
        this.notifyHandler = notifyHandler;
        this.value = null;
    }

    /**
     * The array is stored by reference, so later changes the caller makes to it show up in value.
     */
    public GeometrisRequest(RequestType type, int requestId, UUID serviceUuid, UUID characteristicUuid, UUID
            descriptorUuid, Handler notifyHandler, byte[] value) {
        this.type = type;
        this.requestId = requestId;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.descriptorUuid = descriptorUuid;
        this.notifyHandler = notifyHandler;
        this.value = value;
    }

    public enum RequestType {
        CHARACTERISTIC_NOTIFICATION, READ_CHARACTERISTIC, READ_DESCRIPTOR, READ_RSSI,
        WRITE_CHARACTERISTIC, WRITE_DESCRIPTOR
    }

    public RequestType type;
    public int requestId;
    public UUID serviceUuid;
    public UUID characteristicUuid;
    public UUID descriptorUuid;
    public Handler notifyHandler;
    public byte[] value;
}
