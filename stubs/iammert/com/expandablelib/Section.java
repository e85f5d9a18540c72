// Stand-in for ExpandableLayout (iammert.com.expandablelib, JitPack only, not served): one parent with its children.
package iammert.com.expandablelib;

import java.util.ArrayList;
import java.util.List;

public class Section<P, C> {
    public boolean expanded;
    public P parent;
    public List<C> children;

    public Section() {
        children = new ArrayList<>();
        expanded = false;
    }
}
