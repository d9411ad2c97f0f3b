package com.branovia.utils.test.entities;

/**
 * How one test run ended.
 */
public enum RunResult {
   PASSED,
   FAILED,
   SKIPPED,
   /** Skipped while the feature is under development. */
   SKIPPED_TDD,
   /** Skipped while a bug against it is open. */
   SKIPPED_BUG
}
