// Stand-in for ExpandableLayout (iammert.com.expandablelib, not served): told when a section opens or closes,
// with the section index, its parent item and its parent view.
package iammert.com.expandablelib;

import android.view.View;

public interface ExpandCollapseListener {
    interface ExpandListener<P> {
        void onExpanded(int parentIndex, P parent, View view);
    }

    interface CollapseListener<P> {
        void onCollapsed(int parentIndex, P parent, View view);
    }
}
