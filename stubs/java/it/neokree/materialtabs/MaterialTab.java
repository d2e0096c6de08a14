// Stand-in for the MaterialTabs library, which no registry serves: written from the app's calls.
package it.neokree.materialtabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * One tab of a MaterialTabHost: an icon that tells its listener when it is tapped.
 */
public class MaterialTab {

    final ImageView view;
    MaterialTabListener listener;
    int position;

    MaterialTab(Context context) {
        view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER);
    }

    public MaterialTab setIcon(Drawable icon) {
        view.setImageDrawable(icon);
        return this;
    }

    public MaterialTab setTabListener(MaterialTabListener listener) {
        this.listener = listener;
        return this;
    }

    public int getPosition() {
        return position;
    }
}
