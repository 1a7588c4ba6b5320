/*
 * Creates two executors per instance: serialExecutor runs tasks one at a time in submission order
 * on a single thread, while networkExecutor runs up to three at once and queues the rest.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {
    public final Executor serialExecutor;
    public final Executor networkExecutor;

    public ThreadPools() {
        ExecutorService serial = Executors.newSingleThreadExecutor();
        ExecutorService network = Executors.newFixedThreadPool(3);
        new Handler(Looper.getMainLooper());
        this.serialExecutor = serial;
        this.networkExecutor = network;
    }
}
