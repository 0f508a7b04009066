/*
 * Stand-in for androidx.work.WorkerParameters, outside code that is not served here: only the
 * run attempt count that this project's WorkScheduler hands each worker it starts.
 */
package androidx.work;

public final class WorkerParameters {
    private final int runAttemptCount;

    public WorkerParameters(int runAttemptCount) {
        this.runAttemptCount = runAttemptCount;
    }

    /** How many times this work ran before and asked for a retry (0 on the first run). */
    public int getRunAttemptCount() {
        return runAttemptCount;
    }
}
