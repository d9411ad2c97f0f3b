/*
 * Exposes a core server id, plus two type labels for prediction records.
 */
package com.branovia.pg.prediction.data.dtos;

public interface CoreServerIdAware {

    String READINESS = "readiness";
    String PATCHING = "patching";

    String getCoreServerId();
}
