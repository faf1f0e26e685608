/*
 * Adds a showPopup helper to the support Fragment that inflates a menu resource into a PopupMenu
 * and routes its item clicks.
 */
package ru.ralrorel.multitoplivo.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * The support Fragment under BaseFragment, with a popup menu helper.
 */
public class BaseFragmentImpl extends Fragment {

    /**
     * Callback that showPopup adapts to PopupMenu's own listener; its return value is passed
     * through, so true means the click was handled.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    /**
     * Shows the menu menuRes in a popup anchored on anchor; item clicks go to listener.
     */
    protected void showPopup(Context context, View anchor, int menuRes, final OnMenuItemClickListener listener) {
        PopupMenu popup = new PopupMenu(context, anchor);
        // The menu is inflated before show, so the popup opens with its items in place.
        popup.getMenuInflater().inflate(menuRes, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.onMenuItemClick(item);
            }
        });
        popup.show();
    }
}
