/*
 * Contract for page-producing processors. The connector joins the parts of a hierarchical number,
 * as in 1.2.3.
 */
package com.bravevex.rmsis.hierarchy.window.base;

import com.bravevex.rmsis.hierarchy.ParentChild;

import java.util.List;

public interface BaseProcessor {
    String HIERARCHICAL_CONNECTOR = ".";

    List<ParentChild> getPageData();

    int getCount();
}
