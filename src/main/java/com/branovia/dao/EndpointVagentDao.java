/*
 * Queries installation records that tie an agent, identified by the name and version under its
 * "agent" path, to an endpoint server. Each method builds its own JPA Criteria query on the entity
 * manager inherited from BaseEntityDao, so no state or call order is shared between methods.
 * Results come in three shapes: single installations, lists of installations for one server, and
 * tuple projections over sets of VM ids. Callers read the tuple projections by position, in the
 * order of each multiselect.
 */
package com.branovia.dao;

import ch.lambdaj.Lambda;
import ch.lambdaj.function.convert.Converter;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.AgentPackage;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.NoResultException;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class EndpointVagentDao extends BaseEntityDao<EndpointVagent, Long> {

  /**
   * Tells the generic base DAO which entity class its inherited operations load and store.
   */
  @Override
  public Class<EndpointVagent> getBaseEntity() {
    return EndpointVagent.class;
  }

  /**
   * Returns the installation of the named agent version on the given server, or null when there is
   * none. getSingleResult throws NonUniqueResultException if several rows match, and only
   * NoResultException is caught here. getAgentInstallation takes the first row instead.
   */
  public EndpointVagent find(String agentName, String agentVersion, EndpointServer endpointServer) {
    CriteriaBuilder builder = em.getCriteriaBuilder();
    CriteriaQuery<EndpointVagent> criteria = builder.createQuery(EndpointVagent.class);
    Root<EndpointVagent> root = criteria.from(EndpointVagent.class);
    criteria.where(builder.and(builder.equal(root.<String> get("agent").get("name"), agentName),
        builder.equal(root.<String> get("agent").get("version"), agentVersion),
        builder.equal(root.get("endpointServer"), endpointServer)));

    TypedQuery<EndpointVagent> query = em.createQuery(criteria);

    EndpointVagent result = null;
    try {
      // A missing row raises NoResultException, which is swallowed so that absence maps to the
      // initial null.
      result = query.getSingleResult();
    } catch (NoResultException ignored) {
    }

    return result;
  }

  /**
   * Lists the installations on one server. Under JPA, getResultList returns an empty list rather
   * than throwing when no row matches, so a server with nothing installed gives an empty list.
   */
  public List<EndpointVagent> getAgentInstallations(EndpointServer endpointServer) {
    CriteriaBuilder builder = em.getCriteriaBuilder();
    CriteriaQuery<EndpointVagent> criteria = builder.createQuery(EndpointVagent.class);
    Root<EndpointVagent> root = criteria.from(EndpointVagent.class);
    criteria.where(builder.equal(root.get("endpointServer"), endpointServer));

    TypedQuery<EndpointVagent> query = em.createQuery(criteria);

    List<EndpointVagent> result = null;
    try {
      result = query.getResultList();
    } catch (NoResultException ignored) {
    }

    return result;
  }

  /**
   * Returns distinct (server id, agent name, agent version) tuples at indexes 0, 1 and 2 for the
   * given VM ids. For example, VM 7 holding agent "a" version "1" in two rows yields the single
   * tuple (7, "a", "1") because of distinct(true).
   */
  public List<Tuple> getInstalledAgentsMap(Collection<Long> vmIds) {
    CriteriaQuery<Tuple> criteria = em.getCriteriaBuilder().createTupleQuery();
    Root<EndpointVagent> root = criteria.from(EndpointVagent.class);

    Path<Long> vmIdsPath = root.<EndpointServer>get("endpointServer").<Long>get("id");

    criteria.where(vmIdsPath.in(vmIds)).multiselect(
        vmIdsPath,
        root.<Agent>get("agent").<String>get("name"),
        root.<Agent>get("agent").<String>get("version")
    ).distinct(true);

    return em.createQuery(criteria).getResultList();
  }

  /**
   * Uses the same filter as getInstalledAgentsMap but drops the server id, so distinct merges an
   * agent version installed on several VMs. For example, VMs 1 and 2 both holding ("a", "1") give
   * one Agent.
   */
  public List<Agent> getInstalledAgentsByVms(Collection<Long> vmIds) {
    CriteriaBuilder builder = em.getCriteriaBuilder();
    CriteriaQuery<Tuple> criteria = builder.createTupleQuery();
    Root<EndpointVagent> root = criteria.from(EndpointVagent.class);

    criteria.multiselect(
        root.<Agent>get("agent").<String>get("name"),
        root.<Agent>get("agent").<String>get("version")
    ).distinct(true);
    criteria.where(root.<EndpointServer>get("endpointServer").<Long>get("id").in(vmIds));

    List<Tuple> tuples = em.createQuery(criteria).getResultList();
    List<Agent> result = new ArrayList<>(tuples.size());
    for (Tuple tuple : tuples) {
      // Tuple positions follow the multiselect order above: 0 is the name and 1 is the version.
      result.add(new Agent((String) tuple.get(0), (String) tuple.get(1)));
    }

    return result;
  }

  /**
   * Applies the same filter as find, but reads the whole list and keeps its first row. Duplicate
   * matches therefore yield one installation, in no defined order, instead of an exception. The
   * method returns null when nothing matches.
   */
  public EndpointVagent getAgentInstallation(EndpointServer endpointServer, String agentName,
      String agentVersion) {
    EndpointVagent installation = null;

    CriteriaBuilder builder = em.getCriteriaBuilder();
    CriteriaQuery<EndpointVagent> criteria = builder.createQuery(EndpointVagent.class);
    Root<EndpointVagent> root = criteria.from(EndpointVagent.class);
    criteria.where(builder.and(builder.equal(root.<String> get("agent").get("name"), agentName),
        builder.equal(root.<String> get("agent").get("version"), agentVersion),
        builder.equal(root.get("endpointServer"), endpointServer)));

    TypedQuery<EndpointVagent> query = em.createQuery(criteria);

    try {
      List<EndpointVagent> result = query.getResultList();
      if (result.size() > 0) {
        installation = result.get(0);
      }
    } catch (NoResultException ignored) {
    }

    return installation;
  }
  /**
   * Returns rows of server id, agent name, agent version, backend id and group name for
   * installations on the given VMs whose agent equals any of the given name/version pairs. The
   * left joins keep installations that have no backend or no groups, giving nulls at indexes 3 and
   * 4. An installation with several group names appears once per group.
   */
  public List<Tuple> getBackendAndGroupsByVmAndAgent(Collection<Long> vmIds, Collection<Agent> agents) {
    CriteriaBuilder builder = em.getCriteriaBuilder();
    CriteriaQuery<Tuple> criteria = builder.createTupleQuery();
    Root<EndpointVagent> root = criteria.from(EndpointVagent.class);

    final Path<Long> endpointServerIdPath = root.<EndpointServer>get("endpointServer").<Long>get("id");
    final Path<String> agentNamePath = root.<Agent>get("agent").<String>get("name");
    final Path<String> agentVersionPath = root.<Agent>get("agent").<String>get("version");

    Converter<Agent, Predicate> converter = new Converter<Agent, Predicate>() {
      @Override
      public Predicate convert(Agent from) {
        return builder.and(
            builder.equal(agentNamePath, from.getName()),
            builder.equal(agentVersionPath, from.getVersion()));
      }
    };
    // Each Agent becomes an AND of name and version equality, and the list is ORed below. Under
    // JPA, an or() of zero predicates is false, so an empty agents collection matches no rows.
    List<Predicate> agentPredicates = Lambda.convert(agents, converter);

    criteria.where(
        endpointServerIdPath.in(vmIds),
        builder.or(agentPredicates.toArray(new Predicate[agentPredicates.size()])))
        .multiselect(
            endpointServerIdPath,
            agentNamePath,
            agentVersionPath,
            root.join("backend", JoinType.LEFT).get("id"),
            root.join("groupNames", JoinType.LEFT)
        );

    return em.createQuery(criteria).getResultList();
  }

  /**
   * Counts the installations that reference the given package, then narrows the Long count to int.
   */
  public int getInstallationsCount(AgentPackage agentPackage) {
    CriteriaBuilder builder = em.getCriteriaBuilder();
    CriteriaQuery<Long> criteria = builder.createQuery(Long.class);

    Root<EndpointVagent> root = criteria.from(EndpointVagent.class);
    criteria.where(builder.equal(root.get("agentPackage"), agentPackage));

    criteria.select(builder.count(root.<Long>get("id")));
    Long singleResult = em.createQuery(criteria).getSingleResult();
    return singleResult.intValue();
  }

  /**
   * Returns (server id, package id) pairs for installations on the given VMs that use one of the
   * given packages and whose backend differs from that package's backend. For example, an
   * installation on VM 5 with backend B2, using package 9 with backend B1, gives (5, 9). Under SQL
   * comparison rules, a null on either side of the inequality excludes the row. Empty inputs
   * return early without building an IN clause.
   */
  public List<Tuple> getPackagesToBeDeregistered(Collection<Long> vmIds, Collection<Long> packageIds) {
    if (CollectionUtils.isEmpty(vmIds) || CollectionUtils.isEmpty(packageIds)){
      return Collections.emptyList();
    }

    CriteriaBuilder builder = em.getCriteriaBuilder();
    CriteriaQuery<Tuple> criteria = builder.createTupleQuery();
    Root<EndpointVagent> root = criteria.from(EndpointVagent.class);
    Path<Long> endpoinIdPath = root.<EndpointServer>get("endpointServer").<Long>get("id");
    // The package path is kept so that its id and its backend are both reached through the same
    // association.
    Path<?> agentPackagePath = root.get("agentPackage");
    Path<Long> agentPackageIdPath = agentPackagePath.<Long>get("id");
    criteria.where(
        endpoinIdPath.in(vmIds),
        agentPackageIdPath.in(packageIds),
        builder.notEqual(root.get("backend"), agentPackagePath.get("backend")))
    .multiselect(endpoinIdPath, agentPackageIdPath);

    return em.createQuery(criteria).getResultList();

  }

}
