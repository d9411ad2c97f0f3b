/*
 * Declares the two callbacks through which readiness script changes and readiness property changes
 * reach a listener.
 */
package com.branovia.es.server.service;

import com.branovia.event.ReadinessPropertyChangeEvent;
import com.branovia.event.ReadinessStateScriptChangeEvent;

public interface PatchingReadinessChangeListener {
  void readinessStateChangeListener(ReadinessStateScriptChangeEvent readinessChangeEvent);
  void readinessPropertyChangeListener(ReadinessPropertyChangeEvent readinessChangeEvent);
}
