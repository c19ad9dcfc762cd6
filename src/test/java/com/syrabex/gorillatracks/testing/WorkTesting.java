package com.syrabex.gorillatracks.testing;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Stand-in for androidx.work:work-testing (served only from 2.9.1, whose work-runtime's resources
 * Debian's aapt rejects). Same idea as WorkManagerTestInitHelper: everything runs synchronously,
 * Room test database (main-thread queries allowed).
 */
public final class WorkTesting {
    private WorkTesting() {}

    static final Executor DIRECT = Runnable::run;

    static final class InstantTaskExecutor implements TaskExecutor {
        private final SerialExecutor serial = new SerialExecutor(DIRECT);
        @Override public void postToMainThread(Runnable runnable) { runnable.run(); }
        @Override public Executor getMainThreadExecutor() { return DIRECT; }
        @Override public void executeOnBackgroundThread(Runnable runnable) { runnable.run(); }
        @Override public SerialExecutor getBackgroundExecutor() { return serial; }
    }

    /** Installs a synchronous WorkManager; WorkManager.getInstance(context) returns it afterwards. */
    public static void initWorkManager(Context context) {
        // Default process name given explicitly: with an <application> <meta-data> in the manifest,
        // Robolectric leaves ApplicationInfo.processName null and GreedyScheduler would then think it
        // runs in a secondary process and never start the work.
        Configuration configuration = new Configuration.Builder().setExecutor(DIRECT)
                .setDefaultProcessName(context.getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration, new InstantTaskExecutor(), true));
    }

    /** Builds a worker directly (like TestWorkerBuilder), to call doWork() on the test thread. */
    @SuppressWarnings("unchecked")
    public static <W extends ListenableWorker> W buildWorker(Context context, Class<W> type, Data input) {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, DIRECT, new InstantTaskExecutor(),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        return (W) WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(context, type.getName(), params);
    }
}
