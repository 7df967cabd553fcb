/*
 * Shared base for the window processors that keeps a processed flag and numbers rows
 * hierarchically, for example 1.2.3, from each row's order and its ancestors' numbers.
 * attachHierarchical keeps a stack of the current ancestor chain across calls, so rows must arrive
 * in depth-first order.
 */
package com.bravevex.rmsis.hierarchy.window.base;

import com.bravevex.rmsis.hierarchy.ParentChild;

import java.util.Stack;

public abstract class AbstractProcessor implements BaseProcessor {
    private final Stack<ParentChild> parentChildStack = new Stack<>();
    private boolean isProcessed = false;

    public void attachHierarchical(final ParentChild parentChild) {
        int level = parentChild.getLevel();
        // The first row is pushed as its own predecessor. It then takes the else branch, is
        // popped, and gets just its order.
        if(parentChildStack.isEmpty()) {
            parentChildStack.push(parentChild);
        }

        ParentChild preParentChild = parentChildStack.peek();

        // A deeper row is a child of the previous row. Example: a parent numbered 1.2 and order 3
        // give 1.2.3.
        if(level > preParentChild.getLevel()) {
            parentChild.setHierarchical(
                    new StringBuilder(String.valueOf(preParentChild.getHierarchical())).append(HIERARCHICAL_CONNECTOR).append(parentChild.getOrder()).toString()
            );
        } else {
            // Pops siblings and their subtrees until a shallower row remains, which becomes the
            // parent. An empty stack means the row is a root.
            while(!parentChildStack.isEmpty() && parentChildStack.peek().getLevel() >= level) {
                parentChildStack.pop();
            }

            if(parentChildStack.isEmpty()) {
                parentChild.setHierarchical(parentChild.getOrder().toString());
            } else {
                preParentChild = parentChildStack.peek();
                parentChild.setHierarchical(
                        new StringBuilder(String.valueOf(preParentChild.getHierarchical())).append(HIERARCHICAL_CONNECTOR).append(parentChild.getOrder()).toString()
                );
            }
        }
        parentChildStack.push(parentChild);
    }

    public boolean isProcessed() {
        return isProcessed;
    }

    public void setProcessed(final boolean isProcessed) {
        this.isProcessed = isProcessed;
    }
}
