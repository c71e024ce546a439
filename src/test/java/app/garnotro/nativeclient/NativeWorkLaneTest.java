/*
 * Exercises NativeWorkLane with one worker: tasks run in FIFO order, remove takes out a queued
 * task, new work is rejected after shutdown while queued work drains, a task that throws does not
 * stop the worker, and shutdownNow hands back unstarted tasks.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NativeWorkLaneTest {
    @Test
    public void runsInOrderRemovesOneQueuedCopyAndDrainsOnShutdown() throws Exception {
        NativeWorkLane lane = new NativeWorkLane("test", 1);
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch busy = new CountDownLatch(1);
        List<String> ran = new CopyOnWriteArrayList<>();
        // Holds the single worker on the gate so the next four tasks stay queued; busy confirms
        // the worker has started before anything is queued.
        lane.execute(() -> {
            busy.countDown();
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        busy.await();
        Runnable twice = () -> ran.add("twice");
        lane.execute(() -> ran.add("a"));
        lane.execute(twice);
        lane.execute(() -> ran.add("b"));
        lane.execute(twice);
        // The same Runnable is queued twice and remove takes out just one copy, leaving a, b and
        // the later twice, hence three waiting.
        assertTrue(lane.remove(twice));
        assertEquals(3, lane.waitingCount());
        // After shutdown new work is rejected, yet the tasks already queued still run once the
        // gate opens.
        lane.shutdown();
        try {
            lane.execute(() -> ran.add("late"));
            fail();
        } catch (RejectedExecutionException expected) {
        }
        gate.countDown();
        assertTrue(lane.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(List.of("a", "b", "twice"), ran);
        assertEquals(0, lane.activeCount());
    }

    @Test
    public void aTaskThatThrowsLeavesItsWorkerRunning() throws Exception {
        NativeWorkLane lane = new NativeWorkLane("test", 1);
        CountDownLatch ran = new CountDownLatch(1);
        // If the throwing task ended the only worker, the latch below would never count down.
        lane.execute(() -> {
            throw new IllegalStateException();
        });
        lane.execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void shutdownNowReturnsWhatNeverRan() throws Exception {
        NativeWorkLane lane = new NativeWorkLane("test", 1);
        CountDownLatch started = new CountDownLatch(1);
        lane.execute(() -> {
            started.countDown();
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException ignored) {
            }
        });
        Runnable waiting = () -> { };
        lane.execute(waiting);
        started.await();
        // Only the queued task comes back, because the sleeping one had already started.
        assertEquals(List.of(waiting), lane.shutdownNow());
        assertTrue(lane.awaitTermination(5, TimeUnit.SECONDS));
        // Tasks handed back by shutdownNow are no longer in the queue to be removed.
        assertFalse(lane.remove(waiting));
    }
}
