/*
 * Mutable holder for one collected test run, filled through the chained setters and read back
 * through the getters. No value is checked, so each field stays at its Java default (0 or null)
 * until it is set.
 */
package com.branovia.utils.test.entities;

import java.util.List;

/**
 * One collected test run: its id, result, duration, comment and the defects it refers to. Setters
 * return this for chaining.
 */
public class RunDetails {

   private int testId;
   private RunResult result;
   /**
    * A duration of 0 is both the default and a valid value, so an unset duration can't be told
    * from a zero one.
    */
   private long durationMs;
   private String comment;
   /**
    * setDefectIds keeps the given list by reference, so later changes to that list show through
    * getDefectIds.
    */
   private List<String> defectIds;

   public int getTestId() {
      return testId;
   }

   public RunDetails setTestId(final int testId) {
      this.testId = testId;
      return this;
   }

   public RunResult getResult() {
      return result;
   }

   public RunDetails setResult(final RunResult result) {
      this.result = result;
      return this;
   }

   public long getDurationMs() {
      return durationMs;
   }

   public RunDetails setDurationMs(final long durationMs) {
      this.durationMs = durationMs;
      return this;
   }

   public String getComment() {
      return comment;
   }

   public RunDetails setComment(final String comment) {
      this.comment = comment;
      return this;
   }

   public List<String> getDefectIds() {
      return defectIds;
   }

   public RunDetails setDefectIds(final List<String> defectIds) {
      this.defectIds = defectIds;
      return this;
   }
}
