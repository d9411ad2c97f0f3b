package com.branovia.patchgovernance.services;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.ComputerPackage;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.collections4.ListUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Packages known by name, version and OS (a null OS is a package not tied to one OS). A package
 * counts as the same one when name, version and OS match, as ComputerPackage.equals says; rows that
 * repeat one package are merged into the oldest.
 */
@Service
@Transactional
public class ComputerPackageServiceImpl implements ComputerPackageService {

    private static final int CHUNK = 1000;

    @PersistenceContext
    private EntityManager em;

    /** An existing package is returned as it is; a new one is stamped now and announced at sourceTs. */
    @Override
    public ComputerPackage findOrCreateByNameOSAndVersionAndEpoch(String name, String version, String epoch, OsName osName, Date sourceTs) {
        ComputerPackage existing = readByNameAndVersionAndOsName(name, version, osName);
        if (existing != null) {
            return existing;
        }
        ComputerPackage created = new ComputerPackage().setName(name).setVersion(version).setEpoch(epoch).setOsName(osName)
                .setCreationTime(new Date()).setAnnounceTime(sourceTs);
        em.persist(created);
        return created;
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComputerPackage> readByNameAndOsNameWithPatches(String name, OsName osName) {
        TypedQuery<ComputerPackage> query = em.createQuery("select distinct p from ComputerPackage p left join fetch p.patches "
                + "where p.name = :name and " + (osName == null ? "p.osName is null" : "p.osName = :os"), ComputerPackage.class)
                .setParameter("name", name);
        if (osName != null) {
            query.setParameter("os", osName);
        }
        return query.getResultList();
    }

    /** The oldest of the rows that hold the package, with its patches loaded; null when none does. */
    @Override
    @Transactional(readOnly = true)
    public ComputerPackage readByNameAndVersionAndOsName(String name, String version, OsName osName) {
        List<ComputerPackage> found = findSame(name, version, osName);
        if (found.isEmpty()) {
            return null;
        }
        ComputerPackage first = found.get(0);
        first.getPatches().size();
        return first;
    }

    @Override
    public ComputerPackage save(ComputerPackage computerPackage) {
        if (computerPackage.getId() == null) {
            if (computerPackage.getCreationTime() == null) {
                computerPackage.setCreationTime(new Date());
            }
            em.persist(computerPackage);
            return computerPackage;
        }
        return em.merge(computerPackage);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComputerPackage> readByNameInAndOsNameNull(List<String> names) {
        List<ComputerPackage> result = new ArrayList<>();
        if (names == null || names.isEmpty()) {
            return result;
        }
        for (List<String> chunk : ListUtils.partition(new ArrayList<>(new LinkedHashSet<>(names)), CHUNK)) {
            result.addAll(em.createQuery("select p from ComputerPackage p where p.name in :names and p.osName is null "
                    + "order by p.id", ComputerPackage.class).setParameter("names", chunk).getResultList());
        }
        return result;
    }

    @Override
    public ComputerPackage saveOrMerge(ComputerPackage computerPackage) {
        return saveOrMerge(computerPackage, false);
    }

    /**
     * Where the package is already stored, the given one's patches are added to the stored one (and
     * its epoch and announce time where the stored one has none), and the stored one is returned;
     * otherwise the given one is saved. With removeDups, further rows of the same package are folded
     * into the kept one: their patches and computers move over and the rows are deleted.
     */
    @Override
    public ComputerPackage saveOrMerge(ComputerPackage computerPackage, final boolean removeDups) {
        List<ComputerPackage> same = findSame(computerPackage.getName(), computerPackage.getVersion(), computerPackage.getOsName());
        boolean storedOldest = computerPackage.getId() != null && !same.isEmpty() && computerPackage.getId().equals(same.get(0).getId());
        if (computerPackage.getId() != null) {
            same.removeIf(p -> computerPackage.getId().equals(p.getId()));
        }
        if (same.isEmpty()) {
            return save(computerPackage);
        }
        if (removeDups && storedOldest) {
            ComputerPackage stored = save(computerPackage);
            same.forEach(dup -> fold(dup, stored));
            return stored;
        }
        ComputerPackage kept = same.get(0);
        if (kept.getEpoch() == null) {
            kept.setEpoch(computerPackage.getEpoch());
        }
        if (kept.getAnnounceTime() == null) {
            kept.setAnnounceTime(computerPackage.getAnnounceTime());
        }
        addPatches(kept, computerPackage.getPatches());
        if (removeDups) {
            List<ComputerPackage> dups = new ArrayList<>(same.subList(1, same.size()));
            if (computerPackage.getId() != null) {
                dups.add(em.contains(computerPackage) ? computerPackage : em.find(ComputerPackage.class, computerPackage.getId()));
            }
            dups.stream().filter(Objects::nonNull).forEach(dup -> fold(dup, kept));
        }
        return kept;
    }

    /**
     * The package in the given version, with the predecessor's name, OS and epoch, carrying the
     * predecessor's patches; the predecessor itself stays as it is.
     */
    @Override
    public ComputerPackage updateAndMerge(ComputerPackage predecessor, String version) {
        ComputerPackage source = predecessor.getId() == null || em.contains(predecessor)
                ? predecessor : em.find(ComputerPackage.class, predecessor.getId());
        if (source == null) {
            source = predecessor;
        }
        ComputerPackage successor = new ComputerPackage().setName(source.getName()).setVersion(version)
                .setOsName(source.getOsName()).setEpoch(source.getEpoch()).setAnnounceTime(source.getAnnounceTime())
                .setPatches(new ArrayList<>(source.getPatches()));
        return saveOrMerge(successor);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComputerPackage> getByComputer(PgComputer computer) {
        if (computer == null || computer.getId() == null) {
            return new ArrayList<>();
        }
        return em.createQuery("select p from PgComputer c join c.packages p where c.id = :id order by p.id", ComputerPackage.class)
                .setParameter("id", computer.getId()).getResultList();
    }

    /** No OS given selects nothing, as no OS can be among none. */
    @Override
    @Transactional(readOnly = true)
    public List<ComputerPackage> readByNameInAndOsNameInWithPatches(List<String> names, OsName... osNames) {
        List<ComputerPackage> result = new ArrayList<>();
        List<OsName> oses = osNames == null ? new ArrayList<>()
                : Arrays.stream(osNames).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        if (names == null || names.isEmpty() || oses.isEmpty()) {
            return result;
        }
        for (List<String> chunk : ListUtils.partition(new ArrayList<>(new LinkedHashSet<>(names)), CHUNK)) {
            result.addAll(em.createQuery("select distinct p from ComputerPackage p left join fetch p.patches "
                            + "where p.name in :names and p.osName in :oses", ComputerPackage.class)
                    .setParameter("names", chunk).setParameter("oses", oses).getResultList());
        }
        return result;
    }

    private List<ComputerPackage> findSame(String name, String version, OsName osName) {
        TypedQuery<ComputerPackage> query = em.createQuery("select p from ComputerPackage p where "
                + (name == null ? "p.name is null" : "p.name = :name") + " and "
                + (version == null ? "p.version is null" : "p.version = :version") + " and "
                + (osName == null ? "p.osName is null" : "p.osName = :os") + " order by p.id", ComputerPackage.class);
        if (name != null) {
            query.setParameter("name", name);
        }
        if (version != null) {
            query.setParameter("version", version);
        }
        if (osName != null) {
            query.setParameter("os", osName);
        }
        return new ArrayList<>(query.getResultList());
    }

    private static void addPatches(ComputerPackage target, List<UpdatePatch> patches) {
        if (patches == null) {
            return;
        }
        List<UpdatePatch> held = target.getPatches();
        for (UpdatePatch patch : new ArrayList<>(patches)) {
            if (patch != null && !held.contains(patch)) {
                held.add(patch);
            }
        }
    }

    /** Moves the duplicate's patches and computers to the kept package and deletes the duplicate. */
    private void fold(ComputerPackage dup, ComputerPackage kept) {
        addPatches(kept, dup.getPatches());
        em.flush();
        // The computers' package sets can't tell the two apart (they are equal), so the join rows
        // are moved directly.
        em.createNativeQuery("update PG_COMPUTER_TO_PACKAGE set PACKAGE_ID = ?1 where PACKAGE_ID = ?2 and COMPUTER_ID not in "
                + "(select COMPUTER_ID from PG_COMPUTER_TO_PACKAGE where PACKAGE_ID = ?1)")
                .setParameter(1, kept.getId()).setParameter(2, dup.getId()).executeUpdate();
        em.createNativeQuery("delete from PG_COMPUTER_TO_PACKAGE where PACKAGE_ID = ?1")
                .setParameter(1, dup.getId()).executeUpdate();
        dup.getPatches().clear();
        em.remove(dup);
    }
}
