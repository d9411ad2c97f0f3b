/*
 * Builds native SQL reports over update records and their per-computer statuses, runs them through
 * the entity manager and maps the raw rows into report DTOs. Each public method first asks the
 * scope helper for the caller's endpoint scope. A forbidden scope returns zero or an empty result.
 * Joins to the endpoint-server table and an id filter are added only when the scope lists server
 * ids. Optional filters come from helpers that emit a fragment ending in " AND " with a named
 * placeholder, and filterParams binds exactly those placeholders. Mappers read columns by
 * position, so each SELECT must keep its mapper's column order.
 */
package com.branovia.pg.envinsights.repositories;

import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.commons.jpa.JpaUtil;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.pg.envinsights.dtos.ComplianceDto;
import com.branovia.pg.envinsights.dtos.EntityByGroupDto;
import com.branovia.pg.envinsights.dtos.PatchesByAgeDto;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean; every report rebuilds its query text on each call from the current
 * scope.
 */
@Repository
public class EnvInsightsRepository {

    /**
     * Container-injected entity manager; every query in this class is a native SQL query created
     * on it.
     */
    @PersistenceContext
    protected EntityManager em;

    /**
     * Supplies the current user's endpoint scope; Spring sets it through the setter below, and it
     * must be present before any report method runs, since each one dereferences it first.
     */
    private ScopeByServersUtil scopeByServersUtil;

    @Autowired
    public void setScopeByServersUtil(ScopeByServersUtil scopeByServersUtil) {
        this.scopeByServersUtil = scopeByServersUtil;
    }

    /**
     * Counts distinct computers that have at least one update in MISSING or INSTALLED status,
     * limited to the scope's endpoint servers when it lists any; a forbidden scope yields 0
     * without touching the database.
     */
    public long countRelevantComputers() {
        UserEndpointsScope allUserEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope();

        if (allUserEndpointsScope.isForbidden()) {
            return 0;
        }

        StringBuilder qry = new StringBuilder(1024);
        qry.append("SELECT count(DISTINCT cus.computer_id) FROM pg_computer_update_status cus");
        // The joins to computer and endpoint server serve only the server-id filter, so an empty
        // id list means the count spans all computers.
        if (!allUserEndpointsScope.getEpIds().isEmpty()) {
            qry.append(" inner join pg_computer pc on pc.id  = cus.computer_id " +
                    "inner join endpoint_server es on es.id = pc.endpoint_server_id");
        }
        qry.append(" WHERE cus.status IN ('MISSING','INSTALLED')");

        if (!allUserEndpointsScope.getEpIds().isEmpty()) {
            // Scope ids are inlined as a VALUES list, e.g. ids 3 and 9 give "es.id in (values
            // (3),(9))"; the join and this filter share the same condition, so the es alias always
            // exists when it is referenced.
            qry.append(" and es.id in (values ").append(allUserEndpointsScope.getEpIds()
                            .stream()
                            .map(c -> "(" + c + ")")
                            .collect(Collectors.joining(",")))
                    .append(")");
        }

        List<Object> result = em.createNativeQuery(qry.toString()).getResultList();

        // A COUNT with no GROUP BY returns exactly one row, so the first element holds the total;
        // JpaUtil converts the driver's numeric type to a long.
        return JpaUtil.castToLong(result.get(0));
    }

    /**
     * Lists distinct (update, creation time, severity, category, status) rows, oldest first, for
     * updates matching the optional filters. When olderThenDaysAgo is given, only updates created
     * before that many days ago are kept. An update installed on some computers and missing on
     * others appears once per status, and null or empty filter collections impose no restriction.
     */
    public List<PatchesByAgeDto> getPatchesByAge(Collection<String> severity, Collection<String> category,
                                                 Collection<String> status, Integer olderThenDaysAgo) {

        UserEndpointsScope allUserEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope();

        if (allUserEndpointsScope.isForbidden()) {
            return Collections.emptyList();
        }

        String severityQry = getSeverityQryString(severity);
        String categoryQry = getCategoryQryString(category);
        String statusQry = getStatusQryString(status);
        String daysAgoQry = getDaysAgoQry(olderThenDaysAgo);

        StringBuilder qry = new StringBuilder(1024);
        qry.append("SELECT DISTINCT u.id as id, u.creation_time as creationTime, " +
                "u.severity as severity, u.category as category, cus.status as status " +
                "FROM pg_update u JOIN pg_computer_update_status cus ON u.id = cus.update_id");

        if (!allUserEndpointsScope.getEpIds().isEmpty()) {
            qry.append(" inner join pg_computer pc on pc.id  = cus.computer_id " +
                    "inner join endpoint_server es on es.id = pc.endpoint_server_id");
        }

        // Each filter fragment is either empty or ends in " AND ", so the fixed creation-time
        // conditions appended last close the chain and keep the WHERE clause valid even when every
        // filter is absent.
        qry.append(" WHERE ")
                .append(severityQry)
                .append(categoryQry)
                .append(statusQry)
                .append(daysAgoQry)
                .append("u.creation_time > '2000-01-01' AND u.creation_time IS NOT NULL");

        if (!allUserEndpointsScope.getEpIds().isEmpty()) {
            qry.append(" and es.id in (values ").append(allUserEndpointsScope.getEpIds()
                            .stream()
                            .map(c -> "(" + c + ")")
                            .collect(Collectors.joining(",")))
                    .append(")");
        }

        qry.append(" ORDER BY u.creation_time ASC");

        // Only the non-empty filters become parameters, matching the placeholders emitted above;
        // the first column here is the update id.
        return getPatchesByAgeDtos(qry.toString(), filterParams(severity, category, status, null));
    }

    /**
     * Returns, for each computer, the rows of its oldest matching update. The subquery takes the
     * minimum creation time per computer under all filters and the scope, and the outer query
     * joins back on computer and that time. When several updates share that minimum, the computer
     * yields one row per such update. The first column here is the computer id, not an update id.
     */
    public List<PatchesByAgeDto> getEndpointsByOldestPatchAge(Collection<String> severity,
                                                              Collection<String> category,
                                                              Collection<String> status,
                                                              Integer olderThenDaysAgo) {

        UserEndpointsScope allUserEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope();

        if (allUserEndpointsScope.isForbidden()) {
            return Collections.emptyList();
        }

        // The combined filters are used twice: inside the subquery and again in the outer WHERE.
        String conditions = getSeverityQryString(severity) + getCategoryQryString(category) + getStatusQryString(status);
        String daysAgoQry = getDaysAgoQry(olderThenDaysAgo);
        StringBuilder qry = new StringBuilder(1024);
        qry.append("SELECT cus.computer_id, u.creation_time, u.severity, u.category, cus.status FROM pg_update u " +
                        "JOIN pg_computer_update_status cus ON u.id = cus.update_id ")
                .append("INNER JOIN (SELECT cus.computer_id, MIN(creation_time) AS creation_time FROM pg_update u " +
                        "JOIN pg_computer_update_status cus ON u.id = cus.update_id ");

        if (!allUserEndpointsScope.getEpIds().isEmpty()) {
            qry.append("inner join pg_computer pc on pc.id  = cus.computer_id " +
                    "inner join endpoint_server es on es.id = pc.endpoint_server_id ");
        }

        qry.append("WHERE ");

        if (!allUserEndpointsScope.getEpIds().isEmpty()) {
            qry.append("es.id in (values ").append(allUserEndpointsScope.getEpIds()
                            .stream()
                            .map(c -> "(" + c + ")")
                            .collect(Collectors.joining(",")))
                    .append(") and ");
        }

        // The outer WHERE re-applies the filters so that other updates with the same creation time
        // but a different severity, category or status are not joined in. The day limit is not
        // repeated there, because joined rows already share a minimum time that passed it.
        // substring drops the last four characters "AND ", leaving a space before ORDER BY;
        // "u.severity IN (:severity) AND " becomes "u.severity IN (:severity) ".
        qry.append(conditions)
                .append(daysAgoQry)
                .append("u.creation_time > '2000-01-01' AND u.creation_time IS NOT null GROUP BY cus.computer_id ) min_time ")
                .append("ON min_time.computer_id=cus.computer_id AND min_time.creation_time=u.creation_time ")
                .append(conditions.isEmpty() ? "" : "WHERE " + conditions.substring(0, conditions.length() - 4))
                .append("ORDER BY u.creation_time ASC");

        return getPatchesByAgeDtos(qry.toString(), filterParams(severity, category, status, null));
    }

    /**
     * Like the oldest-patch query, but only for MISSING statuses and grouped by computer, severity
     * and category, so each computer yields its oldest missing update per severity/category pair.
     * No named placeholders appear, so the query runs with an empty parameter map.
     */
    public List<PatchesByAgeDto> getEndpointsByOldestMissingPatchAgeGrouped(Integer olderThenDaysAgo) {

        UserEndpointsScope allUserEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope();

        if (allUserEndpointsScope.isForbidden()) {
            return Collections.emptyList();
        }

        String daysAgoQry = getDaysAgoQry(olderThenDaysAgo);

        StringBuilder qry = new StringBuilder(1024);
        // DISTINCT collapses rows from different updates that share a computer, creation time,
        // severity and category, since the update id is not selected.
        qry.append("SELECT DISTINCT cus.computer_id, u.creation_time, u.severity, u.category, cus.status FROM pg_update u " +
                        "JOIN pg_computer_update_status cus ON u.id = cus.update_id ")
                .append("INNER JOIN (SELECT cus.computer_id, u.severity, u.category, MIN(creation_time) AS creation_time FROM pg_update u " +
                        "JOIN pg_computer_update_status cus ON u.id = cus.update_id ");

        if (!allUserEndpointsScope.getEpIds().isEmpty()) {
            qry.append("inner join pg_computer pc on pc.id  = cus.computer_id " +
                    "inner join endpoint_server es on es.id = pc.endpoint_server_id ");
        }

        qry.append("WHERE ");

        if (!allUserEndpointsScope.getEpIds().isEmpty()) {
            qry.append("es.id in (values ").append(allUserEndpointsScope.getEpIds()
                            .stream()
                            .map(c -> "(" + c + ")")
                            .collect(Collectors.joining(",")))
                    .append(") and ");
        }

        // Only MISSING rows count toward each group's minimum. The outer join uses IS NOT DISTINCT
        // FROM so that groups with a NULL severity or category still match their rows, which a
        // plain "=" would drop. The outer MISSING test removes installed rows of updates that
        // happen to share a group's minimum time.
        qry.append("cus.status = 'MISSING' and ")
                .append(daysAgoQry)
                .append("u.creation_time > '2000-01-01' AND u.creation_time IS NOT null GROUP BY " +
                        "cus.computer_id, u.severity, u.category, cus.status) min_time ")
                .append("ON min_time.computer_id=cus.computer_id AND min_time.creation_time=u.creation_time ")
                .append("AND min_time.severity IS NOT DISTINCT FROM u.severity ")
                .append("AND min_time.category IS NOT DISTINCT FROM u.category ")
                .append("WHERE cus.status = 'MISSING' ")
                .append("ORDER BY u.creation_time ASC");

        return getPatchesByAgeDtos(qry.toString());
    }

    /**
     * Returns "" for null, otherwise a fragment ending in " AND " with the number inlined into the
     * text; 30 gives "u.creation_time < (CURRENT_DATE - INTERVAL '30 days') AND ", and 0 keeps
     * updates created before the start of today.
     */
    private String getDaysAgoQry(Integer olderThenDaysAgo) {
        return olderThenDaysAgo == null ?
                "" :
                "u.creation_time < (CURRENT_DATE - INTERVAL '" + olderThenDaysAgo + " days') AND ";
    }

    /**
     * Reports, per update, how many in-scope computers have it missing and how many have it
     * installed. SQL returns one row per status, and getComplianceDtos merges those rows into one
     * DTO keyed by the update id.
     */
    public Collection<ComplianceDto> getPatchCompliance(Collection<String> severity, Collection<String> category) {

        UserEndpointsScope allUserEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope();

        if (allUserEndpointsScope.isForbidden()) {
            return Collections.emptyList();
        }

        String severityQry = getSeverityQryString(severity);
        String categoryQry = getCategoryQryString(category);

        StringBuilder qry = new StringBuilder(1024);
        qry.append("SELECT cus.update_id, cus.status, count(*), u.severity, u.category FROM pg_update u " +
                "JOIN pg_computer_update_status cus ON u.id = cus.update_id ");

        if (!allUserEndpointsScope.getEpIds().isEmpty()) {
            qry.append("inner join pg_computer pc on pc.id  = cus.computer_id " +
                    "inner join endpoint_server es on es.id = pc.endpoint_server_id ");
        }

        qry.append("WHERE ");

        if (!allUserEndpointsScope.getEpIds().isEmpty()) {
            qry.append("es.id in (values ").append(allUserEndpointsScope.getEpIds()
                            .stream()
                            .map(c -> "(" + c + ")")
                            .collect(Collectors.joining(",")))
                    .append(") and ");
        }

        qry.append(severityQry)
                .append(categoryQry)
                .append("cus.status IN ('MISSING','INSTALLED') GROUP BY cus.update_id, cus.status, u.severity, u.category");

        // The key is the update id alone, so rows (42, MISSING, 3) and (42, INSTALLED, 5) merge
        // into one DTO with 3 missing and 5 installed.
        return getComplianceDtos(qry.toString(), data -> JpaUtil.castToLong(data[0]).toString(),
                filterParams(severity, category, null, null));
    }

    /**
     * Same counting per computer instead of per update, also grouped by severity and category, so
     * each computer gets one DTO per severity/category pair.
     */
    public Collection<ComplianceDto> getEndpointCompliance(Collection<String> severity, Collection<String> category) {

        UserEndpointsScope allUserEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope();

        if (allUserEndpointsScope.isForbidden()) {
            return Collections.emptyList();
        }

        String severityQry = getSeverityQryString(severity);
        String categoryQry = getCategoryQryString(category);

        StringBuilder qry = new StringBuilder(1024);
        qry.append("SELECT cus.computer_id, cus.status, count(*), u.severity, u.category FROM pg_update u " +
                "JOIN pg_computer_update_status cus ON u.id = cus.update_id ");

        if (!allUserEndpointsScope.getEpIds().isEmpty()) {
            qry.append("inner join pg_computer pc on pc.id  = cus.computer_id " +
                    "inner join endpoint_server es on es.id = pc.endpoint_server_id");
        }

        // The leading space is required because the endpoint-server join above ends without one.
        qry.append(" WHERE ");

        if (!allUserEndpointsScope.getEpIds().isEmpty()) {
            qry.append("es.id in (values ").append(allUserEndpointsScope.getEpIds()
                            .stream()
                            .map(c -> "(" + c + ")")
                            .collect(Collectors.joining(",")))
                    .append(") and ");
        }

        qry.append(severityQry)
                .append(categoryQry)
                .append("cus.status IN ('MISSING','INSTALLED') GROUP BY cus.computer_id, cus.status, u.severity, u.category");

        // The key concatenates computer id, severity and category; computer 7 with CRITICAL and
        // "Security" gives "7CRITICALSecurity", and a null column is concatenated as "null". The
        // DTO id is the computer id.
        return getComplianceDtos(qry.toString(), data -> JpaUtil.castToLong(data[0]).toString() + data[3] + data[4],
                filterParams(severity, category, null, null));
    }

    /**
     * Lists distinct update rows per computer group, with each update's origin type and name,
     * limited to groups backed by saved filters the caller may see. Returns empty when the scope
     * is forbidden, or when it neither manages smart groups nor has saved filters. An update with
     * several origins or groups yields one row per combination.
     */
    public Collection<EntityByGroupDto> getPatchesByGroups(Collection<String> severity,
                                                           Collection<String> category,
                                                           Collection<String> status,
                                                           Collection<String> vulParsers) {
        UserEndpointsScope allUserEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope();

        if (allUserEndpointsScope.isForbidden() || (!allUserEndpointsScope.managesSmartGroups() &&
                CollectionUtils.isEmpty(allUserEndpointsScope.getSavedFilters()))) {
            return Collections.emptyList();
        }

        String severityQry = getSeverityQryString(severity);
        String categoryQry = getCategoryQryString(category);
        String statusQry = getStatusQryString(status);
        String vulParsersQry = getVulParsersWhereQryString(vulParsers);

        // Records whether any filter fragment exists, so the " and " below is added only when a
        // condition follows it, and the trailing " AND " is stripped later only in that case.
        boolean emptyWhereClause = StringUtils.isEmpty(severityQry) && StringUtils.isEmpty(categoryQry) &&
                StringUtils.isEmpty(statusQry) && StringUtils.isEmpty(vulParsersQry);

        StringBuilder qry = new StringBuilder(1024);
        qry.append("SELECT DISTINCT u.id, g.name AS g_name, u.severity, u.category, cus.status, " +
                "o.type, o.name AS o_name FROM pg_update u " +
                "JOIN pg_computer_update_status cus ON u.id = cus.update_id " +
                "JOIN pg_computer c ON c.id = cus.computer_id " +
                "JOIN pg_computer_to_group c2g ON c.id = c2g.computer_id " +
                "JOIN pg_computer_group g ON c2g.group_id=g.id " +
                "JOIN pg_update_to_origin u2o ON u.id=u2o.update_id " +
                "JOIN pg_update_origin o ON u2o.origin_id=o.id " +
                "JOIN saved_filters sf on g.saved_filter_id = sf.id ");
        // With scope ids, rows are limited to those endpoint servers and to groups whose saved
        // filter is in the scope's list or is a private filter created by this user; null entries
        // in that list are skipped. Without ids, only non-private filters are accepted.
        if (!allUserEndpointsScope.getEpIds().isEmpty()) {
            qry.append("inner join endpoint_server es on es.id = c.endpoint_server_id where es.id in (values ")
                    .append(allUserEndpointsScope.getEpIds().stream().map(c -> "(" + c + ")")
                            .collect(Collectors.joining(","))).append(")")
                    .append(" and (sf.id in (")
                    .append(allUserEndpointsScope.getSavedFilters().stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")))
                    .append(") or (sf.type = 'PRIVATE' and sf.creator_id = ")
                    .append(allUserEndpointsScope.getUserId()).append("))");
        } else {
            qry.append("WHERE sf.type != 'PRIVATE'");
        }
        if (!emptyWhereClause) {
            qry.append(" and ")
                    .append(severityQry)
                    .append(categoryQry)
                    .append(statusQry)
                    .append(vulParsersQry);
        }

        // copyOrigin is true because this SELECT carries origin columns at positions 5 and 6.
        return getEntityByGroupDtos(emptyWhereClause, qry.toString(), true,
                filterParams(severity, category, status, vulParsers));
    }

    /**
     * Same grouping as getPatchesByGroups, but for computers: one row per computer, group,
     * severity, category and status, with no origin join and no parser filter.
     */
    public Collection<EntityByGroupDto> getComputersByGroups(Collection<String> severity,
                                                             Collection<String> category,
                                                             Collection<String> status) {
        UserEndpointsScope allUserEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope();

        if (allUserEndpointsScope.isForbidden() || (!allUserEndpointsScope.managesSmartGroups() &&
                CollectionUtils.isEmpty(allUserEndpointsScope.getSavedFilters()))) {
            return Collections.emptyList();
        }

        String severityQry = getSeverityQryString(severity);
        String categoryQry = getCategoryQryString(category);
        String statusQry = getStatusQryString(status);

        boolean emptyWhereClause = StringUtils.isEmpty(severityQry) && StringUtils.isEmpty(categoryQry) &&
                StringUtils.isEmpty(statusQry);

        StringBuilder qry = new StringBuilder(1024);
        qry.append("SELECT DISTINCT cus.computer_id, g.name, u.severity, u.category, cus.status " +
                "FROM pg_update u " +
                "JOIN pg_computer_update_status cus ON u.id = cus.update_id " +
                "JOIN pg_computer c ON c.id = cus.computer_id " +
                "JOIN pg_computer_to_group c2g ON c.id = c2g.computer_id " +
                "JOIN pg_computer_group g ON c2g.group_id=g.id " +
                "JOIN saved_filters sf on g.saved_filter_id = sf.id ");
        if (!allUserEndpointsScope.getEpIds().isEmpty()) {
            qry.append("inner join endpoint_server es on es.id = c.endpoint_server_id where es.id in (values ")
                    .append(allUserEndpointsScope.getEpIds().stream().map(c -> "(" + c + ")")
                            .collect(Collectors.joining(","))).append(")")
                    .append(" and (sf.id in (")
                    .append(allUserEndpointsScope.getSavedFilters().stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")))
                    .append(") or (sf.type = 'PRIVATE' and sf.creator_id = ")
                    .append(allUserEndpointsScope.getUserId()).append("))");
        } else {
            qry.append("WHERE sf.type != 'PRIVATE'");
        }
        if (!emptyWhereClause) {
            qry.append(" and ")
                    .append(severityQry)
                    .append(categoryQry)
                    .append(statusQry);
        }

        // copyOrigin is false because this SELECT has only five columns, and reading origin fields
        // would go past its end.
        return getEntityByGroupDtos(emptyWhereClause, qry.toString(), false,
                filterParams(severity, category, status, null));
    }

    /**
     * Delegates with an empty parameter map, for queries whose text has no named placeholders.
     */
    private Collection<EntityByGroupDto> getEntityByGroupDtos(boolean emptyWhereClause, String qry, boolean copyOrigin) {
        return getEntityByGroupDtos(emptyWhereClause, qry, copyOrigin, Collections.emptyMap());
    }

    /**
     * When emptyWhereClause is false, the query must end in a filter fragment, since its last five
     * characters are cut. A NULL severity stays null, while status and, when copied, origin type
     * must be non-null names of their enum constants, or valueOf throws.
     */
    private Collection<EntityByGroupDto> getEntityByGroupDtos(boolean emptyWhereClause, String qry, boolean copyOrigin,
                                                              Map<String, Object> params) {
        List<Object[]> result = createNativeQuery(
                        emptyWhereClause ? qry : qry.substring(0, qry.length() - 5), params) // drop the trailing " AND " of the filters
                .getResultList();

        return result.stream()
                .map(res -> new EntityByGroupDto()
                        .setId(JpaUtil.castToLong(res[0]))
                        .setGroupName((String) res[1])
                        .setSeverity(res[2] == null ? null : UpdateSeverity.valueOf((String) res[2]))
                        .setCategory((String) res[3])
                        .setStatus(EndpointUpdateStatus.valueOf((String) res[4]))
                        .setOriginType(copyOrigin ? OriginType.valueOf((String) res[5]) : null)
                        .setOriginName(copyOrigin ? (String) res[6] : null)
                )
                .collect(Collectors.toList());
    }

    /**
     * Each fragment builder returns "" for a null or empty collection, otherwise a clause with a
     * named placeholder and a trailing " AND ", so fragments can be concatenated in any order.
     * filterParams must bind the same names under the same emptiness test.
     */
    private String getStatusQryString(Collection<String> status) {
        return CollectionUtils.isEmpty(status) ?
                "" :
                "cus.status IN (:status) AND ";
    }

    private String getCategoryQryString(Collection<String> category) {
        return CollectionUtils.isEmpty(category) ?
                "" :
                "u.category IN (:category) AND ";
    }

    private String getSeverityQryString(Collection<String> severity) {
        return CollectionUtils.isEmpty(severity) ?
                "" :
                "u.severity IN (:severity) AND ";
    }

    /**
     * Restricts to origins of type VULNERABILITY_PARSER with one of the given names; it refers to
     * alias o, which only the patches-by-group query joins.
     */
    private String getVulParsersWhereQryString(Collection<String> vulParsers) {
        return CollectionUtils.isEmpty(vulParsers) ?
                "" :
                "o.type = 'VULNERABILITY_PARSER' AND o.name IN (:vulParsers)" +
                        " AND ";
    }

    /**
     * Puts each collection under its placeholder name only when it is non-empty, so a null
     * argument counts as empty, mirroring the fragment builders. Binding a name absent from the
     * query text, or leaving a placeholder unbound, makes the JPA provider fail.
     */
    private Map<String, Object> filterParams(Collection<String> severity, Collection<String> category,
                                             Collection<String> status, Collection<String> vulParsers) {
        Map<String, Object> params = new HashMap<>();
        if (CollectionUtils.isNotEmpty(severity)) {
            params.put("severity", severity);
        }
        if (CollectionUtils.isNotEmpty(category)) {
            params.put("category", category);
        }
        if (CollectionUtils.isNotEmpty(status)) {
            params.put("status", status);
        }
        if (CollectionUtils.isNotEmpty(vulParsers)) {
            params.put("vulParsers", vulParsers);
        }
        return params;
    }

    private Query createNativeQuery(String qry, Map<String, Object> params) {
        Query query = em.createNativeQuery(qry);
        // Each collection is passed as one parameter value for its "IN (:name)" list.
        params.forEach((name, value) -> query.setParameter(name, value));
        return query;
    }

    /**
     * Delegates with an empty parameter map.
     */
    private Collection<ComplianceDto> getComplianceDtos(String qry, Function<Object[], String> keySupplier) {
        return getComplianceDtos(qry, keySupplier, Collections.emptyMap());
    }

    /**
     * Merges grouped count rows that share a key into one DTO per key, expecting columns (id,
     * status, count, severity, category). Each row overwrites id, severity and category and sets
     * only the count for its own status. The result is a view of the map's values, in hash order
     * rather than query order.
     */
    private Collection<ComplianceDto> getComplianceDtos(String qry, Function<Object[], String> keySupplier,
                                                        Map<String, Object> params) {

        List<Object[]> result = createNativeQuery(qry, params).getResultList();

        Map<String, ComplianceDto> complianceMap = new HashMap<>();

        for (Object[] data : result) {
            String key = keySupplier.apply(data);

            ComplianceDto patchCompliance = complianceMap.computeIfAbsent(key, k -> new ComplianceDto());

            patchCompliance.setId(JpaUtil.castToLong(data[0]))
                    .setSeverity(data[3] == null ? null : UpdateSeverity.valueOf((String) data[3]))
                    .setCategory((String) data[4]);

            // The count arrives as a driver-specific number and is narrowed to an int here.
            int cnt = JpaUtil.castToInteger(data[2]);

            // Any status other than MISSING is recorded as installed; the callers' queries return
            // only MISSING and INSTALLED rows.
            if (EndpointUpdateStatus.MISSING.name().equals(data[1])) {
                patchCompliance.setMissingCnt(cnt);
            } else {
                patchCompliance.setInstalledCnt(cnt);
            }
        }

        return complianceMap.values();
    }

    /**
     * Delegates with an empty parameter map; the grouped missing-patch query uses it.
     */
    private List<PatchesByAgeDto> getPatchesByAgeDtos(String qry) {
        return getPatchesByAgeDtos(qry, Collections.emptyMap());
    }

    /**
     * Maps rows by position as (id, creation time, severity, category, status) and keeps the SQL
     * ORDER BY. The id is an update id or a computer id, depending on the caller's SELECT. A null
     * severity stays null, while status must name an EndpointUpdateStatus constant.
     */
    private List<PatchesByAgeDto> getPatchesByAgeDtos(String qry, Map<String, Object> params) {
        List<Object[]> result = createNativeQuery(qry, params).getResultList();

        return result.stream()
                .map(res -> new PatchesByAgeDto()
                        .setId(JpaUtil.castToLong(res[0]))
                        .setCreationTime((Date) res[1])
                        .setSeverity(res[2] == null ? null : UpdateSeverity.valueOf((String) res[2]))
                        .setCategory((String) res[3])
                        .setStatus(EndpointUpdateStatus.valueOf((String) res[4]))
                )
                .collect(Collectors.toList());
    }
}
