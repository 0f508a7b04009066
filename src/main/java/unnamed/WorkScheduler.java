/*
 * The app's background-work scheduler: one per process, state in memory. It keeps chains of work
 * requests under unique names and starts each request's worker (an AsyncWorkerBase made by
 * reflection with (Context, WorkerParameters)) once its turn and time have come and its network
 * condition holds; a network that becomes available wakes waiting work. A retry runs again after
 * the backoff, periodic work again after its interval. Every state change runs on the serial
 * executor, whose single thread is a ScheduledExecutorService that also keeps the time.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Trace;

import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class WorkScheduler {
    /** Longest wait before a retry: 5 hours. */
    public static final long MAX_BACKOFF = 18_000_000L;
    private static WorkScheduler instance;

    public final Context context;
    public final Config config = new Config();
    public final TaskExecutor taskExecutor;
    private final ScheduledExecutorService timer;
    private final ConnectivityManager connectivity;
    /** Unique name to its chain, in run order. */
    private final Map<String, List<Work>> chains = new HashMap<>();

    private WorkScheduler(Context context) {
        this.context = context;
        timer = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setDaemon(true).setNameFormat("WorkScheduler-%d").build());
        taskExecutor = new TaskExecutor(new SerialTaskExecutor(timer));
        connectivity = context.getSystemService(ConnectivityManager.class);
        connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                taskExecutor.serialExecutor.execute(WorkScheduler.this::runReady);
            }
        });
    }

    /** The scheduler of the application that ctx belongs to (one per process). */
    public static synchronized WorkScheduler getInstance(Context ctx) {
        var app = ctx.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new WorkScheduler(app);
        }
        return instance;
    }

    /** The work under a unique name in run order, as it stands after the operations launched before. */
    public ListenableFuture<List<WorkInfo>> getWorkInfosForUniqueWork(String name) {
        return Futures.submit(() -> {
            var infos = new ArrayList<WorkInfo>();
            for (var work : chains.getOrDefault(name, List.of())) {
                infos.add(new WorkInfo(work.request, work.state, work.runAttemptCount));
            }
            return infos;
        }, taskExecutor.serialExecutor);
    }

    /** Puts requests under a unique name by the policy (UniqueWorkChain.enqueue runs this). */
    void enqueueUnique(String name, UniqueWorkPolicy policy, List<? extends WorkRequest> requests) {
        var chain = chains.get(name);
        if (chain != null) {
            var pending = chain.stream().anyMatch(work -> !work.state.isFinished());
            if (pending && policy == UniqueWorkPolicy.KEEP) {
                return;
            }
            chain.forEach(this::cancel);
        }
        chain = new ArrayList<>();
        for (var request : requests) {
            var work = new Work(request);
            chain.add(work);
            // Periodic work first runs in the flex window at the end of its first interval.
            if (request instanceof PeriodicRequest && request.spec.flexDuration < request.spec.intervalDuration) {
                runLater(work, request.spec.intervalDuration - request.spec.flexDuration);
            }
        }
        chains.put(name, chain);
        runReady();
    }

    /**
     * UPDATE (DeferredAction 9): the work with the request's id takes the new request and keeps
     * its state and timing; without such work the request is enqueued alone, named by its id.
     */
    void update(WorkRequest request) {
        for (var chain : chains.values()) {
            for (var work : chain) {
                if (work.request.id.equals(request.id)) {
                    work.request = request;
                    runReady();
                    return;
                }
            }
        }
        enqueueUnique(request.id.toString(), UniqueWorkPolicy.KEEP, List.of(request));
    }

    /** Starts, in every chain, the first unfinished work if it is enqueued and may run now. */
    private void runReady() {
        var now = System.nanoTime();
        for (var chain : chains.values()) {
            for (var work : chain) {
                if (work.state == State.SUCCEEDED) {
                    continue;
                }
                if (work.state == State.ENQUEUED
                        && work.runAt - now <= 0
                        && work.request.spec.constraints.requiredNetworkType.isMet(connectivity)) {
                    start(work);
                }
                break;
            }
        }
    }

    private void start(Work work) {
        work.state = State.RUNNING;
        AsyncWorkerBase worker;
        WorkFuture result;
        try {
            worker = work.request.spec.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(work.runAttemptCount));
            result = worker.startWork();
        } catch (ReflectiveOperationException | RuntimeException e) {
            finish(work, WorkFuture.Result.FAILURE);
            return;
        }
        work.worker = worker;
        result.addListener(() -> {
            if (work.worker == worker) {
                finish(work, outcome(result));
            }
        }, taskExecutor.serialExecutor);
    }

    private static WorkFuture.Result outcome(WorkFuture result) {
        try {
            var outcome = Futures.getDone(result);
            return outcome == null ? WorkFuture.Result.FAILURE : outcome;
        } catch (Exception e) {
            return WorkFuture.Result.FAILURE;
        }
    }

    private void finish(Work work, WorkFuture.Result result) {
        work.worker = null;
        var spec = work.request.spec;
        if (result == WorkFuture.Result.RETRY) {
            work.runAttemptCount++;
            work.state = State.ENQUEUED;
            runLater(work, backoff(spec, work.runAttemptCount));
        } else if (work.request instanceof PeriodicRequest) {
            // Success or failure, periodic work runs again after its interval.
            work.runAttemptCount = 0;
            work.state = State.ENQUEUED;
            runLater(work, spec.intervalDuration);
        } else if (result == WorkFuture.Result.SUCCESS) {
            work.state = State.SUCCEEDED;
            runReady();
        } else {
            // A failed work fails the work queued after it in its chain.
            work.state = State.FAILED;
            for (var chain : chains.values()) {
                var at = chain.indexOf(work);
                if (at >= 0) {
                    chain.subList(at + 1, chain.size()).forEach(next -> next.state = State.FAILED);
                }
            }
        }
    }

    /** The wait before retry number attempt: the set delay doubled per earlier retry. */
    static long backoff(WorkSpec spec, int attempt) {
        return Math.min(spec.backoffDelay << Math.min(attempt - 1, 30), MAX_BACKOFF);
    }

    private void runLater(Work work, long delayMillis) {
        work.runAt = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMillis);
        timer.schedule(() -> taskExecutor.serialExecutor.execute(this::runReady), delayMillis, TimeUnit.MILLISECONDS);
    }

    /** Cancels unfinished work; a running worker is stopped (stop reason 1: cancelled by the app). */
    private void cancel(Work work) {
        if (work.state.isFinished()) {
            return;
        }
        work.state = State.CANCELLED;
        var worker = work.worker;
        work.worker = null;
        if (worker != null) {
            worker.stopReason.set(1);
            worker.stopped = true;
            worker.stopWork();
        }
    }

    public enum State {
        ENQUEUED,
        RUNNING,
        SUCCEEDED,
        FAILED,
        CANCELLED;

        public boolean isFinished() {
            return this == SUCCEEDED || this == FAILED || this == CANCELLED;
        }
    }

    /** One work's request, state and number of retries so far. */
    public static final class WorkInfo {
        public final WorkRequest request;
        public final State state;
        public final int runAttemptCount;

        WorkInfo(WorkRequest request, State state, int runAttemptCount) {
            this.request = request;
            this.state = state;
            this.runAttemptCount = runAttemptCount;
        }
    }

    public static final class Config {
        public final Tracer tracer = new Tracer();
    }

    public static final class TaskExecutor {
        public final SerialTaskExecutor serialExecutor;

        TaskExecutor(SerialTaskExecutor serialExecutor) {
            this.serialExecutor = serialExecutor;
        }
    }

    /** Marks scheduler operations as sections of the system trace. */
    public static final class Tracer {
        public void begin(String label) {
            Trace.beginSection(label);
        }

        public void end() {
            Trace.endSection();
        }
    }

    private static final class Work {
        WorkRequest request;
        State state = State.ENQUEUED;
        int runAttemptCount;
        /** System.nanoTime() from which the work may run. */
        long runAt = System.nanoTime();
        AsyncWorkerBase worker;

        Work(WorkRequest request) {
            this.request = request;
        }
    }
}
