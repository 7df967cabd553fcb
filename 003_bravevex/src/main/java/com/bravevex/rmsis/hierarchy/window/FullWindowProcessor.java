/*
 * Returns the whole hierarchy list as a single page. On the first getPageData call it gives every
 * row its hierarchical number, in list order.
 */
package com.bravevex.rmsis.hierarchy.window;

import com.bravevex.rmsis.hierarchy.ParentChild;
import com.bravevex.rmsis.hierarchy.window.base.AbstractProcessor;
import com.bravevex.rmsis.hierarchy.window.base.BaseProcessor;

import java.util.List;

public class FullWindowProcessor extends AbstractProcessor implements BaseProcessor {
    private final List<ParentChild> parentChildren;

    public FullWindowProcessor(final List<ParentChild> parentChildren) {
        this.parentChildren = parentChildren;
    }

    @Override
    public List<ParentChild> getPageData() {
        if(!isProcessed()) {
            processData();
        }
        return parentChildren;
    }

    @Override
    public int getCount() {
        return parentChildren.size();
    }

    private void processData() {
        for(ParentChild parentChild: parentChildren) {
            attachHierarchical(parentChild);
        }
        setProcessed(true);
    }
}
