package com.branovia.utils;

import com.branovia.commons.Identifiable;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Utility class for comparing collections
 *
 */
@Component
public class CollectionUtil {

    /**
     * The TreeSets collapse elements the comparator treats as equal, so duplicates are ignored:
     * [a, a, b] equals [a, b].
     */
    public <T> boolean isEqualWithComparator(Collection<T> c1, Collection<T> c2, Comparator<T> comparator) {
        TreeSet<T> s1 = new TreeSet<>(comparator);
        s1.addAll(c1);

        TreeSet<T> s2 = new TreeSet<>(comparator);
        s2.addAll(c2);
        return s1.equals(s2);
    }

    /**
     * Compares collections of entities by their ids
     *
     * @param l1
     * @param l2
     * @return true
     * - if each passed collection is null
     * - if each element's id is equal to the same id in the second collection
     * false in all other cases
     */
    public boolean equalEntityCollection(Collection<? extends Identifiable> l1, Collection<? extends Identifiable> l2) {
        if (l1 == null && l2 == null) {
            return true;
        }
        if ((l1 == null && l2 != null)
                || (l1 != null && l2 == null)) {
            return false;
        }
        // Ids are sorted so that order does not matter, but duplicates still count. Sorting throws
        // NullPointerException if any id is null.
        List<Long> l1Ids = l1.stream()
                .map(Identifiable::getId)
                .sorted()
                .collect(Collectors.toList());
        List<Long> l2Ids = l2.stream()
                .map(Identifiable::getId)
                .sorted()
                .collect(Collectors.toList());

        return ListUtils.isEqualList(l1Ids, l2Ids);
    }

    /**
     * Compares objects, using {@link Comparable#compareTo} method, nullable safe - 2 null elements treated as equal,
     * null is considered to be smaller than any other value
     *
     * @param first
     * @param second
     * @return 0 if objects are equal, negative number if first is considered to be smaller than second,
     * positive number if first is greater than second
     */
    public int compareNullable(Comparable first, Comparable second) {
        if (first == null && second == null) {
            return 0;
        }
        // A single null sorts first: (null, 5) gives -1 and (5, null) gives 1.
        if (first == null || second == null) {
            return first == null ? -1 : 1;
        }
        return first.compareTo(second);
    }

    /**
     * Merges given source list into destination one.
     * It applies for each pair in following way:
     * 1. src and dst lists are sorted according to the comparator
     * 2. for each element in dst it tries to find the same element in src
     * 3. if element exists in src list too, updater is used to apply changes to the element in dst list
     * 4. if updater is null, the element is left unchanged
     * 5. if no element is found in src list, this element is deleted from the dst list
     * 6. all elements from src list that are not included in dst should be added to it
     * Method returns flag, indicating, if destination list was modified as a result of this method execution or not
     *
     * @param src
     * @param dst
     * @param comparator
     * @param updater
     * @param <T>
     * @return boolean flag, indicating if dst list changed
     */
    public <T> boolean mergeLists(List<T> src, List<T> dst, Comparator<T> comparator, BiFunction<T, T, Boolean> updater) {
        // Both lists are sorted in place, so src is mutated too. With a null comparator, List.sort
        // uses natural ordering.
        Assert.notNull(dst, "Destination list cannot be null");
        if (src == null) {
            return false;
        }

        src.sort(comparator);
        dst.sort(comparator);

        // Additions and removals are collected first and applied after the walk, so the indices
        // stay valid while both lists are scanned.
        List<T> toAdd = new LinkedList<>();
        List<T> toRemove = new LinkedList<>();
        int dstSize = dst.size();
        int srcSize = src.size();
        int dstInd = 0;
        int srcInd = 0;
        boolean changed = false;

        // Merge walk over the two sorted lists. Example: dst [1, 3] and src [2, 3] add 2, remove
        // 1, and pass 3 to the updater.
        while (dstInd < dstSize && srcInd < srcSize) {
            T dstObj = dst.get(dstInd);
            T srcObj = src.get(srcInd);
            int cmp;
            if (comparator == null) {
                if (!(dstObj instanceof Comparable)) {
                    throw new IllegalArgumentException("Cannot compare elements");
                }
                cmp = ((Comparable) dstObj).compareTo(srcObj);
            } else {
                cmp = comparator.compare(dstObj, srcObj);
            }

            if (cmp > 0) { //dstObj > srcObj, add srcObj
                toAdd.add(srcObj);
                srcInd++;
            } else if (cmp < 0) { //dstObj < srcObj, remove dstObj
                toRemove.add(dstObj);
                dstInd++;
            } else { //same elements
                srcInd++;
                dstInd++;
                if (updater != null) {
                    // The updater must not return null, because unboxing would throw.
                    changed |= updater.apply(srcObj, dstObj);
                }
            }
        }
        // Whatever remains in only one list after the walk is added or removed as a whole.
        if (srcInd < srcSize) {
            toAdd.addAll(src.subList(srcInd, srcSize));
        }
        if (dstInd < dstSize) {
            toRemove.addAll(dst.subList(dstInd, dstSize));
        }
        if (!toAdd.isEmpty()) {
            // New elements are appended, so dst is no longer sorted afterwards. In the example
            // above dst ends as [3, 2].
            dst.addAll(toAdd);
            changed = true;
        }
        if (!toRemove.isEmpty()) {
            // removeAll matches by equals, not by the comparator.
            dst.removeAll(toRemove);
            changed = true;
        }
        return changed;
    }

    /**
     * Example with base {1, 2, 3}. toCheck {2, 3} gives INCLUDED, {1, 2, 3, 4} gives INCLUDING,
     * {3, 4} gives INTERSECT, and {1, 2, 3} gives EQUAL. A null or empty set on either side gives
     * NOT_INTERSECT.
     */
    public <T> IntersectionResult getIntersectionResult(Set<T> base, Set<T> toCheck) {
        if (base == null || base.isEmpty() || toCheck == null || toCheck.isEmpty()) {
            return IntersectionResult.NOT_INTERSECT;
        }
        int equalElems = 0;
        for (T el : toCheck) {
            if (base.contains(el)) {
                equalElems++;
            }
        }
        if (equalElems == 0) {
            return IntersectionResult.NOT_INTERSECT;
        }
        int baseSize = base.size();
        if (equalElems == toCheck.size()) {
            return equalElems == baseSize ? IntersectionResult.EQUAL : IntersectionResult.INCLUDED;
        }

        return equalElems == baseSize ? IntersectionResult.INCLUDING : IntersectionResult.INTERSECT;
    }

    /**
     * Checks that the elements common to both lists appear in the same order in each of them
     */
    public <T> boolean commonInTheSamerOrder(List<T> l1, List<T> l2) {
        // An empty or null list has no common elements, so it counts as in order.
        if (CollectionUtils.isEmpty(l1) || CollectionUtils.isEmpty(l2)) {
            return true;
        }

        // Both lists are reduced to their shared elements while keeping each list's own order.
        // Example: [a, b, c] and [c, x, a] reduce to [a, c] and [c, a], so the result is false.
        List<T> l1reduced = new LinkedList<>(l1);
        l1reduced.retainAll(l2);

        List<T> l2reduced = new LinkedList<>(l2);
        l2reduced.retainAll(l1reduced);

        Iterator<T> l1reducedIt = l1reduced.iterator();
        for (T l2item : l2reduced) {
            if (!l1reducedIt.hasNext() || !l2item.equals(l1reducedIt.next())) {
                return false;
            }
        }

        return true;
    }
}
