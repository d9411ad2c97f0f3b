/*
 * Answers computer reads by delegating to PgComputerRepository inside read-only transactions.
 * Every method returns an empty result, zero, false or null for a null or empty argument without
 * calling the repository. When the maintenance window argument is null, the "window is not this
 * one" selections load the groups' computers and keep those that have any window, instead of
 * running the window query. getComputer pairs readById with fetchComponents so the requested lazy
 * collections are loaded while the transaction is still open.
 */
package com.branovia.patchgovernance.services;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.model.ComputerGroup;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.repositories.PgComputerRepository;
import com.branovia.patchgovernance.repositories.dto.PgComputerGroupInfoRepositoryDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads of computers, mostly by their groups. Deleted computers are left out of group reads.
 */
@Service
public class PgComputerReadServiceImpl implements PgComputerReadService {

    @Autowired
    private PgComputerRepository repository;

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> getComputersByGroups(Collection<ComputerGroup> groups) {
        return groups == null || groups.isEmpty() ? new ArrayList<>() : repository.findByGroups(groups);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> getComputerIdsByGroups(Collection<ComputerGroup> groups) {
        if (groups == null || groups.isEmpty()) {
            return new ArrayList<>();
        }
        // The repository is queried by group ids, so groups are matched by id rather than by
        // entity identity.
        return repository.findIdsByGroupIds(groups.stream().map(ComputerGroup::getId).collect(Collectors.toSet()));
    }

    @Override
    @Transactional(readOnly = true)
    public Set<Long> getEndpointIdsByGroups(Collection<ComputerGroup> groups) {
        if (groups == null || groups.isEmpty()) {
            return new HashSet<>();
        }
        // Computers without an endpoint server give null ids, which are dropped. The set also
        // merges servers shared by several computers.
        return repository.findEndpointIdsByGroupIds(groups.stream().map(ComputerGroup::getId).collect(Collectors.toSet()))
                .stream().filter(Objects::nonNull).collect(Collectors.toSet());
    }

    @Override
    @Transactional(readOnly = true)
    public Set<Long> readIdsByEndpointServerIds(Collection<Long> endpointServerIds) {
        if (endpointServerIds == null || endpointServerIds.isEmpty()) {
            return new HashSet<>();
        }
        // Copying into a HashSet removes any repeated ids in the repository's list.
        return new HashSet<>(repository.findIdsByEndpointServerIds(endpointServerIds));
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> getComputerIdsByGroupsAndMaintenanceWindowNot(Collection<ComputerGroup> groups, MaintenanceWindow mw) {
        if (groups == null || groups.isEmpty()) {
            return new ArrayList<>();
        }
        // With no window given, "not this window" means having any window at all. Computers
        // without a window are dropped in memory.
        if (mw == null) {
            return repository.findByGroups(groups).stream().filter(c -> c.getMaintenanceWindow() != null)
                    .map(PgComputer::getId).collect(Collectors.toList());
        }
        return repository.findIdsByGroupsAndMaintenanceWindowNot(groups, mw);
    }

    @Override
    @Transactional(readOnly = true)
    public long countComputersByGroups(Collection<ComputerGroup> groups) {
        return groups == null || groups.isEmpty() ? 0 : repository.countByGroups(groups);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputerGroupInfoRepositoryDto> getComputersGroupInfoByGroupIds(List<Long> groupIds) {
        return groupIds == null || groupIds.isEmpty() ? new ArrayList<>() : repository.findGroupInfoByGroupIds(groupIds);
    }

    @Override
    @Transactional(readOnly = true)
    public PgComputer readById(Long id) {
        // An unknown id also gives null, so callers must handle null either way.
        return id == null ? null : repository.findById(id).orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> readByIds(Collection<Long> ids) {
        return ids == null || ids.isEmpty() ? new ArrayList<>() : repository.findAllById(ids);
    }

    @Override
    @Transactional(readOnly = true)
    public PgComputer getComputer(Long id, FetchComputerComponentsCfg cfg) {
        // A null result passes through fetchComponents unchanged and is returned as null.
        PgComputer computer = readById(id);
        fetchComponents(computer, cfg);
        return computer;
    }

    /**
     * Initializes the lazy collections the config asks for, so they can be read after the
     * transaction.
     */
    static void fetchComponents(PgComputer computer, FetchComputerComponentsCfg cfg) {
        // A null config means no extra collections are loaded.
        if (computer == null || cfg == null) {
            return;
        }
        if (cfg.parser) {
            Hibernate.initialize(computer.getParsers());
        }
        if (cfg.updateStatuses) {
            Hibernate.initialize(computer.getUpdateStatuses());
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> findByGroupInAndMaintenanceWindowNotAndIdNotIn(Set<ComputerGroup> computerGroups,
            MaintenanceWindow maintenanceWindow, List<Long> excludedIds) {
        if (computerGroups == null || computerGroups.isEmpty()) {
            return new ArrayList<>();
        }
        // An absent or empty exclusion list is replaced by the single id -1, so the list handed on
        // is never empty. The in-memory filter then excludes nothing unless a computer has id -1.
        Collection<Long> excluded = excludedIds == null || excludedIds.isEmpty() ? Collections.singletonList(-1L) : excludedIds;
        if (maintenanceWindow == null) {
            // Same null-window rule as above, with the exclusions applied in memory as well.
            return repository.findByGroups(computerGroups).stream()
                    .filter(c -> c.getMaintenanceWindow() != null && !excluded.contains(c.getId()))
                    .collect(Collectors.toList());
        }
        return repository.findByGroupsAndMaintenanceWindowNotAndIdNotIn(computerGroups, maintenanceWindow, excluded);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean hasAnyWsusComputersInGroups(List<ComputerGroup> groups) {
        // Loads the full computers and checks each one's discovery source in memory, stopping at
        // the first WSUS match.
        return groups != null && !groups.isEmpty()
                && repository.findByGroups(groups).stream().anyMatch(PgComputer::ofWsusDiscoverySource);
    }
}
