package net.talveren.asdk.core.concurrent;

/**
 * Runs work on a background pool.
 */
public interface ITaskExecutor {

    void execute(Runnable r);

    <P> void execute(Task<P, ?, ?> task, P[] params);
}
