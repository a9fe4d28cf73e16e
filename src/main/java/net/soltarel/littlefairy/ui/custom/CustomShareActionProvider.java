package net.soltarel.littlefairy.ui.custom;

import app.manager.UIManager;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.widget.ShareActionProvider;

import java.util.Iterator;
import java.util.Vector;

import net.soltarel.elraton.R;

/**
 * Share action provider that lists share targets in a sub menu, with a
 * "see all" entry when there are more than {@link #LIST_LENGTH} of them.
 */
public class CustomShareActionProvider extends ShareActionProvider implements MenuItem.OnMenuItemClickListener {
    /**
     * This is the number of targets listed directly. It is also the item id and order of the "see
     * all" entry, placing it after them.
     */
    static final int LIST_LENGTH = 3;

    private Context mContext;
    private int shareType = 1;
    private Vector<Object> shareProviders = new Vector<>();

    /**
     * Creates a new instance.
     *
     * @param context Context for accessing resources.
     */
    public CustomShareActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public boolean onPerformDefaultAction() {
        return super.onPerformDefaultAction();
    }

    @Override
    public boolean hasSubMenu() {
        // Returning true makes the menu call onPrepareSubMenu instead of using an action view.
        return true;
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // share targets cannot be used; any access to one ends in an exception
        android.support.v4.media.session.b_2.a(shareProviders.get(0));
        throw null;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Both lists are emptied first so entries do not pile up across openings.
        subMenu.clear();
        shareProviders.clear();

        // fetch values to share
        Iterator iterator = UIManager.getInstance().getPendingListeners().iterator();
        if (iterator.hasNext()) {
            android.support.v4.media.session.b_2.a(iterator.next());
            throw null;
        }

        // publish items to be shared
        if (Math.min(LIST_LENGTH, shareProviders.size()) > 0) {
            android.support.v4.media.session.b_2.a(shareProviders.get(0));
            throw null;
        }

        // see all item
        if (LIST_LENGTH < shareProviders.size()) {
            subMenu.addSubMenu(0, LIST_LENGTH, LIST_LENGTH,
                    mContext.getResources().getString(R.string.see_all));
            if (shareProviders.size() > 0) {
                android.support.v4.media.session.b_2.a(shareProviders.get(0));
                throw null;
            }
        }
    }
}
