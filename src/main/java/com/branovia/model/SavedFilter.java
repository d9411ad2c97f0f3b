/*
 * Persistent saved filter holding its filter text, its scope (users and LDAP groups) and its
 * linked computer groups, and keeping derived values in step as setters run. Name and description
 * changes are copied onto every linked computer group. Status is recomputed from the groups'
 * statuses whenever the group set changes. Setters for filter, status and the patching flag pass
 * the previous value to setChange before overwriting. A name-check value, derived from type and
 * creator, pairs with the name in a unique constraint.
 */
package com.branovia.model;

import com.branovia.model.listeners.SavedFilterEntityListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * The unique pair (NAME, FILTER_NAME_CHECK) lets two users each own a private filter with the same
 * name, while names among global filters stay unique. Ids come from the sequence in blocks of 500.
 */
@Entity
@EntityListeners(SavedFilterEntityListener.class)
@Table(name = "SAVED_FILTERS",
        uniqueConstraints = {
                @UniqueConstraint(columnNames = { "NAME", "FILTER_NAME_CHECK" })
        })
@SequenceGenerator(name = "SAVED_FILTERS_SEQ", allocationSize = 500)
public class SavedFilter extends ChangeAwareEntity {

    private static final long serialVersionUID = 1991099919150939568L;

    // Check value shared by all global filters; private filters use their creator's id instead.
    private final static Long GLOBAL_GROUP_CHECK_NUMBER = -1L;

    // Property keys handed to setChange together with the old value when the matching field
    // changes.
    public final static String FILTER_PROP = "filter";
    public final static String STATUS_PROP = "status";
    public final static String FOR_PATCHING_PROP = "isForPatching";

    @Id
    @GeneratedValue(generator = "SAVED_FILTERS_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    // Set only in updateFilterCheck and never directly. The column is not nullable, so both type
    // and creator must be set before the row is written.
    @Column(name = "FILTER_NAME_CHECK", nullable = false)
    private Long filterNameCheck;

    @Column(name = "NAME", nullable = false)
    private String name;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "FILTER", nullable = false)
    private String filter;

    @Enumerated(EnumType.STRING)
    private SavedFilterType type;

    @Enumerated(EnumType.STRING)
    @Column(name = "STATUS")
    private GroupStatus status;

    // Starts as false for new objects; setForPatching records a change only when the new value
    // differs.
    @Column(name = "FOR_PATCHING")
    private Boolean isForPatching = false;

    @ManyToOne
    @JoinColumn(name = "CREATOR_ID", nullable = false)
    private AppUser creator;

    @ManyToOne
    @JoinColumn(name = "UPDATED_BY_ID")
    private AppUser updatedBy;

    // The join table forbids linking the same user twice, and the HashSet also drops duplicates in
    // memory by AppUser equality.
    @ManyToMany
    @JoinTable(name = "APPUSER_SAVED_FILTERS",
            joinColumns = @JoinColumn(name = "SAVED_FILTER_ID", referencedColumnName = "ID"),
            inverseJoinColumns = @JoinColumn(name = "APPUSER_ID", referencedColumnName = "ID"),
            uniqueConstraints = {
                    @UniqueConstraint(columnNames = { "SAVED_FILTER_ID", "APPUSER_ID" })
            })
    private Set<AppUser> scopedUsers = new HashSet<>();

    // Same pair constraint as the user scope, here for LDAP groups.
    @ManyToMany
    @JoinTable(name = "LDAP_GROUP_SAVED_FILTERS",
            joinColumns = @JoinColumn(name = "SAVED_FILTER_ID", referencedColumnName = "ID"),
            inverseJoinColumns = @JoinColumn(name = "LDAP_GROUP_ID", referencedColumnName = "ID"),
            uniqueConstraints = {
                    @UniqueConstraint(columnNames = { "SAVED_FILTER_ID", "LDAP_GROUP_ID" })
            })
    private Set<LdapGroup> scopedLdapGroups = new HashSet<>();

    // Inverse side: ComputerGroup owns the link, so membership is saved through each group's
    // savedFilter reference, which the add, remove and set methods keep in step.
    @OneToMany(mappedBy = "savedFilter")
    private Set<ComputerGroup> computerGroups = new HashSet<>();

    public Long getId() {
        return id;
    }

    public SavedFilter setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    // Copies the name onto every linked computer group; unlike setFilter it records no change.
    public SavedFilter setName(String name) {
        this.name = name;
        for (ComputerGroup group : getComputerGroups()) {
            group.setName(name);
        }
        return this;
    }

    public String getFilter() {
        return filter;
    }

    // Objects.equals treats two nulls as equal, so setting the same value, null included, records
    // nothing. The old value is recorded before the field is overwritten.
    public SavedFilter setFilter(String filter) {
        if (!Objects.equals(this.filter, filter)) {
            setChange(FILTER_PROP, this.filter);
            this.filter = filter;
        }
        return this;
    }

    public SavedFilterType getType() {
        return type;
    }

    // Recomputes filterNameCheck, which also needs the creator. Calling setType and setCreator in
    // either order gives the same result once both are set.
    public SavedFilter setType(SavedFilterType type) {
        this.type = type;
        updateFilterCheck();
        return this;
    }

    public AppUser getCreator() {
        return creator;
    }

    public SavedFilter setCreator(AppUser creator) {
        this.creator = creator;
        updateFilterCheck();
        return this;
    }

    public Long getFilterNameCheck() {
        return filterNameCheck;
    }

    // Returns a read-only view, so scope can change only through addScopedUser and
    // removeScopedUser.
    public Set<AppUser> getScopedUsers() {
        return Collections.unmodifiableSet(scopedUsers);
    }

    public SavedFilter addScopedUser(AppUser scopedUser) {
        this.scopedUsers.add(scopedUser);
        return this;
    }

    public SavedFilter removeScopedUser(AppUser scopedUser) {
        this.scopedUsers.remove(scopedUser);
        return this;
    }

    public Set<LdapGroup> getScopedLdapGroups() {
        return Collections.unmodifiableSet(scopedLdapGroups);
    }

    public SavedFilter addScopedLdapGroup(LdapGroup ldapGroup) {
        this.scopedLdapGroups.add(ldapGroup);
        return this;
    }

    public SavedFilter removeScopedLdapGroup(LdapGroup ldapGroup) {
        this.scopedLdapGroups.remove(ldapGroup);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public SavedFilter setDescription(String description) {
        this.description = description;
        for (ComputerGroup group : getComputerGroups()) {
            group.setDescription(description);
        }
        return this;
    }

    public GroupStatus getStatus() {
        return status;
    }

    public SavedFilter setStatus(GroupStatus status) {
        if (!Objects.equals(this.status, status)) {
            setChange(STATUS_PROP, this.status);
            this.status = status;
        }
        return this;
    }

    public Boolean getForPatching() {
        return isForPatching;
    }

    public SavedFilter setForPatching(Boolean forPatching) {
        if (!Objects.equals(this.isForPatching, forPatching)) {
            setChange(FOR_PATCHING_PROP, this.isForPatching);
            this.isForPatching = forPatching;
        }
        return this;
    }

    public AppUser getUpdatedBy() {
        return updatedBy;
    }

    public SavedFilter setUpdatedBy(AppUser updatedBy) {
        this.updatedBy = updatedBy;
        return this;
    }

    public Set<ComputerGroup> getComputerGroups() {
        return Collections.unmodifiableSet(computerGroups);
    }

    // Keeps the caller's set itself as the field, then points each group back at this filter and
    // recomputes status. A null set fails in the loop.
    public SavedFilter setComputerGroups(Set<ComputerGroup> computerGroups) {
        this.computerGroups = computerGroups;
        for (ComputerGroup group : this.computerGroups) {
            group.setSavedFilter(this);
        }
        return calculateStatus();
    }

    // The back-reference is set before the group joins the set, then status is recomputed to
    // include the new group's status.
    public SavedFilter addComputerGroup(ComputerGroup computerGroup) {
        computerGroup.setSavedFilter(this);
        computerGroups.add(computerGroup);
        return calculateStatus();
    }

    // The back-reference is cleared only if the group was in the set, so passing a group owned by
    // another filter leaves its owner intact. Status is recomputed either way.
    public SavedFilter removeComputerGroup(ComputerGroup computerGroup) {
        if (computerGroups.remove(computerGroup)) {
            computerGroup.setSavedFilter(null);
        }
        return calculateStatus();
    }

    // Folds all group statuses pairwise through GroupStatus.byPriority, starting from null. With
    // no groups the result is null, so the status becomes null, and setStatus records a change
    // only if that differs from the current status.
    public SavedFilter calculateStatus() {
        return setStatus(computerGroups.stream().map(ComputerGroup::getStatus).reduce(null, GroupStatus::byPriority));
    }

    // Example: a PRIVATE filter made by the user with id 42 gets check 42, and a GLOBAL filter
    // gets -1. Nothing happens until both type and creator are present.
    private void updateFilterCheck() {
        if (type != null && creator != null) {
            switch (type) {
                case PRIVATE:
                    filterNameCheck = creator.getId();
                    break;
                case GLOBAL:
                    filterNameCheck = GLOBAL_GROUP_CHECK_NUMBER;
                    break;
                // Reached only if SavedFilterType gains a value not handled above.
                default:
                    throw new IllegalStateException("Failed to set creator for filter as an unsupported filter type "
                            + type + " was encountered.");
            }
        }
    }

    @Override
    public String toString() {
        return "SavedFilter{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", status=" + status +
                '}';
    }
}
