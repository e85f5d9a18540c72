// Stand-in for ExpandableLayout (iammert.com.expandablelib, JitPack only, not served): a vertical LinearLayout
// that renders each added Section as its parent view (layout from the XML attribute parentLayout) followed by
// one child view per child (attribute childLayout), filled through the Renderer. A tap on a parent view
// expands or collapses its section (children shown or hidden), re-renders the parent and calls the listener.
package iammert.com.expandablelib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ExpandableLayout extends LinearLayout {
    public interface Renderer<P, C> {
        void renderParent(View view, P model, boolean isExpanded, int parentPosition);

        void renderChild(View view, C model, int parentPosition, int childPosition);
    }

    private int parentLayout;
    private int childLayout;
    private Renderer renderer;
    private ExpandCollapseListener.ExpandListener expandListener;
    private ExpandCollapseListener.CollapseListener collapseListener;
    private final List<Section> sections = new ArrayList<>();

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (attrs != null) {
            // The app declares the attributes; they are found by name, as this stand-in has no R of its own.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("parentLayout".equals(attrs.getAttributeName(i))) {
                    parentLayout = attrs.getAttributeResourceValue(i, 0);
                } else if ("childLayout".equals(attrs.getAttributeName(i))) {
                    childLayout = attrs.getAttributeResourceValue(i, 0);
                }
            }
        }
    }

    public <P, C> void setRenderer(Renderer<P, C> renderer) {
        this.renderer = renderer;
    }

    public <P> void setExpandListener(ExpandCollapseListener.ExpandListener<P> expandListener) {
        this.expandListener = expandListener;
    }

    public <P> void setCollapseListener(ExpandCollapseListener.CollapseListener<P> collapseListener) {
        this.collapseListener = collapseListener;
    }

    @SuppressWarnings("unchecked")
    public <P, C> void addSection(final Section<P, C> section) {
        final int index = sections.size();
        sections.add(section);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final LinearLayout sectionLayout = new LinearLayout(getContext());
        sectionLayout.setOrientation(VERTICAL);
        final View parentView = inflater.inflate(parentLayout, sectionLayout, false);
        sectionLayout.addView(parentView);
        if (renderer != null) {
            renderer.renderParent(parentView, section.parent, section.expanded, index);
        }
        for (int i = 0; i < section.children.size(); i++) {
            View childView = inflater.inflate(childLayout, sectionLayout, false);
            if (renderer != null) {
                renderer.renderChild(childView, section.children.get(i), index, i);
            }
            childView.setVisibility(section.expanded ? VISIBLE : GONE);
            sectionLayout.addView(childView);
        }
        parentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                section.expanded = !section.expanded;
                for (int i = 1; i < sectionLayout.getChildCount(); i++) {
                    sectionLayout.getChildAt(i).setVisibility(section.expanded ? VISIBLE : GONE);
                }
                if (renderer != null) {
                    renderer.renderParent(parentView, section.parent, section.expanded, index);
                }
                if (section.expanded && expandListener != null) {
                    expandListener.onExpanded(index, section.parent, parentView);
                } else if (!section.expanded && collapseListener != null) {
                    collapseListener.onCollapsed(index, section.parent, parentView);
                }
            }
        });
        addView(sectionLayout);
    }
}
