/*
 * Robolectric tests of the project's WorkScheduler and of SmsGatewayClient's use of it: unique
 * work chains, exponential retry backoff, periodic runs, and waiting for a network. Probe is the
 * worker under test. The scheduler creates it from its class, so each run reports only through the
 * static runs list, and the static retries decides how many attempts ask to be retried. setUp
 * clears both and takes the shared scheduler from getInstance. infos, await and awaitRuns poll
 * that scheduler for about 5 s.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.WorkerParameters;

import com.resqph.resq_gateway.GatewayWorker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import unnamed.WorkScheduler.State;

@RunWith(RobolectricTestRunner.class)
public class WorkSchedulerTest {
    /**
     * Written by worker runs while the test thread polls it, so the list must tolerate concurrent
     * adds and reads.
     */
    static final List<Long> runs = new CopyOnWriteArrayList<>();
    /**
     * Set on the test thread and read inside startWork, so it is volatile.
     */
    static volatile int retries;

    /** Records each run's time (ms) and asks for a retry while its attempt is below retries. */
    public static class Probe extends AsyncWorkerBase {
        public Probe(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public WorkFuture startWork() {
            // Times come from nanoTime in milliseconds, which keeps the measured gaps free of
            // wall-clock jumps.
            runs.add(System.nanoTime() / 1_000_000);
            var result = new WorkFuture();
            // With retries = 2, attempts 0 and 1 ask for a retry and attempt 2 succeeds: three
            // runs, the last with runAttemptCount 2.
            result.set(workerParams.getRunAttemptCount() < retries ? WorkFuture.Result.RETRY : WorkFuture.Result.SUCCESS);
            return result;
        }

        @Override
        public WorkFuture stopWork() {
            return new WorkFuture();
        }
    }

    Context ctx;
    ConnectivityManager cm;
    WorkScheduler scheduler;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        cm = ctx.getSystemService(ConnectivityManager.class);
        scheduler = WorkScheduler.getInstance(ctx);
        runs.clear();
        retries = 0;
    }

    /**
     * Replaces the connectivity shadow's active network with a Wi-Fi network in the connected or
     * disconnected state.
     */
    void network(boolean on) {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    List<WorkScheduler.WorkInfo> infos(String name) throws Exception {
        return scheduler.getWorkInfosForUniqueWork(name).get(5, TimeUnit.SECONDS);
    }

    /**
     * Checks the first work of the name every 20 ms, up to 250 times, and fails if it never
     * reaches the state.
     */
    WorkScheduler.WorkInfo await(String name, State state) throws Exception {
        for (var i = 0; i < 250; i++) {
            var info = infos(name).get(0);
            if (info.state == state) {
                return info;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(name + " never " + state);
    }

    void awaitRuns(int count) throws InterruptedException {
        for (var i = 0; i < 250 && runs.size() < count; i++) {
            Thread.sleep(20);
        }
        assertTrue(runs.size() >= count);
    }

    void enqueue(String name, UniqueWorkPolicy policy, WorkRequest... requests) {
        new UniqueWorkChain(scheduler, name, policy, List.of(requests)).enqueue();
    }

    /**
     * The tests pass kind 0 for one-time probes and kind 1 for the periodic one.
     */
    WorkRequest probe(int kind, long millis, NetworkCondition network) {
        var builder = new WorkRequestBuilder(Probe.class, kind);
        // One value serves as the retry backoff, the period and the flex, so each test sets its
        // timing with a single number.
        builder.spec.backoffDelay = builder.spec.intervalDuration = builder.spec.flexDuration = millis;
        // Only the network condition differs between probes; every other constraint argument is
        // the same for all of them.
        builder.spec.constraints = new WorkConstraints(new NetworkRequestWrapper(null), network,
                false, false, false, false, -1L, -1L, java.util.Set.of());
        return builder.build();
    }

    @Test
    public void scheduleWorkKeepsOneUploadAndOneRecoveryChain() throws Exception {
        // With no network, the CONNECTED upload cannot run, so its info stays in place for the
        // comparison below.
        network(false);
        SmsGatewayClient.scheduleWork(ctx);
        var upload = infos("resq-upload");
        var recovery = infos("resq-recovery");
        // Scheduling a second time must keep the same request ids, leaving one upload chain and
        // one recovery chain.
        SmsGatewayClient.scheduleWork(ctx);

        assertEquals(1, infos("resq-upload").size());
        assertEquals(upload.get(0).request.id, infos("resq-upload").get(0).request.id);
        var spec = upload.get(0).request.spec;
        assertTrue(upload.get(0).request instanceof OneTimeRequest);
        assertEquals(BackoffMode.EXPONENTIAL, spec.backoffPolicy);
        assertEquals(30_000L, spec.backoffDelay);
        assertEquals(NetworkCondition.CONNECTED, spec.constraints.requiredNetworkType);

        assertEquals(1, infos("resq-recovery").size());
        assertEquals(recovery.get(0).request.id, infos("resq-recovery").get(0).request.id);
        spec = recovery.get(0).request.spec;
        assertTrue(recovery.get(0).request instanceof PeriodicRequest);
        assertEquals(900_000L, spec.intervalDuration);
        assertEquals(NetworkCondition.CONNECTED, spec.constraints.requiredNetworkType);
    }

    @Test
    public void gatewayWorkerSyncsOffTheCallingThread() throws Exception {
        WorkFuture result;
        synchronized (SmsGatewayClient.lock) {
            result = new GatewayWorker(ctx, new WorkerParameters(0)).startWork();
            // runSync needs the lock that this thread holds, so it cannot have run here.
            assertFalse(result.isDone());
        }
        // Once the lock is released, the off-thread sync finishes with SUCCESS within 5 s.
        assertEquals(WorkFuture.Result.SUCCESS, result.get(5, TimeUnit.SECONDS));

        network(true);
        SmsGatewayClient.scheduleWork(ctx);
        await("resq-upload", State.SUCCEEDED);
    }

    @Test
    public void retryRunsAgainAfterGrowingBackoff() throws Exception {
        retries = 2;
        enqueue("retry", UniqueWorkPolicy.KEEP, probe(0, 200, NetworkCondition.NOT_REQUIRED));
        assertEquals(2, await("retry", State.SUCCEEDED).runAttemptCount);
        assertEquals(3, runs.size());
        // The gaps double from the 200 ms backoff: at least 200 ms before the second run and at
        // least 400 ms before the third.
        assertTrue(runs.get(1) - runs.get(0) >= 200);
        assertTrue(runs.get(2) - runs.get(1) >= 400);

        var spec = new WorkSpec(Probe.class);
        // The backoff doubles with each attempt, as the gaps above show: 120000 at attempt 3 is
        // 30000 × 2², and attempt 40 is capped at MAX_BACKOFF.
        assertEquals(120_000L, WorkScheduler.backoff(spec, 3));
        assertEquals(WorkScheduler.MAX_BACKOFF, WorkScheduler.backoff(spec, 40));
    }

    @Test
    public void periodicRepeatsAtItsIntervalUntilReplaced() throws Exception {
        enqueue("tick", UniqueWorkPolicy.KEEP, probe(1, 150, NetworkCondition.NOT_REQUIRED));
        awaitRuns(3);
        assertTrue(runs.get(2) - runs.get(1) >= 150);
        // REPLACE with no requests empties the name, and no further periodic run appears in the
        // following 400 ms.
        enqueue("tick", UniqueWorkPolicy.REPLACE);
        assertTrue(infos("tick").isEmpty());
        var count = runs.size();
        Thread.sleep(400);
        assertEquals(count, runs.size());
    }

    @Test
    public void waitsForNetwork() throws Exception {
        network(false);
        enqueue("net", UniqueWorkPolicy.KEEP, probe(0, 200, NetworkCondition.CONNECTED));
        // After 300 ms without a network the work is still ENQUEUED and has not run.
        Thread.sleep(300);
        assertEquals(State.ENQUEUED, infos("net").get(0).state);
        assertTrue(runs.isEmpty());

        network(true);
        // Each callback registered with the connectivity shadow is told the network is available,
        // and the work then runs to SUCCEEDED.
        for (var callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        await("net", State.SUCCEEDED);
    }
}
