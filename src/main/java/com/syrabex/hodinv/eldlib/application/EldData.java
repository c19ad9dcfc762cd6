/*
 * Callback contract through which the library reports position, odometer, engine hours, speed,
 * engine state, VIN, per-parameter status by ParamType, connection state as ConnectionState, and
 * batches of EldBatchData. It has no default methods, so every implementer must supply all of
 * them.
 */
package com.syrabex.hodinv.eldlib.application;

import java.util.ArrayList;

public interface EldData {
    void newBatchFound(EldBatchData p0);
    void onPacificTrackOBD2Tag(Integer p0);
    void onSerialKey(String p0);
    void onUnIdentifiedLogCompleted(ArrayList<EldBatchData> p0,int p1,boolean p2);
    public void onUnIdentifiedSyncStarted();
    void onProgress(int p0);
    void onLocation(double p0, double p1);
    void onLocation(double p0, double p1, String p2);
    void onOdometer(double p0);
    void onOdometerRaw(double p0,double p1,boolean p2);
    void onEngineHours(double p0);
    void onVelocity(double p0);
    void onEngine(boolean p0);
    void onError(ParamType p0);
    void onFailure(ParamType p0);
    void onWarning(ParamType p0);
    void onGood(ParamType p0);
    void onVIN(byte p0, byte[] p1);
    void onVIN(String p0);
    void triggerTamperedDialog(int p0);
    void onSimmaVersion(int p0, int p1);
    public void notifyNewState(ConnectionState p0);
    public void notifyFoundState(boolean p0);
}
