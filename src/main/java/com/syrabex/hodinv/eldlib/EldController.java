package com.syrabex.hodinv.eldlib;

import android.util.Log;

import com.syrabex.hodinv.eldlib.channel.EldChannel;
import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.message.EldDatagram;
import com.syrabex.hodinv.eldlib.message.EldMessage;
import com.syrabex.hodinv.eldlib.message.EldMessageAck;
import com.syrabex.hodinv.eldlib.message.EldMessageCollector;
import com.syrabex.hodinv.eldlib.message.EldMessageFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Joins a channel to the protocol. Frames read from the channel become messages that go to every
 * registered handler; commands are written one at a time, in the order they were given.
 * <p>
 * Each command taken for sending gets exactly one result: true after the write when it needs no
 * ack, true on its ack, false when no ack comes within {@link #ACK_TIMEOUT}, and false when
 * {@link #clearCommands()} drops it. Writes are at least {@link #WRITE_INTERVAL} apart, so a queue
 * that keeps re-sending repeating commands does not flood the device.
 */
public class EldController {
    private static final String TAG = "CONNECTION";
    static final long ACK_TIMEOUT = 3000;
    static final long WRITE_INTERVAL = 250;

    private final EldChannel mChannel;
    private final List<EldHandler> mHandlers = new CopyOnWriteArrayList<>();

    // Guarded by this.
    private final LinkedList<EldCommand> mCommands = new LinkedList<>();
    private EldCommand mCurrent;
    private boolean mAcked;
    private Thread mSender;

    public EldController(EldChannel channel) {
        mChannel = channel;
    }

    public void setReconnectRate(long ms) {
        mChannel.setReconnectRate(ms);
    }

    public void setLogger(EldLogger logger) {
        mChannel.setLogger(logger);
    }

    public void open() {
        mChannel.setOnRead(new EldMessageCollector(this));
        synchronized (this) {
            if (mSender == null) {
                mSender = new Thread(this::sendCommands, "EldController");
                mSender.setDaemon(true);
                mSender.start();
            }
        }
        mChannel.open();
    }

    /**
     * Stops sending and closes the channel. Commands not yet answered get no result.
     */
    public void close() {
        Thread sender;
        synchronized (this) {
            sender = mSender;
            mSender = null;
            mCommands.clear();
            mCurrent = null;
        }
        if (sender != null) {
            sender.interrupt();
        }
        mChannel.close();
    }

    public void addHandler(EldHandler handler) {
        mHandlers.add(handler);
    }

    /**
     * Queues the command and returns at once.
     */
    public synchronized void sendCommand(EldCommand command) {
        mCommands.add(command);
        notifyAll();
    }

    /**
     * Drops the queued commands and stops waiting for the ack of the one sent last; each of them
     * gets false, before this returns.
     */
    public void clearCommands() {
        List<EldCommand> dropped;
        synchronized (this) {
            dropped = new ArrayList<>(mCommands);
            mCommands.clear();
            if (mCurrent != null) {
                dropped.add(mCurrent);
                mCurrent = null;
                notifyAll();
            }
        }
        for (EldCommand command : dropped) {
            complete(command, false);
        }
    }

    public void onReceivedDatagram(EldDatagram datagram) {
        EldMessage message = EldMessageFactory.create(datagram);
        if (message == null) {
            return;
        }
        if (message instanceof EldMessageAck) {
            synchronized (this) {
                if (mCurrent != null && mCurrent.needAck() && mCurrent.doesAckMatch((EldMessageAck) message)) {
                    mAcked = true;
                    notifyAll();
                }
            }
        }
        for (EldHandler handler : mHandlers) {
            // Handlers read fixed offsets and throw on short payloads; one bad message must not
            // keep it from the other handlers.
            try {
                if (handler.isMessageForHandler(message)) {
                    handler.handleMessage(message);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Handler failed on message type " + message.getType(), e);
            }
        }
    }

    private void sendCommands() {
        long lastWrite = 0;
        try {
            while (true) {
                long pause = lastWrite + WRITE_INTERVAL - System.currentTimeMillis();
                if (pause > 0) {
                    Thread.sleep(pause);
                }
                EldCommand command;
                synchronized (this) {
                    while (mCommands.isEmpty()) {
                        wait();
                    }
                    command = mCommands.poll();
                    mCurrent = command;
                    mAcked = false;
                }
                boolean result;
                try {
                    mChannel.writeBytes(command.getDatagram().getBytes());
                    result = true;
                } catch (RuntimeException e) {
                    Log.e(TAG, "Command not sent: " + command.getClass().getSimpleName(), e);
                    result = false;
                }
                lastWrite = System.currentTimeMillis();
                synchronized (this) {
                    if (result && command.needAck()) {
                        long deadline = lastWrite + ACK_TIMEOUT;
                        long left = ACK_TIMEOUT;
                        while (mCurrent == command && !mAcked && left > 0) {
                            wait(left);
                            left = deadline - System.currentTimeMillis();
                        }
                        result = mAcked;
                    }
                    if (mCurrent != command) {
                        // Dropped by clearCommands, which gave its result.
                        continue;
                    }
                    mCurrent = null;
                }
                complete(command, result);
            }
        } catch (InterruptedException e) {
            // Closed.
        }
    }

    private void complete(EldCommand command, boolean result) {
        try {
            command.setResult(result);
        } catch (RuntimeException e) {
            Log.e(TAG, "Command result callback failed", e);
        }
    }
}
