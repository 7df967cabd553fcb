/*
 * Holds one node's position data for ordering and numbering a hierarchy. Every field is fixed at
 * construction except hierarchical, which is filled in later through its setter.
 */
package com.bravevex.rmsis.hierarchy;

/** A requirement's place in the hierarchy: its parent, order among siblings, level and hierarchical number. */
public class ParentChild implements Comparable<ParentChild> {
    private final Long id;
    private final Integer sequentialVersion;
    private final Long parent;
    private final Integer order;
    private final Integer level;
    private final boolean isParent;
    private String hierarchical;

    public ParentChild(Long id, Integer sequentialVersion, Long parent, Integer order, Integer level, boolean isParent) {
        this.id = id;
        this.sequentialVersion = sequentialVersion;
        this.parent = parent;
        this.order = order;
        this.level = level;
        this.isParent = isParent;
    }

    public Long getId() {
        return id;
    }

    public Integer getSequentialVersion() {
        return sequentialVersion;
    }

    public Long getParent() {
        return parent;
    }

    public Integer getOrder() {
        return order;
    }

    public Integer getLevel() {
        return level;
    }

    public boolean getIsParent() {
        return isParent;
    }

    public String getHierarchical() {
        return hierarchical;
    }

    public void setHierarchical(String hierarchical) {
        this.hierarchical = hierarchical;
    }

    public int compareTo(ParentChild other) {
        // A null order becomes Integer.MAX_VALUE, so unordered nodes sort last; orders 2 and null
        // put 2 first. Equal orders fall back to sequentialVersion when both are set, so 3/v1
        // comes before 3/v2; otherwise they compare as 0. A real order of Integer.MAX_VALUE ties
        // with null.
        int o1 = order == null ? Integer.MAX_VALUE : order;
        int o2 = other.order == null ? Integer.MAX_VALUE : other.order;
        if (o1 == o2 && sequentialVersion != null && other.sequentialVersion != null) {
            return sequentialVersion.compareTo(other.sequentialVersion);
        }
        return o1 < o2 ? -1 : (o1 == o2 ? 0 : 1);
    }
}
