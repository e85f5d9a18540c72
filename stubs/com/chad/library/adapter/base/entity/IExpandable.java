// Stand-in for BaseRecyclerViewAdapterHelper 2.9 (not served): an item whose sub-items the adapter expands
// below it and collapses again; level 0 is a top-level group.
package com.chad.library.adapter.base.entity;

import java.util.List;

public interface IExpandable<T> {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    List<T> getSubItems();

    int getLevel();
}
