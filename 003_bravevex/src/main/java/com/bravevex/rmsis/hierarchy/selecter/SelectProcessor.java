/*
 * Turns a selection state over a hierarchy list into the ids of the chosen rows, in list order.
 * Either everything is selected except an unselected set, or only an explicit selected set is.
 * Leaf mode drops parent rows. The result is computed on the first getData call and then reused.
 */
package com.bravevex.rmsis.hierarchy.selecter;

import com.bravevex.rmsis.hierarchy.ParentChild;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectProcessor {
    private final List<ParentChild> parentChildren;
    private final boolean isAllSelected;
    private final Set<Long> selected;
    private final Set<Long> unselected;
    private final boolean isLeafOperation;
    private final List<Long> ids = new ArrayList<>();
    private boolean isProcessed = false;

    public SelectProcessor(
            final List<ParentChild> parentChildren,
            final Boolean isAllSelected,
            final Set<Long> selected,
            final Set<Long> unselected,
            final Boolean isLeafOperation
    ) {
        this.parentChildren = parentChildren;
        // Null flags count as false and null sets as empty, so callers may omit any of them.
        this.isAllSelected = Boolean.TRUE.equals(isAllSelected);
        this.selected = selected == null ? new HashSet<Long>() : selected;
        this.unselected = unselected == null ? new HashSet<Long>() : unselected;
        this.isLeafOperation = Boolean.TRUE.equals(isLeafOperation);
    }

    public List<Long> getData() {
        if(!isProcessed) {
            process();
        }
        return ids;
    }

    private void process() {
        // Nothing is chosen, so the result is an empty list and no scan is needed.
        if(!isAllSelected && selected.isEmpty()) {
            isProcessed = true;
            return;
        }
        for(ParentChild parentChild: parentChildren) {
            long id = parentChild.getId();
            boolean isParent = parentChild.getIsParent();
            // Selected overrides unselected. Example: all selected, unselected {5} and selected
            // {5} still keep id 5, because (true && false) || true is true.
            if(
                    ((isAllSelected && !unselected.contains(id)) || selected.contains(id))
                            && (!isLeafOperation || !isParent)
            ) {
                ids.add(id);
            }
        }
        isProcessed = true;
    }
}
