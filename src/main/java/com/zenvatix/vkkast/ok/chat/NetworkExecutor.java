/*
 * Shares one pool of four background-priority threads, created when the class loads, for network
 * work; execute queues tasks once all four are busy.
 */
package com.zenvatix.vkkast.ok.chat;

import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NetworkExecutor {

    public final static ExecutorService executor
            = Executors.newFixedThreadPool(4,
            new NamedPriorityThreadFactory("NetworkExecutor", Process.THREAD_PRIORITY_BACKGROUND));

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

}
