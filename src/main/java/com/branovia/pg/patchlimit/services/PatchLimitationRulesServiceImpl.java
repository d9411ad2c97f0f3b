/*
 * Manages patch limitation rules and keeps each computer's update statuses in step with them. A
 * status that an enabled rule matches is switched to its ignored counterpart, and switched back
 * when the rule stops covering it. Creating, updating and deleting rules, changing or deleting
 * patch filters, and moving computers between groups all go through the same steps. A RuleMatrix
 * is built from every enabled rule, keyed by rule id and patch filter id, and a status is restored
 * only where the matrix reports no overlap for it. Every batch of changed statuses is published as
 * one ComputerUpdateStatusesChangeEvent by forEachStatus.
 */
package com.branovia.pg.patchlimit.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.filters.entities.ScopeBo;
import com.branovia.core.filters.services.ScopeJsonQueryUtil;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.events.ComputerUpdateStatusesChangeEvent;
import com.branovia.patchgovernance.services.PatchFilterService;
import com.branovia.patchgovernance.services.PgComputerReadService;
import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.pg.patchlimit.ComputerUpdateStatusPgComputerUpdatePatchProjection;
import com.branovia.pg.patchlimit.RuleMatrix;
import com.branovia.pg.patchlimit.dtos.PatchLimitationRuleAffectedComputersDto;
import com.branovia.pg.patchlimit.dtos.PatchLimitationRuleDto;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;
import com.branovia.pg.patchlimit.repositories.PatchLimitationRepository;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.rest.dtos.BaseDto;
import com.branovia.rest.dtos.SimpleDto;
import com.branovia.utils.CollectionUtil;
import com.branovia.utils.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no mutable state of its own; all status changes go through forEachStatus, so each call
 * that changes statuses publishes at most one change event.
 */
@Service
public class PatchLimitationRulesServiceImpl implements PatchLimitationRulesService {

	private static final Logger log = LoggerFactory.getLogger(PatchLimitationRulesServiceImpl.class);

	@Autowired
	private PatchLimitationRepository patchLimitationRepository;
	@Autowired
	private PatchLimitationRulesHelper helper;
	@Autowired
	private TimeService timeService;
	@Autowired
	private QueryEngineService queryEngine;
	@Autowired
	private CollectionUtil collectionUtil;
	@Autowired
	private PgComputerReadService computerService;
	/**
	 * Used only to take pessimistic read locks in lockLimitationRecordsBySavedFilters.
	 */
	@PersistenceContext
	private EntityManager em;
	@Autowired
	private LogService logService;
	@Autowired
	private PatchLimitationRulesUtil util;
	@Autowired
	private ApplicationEventPublisher eventPublisher;
	/**
	 * Injected lazily; used only by validateRules.
	 */
	@Autowired
	@Lazy
	private PatchFilterService patchFilterService;
	@Autowired
	private ScopeJsonQueryUtil scopeJsonQueryUtil;
	@Autowired
	private MongoStyleQueryUtil mongoStyleQueryUtil;
	@Autowired
	private UpdatesService updatesService;
	/**
	 * Injected lazily; handles entity and DTO conversion and the read-only check in deleteRule.
	 */
	@Autowired
	@Lazy
	private PatchLimitationConverter converter;

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public List<PatchLimitationRule> readAllRules() {
		return patchLimitationRepository.findAll();
	}

	@Override
	@PermitAll
	@Transactional
	public PatchLimitationRuleDto createRule(PatchLimitationRuleDto ruleDto, AppUser loggedInUser) {
		Validate.notNull(ruleDto);
		Date now = timeService.readCurrentDate();
		PatchLimitationRule newRule = converter.toEntity(ruleDto);
		newRule.setCreationTime(now).setModificationTime(now).setCreatedBy(loggedInUser).setModifiedBy(loggedInUser);

		// The rule is saved before its filters are checked, so disableIfNoValidFilters sets the
		// flag on the entity that save returned.
		newRule = patchLimitationRepository.save(newRule);

		disableIfNoValidFilters(newRule);
		if (Boolean.TRUE.equals(newRule.getEnabled())) {
			updateStatusesOnEnable(newRule);
		}

		log("patch.limit.rule.created", newRule);

		// Unlike readRuleById and updateRule, the DTO is built with the smart group ids sent in
		// the request rather than with the caller's scope.
		return converter.toDto(newRule, ruleDto.getSmartGroups()
				.stream()
				.map(BaseDto::getId)
				.collect(Collectors.toSet()), loggedInUser);
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public PatchLimitationRuleDto readRuleById(Long id, AppUser loggedInUser) {
		Validate.notNull(id);
		// Returns null, not an exception, when no rule has this id.
		return patchLimitationRepository.findById(id).map(rule -> {
			// The scope over an all-matching query yields the caller's visible saved filter ids,
			// which the converter uses when building the DTO.
			ScopeBo scope = scopeJsonQueryUtil.scope(JsonQuery.all(), loggedInUser, false);
			return converter.toDto(rule, scope.getSavedFilterIds(), loggedInUser);
		}).orElse(null);
	}

	@Override
	@PermitAll
	@Transactional
	public PatchLimitationRuleDto updateRule(Long id, PatchLimitationRuleDto ruleDto, AppUser loggedInUser) {
		Validate.notNull(ruleDto);
		Validate.notNull(id);
		PatchLimitationRule persistedRule = patchLimitationRepository.findById(id).orElse(null);
		if (persistedRule == null) {
			String msg = "Patch limitation rule not found for id: " + id;
			log.warn(msg);
			throw new IllegalStateException(msg);
		}

		PatchLimitationRule updatedRule = converter.toEntity(ruleDto);
		List<SavedFilter> savedFilters = updatedRule.getSavedFilters();
		Boolean enabled = updatedRule.getEnabled();
		List<PatchFilter> patchFilters = updatedRule.getPatchFilters();

		boolean enableNotChanged = enabled.equals(persistedRule.getEnabled());
		// Example: saved filters {A}, patch filters {1,2} and enabled true on both sides give
		// false, so no statuses are touched; changing patch filters to {1,3} gives true.
		boolean needStatusUpdate = !collectionUtil.equalEntityCollection(savedFilters, persistedRule.getSavedFilters())
					|| !enableNotChanged
					|| !collectionUtil.equalEntityCollection(patchFilters, persistedRule.getPatchFilters());

		// True when the flag is unchanged and not TRUE: a disabled rule stays disabled, so no
		// status belongs to it, even if its filters changed.
		boolean disabledAndNotChanged = enableNotChanged && Boolean.TRUE != enabled;

		// persistedRule still holds its old filters here, because the setters run afterwards. Old
		// statuses are restored first, then the new configuration is applied. A status covered by
		// both ends up ignored.
		if (needStatusUpdate && !disabledAndNotChanged) { // status update
			RuleMatrix matrix = new RuleMatrix().add(
					patchLimitationRepository.findByEnabledIsTrue(),
					this::getComputers,
					util::getUpdateStatusListForFilterAndComputers);

			updateStatusesOnDisable(persistedRule, matrix);
			updateStatusesOnEnable(updatedRule);
		}

		// The new values are copied onto the managed entity rather than saving the converted one,
		// which keeps its id, creation time and creator.
		persistedRule.setName(updatedRule.getName())
				.setDescription(updatedRule.getDescription())
				.setEnabled(enabled)
				.setSavedFilters(savedFilters)
				.setPatchFilters(patchFilters)
				.setModificationTime(timeService.readCurrentDate())
				.setModifiedBy(loggedInUser);
		patchLimitationRepository.save(persistedRule);
		log("patch.limit.rule.changed", updatedRule);
		ScopeBo scope = scopeJsonQueryUtil.scope(JsonQuery.all(), loggedInUser, false);
		return converter.toDto(persistedRule, scope.getSavedFilterIds(), loggedInUser);
	}

	/**
	 * Gathers the groups of every saved filter and loads their computers. With no saved filters,
	 * the result is an empty list and no lookup is made.
	 */
	private Collection<PgComputer> getComputers(PatchLimitationRule rule) {
		if (rule.getSavedFilters() == null || rule.getSavedFilters().isEmpty()) {
			return new ArrayList<>();
		}
		return computerService.getComputersByGroups(
				rule.getSavedFilters()
						.stream()
						.flatMap(filter -> filter.getComputerGroups().stream())
						.collect(Collectors.toList()));
	}

	/**
	 * Lists the group ids of every saved filter; a group shared by two saved filters appears
	 * twice.
	 */
	private Collection<Long> getComputerGroupIds(PatchLimitationRule rule) {
		if (rule.getSavedFilters() == null || rule.getSavedFilters().isEmpty()) {
			return new ArrayList<>();
		}
		return rule.getSavedFilters()
				.stream()
				.flatMap(filter -> filter.getComputerGroups().stream())
				.map(ComputerGroup::getId)
				.collect(Collectors.toList());
	}

	@Override
	@PermitAll
	@Transactional
	public void deleteRule(Long id, AppUser loggedInUser) {
		Validate.notNull(id);
		try {
			PatchLimitationRule rule = patchLimitationRepository.findById(id).orElse(null);

			if (rule == null) {
				throw new IllegalArgumentException("Rule with id '" + id + "' does not exist");
			}
			ScopeBo scope = scopeJsonQueryUtil.scope(JsonQuery.all(), loggedInUser, false);
			// The saved filters are passed as bare id DTOs so the converter can compare them with
			// the caller's scope and the rule's creator.
			final boolean ruleReadOnly = converter.isPatchLimitationRuleReadOnly(scope.getSavedFilterIds(),
					rule.getSavedFilters()
							.stream()
							.map(sf -> new SimpleDto().setId(sf.getId()))
							.collect(Collectors.toList()),
					loggedInUser, rule.getCreatedBy());
			if (ruleReadOnly) {
				throw new PermissionException("RBAC: Patch limitation rule is forbidden to delete");
			}

			// Statuses are restored while the rule still exists, so the matrix built in
			// updateStatusesOnDisable still contains it.
			if (Boolean.TRUE.equals(rule.getEnabled())) {
				updateStatusesOnDisable(rule, null);
			}

			patchLimitationRepository.delete(rule);
			log("patch.limit.rule.deleted", rule);

		} catch (Exception e) {
			String msg = "Cannot delete the rule with id: " + id;
			log.error(msg, e);
			throw new IllegalStateException(msg, e);
		}
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public HashSet<Long> getIgnoredPatchIdsForComputer(PgComputer comp) {
		// Collects the saved filter of each group the computer belongs to; the result is the union
		// of update ids of every enabled rule using any of them.
		Set<SavedFilter> savedFilters = comp.getGroups().stream()
				.map(ComputerGroup::getSavedFilter)
				.collect(Collectors.toSet());
		return getUpdateIds(patchLimitationRepository.findAllBySavedFiltersInAndEnabledTrue(savedFilters));
	}

	@Override
	public void lockLimitationRecordsBySavedFilters(Set<SavedFilter> filters) {
		if(filters == null || filters.isEmpty()) {
			return;
		}
		Map<String, Object> properties = new TreeMap<>();
		// The standard JPA lock timeout hint, in milliseconds, so each lock waits up to ten
		// seconds.
		properties.put("javax.persistence.lock.timeout", 10000);
		patchLimitationRepository.findAllBySavedFiltersInAndEnabledTrue(filters)
				.forEach(rule -> em.lock(rule, LockModeType.PESSIMISTIC_READ, properties));
	}

	@Override
	@Transactional
	public void updatePatchStatusesOnComputerAssignToGroup(Long computerId, ComputerGroup group) {
		PgComputer comp = computerService.readById(computerId);
		// Each enabled rule using the group's saved filter switches this one computer's matching
		// statuses to ignored.
		patchLimitationRepository.findAllBySavedFiltersInAndEnabledTrue(Collections.singletonList(group.getSavedFilter()))
				.forEach(rule -> forEachStatus(
						util.getUpdateStatusesForRuleAndComputers(rule, Collections.singletonList(comp)),
						updateStatus -> updateStatus.setStatus(helper.getIgnoredCounterpart(updateStatus.getStatus()))));
	}

	@Override
	@Transactional
	public void updatePatchStatusesOnComputerUnassignFromGroup(Long computerId, ComputerGroup group) {
		PgComputer comp = computerService.readById(computerId);
		// Adds the computer to every enabled rule's computer set. The matrix then holds its
		// statuses under every rule, whatever its current group membership, and overlap checks for
		// it stay complete.
		Function<PatchLimitationRule, Collection<PgComputer>> computersWithGroups = rule -> {
			Collection<PgComputer> comps = getComputers(rule);
			if (comps.isEmpty()) {
				return Arrays.asList(comp);
			}
			comps.add(comp);
			return comps;
		};
		RuleMatrix matrix = new RuleMatrix().add(
				patchLimitationRepository.findByEnabledIsTrue(),
				computersWithGroups,
				util::getUpdateStatusListForFilterAndComputers);
		// Limits restoring to this computer's statuses; other computers of the group keep theirs.
		Predicate<ComputerUpdateStatus> computerFilter = cus -> computerId.equals(cus.getComputer().getId());
		SavedFilter savedFilter = group.getSavedFilter();
		patchLimitationRepository.findAllBySavedFiltersInAndEnabledTrue(Collections.singletonList(savedFilter))
				.forEach(rule -> setNotIgnoredStatuses(rule, matrix, computerFilter));
	}

	@Override
	public List<PatchLimitationRuleAffectedComputersDto> getAffectedComputersByRulesId(List<Long> rulesIds) {
		// One affected computers DTO is built per rule found; ids with no rule produce no entry.
		return patchLimitationRepository.findAllById(rulesIds)
				.stream()
				.map(rule -> converter.toAffectedComputersDto(rule))
				.collect(Collectors.toList());
	}

	@Override
	@PermitAll
	@Transactional
	public void updatePatchStatusesOnPatchFilterChange(PatchFilter patchFilter) {
		Validate.notNull(patchFilter);
		// Two independent phases: a change of the filter text, then a change of validity. Each
		// clears its change record so it is handled once.
		if (patchFilter.propertyChanged("filters") && patchFilter.isValid()) {
			String oldFilters = (String) patchFilter.getChanges().get("filters");
			patchFilter.clearChange("filters");
			patchLimitationRepository.findAllByPatchFiltersIn(Collections.singletonList(patchFilter))
					.forEach(rule -> {
						// Disabled rules hold no ignored statuses for this filter, so they are
						// skipped.
						if (!Boolean.TRUE.equals(rule.getEnabled())) {
							return;
						}
						// Recomputes this filter's statuses with its old text on a shallow copy,
						// leaving the entity's new text untouched. Statuses ignored under the old
						// text are restored, unless another rule overlaps.
						BiFunction<PatchFilter, Collection<PgComputer>, List<ComputerUpdateStatus>> getStatusesWithTheOldFilter =
								(flt, computers) -> {
									if (flt.getId().equals(patchFilter.getId())) {
										flt = flt.shallowCopy();
										flt.setFilters(oldFilters);
									}
									return util.getUpdateStatusListForFilterAndComputers(flt, computers);
								};
						RuleMatrix matrix = new RuleMatrix().add(
								patchLimitationRepository.findByEnabledIsTrue(),
								this::getComputers,
								getStatusesWithTheOldFilter);
						setNotIgnoredStatuses(rule, patchFilter, matrix, null);

						// After restoring, statuses matched by the new text on the rule's
						// computers are switched to ignored.
						Collection<PgComputer> computers = getComputers(rule);

						forEachStatus(
								util.getUpdateStatusStreamForFilterAndComputers(patchFilter.getFilters(), computers),
								updateStatus -> updateStatus.setStatus(helper.getIgnoredCounterpart(updateStatus.getStatus())));
					});
		}

		if (patchFilter.propertyChanged("valid")) {
			patchFilter.clearChange("valid");
			// A filter that became valid re-applies ignoring for every rule that uses it.
			if (patchFilter.isValid()) {
				patchLimitationRepository.findAllByPatchFiltersIn(Collections.singletonList(patchFilter))
						.forEach(this::updateStatusesOnEnable);
			} else {
				patchLimitationRepository.findAllByPatchFiltersIn(Collections.singletonList(patchFilter))
						.forEach(rule -> {
							// A rule left with no valid filter is disabled. Then every status of
							// its computers is restored unless the matrix reports an overlap with
							// this filter.
							disableIfNoValidFilters(rule);

							List<ComputerUpdateStatus> patchStatuses = getComputers(rule)
									.stream()
									.flatMap(comp -> comp.getUpdateStatuses().stream())
									.collect(Collectors.toList());
							RuleMatrix matrix = new RuleMatrix().add(
									patchLimitationRepository.findByEnabledIsTrue(),
									this::getComputers,
									util::getUpdateStatusListForFilterAndComputers);
							Predicate<ComputerUpdateStatus> applyCondition = addNotOverlapCondition(matrix, null, patchFilter);
							forEachStatus(
									patchStatuses,
									applyCondition,
									updateStatus -> updateStatus.setStatus(helper.getNotIgnoredCounterpart(updateStatus.getStatus())));
						});
			}
		}
	}

	@Override
	@PermitAll
	@Transactional
	public void updatePatchStatusesOnPatchFilterDelete(PatchFilter patchFilter) {
		Validate.notNull(patchFilter);
		patchLimitationRepository.findAllByPatchFiltersIn(Collections.singletonList(patchFilter))
				.forEach(rule -> {
					// Statuses are restored before the filter is removed from the rule, while the
					// matrix still has entries for it.
					if (Boolean.TRUE.equals(rule.getEnabled())) {
						RuleMatrix matrix = new RuleMatrix().add(
								patchLimitationRepository.findByEnabledIsTrue(),
								this::getComputers,
								util::getUpdateStatusListForFilterAndComputers);
						setNotIgnoredStatuses(rule, patchFilter, matrix, null);
					}

					List<PatchFilter> rulePatchFilters = rule.getPatchFilters();
					// removeIf returns true only when the filter was part of the rule. If none of
					// the remaining filters is valid, the rule is disabled. This includes the case
					// where none remain at all, since noneMatch on an empty stream is true.
					if (rulePatchFilters.removeIf(f -> f.getId().equals(patchFilter.getId()))
							&& rulePatchFilters.stream().noneMatch(PatchFilter::isValid)) {
						rule.setEnabled(false);
						logService.logByCurrentUser(LogLevel.ERROR,
								Messages.message("patch.limit.rule.broken", rule.getName()),
								Messages.message("patch.limit.rule.broken.nofilters"));
					}
				});
	}

	/**
	 * Keeps the projections whose update patch id is among the filter's update ids; projections
	 * with no patch id are dropped.
	 */
	private Stream<ComputerUpdateStatusPgComputerUpdatePatchProjection> getComputerUpdateStatusProjectionStream(
			Collection<ComputerUpdateStatusPgComputerUpdatePatchProjection> computerUpdates, PatchFilter patchFilter) {
		HashSet<Long> patchIds = util.getUpdateIds(patchFilter.getFilters());
		return computerUpdates.stream()
				.filter(cus -> {
					Long updatePatchId = cus.getUpdatePatchId();
					return updatePatchId != null && patchIds.contains(updatePatchId);
				});
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public List<Long> getAffectedComputersIds(PatchLimitationRule rule) {
		// Statuses are loaded once for all of the rule's groups and then matched against each
		// valid patch filter in turn.
		Collection<Long> computerGroupIds = getComputerGroupIds(rule);
		List<ComputerUpdateStatusPgComputerUpdatePatchProjection> computerProjections =
				updatesService.getComputerUpdateStatusesByComputerGroupIds(computerGroupIds);
		// Example: two valid filters both match a MISSING status on computer 7; distinct leaves 7
		// once, in first-seen order.
		return rule.getPatchFilters().stream()
				.filter(PatchFilter::isValid)
				.flatMap(patchFilter -> getComputerUpdateStatusProjectionStream(computerProjections, patchFilter))
				.filter(cus -> EndpointUpdateStatus.IGNORED_MISSING == cus.getStatus()
							|| EndpointUpdateStatus.MISSING == cus.getStatus()
				)
				.map(ComputerUpdateStatusPgComputerUpdatePatchProjection::getComputerId)
				.distinct()
				.collect(Collectors.toList());
	}

	@PermitAll
	@Transactional(readOnly = true)
	public List<String> getRuleNamesBy(Long tagId) {
		// Builds the tag filter by joining tagId into the JSON text and selects only the name
		// column, read from the first element of each result row.
		return queryEngine.toTypedQuery(
				PatchLimitationRule.class,
				new JsonQuery(new Filter("{\"tagId\":" + tagId + "}")),
				true,
				"name").getResultList()
				.stream()
				.map(t -> t.get(0, String.class))
				.collect(Collectors.toList());
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public SearchResult<PatchLimitationRuleDto> search(JsonQuery query, AppUser appUser) {
		Validate.notNull(query);

		// Narrows the caller's query, which is changed in place. With no scoped query, only rules
		// the user created are returned. With scoped saved filter ids, only rules on those filters
		// are returned. Otherwise no clause is added.
		final ScopeBo scope = scopeJsonQueryUtil.scope(query, appUser, false);
		Set<Long> savedFilterIds = scope.getSavedFilterIds();
		if(scope.getJsonQuery() == null) {
			query.getFilter().addSubQueries(mongoStyleQueryUtil.eq("createdBy", appUser.getId()));
		} else if (savedFilterIds != null) {
			query.getFilter().addSubQueries(mongoStyleQueryUtil.in("savedFilterIds", savedFilterIds.toArray(new Long[0])));
		}

		SearchResult<PatchLimitationRule> ruleSearchResult = queryEngine.executeQuery(PatchLimitationRule.class, query);
		List<PatchLimitationRuleDto> ruleDtos = ruleSearchResult.getResults()
				.stream()
				.map(dto -> converter.toDto(dto, savedFilterIds, appUser))
				.collect(Collectors.toList());

		// The total count and facets come from the entity search, so they match the rules found.
		return new SearchResult<>(ruleDtos, ruleSearchResult.getTotalResults(), ruleSearchResult.getFieldFacets());
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public HashSet<Long> getUpdateIds(List<PatchLimitationRule> rules) {
		return util.getUpdateIds(rules);
	}

	@PermitAll
	@Transactional(readOnly = true)
	public Collection<PatchLimitationRule> findByPatchFilters(Collection<PatchFilter> patchFilters) {
		// Returns early on an empty collection instead of querying with an empty IN list.
		if (patchFilters.isEmpty()) {
			return Collections.emptyList();
		}
		return patchLimitationRepository.findAllByPatchFiltersIn(patchFilters);
	}

	@PermitAll
	@Transactional(readOnly = true)
	public List<PatchLimitationRule> findBySavedFiltersIn(List<SavedFilter> savedFilters) {
		return patchLimitationRepository.findBySavedFiltersIn(savedFilters);
	}

	@PermitAll
	@Transactional
	public void validateRules() throws PermissionException {
		// Revalidates every patch filter of every enabled rule and lets the filter service update
		// its state.
		for (PatchLimitationRule r : patchLimitationRepository.findByEnabledIsTrue()) {
			for (PatchFilter f : r.getPatchFilters()) {
				patchFilterService.validateAndUpdate(f, true);
			}
		}
	}

	/**
	 * An empty filter list counts as having no valid filter. The flag is only ever cleared here,
	 * never set back to true.
	 */
	private void disableIfNoValidFilters(PatchLimitationRule rule) {
		boolean hasValidFilter = rule.getPatchFilters()
				.stream()
				.anyMatch(PatchFilter::isValid);
		if (!hasValidFilter) {
			rule.setEnabled(Boolean.FALSE);
		}
	}

	/**
	 * Switches every status of the rule's computers that the rule matches to ignored, publishing
	 * one event.
	 */
	private void updateStatusesOnEnable(PatchLimitationRule rule) {
		forEachStatus(
				getUpdateStatusesForRule(rule),
				updateStatus -> updateStatus.setStatus(helper.getIgnoredCounterpart(updateStatus.getStatus())));
	}

	private void updateStatusesOnDisable(PatchLimitationRule rule, RuleMatrix matrix) {
		// Callers without a prepared matrix get one built from the currently enabled rules.
		if (matrix == null) {
			matrix = new RuleMatrix().add(
					patchLimitationRepository.findByEnabledIsTrue(),
					this::getComputers,
					util::getUpdateStatusListForFilterAndComputers);
		}
		setNotIgnoredStatuses(rule, matrix, null);
	}

	/**
	 * Each filter is handled separately, with its own overlap test and its own change event. The
	 * statuses come from the matrix entry keyed by rule id and filter id.
	 */
	private void setNotIgnoredStatuses(PatchLimitationRule rule, RuleMatrix matrix, Predicate<ComputerUpdateStatus> condition) {
		for (PatchFilter filter : rule.getPatchFilters()) {
			Predicate<ComputerUpdateStatus> applyCondition = addNotOverlapCondition(matrix, condition, filter);
			forEachStatus(matrix.getBy(new Pair<>(rule.getId(), filter.getId())), applyCondition,
					updateStatus -> updateStatus.setStatus(helper.getNotIgnoredCounterpart(updateStatus.getStatus())));
		}
	}

	private void setNotIgnoredStatuses(PatchLimitationRule rule, PatchFilter filter, RuleMatrix matrix, Predicate<ComputerUpdateStatus> condition) {
		Predicate<ComputerUpdateStatus> applyCondition = addNotOverlapCondition(matrix, condition, filter);
		forEachStatus(matrix.getBy(new Pair<>(rule.getId(), filter.getId())), applyCondition,
				updateStatus -> updateStatus.setStatus(helper.getNotIgnoredCounterpart(updateStatus.getStatus())));
	}

	private Predicate<ComputerUpdateStatus> addNotOverlapCondition(RuleMatrix matrix, Predicate<ComputerUpdateStatus> condition, PatchFilter filter) {
		// A status may be restored only when no other coverage in the matrix overlaps it for this
		// filter. A given condition is ANDed in, and a null condition leaves the overlap test
		// alone.
		Predicate<ComputerUpdateStatus> notOverlapCondition = cus -> !matrix.overlap(cus, filter);
		condition = condition == null ? notOverlapCondition : condition.and(notOverlapCondition);
		return condition;
	}

	private void forEachStatus(Stream<ComputerUpdateStatus> statusStream, Consumer<ComputerUpdateStatus> statusConsumer) {
		// The stream is collected first and then every status is accepted, since the predicate
		// always returns true.
		forEachStatus(statusStream.collect(Collectors.toList()), cus -> true, statusConsumer);
	}

	private void forEachStatus(Collection<ComputerUpdateStatus> statusCollection,
							   Predicate<ComputerUpdateStatus> filter,
							   Consumer<ComputerUpdateStatus> statusConsumer) {
		// A null collection, such as a matrix entry that does not exist, is a no-op and publishes
		// nothing.
		if (statusCollection == null) {
			return;
		}
		ComputerUpdateStatusesChangeEvent changeEvent = new ComputerUpdateStatusesChangeEvent(this);
		// Each accepted status is changed and then added to the event. The event is published only
		// when at least one status was accepted, even if its value did not actually change.
		statusCollection.forEach(updateStatus -> {
			if (filter.test(updateStatus)) {
				statusConsumer.accept(updateStatus);
				changeEvent.appendToChanged(updateStatus);
			}
		});
		if (changeEvent.hasChanges()) {
			eventPublisher.publishEvent(changeEvent);
		}
	}

	private Stream<ComputerUpdateStatus> getUpdateStatusesForRule(PatchLimitationRule rule) {
		return util.getUpdateStatusesForRuleAndComputers(rule, getComputers(rule));
	}

	private void log(final String desc, PatchLimitationRule rule) {
		// Saved filters print as "<empty>" when the list is null; the message takes the rule name,
		// and the details list the names of both filter kinds and the enabled state.
		String details = "Name = " + rule.getName() + "\n"
				+ "Description = " + rule.getDescription() + "\n"
				+ "Saved Filters = "
				+ (rule.getSavedFilters() == null ? "<empty>" :
				rule.getSavedFilters()
						.stream()
						.map(SavedFilter::getName)
						.collect(Collectors.joining(","))) + "\n"
				+ "Patch Filters = "
				+ rule.getPatchFilters()
				.stream()
				.map(PatchFilter::getName)
				.collect(Collectors.joining(",")) + "\n"
				+ "Status = " + (rule.getEnabled() ? "enabled" : "disabled");
		logService.logByCurrentUser(LogLevel.INFO, Messages.message(desc, rule.getName()), details);
	}

}
