/*
 * Produces one page of the visible rows of a depth-first ordered hierarchy list. On first use it
 * numbers every row and keeps only rows whose ancestors are all expanded. When no positive offset
 * is given, it moves the offset to the page that holds pageWithId. getPageData, getCount and
 * getOffset each trigger this processing once. The offset is 1-based.
 */
package com.bravevex.rmsis.hierarchy.window;

import com.bravevex.rmsis.hierarchy.ParentChild;
import com.bravevex.rmsis.hierarchy.window.base.AbstractProcessor;
import com.bravevex.rmsis.hierarchy.window.base.BaseProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class WindowProcessor extends AbstractProcessor implements BaseProcessor {
    private final List<ParentChild> parentChildren;
    private final Integer rowPerPage;
    private final boolean isAllExpanded;
    private final Set<Long> expanded;
    private final Set<Long> collapsed;
    private final Long pageWithId;
    private final List<ParentChild> processedParentChildren = new ArrayList<>();
    /**
     * Not final because processOffset and getPageData both rewrite it.
     */
    private Integer offset;

    public WindowProcessor(
            final List<ParentChild> parentChildren,
            final Integer offset,
            final Integer rowPerPage,
            final Boolean isAllExpanded,
            final Set<Long> expanded,
            final Set<Long> collapsed,
            final Long pageWithId

    ) {
        this.parentChildren = parentChildren;
        this.offset = offset;
        this.rowPerPage = rowPerPage;
        this.isAllExpanded = Boolean.TRUE.equals(isAllExpanded);
        this.expanded = expanded == null ? new HashSet<Long>() : expanded;
        this.collapsed = collapsed == null ? new HashSet<Long>() : collapsed;
        this.pageWithId = pageWithId;
    }

    @Override
    public List<ParentChild> getPageData() {
        if(!isProcessed()) {
            process();
        }
        int size = processedParentChildren.size();
        if(size == 0) {
            return processedParentChildren;
        }
        // The offset is 1-based. Example: offset 11 with 10 rows per page over 25 visible rows
        // gives indexes 10 to 20. Offset 21 gives 20 to 30, clamped to 25.
        int fromIndex = offset - 1;
        int toIndex = fromIndex + rowPerPage;
        if(toIndex > size) {
            toIndex = size;
        }
        // An offset past the end, or below 1, falls back to the first page and records offset 0.
        // Example: offset 40 over 25 rows gives from 39 and to 25, so rows 0 to 10 are returned.
        if(fromIndex > toIndex || fromIndex < 0) {
            fromIndex = offset = 0;
            toIndex = Math.min(rowPerPage, size);
        }
        // The returned list is a view backed by processedParentChildren.
        return processedParentChildren.subList(fromIndex, toIndex);
    }

    @Override
    public int getCount() {
        if(!isProcessed()) {
            process();
        }
        return processedParentChildren.size();
    }

    public int getOffset() {
        if(!isProcessed()) {
            process();
        }
        return offset;
    }

    private void process() {
        processData();
        processOffset();
        setProcessed(true);
    }

    private void processData() {
        // The stack top is the level that is currently visible. Starting at 0 shows the roots, and
        // a row is kept only when its level equals the top.
        final Stack<Integer> levelStack = new Stack<>();
        levelStack.push(0);

        for(ParentChild parentChild: parentChildren) {
            int level = parentChild.getLevel();
            long id = parentChild.getId();

            // Numbering runs on hidden rows too, so the numbers match the full tree.
            attachHierarchical(parentChild);

            // Leaving a subtree removes the levels that were opened inside it.
            while(levelStack.peek() > level) {
                levelStack.pop();
            }

            if(levelStack.peek().equals(level)) {
                processedParentChildren.add(parentChild);

                // An expanded row opens its children's level, and collapsed wins over both expand
                // flags. Example: a collapsed level-0 row leaves the top at 0, so its level-1
                // children are skipped until the next root.
                if(
                        (isAllExpanded || expanded.contains(id))
                                && !collapsed.contains(id)
                ) {
                    levelStack.push(level + 1);
                }
            }
        }
    }

    private void processOffset() {
        // The search runs only when the caller gave no positive offset and named a row.
        if(offset > 0 || pageWithId == null) {
            return;
        }
        int size = processedParentChildren.size();
        // move the offset to the start of the page holding pageWithId
        for(int i = 0; i < size; i++) {
            Long id = processedParentChildren.get(i).getId();
            if(pageWithId.equals(id)) {
                // Example: index 23 with 10 rows per page gives 24 - 3 = 21, the first row of the
                // third page. A row that isn't visible leaves the offset unchanged, and
                // getPageData then resets it to the first page.
                offset  = (i + 1) - (i % rowPerPage);
                return;
            }
        }
    }
}
