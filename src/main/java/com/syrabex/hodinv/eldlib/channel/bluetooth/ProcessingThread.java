/*
 * Runs the connected phase of a Bluetooth link: each pass writes every queued outgoing message to
 * the socket, then polls the input stream and hands each chunk read to the ThreadHolder, which
 * supplies the queue, logs sends and receives the bytes. The loop stops when mRunning is cleared
 * by cancel, by 20 s without input or by an exception, and the last two start a WaitThread to
 * reconnect unless the thread was cancelled.
 */
package com.syrabex.hodinv.eldlib.channel.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Thread that sends commands and receives responses
 */
public class ProcessingThread extends Thread implements Cancelable {
    /**
     * 20000 ms of silence is roughly 200 idle 100 ms sleeps.
     */
    private static final long NON_READ_TIMEOUT = 20000;
    private final BluetoothSocket mSocket;
    private BluetoothAdapter mAdapter;
    private String mAddress;
    private ThreadHolder mThreadHolder;

    // Streams
    private InputStream mInStream;
    private OutputStream mOutStream;

    // is thread working
    private volatile boolean mRunning = true;

    public ProcessingThread(BluetoothAdapter adapter, String address, BluetoothSocket socket, ThreadHolder threadHolder) {
        mAdapter = adapter;
        mAddress = address;
        mSocket = socket;
        mThreadHolder = threadHolder;
    }

    @Override
    public void run() {
        // Reused for every read, so each chunk is copied to its exact length before being handed
        // on.
        byte[] buf = new byte[1024];

        try {
            // Set at thread start, so a device that never sends anything times out 20 s after
            // connecting; writes never reset it.
            long lastReadTime = System.currentTimeMillis();

            mInStream = mSocket.getInputStream();
            mOutStream = mSocket.getOutputStream();

            while (mRunning) {
                byte[] message = mThreadHolder.getMessagesForSending();

                while (message != null) {
                    Log.v("CONNECTION", "Sending Command");
                    mThreadHolder.logSending(message);
                    mOutStream.write(message);
                    message = mThreadHolder.getMessagesForSending();
                }

                // Reads only when bytes are already available, so read does not block and stall
                // sending and the timeout check; otherwise it sleeps 100 ms.
                if (mInStream.available() > 0) {
                    int read = mInStream.read(buf);

                    if (read > 0) {
                        lastReadTime = System.currentTimeMillis();
                        mThreadHolder.onGetBytes(Arrays.copyOf(buf, read));
                    }
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Clearing mRunning ends the loop normally, so the catch block does not run on
                // this path.
                if (System.currentTimeMillis() - lastReadTime > NON_READ_TIMEOUT) {
                    // Fatal timeout means that we are connected to ELD - but not reading from it
                    mRunning = false;

                    mThreadHolder.startThread(new WaitThread(mAdapter, mAddress, mThreadHolder));
                }
            }
        } catch (Exception e) {
            // Any exception from the streams or the holder callbacks marks Bluetooth as
            // disconnected, closes the socket and, unless cancelled, schedules a WaitThread to reconnect.
            boolean cancelled = !mRunning;
            // cancelled is read before the flag is cleared here: when cancel closed the socket,
            // the resulting exception starts no reconnect.
            e.printStackTrace();
            ConnectionInfo.getConnectionInfo().setmIsBluetoothConnected(false);
            ConnectionLog.d("CONNECTION", "Exception on reading data " + e.getClass().getName() + " " + e.getMessage());
            mRunning = false;

            try {
                mSocket.close();
            } catch (IOException ioex) {
                ioex.printStackTrace();
                ConnectionLog.d("CONNECTION", "Exception on closing connection - Process Thread" + ioex.getClass().getName() + " " + ioex.getMessage());
            }

            if (mAddress != null) {
                ConnectionLog.d("CONNECTION", "Disconnected from BT MAC: " + mAddress);
            }

            if (!cancelled) {
                mThreadHolder.startThread(new WaitThread(mAdapter, mAddress, mThreadHolder));
            }
        }
    }

    /**
     * Clears the flag before closing so that run() treats the exception caused by the close as a
     * cancellation.
     */
    @Override
    public void cancel() {
        try {
            mRunning = false;
            mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
