/*
 * Checks how many parallel streams Parallelizer takes from preferences, and that running them does
 * each job once. parallelizer() builds a Properties from key/value pairs and wraps it in a lambda
 * service context. It then creates the Parallelizer over the job iterator and a worker callback.
 * getMaxWorkers reports the stream count, and run performs the jobs.
 */
package com.ellelia.flowanalysis.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * How many parallel streams the analyzer's jobs get from the preferences, and that the streams do
 * every job exactly once.
 */
class ParallelizerTest {

  private static final String EXPLICIT_MAX = "com.ellelia.xtest.common.parallelmax_threads";

  /**
   * Preferences come in key, value pairs; an odd count runs past the array end.
   */
  private static Parallelizer parallelizer(List<Object> jobs, Parallelizer.IWorker worker, String... preferences) {
    Properties properties = new Properties();
    for (int i = 0; i < preferences.length; i += 2) {
      properties.setProperty(preferences[i], preferences[i + 1]);
    }
    IParasoftServiceContext context = () -> properties;
    return new Parallelizer(jobs.iterator(), worker, context);
  }

  private static int workers(String... preferences) {
    // Only the stream count is read here, so there are no jobs and the worker does nothing.
    return parallelizer(new ArrayList<>(), (job, id) -> {}, preferences).getMaxWorkers();
  }

  private static List<Object> jobs(int count) {
    List<Object> jobs = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      jobs.add(Integer.valueOf(i));
    }
    return jobs;
  }

  @Test
  void workerCountFollowsThePreferences() {
    // The automatic count is the processor count capped at 4: 8 processors give 4, 2 give 2.
    int automatic = Math.min(URuntime.availableProcessors(), 4);

    assertEquals(3, workers(EXPLICIT_MAX, "3"));
    // An unparsable explicit maximum gives a single stream, while an unparsable manual max_threads
    // falls back to the automatic count, as asserted below.
    assertEquals(1, workers(EXPLICIT_MAX, "many"), "unparsable explicit value");
    assertEquals(1, workers("parallel.mode", "disabled"));
    // The mode value is matched without regard to case: "MANUAL" and "Manual" both apply
    // max_threads.
    assertEquals(2, workers("parallel.mode", "MANUAL", "parallel.max_threads", "2"));
    // without a licence service the count is capped at 4
    assertEquals(4, workers("parallel.mode", "Manual", "parallel.max_threads", "16"));
    assertEquals(automatic, workers("parallel.mode", "Manual", "parallel.max_threads", "x"));
    assertEquals(automatic, workers());
  }

  @Test
  void ideControlledRunIsNotCapped() {
    ISystemService ide = new ISystemService() {
      @Override public boolean isIdeControlled() { return true; }
      @Override public boolean isSensitiveSetting(String sKey) { return false; }
      @Override public String anonymizeSensitiveValue(String sValue) { return sValue; }
    };
    // The service registration is global; registering null in finally restores the capped
    // behaviour for the other tests.
    ServiceUtil.registerService(ISystemService.class, ide);
    try {
      assertEquals(16, workers("parallel.mode", "Manual", "parallel.max_threads", "16"));
    } finally {
      ServiceUtil.registerService(ISystemService.class, null);
    }
  }

  /**
   * Runs the jobs 0..count-1 in the given number of streams, job 7 failing, and returns how often
   * each job was done.
   */
  private static Map<Object, AtomicInteger> runWithJobSevenFailing(int count, String sStreams) {
    // Jobs run on several threads, so counts go into a concurrent map, and computeIfAbsent creates
    // one counter per job.
    Map<Object, AtomicInteger> done = new ConcurrentHashMap<>();
    parallelizer(jobs(count), (job, id) -> {
      done.computeIfAbsent(job, k -> new AtomicInteger()).incrementAndGet();
      // Job 7 is counted before it throws, so it still shows as done once.
      if (Integer.valueOf(7).equals(job)) {
        throw new IllegalStateException("job 7 fails");
      }
    }, EXPLICIT_MAX, sStreams).run();
    return done;
  }

  @Test
  void everyJobIsDoneOnceEvenWhenOneJobFails() {
    // 200 jobs over 3 streams; every count must be exactly 1, with none skipped or repeated.
    Map<Object, AtomicInteger> done = runWithJobSevenFailing(200, "3");

    // the failing job is logged and its stream goes on with the next job
    assertEquals(200, done.size());
    done.forEach((job, count) -> assertEquals(1, count.get(), "job " + job));
  }

  @Test
  void aSingleStreamGoesOnAfterAFailingJob() {
    // With one stream, reaching all 20 jobs shows that stream went on past the failure at job 7.
    assertEquals(20, runWithJobSevenFailing(20, "1").size());
  }
}
