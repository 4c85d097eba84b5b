// Stand-in for the host's job execution: runs queued jobs on one background thread when they are due; see README, "Stand-ins".
package jetbrains.exodus.core.execution;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Jobs may be queued before start(); they run once it has been called. finish() stops the thread
 * and drops the jobs not yet run.
 */
public class JobProcessor {
  private static final Log log = LogFactory.getLog(JobProcessor.class);

  private static class Entry {
    final Job job;
    long time;

    Entry(Job job, long time) {
      this.job = job;
      this.time = time;
    }
  }

  private final String name;
  private final List<Entry> queue = new ArrayList<Entry>();
  private Thread thread;
  private boolean finished;

  public JobProcessor() {
    this("JobProcessor");
  }

  public JobProcessor(String name) {
    this.name = name;
  }

  public synchronized void start() {
    if (thread != null) {
      return;
    }
    finished = false;
    thread = new Thread(this::loop, name);
    thread.setDaemon(true);
    thread.start();
  }

  public void finish() {
    Thread t;
    synchronized (this) {
      finished = true;
      queue.clear();
      t = thread;
      thread = null;
      notifyAll();
    }
    if (t != null && t != Thread.currentThread()) {
      t.interrupt();
      try {
        t.join(10000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Queues the job to run at the time (milliseconds since the epoch; a past time means now). A job
   * already waiting keeps the earlier of its two times. Gives false when the job was already
   * waiting for an earlier or the same time, or the processor is finished.
   */
  public synchronized boolean queueAt(Job job, long millis) {
    if (finished) {
      return false;
    }
    for (Entry entry : queue) {
      if (entry.job == job) {
        if (millis >= entry.time) {
          return false;
        }
        entry.time = millis;
        notifyAll();
        return true;
      }
    }
    queue.add(new Entry(job, millis));
    notifyAll();
    return true;
  }

  private void loop() {
    while (true) {
      Job job;
      synchronized (this) {
        Entry due = null;
        while (due == null) {
          if (finished) {
            return;
          }
          Entry first = earliest();
          long now = System.currentTimeMillis();
          try {
            if (first == null) {
              wait();
            } else if (first.time > now) {
              wait(first.time - now);
            } else {
              due = first;
            }
          } catch (InterruptedException e) {
            if (finished) {
              return;
            }
          }
        }
        queue.remove(due);
        job = due.job;
      }
      try {
        job.execute();
      } catch (Throwable t) {
        log.error("Job " + job.getName() + " failed", t);
      }
    }
  }

  private Entry earliest() {
    Entry result = null;
    for (Entry entry : queue) {
      if (result == null || entry.time < result.time) {
        result = entry;
      }
    }
    return result;
  }
}
