// Stand-in for the MaterialTabs library, which no registry serves: written from the app's calls.
package it.neokree.materialtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of icon tabs of equal width; the selected one is fully opaque, the others faded.
 */
public class MaterialTabHost extends LinearLayout {

    private final List<MaterialTab> tabs = new ArrayList<>();
    private int selected = 0;

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public MaterialTab newTab() {
        return new MaterialTab(getContext());
    }

    public void addTab(final MaterialTab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        tab.view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int previous = selected;
                setSelectedNavigationItem(tab.position);
                if (tab.listener == null) return;
                if (previous == tab.position) {
                    tab.listener.onTabReselected(tab);
                } else {
                    MaterialTab old = tabs.get(previous);
                    if (old.listener != null) old.listener.onTabUnselected(old);
                    tab.listener.onTabSelected(tab);
                }
            }
        });
        setSelectedNavigationItem(selected);
    }

    public void setSelectedNavigationItem(int position) {
        selected = position;
        for (MaterialTab tab : tabs) {
            tab.view.setAlpha(tab.position == position ? 1f : 0.5f);
        }
    }
}
