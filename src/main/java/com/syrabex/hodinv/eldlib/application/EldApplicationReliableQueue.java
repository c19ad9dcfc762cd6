package com.syrabex.hodinv.eldlib.application;

import android.util.Log;

import com.syrabex.hodinv.eldlib.EldController;
import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.command.EldCommandBaseAck;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Queue of ELD messages that require a response.
 * A message stays in this queue until a successful result is received for it; repeating
 * messages stay in the queue even after that.
 * <p>
 * After a result or an error is received, the next message is sent.
 * <p>
 * Order doesn't matter here: the next message is picked at random. If order is important - it
 * should be managed by message subclasses.
 */
public class EldApplicationReliableQueue {

    /**
     * Membership checks rely on EldCommand equality. Only repeating commands, or ones not yet
     * answered successfully, remain.
     */
    final List<EldCommand> mCommands = new LinkedList<>();

    /**
     * True only after send() finds the list empty; false while a picked command awaits its
     * callback.
     */
    private boolean mIdle = true;

    private EldController mController;
    private final Random mRandom = new Random();

    private MessagesProcessing mMessagesProcessing;

    public EldApplicationReliableQueue(EldController eldController, MessagesProcessing messagesProcessing) {
        this.mController = eldController;
        mMessagesProcessing = messagesProcessing;
    }

    /**
     * Add new message to queue, that require response.
     *
     * @param command - ELD message, that should be processed in queue
     */
    public void addMessage(final EldCommand command) {
        Log.d("QUEUE", "RQ - add message");
        // Every outcome calls send() again, so the queue keeps cycling until it is empty. With
        // only repeating commands left it never goes idle.
        command.setResult(new FutureCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                Log.d("QUEUE", "RQ - got result = " + result);
                if (result) {
                    synchronized (EldApplicationReliableQueue.this) {
                        // Repeating commands stay after success and can be picked again by the
                        // next random draw.
                        if (!command.isRepeating()) {
                            mCommands.remove(command);
                        }
                    }
                    // Runs outside the lock, after removal, so the listener already sees the
                    // command gone.
                    if (mMessagesProcessing != null) {
                        mMessagesProcessing.onMessageSend(command);
                    }
                }
                send();
            }

            @Override
            public void onError(Throwable e) {
                Log.d("QUEUE", "RQ - got error" + e);
                send();
            }
        });
        synchronized (this) {
            mCommands.add(command);
        }
    }

    /**
     * Add message to queue, if it is not in the queue yet.
     *
     * @param command - ELD message, that should be processed in queue
     */
    public void addMessageIfNotExist(final EldCommand command) {
        // Guards only against an equal command; if two copies are added directly, both stay and
        // each gets its own callback.
        if (!mCommands.contains(command)) {
            addMessage(command);
        }
    }

    /**
     * Remove all messages in queue.
     */
    public void clear() {
        Log.d("QUEUE", "RQ - clear");
        // This does not reset mIdle. An answer still pending for a cleared command calls send(),
        // which then marks the queue idle.
        synchronized (this) {
            mCommands.clear();
        }
    }


    /**
     * Remove all messages in queue and ELD command queue.
     */
    public void hardClear() {
        clear();
        // Also drops commands already handed to the controller, not just the ones waiting here.
        mController.clearCommands();
    }

    /**
     * Send a randomly chosen message from the queue, or mark the queue idle if it is empty.
     */
    public synchronized void send() {
        Log.d("QUEUETEST", "RQ - send. size = " + mCommands.size());
        Log.d("QUEUE", "RQ - send. size = " + mCommands.size());

        if (mCommands.size() > 0) {
            mIdle = false;
            // nextInt(size) yields 0 to size-1; with three entries, any of indexes 0, 1 or 2.
            int pos = mRandom.nextInt(mCommands.size());
            Log.d("QUEUE", "pos = " + pos + " class = " + mCommands.get(pos).getClass().getSimpleName());
            mController.sendCommand(mCommands.get(pos));
        } else {
            mIdle = true;
        }
    }

    /**
     * Remove message from queue.
     *
     * @param command - message to be removed
     */
    public synchronized void removeMessage(EldCommand command) {
        if (mCommands.contains(command)) {
            // The log line casts to EldCommandBaseAck, so a present command of another type throws
            // before it is removed.
            Log.d("QUEUE_COMMAND", "removing command  " + (int) ((EldCommandBaseAck) command).getmMessageType());
            mCommands.remove(command);
        }
    }

    public void dumpQueue() {
        synchronized (this) {
            Log.d("QUEUE", "Size  = " + mCommands.size());
            Iterator<EldCommand> iterator = mCommands.iterator();
            while (iterator.hasNext()) {
                Log.d("QUEUE", "Command  = " + iterator.next().getClass().getName());
            }
            Log.d("QUEUE", "-------------------------------");
        }
    }

    /**
     * Starts a cycle only when nothing is in flight; otherwise the pending callback will call
     * send() itself.
     */
    public synchronized void sendIfIdle() {
        if (mIdle) {
            send();
        }
    }

    public interface MessagesProcessing {
        void onMessageSend(EldCommand command);
    }

    /**
     * Uses the same equality test as addMessageIfNotExist.
     */
    public boolean isExist(EldCommand command) {
        if (mCommands.contains(command)) {
            return true;
        } else {
            return false;
        }
    }
}
