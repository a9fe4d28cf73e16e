package net.soltarel.littlefairy.ui.custom;

import app.manager.UIManager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.widget.ShareActionProvider;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import app.chart.helpers.ChartUtils;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Tooth;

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
        // The item id is the target's index in shareProviders. Type 1 shares the selected tooth's
        // loss, any other its eruption.
        ResolveInfo target = (ResolveInfo) shareProviders.get(item.getItemId());
        UIManager uim = UIManager.getInstance();
        Tooth tooth = uim.getSelectedTooth();
        String date = ChartUtils.formatDate(shareType == 1 ? tooth.lostDate : tooth.eruptedDate,
                mContext.getString(R.string.date_format));
        String text = mContext.getString(shareType == 1 ? R.string.share_tooth_lost : R.string.share_tooth_erupted,
                uim.getChildName(uim.getCurrentChild(), true), tooth.name, date) + " " + uim.getShareDeepLink();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
        mContext.startActivity(intent);
        return true;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Both lists are emptied first so entries do not pile up across openings.
        subMenu.clear();
        shareProviders.clear();

        // fetch values to share: the installed apps, of the listed packages, that take a text
        PackageManager pm = mContext.getPackageManager();
        Iterator iterator = UIManager.getInstance().getSharePackages().iterator();
        while (iterator.hasNext()) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage((String) iterator.next());
            List<ResolveInfo> found = pm.queryIntentActivities(send, 0);
            if (!found.isEmpty()) {
                shareProviders.add(found.get(0));
            }
        }

        // publish items to be shared
        for (int i = 0; i < Math.min(LIST_LENGTH, shareProviders.size()); i++) {
            ResolveInfo info = (ResolveInfo) shareProviders.get(i);
            subMenu.add(0, i, i, info.loadLabel(pm)).setIcon(info.loadIcon(pm)).setOnMenuItemClickListener(this);
        }

        // see all item
        if (LIST_LENGTH < shareProviders.size()) {
            SubMenu all = subMenu.addSubMenu(0, LIST_LENGTH, LIST_LENGTH,
                    mContext.getResources().getString(R.string.see_all));
            for (int i = 0; i < shareProviders.size(); i++) {
                ResolveInfo info = (ResolveInfo) shareProviders.get(i);
                all.add(0, i, i, info.loadLabel(pm)).setIcon(info.loadIcon(pm)).setOnMenuItemClickListener(this);
            }
        }
    }
}
