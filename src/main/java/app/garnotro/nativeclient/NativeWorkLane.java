/*
 * Runs submitted tasks on a fixed set of daemon threads that all pull from one insertion-ordered
 * map guarded by a single lock. execute stores each task under a rising sequence key and wakes the
 * workers. Each worker removes the oldest entry, runs it outside the lock and counts it in active
 * while it runs. shutdown lets workers drain the queue and then exit. shutdownNow empties the
 * queue, interrupts the threads and returns the tasks that never ran.
 */
package app.garnotro.nativeclient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/** Fixed set of daemon worker threads that take queued tasks in submission order. */
final class NativeWorkLane extends AbstractExecutorService {
  private final Object lock = new Object();
  private final Thread[] workers;
  /**
   * Keys only preserve submission order; remove matches entries by identity, not by key.
   */
  private final LinkedHashMap<Long, Runnable> waiting = new LinkedHashMap<>();
  private long sequence;
  private int active;
  private boolean shutdown;
  private boolean stopNow;

  NativeWorkLane(String name, int maximum) {
    if (maximum < 1) throw new IllegalArgumentException();
    workers = new Thread[maximum];
    for (int i = 0; i < maximum; i++) {
      workers[i] = new Thread(this::work, name + "-" + i);
      workers[i].setDaemon(true);
      workers[i].start();
    }
  }

  @Override public void execute(Runnable command) {
    Objects.requireNonNull(command);
    synchronized (lock) {
      if (shutdown) throw new RejectedExecutionException("Client lane closed");
      waiting.put(++sequence, command);
      lock.notifyAll();
    }
  }

  boolean remove(Runnable command) {
    synchronized (lock) {
      Iterator<Runnable> iterator = waiting.values().iterator();
      // The identity comparison removes only the oldest queued occurrence, so an instance
      // submitted twice leaves one copy waiting.
      while (iterator.hasNext()) if (iterator.next() == command) {
        iterator.remove();
        return true;
      }
      return false;
    }
  }

  private void work() {
    while (true) {
      Runnable command;
      synchronized (lock) {
        while (waiting.isEmpty() && !shutdown) {
          try {
            lock.wait();
          } catch (InterruptedException e) {
            // Interrupts that arrive without shutdownNow are swallowed, and the worker goes back
            // to waiting.
            if (stopNow) return;
          }
        }
        // After shutdown a worker still drains the queued tasks. It exits only once the map is
        // empty or stopNow is set.
        if (stopNow || shutdown && waiting.isEmpty()) return;
        Iterator<Runnable> iterator = waiting.values().iterator();
        command = iterator.next();
        iterator.remove();
        active++;
      }
      // The task runs without the lock so execute and other workers can proceed. A task that throws
      // does not end the worker, and the finally block keeps active accurate.
      try {
        command.run();
      } catch (RuntimeException ignored) {
      } finally {
        synchronized (lock) {
          active--;
          lock.notifyAll();
        }
      }
    }
  }

  @Override public void shutdown() {
    synchronized (lock) {
      shutdown = true;
      lock.notifyAll();
    }
  }

  @Override public List<Runnable> shutdownNow() {
    synchronized (lock) {
      shutdown = true;
      stopNow = true;
      List<Runnable> pending = new ArrayList<>(waiting.values());
      waiting.clear();
      for (Thread worker : workers) worker.interrupt();
      lock.notifyAll();
      return pending;
    }
  }

  @Override public boolean isShutdown() { synchronized (lock) { return shutdown; } }
  @Override public boolean isTerminated() {
    synchronized (lock) {
      if (!shutdown) return false;
      for (Thread worker : workers) if (worker.isAlive()) return false;
      return true;
    }
  }
  int waitingCount() { synchronized (lock) { return waiting.size(); } }
  int activeCount() { synchronized (lock) { return active; } }

  @Override public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    // One shared deadline covers every join. Each join waits at least 1 ms, so a sub-millisecond
    // remainder never becomes join(0), which would wait indefinitely.
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    for (Thread worker : workers) {
      long remaining = deadline - System.nanoTime();
      if (remaining <= 0) return false;
      worker.join(Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining)));
      if (worker.isAlive()) return false;
    }
    return true;
  }
}
