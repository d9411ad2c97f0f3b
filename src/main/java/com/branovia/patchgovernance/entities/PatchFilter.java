/*
 * Persists a named patch filter whose definition is one FILTERS string, together with its
 * validation errors, the AutoRPRule rows that point at it, and the creating and modifying users.
 * setFilters reports definition changes through the inherited change tracking. The filter counts
 * as valid only while it has no errors. A transient map of field values, set by callers, feeds
 * fieldValuesToString, which renders a sorted summary using labels from an EntitySearchDefinition.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.AppUser;
import com.branovia.model.ChangeAwareEntity;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;
import com.branovia.utils.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

@Entity
@Table(name = "PG_PATCH_FILTER")
@SequenceGenerator(name = "PG_PATCH_FILTER_SEQ", allocationSize = 50)
public class PatchFilter extends ChangeAwareEntity {
    public static final String PROPERTY_FILTERS = "filters";
    public static final String PROPERTY_VALID = "valid";
    public static final String FROM_DATE = "From Date";
    public static final String TO_DATE = "To Date";
    public static final String INNER_POSTFIX = " (Inner)";
    /**
     * Field-values key that is never translated itself; its value is read only when some other key
     * translates to the label Show Patches.
     */
    public static final String SHOW_PATCHES_KEY = "_show_patches_key_";

    @Id
    @GeneratedValue(generator = "PG_PATCH_FILTER_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * Unique at column level, so saving two filters with the same name fails in the database.
     */
    @Column(name = "NAME", unique = true)
    private String name;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "FILTERS")
    private String filters;

    /**
     * Each error owns the foreign key through its patchFilter field; with cascade ALL and
     * orphanRemoval, errors are saved with the filter and deleted once they are removed from this
     * set.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "patchFilter")
    private Set<PatchFilterError> errors;

    /**
     * Eager and without cascade: AutoRPRule holds the foreign key, so a link is stored only when
     * that rule itself is saved.
     */
    @OneToMany(fetch = FetchType.EAGER, mappedBy = "patchFilter")
    private Set<AutoRPRule> autoRPRules;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "CREATED_BY_ID")
    private AppUser createdBy;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "MODIFIED_BY_ID")
    private AppUser modifiedBy;

    /**
     * Transient, so it is never written to the table; the first part of each key names a field, as
     * the releaseDate check below relies on.
     */
    private transient Map<Pair<String, String>, List<Object>> fieldsValues;

    @Override
    public Long getId() {
        return id;
    }

    public PatchFilter setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public PatchFilter setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public PatchFilter setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getFilters() {
        return filters;
    }

    /**
     * Records only a real change: when the new text differs, the old text goes to setChange under
     * PROPERTY_FILTERS before being replaced, so setting the same value twice records nothing.
     */
    public PatchFilter setFilters(String filters) {
        if (!Objects.equals(this.filters, filters)) {
            setChange(PROPERTY_FILTERS, this.filters);
            this.filters = filters;
        }
        return this;
    }

    public Set<PatchFilterError> getErrors() {
        return errors;
    }

    public PatchFilter setErrors(Set<PatchFilterError> errors) {
        this.errors = errors;
        return this;
    }

    /**
     * Sets the error's back-reference, since that field writes the foreign key; a null error is
     * ignored, and the set is created on first use.
     */
    public PatchFilter addError(PatchFilterError error) {
        if (error != null) {
            if (errors == null)
                errors = new HashSet<>();

            error.setPatchFilter(this);
            errors.add(error);
        }
        return this;
    }

    public PatchFilter removeError(PatchFilterError error) {
        if (error != null) {
            error.setPatchFilter(null);
            if (errors != null)
                errors.remove(error);
        }
        return this;
    }

    /**
     * Leaves a null set null; clearing a loaded set makes isValid true, and orphanRemoval deletes
     * the removed errors on flush.
     */
    public void clearErrors() {
        if (errors != null)
            errors.clear();
    }

    public Set<AutoRPRule> getAutoRPRules() {
        return autoRPRules;
    }

    public PatchFilter setAutoRPRules(Set<AutoRPRule> autoRPRules) {
        this.autoRPRules = autoRPRules;
        return this;
    }

    /**
     * Sets the rule's back-reference, then adds the rule only if no equal rule is already present;
     * a null rule is ignored.
     */
    public PatchFilter addAutoRPRule(AutoRPRule autoRPRule) {
        if (autoRPRule != null) {
            autoRPRule.setPatchFilter(this);
            if (autoRPRules == null) {
                autoRPRules = new HashSet<>();
                autoRPRules.add(autoRPRule);
            } else {
                if (!autoRPRules.stream().anyMatch(r -> r.equals(autoRPRule)))
                    autoRPRules.add(autoRPRule);
            }
        }
        return this;
    }

    public PatchFilter removeAutoRPRule(AutoRPRule autoRPRule) {
        if (autoRPRule != null) {
            autoRPRule.setPatchFilter(null);
            if (autoRPRules != null)
                autoRPRules.remove(autoRPRule);
        }
        return this;
    }

    public AppUser getCreatedBy() {
        return createdBy;
    }

    public PatchFilter setCreatedBy(AppUser createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public AppUser getModifiedBy() {
        return modifiedBy;
    }

    public PatchFilter setModifiedBy(AppUser modifiedBy) {
        this.modifiedBy = modifiedBy;
        return this;
    }


    @Override
    public String toString() {
        return "PatchFilter{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", filters='" + filters + '\'' +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", autoRPRules=" + (autoRPRules==null ? null : autoRPRules.stream().map(AutoRPRule::getName).collect(Collectors.joining(", "))) +
                ", errors=" + (errors==null ? null : errors.stream().map(PatchFilterError::toSimpleString).collect(Collectors.joining(", "))) +
                '}';
    }

    public boolean isValid() {
        return errors == null || errors.isEmpty();
    }


    public Map<Pair<String, String>, List<Object>> getFieldsValues() {
        return fieldsValues;
    }

    public PatchFilter setFieldsValues(Map<Pair<String, String>, List<Object>> fieldsValues) {
        this.fieldsValues = fieldsValues;
        return this;
    }

    /**
     * Builds one line per UI label: the label, then " - ", then its values. Returns an empty
     * string when there are no field values.
     */
    public String fieldValuesToString(final EntitySearchDefinition entitySearchDefinition) {
        if (fieldsValues == null || fieldsValues.isEmpty()) return "";

        // Maps each user-friendly filter description to all filter keys that translate to it
        final Map<String, List<Pair<String, String>>> translated = new TreeMap<>((o1, o2) -> {
            // Against any other label, To Date is compared as if it were From Date. For example,
            // Name, To Date and From Date sort as From Date, To Date, Name. The inner-suffix rule,
            // which puts suffixed labels after plain ones, applies only when no substitution
            // happened.
            if (TO_DATE.equals(o1) && !FROM_DATE.equals(o2) && !TO_DATE.equals(o2))
                o1 = FROM_DATE;
            else if (TO_DATE.equals(o2) && !FROM_DATE.equals(o1) && !TO_DATE.equals(o1))
                o2 = FROM_DATE;
            else {
                if (o1.endsWith(INNER_POSTFIX) && !o2.endsWith(INNER_POSTFIX)) return 1;
                if (o2.endsWith(INNER_POSTFIX) && !o1.endsWith(INNER_POSTFIX)) return -1;
            }
            return o1.compareTo(o2);
        });

        fieldsValues.keySet().forEach(p -> {
            // Skips keys whose first part is the show-patches marker and drops keys with no UI
            // label, so several keys can share one label.
            if (!SHOW_PATCHES_KEY.equals(p.getFirst())) {
                String tr = entitySearchDefinition.getUIFilterForKey(p.getFirst(), p.getSec());
                if (tr != null) {
                    List<Pair<String, String>> pairs = translated.computeIfAbsent(tr, r -> new ArrayList<>());
                    pairs.add(p);
                }
            }
        });

        final StringBuilder bld = new StringBuilder(1024);
        translated.forEach((key, value) -> {
            // Sorting by first part, then second part, picks the same key each time several keys
            // share a label; only that key's values are printed.
            value.sort(Comparator.comparing(Pair<String, String>::getFirst).thenComparing(Pair::getSec));

            bld.append(key).append(" - ");
            if ("Show Patches".equals(key)) {
                // Prints the single value stored under the marker key with a null second part, or
                // UNKNOWN when that value is absent or there is not exactly one.
                List<Object> vals = fieldsValues.get(new Pair<>(SHOW_PATCHES_KEY, null));
                bld.append((vals != null && vals.size()==1) ? vals.get(0).toString() : "UNKNOWN").append('\n');
            } else {
                boolean added = false;
                Pair<String, String> p = value.get(0);
                List<Object> objects = fieldsValues.get(p);
                // A single String releaseDate value is read as epoch milliseconds and printed in
                // GMT; for example, "0" prints 01-Jan-1970 00:00 GMT.
                if ("releaseDate".equals(p.getFirst()) && objects.size() == 1 && objects.get(0) instanceof String) {
                    try {
                        bld.append(FastDateFormat.getInstance("dd-MMM-yyyy HH:mm", TimeZone.getTimeZone("GMT")).format(Long.parseLong((String) objects.get(0)))).append(" GMT\n");
                        added = true;
                    } catch (NumberFormatException e) {
                        // Not a timestamp; printed as plain values below
                    }
                }

                if (!added) {
                    // Sorts the stored list in place by its text, so the list held in fieldsValues
                    // keeps this order after the call.
                    objects.sort(Comparator.comparing(Object::toString));
                    bld.append(StringUtils.join(objects, ", ")).append("\n");
                }
            }
        });

        return bld.length() == 0 ? "" : bld.deleteCharAt(bld.length() - 1).toString();
    }

    /**
     * Shares the same fieldsValues map and AutoRPRule set with the original and leaves errors
     * unset, so the copy reports valid. Because setFilters runs on a fresh object, a change from
     * null is recorded whenever the filter text is not null.
     */
    public PatchFilter shallowCopy() {
        return new PatchFilter()
                .setId(getId())
                .setName(getName())
                .setDescription(getDescription())
                .setFilters(getFilters())
                .setCreatedBy(getCreatedBy())
                .setModifiedBy(getModifiedBy())
                .setFieldsValues(getFieldsValues())
                .setAutoRPRules(getAutoRPRules())
                ;
    }
}
