/*
 * Makes threads for an executor. Each thread is numbered in creation order and switched to an
 * Android process-level priority before it runs its task.
 */
package com.zenvatix.vkkast.ok.chat;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads named namePrefix-1, namePrefix-2, ... that run at the given Android thread priority.
 */
public class NamedPriorityThreadFactory implements ThreadFactory {

    private final String namePrefix;
    private final int androidPriority;
    /**
     * Atomic so that concurrent newThread calls get distinct numbers. The first thread gets 1.
     */
    private final AtomicInteger count = new AtomicInteger();

    public NamedPriorityThreadFactory(String namePrefix, int androidPriority) {
        this.namePrefix = namePrefix;
        this.androidPriority = androidPriority;
    }

    @Override
    public Thread newThread(final Runnable r) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // The priority is set inside the new thread because the one-argument
                // Process.setThreadPriority applies to the calling thread.
                Process.setThreadPriority(androidPriority);
                r.run();
            }
        }, namePrefix + "-" + count.incrementAndGet());
    }
}
