/*
 * Flattens a parent-to-children map into a depth-first pre-order list. Roots are the entries
 * stored under key -1. Each sibling group is sorted by ParentChild's natural order, and every node
 * is followed directly by all of its descendants.
 */
package com.bravevex.rmsis.hierarchy.helper;

import com.bravevex.rmsis.hierarchy.ParentChild;
import com.bravevex.rmsis.util.MultiValueMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HierarchySorter {
    private final MultiValueMap<Long, ParentChild> parentChildMultiValueMap;
    private final List<ParentChild> sorted;

    public HierarchySorter(final MultiValueMap<Long, ParentChild> parentChildMultiValueMap) {
        this.parentChildMultiValueMap = parentChildMultiValueMap;
        this.sorted = new ArrayList<>();
    }

    /**
     * Every call appends to the same list and re-sorts the map's own lists in place, so call it
     * once per sorter.
     */
    public List<ParentChild> sorted() {
        sort(parentChildMultiValueMap.get(-1L));
        return sorted;
    }

    private void sort(List<ParentChild> list) {
        // A node with no children has no map entry, which ends the recursion.
        if(list == null || list.isEmpty()) {
            return;
        }
        Collections.sort(list);
        for(ParentChild parentChild: list) {
            sorted.add(parentChild);
            sort(parentChildMultiValueMap.get(parentChild.getId()));
        }
    }
}
