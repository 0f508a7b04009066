/*
 * The conditions a work request waits for. WorkScheduler enforces the network condition; the
 * other requirements are carried for the request (WorkRequestBuilder reads requiresDeviceIdle).
 */
package unnamed;

import android.net.Uri;

import java.util.Set;

/**
 * Holds in final fields the conditions one work spec attaches to its request; the constructor only
 * stores its nine arguments. Of these, WorkScheduler.runReady checks only requiredNetworkType,
 * starting work once its isMet passes for the current connectivity. WorkRequestBuilder.build reads
 * requiresDeviceIdle and then refuses a set backoff, and the other fields are carried along.
 * WorkSpec's default asks for no network (NOT_REQUIRED), sets every flag false and both delays to
 * -1, and has no trigger URIs.
 */
public final class WorkConstraints {
    public final NetworkRequestWrapper requiredNetworkRequest;
    public final NetworkCondition requiredNetworkType;
    public final boolean requiresCharging;
    public final boolean requiresDeviceIdle;
    public final boolean requiresBatteryNotLow;
    public final boolean requiresStorageNotLow;
    /** Content-trigger delays in milliseconds, -1 when unset. */
    public final long contentTriggerUpdateDelay;
    /**
     * Milliseconds and -1 when unset, like contentTriggerUpdateDelay.
     */
    public final long contentTriggerMaxDelay;
    public final Set<Uri> contentUriTriggers;

    public WorkConstraints(
            NetworkRequestWrapper requiredNetworkRequest,
            NetworkCondition requiredNetworkType,
            boolean requiresCharging,
            boolean requiresDeviceIdle,
            boolean requiresBatteryNotLow,
            boolean requiresStorageNotLow,
            long contentTriggerUpdateDelay,
            long contentTriggerMaxDelay,
            Set<Uri> contentUriTriggers) {
        this.requiredNetworkRequest = requiredNetworkRequest;
        this.requiredNetworkType = requiredNetworkType;
        this.requiresCharging = requiresCharging;
        this.requiresDeviceIdle = requiresDeviceIdle;
        this.requiresBatteryNotLow = requiresBatteryNotLow;
        this.requiresStorageNotLow = requiresStorageNotLow;
        this.contentTriggerUpdateDelay = contentTriggerUpdateDelay;
        this.contentTriggerMaxDelay = contentTriggerMaxDelay;
        this.contentUriTriggers = contentUriTriggers;
    }
}
