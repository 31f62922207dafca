/*
 * Creates unstarted threads that all share one fixed name and the daemon flag chosen at
 * construction.
 */
package util.threads;

import java.util.concurrent.ThreadFactory;

public final class NamedDaemonThreadFactory implements ThreadFactory {
    public final String threadName;
    public final boolean daemon;

    public NamedDaemonThreadFactory(String threadName, boolean daemon) {
        this.threadName = threadName;
        this.daemon = daemon;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, this.threadName);
        // The flag has to be set here, before the caller starts the thread.
        thread.setDaemon(this.daemon);
        return thread;
    }
}
