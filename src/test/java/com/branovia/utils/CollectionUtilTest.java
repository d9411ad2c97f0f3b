/*
 * Checks CollectionUtil's merge, set-relation and comparison helpers using small integer, string
 * and entity collections.
 */
package com.branovia.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.commons.Identifiable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class CollectionUtilTest {

    private final CollectionUtil util = new CollectionUtil();

    @Test
    void mergeAddsMissingRemovesStaleAndUpdatesCommonElements() {
        // src [3,2] into dst [3,1]: 1 is removed, 2 is added, and the updater runs once for the
        // common element 3. Because the updater returns false, changed is true only because of the
        // add and the remove.
        List<Integer> dst = new ArrayList<>(Arrays.asList(3, 1));
        List<Integer> updated = new ArrayList<>();
        boolean changed = util.mergeLists(new ArrayList<>(Arrays.asList(3, 2)), dst, Comparator.naturalOrder(),
                (src, d) -> updated.add(d) && false);
        assertThat(changed).isTrue();
        assertThat(dst).containsExactly(3, 2);
        assertThat(updated).containsExactly(3);

        List<Integer> same = new ArrayList<>(Arrays.asList(1, 2));
        // Same elements in a different order with no updater count as unchanged; a null source
        // also returns false; an updater returning true makes the result true even with identical
        // elements; and a null destination throws.
        assertThat(util.mergeLists(new ArrayList<>(Arrays.asList(2, 1)), same, null, null)).isFalse();
        assertThat(util.mergeLists(null, same, null, null)).isFalse();
        assertThat(util.mergeLists(new ArrayList<>(Arrays.asList(1, 2)), same, null, (s, d) -> true)).isTrue();
        assertThatThrownBy(() -> util.mergeLists(new ArrayList<>(), null, null, null))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void intersectionResultNamesHowTwoSetsRelate() {
        Set<Integer> base = new TreeSet<>(Arrays.asList(1, 2, 3));
        // The relation describes the second set against the base: a subset is INCLUDED, a superset
        // INCLUDING, a partial overlap INTERSECT, disjoint sets or null NOT_INTERSECT.
        assertThat(util.getIntersectionResult(base, new TreeSet<>(Arrays.asList(2, 3)))).isEqualTo(IntersectionResult.INCLUDED);
        assertThat(util.getIntersectionResult(base, new TreeSet<>(Arrays.asList(1, 2, 3, 4)))).isEqualTo(IntersectionResult.INCLUDING);
        assertThat(util.getIntersectionResult(base, new TreeSet<>(Arrays.asList(3, 4)))).isEqualTo(IntersectionResult.INTERSECT);
        assertThat(util.getIntersectionResult(base, new TreeSet<>(Arrays.asList(3, 2, 1)))).isEqualTo(IntersectionResult.EQUAL);
        assertThat(util.getIntersectionResult(base, new TreeSet<>(Arrays.asList(7)))).isEqualTo(IntersectionResult.NOT_INTERSECT);
        assertThat(util.getIntersectionResult(base, null)).isEqualTo(IntersectionResult.NOT_INTERSECT);
    }

    @Test
    void comparisonsOfCollectionsAndValues() {
        // The shared elements a and c come in the same relative order, so this is true; in the
        // next line they are reversed (c before a), so it is false.
        assertThat(util.commonInTheSamerOrder(Arrays.asList("a", "b", "c"), Arrays.asList("x", "a", "c"))).isTrue();
        assertThat(util.commonInTheSamerOrder(Arrays.asList("a", "b", "c"), Arrays.asList("c", "x", "a"))).isFalse();
        // Duplicates do not count here: {a,a,b} equals {B,A} under a case-insensitive comparator.
        assertThat(util.isEqualWithComparator(Arrays.asList("a", "a", "b"), Arrays.asList("B", "A"),
                String.CASE_INSENSITIVE_ORDER)).isTrue();
        assertThat(util.equalEntityCollection(Arrays.asList(entity(2L), entity(1L)), Arrays.asList(entity(1L), entity(2L)))).isTrue();
        // Order is ignored, but duplicates count: ids [1,1] do not equal [1]. Null equals only
        // null.
        assertThat(util.equalEntityCollection(Arrays.asList(entity(1L), entity(1L)), Arrays.asList(entity(1L)))).isFalse();
        assertThat(util.equalEntityCollection(null, Arrays.asList(entity(1L)))).isFalse();
        assertThat(util.equalEntityCollection(null, null)).isTrue();
        // Null sorts before any value.
        assertThat(util.compareNullable(null, 5)).isNegative();
        assertThat(util.compareNullable(5, null)).isPositive();
        assertThat(util.compareNullable(null, null)).isZero();
    }

    /**
     * Builds an Identifiable from a lambda that returns the given id.
     */
    private static Identifiable entity(Long id) {
        return () -> id;
    }
}
