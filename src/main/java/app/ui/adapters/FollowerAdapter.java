/*
 * Feeds a ListView-style widget one row per follower and shows the "email" value of each Hashtable
 * in a Vector. getView inflates a row only when no recycled view is given, and it caches the row's
 * TextView in a holder stored as the view's tag.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Vector;

import net.soltarel.elraton.R;

public class FollowerAdapter extends BaseAdapter {

    private final Context context;
    private Vector followers;

    public FollowerAdapter(Context context, Vector followers) {
        this.context = context;
        this.followers = followers;
    }

    /**
     * Swaps the Vector reference only. The caller must call notifyDataSetChanged for the list to
     * redraw.
     */
    public void setFollowers(Vector followers) {
        this.followers = followers;
    }

    @Override
    public int getCount() {
        return followers != null ? followers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when no Vector is set or the position is at or past its end.
        return followers != null && position < followers.size() ? followers.elementAt(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view gets a holder through setTag. A recycled view already carries one, so getTag
        // below always finds a holder.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_followers_list, parent, false);

            FollowerViewHolder avh = new FollowerViewHolder();
            avh.emailView = convertView.findViewById(R.id.tv_follower);

            convertView.setTag(avh);
        }

        FollowerViewHolder avh = (FollowerViewHolder)convertView.getTag();
        Hashtable item = (Hashtable)getItem(position);

        // Reads the "email" key and casts it to CharSequence, so that entry must hold text.
        avh.emailView.setText((CharSequence)item.get("email"));

        return convertView;
    }

    static class FollowerViewHolder {
        public TextView emailView;
    }
}
