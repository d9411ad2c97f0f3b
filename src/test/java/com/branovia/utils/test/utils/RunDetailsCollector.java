/*
 * Gathers one RunDetails record per reported test outcome into a single process-wide list that any
 * thread may append to. Each public reporting method turns its arguments into a result kind, a
 * duration and a readable comment, then funnels them through collect. read returns a snapshot copy
 * taken under the list's lock, and clear empties the list for the next run.
 */
package com.branovia.utils.test.utils;

import com.branovia.utils.test.entities.RunDetails;
import com.branovia.utils.test.entities.RunResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RunDetailsCollector{

   /**
    * Holder idiom: INSTANCE is built only when getInstance first touches this class, and JVM class
    * initialization makes that happen once.
    */
   private static class SingletonHolder
   {
      private static final RunDetailsCollector INSTANCE =
            new RunDetailsCollector();
   }

   private RunDetailsCollector(){}

   public static RunDetailsCollector getInstance()
   {
      return SingletonHolder.INSTANCE;
   }

   /**
    * Wrapped so concurrent reporters can add without extra locking; iteration still needs the
    * list's own monitor, as read does.
    */
   private final List< RunDetails > collectedRunDetails = Collections.synchronizedList(new ArrayList<>());

   public void passed(final int id, final String testName, final long durationMs) {
      collect(id, RunResult.PASSED, durationMs, "Test name: " +testName, Collections.emptyList());
   }

   public void failed(final int id, final String testName, final long durationMs, final String failureMsg) {
      collect(id, RunResult.FAILED, durationMs, "Test name: " +testName +"\nFailure reason: " +failureMsg, Collections.emptyList());
   }

   public void ignoreWithoutDetails(final int id, final String testName) {
      // Skipped outcomes record a duration of 0 because no test body ran.
      collect(id, RunResult.SKIPPED, 0, "Test name: " +testName +"\nSkipped since test was marked as ignore.  No more details were provided.", Collections.emptyList());
   }

   public void ignoredSinceAssumptionFailed(final int id, final  String testName, final String skippedReason) {
      collect(id, RunResult.SKIPPED, 0, "Test name: " +testName +"\nSkipped reason: " +skippedReason, Collections.emptyList());
   }

   public void ignoredSinceUnderDevelopment(final int id, final String testName, final String... issueIds) {
      // Arrays.asList wraps the varargs array as a fixed-size list; with no ids given it is empty.
      collect(id, RunResult.SKIPPED_TDD, 0, "Test name: " +testName +"\nSkipped reason:  Under development", Arrays.asList(issueIds));
   }

   public void ignoredSinceThereIsAnOpenBug(final int id, final String testName, final String... bugIds) {
      collect(id, RunResult.SKIPPED_BUG, 0, "Test name: " +testName +"\nSkipped reason:  There is an opened bug", Arrays.asList(bugIds));
   }

   public List< RunDetails > read() {
      // size() is read outside the lock, so it only presizes the copy; the loop below decides the
      // real contents.
      List< RunDetails > result = new ArrayList<>(collectedRunDetails.size());
      synchronized (collectedRunDetails) {  // must be synchronized according to Collections.synchronizedList ...
         for (RunDetails collectedRunDetail : collectedRunDetails) {
            result.add(collectedRunDetail);
         }
      }
      return Collections.unmodifiableList(result);
   }

   public void clear() { collectedRunDetails.clear(); }

   private void collect(final int id, final RunResult runResult, final long durationMs, final String comment, final List<String> defects) {
      collectedRunDetails.add(new RunDetails()
            .setTestId(id)
            .setDurationMs(durationMs)
            .setDefectIds(defects)
            .setResult(runResult)
            .setComment(comment));
   }
}
