/*
 * Background thread that sleeps for a fixed time, 20,000 ms unless the constructor gives another,
 * then calls its WaitCompleteListener unless cancelled first.
 */
package com.syrabex.hodinv.eldlib.BTGatt;

import com.syrabex.hodinv.eldlib.channel.bluetooth.Cancelable;

/**
 * Waitable thread
 */

public class EldAppWaitThread extends Thread implements Cancelable{
    private final WaitCompleteListener mCallBack;
    private volatile boolean mRunning = true;
    public static final int RESCAN_WAIT_20 = 20*1000;
    private int waitTime=RESCAN_WAIT_20;

    public EldAppWaitThread(WaitCompleteListener listener){
        mCallBack = listener;
    }
    public EldAppWaitThread(WaitCompleteListener listener, int millis){
        mCallBack = listener;
        waitTime=millis;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(waitTime);
            if(mRunning) {
                mCallBack.onWaitComplete();
            }
        }catch (InterruptedException ine){
            ine.printStackTrace();
        }
    }

    @Override
    public void cancel(){
        // Only clears the flag: the thread keeps sleeping its full time and just skips the
        // callback, whereas an interrupt ends it with no callback.
        mRunning=false;
    }

}
