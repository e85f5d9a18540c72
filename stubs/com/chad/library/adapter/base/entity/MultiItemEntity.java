// Stand-in for BaseRecyclerViewAdapterHelper 2.9 (com.chad.library.adapter.base, JitPack only, not served):
// an item that tells a BaseMultiItemQuickAdapter its view type.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
