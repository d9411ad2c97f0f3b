/*
 * Creates and reads log entries. Every create path builds an AgentTaskLogEntry, stamps times from
 * TimeService, trims long details and persists through the base DAO. The get and getCount queries
 * use this class's own injected entity manager.
 */
package com.branovia.dao;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.AgentTaskLogEntry;
import com.branovia.model.LogEntry;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineId;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class LogDao extends BaseEntityDao<LogEntry, Long> {

  /**
   * This field hides the inherited field of the same name, so the queries in this class go through
   * it, while persist stays in the base class.
   */
  @PersistenceContext
  private EntityManager em;

  @Autowired
  private TimeService timeService;

  @Override
  public Class<LogEntry> getBaseEntity() {
    return LogEntry.class;
  }

  /**
   * Loads the log entries of the given type whose ids are in the given collection.
   */
  public <T extends LogEntry> List<T> get(final Class<T> entityClass, final Collection<Long> primaryKeys){

    final CriteriaBuilder cb = em.getCriteriaBuilder();
    final CriteriaQuery<T> criteriaQuery = cb.createQuery(entityClass);
    Root<T> root = criteriaQuery.from(entityClass);
    // Selecting on the given subtype lets callers load concrete LogEntry subclasses by their
    // primary keys.
    final Predicate idInListPredicate = root.get("id").in(primaryKeys);
    criteriaQuery.select(root).where(idInListPredicate);

    return em.createQuery(criteriaQuery).getResultList();
  }

  /**
   * Uses the current time as the entry's create date.
   */
  public LogEntry createLogEntry(LogLevel level, String message, String details, String user) {
    return createLogEntry(level, message, details, user, timeService.readCurrentDate());
  }

  /**
   * Delegates with no VM name, machine id or category.
   */
  public LogEntry createLogEntry(LogLevel level, String message, String details, String user, Date date) {
    return createLogEntry(level, null, null, message, details, user, date,
            null);
  }

  /**
   * The timestamp is always the current time, while createDate is the caller's date, so the two
   * can differ for a backdated entry. A null machineId leaves the VM uuid, vcenter and core server
   * id unset.
   */
  public LogEntry createLogEntry(LogLevel level, String vmName, MachineId machineId, String message, String details,
                                 String user, Date date, String category) {
    AgentTaskLogEntry entry = new AgentTaskLogEntry();
    entry.setLevel(level);
    entry.setTimestamp(timeService.readCurrentDate());
    entry.setVmName(vmName);
    if (machineId != null) {
      entry.setVmUuid(machineId.getUuid());
      entry.setVcenter(machineId.getDiscoverySourceName());
      entry.setCoreServerId(machineId.getCoreServerId());
    }
    entry.setMessage(message);
    entry.setDetails(trimDetails(details));
    entry.setUser(user);
    entry.setCreateDate(date);
    entry.setCategory(category);
    return create(entry);
  }

  /**
   * Fills a null createDate with the current time, so the eight-argument method still gets a date
   * when passed null.
   */
  private LogEntry create(LogEntry entry) {
    if (entry.getCreateDate() == null) {
      entry.setCreateDate(timeService.readCurrentDate());
    }
    persist(entry);
    return entry;
  }

  /**
   * Reads the clock once, so timestamp and createDate are the same instant. This method persists
   * directly instead of going through create.
   */
  public LogEntry createAgentTaskLogEntry(LogLevel level, String message, String details, String user, String refId, AgentTaskAction action, Agent agent, String vmName, MachineId machineId, String ticketId) {
    final AgentTaskLogEntry entry = new AgentTaskLogEntry();

    Date currentDate = timeService.readCurrentDate();
    entry.setLevel(level);
    entry.setTimestamp(currentDate);
    entry.setMessage(message);
    entry.setDetails(trimDetails(details));
    entry.setCreateDate(currentDate);
    entry.setUser(user);
    entry.setRefId(refId);
    entry.setAction(action);
    entry.setVmName(vmName);
    entry.setTicketId(ticketId);
    entry.setAgent(agent);
    if (machineId != null) {
      entry.setVmUuid(machineId.getUuid());
      entry.setVcenter(machineId.getDiscoverySourceName());
      entry.setCoreServerId(machineId.getCoreServerId());
    }
    persist(entry);
    return entry;
  }

  /**
   * Counts every row of the LogEntry query, which under JPA's polymorphic queries also includes
   * subclass entries.
   */
  public int getCount() {
    CriteriaBuilder builder = em.getCriteriaBuilder();
    CriteriaQuery<Long> criteria = builder.createQuery(Long.class);
    Root<LogEntry> root = criteria.from(LogEntry.class);

    criteria.select(builder.count(root.<Long>get("id")));
    Long singleResult = em.createQuery(criteria).getSingleResult();
    return singleResult.intValue();
  }

  /**
   * Details of 50,000 characters or more are cut to 49,997 characters plus "...", for exactly
   * 50,000. For example, a 60,000-character text becomes 50,000, while 49,999 characters pass
   * unchanged.
   */
  private String trimDetails(String details){
    if (details != null && details.length() >= 50_000){
      return details.substring(0, 49997) + "...";
    }
    return details;
  }
}
