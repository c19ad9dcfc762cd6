/*
 * Lazily created, process-wide holder of one single-thread ExecutorService, so submitted tasks run
 * one at a time in submission order. stopExecutor shuts it down and drops it, and the next
 * getmExecutor call creates a fresh executor.
 */
package com.syrabex.hodinv.eldlib.channel.bluetooth;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BSingleThreadExecutor {
    private static BSingleThreadExecutor mInstance;
    private ExecutorService mExecutor;

    public static BSingleThreadExecutor getInstance(){
        if(mInstance==null){
            mInstance = new BSingleThreadExecutor();
        }
        return mInstance;
    }
    public ExecutorService getmExecutor(){
        if(mExecutor==null){
            mExecutor = Executors.newSingleThreadExecutor();
        }
        return mExecutor;
    }

    public void stopExecutor() {
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }
}
