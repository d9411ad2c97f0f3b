/*
 * Periodically recomputes compliance for every non-deleted computer, and offers a separate one-off
 * pass for computers that have no compliance record yet. The scheduled method asks the query
 * engine for the ids of computers whose deleted flag is false. It converts each id to a Long and
 * hands the ids to the compliance service one at a time, all inside one transaction. In both
 * methods an exception thrown during a pass is logged rather than passed to the scheduler or the
 * caller.
 */
package com.branovia.patchgovernance.services;

import com.branovia.commons.jpa.JpaUtil;
import com.branovia.event.AsyncContext;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.QueryEngineService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ComplianceExecutor {

  private final Logger logger = LoggerFactory.getLogger(this.getClass());

  @Autowired
  private ComputerComplianceService computerComplianceService;

  @Autowired
  private PgComputerService computerService;

  @Autowired
  private QueryEngineService queryEngineService;

  @Autowired
  private AsyncContext asyncContext;

  /**
   * The property values are seconds, and appending the literal "000" to the resolved placeholder
   * turns them into milliseconds: the default 300 becomes "300000", a five-minute initial delay,
   * and 3600 becomes a one-hour gap between the end of one run and the start of the next.
   */
  @Scheduled(initialDelayString = "${computer.compliance.job.initial.delay.sec:300}000",
      fixedDelayString = "${computer.compliance.job.delay.sec:3600}000")
  @Transactional
  public void calculateCompliance() {
    logger.debug("calculateCompliance started");
    try {
      // ids of all non-deleted computers
      JsonQuery jsonQuery = new JsonQuery(
          new Filter("{\"deleted\":{\"$eq\":false}}", new String[] {}));
      // Only the id column is projected, so each row's first element is cast to Long, and the
      // method reference therefore binds to the Long overload of calculateCompliance.
      queryEngineService.toTypedQuery(PgComputer.class, jsonQuery, false, "id").getResultList()
          .stream()
          .map(v -> JpaUtil.castToLong(v.get(0)))
          .forEach(computerComplianceService::calculateCompliance);

      logger.debug("calculateCompliance ended");
    } catch (Exception e) {
      logger.error("calculateCompliance failed", e);
    }

  }

  /**
   * Hands each computer returned by readAllWithoutCompliance to the compliance service; the first
   * exception ends the pass and is logged under the name fixCalculateCompliance.
   */
  public void fixNonExistingCompliance() {
    try {
      computerService.readAllWithoutCompliance().forEach(computerComplianceService::calculateCompliance);
    } catch (Exception e) {
      logger.error("fixCalculateCompliance failed", e);
    }
  }

}
